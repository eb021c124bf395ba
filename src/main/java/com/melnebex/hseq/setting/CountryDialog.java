/*
 * Shows a title-less dialog that lists the given strings and, when a row is tapped, closes itself
 * and passes that row's index to the registered listener. The constructor keeps the array, and
 * onCreate wraps it in a list for the adapter. setListener must be called before any row is
 * tapped, because the click handler calls the listener with no null check.
 */
package com.melnebex.hseq.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.Arrays;

import no.melnebex.hseq.dns.R;

public class CountryDialog extends Dialog{
	
	private Context context;
	private String[] countries;
	public void setListener(CountryListener listener) {
		this.listener = listener;
	}
	private CountryListener listener;
	
	public CountryDialog(Context context, String[] countries) {
		super(context);
		this.context = context;
		this.countries = countries;
	}

    public interface CountryListener
    {
    	public void onCountrySelected(int country);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.country_dialog);
        ListView lv = (ListView) findViewById(R.id.listview);
        lv.setAdapter(new QuickReportsAdapter(context, Arrays.asList(countries)));
        lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> container, View item, int position, long id) {
				dismiss();
				// The position is the index into countries, so tapping the third row sends 2.
				listener.onCountrySelected(position);
			}
        	
        });
    }
}
