/*
 * Edits one SJA record and sends it as a report. onCreate takes the record from the intent extras
 * or builds a new one with defaults, then binds the form fields, radio group, signature images and
 * list buttons. Taps on fields set needSave, and saveSJA copies the form into sja and persists it.
 * The risk list is read from the database into a MatrixCursor for a drag-sort list. Sending checks
 * the required fields, then a worker thread saves, uploads and writes a PDF, and mHandler finishes
 * on the main thread with an email chooser or a dialog. The main shared state is sja, riskList,
 * needSave, isEdit and pageNumberForPDF.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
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
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

/**
 * Relies on the base activity for sph, the preference helper read here for names, company,
 * language and mail recipients, and for hideKeyboard.
 */
public class SJAActivity extends BaseReportActivity {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult compares against them. They
	 * must stay distinct from GET_LARGETEXT1 and GET_LARGETEXT2 (11 and 12).
	 */
	public static final int SIGNATURE1 = 1;
	public static final int SIGNATURE2 = 2;
	public static final int ADD_OR_UPDATE_SUBTASKLIST = 3;

	/**
	 * Every PDF font below derives from this Times Roman 12 base. Each copies the base family and
	 * style and changes only the size, or switches to bold.
	 */
	private static final Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.NORMAL);
	private static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
	static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
	static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
	static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
	static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
	static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
	static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
	static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());

	/**
	 * Padding in points applied to nearly every PDF cell.
	 */
	private static int CELL_PADDING_WIDTH = 2;

	/**
	 * The record being edited. Listeners write into it directly (isTotal, signatures), and saveSJA
	 * copies the text fields into it before each save.
	 */
	private SJA sja;

	/**
	 * Signature previews. generaterPDF takes the signature bitmaps from these views' drawables
	 * rather than re-reading the files.
	 */
	private ImageView fv1;
	private ImageView fv2;

	private Button sendButton;
	
	private EditText editTextDate;
	private EditText editTextName;
	private EditText editTextParti;
	private EditText editTextProjectName;
	private EditText editTextLocation;
	private EditText editTextMaintask;
	private EditText editTextConclusion;
	
	

	private TextView dateTV;
	private TextView nameTV;
	private TextView projectNameTV;
	private TextView locationTV;
	private TextView mainTaskTV;
	private TextView isTotalTV;
	private TextView conclusionTV;
	private TextView signatureTV;
	
	private RadioGroup radioGroup;
	private RadioButton radioButtonYes;
	private RadioButton radioButtonNo;
	private DragSortListView dslv;
	
	private ImageButton removeSign1;
	private ImageButton removeSign2;
	
	private ImageButton addSign1;
	private ImageButton addSign2;

	private ScrollView mainSection;
	
	private Button pushButton;

	/**
	 * True while the main scroll section is shown; the push button flips it after changing the
	 * layout.
	 */
	private boolean isOpen = true;

	/**
	 * When true, list rows show remove and drag handles and do not open the subtask; the edit
	 * button flips it.
	 */
	private boolean isEdit = false; 

	private Button editButton;
	ASImageButton addSubTaskButton;

	private final int GET_LARGETEXT1 = 11;
	private final int GET_LARGETEXT2 = 12;

	/**
	 * Set by taps on fields and signature actions. It lets saveSJA write a new record whose text
	 * fields are still empty, and saveSJA clears it on every write.
	 */
	private boolean needSave = false; 

	private RiskDragSortCursorAdapter adapter;
	private AlertDialog mProgressDialog;
	
	/**
	 * Risks of this SJA in sort order. Row positions in the adapter index straight into this list,
	 * so the two must be changed together.
	 */
	private List<Risk> riskList;

	@Override
	public void onCreate(Bundle savestate) {
		super.onCreate(savestate);
		setContentView(R.layout.sja_activity);

		// The record may arrive serialized in the "sja" extra; without it, sja stays null until
		// the defaults branch below creates one.
		if(this.getIntent().getExtras()!=null){
			if(this.getIntent().getExtras().get("sja")!=null){
				sja = (SJA)this.getIntent().getExtras().get("sja");
				// Clears the transient flag on the deserialized record, so the save() calls in
				// saveSJA treat it as an existing row instead of a new one.
				sja.setTransient(false);
			}
		}

		mainSection = (ScrollView) this.findViewById(R.id.scroll);

		View btnBack = this.findViewById(R.id.buttonBack);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saving before finish keeps edits made since the last save; finish alone would
				// drop them.
				saveSJA();
				finish();
			}
		});


		pushButton= (Button) findViewById(R.id.buttonPush);

		pushButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh params object each click, so the rule added below is the only
				// positioning rule on the button.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Collapsing hides the scroll section and pins the button below the top bar.
				// Expanding shows it again and centres the button vertically.
				if (isOpen) {
					pushButton.setBackgroundResource(R.drawable.push_down);
					mainSection.setVisibility(View.GONE);
					// location the button when hided.
					params.addRule(RelativeLayout.BELOW, R.id.Top);
					pushButton.setLayoutParams(params);
				} else {
					pushButton.setBackgroundResource(R.drawable.push_up);
					mainSection.setVisibility(View.VISIBLE);
					// location the button when showed.
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					pushButton.setLayoutParams(params);
				}
				isOpen = !isOpen;
			}
		});


		addSubTaskButton = (ASImageButton) findViewById(R.id.buttonAddSubTask);
		addSubTaskButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Forcing needSave makes saveSJA write even an empty new record, so sja has a real
				// id before it is sent as "pid".
				needSave = true;
				saveSJA();

				Intent intent = new Intent(SJAActivity.this, SJASubTaskActivity.class);
				intent.putExtra("pid", sja.getId());		// SJA id
				// New subtasks get the next 1-based sort value: with 3 risks loaded the subtask is
				// created with sort 4, and with no list yet it gets 1.
				intent.putExtra("sort", riskList!=null?riskList.size()+1:1);
				intent.putExtra("date", editTextDate.getText().toString());
				intent.putExtra("mainTask", editTextMaintask.getText().toString());
				startActivityForResult(intent, ADD_OR_UPDATE_SUBTASKLIST);

			}
		});

		editButton = (Button) findViewById(R.id.buttonEdit);
		editButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The button label names the next action, so entering edit mode shows "Done".
				if(isEdit){
					editButton.setText(R.string.Edit);
				}else{
					editButton.setText(R.string.Done);
				}
				// The redraw requested here runs on a later layout pass, after isEdit is flipped
				// below, so getView sees the new mode.
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				isEdit = !isEdit;
			}
		});

		editTextDate = (EditText) this.findViewById(R.id.editTextDate);
		// TYPE_NULL keeps the soft keyboard away, so the date changes only through the date
		// dialog.
		editTextDate.setInputType(InputType.TYPE_NULL);
		editTextDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateDialog(editTextDate);
				needSave = true;
			}
		});


		editTextName = (EditText) this.findViewById(R.id.editTextNameOfPerson);
		editTextName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});

		editTextParti = (EditText) this.findViewById(R.id.editTextPartiSJA);
		
		// While a finger is on the field, the parent ScrollView is told not to intercept, so the
		// multi-line field can scroll its own text. ACTION_UP hands touches back to the parent.
		// Returning false lets the click listener below still fire.
		editTextParti.setOnTouchListener(new View.OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            if (v.getId() == R.id.editTextPartiSJA) {
	                Selection.setSelection(editTextParti.getText(), editTextParti.getText().length());
	                v.getParent().requestDisallowInterceptTouchEvent(true);
	                switch (event.getAction() & MotionEvent.ACTION_MASK) {
	                case MotionEvent.ACTION_UP:
	                    v.getParent().requestDisallowInterceptTouchEvent(false);
	                    break;
	                }
	            }
	            return false;
	        }
	    });
		
		// Long text is edited in LargeTextActivity. The result comes back under GET_LARGETEXT1 and
		// replaces the field text in onActivityResult.
		editTextParti.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SJAActivity.this,
						LargeTextActivity.class);
				intent.putExtra("title",
						getResources().getString(R.string.PartiSJA));
				intent.putExtra("value",
						editTextParti.getText().toString());
				startActivityForResult(intent, GET_LARGETEXT1);
				needSave = true;
			}
		});
		

		editTextProjectName = (EditText) this
				.findViewById(R.id.editTextProjectName);
		editTextProjectName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});

		editTextLocation = (EditText) this.findViewById(R.id.editTextLocation);
		editTextLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});

		editTextMaintask = (EditText) this.findViewById(R.id.editTextMainTask);
		editTextMaintask.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});

		editTextConclusion = (EditText) this.findViewById(R.id.editTextConclusion);
		
		
		// Same scroll-sharing touch handling as the participants field, applied to the conclusion
		// field.
		editTextConclusion.setOnTouchListener(new View.OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            if (v.getId() == R.id.editTextConclusion) {
	                Selection.setSelection(editTextConclusion.getText(), editTextConclusion.getText().length());
	                v.getParent().requestDisallowInterceptTouchEvent(true);
	                switch (event.getAction() & MotionEvent.ACTION_MASK) {
	                case MotionEvent.ACTION_UP:
	                    v.getParent().requestDisallowInterceptTouchEvent(false);
	                    break;
	                }
	            }
	            return false;
	        }
	    });
		
		// Conclusion text returns under GET_LARGETEXT2.
		editTextConclusion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SJAActivity.this,
						LargeTextActivity.class);
				intent.putExtra("title",
						getResources().getString(R.string.Conclusion));
				intent.putExtra("value",
						editTextConclusion.getText().toString());
				startActivityForResult(intent, GET_LARGETEXT2);
				needSave = true;
			}
		});



		radioGroup = (RadioGroup) this.findViewById(R.id.RadioGroupIsTotal);
		// The choice is stored as Yes = 1 and No = 2. The default 0 means unanswered, and
		// sentEmail rejects a record whose isTotal is 0 or less.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				needSave = true;
				switch(checkedId){
					case (R.id.YesRadioButton):{
						sja.setIsTotal(1);
						break;
					}
					case (R.id.NoRadioButton):{
						sja.setIsTotal(2);
						break;
					}
				}
			}

		});

		radioButtonYes = (RadioButton) findViewById(R.id.YesRadioButton);
		radioButtonNo = (RadioButton) findViewById(R.id.NoRadioButton);

		dateTV = (TextView) findViewById(R.id.tvDate);
		nameTV = (TextView) findViewById(R.id.tvNameOfPerson);
		projectNameTV = (TextView) findViewById(R.id.tvProjectName);
		locationTV = (TextView) findViewById(R.id.tvLocation);
		mainTaskTV = (TextView) findViewById(R.id.tvMainTask);
		isTotalTV = (TextView) findViewById(R.id.tvIsTotal);
		conclusionTV = (TextView) findViewById(R.id.tvConclusion);
		signatureTV = (TextView) findViewById(R.id.tvSJASignatrue);


		// setSignsSize needs fv1 and fv2 assigned first, because it sets their layout params.
		fv1 = (ImageView) this.findViewById(R.id.signature1);
		fv1.setDrawingCacheEnabled(true);
		fv2 = (ImageView) this.findViewById(R.id.signature2);
		fv2.setDrawingCacheEnabled(true);
		setSignsSize();
		removeSign1 = (ImageButton) findViewById(R.id.buttonClear1);
		removeSign2 = (ImageButton) findViewById(R.id.buttonClear2);
		addSign1 = (ImageButton) findViewById(R.id.buttonAdd1);
		addSign2 = (ImageButton) findViewById(R.id.buttonAdd2);
		

		// Clearing drops the preview and the stored file name; the file itself is not touched
		// here.
		removeSign1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				needSave = true;
				fv1.setImageBitmap(null);
				sja.setSignature1(null);
			}
		});

		removeSign2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				needSave = true;
				fv2.setImageBitmap(null);
				sja.setSignature2(null);
			}
		});

		// saveSJA runs first so sja.getId() is the stored id; with id 7 the file name is
		// "sja1_7.jpg". onActivityResult rebuilds the same name to load the result.
		addSign1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				needSave = true;
				saveSJA();
				
				Intent intent = new Intent(SJAActivity.this, SignActivity.class);
				intent.putExtra("signatureName", "sja1_" + sja.getId() + ".jpg");
				startActivityForResult(intent, SIGNATURE1);
			}
		});
		
		
		addSign2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				needSave = true;
				saveSJA();
				Intent intent = new Intent(SJAActivity.this, SignActivity.class);
				intent.putExtra("signatureName", "sja2_" + sja.getId() + ".jpg");
				startActivityForResult(intent, SIGNATURE2);
			}
		});

		hideKeyboard();
		// A new record starts with the two name settings joined by a space and today's date in
		// day.month.four-digit-year form.
		if(sja == null) {
			sja = new SJA();
			String name1 = sph.getValue(SharedPreferencesHelper.SETTING1);
			String name2 = sph.getValue(SharedPreferencesHelper.SETTING2);
			sja.setName(name1 + " " + name2);
			editTextName.setText(sja.getName());
			String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
			SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
			editTextDate.setText(formatter.format(new Date()));
		} else {
			// An existing record fills every field. isTotal values other than 1 or 2 leave both
			// radio buttons unchecked.
			editTextDate.setText(sja.getDate());
			editTextName.setText(sja.getName());
			editTextParti.setText(sja.getParti());
			editTextProjectName.setText(sja.getProjectName());
			editTextLocation.setText(sja.getLocation());
			editTextMaintask.setText(sja.getMainTask());
			editTextConclusion.setText(sja.getConclusion());
			if (sja.getIsTotal() == 1) {
				// setChecked fires the group listener registered above, so loading a record with
				// an answer also sets needSave and rewrites the same isTotal value.
				radioButtonYes.setChecked(true);
				radioButtonNo.setChecked(false);
			} else if (sja.getIsTotal() == 2) {
				radioButtonYes.setChecked(false);
				radioButtonNo.setChecked(true);
			}



			// Signature file names are stored relative to the app files path. A read or decode
			// failure is only logged and leaves the preview empty.
			String filePath = CommonUtil.getFilesPath(this);
			if (sja.getSignature1() != null && sja.getSignature1().length() > 0) {
				String file = filePath + sja.getSignature1();
				File imageFile = new File(file);
				try (InputStream in = imageFile.toURL().openStream()) {
					Bitmap bmp = BitmapFactory.decodeStream(in);
					fv1.setImageBitmap(bmp);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}

			if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
				String file = filePath + sja.getSignature2();
				File imageFile = new File(file);
				try (InputStream in = imageFile.toURL().openStream()) {
					Bitmap bmp = BitmapFactory.decodeStream(in);
					fv2.setImageBitmap(bmp);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}

		}

		sendButton = (Button) this.findViewById(R.id.buttonSend);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sentEmail();
			}
		});

	}

	@Override
	public void onResume(){
		super.onResume();
		// Refreshing here also covers returning from a subtask opened with startActivity, which
		// gives no activity result.
		updateRiskList();
	}

	private void updateRiskList(){
		// An unsaved record (id 0 or below) has no risks yet, so the list is left as it is.
		if(sja.getId() <= 0)
			return;

		String[] from = new String[] {"subtask", "desc", "whichActions", "riskValue", "newRiskValue" };

		int[] to = new int[] { R.id.title, R.id.subtitle, R.id.risk1, R.id.risk2};

		// The adapter starts without a cursor; changeCursor below supplies the data and closes any
		// cursor it replaces.
		adapter = new MAdapter(SJAActivity.this, 
				R.layout.list_risk_item_click, 
				null, 
				from, 
				to, 
				0);
		dslv = (DragSortListView) findViewById(android.R.id.list);
		dslv.setAdapter(adapter);
		
		// CursorAdapter needs an "_id" column. Rows are added in riskList order, so cursor
		// position i is riskList.get(i).
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "subtask", "desc", "whichActions", "riskValue", "newRiskValue" });
		riskList = Entity.query(Risk.class).executeOrderBySort(sja.getId());
		for(Risk r: riskList){
			MatrixCursor.RowBuilder builder = cursor.newRow();
			builder.add(r.getId()).add(r.getSubtask()).add(r.getDesc()).add(r.getWhichActions()).add(r.getRiskValue()).add(r.getNewRiskValue());
		}
		adapter.changeCursor(cursor);
		
	}

	private void offline(){
		// Cancel does nothing. OK runs the offline path, which saves locally and builds the PDF
		// but uploads nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.offline_upload_title)
		.setMessage(getResources().getString(R.string.offline_upload_message))
		.setNegativeButton(getResources().getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		})
		.setPositiveButton(getResources().getString(R.string.OK),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				loadOfflineProgress();
			}
		}).show();
	}

	/**
	 * The progress dialog stays up until mHandler receives the worker's message and dismisses it.
	 */
	private void loadOfflineProgress(){
		mProgressDialog = CommonUtil.loadProgressDialog(this, "");
		mProgressDialog.show();
		Thread thread = new Thread(new LoadOfflineThread());
		thread.start();
	}

	/**
	 * Checks run in order: six text fields non-blank, then an isTotal answer and a first
	 * signature, then at least one risk, then every risk finished. Any failure shows the same
	 * toast and stops. Only when all pass does loadProgress start sending.
	 */
	private void sentEmail(){
		if(editTextDate.getText().toString() == null || editTextDate.getText().toString().trim().length() == 0||
				editTextName.getText().toString() == null || editTextName.getText().toString().trim().length() == 0||
				editTextMaintask.getText().toString() == null || editTextMaintask.getText().toString().trim().length() == 0||
				editTextConclusion.getText().toString() == null || editTextConclusion.getText().toString().trim().length() == 0||
				editTextProjectName.getText().toString() == null || editTextProjectName.getText().toString().trim().length() == 0||
				editTextLocation.getText().toString() == null || editTextLocation.getText().toString().trim().length() == 0){
			Toast.makeText(this,
					getResources().getString(R.string.empty_message, "*"),
					Toast.LENGTH_LONG).show();
		}else{
			if(sja.isTotal<=0 || sja.getSignature1() == null || sja.getSignature1().equals("")){
				Toast.makeText(this,
						getResources().getString(R.string.empty_message, "*"),
						Toast.LENGTH_LONG).show();
			}else{
				if(riskList == null || riskList.size()==0){
					Toast.makeText(this,
							getResources().getString(R.string.empty_message, "*"),
							Toast.LENGTH_LONG).show();
				}else{
					for(Risk r:riskList){
						if(!r.isFinished()){
							Toast.makeText(this,
									getResources().getString(R.string.empty_message, "*"),
									Toast.LENGTH_LONG).show();
							return;
						}
					}
					// Reached only after the loop found no unfinished risk.
					loadProgress();
				}
				
			}
		}
	}


	private void loadProgress(){
		// No connection with database sending and sync on offers the offline path. No connection
		// with database sending but no sync only reports the failure. Any other case, including
		// connected or database sending off, starts the send thread.
		if(!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB && 
				AppConfiguration.SYNC){
			offline();
		}else if(!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB){
			AlertDialog.Builder  alB = new AlertDialog.Builder(this)
			.setTitle(R.string.failToDatabase)
			.setMessage(R.string.noInternet)
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					return;
				}
			});
			alB.show();
		}else{
			// The progress text says the report is going to the database only when SEND_TO_DB is
			// set; otherwise it shows the plain send text.
			mProgressDialog = CommonUtil.loadProgressDialog(this,AppConfiguration.SEND_TO_DB?getResources().getString(R.string.sentingToDatabase):getResources().getString(R.string.send));
			mProgressDialog.show();
			Thread thread = new Thread(new LoadThread());
			thread.start();
		}
	}

	/**
	 * Runs off the main thread. Any exception from saving, uploading or writing the PDF turns into
	 * what = 0, and success into what = 1. The result always goes back through mHandler.
	 */
	private class LoadThread implements Runnable{

		@Override
		public void run() {
			Message message = new Message();
			try {
				saveSJA();
				if(AppConfiguration.SEND_TO_DB){
					sendData();
				}
				if(AppConfiguration.EMAIL_ENABLED){
					generaterPDF();
				}

				message.what = 1; 
			} catch (Exception e) {
				message.what = 0;
			}
			mHandler.sendMessage(message);
		}
	}

	
	/**
	 * Offline variant: saves and optionally writes the PDF, but skips sendData. It reports what =
	 * 2 on success.
	 */
	private class LoadOfflineThread implements Runnable{

		@Override
		public void run() {
			Message message = new Message();
			try {
				saveSJA();
				if(AppConfiguration.EMAIL_ENABLED){
					generaterPDF();
				}
				message.what = 2; 
			} catch (Exception e) {
				message.what = 0;
			}
			mHandler.sendMessage(message);
		}
	}
	
	/**
	 * Created with no looper argument during activity construction, so it runs on the main thread
	 * where dialogs and finish are allowed.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Dismissed for every result. For what = 0 nothing else happens, and the form stays
			// open.
			mProgressDialog.dismiss();
			if(msg.what==1){
				//update sja upload value
				sja.setUpload(1);
				saveSJA();
				// With email off, the user confirms a success dialog that cannot be cancelled, and
				// OK closes the activity. With email on, the mail chooser opens instead.
				if(!AppConfiguration.EMAIL_ENABLED){
					AlertDialog.Builder  alB = new AlertDialog.Builder(SJAActivity.this)
					.setTitle(R.string.successToDatabase)
					.setCancelable(false)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					});
					alB.create().show();
				} else {
					sendMail();
				}
			}else if(msg.what==2){
				sja.setUpload(0);
				saveSJA();
				if(AppConfiguration.EMAIL_ENABLED){
					sendMail();
				} else {
					finish();
				}
			}
		}
	};

	private void sendMail(){
		// ACTION_SEND_MULTIPLE with a list of URIs in EXTRA_STREAM, although only the PDF is
		// attached.
		final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		String mailSentBody = this
				.getResources()
				.getString(R.string.subject_custom)
				.replace("«APP NAME»",
						AppConfiguration.APP_NAME);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSentBody);
		String email = sph.getValue(SharedPreferencesHelper.SETTING6);
		// Recipients come from a setting. A value holding two addresses separated by ";" becomes a
		// two-element array. An empty or missing setting leaves the recipient list unset.
		if(email != null && email.length()>0){
			if(email.indexOf(";")>-1){
				emailIntent.putExtra(Intent.EXTRA_EMAIL, email.split(";"));
			}else {
				emailIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[]{email});
			}
		}
		
		emailIntent.putExtra(Intent.EXTRA_TEXT, this.getEmailBody());
		// getFileName must resolve to the same path generaterPDF wrote, which holds while the
		// project name field is unchanged.
		File f = new File(this.getFileName());
		Log.d("file", f.getAbsolutePath());
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// FileUtils turns the file into a URI that the mail app receives through the intent.
		Uri uri = FileUtils.getUriForFile(this, f);
		uris.add(uri);

		if (uris.size() > 0) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
		}
		startActivity(Intent.createChooser(emailIntent, "Email:"));
		// The activity closes as soon as the chooser is started, without waiting for the mail to
		// be sent.
		finish();
	}

	private void sendData() throws Exception {
		try {
			HttpsURLConnectionHelper  submmiter=new HttpsURLConnectionHelper ();
			String url = "https://www.reports-api.example/sja/api/index.php?do=add_sja";
			// The record goes to the server as JSON built by HSEQReportsUtils.
			String data = HSEQReportsUtils.getSJAJson(sja, this);
			String postData = submmiter.getPostData(url, data);
			Log.d("submit", postData);
			int id = -1;
			// The id is the text between the last ':' and the final character. A reply of
			// {"id":42} gives "42", so id = 42. A reply without "id" leaves id at -1.
			if(postData!=null && postData.contains("id"))
				id = Integer.parseInt(postData.substring(postData.lastIndexOf(":")+1, postData.length()-1));

			// Signature uploads happen only when at least one signature file name is stored.
			if ((sja.getSignature1() != null && sja.getSignature1().length() > 0)
					|| (sja.getSignature2() != null && sja.getSignature2().length() > 0)) {
				//upload file
				List<String[]> postParameters = new ArrayList<String[]>();
				postParameters.add(new String[]{"uid",AppConfiguration.UID});
				// Both uploads share these parameters; only the file name differs between them.
				postParameters.add(new String[]{"id",""+id});
				postParameters.add(new String[]{"report","sja"});
				postParameters.add(new String[]{"sub_report","sign"});
				String fileName;
				byte[] resultBuff =null;
				String file;
				String filePath = CommonUtil.getFilesPath(this);
				try {
					if (sja.getSignature1() != null && sja.getSignature1().length() > 0) {
						file = filePath + sja.getSignature1();
						// The server-side name is built from the returned id, so id 42 gives
						// "sja_42_sign1.jpg".
						fileName ="sja_"+id+"_sign1.jpg";
						InputStream in=new FileInputStream(new File(file));
						resultBuff =CommonUtil.inputStream2Byte(in);
						postData = submmiter.uploadFile(resultBuff,fileName,postParameters,"filename");
						Log.d("submit", postData);
					}
					if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
						file = filePath + sja.getSignature2();
						fileName ="sja_"+id+"_sign2.jpg";
						InputStream in=new FileInputStream(new File(file));
						resultBuff =CommonUtil.inputStream2Byte(in);
						postData = submmiter.uploadFile(resultBuff,fileName,postParameters,"filename");
						Log.d("submit", postData);
					}

				} catch (Exception e) {
					Log.d("upload picture", e.getMessage());
					throw e;
				}

			}

		} catch (Exception e) {
			// Wrapping the exception lets LoadThread catch it and report what = 0.
			throw new Exception(e);
		}
	}
	/**
	 * Builds the plain-text mail body from resource labels and values. The date is read from its
	 * field and the other values from sja, which saveSJA filled just before.
	 */
	private String getEmailBody() {

		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		xml.append("<HSEQ>\n");
		StringBuffer body = new StringBuffer();

		String headerMail = this.getResources().getString(R.string.mailHead);
		body.append(headerMail);
		body.append("\n");

		body.append("\n");

		body.append(this.getResources().getString(R.string.SJATitle));
		body.append("\n");

		body.append(this.getResources().getString(R.string.Date));
		body.append(" : ");
		body.append(editTextDate.getText().toString());
		body.append("\n");

		body.append(this.getResources().getString(R.string.NameOfPerson));
		body.append(" : ");
		body.append(sja.getName());
		body.append("\n");

		body.append(this.getResources().getString(R.string.ProjectName));
		body.append(" : ");
		body.append(sja.getProjectName());
		body.append("\n");

		body.append(this.getResources().getString(R.string.IsTotal));
		body.append(" : ");
		// 2 prints No; every other value, including 0, prints Yes.
		body.append(sja.isTotal==2?this.getResources().getString(R.string.No):this.getResources().getString(R.string.Yes));
		body.append("\n");

		body.append(this.getResources().getString(R.string.Conclusion));
		body.append(" : ");
		body.append(sja.getConclusion());
		body.append("\n");

		body.append("\n");

		// The footer resource carries a «APP NAME» placeholder that is replaced with the
		// configured application name.
		String bottom = this.getResources().getString(R.string.bottomMail).replace("«APP NAME»", AppConfiguration.APP_NAME);
		body.append(bottom);
		return body.toString();
	}

	

	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {

		String filePath = CommonUtil.getFilesPath(this);
		String file;

		// Long-text results apply only on RESULT_OK and return early, before the super call at the
		// end.
		if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {
			editTextParti.setText(returnedIntent.getExtras()
					.get("value")
					.toString());
			return;
		} else if (requestCode == GET_LARGETEXT2 && resultCode == RESULT_OK) {
			editTextConclusion.setText(returnedIntent.getExtras()
					.get("value")
					.toString());
			return;
		}  else if (requestCode == SIGNATURE1) {
			if (resultCode == RESULT_OK) {
				sja.setSignature1("sja1_" + sja.getId() + ".jpg");
				file = filePath + sja.getSignature1();
				File imageFile = new File(file);
				try (InputStream in = imageFile.toURL().openStream()) {
					Bitmap bmp = BitmapFactory.decodeStream(in);
					fv1.setImageBitmap(bmp);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
		} else if (requestCode == SIGNATURE2) {
			if (resultCode == RESULT_OK) {
				sja.setSignature2("sja2_" + sja.getId() + ".jpg");
				file = filePath + sja.getSignature2();
				File imageFile = new File(file);
				try (InputStream in = imageFile.toURL().openStream()) {
					Bitmap bmp = BitmapFactory.decodeStream(in);
					fv2.setImageBitmap(bmp);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}

		} else if(requestCode == ADD_OR_UPDATE_SUBTASKLIST && resultCode==RESULT_OK){
			updateRiskList();
		}
		super.onActivityResult(requestCode, resultCode, returnedIntent);

	}

	/**
	 * The dialog opens on today's date, not on the date already in the field.
	 */
	private void showDateDialog(final EditText _editText) {
		final Calendar c = Calendar.getInstance(Locale.getDefault());
		int mMonth = c.get(Calendar.MONTH);
		int mYear = c.get(Calendar.YEAR);
		int mDay = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog d = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker datePicker, int year,
					int month, int day) {
				String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
				// Dates are formatted for the saved language, falling back to "no" when none is
				// stored.
				if (language == null || language.length() < 1) {
					language = "no";
				}
				String month_name = Utils.months[month];
				String temp = month_name.substring(0,
						month_name.length() - 1);
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, year);
				// DatePicker months are 0-based like Calendar.MONTH, so the value is set
				// unchanged.
				c.set(Calendar.MONTH, month);
				c.set(Calendar.DAY_OF_MONTH, day);
				Date dt = c.getTime();
				_editText.setText(Utils.formatDate(language, dt));
			}
		}, mYear, mMonth, mDay);
		d.show();

	}

	/**
	 * Each signature view takes the screen width less 16 pixels and a third of that as height. A
	 * 1080-pixel screen gives 1064 by 354, because integer division drops the remainder.
	 */
	private void setSignsSize() {

		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenWidth = screenWidth - 16;
		int height = screenWidth / 3;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				screenWidth, height);
		params.addRule(RelativeLayout.BELOW, R.id.buttonClear1);
		fv1.setLayoutParams(params);

		// A second params object is needed, because each view is placed below its own clear
		// button.
		params = new RelativeLayout.LayoutParams(
				screenWidth, height);
		params.addRule(RelativeLayout.BELOW, R.id.buttonClear2);
		fv2.setLayoutParams(params);
	}

	/**
	 * Runs only when the activity handles configuration changes itself. Then the signature sizes
	 * follow the new screen width after a rotation.
	 */
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf); // This is important.

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}

		int ori = getResources().getConfiguration().orientation;

		if (ori == Configuration.ORIENTATION_PORTRAIT) {
		}

		setSignsSize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event saves; held-key repeats go straight to the default handling,
		// which closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			saveSJA();
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private int saveSJA(){
		// Date and name are not checked here, because a new record always has them filled. A new
		// record (id 0) with the other five fields empty is saved only when needSave is set;
		// otherwise the method returns -2 without writing.
		if (editTextParti.getText().toString().length() == 0
				&& editTextProjectName.getText().toString().length() == 0
				&& editTextLocation.getText().toString().length() == 0
				&& editTextMaintask.getText().toString().length() == 0
				&& editTextConclusion.getText().toString().length() == 0 && sja.getId() == 0) {
			if (!needSave) {
				return -2;
			}
		}
		// Cleared before the write, so later saves of a still-empty new record return -2 again
		// until something sets needSave.
		needSave = false;
		sja.setDate(editTextDate.getText().toString());
		sja.setName(editTextName.getText().toString());
		sja.setParti(editTextParti.getText().toString());
		sja.setProjectName(editTextProjectName.getText().toString());
		sja.setLocation(editTextLocation.getText().toString());
		sja.setMainTask(editTextMaintask.getText().toString());
		sja.setConclusion(editTextConclusion.getText().toString());
		// The stored complete flag is 1 or 0, from the model's own completeness check at save
		// time.
		sja.setComplete(sja.isCompleted()?1:0);
		return sja.save();
	}

	

	/**
	 * Writes the PDF to the path from getFileName. It is called on a worker thread, and
	 * DocumentException and IOException are logged and rethrown so the caller reports failure.
	 */
	private void generaterPDF() throws Exception {
		final Rectangle PAGE_SIZE = PageSize.A4;
		Document doc = new Document(PAGE_SIZE);
		try{

			String filePath = getFileName();
			PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(filePath));

			writer.setPageEvent(new Watermark());
			// The page counter is a field that outlives one PDF, so it is reset before the
			// document opens and Watermark starts numbering at 1.
			pageNumberForPDF = 1;
			
			doc.open();

			// The usable width leaves 72 points for margins; on A4, 595 points wide, that is about
			// 523.
			float PAGE_WIDTH = doc.getPageSize().getWidth() - 72;
			// logo table 
			PdfPTable logoTable = new PdfPTable(new float[]{25, 7});
			logoTable.setTotalWidth(PAGE_WIDTH);
			logoTable.setLockedWidth(true);
			Phrase titlePhase = new Phrase(this.getResources().getString(R.string.SJATitle), boldFont22);
			PdfPCell titleCell = new PdfPCell(titlePhase);
			titleCell.setBorder(Rectangle.NO_BORDER);
			titleCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			logoTable.addCell(titleCell);

			ByteArrayOutputStream logoStream = getImageStream(getResources(), R.drawable.logo300_normal);

			com.lowagie.text.Image logoImg = com.lowagie.text.Image
					.getInstance(logoStream.toByteArray());

			PdfPCell imgCell = new PdfPCell(logoImg, true);
			imgCell.setPadding(CELL_PADDING_WIDTH);
			imgCell.setBorder(Rectangle.NO_BORDER);
			logoTable.addCell(imgCell);
			doc.add(logoTable);

			// first line
			PdfPTable firstLineTable = new PdfPTable(2);
			firstLineTable.setTotalWidth(PAGE_WIDTH);
			firstLineTable.setLockedWidth(true);

			Phrase datePhrase = new Phrase();
			datePhrase.add(new Chunk(this.getResources().getString(R.string.Date)
					.toString() + " : ", boldFont10));
			datePhrase.add(new Chunk(sja.getDate(), font10));

			PdfPCell dateCell = new PdfPCell(datePhrase);
			dateCell.setPadding(CELL_PADDING_WIDTH);

			firstLineTable.addCell(dateCell);

			Phrase companyNamePhrase = new Phrase();
			companyNamePhrase.add(new Chunk(this.getResources().getString(R.string.Company)
					.toString() + " : ", boldFont10));
			String company = sph.getValue(SharedPreferencesHelper.SETTING3);
			companyNamePhrase.add(new Chunk(company, font10));

			PdfPCell companyCell = new PdfPCell(companyNamePhrase);
			companyCell.setPadding(CELL_PADDING_WIDTH);

			firstLineTable.addCell(companyCell);

			// second line
			Phrase namePhrase = new Phrase();
			namePhrase.add(new Chunk(this.getResources().getString(R.string.NameOfPerson)
					.toString() + " : ", boldFont10));

			namePhrase.add(new Chunk(sja.getName(),font10));

			PdfPCell nameCell = new PdfPCell(namePhrase);
			nameCell.setColspan(2);
			nameCell.setPadding(CELL_PADDING_WIDTH);

			firstLineTable.addCell(nameCell);

			// participants line
			Phrase partiSJAPhase = new Phrase();
			partiSJAPhase.add(new Chunk(this.getResources().getString(R.string.PartiSJA)
					.toString() + " : ", boldFont10));

			// Participants may be null, so an empty chunk stands in; the other values are passed
			// as stored.
			partiSJAPhase.add(new Chunk(sja.getParti()!=null?sja.getParti():"",font10));

			PdfPCell partiSJACell = new PdfPCell(partiSJAPhase);
			partiSJACell.setColspan(2);
			partiSJACell.setPadding(CELL_PADDING_WIDTH);
			firstLineTable.addCell(partiSJACell);

			Phrase projectNamePhrase = new Phrase();
			projectNamePhrase.add(new Chunk(this.getResources().getString(R.string.ProjectName)
					.toString() + " : ", boldFont10));

			projectNamePhrase.add(new Chunk(sja.getProjectName(),font10));

			PdfPCell projectNameCell = new PdfPCell(projectNamePhrase);
			projectNameCell.setPadding(CELL_PADDING_WIDTH);

			firstLineTable.addCell(projectNameCell);

			Phrase locationPhrase = new Phrase();
			locationPhrase.add(new Chunk(this.getResources().getString(R.string.Location)
					.toString() + " : ", boldFont10));
			locationPhrase.add(new Chunk(sja.getLocation(), font10));
			PdfPCell locationCell = new PdfPCell(locationPhrase);
			locationCell.setPadding(CELL_PADDING_WIDTH);
			firstLineTable.addCell(locationCell);

			Phrase mainTaskPhrase = new Phrase();
			mainTaskPhrase.add(new Chunk(this.getResources().getString(R.string.MainTask)
					.toString() + " : ", boldFont10));
			mainTaskPhrase.add(new Chunk(sja.getMainTask(), font10));
			PdfPCell mainTaskCell = new PdfPCell(mainTaskPhrase);
			mainTaskCell.setColspan(2);

			mainTaskCell.setPadding(CELL_PADDING_WIDTH);
			firstLineTable.addCell(mainTaskCell);

			doc.add(firstLineTable);

			//add height
			doc.add(new Paragraph("  "));

			//sub task list
			for(int i=0; i<riskList.size(); i++){
				Risk r = riskList.get(i);
				// subtask line
				PdfPTable subTaskTable = new PdfPTable(2);
				subTaskTable.setTotalWidth(PAGE_WIDTH);
				subTaskTable.setLockedWidth(true);
				Phrase subTaskNamePhrase = new Phrase();
				subTaskNamePhrase.add(new Chunk(this.getResources().getString(R.string.Subtask)
						.toString() + " : ", boldFont10));
				subTaskNamePhrase.add(new Chunk(r.getSubtask(),font10));
				
				PdfPCell subTaskNameCell = new PdfPCell(subTaskNamePhrase);
				subTaskNameCell.setPadding(CELL_PADDING_WIDTH);
				subTaskNameCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

				subTaskTable.addCell(subTaskNameCell);
				
				// A nested ten-column strip: the label spans 5, the colour image takes 1 and a
				// blank spans 4, so the row is exactly filled. It takes half the page width and
				// sits in the second column of the subtask row.
				PdfPTable imageTable = new PdfPTable(10);				
				imageTable.setTotalWidth(PAGE_WIDTH/2);
				imageTable.setLockedWidth(true);
				
				Phrase riskValueLabelPhrase = new Phrase();
				riskValueLabelPhrase.add(new Chunk(this.getResources().getString(R.string.RiskVale)
						.toString() + " : ", boldFont10));
				PdfPCell riskValueLabelCell = new PdfPCell(riskValueLabelPhrase);
				riskValueLabelCell.setColspan(5);
				riskValueLabelCell.setPadding(CELL_PADDING_WIDTH);
				riskValueLabelCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				riskValueLabelCell.setBorder(Rectangle.NO_BORDER);
				imageTable.addCell(riskValueLabelCell);
				
				com.lowagie.text.Image riskValueImage;
				PdfPCell riskValueCell;
				// Risk values 1, 2 and 3 map to the green, yellow and red images; any other value
				// gives an empty cell.
				switch (r.getRiskValue()) {
				case 1:
					riskValueImage = com.lowagie.text.Image
							.getInstance(getImageStream(getResources(), R.drawable.green_selected).toByteArray());
					riskValueCell = new PdfPCell(riskValueImage, true);
					break;
				case 2:
					riskValueImage = com.lowagie.text.Image
							.getInstance(getImageStream(getResources(), R.drawable.yellow_selected).toByteArray());
					riskValueCell = new PdfPCell(riskValueImage, true);
					break;
				case 3:
					riskValueImage = com.lowagie.text.Image
							.getInstance(getImageStream(getResources(), R.drawable.red_selected).toByteArray());
					riskValueCell = new PdfPCell(riskValueImage, true);
					break;
				default:
					riskValueCell = new PdfPCell(new Phrase(""));
					break;
				}
				riskValueCell.setBorder(Rectangle.NO_BORDER);
				imageTable.addCell(riskValueCell);
				
				PdfPCell blankCell = new PdfPCell(new Phrase(""));
				blankCell.setColspan(4);
				blankCell.setBorder(Rectangle.NO_BORDER);
				imageTable.addCell(blankCell);
				
				subTaskTable.addCell(imageTable);
				
				Phrase descPhrase = new Phrase();
				descPhrase.add(new Chunk(this.getResources().getString(R.string.SubtaskDesc).toString(), boldFont10));
				descPhrase.add(new Chunk("\n\n"));
				descPhrase.add(new Chunk(r.getDesc(), font10));
				PdfPCell descCell = new PdfPCell(descPhrase);
				descCell.setColspan(2);
				descCell.setPadding(CELL_PADDING_WIDTH);
				subTaskTable.addCell(descCell);
				
				// Only yellow or red risks get the actions, responsible, actions-performed and
				// new-risk rows.
				if(r.getRiskValue()==2 || r.getRiskValue() == 3){
					Phrase whichActionsPhrase = new Phrase();
					whichActionsPhrase.add(new Chunk(this.getResources().getString(R.string.whichActions), boldFont10));
					whichActionsPhrase.add(new Chunk("\n\n"));
					whichActionsPhrase.add(new Chunk(r.getWhichActions(),font10));
					PdfPCell whichActionsCell = new PdfPCell(whichActionsPhrase);
					whichActionsCell.setColspan(2);
					whichActionsCell.setPadding(CELL_PADDING_WIDTH);

					subTaskTable.addCell(whichActionsCell);

					Phrase respPhrase = new Phrase();
					String resp = getString(R.string.sja_subsection_responsible)+": ";
					respPhrase.add(new Chunk(resp, boldFont10));
					respPhrase.add(new Chunk(r.attr1,font10));
					PdfPCell respCell = new PdfPCell(respPhrase);
					respCell.setColspan(2);
					respCell.setPadding(CELL_PADDING_WIDTH);
					subTaskTable.addCell(respCell);
					
					Phrase actionsPerformedPhrase = new Phrase();
					String actionsPerformed = this.getResources().getString(R.string.ActionsPerformed)+" : ";
					actionsPerformedPhrase.add(new Chunk(actionsPerformed, boldFont10));
					// A stored value of 2 prints No; every other value prints Yes.
					actionsPerformed = r.getActionPerformed()==2?this.getResources().getString(R.string.No):this.getResources().getString(R.string.Yes);
					actionsPerformedPhrase.add(new Chunk(actionsPerformed,font10));
					PdfPCell actionsPerformedCell = new PdfPCell(actionsPerformedPhrase);
					actionsPerformedCell.setPadding(CELL_PADDING_WIDTH);
					actionsPerformedCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					// This single cell takes the first column, and the new-risk strip added below
					// fills the second.
					subTaskTable.addCell(actionsPerformedCell);
					
					PdfPTable newImageTable = new PdfPTable(10);				
					imageTable.setTotalWidth(PAGE_WIDTH/2);
					imageTable.setLockedWidth(true);
					
					Phrase newRiskValueLabelPhrase = new Phrase();
					newRiskValueLabelPhrase.add(new Chunk(this.getResources().getString(R.string.NewRiskVale)
							.toString() + " : ", boldFont10));
					PdfPCell newRiskValueLabelCell = new PdfPCell(newRiskValueLabelPhrase);
					newRiskValueLabelCell.setColspan(5);
					newRiskValueLabelCell.setPadding(CELL_PADDING_WIDTH);
					newRiskValueLabelCell.setBorder(Rectangle.NO_BORDER);
					newRiskValueLabelCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					newImageTable.addCell(newRiskValueLabelCell);
					// The new risk value uses the same 1, 2, 3 image mapping as the first value.
					switch (r.getNewRiskValue()) {
					case 1:
						riskValueImage = com.lowagie.text.Image
								.getInstance(getImageStream(getResources(), R.drawable.green_selected).toByteArray());
						riskValueCell = new PdfPCell(riskValueImage, true);
						break;
					case 2:
						riskValueImage = com.lowagie.text.Image
								.getInstance(getImageStream(getResources(), R.drawable.yellow_selected).toByteArray());
						riskValueCell = new PdfPCell(riskValueImage, true);
						break;
					case 3:
						riskValueImage = com.lowagie.text.Image
								.getInstance(getImageStream(getResources(), R.drawable.red_selected).toByteArray());
						riskValueCell = new PdfPCell(riskValueImage, true);
						break;
					default:
						riskValueCell = new PdfPCell(new Phrase(""));
						break;
					}
					riskValueCell.setBorder(Rectangle.NO_BORDER);
					newImageTable.addCell(riskValueCell);
					
					blankCell = new PdfPCell(new Phrase(""));
					blankCell.setColspan(4);
					blankCell.setBorder(Rectangle.NO_BORDER);
					newImageTable.addCell(blankCell);
					
					subTaskTable.addCell(newImageTable);
					
				}

				doc.add(subTaskTable);
				
				// add space
				doc.add(new Paragraph("  "));			
			}
			
			doc.add(new Paragraph("  "));

			// ------------ sixth line -------------------------

			PdfPTable sixthLineTable = new PdfPTable(1);
			sixthLineTable.setTotalWidth(PAGE_WIDTH);
			sixthLineTable.setLockedWidth(true);

			Phrase isTotalPhrase = new Phrase();

			isTotalPhrase.add(new Chunk(this.getResources().getString(R.string.IsTotal)
					.toString() + " : ", boldFont10));

			// 2 prints No; every other value prints Yes.
			String isTotal = sja.getIsTotal() == 2 ? "No": "Yes";
			isTotalPhrase.add(new Chunk(isTotal,font10));

			PdfPCell isTotalCell = new PdfPCell(isTotalPhrase);
			isTotalCell.setPadding(CELL_PADDING_WIDTH);
			sixthLineTable.addCell(isTotalCell);
			
			Phrase conclusionPhrase = new Phrase();

			conclusionPhrase.add(new Chunk(this.getResources().getString(R.string.Conclusion)
					.toString() + " : ", boldFont10));

			conclusionPhrase.add(new Chunk("\n\n"));
			
			String conc = sja.getConclusion()!=null?sja.getConclusion():"";
			conclusionPhrase.add(new Chunk(conc,font10));

			PdfPCell conclusionCell = new PdfPCell(conclusionPhrase);
			conclusionCell.setPadding(CELL_PADDING_WIDTH);
			sixthLineTable.addCell(conclusionCell);

			doc.add(sixthLineTable);
			
			// ------------- row 6 -------------------------
			PdfPTable tableRow6 = new PdfPTable(new float[]{15, 15});
			tableRow6.setTotalWidth(PAGE_WIDTH);
			tableRow6.setLockedWidth(true);
			Phrase signatrue = new Phrase();
			signatrue.add(new Chunk(this.getResources()
					.getString(R.string.SJASignatrue).toString(), font10));
			PdfPCell signatrueCell = new PdfPCell(signatrue);
			signatrueCell.setPadding(CELL_PADDING_WIDTH);
			signatrueCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			signatrueCell.setBorder(Rectangle.NO_BORDER);
			tableRow6.addCell(signatrueCell);

			Phrase signatrureOther = new Phrase();
			signatrureOther.add(new Chunk(this.getResources()
					.getString(R.string.SJASignatrueOther).toString(), font10));
			PdfPCell signatrueOtherCell = new PdfPCell(signatrureOther);
			signatrueOtherCell.setPadding(CELL_PADDING_WIDTH);
			signatrueOtherCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			signatrueOtherCell.setBorder(Rectangle.NO_BORDER);
			tableRow6.addCell(signatrueOtherCell);

			// --------------- row7 -------------------

			ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
			// The first signature comes from the bitmap shown in fv1. sentEmail lets the send go
			// ahead only when a first signature name is stored.
			Bitmap b1 = ((BitmapDrawable) fv1.getDrawable()).getBitmap();

			b1.compress(Bitmap.CompressFormat.PNG, 100, baos1);

			com.lowagie.text.Image signatre1ImageImg = com.lowagie.text.Image
					.getInstance(baos1.toByteArray());
			PdfPCell signature1Cell = new PdfPCell(signatre1ImageImg, true);
			signature1Cell.setPadding(CELL_PADDING_WIDTH);
			signature1Cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			signature1Cell.setBorder(Rectangle.NO_BORDER);

			tableRow6.addCell(signature1Cell);

			// The second signature is optional. Without it, a placeholder image fills the second
			// cell so the two-column row is complete.
			if(sja.getSignature2()!=null && sja.getSignature2().length()>0){
				ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
				Bitmap b2 = ((BitmapDrawable) fv2.getDrawable()).getBitmap();

				b2.compress(Bitmap.CompressFormat.PNG, 100, baos2);

				com.lowagie.text.Image signature2ImageImg = com.lowagie.text.Image
						.getInstance(baos2.toByteArray());
				PdfPCell signature2Cell = new PdfPCell(signature2ImageImg, true);
				signature2Cell.setPadding(CELL_PADDING_WIDTH);
				signature2Cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				signature2Cell.setBorder(Rectangle.NO_BORDER);

				tableRow6.addCell(signature2Cell);
			} else {
				com.lowagie.text.Image emptySignImage = com.lowagie.text.Image
						.getInstance(getImageStream(getResources(), R.drawable.empty).toByteArray());
				PdfPCell emptySignCell = new PdfPCell(emptySignImage, true);
				emptySignCell.setPadding(CELL_PADDING_WIDTH);
				emptySignCell.setHorizontalAlignment(Element.ALIGN_LEFT);
				emptySignCell.setBorder(Rectangle.NO_BORDER);
				tableRow6.addCell(emptySignCell);
			}

			doc.add(tableRow6);

			doc.add(new Paragraph("  "));
			doc.add(new Paragraph("  "));

			// The footer uses the same «APP NAME» replacement as the mail text.
			String bottomMail = this.getResources().getString(R.string.bottomPDF)
					.replace("«APP NAME»", AppConfiguration.APP_NAME);

			Paragraph bottomPara = new Paragraph(bottomMail, font8);
			doc.add(bottomPara);

		}catch(DocumentException e){
			Log.d("PDF", e.getMessage());
			throw e;
		} catch (IOException ox) {
			Log.d("PDF", ox.getMessage());
			throw ox;
		} finally {
			// The document is closed even after a PDF error, which then fails the send.
			doc.close();
		}
	}

	/**
	 * Builds the report path as the files path, then "/HSEQ Report/", then the filtered project
	 * name, then " sja.pdf", creating the directory if needed. Both generaterPDF and sendMail call
	 * it.
	 */
	private String getFileName(){
		String name;
		String filePath = CommonUtil.getFilesPath(this);
		String result = filePath + "/HSEQ Report/";
		File dir = new File(result);
		if(!dir.exists()){
			dir.mkdirs();
		}
		name = CommonUtil.filenameFilter(editTextProjectName.getText().toString()) + " sja.pdf";
		result = result + name;
		return result;
	}

	/**
	 * Decodes a drawable resource and re-encodes it as PNG, where the quality value has no effect.
	 * Used for the logo, the risk colours and the empty signature placeholder.
	 */
	public static ByteArrayOutputStream getImageStream(Resources resources, int resId)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Bitmap b = BitmapFactory.decodeResource(resources, resId);
		b.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos;
	}

	/**
	 * Adds click, remove and edit-mode behaviour on top of the drag-sort cursor adapter.
	 */
	private class MAdapter extends RiskDragSortCursorAdapter{	
		public MAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			mContext = context;

		};

		/**
		 * The row position indexes riskList directly. Listeners are attached again on every call,
		 * so each one captures the current position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = super.getView(position, convertView, parent);

			final View removeButton = v.findViewById(R.id.click_remove);
			final View dragButton = v.findViewById(R.id.drag_handle);
			final View arrowButton = v.findViewById(R.id.chevron);
			final View countButton = v.findViewById(R.id.itemCount);

			final TextView titleText = (TextView) v.findViewById(R.id.title);
			final TextView subText = (TextView) v.findViewById(R.id.subtitle);
			Risk s = riskList.get(position);
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// In view mode a tap opens the subtask with its Risk. It uses startActivity,
					// so the refresh happens in onResume.
					if(!isEdit){	//view sub task
						Risk r = riskList.get(position);
						Intent intent = new Intent(SJAActivity.this, SJASubTaskActivity.class);
						intent.putExtra("risk", r);
						intent.putExtra("pid", sja.getId());		// SJA id
						startActivity(intent);
					}
				}
			});
			// Edit mode shows the remove and drag controls and hides the chevron and count. The
			// row stops being clickable so taps do not open the subtask.
			if (isEdit) {
				removeButton.setVisibility(View.VISIBLE);
				dragButton.setVisibility(View.VISIBLE);
				arrowButton.setVisibility(View.GONE);
				countButton.setVisibility(View.GONE);
				v.setClickable(false);
			} else {
				removeButton.setVisibility(View.GONE);
				dragButton.setVisibility(View.GONE);
				arrowButton.setVisibility(View.VISIBLE);
				// In view mode the count marker appears only on unfinished risks, matching the
				// colour change below.
				countButton.setVisibility(s.isFinished()?View.GONE:View.VISIBLE);
				v.setClickable(true);
			}

			if(s.isFinished()){
				titleText.setTextColor(getResources().getColor(R.color.black));
				subText.setTextColor(getResources().getColor(R.color.black));
			}else{
				titleText.setTextColor(getResources().getColor(R.color.bandColor));
				subText.setTextColor(getResources().getColor(R.color.bandColor));
			}
			
			// Confirmation puts delete on the negative button and Cancel on the positive one. The
			// row is removed only if edit mode is still on when confirmed. The adapter row, the
			// database row and the list entry at the same position go together, keeping positions
			// aligned.
			removeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AlertDialog.Builder  alB = new AlertDialog.Builder(SJAActivity.this)
					.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int id) {
							if (isEdit) {
								adapter.remove(position);
								adapter.notifyDataSetChanged();
								riskList.get(position).delete();
								riskList.remove(position);
							}
						}
					})
					.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					alB.show();
				}

			});
			return v;
		}

		@Override
		public void drop(int from, int to) {
			super.drop(from, to);
			// riskList moves the item the same way as the adapter, so the rows between shift by
			// one. Each Risk gets sort = index + 1, keeping the stored order 1-based to match
			// executeOrderBySort.
			riskList.add(to, riskList.remove(from));
			// Every risk is saved, not only the moved one; a drop in a five-item list writes five
			// rows.
			for (int i = 0; i < riskList.size(); i++) {
				riskList.get(i).setSort(i+1);
				riskList.get(i).save();
			}

		}
	}
	
	/**
	 * Page counter read and advanced by Watermark; generaterPDF resets it to 1 for each new PDF.
	 */
	private int pageNumberForPDF = 1;
	/**
	 * At the end of each page, draws the page number centred at x 290, y 18 points, near the
	 * bottom middle of an A4 page, under the page content. It then advances the counter. Errors
	 * are only printed, so a failed number does not stop the PDF.
	 */
	class Watermark extends PdfPageEventHelper {
        public void onEndPage (PdfWriter writer, Document  document) {
        	try {
        		ColumnText.showTextAligned(writer.getDirectContentUnder(),
        				Element.ALIGN_CENTER, new Phrase(
        						pageNumberForPDF + "", boldFont12), 290, 18, 0);
        		pageNumberForPDF++;
			}catch (Exception ex){
				ex.printStackTrace();
			}
            
        } 
    }
}
