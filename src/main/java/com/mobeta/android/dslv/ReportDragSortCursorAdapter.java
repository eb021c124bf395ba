package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;

/**
 * The app's cursor adapter for the report lists (quick report archive, SJA and IA lists): rows
 * bound from the cursor columns, removable one by one.
 */
public class ReportDragSortCursorAdapter extends SimpleDragSortCursorAdapter {

	/**
	 * Adds no behaviour: binding and row removal come from SimpleDragSortCursorAdapter.
	 */
	public ReportDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}
}
