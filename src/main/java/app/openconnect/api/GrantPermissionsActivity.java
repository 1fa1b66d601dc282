/*
 * Carries the UUID extra from its starting intent through Android's VPN consent step to
 * OpenVpnService. On any result other than RESULT_OK the service is not started, and the activity
 * finishes either way.
 */
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;

// Asks Android for VPN permission, then starts OpenVpnService with the profile's UUID
public class GrantPermissionsActivity extends Activity {
	private String mUUID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUUID = getIntent().getStringExtra(getPackageName() + ".UUID");

		Intent prepare = VpnService.prepare(this);
		// prepare gives null when consent was already granted, so the result path runs at once
		// with RESULT_OK and no screen appears.
		if(prepare == null)
			onActivityResult(0, RESULT_OK, null);
		else
			startActivityForResult(prepare, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			Intent intent = new Intent(this, OpenVpnService.class);
			intent.putExtra(getPackageName() + ".UUID", mUUID);
			startService(intent);
		}
		finish();
	}
}
