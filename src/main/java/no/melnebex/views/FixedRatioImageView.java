package no.melnebex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import no.melnebex.mellorautils.R;

/**
 * Image view whose height follows its width: height = width * ratio, where ratio is the layout
 * attribute "ratio" (height / width, 0.5625 = 16:9 when not given).
 */
public class FixedRatioImageView extends ImageView {

	private final float ratio;

	public FixedRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView);
		ratio = a.getFloat(R.styleable.FixedRatioImageView_ratio, 0.5625f);
		// A TypedArray must be recycled once its values are read.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// Overrides whatever height the parent allowed: width 320 with ratio 0.5625 gives 180.
		setMeasuredDimension(width, Math.round(width * ratio));
	}
}
