/*
 * Edits one stored Timesheet and its TimesheetItem rows, and exports them as a landscape PDF that
 * is attached to an email. onCreate loads the record whose id arrives in the launching intent,
 * fills the form, and wires buttons that add, open, delete or clear entries and capture a
 * signature. onResume rebuilds the entry list and its totals each time the screen returns. Header
 * edits live in the text fields and in the mPeriodStart, mPeriodEnd and mDate strings until
 * saveTimesheet copies them into the record and saves it. Sending first checks the form; then a
 * worker thread saves and writes the PDF, and a main-thread Handler either opens the email chooser
 * or shows a failure toast.
 */
package no.melnebex.timesheets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.roscopeco.ormdroid.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.SignActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.model.Timesheet;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

public class TimesheetActivity extends BaseReportActivity {
	/**
	 * All iText fonts derive from a 12-point Times Roman base; the bold variants copy its family
	 * and change only size and style, so changing the base family changes every PDF font.
	 */
	private static final Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.NORMAL);

	private static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);

	static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
	static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
	static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
	static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
	static final Font boldFont9 = new Font(baseBoldFont.getFamily(), 9, baseBoldFont.getStyle());
	static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());

	static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
	static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());

	/**
	 * Cell paddings are in PDF points: 9 for the header, details and signature cells, and 5 for
	 * the dense summary and entries tables.
	 */
	private static int CELL_PADDING_WIDTH = 9;
	private static int CELL_SMALL_PADDING_WIDTH = 5;

	/**
	 * Static, so one value is shared by every instance in the process; onCreate overwrites it from
	 * the intent's "timesheetId" extra, and the add-entry handler queries with it.
	 */
	public static long timesheetId;

	private EditText etName;
	private EditText etCompany;
	private EditText etEmployee;
	private EditText etDepartment;
	private EditText etPeriodStart;
	private EditText etPeriodEnd;
	private EditText etDate;
	
	private ASImageButton buttonBack;
	private Button buttonAddEntry;
	private Button buttonViewDetails;
	private Button buttonClear;
	private Button buttonSend;
	private Button buttonEdit;
	
	/**
	 * Shows the signature image; generatePDF later reads its bitmap back to embed it in the PDF,
	 * so the exported signature comes from this view, not from the file.
	 */
	private ImageView signatureView;
	/**
	 * Request code passed to startActivityForResult for the signature screen and checked again in
	 * onActivityResult.
	 */
	public static final int SIGNATURE1 = 1;
	private ImageButton removeSign1;
	private ImageButton addSign1;
	

	private LinearLayout entriesContainer;
	private TextView tvSummaryNormal;
	private TextView tvSummaryOvertime50;
	private TextView tvSummaryOvertime100;

	/**
	 * Labels from the timesheet_type_of_work array, indexed directly by
	 * TimesheetItem.getTypeOfWork() both in the list rows and in the PDF.
	 */
	private String[] typeOfWorks;
	/**
	 * Id of the entry to open next; it is set just before each TimesheetEntryActivity launch, and
	 * that launch's intent carries no extras.
	 */
	public static long entryId;
	/**
	 * Edit mode flag: while it is true, each row shows its remove button. It is static, so it
	 * keeps its value across instances of this activity.
	 */
	public static boolean isEdit;

	private Timesheet timesheet;
	/**
	 * Epoch-millisecond strings, or null, for the period and the signing date. The text fields
	 * show only formatted dates; these strings are what saveTimesheet stores.
	 */
	private String mPeriodStart;
	private String mPeriodEnd;
	private String mDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timesheet_details);

		// getExtras() must not be null here: the launching intent has to carry the "timesheetId"
		// long before the screen can be built.
		timesheetId = this.getIntent().getExtras().getLong("timesheetId");
		timesheet = Timesheet.query(Timesheet.class).where(Query.eql("id", timesheetId)).execute();

		typeOfWorks = getResources().getStringArray(R.array.timesheet_type_of_work);

		tvSummaryNormal = (TextView)findViewById(R.id.summaryNormal);
		tvSummaryOvertime50 = (TextView)findViewById(R.id.summaryOvertime50);
		tvSummaryOvertime100 = (TextView)findViewById(R.id.summaryOvertime100);

		etName = (EditText)findViewById(R.id.editTextName);
		etCompany = (EditText)findViewById(R.id.editTextCompany);
		etEmployee = (EditText)findViewById(R.id.editTextEmployee);
		etDepartment = (EditText)findViewById(R.id.editTextDepartment);
		
		etPeriodStart = (EditText)findViewById(R.id.editTextPeriodStart);
		etPeriodEnd = (EditText)findViewById(R.id.editTextPeriodEnd);
		
		etDate = (EditText)findViewById(R.id.editTextDate);
		
		buttonBack = (ASImageButton)findViewById(R.id.buttonBack);
		buttonAddEntry = (Button)findViewById(R.id.addNewEntry);
		buttonViewDetails = (Button)findViewById(R.id.viewDetails);
		buttonClear = (Button)findViewById(R.id.buttonClear);
		buttonSend = (Button)findViewById(R.id.buttonSent);
		buttonEdit = (Button)findViewById(R.id.buttonEdit);

		entriesContainer = (LinearLayout)findViewById(R.id.entriesContainer);
		
		// TYPE_NULL keeps the soft keyboard from opening on the three date fields, so a tap
		// reaches the click listener and only the date picker sets their text.
		etPeriodStart.setInputType(InputType.TYPE_NULL);
		etPeriodEnd.setInputType(InputType.TYPE_NULL);
		etDate.setInputType(InputType.TYPE_NULL);
		
		etPeriodStart.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				showDateDialog(etPeriodStart);
			}
		});
		
		etPeriodEnd.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				showDateDialog(etPeriodEnd);
			}
		});
		
		etDate.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				showDateDialog(etDate);
			}
		});
		
		// Saves the form before finishing so header edits are not lost when leaving through this
		// button.
		buttonBack.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				saveTimesheet();
				finish();
			}
		});
	
		buttonClear.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Because setCancelable(false) is set below, the dialog closes only through its
				// two buttons.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
				alertDialog.setTitle(getString(R.string.clear_alert_title));
				alertDialog.setMessage(getString(R.string.clear_alert_message));
				alertDialog.setNegativeButton(getString(R.string.clear_no_message), null);
				alertDialog.setPositiveButton(getString(R.string.clear_yes_message), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Clearing resets the header to values from preferences rather than to
						// blank; the name is two settings joined by a space. It sets the three
						// dates to the current time while their fields show empty text. The
						// signature is dropped through the remove button's own handler, and every
						// item of this timesheet is deleted from storage at once. The header
						// record itself is written only on the next saveTimesheet.
						etName.setText(sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2));
						etCompany.setText(sph.getValue(SharedPreferencesHelper.SETTING3));
						etEmployee.setText(sph.getValue(SharedPreferencesHelper.SETTING8));
						etDepartment.setText(sph.getValue(SharedPreferencesHelper.SETTING9));
						etPeriodStart.setText("");
						etPeriodEnd.setText("");
						etDate.setText("");
						mPeriodStart = Long.toString(new Date().getTime());
						mPeriodEnd = Long.toString(new Date().getTime());
						mDate = Long.toString(new Date().getTime());
						removeSign1.performClick();
						for (TimesheetItem entry : TimesheetItem.query(TimesheetItem.class).where(Query.eql("indexOfTimesheet", timesheet.getId())).executeMulti()) {
							entry.delete();
						}
						updateEntries();
					}
				});
				alertDialog.setCancelable(false);
				alertDialog.show();
			}
		});
			
		buttonAddEntry.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Adding leaves edit mode first, so the rebuilt list hides the remove buttons
				// again.
				if (isEdit) {
					isEdit = false;
					buttonEdit.setText(R.string.Edit);
					updateEntries();
				}
				// The new item is saved before the query so that it appears in the result. The
				// query is ordered by id and the last row is taken as the new item, which holds
				// while ids grow with each insert: for stored ids 3 and 7 and a new row saved as
				// 9, the list is [3, 7, 9] and entryId becomes 9.
				TimesheetItem entry = new TimesheetItem();
				entry.init(timesheet.getId(), sph.getValue(SharedPreferencesHelper.LANGUAGE), TimesheetActivity.this);
				entry.save();

				List<TimesheetItem> entries = TimesheetItem.query(TimesheetItem.class).where(Query.eql("indexOfTimesheet", timesheetId)).orderBy("id").executeMulti();
				entryId =  entries.get(entries.size() - 1).getId();
				Intent intent = new Intent(TimesheetActivity.this, TimesheetEntryActivity.class);
				startActivity(intent);
				// Rebuilds the list right away; onResume rebuilds it again when the entry screen
				// closes.
				updateEntries();
			}
		});

		buttonViewDetails.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(TimesheetActivity.this, TimesheetRecapActivity.class);
				startActivity(intent);
			}
		});

		buttonEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Flips the label to match the coming mode, then toggles isEdit and redraws so
				// that every row's remove button shows or hides.
				if (isEdit) {
					buttonEdit.setText(R.string.Edit);
				} else {
					buttonEdit.setText(R.string.Done);
				}
				isEdit = !isEdit;
				updateEntries();
			}
		});

		signatureView = (ImageView)findViewById(R.id.signature);
		signatureView.setDrawingCacheEnabled(true);
		
		// Must run after signatureView is found, because it replaces that view's layout params.
		setSignsSize();
		removeSign1 = (ImageButton)findViewById(R.id.buttonClearSignature);
		addSign1 = (ImageButton)findViewById(R.id.buttonAddSignature);
		// Clears only the shown image and the signature file name on the record; the change is
		// stored on the next saveTimesheet.
		removeSign1.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				signatureView.setImageBitmap(null);
				timesheet.setSignature(null);				
			}
		});
		addSign1.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Saves first so form edits survive while the signature screen is open. The file
				// name passed as "signatureName" is the same one onActivityResult later stores on
				// the record, one per timesheet id.
				saveTimesheet();
				Intent intent = new Intent(TimesheetActivity.this, SignActivity.class);
				intent.putExtra("signatureName", "timesheet_" + timesheet.getId() + ".jpg");
				startActivityForResult(intent, SIGNATURE1);
			}
		});
		
		hideKeyboard();
		
		// Copies the stored dates so that saving without touching a picker keeps them; a null date
		// leaves its field empty.
		mPeriodStart = timesheet.getPeriodStart();
		mPeriodEnd = timesheet.getPeriodEnd();
		mDate = timesheet.getDate();
		
		etName.setText(timesheet.getName());
		etCompany.setText(timesheet.getCompany());
		etEmployee.setText(timesheet.getEmployeeNo());
		etDepartment.setText(timesheet.getDepartment());
		if (timesheet.getPeriodStart() != null) {
			etPeriodStart.setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE), new Date(Long.parseLong(timesheet.getPeriodStart()))));
		}
		if (timesheet.getPeriodEnd() != null) {
			etPeriodEnd.setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE), new Date(Long.parseLong(timesheet.getPeriodEnd()))));
		}
		if (timesheet.getDate() != null) {
			etDate.setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE), new Date(Long.parseLong(timesheet.getDate()))));
		}
		String path = CommonUtil.getFilesPath(TimesheetActivity.this);
		// The stored signature is a file name relative to the files path. If the file cannot be
		// opened, the error is logged and the view stays empty.
		if (timesheet.getSignature() != null && timesheet.getSignature().length() > 0) {
			String filename =  path + timesheet.getSignature();
			File f = new File(filename);
			try (InputStream in = f.toURL().openStream()) {
				signatureView.setImageBitmap(BitmapFactory.decodeStream(in));
			} catch (Exception e) {
				Log.d("getBitmap", e.getMessage());
			}
		}
		
		buttonSend.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				sendEmail();
			}
		});
		
	}

	/**
	 * Loads every item of this timesheet and sorts the items by their date strings in String
	 * order; these strings hold epoch milliseconds, as callers parse them with Long.parseLong.
	 * Both updateEntries and generatePDF use this order, and sendEmail calls it again for each of
	 * its checks.
	 */
	private List<TimesheetItem> getEntries() {
		
		List<TimesheetItem> items = TimesheetItem.query(TimesheetItem.class).where(Query.eql("indexOfTimesheet", timesheet.getId())).executeMulti();
		Collections.sort(items, new Comparator<TimesheetItem>() {
		     public int compare(TimesheetItem a, TimesheetItem b)
		     {
		        return a.getDate().compareTo(b.getDate());
		     }
		});
		return items;
	}

	/**
	 * Rebuilds the entry list from storage on each call, discarding the old rows, and sums each
	 * entry's hours as minutes for the three totals. An entry with 7 h 30 min of normal time adds
	 * 7*60 + 30 = 450 minutes; Utils.getHoursAndMinutesString then formats the sums.
	 */
	private void updateEntries() {
		entriesContainer.removeAllViews();
		
		int normalTotal = 0;
		int overtime50Total = 0;
		int overtime100Total = 0;
		
		for (final TimesheetItem entry: getEntries()) {
			LinearLayout row = (LinearLayout)getLayoutInflater().inflate(R.layout.timesheet_entry_item, null);
			((TextView)row.findViewById(R.id.date)).setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE), new Date(Long.parseLong(entry.getDate()))));
			((TextView)row.findViewById(R.id.hours)).setText(entry.getHoursRecap());
			// A type index outside typeOfWorks throws here; the catch prints the trace and leaves
			// the row's department text as inflated, so one such entry does not stop the list.
			try {
				((TextView)row.findViewById(R.id.department)).setText(typeOfWorks[entry.getTypeOfWork()]);
			} catch (Exception e) {
				e.printStackTrace();
			}
				
			((ImageView)row.findViewById(R.id.accessory)).setImageDrawable(entry.isCompleted() ? getResources().getDrawable(R.drawable.timesheet_checkmark) : getResources().getDrawable(R.drawable.timesheet_disclosure));

			// Every row has a remove button, but it shows only in edit mode. A tap deletes the
			// entry from storage at once, with no confirmation, and rebuilds the list.
			ImageButton remove = (ImageButton)row.findViewById(R.id.remove); 
			remove.setVisibility(isEdit ? View.VISIBLE : View.GONE);
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					entry.delete();
					updateEntries();
				}
			});
			// Opening an entry passes its id through the static entryId.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					entryId = entry.getId();
					Intent intent = new Intent(TimesheetActivity.this, TimesheetEntryActivity.class);
					startActivity(intent);
				}
			});

			entriesContainer.addView(row);

			normalTotal = normalTotal + entry.getNormalWorkingMinutes() + entry.getNormalWorkingHours()*60;
			overtime50Total = overtime50Total + entry.getOvertime50lWorkingMinutes() + entry.getOvertime50WorkingHours()*60;
			overtime100Total = overtime100Total + entry.getOvertime100WorkingMinutes() + entry.getOvertime100WorkingHours()*60;
		}

		tvSummaryNormal.setText(Utils.getHoursAndMinutesString(normalTotal));
		tvSummaryOvertime50.setText(Utils.getHoursAndMinutesString(overtime50Total));
		tvSummaryOvertime100.setText(Utils.getHoursAndMinutesString(overtime100Total));
	}

	@Override
	public void onResume() {
		super.onResume();
		updateEntries();
	}

	private void sendEmail() {

		// Every check ends in the same toast with "*" as its argument and returns before any work
		// starts. Sending needs the five checked fields, a non-empty signature name, at least one
		// entry and every entry marked completed; only then do saving and PDF creation begin.
		if (Utils.badReportField(etName) ||
			Utils.badReportField(etCompany) ||
			Utils.badReportField(etPeriodStart) ||
			Utils.badReportField(etPeriodEnd) ||
			Utils.badReportField(etDate) ||
			timesheet.getSignature() == null || timesheet.getSignature().length() == 0) {
			Toast.makeText(this, getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (getEntries().size() == 0) {
			Toast.makeText(this, getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
			return;
		}
		
		for (TimesheetItem entry: getEntries()) {
			if (!entry.isCompleted()) {
				Toast.makeText(this, getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
				return;
			}
		}
		loadProgress();
	}

	/**
	 * Shown while LoadThread works, and dismissed by mHandler whatever the outcome.
	 */
	private AlertDialog mProgressDialog;
	private void loadProgress() {
		mProgressDialog = CommonUtil.loadProgressDialog(this, getString(R.string.send) + "...");
		mProgressDialog.show();
		// The save and the PDF run on a plain thread so file writing does not block the UI; their
		// outcome comes back only through mHandler.
		new Thread(new LoadThread()).start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views and start activities.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			if (msg.what == 1) {
				// The subject line is the same string getName() uses for the PDF file name.
				final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getName());

				// The recipients setting may hold several addresses separated by ";", each
				// becoming one array entry: a value with one semicolon gives two recipients. An
				// empty or missing setting leaves the recipient list unset.
				String email = sph.getValue(SharedPreferencesHelper.SETTING13);
				if (email != null && email.length() > 0 ) {
					if (email.indexOf(";") > -1) {
						String[] emails = email.split(";");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,  emails);
					} else {
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email} );
					}
				}

				emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody());

				// getFileName rebuilds the path that generatePDF wrote to, from the current field
				// text.
				File attach = new File(getFileName());
				Log.d("file", attach.getAbsolutePath());

				ArrayList<Uri> uris = new ArrayList<Uri>();
				// ACTION_SEND_MULTIPLE takes its attachments as a list of content Uris;
				// FileUtils.getUriForFile supplies the one for the PDF.
				uris.add(FileUtils.getUriForFile(TimesheetActivity.this, attach));
				if (uris.size() > 0) {
					emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
				}

				TimesheetActivity.this.startActivity(Intent.createChooser(emailIntent, "Email:"));
				
				// The timesheet is marked sent, with the current time, as soon as the chooser
				// starts; nothing here waits for the email app to report a result.
				timesheet.setSent(1);
				timesheet.setSentTimestamp(Long.toString(System.currentTimeMillis()));
				timesheet.save();
			} else {
				// Any failure in saving or writing the PDF arrives here as what = 0.
				Toast.makeText(TimesheetActivity.this, getString(R.string.failToDatabase), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Runs saveTimesheet and then generatePDF on the worker thread, so the PDF is built from the
	 * record just saved, and posts exactly one Message to mHandler.
	 */
	private class LoadThread implements Runnable {
		public void run() {
			// what = 1 means the save and the PDF step both returned normally. generatePDF rethrows
			// its DocumentException and IOException, so those yield 0.
			Message msg = new Message();
			try {
				saveTimesheet();
				generatePDF();
				msg.what = 1;
			} catch (Exception e) {
				msg.what = 0;
			}
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * The body is the fixed timesheet_email_body string; nothing from the form is added to it.
	 */
	private String getEmailBody() {
		StringBuffer body = new StringBuffer();

		body.append(getResources().getString(R.string.timesheet_email_body));

		return body.toString();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		// On RESULT_OK the record takes the same file name that was passed to the signature
		// screen, and the view loads that file from the files path. The name is stored only on the
		// next saveTimesheet. Other request codes and cancelled results change nothing here before
		// the super call.
		String path = CommonUtil.getFilesPath(TimesheetActivity.this);
	    if(requestCode == SIGNATURE1 && resultCode == Activity.RESULT_OK){
	    	timesheet.setSignature("timesheet_" + timesheet.getId() + ".jpg");
	    	String filename =  path + timesheet.getSignature();
			File f = new File(filename);
			try (InputStream in = f.toURL().openStream()) {
				signatureView.setImageBitmap(BitmapFactory.decodeStream(in));
			} catch (Exception e) {
				Log.d("getBitmap", e.getMessage());
			}
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	private void showDateDialog(final EditText editText) {
		// The picker always opens on today's date, not on the date already in the field.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog datePickerDialog = new DatePickerDialog( this, new DatePickerDialog.OnDateSetListener() {
		    @Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
		   		// Falls back to "en" when no language is stored, so Utils.formatDate gets a
		   		// non-empty code.
		   		String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		    	if (language == null || language.length() < 1) language = "en";
		    	
		    	
		    	String shortMonth = Utils.months[month];
				shortMonth = shortMonth.substring(0, shortMonth.length()-1);
		    	
				// Starts from the current moment and replaces only the year, month and day, so the
				// stored value keeps the time of day at which the date was picked. DatePicker
				// months are zero-based, as Calendar.MONTH expects.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.DAY_OF_MONTH, day);
				Date date = cal.getTime();
				
		    	editText.setText(Utils.formatDate(language, date));
		    	// Routes the value by the field that opened the dialog; any field other than the
		    	// two period fields writes mDate.
		    	if (editText.equals(etPeriodStart)) {
		    		mPeriodStart = Long.toString(date.getTime());
		    	} else if (editText.equals(etPeriodEnd)) {
		    		mPeriodEnd = Long.toString(date.getTime());
		    	} else {
		    		mDate = Long.toString(date.getTime());
		    	}
		    }
		}, year, month, day);

		datePickerDialog.show();
	}

	private void setSignsSize() {
		// Sizes the signature box to the screen width less 16 px at a 3:1 ratio, placed below
		// signatureTop. On a screen 1080 px wide that is 1064 by 354, since 1064/3 rounds down to
		// 354.
		int width = getResources().getDisplayMetrics().widthPixels - 16;
		int height = width/3;
		RelativeLayout.LayoutParams signParams = new RelativeLayout.LayoutParams(width, height);
		signParams.addRule(RelativeLayout.BELOW, R.id.signatureTop);
		signatureView.setLayoutParams(signParams);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		}
		// Recomputes the signature box for the new screen width. This runs only when Android hands
		// the change to this activity instead of recreating it.
		setSignsSize();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // The hardware back key saves the form on its first press but not on key repeats; both
	    // paths then pass the key to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	saveTimesheet();
	        return super.onKeyDown(keyCode, event);
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Copies the visible text fields and the three date strings into the record and saves it. It
	 * is called when leaving, before the signature screen and at the start of LoadThread.
	 */
	private void saveTimesheet() {
		timesheet.setName(etName.getText().toString());
		timesheet.setCompany(etCompany.getText().toString());
		timesheet.setEmployeeNo(etEmployee.getText().toString());
		timesheet.setDepartment(etDepartment.getText().toString());
		timesheet.setPeriodStart(mPeriodStart);
		timesheet.setPeriodEnd(mPeriodEnd);
		timesheet.setDate(mDate);
		timesheet.save();
	}
	
	/**
	 * Builds a landscape A4 PDF at getFileName() in four parts: a title and logo header, a details
	 * table, a summary of minutes per type of work with totals, and, on a new page, the entries
	 * table followed by the date, the signature and a closing text. Any exception propagates, and
	 * LoadThread turns it into a failure message.
	 */
	private void generatePDF() throws Exception {
		String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		// SparseIntArray.get returns 0 for a missing key, so each type's sum starts from zero
		// without a check. Two entries of type 2 with 450 and 120 normal minutes leave key 2 at
		// 570 and add 570 to normalWorkTotalMinutes.
		SparseIntArray normalWorkMinutesByType = new SparseIntArray();
		SparseIntArray overtime50MinutesByType = new SparseIntArray();
		SparseIntArray overtime100MinutesByType = new SparseIntArray();
		
		int normalWorkTotalMinutes = 0;
		int overtime50TotalMinutes = 0;
		int overtime100TotalMinutes = 0;
		
		for (TimesheetItem entry: getEntries()) {
			int normalWorkMinutes = entry.getNormalWorkingMinutes() + entry.getNormalWorkingHours()*60;
			normalWorkMinutesByType.put(entry.getTypeOfWork(), normalWorkMinutesByType.get(entry.getTypeOfWork()) + normalWorkMinutes);
			int overtime50Minutes = entry.getOvertime50lWorkingMinutes() + entry.getOvertime50WorkingHours()*60;
			overtime50MinutesByType.put(entry.getTypeOfWork(), overtime50MinutesByType.get(entry.getTypeOfWork()) + overtime50Minutes);
			overtime50TotalMinutes = overtime50TotalMinutes + overtime50Minutes;
			int overtime100Minutes = entry.getOvertime100WorkingMinutes() + entry.getOvertime100WorkingHours()*60;
			overtime100MinutesByType.put(entry.getTypeOfWork(), overtime100MinutesByType.get(entry.getTypeOfWork()) + overtime100Minutes);
			overtime100TotalMinutes = overtime100TotalMinutes + overtime100Minutes;
			normalWorkTotalMinutes = normalWorkTotalMinutes + normalWorkMinutes;
		}
		
		// PageSize.A4.rotate() gives a landscape page 842 points wide, so the cellWidth below is
		// 842 - 54 = 788 points for every table.
		Document document = new Document(PageSize.A4.rotate());
		try {

			PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(getFileName()));

			Watermark event = new Watermark();
			// The page event is attached before document.open(), so it sees the first page as
			// well.
			writer.setPageEvent(event);
			pageNumberForPDF = 1;

			document.open();
			
			float cellWidth = document.getPageSize().getWidth() - 54;
			
			// Relative widths of 25:7 give the title 25/32, about 78% of the header row, and give
			// the logo the rest; the logo is scaled to fit because its cell is built with fit set
			// to true.
			float[] headwidths = {25f, 7f};
			PdfPTable headerTable = new PdfPTable(headwidths);
			headerTable.setTotalWidth(cellWidth);
			headerTable.setLockedWidth(true);

			// The title and the logo share a single header row; getImageStream supplies the
			// logo300 drawable as bytes for iText.
			Phrase companyPhrase = new Phrase(getResources().getString(R.string.timesheet_list_title), boldFont22);
			PdfPCell companyCell = new PdfPCell(companyPhrase);
			companyCell.setBorder(PdfPCell.NO_BORDER);
			companyCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			
			headerTable.addCell(companyCell);

			Image logoImage = Image.getInstance(getImageStream(getResources(), R.drawable.logo300).toByteArray());
			PdfPCell logoCell = new PdfPCell(logoImage, true);
			logoCell.setPadding(CELL_PADDING_WIDTH);
			logoCell.setBorder(PdfPCell.NO_BORDER);
			headerTable.addCell(logoCell);
			
			document.add(headerTable);
			
			// Four columns: name, company, employee and department fill the first row, then period
			// start and period end each span two columns of the second. Long.parseLong on a null
			// period string throws and ends the export.
			PdfPTable detailsTable = new PdfPTable(4);
			detailsTable.setTotalWidth(cellWidth);
			detailsTable.setLockedWidth(true);

			// first row
			Phrase pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_details_name) + " : ", boldFont10));
			pdfPhrase.add(new Chunk(timesheet.getName(), font10));
			PdfPCell pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_PADDING_WIDTH);
			detailsTable.addCell(pdfCell);
			
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_details_company) + " : ", boldFont10));
			pdfPhrase.add(new Chunk(timesheet.getCompany(), font10));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_PADDING_WIDTH);
			detailsTable.addCell(pdfCell);
			
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_details_employee) + " : ", boldFont10));
			pdfPhrase.add(new Chunk(timesheet.getEmployeeNo(), font10));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_PADDING_WIDTH);
			detailsTable.addCell(pdfCell);
			
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_details_department) + " : ", boldFont10));
			pdfPhrase.add(new Chunk(timesheet.getDepartment(), font10));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_PADDING_WIDTH);
			detailsTable.addCell(pdfCell);
			
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_details_periodstart) + " : ", boldFont10));
			pdfPhrase.add(new Chunk(Utils.formatDate(language, new Date(Long.parseLong(timesheet.getPeriodStart()))), font10));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_PADDING_WIDTH);
			pdfCell.setColspan(2);
			detailsTable.addCell(pdfCell);
			
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_details_periodend) + " : ", boldFont10));
			pdfPhrase.add(new Chunk(Utils.formatDate(language, new Date(Long.parseLong(timesheet.getPeriodEnd()))), font10));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_PADDING_WIDTH);
			pdfCell.setColspan(2);
			detailsTable.addCell(pdfCell);
			
			document.add(detailsTable);
			
			// timesheet summary //
			// title
			document.add(new Paragraph(new Chunk("\n\n\n", boldFont12)));
			// The three blank lines above separate the details table from this summary heading.
			document.add(new Paragraph(new Chunk(getString(R.string.timesheet_pdf_summary_header) + " : ", boldFont12)));
			document.add(new Paragraph(new Chunk("\n", boldFont12)));
			
			// The header row puts typeOfWorks[0] over the row-label column, the other labels over
			// the per-type columns and the total last. Each data row holds its label, types 1 to
			// length-1 and its total, so both rows have typeOfWorks.length + 1 cells and fill the
			// 10 columns when the array has nine labels. Minutes of type 0 get no column of their
			// own but count in the totals.
			PdfPTable summaryTable = new PdfPTable(10);
			summaryTable.setTotalWidth(cellWidth);
			summaryTable.setLockedWidth(true);
			
			for (String type: typeOfWorks) {
				pdfPhrase = new Phrase();
				pdfPhrase.add(new Chunk(type, boldFont9));
				pdfCell = new PdfPCell(pdfPhrase);
				pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
				pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				summaryTable.addCell(pdfCell);
			}
			
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_pdf_total), boldFont10));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			summaryTable.addCell(pdfCell);

			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_entry_normalworkinghours), boldFont9));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			summaryTable.addCell(pdfCell);
			
			// Starts at 1 because the first column of this row holds the row label.
			for (int i=1; i<typeOfWorks.length; i++) {
				pdfPhrase = new Phrase();
				pdfPhrase.add(new Chunk(Utils.getHoursAndMinutesString(normalWorkMinutesByType.get(i)), font10));
				pdfCell = new PdfPCell(pdfPhrase);
				pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
				pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				summaryTable.addCell(pdfCell);
			}
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(Utils.getHoursAndMinutesString(normalWorkTotalMinutes), boldFont10));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			summaryTable.addCell(pdfCell);
			
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_entry_overtime50), boldFont9));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			summaryTable.addCell(pdfCell);
			
			for (int i=1; i<typeOfWorks.length; i++) {
				pdfPhrase = new Phrase();
				pdfPhrase.add(new Chunk(Utils.getHoursAndMinutesString(overtime50MinutesByType.get(i)), font10));
				pdfCell = new PdfPCell(pdfPhrase);
				pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
				pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				summaryTable.addCell(pdfCell);
			}
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(Utils.getHoursAndMinutesString(overtime50TotalMinutes), boldFont10));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			summaryTable.addCell(pdfCell);
			
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_entry_overtime100), boldFont9));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			summaryTable.addCell(pdfCell);
			
			for (int i=1; i<typeOfWorks.length; i++) {
				pdfPhrase = new Phrase();
				pdfPhrase.add(new Chunk(Utils.getHoursAndMinutesString(overtime100MinutesByType.get(i)), font10));
				pdfCell = new PdfPCell(pdfPhrase);
				pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
				pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				summaryTable.addCell(pdfCell);
			}
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(Utils.getHoursAndMinutesString(overtime100TotalMinutes), boldFont10));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			summaryTable.addCell(pdfCell);
			
			document.add(summaryTable);
			// The entries list always starts on a new page.
			document.newPage();
			
			// entries list //
			document.add(new Paragraph(new Chunk("\n", boldFont12)));
			document.add(new Paragraph(new Chunk(getString(R.string.timesheet_pdf_entries_header) + " : ", boldFont12)));
			document.add(new Paragraph(new Chunk("\n", boldFont12)));
			
			// Sixteen columns: the header spans 2 + 1 + 1 + 2 + 4 + 2 + 2 + 2 = 16. Each entry
			// fills the same spans, then adds a second row made of a borderless 2-column blank and
			// a 14-column other-details cell.
			PdfPTable entriesTable = new PdfPTable(16);
			entriesTable.setTotalWidth(cellWidth);
			entriesTable.setLockedWidth(true);
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_entry_date), boldFont9));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			pdfCell.setColspan(2);
			entriesTable.addCell(pdfCell);
			
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_entry_startingtime), boldFont9));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			pdfCell.setColspan(1);
			entriesTable.addCell(pdfCell);
			
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_entry_endingtime), boldFont9));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			pdfCell.setColspan(1);
			entriesTable.addCell(pdfCell);

			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_pdf_work_header) + ": " + getString(R.string.timesheet_pdf_work_type_subheader), boldFont9));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			pdfCell.setColspan(2);
			entriesTable.addCell(pdfCell);
			
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_pdf_work_header) + ": " + getString(R.string.timesheet_pdf_work_details_subheader), boldFont9));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			pdfCell.setColspan(4);
			entriesTable.addCell(pdfCell);

			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_entry_normalworkinghours), boldFont9));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			pdfCell.setColspan(2);
			entriesTable.addCell(pdfCell);
			
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_entry_overtime50), boldFont9));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			pdfCell.setColspan(2);
			entriesTable.addCell(pdfCell);
			
			pdfPhrase = new Phrase();
			pdfPhrase.add(new Chunk(getString(R.string.timesheet_entry_overtime100), boldFont9));
			pdfCell = new PdfPCell(pdfPhrase);
			pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
			pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			pdfCell.setColspan(2);
			entriesTable.addCell(pdfCell);

			// Calls getEntries() again, so rows appear in the same date order as the list on
			// screen.
			for (TimesheetItem entry: getEntries()) {
				pdfPhrase = new Phrase();
				pdfPhrase.add(new Chunk(Utils.formatDate(language, new Date(Long.parseLong(entry.getDate()))), font10));
				pdfCell = new PdfPCell(pdfPhrase);
				pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
				pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				pdfCell.setColspan(2);
				entriesTable.addCell(pdfCell);
				
				pdfPhrase = new Phrase();
				pdfPhrase.add(new Chunk(entry.getStartingTimeString(), font10));
				pdfCell = new PdfPCell(pdfPhrase);
				pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
				pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				pdfCell.setColspan(1);
				entriesTable.addCell(pdfCell);
				
				pdfPhrase = new Phrase();
				pdfPhrase.add(new Chunk(entry.getEndingTimeString(), font10));
				pdfCell = new PdfPCell(pdfPhrase);
				pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
				pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				pdfCell.setColspan(1);
				entriesTable.addCell(pdfCell);

				pdfPhrase = new Phrase();
				pdfPhrase.add(new Chunk(typeOfWorks[entry.getTypeOfWork()], font10));
				pdfCell = new PdfPCell(pdfPhrase);
				pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
				pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				pdfCell.setColspan(2);
				entriesTable.addCell(pdfCell);
				
				pdfPhrase = new Phrase();
				// Fills the work-details cell; for any type other than 2 the phrase stays empty
				// and the cell is blank.
				getEntryDescription(pdfPhrase, entry);
				pdfCell = new PdfPCell(pdfPhrase);
				pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
				pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				pdfCell.setColspan(4);
				entriesTable.addCell(pdfCell);
				
				pdfPhrase = new Phrase();
				pdfPhrase.add(new Chunk(entry.getNormalHoursRecap(), font10));
				pdfCell = new PdfPCell(pdfPhrase);
				pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
				pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				pdfCell.setColspan(2);
				entriesTable.addCell(pdfCell);
				
				pdfPhrase = new Phrase();
				pdfPhrase.add(new Chunk(entry.getOvertime50HoursRecap(), font10));
				pdfCell = new PdfPCell(pdfPhrase);
				pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
				pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				pdfCell.setColspan(2);
				entriesTable.addCell(pdfCell);
				
				pdfPhrase = new Phrase();
				pdfPhrase.add(new Chunk(entry.getOvertime100HoursRecap(), font10));
				pdfCell = new PdfPCell(pdfPhrase);
				pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
				pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				pdfCell.setColspan(2);
				entriesTable.addCell(pdfCell);
				
				// A borderless spacer under the date column, so the details line starts beneath
				// the time columns.
				pdfPhrase = new Phrase();
				pdfPhrase.add(new Chunk("", font10));
				pdfCell = new PdfPCell(pdfPhrase);
				pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
				pdfCell.setColspan(2);
				pdfCell.setBorder(PdfPCell.NO_BORDER);
				entriesTable.addCell(pdfCell);
				
				pdfPhrase = new Phrase();
				pdfPhrase.add(new Chunk(getString(R.string.timesheet_entry_otherdetails) + ":  ", boldFont9));
				pdfPhrase.add(new Chunk(entry.getOtherDetails(), font10));
				pdfCell = new PdfPCell(pdfPhrase);
				pdfCell.setPadding(CELL_SMALL_PADDING_WIDTH);
				pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				pdfCell.setColspan(14);
				entriesTable.addCell(pdfCell);
			}
			
			document.add(entriesTable);
			
			document.add(new Paragraph("  "));
	
			// A two-column block at 12:5. The right column holds the signing date in its first row
			// and the signature in its second; the left cells are blank spacers.
			float[] cfpwidths = {12f, 5f};
			PdfPTable confirmPhraseTable = new PdfPTable(cfpwidths);
			confirmPhraseTable.setTotalWidth(cellWidth);
			confirmPhraseTable.setLockedWidth(true);
			
			// first row
			Phrase cfpPhrase = new Phrase();
			cfpPhrase.add(new Chunk("", font10));
			PdfPCell cfpCell = new PdfPCell(cfpPhrase);
			cfpCell.setPadding(CELL_PADDING_WIDTH);
			cfpCell.setBorder(PdfPCell.NO_BORDER);
			confirmPhraseTable.addCell(cfpCell);
	
			cfpPhrase = new Phrase();
			// timesheet.getDate() must hold a millisecond string here; it comes from mDate through
			// the saveTimesheet call at the start of LoadThread.
			cfpPhrase.add(new Chunk(Utils.formatDate(language, new Date(Long.parseLong(timesheet.getDate()))), font10));
			cfpCell = new PdfPCell(cfpPhrase);
			cfpCell.setPadding(CELL_PADDING_WIDTH);
			cfpCell.setBorder(PdfPCell.NO_BORDER);
			cfpCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
			confirmPhraseTable.addCell(cfpCell);
			
			// second row
			cfpPhrase = new Phrase();
			cfpPhrase.add(new Chunk("", font10));
			cfpCell = new PdfPCell(cfpPhrase);
			cfpCell.setPadding(CELL_PADDING_WIDTH);
			cfpCell.setBorder(PdfPCell.NO_BORDER);
			confirmPhraseTable.addCell(cfpCell);
			
			// The signature comes from the image on screen, not from its file, and is re-encoded
			// as PNG. If the view holds no drawable, this call throws and the send fails with what
			// = 0.
			Bitmap bitmap = ((BitmapDrawable)signatureView.getDrawable()).getBitmap();
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		    Image signature = Image.getInstance(stream.toByteArray());

			PdfPCell signCell = new PdfPCell(signature, true);
			signCell.setPadding(CELL_PADDING_WIDTH);
			signCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
			// The negative bottom padding and the bottom-only border draw a line close under the
			// signature image.
			signCell.setPaddingBottom(-7);
			signCell.setBorder(PdfPCell.BOTTOM);
			confirmPhraseTable.addCell(signCell);

			document.add(confirmPhraseTable);

			document.add(new Paragraph("  "));
			document.add(new Paragraph("  "));
			document.add(new Paragraph(getResources().getString(R.string.timesheet_pdf_bottom), font10));
		} catch (DocumentException e) {
			Log.d("PDF", e.getMessage());
			// Logged, then rethrown so the failure still reaches LoadThread.
			throw e;
		} catch (IOException e) {
			Log.d("PDF", e.getMessage());
			throw e;
		} finally {
			// The document is closed after a DocumentException or IOException too, so the file
			// stream ends either way.
			document.close();
		}
	}
	
	/**
	 * Builds "<files path>/HSEQ Report/<getName()>.pdf" and creates the folder on first use.
	 * generatePDF and mHandler each call this, and they get the same path as long as the name and
	 * period fields keep the same text between the two calls.
	 */
	private String getFileName() {
		String path = CommonUtil.getFilesPath(TimesheetActivity.this) + "/HSEQ Report/";
		File dir = new File(path);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		return path + getName() + ".pdf";
	}
	
	/**
	 * Joins "Timesheet", the name field and the two period fields as displayed, separated by
	 * spaces, and passes the result through CommonUtil.filenameFilter; the same string is also
	 * used as the email subject.
	 */
	private String getName() {
		StringBuilder name = new StringBuilder();
		name.append("Timesheet ")
			.append(etName.getText().toString()).append(" ")
			.append(etPeriodStart.getText().toString()).append(" ")
			.append(etPeriodEnd.getText().toString());
		return CommonUtil.filenameFilter(name.toString());
	}
	

	
	/**
	 * Appends one entry's work details to the given phrase, and only type 2 gets any text.
	 * Customer and project are always added for it; the invoiced flag, material costs, driving and
	 * comments only when getShouldBeInvoiced is non-zero. Concatenating with "" turns each value
	 * into text, so a null value prints as "null".
	 */
	private void getEntryDescription(Phrase phrase, TimesheetItem entry) {
		if (entry.getTypeOfWork() == 2) {
			phrase.add(new Chunk(getString(R.string.timesheet_entry_customer) + ": ", boldFont9));
			phrase.add(new Chunk(entry.getCustomer(), font10));
			phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_project) + ": ", boldFont9));
			phrase.add(new Chunk(entry.getProject(), font10));
			if (entry.getShouldBeInvoiced() != 0) {
				phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_invoiced) + ": ", boldFont9));
				phrase.add(new Chunk(getString(R.string.Yes), font10));
				phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_materialcosts) + ": ", boldFont9));
				phrase.add(new Chunk(entry.getMaterialCosts() + "", font10));
				phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_driving) + ": ", boldFont9));
				phrase.add(new Chunk(entry.getDriving() + "", font10));
				phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_comments) + ": ", boldFont9));
				phrase.add(new Chunk(entry.getComments() + "", font10));
			}
		}
		
	}
	
}
