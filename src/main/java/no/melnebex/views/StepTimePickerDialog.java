package no.melnebex.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * Time picker dialog whose minutes move in steps of 5. A change of one minute goes to the next
 * step in that direction (so the spinner's arrows skip 5 at a time); any other change goes to the
 * nearest step.
 */
public class StepTimePickerDialog extends TimePickerDialog {

	private static final int STEP = 5;

	private int lastMinute;

	public StepTimePickerDialog(Context context, OnTimeSetListener callBack,
			int hourOfDay, int minute, boolean is24HourView) {
		super(context, callBack, hourOfDay, minute, is24HourView);
		lastMinute = minute;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if (minute % STEP != 0) {
			// Adding 60 keeps the difference in 0-59 across the hour wrap: 55→56 gives 1, and 0→59
			// gives 59.
			int diff = (minute - lastMinute + 60) % 60;
			int stepped;
			if (diff == 1) {
				// Example: 56 stepping up gives 60, which % 60 turns into 0.
				stepped = (minute / STEP + 1) * STEP;
			} else if (diff == 59) {
				stepped = minute / STEP * STEP;
			} else {
				// Rounds to the nearest step: 7 gives 5, and 8 gives 10.
				stepped = (minute + STEP / 2) / STEP * STEP;
			}
			minute = stepped % 60;
			lastMinute = minute;
			// Calls onTimeChanged again, now with a multiple of 5, which only updates lastMinute.
			// setMinute needs API 23.
			view.setMinute(minute);
			return;
		}
		lastMinute = minute;
	}
}
