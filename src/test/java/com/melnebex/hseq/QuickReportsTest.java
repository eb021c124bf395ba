/*
 * Tests the quick report form, PhotoEditor, the reports archive and the handbook under Robolectric
 * with native graphics, so bitmaps really decode, draw and compress for pixel checks. Before each
 * test, preferences are set up with the report types, language, user, mail settings, receiver id
 * 41 and login, and camera and storage are granted. Forms open through open(), which waits until
 * the receiver download has filled the last row's spinner. Later steps reach fields by row
 * position in ll_content. Results are read back as ORMDroid Report rows, as files in the
 * StubServerRule data folder and as the mail intent inside the chooser the form starts.
 */
package com.melnebex.hseq;

import static com.melnebex.hseq.TestSupport.click;
import static com.melnebex.hseq.TestSupport.mailIn;
import static com.melnebex.hseq.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.quickreports.HandbookActivity;
import com.melnebex.hseq.quickreports.ReportsArchiveActivity;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.reports.models.DynamicReport;
import com.melnebex.hseq.reports.models.ReportItem;
import com.roscopeco.ormdroid.Entity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Quick report form (QuickReportActivity), its photos and PhotoEditor, the archive and the handbook. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickReportsTest {

	/**
	 * Reports land in reports/<serverId>.json and photos under uploads/ in the rule's data folder.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	private final Context context = RuntimeEnvironment.getApplication();

	// Rows of form 1 in ll_content (DynamicReport order)
	private static final int T1_DATE = 0, T2_LOCATION = 1, T7_INCIDENT = 5;

	/** The settings a set-up user has, and the report types as QuickReportsFragment stores them. */
	@Before
	public void setUpUserAndReportTypes() throws Exception {
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		// The readTypes reply is stored under the literal key "HSEQEditor", which the form builds
		// its fields from.
		sph.putValue("HSEQEditor", TestSupport.reportApi("readTypes"));
		sph.putValue(SharedPreferencesHelper.LANGUAGE, "en");
		TestSupport.putUser(sph, "Kari", "Nordmann", "Demo Company");
		sph.putValue(SharedPreferencesHelper.SETTING4, "hse@customer.example");
		// SETTING9 fills form 1's row 2, checked in the first test as "Maintenance".
		sph.putValue(SharedPreferencesHelper.SETTING9, "Maintenance");
		// The receiver setting id 41 is expected back as the report's receiver mail setting id. It
		// is also expected to map to a receiver address in the posted report.
		sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER, "41");
		sph.putValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL, "kari@customer.example");
		sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
		sph.commit();
		// The device reports a camera and permissions are granted before any form opens.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		TestSupport.grantCameraAndStorage();
		TestSupport.clearFileProviderCache();
	}

	/** Opens form index as QuickReportsFragment does. */
	private QuickReportActivity openForm(int index) throws Exception {
		// The "index" extra picks the form; index 1 is the Deviation form these tests use.
		return open(new Intent(context, QuickReportActivity.class).putExtra("index", index));
	}

	/** Starts the form and waits until its receiver list download has filled the last row's spinner. */
	private static QuickReportActivity open(Intent intent) throws Exception {
		QuickReportActivity activity = Robolectric.buildActivity(QuickReportActivity.class, intent).setup().get();
		ViewGroup rows = activity.findViewById(R.id.ll_content);
		// The receiver spinner is in the last row, so rows added before it leave this lookup
		// valid.
		Spinner receiver = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.spinner);
		// The adapter is set only once the receiver list has arrived; assertions run on the form
		// before that could race the download.
		waitFor(() -> receiver.getAdapter() != null);
		return activity;
	}

	private static View row(Activity activity, int i) {
		return ((ViewGroup) activity.findViewById(R.id.ll_content)).getChildAt(i);
	}

	/**
	 * Location option 2 is saved as "Workshop" and posted as 102. An empty incident leaves the
	 * mandatory field blank.
	 */
	private static void fillForm1(Activity activity, String incident) {
		((Spinner) row(activity, T2_LOCATION).findViewById(R.id.spinner)).setSelection(2);
		((EditText) row(activity, T7_INCIDENT).findViewById(R.id.EditText)).setText(incident);
	}

	private static void clickDialogButton(int which) {
		// The click is made on the newest AlertDialog, and idling runs its listener.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A white 120x90 photo. */
	private static File writeJpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		// Its 120x90 size is what the editor test's stroke coordinates and pixel checks assume.
		Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	/** Slot's "take picture": the camera writes its photo into the capture intent's output file. */
	private static void takePhoto(QuickReportActivity activity, int buttonId) throws Exception {
		// The slot button opens a choice dialog: the positive button takes a picture and the
		// negative one picks from the gallery.
		click(activity, buttonId);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent capture = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The activity must read the photo from the output file. The result carries no data, and
		// the test writes the JPEG at that path itself before returning RESULT_OK.
		assertTrue(output.toString(), output.getPath().endsWith("/Pic.jpg"));
		writeJpeg(new File(FileUtils.getFileDir(activity), "Pic.jpg"));
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
	}

	private static boolean isBlue(int pixel) {
		// The wide thresholds allow for JPEG softening the stroke's colour.
		return Color.blue(pixel) > 180 && Color.red(pixel) < 80 && Color.green(pixel) < 80;
	}

	private List<Report> reports() {
		return Entity.query(Report.class).execute200OrderByIdDesc();
	}

	/** The app's file behind one of its FileProvider uris (path "files" = the files folder). */
	private File fileOf(Uri uri) {
		assertEquals("no.melnebex.hseq.dns.fileprovider", uri.getAuthority());
		// The "/files/" prefix is removed from the uri path: a uri path /files/r.pdf maps to r.pdf
		// in the files folder.
		return new File(context.getFilesDir(), uri.getPath().substring("/files/".length()));
	}

	@Test
	public void aFormBuiltFromTheServersReportTypeIsSavedAsAReportRow() throws Exception {
		QuickReportActivity activity = openForm(1);

		// Form 1 is titled "Deviation" from the stored report types.
		assertEquals("Deviation", ((TextView) activity.findViewById(R.id.formName)).getText().toString());
		View typeRow = row(activity, 3);
		assertEquals("Type of deviation", ((TextView) typeRow.findViewById(R.id.tv_title)).getText().toString());
		Spinner types = typeRow.findViewById(R.id.spinner);
		assertEquals("Chemicals", types.getAdapter().getItem(2));
		// The star on the incident row marks it as mandatory.
		assertEquals(View.VISIBLE, row(activity, T7_INCIDENT).findViewById(R.id.tv_star).getVisibility());
		assertEquals("Maintenance", ((EditText) row(activity, 2).findViewById(R.id.EditText)).getText().toString());

		fillForm1(activity, "Oil on the floor");
		types.setSelection(2);
		// Saving happens locally, with no network involved.
		click(activity, R.id.buttonSave);

		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		List<Report> saved = reports();
		assertEquals(1, saved.size());
		Report report = saved.get(0);
		assertEquals("Deviation", report.getType());
		assertEquals(1, report.getIndexOfReport());
		assertEquals(((EditText) row(activity, T1_DATE).findViewById(R.id.EditText)).getText().toString(), report.getDate());
		assertEquals("41", report.getReceiverMailSettingId());
		// The report JSON is an array of ReportItem in row order, so the row constants index it
		// too.
		ReportItem[] items = new Gson().fromJson(report.getJson(), ReportItem[].class);
		// Location option 2 is stored as its label "Workshop".
		assertEquals("Workshop", items[T2_LOCATION].getValue());
		assertEquals("Chemicals", items[3].getValue());
		assertEquals("Oil on the floor", items[T7_INCIDENT].getValue());
	}

	@Test
	public void anEmptyMandatoryFieldIsRefusedWithTheFormsMessage() throws Exception {
		QuickReportActivity activity = openForm(1);
		fillForm1(activity, "");

		// The blank mandatory field must stop sending before anything is saved, posted or mailed.
		click(activity, R.id.buttonSent);

		assertEquals("Please fill in all fields marked with *", ShadowToast.getTextOfLatestToast());
		assertTrue(reports().isEmpty());
		assertFalse(new File(server.getDataDir(), "reports").exists());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void sendingPostsTheReportUploadsItsPhotoAndMailsThePdfAndXml() throws Exception {
		QuickReportActivity activity = openForm(1);
		// The ampersand, percent, plus and ø check that the form post is encoded so the server
		// stores the text unchanged.
		fillForm1(activity, "Oil on the floor & 5% + ø = slip");
		takePhoto(activity, R.id.ImageButton1);

		click(activity, R.id.buttonSent);
		// Sending runs in the background; the test waits until the mail chooser has been started.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		File[] posted = new File(server.getDataDir(), "reports").listFiles();
		assertEquals(1, posted.length);
		String stored = Files.readString(posted[0].toPath());
		// Location is posted as option id 102 while the saved JSON holds the label. Type is posted
		// as 506 and the reporter as the user's full name.
		assertTrue(stored, stored.contains("\"HrReport[t7]\":\"Oil on the floor & 5% + ø = slip\"") && stored.contains("\"HrReport[t2]\":\"102\"")
				&& stored.contains("\"HrReport[type_id]\":\"506\"") && stored.contains("\"HrReport[t10]\":\"Kari Nordmann\"")
				&& stored.contains("\"HrReport[receiver_mail]\":\"hse.manager@customer.example\""));
		// The stored file's name is the id the server returned, for example 12.json gives 12.
		String serverId = posted[0].getName().replace(".json", "");
		assertTrue(new File(server.getDataDir(), "uploads/demo/quick/" + serverId + "/enclosure/" + serverId + "_1.jpg").isFile());

		Report report = reports().get(0);
		// A sent report has upload 1; the offline test expects 2 and the failed send expects 0.
		assertEquals(1, report.getUpload());
		assertTrue(report.isSent());
		// The slot-1 photo is recorded as "report1_" plus the report's row id.
		assertEquals("report1_" + report.getId(), report.getImagePath1());

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = mailIn(chooser);
		assertEquals("hse@customer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Report by : Kari Nordmann"));
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The PDF comes first and the XML second.
		assertEquals(2, attached.size());
		File pdf = fileOf(attached.get(0));
		// ISO-8859-1 maps each byte to one character, so the first four bytes compare directly
		// with "%PDF".
		assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "ISO-8859-1"));
		PdfReader reader = new PdfReader(pdf.getPath());
		String page1 = new PdfTextExtractor(reader).getTextFromPage(1);
		assertTrue(page1, page1.contains("Oil on the floor") && page1.contains("Page: 1"));
		String page2 = new PdfTextExtractor(reader).getTextFromPage(2);
		assertTrue(page2, page2.contains("Page: 2"));
		String xml = Files.readString(fileOf(attached.get(1)).toPath());
		assertTrue(xml, xml.contains("<Type>Deviation report</Type>") && xml.contains("<Bilde1>")
				&& xml.contains(">Kari Nordmann</"));

		// Returning from the chooser shows the "sent" HUD. After 2500 ms it is gone and the
		// activity finishes with RES_CODE_FINISH for the archive.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		Dialog hud = ShadowDialog.getLatestDialog();
		assertTrue(hud.isShowing());
		assertEquals("The report is sent", ((TextView) hud.findViewById(R.id.hud_text)).getText().toString());
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		assertFalse(hud.isShowing());
		assertTrue(activity.isFinishing());
		assertEquals(ReportsArchiveActivity.RES_CODE_FINISH, shadowOf(activity).getResultCode());
	}

	@Test
	public void withoutAConnectionTheReportIsKeptForLaterUploadAndStillMailed() throws Exception {
		QuickReportActivity activity = openForm(1);
		fillForm1(activity, "Oil on the floor");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, sending asks first; the positive answer keeps the report for
		// later and still mails it.
		shadowOf(cm).setActiveNetworkInfo(null);

		click(activity, R.id.buttonSent);
		assertEquals("No internet connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Report report = reports().get(0);
		assertEquals(2, report.getUpload());
		assertFalse(new File(server.getDataDir(), "reports").exists());
		Intent mail = mailIn(shadowOf(activity).getNextStartedActivity());
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertTrue(fileOf(attached.get(0)).getName().endsWith(".pdf"));
	}

	@Test
	public void aFailedSendSaysSoAndLeavesTheReportUnsent() throws Exception {
		// Form 2 has its text field at row 5, the t8 item.
		QuickReportActivity activity = openForm(2);
		((Spinner) row(activity, T2_LOCATION).findViewById(R.id.spinner)).setSelection(1);
		((EditText) row(activity, 5).findViewById(R.id.EditText)).setText("Better lighting"); // t8
		String domain = AppConfiguration.BASE_DOMAIN;
		// An unresolvable host makes the post fail; the finally block restores the shared static
		// domain even if the wait times out.
		AppConfiguration.BASE_DOMAIN = "https://unknown-host.invalid/";
		try {
			click(activity, R.id.buttonSent);
			waitFor(() -> "Commit failed, please retry!".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			AppConfiguration.BASE_DOMAIN = domain;
		}
		Report report = reports().get(0);
		// After the failure the report stays saved but unsent, with upload 0 and no mail started.
		assertFalse(report.isSent());
		assertEquals(0, report.getUpload());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void photosFromCameraAndGalleryAreDrawnOnInPhotoEditorAndTheEditIsSaved() throws Exception {
		QuickReportActivity activity = openForm(1);
		takePhoto(activity, R.id.ImageButton1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());

		click(activity, R.id.ImageButton2);
		// The negative button picks from the gallery, and the picked file's uri comes back as the
		// result data.
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = writeJpeg(new File(context.getCacheDir(), "gallery.jpg"));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView2).getVisibility());

		// The last photo's menu: edit image
		click(activity, R.id.imageView2);
		// In a photo's menu the neutral button means edit image.
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		Report report = reports().get(0);
		// The picked photo is expected to be copied into the files folder as "report2_" plus the
		// report id and ".jpg".
		String photo = CommonUtil.getFilesPath(context) + "report2_" + report.getId() + ".jpg";
		assertEquals(photo, edit.getStringExtra("filepath"));

		PhotoEditor editor = editor(edit.getStringExtra("filepath"));
		// Stroke setting 100 is expected to give a width of 25. A pixel 10 px off the line must be
		// blue and one 30 px off must not, so the half-width lies between 10 and 30.
		editor.findViewById(R.id.fingerpaint_stroke).performClick();
		Dialog strokes = ShadowDialog.getLatestDialog();
		((SeekBar) strokes.findViewById(R.id.seekBar)).setProgress(100);
		strokes.findViewById(R.id.ok).performClick();
		editor.findViewById(R.id.fingerpaint_color).performClick();
		ViewGroup colors = ShadowDialog.getLatestDialog().findViewById(R.id.colors);
		// Colour swatch 3 is expected to be the blue that isBlue detects.
		colors.getChildAt(3).performClick();

		// A stroke across the middle of the photo, which is shown centred in the editor's view
		ImageView canvas = editor.findViewById(R.id.imageView);
		// The photo is drawn centred, so its top-left corner in the view is half the leftover
		// space. For example, a 480x600 view gives left 180 and top 255, and the stroke runs along
		// photo row 45 from x 10 to x 110.
		float left = (canvas.getWidth() - 120) / 2f, top = (canvas.getHeight() - 90) / 2f;
		long t = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left + 10, top + 45, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, left + 110, top + 45, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, left + 110, top + 45, 0));
		editor.findViewById(R.id.fingerpaint_save).performClick();
		// Saving finishes the editor.
		assertTrue(editor.isFinishing());

		// The edit is written beside the photo with an "_edit" suffix. The photo itself is only
		// replaced once the form gets RESULT_OK, which is checked at the end.
		Bitmap edited = BitmapFactory.decodeFile(photo.replace(".jpg", "_edit.jpg"));
		assertTrue(isBlue(edited.getPixel(60, 45)));
		assertTrue("stroke width 25", isBlue(edited.getPixel(60, 55)));
		assertFalse(isBlue(edited.getPixel(60, 75)));

		shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		Bitmap kept = BitmapFactory.decodeFile(photo);
		assertTrue(isBlue(kept.getPixel(60, 45)));
	}

	/** PhotoEditor on the photo at path, with its window focused (the view laid out). */
	private PhotoEditor editor(String path) {
		ActivityController<PhotoEditor> controller = Robolectric.buildActivity(PhotoEditor.class,
				new Intent(context, PhotoEditor.class).putExtra("filepath", path)).setup();
		// The focus change comes after setup, once the activity is resumed.
		controller.windowFocusChanged(true);
		return controller.get();
	}

	@Test
	public void aStrokeOnAPhotoLargerThanTheViewLandsUnderTheFinger() throws Exception {
		// A wide photo fills the view's width; a tall one its height, which the button bars make
		// smaller than the screen's
		for (int[] size : new int[][] { { 1600, 1200 }, { 1200, 1600 } }) {
			File photo = new File(CommonUtil.getFilesPath(context), "large" + size[0] + ".jpg");
			Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			try (FileOutputStream out = new FileOutputStream(photo)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			}
			PhotoEditor editor = editor(photo.getPath());
			// A stroke across the middle row of the view
			ImageView canvas = editor.findViewById(R.id.imageView);
			// There is no MOVE event, so the stroke must still be drawn from the DOWN point to the
			// UP point.
			float middle = canvas.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, middle, 0));
			canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, canvas.getWidth() - 20, middle, 0));
			editor.findViewById(R.id.fingerpaint_save).performClick();

			Bitmap edited = BitmapFactory.decodeFile(photo.getPath().replace(".jpg", "_edit.jpg"));
			// Mapping view coordinates to photo pixels must be right for the stroke, in the
			// default red, to cross the centre pixel, for example (800, 600) for the wide photo.
			int pixel = edited.getPixel(size[0] / 2, size[1] / 2);
			assertTrue(size[0] + ": " + Integer.toHexString(pixel), Color.red(pixel) > 180 && Color.green(pixel) < 80);
		}
	}

	@Test
	public void theEditOfAnUppercaseJpgIsSavedBesideItAndAMissingPhotoClosesTheEditor() throws Exception {
		File photo = writeJpeg(new File(CommonUtil.getFilesPath(context), "Site.JPG"));
		byte[] original = Files.readAllBytes(photo.toPath());
		editor(photo.getPath()).findViewById(R.id.fingerpaint_save).performClick();
		// Saving must leave the original bytes unchanged and keep the upper-case extension on the
		// edit file.
		assertTrue(Arrays.equals(original, Files.readAllBytes(photo.toPath())));
		assertTrue(new File(CommonUtil.getFilesPath(context), "Site_edit.JPG").isFile());

		PhotoEditor missing = Robolectric.buildActivity(PhotoEditor.class, new Intent(context, PhotoEditor.class)
				.putExtra("filepath", CommonUtil.getFilesPath(context) + "gone.jpg")).setup().get();
		// A missing photo must close the editor with an error toast rather than open a blank
		// canvas.
		assertTrue(missing.isFinishing());
		assertEquals("Error while loading", ShadowToast.getTextOfLatestToast());
	}

	/** A stored form-1 report; extra items go before the receiver, the last row. */
	private Report storedReport(String incident, int upload, ReportItem... extra) {
		List<ReportItem> items = DynamicReport.getReportItemListByIndex(context, 1);
		// Extras are inserted before the last item so the receiver stays the last row, which
		// open() waits on.
		items.addAll(items.size() - 1, Arrays.asList(extra));
		// Both the option index and its label are set; the reopened form shows "Office" as the
		// spinner's choice.
		items.get(T2_LOCATION).setIndex(1);
		items.get(T2_LOCATION).setValue("Office");
		items.get(T7_INCIDENT).setValue(incident);
		Report report = new Report();
		report.setIndexOfReport(1);
		report.setType("Deviation");
		report.setDate("01.02.2025 10:00");
		report.setJson(new Gson().toJson(items));
		// The upload value picks the archive's sync icon: the report with 2 is expected to show
		// un_sync.
		report.setUpload(upload);
		report.save();
		return report;
	}

	private QuickReportActivity openStored(Report report) throws Exception {
		return open(new Intent(context, QuickReportActivity.class).putExtra("report", report));
	}

	@Test
	public void aReopenedReportShowsEveryCheckboxOptionAndItsPoorComment() throws Exception {
		ReportItem hazards = new ReportItem("Hazards", ReportItem.FieldTypeEnum.checkbox, "t4", false);
		// The stored value is expected to show the option at position 1 as selected among three
		// tags.
		hazards.setValue("##112##");
		ReportItem tidy = new ReportItem("Housekeeping", ReportItem.FieldTypeEnum.radiobutton_largetext, "t11", false);
		tidy.setIndex(1);
		// The housekeeping answer has a nested large-text comment, shown in the row after it.
		tidy.setRadiobutton_largetext(new ReportItem("Comment", ReportItem.FieldTypeEnum.largetext, "t13", false));
		tidy.getRadiobutton_largetext().setValue("Cables across the floor");
		QuickReportActivity form = openStored(storedReport("Oil on the floor", 0, hazards, tidy));

		// The two extras go in after the form's own items, so the hazards row is 7 and the comment
		// row is 8.
		ViewGroup tags = row(form, 7).findViewById(R.id.ftl_checkbox);
		assertEquals(3, tags.getChildCount());
		assertEquals("Protective equipment", ((TextView) tags.getChildAt(0)).getText().toString());
		assertTrue(tags.getChildAt(1).isSelected());
		assertEquals("Cables across the floor", ((EditText) row(form, 8).findViewById(R.id.EditText)).getText().toString());
	}

	@Test
	public void aYesNoAnswerIsMailedAsYesOrNo() throws Exception {
		ReportItem hurt = new ReportItem("Anyone hurt", ReportItem.FieldTypeEnum.radiobutton, "t11", false);
		hurt.setIndex(0);
		// The stored answer is index 0; the test then selects 1, which is expected to be mailed as
		// "Yes".
		QuickReportActivity form = openStored(storedReport("Oil on the floor", 0, hurt));
		((Spinner) row(form, 8).findViewById(R.id.spinner)).setSelection(1);

		click(form, R.id.buttonSent);
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		String text = mailIn(shadowOf(form).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Anyone hurt : Yes"));
	}

	@Test
	public void aFormIsSavedWhileNoReceiverIsLoaded() throws Exception {
		// An empty receiver list means the spinner may never get an adapter, so the form is
		// started directly instead of through open().
		Files.writeString(new File(server.getDataDir(), "receivers.json").toPath(), "[]");
		QuickReportActivity form = Robolectric.buildActivity(QuickReportActivity.class,
				new Intent(context, QuickReportActivity.class).putExtra("index", 1)).setup().get();
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		// Waiting for EMAILS_JSON to read "[]" proves the receiver download has finished before
		// the save.
		waitFor(() -> "[]".equals(sph.getValue(SharedPreferencesHelper.EMAILS_JSON)));
		fillForm1(form, "Oil on the floor");

		click(form, R.id.buttonSave);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(1, reports().size());
	}

	@Test
	public void aFormWithoutTheReportTypesOpensItsLargeTextAndIsSent() throws Exception {
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		// Empty report types mean the form falls back to its built-in fields. Tapping the incident
		// field opens a large-text screen with the field's title.
		sph.putValue("HSEQEditor", ""); // not downloaded yet
		sph.commit();
		QuickReportActivity form = openForm(1);
		EditText incident = row(form, T7_INCIDENT).findViewById(R.id.EditText);
		incident.performClick();
		assertEquals("Describe the incident", shadowOf(form).getNextStartedActivity().getStringExtra("title"));
		incident.setText("Oil on the floor");

		click(form, R.id.buttonSent);
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		assertEquals(1, new File(server.getDataDir(), "reports").listFiles().length);
	}

	private static ListView laidOutList(Activity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		ShadowLooper.idleMainLooper();
		// The list only creates its item views after a layout pass, so children can be counted and
		// clicked.
		TestSupport.layOut(list);
		return list;
	}

	@Test
	public void theArchiveListsReportsOpensOneAndDeletesOneInEditMode() throws Exception {
		// The newer report is expected first in the list and the older one, with upload 2, second.
		storedReport("Broken ladder", 2);
		Report newer = storedReport("Oil on the floor", 1);
		ReportsArchiveActivity archive = Robolectric.buildActivity(ReportsArchiveActivity.class).setup().get();

		ListView list = laidOutList(archive);
		assertEquals(2, list.getChildCount());
		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals("Deviation", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals("01.02.2025 10:00", ((TextView) first.findViewById(R.id.subtitle)).getText().toString());
		assertEquals(R.drawable.un_sync, shadowOf(((ImageView) second.findViewById(R.id.sync)).getDrawable()).getCreatedFromResId());

		first.performClick();
		Intent open = shadowOf(archive).getNextStartedActivity();
		assertEquals(newer.getId(), ((Report) open.getSerializableExtra("report")).getId());
		QuickReportActivity form = open(open);
		assertEquals("Oil on the floor", ((EditText) row(form, T7_INCIDENT).findViewById(R.id.EditText)).getText().toString());
		assertEquals("Office", ((Spinner) row(form, T2_LOCATION).findViewById(R.id.spinner)).getSelectedItem());

		// Edit mode changes the button text to "Done" and shows a remove control on each row.
		click(archive, R.id.buttonEdit);
		assertEquals("Done", ((TextView) archive.findViewById(R.id.buttonEdit)).getText().toString());
		list = laidOutList(archive);
		View remove = list.getChildAt(1).findViewById(R.id.click_remove);
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		// The negative button is expected to confirm the delete here; afterwards only the newer
		// report is left, in the database and in the list.
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

		List<Report> left = reports();
		assertEquals(1, left.size());
		assertEquals(newer.getId(), left.get(0).getId());
		assertEquals(1, laidOutList(archive).getCount());
	}

	@Test
	public void theHandbookListsItsEntriesAndOpensOne() {
		HandbookActivity handbook = Robolectric.buildActivity(HandbookActivity.class).setup().get();
		String[] entries = context.getResources().getStringArray(R.array.handbook);
		ViewGroup table = handbook.findViewById(R.id.tableView);
		// rows with a divider between each two
		assertEquals(entries.length * 2 - 1, table.getChildCount());

		table.getChildAt(4).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(entries[2], shadowOf(dialog).getTitle().toString());
		String text = ((TextView) dialog.findViewById(R.id.TV_content)).getText().toString();
		assertTrue(text, text.contains("post@vendor.example"));
	}
}
