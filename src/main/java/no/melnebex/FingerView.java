/*
 * The stroke under the finger is kept in a Path drawn over a backing bitmap; when the finger
 * lifts, the path is painted into the bitmap and reset. onSizeChanged creates that bitmap, so
 * finished strokes are stored only once the view has a positive size, and saveBitmap needs the
 * view to have been sized first.
 */
package no.melnebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Signature pad: finger strokes are drawn in black on a white bitmap the size of the view, which
 * can be cleared or saved as a JPEG.
 */
public class FingerView extends View {

	private final Paint paint = new Paint();
	private final Path path = new Path();
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	private boolean drawn = false;
	private float lastX, lastY;

	public FingerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Four density-independent pixels, e.g. 12 px on a density 3.0 screen.
		paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
	}

	/** Whether anything has been drawn since the view was made or last cleared. */
	public boolean hasCustomerDraw() {
		return drawn;
	}

	public void clear() {
		path.reset();
		if (bitmap != null) {
			bitmap.eraseColor(Color.WHITE);
		}
		drawn = false;
		invalidate();
	}

	public void saveBitmap(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Bitmap.createBitmap rejects a zero width or height, so the previous bitmap is kept.
		if (w <= 0 || h <= 0) {
			return;
		}
		Bitmap old = bitmap;
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmapCanvas = new Canvas(bitmap);
		// Keeps what was drawn when the pad is resized, e.g. on rotation.
		if (old != null) {
			// The old image is copied at the top-left corner: a smaller one leaves white space at
			// the right and bottom, a larger one is cropped.
			bitmapCanvas.drawBitmap(old, 0, 0, null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		// The unfinished stroke is drawn on top, since it reaches the bitmap only at ACTION_UP.
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			path.reset();
			path.moveTo(x, y);
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Each move curves toward the previous point and ends at the midpoint, e.g. previous
			// (0,0) and now (10,4) end the segment at (5,2).
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
			drawn = true;
			break;
		case MotionEvent.ACTION_UP:
			// The last segment stopped at a midpoint, so this line carries the stroke to the lift
			// point.
			path.lineTo(x, y);
			if (bitmapCanvas != null) {
				bitmapCanvas.drawPath(path, paint);
			}
			path.reset();
			drawn = true;
			break;
		default:
			// Other actions, such as a second finger, are not consumed and cause no redraw.
			return false;
		}
		invalidate();
		return true;
	}
}
