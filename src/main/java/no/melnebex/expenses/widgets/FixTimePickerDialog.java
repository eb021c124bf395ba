/*
 * A TimePickerDialog that passes its arguments to the platform constructor and replaces onStop
 * with an empty body.
 */
package no.melnebex.expenses.widgets;

import android.app.TimePickerDialog;
import android.content.Context;

public class FixTimePickerDialog extends TimePickerDialog {

	public FixTimePickerDialog(Context context, OnTimeSetListener callBack,
			int hourOfDay, int minute, boolean is24HourView) {
		// hourOfDay is 0–23 either way; is24HourView only changes how the time is shown.
		super(context, callBack, hourOfDay, minute, is24HourView);
	}

	// Does nothing, so the base onStop is skipped
	@Override
	protected void onStop() {
	}
}
