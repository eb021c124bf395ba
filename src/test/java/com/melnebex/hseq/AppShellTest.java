/*
 * Robolectric tests that drive the app shell through its screens and check the preference keys,
 * intents and menu contents each step leaves behind. Every test starts with the DataManager's
 * cached sidebar cleared and a StubServerRule in place. startMaster stores a language and a parsed
 * menu, as the splash would, before building the main activity. Background work moves forward by
 * idling the main looper, either once after a click or repeatedly inside waitForNextActivity and
 * waitFor.
 */
package com.melnebex.hseq;

import static com.melnebex.hseq.TestSupport.buildMaster;
import static com.melnebex.hseq.TestSupport.clickMenu;
import static com.melnebex.hseq.TestSupport.leaveSplash;
import static com.melnebex.hseq.TestSupport.logIn;
import static com.melnebex.hseq.TestSupport.mainFragment;
import static com.melnebex.hseq.TestSupport.menuTitles;
import static com.melnebex.hseq.TestSupport.parseSidebar;
import static com.melnebex.hseq.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.quickreports.QuickReportsFragment;
import com.melnebex.hseq.setting.SettingsFragment;
import com.melnebex.hseq.util.AppRater;

import java.util.List;
import java.util.Locale;

import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The app shell: splash, login, the main screen with its side menu, and settings. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

	/**
	 * A JUnit rule, so a new StubServerRule wraps each test method.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	private final Context context = RuntimeEnvironment.getApplication();
	private SharedPreferencesHelper sph;

	@Before
	public void setUp() {
		// The DataManager singleton can keep its sidebar from an earlier test. Clearing it makes
		// the splash test parse the menu itself and makes startMaster parse it afresh.
		DataManager.getInstance().setSidebar(null);
		sph = new SharedPreferencesHelper(context);
	}

	/** Idles the main looper (background threads and timers run meanwhile) until the activity starts another. */
	static Intent waitForNextActivity(Activity from) throws InterruptedException {
		// Polls for up to 20 seconds of wall time, idling the main looper and sleeping 50 ms
		// between checks, so work finishing on other threads gets to post its results.
		long end = System.currentTimeMillis() + 20000;
		Intent next;
		// getNextStartedActivity consumes the intent it returns, so the caller gets it exactly
		// once.
		while ((next = shadowOf(from).getNextStartedActivity()) == null) {
			assertTrue("nothing started", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		return next;
	}

	private MasterActivity startMaster(Intent intent) throws InterruptedException {
		// An empty stored language becomes "en" and any other value is kept, so a language chosen
		// earlier in a test survives a restart through this helper.
		sph.putValue(SharedPreferencesHelper.LANGUAGE, sph.getValue(SharedPreferencesHelper.LANGUAGE).isEmpty()
				? "en" : sph.getValue(SharedPreferencesHelper.LANGUAGE));
		sph.commit();
		// The menu is parsed only when none is cached, so a second call in the same test reuses
		// the first parse.
		if (DataManager.getInstance().getSidebar() == null) {
			parseSidebar();
		}
		return buildMaster(intent);
	}

	@Test
	public void splashAppliesTheLanguageParsesTheMenuAndOpensLoginOrTheMainScreen() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Setting up the splash alone stores the default language.
		assertEquals(AppConfiguration.DEFAULT_LANG, sph.getValue(SharedPreferencesHelper.LANGUAGE));
		Intent next = leaveSplash(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The splash leaves a parsed menu behind with nine visible modules.
		assertEquals(9, DataManager.getInstance().getSidebar().getVisibleSidebarModules().size());
		assertTrue(splash.isFinishing());

		// Cleared again so the second splash parses the menu once more, this time with a stored
		// login and Norwegian as the language.
		DataManager.getInstance().setSidebar(null);
		sph.putValue(SharedPreferencesHelper.LANGUAGE, "no");
		sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
		sph.commit();
		// The id and type extras must reach the main activity unchanged.
		Intent push = new Intent(context, SplashActivity.class).putExtra("id", "n1").putExtra("type", "news");
		splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
		assertEquals("no", Locale.getDefault().getLanguage());
		next = leaveSplash(splash);
		assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("n1", next.getStringExtra("id"));
		assertEquals("news", next.getStringExtra("type"));
	}

	@Test
	public void mainScreenShowsQuickReportsOrSettingsWhenForced() throws Exception {
		MasterActivity master = startMaster(new Intent(context, MasterActivity.class));
		assertTrue(mainFragment(master) instanceof QuickReportsFragment);

		master = startMaster(new Intent(context, MasterActivity.class).putExtra("forceSettings", true));
		assertTrue(mainFragment(master) instanceof SettingsFragment);

		// brought to the front again with extras that name no item: it stays as it is
		master.onNewIntent(new Intent(context, MasterActivity.class).putExtra("forceSettings", true));
		assertTrue(mainFragment(master) instanceof SettingsFragment);
	}

	@Test
	public void theSplashMovesOnByItselfWhenTheMenuComesAfterItsFirstTick() throws Exception {
		// AsyncTasks now run on a paused executor, so any work the splash queues that way waits
		// until runAll.
		PausedExecutorService parser = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(parser);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Thread.sleep(3500); // the splash's first tick passes while the menu is still being parsed
		parser.runAll();
		// The splash must start the next screen with no further call from the test, through its
		// own later work run by the looper.
		Intent next = waitForNextActivity(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void rateWithoutAnAppStoreOnlyClosesTheDialog() {
		// Seeds the rater's stored launch count and first-launch time so that app_launched goes on
		// to show its dialog.
		context.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6).putLong("date_firstlaunch", 1).commit();
		// With this setting, starting an activity that nothing installed can handle throws, as it
		// would with no app store present.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AppRater.app_launched(Robolectric.buildActivity(Activity.class).setup().get());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's content holds a row of buttons as its first child; index 1 is the second
		// button.
		LinearLayout buttons = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(1).performClick();
		// The click must neither crash on the missing target nor leave the dialog open.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theConfiguredUserGetsIn() throws Exception {
		Intent intent = new Intent(context, LoginActivity.class).putExtra("id", "p1").putExtra("type", "infopage");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		logIn(AppConfiguration.LOGIN_USERNAME, AppConfiguration.LOGIN_PASSWORD);

		// Success stores the login flag that the splash reads when choosing the next screen.
		assertTrue(sph.getBoolean(SharedPreferencesHelper.LOGIN, false));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("p1", next.getStringExtra("id"));
		assertEquals("infopage", next.getStringExtra("type"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AlertDialog dialog = logIn(AppConfiguration.LOGIN_USERNAME, "wrong");

		// A refused login shows a toast, stores nothing and stays on the login screen.
		assertEquals(login.getString(R.string.login_bad_credentials), ShadowToast.getTextOfLatestToast());
		assertFalse(sph.getBoolean(SharedPreferencesHelper.LOGIN, false));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());

		login.findViewById(R.id.loginButton).performClick();
		// Another tap must show a new dialog, not the one logIn returned.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void sideMenuListsTheVisibleModulesAndOpensEach() throws Exception {
		MasterActivity master = startMaster(new Intent(context, MasterActivity.class));
		List<SidebarModule> modules = DataManager.getInstance().getSidebar().getVisibleSidebarModules();
		// Titles are read in menu order and compared by index with the module list, so both must
		// list the modules in the same order.
		List<String> titles = menuTitles(master);
		assertEquals(9, titles.size());
		assertTrue(titles.contains(master.getString(R.string.sidebar_timesheets)));

		for (int i = 0; i < modules.size(); i++) {
			// Opens the menu before each click; for fragment modules the click is expected to
			// close it again.
			master.toggle();
			clickMenu(master, titles.get(i));
			Intent started = shadowOf(master).getNextStartedActivity();
			if (started != null) { // the handbook is an activity, started over the menu
				assertEquals(modules.get(i).getFragmentClassName(), started.getComponent().getClassName());
				// Toggles the menu back before the next round.
				master.toggle();
				continue;
			}
			assertEquals(modules.get(i).getFragmentClassName(), mainFragment(master).getClass().getName());
			assertFalse(master.getSlidingMenu().isMenuShowing());
			ListView list = mainFragment(master).getView().findViewById(android.R.id.list);
			// Any screen with a ListView must have given it an adapter; the assertion message
			// names the failing module.
			assertTrue(titles.get(i), list == null || list.getAdapter() != null);
		}

		// Timesheets are offered in English and Norwegian only.
		sph.putValue(SharedPreferencesHelper.LANGUAGE, "sv");
		sph.commit();
		// The VISIBLE_TABS broadcast makes the main screen rebuild its menu. With "sv" stored,
		// timesheets drop out and eight titles remain.
		master.sendBroadcast(new Intent("VISIBLE_TABS"));
		ShadowLooper.idleMainLooper();
		assertFalse(menuTitles(master).contains(master.getString(R.string.sidebar_timesheets)));
		assertEquals(8, menuTitles(master).size());
	}

	@Test
	public void aModuleSwitchedOffInSettingsLeavesTheMenu() throws Exception {
		MasterActivity master = startMaster(new Intent(context, MasterActivity.class).putExtra("forceSettings", true));
		master.findViewById(R.id.etTabVisibility).performClick();
		// Lets the tab-visibility dialog appear before it is looked up.
		ShadowLooper.idleMainLooper();
		CheckBox sja = ShadowDialog.getLatestDialog().findViewById(R.id.cbSJA);
		assertTrue(sja.isChecked());
		sja.setChecked(false);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		ShadowLooper.idleMainLooper();

		// Reading with a default of true makes a missing key count as visible, so only an explicit
		// false passes.
		assertFalse(sph.getBoolean(SharedPreferencesHelper.TAB_SJA, true));
		assertFalse(menuTitles(master).contains(master.getString(R.string.sidebar_sja)));
		assertTrue(menuTitles(master).contains(master.getString(R.string.sidebar_ia)));
		// The settings field that summarises the visible tabs must no longer name the analysis
		// either.
		assertFalse(((TextView) master.findViewById(R.id.etTabVisibility)).getText().toString()
				.contains(master.getString(R.string.Safe_Job_Analyse)));
	}

	/** Types a value into the text dialog a settings field opens. */
	private static void enter(MasterActivity master, int field, String value) {
		master.findViewById(field).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.EditTextInput)).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles so that anything the positive button posts runs before the caller continues.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsAreSavedUnderTheKeysTheOtherScreensRead() throws Exception {
		MasterActivity master = startMaster(new Intent(context, MasterActivity.class).putExtra("forceSettings", true));
		enter(master, R.id.etFirstName, "Kari");
		enter(master, R.id.etLastName, "Nordmann");
		enter(master, R.id.etCompany, "Demo AS");
		enter(master, R.id.etEmail, "kari@demo.example");
		enter(master, R.id.etEmployee, "42");
		enter(master, R.id.etDepartment, "Drift");
		enter(master, R.id.etYourEmail, "me@demo.example");
		enter(master, R.id.etEmailTimesheets, "lonn@demo.example");
		// Each field is stored under a fixed key that other screens read; for example, the
		// employee field goes to SETTING8 and the timesheet email to SETTING13.
		assertEquals("Kari", sph.getValue(SharedPreferencesHelper.SETTING1));
		assertEquals("Nordmann", sph.getValue(SharedPreferencesHelper.SETTING2));
		assertEquals("Demo AS", sph.getValue(SharedPreferencesHelper.SETTING3));
		assertEquals("kari@demo.example", sph.getValue(SharedPreferencesHelper.SETTING_EMAIL));
		assertEquals("42", sph.getValue(SharedPreferencesHelper.SETTING8));
		assertEquals("Drift", sph.getValue(SharedPreferencesHelper.SETTING9));
		assertEquals("me@demo.example", sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL));
		assertEquals("lonn@demo.example", sph.getValue(SharedPreferencesHelper.SETTING13));
		// Once these fields are filled, the helper reports the app as set up.
		assertTrue(sph.alreadySetup());

		master.findViewById(R.id.etCountry).performClick();
		ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		// Clicks the list entry at position 1, which must store both the name Sweden and its index
		// 1.
		countries.performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals("Sweden", sph.getValue(SharedPreferencesHelper.SETTING_COUNTRY));
		assertEquals(1, sph.getInt(SharedPreferencesHelper.SETTING_COUNTRY_INT));
		assertEquals("Sweden", ((TextView) master.findViewById(R.id.etCountry)).getText().toString());

		// The receivers come from the server (Settings refreshes them when it opens).
		waitFor(() -> sph.getValue(SharedPreferencesHelper.EMAILS_JSON).startsWith("["));
		master.findViewById(R.id.etReceiver).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner receivers = dialog.findViewById(R.id.spinner);
		// Selects spinner index 1; the chosen name is read back afterwards and must match the
		// field's text.
		receivers.setSelection(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		String name = receivers.getSelectedItem().toString();
		assertFalse(sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER).isEmpty());
		assertEquals(name, ((TextView) master.findViewById(R.id.etReceiver)).getText().toString());

		master.findViewById(R.id.etTabVisibility).performClick();
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.cbTimesheets)).setChecked(false);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		// Only the unchecked timesheets tab changes; IA keeps its visible default.
		assertFalse(sph.getBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, true));
		assertTrue(sph.getBoolean(SharedPreferencesHelper.TAB_IA, true));
	}

	@Test
	public void changingTheLanguageRestartsTheMainScreenInIt() throws Exception {
		MasterActivity master = startMaster(new Intent(context, MasterActivity.class).putExtra("forceSettings", true));
		master.findViewById(R.id.etLanguage).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.spinner)).setSelection(2);
		// Lets any callback the selection posts run before OK is pressed.
		ShadowLooper.idleMainLooper();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Spinner index 2 stores the code "no".
		assertEquals("no", sph.getValue(SharedPreferencesHelper.LANGUAGE));
		// The activity finishes itself and queues a restart of MasterActivity.
		assertTrue(master.isFinishing());
		Intent restart = shadowOf(master).getNextStartedActivity();
		assertEquals(MasterActivity.class.getName(), restart.getComponent().getClassName());
		// startMaster keeps the stored "no", so the rebuilt screen must come up in Norwegian and
		// open on settings again.
		MasterActivity again = startMaster(restart);
		assertTrue(mainFragment(again) instanceof SettingsFragment);
		// The ninth menu title and the language field must both show their Norwegian text.
		assertEquals("Innstillinger", menuTitles(again).get(8));
		assertEquals("Norsk", ((TextView) again.findViewById(R.id.etLanguage)).getText().toString());
	}
}
