/*
 * Shows the timesheet list through a TimesheetsAdapter and handles its buttons: creating a
 * timesheet and opening it in TimesheetActivity, opening a tapped row, toggling edit mode and,
 * unless hidden, opening the global recap. Edit mode lives in the static isEdit, which
 * TimesheetsAdapter reads when drawing rows to decide whether remove buttons show. hideRecapButton
 * must be set before the view is created, because onCreateView and onActivityCreated read it to
 * hide the menu button, separator and recap button.
 */
package no.melnebex.timesheets;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.mellorautils.R;
import no.melnebex.model.Timesheet;
import no.melnebex.views.ASImageButton;

public class TimesheetListFragment extends BaseHSEQFragment {
    /**
     * Static, so the flag is shared by every instance and outlives the fragment; in this file only
     * the new-timesheet and edit button handlers change it.
     */
    public static boolean isEdit = false;

    private ListView listView;
    private Button newTimesheetButton;
    private Button editButton;
    private Button recapButton;
    private ASImageButton buttonMenu;

    private TimesheetsAdapter adapter;

    private boolean hideRecapButton = false;

    public void setHideRecapButton(boolean value) {
        this.hideRecapButton = value;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.timesheet_list, container, false);

        newTimesheetButton = (Button) v.findViewById(R.id.newTimesheet);
        listView = (ListView) v.findViewById(R.id.listView);
        editButton = (Button) v.findViewById(R.id.buttonEdit);
        recapButton = (Button) v.findViewById(R.id.buttonRecap);
        buttonMenu = (ASImageButton) v.findViewById(R.id.buttonMenu);
        // Let's show the menu button only if needed
        if (!hideRecapButton) {
            buttonMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Broadcast a toggle request
                    getActivity().sendBroadcast(new Intent("toggle"));
                }
            });
        } else {
            // Keep the menu button's space in the header bar
            buttonMenu.setVisibility(View.INVISIBLE);
        }

        // With the recap hidden, the separator is removed entirely (GONE), unlike the menu button,
        // which keeps its space.
        v.findViewById(R.id.separator).setVisibility(hideRecapButton ? View.GONE : View.VISIBLE);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recapButton.setVisibility(hideRecapButton ? View.GONE : View.VISIBLE);
        recapButton.setClickable(!hideRecapButton);
        recapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), TimesheetGlobalRecapActivity.class);
                i.putExtra("back", true);
                startActivity(i);
            }
        });

        setupAdapter();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Header rows return -1 from getItemId, so taps on them are ignored.
                long timesheetId = adapter.getItemId(position);
                if (timesheetId != -1) {
                    Intent i = new Intent(getActivity(), TimesheetActivity.class);
                    i.putExtra("timesheetId", timesheetId);
                    startActivity(i);
                }
            }
        });

        newTimesheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting a new timesheet leaves edit mode first.
                if (isEdit) {
                    // Leaving edit mode re-queries the lists through updateTimesheets, which also
                    // redraws the rows without remove buttons.
                    isEdit = false;
                    editButton.setText(R.string.Edit);
                    adapter.updateTimesheets();
                }
                // Until sph reports the setup as done, the settings dialog is shown instead and no
                // timesheet is created.
                if (!sph.alreadySetup()) {
                    showSettingsDialog();
                } else {
                    createNewTimesheet();
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEdit) {
                    editButton.setText(R.string.Edit);
                } else {
                    editButton.setText(R.string.Done);
                }
                isEdit = !isEdit;
                // Redrawing the rows makes each remove button follow the new isEdit value.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds a fresh adapter, which queries open and sent timesheets in its constructor. The
     * delete callback calls this again, so the list is re-read after a row is removed.
     */
    private void setupAdapter() {
        adapter = new TimesheetsAdapter(getActivity(), new TimesheetsAdapter.TimesheetsListener() {
            @Override
            public void onDelete() {
                setupAdapter();
            }
        });
        listView.setAdapter(adapter);
    }

    private void createNewTimesheet() {
        Timesheet timesheet = new Timesheet();
        timesheet.init(sph);
        timesheet.save();

        // The new timesheet's id is found by loading all timesheets ordered by id and taking the
        // last, which relies on the just-saved row having the largest id. The list cannot be
        // empty, since one row was just saved.
        List<Timesheet> timesheetList = Timesheet.query(Timesheet.class).orderBy("id").executeMulti();
        long lastIndex = timesheetList.get(timesheetList.size() - 1).getId();

        Intent i = new Intent(getActivity(), TimesheetActivity.class);
        i.putExtra("timesheetId", lastIndex);
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume so the list reflects changes made while other
        // screens were in front.
        setupAdapter();
    }
}
