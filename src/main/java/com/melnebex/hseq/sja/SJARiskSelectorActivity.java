/*
 * Lets the user pick a risk level from nine buttons in three groups and hands it back to the
 * calling screen. Each OK button returns 1, each think button returns 2, and each stop button
 * returns 3. finishSelector puts the value in the riskValue extra, sets RESULT_OK and closes the
 * screen. The back button closes without setting a result, so the caller receives RESULT_CANCELED
 * and no extra.
 */
package com.melnebex.hseq.sja;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.dns.R;

public class SJARiskSelectorActivity extends BaseHSEQActivity {
	/**
	 * There are three buttons for each level, and the buttons within a level all have the same
	 * effect.
	 */
	private Button ok1;
	private Button ok2;
	private Button ok3;
	private Button stop1;
	private Button stop2;
	private Button stop3;

	private Button think1;
	private Button think2;
	private Button think3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sja_selector_activity);
		
		findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		ok1 = (Button) findViewById(R.id.buttonOK1);
		ok2 = (Button) findViewById(R.id.buttonOK2);
		ok3 = (Button) findViewById(R.id.buttonOK3);

		think1 = (Button) findViewById(R.id.buttonThink1);
		think2 = (Button) findViewById(R.id.buttonThink2);
		think3 = (Button) findViewById(R.id.buttonThink3);

		stop1 = (Button) findViewById(R.id.buttonStop1);
		stop2 = (Button) findViewById(R.id.buttonStop2);
		stop3 = (Button) findViewById(R.id.buttonStop3);
		ok1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSelector(1);
			}
		});
		ok2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(1);
			}
		});
		ok3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSelector(1);
			}
		});

		think1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(2);
			}
		});
		think2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSelector(2);
			}
		});
		think3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(2);
			}
		});

		stop1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(3);
			}
		});
		stop2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(3);
			}
		});
		stop3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(3);
			}
		});
	}

	/**
	 * risk is 1, 2 or 3, depending on the button. The caller reads it from riskValue in its result
	 * intent.
	 */
	private void finishSelector(int risk) {
		Intent intent = new Intent();
		intent.putExtra("riskValue", risk);
		setResult(RESULT_OK, intent);
		finish();
	}
}
