/*
 * Form screen for one quick report. It builds input rows from a report item list, which comes
 * either from a saved report's JSON or from the defaults for a form index, and lets the user
 * attach up to three photos before saving, uploading or mailing the report. Each row's view is
 * linked to its item through reportItemFieldMap: saveItems copies view values into the items, and
 * saveReport stores the list as JSON and copies working photo files into archive files named after
 * the saved report id. postString, getXML, getEmailBody and generaterPDF read the same items to
 * build the upload body, XML, mail text and PDF. Photo slots are tracked by per-form preference
 * flags, and background threads report results to mHandler by message code, which then drives
 * saving, mailing and closing the screen.
 */
package com.melnebex.hseq.reports;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.SVProgressHUD;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.quickreports.ReportsArchiveActivity;
import com.melnebex.hseq.reports.models.DynamicReport;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import harmony.java.awt.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.expenses.widgets.FixTimePickerDialog;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.utils.XMLUtils;
import no.melnebex.views.tag.FlowTagLayout;
import no.melnebex.views.tag.HSEQTagEntity;
import no.melnebex.views.tag.OnTagSelectListener;
import no.melnebex.views.tag.TagAdapter;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuickReportActivity extends BaseReportActivity implements View.OnClickListener {
	/**
	 * Inner padding, in PDF points, applied to each data, header and signature cell of the
	 * generated PDF.
	 */
	private static int CELL_PADDING_WIDTH = 9;
	/**
	 * Base for the request codes of the large-text editors: the field at list position i uses i +
	 * 1000, so position 4 comes back as 1004. It sits above every other request code here, which
	 * lets onActivityResult treat any code of 1000 or more as a large-text result.
	 */
	private static final int LARGE_TEXTFIELD_INDEX = 1000;
	/**
	 * Record being edited; it comes from the intent extra or is created fresh in onCreate, and
	 * saveReport serializes and stores it.
	 */
	private Report report;
	private TextView tv_title;
	/**
	 * Form number; it selects the default items, the editor fields, the title, the upload type id
	 * and the preference keys of the photo slots.
	 */
	private int index;
	/**
	 * Localized form title used in the PDF, XML, mail body and file names; it stays null for an
	 * index that has no title case in onCreate.
	 */
	private String reportTitle;
	private Button clearButton, sendButton;
	private ImageButton imageButton1, imageButton2, imageButton3;
	private ImageView imageView1, imageView2, imageView3;
	/**
	 * Side length in pixels of each square photo preview; onCreate sets it to a third of the
	 * screen width minus 30.
	 */
	private int imageWidth;
	private AlertDialog mProgressDialog;
	/**
	 * Items in form order. The rows are built from this list, the listeners and saveItems write
	 * into the same objects, and saveReport stores the list as JSON.
	 */
	private List<ReportItem> reportItemList = new ArrayList<ReportItem>();
	/**
	 * Maps a large-text request code to the EditText that opened the editor, so the returned text
	 * lands in the right field.
	 */
	private Map<Integer, EditText> mapLargeEditText = new HashMap<Integer, EditText>();
	/**
	 * Links each shown item to its input view (EditText, RadioGroup, Spinner or FlowTagLayout). A
	 * radiobutton_largetext item adds a second entry for its nested text item. As a HashMap it is
	 * iterated in no fixed order, and that order decides the order of validation and of the upload
	 * parameters.
	 */
	private Map<ReportItem, View> reportItemFieldMap = new HashMap<ReportItem, View>();
	/**
	 * Request codes for startActivityForResult; all of them are below LARGE_TEXTFIELD_INDEX, so
	 * they never collide with large-text codes.
	 */
	private final int CAPTURE_IMAGE = 1, PICKER_EMAIL = 3, SUCCESS_SEND_EMAIL = 4, SELECT_IMAGE = 2, EDIT_PHOTO = 6, REQ_CODE_EMAIL = 20;
	private LinearLayout ll_container;
	/**
	 * Scroll offset saved before the large-text editor opens and restored when it returns.
	 */
	private int scrollView_Y;
	private ScrollView scrollView;
	/**
	 * imageIndex is the photo slot (1 to 3) that the current pick, capture or edit applies to; it
	 * selects the working and archive file names.
	 */
	private int imageIndex = 1, imageNumber = 0;
	/**
	 * Set by saveReport when any slot flag is present; getData uploads pictures only when it is
	 * true.
	 */
	private boolean haveImage = false;
	/**
	 * Spinner of the form's receiver item. It is null when the form has none, and parseJson then
	 * does nothing.
	 */
	private Spinner spinnerReceiverMail;
	/**
	 * Receiver list JSON. It is read from preferences while the form is built and replaced by the
	 * background download.
	 */
	private String emailJson;
	/**
	 * Receivers parsed from emailJson, with an empty entry at position 0, so a spinner position is
	 * also an index into this list.
	 */
	private List<Mails> mailList = new ArrayList<Mails>();	
	/**
	 * Editor field definitions for this form, keyed by item database id. They supply labels,
	 * options and mandatory flags that override the item's own settings.
	 */
	private Map<String, HSEQField> editorMap = new HashMap<String, HSEQField>();
	
	// Load editor object list into UI
	private void initSpinner(HSEQField field, Spinner spinnerForm) {
		// Without editor options the spinner gets no adapter, so it has no selected item and
		// saveItems leaves the item's value as it was.
		if (field == null || field.getOptions() == null) {
			return;
		}
		
		ArrayList<HSEQOption> arrayOptions = field.getOptions();
		
		// Position 0 is a blank entry, so option k appears at position k + 1. saveItems stores the
		// position as the item's index, and validation treats 0 as no choice.
		String[] items = new String[arrayOptions.size() + 1];
		items[0] = "";
		for (int i = 1; i < items.length; i++) {
			// Each entry is the option label in the current language; postString maps the chosen
			// text back to an option id by comparing it with these same labels.
			items[i] = HSEQEditorUtils.getLanguageLabelByLabels(this, arrayOptions.get(i - 1).getLabels()).getValue();
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerForm.setAdapter(adapter);
	}
	
	/**
	 * Inflates one row per shown item into ll_content and fills it from the item's stored value or
	 * a default. It wires listeners that write selections back into the item and records the
	 * item-to-view link in reportItemFieldMap. Any exception is printed and ends the loop, so the
	 * rows after the failing item are not added.
	 */
	private void initContent() {
		try {
			ll_container = (LinearLayout) findViewById(R.id.ll_content);
			scrollView = (ScrollView) findViewById(R.id.scroll);
			
			for (int i = 0;i < reportItemList.size();i++) {
				final ReportItem item = reportItemList.get(i);
				
				// Hidden items get no view and no map entry, so saveItems, postString and
				// clearReport skip them. getXML, getEmailBody and generaterPDF still output them,
				// since they read the list.
				if (!item.isShowInForm()) {
					continue;
				}
				
				final HSEQField field = editorMap.get(item.getDbId());
				
				// The editor flag wins over the item's own mandatory setting; any other flag
				// value, or no editor field, keeps the item's setting.
				if (field != null && "1".equals(field.getIs_mandatory())) { // Set from editor
					item.setMandatory(true);
				} else if (field != null && "0".equals(field.getIs_mandatory())) { // Set from editor
					item.setMandatory(false);
				}
				
				LinearLayout ll_field;
				
				if (item.getFieldType() == ReportItem.FieldTypeEnum.label) {
					ll_field = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_label, ll_container, false);
					
				} else if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield) {
					ll_field = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_textfield, ll_container, false);
					final EditText editText = (EditText) ll_field.findViewById(R.id.EditText);
					
					// Handle value
					if (item.getValue() != null && item.getValue().length() > 0) {
						editText.setText(item.getValue());
					} else if (item.getValue() != null && item.getValue().length() > 0) {
						editText.setText(item.getValue());
					} else if (item.getTitle().equals("Date and time") && getIntent().hasExtra("date")) {
						editText.setText(getIntent().getStringExtra("date"));
					} else if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date || item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime) {
						// The default text is day first; datetime fields add 24-hour hours and
						// minutes after a space.
						String dateFormat = "dd.MM.yyyy";
						if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime) {
							dateFormat = "dd.MM.yyyy HH:mm";
						}
						Date date = new Date();
						SimpleDateFormat format = new SimpleDateFormat(dateFormat);
						editText.setText(format.format(date));
					} else if (item.getDbId().equals("t3")) { // Location, t3
						editText.setText(sph.getValue(SharedPreferencesHelper.SETTING9));
					}
					
					// Handle type
					if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.number) {
						editText.setInputType(InputType.TYPE_CLASS_NUMBER);
					} else if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date || item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime) {
						// TYPE_NULL keeps the soft keyboard closed, so date fields change only
						// through the picker opened on click.
						editText.setInputType(InputType.TYPE_NULL);
						editText.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								showDateDialog(editText, item.getTextfieldType());
							}
						});
					} else if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.phone) {
						editText.setInputType(InputType.TYPE_CLASS_PHONE);
					} else {
						// Plain text fields capitalize the start of each sentence.
						editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					}
					
					// Typed text reaches the item only when saveItems reads this EditText.
					reportItemFieldMap.put(item, editText);
				// Large text
				} else if (item.getFieldType() == ReportItem.FieldTypeEnum.largetext) {
					ll_field = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_largetext, ll_container, false);
					final EditText editText = (EditText) ll_field.findViewById(R.id.EditText);
					
					if (item.getValue() != null && item.getValue().length() > 0) {
						editText.setText(item.getValue());
					} else {
						if (item.getTitle().equals("Describe the incident") && getIntent().hasExtra("describe")) {
							editText.setText(getIntent().getStringExtra("describe"));
						} else if (item.getTitle().equals("What did you do about it") && getIntent().hasExtra("actions")) {
							editText.setText(getIntent().getStringExtra("actions"));
						}
					}
					
					// Typing is off; the text changes only through LargeTextActivity, opened by
					// the click handler below.
					editText.setInputType(InputType.TYPE_NULL);
					editText.setSingleLine(false);
					
					// Callback
					final int indexOfField = i;
					editText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The scroll position is remembered because returning from the editor
							// can move the scroll view; onActivityResult scrolls back to it.
							scrollView_Y = scrollView.getScrollY();
							
							Intent intent = new Intent(QuickReportActivity.this, LargeTextActivity.class);
							
							// A field the editor has no entry for is titled with the item's own title.
							String title = field != null ? HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, field.getLabels()).getValue() : item.getTitle();
							intent.putExtra("title", title);
							
							String value = editText.getText().toString();
							intent.putExtra("value", value);
							
							// The request code comes from the row's position: the item at position
							// 7 uses 1007. The map entry lets onActivityResult find this EditText
							// again.
							item.setLargeEditFieldId(indexOfField + LARGE_TEXTFIELD_INDEX);
							mapLargeEditText.put(item.getLargeEditFieldId(), editText);
							startActivityForResult(intent, item.getLargeEditFieldId());
						}
					});
					
					reportItemFieldMap.put(item, editText);
					
				} else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton) {
					ll_field = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_radiobutton, ll_container, false);
					
					RadioGroup radioGroup = (RadioGroup) ll_field.findViewById(R.id.RadioGroup);
					
					// Index 0 means yes and 1 means no. The stored value is the localized Yes or
					// No text, which getEmailBody prints.
					radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							switch (checkedId) {
							case R.id.rb_yes:
								item.setIndex(0);
								item.setValue(getString(R.string.Yes));
								break;
							case R.id.rb_no:
								item.setIndex(1);
								item.setValue(getString(R.string.No));
								break;
							}
						}
					});
					
					RadioButton rb_yes = (RadioButton) ll_field.findViewById(R.id.rb_yes);
					RadioButton rb_no = (RadioButton) ll_field.findViewById(R.id.rb_no);
					
					// Any other index leaves both buttons unchecked, and the item keeps its old
					// value until the user picks one.
					if (item.getIndex() == 0) {
						rb_yes.setChecked(true);
						rb_no.setChecked(false);
					} else if (item.getIndex() == 1) {
						rb_yes.setChecked(false);
						rb_no.setChecked(true);
					}
					
					reportItemFieldMap.put(item, radioGroup);
					
				} else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext) {
					ll_field = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_radiobutton_largetext, ll_container, false);
					
					final LinearLayout ll_largetext = (LinearLayout) ll_field.findViewById(R.id.ll_largetext);
					final EditText editText = (EditText) ll_field.findViewById(R.id.EditText);
					
					// The nested item holds the comment text and gets its own map entry, so
					// saveItems and postString can reach the EditText through the outer item.
					final ReportItem largetextItem = item.getRadiobutton_largetext();
					editText.setText(largetextItem.getValue());
					editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					reportItemFieldMap.put(largetextItem, editText);
					
					RadioGroup radioGroup = (RadioGroup) ll_field.findViewById(R.id.RadioGroup);
					
					radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							switch (checkedId) {
							case R.id.rb_yes:
								item.setIndex(0);
								// Good hides the comment box but keeps its text, and postString
								// still sends whatever the box holds.
								ll_largetext.setVisibility(View.GONE);
								break;
							case R.id.rb_no:
								item.setIndex(1);
								ll_largetext.setVisibility(View.VISIBLE);
								// Choosing "no" (Poor) reveals the text box and clears it, so
								// comments typed earlier are not kept; a restored "Poor" gets its
								// saved comment back below.
								editText.setText("");
								break;
							}
						}
					});
					
					RadioButton rb_yes = (RadioButton) ll_field.findViewById(R.id.rb_yes);
					// These button texts are the same words postString compares with option labels
					// when it uploads this field.
					rb_yes.setText("Good");
					RadioButton rb_no = (RadioButton) ll_field.findViewById(R.id.rb_no);
					rb_no.setText("Poor");
					
					if (item.getIndex() == 0) {
						rb_yes.setChecked(true);
						rb_no.setChecked(false);
						ll_largetext.setVisibility(View.GONE);
					} else if (item.getIndex() == 1) {
						rb_yes.setChecked(false);
						rb_no.setChecked(true);
						ll_largetext.setVisibility(View.VISIBLE);
						editText.setText(largetextItem.getValue());
					}
					
					reportItemFieldMap.put(item, radioGroup);
					
				} else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
					ll_field = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_spinner, ll_container, false);
					
					Spinner spinnerForm = (Spinner) ll_field.findViewById(R.id.spinner);
					// The receiver spinner lists mail receivers instead of editor options. It is
					// shared with parseJson, saveReport and postString through
					// spinnerReceiverMail.
					if (item.getSpinnerType() == ReportItem.SpinnerTypeEnum.receiver) {
						spinnerReceiverMail = spinnerForm;
						
						emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
						if (emailJson != null && emailJson.length() > 0) {
							// Fills the spinner from the cached list at once; the download started
							// in onCreate calls parseJson again when it arrives.
							parseJson(emailJson);
						}
						
						int index = -1;
						// A new report whose item has index 0 uses the preferred receiver from
						// settings; otherwise the report's saved receiver setting id is looked up.
						// A result of -1 leaves the default selection.
						if (item.getIndex() == 0 && report.getId() == 0) {
							index = HSEQReportsUtils.getReceiverIndexBySettingId(sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph);
						} else {
							index = HSEQReportsUtils.getReceiverIndexBySettingId(report.getReceiverMailSettingId(), sph);
						}
						
						if (index > -1) {
							spinnerReceiverMail.setSelection(index);
						}
					} else {
						initSpinner(field, spinnerForm);
						
						// Guards against a stored index past the end: for example, index 5 with
						// three options plus the blank entry (count 4) is not applied.
						if (item.getIndex() < spinnerForm.getCount()) {
							spinnerForm.setSelection(item.getIndex());
						}
					}
					reportItemFieldMap.put(item, spinnerForm);
				} else if (item.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
					ll_field = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_checkbox, ll_container, false);
					FlowTagLayout tagLayout = (FlowTagLayout) ll_field.findViewById(R.id.ftl_checkbox);
					final TagAdapter<HSEQTagEntity> checkboxAdapter = new TagAdapter<HSEQTagEntity>(this);
					// Mode 2 lets several tags be selected at once.
					tagLayout.setTagCheckedMode(2); // Multiple selection
					tagLayout.setAdapter(checkboxAdapter);
					
					final List<HSEQTagEntity> dataSource = new ArrayList<HSEQTagEntity>();
					
					// Init item data to view
					if (field != null && field.getOptions() != null) {
						ArrayList<HSEQOption> arrayOptions = field.getOptions();
						String value = item.getValue();
						
						// Every option becomes a tag; unlike the spinner there is no blank entry.
						for (int j = 0;j < arrayOptions.size();j++) {
							HSEQOption option = arrayOptions.get(j);
							boolean checked = false;
							// The stored value wraps each chosen id in ## marks, so searching for
							// ##1## does not match inside ##12##.
							if (value != null && value.indexOf("##" + option.getId() + "##") > -1) {
								checked = true;
							}
							
							dataSource.add(new HSEQTagEntity(HSEQEditorUtils.getLanguageLabelByLabels(this, option.getLabels()).getValue(), option.getId(), checked));
						}
					}
					
					checkboxAdapter.onlyAddAll(dataSource);
					
					tagLayout.setOnTagSelectListener(new OnTagSelectListener() {
						@Override
						public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
							// Rebuilds both strings from the whole selection on each change. For
							// selected options with ids 4 and 9, titled A and B, the value becomes
							// ##4##9## and the display text becomes A, B. An empty selection
							// stores empty strings.
							if (selectedList != null && selectedList.size() > 0) {
								StringBuilder ids = new StringBuilder();
								StringBuilder titles = new StringBuilder();
								// The selected numbers are positions in dataSource, which holds
								// the options in editor order.
								for(int index: selectedList){
									HSEQTagEntity e = dataSource.get(index);
									ids.append("##");
									ids.append(e.getId());
									
									if (titles.length() > 0) {
										titles.append(", ");
									}
									titles.append(e.getTitle());
								}
								
								// Adds the closing marks; ids is never empty here, so a single id
								// 4 gives ##4##.
								if (ids.length() > 2) {
									ids.append("##");
								}
								
								item.setCheckboxStrings(titles.toString());
								item.setValue(ids.toString());
							} else {
								item.setCheckboxStrings("");
								item.setValue("");
							}
						}
					}); 
					
					reportItemFieldMap.put(item, tagLayout);
				} else {
					ll_field = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_textfield, ll_container, false);
				}
				
				// Handle common staff
				if (item.isMandatory()) {
					TextView starTextView = (TextView) ll_field.findViewById(R.id.tv_star);
					starTextView.setVisibility(View.VISIBLE);
				}
				
				TextView textView = (TextView) ll_field.findViewById(R.id.tv_title);
				// An editor label in the current language replaces the item's built-in title when
				// one exists.
				if (textView != null && field != null && field.getLabels() != null && field.getLabels().size() > 0) {
					textView.setText(HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue());
				} else {
					textView.setText(item.getTitle());
				}
				
				ll_container.addView(ll_field);
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds the screen for one form. It reads the saved report or form index from the intent,
	 * loads the editor fields and the title, and wires the photo and action buttons. It then
	 * either restores a saved report's items and photos or starts a new report. initContent comes
	 * last because it needs reportItemList and report to be set.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_quickreport);

		// The receiver list download runs off the main thread and hands its result to mHandler,
		// which refreshes the receiver spinner.
		if (AppConfiguration.AUTOMAIL_ENABLED) {
			// Load emails
			new Thread(new LoadEmailsThread()).start();
		}

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		int mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		// Example: a screen 1080 pixels wide gives previews of 1080 / 3 - 30 = 330 pixels.
		imageWidth = mScreenWidth / 3 - 30;

		sph = new SharedPreferencesHelper(this);

		// Load string language resource
		String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);

		if (language != null && language.length() >= 1) {
			// The locale is set before the strings below are read, so titles, labels and option
			// texts follow the stored language.
			LanguageUtil.setDefaultLocale(this, language);
		}

		// Extra data from calling screen
		if (getIntent().getExtras().get("report") != null) {
			report = (Report) getIntent().getExtras().get("report");
			report.setTransient(false);
			index = report.getIndexOfReport();
		} else {
			index = (Integer) getIntent().getExtras().get("index");
		}

		// HSEQ editor fields
		String editorValue = sph.getValue("HSEQEditor");
		// This must come after index is known, because the editor fields are chosen per form.
		editorMap = HSEQEditorUtils.getHSEQFieldMap(editorValue, index);

		tv_title = (TextView) findViewById(R.id.formName);
		// An index outside 1 to 6 leaves the title view unchanged and reportTitle null.
		switch (index) {
		case 1:
			tv_title.setText(R.string.form1name);
			reportTitle = getResources().getString(R.string.form1);
			break;
		case 2:
			tv_title.setText(R.string.form2name);
			reportTitle = getResources().getString(R.string.form2);
			break;
		case 3:
			tv_title.setText(R.string.form3name);
			reportTitle = getResources().getString(R.string.form3);
			break;
		case 4:
			tv_title.setText(R.string.form4name);
			reportTitle = getResources().getString(R.string.form4);
			break;
		case 5:
			tv_title.setText(R.string.form5name);
			reportTitle = getResources().getString(R.string.form5);
			break;
		case 6:
			tv_title.setText(R.string.form6name);
			reportTitle = getResources().getString(R.string.form6);
			break;
		}

		imageButton1 = (ImageButton) findViewById(R.id.ImageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.ImageButton2);
		imageButton3 = (ImageButton) findViewById(R.id.ImageButton3);

		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);

		imageButton1.setOnClickListener(this);
		imageButton2.setOnClickListener(this);
		imageButton3.setOnClickListener(this);

		imageView1.setOnClickListener(this);
		imageView2.setOnClickListener(this);
		imageView3.setOnClickListener(this);

		imageView1.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageWidth));
		imageView2.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageWidth));
		imageView3.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageWidth));

		clearButton = (Button) findViewById(R.id.buttonClear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Yes sits on the negative button and clears the form; No only closes the dialog.
				new AlertDialog.Builder(QuickReportActivity.this).setTitle(R.string.clear_warning_message).setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						clearReport();
					}
				}).setPositiveButton(R.string.No, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
		});

		Button saveButton = (Button) findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Copies view values into the items without validation, then stores the report; no
				// network work happens.
				saveItems(false);
				saveReport();
				Toast.makeText(QuickReportActivity.this, getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show();
			}
		});

		sendButton = (Button) findViewById(R.id.buttonSent);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Validation happens inside saveItems, and when it passes, so does the start of
				// the send flow through loadProgress.
				saveItems(true);
			}
		});

		if (report != null) {
			Gson gson = new Gson();
			JsonParser jsonParser = new JsonParser();

			// The saved JSON is a list of ReportItem objects; any other JSON shape leaves the list
			// empty and the form without fields.
			JsonElement jsonElement = jsonParser.parse(report.getJson());
			if (jsonElement.isJsonArray()) {
				JsonArray array = jsonElement.getAsJsonArray();
				for (int i = 0; i < array.size(); i++) {
					ReportItem item = gson.fromJson(array.get(i), ReportItem.class);
					reportItemList.add(item);
				}
			}

			// Each stored photo shows its preview, hides its own add button and shows the next
			// slot's button, so photos fill the slots in order.
			if (report.getImagePath1() != null && report.getImagePath1().length() > 0) {
				imageView1.setVisibility(View.VISIBLE);
				imageButton1.setVisibility(View.GONE);
				imageButton2.setVisibility(View.VISIBLE);
				haveImage = true;
				imageNumber = 1;

				// Load images
				String imagePath = CommonUtil.getFilesPath(this) + report.getImagePath1() + ".jpg";
				File file = new File(imagePath);
				try {
					imageView1.setImageBitmap(BitmapFactory.decodeStream(file.toURL().openStream()));
				} catch (Exception ex) {
					Log.d("getBitmap", ex.getMessage());
				}
			}
			if (report.getImagePath2() != null && report.getImagePath2().length() > 0) {
				imageView2.setVisibility(View.VISIBLE);
				imageButton2.setVisibility(View.GONE);
				imageButton3.setVisibility(View.VISIBLE);
				haveImage = true;
				imageNumber = 2;

				// Load images
				String imagePath = CommonUtil.getFilesPath(this) + report.getImagePath2() + ".jpg";
				File file = new File(imagePath);
				try {
					imageView2.setImageBitmap(BitmapFactory.decodeStream(file.toURL().openStream()));
				} catch (Exception ex) {
					Log.d("getBitmap", ex.getMessage());
				}
			}
			if (report.getImagePath3() != null && report.getImagePath3().length() > 0) {
				imageView3.setVisibility(View.VISIBLE);
				imageButton3.setVisibility(View.GONE);
				haveImage = true;
				imageNumber = 3;
				// Load images
				String imagePath = CommonUtil.getFilesPath(this) + report.getImagePath3() + ".jpg";
				File file = new File(imagePath);
				try {
					imageView3.setImageBitmap(BitmapFactory.decodeStream(file.toURL().openStream()));
				} catch (Exception ex) {
					Log.d("getBitmap", ex.getMessage());
				}
			}
		} else {
			// Initial common report fields to editor fields
			reportItemList = DynamicReport.getReportItemListByIndex(this, index);
			report = new Report();
			report.setInProgress();
			report.setIndexOfReport(index);
			report.setType(tv_title.getText().toString());
		
			// reportItemFieldMap is still empty here, so this call only resets the photo views and
			// clears the stored photo flags and values for this index.
			clearReport();
		}

		initContent();
		hideKeyboard();
	}
	
	/**
	 * Get value from view to item
	 */
	private void saveItems(boolean needValidate) {
		// Fields are visited in HashMap order. When sending, the first empty mandatory field found
		// shows a toast and returns, so nothing is sent and the entries not yet visited keep their
		// old values.
		for (Iterator<Map.Entry<ReportItem, View>> it = reportItemFieldMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<ReportItem, View> entry = it.next();
			ReportItem item = entry.getKey();
			View view = entry.getValue();

			if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext) {
				EditText editText = (EditText) view;
				item.setValue(editText.getText().toString());
				
				if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date || item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime) {
					if (item.getDbId().equals("t1")) { // Date, t1
						// Only the date field t1 sets the report date, which also names the PDF
						// and XML files through getFileName.
						report.setDate(editText.getText().toString());
					}
				}
				
			} else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton || item.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
				// Values are already stored by the view listeners
			} else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext) {
				ReportItem largetextItem = item.getRadiobutton_largetext();
				// The nested comment item has its own map entry that points at the EditText.
				EditText editText = (EditText) reportItemFieldMap.get(largetextItem);
				largetextItem.setValue(editText.getText().toString());
				
			} else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
				Spinner spinnerForm = (Spinner) view;
				
				if (spinnerForm == null) {
					continue;
				}
				
				if (spinnerForm.getSelectedItem() != null) {
					item.setValue(spinnerForm.getSelectedItem().toString());
				}
				// The position is stored as the index, so 0 means the blank entry.
				item.setIndex(spinnerForm.getSelectedItemPosition());
				
				// With no receiver list loaded the spinner has no selected item, and the stored
				// receiver is kept.
				if (item.getSpinnerType() == ReportItem.SpinnerTypeEnum.receiver && spinnerForm.getSelectedItem() != null) {
					report.setReceiverMail(spinnerForm.getSelectedItem().toString()); // For local storage
					report.setReceiverMailIndex(spinnerForm.getSelectedItemPosition());
				}
			}
			
			if (needValidate && item.isMandatory() && (item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext)) {
				if (item.getValue() == null || item.getValue().length() == 0) {
					Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
					return;
				}
			}
			if (needValidate && item.isMandatory() && item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
				// Position 0 is the blank first entry of both option and receiver spinners, so it
				// counts as no choice.
				if (item.getIndex() == 0) {
					Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		
		// Reached only when every mandatory text, large-text and spinner field has a value.
		if (needValidate) {
			loadProgress();
		}
	}
	
	/**
	 * Parsing emails from JSON string
	 * @param value JSON string
	 */
	private void parseJson(String value) {
		// With no receiver spinner there is nothing to fill, and mailList stays as it is.
		if (spinnerReceiverMail == null) {
			return;
		}
		
		try {
			String address = "";
			Gson gson = new Gson();
			JsonParser jsonParser = new JsonParser();
			JsonArray array = jsonParser.parse(value).getAsJsonArray();
			
			// An empty list keeps the current adapter and mailList.
			if (array.size() > 0) {
				mailList.clear();
				// The placeholder at position 0 matches the blank spinner entry and keeps
				// positions and list indices aligned: spinner position 2 is mailList.get(2), the
				// second downloaded receiver.
				mailList.add(new Mails());
				String[] items = new String[array.size() + 1];
				items[0] = "";
				for (int i = 0; i < array.size(); i++) {
					Mails mail = gson.fromJson(array.get(i), Mails.class);
					mailList.add(mail);
					
					address = mail.getFull_name();
					items[i + 1] = address;
				}
				
				ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
				itemsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerReceiverMail.setAdapter(itemsAdapter);
				
				int index = -1;
				// A saved report reselects its stored receiver; a new one uses the preferred
				// receiver setting.
				if (report != null && report.getId() > 0) {
					index = HSEQReportsUtils.getReceiverIndexBySettingId(report.getReceiverMailSettingId(), sph);
				} else {
					index = HSEQReportsUtils.getReceiverIndexBySettingId(sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph);
				}
				
				if (index > -1) {
					spinnerReceiverMail.setSelection(index);
				}
			}
			
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Background download of the receiver list. It caches the response in preferences and posts
	 * code 3, so mHandler fills the spinner on the main thread. On any failure it posts 12, which
	 * mHandler handles only by dismissing the progress dialog.
	 */
	private class LoadEmailsThread implements Runnable {
		public void run() {
			Message message = new Message();

			try {
				// mHandler reads emailJson after the message below is delivered.
				emailJson = new HttpsURLConnectionHelper().getPostData("https://www.reportserver.example/sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.UID, "");
				sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
				sph.commit();
				
				message.what = 3;
			} catch (Exception e) {
				message.what = 12;
			}

			mHandler.sendMessage(message);
		}
	}
	
	/**
	 * Runs on the main thread and turns the background threads' result codes into UI steps.
	 * LoadThread posts 1 after an upload, or at once when database sending is off. Either send
	 * thread posts 0 on failure, LoadOfflineThread posts 2 after a local save, and
	 * LoadEmailsThread posts 3 with fresh receivers.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// A successful send marks the report sent with upload state 1 and stores it before
				// mailing or closing.
				report.setSent();
				report.setUpload(1);
				saveReport();

				if (AppConfiguration.EMAIL_ENABLED) {
					sentEmail();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(QuickReportActivity.this);
					builder.setTitle(R.string.successToDatabase).setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			} else if (msg.what == 0) {
				Toast.makeText(QuickReportActivity.this, "Commit failed, please retry!", Toast.LENGTH_LONG).show();
			} else if (msg.what == 2) {
				// The offline path records upload state 2 without calling setSent here; sentEmail
				// marks the report sent when mail is enabled.
				report.setUpload(2);
				saveReport();
				
				if (AppConfiguration.EMAIL_ENABLED) {
					sentEmail();
				} else {
					finish();
				}
			} else if (msg.what == 3) {
				// Show emails into spinner
				parseJson(emailJson);
			}

			// Every code ends here, so the progress dialog closes after success, failure or the
			// receiver refresh; the field is null until a send starts.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		// Add buttons open the pick-or-take dialog for their slot; previews open the edit options
		// instead.
		switch (v.getId()) {
		case R.id.ImageButton1:
			imageIndex = 1;
			addImage(false);
			break;
		case R.id.ImageButton2:
			imageIndex = 2;
			addImage(false);
			break;
		case R.id.ImageButton3:
			imageIndex = 3;
			addImage(false);
			break;
		}

		// Replace or Delete
		switch (v.getId()) {
		case R.id.imageView1:
			imageIndex = 1;
			editImage();
			break;
		case R.id.imageView2:
			imageIndex = 2;
			editImage();
			break;
		case R.id.imageView3:
			imageIndex = 3;
			editImage();
			break;
		}
	}
	
	private void editImage() {
		// Only the highest filled slot offers delete, so deleting never leaves a gap. With slots 1
		// and 2 filled, tapping slot 2 gives 2 - 2 = 0 and the full dialog, while tapping slot 1
		// gives -1 and goes straight to addImage(true).
		if ((imageIndex - getTheImagesCount()) == 0) {
			new AlertDialog.Builder(this).setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (imageIndex == 3) {
						imageButton3.setVisibility(View.VISIBLE);
						imageView3.setImageBitmap(null);
						imageView3.setVisibility(View.GONE);

						// An empty flag tells saveReport, getTheImagesCount and clearReport that
						// the slot is free.
						sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "");
						sph.commit();
					} else if (imageIndex == 2) {
						imageButton2.setVisibility(View.VISIBLE);
						// Hiding slot 3's add button keeps photos in order, because only the freed
						// slot can be filled next.
						imageButton3.setVisibility(View.GONE);

						imageView2.setImageBitmap(null);
						imageView2.setVisibility(View.GONE);

						sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "");
						sph.commit();
					} else if (imageIndex == 1) {
						imageButton1.setVisibility(View.VISIBLE);
						imageButton2.setVisibility(View.GONE);

						imageView1.setImageBitmap(null);
						imageView1.setVisibility(View.GONE);

						sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "");
						sph.commit();
					}
				}
			}).setNeutralButton(R.string.editImage, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Saving first writes the archive copy, so an existing report's photo file is
					// current before the editor opens it.
					saveReport();

					String imgpath = "";
					if (report != null && report.getId() > 0) {
						imgpath = CommonUtil.getFilesPath(QuickReportActivity.this) + (imageIndex == 1 ? report.getImagePath1() : imageIndex == 2 ? report.getImagePath2() : report.getImagePath3()) + ".jpg";
					} else {
						imgpath = CommonUtil.getFilesPath(QuickReportActivity.this) + imageIndex + "" + index + ".jpg";
					}
					
					Intent intent = new Intent(QuickReportActivity.this, PhotoEditor.class);
					intent.putExtra("filepath", imgpath);
					startActivityForResult(intent, EDIT_PHOTO);
				}
			}).setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					addImage(true);
				}
			}).show();
		} else {
			addImage(true);
		}
	}

	/**
	 * Returns the highest slot whose preference flag is set, not a count: flags on slots 1 and 3
	 * give 3, and no flags give 0.
	 */
	private int getTheImagesCount() {
		String s3 = sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index);
		String s2 = sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index);
		String s1 = sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index);

		if (s3.length() > 0) {
			return 3;
		} else {
			if (s2.length() > 0) {
				return 2;
			} else {
				if (s1.length() > 0) {
					return 1;
				} else {
					return 0;
				}
			}
		}
	}
	
	/**
	 * Shows a dialog to pick a photo from the gallery or take one with the camera for slot
	 * imageIndex. When add is set, it also offers to open the current photo in the photo editor.
	 * Results arrive in onActivityResult under SELECT_IMAGE, CAPTURE_IMAGE or EDIT_PHOTO.
	 */
	private void addImage(boolean add) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton(R.string.select_picture, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");

				startActivityForResult(intent, SELECT_IMAGE);

			}
		});

		builder.setPositiveButton(R.string.take_picture, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					// The camera writes into a fixed Pic.jpg in the app file directory, which
					// onActivityResult reads back; each capture overwrites the previous one.
					File fileDIR = new File(FileUtils.getFileDir(QuickReportActivity.this));
					File tempFile = new File(fileDIR.getPath(), "Pic.jpg");
					
					if (!fileDIR.exists()) {
						fileDIR.mkdirs();
					}
					
					if (!tempFile.exists()) {
						try {
							tempFile.createNewFile();
						} catch (IOException e) {
							Log.d("", e.getMessage());
						}
					}
					
	    			FileUtils.startActionCapture(QuickReportActivity.this, tempFile, CAPTURE_IMAGE);
				} else {
					Toast.makeText(getBaseContext(), "Camera is not available", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		if (add) {
			builder.setNeutralButton(R.string.editImage, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// As in editImage, the report is saved first so an existing report's archive
					// photo is current before the editor opens it.
					saveReport();

					String imgpath = "";
					if (report != null && report.getId() > 0) {
						imgpath = CommonUtil.getFilesPath(QuickReportActivity.this) + (imageIndex == 1 ? report.getImagePath1() : imageIndex == 2 ? report.getImagePath2() : report.getImagePath3()) + ".jpg";
					} else {
						imgpath = CommonUtil.getFilesPath(QuickReportActivity.this) + "hseq" + imageIndex + "" + index + ".jpg";
					}

					Intent intent = new Intent(QuickReportActivity.this, PhotoEditor.class);
					intent.putExtra("filepath", imgpath);
					startActivityForResult(intent, EDIT_PHOTO);
				}
			});
		}

		builder.show();
	}
	
	/**
	 * Decides how a validated report leaves the device. With no connection and database sending
	 * on, it offers a local save when syncing is enabled and otherwise shows a warning and stops.
	 * With a connection, or with database sending off, it shows progress and starts LoadThread.
	 */
	private void loadProgress() {
		if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB && AppConfiguration.SYNC) {
			offline();
			return;
		}
		
		if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
			AlertDialog.Builder warningDialog = new AlertDialog.Builder(this);
			warningDialog.setTitle(R.string.failToDatabase).setMessage(R.string.noInternet).setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}).show();
			return;
		}
		
		mProgressDialog = new ProgressDialog(this);
		// The message names either a database upload or a plain send, matching what LoadThread
		// will do.
		mProgressDialog.setMessage(this.getString(AppConfiguration.SEND_TO_DB ? R.string.sentingToDatabase : R.string.send));

		mProgressDialog.show();
		new Thread(new LoadThread()).start();
	}

	/**
	 * Asks before saving locally; only OK starts the offline save.
	 */
	private void offline() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.offline_upload_title)
				.setMessage(getResources().getString(R.string.offline_upload_message))
				.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						loadOfflineProgress();
					}
				})
				.show();
	}
	
	private void loadOfflineProgress() {
		mProgressDialog = CommonUtil.loadProgressDialog(this, "");
		mProgressDialog.show();
		new Thread(new LoadOfflineThread()).start();
	}
	
	/**
	 * Uploads when database sending is on, then posts 1. With sending off it posts 1 at once, so
	 * mHandler goes straight to mail or the success dialog. An exception from getData posts 0.
	 */
	private class LoadThread implements Runnable {
		public void run() {
			Message message = new Message();

			try {
				if (AppConfiguration.SEND_TO_DB) {
					getData();
				}

				message.what = 1;
			} catch (Exception e) {
				message.what = 0;
			}

			mHandler.sendMessage(message);
		}
	}
	
	/**
	 * Stores the report and, when mail is enabled, writes the PDF off the main thread, then posts
	 * 2; any exception posts 0.
	 */
	private class LoadOfflineThread implements Runnable {
		public void run() {
			Message message = new Message();

			try {
				saveReport();
				
				if (AppConfiguration.EMAIL_ENABLED) {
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
	 * Saves the report, posts its fields to the report API, reads the new server id from the
	 * response, and then uploads each stored photo with that id. Failures in the post or in
	 * reading the id are rethrown, so LoadThread reports failure. Photo upload errors are only
	 * logged, so the report still counts as sent.
	 */
	private void getData() throws Exception  {
		// saveReport also refreshes haveImage and the image paths read below.
		saveReport();

		try {
			String string = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/add", postString());
			Log.d("submit", string);
			
			Gson gson = new Gson();
			ReturnModel returnModel = gson.fromJson(string, ReturnModel.class);

			// A missing or non-numeric id throws here and ends the send as a failure.
			int id = Integer.parseInt(returnModel.getId());
			if (!haveImage) {
				return;
			}

			String imagePath = CommonUtil.getFilesPath(this);

			List<String[]> arrays = new ArrayList<String[]>();
			arrays.add(new String[] { "uid", AppConfiguration.UID });
			arrays.add(new String[] { "id", id + "" });
			arrays.add(new String[] { "report", "quick" });
			arrays.add(new String[] { "sub_report", "enclosure" });
			
			// A failing photo stops the remaining photo uploads but not the send.
			try {
				// Pic 1
				if (report.getImagePath1() != null && report.getImagePath1().length() > 0) {
					String image_path = imagePath + report.getImagePath1() + ".jpg";
					byte[] image_data = CommonUtil.inputStream2Byte(new FileInputStream(new File(image_path)));
					// The server file name joins the server id and the slot: 42_1.jpg for slot 1
					// of report 42.
					String string_pic = new HttpsURLConnectionHelper().uploadFile(image_data, id + "_1.jpg", arrays, "filename");
					Log.d("upload picture", string_pic);
				}

				// Pic 2
				if (report.getImagePath2() != null && report.getImagePath2().length() > 0) {
					String image_path = imagePath + report.getImagePath2() + ".jpg";
					byte[] image_data = CommonUtil.inputStream2Byte(new FileInputStream(new File(image_path)));
					String string_pic = new HttpsURLConnectionHelper().uploadFile(image_data, id + "_2.jpg", arrays, "filename");
					Log.d("upload picture", string_pic);
				}

				// Pic 3
				if (report.getImagePath3() != null && report.getImagePath3().length() > 0) {
					String image_path = imagePath + report.getImagePath3() + ".jpg";
					byte[] image_data = CommonUtil.inputStream2Byte(new FileInputStream(new File(image_path)));
					String string_pic = new HttpsURLConnectionHelper().uploadFile(image_data, id + "_3.jpg", arrays, "filename");
					Log.d("upload picture", string_pic);
				}
			} catch (Exception e) {
				Log.d("upload picture", e.getMessage());
			}
		} catch (Exception e) {
			throw new Exception(e);
		} 
	}

	/**
	 * Builds the URL-encoded form body for the upload from the live views, not from the stored
	 * items. It holds the account fields, the form's type id, the reporter name, the receiver when
	 * automail is on, and one HrReport entry keyed by dbId for each mapped field.
	 */
	private String postString() {
		StringBuffer stringBuffer = new StringBuffer();

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("uid", AppConfiguration.UID));
		params.add(new BasicNameValuePair("hr_hash", HttpsURLConnectionHelper.getKey()));
		params.add(new BasicNameValuePair("HrReport[uid]", AppConfiguration.UID));
		
		// Indexes 1 to 4 have their own type ids; any other index keeps the default, which is the
		// same id as index 1.
		int typeId = 506;
		if (index == 1) {
			typeId = 506;
		} else if (index == 2) {
			typeId = 508;
		} else if (index == 3) {
			typeId = 3195;
		} else if (index == 4) {
			typeId = 3196;
		}
		params.add(new BasicNameValuePair("HrReport[type_id]", typeId + ""));
		params.add(new BasicNameValuePair("HrReport[status]", "Open"));
		// The reporter is the two name settings joined by a space.
		params.add(new BasicNameValuePair("HrReport[" + AppConfiguration.REPORTBY_ID + "]", sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2)));

		if (AppConfiguration.AUTOMAIL_ENABLED) {
			int position = spinnerReceiverMail.getSelectedItemPosition();
			// The spinner position indexes mailList directly, so position 0 selects the
			// placeholder entry.
			if (mailList != null && mailList.size() > 0 && position < mailList.size()) {
				Mails mailSelected = mailList.get(position);
				params.add(new BasicNameValuePair("HrReport[receiver_mail]", mailSelected.getEmail()));
				params.add(new BasicNameValuePair("HrReport[setting_id]", mailSelected.getSetting_id()));
			}
			
			params.add(new BasicNameValuePair("HrReport[your_mail]", sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL)));
		}

		for (Iterator<Map.Entry<ReportItem, View>> it = reportItemFieldMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<ReportItem, View> entry = it.next();
			ReportItem item = entry.getKey();
			View view = entry.getValue();

			if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext) {
				EditText editText = (EditText) view;
				params.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", editText.getText().toString()));
			} else if (item.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
				params.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", item.getValue()));
			} else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton) {
				RadioGroup radioGroup = (RadioGroup) view;
				
				// Any state other than yes, including no choice, counts as No. The word is
				// compared with each option's label in the current language; when none matches, no
				// parameter is sent for this field.
				String optionString = radioGroup.getCheckedRadioButtonId() == R.id.rb_yes ? "Yes" : "No";
				HSEQField field = editorMap.get(item.getDbId());
				if (field != null && optionString.length() > 0) {
					ArrayList<HSEQOption> arrayOptions = field.getOptions();
					if (arrayOptions != null) {
						for (int i = 0; i < arrayOptions.size(); i++) {
							HSEQOption option = arrayOptions.get(i);
							if (HSEQEditorUtils.getLanguageLabelByLabels(this, option.getLabels()).getValue().equals(optionString)) {
								params.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", option.getId()));
								break;
							}
						}
					}
				}
			} else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext) {
				RadioGroup rg = (RadioGroup) view;
				
				// Uses the same matching as the radio case, with Good and Poor. The comment text
				// is sent under the nested item's id whichever button is chosen.
				String optionString = rg.getCheckedRadioButtonId() == R.id.rb_yes ? "Good" : "Poor";
				HSEQField field = editorMap.get(item.getDbId());
				if (field != null && optionString.length() > 0) {
					ArrayList<HSEQOption> arrayOptions = field.getOptions();
					if (arrayOptions != null) {
						for (int i = 0; i < arrayOptions.size(); i++) {
							HSEQOption option = arrayOptions.get(i);
							if (HSEQEditorUtils.getLanguageLabelByLabels(this, option.getLabels()).getValue().equals(optionString)) {
								params.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", option.getId()));
								break;
							}
						}
					}
				}

				ReportItem largetextItem = item.getRadiobutton_largetext();
				EditText editText2 = (EditText) reportItemFieldMap.get(largetextItem);
				params.add(new BasicNameValuePair("HrReport[" + largetextItem.getDbId() + "]", editText2.getText().toString()));
				
			} else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
				Spinner spinner = (Spinner) view;
				// The selected spinner text is matched back to an option id; the blank entry, or a
				// spinner with no editor options, sends nothing.
				String selectedValue = spinner.getSelectedItem() != null ? spinner.getSelectedItem().toString() : null;
				
				HSEQField field = editorMap.get(item.getDbId());
				if (field != null && selectedValue != null && selectedValue.length() > 0) {
					ArrayList<HSEQOption> arrayOptions = field.getOptions();
					if (arrayOptions != null) {
						for (int i = 0; i < arrayOptions.size(); i++) {
							HSEQOption option = arrayOptions.get(i);
							if (HSEQEditorUtils.getLanguageLabelByLabels(this, option.getLabels()).getValue().equals(selectedValue)) {
								params.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", option.getId()));
								break;
							}
						}
					}
				}
				
			}
		}

		// Params
		for (int i = 0; i < params.size(); i++) {
			NameValuePair nameValuePair = params.get(i);
			// Pairs are joined with & after NetworkService.encode has encoded each name and value.
			if (i != 0) {
				stringBuffer.append("&");
			}

			stringBuffer.append(NetworkService.encode(nameValuePair.getName()));
			stringBuffer.append("=");
			stringBuffer.append(NetworkService.encode(nameValuePair.getValue()));
		}
		
		return stringBuffer.toString();
	}
	
	/**
	 * Resets every mapped field view, hides all photo previews so only the first add button
	 * remains, and clears this form's stored values and photo flags. The radio and spinner changes
	 * fire their listeners, so the items are updated too.
	 */
	private void clearReport() {
		for (Iterator<Map.Entry<ReportItem, View>> it = reportItemFieldMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<ReportItem, View> entry = it.next();
			ReportItem item = entry.getKey();
			View view = entry.getValue();

			if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext) {
				EditText editText = (EditText) view;
				editText.setText("");
			} else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton) {
				RadioGroup rg = (RadioGroup) view;
				rg.clearCheck();
				// clearCheck followed by check makes the listener run for No, storing index 1 and
				// the No text even if No was already checked.
				rg.check(R.id.rb_no);
			} else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext) {
				RadioGroup rg = (RadioGroup) view;
				rg.clearCheck();
				// Checking Good hides the comment box through the listener, and the text is
				// cleared as well.
				rg.check(R.id.rb_yes);
				EditText editText = (EditText) reportItemFieldMap.get(item.getRadiobutton_largetext());
				if (editText != null) {
					editText.setText("");
				}
			} else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
				Spinner spinner = (Spinner) view;
				// Position 0 is the blank entry.
				spinner.setSelection(0);
			}
		}

		imageView1.setImageDrawable(null);
		imageView2.setImageDrawable(null);
		imageView3.setImageDrawable(null);

		imageView1.setVisibility(View.GONE);
		imageView2.setVisibility(View.GONE);
		imageView3.setVisibility(View.GONE);

		imageButton1.setVisibility(View.VISIBLE);
		imageButton2.setVisibility(View.GONE);
		imageButton3.setVisibility(View.GONE);

		haveImage = false;
		imageNumber = 0;

		sph.removeAll(index);
		sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "");
		sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "");
		sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "");
		sph.commit();
	}
	
	/**
	 * Serializes the item list into the report, records the selected receiver when automail is on,
	 * and saves. It then copies each flagged working photo into an archive file named after the
	 * saved id. The second save is needed because the archive names depend on the id read after
	 * the first: with id 42 and slots 1 and 3 flagged, the names become report1_42 and report3_42.
	 * Returns that id.
	 */
	private int saveReport() {
		int id;
		
		String json = new Gson().toJson(reportItemList);
		report.setJson(json);
		
		if (AppConfiguration.AUTOMAIL_ENABLED) {
			report.setReceiverMailIndex(spinnerReceiverMail.getSelectedItemPosition());
			// The index checks keep a spinner position past the end of the loaded list, or -1 when
			// no list is loaded, from reading mailList out of range.
			if (spinnerReceiverMail.getSelectedItemPosition() >= 0 && mailList.size() > spinnerReceiverMail.getSelectedItemPosition()) {
				Mails mailSelected = mailList.get(spinnerReceiverMail.getSelectedItemPosition());
				
				report.setReceiverMailSettingId(mailSelected.getSetting_id());
				report.setReceiverMailAddress(mailSelected.getEmail());
			}
		}
		
		// Reset before the flag checks, so a form with no flagged slots leaves haveImage false.
		haveImage = false;
		imageNumber = 0;

		report.save();
		
		id = report.getId();

		// Save bitmap
		if (sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index).length() > 0) {
			haveImage = true;
			imageNumber = 1;
			report.setImagePath1("report1_" + id);
			// getBitmap reads the working file for the slot; if that file cannot be read, the
			// archive write fails and is only logged.
			saveBitmapForArchive(getBitmap(1), report.getImagePath1());
		}
		if (sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index).length() > 0) {
			haveImage = true;
			imageNumber = 2;
			report.setImagePath2("report2_" + id);
			saveBitmapForArchive(getBitmap(2), report.getImagePath2());
		}
		if (sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index).length() > 0) {
			haveImage = true;
			imageNumber = 3;
			report.setImagePath3("report3_" + id);
			saveBitmapForArchive(getBitmap(3), report.getImagePath3());
		}

		// Save again for storage images and save the report
		if (haveImage) {
			report.save();
		}
		
		return id;
	}
	
	/**
	 * Builds the report XML, writes it to the file named by getFileName with the .xml suffix, and
	 * returns the same text. A failed write is logged and the text is still returned.
	 */
	private String getXML() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		stringBuffer.append("<HSEQ>\n");
		stringBuffer.append("<Type>");

		stringBuffer.append(reportTitle);
		stringBuffer.append("</Type>\n");
		
		for (int i = 0;i <reportItemList.size();i++) {
			ReportItem item = reportItemList.get(i);
			HSEQField field = editorMap.get(item.getDbId());
			// Label order: the item's XML title first, then the editor label, then the item title.
			String label = item.getTitle();
			if (field != null && field.getLabels() != null && field.getLabels().size() > 0) {
				label = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
			}
			
			if (item.getXmlTitle() != null && item.getXmlTitle().length() > 0) {
				label = item.getXmlTitle();
			}
			
			stringBuffer.append(XMLUtils.getFieldXML(label, item.getValue()));
			
			// The reporter element follows the first item, matching the mail body and the PDF.
			if (i == 0) {
				String fieldKey = XMLUtils.toCamelCase(getString(R.string.ReportBy));
				
				stringBuffer.append("<" +  fieldKey + ">").append(sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2)).append("</" +  fieldKey + ">\n");
			}
		}

		// Include images to XML file
		if (report.imagePath1 != null && report.imagePath1.length() > 0) {
			// Photos are embedded as Base64 under fixed element names and read from the base
			// images path, not the files path used elsewhere.
			String base64Str = XMLUtils.getImageBase64Str(CommonUtil.getBaseImagesPath(this) + report.imagePath1 + ".jpg");
			stringBuffer.append(XMLUtils.getFieldXML("Bilde1", base64Str));
		}
		if (report.imagePath2 != null && report.imagePath2.length() > 0) {
			String base64Str = XMLUtils.getImageBase64Str(CommonUtil.getBaseImagesPath(this) + report.imagePath2 + ".jpg");
			stringBuffer.append(XMLUtils.getFieldXML("Bilde2", base64Str));
		}
		if (report.imagePath3 != null && report.imagePath3.length() > 0) {
			String base64Str = XMLUtils.getImageBase64Str(CommonUtil.getBaseImagesPath(this) + report.imagePath3 + ".jpg");
			stringBuffer.append(XMLUtils.getFieldXML("Bilde3", base64Str));
		}
		
		stringBuffer.append("</HSEQ>");

		// try write XML document to file
		try {
			File file = new File(getFileName(".xml"));
			PrintWriter writer = new PrintWriter(file);
			writer.print(stringBuffer.toString());
			writer.close();
		} catch (FileNotFoundException e) {
			Log.d("FileNotFoundException", e.getMessage());
		}

		return stringBuffer.toString();
	}
	
	/**
	 * Builds the plain-text mail: a heading, the title, one label : value line per item with the
	 * reporter after the first item, and the closing text with the app name filled in. It also
	 * writes the PDF, and the XML when configured, so sentEmail can attach them after calling it.
	 */
	private String getEmailBody() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(getResources().getString(R.string.mailHead));
		stringBuffer.append("\n\n");
		stringBuffer.append(reportTitle).append("\n");

		for (int i = 0;i < reportItemList.size();i++) {
			ReportItem item = reportItemList.get(i);
			
			HSEQField field = editorMap.get(item.getDbId());
			String label = item.getTitle();
			if (field != null && field.getLabels() != null && field.getLabels().size() > 0) {
				label = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
			}
			stringBuffer.append(label).append(" : ");
			
			if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext) {
				stringBuffer.append(item.getValue()).append("\n");
			} else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton) {
				stringBuffer.append(item.getValue()).append("\n");
			} else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext) {
				// No value is written for this field type
			} else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
				stringBuffer.append(item.getValue()).append("\n");
			} else if (item.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
				// Checkbox items print their option titles, not the ## id string stored as their
				// value.
				stringBuffer.append(item.getCheckboxStrings()).append("\n");
			}
			
			if (i == 0) {
				stringBuffer.append(getString(R.string.ReportBy)).append(" : ");
				stringBuffer.append(sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2)).append("\n");
			}
		}
		stringBuffer.append("\n\n").append(getString(R.string.bottomMail).replace("«APP NAME»", AppConfiguration.APP_NAME));
		
		if (AppConfiguration.ENCLOSED_XML_TO_MAIL) {
			getXML();
		}
		
		generaterPDF();
		return stringBuffer.toString();
	}
	
	/**
	 * Saves the report and marks it sent, then opens a mail chooser with recipients, subject, body
	 * and the PDF attached, plus the XML when configured. The chooser's result returns under
	 * REQ_CODE_EMAIL.
	 */
	private void sentEmail() {
		saveReport();
		
		report.setSent();
		report.save();

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		
		// Add receiver mail
		String mailReceiver = sph.getValue(SharedPreferencesHelper.SETTING4);
		if (mailReceiver != null && mailReceiver.length() > 0) {
			// Several recipients are stored in one setting separated by ;, so three addresses give
			// a three-element array.
			if (mailReceiver.indexOf(";") > -1) {
				String[] mailReceivers = mailReceiver.split(";");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailReceivers);
			} else {
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailReceiver });
			}
		}

		// Mail subject
		String subject = getResources().getString(R.string.subject_custom).replace("«APP NAME»", AppConfiguration.APP_NAME);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

		// Mail body
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// getEmailBody must run before the attachments are listed, because it writes the files
		// they point to.
		String emailBody = getEmailBody();
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

		// Attach
		File file = new File(getFileName(".pdf"));
		Log.d("file", file.getAbsolutePath());
		// FileUtils.getUriForFile supplies the URI that the mail app receives.
		uris.add(FileUtils.getUriForFile(this, file));
		if (AppConfiguration.ENCLOSED_XML_TO_MAIL) {
			File dbFile = new File(getFileName(".xml"));
			uris.add(FileUtils.getUriForFile(this, dbFile));
		}

		if (uris.size() > 0) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
		}

		// Show dialogue
		startActivityForResult(Intent.createChooser(emailIntent, "Email:"), REQ_CODE_EMAIL);
	}
	
	/**
	 * Returns a path under the files directory built from the title and the report date, passed
	 * through CommonUtil.filenameFilter, plus the suffix. Reports with the same title and date
	 * share a name, so a later PDF or XML replaces the earlier one.
	 */
	private String getFileName(String fileSuffix) {
		File dir = new File(CommonUtil.getFilesPath(this));
		if (!dir.exists()) {
			dir.mkdirs();
		}

		String fileName = reportTitle + " " + report.getDate();
		fileName = CommonUtil.filenameFilter(fileName);
		return CommonUtil.getFilesPath(this) + fileName + fileSuffix;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes results by request code. The email, photo-edit and large-text cases return early,
		// and camera and gallery results go to pickedImage.
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result from the chooser counts as done, because the result code is ignored. The
		// activity closes with result RES_CODE_FINISH after the 2.5 s message.
		if (requestCode == REQ_CODE_EMAIL) {
			SVProgressHUD.showInViewWithoutIndicator(this, SVProgressHUD.Style.SUCCESS, getString(R.string.successToDatabase), 2500);
			// Return using a delayed event depending on the SVProgressHUD Status Dismiss Delay
			new Handler().postDelayed(new Runnable() {
				public void run() {
					setResult(ReportsArchiveActivity.RES_CODE_FINISH);
					finish();
				}
			}, 2500);
			return;
		}

		if (requestCode == EDIT_PHOTO) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inJustDecodeBounds = false;
			// RGB_565 uses two bytes per pixel instead of four, halving the memory the preview
			// needs.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inInputShareable = true;
			
			try {
				String imagepath;
				
				if (report != null && report.getId() > 0) {
					imagepath = CommonUtil.getFilesPath(this) + (imageIndex == 1 ? report.getImagePath1() : imageIndex == 2 ? report.getImagePath2() : report.getImagePath3()) + ".jpg";
				} else {
					imagepath = CommonUtil.getFilesPath(this) + "hseq" + imageIndex + "" + index + ".jpg";
				}
				
				// The photo editor's output sits beside its input with _edit added, so
				// report2_42.jpg becomes report2_42_edit.jpg. When that file is missing, for
				// example after a cancel, the original is shown.
				String filepath_edit = imagepath.replace(".jpg", "_edit" + ".jpg");
				
				Bitmap bmp = BitmapFactory.decodeFile(filepath_edit, options);
				if (bmp == null) {
					bmp = BitmapFactory.decodeFile(imagepath, options);
				}
				
				haveImage = true;
                switch(imageIndex) {
                case 1:
                	imageView1.setImageBitmap(bmp);
                	break;
                case 2:
                	imageView2.setImageBitmap(bmp);
                	break;
                case 3:
                	imageView3.setImageBitmap(bmp);
                	break;
                }
                
                // saveBitmap rewrites the working file and deletes the _edit copy, and saveReport
                // then copies the working file into the archive.
                saveBitmap(bmp);
                saveReport();
                
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return;
		}
		
		if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK) {
			File filesDir = new File(FileUtils.getFileDir(this));
			File tempFile = new File(filesDir.getPath(), "Pic.jpg");
			// The capture result is read back from the same Pic.jpg that addImage handed to the
			// camera.
			Bitmap bitmap = DisplayUtils.getInstance().getBitmapFromCameraFile(tempFile);
			pickedImage(bitmap);
		}
		
		// Every large-text request code is 1000 or more, above all other codes in this class.
		if (requestCode >= LARGE_TEXTFIELD_INDEX && resultCode == RESULT_OK) { // Large Edit text fields
			// Posting makes the scroll run after the layout pass that the returned text triggers.
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.scrollTo(0, scrollView_Y);
				}
			});
			
			EditText editText = mapLargeEditText.get(requestCode);
			if (editText != null) {
				editText.setText(data.getExtras().get("value").toString());
				editText.requestFocus();
			}
			
			return;
		}

		// Gallery results need the Intent to get the image URI.
		if (data == null)
			return;
		
		if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK) { // Gallery
			Uri imageUri = data.getData();
			Bitmap bitmap = DisplayUtils.getInstance().getBitmapFromGalleryUri(this, imageUri);
			pickedImage(bitmap);
		}
	}
	
	/**
	 * Stores a new photo for slot imageIndex: it writes the working file, shows the preview,
	 * reveals the next slot's add button and sets the slot flag. For slot 2 on form 3 the flag key
	 * is PIC_PATH2 followed by 3; saveReport, getTheImagesCount and clearReport read it.
	 */
	private void pickedImage(Bitmap bitmap) {
		// A failed decode leaves the slot unchanged.
		if (bitmap == null) {
			Log.w("checkImages", "NULL bitmap");
			return;
		}

		saveBitmap(bitmap);
		haveImage = true;
		
		switch(imageIndex) {
		case 1:
			imageView1.setImageBitmap(bitmap);
			imageView1.setVisibility(View.VISIBLE);
			imageButton1.setVisibility(View.GONE);
			imageButton2.setVisibility(View.VISIBLE);
			sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "YES");
			sph.commit();
			break;
		case 2:
			imageView2.setImageBitmap(bitmap);
			imageView2.setVisibility(View.VISIBLE);
			imageButton2.setVisibility(View.GONE);
			imageButton3.setVisibility(View.VISIBLE);
			sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "YES");
			sph.commit();
			break;
		case 3:
			imageView3.setImageBitmap(bitmap);
			imageView3.setVisibility(View.VISIBLE);
			imageButton3.setVisibility(View.GONE);
			sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "YES");
			sph.commit();
			break;
		}
	}
	
	/**
	 * Writes the bitmap as a quality-100 JPEG to the current slot's working file, hseq followed by
	 * slot and form index (hseq23.jpg for slot 2 on form 3). It first deletes the _edit copy so
	 * onActivityResult does not show an old edit.
	 */
	private void saveBitmap(Bitmap b) {
		try {
			File mdir = new File(CommonUtil.getFilesPath(this));
			if (!mdir.exists()) {
				mdir.mkdirs();
			}
			
			String imagePath = CommonUtil.getFilesPath(this) + "hseq" + imageIndex + "" + index + ".jpg";
			String filepath_edit = imagePath.replace(".jpg", "_edit" + ".jpg");
			// delete edit picture when user change other ones.
			File file_del = new File(filepath_edit);
			file_del.delete();

			FileOutputStream out = new FileOutputStream(new File(imagePath));
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e("Could not save", e.toString());
		}
	}
	
	/**
	 * Same JPEG write as saveBitmap, but to picName plus .jpg and without removing an edit copy.
	 * Errors, including a null bitmap, are logged.
	 */
	private void saveBitmapForArchive(Bitmap b, String picName) {
		try {
			File mdir = new File(CommonUtil.getFilesPath(this));
			if (!mdir.exists()) {
				mdir.mkdirs();
			}

			String imagePath = CommonUtil.getFilesPath(this) + picName + ".jpg";
			FileOutputStream out = new FileOutputStream(new File(imagePath));
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e("Could not save", e.toString());
		}
	}
	
	/**
	 * Decodes the working file for a slot; returns null when the file is missing or unreadable.
	 */
	private Bitmap getBitmap(int position) {
		Bitmap bmp = null;
		String imagePath = CommonUtil.getFilesPath(this) + "hseq" + position + "" + index + ".jpg";
		File file = new File(imagePath);
		try {
			bmp = BitmapFactory.decodeStream(file.toURL().openStream());
		} catch (Exception ex) {
			Log.d("getBitmap", ex.getMessage());
		}

		return bmp;
	}
	
	/**
	 * Opens a date picker that starts at the current date and writes the chosen date into the
	 * field with Utils.formatDate. For datetime fields a 24-hour time picker follows and appends
	 * the time.
	 */
	private void showDateDialog(final EditText editText, final ReportItem.TextFieldTypeEnum textfieldType) {
		hideKeyboard();

		Calendar mCalendar = Calendar.getInstance(Locale.getDefault());
		int month = mCalendar.get(Calendar.MONTH);
		int year = mCalendar.get(Calendar.YEAR);
		int day = mCalendar.get(Calendar.DAY_OF_MONTH);
		
		final int curHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		final int curMinute = mCalendar.get(Calendar.MINUTE);
		
		final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
				String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);

				String mText = Utils.months[selectedMonth];
				String month = mText.substring(0, mText.length() - 1);

				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, selectedYear);
				c.set(Calendar.MONTH, selectedMonth);
				c.set(Calendar.DAY_OF_MONTH, selectedDay);
				Date date = c.getTime();
				editText.setText(Utils.formatDate("no", date));
				
				if (textfieldType == ReportItem.TextFieldTypeEnum.datetime) {
					final String dateOnlyString = Utils.formatDate("no", date);
					// For 24 hours format.
					new FixTimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							// Format as HH:mm, it is 24-hour
							String selectedHour = Integer.toString(hourOfDay);
							// Zero-pads both parts, so 9 hours and 5 minutes become 09:05.
							if (selectedHour.length() == 1) {
								selectedHour = "0" + selectedHour;
							}
							
							String selectedMin = Integer.toString(minute);
							if (selectedMin.length() == 1) {
								selectedMin = "0" + selectedMin;
							}
							
							String dateTime = dateOnlyString + " " + selectedHour + ":" + selectedMin;
							
							editText.setText(dateTime); 
						}
					}, curHour, curMinute, true).show();
				}
			}
		};
		
		DatePickerDialog d = new FixDatePickerDialog(this, datePickerListener, year, month, day);
		d.show();
	}
	
	/**
	 * Writes the report PDF to the path from getFileName. It holds the title and logo, a
	 * two-column table of text and spinner fields with the reporter after the first item, a
	 * one-column table of large-text and checkbox fields, fixed signature sections, a closing note
	 * and any stored photos. Document and IO errors are printed to stderr, and the document is
	 * closed either way.
	 */
	private void generaterPDF() {
		Document document = new Document(PageSize.A4);
		// The true flag numbers the pages after the Page: text.
		HeaderFooter footer = new HeaderFooter(new Phrase("Page: ", baseFont), true);
		footer.setBorder(Rectangle.NO_BORDER);

		try {
			PdfWriter wr = PdfWriter.getInstance(document, new FileOutputStream(getFileName(".pdf")));
			document.setFooter(footer);

			wr.setPageEvent(new Watermark());
			
			pageNumberForPDF = 1;
			document.open();
			
			// 72 points are taken off for the default 36-point side margins: A4 is 595 points
			// wide, which leaves tables 523 points wide.
			float documentWidth = document.getPageSize().getWidth() - 72;
			
			// Header
			float[] headerWidths = { 25, 7 };
			PdfPTable headerTable = new PdfPTable(headerWidths);
			headerTable.setTotalWidth(documentWidth);
			headerTable.setLockedWidth(true);
			
			Phrase headerPhrase = new Phrase(reportTitle, boldFont22);
			PdfPCell c1 = new PdfPCell(headerPhrase);
			c1.setBorder(Rectangle.NO_BORDER);
			c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
			headerTable.addCell(c1);

			Image image = Image.getInstance(getImageStream(getResources(), R.drawable.logo300_normal).toByteArray());
			PdfPCell c2 = new PdfPCell(image, true);
			c2.setPadding(CELL_PADDING_WIDTH);
			c2.setBorder(Rectangle.NO_BORDER);
			headerTable.addCell(c2);

			document.add(headerTable);

			// Date table data
			PdfPTable dataTable = new PdfPTable(2);
			dataTable.setTotalWidth(documentWidth);
			dataTable.setLockedWidth(true);
			
			for (int i = 0;i < reportItemList.size();i++) {
				ReportItem item = reportItemList.get(i);
				
				// Only text fields and spinners go in this table; radio fields appear only in the
				// mail body and the XML.
				if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
					Phrase phrase = new Phrase();
					
					HSEQField field = editorMap.get(item.getDbId());
					String label = item.getTitle();
					if (field != null && field.getLabels() != null && field.getLabels().size() > 0) {
						label = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
					}
					phrase.add(new Chunk(label + " : ", boldFont10));
					
					// A spinner without options (none loaded) has no value.
					phrase.add(new Chunk(item.getValue() == null ? "" : item.getValue(), font10));

					PdfPCell cell = new PdfPCell(phrase);
					cell.setPadding(CELL_PADDING_WIDTH);
					dataTable.addCell(cell);
					
					// The reporter cell follows only when the first item is a text field or
					// spinner.
					if (i == 0) {
						Phrase RBphrase = new Phrase();
						RBphrase.add(new Chunk(getString(R.string.ReportBy) + " : ", boldFont10));
						
						String string = sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2);
						RBphrase.add(new Chunk(string, font10));

						PdfPCell cell1 = new PdfPCell(RBphrase);
						cell1.setPadding(CELL_PADDING_WIDTH);
						dataTable.addCell(cell1);
					}
				}
			}

			document.add(dataTable);
			document.add(new Paragraph("  "));

			// Large text and checkbox fields
			PdfPTable dataTable1 = new PdfPTable(1);
			dataTable1.setTotalWidth(documentWidth);
			dataTable1.setLockedWidth(true);
			
			for (int i = 0;i < reportItemList.size();i++) {
				ReportItem item = reportItemList.get(i);
				if (item.getFieldType() == ReportItem.FieldTypeEnum.largetext) {
					HSEQField field = editorMap.get(item.getDbId());
					String label = item.getTitle();
					if (field != null && field.getLabels() != null && field.getLabels().size() > 0) {
						label = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
					}
					
					Phrase phrase = new Phrase();
					
					phrase.add(new Chunk(label, boldFont10));
					phrase.add(new Chunk("\n\n"));
					
					phrase.add(new Chunk(item.getValue(), font10));
					
					PdfPCell cell = new PdfPCell(phrase);
					cell.setPadding(CELL_PADDING_WIDTH);
					dataTable1.addCell(cell);
				} else if (item.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
					HSEQField field = editorMap.get(item.getDbId());
					String label = item.getTitle();
					if (field != null && field.getLabels() != null && field.getLabels().size() > 0) {
						label = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
					}
					
					Phrase phrase = new Phrase();
					
					phrase.add(new Chunk(label, boldFont10));
					phrase.add(new Chunk("\n\n"));
					phrase.add(new Chunk(item.getCheckboxStrings(), font10));
					
					PdfPCell cell = new PdfPCell(phrase);
					cell.setPadding(CELL_PADDING_WIDTH);
					dataTable1.addCell(cell);
				}
			}
			document.add(dataTable1);
			
			
			document.add(new Paragraph(" "));

			Phrase waPhrase = new Phrase(getString(R.string.pdf10), boldFont12);
			document.add(waPhrase);
			PdfPTable dataTable2 = new PdfPTable(2);
			dataTable2.setTotalWidth(documentWidth);
			dataTable2.setLockedWidth(true);

			Phrase phrase1 = new Phrase();
			
			// Forms 3 and 6 use a different heading for the first box.
			if (index == 3 || index == 6) {
				phrase1.add(new Chunk(getString(R.string.pdf12), boldFont10));
			} else {
				phrase1.add(new Chunk(getString(R.string.pdf1), boldFont10));
			}

			// The blank lines reserve writing space inside the cell.
			phrase1.add(new Chunk("\n\n\n\n" + "\n\n\n\n"));

			PdfPCell cell1 = new PdfPCell(phrase1);
			cell1.setColspan(2);
			cell1.setPadding(CELL_PADDING_WIDTH);
			
			dataTable2.addCell(cell1);

			Phrase phrase2 = new Phrase();
			phrase2.add(new Chunk(getString(R.string.pdf2), boldFont10));
			phrase2.add(new Chunk("\n\n\n\n"));
			PdfPCell cell2 = new PdfPCell(phrase2);
			cell2.setPadding(CELL_PADDING_WIDTH);
			dataTable2.addCell(cell2);

			Phrase phrase3 = new Phrase();
			phrase3.add(new Chunk(getString(R.string.pdf3), boldFont10));
			phrase3.add(new Chunk("\n\n\n\n"));
			PdfPCell cell3 = new PdfPCell(phrase3);
			cell3.setPadding(CELL_PADDING_WIDTH);
			dataTable2.addCell(cell3);

			Phrase phrase4 = new Phrase();
			phrase4.add(new Chunk(getString(R.string.pdf4), boldFont10));
			phrase4.add(new Chunk("\n\n\n\n" + "\n\n\n\n"));
			PdfPCell cell4 = new PdfPCell(phrase4);
			cell4.setColspan(2);
			cell4.setPadding(CELL_PADDING_WIDTH);
			dataTable2.addCell(cell4);

			document.add(dataTable2);
			document.add(new Paragraph("  "));

			// Five columns: label, line, spacer, label, line. The default cell has only a bottom
			// border, so the unstyled cells draw the lines to write on.
			float[] boldArray = { 2, 2, .5f, 2, 2 };
			PdfPTable table = new PdfPTable(boldArray);
			table.getDefaultCell().setBorder(Rectangle.BOTTOM);
			
			table.setTotalWidth(documentWidth);
			table.setLockedWidth(true);
			table.setHorizontalAlignment(Element.ALIGN_LEFT);

			PdfPCell tcell1 = new PdfPCell(new Phrase(getResources().getString(R.string.pdf5), boldFont10));
			tcell1.setBorder(Rectangle.NO_BORDER);
			tcell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
			table.addCell(tcell1);
			table.addCell(new Phrase("\n", font8));

			PdfPCell tcell2 = new PdfPCell(new Phrase("  ", boldFont10));
			tcell2.setBorder(Rectangle.NO_BORDER);
			tcell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
			table.addCell(tcell2);

			PdfPCell tcell3 = new PdfPCell(new Phrase(getResources().getString(R.string.pdf6), boldFont10));
			tcell3.setBorder(Rectangle.NO_BORDER);
			tcell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
			table.addCell(tcell3);
			table.addCell(new Phrase("\n", font8));

			PdfPCell tcell4 = new PdfPCell(new Phrase("  ", font5));
			// A full-width blank row spaces the two label rows apart.
			tcell4.setColspan(5);
			tcell4.setBorder(Rectangle.NO_BORDER);
			table.addCell(tcell4);

			PdfPCell tcell5 = new PdfPCell(new Phrase(getResources().getString(R.string.pdf7), boldFont10));
			tcell5.setBorder(Rectangle.NO_BORDER);
			tcell5.setVerticalAlignment(Element.ALIGN_BOTTOM);
			table.addCell(tcell5);
			table.addCell(new Phrase("\n", font10));

			PdfPCell tcell6 = new PdfPCell(new Phrase("  ", boldFont10));
			tcell6.setBorder(Rectangle.NO_BORDER);
			tcell6.setVerticalAlignment(Element.ALIGN_BOTTOM);
			table.addCell(tcell6);

			PdfPCell tcell7 = new PdfPCell(new Phrase(getResources().getString(R.string.pdf8), boldFont10));
			tcell7.setBorder(Rectangle.NO_BORDER);
			tcell7.setVerticalAlignment(Element.ALIGN_BOTTOM);
			table.addCell(tcell7);
			table.addCell(new Phrase("\n", font10));
			document.add(table);
			document.add(new Paragraph("  "));

			// When CUSTOM_MAIL_PDF is set the closing note is bottomPDF with the app name;
			// otherwise it is pdf9 in 9-point red bold.
			if (AppConfiguration.CUSTOM_MAIL_PDF) {
				String string = getString(R.string.bottomPDF).replace("«APP NAME»", AppConfiguration.APP_NAME);
				Paragraph paragraph = new Paragraph(string, font10);
				document.add(paragraph);
			} else {
				Font bottomFont = new Font(baseBoldFont.getFamily(), 9, baseBoldFont.getStyle());
				bottomFont.setColor(Color.RED);
				
				Paragraph paragraph = new Paragraph(getResources().getString(R.string.pdf9), bottomFont);
				document.add(paragraph);
			}

			boolean image_exit = false;

			if ((report.imagePath1 != null && report.imagePath1.length() > 0) || (report.imagePath2 != null && report.imagePath2.length() > 0) || (report.imagePath3 != null && report.imagePath3.length() > 0)) {
				image_exit = true;
			}

			if (image_exit) {
				PdfPTable table3 = null;
				// Each photo sits in the wide middle column between two blank cells, one photo per
				// row.
				float[] emptyColumn = { .2f, 2, .2f };
				table3 = new PdfPTable(emptyColumn);
				
				Paragraph paragraph = new Paragraph(" \n\n");
				document.add(paragraph);

				PdfPCell ecell2 = new PdfPCell(new Phrase(" ", boldFont10));
				ecell2.setBorder(Rectangle.NO_BORDER);

				if (report.imagePath1 != null && report.imagePath1.length() > 0) {
					Image img1 = Image.getInstance(CommonUtil.getFilesPath(this) + report.imagePath1 + ".jpg");
					table3.addCell(ecell2);
					PdfPCell ecell1 = new PdfPCell(img1, true);
					
					ecell1.setPadding(3);
					ecell1.setBorder(Rectangle.NO_BORDER);
					ecell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
					table3.addCell(ecell1);
					table3.addCell(ecell2);
				}
				if (report.imagePath2 != null && report.imagePath2.length() > 0) {
					Image img1 = Image.getInstance(CommonUtil.getFilesPath(this) + report.imagePath2 + ".jpg");
					table3.addCell(ecell2);
					
					PdfPCell ecell1 = new PdfPCell(img1, true);
					ecell1.setPadding(3);
					ecell1.setBorder(Rectangle.NO_BORDER);
					ecell1.setVerticalAlignment(Element.ALIGN_CENTER);
					table3.addCell(ecell1);
					
					table3.addCell(ecell2);
				}
				if (report.imagePath3 != null && report.imagePath3.length() > 0) {
					Image img1 = Image.getInstance(CommonUtil.getFilesPath(this) + report.imagePath3 + ".jpg");
					table3.addCell(ecell2);
					
					PdfPCell ecell1 = new PdfPCell(img1, true);
					ecell1.setPadding(3);
					ecell1.setBorder(Rectangle.NO_BORDER);
					ecell1.setVerticalAlignment(Element.ALIGN_CENTER);
					table3.addCell(ecell1);
					
					table3.addCell(ecell2);
				}

				document.add(table3);
			}
		} catch (DocumentException de) {
			System.err.println(de.getMessage());
		} catch (IOException ioe) {
			System.err.println(ioe.getMessage());
		}
		
		document.close();
	}
}
