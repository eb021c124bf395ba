// Small working replacement for DragSortListView's DragSortListView, written from this app's calls; not the original.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows can be moved: touch a row's shown drag handle (the row view with id
 * {@code drag_handle}), move it up or down and let go; the adapter, if it is a
 * {@link DropListener}, then gets {@code drop(from, to)} with the old and new list positions.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private final int handleId;
	private DropListener dropListener;

	private boolean dragging;
	private float downY;
	private int dragFrom;
	private int dragTo;
	private View draggedRow;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The id name is fixed here; DragSortListView takes the handle id from its drag_handle_id
		// XML attribute.
		handleId = getResources().getIdentifier("drag_handle", "id", context.getPackageName());
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		dropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
		super.setAdapter(adapter);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragging = startsOnHandle(ev);
			if (!dragging) {
				break;
			}
			downY = ev.getY();
			dragTo = dragFrom;
			draggedRow.setAlpha(0.7f);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				break;
			}
			trackDragTo(ev);
			// The list doesn't scroll at its edges while dragging, unlike DragSortListView.
			draggedRow.setTranslationY(ev.getY() - downY);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!dragging) {
				break;
			}
			dragging = false;
			draggedRow.setTranslationY(0);
			draggedRow.setAlpha(1f);
			draggedRow = null;
			if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				trackDragTo(ev);
				if (dragTo != dragFrom) {
					dropListener.drop(dragFrom, dragTo);
				}
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean startsOnHandle(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		dragFrom = pointToPosition(x, y);
		if (dropListener == null || handleId == 0 || dragFrom == INVALID_POSITION) {
			return false;
		}
		draggedRow = getChildAt(dragFrom - getFirstVisiblePosition());
		View handle = draggedRow.findViewById(handleId);
		if (handle == null || !handle.isShown()) {
			return false;
		}
		Rect r = new Rect();
		handle.getDrawingRect(r);
		offsetDescendantRectToMyCoords(handle, r);
		return r.contains(x, y);
	}

	private void trackDragTo(MotionEvent ev) {
		int over = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (over != INVALID_POSITION) {
			dragTo = over;
		}
	}
}
