package no.melnebex.timesheets;

import android.os.Bundle;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.mellorautils.R;

/**
 * Standalone host for the timesheet list, used without the side menu.
 */
public class TimesheetListActivity extends BaseHSEQActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesheet_list_activity);

        // Instantiate the list fragment
        TimesheetListFragment timesheetListFragment = new TimesheetListFragment();
        // Hide the recap button
        timesheetListFragment.setHideRecapButton(true);

        // Remove any fragment and place the selected one
        getSupportFragmentManager().beginTransaction().replace(R.id.c, timesheetListFragment).commitAllowingStateLoss();
    }
}
