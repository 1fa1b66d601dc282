/*
 * Subclasses get service set once the LocalBinder arrives, and they must call unbind to leave the
 * service's connector list and release the binding. Until binding completes, service is null and
 * stopActiveDialog does nothing.
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

// Binds OpenVpnService and hands each of its changes to onUpdate, on the main thread
public abstract class VPNConnector {
	public OpenVpnService service;

	private Context mContext;
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Only the LocalBinder that OpenVpnService returns for START_SERVICE is accepted; any
			// other binder leaves service null.
			if(!(binder instanceof OpenVpnService.LocalBinder))
				return;
			service = ((OpenVpnService.LocalBinder) binder).getService();
			service.addConnector(VPNConnector.this);
			// Called at once so the subclass sees the current state without waiting for the next
			// change.
			onUpdate(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public VPNConnector(Context context, boolean autoCreate) {
		mContext = context;
		Intent intent = new Intent(context, OpenVpnService.class);
		intent.setAction(OpenVpnService.START_SERVICE);
		context.bindService(intent, mConnection, autoCreate ? Context.BIND_AUTO_CREATE : 0);
	}

	public void stopActiveDialog() {
		if(service != null)
			service.stopActiveDialog();
	}

	public void unbind() {
		if(service != null)
			service.removeConnector(this);
		mContext.unbindService(mConnection);
		service = null;
	}

	public abstract void onUpdate(OpenVpnService service);
}
