/*
 * Full-screen text editor that shows the "title" extra and preloads the "value" extra. OK sends
 * the edited text back under "value" with RESULT_OK, while back only finishes, leaving the result
 * cancelled. While a finger is on the edit box, its parent may not take over the touch, so long
 * text scrolls inside the box.
 */
package no.melnebex;

import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import no.melnebex.mellorautils.R;

public class LargeTextActivity extends BaseHSEQActivity {

	private TextView textView;
	private EditText editText;
	private String title;
	private String defaultValue;
	private Button okButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.largetext_activity);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		// Both extras are read from getExtras(), so the calling Intent must carry extras or this
		// line throws.
		title = (String) getIntent().getExtras().get("title");
		defaultValue = (String) getIntent().getExtras().get("value");

		okButton = (Button) findViewById(R.id.buttonOK);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("value", editText.getText().toString());
				setResult(RESULT_OK, result);
				finish();

			}
		});

		textView = (TextView) findViewById(R.id.tv_title);
		textView.setText(title);

		editText = (EditText) findViewById(R.id.editText);
		editText.setText(defaultValue);
		// Puts the caret after the last character of the preloaded text.
		Selection.setSelection(editText.getText(),
				editText.getText().length());

		editText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (view.getId() == R.id.editText) {
					// disallow scroll parent
					Selection.setSelection(editText.getText(),
							editText.getText().length());
					// Stops a scrolling parent from taking over the gesture so the edit box can
					// scroll its own text; ACTION_UP hands control back.
					view.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						// allow scroll parent
						view.getParent().requestDisallowInterceptTouchEvent(
								false);
						break;
					}
				}
				// Returning false leaves the touch to the EditText's own handling, such as caret
				// placement and scrolling.
				return false;
			}
		});
	}
}
