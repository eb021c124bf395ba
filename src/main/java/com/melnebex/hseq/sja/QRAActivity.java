/*
 * Edits one SJA record flagged as a QRA. The record is either passed in under the "sja" extra or
 * created fresh with defaults from settings. The form fields, two signature images and a
 * drag-sortable list of its Risk rows are kept in step with that record. saveSJA copies the form
 * into the record and is called before any child activity that needs the record's id, on back, and
 * at the start of each send thread. Sending checks the form and then runs LoadThread (save,
 * optional PDF, optional upload) or LoadOfflineThread (save, optional PDF) off the UI thread.
 * mHandler then records the upload state and either emails the PDF or closes the screen.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.RiskDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

public class QRAActivity extends BaseReportActivity {

	/**
	 * Typed as AlertDialog so it can hold either the ProgressDialog from loadProgress or the
	 * dialog built by CommonUtil.loadProgressDialog. mHandler dismisses whichever one was shown.
	 */
	private AlertDialog mProgressDialog;
	private ScrollView mainSection;
	/**
	 * Request codes for the large-text editors opened through setupLargeTextField. They differ
	 * from SIGNATURE1/2 (1, 2) and ADD_OR_UPDATE_SUBTASKLIST (3), so onActivityResult can tell
	 * every result apart.
	 */
	private final int GET_LARGETEXT1 = 11;
	private final int GET_LARGETEXT2 = 12;
	private final int GET_LARGETEXT_COMMENTS = 13;

	/**
	 * True while mainSection is shown. The push button flips it after swapping its own background
	 * and position.
	 */
	private boolean isOpen = true;
	/**
	 * List edit mode. MAdapter reads it to show remove buttons and drag handles and to ignore row
	 * taps. The delete confirmation re-checks it when the user confirms.
	 */
	private boolean isEdit = false;

	private EditText editTextDate;
	private EditText editTextParti;
	private EditText editTextName;

	private RadioButton radioButtonYes;
	private RadioButton radioButtonNo;

	private ImageButton removeSign1;
	private ImageButton removeSign2;

	private ImageButton addSign1;
	private ImageButton addSign2;

	private ASImageButton addSubTaskButton;
	private Button sendButton;
	private Button editButton;

	private DragSortListView dslv;
	private RiskDragSortCursorAdapter adapter;
	/**
	 * Holds the same Risk rows, in the same order, as the adapter's cursor, so one position
	 * indexes both. It stays null until updateRiskList runs for a report that has a saved id.
	 */
	private List<Risk> riskList;

	private EditText editTextProjectName;
	private EditText etComments;
	private EditText editTextConclusion;
	private RadioGroup radioGroup;
	private ImageView fv1;
	private ImageView fv2;
	/**
	 * Forces saveSJA to store a new report whose text fields are all still empty. Any tap on a
	 * field or a signature action sets it, and each save that goes through clears it.
	 */
	private boolean needSave = false;
	private Button pushButton;
	public static final int SIGNATURE1 = 1;
	public static final int SIGNATURE2 = 2;

	public static final int ADD_OR_UPDATE_SUBTASKLIST = 3;
	/**
	 * The record being edited. Field values reach it only through saveSJA, apart from isTotal and
	 * the signature names, which are set directly.
	 */
	private SJA sja;

	/**
	 * Fonts for generaterPDF, all derived from Times Roman. The sizes are in PDF points.
	 */
	private static final Font baseFont = FontFactory.getFont(
			FontFactory.TIMES_ROMAN, 12, Font.NORMAL);
	private static final Font baseBoldFont = new Font(baseFont.getFamily(),
			baseFont.getSize(), Font.BOLD);
	static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22,
			baseBoldFont.getStyle());
	static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16,
			baseBoldFont.getStyle());
	static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12,
			baseBoldFont.getStyle());
	static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10,
			baseBoldFont.getStyle());
	static final Font font10 = new Font(baseFont.getFamily(), 10,
			baseFont.getStyle());
	static final Font font8 = new Font(baseFont.getFamily(), 8,
			baseFont.getStyle());
	static final Font font5 = new Font(baseFont.getFamily(), 5,
			baseFont.getStyle());

	/**
	 * Padding, in points, applied to most PDF table cells.
	 */
	private static int CELL_PADDING_WIDTH = 9;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.qra_activity);

		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().get("sja") != null) {
				sja = (SJA) getIntent().getExtras().get("sja");
				sja.setTransient(false);
			}
		}

		mainSection = (ScrollView) findViewById(R.id.scroll);

		Button backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSJA();
				finish();
			}
		});
		// Collapsing hides the form and pins the button below R.id.Top; expanding shows the form
		// and centres the button vertically. A fresh LayoutParams is built on each tap, so rules
		// from the previous state do not carry over.
		pushButton = (Button) findViewById(R.id.buttonPush);
		pushButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				if (isOpen) {
					((Button) v).setBackgroundResource(R.drawable.push_down);
					mainSection.setVisibility(View.GONE);
					params.addRule(RelativeLayout.BELOW, R.id.Top);
					pushButton.setLayoutParams(params);
				} else {
					((Button) v).setBackgroundResource(R.drawable.push_up);
					mainSection.setVisibility(View.VISIBLE);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					pushButton.setLayoutParams(params);
				}
				isOpen = !isOpen;
			}
		});

		// The report is saved first so that sja has an id to pass as "pid". needSave forces that
		// save even when nothing has been typed. "sort" is the next 1-based position: with 3 risks
		// listed the new one gets 4.
		addSubTaskButton = (ASImageButton) findViewById(R.id.buttonAddSubTask);
		addSubTaskButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				needSave = true;
				saveSJA();
				Intent intent = new Intent(QRAActivity.this,
						QRASubTaskActivity.class);
				intent.putExtra("pid", sja.getId());
				intent.putExtra("sort",
						riskList != null ? 1 + riskList.size() : 1);
				intent.putExtra("date", editTextDate.getText().toString());
				intent.putExtra("processReference", editTextProjectName
						.getText().toString());
				startActivityForResult(intent, ADD_OR_UPDATE_SUBTASKLIST);
			}
		});

		// The label shows the state being entered: leaving edit mode shows Edit, entering it shows
		// Done. The adapter refresh redraws rows so they read the new isEdit value.
		editButton = (Button)findViewById(R.id.buttonEdit);
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEdit) {
					editButton.setText(R.string.Edit);
				}else {
					editButton.setText(R.string.Done);
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				isEdit = !isEdit;
			}
		});

		editTextDate = (EditText) findViewById(R.id.editTextDate);
		editTextName = (EditText) findViewById(R.id.editTextNameOfPerson);
		editTextParti = (EditText) findViewById(R.id.editTextPartiSJA);
		editTextProjectName = (EditText) findViewById(R.id.editTextProjectName);
		etComments = (EditText) findViewById(R.id.etComments);
		editTextConclusion = (EditText) findViewById(R.id.editTextConclusion);

		// TYPE_NULL stops the soft keyboard, so the date can only be set through the picker that
		// the click opens.
		editTextDate.setInputType(InputType.TYPE_NULL);
		editTextDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(editTextDate);
				needSave = true;
			}
		});

		// Only taps mark the report dirty. Text typed into these fields is still saved, because
		// saveSJA reads every field, but typing alone does not set needSave.
		editTextName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				needSave = true;
			}
		});

		// Each of these fields opens a full-screen editor under its own request code. The edited
		// text comes back as the "value" extra in onActivityResult.
		setupLargeTextField(editTextParti, getString(R.string.QRA_partecipants),
				GET_LARGETEXT1);

		setupLargeTextField(etComments, getString(R.string.QRA_comments),
				GET_LARGETEXT_COMMENTS);

		setupLargeTextField(editTextConclusion,
				getString(R.string.QRA_conclusion), GET_LARGETEXT2);

		editTextProjectName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});

		// isTotal is 1 for yes and 2 for no. It stays 0 until a choice is made, and sentEmail
		// refuses to send while it is 0 or below.
		radioGroup = (RadioGroup) findViewById(R.id.RadioGroupIsTotal);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						needSave = true;
						switch (checkedId) {
							case R.id.YesRadioButton:
								sja.setIsTotal(1);
								break;
							case R.id.NoRadioButton:
								sja.setIsTotal(2);
								break;
							default:
								break;
						}
					}
				});

		radioButtonYes = (RadioButton) findViewById(R.id.YesRadioButton);

		radioButtonNo = (RadioButton) findViewById(R.id.NoRadioButton);

		// Drawing caches are enabled on both signature views. generaterPDF later takes their
		// bitmaps from the views' drawables.
		fv1 = (ImageView) findViewById(R.id.signature1);
		fv1.setDrawingCacheEnabled(true);
		fv2 = (ImageView) findViewById(R.id.signature2);
		fv2.setDrawingCacheEnabled(true);

		setSignsSize();

		removeSign1 = (ImageButton) findViewById(R.id.buttonClear1);
		removeSign2 = (ImageButton) findViewById(R.id.buttonClear2);

		addSign1 = (ImageButton) findViewById(R.id.buttonAdd1);
		addSign2 = (ImageButton) findViewById(R.id.buttonAdd2);

		// Clearing drops the shown bitmap and the stored file name. Nothing in this activity
		// deletes the image file itself.
		removeSign1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				needSave = true;
				fv1.setImageBitmap(null);
				sja.setSignature1(null);
			}
		});
		removeSign2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				needSave = true;
				fv2.setImageBitmap(null);
				sja.setSignature2(null);
			}
		});

		// The report is saved first so that its id exists. The SignActivity file name is "sja1"
		// plus the id plus ".jpg", so id 7 gives "sja17.jpg". onActivityResult rebuilds the same
		// name to load the result.
		addSign1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				needSave = true;
				saveSJA();

				Intent intent = new Intent(QRAActivity.this,
						SignActivity.class);
				intent.putExtra("signatureName", "sja1" + sja.getId() + ".jpg");
				startActivityForResult(intent, SIGNATURE1);
			}
		});

		addSign2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				needSave = true;
				saveSJA();

				Intent intent = new Intent(QRAActivity.this,
						SignActivity.class);
				intent.putExtra("signatureName", "sja2" + sja.getId() + ".jpg");
				startActivityForResult(intent, SIGNATURE2);
			}
		});

		hideKeyboard();

		// A new report is flagged as a QRA, named from SETTING1 and SETTING2 joined by a space,
		// and dated today as dd.MM.yyyy. An existing report is copied into the form instead.
		boolean isNewReport = true;
		if (sja == null) {
			sja = new SJA();
			sja.setQRA();
		} else {
			isNewReport = false;
		}

		if (isNewReport) {
			String setting1 = sph.getValue(SharedPreferencesHelper.SETTING1);
			String setting2 = sph.getValue(SharedPreferencesHelper.SETTING2);
			sja.setName(setting1 + " " + setting2);
			editTextName.setText(sja.getName());

			sph.getValue(SharedPreferencesHelper.LANGUAGE);

			String dateFormat = "dd.MM.yyyy";
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			editTextDate.setText(sdf.format(new Date()));
		} else {
			editTextDate.setText(sja.getDate());
			editTextName.setText(sja.getName());
			editTextParti.setText(sja.getParti());
			editTextProjectName.setText(sja.getProjectName());
			etComments.setText(sja.getMainTask());
			editTextConclusion.setText(sja.getConclusion());

			// Checking a button here also fires the group listener. That sets needSave and
			// rewrites the same isTotal value. A value other than 1 or 2 leaves both buttons
			// unchecked.
			if (sja.getIsTotal() == 1) {
				radioButtonYes.setChecked(true);
				radioButtonNo.setChecked(false);
			} else if (sja.getIsTotal() == 2) {
				radioButtonYes.setChecked(false);
				radioButtonNo.setChecked(true);
			}

			String dstPath = CommonUtil
					.getFilesPath(this);
			String uri;
			File f;

			// Signature files are read from the app files path plus the stored name. A missing or
			// unreadable file is only logged, and the view stays empty.
			if (sja.getSignature1() != null && sja.getSignature1().length() > 0) {
				uri = dstPath + sja.getSignature1();
				f = new File(uri);
				try (InputStream in = f.toURL().openStream()) {
					Bitmap bm = BitmapFactory.decodeStream(in);
					fv1.setImageBitmap(bm);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}

			}

			if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
				uri = dstPath + sja.getSignature2();
				f = new File(uri);
				try (InputStream in = f.toURL().openStream()) {
					Bitmap bm = BitmapFactory.decodeStream(in);
					fv2.setImageBitmap(bm);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
		}

		// Validates and then starts the send flow. The method name is kept as it stands.
		sendButton = (Button) findViewById(R.id.buttonSend);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sentEmail();
			}
		});
	}

	/**
	 * The list is rebuilt on every resume. This is what refreshes it after a risk is edited from a
	 * row tap, which is started without a result code.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateRiskList();
	}

	/**
	 * Reports without a saved id have no stored risks, so the list is left untouched. Otherwise a
	 * new adapter is attached and fed a MatrixCursor built from the risks in their stored sort
	 * order. The cursor carries an "_id" column, which a cursor adapter requires, and row i of the
	 * cursor is riskList element i.
	 */
	private void updateRiskList() {
		if (sja.getId() <= 0)
			return;
		String[] from = new String[] {"subtask", "desc", "whichActions",
				"riskValue", "newRiskValue" };
		int[] to = new int[]{R.id.title, R.id.subtitle, R.id.risk1, R.id.risk2 };
		adapter = new MAdapter(
				this,
				R.layout.list_risk_item_click,
				null,
				from, to, 0);
		dslv = (DragSortListView)findViewById(android.R.id.list);
		dslv.setAdapter(adapter);
		MatrixCursor mx = new MatrixCursor(new String[]{"_id", "subtask", "desc", "whichActions",
				"riskValue", "newRiskValue"});

		riskList = Entity.query(Risk.class).executeOrderBySort(sja.getId());
		for (Risk risk : riskList) {
			mx.newRow().add(risk.getId()).add(risk.getSubtask())
							.add(risk.getDesc()).add(risk.getWhichActions())
							.add(risk.getRiskValue()).add(risk.getNewRiskValue());
		}
		adapter.changeCursor(mx);
	}

	/**
	 * Checks run in this order: the four required text fields, then a total-risk choice plus
	 * signature 1, then at least one risk, then every risk finished. The first failure shows the
	 * same required-field toast and stops. Signature 2 is optional.
	 */
	private void sentEmail() {
		if (Utils.badReportField(editTextDate) ||
				Utils.badReportField(editTextName) ||
				Utils.badReportField(editTextConclusion) ||
				Utils.badReportField(editTextProjectName)) {
			Toast.makeText(this,
					getResources().getString(R.string.empty_message, "*"),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (sja.isTotal <= 0 ||
				sja.getSignature1() == null ||
				sja.getSignature1().equals(""))
		{
			Toast.makeText(this,
					getResources().getString(R.string.empty_message, "*"),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (riskList == null || riskList.size() == 0) {
			Toast.makeText(this,
					getResources().getString(R.string.empty_message, "*"),
					Toast.LENGTH_LONG).show();
			return;
		}

		for (Risk risk : riskList) {
			if (!risk.isFinished()) {
				Toast.makeText(this,
						getResources().getString(R.string.empty_message, "*"),
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		loadProgress();
	}

	/**
	 * With no connection and both SEND_TO_DB and SYNC on, an offline save is offered. With no
	 * connection and SEND_TO_DB on without SYNC, an error is shown and nothing happens. In every
	 * other case, online or with SEND_TO_DB off, the full LoadThread runs behind a progress
	 * dialog.
	 */
	private void loadProgress(){
		if(!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB && AppConfiguration.SYNC){
			offline();
			return;
		}

		if(!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB){
			new AlertDialog.Builder(this)
					.setTitle(R.string.failToDatabase)
					.setMessage(R.string.noInternet)
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();

			return ;
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(AppConfiguration.SEND_TO_DB?R.string.sentingToDatabase:R.string.send));
		mProgressDialog.show();

		new Thread(new LoadThread()).start();
	}

	/**
	 * Only the OK button continues. It saves locally and builds the PDF without uploading.
	 */
	private void offline(){
		new AlertDialog.Builder(this)
				.setTitle(R.string.offline_upload_title)
				.setMessage(getResources().getString(R.string.offline_upload_message))
				.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadOfflineProgress();
					}
				})
				.show();
	}

	private void loadOfflineProgress(){

		mProgressDialog = CommonUtil.loadProgressDialog(this,"");
		mProgressDialog.show();

		new Thread(new LoadOfflineThread()).start();
	}

	/**
	 * Runs on a worker thread. The save comes first so that the PDF and the JSON upload both see
	 * the current form values. Any exception from the three steps turns into what 0; success is
	 * what 1. The result always goes to mHandler, which runs on the UI thread.
	 */
	private class LoadThread implements Runnable {
		public void run() {
			Message msg = new Message();
			try {
				saveSJA();
				if (AppConfiguration.EMAIL_ENABLED)
					generaterPDF();
				if (AppConfiguration.SEND_TO_DB) {
					sendData();
				}
				msg.what = 1;
			} catch (Exception e) {
				msg.what = 0;
			}

			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Same as LoadThread without the upload. Success is reported as what 2 so that the handler can
	 * mark the report as not uploaded.
	 */
	private class LoadOfflineThread implements Runnable{
		public void run(){
			Message msg = new Message();
			try{
				saveSJA();
				if (AppConfiguration.EMAIL_ENABLED)
					generaterPDF();
				msg.what = 2;
			}catch (Exception e){
				msg.what = 0;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Recipients come from SETTING6, split on ";" when present, so "a;b" gives two addresses. The
	 * attachment is the PDF at getFileName(), which must resolve to the same path generaterPDF
	 * wrote, so the project name must not change between the two calls. The activity finishes
	 * right after the chooser opens.
	 */
	private void sendEmail() {
		// need to "send multiple" to get more than one attachment
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources()
				.getString(R.string.subject_custom)
				.replace("«APP NAME»", AppConfiguration.APP_NAME));

		String tos = sph.getValue(SharedPreferencesHelper.SETTING6);
		if (tos != null && tos.length() > 0) {
			if (tos.indexOf(";") > -1) {
				emailIntent.putExtra(Intent.EXTRA_EMAIL, tos.split(";"));
			} else {
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { tos });
			}
		}

		emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody());

		File file = new File(getFileName());
		Log.d("file", file.getAbsolutePath());

		ArrayList<Uri> uris = new ArrayList<Uri>();
		Uri u = FileUtils.getUriForFile(this, file);
		uris.add(u);

		// attachments are optional
		if (uris.size() > 0) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
		}
		startActivity(Intent.createChooser(emailIntent, "Email:"));
		finish();
	}

	/**
	 * Posts the report JSON, then uploads each stored signature as a separate file with the same
	 * parameter list. The new id is the text between the last ':' and the final character of the
	 * response, so a reply of {"id":42} yields 42. When the reply lacks "id", -1 is used in the
	 * upload names. Every exception is wrapped and rethrown, so LoadThread reports failure.
	 */
	private void sendData() throws Exception {
		try {
			HttpsURLConnectionHelper hp = new HttpsURLConnectionHelper();
			String  json = HSEQReportsUtils.getSJAJson(sja, this);
			String r = hp.getPostData(
					"https://www.safety-portal.example/sja/api/index.php?do=add_qra", json);
			Log.d("submit",r);

			int id = -1;
			if(r!=null && r.contains("id")){
				id = Integer.parseInt(r.substring(r.lastIndexOf(":")+1, r.length() - 1));
			}

			// Without any signature there is nothing more to upload, and the send counts as
			// successful.
			if((sja.getSignature1()==null || sja.getSignature1().length()<=0) && (sja.getSignature2()==null || sja.getSignature2().length()<=0)){
				return ;
			}

			List<String[]> paramenters = new ArrayList<String[]>();

			paramenters.add(new String[]{"uid",AppConfiguration.UID});
			paramenters.add(new String[]{"id",id+""});
			paramenters.add(new String[]{"report","sja"});
			paramenters.add(new String[]{"sub_report","sign"});
			String dstPath = CommonUtil.getFilesPath(this);
			// A missing signature file or failed upload is logged and fails the send.
			try{
				if(sja.getSignature1()!=null && sja.getSignature1().length()>0){
					String fileName = "qra_" + id + "_sign1.jpg";
					String uri = dstPath + sja.getSignature1();
					File f = new File(uri);
					byte[] bytes = CommonUtil.inputStream2Byte(new FileInputStream(f));
					String result = new HttpsURLConnectionHelper().uploadFile(bytes,fileName,paramenters,"filename");
					Log.d("submit",result);
				}

				if(sja.getSignature2()!=null && sja.getSignature2().length()>0){
					String fileName = "qra_" + id + "_sign2.jpg";
					String uri = dstPath + sja.getSignature2();
					File f = new File(uri);
					byte[] bytes = CommonUtil.inputStream2Byte(new FileInputStream(f));
					String result = new HttpsURLConnectionHelper().uploadFile(bytes,fileName,paramenters,"filename");
					Log.d("submit",result);
				}
			}catch(Exception e){
				Log.d("upload picture", e.getMessage());
				throw e;
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Returns plain text with one "label : value" line per form field, ending with the website
	 * line and the closing message. Field values come from sja, which saveSJA filled before this
	 * runs, except the date, which is read from the form.
	 */
	private String getEmailBody() {
		// built but not part of the returned body
		StringBuffer header = new StringBuffer();
		header.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		header.append("<HSEQ>\n");

		StringBuffer body = new StringBuffer();
		body.append(getString(R.string.mailHead)).append("\n");
		body.append("\n");
		
		body.append(getString(R.string.QRATitle)).append("\n");
		body.append(getString(R.string.QRA_date)).append(" : ")
				.append(editTextDate.getText().toString()).append("\n");
		body.append(getString(R.string.QRA_name)).append(" : ")
				.append(sja.getName()).append("\n");
		body.append(getString(R.string.QRA_partecipants)).append(" : ")
				.append(sja.getParti()).append("\n");
		body.append(getString(R.string.QRA_process)).append(" : ")
				.append(sja.getProjectName()).append("\n");
		body.append(getString(R.string.QRA_comments)).append(" : ")
				.append(sja.getMainTask()).append("\n");
		// isTotal 2 prints No; any other value prints Yes. Sending already requires a value above
		// 0.
		body.append(getString(R.string.QRA_total_risk_acceptable))
		.append(" : ")
				.append(getString(sja.isTotal == 2 ? R.string.No : R.string.Yes))
				.append("\n");
		body.append(getString(R.string.QRA_conclusion)).append(" : ")
				.append(sja.getConclusion()).append("\n");

		body.append("\n");
		body.append(getString(R.string.website, "&nbsp;<a href=\"www.vendor.example\">"
				+ getString(R.string.company_name) + "</a>&nbsp;")).append("&nbsp;")
				.append(getString(R.string.appname))
				.append("\n");
		body.append("\n");
		body.append(getResources().getString(R.string.bottomMessage));
		return body.toString();
	}

	/**
	 * Created on the UI thread, so handleMessage runs there and may touch views. what 1 marks the
	 * report uploaded (1), saves it, then emails the PDF or shows a success dialog that finishes
	 * on OK. what 2 marks it not uploaded (0), saves, then emails or finishes. what 0 only
	 * dismisses the progress dialog.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();

			if (msg.what == 1) {
				sja.setUpload(1);
				saveSJA();
				if (!AppConfiguration.EMAIL_ENABLED) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							QRAActivity.this);

					builder.setTitle(R.string.successToDatabase)
							.setCancelable(false)
							.setPositiveButton(R.string.OK,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											finish();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					sendEmail();
				}
			}
			else if(msg.what == 2){
				sja.setUpload(0);
				saveSJA();
				if (AppConfiguration.EMAIL_ENABLED) {
					sendEmail();
				}else{
					finish();
				}

			}
		}
	};

	/**
	 * Large-text results replace their field's text; they do not set needSave. A signature result
	 * rebuilds the same file name given to SignActivity, stores it on sja and reloads the bitmap.
	 * That name reaches storage only on the next saveSJA. A subtask result reloads the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String dstPath = CommonUtil.getFilesPath(this);
		if (requestCode == GET_LARGETEXT1
				&& resultCode == RESULT_OK) {
			editTextParti.setText(data.getExtras().get("value").toString());
			return;
		} else if (requestCode == GET_LARGETEXT2
				&& resultCode == RESULT_OK) {
			editTextConclusion.setText(data.getExtras().get("value")
					.toString());
			return;
		}else if (requestCode == GET_LARGETEXT_COMMENTS
				&& resultCode == RESULT_OK) {
			etComments.setText(data.getExtras().get("value")
					.toString());
			return;
		} else if (requestCode == SIGNATURE1 && resultCode == RESULT_OK) {
			sja.setSignature1("sja1" + sja.getId() + ".jpg");

			String uri = dstPath + sja.getSignature1();
			File f = new File(uri);
			try (InputStream in = f.toURL().openStream()) {
				Bitmap bm = BitmapFactory.decodeStream(in);
				fv1.setImageBitmap(bm);
			} catch (Exception e) {
				Log.d("getBitmap", e.getMessage());
			}
		} else if (requestCode == SIGNATURE2 && resultCode == RESULT_OK) {
			sja.setSignature2("sja2" + sja.getId() + ".jpg");

			String uri = dstPath + sja.getSignature2();
			File f = new File(uri);
			try (InputStream in = f.toURL().openStream()) {
				Bitmap bm = BitmapFactory.decodeStream(in);
				fv2.setImageBitmap(bm);
			} catch (Exception e) {
				Log.d("getBitmap", e.getMessage());
			}
		} else if (requestCode == ADD_OR_UPDATE_SUBTASKLIST
				&& resultCode == RESULT_OK) {
			updateRiskList();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The picker always opens on today's date, not on the date already in the field. The chosen
	 * day is formatted by Utils.formatDate for the saved language, which defaults to "no" when
	 * unset.
	 */
	private void showDateDialog(final EditText dateView) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dpd = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						String language = sph
								.getValue(SharedPreferencesHelper.LANGUAGE);
						if (language == null || language.length() < 1)
							language = "no";

						String month = Utils.months[monthOfYear];
						month.substring(0, month.length() - 1);

						// The picked year, month and day are set on a fresh calendar, so its time
						// of day stays the current one; only the date part matters to formatDate.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						Date selectedDate = cal.getTime();

						String dateString = Utils.formatDate(language,
								selectedDate);
						dateView.setText(dateString);
					}
				}, year, month, day);
		dpd.show();
	}

	/**
	 * Each signature view takes the screen width minus 16 px and a third of that as its height. A
	 * 1080 px screen gives 1064 x 354, because integer division drops the remainder. Each view
	 * gets its own params so each one sits below its own clear button.
	 */
	private void setSignsSize() {
		int width = getResources().getDisplayMetrics().widthPixels - 16;
		int height = width / 3;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);
		params.addRule(RelativeLayout.BELOW, R.id.buttonClear1);
		fv1.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.BELOW, R.id.buttonClear2);
		fv2.setLayoutParams(params);
	}

	/**
	 * Re-sizes the signature views after rotation, because the screen width they depend on has
	 * changed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		}

		setSignsSize();
	}

	/**
	 * The first back press saves before the default handling closes the activity. Repeated key
	 * events skip the save.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			saveSJA();
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns -2 when the save is skipped, otherwise the result of sja.save(). The emptiness check
	 * leaves out the name and date because new reports arrive with both already filled. This runs
	 * on worker threads too, from LoadThread and LoadOfflineThread.
	 */
	private int saveSJA() {

		// nothing entered for a new report: skip saving
		if (editTextParti.getText().toString().length() == 0
				&& editTextProjectName.getText().toString().length() == 0
				&& etComments.getText().toString().length() == 0
				&& editTextConclusion.getText().toString().length() == 0)
			if (sja.getId() == 0 && !needSave)
				return -2;

		needSave = false;
		sja.setDate(editTextDate.getText().toString());
		sja.setName(editTextName.getText().toString());
		sja.setParti(editTextParti.getText().toString());
		sja.setProjectName(editTextProjectName.getText().toString());
		sja.setMainTask(etComments.getText().toString());
		sja.setConclusion(editTextConclusion.getText().toString());
		// The complete flag is recomputed from the record on every save rather than tracked in the
		// form.
		sja.setComplete(sja.isCompleted() ? 1 : 0);

		return sja.save();
	}

	/**
	 * Writes the PDF to getFileName() with a Watermark page event, after resetting the inherited
	 * page counter. Content width is the page width minus 72 points, so A4 at 595 points gives
	 * 523. Document and IO errors are logged and rethrown so the send fails. The finally block
	 * closes the document either way.
	 */
	private void generaterPDF() throws Exception {

		Document document = new Document(PageSize.A4);

		try {

			PdfWriter writer = PdfWriter.getInstance(document,
					new FileOutputStream(getFileName()));

			writer.setPageEvent(new Watermark());
			pageNumberForPDF = 1;

			document.open();

			float PDFColmWidth = document.getPageSize().getWidth() - 72;

			// Column weights 25:7 give the title 25/32 of the width and the logo the rest.
			float[] colmWitdh0 = { 25, 7 };
			PdfPTable table0 = new PdfPTable(colmWitdh0);
			table0.setTotalWidth(PDFColmWidth);
			table0.setLockedWidth(true);

			String title = getResources().getString(R.string.QRATitle);

			Phrase titlePhrase = new Phrase(title, boldFont22);
			PdfPCell cs26 = new PdfPCell(titlePhrase);
			cs26.setBorder(Rectangle.NO_BORDER);
			cs26.setVerticalAlignment(Element.ALIGN_MIDDLE);

			table0.addCell(cs26);

			Image jpgImage = Image
					.getInstance(
							getImageStream(this.getResources(),
									R.drawable.logo300_normal)
									.toByteArray());
			PdfPCell cs27 = new PdfPCell(jpgImage, true);
			cs27.setPadding(CELL_PADDING_WIDTH);
			cs27.setBorder(Rectangle.NO_BORDER);
			table0.addCell(cs27);

			document.add(table0);

			// table1
			PdfPTable table1 = new PdfPTable(2);
			table1.setTotalWidth(PDFColmWidth);
			table1.setLockedWidth(true);

			Phrase phraseS1 = new Phrase();
			phraseS1.add(new Chunk(
					getString(R.string.QRA_date).toString() + " : ",
					boldFont10));
			phraseS1.add(new Chunk(sja.getDate(), font10));
			PdfPCell cs1 = new PdfPCell(phraseS1);
			cs1.setPadding(CELL_PADDING_WIDTH);
			table1.addCell(cs1);

			Phrase phraseS2 = new Phrase();
			phraseS2.add(new Chunk(getString(R.string.Company).toString()
					+ " : ", boldFont10));

			String company = sph.getValue(SharedPreferencesHelper.SETTING3);
			phraseS2.add(new Chunk(company, font10));
			PdfPCell cs2 = new PdfPCell(phraseS2);
			cs2.setPadding(CELL_PADDING_WIDTH);
			table1.addCell(cs2);

			Phrase phraseS3 = new Phrase();
			phraseS3.add(new Chunk(
					getString(R.string.QRA_name).toString() + " : ",
					boldFont10));
			phraseS3.add(new Chunk(sja.getName() != null ? sja.getName() : "",
					font10));
			PdfPCell cs3 = new PdfPCell(phraseS3);
			cs3.setColspan(2);
			cs3.setPadding(CELL_PADDING_WIDTH);
			table1.addCell(cs3);

			Phrase phraseS4 = new Phrase();
			phraseS4.add(new Chunk(getString(R.string.QRA_partecipants)
					.toString() + " : ", boldFont10));
			phraseS4.add(new Chunk(sja.getParti() != null ? sja.getParti() : "",
					font10));
			PdfPCell cs4 = new PdfPCell(phraseS4);
			cs4.setColspan(2);
			cs4.setPadding(CELL_PADDING_WIDTH);
			table1.addCell(cs4);

			Phrase phraseS5 = new Phrase();
			phraseS5.add(new Chunk(getString(R.string.QRA_process)
					.toString() + " : ", boldFont10));
			phraseS5.add(new Chunk(sja.getProjectName(), font10));
			PdfPCell cs5 = new PdfPCell(phraseS5);
			cs5.setPadding(CELL_PADDING_WIDTH);
			table1.addCell(cs5);

			Phrase phraseS6 = new Phrase();
			phraseS6.add(new Chunk(getString(R.string.QRA_comments)
					.toString() + " : ", boldFont10));
			phraseS6.add(new Chunk(sja.getMainTask() != null ? sja.getMainTask() : "", font10));
			PdfPCell cs6 = new PdfPCell(phraseS6);
			cs6.setColspan(2);
			cs6.setPadding(CELL_PADDING_WIDTH);
			table1.addCell(cs6);
			document.add(table1);
			document.add(new Paragraph("  "));

			// One block per risk, in list order. The subtask sits beside a nested 10-column strip:
			// a 5-column label, one icon cell and 4 blank columns. Risk value 1 shows green, 2
			// yellow, 3 red, and anything else an empty cell.
			for (int i = 0; i < riskList.size(); i++) {
				Risk risk = riskList.get(i);

				PdfPTable table4 = new PdfPTable(2);
				table4.setTotalWidth(PDFColmWidth);
				table4.setLockedWidth(true);

				Phrase phraseO1 = new Phrase(); 
				phraseO1.add(new Chunk(getString(R.string.QRA_subtask_process_steps).toString() + " : ", boldFont10));
				phraseO1.add(new Chunk(risk.getSubtask(), font10));
				PdfPCell cs14 = new PdfPCell(phraseO1);
				cs14.setPadding(CELL_PADDING_WIDTH);
				table4.addCell(cs14);

				PdfPTable tableDes10 = new PdfPTable(10);
				tableDes10.setTotalWidth(PDFColmWidth / 2);
				tableDes10.setLockedWidth(true);
				PdfPTable tableDes10_2 = new PdfPTable(10);

				Phrase phraseS21 = new Phrase();
				phraseS21.add(new Chunk(getString(R.string.QRA_subtask_risk_value).toString() + " : ", boldFont10));
				PdfPCell cs9 = new PdfPCell(phraseS21);
				cs9.setColspan(5);
				cs9.setPadding(CELL_PADDING_WIDTH);
				cs9.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cs9.setBorder(Rectangle.NO_BORDER);
				
				tableDes10.addCell(cs9);

				PdfPCell cs10 = null;
				int riskValue = risk.getRiskValue();
				if (riskValue == 1) {
					Image jpgImageGreen = Image
							.getInstance(getImageStream(this.getResources(),
									R.drawable.green_selected).toByteArray());
					cs10 = new PdfPCell(jpgImageGreen, true);
				} else if (riskValue == 2) {
					Image jpgImageYellow = Image.getInstance(getImageStream(
									this.getResources(),
									R.drawable.yellow_selected).toByteArray());
					cs10 = new PdfPCell(jpgImageYellow, true);
				} else if (riskValue == 3) {
					Image jpgImageRed = Image
							.getInstance(getImageStream(
											this.getResources(),
											R.drawable.red_selected)
											.toByteArray());
					cs10 = new PdfPCell(jpgImageRed, true);
				} else {
					cs10 = new PdfPCell(new Phrase(""));
				}
				cs10.setBorder(Rectangle.NO_BORDER);
				tableDes10.addCell(cs10);

				PdfPCell cs11 = new PdfPCell(new Phrase(""));
				cs11.setColspan(4);
				cs11.setBorder(Rectangle.NO_BORDER);
				tableDes10.addCell(cs11);

				table4.addCell(tableDes10);
 
				Phrase o2 = new Phrase();
				o2.add(new Chunk(getString(R.string.QRA_subtask_describe_potential_risks).toString(), boldFont10));
				o2.add(new Chunk("\n\n"));
				o2.add(new Chunk(risk.getDesc(), font10));

				PdfPCell cs16 = new PdfPCell(o2);
				cs16.setColspan(2);
				cs16.setPadding(CELL_PADDING_WIDTH);
				table4.addCell(cs16);
				
				// Preventive actions, the responsible person, whether actions were performed, and
				// the new risk value appear only for yellow (2) or red (3) risks. An
				// actionPerformed of 2 prints No; any other value prints Yes.
				if (risk.getRiskValue() == 2 || risk.getRiskValue() == 3) {
					Phrase o3 = new Phrase();

					o3.add(new Chunk(getString(R.string.QRA_subtask_preventive_actions), boldFont10));
					o3.add(new Chunk("\n\n"));
					o3.add(new Chunk(risk.getWhichActions(), font10));

					PdfPCell cs17 = new PdfPCell(o3);
					cs17.setColspan(2);
					cs17.setPadding(CELL_PADDING_WIDTH);
					table4.addCell(cs17);

					Phrase o4 = new Phrase();
					o4.add(new Chunk(getString(R.string.sja_subsection_responsible) + ": ", boldFont10));
					o4.add(new Chunk(risk.attr1, font10));
					PdfPCell cs18 = new PdfPCell(o4);
					cs18.setColspan(2);
					cs18.setPadding(CELL_PADDING_WIDTH);
					table4.addCell(cs18);
					
					Phrase o5 = new Phrase();
					o5.add(new Chunk(getString(R.string.QRA_subtask_actions_performed) + " : ", boldFont10));
					o5.add(new Chunk((risk.getActionPerformed() == 2? getString(R.string.No) : getString(R.string.Yes)), font10));
					PdfPCell cs19 = new PdfPCell(o5);
					cs19.setPadding(CELL_PADDING_WIDTH);
					cs19.setVerticalAlignment(Element.ALIGN_MIDDLE);
					table4.addCell(cs19);

					Phrase final1 = new Phrase();
					final1.add(new Chunk(getString(R.string.QRA_subtask_new_risk_value) + " : ", boldFont10));
					PdfPCell cs22 = new PdfPCell(final1);
					cs22.setColspan(5);
					cs22.setPadding(CELL_PADDING_WIDTH);
					cs22.setBorder(Rectangle.NO_BORDER);
					cs22.setVerticalAlignment(Element.ALIGN_MIDDLE);

					tableDes10_2.addCell(cs22);

					PdfPCell cs23 = null;
					int newRiskValue = risk.getNewRiskValue();
					if (newRiskValue == 1) {
						Image jpgImageGreen = Image
								.getInstance(getImageStream(this.getResources(),
										R.drawable.green_selected).toByteArray());
						cs23 = new PdfPCell(jpgImageGreen, true);
					} else if (newRiskValue == 2) {
						Image jpgImageYellow = Image.getInstance(getImageStream(
								this.getResources(),
								R.drawable.yellow_selected).toByteArray());
						cs23 = new PdfPCell(jpgImageYellow, true);
					} else if (newRiskValue == 3) {
						Image jpgImageRed = Image
								.getInstance(getImageStream(
										this.getResources(),
										R.drawable.red_selected)
										.toByteArray());
						cs23 = new PdfPCell(jpgImageRed, true);
					} else {
						cs23 = new PdfPCell(new Phrase(""));
					}
					cs23.setBorder(Rectangle.NO_BORDER);
					tableDes10_2.addCell(cs23);

					PdfPCell cs24 = new PdfPCell(new Phrase(""));
					cs24.setColspan(4);
					cs24.setBorder(Rectangle.NO_BORDER);

					tableDes10_2.addCell(cs24);

					table4.addCell(tableDes10_2);
				}
				
				
				document.add(table4);
				document.add(new Paragraph("  "));
			}

			document.add(new Paragraph("  "));
			
			// isTotal 2 prints the literal "No" and any other value prints "Yes". These two words
			// are not taken from string resources.
			PdfPTable table42 = new PdfPTable(1);
			table42.setTotalWidth(PDFColmWidth);
			table42.setLockedWidth(true);

			Phrase terminusPhrase = new Phrase();
			terminusPhrase.add(new Chunk(getResources().getString(R.string.IsTotal).toString() + " : ", boldFont10));
			terminusPhrase.add(new Chunk(sja.getIsTotal() == 2?"No" : "Yes", font10));
			PdfPCell terminusCell = new PdfPCell(terminusPhrase);
			terminusCell.setPadding(CELL_PADDING_WIDTH);
			table42.addCell(terminusCell);

			Phrase terminusPhrase2 = new Phrase();
			terminusPhrase2.add(new Chunk(getResources().getString(R.string.Conclusion).toString() + " : ", boldFont10));
			terminusPhrase2.add(new Chunk("\n\n"));
			terminusPhrase2.add(new Chunk(sja.getConclusion(), font10));
			PdfPCell terminusCell2 = new PdfPCell(terminusPhrase2);
			terminusCell2.setPadding(CELL_PADDING_WIDTH);
			table42.addCell(terminusCell2);
			
			document.add(table42);
			
			// Signatures
			float[] colmWitth = { 15, 15 };
			PdfPTable signitureTable = new PdfPTable(colmWitth);
			signitureTable.setTotalWidth(PDFColmWidth);
			signitureTable.setLockedWidth(true);

			Phrase signitureS1 = new Phrase();
			signitureS1.add(new Chunk(getResources().getString(R.string.QRASignatrue).toString(), font10));
			PdfPCell sigCellS1 = new PdfPCell(signitureS1);
			sigCellS1.setPadding(CELL_PADDING_WIDTH);
			sigCellS1.setHorizontalAlignment(Element.ALIGN_LEFT);
			sigCellS1.setBorder(Rectangle.NO_BORDER);
			signitureTable.addCell(sigCellS1);

			Phrase signitureS2 = new Phrase();
			signitureS2.add(new Chunk(getResources().getString(
					R.string.QRASignatrueOther).toString(), font10));
			PdfPCell sigCellS2 = new PdfPCell(signitureS2);
			sigCellS2.setPadding(CELL_PADDING_WIDTH);
			sigCellS2.setHorizontalAlignment(Element.ALIGN_LEFT);
			sigCellS2.setBorder(Rectangle.NO_BORDER);
			signitureTable.addCell(sigCellS2);
			
			// Signature 1 is re-encoded as PNG from whatever bitmap the view currently shows.
			// Validation has already required a stored signature 1 name.
			ByteArrayOutputStream sigStream = new ByteArrayOutputStream();
			BitmapDrawable drawable = (BitmapDrawable) fv1.getDrawable();
			Bitmap bitmap = drawable.getBitmap();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, sigStream);
			Image jpgImage2 = Image.getInstance(sigStream.toByteArray());
			PdfPCell sig1 = new PdfPCell(jpgImage2, true);
			sig1.setPadding(CELL_PADDING_WIDTH);
			sig1.setHorizontalAlignment(Element.ALIGN_LEFT);
			sig1.setBorder(Rectangle.NO_BORDER);
			signitureTable.addCell(sig1);

			// Without a second signature, a blank drawable fills the cell so the two-column row
			// stays complete.
			if (sja.getSignature2() != null
					&& sja.getSignature2().length() > 0) {

				ByteArrayOutputStream signStream = new ByteArrayOutputStream();
				BitmapDrawable d = (BitmapDrawable) fv2.getDrawable();
				Bitmap btmp = d.getBitmap();
				btmp.compress(Bitmap.CompressFormat.PNG, 100, signStream);
				Image jpgImage1 = Image.getInstance(signStream.toByteArray());
				PdfPCell sig2 = new PdfPCell(jpgImage1, true);
				sig2.setPadding(CELL_PADDING_WIDTH);
				sig2.setHorizontalAlignment(Element.ALIGN_LEFT);
				sig2.setBorder(Rectangle.NO_BORDER);
				signitureTable.addCell(sig2);
			} else {
				Image jpgImage1 = Image.getInstance(getImageStream(
						this.getResources(), R.drawable.empty).toByteArray());
				PdfPCell sig2 = new PdfPCell(jpgImage1, true);
				sig2.setPadding(CELL_PADDING_WIDTH);
				sig2.setHorizontalAlignment(Element.ALIGN_LEFT);
				sig2.setBorder(Rectangle.NO_BORDER);
				signitureTable.addCell(sig2);
			}

			document.add(signitureTable);

			document.add(new Paragraph("  "));
			document.add(new Paragraph("  "));

			Font newFont = new Font(baseBoldFont.getFamily(), 9,
					baseBoldFont.getStyle());
			document.add(new Paragraph(getResources().getString(R.string.pdf9),
					newFont));

		} catch (DocumentException e) {
			Log.d("PDF", e.getMessage());
			throw e;
		} catch (IOException e) {
			Log.d("PDF", e.getMessage());
			throw e;
		} finally {
			document.close();
		}
	}

	/**
	 * The "HSEQ Report" folder under the files path is created on first use. The name is the
	 * project name after CommonUtil.filenameFilter, followed by " qra.pdf". generaterPDF and
	 * sendEmail each call this, so both must see the same project name.
	 */
	private String getFileName() {
		String dst = CommonUtil
				.getFilesPath(this) + "/HSEQ Report/";
		File directory = new File(dst);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return dst + CommonUtil.filenameFilter(editTextProjectName.getText().toString()) + " qra.pdf";
	}
	
	 /**
	  * Wires each list row. A tap outside edit mode opens the risk in QRASubTaskActivity without a
	  * result code, and onResume refreshes the list afterwards. In edit mode, rows show remove and
	  * drag controls and hide the unfinished marker and chevron. Unfinished risks are drawn in
	  * bandColor; finished ones in black.
	  */
	 private class MAdapter extends RiskDragSortCursorAdapter{

		public MAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			// The context is kept on the base adapter.
			this.mContext = context;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup container) {
			View v = super.getView(position, convertView, container);
			View remove = v.findViewById(R.id.click_remove);
			View handle = v.findViewById(R.id.drag_handle);
			View chevron = v.findViewById(R.id.chevron);
			View itemCount = v.findViewById(R.id.itemCount);
			TextView tv = (TextView) v.findViewById(R.id.title);
			TextView tv1 = (TextView) v.findViewById(R.id.subtitle);

			// The position indexes riskList directly, which holds because both the list and the
			// cursor come from the same ordered query and change together on delete and drop.
			final Risk p = riskList.get(position);

			v.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View view) {
					if (!isEdit) {
						Risk selectedRisk = riskList.get(position);
						Intent intent = new Intent(QRAActivity.this, QRASubTaskActivity.class);
						intent.putExtra("risk", selectedRisk);
						intent.putExtra("pid", sja.getId());
						startActivity(intent);
					}
                }
            });

			if (isEdit) {
				remove.setVisibility(View.VISIBLE);
				handle.setVisibility(View.VISIBLE);
				itemCount.setVisibility(View.GONE);
				chevron.setVisibility(View.GONE);
				v.setClickable(false);
			}else{
				remove.setVisibility(View.GONE);
				handle.setVisibility(View.GONE);
				itemCount.setVisibility(p.isFinished()?View.GONE:View.VISIBLE);
				chevron.setVisibility(View.VISIBLE);
				v.setClickable(true);
			}
			
			if (!p.isFinished()) {
				tv.setTextColor(getResources().getColor(R.color.bandColor));
				tv1.setTextColor(getResources().getColor(R.color.bandColor));
			}else{
				tv.setTextColor(getResources().getColor(R.color.black));
				tv1.setTextColor(getResources().getColor(R.color.black));
			}

			// The negative button is the one labelled delete. It removes the row from the adapter
			// first, then deletes the stored Risk and removes it from riskList, so the adapter and
			// the list keep matching positions. isEdit is checked again at confirm time, so
			// leaving edit mode while the dialog is open cancels the delete.
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(QRAActivity.this)
							.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int btn) {
											if (isEdit) {
												adapter.remove(position);
												adapter.notifyDataSetChanged();
												riskList.get(position).delete();
												riskList.remove(position);
											}
										}
									})
							.setPositiveButton(R.string.Cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int id) {}
									}).show();
				}
			});
			return v;
		}
		 
		 /**
		  * riskList moves the item as the adapter did; every item then gets its 1-based position as
		  * its sort value. For example, index 0 gets sort 1.
		  */
		 @Override
			public void drop(int from, int to) {
				super.drop(from, to);
				// Removing at from and inserting at to mirrors the adapter's move. With [A,B,C],
				// from 0 to 2 gives [B,C,A], and the sort values become B=1, C=2, A=3.
				riskList.add(to, riskList.remove(from));
				for (int i = 0; i < riskList.size(); i++) {
					// Every risk is saved again, even those whose position did not change.
					riskList.get(i).setSort(i + 1);
					riskList.get(i).save();
				}
			}
		}

}
