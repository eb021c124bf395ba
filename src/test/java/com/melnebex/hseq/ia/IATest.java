/*
 * Drives the inspection and audit screens through Robolectric against the stub backend that
 * StubServerRule starts fresh for each test. Setup stores the inspection templates and receivers
 * fetched from that server, plus the user's settings, in shared preferences, and keeps the first
 * template for the helpers. Each test opens IAActivity through open(). It takes every started
 * intent from the application's queue with next() and builds that screen with start(). It feeds
 * results back by hand with receiveResult, because Robolectric does not chain activities.
 * Assertions check the stored IA and Checkpoint rows, the files the server wrote into its data
 * folder, the PDF, and the mail chooser.
 */
package com.melnebex.hseq.ia;

import static com.melnebex.hseq.TestSupport.mailIn;
import static com.melnebex.hseq.TestSupport.setText;
import static com.melnebex.hseq.TestSupport.text;
import static com.melnebex.hseq.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnebex.hseq.StubServerRule;
import com.melnebex.hseq.TestSupport;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.quickreports.QuickreportDialog;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.melnebex.FingerView;
import no.melnebex.SignActivity;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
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

/** Inspections and audits: filling, sending, quick report from a checkpoint, help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IATest {

	@Rule
	public StubServerRule server = new StubServerRule();

	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferencesHelper sph;
	/** "Workplace inspection" (id 21), checkpoints 211-214. */
	private IAEditor template;

	/** What the app holds after QuickReportsFragment's download, plus the user's settings. */
	@Before
	public void downloadTemplatesAndReceivers() throws Exception {
		// The helper is rebuilt per test; values put through it reach the app only after commit()
		// below.
		sph = new SharedPreferencesHelper(app);
		sph.putValue("HSEQIAEditor", TestSupport.reportApi("readIaTypes"));
		// withNoReceiversStoredAnIaIsStillSaved overwrites this with an empty JSON array.
		sph.putValue(SharedPreferencesHelper.EMAILS_JSON, TestSupport.receivers());
		sph.putValue(SharedPreferencesHelper.LANGUAGE, "en");
		// The first test expects name and company to show up as "Ola Nordmann" and "Demo Company"
		// in a new IA.
		TestSupport.putUser(sph, "Ola", "Nordmann", "Demo Company");
		// This address is what assertPdfMailed expects as the first EXTRA_EMAIL entry of the mail.
		sph.putValue(SharedPreferencesHelper.SETTING5, "hse@customer.example");
		// putUser does not commit, so this single commit publishes every value above before any
		// screen opens.
		sph.commit();
		// Tests change this object's checkpoint list in memory before open(), which puts the
		// changed template into the intent.
		template = HSEQEditorUtils.getIAEditorMap(sph.getValue("HSEQIAEditor")).get(0);
		// Without this, FileProvider would keep resolving paths against an earlier test's files
		// folder.
		TestSupport.clearFileProviderCache();
	}

	@Test
	public void fillingAnIaAndSavingStoresItAndItsCheckpoints() throws Exception {
		IAActivity ia = open(null);
		assertEquals("Ola Nordmann", text(ia, R.id.editTextNameOfPerson));
		assertEquals("Demo Company", text(ia, R.id.editTextProjectName));
		setText(ia, R.id.editTextLocation, "Warehouse 2");
		// The click starts the large-text editor. largeText answers it with the typed value as a
		// result.
		ia.findViewById(R.id.editTextPartiSJA).performClick();
		largeText(ia, "Kari\nPer");
		ia.findViewById(R.id.editTextConclusion).performClick();
		largeText(ia, "Exits fine, one extinguisher overdue");
		((Spinner) ia.findViewById(R.id.spinner_receiver)).setSelection(2);

		// Tapping a row's checkpoint button answers "yes" (1) in place. Tapping the row itself
		// opens CheckpointActivity. Spinner position 2 is expected to store receiver id "42".
		row(ia, 0).findViewById(R.id.checkpoint).performClick();
		row(ia, 1).performClick();
		// The intent is kept because receiveResult has to be given the same intent the activity
		// started with.
		Intent toCheckpoint = next();
		CheckpointActivity cp = start(CheckpointActivity.class, toCheckpoint);
		cp.findViewById(R.id.checkpointNo).performClick();
		// Answering "no" reveals the cause section; the cause chosen next is stored as the
		// checkpoint's description.
		assertEquals(View.VISIBLE, cp.findViewById(R.id.LinearLayoutCause).getVisibility());
		((Spinner) cp.findViewById(R.id.spinnerCause)).setSelection(1);
		cp.findViewById(R.id.editTextComments).performClick();
		largeText(cp, "Last checked 2022");
		takePhoto(cp);
		// Next moves the same CheckpointActivity on to the third checkpoint, which is answered
		// "not applicable"; Back then finishes with a result.
		cp.findViewById(R.id.ImageButtonNext).performClick();
		cp.findViewById(R.id.checkpointNa).performClick();
		cp.findViewById(R.id.buttonBack).performClick();
		// The result is passed through a Parcel, so IAActivity sees extras as it would on a
		// device.
		shadowOf(ia).receiveResult(toCheckpoint, shadowOf(cp).getResultCode(), parcelled(shadowOf(cp).getResultIntent()));

		// This button starts SignActivity; sign() takes that intent from the queue.
		ia.findViewById(R.id.buttonAdd1).performClick();
		sign(ia);
		ia.findViewById(R.id.buttonSave).performClick();

		assertEquals(ia.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());
		// The IA was saved, not sent, so it is the newest row with complete 0.
		IA stored = Entity.query(IA.class).where(Query.eql("complete", 0)).execute200OrderByIdDesc().get(0);
		assertEquals("Warehouse 2", stored.getLocation());
		assertEquals("Kari\nPer", stored.getParti());
		assertEquals("Exits fine, one extinguisher overdue", stored.getConclusion());
		assertEquals("42", stored.getSettingIdReceiver());
		assertEquals("21", stored.getDbId());
		// The signature file is named "ai1" plus the IA id plus ".jpg"; for id 5 that is
		// "ai15.jpg".
		assertEquals("ai1" + stored.getId() + ".jpg", stored.getSignature1());
		assertTrue(new File(CommonUtil.getFilesPath(app), stored.getSignature1()).length() > 0);
		List<Checkpoint> rows = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(stored.getId());
		assertEquals(4, rows.size());
		// Trace: row 0 yes gives 1, row 1 no gives 2, row 2 not applicable gives 3, row 3
		// untouched stays 0.
		assertEquals(Arrays.asList(1, 2, 3, 0), answers(rows));
		Checkpoint no = rows.get(1);
		assertEquals(app.getResources().getStringArray(R.array.Cause)[1], no.getDesc());
		assertEquals("Last checked 2022", no.getComment());
		// The path is stored without an extension; the file on disk adds ".jpg".
		assertEquals("ai_" + stored.getId() + "_212", no.getImagePath());
		assertTrue(new File(CommonUtil.getFilesPath(app), no.getImagePath() + ".jpg").length() > 0);
	}

	@Test
	public void sendingPostsTheIaUploadsItsFilesWritesThePdfAndOpensMail() throws Exception {
		IAActivity ia = open(savedIa());
		// Edited but not saved: the send must still carry it.
		setText(ia, R.id.editTextLocation, "Dock 4");
		// Sending runs off the main thread. waitFor keeps idling the main looper until the
		// callback finishes the activity.
		ia.findViewById(R.id.buttonSend).performClick();
		waitFor(ia::isFinishing);

		// The stub server writes one JSON file per posted IA into "ia"; exactly one is expected.
		File[] posted = new File(server.getDataDir(), "ia").listFiles();
		assertEquals(1, posted.length);
		JsonObject json = JsonParser.parseString(read(posted[0])).getAsJsonObject();
		String id = json.get("id").getAsString();
		assertEquals("Dock 4", json.get("location").getAsString());
		assertEquals("21", json.get("inspection").getAsString());
		// The receiver mail comes from the stored IA, not from the receiver list in preferences.
		assertEquals("hse.manager@customer.example", json.get("receiver_mail").getAsString());
		JsonArray checkpoints = json.getAsJsonArray("checkpoints");
		assertEquals("no", checkpoints.get(1).getAsJsonObject().get("cp_value").getAsString());
		// The cause at index 1 is expected to be posted as the key "cause1", not as the displayed
		// text.
		assertEquals("cause1", checkpoints.get(1).getAsJsonObject().get("cause").getAsString());
		// Uploaded files go under a folder named with the id from the posted JSON.
		File uploads = new File(server.getDataDir(), "uploads/demo/ia/" + id);
		assertTrue(new File(uploads, "sign/ia_" + id + "_sign1.jpg").exists());
		assertTrue(new File(uploads, "checkpoint/ia_" + id + "_checkpoint_212.jpg").exists());

		// The PDF name is built from the location, the IA's date and "ai". "Dock 4" here shows the
		// unsaved edit was used.
		File pdf = new File(CommonUtil.getFilesPath(app) + "/HSEQ Report/", "Dock 4_01.02.2025_ai.pdf");
		assertPdfMailed(pdf);
		// A successful post marks the stored IA as uploaded (1) and saves the edited location.
		IA stored = Entity.query(IA.class).where(Query.eql("complete", 1)).execute200OrderByIdDesc().get(0);
		assertEquals(1, stored.getUpload());
		assertEquals("Dock 4", stored.getLocation());
	}

	@Test
	public void anIaWhoseSignatureWasClearedIsSentWithItsPhotoAndMailed() throws Exception {
		IAActivity ia = open(savedIa());
		// The signature is cleared before sending; the send must still upload the checkpoint photo
		// and mail the PDF.
		ia.findViewById(R.id.buttonClear1).performClick();
		ia.findViewById(R.id.buttonSend).performClick();
		waitFor(ia::isFinishing);

		String id = JsonParser.parseString(read(new File(server.getDataDir(), "ia").listFiles()[0])).getAsJsonObject().get("id").getAsString();
		assertTrue(new File(server.getDataDir(), "uploads/demo/ia/" + id + "/checkpoint/ia_" + id + "_checkpoint_212.jpg").exists());
		assertPdfMailed(new File(CommonUtil.getFilesPath(app) + "/HSEQ Report/", "Warehouse 2_01.02.2025_ai.pdf"));
	}

	@Test
	public void withNoReceiversStoredAnIaIsStillSaved() {
		// With no receivers the spinner has nothing to offer. Saving must still store the IA.
		sph.putValue(SharedPreferencesHelper.EMAILS_JSON, "[]");
		sph.commit();
		IAActivity ia = open(null);
		setText(ia, R.id.editTextLocation, "Yard");
		ia.findViewById(R.id.buttonSave).performClick();
		assertEquals("Yard", Entity.query(IA.class).where(Query.eql("complete", 0)).execute200OrderByIdDesc().get(0).getLocation());
	}

	@Test
	public void aStoredIaOpensWithItsOwnCheckpointsAfterItsTemplateGainedOne() throws Exception {
		IA stored = savedIa();
		// Adding a copy of checkpoint 0 gives the template five entries. The stored IA keeps its
		// four, and the list shows those four.
		template.getCheckpoints().add(template.getCheckpoints().get(0));
		ListView list = open(stored).findViewById(R.id.ListView);
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void aTemplateOfOneCheckpointHasNeitherPreviousNorNext() {
		// Only checkpoint 0 is kept, so the single page has nowhere to move.
		template.getCheckpoints().subList(1, template.getCheckpoints().size()).clear();
		IAActivity ia = open(null);
		row(ia, 0).performClick();
		CheckpointActivity cp = start(CheckpointActivity.class, next());
		assertFalse(cp.findViewById(R.id.ImageButtonPre).isEnabled());
		assertFalse(cp.findViewById(R.id.ImageButtonNext).isEnabled());
	}

	@Test
	public void sendRefusesMissingFieldsAndOpenCheckpointsThenSendsANewIaNeverSaved() throws Exception {
		IAActivity ia = open(null);
		// The first send has empty required fields and is expected to be refused with the "*"
		// message.
		ia.findViewById(R.id.buttonSend).performClick();
		assertEquals(ia.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());

		setText(ia, R.id.editTextLocation, "Yard");
		setText(ia, R.id.editTextConclusion, "All in order");
		((Spinner) ia.findViewById(R.id.spinner_receiver)).setSelection(1);
		// Fields and receiver are set but no checkpoint is answered yet, so a second refusal is
		// expected.
		ia.findViewById(R.id.buttonSend).performClick();
		assertEquals(ia.getString(R.string.empty_ai_message), ShadowToast.getTextOfLatestToast());

		// Answering all four rows "yes" lets the third send go through.
		for (int i = 0; i < 4; i++) {
			row(ia, i).findViewById(R.id.checkpoint).performClick();
		}
		ia.findViewById(R.id.buttonSend).performClick();
		waitFor(ia::isFinishing);

		JsonObject json = JsonParser.parseString(read(new File(server.getDataDir(), "ia").listFiles()[0])).getAsJsonObject();
		assertEquals("Yard", json.get("location").getAsString());
		// Participants were never entered, so an empty string is posted.
		assertEquals("", json.get("participants").getAsString());
		// The never-saved IA is stored when it is sent and marked uploaded, giving exactly one
		// such row.
		assertEquals(1, Entity.query(IA.class).where(Query.eql("upload", 1)).execute200OrderByIdDesc().size());
	}

	@Test
	public void withoutAConnectionTheIaIsKeptForLaterUploadAndMailed() throws Exception {
		// With no active network, send asks whether to keep the IA for a later upload.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		IAActivity ia = open(savedIa());
		ia.findViewById(R.id.buttonSend).performClick();
		AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ia.getString(R.string.offline_upload_title), shadowOf(offline).getTitle().toString());
		offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(ia::isFinishing);

		// The server never received a post, so its "ia" folder does not exist and listFiles
		// returns null.
		assertNull(new File(server.getDataDir(), "ia").listFiles());
		// Upload stays 0, so the IA is still due for upload, yet it is completed and the PDF is
		// mailed.
		assertEquals(0, Entity.query(IA.class).where(Query.eql("complete", 1)).execute200OrderByIdDesc().get(0).getUpload());
		assertPdfMailed(new File(CommonUtil.getFilesPath(app) + "/HSEQ Report/", "Warehouse 2_01.02.2025_ai.pdf"));
	}

	@Test
	public void aCheckpointOpensTheQuickReportFormWithItsText() throws Exception {
		// The quick-report types are stored under their own key, needed before the dialog can list
		// them.
		sph.putValue("HSEQEditor", TestSupport.reportApi("readTypes"));
		sph.commit();
		IAActivity ia = open(null);
		row(ia, 0).performClick();
		CheckpointActivity cp = start(CheckpointActivity.class, next());
		cp.findViewById(R.id.editTextComments).performClick();
		largeText(cp, "Pallets in front of the door");

		cp.findViewById(R.id.buttonQuickReports).performClick();
		QuickreportDialog dialog = (QuickreportDialog) ShadowDialog.getLatestDialog();
		ListView types = dialog.findViewById(R.id.listview);
		// Choosing the first type (position 0) is expected to start the form with index extra 1.
		types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);

		Intent form = next();
		assertEquals(QuickReportActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(1, form.getIntExtra("index", 0));
		// The description joins the template title, the checkpoint title and the comment with
		// newlines.
		String describe = "Workplace inspection\nEmergency exits are clear\nPallets in front of the door";
		assertEquals(describe, form.getStringExtra("describe"));
		QuickReportActivity report = start(QuickReportActivity.class, form);
		// The form must show the whole description in one of its text fields; showsText walks the
		// window's view tree.
		assertTrue("the form shows the text", showsText(report.getWindow().getDecorView(), describe));
	}

	@Test
	public void theHelpDialogAndTheHelpPagesShowTheTemplatesHelp() throws Exception {
		IAActivity ia = open(null);
		// The help dialog is expected to open by itself when the IA screen is first shown.
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help instanceof IAHelpDialog && help.isShowing());
		// "Never again" closes the dialog and stores the flag checked next.
		help.findViewById(R.id.buttonNeverAgain).performClick();
		assertFalse(help.isShowing());
		assertTrue(sph.getBoolean(SharedPreferencesHelper.IA_HELPDIALOG_NEVERSHOWAGAIN, false));

		ia.findViewById(R.id.buttonHelp).performClick();
		WebActivity page = start(WebActivity.class, next());
		WebView webView = page.findViewById(R.id.webView);
		// The help page loads the first label's comment as HTML with a base URL, with JavaScript
		// enabled.
		assertEquals(template.getLabels().get(0).getComment(), shadowOf(webView).getLastLoadDataWithBaseURL().data);
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		row(ia, 0).performClick();
		CheckpointActivity cp = start(CheckpointActivity.class, next());
		cp.findViewById(R.id.buttonHelp).performClick();
		// Checkpoint help passes its HTML to the page as the "html" extra.
		assertEquals("<p>Doors open outwards and nothing blocks the way out.</p>", next().getStringExtra("html"));

		open(null);
		// Reopening creates no new dialog, so the latest dialog is still the one from before.
		assertSame("not shown again", help, ShadowDialog.getLatestDialog());
	}

	@Test
	public void answersGivenBeforeNextAndPreviousSurviveLeavingWithBack() throws Exception {
		IAActivity ia = open(null);
		row(ia, 0).performClick();
		Intent toCheckpoint = next();
		CheckpointActivity cp = start(CheckpointActivity.class, toCheckpoint);
		// Trace: checkpoint 1 "no" gives 2, Next, checkpoint 2 "yes" gives 1, Previous; the
		// untouched two stay 0.
		cp.findViewById(R.id.checkpointNo).performClick();
		cp.findViewById(R.id.ImageButtonNext).performClick();
		cp.findViewById(R.id.checkpointYes).performClick();
		cp.findViewById(R.id.ImageButtonPre).performClick();
		// Each page left is stored with its answer (the IA and its checkpoints were saved when one opened).
		assertEquals(Arrays.asList(2, 1, 0, 0), answers(Entity.query(Checkpoint.class).orderBy("dbId").executeMulti()));

		cp.findViewById(R.id.buttonBack).performClick();
		shadowOf(ia).receiveResult(toCheckpoint, shadowOf(cp).getResultCode(), parcelled(shadowOf(cp).getResultIntent()));
		// Leaving the IA with Back must keep the same answers on the stored incomplete IA.
		ia.findViewById(R.id.buttonBack).performClick();

		IA stored = Entity.query(IA.class).where(Query.eql("complete", 0)).execute200OrderByIdDesc().get(0);
		assertEquals(Arrays.asList(2, 1, 0, 0), answers(Entity.query(Checkpoint.class).executeCheckpointOrderBySort(stored.getId())));
	}

	@Test
	public void swedishUsersGetTheSwedishLabel() {
		// With "sv" as the app language, the sv_SE label is expected over en_US, which comes first
		// in the list.
		sph.putValue(SharedPreferencesHelper.LANGUAGE, "sv");
		sph.commit();
		List<HSEQLabel> labels = new ArrayList<>();
		for (String language : new String[] { "en_US", "sv_SE" }) {
			HSEQLabel label = new HSEQLabel();
			label.setLanguage(language);
			labels.add(label);
		}
		assertEquals("sv_SE", HSEQEditorUtils.getLanguageLabelByLabels(app, labels).getLanguage());
	}

	/** As IAMainFragment starts IAActivity: a template (tab 0), or a stored IA with its template. */
	private IAActivity open(IA stored) {
		// The template always travels under "iaEditor"; a stored IA is added under "ia" only when
		// given.
		Intent intent = new Intent(app, IAActivity.class).putExtra("iaEditor", template);
		if (stored != null) {
			intent.putExtra("ia", stored);
		}
		return start(IAActivity.class, intent);
	}

	/** A complete IA as the filling job leaves it (photo on checkpoint 212 answered "no", signature 1), loaded as tab 2 lists it. */
	private IA savedIa() throws Exception {
		IA ia = new IA();
		ia.setTitle("Workplace inspection");
		ia.setDbId("21");
		ia.setDate("01.02.2025");
		ia.setName("Ola Nordmann");
		ia.setParti("Kari");
		ia.setCompany("Demo Company");
		ia.setLocation("Warehouse 2");
		ia.setConclusion("One extinguisher overdue");
		ia.setIndexOfReceiver(1);
		ia.setSettingIdReceiver("41");
		ia.setEmailAddressReceiver("hse.manager@customer.example");
		ia.setComplete(1);
		// The first save assigns the id, which the signature file name needs; the second save
		// stores that name.
		ia.save();
		ia.setSignature1("ai1" + ia.getId() + ".jpg");
		writeImage(new File(CommonUtil.getFilesPath(app), ia.getSignature1()));
		ia.save();
		for (int i = 0; i < 4; i++) {
			Checkpoint checkpoint = new Checkpoint();
			checkpoint.setAi_id(ia.getId());
			checkpoint.setSort(i);
			// Trace: i 0 to 3 gives database ids "211" to "214"; only i 1 is answered "no" (2),
			// the rest "yes" (1).
			checkpoint.setDbId("21" + (i + 1));
			checkpoint.setTitle("Checkpoint " + (i + 1));
			checkpoint.setCheckpoint(i == 1 ? 2 : 1);
			if (i == 1) {
				checkpoint.setDesc(app.getResources().getStringArray(R.array.Cause)[1]);
				checkpoint.setCpIndex(1);
				checkpoint.setComment("Last checked 2022");
				checkpoint.setImagePath("ai_" + ia.getId() + "_212");
				writeImage(new File(CommonUtil.getFilesPath(app), checkpoint.getImagePath() + ".jpg"));
			}
			checkpoint.save();
		}
		// Returns the row read back from the database rather than the object built above, as the
		// saved-IA list would load it.
		return Entity.query(IA.class).where(Query.eql("complete", 1)).execute200OrderByIdDesc().get(0);
	}

	/** The chooser holds ACTION_SEND_MULTIPLE with the PDF as a FileProvider uri. */
	private void assertPdfMailed(File pdf) throws Exception {
		// Reading as ISO-8859-1 maps each byte to one char, so the "%PDF" header check works on
		// binary content.
		assertTrue(pdf.getPath(), read(pdf).startsWith("%PDF"));
		Intent mail = mailIn(next());
		assertEquals("hse@customer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The PDF must be the first stream, shared as a content uri through the app's FileProvider
		// authority.
		Uri uri = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertEquals("content", uri.getScheme());
		assertEquals("no.melnebex.hseq.dns.fileprovider", uri.getAuthority());
		assertTrue(uri.getPath().endsWith(pdf.getName()));
	}

	/** The camera answers the capture intent after writing its output file. */
	private void takePhoto(CheckpointActivity cp) throws Exception {
		// Without the camera feature the app would not offer the capture path; the dialog's
		// positive button is then pressed.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		cp.findViewById(R.id.ImageButton1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent capture = next();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The file is written before the result is sent, because a capture result carries no data
		// (null) and the app reads this file.
		writeImage(new File(FileUtils.getFileDir(app), "Pic.jpg"));
		shadowOf(cp).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, cp.findViewById(R.id.imageView1).getVisibility());
	}

	/** Draws a stroke in SignActivity and confirms it. */
	private void sign(IAActivity ia) {
		Intent toSign = next();
		SignActivity sign = start(SignActivity.class, toSign);
		FingerView pad = sign.findViewById(R.id.signature);
		long t = SystemClock.uptimeMillis();
		// Events go through dispatchTouchEvent, so FingerView handles them as a real touch: down,
		// move, up.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 30, 0));
		sign.findViewById(R.id.buttonConfirm).performClick();
		shadowOf(ia).receiveResult(toSign, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
	}

	/** LargeTextActivity returns the typed text. */
	private static void largeText(Activity activity, String value) {
		// The most recently started activity must be the large-text editor; its result carries the
		// text as "value".
		shadowOf(activity).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("value", value));
	}

	private static View row(IAActivity ia, int position) {
		ListView list = ia.findViewById(R.id.ListView);
		// Idling first lets the list lay out its rows; children are indexed from the first visible
		// position.
		ShadowLooper.idleMainLooper();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position, row);
		return row;
	}

	private static List<Integer> answers(List<Checkpoint> rows) {
		List<Integer> answers = new ArrayList<>();
		for (Checkpoint row : rows) {
			answers.add(row.getCheckpoint());
		}
		return answers;
	}

	private static boolean showsText(View view, String text) {
		// Only EditText contents count; labels with the same text do not satisfy the check.
		if (view instanceof EditText && text.equals(((EditText) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (showsText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume with the parcelled intent.
		return Robolectric.buildActivity(type, parcelled(intent)).setup().get();
	}

	/** Extras travel through a Parcel between screens, as on a device. */
	private static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The read position is rewound to the start before the copy is read back.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Without this class loader, Parcelable extras such as IA or IAEditor could not be rebuilt
		// from the copy.
		copy.setExtrasClassLoader(IATest.class.getClassLoader());
		return copy;
	}

	private static Intent next() {
		// getNextStartedActivity removes the intent it returns, so each call takes the next
		// started screen in order.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	private static void writeImage(File file) throws Exception {
		file.getParentFile().mkdirs();
		// A 60x40 bitmap filled with one color and saved as JPEG at quality 90 gives the non-empty
		// files the assertions check.
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 80, 40));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static String read(File file) throws Exception {
		// Returns the file's bytes as a String so the JSON parser and the PDF header check can
		// read them.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}}
