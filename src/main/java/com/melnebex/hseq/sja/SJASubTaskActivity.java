/*
 * Edits one Risk record: a subtask text, a description, the actions text, a responsible person, a
 * starting rating from 1 to 3, whether actions were performed, and a rating after those actions.
 * onCreate takes an existing Risk from the intent extras, or builds a new one, then wires every
 * control. Light and radio listeners write straight into the risk and set isChanged. The four text
 * fields reach the risk only in saveRisk, which both the save button and the leave prompt call.
 * back() compares the text fields with the stored values to decide whether leaving needs a prompt,
 * and onActivityResult routes results from the text and rating pickers by request code.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.quickreports.QuickreportDialog;
import com.melnebex.hseq.reports.QuickReportActivity;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.dns.R;

public class SJASubTaskActivity  extends BaseHSEQActivity
{
    /**
     * The record being edited. It is non-null once onCreate has run, because onCreate either takes
     * it from the extras or creates it, and every listener below depends on that.
     */
    private Risk risk;
    /**
     * False only when a risk came in through the extras. It picks which dialog follows a save, and
     * stays true through "add next subtask" so each further subtask gets the same dialog.
     */
    private boolean isNew = true;
    /**
     * Set by any real change to a rating or the radio choice, and by back() when a text field
     * differs. saveRisk clears it, and back() reads it to decide whether to prompt.
     */
    private boolean isChanged = false;
	/**
	 * Request codes for the two rating pickers. They differ from GET_LARGETEXT1 and GET_LARGETEXT2
	 * (11 and 12) so onActivityResult can tell all four results apart.
	 */
	public static final int HELP1 = 1;
	public static final int HELP2 = 2;
    private RadioGroup radioGroup;
    private RadioButton radioButtonYes;
    private RadioButton radioButtonNo;
    private LinearLayout linearLayoutNewRiskValue;
    private EditText subTaskET;
    private EditText descET;
    private EditText whichActionsET;
    private EditText responsibleET;
    private ImageButton green1;
    private ImageButton green2;
    private ImageButton yellow1;
    private ImageButton yellow2;
    private ImageButton red1;
    private ImageButton red2;
    private ImageButton help1;
    private ImageButton help2;
    private Button quickReportsButton;
    private Button saveButton;
    /**
     * Taken from the "pid" extra, 0 if absent. saveRisk writes this value into the risk's sja id
     * on every save.
     */
    private int pid;
    /**
     * From the "SJA_id" extra, 0 if absent. It is only used as the sja id of a risk created in
     * onCreate.
     */
    private int sjaId;
    private String sjaDate;
    private String sjaMainTask;
    /**
     * Order of the subtask, 1 unless the "sort" extra gives one. Each "add next subtask" adds 1
     * before it is set on the fresh risk, so starting at 1 the next risks get 2, 3 and so on.
     */
    private int sort = 1;
    private TextView titleTV;
    private final int GET_LARGETEXT1 = 11;
    private final int GET_LARGETEXT2 = 12;
    /**
     * Shown only when the starting rating is 2 or 3. Every place that sets that rating also sets
     * this visibility.
     */
    private LinearLayout layoutActions;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sja_subtask_activity);
        findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v)
            {
                back();
            }
        });


        Intent i = getIntent();
        Bundle b = i.getExtras();
        // Each extra is checked on its own, so any subset may be present. A missing key leaves the
        // field default: risk null, pid 0, sort 1, date and main task null.
        if (b != null && b.get("risk") != null)
        {
            risk = (Risk)b.get("risk");
            risk.setTransient(false);
        }
        if (b != null && b.get("pid") != null)
        {
            pid = (Integer)b.get("pid"); 
        }
        if (b != null && b.get("sort") != null)
        {
            sort = (Integer)b.get("sort");
        }
        if (b != null && b.get("date") != null)
        {
            sjaDate = b.getString("date"); 
        }
        if (b != null && b.get("mainTask") != null)
        {
            sjaMainTask = b.getString("mainTask"); 
        }
        titleTV = (TextView)findViewById(R.id.tvSubSJATitle);
        // A risk from the caller means edit mode. The title switches and the saved-dialog branch
        // changes through isNew.
        if (risk != null)
        {
            titleTV.setText(R.string.EditSubTask);
            isNew = false;
        }
        sjaId = getIntent().getIntExtra("SJA_id", 0);
        layoutActions = (LinearLayout)findViewById(R.id.layoutActions);

        subTaskET = (EditText)findViewById(R.id.editTextSubtask);
        responsibleET = (EditText)findViewById(R.id.editTextResponsible);
        descET = (EditText)findViewById(R.id.editTextDesc);
        // Each touch puts the cursor at the end of the text and stops the parent from intercepting
        // touches until the finger lifts. Returning false lets the field still handle the touch,
        // so the click listener below can fire.
        descET.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
              if (v.getId() == R.id.editTextDesc) { 
                    Selection.setSelection(descET.getText(), descET.getText().length());
                   v.getParent().requestDisallowInterceptTouchEvent(true);
                   if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                      v.getParent().requestDisallowInterceptTouchEvent(false);
                   }
              }
              return false;
            }
          });
        // A tap opens LargeTextActivity on the current text. The edited text comes back in
        // onActivityResult under GET_LARGETEXT1 and replaces the field.
        descET.setOnClickListener(new OnClickListener(){
                    
            public void onClick(View v)
            {
                Intent i = new Intent(getApplicationContext(), LargeTextActivity.class);
                i.putExtra("title", getString(R.string.SubtaskDesc));
                i.putExtra("value", descET.getText().toString());
                startActivityForResult(i, GET_LARGETEXT1);
            }            
        });
        
        whichActionsET = (EditText)findViewById(R.id.editTextwhichActions);
        // Same touch handling as the description field, for the actions field.
        whichActionsET.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
              if (v.getId() == R.id.editTextwhichActions) { 
                    Selection.setSelection(whichActionsET.getText(), whichActionsET.getText().length());
                   v.getParent().requestDisallowInterceptTouchEvent(true);
                   if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                      v.getParent().requestDisallowInterceptTouchEvent(false);
                   }
              }
              return false;
            }
          });
        // Result returns under GET_LARGETEXT2 and replaces the actions text.
        whichActionsET.setOnClickListener(new OnClickListener(){
                    
            public void onClick(View v)
            {
                Intent i = new Intent(getApplicationContext(), LargeTextActivity.class);
                i.putExtra("title", getString(R.string.whichActions));
                i.putExtra("value", whichActionsET.getText().toString());
                startActivityForResult(i, GET_LARGETEXT2);
            }            
        });
        
        linearLayoutNewRiskValue = (LinearLayout)findViewById(R.id.LinearLayoutNewRiskVale);
        radioGroup = (RadioGroup)findViewById(R.id.RadioGroupActionPerformed);
        radioButtonYes = (RadioButton)findViewById(R.id.YesRadioButton);
        radioButtonNo = (RadioButton)findViewById(R.id.NoRadioButton);
        // Yes shows the after-action rating row and stores 1 in actionPerformed. No hides it and
        // stores 2.
        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // check which radio button is selected
                switch (checkedId)
                {
	                case R.id.YesRadioButton:
	                    linearLayoutNewRiskValue.setVisibility(View.VISIBLE);
	                    // risk must be non-null here. It is assigned in onCreate before the
	                    // initial setChecked calls below, so those calls already write into the
	                    // risk. Only a real change marks the screen changed, so those calls do not.
	                    if (risk.getActionPerformed() != 1) isChanged = true;
	                    risk.setActionPerformed(1);
	                    break;
	                case R.id.NoRadioButton:
	                    linearLayoutNewRiskValue.setVisibility(View.GONE);
	                    if (risk.getActionPerformed() != 2) isChanged = true;
	                    risk.setActionPerformed(2);        
	                    // Choosing No also drops any after-action rating to 0 and unselects all
	                    // three of its lights, so a hidden rating is never kept.
	                    risk.setNewRiskValue(0);        
	                    green2.setImageResource(R.drawable.green_normal);
	                    yellow2.setImageResource(R.drawable.yellow_normal);
	                    red2.setImageResource(R.drawable.red_normal);
	                    break;
                    default:
                    break;
                }
            }
        });

        green1 = (ImageButton)findViewById(R.id.buttonGreen1);
        green2 = (ImageButton)findViewById(R.id.buttonGreen2);
        yellow1 = (ImageButton)findViewById(R.id.buttonYellow1);
        yellow2 = (ImageButton)findViewById(R.id.buttonYellow2);
        red1 = (ImageButton)findViewById(R.id.buttonRed1);
        red2 = (ImageButton)findViewById(R.id.buttonRed2);
        
        // The three starting-rating lights store 1, 2 or 3, mark only the tapped light as
        // selected, and show the actions section for 2 or 3. Each checks the current value first,
        // so tapping the light already selected changes nothing and leaves isChanged alone. For
        // example, with value 2 a tap on red stores 3 and sets isChanged, while a tap on yellow
        // does nothing.
        green1.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                if (risk.getRiskValue() != 1)
                {
                    risk.setRiskValue(1);
                    green1.setImageResource(R.drawable.green_selected);
                    yellow1.setImageResource(R.drawable.yellow_normal);
                    red1.setImageResource(R.drawable.red_normal);
                    isChanged = true; 
                    layoutActions.setVisibility(View.GONE);
                }
            }
        });
        
        yellow1.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                if (risk.getRiskValue() != 2)
                { 
                    risk.setRiskValue(2);
                    green1.setImageResource(R.drawable.green_normal);
                    yellow1.setImageResource(R.drawable.yellow_selected);
                    red1.setImageResource(R.drawable.red_normal);
                    isChanged = true; 
                    layoutActions.setVisibility(View.VISIBLE);
                }
            }
        });
        
        red1.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                if (risk.getRiskValue() != 3)
                {
                    risk.setRiskValue(3);
                    green1.setImageResource(R.drawable.green_normal);
                    yellow1.setImageResource(R.drawable.yellow_normal);
                    red1.setImageResource(R.drawable.red_selected);
                    isChanged = true; 
                    layoutActions.setVisibility(View.VISIBLE);
                }
            }
        });

        // The after-action lights work like the starting ones but write newRiskValue and do not
        // touch the actions section.
        green2.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                if (risk.getNewRiskValue() != 1)
                {
                    risk.setNewRiskValue(1);
                    green2.setImageResource(R.drawable.green_selected);
                    yellow2.setImageResource(R.drawable.yellow_normal);
                    red2.setImageResource(R.drawable.red_normal);
                    isChanged = true; 
                }
            }
        });
        
        yellow2.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                if (risk.getNewRiskValue() != 2)
                { 
                    risk.setNewRiskValue(2);
                    green2.setImageResource(R.drawable.green_normal);
                    yellow2.setImageResource(R.drawable.yellow_selected);
                    red2.setImageResource(R.drawable.red_normal);
                    isChanged = true; 
                }
            }
        });
        
        red2.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                if (risk.getNewRiskValue() != 3)
                {
                    risk.setNewRiskValue(3);
                    green2.setImageResource(R.drawable.green_normal);
                    yellow2.setImageResource(R.drawable.yellow_normal);
                    red2.setImageResource(R.drawable.red_selected);
                    isChanged = true; 
                }
            }
        });

        help1 = (ImageButton)findViewById(R.id.buttonHelp1);
        help2 = (ImageButton)findViewById(R.id.buttonHelp2);
        // Both buttons open the same rating picker. Only the request code tells onActivityResult
        // whether the starting rating or the after-action rating gets the answer.
        help1.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                Intent i = new Intent(getApplicationContext(), SJARiskSelectorActivity.class);
                startActivityForResult(i, HELP1);
            }
        });
        help2.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                Intent i = new Intent(getApplicationContext(), SJARiskSelectorActivity.class);
                startActivityForResult(i, HELP2);
            }
        });

        quickReportsButton = (Button)findViewById(R.id.buttonQuickReports);
        quickReportsButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v)
            {
                // The dialog reports a chosen index. The report screen gets that index, the SJA
                // date, a text built from the form, and the current actions text.
                QuickreportDialog qd = new QuickreportDialog(v.getContext());
                qd.setListener(new QuickreportDialog.QuickreportListener(){
                    public void onQuickreportSelected(int i)
                    {
                        // Lines are joined with newlines, and the main task and the subtask are
                        // skipped when empty. With main task "Lift", subtask "Rig" and description
                        // "Crane", the text is the SJA title, then Lift, Rig and Crane, each on
                        // its own line. With an empty subtask the Rig line is left out, and
                        // nothing is added after the description.
                        String describe = getString(R.string.SJATitle)+"\n";
                        if (sjaMainTask != null && sjaMainTask.length() > 0)
                            describe += sjaMainTask + "\n";
                        if (subTaskET.getText().toString().length() > 0)
                            describe += subTaskET.getText().toString() + "\n";
                        describe += descET.getText().toString();
                        Intent intent = new Intent(getApplicationContext(), QuickReportActivity.class);
                        intent.putExtra("index", i);
                        intent.putExtra("date", sjaDate);
                        intent.putExtra("describe", describe);
                        intent.putExtra("actions", whichActionsET.getText().toString());
                        startActivity(intent);
                    }            
                });
                qd.show();
            }
        });

        saveButton = (Button)findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // The risk is saved before the dialog appears, so both dialog buttons come after a
                // finished save.
                hideKeyboard();
                saveRisk();
                // For a new subtask the positive button prepares the next one. For an edited one
                // it leaves the screen. The OK button in both cases only closes the dialog and
                // keeps the same risk on screen.
                if (isNew)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SJASubTaskActivity.this);
                    builder.setTitle(R.string.SaveSuccess)
                           .setCancelable(false)
                           .setPositiveButton(R.string.AddNextSubtask, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   // The fresh risk keeps the saved risk's sja id, takes the next
                                   // sort number and starts at rating 1 with the green light
                                   // selected. The text fields are reloaded from its getters, not
                                   // cleared by hand.
                                   int sja_id = risk.getSja_id();
                                   risk = new Risk();
                                   risk.setSja_id(sja_id);
                                   sort++;
                                   risk.setSort(sort);
                                   risk.setRiskValue(1);
                                   subTaskET.setText(risk.getSubtask());
                                   descET.setText(risk.getDesc());
                                   whichActionsET.setText(risk.getWhichActions());
                                   responsibleET.setText(risk.attr1);
                                   green1.setImageResource(R.drawable.green_selected);
                                   yellow1.setImageResource(R.drawable.yellow_normal);
                                   red1.setImageResource(R.drawable.red_normal);
                                   green2.setImageResource(R.drawable.green_normal);
                                   yellow2.setImageResource(R.drawable.yellow_normal);
                                   red2.setImageResource(R.drawable.red_normal);
                                   radioButtonYes.setChecked(false);
                                   radioButtonNo.setChecked(true);
                                   linearLayoutNewRiskValue.setVisibility(View.GONE);
                                   layoutActions.setVisibility(View.GONE);
                                   // The radio reset above is no edit of the new risk.
                                   isChanged = false;
                               }
                           })
                           .setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                               }
                           });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                {
                    // Edit mode. "back" finishes directly without going through back(), so
                    // setResult is not called on this path.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SJASubTaskActivity.this);
                    builder.setTitle(R.string.SaveSuccess)
                           .setCancelable(false)
                           .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                    finish();
                               }
                           })
                           .setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                               }
                           });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // Rebuilds the screen from the stored risk. The actions section starts hidden and is shown
        // only for a starting rating of 2 or 3. A rating outside 1..3 leaves the lights as the
        // layout defines them.
        if (risk != null)
        {
            subTaskET.setText(risk.getSubtask());
            descET.setText(risk.getDesc());
            whichActionsET.setText(risk.getWhichActions());
            responsibleET.setText(risk.attr1);
            layoutActions.setVisibility(View.GONE);
            if (risk.getRiskValue() == 1)
            {
                green1.setImageResource(R.drawable.green_selected);
                yellow1.setImageResource(R.drawable.yellow_normal);
                red1.setImageResource(R.drawable.red_normal);
            }
            else if (risk.getRiskValue() == 2)
            {
                green1.setImageResource(R.drawable.green_normal);
                yellow1.setImageResource(R.drawable.yellow_selected);
                red1.setImageResource(R.drawable.red_normal);
                layoutActions.setVisibility(View.VISIBLE);
            }
            else if (risk.getRiskValue() == 3)
            {
                green1.setImageResource(R.drawable.green_normal);
                yellow1.setImageResource(R.drawable.yellow_normal);
                red1.setImageResource(R.drawable.red_selected);
                layoutActions.setVisibility(View.VISIBLE);
            }
            // Only actionPerformed 1 shows the after-action row and its lights. Any other stored
            // value is shown as No.
            if (risk.getActionPerformed() == 1)
            {
                radioButtonYes.setChecked(true);
                radioButtonNo.setChecked(false);
                linearLayoutNewRiskValue.setVisibility(View.VISIBLE);
                if (risk.getNewRiskValue() == 1)
                {
                    green2.setImageResource(R.drawable.green_selected);
                    yellow2.setImageResource(R.drawable.yellow_normal);
                    red2.setImageResource(R.drawable.red_normal);
                }
                else if (risk.getNewRiskValue() == 2)
                {
                    green2.setImageResource(R.drawable.green_normal);
                    yellow2.setImageResource(R.drawable.yellow_selected);
                    red2.setImageResource(R.drawable.red_normal);
                }
                else if (risk.getNewRiskValue() == 3)
                {
                    green2.setImageResource(R.drawable.green_normal);
                    yellow2.setImageResource(R.drawable.yellow_normal);
                    red2.setImageResource(R.drawable.red_selected);
                }
            }
            else
            {
                radioButtonYes.setChecked(false);
                radioButtonNo.setChecked(true);
                linearLayoutNewRiskValue.setVisibility(View.GONE);
            }
        }
        else
        {
            // New subtask: the sja id comes from SJA_id, sort from the extras or 1, and the rating
            // starts at 1 with green selected. The radio group and after-action lights stay as the
            // layout defines them.
            risk = new Risk();
            risk.setSja_id(sjaId);
            risk.setSort(sort);
            risk.setRiskValue(1);
            green1.setImageResource(R.drawable.green_selected);
            yellow1.setImageResource(R.drawable.yellow_normal);
            red1.setImageResource(R.drawable.red_normal);
        }

        hideKeyboard();
    }

    /**
     * Handles four request codes. A text result replaces the matching field and returns early
     * without calling super. A rating result is stored in the risk before the matching lights are
     * updated. A cancelled result changes nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The picked text is read from the "value" extra of the returned intent.
        if (requestCode == GET_LARGETEXT1)
        {
            if (resultCode == RESULT_OK)
            {
                Bundle b = data.getExtras();
                descET.setText(b.get("value").toString());
                return;
            }
        }
        else if (requestCode == GET_LARGETEXT2)
        {
            if (resultCode == RESULT_OK)
            {
                Bundle b = data.getExtras();
                whichActionsET.setText(b.get("value").toString());
                return;
            }
        }
        else if (requestCode == HELP1)
        {
            if (resultCode == RESULT_OK)
            {
                Bundle b = data.getExtras();
                int riskValue = b.getInt("riskValue");
                // The value is stored even when it is outside 1..3, in which case no light is
                // updated and the actions section keeps its state. A new value sets isChanged.
                if (risk.getRiskValue() != riskValue) isChanged = true;
                risk.setRiskValue(riskValue);
                switch (riskValue)
                {
                    case 1: 
                        green1.setImageResource(R.drawable.green_selected);
                        yellow1.setImageResource(R.drawable.yellow_normal);
                        red1.setImageResource(R.drawable.red_normal);
                        layoutActions.setVisibility(View.GONE);
                    break;
                    case 2: 
                        green1.setImageResource(R.drawable.green_normal);
                        yellow1.setImageResource(R.drawable.yellow_selected);
                        red1.setImageResource(R.drawable.red_normal);
                        layoutActions.setVisibility(View.VISIBLE);
                    break;
                    case 3: 
                        green1.setImageResource(R.drawable.green_normal);
                        yellow1.setImageResource(R.drawable.yellow_normal);
                        red1.setImageResource(R.drawable.red_selected);
                        layoutActions.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        else if (requestCode == HELP2)
        {
            if (resultCode == RESULT_OK)
            {
                Bundle b = data.getExtras();
                // Mirrors the HELP1 branch but targets newRiskValue and the after-action lights,
                // with no actions section to toggle.
                int riskValue = b.getInt("riskValue");
                if (risk.getNewRiskValue() != riskValue) isChanged = true;
                risk.setNewRiskValue(riskValue);
                switch (riskValue)
                {
                    case 1: 
                        green2.setImageResource(R.drawable.green_selected);
                        yellow2.setImageResource(R.drawable.yellow_normal);
                        red2.setImageResource(R.drawable.red_normal);
                    break;
                    case 2: 
                        green2.setImageResource(R.drawable.green_normal);
                        yellow2.setImageResource(R.drawable.yellow_selected);
                        red2.setImageResource(R.drawable.red_normal);
                    break;
                    case 3: 
                        green2.setImageResource(R.drawable.green_normal);
                        yellow2.setImageResource(R.drawable.yellow_normal);
                        red2.setImageResource(R.drawable.red_selected);
                    break;
                }
            }
            
        }
        // Reached by rating results and by any non-OK result. Text results with RESULT_OK have
        // already returned.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by the back button and the hardware back key. It sets RESULT_OK with an empty intent
     * before deciding anything, so the caller gets OK whether the user discards or saves.
     */
    private void back()
    {
        setResult(RESULT_OK, new Intent());
        // Id 0 is treated as an unsaved risk: any non-empty text field counts as a change. For a
        // risk with a positive id, a field counts when its text differs from the stored value, and
        // a stored null always differs. The chain stops at the first hit, because one change is
        // enough.
        if (risk.getId() == 0 && subTaskET.getText().toString().length() > 0)
            isChanged = true;
        else if (risk.getId() > 0 && !subTaskET.getText().toString().equals(risk.getSubtask()))
            isChanged = true;
        else if (risk.getId() == 0 && descET.getText().toString().length() > 0)
            isChanged = true;
        else if (risk.getId() > 0 && !descET.getText().toString().equals(risk.getDesc()))
            isChanged = true;
        else if (risk.getId() == 0 && whichActionsET.getText().toString().length() > 0)
            isChanged = true;
        else if (risk.getId() > 0 && !whichActionsET.getText().toString().equals(risk.getWhichActions()))
            isChanged = true;
        else if (risk.getId() == 0 && responsibleET.getText().toString().length() > 0)
            isChanged = true;
        else if (risk.getId() > 0 && !responsibleET.getText().toString().equals(risk.attr1))
            isChanged = true;
        // Without a change it finishes at once. Otherwise it asks whether to leave as is or save
        // first, and the dialog cannot be cancelled, so one of the two must be chosen.
        if (isChanged)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(SJASubTaskActivity.this);
            builder.setTitle(R.string.subTaskChangedMessage)
                   .setCancelable(false)
                   .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           finish();
                       }
                   })
                   .setNegativeButton(R.string.SaveBack, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           // Saving here copies the current text fields in as well, so the stored
                           // risk matches what is on screen.
                           saveRisk();
                           finish();
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            finish();
        }

    }
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back-key event is routed through back(). Other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            back();
            return true;
        }
        // The first back key is consumed, so only back() can end the activity, and a repeat
        // count above 0 skips back() so a held key does not open several prompts.
        return super.onKeyDown(keyCode, event);
    }    

    /**
     * Copies the four text fields into the risk, writes pid as its sja id and calls save. Ratings
     * and actionPerformed are already in the risk from the listeners, so this is the only step
     * that moves text from the screen into the record.
     */
    private void saveRisk()
    {
        risk.setSubtask(subTaskET.getText().toString());
        risk.setDesc(descET.getText().toString());
        risk.setWhichActions(whichActionsET.getText().toString());
        risk.attr1 = responsibleET.getText().toString();
        risk.setSja_id(pid);
        risk.save();
        // Cleared after saving so a later back() prompts only for edits made after this save.
        isChanged = false;
    }
}
