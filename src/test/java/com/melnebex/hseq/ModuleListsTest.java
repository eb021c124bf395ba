/*
 * Robolectric tests that start MasterActivity against the stub server rule and drive its module
 * screens the way a user does, checking both the screens and what reached the server. Each test
 * first seeds shared preferences, ORM entities (Report, SJA with its Risk, IA with its
 * Checkpoints) and their picture or signature files, and only then calls startMaster, because
 * starting the activity or opening a module is what sends queued items. The helpers open a module
 * through the side menu, lay out its ListView so its rows exist, and click rows or buttons, idling
 * the main looper after each action. Assertions then read back the database rows, the JSON the
 * server stored per folder and the files under its uploads directory.
 */
package com.melnebex.hseq;

import static com.melnebex.hseq.TestSupport.mainFragment;
import static com.melnebex.hseq.TestSupport.putUser;
import static com.melnebex.hseq.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.ia.IAActivity;
import com.melnebex.hseq.ia.IAMainFragment;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.reports.models.DynamicReport;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.setting.SettingsFragment;
import com.melnebex.hseq.sja.QRAActivity;
import com.melnebex.hseq.sja.SJAActivity;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import no.melnebex.hseq.dns.R;
import no.melnebex.model.Timesheet;
import no.melnebex.timesheets.TimesheetListFragment;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The module screens in MasterActivity: quick reports home, SJA and IA lists with their offline uploads, timesheets. */
@RunWith(RobolectricTestRunner.class)
public class ModuleListsTest {

	/**
	 * The server's data directory is where stored() and uploaded() look for what the app posted;
	 * one test calls server.after() to make the server unreachable.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	private final Context context = RuntimeEnvironment.getApplication();
	private SharedPreferencesHelper sph;

	/**
	 * Runs before each test, so every test starts from the same English, permission-granted state.
	 */
	@Before
	public void setUp() throws Exception {
		// DataManager is a process-wide singleton reached through getInstance, so its sidebar is
		// cleared here to keep one test's menu from leaking into the next.
		DataManager.getInstance().setSidebar(null);
		sph = new SharedPreferencesHelper(context);
		// English is forced because the tests compare against literal English titles such as
		// "Create new SJA".
		sph.putValue(SharedPreferencesHelper.LANGUAGE, "en");
		sph.commit();
		TestSupport.grantCameraAndStorage();
		TestSupport.clearFileProviderCache();
	}

	/** A logged-in, set-up user holding the type lists and receivers the quick reports home downloads. */
	private void setUpUser() throws Exception {
		// Both type lists are stored up front from the stub API responses, so the IA templates 21
		// and 22 are available without waiting for a download.
		// onTheFirstStartTheLoadingDialogClosesAsWellAsTheSendingOne blanks HSEQIAEditor again
		// afterwards to force the loading path.
		sph.putValue("HSEQEditor", TestSupport.reportApi("readTypes"));
		sph.putValue("HSEQIAEditor", TestSupport.reportApi("readIaTypes"));
		putUser(sph, "Kari", "Nordmann", "Demo Company");
		sph.putValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL, "kari@customer.example");
		// With LOGIN set and the user names filled in, a form opens straight away. The quick
		// reports home test skips this method so that it can reach the login and settings dialogs.
		sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
		sph.commit();
	}

	/**
	 * Holds the controller from the latest startMaster, so a test can pause and resume the same
	 * activity to make a list reload.
	 */
	private ActivityController<MasterActivity> masterController;

	/**
	 * Each call builds a new activity and replaces masterController, which is how the offline test
	 * starts the app a second time once the network is back.
	 */
	private MasterActivity startMaster() throws Exception {
		// The menu is parsed before the activity is built, so the side menu already has its
		// modules when setup() runs create, start and resume.
		TestSupport.parseSidebar();
		masterController = Robolectric.buildActivity(MasterActivity.class).setup();
		// Runs whatever the activity posted during startup, such as showing its dialogs, before
		// the test looks for them.
		ShadowLooper.idleMainLooper();
		return masterController.get();
	}

	/** Opens a module from the side menu, as the user does. */
	private static Fragment openModule(MasterActivity master, int title) {
		// The menu is opened first, as a user would, so the pick goes through the same menu path;
		// openFromMenu returns the fragment that ends up shown.
		master.toggle();
		return TestSupport.openFromMenu(master, title);
	}

	/** The module's list, laid out so that its rows exist. */
	private static ListView list(Fragment fragment, int id) {
		// Lets pending fragment transactions and adapter changes land. Without the layOut call
		// that follows, the ListView has no child views and getChildAt returns null.
		ShadowLooper.idleMainLooper();
		ListView list = fragment.getView().findViewById(id);
		TestSupport.layOut(list);
		return list;
	}

	private static String title(ListView list, int row) {
		// Reads the R.id.title view of a laid-out row; a row index past the visible children gives
		// null and throws.
		return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
	}

	private static void click(Fragment fragment, int id) {
		fragment.getView().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void clickRow(ListView list, int row) {
		list.getChildAt(row).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Edit mode, then a row's remove button and "delete" in the dialog. */
	private static void deleteRow(Fragment fragment, int row) {
		// Edit mode is what shows each row's remove button. The list is laid out again so that the
		// button exists, and the negative button of the confirmation dialog is the one that
		// deletes.
		click(fragment, R.id.buttonEdit);
		list(fragment, android.R.id.list).getChildAt(row).findViewById(R.id.click_remove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static File file(String name, String content) throws Exception {
		// The name is joined straight onto the files path, the same way the tests build paths for
		// the app's files. The UTF-8 text written here is what uploaded() later compares against.
		File f = new File(CommonUtil.getFilesPath(RuntimeEnvironment.getApplication()) + name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private String uploaded(String path) throws Exception {
		// Reads a file the app sent, relative to uploads/demo/ in the server's data directory,
		// e.g. "quick/<id>/enclosure/<id>_1.jpg".
		return new String(Files.readAllBytes(new File(server.getDataDir(), "uploads/demo/" + path).toPath()), StandardCharsets.UTF_8);
	}

	/** The one report the server stored in folder (reports, sja, qra, ia), with its server id. */
	private JsonObject stored(String folder) throws Exception {
		// Exactly one file must exist, so a duplicate post or a missing post fails with the folder
		// name as the message. The file's JSON includes the id the server gave the item, which the
		// tests use to build upload paths.
		File[] files = new File(server.getDataDir(), folder).listFiles();
		assertEquals(folder, 1, files.length);
		return JsonParser.parseString(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	// ---------------------------------------------------------------- quick reports home

	@Test
	public void quickReportsHomeDownloadsTheTypesAndOpensAFormBehindLoginAndSettings() throws Exception {
		MasterActivity master = startMaster();
		Fragment home = mainFragment(master);
		// The three preferences are filled by downloads the activity starts. They are polled
		// because those downloads finish on background threads.
		waitFor(() -> !sph.getValue("HSEQIAEditor").isEmpty() && !sph.getValue("HSEQEditor").isEmpty()
				&& !sph.getValue(SharedPreferencesHelper.EMAILS_JSON).isEmpty());
		// The stub server offers two IA templates, six report types and a receiver list that
		// includes the HSE manager's address.
		assertEquals(2, HSEQEditorUtils.getIAEditorMap(sph.getValue("HSEQIAEditor")).size());
		assertEquals(6, JsonParser.parseString(sph.getValue("HSEQEditor")).getAsJsonArray().size());
		assertTrue(sph.getValue(SharedPreferencesHelper.EMAILS_JSON).contains("hse.manager@customer.example"));
		// The six form buttons must carry the form1 to form6 strings, pairwise and in order.
		int[] forms = { R.id.form1, R.id.form2, R.id.form3, R.id.form4, R.id.form5, R.id.form6 };
		int[] names = { R.string.form1, R.string.form2, R.string.form3, R.string.form4, R.string.form5, R.string.form6 };
		for (int i = 0; i < forms.length; i++) {
			assertEquals(master.getString(names[i]), ((TextView) home.getView().findViewById(forms[i])).getText().toString());
		}

		// Not logged in: the login dialog; then, settings not filled: the settings dialog, which opens Settings.
		click(home, R.id.form3);
		// The form3 click while logged out brought up the login dialog. Because no user names are
		// set yet, a successful login leads to the settings dialog rather than to the form.
		TestSupport.logIn(AppConfiguration.LOGIN_USERNAME, AppConfiguration.LOGIN_PASSWORD);
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(master.getString(R.string.PleaseSettingFirst), shadowOf(settings).getTitle().toString());
		// Nothing is started while the settings dialog is up; the form must not open before
		// settings are filled in.
		assertNull(shadowOf(master).getNextStartedActivity());
		// The negative button is the one that switches the main fragment to SettingsFragment.
		settings.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(mainFragment(master) instanceof SettingsFragment);

		// Once the names are filled in, the module is reopened from the menu, since Settings is
		// now the shown fragment.
		putUser(sph, "Kari", "Nordmann", "Demo Company");
		sph.commit();
		home = openModule(master, R.string.sidebar_quickreports);
		click(home, R.id.form3);
		Intent form = shadowOf(master).getNextStartedActivity();
		assertEquals(QuickReportActivity.class.getName(), form.getComponent().getClassName());
		// The default of 0 means a missing "index" extra would fail this check rather than pass by
		// accident.
		assertEquals(3, form.getIntExtra("index", 0));
	}

	/** A form-1 report as QuickReportActivity keeps it offline: location picked, the optional type left blank. */
	private Report queuedReport(String incident, int... pictures) throws Exception {
		// The row indexes follow form 1's item list: row 1 is field t2 (Location) and row 5 is t7.
		// Row 1 gets both the chosen option's index and its text.
		List<ReportItem> items = DynamicReport.getReportItemListByIndex(context, 1);
		items.get(1).setIndex(2); // t2 Location: Workshop
		items.get(1).setValue("Workshop");
		items.get(5).setValue(incident); // t7
		Report report = new Report();
		report.setIndexOfReport(1);
		report.setType("Deviation");
		report.setDate("01.02.2025 10:00");
		report.setJson(new Gson().toJson(items));
		report.setReceiverMailSettingId("41");
		report.setReceiverMailAddress("hse.manager@customer.example");
		// In these tests a report with upload 2 waits to be sent and one with upload 1 has been
		// sent.
		report.setUpload(2);
		// The first save assigns the id that the picture names need. For id 5 and picture 2 this
		// gives the path "report2_5" and the file "report2_5.jpg", because the stored path has no
		// extension. The second save keeps the paths.
		report.save();
		for (int n : pictures) {
			String name = "report" + n + "_" + report.getId();
			file(name + ".jpg", "picture " + n);
			if (n == 1) report.setImagePath1(name);
			if (n == 2) report.setImagePath2(name);
			if (n == 3) report.setImagePath3(name);
		}
		report.save();
		return report;
	}

	private static Report reload(Report report) {
		// Reads the row again from the database, so the test sees the upload flag the sender wrote
		// rather than the stale in-memory object.
		return Entity.query(Report.class).where(Query.eql("id", report.getId())).execute();
	}

	@Test
	public void reportsSavedOfflineAreUploadedWithTheirPicturesOnceOnline() throws Exception {
		setUpUser();
		// The incident text mixes &, %, +, ':' and a non-ASCII letter, so any loss in form
		// encoding or charset shows up in the stored value.
		Report report = queuedReport("Bldg 7 & 8: 5% + ø = slip", 1, 2, 3);
		startMaster();
		// The latest dialog right after startup is the sending dialog, and waiting for it to close
		// waits for the upload to end.
		Dialog sending = ShadowDialog.getLatestDialog();
		waitFor(() -> !sending.isShowing());

		assertEquals(1, reload(report).getUpload());
		JsonObject posted = stored("reports");
		String id = posted.get("id").getAsString();
		assertEquals("Bldg 7 & 8: 5% + ø = slip", posted.get("HrReport[t7]").getAsString());
		// t2 is stored as the server-side value of the chosen location, not its label. t4 was left
		// blank and is not posted at all. t10 comes from the user's first and last name, and
		// setting_id from the receiver id 41.
		assertEquals("102", posted.get("HrReport[t2]").getAsString());
		assertFalse(posted.has("HrReport[t4]"));
		assertEquals("Kari Nordmann", posted.get("HrReport[t10]").getAsString());
		assertEquals("41", posted.get("HrReport[setting_id]").getAsString());
		for (int n = 1; n <= 3; n++) {
			// Each picture is stored as <id>_<n>.jpg under the report's enclosure folder.
			assertEquals("picture " + n, uploaded("quick/" + id + "/enclosure/" + id + "_" + n + ".jpg"));
		}
	}

	@Test
	public void aQueuedReportWaitsForAConnectionAndAPictureIsSentWithoutPictureOne() throws Exception {
		setUpUser();
		Report report = queuedReport("Loose cable", 2);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online NetworkInfo is kept so it can be restored after the app has been started
		// offline.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the app see itself as offline. The report must then stay at
		// 2, and the server never creates its reports folder.
		shadowOf(cm).setActiveNetworkInfo(null);
		startMaster();
		assertEquals(2, reload(report).getUpload());
		assertFalse(new File(server.getDataDir(), "reports").exists());

		shadowOf(cm).setActiveNetworkInfo(online);
		startMaster();
		Dialog sending = ShadowDialog.getLatestDialog();
		waitFor(() -> !sending.isShowing());
		assertEquals(1, reload(report).getUpload());
		String id = stored("reports").get("id").getAsString();
		// Only picture 2 exists, and it keeps its number in the uploaded name instead of moving up
		// to slot 1.
		assertEquals("picture 2", uploaded("quick/" + id + "/enclosure/" + id + "_2.jpg"));
	}

	@Test
	public void onTheFirstStartTheLoadingDialogClosesAsWellAsTheSendingOne() throws Exception {
		setUpUser();
		// With no IA types stored, the start shows a loading dialog as well as the sending dialog
		// for the queued report. Both are counted and both must close.
		sph.putValue("HSEQIAEditor", ""); // no types stored yet
		sph.commit();
		queuedReport("Loose cable");
		startMaster();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(2, shown.size());
		waitFor(() -> shown.stream().noneMatch(Dialog::isShowing));
	}

	// ---------------------------------------------------------------- SJA list

	private SJA sja(String project, int complete, int upload, boolean qra) throws Exception {
		SJA sja = new SJA();
		// The QRA flag is set before anything else, on a new entity.
		if (qra) sja.setQRA();
		sja.setProjectName(project);
		sja.setDate("03.03.2025");
		sja.setName("Kari Nordmann");
		sja.setLocation("Pier 4");
		sja.setMainTask("Lift the boom");
		sja.setConclusion("Go ahead");
		sja.setIsTotal(1);
		sja.setComplete(complete);
		sja.setUpload(upload);
		// Saved once to get the id that names the signature file, e.g. "sja1_7.jpg", and then
		// again to keep it. The Risk is linked to the SJA through its id and becomes the first
		// subtask posted.
		sja.save();
		sja.setSignature1("sja1_" + sja.getId() + ".jpg");
		file(sja.getSignature1(), "signature of " + project);
		sja.save();
		Risk risk = new Risk();
		risk.setSja_id(sja.getId());
		risk.setSubtask("Rig the crane");
		risk.setDesc("Falling load");
		risk.setRiskValue(2);
		risk.setSort(1);
		risk.save();
		return sja;
	}

	@Test
	public void sjaListCreatesSjaAndQraListsDraftsAndFinishedOpensAndDeletes() throws Exception {
		setUpUser();
		// These tests use complete 0 with upload -1 for a draft, and complete 1 with upload 1 for
		// a finished item that was already sent.
		SJA draft = sja("Crane lift", 0, -1, false);
		SJA finished = sja("Roof work", 1, 1, false);
		sja("Welding", 1, 1, true);
		MasterActivity master = startMaster();
		Fragment sjaList = openModule(master, R.string.sidebar_sja);

		ListView list = list(sjaList, android.R.id.list);
		// The first tab holds only the two create rows, with SJA in row 0 and QRA in row 1; the
		// saved items are not listed there.
		assertEquals(2, list.getChildCount());
		assertEquals("Create new SJA", title(list, 0));
		assertEquals("Create new QRA", title(list, 1));
		clickRow(list, 1);
		assertEquals(QRAActivity.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());
		clickRow(list, 0);
		assertEquals(SJAActivity.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());

		// The drafts tab lists only the incomplete SJA. Its row passes the SJA itself in the "sja"
		// extra, so the id can be compared.
		click(sjaList, R.id.buttonIndex2);
		list = list(sjaList, android.R.id.list);
		assertEquals(1, list.getChildCount());
		assertEquals("Crane lift", title(list, 0));
		clickRow(list, 0);
		Intent open = shadowOf(master).getNextStartedActivity();
		assertEquals(SJAActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(draft.getId(), ((SJA) open.getSerializableExtra("sja")).getId());

		// The finished tab lists both completed items, with the QRA "Welding" first, and a QRA row
		// opens QRAActivity.
		click(sjaList, R.id.buttonIndex3);
		list = list(sjaList, android.R.id.list);
		assertEquals(2, list.getChildCount());
		assertEquals("Welding", title(list, 0));
		clickRow(list, 0);
		assertEquals(QRAActivity.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());

		File signature = new File(CommonUtil.getFilesPath(context) + finished.getSignature1());
		// Row 1 is "Roof work". Deleting it removes the SJA row, its risks and its signature file,
		// leaving the draft and the QRA.
		deleteRow(sjaList, 1);
		assertEquals(1, list(sjaList, android.R.id.list).getChildCount());
		assertNull(Entity.query(SJA.class).where(Query.eql("id", finished.getId())).execute());
		assertTrue(Entity.query(Risk.class).executeOrderBySort(finished.getId()).isEmpty());
		assertFalse(signature.exists());
		assertEquals(2, Entity.query(SJA.class).executeMulti().size());

		// The draft, sent from its form: back on the list, it is under Finished.
		draft.setComplete(1);
		draft.save();
		// The pause and resume make the list reload. The finished tab is still selected, so it now
		// shows Welding and the former draft.
		masterController.pause().resume();
		assertEquals(2, list(sjaList, android.R.id.list).getChildCount());
	}

	@Test
	public void sjaAndQraSavedOfflineAreUploadedWithTheirSignatures() throws Exception {
		setUpUser();
		// Two queued items (upload 0), one SJA and one QRA, sit beside one already sent. Each
		// stored folder must then hold exactly one post, so the sent item is not posted again and
		// keeps upload 1.
		SJA sja = sja("Crane lift", 1, 0, false);
		SJA qra = sja("Welding", 1, 0, true);
		SJA sent = sja("Roof work", 1, 1, false);
		MasterActivity master = startMaster();
		// Opening the SJA list is what starts the queued upload, under the sending dialog.
		openModule(master, R.string.sidebar_sja);
		Dialog sending = ShadowDialog.getLatestDialog();
		waitFor(() -> !sending.isShowing());

		assertEquals(master.getString(R.string.successToDatabase), ShadowToast.getTextOfLatestToast());
		for (SJA each : new SJA[] { sja, qra }) {
			assertEquals(1, Entity.query(SJA.class).where(Query.eql("id", each.getId())).execute().getUpload());
		}
		JsonObject postedSja = stored("sja");
		assertEquals("Crane lift", postedSja.get("project_name").getAsString());
		assertEquals("Rig the crane", postedSja.getAsJsonArray("subtasks").get(0).getAsJsonObject().get("title").getAsString());
		String id = postedSja.get("id").getAsString();
		// SJA and QRA signatures both go under sja/<id>/sign/ and differ only by their sja_ or
		// qra_ prefix.
		assertEquals("signature of Crane lift", uploaded("sja/" + id + "/sign/sja_" + id + "_sign1.jpg"));
		JsonObject postedQra = stored("qra");
		assertEquals("Welding", postedQra.get("project_name").getAsString());
		id = postedQra.get("id").getAsString();
		assertEquals("signature of Welding", uploaded("sja/" + id + "/sign/qra_" + id + "_sign1.jpg"));
		assertEquals(1, Entity.query(SJA.class).where(Query.eql("id", sent.getId())).execute().getUpload());
	}

	@Test
	public void anOfflineSjaWhoseSignatureIsGoneStaysQueuedWhenTheListIsLeftDuringTheUpload() throws Exception {
		setUpUser();
		SJA unsigned = sja("Crane lift", 1, 0, false);
		// The signature file of one queued SJA is removed. Ten more queued items, alternating SJA
		// and QRA, are added before the list is left during the upload.
		assertTrue(new File(CommonUtil.getFilesPath(context) + unsigned.getSignature1()).delete());
		for (int i = 0; i < 10; i++) {
			sja("Roof work " + i, 1, 0, i % 2 == 0);
		}
		MasterActivity master = startMaster();
		openModule(master, R.string.sidebar_sja);
		Dialog sending = ShadowDialog.getLatestDialog();
		// Switching to timesheets leaves the SJA list while its upload is still running.
		openModule(master, R.string.sidebar_timesheets);
		waitFor(() -> !sending.isShowing());

		assertEquals(master.getString(R.string.failToDatabase), ShadowToast.getTextOfLatestToast());
		// The failure toast is shown, and the SJA without a signature file keeps upload 0, so it
		// is tried again later.
		assertEquals(0, Entity.query(SJA.class).where(Query.eql("id", unsigned.getId())).execute().getUpload());
	}

	// ---------------------------------------------------------------- IA list

	/** An IA of template 21 with its four checkpoints; the second answered "no" with a photo. */
	private IA ia(String location, int complete, int upload) throws Exception {
		// Uses template 21. Its checkpoints get the ids 211 to 214 and the answer 1, except the
		// second, 212, which gets the answer 2, a comment and a photo named "ai_<id>_212" whose
		// file has a .jpg extension.
		IA ia = new IA();
		ia.setTitle("Workplace inspection");
		ia.setDbId("21");
		ia.setDate("04.03.2025");
		ia.setName("Kari Nordmann");
		ia.setParti("Ola");
		ia.setCompany("Demo Company");
		ia.setLocation(location);
		ia.setConclusion("Fix the exit sign");
		ia.setComplete(complete);
		ia.setUpload(upload);
		ia.save();
		// The id from the first save names the signature file, so the entity is saved twice.
		ia.setSignature1("ai1" + ia.getId() + ".jpg");
		file(ia.getSignature1(), "signature at " + location);
		ia.save();
		for (int i = 0; i < 4; i++) {
			Checkpoint cp = new Checkpoint();
			cp.setAi_id(ia.getId());
			cp.setDbId("21" + (i + 1));
			cp.setTitle("Checkpoint " + (i + 1));
			cp.setCheckpoint(i == 1 ? 2 : 1);
			cp.setSort(i + 1);
			if (i == 1) {
				cp.setComment("Blocked");
				cp.setImagePath("ai_" + ia.getId() + "_212");
				file(cp.getImagePath() + ".jpg", "photo at " + location);
			}
			cp.save();
		}
		return ia;
	}

	@Test
	public void iaListShowsTheServersTemplatesDraftsAndCompletedOpensAndDeletes() throws Exception {
		// No setUpUser here, so the test waits for the IA types the activity downloads before it
		// opens the list.
		IA draft = ia("Hall A", 0, -1);
		IA done = ia("Hall B", 1, 1);
		putUser(sph, "Kari", "Nordmann", "Demo Company");
		sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
		sph.commit();
		MasterActivity master = startMaster();
		waitFor(() -> !sph.getValue("HSEQIAEditor").isEmpty());
		Fragment iaList = openModule(master, R.string.sidebar_ia);

		ListView list = list(iaList, android.R.id.list);
		// The first tab lists the server's templates: 21 is "Workplace inspection" and 22 is
		// "Vehicle check". Tapping row 1 hands template 22 to IAActivity.
		assertEquals(2, list.getChildCount());
		assertEquals("Workplace inspection", title(list, 0));
		assertEquals("Vehicle check", title(list, 1));
		clickRow(list, 1);
		Intent open = shadowOf(master).getNextStartedActivity();
		assertEquals(IAActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("22", ((IAEditor) open.getSerializableExtra("iaEditor")).getId());

		click(iaList, R.id.buttonIndex2);
		list = list(iaList, android.R.id.list);
		assertEquals(1, list.getChildCount());
		// A draft row is titled by its date, and it opens with both the IA and its template 21.
		assertEquals("04.03.2025", title(list, 0));
		clickRow(list, 0);
		open = shadowOf(master).getNextStartedActivity();
		assertEquals(draft.getId(), ((IA) open.getSerializableExtra("ia")).getId());
		assertEquals("21", ((IAEditor) open.getSerializableExtra("iaEditor")).getId());

		click(iaList, R.id.buttonIndex3);
		assertEquals(1, list(iaList, android.R.id.list).getChildCount());
		File photo = new File(CommonUtil.getFilesPath(context) + "ai_" + done.getId() + "_212.jpg");
		File signature = new File(CommonUtil.getFilesPath(context) + done.getSignature1());
		// Deleting the completed IA removes its row, its checkpoints, its signature and its
		// checkpoint photo. The draft's four checkpoints are untouched.
		deleteRow(iaList, 0);
		assertEquals(0, list(iaList, android.R.id.list).getChildCount());
		assertNull(Entity.query(IA.class).where(Query.eql("id", done.getId())).execute());
		assertTrue(Entity.query(Checkpoint.class).executeCheckpointOrderBySort(done.getId()).isEmpty());
		assertEquals(4, Entity.query(Checkpoint.class).executeCheckpointOrderBySort(draft.getId()).size());
		assertFalse(signature.exists());
		assertFalse(photo.exists());

		// The draft, sent from its form: back on the list, it is under Completed.
		draft.setComplete(1);
		draft.save();
		// After the reload the draft counts as completed and fills the now empty Completed tab.
		masterController.pause().resume();
		assertEquals(1, list(iaList, android.R.id.list).getChildCount());
	}

	@Test
	public void aDraftWhoseTemplateIsGoneFromTheServerDoesNotOpen() throws Exception {
		setUpUser();
		IA draft = ia("Hall C", 0, -1);
		// Template 99 is not among the server's templates, so tapping this draft starts nothing
		// and shows an alert whose title mentions "deleted".
		draft.setDbId("99");
		draft.save();
		MasterActivity master = startMaster();
		Fragment iaList = openModule(master, R.string.sidebar_ia);
		click(iaList, R.id.buttonIndex2);
		clickRow(list(iaList, android.R.id.list), 0);

		assertNull(shadowOf(master).getNextStartedActivity());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("deleted"));
	}

	@Test
	public void iaSavedOfflineIsUploadedWithItsCheckpointPhotosAsTheOnlineSendHasIt() throws Exception {
		setUpUser();
		// Quotes in the location test the escaping of the posted JSON.
		IA ia = ia("Hall \"A\"", 1, 0);
		// Unsigned, with a "partly" answer: sent as the online send sends it.
		ia.setSignature1(null);
		ia.save();
		Checkpoint partly = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId()).get(2);
		// Answer 4 on the third checkpoint is posted as "yesno".
		partly.setCheckpoint(4);
		partly.setTransient(false);
		partly.save();
		MasterActivity master = startMaster();
		openModule(master, R.string.sidebar_ia);
		Dialog sending = ShadowDialog.getLatestDialog();
		waitFor(() -> !sending.isShowing());

		assertEquals(master.getString(R.string.successToDatabase), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Entity.query(IA.class).where(Query.eql("id", ia.getId())).execute().getUpload());
		JsonObject posted = stored("ia");
		// Besides the location, the post carries the template as "inspection" and the status "In
		// Progress". Checkpoint 212 is posted with cp_value "no", the first cause and its comment,
		// and its photo goes to ia_<id>_checkpointf_212.jpg.
		assertEquals("Hall \"A\"", posted.get("location").getAsString());
		assertEquals("21", posted.get("inspection").getAsString());
		assertEquals("In Progress", posted.get("status").getAsString());
		JsonArray checkpoints = posted.getAsJsonArray("checkpoints");
		assertEquals(4, checkpoints.size());
		assertEquals("212", checkpoints.get(1).getAsJsonObject().get("cp_id").getAsString());
		assertEquals("no", checkpoints.get(1).getAsJsonObject().get("cp_value").getAsString());
		assertEquals("cause0", checkpoints.get(1).getAsJsonObject().get("cause").getAsString()); // the first cause
		assertEquals("Blocked", checkpoints.get(1).getAsJsonObject().get("comments").getAsString());
		assertEquals("yesno", checkpoints.get(2).getAsJsonObject().get("cp_value").getAsString());
		String id = posted.get("id").getAsString();
		assertEquals("photo at Hall \"A\"", uploaded("iafcm/" + id + "/checkpoint/ia_" + id + "_checkpointf_212.jpg"));
	}

	@Test
	public void anIaThatCannotBeSentStaysQueued() throws Exception {
		setUpUser();
		IA ia = ia("Hall D", 1, 0);
		// With the server stopped, the queued IA fails to send, the failure toast shows and the IA
		// keeps upload 0.
		server.after(); // the server cannot be reached
		MasterActivity master = startMaster();
		openModule(master, R.string.sidebar_ia);
		Dialog sending = ShadowDialog.getLatestDialog();
		waitFor(() -> !sending.isShowing());

		assertEquals(master.getString(R.string.failToDatabase), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Entity.query(IA.class).where(Query.eql("id", ia.getId())).execute().getUpload());
	}

	@Test
	public void leavingTheIaListWhileItsReportsAreSentClosesTheDialog() throws Exception {
		setUpUser();
		ia("Hall E", 1, 0);
		MasterActivity master = startMaster();
		// The switches run at once, so the list is left before its upload thread reports back.
		master.switchToFragment(new IAMainFragment(), true);
		// Running the pending transactions at once shows the IA list, and so its sending dialog,
		// before the switch away. The dialog must still close after its fragment is gone.
		master.getSupportFragmentManager().executePendingTransactions();
		Dialog sending = ShadowDialog.getLatestDialog();
		master.switchToFragment(new TimesheetListFragment(), true);
		master.getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> !sending.isShowing());
	}

	// ---------------------------------------------------------------- timesheets

	@Test
	public void timesheetsFromTheSideMenuListTheSheetsAndTheMenuButtonOpensTheMenu() throws Exception {
		setUpUser();
		Timesheet sheet = new Timesheet();
		// init fills the sheet from the user preferences; the period bounds are epoch milliseconds
		// kept as strings.
		sheet.init(sph);
		sheet.setPeriodStart("1705276800000"); // 15.01.2024
		sheet.setPeriodEnd("1705881600000");
		sheet.save();
		MasterActivity master = startMaster();
		Fragment timesheets = openModule(master, R.string.sidebar_timesheets);
		assertTrue(timesheets instanceof TimesheetListFragment);
		// The side menu closes once the module opens from it.
		assertFalse(master.getSlidingMenu().isMenuShowing());

		ListView list = list(timesheets, R.id.listView);
		// The adapter holds three rows in all, and the seeded sheet shows the user's name in row
		// 1.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Kari Nordmann", title(list, 1));
		// The fragment's menu button opens the activity's side menu again.
		click(timesheets, R.id.buttonMenu);
		assertTrue(master.getSlidingMenu().isMenuShowing());
	}
}
