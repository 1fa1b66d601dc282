/*
 * onStartCommand resolves the profile and hands connect to a worker thread, which opens a
 * protected socket, reads the server's one-line tunnel address and builds the interface from it.
 * mChannel and mTunnel hold that connection until close(), which fail and stopVPN share.
 * Connectors learn of each step through setState, and a failure also leaves a message for
 * startActiveDialog. The log is written by the worker and read by the UI, hence its lock.
 */
package app.openconnect.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import app.openconnect.VpnProfile;

public class OpenVpnService extends VpnService {
	// Binds VPNConnector; android.net.VpnService binds Android's own
	public static final String START_SERVICE = "app.openconnect.START_SERVICE";

	// 6 = disconnected, 4 = connecting, 5 = connected
	// changes on the main thread, so each connector sees every state in turn
	private int mConnectionState = 6;

	private final List<String> mLog = new ArrayList<String>();
	private final List<VPNConnector> mConnectors = new ArrayList<VPNConnector>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private SocketChannel mChannel;
	private ParcelFileDescriptor mTunnel;

	// What the user is to be told, and the dialog that tells it
	private volatile String mDialogMessage;
	private AlertDialog mDialog;

	public class LocalBinder extends Binder {
		public OpenVpnService getService() {
			return OpenVpnService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if(START_SERVICE.equals(intent.getAction()))
			return new LocalBinder();
		return super.onBind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing extra, or a UUID that is no longer the stored one, gives null and goes
		// straight to fail.
		final VpnProfile profile = VpnProfile.get(intent.getStringExtra(getPackageName() + ".UUID"));
		if(profile == null)
			fail("Unknown VPN profile");
		else {
			setState(4);
			new Thread() {
				@Override
				public void run() {
					connect(profile);
				}
			}.start();
		}
		// With START_NOT_STICKY, Android does not recreate the service after killing it, so
		// onStartCommand never gets a null intent.
		return START_NOT_STICKY;
	}

	private void connect(VpnProfile profile) {
		String[] hostPort = profile.getServerAddress().split(":");
		try {
			log("Connecting to " + profile.getServerAddress());
			mChannel = SocketChannel.open();
			// protect keeps this socket's traffic out of the VPN, so the default route added below
			// cannot send the control connection into its own tunnel.
			if(!protect(mChannel.socket()))
				throw new IOException("Cannot protect the socket");
			// Example: "vpn.example:8443" connects to port 8443, while a bare "vpn.example" splits
			// into one element and uses 443.
			mChannel.connect(new InetSocketAddress(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 443));

			String address = new BufferedReader(new InputStreamReader(mChannel.socket().getInputStream())).readLine();
			if(address == null)
				throw new IOException("No tunnel address from the server");
			log("Tunnel address " + address);

			String[] ipPrefix = address.split("/");
			mTunnel = new Builder().setSession(profile.getServerAddress())
					.addAddress(InetAddress.getByName(ipPrefix[0]), Integer.parseInt(ipPrefix[1]))
					.addRoute(InetAddress.getByName("0.0.0.0"), 0)
					.establish();
			// establish gives null when the app no longer holds VPN consent.
			if(mTunnel == null)
				throw new IOException("Cannot set up the tunnel");
			log("VPN is connected");
			setState(5);
		} catch(Exception e) {
			fail("Error: " + e);
		}
	}

	private void fail(String error) {
		log(error);
		// Set before setState posts state 6, so a connector reacting to that state already finds
		// the message; volatile because the worker thread writes it.
		mDialogMessage = error;
		close();
		setState(6);
	}

	public void stopVPN() {
		close();
		log("VPN is disconnected");
		setState(6);
	}

	private void close() {
		try {
			if(mTunnel != null)
				mTunnel.close();
			if(mChannel != null)
				mChannel.close();
		} catch(IOException e) {
			log("Error: " + e.getMessage());
		}
		mTunnel = null;
		mChannel = null;
	}

	private void setState(final int state) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mConnectionState = state;
				// Iterates a copy, so an onUpdate that adds or removes connectors does not disturb
				// the loop.
				for(VPNConnector conn : new ArrayList<VPNConnector>(mConnectors))
					conn.onUpdate(OpenVpnService.this);
			}
		});
	}

	public int getConnectionState() {
		return mConnectionState;
	}

	public String getConnectionStateName() {
		switch(mConnectionState) {
		case 4:
			return "Connecting...";
		case 5:
			return "VPN is connected";
		// Any other value, including the starting 6, reads as disconnected.
		default:
			return "VPN is disconnected";
		}
	}

	void addConnector(VPNConnector conn) {
		mConnectors.add(conn);
	}

	void removeConnector(VPNConnector conn) {
		mConnectors.remove(conn);
	}

	private void log(String line) {
		synchronized(mLog) {
			mLog.add(line);
		}
	}

	public String[] getLog() {
		synchronized(mLog) {
			// Returns a copy, so callers may keep it while the worker goes on logging.
			return mLog.toArray(new String[0]);
		}
	}

	public void clearLog() {
		synchronized(mLog) {
			mLog.clear();
		}
	}

	// Shows on the activity, once, what the user is to be told
	public void startActiveDialog(Activity activity) {
		if(mDialogMessage == null)
			return;
		mDialog = new AlertDialog.Builder(activity).setMessage(mDialogMessage)
				.setPositiveButton(android.R.string.ok, null).show();
		// Cleared after showing, so a later call, such as on the next resume, shows nothing until
		// fail sets a new message.
		mDialogMessage = null;
	}

	public void stopActiveDialog() {
		if(mDialog != null)
			mDialog.dismiss();
		mDialog = null;
	}
}
