// Small working replacement for UITableView's UITableView, written from this app's calls; not the original.
package br.com.dina.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import br.com.dina.ui.model.Item;

/**
 * A vertical table of titled rows. Items are collected with addItem and turned into rows by
 * commit; a tap on a row calls the click listener with the row's index.
 */
public class UITableView extends LinearLayout {

	public interface ClickListener {
		void onClick(int index);
	}

	private final List<Item> items = new ArrayList<Item>();
	private ClickListener clickListener;

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setClickListener(ClickListener listener) {
		clickListener = listener;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public void commit() {
		removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		int pad = (int) (12 * density);
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if (i > 0) {
				View divider = new View(getContext());
				divider.setBackgroundColor(Color.LTGRAY);
				addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, (int) density)));
			}
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			TextView title = new TextView(getContext());
			title.setText(item.getTitle());
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			row.addView(title);
			if (item.getSummary() != null) {
				TextView summary = new TextView(getContext());
				summary.setText(item.getSummary());
				summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				row.addView(summary);
			}
			final int index = i;
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onClick(index);
					}
				}
			});
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
