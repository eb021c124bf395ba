/*
 * Shows per-work-type totals for the items of a single timesheet, passing the items whose
 * indexOfTimesheet equals that timesheet's id to a TimesheetRecapAdapter.
 */
package no.melnebex.timesheets;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.roscopeco.ormdroid.Query;

import java.util.List;

import no.melnebex.BaseReportActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.model.TimesheetItem;

public class TimesheetRecapActivity extends BaseReportActivity {
    private ListView listView;
    private TimesheetRecapAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timesheet_recap);

        // The id comes from the static TimesheetActivity.timesheetId, not from the intent, so it
        // must be set before this activity starts.
        long timesheetId = TimesheetActivity.timesheetId;

        List<TimesheetItem> itemList =
                TimesheetItem.query(TimesheetItem.class).where(Query.eql("indexOfTimesheet", timesheetId)).executeMulti();

        listView = (ListView) findViewById(R.id.listView);

        adapter = new TimesheetRecapAdapter(this, itemList);
        listView.setAdapter(adapter);

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
