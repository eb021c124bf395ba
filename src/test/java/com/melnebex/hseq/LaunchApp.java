package com.melnebex.hseq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.melnebex.hseq.models.DataManager;

import java.util.concurrent.TimeUnit;

import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the manifest's LAUNCHER activity under Robolectric with the stub server running, lets the
 * splash timer run, logs in with the configured user, opens every module from the side menu and
 * writes a screenshot of each screen to target/screenshots. Not named like a test, so a plain
 * `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LaunchApp {

	@Rule
	public StubServerRule server = new StubServerRule();

	/**
	 * Numbers every screenshot so the files sort in capture order, e.g. the third is "03-login";
	 * two digits keep that order up to 99 shots.
	 */
	private int shot = 0;

	private void shoot(Activity activity, String name) throws Exception {
		// Runs pending layout and posted work first, so the image shows the screen as it settled
		// and not half drawn.
		ShadowLooper.idleMainLooper();
		String file = String.format("%02d-%s", ++shot, name);
		System.out.println("Screen " + activity.getClass().getSimpleName() + ": "
				+ AppLauncher.screenshot(activity, file).getAbsolutePath());
	}

	private void shoot(AlertDialog dialog, String name) throws Exception {
		ShadowLooper.idleMainLooper();
		String file = String.format("%02d-%s", ++shot, name);
		System.out.println("Dialog: " + AppLauncher.screenshot(dialog, file).getAbsolutePath());
	}

	/** Lets background work (downloads from the stub server) finish and the main looper run its answers. */
	private static void settle() throws InterruptedException {
		// Waits at most 10 s, in passes of ten 50 ms sleeps, so each call costs at least 500 ms
		// even with no dialog open. It stops early only once the latest dialog, taken as the
		// loading one, is gone.
		long end = System.currentTimeMillis() + 10000;
		do {
			for (int k = 0; k < 10; k++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
		} while (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& System.currentTimeMillis() < end);
	}

	/** Idles the main looper (and lets background threads and timers run) until the activity starts another. */
	private static Intent waitForNextActivity(Activity from) throws InterruptedException {
		// Fails after 20 s with the activity's name, so a login that never moves on stops the run
		// instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		Intent next;
		while ((next = shadowOf(from).getNextStartedActivity()) == null) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException(from.getClass().getSimpleName() + " started nothing");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		return next;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
		// Loads the class named in the intent's component, which the caller passes as an explicit
		// intent. The unchecked cast is trusted to match T.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// visible() attaches the window, which the screenshots need in order to have drawn
		// content.
		return Robolectric.buildActivity(cls, intent).setup().visible().get();
	}

	@Test
	public void launch() throws Exception {
		Activity splash = start(AppLauncher.launcherIntent());
		shoot(splash, "splash");

		// The splash parses the side menu, then its timer (3 s) opens the login screen.
		Activity login = start(TestSupport.leaveSplash(splash));
		shoot(login, "login");
		// The login screen shows its credentials as an alert dialog, so the latest one is the
		// login dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.AccountEditText)).setText(AppConfiguration.LOGIN_USERNAME);
		((EditText) dialog.findViewById(R.id.PasswordEidtText)).setText(AppConfiguration.LOGIN_PASSWORD);
		shoot(dialog, "login-dialog");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		MasterActivity master = start(waitForNextActivity(login));
		// The quick reports screen fetches the report types while it shows "Loading...".
		settle();
		shoot(master, "quickreports");

		master.toggle();
		// Gives the side menu's open animation a second before the shot.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		shoot(master, "sidemenu");

		ListView menu = master.findViewById(R.id.sidebarList);
		// The count is read once. Each pass reads the module list again by index.
		int count = DataManager.getInstance().getSidebar().getVisibleSidebarModules().size();
		for (int i = 0; i < count; i++) {
			String id = DataManager.getInstance().getSidebar().getVisibleSidebarModules().get(i).getId();
			// Clicks the row the way the list does, with a row view made on the spot and the
			// position used as the id.
			menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			// Give the module's downloads time to come back from the server.
			settle();
			// A module may be an activity (the handbook): it is started, and shot.
			Intent started = shadowOf(master).getNextStartedActivity();
			// getNextStartedActivity consumes the intent, so a start left over from an earlier
			// module cannot match here. Only a started class equal to this module's class counts
			// as the module.
			boolean activity = started != null && started.getComponent() != null && started.getComponent().getClassName()
					.equals(DataManager.getInstance().getSidebar().getVisibleSidebarModules().get(i).getFragmentClassName());
			shoot(activity ? start(started) : master, "module-" + id.toLowerCase());
		}
		System.out.println("Started " + RuntimeEnvironment.getApplication().getPackageName()
				+ " through " + splash.getComponentName().flattenToShortString());
	}
}
