/*
 * Lists the stored reports in a drag-sort list and opens one in QuickReportActivity on tap, or, in
 * edit mode, deletes one after a confirmation dialog. Each onResume reloads the reports into pList
 * and builds a MatrixCursor from them in the same order, because getView and the delete handler
 * look reports up in pList by the row position. The isEdit flag is shared by the edit button, the
 * row taps, the row drawing and the delete dialog. A RES_CODE_FINISH result from the opened report
 * closes this screen too.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class ReportsArchiveActivity extends BaseHSEQActivity {
	private Button editButton;
	private ReportDragSortCursorAdapter adapter;
	/**
	 * Rows read this flag only when they are drawn, so each change must be followed by a redraw of
	 * the list.
	 */
	private boolean isEdit=false;
	private final int REQ_CODE=101;
	public final static int RES_CODE_FINISH=102;
	private List<Report> pList ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_archive_list);
		View backButton=findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ReportsArchiveActivity.this.finish();
			}
			
		});
		
		editButton=(Button)findViewById(R.id.buttonEdit);
		editButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The label shows the mode being entered: leaving edit mode offers Edit again, and
				// entering it offers Done.
				if(isEdit){
					editButton.setText(R.string.Edit);
				}else{
					editButton.setText(R.string.Done);
				}
				adapter.notifyDataSetChanged();
				isEdit=!isEdit;
			}
			
		});
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		// Cursor columns are bound by position to the view ids, so name fills the title and date
		// fills the subtitle.
		String titles[]={"name","date","locationStr"};
		int ids[]={R.id.title,R.id.subtitle};
		// The adapter starts with no cursor and receives one once the reports are loaded below.
		adapter = new MAdapter(this, R.layout.list_item_click_archive, null,
				titles, ids, 0);
		((DragSortListView) findViewById(android.R.id.list))
				.setAdapter(adapter);
		// CursorAdapter needs an "_id" column; row i is built from pList.get(i), so cursor and
		// list positions stay aligned.
		MatrixCursor cursor =new MatrixCursor(new String[]{ "_id","name","date","locationStr" });
		// Reloaded on every resume so that changes made in the opened report show up on return.
		pList=Entity.query(Report.class).execute200OrderByIdDesc();
		for(Report p:pList){
			cursor.newRow().add(p.getId()).add(p.getType()).add(p.getDate()).add(p.getLocationStr());
		}
		adapter.changeCursor(cursor);
	}

	/**
	 * Adds tap handling, edit-mode controls, a delete action and a status icon to each row that
	 * the superclass builds.
	 */
	private class MAdapter extends ReportDragSortCursorAdapter {
		public MAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			this.mContext=context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup viewGroup) {
			View view = super.getView(position, convertView, viewGroup);
			View removeView=view.findViewById(R.id.click_remove);
			View chevron=view.findViewById(R.id.chevron);
			ImageView iv=(ImageView)view.findViewById(R.id.sentImageView);
			// A recycled view gets a new listener each time, so the captured position always
			// belongs to the row currently shown.
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(!isEdit){
						Report r=pList.get(position);
						Intent i=new Intent(ReportsArchiveActivity.this,QuickReportActivity.class);
						i.putExtra("report", r);
						startActivityForResult(i,REQ_CODE);
					}
				}
				
			});
			if(isEdit){
				removeView.setVisibility(View.VISIBLE);
				chevron.setVisibility(View.GONE);
				// setOnClickListener makes a view clickable, so clickability has to be set after
				// the listener for edit mode to stay non-clickable.
				view.setClickable(false);
			}else{
				removeView.setVisibility(View.GONE);
				chevron.setVisibility(View.VISIBLE);
				view.setClickable(true);
			}
		
			final ImageView imgSync = (ImageView) view.findViewById(R.id.sync);
			Report p = pList.get(position);
			if(AppConfiguration.SYNC){
				imgSync.setVisibility(View.VISIBLE);
				// upload state: 1 = uploaded, 2 = not uploaded, anything else = in progress
				if(p.getUpload()==1){
					imgSync.setImageResource(R.drawable.sync);
				}else  if(p.getUpload()==2){
					imgSync.setImageResource(R.drawable.un_sync);
				}else{
					imgSync.setImageResource(R.drawable.inprogress);
				}
				iv.setVisibility(View.GONE);
			}else{
				// Without SYNC the sent or unsent picture is shown, and the sync icon's visibility
				// is left as the layout defines it.
				Drawable d=null;
				if(pList.get(position).isSent()){
					d=getResources().getDrawable(R.drawable.report_sent);
				}else{
					d=getResources().getDrawable(R.drawable.report_unsent);
				}
				iv.setImageDrawable(d);
			}
			
			
			// In the dialog, the negative button deletes and the positive button cancels.
			removeView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(ReportsArchiveActivity.this)
					.setNegativeButton(R.string.delete,new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Checked again because edit mode may have been left while the dialog
							// was open.
							if(isEdit){
								adapter.remove(position);
								adapter.notifyDataSetChanged();
								// The Report is deleted from storage and from pList at the same
								// position as the adapter row, which keeps later position lookups
								// aligned.
								Report p=pList.get(position);
								p.delete();
								pList.remove(position);
							}
						}

					}).setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							
						}
				
					}).show();
			
					
				}
				
			});
			return view;
		}
		

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A missing or empty stored language falls back to "en".
		SharedPreferencesHelper pref = new SharedPreferencesHelper(this);
		String lang = pref.getValue(SharedPreferencesHelper.LANGUAGE);
		if (lang == null || lang.length()<1 ) {
			lang = "en";
		}
		LanguageUtil.setDefaultLocale(this,lang);
		
		// Rebuilds the layout and listeners so texts show in the reapplied language; the new list
		// gets the adapter and the edit button its label for the current mode.
		onCreate(null);
		((DragSortListView) findViewById(android.R.id.list)).setAdapter(adapter);
		editButton.setText(isEdit ? R.string.Done : R.string.Edit);
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only a report opened from here that ends with RES_CODE_FINISH closes the archive; any
		// other result leaves it open.
		if(requestCode==REQ_CODE&&resultCode==RES_CODE_FINISH){
			finish();
		}
	}
}
