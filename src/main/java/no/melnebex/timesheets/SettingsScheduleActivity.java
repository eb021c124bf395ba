/*
 * Edits nine schedule durations, one for each pair of work type (regular, 50% overtime, 100%
 * overtime) and day group (Monday–Friday, Saturday, Sunday). Each duration is kept as a minute
 * count under its own key in sph. onCreate fills the three work-type sections from parallel
 * arrays. For every stepper inside them, it wires plus and minus buttons that change the stored
 * value by 15 minutes, commit it and redraw the label through updateTimeLabel.
 */
package no.melnebex.timesheets;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.utils.Utils;

public class SettingsScheduleActivity extends BaseHSEQActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_schedule);

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // layouts and workTypeTitles are parallel: index i picks both the section and its header
        // text, so the two arrays must keep the same order and length.
        int[] layouts = { R.id.settings_schedule_regular_layout, R.id.settings_schedule_overtime50_layout, R.id.settings_schedule_overtime100_layout };
        String[] workTypeTitles = {
                getString(R.string.settings_schedule_regular),
                getString(R.string.settings_schedule_overtime50),
                getString(R.string.settings_schedule_overtime100)
        };

        for (int i = 0; i < layouts.length; i++) {
            LinearLayout workTypeLayout = (LinearLayout) findViewById(layouts[i]);
            TextView titleTextView = (TextView) workTypeLayout.findViewById(R.id.settings_schedule_type_header);
            titleTextView.setText(workTypeTitles[i]);

            int[] stepperLayouts = {
                    R.id.settings_schedule_mon_fri_stepper,
                    R.id.settings_schedule_sat_stepper,
                    R.id.settings_schedule_sun_stepper
            };
            for (int j = 0; j < stepperLayouts.length; j++) {
                // The key joins both loop indexes, e.g. the Saturday stepper (j = 1) of the 50%
                // overtime section (i = 1) reads and writes "setting_schedule_11". The key is
                // final so the click listeners below can capture it.
                final String sphKey = "setting_schedule_" + i + j;
                LinearLayout stepperLayout = (LinearLayout) workTypeLayout.findViewById(stepperLayouts[j]);
                final TextView textView = (TextView) stepperLayout.findViewById(R.id.settings_schedule_stepper_text);
                Button plusButton = (Button) stepperLayout.findViewById(R.id.settings_schedule_stepper_plus);
                Button minusButton = (Button) stepperLayout.findViewById(R.id.settings_schedule_stepper_minus);

                updateTimeLabel(textView, sphKey);

                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int previousValue = sph.getInt(sphKey);
                        int newValue = previousValue + 15;
                        // The upper bound is 23 * 60 + 45 = 1425 minutes; at 1425 a tap would give
                        // 1440, so the value stays at 1425.
                        if(newValue > (23 * 60 + 45)) newValue = previousValue;

                        sph.putInt(sphKey, newValue);
                        // The value is written and committed even when the bound kept it
                        // unchanged.
                        sph.commit();
                        updateTimeLabel(textView, sphKey);
                    }
                });
                minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int previousValue = sph.getInt(sphKey);
                        int newValue = previousValue - 15;
                        // Below zero the old value is kept, so a tap at 0 leaves 0 rather than
                        // storing -15.
                        if(newValue < 0) newValue = previousValue;

                        sph.putInt(sphKey, newValue);
                        sph.commit();
                        updateTimeLabel(textView, sphKey);
                    }
                });
            }
        }
    }

    /**
     * Reads the stored minute count for the key and shows it formatted by
     * Utils.getHoursAndMinutesString. It runs once at setup and after every tap, so the label
     * matches the saved value.
     */
    private void updateTimeLabel(TextView textView, String sphKey) {
        textView.setText(Utils.getHoursAndMinutesString(sph.getInt(sphKey)));
    }
}
