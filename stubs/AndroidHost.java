package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.rentanor.opcn.MainActivity;
import app.rentanor.opcn.R;

/*
 * Stand-in for Android's own part around the app under Robolectric: it runs the account and VPN server
 * stand-ins, creates OpenVpnService and hands its binder to bindService, opens MainActivity, and then
 * starts what the app starts, answering the VPN permission request with RESULT_OK.
 * Run as a test, it is the app's start: see start().
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHost {
	private static String vpnAddress;

	public final Application app = RuntimeEnvironment.getApplication();
	public final OpenVpnService service = Robolectric.buildService(OpenVpnService.class).create().get();
	public ActivityController<MainActivity> main;

	public AndroidHost() throws Exception {
		if(vpnAddress == null) {
			vpnAddress = new VpnServer().getAddress();
			new AccountServer("stubs/users.txt", vpnAddress);
		}
		// Unlike Android, which calls onBind with each binding's own intent, every bind here gets
		// the one binder made for START_SERVICE.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class),
				service.onBind(new Intent(OpenVpnService.START_SERVICE)));
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	public <T extends View> T view(int id) {
		return main.get().findViewById(id);
	}

	public void signIn(String username, String password) {
		this.<EditText>view(R.id.edUsername).setText(username);
		this.<EditText>view(R.id.edPassword).setText(password);
		view(R.id.btnConnect).performClick();
	}

	// Runs the main thread, and what the app starts, until done answers true or 10 s have passed
	public void runUntil(Callable<Boolean> done) throws Exception {
		String uuid = app.getPackageName() + ".UUID";
		for(int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			// Started activities or services without the UUID extra are taken off the queue and
			// dropped, where Android would start them.
			if(intent != null && intent.hasExtra(uuid)) {
				main.pause();
				GrantPermissionsActivity grant = Robolectric.buildActivity(GrantPermissionsActivity.class, intent).setup().get();
				shadowOf(grant).receiveResult(shadowOf(grant).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
				main.resume();
			}
			intent = shadowOf(app).getNextStartedService();
			if(intent != null && intent.hasExtra(uuid))
				service.onStartCommand(intent, 0, 1);
		}
	}

	// mvn test -Dtest=AndroidHost [-Dusername=... -Dpassword=...]: signs in, connects, lists the log
	// and disconnects, printing the screen at each step
	@Test
	public void start() throws Exception {
		show("Opened");
		signIn(System.getProperty("username", "demo"), System.getProperty("password", "p&ss#1"));
		show("Connect clicked");
		final TextView expiry = view(R.id.tvExpired);
		runUntil(() -> service.getConnectionState() == 5 && expiry.length() > 0 || view(R.id.edUsername).isEnabled());
		show("Signed in");
		System.out.println("Log: " + String.join(" | ", service.getLog()));
		if(service.getConnectionState() == 5) {
			view(R.id.btnConnect).performClick();
			runUntil(() -> service.getConnectionState() == 6);
			show("Connect clicked");
		}
	}

	private void show(String step) {
		System.out.println("== " + step);
		ViewGroup screen = (ViewGroup) view(R.id.btnConnect).getParent();
		for(int i = 0; i < screen.getChildCount(); i++) {
			TextView view = (TextView) screen.getChildAt(i);
			System.out.println(app.getResources().getResourceEntryName(view.getId()) + ": " + view.getText()
					+ (view.isEnabled() ? "" : " (locked)") + (view instanceof CheckBox && ((CheckBox) view).isChecked() ? " (ticked)" : "")
					+ (view.getId() == R.id.btnConnect ? " on " + app.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId()) : ""));
		}
	}
}
