/*
 * Untitled dialog listing two report names from string resources through QuickReportsAdapter. A
 * tap dismisses it and reports a 1-based report number to the listener. setListener must be called
 * before any row is tapped, because the click handler calls the listener directly.
 */
package com.melnebex.hseq.quickreports;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnebex.hseq.setting.QuickReportsAdapter;

import java.util.Arrays;
import java.util.List;

import no.melnebex.hseq.dns.R;

public class QuickreportDialog extends Dialog {

	private Context context;
	private List<String> quickreports;
	private QuickreportListener listener;

	public static interface QuickreportListener {
		public void onQuickreportSelected(int quickreport);
	}

	public void setListener(QuickreportListener listener) {
		this.listener = listener;
	}

	public QuickreportDialog(Context context) {
		super(context);
		this.context = context;
		quickreports = Arrays.asList(context.getString(R.string.form1), context.getString(R.string.form2));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android rejects the request.
		requestWindowFeature(getWindow().FEATURE_NO_TITLE);
		setContentView(R.layout.quickreport_dialog);

		ListView listview = ((ListView) findViewById(R.id.listview));
		listview.setAdapter(new QuickReportsAdapter(context, quickreports));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				// Turns the 0-based list position into the 1-based report number, so the first row
				// reports 1 and the second reports 2.
				listener.onQuickreportSelected(position + 1);
			}
		});
	}
}
