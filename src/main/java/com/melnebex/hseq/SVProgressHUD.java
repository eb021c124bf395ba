package com.melnebex.hseq;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import no.melnebex.hseq.dns.R;

/**
 * A short message in a box in the middle of the screen, without a progress indicator, that
 * closes by itself after the given time. SUCCESS (the only style used) shows it on green.
 */
public class SVProgressHUD {

	public enum Style {
		SUCCESS
	}

	public static void showInViewWithoutIndicator(Context context, Style style, String text, int durationMs) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.svprogresshud);
		TextView textView = (TextView) dialog.findViewById(R.id.hud_text);
		textView.setText(text);
		dialog.show();
		// new Handler() binds to the calling thread's looper, so call this from the UI thread.
		// durationMs counts from show, e.g. 2000 closes it after two seconds.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		}, durationMs);
	}
}
