package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import no.melnebex.hseq.dns.R;

/**
 * Row adapter of the SJA/QRA sub-task lists: the text columns go to their views, and the
 * "riskValue" and "newRiskValue" columns show as lights in risk1 and risk2 (1 green, 2 yellow,
 * 3 red, other none).
 */
public class RiskDragSortCursorAdapter extends SimpleDragSortCursorAdapter {

	public RiskDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The superclass binds the mapped text columns first. Both lights are then set on every
		// bind, since row views are recycled.
		super.bindView(view, context, cursor);
		// getColumnIndex gives -1 for a column the cursor lacks, so the projection must hold both
		// riskValue and newRiskValue.
		setLight((ImageView) view.findViewById(R.id.risk1), cursor.getInt(cursor.getColumnIndex("riskValue")));
		setLight((ImageView) view.findViewById(R.id.risk2), cursor.getInt(cursor.getColumnIndex("newRiskValue")));
	}

	/** The lights are set in bindView from their own columns. */
	@Override
	public void setViewImage(ImageView v, String value) {
	}

	private static void setLight(ImageView light, int value) {
		if (value == 1) {
			light.setImageResource(R.drawable.green_selected);
		} else if (value == 2) {
			light.setImageResource(R.drawable.yellow_selected);
		} else if (value == 3) {
			light.setImageResource(R.drawable.red_selected);
		} else {
			// Clears the light so a recycled row does not keep the previous row's colour.
			light.setImageDrawable(null);
		}
	}
}
