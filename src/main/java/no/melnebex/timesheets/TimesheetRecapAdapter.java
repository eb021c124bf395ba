/*
 * Summarises timesheet items as one row per type of work, each row showing total regular, 50%
 * overtime and 100% overtime time. The constructor sums minutes per type code into three
 * SparseIntArrays once. getView then only looks up the totals, and entry 0 of the type-of-work
 * string array is never shown.
 */
package no.melnebex.timesheets;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import no.melnebex.mellorautils.R;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.Utils;

public class TimesheetRecapAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] typeOfWorks;

    private SparseIntArray normalTotal;
    private SparseIntArray overtime50Total;
    private SparseIntArray overtime100Total;

    public TimesheetRecapAdapter(Context context, List<TimesheetItem> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeOfWorks = context.getResources().getStringArray(R.array.timesheet_type_of_work);

        normalTotal = new SparseIntArray();
        overtime50Total = new SparseIntArray();
        overtime100Total = new SparseIntArray();
        for (TimesheetItem item : items) {
            // SparseIntArray.get returns 0 for an absent key, so the first item of a type starts
            // from zero. Each amount is minutes plus hours * 60, e.g. items of 2 h 30 min and 1 h
            // 45 min with the same type give 150 + 105 = 255.
            normalTotal.put(item.getTypeOfWork(), normalTotal.get(item.getTypeOfWork())
                    + item.getNormalWorkingMinutes().intValue() + item.getNormalWorkingHours().intValue() * 60);
            overtime50Total.put(item.getTypeOfWork(), overtime50Total.get(item.getTypeOfWork())
                    + item.getOvertime50lWorkingMinutes().intValue() + item.getOvertime50WorkingHours().intValue() * 60);
            overtime100Total.put(item.getTypeOfWork(), overtime100Total.get(item.getTypeOfWork())
                    + item.getOvertime100WorkingMinutes().intValue() + item.getOvertime100WorkingHours().intValue() * 60);
        }
    }

    @Override
    public int getCount() {
        // Row p shows type code p + 1, so an array of 4 entries gives 3 rows for codes 1 to 3.
        // Totals kept under code 0 or beyond the array are never displayed.
        return typeOfWorks.length - 1;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so rows cannot be selected or clicked.
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a row
        // view is first inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.timesheet_recap_row, null);
            holder = new ViewHolder();
            holder.titleTextView = (TextView) view.findViewById(R.id.title);
            holder.normalTextView = (TextView) view.findViewById(R.id.summaryNormal);
            holder.overtime50TextView = (TextView) view.findViewById(R.id.summaryOvertime50);
            holder.overtime100TextView = (TextView) view.findViewById(R.id.summaryOvertime100);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.titleTextView.setText(typeOfWorks[position + 1]);
        holder.normalTextView.setText(Utils.getHoursAndMinutesString(normalTotal.get(position + 1)));
        holder.overtime50TextView.setText(Utils.getHoursAndMinutesString(overtime50Total.get(position + 1)));
        holder.overtime100TextView.setText(Utils.getHoursAndMinutesString(overtime100Total.get(position + 1)));

        return view;
    }

    class ViewHolder {
        TextView titleTextView;
        TextView normalTextView;
        TextView overtime50TextView;
        TextView overtime100TextView;
    }
}
