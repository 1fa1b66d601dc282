/*
 * Drives the whole app under Robolectric through AndroidHost, which starts the local account and
 * VPN servers, the service and MainActivity. Sign-in and connection finish asynchronously, so the
 * tests wait with host.runUntil, which also starts the permission activity and the service when
 * the app asks.
 */
package app.rentanor.opcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.openconnect.VpnProfile;
import app.utils.Pref;
import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private AndroidHost host;

	@Before
	public void open() throws Exception {
		// commit writes synchronously, so the host built next starts with no remembered account
		// from an earlier test.
		Pref.getShareIns().getPreference().edit().clear().commit();
		host = new AndroidHost();
	}

	private String text(int id) {
		return host.<TextView>view(id).getText().toString();
	}

	private int background(int id) {
		// A background is identified by the drawable resource id that Robolectric records it was
		// created from.
		return shadowOf(host.view(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void opensOnSignInScreen() {
		assertEquals("Connect", text(R.id.btnConnect));
		assertEquals(R.drawable.round_red_button, background(R.id.btnConnect));
		assertTrue((host.<Button>view(R.id.btnLog).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
		// Concatenating the four texts checks in one assertion that all are empty.
		assertEquals("", text(R.id.txtVpnStatus) + text(R.id.tvError) + text(R.id.tvExpired) + text(R.id.edUsername));
		assertFalse(host.<CheckBox>view(R.id.chkRememberme).isChecked());
	}

	@Test
	public void wrongPasswordShowsServerTextAndRememberMeKeepsAccount() throws Exception {
		host.<CheckBox>view(R.id.chkRememberme).setChecked(true);
		host.signIn("demo", "wrong");
		// The username field unlocks once the attempt ends, and that is what the wait keys on.
		host.runUntil(() -> host.view(R.id.edUsername).isEnabled());
		assertEquals("Wrong username or password", text(R.id.tvError));
		assertEquals("Authentication is fail!", text(R.id.txtVpnStatus));
		assertTrue(host.view(R.id.edPassword).isEnabled());

		// A new host reopens the app; Pref is not cleared here, so the filled fields and the tick
		// come from Remember me.
		host.main.pause().stop().destroy();
		host = new AndroidHost();
		assertEquals("demo", text(R.id.edUsername));
		assertEquals("wrong", text(R.id.edPassword));
		assertTrue(host.<CheckBox>view(R.id.chkRememberme).isChecked());
	}

	@Test
	public void signInConnectsLogsAndDisconnects() throws Exception {
		host.signIn("demo", "p&ss#1");
		assertEquals("Authenticating...", text(R.id.txtVpnStatus));
		// Checked before any wait, so this is what the click itself leaves: status set and fields
		// locked.
		assertFalse(host.view(R.id.edPassword).isEnabled());
		// Without these waits, nothing would run the steps that start the permission activity and
		// the service.
		host.runUntil(() -> text(R.id.txtVpnStatus).equals(host.app.getString(R.string.setup)));
		host.runUntil(() -> host.service.getConnectionState() == 5 && !text(R.id.tvExpired).isEmpty());
		assertEquals("Connected", text(R.id.btnConnect));
		assertEquals(R.drawable.round_darkgreen_button, background(R.id.btnConnect));
		assertEquals("VPN is connected", text(R.id.txtVpnStatus));
		assertEquals("2027-12-31", text(R.id.tvExpired));

		host.view(R.id.btnLog).performClick();
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		ListAdapter log = ((ListView) content.getChildAt(0)).getAdapter();
		// connect logs this line before opening the socket, and the last one after establish
		// succeeds.
		assertEquals("Connecting to " + Pref.getShareIns().getServerAddress(), log.getItem(0));
		assertEquals("VPN is connected", log.getItem(log.getCount() - 1));

		host.view(R.id.btnConnect).performClick();
		host.runUntil(() -> text(R.id.btnConnect).equals("Connect"));
		assertEquals("VPN is disconnected", text(R.id.txtVpnStatus));
		assertEquals(R.drawable.round_red_button, background(R.id.btnConnect));
		assertEquals(6, host.service.getConnectionState());
	}

	@Test
	public void unreachableVpnServerEndsDisconnectedAndTellsOnce() throws Exception {
		// Binding port 0 and then closing yields a port that was just free, so the connection is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Pref.getShareIns().setServerAddress("accounts.example:" + closed.getLocalPort());
		// Constructing a VpnProfile stores its UUID in Pref, so onStartCommand finds it; the
		// sign-in screen is bypassed.
		Intent start = new Intent().putExtra(host.app.getPackageName() + ".UUID", new VpnProfile().getUUID().toString());
		host.service.onStartCommand(start, 0, 1);
		host.runUntil(() -> text(R.id.txtVpnStatus).equals("VPN is disconnected"));
		String[] log = host.service.getLog();
		// The last line is also the assertion message, so the error shows when it does not match.
		assertTrue(log[log.length - 1], log[log.length - 1].startsWith("Error: "));

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Pausing must dismiss the dialog, and after resume and idling only one dialog has ever
		// been shown, so the message is not shown twice.
		host.main.pause();
		assertFalse(dialog.isShowing());
		host.main.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
