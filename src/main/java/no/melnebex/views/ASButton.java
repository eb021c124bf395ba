package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button, placed in layouts.
 */
public class ASButton extends Button {

	/**
	 * Layout inflation calls this two-argument constructor.
	 */
	public ASButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
