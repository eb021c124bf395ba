/*
 * Runs one editable report screen: header fields, checkpoints whose status icons cycle on tap, two
 * signature images and a conclusion, all held in ia and checkpointList. saveIA copies the views
 * into ia, saves it to obtain an id, then saves every checkpoint under that id. It therefore runs
 * before any screen that names files after the id, and needSave tracks edits that still need
 * saving when the user leaves. Sending validates the form, then a worker thread saves and,
 * depending on configuration flags, posts hand-built JSON with image uploads and writes a PDF. The
 * worker reports through mHandler, which records the upload flag and then confirms, finishes or
 * opens a mail chooser with the PDF attached.
 */
package com.melnebex.hseq.ia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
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
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.IACheckpoint;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;

import harmony.java.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.HSEQUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

/**
 * sph, read throughout for stored settings, is not declared in this class and is inherited through
 * BaseHSEQActivity.
 */
public class IAActivity extends BaseHSEQActivity {

    /**
     * Request codes for startActivityForResult. With GET_LARGETEXT1 and GET_LARGETEXT2 (11 and 12)
     * all five are distinct, which is what lets onActivityResult tell the returning screens apart;
     * CHECKPOINTS brings back an edited checkpoint list.
     */
    public static final int SIGNATURE1 = 1;
    public static final int SIGNATURE2 = 2;
    public static final int CHECKPOINTS = 3;
    /**
     * PDF fonts are static and shared by every generaterPDF run. All take their family and style
     * from 12-point Times Roman and differ only in size and weight; boldRedFont10, fontBlue and
     * fontRed are created uncolored and get their colors inside generaterPDF.
     */
    private static final Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.NORMAL);
    private static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
    static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22f, baseBoldFont.getStyle());
    static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16f, baseBoldFont.getStyle());
    static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12f, baseBoldFont.getStyle());
    static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10f, baseBoldFont.getStyle());
    static final Font boldRedFont10 = new Font(baseBoldFont.getFamily(), 10f, baseBoldFont.getStyle());
    static final Font font10 = new Font(baseFont.getFamily(), 10f, baseFont.getStyle());
    static final Font fontBlue = new Font(baseFont.getFamily(), 10f, baseFont.getStyle());
    static final Font fontRed = new Font(baseFont.getFamily(), 10f, baseFont.getStyle());
    static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
    static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());
    /**
     * Padding in PDF points used by most table cells; the photo cells of the appendix use 3
     * instead.
     */
    private static int CELL_PADDING_WIDTH = 9;
    /**
     * The record being edited, taken from the intent or created in onCreate and filled from the
     * views only by saveIA. The code treats id 0 as not yet saved; once set, the id names the
     * signature files and links the checkpoints.
     */
    private IA ia;
    /**
     * Template supplying labels and checkpoint definitions. It is required whenever no ia extra is
     * passed, because the new record and its checkpoints are built from it, and its id is sent as
     * the inspection field.
     */
    private IAEditor iaEditor;
    private EditText editTextConclusion;
    private ImageView fv1;
    private ImageView fv2;
    private ListView listView;
    private SlowAdapter slowAdapter;
    private Button pushButton;
    /**
     * True while the main section is visible; flipped at the end of each pushButton click.
     */
    private boolean isOpen = true;
    private ScrollView mainSection;
    private EditText editTextDate;
    private EditText editTextName;
    private EditText editTextParti;
    private EditText editTextCompany;
    private EditText editTextLocation;
    private ImageButton removeSign1;
    private ImageButton removeSign2;
    private ImageButton addSign1;
    private ImageButton addSign2;
    private ImageButton helpButton;
    private Button saveButton;
    private Button clearButton;
    private TextView titleTV;
    private TextView dateTV;
    private TextView nameTV;
    private TextView companyTV;
    private TextView locationTV;
    private TextView partiTV;
    private TextView isTotalTV;
    private TextView conclusionTV;
    private TextView signatureTV;
    private Button sendButton;
    private Handler mHandler;
    /**
     * Next page number printed by Watermark; generaterPDF resets it to 1 before opening the
     * document and onEndPage increments it once per page.
     */
    private int pageNumberForPDF;
    /**
     * Shown before either worker thread starts and dismissed by mHandler whatever result code
     * arrives.
     */
    private AlertDialog mProgressDialog;


    private final int GET_LARGETEXT1 = 11;
    private final int GET_LARGETEXT2 = 12;
    /**
     * Rows shown by SlowAdapter and saved by saveIA. The list object can be replaced outright,
     * when loaded from the database or returned by CheckpointActivity, so each replacement is
     * followed by a new adapter rather than a change notification.
     */
    private List<Checkpoint> checkpointList = new ArrayList<Checkpoint>();
    private Spinner receiverOfEmailSpinner;
    /**
     * Receiver JSON read from preferences at creation, only when automatic mail is enabled.
     */
    private String emailJson;
    /**
     * Receivers indexed like the spinner, with a blank entry at index 0, so saveIA and sendData
     * read the chosen receiver straight from the selected position.
     */
    private Mails[] mailArray;

    /**
     * Set by edits and by opening sub-screens, and cleared at the start of a real save in saveIA.
     * The back button and back key save only when it is set, and it also lets saveIA write a new
     * record whose text fields are all empty.
     */
    private boolean needSave = false;

    public IAActivity() {
        super();
        // A Handler created without a looper argument binds to the constructing thread, which for
        // an activity the framework creates is the main thread, so handleMessage may touch views.
        // Workers post what=1 after an online send, 2 after an offline save and 0 on any
        // exception.
        this.mHandler = // 处理显示信息
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // The dialog is dismissed in every case; for code 0 nothing else runs, so
                        // the user stays on the form with whatever the worker managed to save
                        // before failing.
                        mProgressDialog.dismiss();
                        if (msg.what == 1) { // 完成
                            // The uploaded flag is set to 1 and persisted before moving on; saveIA
                            // re-reads the views, which still hold the sent values.
                            ia.setUpload(1);
                            saveIA();
                            sendMailOrBackToHome();
                        } else if (msg.what == 2) {// 完成
                            // Offline result: flag 0 records that nothing reached the server. With
                            // mail on, the PDF the worker wrote is attached; otherwise the
                            // activity simply closes.
                            ia.setUpload(0);
                            saveIA();
                            if (AppConfiguration.EMAIL_ENABLED) {
                                sendEmail();
                            } else {
                                finish();
                            }
                        } else if (msg.what == 0) {// 失败

                        }
                    }
                };
        this.pageNumberForPDF = 1;

    }

    /**
     * Turns a JSON array of receivers into mailArray with a blank Mails at index 0, so position 0
     * means no receiver. Two entries give an array of length 3. An empty array leaves mailArray as
     * it was, and text that is not a JSON array makes getAsJsonArray throw.
     */
    private void parseJson(final String emailJsonstring) {
        Gson gson = new Gson();
        JsonArray jsonArray = new JsonParser().parse(emailJsonstring)
                .getAsJsonArray();
        if (jsonArray.size() > 0) {
            mailArray = new Mails[jsonArray.size() + 1];
            Mails emptyMail = new Mails();
            emptyMail.setEmail("");
            emptyMail.setSetting_id("");
            emptyMail.setFull_name("");
            mailArray[0] = emptyMail;

            for (int i = 0; i < jsonArray.size(); i++) {
                mailArray[i + 1] = gson.fromJson(jsonArray.get(i), Mails.class);
            }
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ai_activity);

        // Parsing is skipped when automatic mail is off or the stored value is null or empty.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
            if (emailJson != null && emailJson.length() > 0) {
                parseJson(emailJson);
            }
        }

        // A record passed in the intent is being reopened; it is marked non-transient here, as
        // saveIA also does for every record it saves.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("ia") != null) {
            ia = (IA) getIntent().getExtras().get("ia");
            ia.setTransient(false);
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().get("iaEditor") != null) {
            iaEditor = (IAEditor) getIntent().getExtras().get("iaEditor");
        }

        // With no record passed, a new one takes its title, database id and help text from the
        // template's label for the current language, and the help dialog is offered. iaEditor must
        // be present on this path.
        if (ia == null) {
            ia = new IA();
            ia.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getValue());
            ia.setDbId(iaEditor.getId());
            ia.setComment(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getComment());
            IAHelpDialog.showIfNeeded(this);
        }

        mainSection = (ScrollView) findViewById(R.id.scroll);
        // Saves only when something changed, then always finishes.
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needSave) {
                    saveIA();
                }
                finish();
            }
        });
        titleTV = (TextView) findViewById(R.id.TextViewTitle);
        titleTV.setText(ia.getTitle() == null ? "" : ia.getTitle());

        // Collapses or expands the main section. Collapsing hides the ScrollView and places the
        // button below the top bar; expanding shows it again and centers the button vertically.
        // Fresh layout params are built on each click, so only the single rule added here applies
        // to the button.
        pushButton = (Button) findViewById(R.id.buttonPush);
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (isOpen) {
                    pushButton.setBackgroundResource(R.drawable.push_down);
                    mainSection.setVisibility(View.GONE);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.Top);
                    pushButton.setLayoutParams(layoutParams);
                } else {
                    pushButton.setBackgroundResource(R.drawable.push_up);
                    mainSection.setVisibility(View.VISIBLE);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    pushButton.setLayoutParams(layoutParams);
                }
                isOpen = !isOpen;
            }
        });


        saveButton = (Button) findViewById(R.id.buttonSave);
        // The success toast appears after every click, including when saveIA returns -2 and writes
        // nothing for an untouched new record.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveIA();
                Toast.makeText(IAActivity.this, R.string.SaveSuccess, Toast.LENGTH_LONG).show();

            }
        });

        clearButton = (Button) findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Yes is wired to the negative button and No to the positive one, so the reset
                // runs when the Yes label is tapped.
                new AlertDialog.Builder(IAActivity.this).setTitle(
                        R.string.clear_warning_message).setNegativeButton(R.string.Yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // Each checkpoint is reset to status 0 with description, comment
                                // and photo path cleared; removing and reinserting at index i
                                // keeps the order. Nothing reaches the database here, and needSave
                                // makes the next save persist the cleared rows.
                                for (int i = 0; i < checkpointList
                                        .size(); i++) {
                                    Checkpoint checkpoint = checkpointList.get(i);
                                    checkpoint.setCheckpoint(0);
                                        checkpoint.setDesc(null);
                                    checkpoint.setComment(null);
                                    checkpoint.setImagePath(null);
                                    checkpointList.remove(i);
                                    checkpointList.add(i,
                                            checkpoint);
                                }
                                // A new adapter over the same list redraws every row, and
                                // setListSize recalculates the height the list needs inside the
                                // ScrollView.
                                slowAdapter = new SlowAdapter(
                                        checkpointList);
                                listView.setAdapter(slowAdapter);
                                setListSize();
                                needSave = true;
                            }
                        }).setPositiveButton(R.string.No,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                            }
                        }).show();
            }
        });

        helpButton = (ImageButton) findViewById(R.id.buttonHelp);
        // The help button is shown only when the record has non-empty help text; its listener is
        // installed either way and passes that text as HTML to WebActivity.
        if(ia.getComment() != null && ia.getComment().length() > 0) {
            helpButton.setVisibility(View.VISIBLE);
        }
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(IAActivity.this, WebActivity.class);
                intent.putExtra("html", ia.getComment());
                startActivity(intent);
            }
        });

        editTextDate = (EditText) findViewById(R.id.editTextDate);
        // TYPE_NULL keeps the soft keyboard closed, so the date changes only through the picker
        // dialog that a click opens.
        editTextDate.setInputType(InputType.TYPE_NULL);
        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showDateDialog(editTextDate);
                needSave = true;
            }
        });

        editTextName = (EditText) findViewById(R.id.editTextNameOfPerson);
        // Clicking these header fields only marks the form as changed; the typed text itself is
        // read later by saveIA.
        editTextName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                needSave = true;
            }
        });

        editTextParti = (EditText) findViewById(R.id.editTextPartiSJA);
        editTextParti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                needSave = true;
            }
        });

        // A view holds a single click listener, so this one replaces the listener set just above.
        // It still marks the form as changed, and it opens LargeTextActivity with the current
        // text, whose result comes back under GET_LARGETEXT1.
        editTextParti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(IAActivity.this,
                        LargeTextActivity.class);
                intent.putExtra("title", getResources().getString(
                        R.string.IA15));
                intent.putExtra("value", editTextParti.getText()
                        .toString());
                startActivityForResult(intent, GET_LARGETEXT1);
                needSave = true;
            }
        });

        if (AppConfiguration.AUTOMAIL_ENABLED) {
            receiverOfEmailSpinner = (Spinner) findViewById(R.id.spinner_receiver);
            // Spinner position p matches mailArray[p], both built from the same list with the
            // blank entry at 0 (also with no receivers stored), so the receiver can be looked up
            // later by the selected index.
            mailArray = (Mails[]) HSEQReportsUtils.getReceiverList(sph).toArray(new Mails[0]);
            List<String> list = HSEQReportsUtils.getReceiverFullNameList(sph);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, list.toArray(new String[list.size()]));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            receiverOfEmailSpinner.setAdapter(adapter);

            // Receiver to preselect: a saved record uses its stored setting id and a new one the
            // preferred receiver from preferences. A result of -1 means no match and leaves the
            // spinner on the blank first entry.
            int receiverListIndex = -1;
            if(ia != null && ia.getId() > 0) {
                receiverListIndex = HSEQReportsUtils.getReceiverIndexBySettingId(ia.getSettingIdReceiver(), sph);
            } else {
                receiverListIndex = HSEQReportsUtils.getReceiverIndexBySettingId(sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph);
            }
            if(receiverListIndex > -1) {
                receiverOfEmailSpinner.setSelection(receiverListIndex);
            }
        } else {
            // With automatic mail off, the receiver row is hidden and receiverOfEmailSpinner stays
            // null; each later use of the spinner is guarded by the same flag.
            findViewById(R.id.ll_receiver).setVisibility(View.GONE);
        }


        editTextCompany = (EditText) findViewById(R.id.editTextProjectName);
        editTextCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                needSave = true;
            }
        });


        editTextLocation = (EditText) findViewById(R.id.editTextLocation);
        editTextLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                needSave = true;
            }
        });

        editTextConclusion = (EditText) findViewById(R.id.editTextConclusion);
        // Touching the conclusion moves the cursor to the end and keeps the enclosing ScrollView
        // from taking the gesture until the finger lifts, so long text scrolls within the field.
        // Returning false lets the click listener below still fire.
        editTextConclusion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.editTextConclusion) {
                    Selection.setSelection(
                            editTextConclusion.getText(),
                            editTextConclusion.getText().length());
                    v.getParent()
                            .requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(
                                false);
                    }
                }
                return false;
            }
        });

        // Editing happens in LargeTextActivity; its result comes back under GET_LARGETEXT2 and
        // replaces the field's text.
        editTextConclusion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(IAActivity.this,
                        LargeTextActivity.class);
                intent.putExtra("title", getResources().getString(
                        R.string.Conclusion));
                intent.putExtra("value", editTextConclusion
                        .getText().toString());
                startActivityForResult(intent, GET_LARGETEXT2);
                needSave = true;
            }
        });

        dateTV = (TextView) findViewById(R.id.tvDate);
        nameTV = (TextView) findViewById(R.id.tvNameOfPerson);
        companyTV = (TextView) findViewById(R.id.tvProjectName);
        locationTV = (TextView) findViewById(R.id.tvLocation);
        partiTV = (TextView) findViewById(R.id.tvPartiSJA);
        isTotalTV = (TextView) findViewById(R.id.tvIsTotal);
        conclusionTV = (TextView) findViewById(R.id.tvConclusion);
        signatureTV = (TextView) findViewById(R.id.tvSJASignatrue);

        // generaterPDF later takes the signature bitmaps from these views' drawables, so the
        // images shown here are the ones printed.
        fv1 = (ImageView) findViewById(R.id.signature1);
        fv1.setDrawingCacheEnabled(true);

        fv2 = (ImageView) findViewById(R.id.signature2);
        fv2.setDrawingCacheEnabled(true);
        // Sizes both signature views from the screen width; see setSignsSize.
        setSignsSize();

        removeSign1 = (ImageButton) findViewById(R.id.buttonClear1);
        removeSign2 = (ImageButton) findViewById(R.id.buttonClear2);
        addSign1 = (ImageButton) findViewById(R.id.buttonAdd1);
        addSign2 = (ImageButton) findViewById(R.id.buttonAdd2);

        // Clearing drops both the shown bitmap and the stored file name; no file is deleted by
        // this code.
        removeSign1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                needSave = true;
                fv1.setImageBitmap(null);
                ia.setSignature1(null);
            }
        });
        removeSign2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                needSave = true;
                fv2.setImageBitmap(null);
                ia.setSignature2(null);
            }
        });

        // Saves first so ia has an id, then asks SignActivity to write a file named from it; for
        // id 7 the name is "ai17.jpg". On RESULT_OK, onActivityResult rebuilds the same name from
        // the same id.
        addSign1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                needSave = true;
                saveIA();
                Intent intent = new Intent(IAActivity.this,
                        SignActivity.class);
                intent.putExtra("signatureName", "ai1" + ia.getId()
                        + ".jpg");
                startActivityForResult(intent, SIGNATURE1);
            }
        });

        addSign2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                needSave = true;
                saveIA();
                Intent intent = new Intent(IAActivity.this,
                        SignActivity.class);
                intent.putExtra("signatureName", "ai2" + ia.getId()
                        + ".jpg");
                startActivityForResult(intent, SIGNATURE2);
            }
        });
        hideKeyboard();


        // New record: the name defaults to two stored settings joined by a space, the company to a
        // third, and the date view to today as dd.MM.yyyy. ia receives the date only at the next
        // save.
        if (ia.getId() == 0) {
            String setting1 = sph.getValue(SharedPreferencesHelper.SETTING1);
            String setting2 = sph.getValue(SharedPreferencesHelper.SETTING2);
            ia.setName(setting1 + " " + setting2);
            editTextName.setText(ia.getName());
            String setting3 = sph.getValue(SharedPreferencesHelper.SETTING3);
            ia.setCompany(setting3);
            editTextCompany.setText(setting3);
            String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            editTextDate.setText(sdf.format(new Date()));
        } else {
            // Existing record: every view is filled from ia.
            editTextDate.setText(ia.getDate());
            editTextName.setText(ia.getName());
            editTextParti.setText(ia.getParti());
            editTextCompany.setText(ia.getCompany());
            editTextLocation.setText(ia.getLocation());
            editTextConclusion.setText(ia.getConclusion());
            // This selection by the stored index replaces the one made by setting id above, and it
            // applies only when the adapter has more entries than that index.
            if (AppConfiguration.AUTOMAIL_ENABLED) {
                try
                {
                    if (receiverOfEmailSpinner.getAdapter().getCount() > ia.getIndexOfReceiver())
                    {
                        receiverOfEmailSpinner.setSelection(ia.getIndexOfReceiver());
                    }
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }

            // Signature names are relative to the app files path. Each is decoded from disk into
            // its view, and a failed read only logs, leaving the view empty.
            String path = CommonUtil.getFilesPath(this);

            if (ia.getSignature1() != null && ia.getSignature1().length() > 0) {
                String sign1Path = path + ia.getSignature1();
                File imgFile = new File(sign1Path);
                try {
                    URL url = imgFile.toURL();
                    Bitmap bitMap = BitmapFactory.decodeStream(url.openStream());
                    fv1.setImageBitmap(bitMap);
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }


            if (ia.getSignature2() != null && ia.getSignature2().length() > 0) {
                String sign2Path = path + ia.getSignature2();
                File imgFile = new File(sign2Path);
                try {
                    URL url = imgFile.toURL();
                    Bitmap bitMap = BitmapFactory.decodeStream(url.openStream());
                    fv2.setImageBitmap(bitMap);
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }

        }


        // Send only starts validation; sentEmail decides whether the actual send runs.
        sendButton = (Button) findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sentEmail();
            }
        });

        listView = (ListView) findViewById(R.id.ListView);
        // Row clicks are handled by the row views that SlowAdapter builds, so this list-level
        // listener does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }
        });


        // Checkpoint rows are built last, once listView exists and ia is settled.
        updateCheckpointList();


    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * New record: one Checkpoint per template entry, with localized title and tooltip, the
     * template id as dbId and sort values 1 to n; none is saved yet. Existing record: the stored
     * rows are loaded ordered by sort and marked non-transient.
     */
    private void updateCheckpointList() {

        if (ia.getId() == 0) {
            for(int i=0;i< iaEditor.getCheckpoints().size();i++) {
                IACheckpoint iaCheckpoint = iaEditor.getCheckpoints().get(i);
                Checkpoint checkpoint = new Checkpoint();
                checkpoint.setAi_id(ia.getId());
                checkpoint.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this, iaCheckpoint.getTexts()).getValue());
                checkpoint.setDbId(iaCheckpoint.getId());
                checkpoint.setTooltip(HSEQEditorUtils.getLanguageLabelByLabels(this, iaCheckpoint.getTexts()).getTooltip());
                checkpoint.setSort((i+1));
                checkpointList.add(checkpoint);
            }
        } else {
            // Rows without an id above 0 are left out; the others are removed and reinserted at
            // the same index, which keeps their order.
            checkpointList = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());
            for (int i = 0; i < checkpointList.size(); i++) {
                Checkpoint checkpoint = checkpointList.get(i);
                checkpoint.setTransient(false);
                checkpointList.remove(i);
                if (checkpoint != null && checkpoint.getId() > 0) {
                    checkpointList.add(i, checkpoint);
                }
            }
            ia.setTransient(false);
        }
        slowAdapter = new SlowAdapter(checkpointList);
        listView.setAdapter(slowAdapter);
        setListSize();
    }

    /**
     * Gives the ListView an explicit height covering every row, so inside the ScrollView it shows
     * all rows without scrolling on its own. Each row is inflated and measured with unspecified
     * specs and the heights are summed, plus one divider between each pair. Three rows of 80 px
     * with 2 px dividers give 240 + 4 = 244; with no rows the result is minus one divider height.
     */
    private void setListSize() {
        int totalHeight = 0;
        for (int i = 0; i < slowAdapter.getCount(); i++) {
            View listItem = slowAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (slowAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Before sending, date, name, conclusion, company and location must contain non-blank text,
     * and with automatic mail a receiver other than the blank first entry must be chosen. The "*"
     * argument fills the message's format placeholder. Participants may be empty.
     */
    private void sentEmail() {
        if (editTextDate.getText().toString() == null
                || editTextDate.getText().toString().trim().length() == 0
                || editTextName.getText().toString() == null
                || editTextName.getText().toString().trim().length() == 0
                || editTextConclusion.getText().toString() == null
                || editTextConclusion.getText().toString().trim().length() == 0
                || editTextCompany.getText().toString() == null
                || editTextCompany.getText().toString().trim().length() == 0
                || editTextLocation.getText().toString() == null
                || editTextLocation.getText().toString().trim().length() == 0
                || (AppConfiguration.AUTOMAIL_ENABLED
                && receiverOfEmailSpinner.getSelectedItemPosition() == 0)) {
            Toast.makeText(
                    this,
                    getResources().getString(R.string.empty_message,
                            "*"), Toast.LENGTH_LONG).show();
        } else {
            // The first unfinished checkpoint stops the send with its own message; only when all
            // are finished does loadProgress run.
            for(Checkpoint checkpoint : checkpointList) {
                if(!checkpoint.isFinished()) {
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.empty_ai_message),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
            loadProgress();
        }
    }

    /**
     * Runs on the worker thread: posts the record as hand-built JSON, then uploads images. Free
     * text goes through HSEQUtils.string2Json with newlines turned into "<Br/>", while date, ids
     * and receiver fields are appended as they are. Any exception from building, posting or
     * parsing the id is rethrown wrapped, which makes LoadThread post code 0.
     */
    private void sendData() throws Exception {
        try {

            StringBuffer sb = new StringBuffer();

            sb.append("{");

            sb.append("\"uid\":\"").append(AppConfiguration.UID).append("\",");

            // The receiver is looked up in mailArray by spinner position; if that position lies
            // outside the array, both receiver fields are left out.
            if (AppConfiguration.AUTOMAIL_ENABLED) {
                int index = receiverOfEmailSpinner.getSelectedItemPosition();
                if (mailArray.length > index) {
                    Mails mail = mailArray[index];
                    sb.append("\"receiver_mail\":\"").append(mail.getEmail())
                            .append("\",");
                    sb.append("\"setting_id\":\"").append(mail.getSetting_id())
                            .append("\",");
                }
            }

            sb.append("\"ia_date\":\"").append(ia.getDate()).append("\",");

            sb.append("\"company\":\"")
                    .append(HSEQUtils.string2Json(ia.getCompany())).append("\",");

            sb.append("\"location\":\"")
                    .append(HSEQUtils.string2Json(ia.getLocation())).append("\",");

            sb.append("\"performed_by\":\"")
                    .append(HSEQUtils.string2Json(ia.getName())).append("\",");

            sb.append("\"participants\":\"")
                    .append(HSEQUtils.string2Json(ia.getParti().replaceAll("\n", "<Br/>")))
                    .append("\",");

            sb.append("\"conclusion\":\"")
                    .append(HSEQUtils.string2Json(ia.getConclusion().replaceAll("\n", "<Br/>"))).append("\",");

            sb.append("\"inspection\":\"").append(iaEditor
                    .getId()).append("\",");

            // Status becomes "In Progress" as soon as one checkpoint has value 2 and is otherwise
            // "Completed"; values 0, 1, 3 and 4 do not change it.
            String status = "Completed";
            for(Checkpoint checkpoint : checkpointList) {
                if(checkpoint.getCheckpoint() == 2) {
                    status = "In Progress";
                    break;
                }
            }
            sb.append("\"status\":\"").append(status).append("\",");

            // With no checkpoints the key is left out entirely; otherwise objects are joined by
            // prefixing ",{" to each one after the first.
            if (checkpointList.size() > 0) {
                sb.append("\"checkpoints\": [");
                for (int i = 0; i < checkpointList.size(); i++) {
                    Checkpoint checkpoint = checkpointList.get(i);
                    if (i == 0) {
                        sb.append("{");
                    } else {
                        sb.append(",{");
                    }
                    sb.append("\"uid\":\"").append(AppConfiguration.UID).append("\",");
                    sb.append("\"cp_id\":\"").append(checkpoint.getDbId()).append("\",");
                    // The value sent is getCheckpointDBValue rather than the raw status number
                    // used elsewhere in this class.
                    sb.append("\"cp_value\":\"").append(checkpoint.getCheckpointDBValue()).append("\",");

                    // cause is "cause" followed by the checkpoint's cpIndex, only for status 2;
                    // cpIndex 3 gives "cause3". Other statuses send an empty string.
                    sb.append("\"cause\":\"");
                    if(checkpoint.getCheckpoint() == 2) {
                        sb.append("cause" + checkpoint.getCpIndex());
                    } else {
                        sb.append("");
                    }
                    sb.append("\",");

                    sb.append("\"comments\":\"");
                    if(checkpoint.getComment() != null) {
                        sb.append(HSEQUtils.string2Json(checkpoint.getComment().replaceAll("\n", "<Br/>")));
                    } else {
                        sb.append("");
                    }
                    sb.append("\"");
                    sb.append("}");

                }
                sb.append("]");
            }

            sb.append("}");

            HttpsURLConnectionHelper httpHelper = new HttpsURLConnectionHelper();
            String result = httpHelper.getPostData("https://www.inspection-reports.example/sja/api/index.php?do=add_ia", sb.toString());
            Log.d("submit", result);
            // The new server id is the text between the last ':' and the final character, so a
            // reply ending in "id":42} yields 42. A reply without "id" leaves -1, which then
            // appears in every upload's id and file name. Non-numeric text in that position throws
            // NumberFormatException.
            int returnId = -1;
            if (result != null && result.contains("id")) {
                String idString = result.substring(result.lastIndexOf(":") + 1, result.length() - 1);
                returnId = Integer.parseInt(idString);
            }

            // Every upload carries the server id and a file name built from it, such as
            // "ia_42_sign1.jpg"; each signature and checkpoint image present is sent.
            List<String[]> params = new ArrayList<String[]>();
            params.add(new String[]{"uid", AppConfiguration.UID});
            params.add(new String[]{"id", "" + returnId});
            params.add(new String[]{"report", "ia"});
            params.add(new String[]{"sub_report", "sign"});
            String path = CommonUtil.getFilesPath(this);
            // A single try covers all uploads: the first failure, such as an unreadable file, is
            // logged and skips the uploads after it. The method still returns normally, so the
            // send is reported as successful.
            try {
                if (ia.getSignature1() != null && ia.getSignature1().length() > 0) {
                    String saveFileName = "ia_" + returnId + "_sign1.jpg";
                    String filePath = path + ia.getSignature1();
                    byte[] fileContent = CommonUtil.inputStream2Byte(new FileInputStream(new File(filePath)));
                    httpHelper = new HttpsURLConnectionHelper();
                    result = httpHelper.uploadFile(fileContent, saveFileName, params, "filename");
                    Log.d("submit", result);
                }
                if (ia.getSignature2() != null && ia.getSignature2().length() > 0) {
                    String saveFileName = "ia_" + returnId + "_sign2.jpg";
                    String filePath = path + ia.getSignature2();
                    byte[] fileContent = CommonUtil.inputStream2Byte(new FileInputStream(new File(filePath)));
                    httpHelper = new HttpsURLConnectionHelper();
                    result = httpHelper.uploadFile(fileContent, saveFileName, params, "filename");
                    Log.d("submit", result);
                }

                //send checkpoint image
                List<String[]> checkpointParams = new ArrayList<String[]>();
                checkpointParams.add(new String[]{"uid", AppConfiguration.UID});
                checkpointParams.add(new String[]{"id", "" + returnId});
                checkpointParams.add(new String[]{"report", "ia"});
                checkpointParams.add(new String[]{"sub_report", "checkpoint"});
                // Checkpoint photos are stored without an extension, so ".jpg" is added to the
                // path. The upload name joins the server id and the checkpoint's dbId, for example
                // "ia_42_checkpoint_5.jpg".
                for (int i = 0; i < checkpointList.size(); i++) {
                    Checkpoint checkpoint = checkpointList.get(i);
                    if (checkpoint.getImagePath() != null && checkpoint.getImagePath().length() > 0) {
                        String saveFileName = "ia_" + returnId + "_checkpoint_" + checkpoint.getDbId() + ".jpg";
                        String filePath = path + checkpoint.getImagePath() + ".jpg";
                        byte[] fileContent = CommonUtil.inputStream2Byte(new FileInputStream(new File(filePath)));
                        httpHelper = new HttpsURLConnectionHelper();
                        result = httpHelper.uploadFile(fileContent, saveFileName, checkpointParams, "filename");
                        Log.d("submit", result);
                    }
                }

            } catch (Exception e) {
                Log.d("upload picture", e.getMessage());
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Chooses the path from connectivity and flags. Offline with both sync and database sending
     * offers an offline save; offline with database sending but no sync shows an error only. In
     * every other case, including offline when nothing goes to the database, the progress dialog
     * opens and LoadThread runs.
     */
    private void loadProgress() {
        if (!CommonUtil.isConnecting(this) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB) {
            offline();
            return;
        } else if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
            new AlertDialog.Builder(IAActivity.this).setTitle(R.string.failToDatabase).setMessage(R.string.noInternet).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
            return;
        }
        mProgressDialog =
                CommonUtil.loadProgressDialog(this, getResources().getString(
                        AppConfiguration.SEND_TO_DB ? R.string.sentingToDatabase : R.string.send));
        mProgressDialog.show();
        new Thread(new LoadThread()).start();
    }

    /**
     * Asks before saving offline; OK starts LoadOfflineThread through loadOfflineProgress, and
     * Cancel does nothing.
     */
    private void offline() {
        new AlertDialog.Builder(IAActivity.this)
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

    private void loadOfflineProgress() {
        mProgressDialog =
                CommonUtil.loadProgressDialog(this, "");
        mProgressDialog.show();
        new Thread(new LoadOfflineThread()).start();
    }

    /**
     * Builds a multi-attachment mail intent. Subject and body come from resources with the
     * app-name placeholder replaced, recipients from a stored setting, and the attachment is the
     * PDF at getFileName. That name is recomputed from the current location and date text, so
     * those views must not change between generaterPDF and this call. The activity finishes right
     * after the chooser starts.
     */
    private void sendEmail() {
        final Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent
                .putExtra(
                        android.content.Intent.EXTRA_SUBJECT,
                        getResources().getString(
                                R.string.subject_custom).replace("«APP NAME»", AppConfiguration.APP_NAME));
        String to = sph
                .getValue(SharedPreferencesHelper.SETTING5);
        // A value containing ';' is split into several recipients, so two entries joined by ';'
        // give a two-element array; a null or empty value adds no recipient.
        if (to != null && to.length() > 0) {
            if (to.indexOf(";") > -1) {
                String[] emailsString = to.split(";");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailsString);
            } else {
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
            }
        }

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getEmailBody());

        File file = new File(getFileName());

        Uri uri = FileUtils.getUriForFile(this, file);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(uri);

        if (uris.size() > 0) {
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uris);
        }

        startActivity(Intent.createChooser(emailIntent, "Email:"));

        finish();

    }

    /**
     * With mail off, a non-cancelable dialog confirms the database send and its OK finishes the
     * activity; with mail on, the chooser opens at once.
     */
    private void sendMailOrBackToHome() {
        if (!AppConfiguration.EMAIL_ENABLED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.successToDatabase)
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IAActivity.this.finish();
                        }
                    });
            builder.create().show();
        } else {
            sendEmail();
        }
    }

    /**
     * Plain-text body: a header line with the section name, form title and date text, then one
     * "label : value" line per field. Field values are read from ia, so they reflect the last
     * saveIA, which the worker runs before any result reaches sendEmail.
     */
    private String getEmailBody() {

        new StringBuffer().append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                .append("<HSEQ>\n");

        StringBuffer body = new StringBuffer();

        body.append(getResources().getString(R.string.mailHead)).append("\n");
        body.append("\n");
        body.append(
                getResources().getString(R.string.Inspections_and_Audits)
                        + " - " + titleTV.getText().toString() + " - "
                        + editTextDate.getText().toString()).append("\n");

        body.append(getResources().getString(R.string.Date)).append(" : ");
        body.append(editTextDate.getText().toString()).append("\n");

        body.append(getResources().getString(R.string.IA12)).append(" : ");
        body.append(ia.getName()).append("\n");

        body.append(getResources().getString(R.string.Company)).append(" : ");
        body.append(ia.getCompany()).append("\n");

        body.append(getResources().getString(R.string.location)).append(" : ");
        body.append(ia.getLocation()).append("\n");

        body.append(getResources().getString(R.string.IA15)).append(" : ");
        body.append(ia.getParti()).append("\n");

        body.append(getResources().getString(R.string.Conclusion)).append(" : ");
        body.append(ia.getConclusion()).append("\n");


        body.append("\n");
        body.append(getResources().getString(R.string.bottomMail).replace("«APP NAME»", AppConfiguration.APP_NAME));

        return body.toString();
    }

    /**
     * Runs off the UI thread. The IA is saved first, so the send reads the form's current fields.
     * If the database send throws, the PDF is skipped and code 0 is posted. Otherwise the PDF is
     * written when mail is enabled, and code 1 is posted.
     */
    private class LoadThread implements Runnable {

        /**
         * generaterPDF logs its own document and IO errors instead of throwing, so a PDF that
         * could not be written still ends with code 1.
         */
        @Override
        public void run() {
            Message message = new Message();
            try {
                saveIA();
                if (AppConfiguration.SEND_TO_DB) {
                    sendData();
                }
                if (AppConfiguration.EMAIL_ENABLED) {
                    generaterPDF();
                }
                message.what = 1;
            } catch (Exception e) {
                message.what = 0;
                e.printStackTrace();
            }
            mHandler.sendMessage(message);
        }

    }

    /**
     * Offline counterpart of LoadThread: it saves and, with mail on, writes the PDF, but contacts
     * no server. It posts 2 on success and 0 on any exception, which is not logged.
     */
    private class LoadOfflineThread implements Runnable {

        @Override
        public void run() {
            Message message = new Message();
            try {
                saveIA();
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
     * Dispatches on the request codes declared at the top. The two text results return early and
     * skip the super call; all other results reach it. Signature results rebuild the file name
     * from the current id, which matches the name given to SignActivity because ia was saved
     * before that screen opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path = CommonUtil.getFilesPath(this);

        if (requestCode == GET_LARGETEXT1
                && resultCode == RESULT_OK) {
            // data is read without a null check, so a RESULT_OK from LargeTextActivity must carry
            // a "value" extra.
            editTextParti.setText(data.getExtras().get("value").toString());
            return;
        } else if (requestCode == GET_LARGETEXT2
                && resultCode == RESULT_OK) {
            editTextConclusion.setText(data.getExtras().get("value").toString());
            return;
        } else if (requestCode == SIGNATURE1) {
            // A cancelled signing keeps the previous image and file name.
            if (resultCode == RESULT_OK) {
                ia.setSignature1("ai1" + ia.getId() + ".jpg");
                String sign1Path = path + ia.getSignature1();
                File imgFile = new File(sign1Path);
                try {

                    URL url = imgFile.toURL();
                    Bitmap bitMap = BitmapFactory.decodeStream(url.openStream());
                    fv1.setImageBitmap(bitMap);
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
                needSave = true;
            }
        } else if (requestCode == SIGNATURE2) {
            if (resultCode == RESULT_OK) {
                ia.setSignature2("ai2" + ia.getId() + ".jpg");
                String sign2Path = path + ia.getSignature2();
                File imgFile = new File(sign2Path);
                try {
                    URL url = imgFile.toURL();
                    Bitmap bitMap = BitmapFactory.decodeStream(url.openStream());
                    fv2.setImageBitmap(bitMap);
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
                needSave = true;
            }
        } else if (requestCode == CHECKPOINTS) {
            // Needs RESULT_OK and a checkpoints extra; a cancelled screen leaves the current list
            // untouched.
            if (resultCode == RESULT_OK && data.getExtras() != null && data.getExtras().get("checkpoints") != null) {
                // The list comes back as a new object, so the adapter is rebuilt around it instead
                // of being notified; it is marked as changed so leaving saves it.
                checkpointList = ((Checkpoints) data.getExtras().get("checkpoints")).getCheckpoints();
                needSave = true;
                slowAdapter = new SlowAdapter(checkpointList);
                listView.setAdapter(slowAdapter);
                setListSize();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens a picker on today's date and writes the chosen date as text through Utils.formatDate,
     * using the stored language or "no" when none is set. DatePicker months and Calendar.MONTH are
     * both zero-based, so monthOfYear passes through unchanged.
     */
    private void showDateDialog(final EditText editText) {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        int cMonth = c.get(Calendar.MONTH);
        int cYear = c.get(Calendar.YEAR);
        int cDay = c.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                String language = sph
                        .getValue(SharedPreferencesHelper.LANGUAGE);
                if (language == null || language.length() < 1) {
                    language = "no";
                }

                String mon = Utils.months[monthOfYear];
                mon = mon.substring(0, mon.length() - 1);

                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date date = cal.getTime();
                editText.setText(Utils.formatDate(language, date));
            }
        }, cYear, cMonth, cDay).show();
    }


    /**
     * Adapter over a checkpoint list. Each getView inflates a fresh row and ignores convertView,
     * so the calls with null from setListSize also get fully built rows; the holder is set as the
     * row tag but never read back.
     */
    protected class SlowAdapter extends BaseAdapter {

        private List<Checkpoint> allList = new ArrayList<Checkpoint>();
        private final LayoutInflater mInflater;

        /**
         * Keeps the list it is given rather than a copy; since checkpointList is always passed,
         * row edits act on that same list.
         */
        public SlowAdapter(List<Checkpoint> allList) {
            this.allList = allList;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return allList.size();
        }

        @Override
        public Object getItem(int position) {
            return allList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions; the adapter does not offer stable ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // e is captured by both listeners below, so the status button and the row click work
            // on the same Checkpoint object.
            final Checkpoint e = allList.get(position);
            View rowView = mInflater.inflate(R.layout.list_checkpoint_item_click,
                    parent, false);
            final ViewHolder holder = new ViewHolder();

            holder.title = (TextView) rowView
                    .findViewById(R.id.title);
            holder.imageButton = (ImageButton) rowView
                    .findViewById(R.id.checkpoint);

            rowView.setTag(holder);
            holder.title.setText(e.getTitle());
            // Icon by status: 0 and any unlisted value show the plain yes icon, 1 yes_selected, 2
            // no_selected, 3 na_selected and 4 yesno_selected.
            if (e.getCheckpoint() == 0) {
                holder.imageButton.setImageResource(R.drawable.yes);
            } else if (e.getCheckpoint() == 1) {
                holder.imageButton
                        .setImageResource(R.drawable.yes_selected);
            } else if (e.getCheckpoint() == 2) {
                holder.imageButton.setImageResource(R.drawable.no_selected);
            } else if (e.getCheckpoint() == 3) {
                holder.imageButton.setImageResource(R.drawable.na_selected);
            } else if (e.getCheckpoint() == 4) {
                holder.imageButton.setImageResource(R.drawable.yesno_selected);
            } else {
                holder.imageButton.setImageResource(R.drawable.yes);
            }
            // Tapping cycles 0 to 1, then 1, 4, 2, 3 and back to 1, so 0 is only a starting state.
            // A value outside 0 to 4 keeps its icon and is only saved again.
            holder.imageButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (e.getCheckpoint() == 0) {
                                holder.imageButton
                                        .setImageResource(R.drawable.yes_selected);
                                e.setCheckpoint(1);
                            } else if (e.getCheckpoint() == 1) {
                                holder.imageButton
                                        .setImageResource(R.drawable.yesno_selected);
                                e.setCheckpoint(4);
                            } else if (e.getCheckpoint() == 4) {
                                holder.imageButton
                                        .setImageResource(R.drawable.no_selected);
                                e.setCheckpoint(2);
                            } else if (e.getCheckpoint() == 2) {
                                holder.imageButton
                                        .setImageResource(R.drawable.na_selected);
                                e.setCheckpoint(3);
                            } else if (e.getCheckpoint() == 3) {
                                holder.imageButton
                                        .setImageResource(R.drawable.yes_selected);
                                e.setCheckpoint(1);
                            }
                            // The row is saved at once, with sort set to its position and ai_id to
                            // the current id, which is 0 if ia has not been saved yet; saveIA
                            // later rewrites both. Reinserting at the same position keeps
                            // checkpointList in step, and needSave makes leaving save the record
                            // too.
                            e.setSort(position);
                            e.setAi_id(ia.getId());
                            if (e.getId() > 0) {
                                e.setTransient(false);
                            }
                            e.save();
                            checkpointList.remove(position);
                            checkpointList.add(position, e);
                            needSave = true;
                        }
                    });

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // CheckpointActivity receives the whole list plus the tapped position, and
                    // returns the edited list under CHECKPOINTS. The IA is saved first, as before
                    // signing, so that its photos are named with its id.
                    needSave = true;
                    saveIA();
                    Intent intent = new Intent(IAActivity.this,
                            CheckpointActivity.class);
                    // Checkpoints wraps the whole list together with the tapped position; date and
                    // title are sent as the views' current text, not as values from ia.
                    intent.putExtra("checkpoints", new Checkpoints(checkpointList, position));
                    intent.putExtra("ai", ia);
                    intent.putExtra("iaEditor", iaEditor);
                    intent.putExtra("date", editTextDate.getText().toString());
                    intent.putExtra("title", titleTV.getText().toString());

                    startActivityForResult(intent, CHECKPOINTS);
                }
            });
            return rowView;
        }

        private class ViewHolder {
            ImageButton imageButton;
            TextView title;
        }
    }

    /**
     * Each signature view takes the screen width less 16 px, and a third of that as its height,
     * placed under its clear button; a 1080 px screen gives 1064 x 354. It runs at creation and on
     * configuration changes, so rotation resizes both views.
     */
    private void setSignsSize() {
        int width = getResources().getDisplayMetrics().widthPixels - 16;
        int height = width / 3;
        RelativeLayout.LayoutParams layoutParamsSign1 = new RelativeLayout.LayoutParams(
                width, height);
        layoutParamsSign1.addRule(RelativeLayout.BELOW, R.id.buttonClear1);
        fv1.setLayoutParams(layoutParamsSign1);

        RelativeLayout.LayoutParams layoutParamsSign2 = new RelativeLayout.LayoutParams(
                width, height);
        layoutParamsSign2.addRule(RelativeLayout.BELOW, R.id.buttonClear2);
        fv2.setLayoutParams(layoutParamsSign2);
    }

    /**
     * Called only for configuration changes the activity declares it handles; for other changes
     * the activity is recreated and onCreate sizes the views again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
        setSignsSize();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press (repeat count 0) saves any pending edits; default handling then
        // closes the activity as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (needSave) {
                saveIA();
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Returns -2 without writing when the record is new, participants, company, location and
     * conclusion are all empty and nothing is flagged; name and date are not checked because a new
     * form prefills them. Otherwise it returns the saved id. ia is saved before the checkpoints so
     * they take its id as ai_id, and saved again afterwards to store the complete flag.
     */
    private int saveIA() {
        if((editTextParti.getText().toString().length() == 0)
                && (editTextCompany.getText().toString().length() == 0)
                && (editTextLocation.getText().toString().length() == 0)
                && (editTextConclusion.getText().toString().length() == 0)
                && (ia.getId() == 0)
                && !needSave) {
            return -2;
        }

        // Cleared before writing; any edit made after this call sets it again.
        needSave = false;

        ia.setDate(editTextDate.getText().toString());
        ia.setName(editTextName.getText().toString());
        ia.setParti(editTextParti.getText().toString());
        ia.setCompany(editTextCompany.getText().toString());
        ia.setLocation(editTextLocation.getText().toString());
        ia.setConclusion(editTextConclusion.getText().toString());
        // Receiver fields are taken from mailArray at the spinner position; position 0 stores the
        // blank entry's empty setting id and address.
        if(AppConfiguration.AUTOMAIL_ENABLED) {
            ia.setIndexOfReceiver(receiverOfEmailSpinner.getSelectedItemPosition());
            Mails mail = mailArray[receiverOfEmailSpinner.getSelectedItemPosition()];
            ia.setSettingIdReceiver(mail.getSetting_id());
            ia.setEmailAddressReceiver(mail.getEmail());
        }
        ia.save();
        // Walking from the end, each checkpoint gets sort equal to its index and ai_id equal to
        // the saved id. complete is 1 only when no checkpoint has status 0: statuses 1, 0, 2 give
        // 0, statuses 1, 4, 3 give 1, and an empty list gives 1.
        boolean isTotalIA = true;
        for (int i = checkpointList.size() - 1; i >= 0; i--) {
            Checkpoint checkpoint = checkpointList.get(i);
            if (checkpoint.getCheckpoint() == 0) {
                isTotalIA = false;
            }
            checkpoint.setSort(i);
            checkpoint.setAi_id(ia.getId());
            if(checkpoint.getId() > 0) {
                checkpoint.setTransient(false);
            } else {
                System.out.print("");
            }
            checkpoint.save();
            checkpointList.remove(i);
            checkpointList.add(i, checkpoint);
        }
        if (isTotalIA) {
            ia.setComplete(1);
        } else {
            ia.setComplete(0);
        }
        ia.setTransient(false);
        ia.save();
        return ia.getId();
    }

    /**
     * Writes an A4 PDF to getFileName: title and logo, a header table, one table per checkpoint,
     * the conclusion, two signatures, a footer line and, when any checkpoint has a photo, an
     * appendix of numbered photos. Document and IO errors are logged and the document is still
     * closed, so a partly written file can remain.
     */
    private void generaterPDF() {
        Document document = new Document(PageSize.A4);

        try {
            PdfWriter writer = PdfWriter.getInstance(document,
                    new FileOutputStream(getFileName()));
            // Watermark prints a page number at each page end; the counter is reset before open so
            // every run starts numbering at 1.
            writer.setPageEvent(new Watermark());
            pageNumberForPDF = 1;
            document.open();

            // Usable width is the page width less 72 points, which for A4 at 595 points is 523.
            // Every table locks to this width, and the status table to half of it.
            float availableWidth = document.getPageSize().getWidth() - 72;

            // Add title and logo
            PdfPTable titleTable = new PdfPTable(new float[]{25, 7});
            titleTable.setTotalWidth(availableWidth);
            titleTable.setLockedWidth(true);
            Phrase titlePhrase = new Phrase(
                    getResources().getString(R.string.Inspections_and_Audits)
                            + " - " + titleTV.getText().toString(), new Font(
                    baseBoldFont.getFamily(), 18f, baseBoldFont.getStyle()));
            PdfPCell titleCellText = new PdfPCell(titlePhrase);
            titleCellText.setBorder(PdfPCell.NO_BORDER);
            titleCellText.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            titleTable.addCell(titleCellText);

            ByteArrayOutputStream stream = getImageStream(
                    this.getResources(), R.drawable.logo300_normal);

            com.lowagie.text.Image logoImage = com.lowagie.text.Image
                    .getInstance(stream.toByteArray());
            // With fit set to true the logo is scaled to fit its cell.
            PdfPCell logoCellImage = new PdfPCell(logoImage, true);
            logoCellImage.setPadding(CELL_PADDING_WIDTH);
            logoCellImage.setBorder(PdfPCell.NO_BORDER);
            titleTable.addCell(logoCellImage);

            document.add(titleTable);

            // Two-column header table: name and participants span both columns, while date,
            // company and location take one cell each.
            PdfPTable datesPerson = new PdfPTable(2);
            datesPerson.setTotalWidth(availableWidth);
            datesPerson.setLockedWidth(true);


            Phrase pDate = new Phrase();
            pDate.add(new Chunk(getResources().getString(R.string.Date)
                    .toString() + " : ", boldFont10));
            pDate.add(new Chunk(ia.getDate(), font10));
            PdfPCell cellDate = new PdfPCell(pDate);
            cellDate.setPadding(CELL_PADDING_WIDTH);
            datesPerson.addCell(cellDate);

            Phrase pName = new Phrase();
            pName.add(new Chunk(getResources().getString(R.string.IA12)
                    .toString() + " : ", boldFont10));
            pName.add(new Chunk(ia.getName(), font10));
            PdfPCell cellName = new PdfPCell(pName);
            cellName.setColspan(2);
            cellName.setPadding(CELL_PADDING_WIDTH);
            datesPerson.addCell(cellName);

            Phrase pCompany = new Phrase();
            pCompany.add(new Chunk(getResources().getString(R.string.Company)
                    .toString() + " : ", boldFont10));
            pCompany.add(new Chunk(ia.getCompany(), font10));
            PdfPCell cellCompany = new PdfPCell(pCompany);
            cellCompany.setPadding(CELL_PADDING_WIDTH);
            datesPerson.addCell(cellCompany);

            Phrase pLocation = new Phrase();
            pLocation.add(new Chunk(getResources().getString(R.string.location)
                    .toString() + " : ", boldFont10));
            pLocation.add(new Chunk(ia.getLocation(), font10));
            PdfPCell cellLocation = new PdfPCell(pLocation);
            cellLocation.setPadding(CELL_PADDING_WIDTH);
            datesPerson.addCell(cellLocation);

            Phrase pParti = new Phrase();
            pParti.add(new Chunk(getResources().getString(R.string.IA15)
                    .toString() + " : ", boldFont10));
            pParti.add(new Chunk(ia.getParti(), font10));
            PdfPCell cellParti = new PdfPCell(pParti);
            cellParti.setColspan(2);
            cellParti.setPadding(CELL_PADDING_WIDTH);
            datesPerson.addCell(cellParti);

            document.add(datesPerson);

            document.add(new Paragraph("  "));


            // The shared static fonts receive their colors here, before the checkpoint loop first
            // uses them; later runs set the same colors again.
            fontBlue.setColor(Color.BLUE);
            fontRed.setColor(Color.RED);
            boldRedFont10.setColor(Color.RED);
            // imageCount numbers only the checkpoints that have a photo, in list order, and is
            // appended to the title as [n]. The appendix below counts the same way, so [2] in a
            // title matches the [2] beside its photo.
            int imageCount = 0;
            for (int i = 0; i < checkpointList.size(); i++) {
                Checkpoint checkpoint = checkpointList.get(i);
                int imgCheckpoint = checkpoint.getCheckpoint();

                // Each checkpoint gets its own two-column table: title and status on the first
                // row, then optional cause and comment rows.
                PdfPTable pdfPTable = new PdfPTable(2);
                pdfPTable.setTotalWidth(availableWidth);
                pdfPTable.setLockedWidth(true);

                Phrase pTitle = new Phrase();
                // Status 2 is drawn in red in every cell of its table.
                pTitle.add(new Chunk(checkpoint.getTitle(), imgCheckpoint == 2 ? boldRedFont10 : boldFont10));
                if (checkpoint.getImagePath() != null && checkpoint.getImagePath().length() > 0) {
                    imageCount++;
                    pTitle.add(new Chunk("  [" + imageCount + "]", fontBlue));
                }
                PdfPCell cellTitle = new PdfPCell(pTitle);
                cellTitle.setPadding(CELL_PADDING_WIDTH);
                pdfPTable.addCell(cellTitle);

                // Eight equal columns at half width put the status icon in the second slot: one
                // empty cell, the icon, then an empty cell spanning the last six.
                PdfPTable checkTable = new PdfPTable(new float[]{1, 1, 1, 1, 1, 1, 1, 1});
                checkTable.setTotalWidth(availableWidth / 2);
                checkTable.setLockedWidth(true);

                Phrase pEmpty = new Phrase();
                pEmpty.add(new Chunk(" ", boldFont10));
                PdfPCell cellEmpty = new PdfPCell(pEmpty);
                cellEmpty.setColspan(1);
                cellEmpty.setPadding(CELL_PADDING_WIDTH);
                cellEmpty.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                cellEmpty.setBorder(PdfPCell.NO_BORDER);
                checkTable.addCell(cellEmpty);

                PdfPCell cell;
                if (imgCheckpoint == 1) {
                    Image statusImage = Image.getInstance(getImageStream(this.getResources(), R.drawable.yes_selected).toByteArray());
                    cell = new PdfPCell(statusImage, true);
                } else if (imgCheckpoint == 2) {
                    Image statusImage = Image.getInstance(getImageStream(this.getResources(), R.drawable.no_selected).toByteArray());
                    cell = new PdfPCell(statusImage, true);
                } else if (imgCheckpoint == 3) {
                    Image statusImage = Image.getInstance(getImageStream(this.getResources(), R.drawable.na_selected).toByteArray());
                    cell = new PdfPCell(statusImage, true);
                } else if (imgCheckpoint == 4) {
                    Image statusImage = Image.getInstance(getImageStream(this.getResources(), R.drawable.yesno_selected).toByteArray());
                    cell = new PdfPCell(statusImage, true);
                } else {
                    // Status 0 or any other value leaves the status cell blank.
                    cell = new PdfPCell(new Phrase(""));
                }
                cell.setBorder(PdfPCell.NO_BORDER);
                checkTable.addCell(cell);

                PdfPCell emptyCell = new PdfPCell(new Phrase(""));
                emptyCell.setColspan(6);
                emptyCell.setBorder(PdfPCell.NO_BORDER);
                checkTable.addCell(emptyCell);

                pdfPTable.addCell(checkTable);

                // The cause row appears only for status 2 with a non-empty description.
                if (checkpoint.getDesc() != null && checkpoint.getDesc().length() > 0 && imgCheckpoint == 2) {
                    Phrase pDesc = new Phrase();
                    pDesc.add(new Chunk(getResources().getString(
                            R.string.AI_Desc_Cause).toString(),
                            imgCheckpoint == 2 ? boldRedFont10 : boldFont10));
                    PdfPCell cellDesc = new PdfPCell(pDesc);
                    cellDesc.setPadding(CELL_PADDING_WIDTH);
                    pdfPTable.addCell(cellDesc);

                    Phrase pDescShow = new Phrase();
                    pDescShow.add(new Chunk(checkpoint.getDesc(), imgCheckpoint == 2 ? fontRed : font10));
                    PdfPCell cellDescShow = new PdfPCell(pDescShow);
                    cellDescShow.setPadding(CELL_PADDING_WIDTH);
                    pdfPTable.addCell(cellDescShow);
                }

                // The comment row appears when there is a comment or the status is 2; for status 2
                // without a comment, the value cell is present but empty.
                if ((checkpoint.getComment() != null && checkpoint.getComment().length() > 0) || imgCheckpoint == 2) {
                    Phrase pComment = new Phrase();
                    pComment.add(new Chunk(getResources().getString(
                            R.string.Comments).toString(),
                            imgCheckpoint == 2 ? boldRedFont10 : boldFont10));
                    PdfPCell cellComment = new PdfPCell(pComment);
                    cellComment.setPadding(CELL_PADDING_WIDTH);
                    pdfPTable.addCell(cellComment);

                    String comment = "";
                    Phrase pCommentShow = new Phrase();
                    if (checkpoint.getComment() != null) {
                        comment = checkpoint.getComment();
                    }
                    pCommentShow.add(new Chunk(comment, imgCheckpoint == 2 ? fontRed : font10));
                    PdfPCell cellCommentShow = new PdfPCell(pCommentShow);
                    cellCommentShow.setPadding(CELL_PADDING_WIDTH);
                    pdfPTable.addCell(cellCommentShow);
                }


                document.add(pdfPTable);
            }


            // Add conclusion and signatures
            document.add(new Paragraph("  "));

            // Single-column conclusion box: the bold label, a blank line, then the conclusion
            // text.
            PdfPTable conclusionTable = new PdfPTable(1);
            conclusionTable.setTotalWidth(availableWidth);
            conclusionTable.setLockedWidth(true);

            Phrase pConclusionText = new Phrase();
            pConclusionText.add(new Chunk(getResources().getString(
                    R.string.Conclusion).toString() + " : ", boldFont10));
            pConclusionText.add(new Chunk("\n\n"));
            pConclusionText.add(new Chunk(ia.getConclusion(), font10));

            PdfPCell cellConclusionText = new PdfPCell(pConclusionText);
            cellConclusionText.setPadding(CELL_PADDING_WIDTH);
            conclusionTable.addCell(cellConclusionText);

            document.add(conclusionTable);

            // Two equal columns: both labels on the first row, both signature images on the
            // second.
            PdfPTable signatureTable = new PdfPTable(new float[]{15, 15});
            signatureTable.setTotalWidth(availableWidth);
            signatureTable.setLockedWidth(true);

            Phrase pSignature = new Phrase();
            pSignature.add(new Chunk(getResources().getString(
                    R.string.AI_Signature).toString(), font10));
            PdfPCell cellSignature = new PdfPCell(pSignature);
            cellSignature.setPadding(CELL_PADDING_WIDTH);
            cellSignature.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellSignature.setBorder(PdfPCell.NO_BORDER);
            signatureTable.addCell(cellSignature);


            Phrase pSignature_other = new Phrase();
            pSignature_other.add(new Chunk(getResources().getString(
                    R.string.AI_SignatureOther).toString(), font10));
            PdfPCell cellOtherSignature = new PdfPCell(pSignature_other);
            cellOtherSignature.setPadding(CELL_PADDING_WIDTH);
            cellOtherSignature.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellOtherSignature.setBorder(PdfPCell.NO_BORDER);
            signatureTable.addCell(cellOtherSignature);


            ByteArrayOutputStream sign1Stream = new ByteArrayOutputStream();
            // Each signature is read from its view's drawable, or is the empty drawable when none
            // is set.
            if (ia.getSignature1() != null
                    && ia.getSignature1().length() > 0) {
                // The bitmap comes from the view, so it is printed only if the view is showing a
                // signature whenever a name is stored; setImageBitmap is what gives the view the
                // BitmapDrawable this cast expects.
                BitmapDrawable bmd1 = ((BitmapDrawable) fv1.getDrawable());
                Bitmap bitmap1 = bmd1.getBitmap();
                bitmap1.compress(CompressFormat.PNG, 100, sign1Stream);
            } else {
                sign1Stream = getImageStream(this.getResources(), R.drawable.empty);
            }

            Image sign1Image = Image.getInstance(sign1Stream.toByteArray());
            PdfPCell sign1CellImage = new PdfPCell(sign1Image, true);
            sign1CellImage.setPadding(CELL_PADDING_WIDTH);
            sign1CellImage.setHorizontalAlignment(Element.ALIGN_LEFT);
            sign1CellImage.setBorder(PdfPCell.NO_BORDER);
            signatureTable.addCell(sign1CellImage);

            // The second signature repeats the same choice: the view's bitmap when a name is
            // stored, otherwise the empty drawable.
            if (ia.getSignature2() != null
                    && ia.getSignature2().length() > 0) {
                ByteArrayOutputStream sign2Stream = new ByteArrayOutputStream();
                BitmapDrawable bmd2 = ((BitmapDrawable) fv2.getDrawable());
                Bitmap bitmap2 = bmd2.getBitmap();
                bitmap2.compress(CompressFormat.PNG, 100, sign2Stream);

                Image sign2Image = Image.getInstance(sign2Stream.toByteArray());
                PdfPCell sign2CellImage = new PdfPCell(sign2Image, true);
                sign2CellImage.setPadding(CELL_PADDING_WIDTH);
                sign2CellImage.setHorizontalAlignment(Element.ALIGN_LEFT);
                sign2CellImage.setBorder(PdfPCell.NO_BORDER);
                signatureTable.addCell(sign2CellImage);
            } else {
                Image sign2Image = Image.getInstance(getImageStream(this.getResources(), R.drawable.empty).toByteArray());
                PdfPCell sign2CellImage = new PdfPCell(sign2Image, true);
                sign2CellImage.setPadding(CELL_PADDING_WIDTH);
                sign2CellImage.setHorizontalAlignment(Element.ALIGN_LEFT);
                sign2CellImage.setBorder(PdfPCell.NO_BORDER);
                signatureTable.addCell(sign2CellImage);
            }


            document.add(signatureTable);

            document.add(new Paragraph("  "));
            document.add(new Paragraph("  "));


            // Footer text in 8-point type, with the app-name placeholder replaced.
            Paragraph pAppName = new Paragraph(getResources().getString(
                    R.string.bottomPDF).replace("«APP NAME»", AppConfiguration.APP_NAME), font8);
            document.add(pAppName);

            // Photo appendix: a 0.4:2 table of [n] labels and images. Each image is scaled to its
            // cell and read from the files path plus the stored name and ".jpg", the same path
            // sendData uploads from.
            if (imageCount > 0) {
                document.add(new Paragraph("  "));
                document.add(new Paragraph("  "));
                PdfPTable pictTable = new PdfPTable(new float[]{0.4f, 2f});
                int count = 0;

                for (int i = 0; i < checkpointList.size(); i++) {
                    Checkpoint checkpoint = checkpointList.get(i);
                    if (checkpoint.getImagePath() != null && checkpoint.getImagePath().length() > 0) {
                        count++;
                        Phrase pCountTxt = new Phrase();
                        pCountTxt.add(new Chunk("   [" + count + "] : ", fontBlue));
                        PdfPCell cellCount = new PdfPCell(pCountTxt);
                        cellCount.setPadding(CELL_PADDING_WIDTH);
                        cellCount.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cellCount.setBorder(PdfPCell.NO_BORDER);
                        pictTable.addCell(cellCount);

                        String imagePath = CommonUtil.getFilesPath(this) + checkpoint.getImagePath() + ".jpg";
                        Image itemImage = Image.getInstance(imagePath);

                        PdfPCell cellTxt = new PdfPCell(itemImage, true);
                        cellTxt.setPadding(3);
                        cellTxt.setBorder(PdfPCell.NO_BORDER);
                        cellTxt.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        pictTable.addCell(cellTxt);
                    }
                }
                document.add(pictTable);
            }

        } catch (DocumentException de) {
            Log.d("PDF", de.getMessage());
        } catch (IOException ioe) {
            Log.d("PDF", ioe.getMessage());
        }
        // Reached after success or a caught document or IO error; any other exception skips this
        // line and propagates to the worker thread.
        document.close();
    }

    /**
     * Builds <files path>/HSEQ Report/<location>_<date>_ai.pdf and creates the folder on first
     * use. Location and date are read from the views at call time and passed through
     * CommonUtil.filenameFilter; generaterPDF and sendEmail each call this, so both must see the
     * same field text.
     */
    private String getFileName() {
        String path = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
        File dir = new File(path);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        return path + CommonUtil.filenameFilter(editTextLocation.getText().toString()+"_"+editTextDate.getText().toString()) + "_ai.pdf";
    }

    /**
     * Same folder and naming pattern with an .xml suffix, but the location and date text are used
     * without filenameFilter.
     */
    private String getXMLFileName() {
        String path = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
        File dir = new File(path);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        return path + editTextLocation.getText().toString()+"_"+editTextDate.getText().toString()+"_ai.xml";
    }

    /**
     * Decodes a drawable resource to a bitmap and re-encodes it as PNG, giving bytes that
     * Image.getInstance accepts; PNG is lossless, so the quality value of 100 has no effect.
     */
    private static ByteArrayOutputStream getImageStream(Resources res, int image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bm = BitmapFactory.decodeResource(res, image);
        bm.compress(CompressFormat.PNG, 100, stream);
        return stream;
    }

    /**
     * Page event used by generaterPDF. At the end of each page it writes the current page number
     * in bold 12-point type under the content, centered at x 290 and y 18 points from the lower
     * left, then increments the shared counter.
     */
    class Watermark extends PdfPageEventHelper {

        @Override
        public void onEndPage(final PdfWriter writer, final Document document) {
            try {


                Phrase text = new Phrase("" + pageNumberForPDF,
                        boldFont12);

                ColumnText.showTextAligned(writer.getDirectContentUnder(),
                        Element.ALIGN_CENTER, text, 290, 18, 0);

                pageNumberForPDF++;

                ByteArrayOutputStream stream = getImageStream(
                        getResources(), R.drawable.logo_watermark);

                Image logoTopImage = Image
                        .getInstance(stream.toByteArray());

                // centerX centers an image of the logo's width on the page. The cast applies
                // before halving, so a 200-point logo on a 595-point page gives 395 / 2 = 197 in
                // integer arithmetic.
                float logoTopWidth = logoTopImage.getWidth();
                int centerX = (int) (document.getPageSize().getWidth() - logoTopWidth) / 2;
                logoTopImage.setAbsolutePosition(centerX, 500);

                logoTopImage.setAlignment(Element.ALIGN_CENTER);

                ByteArrayOutputStream stream2 = getImageStream(
                        getResources(), R.drawable.logo_watermark);
                Image logoBottomImage = Image
                        .getInstance(stream2.toByteArray());
                logoBottomImage.setAbsolutePosition(centerX, 200);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
