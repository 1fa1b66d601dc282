/*
 * Checks Pref's storage, Utils.getMyAppDir and HttpApi's answer on failure under Robolectric.
 */
package app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.network.HttpApi;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private Context context = RuntimeEnvironment.getApplication();

	@Test
	public void prefKeepsValuesInAccountConfig() {
		Pref pref = new Pref(context);
		pref.setServerAddress("vpn.example:443");
		pref.setProtocolUDP(true);
		pref.setCustomString("gone", "x");
		pref.removeAKey("gone");

		// Reads the store directly rather than through Pref, so the file name and key names are
		// pinned, not just a round trip.
		SharedPreferences stored = context.getSharedPreferences("account_config", Context.MODE_PRIVATE);
		assertEquals("vpn.example:443", stored.getString("server_address", null));
		assertEquals(true, stored.getBoolean("protocol_udp", false));
		assertFalse(stored.contains("gone"));
	}

	@Test
	public void appDirIsCacheInFiles() {
		assertEquals(context.getFilesDir().getAbsolutePath() + "/cache/", Utils.getMyAppDir(context));
	}

	@Test
	public void failedRequestAnswersEmpty() {
		// Whether accounts.example is unreachable or the local server answers 404 for this path,
		// sendRequestGet returns "".
		assertEquals("", HttpApi.sendRequestGet("http://accounts.example/ovpn/none.php"));
	}
}
