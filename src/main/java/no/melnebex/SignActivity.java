/*
 * Signature capture screen built around a FingerView pad. Its width follows the screen and its
 * height is a third of that, recomputed on configuration changes. Confirm writes the drawing to
 * the file named by the "signatureName" extra in CommonUtil.getFilesPath, then finishes with
 * RESULT_OK; X clears the pad. The click listeners use fv only when tapped, so it can be looked up
 * after they are attached, but it must exist before setSignsSize runs.
 */
package no.melnebex;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.CommonUtil;

public class SignActivity extends BaseHSEQActivity {

	private FingerView fv;
	private Button confirmButton;
	private ImageButton removeButton;
	private String signatureName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sign_activity);

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		// The caller chooses the file name; createSignatureFile uses it as-is inside the files
		// folder.
		signatureName = (String) getIntent().getExtras().get("signatureName");

		confirmButton = (Button) findViewById(R.id.buttonConfirm);

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				// An empty pad or a save failure returns RESULT_CANCELED.
				if (fv.hasCustomerDraw()) {
					try {
						createSignatureFile();
						setResult(RESULT_OK, result);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					setResult(RESULT_CANCELED, result);

				}
				finish();

			}
		});

		removeButton = (ImageButton) findViewById(R.id.buttonX);

		removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fv.clear();

			}
		});

		// Must be assigned before setSignsSize below, which sets layout params on it.
		fv = (FingerView) findViewById(R.id.signature);

		setSignsSize();

	}

	/**
	 * Creates the folder if needed, replaces any earlier file with the same name, and writes the
	 * bitmap only when createNewFile succeeds. The confirm handler ignores the returned File.
	 */
	private File createSignatureFile() throws IOException {
		File folder = new File(CommonUtil.getFilesPath(this));
		// The mkdirs result is not checked; if it fails, createNewFile throws an IOException,
		// which the confirm handler catches.
		if (!folder.exists())
			folder.mkdirs();

		// Create a file to save the bitmap
		File f = new File(folder.getPath(), signatureName);
		// Deleting first lets createNewFile return true, so an earlier signature is overwritten
		// instead of kept.
		if (f.exists())
			f.delete();

		if (f.createNewFile()) {
			fv.saveBitmap(f);
		}

		return f;
	}

	private void setSignsSize() {
		// Example: a 1080-pixel-wide screen gives a 1064 × 354 pad, since 1064 / 3 truncates to
		// 354.
		int width = getResources().getDisplayMetrics().widthPixels - 16;
		int height = width / 3;

		RelativeLayout.LayoutParams finalParams = new RelativeLayout.LayoutParams(width, height);
		// Puts the pad under the view with id Top, centred across the width.
		finalParams.addRule(RelativeLayout.BELOW, R.id.Top);
		finalParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		fv.setLayoutParams(finalParams);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {


		} else {
			int orientation = getResources().getConfiguration().orientation;
		}

		// Recomputes the pad size from the current widthPixels, so a rotated screen gets a pad
		// sized to its new width.
		setSignsSize();

	}

}
