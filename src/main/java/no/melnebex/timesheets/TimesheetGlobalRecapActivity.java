/*
 * Shows combined per-work-type totals for the timesheet items of every timesheet that is unsent or
 * was sent after the last reset. showList reads the reset timestamp, filters the timesheets,
 * gathers their items and hands them to a new TimesheetRecapAdapter. After a confirmation dialog,
 * the reset button stores the current time as that timestamp and calls showList again, so
 * timesheets sent earlier drop out of the totals.
 */
package no.melnebex.timesheets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.roscopeco.ormdroid.Query;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseReportActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.model.Timesheet;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.ASImageButton;

public class TimesheetGlobalRecapActivity extends BaseReportActivity {
    private ListView listView;
    private ASImageButton backButton;
    private Button resetButton;

    private TimesheetRecapAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {}

        setContentView(R.layout.timesheet_global_recap);

        boolean showBackButton = false;
        Bundle bundle = getIntent().getExtras();
        // The back button is shown only when the starting intent carries a true "back" extra, as
        // TimesheetListFragment's recap button sets. Otherwise it stays INVISIBLE, keeping its
        // space, and is not clickable.
        if (bundle != null && getIntent().getExtras().getBoolean("back", false)) {
            showBackButton = true;
        }

        listView = (ListView) findViewById(R.id.listView);
        showList();

        backButton = (ASImageButton) findViewById(R.id.buttonBack);
        backButton.setVisibility(showBackButton ? View.VISIBLE : View.INVISIBLE);
        backButton.setClickable(showBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        resetButton = (Button) findViewById(R.id.buttonReset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(getString(R.string.timesheets_recap_reset));
                builder.setMessage(getString(R.string.timesheets_recap_reset_message));
                builder.setNegativeButton(getString(R.string.Cancel), null);
                builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sph.putLong(SharedPreferencesHelper.TIMESHEETS_LAST_RESET_TIMESTAMP, System.currentTimeMillis());
                        sph.commit();
                        showList();
                    }
                });
                builder.create().show();
            }
        });
    }

    private void showList() {
        long lastReset = sph.getlong(SharedPreferencesHelper.TIMESHEETS_LAST_RESET_TIMESTAMP);
        List<Timesheet> timesheets = Timesheet.query(Timesheet.class).executeMulti();
        List<TimesheetItem> items = new ArrayList<TimesheetItem>();
        for (Timesheet t : timesheets) {
            // A sent timestamp of "-1" marks an unsent timesheet and is kept explicitly, since -1
            // never exceeds a reset time taken from System.currentTimeMillis. Other values are
            // parsed as milliseconds, e.g. a timesheet sent at 5000 is left out after a reset at
            // 6000.
            if (t.getSentTimestamp().equals("-1") || Long.parseLong(t.getSentTimestamp()) > lastReset) {
                // Items belong to a timesheet through their indexOfTimesheet column, so one query
                // runs per kept timesheet.
                items.addAll(TimesheetItem.query(TimesheetItem.class).where(Query.eql("indexOfTimesheet", t.getId())).executeMulti());
            }
        }

        adapter = new TimesheetRecapAdapter(this, items);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs onCreate again, so the layout, back-button state and list are rebuilt from
        // current data each time the screen returns to the front.
        onCreate(null);
    }
}
