/*
 * A DatePickerDialog that passes its arguments to the platform constructor and replaces onStop
 * with an empty body.
 */
package no.melnebex.expenses.widgets;

import android.app.DatePickerDialog;
import android.content.Context;

public class FixDatePickerDialog extends DatePickerDialog {

	public FixDatePickerDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		// monthOfYear is zero-based, as DatePickerDialog expects, so January is 0.
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}

	// Does nothing, so the base onStop is skipped
	@Override
	protected void onStop() {
	}
}
