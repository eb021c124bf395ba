package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.sidebar.SidebarParser;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Helpers the test classes share: waiting, permissions, the main screen and its side menu, forms. */
public final class TestSupport {
	private TestSupport() {}

	/** Runs the main looper until the condition holds (background threads call back through it). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Allows 20 s in total. Each pass runs the main looper, then sleeps 20 ms so background
		// threads can move on.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// The deadline is checked before each pass, so a condition that never holds fails with
			// "timed out" rather than hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Camera and storage granted: no permission prompts in the started-activity queue. */
	public static void grantCameraAndStorage() {
		// Granted on the application itself, so every activity started afterwards sees these
		// permissions.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
	}

	/** FileProvider keeps the first files folder it saw in a static cache; each test has its own folder. */
	public static void clearFileProviderCache() throws Exception {
		// This reads a private field by name. If FileProvider renames it, getDeclaredField throws
		// NoSuchFieldException and the test fails here.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** The user's name and company as Settings stores them (not committed). */
	public static void putUser(SharedPreferencesHelper sph, String firstName, String lastName, String company) {
		// Nothing is committed here. The caller must call commit, as IATest does once all its
		// values are in.
		sph.putValue(SharedPreferencesHelper.SETTING1, firstName);
		sph.putValue(SharedPreferencesHelper.SETTING2, lastName);
		sph.putValue(SharedPreferencesHelper.SETTING3, company);
	}

	/** The answer of the stub server's report api, e.g. "readTypes" or "readIaTypes". */
	public static String reportApi(String action) throws Exception {
		// The action is appended as given, and the POST body is empty.
		return new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/" + action
				+ "&uid=" + AppConfiguration.UID, "");
	}

	/** The receivers as the server lists them. */
	public static String receivers() throws Exception {
		return new HttpsURLConnectionHelper().getPostData(
				"https://api.vendor.example/sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.UID, "");
	}

	/** Fills in the login dialog on top and presses OK. */
	public static AlertDialog logIn(String user, String password) {
		// The newest dialog must be the login dialog. Any other dialog has neither field, and the
		// cast text call fails on null.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.AccountEditText)).setText(user);
		((EditText) dialog.findViewById(R.id.PasswordEidtText)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the OK click posted before the dialog is handed back.
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	/** The side menu as the splash leaves it in DataManager. */
	public static void parseSidebar() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		// parsingFailed does nothing, so a failed parse shows up as the 20 s timeout in waitFor.
		new SidebarParser(context, new SidebarParser.SidebarParserListener() {
			public void parsingCompleted(List<SidebarModule> modules) {
				DataManager.getInstance().setSidebar(new Sidebar(context, modules));
			}
			public void parsingFailed() {
			}
		}).execute();
		waitFor(() -> DataManager.getInstance().getSidebar() != null);
	}

	/**
	 * What the splash starts, as the launcher's user sees it: the side menu's parse result is
	 * delivered first (the main looper runs until the menu is in DataManager); where the splash's
	 * timer's first tick, 3 s in, has then passed without starting anything, the splash is touched.
	 */
	public static Intent leaveSplash(Activity splash) throws InterruptedException {
		// The 3 s first tick plus a 500 ms margin.
		long timerPassed = System.currentTimeMillis() + 3500;
		waitFor(() -> DataManager.getInstance().getSidebar() != null);
		// Stops as soon as the splash has started something, or once the margin has run out.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null || System.currentTimeMillis() > timerPassed);
		if (shadowOf(splash).peekNextStartedActivity() == null) {
			long t = SystemClock.uptimeMillis();
			// The touch lands at (10, 10), and downTime equals eventTime.
			splash.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		}
		// Unlike peek, this removes the intent from the queue, so the next test helper sees
		// whatever was started after it.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull("the splash started nothing", next);
		return next;
	}

	/** Starts the main screen (intent null: Robolectric's default one) and runs what it posts. */
	public static MasterActivity buildMaster(Intent intent) {
		// setup() takes the activity through create, start and resume before the looper is run.
		MasterActivity master = Robolectric.buildActivity(MasterActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return master;
	}

	public static Fragment mainFragment(MasterActivity master) {
		return master.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
	}

	public static List<String> menuTitles(MasterActivity master) {
		ListView menu = master.findViewById(R.id.sidebarList);
		List<String> titles = new ArrayList<>();
		// Each row is built with a null convertView. Titles therefore include rows that are not
		// laid out on screen.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			TextView title = menu.getAdapter().getView(i, null, menu).findViewById(R.id.sidebarTitle);
			titles.add(title.getText().toString());
		}
		return titles;
	}

	public static void clickMenu(MasterActivity master, String title) {
		ListView menu = master.findViewById(R.id.sidebarList);
		// Takes the first exact match. An unknown title gives -1, which fails with the title as
		// the message.
		int position = menuTitles(master).indexOf(title);
		assertTrue(title, position >= 0);
		// The position is passed as the id as well, and the clicked view is null.
		menu.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Opens a module from the side menu and returns its screen. */
	public static Fragment openFromMenu(MasterActivity master, int title) {
		clickMenu(master, master.getString(title));
		return mainFragment(master);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	public static void setText(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Measures and lays the list out on a 480x800 screen, so that its rows exist. */
	public static void layOut(ListView list) {
		// Both dimensions are EXACTLY, so the list is 480 wide and 800 high whatever its layout
		// params say.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** The mail in a chooser: ACTION_SEND_MULTIPLE. */
	public static Intent mailIn(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real mail intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		return mail;
	}

	/** Lays the signature pad out at width x height and draws a stroke from (10, 10) over (300, 150) to (endX, endY). */
	public static void drawSignature(View pad, int width, int height, float endX, float endY) {
		pad.measure(width, height);
		pad.layout(0, 0, width, height);
		// All three events share the same downTime and are 10 ms apart.
		long t = SystemClock.uptimeMillis();
		pad.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 150, 0));
		pad.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, endX, endY, 0));
	}
}
