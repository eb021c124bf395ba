/*
 * Holds the tag entities behind a FlowTagLayout and builds a padded text view for each one.
 * onlyAddAll swaps in a whole new list and notifies observers; a FlowTagLayout responds by
 * rebuilding every tag.
 */
package no.melnebex.views.tag;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.mellorautils.R;

/**
 * Supplies a FlowTagLayout with one text view per tag.
 */
public class TagAdapter<T extends HSEQTagEntity> extends BaseAdapter {

	private final Context context;
	private final List<T> items = new ArrayList<T>();

	public TagAdapter(Context context) {
		this.context = context;
	}

	/** Replaces the tags with the given ones. */
	public void onlyAddAll(List<T> data) {
		items.clear();
		items.addAll(data);
		// Without this call, registered observers would keep showing the old tags.
		notifyDataSetChanged();
	}

	/** Whether the tag at this position starts selected. */
	public boolean isChecked(int position) {
		return items.get(position).isChecked();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Styling is applied only to a newly created view. A view passed in is assumed to be a
		// TextView styled here and only gets its text replaced.
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(context);
			int padH = dp(12), padV = dp(6);
			tv.setPadding(padH, padV, padH, padV);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setBackgroundResource(R.drawable.tag_background);
			tv.setTextColor(context.getColorStateList(R.color.tag_text));
		}
		tv.setText(items.get(position).getTitle());
		return tv;
	}

	/**
	 * Converts dp to whole pixels, for example 12 dp at density 1.5 gives 18.
	 */
	private int dp(int value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}
}
