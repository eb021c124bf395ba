/*
 * Supplies ListView rows from a list of strings, each shown in the platform's one-line text
 * layout. The count and items are read straight from the list.
 */
package com.melnebex.hseq.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class QuickReportsAdapter extends BaseAdapter{

    private LayoutInflater inflater; 
    private List<String> quickreports;

	public QuickReportsAdapter(Context context, List<String> quickreports) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.quickreports = quickreports;
	}
	
	@Override
	public int getCount() {	
		return quickreports.size();
	}

	@Override
	public Object getItem(int index) {
		return quickreports.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Every row reports the same id, so callers must identify rows by position.
		return -1;
	}

	@Override
	public View getView(int index, View item, ViewGroup parent) {
		
		// A recycled row view is reused and only inflated when none is passed in. Its text is set
		// on every call, so a reused row never keeps an old label.
		if (item == null) {
			item = inflater.inflate(android.R.layout.simple_list_item_1, parent, false); 	
		}
        TextView countryView = (TextView) item.findViewById(android.R.id.text1);
        countryView.setText(quickreports.get(index));	        
        return item;
	}
}
