package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The app's image button, placed in layouts.
 */
public class ASImageButton extends ImageButton {

	/**
	 * Layout inflation calls this two-argument constructor.
	 */
	public ASImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
