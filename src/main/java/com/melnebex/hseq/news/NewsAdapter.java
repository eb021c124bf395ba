/*
 * Binds a list of Event rows to news_row views for the news list. Each row shows the localized
 * title, the start day of the month, a three-letter month abbreviation, an unread marker and a
 * Picasso-loaded thumbnail. The adapter keeps the caller's list by reference and grows it in place
 * through updateEverything; the caller then calls notifyDataSetChanged. The language is read from
 * shared preferences once, at construction, so a later language change only shows up when a new
 * adapter is built.
 */
package com.melnebex.hseq.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnebex.hseq.models.Event;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

import no.melnebex.hseq.dns.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.FixedRatioImageView;

/**
 * News list adapter
 */
public class NewsAdapter extends BaseAdapter {

    private Context context;
    private List<Event> news;
    private LayoutInflater layoutInflater;
    private SimpleDateFormat dayFormatter;
    private SimpleDateFormat monthFormatter;

    private String language;

    public NewsAdapter(Context context, List<Event> news){
        this.context = context;
        this.news = news;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both formatters use the device's default locale, so month names follow the device
        // language rather than the stored language preference.
        dayFormatter = new SimpleDateFormat("dd");
        monthFormatter = new SimpleDateFormat("MMMM");

        language = new SharedPreferencesHelper(context).getValue(SharedPreferencesHelper.LANGUAGE);
    }

    @Override
    public int getCount() {
        return news.size();
    }

    @Override
    public Object getItem(int i) {
        return news.get(i);
    }

    @Override
    public long getItemId(int i) {
        return news.get(i).getId();
    }

    /**
     * For each event in the fresh list that the held list does not contain (by Event.equals),
     * inserts it at the same index it has in the fresh list, shifting later items down. Events
     * that are already held stay where they are, and nothing is ever removed. Example: held [B,
     * C], fresh [A, B, C] gives A inserted at 0, so [A, B, C], and the method returns true. It
     * returns false when nothing was inserted.
     */
    public boolean updateEverything(List<Event> newsFromSql) {
        boolean hasChanged = false;

        for (int i = 0; i < newsFromSql.size(); i++) {
            Event event = newsFromSql.get(i);
            if(!news.contains(event)){
                news.add(i, event);
                hasChanged = true;
            }
        }
        return hasChanged;
    }

    class ViewHolder {
        TextView day;
        TextView month;
        TextView title;
        FixedRatioImageView image;
        View led;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        final Event event = news.get(i);

        // Rows are reused through the ViewHolder kept in the view's tag, so findViewById runs only
        // when a row is first inflated.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.news_row, null);
            holder = new ViewHolder();

            holder.day = (TextView) convertView.findViewById(R.id.day);
            holder.month = (TextView) convertView.findViewById(R.id.month);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.image = (FixedRatioImageView) convertView.findViewById(R.id.image);
            holder.led = convertView.findViewById(R.id.led);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.title.setText(event.getTitle(language));
        holder.day.setText(dayFormatter.format(event.startDate));
        // Only the first three characters of the full month name are kept, for example "September"
        // becomes "Sep".
        holder.month.setText(monthFormatter.format(event.startDate).substring(0, 3));

        // read becomes 1 when NewsDetailsActivity opens the event; any other value shows the
        // unread marker.
        holder.led.setVisibility(event.read == 1 ? View.INVISIBLE : View.VISIBLE);

        // Picasso cancels any earlier request on a reused image view, so a recycled row does not
        // end up with an old thumbnail. The placeholder shows until the new one arrives.
        Picasso.with(context).load(event.photoThumb)
            .placeholder(context.getResources().getDrawable(R.drawable.photo_placeholder))
            .into(holder.image);

        return convertView;
    }
}
