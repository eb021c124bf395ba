package no.melnebex.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that fits its image in the view, then zooms with two fingers (1x to 4x) and moves the
 * zoomed image with one finger, through the image matrix.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	/** Scale at which the whole image fits the view. */
	private float fitScale = 1f;
	private float lastX, lastY;
	/**
	 * -1 means no finger is tracked; findPointerIndex then gives -1 and moves are ignored.
	 */
	private int activePointerId = -1;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX makes the view draw with the matrix set here rather than laying out the image
		// itself.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float current = currentScale();
				float factor = detector.getScaleFactor();
				// Clamps to fitScale..4×fitScale, then rescales the factor to land exactly on the
				// target. Example: fit 1, current 2, factor 3 gives target 4 and factor 2.
				float target = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, current * factor));
				factor = target / current;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Each new image starts at the fit scale, and any zoom is dropped.
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Scales the image to fit the view and centres it. */
	private void fitImage() {
		Drawable d = getDrawable();
		int vw = getWidth(), vh = getHeight();
		// During construction the view has no size yet, so this returns early and onSizeChanged
		// fits the image later.
		if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		// The smaller ratio makes both sides fit. Example: a 1000x500 view and a 2000x2000 image
		// give 0.25, i.e. 500x500 with 250 px margins left and right.
		fitScale = Math.min((float) vw / dw, (float) vh / dh);
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((vw - dw * fitScale) / 2f, (vh - dh * fitScale) / 2f);
		setImageMatrix(matrix);
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// Valid because only uniform scaling and translation are ever applied, never rotation or
		// skew.
		return values[Matrix.MSCALE_X];
	}

	/** Centres the image on an axis where it is smaller than the view, else keeps its edges at the view's edges. */
	private void keepInView() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		int vw = getWidth(), vh = getHeight();
		float dx, dy;
		if (r.width() <= vw) {
			dx = (vw - r.width()) / 2f - r.left;
		} else {
			// When the image is wider than the view, only a gap at one edge is closed; the image
			// never shows a gap beside it.
			dx = r.left > 0 ? -r.left : (r.right < vw ? vw - r.right : 0);
		}
		if (r.height() <= vh) {
			dy = (vh - r.height()) / 2f - r.top;
		} else {
			dy = r.top > 0 ? -r.top : (r.bottom < vh ? vh - r.bottom : 0);
		}
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress is current when panning is decided.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = event.getPointerId(0);
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE: {
			int index = event.findPointerIndex(activePointerId);
			if (index < 0) {
				break;
			}
			float x = event.getX(index), y = event.getY(index);
			// No panning during a pinch. lastX and lastY still update, so the pan after a pinch
			// starts without a jump.
			if (!scaleDetector.isInProgress()) {
				matrix.postTranslate(x - lastX, y - lastY);
				keepInView();
			}
			lastX = x;
			lastY = y;
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			// When the tracked finger lifts, follow one that stays down.
			int up = event.getActionIndex();
			if (event.getPointerId(up) == activePointerId) {
				// With two fingers, the other one is at the other index; with more, index 0 or 1
				// is taken.
				int other = up == 0 ? 1 : 0;
				activePointerId = event.getPointerId(other);
				lastX = event.getX(other);
				lastY = event.getY(other);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			activePointerId = -1;
			break;
		}
		// Consumes every event so the gesture stays with this view.
		return true;
	}
}
