/*
 * Copies the four module switches from preferences into check boxes when the dialog opens. On OK
 * it writes back only the switches the user flipped. isSomethingChanged then tells the caller
 * whether any preference was changed. Closing the dialog any other way saves nothing.
 */
package com.melnebex.hseq.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Switches the modules on and off: one check box per TAB_* preference (unset counts as on), saved
 * when OK is pressed.
 */
public class TabChoiceDialog extends Dialog {

	/**
	 * KEYS and BOXES are parallel arrays: KEYS[i] is saved from the check box BOXES[i], so both
	 * must keep the same order and length.
	 */
	private static final String[] KEYS = {
			SharedPreferencesHelper.TAB_QUICKREPORTS,
			SharedPreferencesHelper.TAB_IA,
			SharedPreferencesHelper.TAB_SJA,
			SharedPreferencesHelper.TAB_TIMESHEETS
	};
	private static final int[] BOXES = {R.id.cbQuickreports, R.id.cbIA, R.id.cbSJA, R.id.cbTimesheets};

	private SharedPreferencesHelper sph;
	/**
	 * Once set, this stays true; a later OK with no further edits does not clear it.
	 */
	private boolean somethingChanged;

	public TabChoiceDialog(Context context) {
		super(context);
		sph = new SharedPreferencesHelper(context);
	}

	public boolean isSomethingChanged() {
		return somethingChanged;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_choice_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		for (int i = 0; i < KEYS.length; i++) {
			((CheckBox) findViewById(BOXES[i])).setChecked(sph.getBoolean(KEYS[i], true));
		}
		// The timesheets box is only hidden. It still holds its loaded state, so on OK it matches
		// the stored value and is not written.
		if (!AppConfiguration.TIMESHEETS_ENABLED) {
			findViewById(R.id.cbTimesheets).setVisibility(View.GONE);
		}

		findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < KEYS.length; i++) {
					boolean checked = ((CheckBox) findViewById(BOXES[i])).isChecked();
					// Uses the same default, true, as on load. For example, an untouched box on a
					// fresh install reads true against true and writes nothing.
					if (checked != sph.getBoolean(KEYS[i], true)) {
						sph.putBoolean(KEYS[i], checked);
						somethingChanged = true;
					}
				}
				// Committed even when nothing changed.
				sph.commit();
				dismiss();
			}
		});
	}
}
