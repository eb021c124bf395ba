/*
 * Edits one sub-task row of a QRA form: a process step, its risks, preventive actions, a
 * responsible person, an initial risk level, whether the action was performed, and a new risk
 * level. onCreate reads the intent extras, wires every view, then either loads the passed Risk
 * into the views or builds a fresh one. Clicks and selector results write risk levels straight
 * into the shared Risk, while the four text fields reach it only in saveRisk. isChanged collects
 * edits so that back() can ask before leaving. Results from the large-text editors and from
 * SJARiskSelectorActivity come back through onActivityResult and are told apart by request code.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.quickreports.QuickreportDialog;
import com.melnebex.hseq.reports.QuickReportActivity;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.dns.R;

public class QRASubTaskActivity extends BaseHSEQActivity {
    /**
     * Request codes for SJARiskSelectorActivity: the HELP1 result sets the initial risk value and
     * the HELP2 result sets the new risk value.
     */
    public static final int HELP1 = 1;
    public static final int HELP2 = 2;
    private TextView titleTV;
    /**
     * Cleared only when a Risk arrives in the extras, so it stays true even after "add next
     * sub-task" swaps in another new risk; it chooses which dialog follows a save.
     */
    private boolean isNew = true;
    private Button saveButton;
    /**
     * Set in onCreate either from the extras or as a new Risk, so it is non-null by the time any
     * listener runs; the click and result handlers mutate it directly.
     */
    private Risk risk;
    /**
     * Set by every real change of a risk level or of the action-performed choice, and by back()
     * when a text field differs; saveRisk clears it.
     */
    private boolean isChanged = false;
    private ImageButton help1, help2;
    private Button quickReportsButton;
    private LinearLayout layoutActions;
    private EditText etActions;
    private EditText etDesc;
    private EditText etProcessSteps;
    private EditText etResponsible;
    private LinearLayout linearLayoutNewRiskValue;
    /**
     * Row 1 (green1, yellow1, red1) picks the risk value and row 2 picks the new risk value;
     * green, yellow and red stand for 1, 2 and 3, and each row shows exactly one selected image at
     * a time.
     */
    private ImageButton green1, green2, yellow1, yellow2, red1, red2;
    /**
     * Owner id used for a risk created here; saveRisk then overwrites the owner with pid, so a
     * saved risk always carries pid.
     */
    private int sjaId;
    private RadioGroup radioGroup;
    private RadioButton radioButtonYes;
    private RadioButton radioButtonNo;
    /**
     * Defaults to 1 when no "sort" extra is given, and goes up by one for each "add next sub-task"
     * after a save.
     */
    private int sort = 1;
    private int pid;
    private String qraDate;
    private String qraProcessReference;

    /**
     * Distinct from HELP1 and HELP2, so onActivityResult can route each result by code alone.
     */
    private final int GET_LARGETEXT_PROCESS_STEPS = 11;
    private final int GET_LARGETEXT_DESC = 12;
    private final int GET_LARGETEXT_ACTIONS = 13;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qra_subtask_activity);

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });

        // Each key is read only when present; a missing key leaves the field's default (pid 0,
        // sort 1, date and process reference null, risk null).
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.get("risk") != null) {
            risk = (Risk) extras.get("risk");
            risk.setTransient(false);
        }
        if (extras != null && extras.get("pid") != null) {
            pid = (Integer) extras.get("pid");
        }
        if (extras != null && extras.get("sort") != null) {
            sort = (Integer) extras.get("sort");
        }
        if (extras != null && extras.get("date") != null) {
            qraDate = extras.getString("date");
        }
        if (extras != null && extras.get("processReference") != null) {
            qraProcessReference = extras.getString("processReference");
        }
        titleTV = (TextView) findViewById(R.id.tvSubSJATitle);
        // A passed-in Risk means editing an existing row, so the title switches to edit mode and
        // isNew becomes false.
        if (risk != null) {
            titleTV.setText(R.string.EditSubTask);
            isNew = false;
        }
        // Falls back to 0 when the intent has no "SJA_id".
        sjaId = getIntent().getIntExtra("SJA_id", 0);

        layoutActions = (LinearLayout) findViewById(R.id.layoutActions);
        etProcessSteps = (EditText) findViewById(R.id.etProcessSteps);
        etDesc = (EditText) findViewById(R.id.etDesc);
        etActions = (EditText) findViewById(R.id.etPreentiveActions);
        etResponsible = (EditText) findViewById(R.id.editTextResponsible);

        linearLayoutNewRiskValue = (LinearLayout) findViewById(R.id.LinearLayoutNewRiskVale);
        radioGroup = (RadioGroup) findViewById(R.id.RadioGroupActionPerformed);
        radioButtonYes = (RadioButton) findViewById(R.id.YesRadioButton);
        radioButtonNo = (RadioButton) findViewById(R.id.NoRadioButton);

        green1 = (ImageButton) findViewById(R.id.buttonGreen1);
        green2 = (ImageButton) findViewById(R.id.buttonGreen2);
        yellow1 = (ImageButton) findViewById(R.id.buttonYellow1);
        yellow2 = (ImageButton) findViewById(R.id.buttonYellow2);
        red1 = (ImageButton) findViewById(R.id.buttonRed1);
        red2 = (ImageButton) findViewById(R.id.buttonRed2);

        // The three codes given here are the ones onActivityResult matches, copying the returned
        // "value" extra into the matching field.
        setupLargeTextField(etProcessSteps, getString(R.string.QRA_subtask_process_steps), GET_LARGETEXT_PROCESS_STEPS);
        setupLargeTextField(etDesc, getString(R.string.QRA_subtask_describe_potential_risks), GET_LARGETEXT_DESC);
        setupLargeTextField(etActions, getString(R.string.QRA_subtask_preventive_actions), GET_LARGETEXT_ACTIONS);

        // Choosing Yes shows the new-risk-value row; choosing No hides it, as handled in the two
        // cases below.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case (R.id.YesRadioButton):
                        linearLayoutNewRiskValue.setVisibility(View.VISIBLE);
                        // Action-performed is stored as 1 for yes and 2 for no; the loader below
                        // treats any value other than 1 as "no". Only a real change marks the
                        // screen changed, so the loader's own setChecked calls do not.
                        if (risk.getActionPerformed() != 1) isChanged = true;
                        risk.setActionPerformed(1);
                        break;
                    case (R.id.NoRadioButton):
                        linearLayoutNewRiskValue.setVisibility(View.GONE);
                        if (risk.getActionPerformed() != 2) isChanged = true;
                        risk.setActionPerformed(2);
                        // No clears the new risk value to 0 and resets all three row-2 images, so
                        // no stale new value is saved or shown.
                        risk.setNewRiskValue(0);
                        green2.setImageResource(R.drawable.green_normal);
                        yellow2.setImageResource(R.drawable.yellow_normal);
                        red2.setImageResource(R.drawable.red_normal);
                        break;
                }
            }
        });

        // Each row-1 button acts only when the value really changes. Green hides the
        // preventive-actions block and yellow or red shows it. Example: risk 3, tap green → value
        // 1, actions hidden; text already typed in etActions stays and is still saved.
        green1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (risk.getRiskValue() != 1) {
                    risk.setRiskValue(1);
                    green1.setImageResource(R.drawable.green_selected);
                    yellow1.setImageResource(R.drawable.yellow_normal);
                    red1.setImageResource(R.drawable.red_normal);
                    isChanged = true;
                    layoutActions.setVisibility(View.GONE);
                }
            }
        });

        yellow1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (risk.getRiskValue() != 2) {
                    risk.setRiskValue(2);
                    green1.setImageResource(R.drawable.green_normal);
                    yellow1.setImageResource(R.drawable.yellow_selected);
                    red1.setImageResource(R.drawable.red_normal);
                    isChanged = true;
                    layoutActions.setVisibility(View.VISIBLE);
                }
            }
        });

        red1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (risk.getRiskValue() != 3) {
                    risk.setRiskValue(3);
                    green1.setImageResource(R.drawable.green_normal);
                    yellow1.setImageResource(R.drawable.yellow_normal);
                    red1.setImageResource(R.drawable.red_selected);
                    isChanged = true;
                    layoutActions.setVisibility(View.VISIBLE);
                }
            }
        });

        // Row-2 buttons change only the new risk value and its images; they never touch the
        // layouts.
        green2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (risk.getNewRiskValue() != 1) {
                    risk.setNewRiskValue(1);
                    green2.setImageResource(R.drawable.green_selected);
                    yellow2.setImageResource(R.drawable.yellow_normal);
                    red2.setImageResource(R.drawable.red_normal);
                    isChanged = true;
                }
            }
        });

        yellow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (risk.getNewRiskValue() != 2) {
                    risk.setNewRiskValue(2);
                    green2.setImageResource(R.drawable.green_normal);
                    yellow2.setImageResource(R.drawable.yellow_selected);
                    red2.setImageResource(R.drawable.red_normal);
                    isChanged = true;
                }
            }
        });

        red2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (risk.getNewRiskValue() != 3) {
                    risk.setNewRiskValue(3);
                    green2.setImageResource(R.drawable.green_normal);
                    yellow2.setImageResource(R.drawable.yellow_normal);
                    red2.setImageResource(R.drawable.red_selected);
                    isChanged = true;
                }
            }
        });

        help1 = (ImageButton) findViewById(R.id.buttonHelp1);
        help2 = (ImageButton) findViewById(R.id.buttonHelp2);

        help1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both help buttons open the same selector, and only the request code decides
                // which row receives the chosen value.
                Intent intent = new Intent(QRASubTaskActivity.this, SJARiskSelectorActivity.class);
                startActivityForResult(intent, HELP1);
            }
        });
        help2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QRASubTaskActivity.this, SJARiskSelectorActivity.class);
                startActivityForResult(intent, HELP2);
            }
        });

        quickReportsButton = (Button) findViewById(R.id.buttonQuickReports);
        quickReportsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the quick report from the live editor text, not from the saved Risk, so
                // unsaved edits are included.
                QuickreportDialog dialog = new QuickreportDialog(view.getContext());
                dialog.setListener(new QuickreportDialog.QuickreportListener() {
                    @Override
                    public void onQuickreportSelected(int quickreportId) {
                        // As for an SJA sub-task: the form name, then the process and the process
                        // step when they are non-empty, each on its own line, then the risks.
                        String describe = getString(R.string.QRATitle) + "\n";
                        if (qraProcessReference != null && qraProcessReference.length() > 0)
                            describe += qraProcessReference + "\n";
                        if (etProcessSteps.getText().toString().length() > 0)
                            describe += etProcessSteps.getText().toString() + "\n";
                        describe += etDesc.getText().toString();
                        // Example: process reference "P1", process step "Lift" and risks "Fall"
                        // give describe = QRA title + "\nP1\nLift\nFall"; an empty reference or
                        // step is skipped together with its newline.
                        Intent intent = new Intent(getApplicationContext(), QuickReportActivity.class);
                        intent.putExtra("index", quickreportId);
                        intent.putExtra("date", qraDate);
                        intent.putExtra("describe", describe);
                        intent.putExtra("actions", etActions.getText().toString());
                        startActivity(intent);
                    }
                });
                dialog.show();
            }
        });

        saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // saveRisk runs before either dialog, so the row is stored whichever button is
                // chosen next.
                hideKeyboard();

                saveRisk();
                if (isNew) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(QRASubTaskActivity.this);
                    builder.setTitle(R.string.SaveSuccess)
                            .setCancelable(false)
                            .setPositiveButton(R.string.AddNextSubtask,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Takes the owner id from the risk just saved, which
                                            // saveRisk set to pid, and gives the new row the next
                                            // sort number. Example: sort 1 → the next risk gets
                                            // sort 2.
                                            int sjaId = risk.getSja_id();
                                            risk = new Risk();
                                            risk.setSja_id(sjaId);
                                            sort++;
                                            risk.setSort(sort);
                                            risk.setRiskValue(1);
                                            // The fields are refilled from the fresh Risk's own
                                            // getters, and all images go back to the new-risk
                                            // defaults: initial green selected and the new-value
                                            // row unselected.
                                            etProcessSteps.setText(risk.getSubtask());
                                            etDesc.setText(risk.getDesc());
                                            etActions.setText(risk.getWhichActions());
                                            etResponsible.setText(risk.attr1);
                                            green1.setImageResource(R.drawable.green_selected);
                                            yellow1.setImageResource(R.drawable.yellow_normal);
                                            red1.setImageResource(R.drawable.red_normal);
                                            green2.setImageResource(R.drawable.green_normal);
                                            yellow2.setImageResource(R.drawable.yellow_normal);
                                            red2.setImageResource(R.drawable.red_normal);
                                            // Checking No can fire the radio listener, which
                                            // writes action-performed 2 and new risk value 0 to
                                            // the new risk and sets isChanged.
                                            radioButtonYes.setChecked(false);
                                            radioButtonNo.setChecked(true);
                                            linearLayoutNewRiskValue.setVisibility(View.GONE);
                                            layoutActions.setVisibility(View.GONE);
                                            // The radio reset above is no edit of the new risk.
                                            isChanged = false;
                                        }
                                    })
                            .setNegativeButton(R.string.OK,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(QRASubTaskActivity.this);
                    builder.setTitle(R.string.SaveSuccess)
                            .setCancelable(false)
                            .setPositiveButton(R.string.back,
                                    new DialogInterface.OnClickListener() {
                                        // For an existing row, Back closes the screen and OK keeps
                                        // it open for more edits.
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    })
                            .setNegativeButton(R.string.OK,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // Loads an existing risk. The actions block starts hidden and is shown only for a yellow
        // or red value; a value outside 1–3 leaves all row-1 images as the layout draws them.
        if (risk != null) {
            etProcessSteps.setText(risk.getSubtask());
            etDesc.setText(risk.getDesc());
            etActions.setText(risk.getWhichActions());
            etResponsible.setText(risk.attr1);
            layoutActions.setVisibility(View.GONE);

            if (risk.getRiskValue() == (1)) {
                green1.setImageResource(R.drawable.green_selected);
                yellow1.setImageResource(R.drawable.yellow_normal);
                red1.setImageResource(R.drawable.red_normal);
            } else if (risk.getRiskValue() == (2)) {
                green1.setImageResource(R.drawable.green_normal);
                yellow1.setImageResource(R.drawable.yellow_selected);
                red1.setImageResource(R.drawable.red_normal);
                layoutActions.setVisibility(View.VISIBLE);
            } else if (risk.getRiskValue() == (3)) {
                green1.setImageResource(R.drawable.green_normal);
                yellow1.setImageResource(R.drawable.yellow_normal);
                red1.setImageResource(R.drawable.red_selected);
                layoutActions.setVisibility(View.VISIBLE);
            }

            // The setChecked calls here run the radio listener, which sees the stored value
            // already set and so leaves isChanged false.
            if (risk.getActionPerformed() == (1)) {
                radioButtonYes.setChecked(true);
                radioButtonNo.setChecked(false);
                linearLayoutNewRiskValue.setVisibility(View.VISIBLE);

                // The row-2 images are set only on the Yes path; on the No path the row stays
                // hidden.
                if (risk.getNewRiskValue() == (1)) {
                    green2.setImageResource(R.drawable.green_selected);
                    yellow2.setImageResource(R.drawable.yellow_normal);
                    red2.setImageResource(R.drawable.red_normal);
                } else if (risk.getNewRiskValue() == (2)) {
                    green2.setImageResource(R.drawable.green_normal);
                    yellow2.setImageResource(R.drawable.yellow_selected);
                    red2.setImageResource(R.drawable.red_normal);
                } else if (risk.getNewRiskValue() == (3)) {
                    green2.setImageResource(R.drawable.green_normal);
                    yellow2.setImageResource(R.drawable.yellow_normal);
                    red2.setImageResource(R.drawable.red_selected);
                }
            } else {
                radioButtonYes.setChecked(false);
                radioButtonNo.setChecked(true);
                linearLayoutNewRiskValue.setVisibility(View.GONE);
            }
        } else { // New risk
            // A new risk gets the owner from "SJA_id", the current sort, and risk value 1 with
            // green shown selected; action-performed and the new value keep the Risk defaults.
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


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Text editor results return early and skip the super call at the end; this assumes a
        // RESULT_OK intent always carries a "value" extra.
        if (requestCode == GET_LARGETEXT_PROCESS_STEPS && resultCode == RESULT_OK) {
            etProcessSteps.setText(data.getExtras().get("value").toString());
            return;
        }
        if (requestCode == GET_LARGETEXT_DESC && resultCode == RESULT_OK) {
            etDesc.setText(data.getExtras().get("value").toString());
            return;
        }
        if (requestCode == GET_LARGETEXT_ACTIONS && resultCode == RESULT_OK) {
            etActions.setText(data.getExtras().get("value").toString());
            return;
        }
        // A selector result is applied like a tap on row 1: isChanged is set only for a different
        // value, and the actions block follows the level. A value outside 1–3 is still stored but
        // leaves the images unchanged.
        if (requestCode == HELP1) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                int riskValue = extras.getInt("riskValue");
                if (risk.getRiskValue() != riskValue) isChanged = true;
                risk.setRiskValue(riskValue);
                switch (riskValue) {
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
                    default:
                        break;
                }
            }
        } else if (requestCode == HELP2) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                int riskValue = extras.getInt("riskValue");
                if (risk.getNewRiskValue() != riskValue) isChanged = true;
                risk.setNewRiskValue(riskValue);
                switch (riskValue) {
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
                    default:
                        break;
                }
            }
        }

        // Reached only for codes not handled by the early returns above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Leaves the screen, first asking when there are unsaved edits; the result is RESULT_OK
     * whether or not anything is saved.
     */
    private void back() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        // The text fields are compared only here. For a risk with id 0 (never saved) any non-empty
        // text counts as a change, while for a saved risk any difference from the stored value
        // counts. Example: stored step "A", field "A " → changed. The else-if chain stops at the
        // first difference, since one is enough to set the flag.
        if ((risk.getId() == 0 && etProcessSteps.getText().toString().length() > 0) || (risk.getId() > 0 && !etProcessSteps.getText().toString().equals(risk.getSubtask()))) {
            isChanged = true;
        } else if ((risk.getId() == 0 && etDesc.getText().toString().length() > 0) || (risk.getId() > 0 && !etDesc.getText().toString().equals(risk.getDesc()))) {
            isChanged = true;
        } else if ((risk.getId() == 0 && etActions.getText().toString().length() > 0) || (risk.getId() > 0 && !etActions.getText().toString().equals(risk.getWhichActions()))) {
            isChanged = true;
        } else if ((risk.getId() == 0 && etResponsible.getText().toString().length() > 0) || (risk.getId() > 0 && !etResponsible.getText().toString().equals(risk.attr1))) {
            isChanged = true;
        }
        if (isChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.subTaskChangedMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.back,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            })
                    .setNegativeButton(R.string.SaveBack,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    saveRisk();
                                    finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // With nothing changed the screen closes without a dialog.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event triggers back(); auto-repeats are ignored. The event is
        // consumed, so super does not finish the activity before the confirm dialog is answered.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies the four text fields into the risk. The risk levels and the action-performed choice
     * are already in it from the listeners, so all edits reach save() together. The owner is set
     * to pid on every save, and isChanged is cleared afterwards.
     */
    private void saveRisk() {
        risk.setSubtask(etProcessSteps.getText().toString());
        risk.setDesc(etDesc.getText().toString());
        risk.setWhichActions(etActions.getText().toString());
        risk.attr1 = etResponsible.getText().toString();
        risk.setSja_id(pid);
        risk.save();
        isChanged = false;
    }

}
