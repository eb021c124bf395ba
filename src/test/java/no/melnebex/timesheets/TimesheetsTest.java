/*
 * End-to-end Robolectric tests of the timesheet screens: the sheet list, the sheet editor, the
 * entry editor, signing, clearing, sending as a PDF by mail, both recaps and the schedule
 * settings. Before each test, setUp resets the static edit flags, grants permissions and seeds the
 * schedule defaults in shared preferences. Helpers build and save sheets and entries straight
 * through the ORM models. The tests then open activities with Robolectric, drive them through
 * clicks and picker dialogs, and check both the views and the rows read back from the database.
 * The entry screen takes its entry from the static TimesheetActivity.entryId rather than from an
 * intent extra, so tests set that field before opening it.
 */
package no.melnebex.timesheets;

import static com.melnebex.hseq.TestSupport.click;
import static com.melnebex.hseq.TestSupport.drawSignature;
import static com.melnebex.hseq.TestSupport.mailIn;
import static com.melnebex.hseq.TestSupport.setText;
import static com.melnebex.hseq.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnebex.hseq.TestSupport;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import no.melnebex.FingerView;
import no.melnebex.SignActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.model.Timesheet;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

import org.junit.Before;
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

/**
 * Native graphics are needed for the signature bitmaps and for drawing on the pad.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimesheetsTest {

	/**
	 * The application context is used for preferences, model init and file paths.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The preferences helper is created fresh in setUp and shared by fillProfile, sheet and the
	 * recap reset check.
	 */
	private SharedPreferencesHelper sph;

	@Before
	public void setUp() {
		// Edit mode is kept in static fields; every test starts outside it.
		TimesheetListFragment.isEdit = false;
		TimesheetActivity.isEdit = false;
		// Granted, so that the base screen asks for nothing and the started intents are the app's.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.CAMERA);
		sph = new SharedPreferencesHelper(context);
		// English is set so that the date format (dd/MM/yyyy) and the labels the assertions
		// compare against match.
		sph.putValue(SharedPreferencesHelper.LANGUAGE, "en");
		// The defaults SplashActivity seeds (initSPHValues): 08:00-16:00, Mon-Fri 7.5 h normal and
		// 4 h at 50 %, Saturday 4 h + 4 h, Sunday none, 30 min lunch every day.
		sph.putInt(SharedPreferencesHelper.SETTING10, 480);
		sph.putInt(SharedPreferencesHelper.SETTING11, 960);
		sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_MONFRI, 450);
		sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_SAT, 240);
		sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_SUN, 0);
		sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_MONFRI, 240);
		sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_SAT, 240);
		sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_SUN, 0);
		sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_MONFRI, 30);
		sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_SAT, 30);
		sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_SUN, 30);
		// Commit so that the activities opened later read these values.
		sph.commit();
	}

	// ---- helpers ----

	private void fillProfile() {
		// SETTING13 holds the mail recipients separated by ';', which the send test expects split
		// into two addresses, in this order.
		TestSupport.putUser(sph, "Kari", "Nordmann", "Fjordbygg AS");
		sph.putValue(SharedPreferencesHelper.SETTING8, "4711");
		sph.putValue(SharedPreferencesHelper.SETTING9, "Service");
		sph.putValue(SharedPreferencesHelper.SETTING13, "boss@fjordbygg.example;pay@fjordbygg.example");
		sph.commit();
	}

	/**
	 * clear() drops the current time's leftover fields, such as seconds and milliseconds, before
	 * setting the date. Noon keeps the instant on the given calendar day in the default time zone.
	 * The month is the 0-based Calendar constant.
	 */
	private static long millis(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, 12, 0);
		return c.getTimeInMillis();
	}

	/**
	 * With filled true, the period runs Monday to Sunday and the sheet date is the next Monday,
	 * each stored as a millisecond string. Saving gives the sheet the id that entries point to.
	 * fillProfile runs first so that init can copy the name and company.
	 */
	private Timesheet sheet(boolean filled) {
		fillProfile();
		Timesheet t = new Timesheet();
		t.init(sph);
		if (filled) {
			t.setPeriodStart(Long.toString(millis(2024, Calendar.JANUARY, 15)));
			t.setPeriodEnd(Long.toString(millis(2024, Calendar.JANUARY, 21)));
			t.setDate(Long.toString(millis(2024, Calendar.JANUARY, 22)));
		}
		t.save();
		return t;
	}

	/**
	 * An entry as "Add" stores it, given a day, times and type; with normalMinutes >= 0 also a split
	 * already made (that many normal minutes, 1 h at 50 %, 30 min at 100 %).
	 */
	private TimesheetItem entry(Timesheet t, long date, int start, int end, int type, int normalMinutes) {
		TimesheetItem e = new TimesheetItem();
		// Passing the sheet id links the entry to its sheet, and items() later queries on that id.
		e.init(t.getId(), "en", context);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		e.setDate(Long.toString(date));
		// The day of week comes from the date and is stored with it; the split picks its Mon-Fri,
		// Saturday or Sunday values from this.
		e.setDateDayOfWeek(c.get(Calendar.DAY_OF_WEEK));
		e.setStartingTime(start);
		e.setEndingTime(end);
		e.setTypeOfWork(type);
		// A negative normalMinutes leaves the split unset. Otherwise, for example, 450 is stored
		// as 7 h 30 m, with 1 h at 50 % and 30 min at 100 %, and setHoursSet(1) records that the
		// hours are already split.
		if (normalMinutes >= 0) {
			e.setNormalWorkingHours(normalMinutes / 60);
			e.setNormalWorkingMinutes(normalMinutes % 60);
			e.setOvertime50WorkingHours(1);
			e.setOvertime50lWorkingMinutes(0);
			e.setOvertime100WorkingHours(0);
			e.setOvertime100WorkingMinutes(30);
			e.setHoursSet(1);
		}
		e.save();
		return e;
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views are ready when
		// it returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private TimesheetActivity openSheet(Timesheet t) {
		// The id is cast to long because the screen reads it with getLongExtra, which returns the
		// default for an int extra.
		return open(TimesheetActivity.class, new Intent(context, TimesheetActivity.class).putExtra("timesheetId", (long) t.getId()));
	}

	private static Timesheet load(int id) {
		return Timesheet.query(Timesheet.class).where(Query.eql("id", id)).execute();
	}

	private static List<TimesheetItem> items(int sheetId) {
		// Entries belong to a sheet through indexOfTimesheet, so this returns only that sheet's
		// entries.
		return TimesheetItem.query(TimesheetItem.class).where(Query.eql("indexOfTimesheet", sheetId)).executeMulti();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		// Idling the main looper lets the work the button posts finish before the caller checks.
		ShadowLooper.idleMainLooper();
	}

	private static void pickDate(int year, int month, int day) {
		// The latest dialog must be the date picker opened by the click just before; any other
		// dialog throws ClassCastException here.
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	private static void pickTime(int hour, int minute) {
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** Splits of normal / 50 % / 100 % in minutes, as the entry screen stores them on Confirm. */
	private int[] splitOnFirstOpen(long date, int start, int end) {
		TimesheetItem e = entry(sheet(false), date, start, end, 1, -1);
		TimesheetActivity.entryId = e.getId();
		TimesheetEntryActivity a = open(TimesheetEntryActivity.class, new Intent(context, TimesheetEntryActivity.class));
		click(a, R.id.buttonConfirm);
		TimesheetItem s = TimesheetItem.query(TimesheetItem.class).where(Query.eql("id", e.getId())).execute();
		return new int[] { s.getNormalWorkingHours() * 60 + s.getNormalWorkingMinutes(),
				s.getOvertime50WorkingHours() * 60 + s.getOvertime50lWorkingMinutes(),
				s.getOvertime100WorkingHours() * 60 + s.getOvertime100WorkingMinutes() };
	}

	private static void assertSplit(int normal, int o50, int o100, int[] split) {
		assertEquals("normal", normal, split[0]);
		assertEquals("50 %", o50, split[1]);
		assertEquals("100 %", o100, split[2]);
	}

	private void writeSignature(Timesheet t) throws Exception {
		// A solid blue JPEG is written under the same name pattern the sheet gives the sign
		// screen, and that name is stored on the sheet, so the sheet counts as signed.
		Bitmap b = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(CommonUtil.getFilesPath(context) + "timesheet_" + t.getId() + ".jpg");
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		t.setSignature("timesheet_" + t.getId() + ".jpg");
		t.save();
	}

	private static View row(ListView list, int position) {
		// Passing a null convertView builds a new row each call. Positions count the section
		// header rows too.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void listCreatesASheetOnlyAfterSetupOpensItAndDeletesItInEditMode() {
		ActivityController<TimesheetListActivity> controller = Robolectric.buildActivity(TimesheetListActivity.class).setup();
		TimesheetListActivity activity = controller.get();
		// With no sheets yet, the recap button is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.buttonRecap).getVisibility());

		click(activity, R.id.newTimesheet);
		// With no profile filled, "New" only shows the settings-first dialog, and neither a sheet
		// nor a new screen is made.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.PleaseSettingFirst), shadowOf(dialog).getTitle().toString());
		assertTrue(Timesheet.query(Timesheet.class).executeMulti().isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());

		fillProfile();
		click(activity, R.id.newTimesheet);
		List<Timesheet> all = Timesheet.query(Timesheet.class).executeMulti();
		assertEquals(1, all.size());
		Timesheet created = all.get(0);
		assertEquals("Kari Nordmann", created.getName());
		assertEquals("Fjordbygg AS", created.getCompany());
		// "-1" marks a sheet as not yet sent; sending replaces it with the send time.
		assertEquals("-1", created.getSentTimestamp());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TimesheetActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(created.getId(), started.getLongExtra("timesheetId", -1));

		// Back on the list: the sheet is under "In progress" and a tap opens it.
		controller.pause().resume();
		// Row 0 is the in-progress header, row 1 the new sheet and row 2 the completed header.
		ListView list = activity.findViewById(R.id.listView);
		assertEquals(activity.getString(R.string.timesheet_list_inprogress), text(row(list, 0), R.id.title));
		assertEquals("Kari Nordmann", text(row(list, 1), R.id.title));
		assertEquals(activity.getString(R.string.timesheet_list_completed), text(row(list, 2), R.id.title));
		list.performItemClick(row(list, 1), 1, 0);
		assertEquals(created.getId(), shadowOf(activity).getNextStartedActivity().getLongExtra("timesheetId", -1));

		// Edit mode shows a remove control on each sheet row and turns the button label into Done.
		click(activity, R.id.buttonEdit);
		assertEquals(activity.getString(R.string.Done), ((TextView) activity.findViewById(R.id.buttonEdit)).getText().toString());
		View remove = row(list, 1).findViewById(R.id.remove);
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		assertTrue(Timesheet.query(Timesheet.class).executeMulti().isEmpty());
		// With the sheet deleted, only the two section headers remain.
		assertEquals(2, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
		// Pressing New while in edit mode ends edit mode, and the label returns to Edit.
		click(activity, R.id.newTimesheet);
		assertEquals(activity.getString(R.string.Edit), ((TextView) activity.findViewById(R.id.buttonEdit)).getText().toString());
	}

	@Test
	public void sheetSavesItsHeaderAndTheEntriesAddedAndEdited() {
		Timesheet t = sheet(false);
		ActivityController<TimesheetActivity> controller = Robolectric.buildActivity(TimesheetActivity.class,
				new Intent(context, TimesheetActivity.class).putExtra("timesheetId", (long) t.getId())).setup();
		TimesheetActivity activity = controller.get();
		assertEquals("Kari Nordmann", ((EditText) activity.findViewById(R.id.editTextName)).getText().toString());

		setText(activity, R.id.editTextDepartment, "Montage");
		click(activity, R.id.editTextPeriodStart);
		pickDate(2024, Calendar.JANUARY, 15);
		// Picking a date writes it into the field in the English dd/MM/yyyy form.
		assertEquals("15/01/2024", ((EditText) activity.findViewById(R.id.editTextPeriodStart)).getText().toString());

		click(activity, R.id.buttonEdit);
		// Adding an entry leaves edit mode and stores an empty entry straight away, before the
		// entry screen opens. entryId points at that stored row.
		click(activity, R.id.addNewEntry);
		assertEquals(activity.getString(R.string.Edit), ((TextView) activity.findViewById(R.id.buttonEdit)).getText().toString());
		List<TimesheetItem> stored = items(t.getId());
		assertEquals(1, stored.size());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TimesheetEntryActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(stored.get(0).getId(), TimesheetActivity.entryId);

		TimesheetEntryActivity entry = open(TimesheetEntryActivity.class, started);
		click(entry, R.id.editTextDate);
		pickDate(2024, Calendar.JANUARY, 16); // a Tuesday
		click(entry, R.id.editTextStartingTime);
		pickTime(7, 0);
		click(entry, R.id.editTextEndingTime);
		pickTime(17, 0);
		// 10 h less 30 min lunch: 7.5 h normal, then 2 h at 50 %.
		assertEquals("7h", text(entry.getWindow().getDecorView(), R.id.normalHours));
		assertEquals("30m", text(entry.getWindow().getDecorView(), R.id.normalMinutes));
		assertEquals("2h", text(entry.getWindow().getDecorView(), R.id.overtime50Hours));
		((Spinner) entry.findViewById(R.id.spinnerTypeOfWork)).setSelection(1);
		// One press adds 5 minutes at 100 %. That gives the 0h 5m total below and the 0.08 in the
		// recap (5 / 60 = 0.083, shown to two places); 7.5 is 450 / 60 and 2 is 120 / 60.
		click(entry, R.id.overtime100MinutesPlus);
		click(entry, R.id.buttonConfirm);
		assertTrue(entry.isFinishing());

		TimesheetItem e = items(t.getId()).get(0);
		assertEquals(Integer.valueOf(7 * 60), e.getStartingTime());
		assertEquals(Integer.valueOf(17 * 60), e.getEndingTime());
		assertEquals(Integer.valueOf(Calendar.TUESDAY), e.getDateDayOfWeek());
		assertEquals(1, e.getTypeOfWork());
		assertEquals("7.5 / 2 / 0.08", e.getHoursRecap());
		// With all three splits set, the entry counts as completed.
		assertTrue(e.isCompleted());

		// Back on the sheet: the row and the totals; Back saves the header.
		controller.pause().resume();
		LinearLayout rows = activity.findViewById(R.id.entriesContainer);
		assertEquals(1, rows.getChildCount());
		assertEquals("16/01/2024", text(rows.getChildAt(0), R.id.date));
		assertEquals("Internal work", text(rows.getChildAt(0), R.id.department));
		assertEquals("7h 30m", text(activity.getWindow().getDecorView(), R.id.summaryNormal));
		assertEquals("2h 0m", text(activity.getWindow().getDecorView(), R.id.summaryOvertime50));
		assertEquals("0h 5m", text(activity.getWindow().getDecorView(), R.id.summaryOvertime100));
		// The department and period start are only checked after Back, which is what writes the
		// header to the database.
		click(activity, R.id.buttonBack);
		Timesheet saved = load(t.getId());
		assertEquals("Montage", saved.getDepartment());
		// The period start is stored as a millisecond string and is formatted back here to compare
		// with the picked day.
		assertEquals("15/01/2024", Utils.formatDate("en", new Date(Long.parseLong(saved.getPeriodStart()))));
	}

	@Test
	public void entrySavesAClearedMaterialOrDrivingFieldAsZeroAndReadsADecimalComma() {
		Timesheet t = sheet(false);
		// The entry already has a split and customer-work type; the entry screen takes no extras
		// and reads the static entryId.
		TimesheetActivity.entryId = entry(t, millis(2024, Calendar.JANUARY, 16), 480, 960, 2, 450).getId();
		TimesheetEntryActivity entry = open(TimesheetEntryActivity.class, new Intent(context, TimesheetEntryActivity.class));
		setText(entry, R.id.editTextMaterial, "");
		setText(entry, R.id.editTextDriving, "");
		click(entry, R.id.buttonConfirm);
		assertTrue(entry.isFinishing());
		// An emptied driving field is stored as 0 rather than rejected, and Confirm still finishes
		// the screen.
		assertEquals(0, items(t.getId()).get(0).getDriving());

		// entryId still points at the same entry, so the screen reopens it with the values saved
		// above.
		entry = open(TimesheetEntryActivity.class, new Intent(context, TimesheetEntryActivity.class));
		setText(entry, R.id.editTextMaterial, "12,5");
		setText(entry, R.id.editTextDriving, "40");
		// Back also stores the fields. "12,5" is read with a decimal comma as 12.5.
		click(entry, R.id.buttonBack);
		assertEquals(12.5f, items(t.getId()).get(0).getMaterialCosts(), 0f);
		assertEquals(40, items(t.getId()).get(0).getDriving());
	}

	@Test
	public void sheetIsSignedWithTheSignScreen() {
		Timesheet t = sheet(false);
		TimesheetActivity activity = openSheet(t);
		click(activity, R.id.buttonAddSignature);
		Intent toSign = shadowOf(activity).getNextStartedActivity();
		assertEquals(SignActivity.class.getName(), toSign.getComponent().getClassName());
		// The sheet names its signature file "timesheet_" plus its id plus ".jpg", and the sign
		// screen writes the file under that name.
		assertEquals("timesheet_" + t.getId() + ".jpg", toSign.getStringExtra("signatureName"));

		// Made visible so the pad is laid out before drawing; see the same step in the base screen
		// test.
		ActivityController<SignActivity> sign = Robolectric.buildActivity(SignActivity.class, toSign).setup().visible();
		FingerView pad = sign.get().findViewById(R.id.signature);
		drawSignature(pad, 600, 200, 500, 180);
		click(sign.get(), R.id.buttonConfirm);
		assertEquals(Activity.RESULT_OK, shadowOf(sign.get()).getResultCode());

		// The result is delivered by hand because the two activities are separate Robolectric
		// instances; on RESULT_OK the sheet loads the image.
		shadowOf(activity).receiveResult(toSign, Activity.RESULT_OK, new Intent());
		assertNotNull(((ImageView) activity.findViewById(R.id.signature)).getDrawable());
		// The signature name reaches the database only once Back saves the sheet.
		click(activity, R.id.buttonBack);
		assertEquals("timesheet_" + t.getId() + ".jpg", load(t.getId()).getSignature());
	}

	@Test
	public void clearingASheetDeletesItsEntriesAndResetsTheHeader() {
		Timesheet t = sheet(true);
		// A second sheet with its own entry shows that clearing removes only this sheet's entries.
		Timesheet other = sheet(true);
		entry(t, millis(2024, Calendar.JANUARY, 15), 480, 960, 1, 450);
		entry(t, millis(2024, Calendar.JANUARY, 16), 480, 960, 1, 450);
		entry(other, millis(2024, Calendar.JANUARY, 16), 480, 960, 1, 450);
		TimesheetActivity activity = openSheet(t);
		// The edited company is expected to return to the profile value after clearing.
		setText(activity, R.id.editTextCompany, "Other AS");

		click(activity, R.id.buttonClear);
		// Clearing asks for confirmation first, and nothing is checked until the positive button
		// is pressed.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		assertTrue(items(t.getId()).isEmpty());
		assertEquals(1, items(other.getId()).size());
		assertEquals("Fjordbygg AS", ((EditText) activity.findViewById(R.id.editTextCompany)).getText().toString());
		// The period start is emptied even though the sheet was created with a period.
		assertEquals("", ((EditText) activity.findViewById(R.id.editTextPeriodStart)).getText().toString());
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.entriesContainer)).getChildCount());
		assertEquals("0h 0m", text(activity.getWindow().getDecorView(), R.id.summaryNormal));
	}

	@Test
	public void sendingWritesThePdfStartsTheMailAndMarksTheSheetSent() throws Exception {
		Timesheet t = sheet(true);
		writeSignature(t);
		entry(t, millis(2024, Calendar.JANUARY, 15), 480, 960, 2, 450);
		TimesheetItem customerWork = items(t.getId()).get(0);
		// A customer-work entry needs a customer to count as finished, as the refusal test shows;
		// customer and project are set here so sending can go ahead.
		customerWork.setCustomer("Havn KF");
		customerWork.setProject("Kai 3");
		customerWork.save();
		entry(t, millis(2024, Calendar.JANUARY, 16), 480, 960, 1, 450);
		TimesheetActivity activity = openSheet(t);

		click(activity, R.id.buttonSent);
		// The test polls the stored sent timestamp instead of checking right after the click.
		waitFor(() -> !load(t.getId()).getSentTimestamp().equals("-1"));

		Intent mail = mailIn(shadowOf(activity).getNextStartedActivity());
		// The two recipients come from the ';'-separated SETTING13 value, in stored order.
		assertEquals("boss@fjordbygg.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("pay@fjordbygg.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[1]);
		ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The attachment is shared as a content URI through a file provider, not as a file path.
		assertEquals("content", streams.get(0).getScheme());
		assertEquals("no.melnebex.hseq.dns.fileprovider", streams.get(0).getAuthority());

		// The file name is built from the sheet's name and its period start and end, with '_' in
		// place of '/', inside the "HSEQ Report" folder.
		File pdf = new File(CommonUtil.getFilesPath(context) + "/HSEQ Report/Timesheet Kari Nordmann 15_01_2024 21_01_2024.pdf");
		assertTrue(pdf.exists());
		byte[] head = new byte[4];
		FileInputStream in = new FileInputStream(pdf);
		in.read(head);
		in.close();
		// A PDF file starts with the ASCII bytes "%PDF".
		assertEquals("%PDF", new String(head, "US-ASCII"));
		assertTrue(streams.get(0).getPath().endsWith(pdf.getName()));

		Timesheet sent = load(t.getId());
		assertEquals(1, sent.sent);
		assertTrue(Long.parseLong(sent.getSentTimestamp()) > 0);
	}

	@Test
	public void sendingIsRefusedForAnEmptyRequiredFieldOrAnUnfinishedEntry() throws Exception {
		Timesheet t = sheet(true);
		writeSignature(t);
		entry(t, millis(2024, Calendar.JANUARY, 15), 480, 960, 1, 450);
		TimesheetActivity activity = openSheet(t);
		// The refusal toast is the empty_message string formatted with "*".
		String refused = activity.getString(R.string.empty_message, "*");

		// A company made only of spaces is refused like an empty one.
		setText(activity, R.id.editTextCompany, "  ");
		click(activity, R.id.buttonSent);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());

		// Customer work without a customer is not finished.
		setText(activity, R.id.editTextCompany, "Fjordbygg AS");
		entry(t, millis(2024, Calendar.JANUARY, 16), 480, 960, 2, 450);
		// Resetting the toasts makes sure the next assertion sees a new toast and not the one from
		// the first refusal.
		ShadowToast.reset();
		click(activity, R.id.buttonSent);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());

		assertNull(shadowOf(activity).getNextStartedActivity());
		// After both refusals, no mail screen has started and the sheet is still marked unsent.
		assertEquals("-1", load(t.getId()).getSentTimestamp());
	}

	@Test
	public void recapOfOneSheetSumsEachTypeOfWork() {
		// Totals for type 1: normal 450 + 240 = 690 minutes (11h 30m), 50 % 60 + 60 = 120 (2h 0m),
		// and 100 % 30 + 30 = 60 (1h 0m). The entry of type 3 adds its 60 normal minutes only to
		// its own row.
		Timesheet t = sheet(true);
		entry(t, millis(2024, Calendar.JANUARY, 15), 480, 960, 1, 450);
		entry(t, millis(2024, Calendar.JANUARY, 16), 480, 960, 1, 240);
		entry(t, millis(2024, Calendar.JANUARY, 17), 480, 960, 3, 60);
		// This entry belongs to a different sheet; its 600 normal minutes must stay out of this
		// recap.
		entry(sheet(true), millis(2024, Calendar.JANUARY, 17), 480, 960, 1, 600);
		TimesheetActivity activity = openSheet(t);

		click(activity, R.id.viewDetails);
		Intent started = shadowOf(activity).getNextStartedActivity();
		TimesheetRecapActivity recap = open(TimesheetRecapActivity.class, started);
		ListView list = recap.findViewById(R.id.listView);
		assertEquals(8, list.getAdapter().getCount());
		// The row order follows the type of work: row 0 is type 1, row 1 type 2 (with no entries,
		// so 0h 0m) and row 2 type 3.
		View internal = row(list, 0);
		assertEquals("Internal work", text(internal, R.id.title));
		assertEquals("11h 30m", text(internal, R.id.summaryNormal));
		assertEquals("2h 0m", text(internal, R.id.summaryOvertime50));
		assertEquals("1h 0m", text(internal, R.id.summaryOvertime100));
		assertEquals("1h 0m", text(row(list, 2), R.id.summaryNormal));
		assertEquals("0h 0m", text(row(list, 1), R.id.summaryNormal));
	}

	@Test
	public void overallRecapCountsUnsentAndRecentlySentSheetsUntilReset() {
		Timesheet open = sheet(true);
		entry(open, millis(2024, Calendar.JANUARY, 15), 480, 960, 1, 60);
		Timesheet sent = sheet(true);
		sent.setSent(1);
		// The send time is set one second in the past so that it falls before the reset timestamp
		// stored later.
		sent.setSentTimestamp(Long.toString(System.currentTimeMillis() - 1000));
		sent.save();
		entry(sent, millis(2024, Calendar.JANUARY, 16), 480, 960, 1, 120);

		TimesheetGlobalRecapActivity recap = open(TimesheetGlobalRecapActivity.class,
				new Intent(context, TimesheetGlobalRecapActivity.class).putExtra("back", true));
		assertEquals(View.VISIBLE, recap.findViewById(R.id.buttonBack).getVisibility());
		// Before the reset, the unsent sheet's 60 minutes and the sent sheet's 120 add up to 3h
		// 0m.
		assertEquals("3h 0m", text(row((ListView) recap.findViewById(R.id.listView), 0), R.id.summaryNormal));

		click(recap, R.id.buttonReset);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Resetting stores the current time. After that only the unsent sheet counts, giving 1h
		// 0m, because the sent sheet's send time is older than the reset.
		assertTrue(sph.getlong(SharedPreferencesHelper.TIMESHEETS_LAST_RESET_TIMESTAMP) > 0);
		assertEquals("1h 0m", text(row((ListView) recap.findViewById(R.id.listView), 0), R.id.summaryNormal));
	}

	@Test
	public void scheduleSettingsAreStoredAndUsedByTheSplit() {
		SettingsScheduleActivity settings = open(SettingsScheduleActivity.class, new Intent());
		View regular = settings.findViewById(R.id.settings_schedule_regular_layout);
		View regularMonFri = regular.findViewById(R.id.settings_schedule_mon_fri_stepper);
		assertEquals("7h 30m", text(regularMonFri, R.id.settings_schedule_stepper_text));
		// Two presses take the Mon-Fri regular time from 450 to 480 minutes, which is 15 minutes a
		// step.
		regularMonFri.findViewById(R.id.settings_schedule_stepper_plus).performClick();
		regularMonFri.findViewById(R.id.settings_schedule_stepper_plus).performClick();
		assertEquals("8h 0m", text(regularMonFri, R.id.settings_schedule_stepper_text));
		// This stepper is found inside the overtime-100 layout, yet its stored value is the one
		// that sets the lunch break, as the split below shows.
		View lunchMonFri = settings.findViewById(R.id.settings_schedule_overtime100_layout)
				.findViewById(R.id.settings_schedule_mon_fri_stepper);
		lunchMonFri.findViewById(R.id.settings_schedule_stepper_minus).performClick();
		lunchMonFri.findViewById(R.id.settings_schedule_stepper_minus).performClick();
		lunchMonFri.findViewById(R.id.settings_schedule_stepper_minus).performClick();
		assertEquals("0h 0m", text(lunchMonFri, R.id.settings_schedule_stepper_text));

		SharedPreferencesHelper stored = new SharedPreferencesHelper(context);
		// The steppers store their values straight away under these keys: regular Mon-Fri 480 and
		// lunch Mon-Fri 0.
		assertEquals(480, stored.getInt("setting_schedule_00"));
		assertEquals(0, stored.getInt("setting_schedule_20"));
		// Monday 07:00-16:00, no lunch any more: 8 h normal, 1 h at 50 %.
		assertSplit(480, 60, 0, splitOnFirstOpen(millis(2024, Calendar.JANUARY, 15), 420, 960));
	}

	@Test
	public void aNewEntryCountsTheHoursAndMinutesNotSetAsZero() {
		// Created with no split, so every hour and minute field is still unset.
		TimesheetItem e = entry(sheet(false), millis(2024, Calendar.JANUARY, 16), 480, 960, 1, -1);
		assertEquals("0 / 0 / 0", e.getHoursRecap());
		// Setting only the normal minutes is enough to complete the entry, since unset fields
		// count as zero; 30 / 60 gives 0.5.
		e.setNormalWorkingMinutes(30);
		assertTrue(e.isCompleted());
		assertEquals("0.5 / 0 / 0", e.getHoursRecap());
	}

	@Test
	public void splitFillsNormalThen50ThenLeavesTheRestAt100ByDayGroup() {
		// Monday 06:00-20:00 less lunch = 810: 450 normal, 240 at 50 %, 120 at 100 %.
		assertSplit(450, 240, 120, splitOnFirstOpen(millis(2024, Calendar.JANUARY, 15), 360, 1200));
		// Saturday 08:00-17:00 less lunch = 510: 240 normal, 240 at 50 %, 30 at 100 %.
		assertSplit(240, 240, 30, splitOnFirstOpen(millis(2024, Calendar.JANUARY, 20), 480, 1020));
		// Sunday 10:00-14:00 less lunch = 210, all at 100 %.
		assertSplit(0, 0, 210, splitOnFirstOpen(millis(2024, Calendar.JANUARY, 21), 600, 840));
	}

	@Test
	public void splitCountsANightShiftIntoTheNextDayAndNeverGoesBelowZero() {
		// Tuesday 22:00-06:00 = 480 less lunch = 450, all normal.
		assertSplit(450, 0, 0, splitOnFirstOpen(millis(2024, Calendar.JANUARY, 16), 1320, 360));
		// 12:00-12:15 is shorter than the lunch break.
		assertSplit(0, 0, 0, splitOnFirstOpen(millis(2024, Calendar.JANUARY, 16), 720, 735));
	}
}
