/*
 * Shows an adapter's views as rows of tags that wrap, and keeps track of which positions are
 * selected. setAdapter registers a data observer, and every data change runs reload. reload
 * rebuilds all child views, sets the starting selection from the adapter's checked flags and
 * routes each view's click to onTagClick. A tap updates the selection list, restyles every child
 * through setSelected and passes a copy of the list to the listener. onMeasure and onLayout use
 * the same row-breaking rule and the same spacing. The checked mode is read only in reload, so it
 * must be set before setAdapter or before the next data change for the starting selection to
 * apply.
 */
package no.melnebex.views.tag;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lays its adapter's tags out left to right in rows that wrap. In single mode (1) a tap selects
 * one tag and clears the rest; in multiple mode (2) a tap toggles the tag; in mode 0 tags cannot
 * be selected. After each tap the listener gets the selected positions. Tags the adapter reports
 * as checked start selected.
 */
public class FlowTagLayout extends ViewGroup {

	private static final int CHECKED_NONE = 0;
	private static final int CHECKED_SINGLE = 1;
	private static final int CHECKED_MULTI = 2;

	/**
	 * Gap in pixels between tags on a row and also between rows: 8 dp, for example 16 px at
	 * density 2.
	 */
	private final int spacing;
	private int checkedMode = CHECKED_NONE;
	private TagAdapter<?> adapter;
	private OnTagSelectListener onTagSelectListener;
	/**
	 * Selected adapter positions, kept in ascending order after each tap. Child index i is adapter
	 * position i because reload adds the views in order.
	 */
	private final List<Integer> selected = new ArrayList<Integer>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reload();
		}
	};

	public FlowTagLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		spacing = Math.round(8 * context.getResources().getDisplayMetrics().density);
	}

	public void setTagCheckedMode(int mode) {
		checkedMode = mode;
	}

	public void setOnTagSelectListener(OnTagSelectListener listener) {
		onTagSelectListener = listener;
	}

	public void setAdapter(TagAdapter<?> adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		reload();
	}

	/**
	 * Views are always requested with a null convertView, so every data change builds fresh views
	 * and discards the old selection.
	 */
	private void reload() {
		removeAllViews();
		selected.clear();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Copied into a final local so that each click listener keeps its own position.
			final int position = i;
			View child = adapter.getView(i, null, this);
			// In single mode only the first checked tag is taken. With positions 1 and 3 checked,
			// 1 is selected and 3 is not, because selected is no longer empty.
			if (checkedMode != CHECKED_NONE && adapter.isChecked(i)
					&& (checkedMode == CHECKED_MULTI || selected.isEmpty())) {
				selected.add(i);
				child.setSelected(true);
			}
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onTagClick(position);
				}
			});
			addView(child);
		}
	}

	private void onTagClick(int position) {
		if (checkedMode == CHECKED_NONE) {
			return;
		}
		// Boxed so that List.remove(Object) removes this value; remove(int) would remove whatever
		// element sits at that index.
		Integer pos = position;
		// Tapping a selected tag clears it in either mode, so single mode can end with nothing
		// selected.
		if (selected.contains(pos)) {
			selected.remove(pos);
		} else {
			if (checkedMode == CHECKED_SINGLE) {
				selected.clear();
			}
			selected.add(pos);
		}
		// Multiple mode appends positions in tap order; sorting restores the ascending order the
		// listener receives.
		Collections.sort(selected);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(selected.contains(i));
		}
		if (onTagSelectListener != null) {
			// The listener gets a copy, so it cannot change the layout's own list.
			onTagSelectListener.onItemSelect(this, new ArrayList<Integer>(selected));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// An UNSPECIFIED width gives no limit to wrap against, so all tags go on one row.
		boolean wrap = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int maxRight = getPaddingLeft() + getPaddingRight();
		int lineWidth = 0, lineHeight = 0, height = 0;
		int available = widthSize - getPaddingLeft() - getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
			// A tag opens a new row only if it is not the first on its row, so a tag wider than
			// the row stays alone on it. Example: available 300, spacing 16, widths 120, 120, 80
			// give row widths 120, then 256, then 352 > 300, so the 80 wraps.
			if (wrap && lineWidth > 0 && lineWidth + spacing + cw > available) {
				height += lineHeight + spacing;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += (lineWidth > 0 ? spacing : 0) + cw;
			lineHeight = Math.max(lineHeight, ch);
			// Widest row plus horizontal padding; resolveSize then limits it to what the spec
			// allows.
			maxRight = Math.max(maxRight, lineWidth + getPaddingLeft() + getPaddingRight());
		}
		// Each closed row already added its height plus one spacing; the last row adds only its
		// height, plus the vertical padding.
		height += lineHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(maxRight, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int right = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
			// x already includes the gap after the previous tag, so this is the measure pass's
			// test lineWidth + spacing + cw > available, applied to the width actually laid out.
			if (x > getPaddingLeft() && x + cw > right) {
				x = getPaddingLeft();
				y += lineHeight + spacing;
				lineHeight = 0;
			}
			child.layout(x, y, x + cw, y + ch);
			x += cw + spacing;
			lineHeight = Math.max(lineHeight, ch);
		}
	}
}
