/*
 * Lists timesheets in two sections, each under its own header row: open ones (sent = 0), then sent
 * ones (sent = 1), both loaded by updateTimesheets. getView, getCount and getItem map a list
 * position to a header or to an index into one of the two lists with the same arithmetic, so they
 * must stay in step. Each item row has a remove button, visible only while
 * TimesheetListFragment.isEdit is true, which deletes the timesheet and then calls the listener so
 * the owner can reload.
 */
package no.melnebex.timesheets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.roscopeco.ormdroid.Query;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import no.melnebex.mellorautils.R;
import no.melnebex.model.Timesheet;

public class TimesheetsAdapter extends BaseAdapter {
    private List<Timesheet> timesheetsOpen;
    private List<Timesheet> timesheetsSent;

    private LayoutInflater inflater;
    private TimesheetsListener listener;
    private Context context;

    /**
     * Both formatters use the default locale and time zone. "dd" gives a two-digit day and "MMMM"
     * the full month name.
     */
    private SimpleDateFormat dayFormatter = new SimpleDateFormat("dd");
    private SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM");

    public TimesheetsAdapter(Context context, TimesheetsListener listener) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;

        updateTimesheets();
    }

    public void updateTimesheets() {
        // Timesheets whose sent column holds any value other than 0 or 1 appear in neither list.
        timesheetsOpen = Timesheet.query(Timesheet.class).where(Query.eql("sent", 0)).executeMulti();
        timesheetsSent = Timesheet.query(Timesheet.class).where(Query.eql("sent", 1)).executeMulti();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = null;
        ViewHolder holder;
        // Positions run as follows: 0 is the open header, 1 to timesheetsOpen.size() are open
        // timesheets, timesheetsOpen.size() + 1 is the sent header, and the rest are sent ones.
        // With 2 open and 3 sent, position 3 is the second header and position 5 is sent index 5 -
        // 2 - 2 = 1.
        if (position == 0) {
            // Header of open timesheets
            view = inflater.inflate(R.layout.timesheet_list_header, null);
            TextView titleTextView = (TextView) view.findViewById(R.id.title);
            titleTextView.setText(R.string.timesheet_list_inprogress);
        } else if (position == timesheetsOpen.size() + 1) {
            // Header of sent timesheets
            view = inflater.inflate(R.layout.timesheet_list_header, null);
            TextView titleTextView = (TextView) view.findViewById(R.id.title);
            titleTextView.setText(R.string.timesheet_list_completed);
        } else {
            boolean isOpen = true;

            Timesheet timesheet;
            if (position <= timesheetsOpen.size()) {
                // In the open list
                timesheet = timesheetsOpen.get(position - 1);
            } else {
                // In the sent list
                timesheet = timesheetsSent.get(position - 2 - timesheetsOpen.size());
                isOpen = false;
            }

            // A new row view is inflated on every call; convertView is not reused, so the holder
            // is rebuilt each time.
            view = inflater.inflate(R.layout.timesheet_list_item, null);
            holder = new ViewHolder();
            holder.dayStartLabel = (TextView) view.findViewById(R.id.day_start);
            holder.dayEndLabel = (TextView) view.findViewById(R.id.day_end);
            holder.monthStartLabel = (TextView) view.findViewById(R.id.month_start);
            holder.monthEndLabel = (TextView) view.findViewById(R.id.month_end);

            holder.titleLabel = (TextView) view.findViewById(R.id.title);
            holder.descriptionLabel = (TextView) view.findViewById(R.id.subtitle);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.removeButton = (ImageButton) view.findViewById(R.id.remove);
            try {
                holder.titleLabel.setText(timesheet.getName());
                holder.descriptionLabel.setText(timesheet.getEmployeeNo());
                holder.icon.setImageDrawable(context.getResources().getDrawable(isOpen ? R.drawable.timesheet_disclosure : R.drawable.timesheet_checkmark));
                holder.removeButton.setVisibility(TimesheetListFragment.isEdit ? View.VISIBLE : View.GONE);

                // Period start and end are stored as strings of epoch milliseconds. A parse or
                // other failure inside this block is printed, and the remaining labels keep their
                // layout defaults.
                Date startDate = new Date(Long.parseLong(timesheet.getPeriodStart()));
                Date endDate = new Date(Long.parseLong(timesheet.getPeriodEnd()));

                holder.dayStartLabel.setText(dayFormatter.format(startDate));
                holder.dayEndLabel.setText(dayFormatter.format(endDate));
                String tempMonth = monthFormatter.format(startDate);
                // Only the first three characters of the full month name are shown, e.g.
                // "September" becomes "Sep".
                holder.monthStartLabel.setText(tempMonth.subSequence(0, 3));
                tempMonth = monthFormatter.format(endDate);
                holder.monthEndLabel.setText(tempMonth.subSequence(0, 3));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The final copy lets the anonymous click listener capture this row's timesheet.
            final Timesheet finalTimesheet = timesheet;
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finalTimesheet.delete();
                    // After deleting, the listener lets the owner rebuild the list; this adapter's
                    // own lists still hold the deleted timesheet until they are reloaded.
                    listener.onDelete();
                }
            });
        }
        return view;
    }

    @Override
    public int getCount() {
        // 2 headers
        return timesheetsOpen.size() + timesheetsSent.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // Both header positions return null, which getItemId turns into -1.
        if (position == 0 || position == timesheetsOpen.size() + 1) return null;
        if (position <= timesheetsOpen.size()) {
            return timesheetsOpen.get(position - 1);
        } else {
            return timesheetsSent.get(position - 2 - timesheetsOpen.size());
        }
    }

    @Override
    public long getItemId(int position) {
        Timesheet timesheet = (Timesheet) getItem(position);
        if (timesheet == null) return -1;
        return timesheet.getId();
    }

    class ViewHolder {
        TextView dayStartLabel;
        TextView dayEndLabel;
        TextView monthStartLabel;
        TextView monthEndLabel;
        TextView titleLabel;
        TextView descriptionLabel;
        ImageView icon;
        ImageButton removeButton;
    }

    public interface TimesheetsListener {
        public void onDelete();
    }
}
