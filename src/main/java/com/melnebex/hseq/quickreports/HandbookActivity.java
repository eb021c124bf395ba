/*
 * Shows the entries of the handbook string array as rows in a table view. Tapping any row opens a
 * dialog titled with that row's text. The dialog shows a fixed HTML message with tappable links,
 * in one of two texts chosen by the stored language setting. The back button finishes the
 * activity.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import br.com.dina.ui.model.Item;
import br.com.dina.ui.widget.UITableView;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class HandbookActivity extends BaseHSEQActivity {

	UITableView tableView;
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.handbookactivity);

		// createList registers the click listener and adds every row, and commit is called only
		// after all rows are in place.
		tableView = (UITableView) findViewById(R.id.tableView);
		createList();
		tableView.commit();
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	 
	/**
	 * Adds one Item per array entry in array order, so a row's click index equals its position in
	 * R.array.handbook; CustomClickListener depends on that match when it looks the title up
	 * again.
	 */
	private void createList() {
		String[] handbook = getResources().getStringArray(R.array.handbook);
		CustomClickListener listener = new CustomClickListener();
		tableView.setClickListener(listener);
		for (int i = 0; i < handbook.length ; i++){
			Item it = new Item(handbook[i]);
			it.setSummary(null);
			tableView.addItem(it);
		}
	}

	/**
	 * Reloads the same string array on every click and takes the entry at the clicked index as the
	 * dialog title, so row 0 opens a dialog titled with handbook[0].
	 */
	private class CustomClickListener implements UITableView.ClickListener {
		@Override
		public void onClick(int index) {
			String[] handbook = getResources().getStringArray(R.array.handbook);
			showSettingDialog(1, handbook[index]);
		}
	}
	
	/**
	 * Inflates a layout holding a TextView and gives it LinkMovementMethod, so the anchor tags
	 * turned into links by Html.fromHtml respond to taps.
	 */
	private void showSettingDialog(int portion, String title) {
		LayoutInflater inflater = getLayoutInflater();
		View setView = inflater.inflate(R.layout.view_textview, null);
		TextView tvContent = (TextView) setView.findViewById(R.id.TV_content);
		tvContent.setMovementMethod(LinkMovementMethod.getInstance());
		
		String value = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		 
		// The null check comes before equals, so only a stored value of exactly "no" selects the
		// first text; null, empty or any other code falls through to the else branch.
		if(value != null && value.equals("no")){
			String text = ("I bedriftstilpassede versjoner av HSEQ Free kan man I tillegg til å få tilpasset egne HMSK-rapporteringsrutiner også inkludere bl.a. HMS-/kvalitetshåndboken. Mulighetene er nærmest uendelige! Ta kontakt på <a href=\"mailto:post@vendor.example\">post@vendor.example</a> eller se <a href=\"http://www.vendor.example\">www.vendor.example</a> for mer informasjon.");
			tvContent.setText(Html.fromHtml(text));
		}else{
			String text = ("In customised versions of the app, you may add e.g. your own HSEQ-manual / handbook in addition to your HSEQ reporting systematics. The possibilities are more or less endless! Contact us at <a href=\"mailto:post@vendor.example\">post@vendor.example</a> or have a look at <a href=\"http://www.vendor.example\">www.vendor.example</a> to find out more.");
			tvContent.setText(Html.fromHtml(text));
		}
		 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The OK listener is empty because an AlertDialog button already dismisses the dialog when
		// pressed.
		builder.setTitle(title)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) { 
				   }
		});
		builder.setView(setView);
		builder.create().show();
	}

}
