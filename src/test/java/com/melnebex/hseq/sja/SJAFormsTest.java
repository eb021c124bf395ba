/*
 * Robolectric tests that drive the safe job analysis (SJA) and quick risk assessment (QRA) forms
 * the way a user would, then check what they leave behind. Child screens such as the date picker,
 * large-text editor, signature pad, risk selector and sub-task screens are either built directly
 * or answered through receiveResult, so each form sees the result it would get on a device. The
 * checks read the SJA and Risk rows stored through ORMDroid, the JSON and signature files the stub
 * server wrote into its data directory, and the mail intent with its PDF. The tests share the
 * database, the settings written before each test, and the static AppConfiguration.UID, which is
 * only changed inside sendRefused. The helpers at the end hold the repeated tap-and-answer
 * sequences.
 */
package com.melnebex.hseq.sja;

import static com.melnebex.hseq.TestSupport.layOut;
import static com.melnebex.hseq.TestSupport.mailIn;
import static com.melnebex.hseq.TestSupport.setText;
import static com.melnebex.hseq.TestSupport.text;
import static com.melnebex.hseq.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnebex.hseq.StubServerRule;
import com.melnebex.hseq.TestSupport;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.dns.R;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes Bitmap drawing and compression run for real, so the signature files
 * written here are actual PNG bytes and list rows get real layout sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SJAFormsTest {

	/**
	 * The stub server writes each posted report as a JSON file under a folder named after the
	 * report kind, and each upload under "uploads/...". A missing folder therefore means nothing
	 * was posted.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Runs before every test: grants camera and storage, clears cached file-provider state, and
	 * stores a current user, whose name the forms prefill.
	 */
	@Before
	public void settings() throws Exception {
		TestSupport.grantCameraAndStorage();
		TestSupport.clearFileProviderCache();
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		TestSupport.putUser(sph, "Ola", "Nordmann", "Nordbygg AS");
		// SETTING6 holds the mail recipients separated by a semicolon; assertMailWithPdf expects
		// them split into a two-entry EXTRA_EMAIL array.
		sph.putValue(SharedPreferencesHelper.SETTING6, "boss@example.com;hse@example.com");
		sph.commit();
	}

	@Test
	public void anSjaWithSignatureAndReorderedSubTasksIsStoredWithItsRisks() throws Exception {
		// A new form starts with the user's full name and today's date in dd.MM.yyyy.
		SJAActivity sja = Robolectric.buildActivity(SJAActivity.class, new Intent()).setup().visible().get();
		assertEquals("Ola Nordmann", text(sja, R.id.editTextNameOfPerson));
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(sja, R.id.editTextDate));

		sja.findViewById(R.id.editTextDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so 4 becomes 05 in the stored date.
		picker.updateDate(2024, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the looper lets the picker's callback write the date into the field before the
		// next steps read it.
		ShadowLooper.idleMainLooper();
		setText(sja, R.id.editTextProjectName, "Harbour crane");
		setText(sja, R.id.editTextLocation, "Pier 4");
		setText(sja, R.id.editTextMainTask, "Lift the new crane boom");
		largeText(sja, R.id.editTextPartiSJA, R.string.PartiSJA, "Kari\nPer");
		largeText(sja, R.id.editTextConclusion, R.string.Conclusion, "Safe with a banksman");
		sja.findViewById(R.id.YesRadioButton).performClick();
		// The id parsed from the signature file name is the report's database id; every later
		// lookup of stored rows uses it.
		int id = sign(sja, R.id.buttonAdd1, "sja1_");

		// The first sub-task is opened with sort 1.
		SJASubTaskActivity sub = openNewSubTask(sja, SJASubTaskActivity.class);
		setText(sub, R.id.editTextSubtask, "Lift");
		setText(sub, R.id.editTextDesc, "Load may swing");
		// Picking a risk cell before any action makes the actions block visible; the asserts
		// further down show the Stop cell stored as risk value 3.
		chooseRisk(sub, R.id.buttonHelp1, R.id.buttonStop1);
		assertEquals(View.VISIBLE, sub.findViewById(R.id.layoutActions).getVisibility());
		setText(sub, R.id.editTextwhichActions, "Tag lines");
		setText(sub, R.id.editTextResponsible, "Kari");
		sub.findViewById(R.id.buttonQuickReports).performClick();
		ListView forms = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		// Quick report list position 0 is sent as index 1, so the index is position plus one; the
		// QRA test taps position 1 and gets 2.
		forms.performItemClick(null, 0, 0);
		Intent quickReport = shadowOf(sub).getNextStartedActivity();
		assertEquals(QuickReportActivity.class.getName(), quickReport.getComponent().getClassName());
		assertEquals(1, quickReport.getIntExtra("index", 0));
		assertEquals("17/05/2024", quickReport.getStringExtra("date"));
		// The description joins the form title, main task, sub-task and its description with
		// newlines.
		assertEquals("Safe job analysis\nLift the new crane boom\nLift\nLoad may swing", quickReport.getStringExtra("describe"));
		assertEquals("Tag lines", quickReport.getStringExtra("actions"));
		// Answering Yes and picking the OK cell in the second row sets actionPerformed to 1 and
		// the new risk value to 1, as checked on the stored Lift row.
		sub.findViewById(R.id.YesRadioButton).performClick();
		chooseRisk(sub, R.id.buttonHelp2, R.id.buttonOK2);
		// The positive button saves and clears the screen for a further sub-task, so the next two
		// entries get the following sort numbers.
		saveSubTask(sub, DialogInterface.BUTTON_POSITIVE);
		setText(sub, R.id.editTextSubtask, "Move");
		setText(sub, R.id.editTextDesc, "Traffic on the pier");
		saveSubTask(sub, DialogInterface.BUTTON_POSITIVE);
		setText(sub, R.id.editTextSubtask, "Land");
		setText(sub, R.id.editTextDesc, "Uneven ground");
		// The negative button keeps the screen on the saved sub-task, so returnFromSubTask closes
		// it from there.
		saveSubTask(sub, DialogInterface.BUTTON_NEGATIVE);
		returnFromSubTask(sja, sub);

		ListView list = sja.findViewById(android.R.id.list);
		assertEquals(List.of("Lift", "Move", "Land"), rowTitles(list));
		// Dragging row 0 onto row 2 moves Lift to the end, and the stored sort values are
		// renumbered 1 to 3 to match.
		dragInEditMode(sja, list, 0, 2);
		assertEquals(List.of("Move", "Land", "Lift"), rowTitles(list));
		assertEquals(List.of("Move 1", "Land 2", "Lift 3"), storedSubTasks(id));
		// Tapping a row opens the sub-task screen with its Risk passed as a serializable extra.
		list.getChildAt(0).performClick();
		Intent open = shadowOf(sja).getNextStartedActivity();
		assertEquals(SJASubTaskActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Move", ((Risk) open.getSerializableExtra("risk")).getSubtask());

		sja.findViewById(R.id.buttonEdit).performClick();
		layOut(list);
		// In edit mode each row has a remove control; here it removes the second row, Land.
		list.getChildAt(1).findViewById(R.id.click_remove).performClick();
		// In this confirm dialog it is the negative button that deletes, as the following asserts
		// show.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		layOut(list);
		assertEquals(List.of("Move", "Lift"), rowTitles(list));
		// Removing a row does not renumber the others: Lift keeps sort 3.
		assertEquals(List.of("Move 1", "Lift 3"), storedSubTasks(id));

		// Back saves the form and finishes it; the stored values below are read afresh from the
		// database.
		sja.findViewById(R.id.buttonBack).performClick();
		assertTrue(sja.isFinishing());
		SJA stored = load(id);
		assertEquals("17/05/2024", stored.getDate()); // the picker writes the English format
		assertEquals("Kari\nPer", stored.getParti());
		assertEquals("Pier 4", stored.getLocation());
		assertEquals("Safe with a banksman", stored.getConclusion());
		// IsTotal is 1 because of the Yes radio button, and Complete is 1 because the form was
		// filled and signed.
		assertEquals(1, stored.getIsTotal());
		assertEquals("sja1_" + id + ".jpg", stored.getSignature1());
		assertEquals(1, stored.getComplete());
		// After the removal the ordered rows are Move and Lift, so index 1 is Lift.
		Risk lift = Entity.query(Risk.class).executeOrderBySort(id).get(1);
		assertEquals(3, lift.getRiskValue());
		assertEquals(1, lift.getActionPerformed());
		assertEquals(1, lift.getNewRiskValue());
		assertEquals("Kari", lift.getAttr1());
		assertTrue(lift.isFinished());
	}

	@Test
	public void sendingAnSjaChecksTheFormPostsItUploadsTheSignatureAndMailsThePdf() throws Exception {
		SJA saved = savedReport(false, "Harbour crane");
		SJAActivity sja = Robolectric.buildActivity(SJAActivity.class, new Intent().putExtra("sja", saved)).setup().visible().get();
		// A single space counts as empty: the send is refused with the "*" message and nothing
		// reaches the server.
		setText(sja, R.id.editTextLocation, " ");
		sja.findViewById(R.id.buttonSend).performClick();
		assertEquals(sja.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(server.getDataDir(), "sja").exists());

		setText(sja, R.id.editTextLocation, "Pier 4");
		sja.findViewById(R.id.buttonSend).performClick();
		// A successful send finishes the form from a background step, so the test polls rather
		// than asserting at once.
		waitFor(sja::isFinishing);

		// onlyReport also asserts that exactly one SJA was posted.
		JsonObject posted = onlyReport("sja");
		int serverId = posted.get("id").getAsInt();
		assertEquals("Harbour crane", posted.get("project_name").getAsString());
		assertEquals("Pier 4", posted.get("location").getAsString());
		assertEquals("Check the slings", posted.getAsJsonArray("subtasks").get(0).getAsJsonObject().get("title").getAsString());
		// The signature upload name is built from the id the server gave the report, not the local
		// id.
		assertSignatureUploaded(saved, "sja_" + serverId + "_sign1.jpg");
		assertMailWithPdf(sja, "Harbour crane sja.pdf");
		// Upload 1 marks a report the server accepted.
		assertEquals(1, load(saved.getId()).getUpload());
	}

	@Test
	public void aQraWithReorderedSubTasksIsStoredAsQra() throws Exception {
		QRAActivity qra = Robolectric.buildActivity(QRAActivity.class, new Intent()).setup().visible().get();
		assertEquals("Ola Nordmann", text(qra, R.id.editTextNameOfPerson));
		setText(qra, R.id.editTextProjectName, "Welding");
		// On the QRA form the comments field is stored as the report's main task.
		largeText(qra, R.id.etComments, R.string.QRA_comments, "Hot work permit given");
		largeText(qra, R.id.editTextConclusion, R.string.QRA_conclusion, "Acceptable");
		qra.findViewById(R.id.YesRadioButton).performClick();
		// The QRA signature prefix has no underscore, unlike the SJA one.
		int id = sign(qra, R.id.buttonAdd1, "sja1");

		QRASubTaskActivity sub = openNewSubTask(qra, QRASubTaskActivity.class);
		setText(sub, R.id.etProcessSteps, "Prepare");
		setText(sub, R.id.etDesc, "Sparks");
		// The Think cell in the second row is stored as risk value 2 for this sub-task, as
		// asserted below.
		chooseRisk(sub, R.id.buttonHelp1, R.id.buttonThink2);
		largeText(sub, R.id.etPreentiveActions, R.string.QRA_subtask_preventive_actions, "Fire blanket");
		setText(sub, R.id.editTextResponsible, "Per");
		sub.findViewById(R.id.buttonQuickReports).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 1, 1);
		Intent quickReport = shadowOf(sub).getNextStartedActivity();
		assertEquals(QuickReportActivity.class.getName(), quickReport.getComponent().getClassName());
		assertEquals(2, quickReport.getIntExtra("index", 0));
		// The QRA quick report passes the date exactly as it appears in the form's date field.
		assertEquals(text(qra, R.id.editTextDate), quickReport.getStringExtra("date"));
		assertEquals("Quick risk assessment\nWelding\nPrepare\nSparks", quickReport.getStringExtra("describe"));
		assertEquals("Fire blanket", quickReport.getStringExtra("actions"));
		saveSubTask(sub, DialogInterface.BUTTON_POSITIVE);
		setText(sub, R.id.etProcessSteps, "Weld");
		setText(sub, R.id.etDesc, "Fumes");
		saveSubTask(sub, DialogInterface.BUTTON_POSITIVE);
		setText(sub, R.id.etProcessSteps, "Inspect");
		setText(sub, R.id.etDesc, "Hot metal");
		saveSubTask(sub, DialogInterface.BUTTON_NEGATIVE);
		returnFromSubTask(qra, sub);

		ListView list = qra.findViewById(android.R.id.list);
		// Dragging row 2 onto row 0 moves Inspect to the top and shifts the other two down.
		dragInEditMode(qra, list, 2, 0);
		assertEquals(List.of("Inspect", "Prepare", "Weld"), rowTitles(list));
		assertEquals(List.of("Inspect 1", "Prepare 2", "Weld 3"), storedSubTasks(id));

		qra.findViewById(R.id.buttonBack).performClick();
		SJA stored = load(id);
		assertTrue(stored.isQRA());
		assertEquals("Welding", stored.getProjectName());
		assertEquals("Hot work permit given", stored.getMainTask());
		// The signature file name is the prefix directly followed by the id.
		assertEquals("sja1" + id + ".jpg", stored.getSignature1());
		Risk prepare = Entity.query(Risk.class).executeOrderBySort(id).get(1);
		assertEquals(2, prepare.getRiskValue());
		assertEquals("Fire blanket", prepare.getWhichActions());
	}

	@Test
	public void sendingAQraChecksTheFormPostsItUploadsTheSignatureAndMailsThePdf() throws Exception {
		SJA saved = savedReport(true, "Welding");
		QRAActivity qra = Robolectric.buildActivity(QRAActivity.class, new Intent().putExtra("sja", saved)).setup().visible().get();
		// An empty project name blocks the send with the same "*" message.
		setText(qra, R.id.editTextProjectName, "");
		qra.findViewById(R.id.buttonSend).performClick();
		assertEquals(qra.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());

		setText(qra, R.id.editTextProjectName, "Welding");
		// The refused attempt writes the same PDF file once; the next send writes it again.
		sendRefused(qra); // the PDF is written, the post fails
		qra.findViewById(R.id.buttonSend).performClick();
		waitFor(qra::isFinishing);
		// The second PDF numbers its pages from 1 again (the number is drawn first).
		String page1 = new PdfTextExtractor(new PdfReader(CommonUtil.getFilesPath(context) + "/HSEQ Report/Welding qra.pdf")).getTextFromPage(1);
		// Page 1 of the rewritten PDF must begin with "1", so the page counter is not carried over
		// from the first attempt.
		assertTrue(page1, page1.startsWith("1\n"));

		JsonObject posted = onlyReport("qra");
		int serverId = posted.get("id").getAsInt();
		assertEquals("Welding", posted.get("project_name").getAsString());
		// The QRA JSON uses "comments" and "process_step" where the SJA JSON uses the main task
		// and "title".
		assertEquals("Hot work permit given", posted.get("comments").getAsString());
		assertEquals("Check the slings", posted.getAsJsonArray("subtasks").get(0).getAsJsonObject().get("process_step").getAsString());
		assertSignatureUploaded(saved, "qra_" + serverId + "_sign1.jpg");
		assertMailWithPdf(qra, "Welding qra.pdf");
		assertEquals(1, load(saved.getId()).getUpload());
	}

	@Test
	public void withoutAConnectionBothFormsAreKeptForLaterUploadAndStillMailed() throws Exception {
		// A null active network makes both forms offer to store the report for a later upload
		// instead of posting it.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SJA savedSja = savedReport(false, "Harbour crane");
		SJA savedQra = savedReport(true, "Welding");

		Activity sja = Robolectric.buildActivity(SJAActivity.class, new Intent().putExtra("sja", savedSja)).setup().visible().get();
		sendOffline(sja);
		// Even offline, the PDF is still written and handed to the mail app.
		assertMailWithPdf(sja, "Harbour crane sja.pdf");
		Activity qra = Robolectric.buildActivity(QRAActivity.class, new Intent().putExtra("sja", savedQra)).setup().visible().get();
		sendOffline(qra);
		assertMailWithPdf(qra, "Welding qra.pdf");

		assertEquals(0, load(savedSja.getId()).getUpload());
		assertEquals(0, load(savedQra.getId()).getUpload());
		// Exactly two rows with upload 0 means no other report is waiting for upload.
		assertEquals(2, Entity.query(SJA.class).where(Query.eql("upload", 0)).execute200OrderByIdDesc().size());
		assertFalse(new File(server.getDataDir(), "sja").exists());
		assertFalse(new File(server.getDataDir(), "qra").exists());
	}

	@Test
	public void anUnfinishedSubTaskIsMarkedAndBlocksSending() throws Exception {
		SJA saved = savedReport(false, "Harbour crane");
		// A second sub-task with sort 2, made unfinished by clearing its actions below.
		Risk open = risk(saved, 2, "Rig the crane", 3);
		open.whichActions = "";
		open.save();
		SJAActivity sja = Robolectric.buildActivity(SJAActivity.class, new Intent().putExtra("sja", saved)).setup().visible().get();
		ListView list = sja.findViewById(android.R.id.list);
		layOut(list);
		View row = list.getChildAt(1);
		// An unfinished row shows its itemCount marker and a title in bandColor; the finished
		// first row hides the marker.
		assertEquals(View.VISIBLE, row.findViewById(R.id.itemCount).getVisibility());
		assertEquals(sja.getColor(R.color.bandColor), ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.itemCount).getVisibility());

		sja.findViewById(R.id.buttonSend).performClick();
		assertEquals(sja.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
		assertFalse(sja.isFinishing());
		// The send is refused before any progress dialog opens.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aReportTheServerRefusesStaysUnsentOnTheOpenForm() throws Exception {
		SJA saved = savedReport(false, "Harbour crane");
		SJAActivity sja = Robolectric.buildActivity(SJAActivity.class, new Intent().putExtra("sja", saved)).setup().visible().get();
		sendRefused(sja);
		assertFalse(sja.isFinishing());
		assertNull(shadowOf(sja).getNextStartedActivity());
		// Upload -1 marks a report whose send was tried but not accepted; the form stays open and
		// no mail is started.
		assertEquals(-1, load(saved.getId()).getUpload());
		assertFalse(new File(server.getDataDir(), "sja").exists());
	}

	@Test
	public void aSubTaskAsksToSaveAPickedRiskOrActionWhenTheBackKeyIsPressed() {
		// Both sub-task screens are checked in two states: after a risk pick, and after only the
		// Yes radio button.
		for (Class<? extends Activity> screen : List.of(SJASubTaskActivity.class, QRASubTaskActivity.class)) {
			Activity picked = Robolectric.buildActivity(screen, new Intent()).setup().get();
			chooseRisk(picked, R.id.buttonHelp1, R.id.buttonStop1);
			assertBackKeyAsksToSave(picked);
			Activity answered = Robolectric.buildActivity(screen, new Intent()).setup().get();
			answered.findViewById(R.id.YesRadioButton).performClick();
			assertBackKeyAsksToSave(answered);
		}
	}

	@Test
	public void aSignatureOrPdfThatFailsLeavesEitherFormUnsent() throws Exception {
		for (boolean qra : new boolean[] { false, true }) {
			SJA unsigned = savedReport(qra, "Harbour crane");
			Activity form = open(qra, unsigned);
			// The assertTrue also proves that savedReport really wrote the signature file before
			// it is deleted.
			assertTrue(new File(CommonUtil.getFilesPath(context) + unsigned.getSignature1()).delete());
			sendUntilDone(form);
			assertUnsent(form, unsigned);

			// Fifteen copies of a 19-character phrase give a 285-character project name, and the
			// mail tests show that the PDF file is named after the project.
			SJA longName = savedReport(qra, "Harbour crane boom ".repeat(15));
			form = open(qra, longName);
			sendUntilDone(form);
			assertUnsent(form, longName);
		}
	}

	// ---------------------------------------------------------------- helpers

	private static Activity open(boolean qra, SJA report) {
		// Picks the QRA or SJA form for the same saved report, built visible so its list rows can
		// be laid out.
		Intent intent = new Intent().putExtra("sja", report);
		return qra ? Robolectric.buildActivity(QRAActivity.class, intent).setup().visible().get()
				: Robolectric.buildActivity(SJAActivity.class, intent).setup().visible().get();
	}

	/**
	 * An unsent report leaves the form open, starts no mail intent, and keeps upload at -1.
	 */
	private static void assertUnsent(Activity form, SJA report) {
		assertFalse(form.isFinishing());
		assertNull(shadowOf(form).getNextStartedActivity());
		assertEquals(-1, load(report.getId()).getUpload());
	}

	/** Back key down and up: the sub-task stays open under the unsaved-changes prompt. */
	private static void assertBackKeyAsksToSave(Activity subTask) {
		// Both key-down and key-up are sent, as on a device; the idle lets the prompt appear
		// before the checks.
		subTask.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		subTask.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertFalse(subTask.isFinishing());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(subTask.getString(R.string.subTaskChangedMessage), shadowOf(prompt).getTitle().toString());
	}

	/** A finished SJA or QRA in the database, with a signature file and one finished sub-task. */
	private SJA savedReport(boolean qra, String project) throws Exception {
		// The fields set here are the ones the send check needs, so the report is sendable as long
		// as its sub-task is finished.
		SJA report = new SJA();
		if (qra) {
			report.setQRA();
			report.setMainTask("Hot work permit given");
		} else {
			report.setLocation("Pier 4");
			report.setMainTask("Lift the new crane boom");
		}
		report.setDate("17.05.2024");
		report.setName("Ola Nordmann");
		report.setParti("Kari");
		report.setProjectName(project);
		report.setIsTotal(1);
		report.setConclusion("Acceptable");
		// The first save gives the report its id, which the signature file name needs; the second
		// save stores that name and the complete flag.
		report.save();
		// The prefix follows each form's own naming, the same prefixes that sign sees.
		String name = (qra ? "sja1" : "sja1_") + report.getId() + ".jpg";
		writeSignature(name);
		report.setSignature1(name);
		report.setComplete(1);
		report.save();
		risk(report, 1, "Check the slings", 1);
		// Returns a fresh copy from the database so the intent carries the stored values.
		return Entity.query(SJA.class).where(Query.eql("id", report.getId())).execute();
	}

	/**
	 * The fixed description, actions and responsible person make the risk finished unless a caller
	 * clears one of them.
	 */
	private static Risk risk(SJA report, int sort, String subtask, int riskValue) {
		Risk risk = new Risk();
		risk.setSja_id(report.getId());
		risk.setSort(sort);
		risk.setSubtask(subtask);
		risk.setDesc("Worn slings");
		risk.setRiskValue(riskValue);
		risk.setWhichActions("Replace");
		risk.setAttr1("Kari");
		risk.save();
		return risk;
	}

	private void writeSignature(String name) throws Exception {
		// A white 300 by 100 image with one black pixel is enough content to serve as a signature;
		// it is written as PNG bytes under the name the form expects.
		Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(10, 10, Color.BLACK);
		try (FileOutputStream out = new FileOutputStream(CommonUtil.getFilesPath(context) + name)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static SJA load(int id) {
		// Returns the stored report, so the asserts see what was saved rather than the in-memory
		// object.
		return Entity.query(SJA.class).where(Query.eql("id", id)).execute();
	}

	/** The report's sub-tasks in stored order, each as "name sort". */
	private static List<String> storedSubTasks(int id) {
		List<String> names = new ArrayList<>();
		for (Risk r : Entity.query(Risk.class).executeOrderBySort(id)) {
			// For example, Move stored with sort 1 appears as "Move 1".
			names.add(r.getSubtask() + " " + r.getSort());
		}
		return names;
	}

	/** Taps a large-text field and returns the edited text from LargeTextActivity. */
	private static void largeText(Activity activity, int id, int title, String value) {
		activity.findViewById(id).performClick();
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(LargeTextActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(activity.getString(title), editor.getStringExtra("title"));
		// Answers the editor with RESULT_OK and the text in the "value" extra, then checks that
		// the form shows it.
		shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("value", value));
		assertEquals(value, text(activity, id));
	}

	/**
	 * Taps the add-signature button, writes the file SignActivity would write and returns the
	 * report id the form put in its name.
	 */
	private int sign(Activity form, int button, String prefix) throws Exception {
		form.findViewById(button).performClick();
		Intent pad = shadowOf(form).getNextStartedActivity();
		assertEquals(SignActivity.class.getName(), pad.getComponent().getClassName());
		// The form, not the pad, chooses the file name, and it includes the report's id.
		String name = pad.getStringExtra("signatureName");
		// The name must be the prefix, an id without leading zeros, and ".jpg".
		assertTrue(name, name.matches(prefix + "[1-9][0-9]*\\.jpg"));
		writeSignature(name);
		shadowOf(form).receiveResult(pad, Activity.RESULT_OK, new Intent());
		// For example, "sja1_42.jpg" with prefix "sja1_" gives the substring from index 5 up to
		// four characters before the end, which is 42.
		return Integer.parseInt(name.substring(prefix.length(), name.length() - 4));
	}

	private static <T extends Activity> T openNewSubTask(Activity form, Class<T> screen) {
		form.findViewById(R.id.buttonAddSubTask).performClick();
		Intent intent = shadowOf(form).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("sort", 0));
		// The sub-task screen is built from the exact intent the form started, so it gets the
		// report id and sort the form chose.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens SJARiskSelectorActivity from the help button, taps a cell and hands back its result. */
	private static void chooseRisk(Activity subTask, int help, int cell) {
		subTask.findViewById(help).performClick();
		Intent intent = shadowOf(subTask).getNextStartedActivity();
		// The selector is built from the sub-task's intent, and one tap on a cell finishes it with
		// a result.
		SJARiskSelectorActivity selector = Robolectric.buildActivity(SJARiskSelectorActivity.class, intent).setup().get();
		selector.findViewById(cell).performClick();
		assertTrue(selector.isFinishing());
		// Its result code and intent are passed back to the sub-task as its activity result.
		shadowOf(subTask).receiveResult(intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
	}

	/** Save, then in the dialog either "add next sub-task" (positive) or stay (negative). */
	private static void saveSubTask(Activity subTask, int button) {
		subTask.findViewById(R.id.buttonSave).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The save dialog's title confirms that the save succeeded before a button is pressed.
		assertEquals(subTask.getString(R.string.SaveSuccess), shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		// Idling lets the button's handler run before the caller types into the fields.
		ShadowLooper.idleMainLooper();
	}

	private static void returnFromSubTask(Activity form, Activity subTask) {
		subTask.findViewById(R.id.buttonBack).performClick();
		assertTrue(subTask.isFinishing());
		// Hands the sub-task's result back to the form under the sub-task's own intent, which
		// makes the form reload its list.
		shadowOf(form).receiveResult(subTask.getIntent(), shadowOf(subTask).getResultCode(), shadowOf(subTask).getResultIntent());
	}

	private static List<String> rowTitles(ListView list) {
		// Layout has to run first, or the list has no child rows to read.
		layOut(list);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** Edit mode on, then drags row from by its handle onto row to, then edit mode off. */
	private static void dragInEditMode(Activity form, ListView list, int from, int to) {
		form.findViewById(R.id.buttonEdit).performClick();
		layOut(list);
		// The handle is visible only in edit mode.
		View handle = list.getChildAt(from).findViewById(R.id.drag_handle);
		assertEquals(View.VISIBLE, handle.getVisibility());
		Rect r = new Rect();
		handle.getDrawingRect(r);
		// Turns the handle's rectangle into list coordinates so the touch lands on it.
		list.offsetDescendantRectToMyCoords(handle, r);
		View target = list.getChildAt(to);
		// The drop point is the vertical middle of the target row.
		float y = target.getTop() + target.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down, move and up are sent 50 ms apart; turning edit mode off afterwards matches how a
		// user finishes.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, r.centerX(), y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, r.centerX(), y, 0));
		form.findViewById(R.id.buttonEdit).performClick();
		layOut(list);
	}

	/** Send, while the server refuses the report (it has no uid), until the progress dialog closes. */
	private static void sendRefused(Activity form) throws Exception {
		String uid = AppConfiguration.UID;
		// With an empty UID the server refuses the report; the old value is restored in finally so
		// later tests still send normally.
		AppConfiguration.UID = "";
		try {
			sendUntilDone(form);
		} finally {
			AppConfiguration.UID = uid;
		}
	}

	/** Send, until the progress dialog closes. */
	private static void sendUntilDone(Activity form) throws Exception {
		form.findViewById(R.id.buttonSend).performClick();
		// After a send tap, the latest dialog is the progress dialog, and it closes when the send
		// ends either way.
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	private void sendOffline(Activity form) throws Exception {
		form.findViewById(R.id.buttonSend).performClick();
		// Offline, the send opens an offer to keep the report for later; the positive button
		// accepts it.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.offline_upload_title), shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(form::isFinishing);
	}

	private JsonObject onlyReport(String kind) throws Exception {
		// Exactly one file in the kind's folder means exactly one post of that kind.
		File[] files = new File(server.getDataDir(), kind).listFiles();
		assertEquals(1, files.length);
		return JsonParser.parseString(Files.readString(files[0].toPath())).getAsJsonObject();
	}

	private void assertSignatureUploaded(SJA report, String uploadName) throws Exception {
		// For example, "sja_7_sign1.jpg" split on "_" gives "7", the folder the server stores that
		// report's signature under.
		String serverId = uploadName.split("_")[1];
		File uploaded = new File(server.getDataDir(), "uploads/demo/sja/" + serverId + "/sign/" + uploadName);
		// The uploaded bytes must equal the local signature file exactly.
		assertArrayEquals(Files.readAllBytes(new File(CommonUtil.getFilesPath(context) + report.getSignature1()).toPath()),
				Files.readAllBytes(uploaded.toPath()));
	}

	private void assertMailWithPdf(Activity form, String pdfName) throws Exception {
		// The mail intent is taken from the activity the form started, through TestSupport.mailIn.
		Intent mail = mailIn(shadowOf(form).getNextStartedActivity());
		assertArrayEquals(new String[] { "boss@example.com", "hse@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, streams.size());
		assertEquals("content", streams.get(0).getScheme());
		assertEquals("no.melnebex.hseq.dns.fileprovider", streams.get(0).getAuthority());
		// The attachment is a content URI from the app's file provider, and its decoded path ends
		// with the PDF name.
		assertTrue(streams.get(0).getPath(), Uri.decode(streams.get(0).getPath()).endsWith(pdfName));
		File pdf = new File(CommonUtil.getFilesPath(context) + "/HSEQ Report/" + pdfName);
		byte[] head = new byte[4];
		try (java.io.FileInputStream in = new java.io.FileInputStream(pdf)) {
			assertEquals(4, in.read(head));
		}
		// The first four bytes of the PDF must be "%PDF", the header every PDF file starts with.
		assertEquals("%PDF", new String(head, "US-ASCII"));
	}}
