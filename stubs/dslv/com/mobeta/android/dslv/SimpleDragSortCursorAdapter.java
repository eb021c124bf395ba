// Small working replacement for DragSortListView's SimpleDragSortCursorAdapter, written from this app's calls; not the original.
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;

/**
 * A SimpleCursorAdapter whose rows can be moved and removed without touching the cursor: list
 * position i shows cursor row {@code order.get(i)}. A new cursor starts again in cursor order.
 */
public class SimpleDragSortCursorAdapter extends SimpleCursorAdapter implements DragSortListView.DropListener {

	private final ArrayList<Integer> order = new ArrayList<Integer>();

	public SimpleDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		resetOrder(c);
	}

	private void resetOrder(Cursor c) {
		order.clear();
		int n = c == null ? 0 : c.getCount();
		for (int i = 0; i < n; i++) {
			order.add(i);
		}
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// The order is set first: swapping notifies the list, which reads getCount at once.
		resetOrder(c);
		return super.swapCursor(c);
	}

	@Override
	public int getCount() {
		return order.size();
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(order.get(position));
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(order.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(order.get(position), convertView, parent);
	}

	/** Moves the row at list position from to list position to; the rows between shift by one. */
	@Override
	public void drop(int from, int to) {
		order.add(to, order.remove(from));
		notifyDataSetChanged();
	}

	/** Takes the row at list position which out of the list. */
	public void remove(int which) {
		order.remove(which);
		notifyDataSetChanged();
	}
}
