/*
 * Shows three segmented lists and keeps unsent reports flowing to the server. Index 0 lists IA
 * editor templates, index 1 lists reports with complete 0, and index 2 lists reports with complete
 * 1. setList rebuilds a fresh MatrixCursor and MAdapter for the current index each time a segment
 * is picked, on resume, and whenever the fragment is shown. When it is shown and online with both
 * sync flags on, reports with upload 0 are posted on a worker thread by LoadThread through
 * uploadReport, and mHandler then toasts the outcome and dismisses the progress dialog. MAdapter
 * binds rows by position against titleList, iaEditorList or aiList, deletes reports in edit mode
 * and opens IAActivity after a login check.
 */
package com.melnebex.hseq.ia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.views.ASImageButton;

public class IAMainFragment extends BaseHSEQFragment{
	
	private ReportDragSortCursorAdapter adapter;
	private ASImageButton buttonMenu;
	private Button button1;
	private Button button2; 
	private Button button3;
	private Button editButton;
	private DragSortListView dslv;
	/**
	 * Selected segment: 0, 1 or 2. setList and MAdapter.getView both branch on it, so it must be
	 * set before setList is called.
	 */
	private int index=0;
	/**
	 * Edit mode, flipped by editButton. In lists 1 and 2 it shows each row's delete control and
	 * stops rows from opening; template rows ignore it.
	 */
	private boolean isEdit = false;
	private String emailJson; 
	
	
	/**
	 * Templates parsed from the "HSEQIAEditor" preference. A row position in list 0 is an index
	 * into this list, and it is also searched to find the editor of an opened report.
	 */
	private List<IAEditor> iaEditorList =new ArrayList<IAEditor>();
	private String[] emails; 
	private String[] emailNames; 
	private String[] settingIds;  
    /**
     * Localized template labels, appended in the same order as iaEditorList so that getView can
     * read titleList.get(position) for list 0.
     */
    private List<String> titleList =new ArrayList<String>();
	
	/**
	 * Reports last loaded by setList for index 1 or 2. Cursor row n holds aiList.get(n), so any
	 * removal must hit both at the same position.
	 */
	private List<IA> aiList;
	/**
	 * Reports with upload 0, read when the fragment is shown and walked by LoadThread on its own
	 * thread.
	 */
	private List<IA> offLineReports;
	/**
	 * Shown before LoadThread starts and dismissed by mHandler when the upload ends.
	 */
	protected AlertDialog mProgressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.ai_main_fragment, container, false);

		buttonMenu = (ASImageButton) rootView.findViewById(R.id.menu);
		
		iaEditorList = HSEQEditorUtils.getIAEditorMap(sph.getValue("HSEQIAEditor"));
		
		// Labels are resolved for the current activity's language here, once per view creation.
		for(int i=0;i<iaEditorList.size();i++){ 
			IAEditor ie=iaEditorList.get(i);
			titleList.add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(),ie.getLabels()).getValue());
		}
		
		
		button1 = (Button) rootView.findViewById(R.id.buttonIndex1);
		button2 = (Button) rootView.findViewById(R.id.buttonIndex2);
		button3 = (Button) rootView.findViewById(R.id.buttonIndex3);
		editButton= (Button) rootView.findViewById(R.id.buttonEdit);
		dslv = (DragSortListView) rootView.findViewById(android.R.id.list);
		return rootView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        buttonMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MasterActivity)getActivity()).toggle();
			}
		});
        
        // Each segment listener does work only when its segment is not already selected. It
        // restyles the three buttons, sets index and rebuilds the list.
        button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(index!=0){
					button1.setBackgroundResource(R.drawable.segment_selected);
					button2.setBackgroundResource(R.drawable.segment_normal);
					button3.setBackgroundResource(R.drawable.segment_normal);
					
					index=0;
					// The edit button is hidden for templates because they cannot be deleted.
					editButton.setVisibility(View.INVISIBLE);
					setList();
				}
			}
		});
        button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(index!=1){
					button1.setBackgroundResource(R.drawable.segment_normal);
					button2.setBackgroundResource(R.drawable.segment_selected);
					button3.setBackgroundResource(R.drawable.segment_normal);
					
					index=1;
					editButton.setVisibility(View.VISIBLE);
					setList();
					
				}
			}
		});
        
        button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(index!=2){
					button1.setBackgroundResource(R.drawable.segment_normal);
					button2.setBackgroundResource(R.drawable.segment_normal);
					button3.setBackgroundResource(R.drawable.segment_selected);
					
					index=2;
					editButton.setVisibility(View.VISIBLE);
					setList();
					
				}
			}
		});
        
		// The label shows the action the next tap will take. notifyDataSetChanged only requests a
		// layout pass, so the rows rebind after isEdit has flipped below.
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isEdit){
					editButton.setText(R.string.Edit);
				}
				else{
					editButton.setText(R.string.Done);
				}
				adapter.notifyDataSetChanged();
				isEdit = !isEdit;
			}
			
		});
		// Runs the same refresh and offline upload that a later show triggers, once at first
		// display.
		onHiddenChanged(false);
    }
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Back from a form, the list shows what was saved or sent there.
		setList();
	}

	@Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
       
        // Everything below runs only when the fragment becomes visible, not when it is hidden.
        if(!hidden){
         super.setLanguage();
         onCreate(null); 
         setList();
         // Uploading needs a connection and both configuration flags.
         if(CommonUtil.isConnecting(getActivity())&&AppConfiguration.SYNC&&AppConfiguration.SEND_TO_DB){
        	 offLineReports = Entity.query(IA.class).where(Query.eql("upload",0)).execute200OrderByIdDesc();
        	 // With no unsent reports, neither the dialog nor the thread is started.
        	 if(offLineReports!=null&&offLineReports.size()>0){
				mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), getActivity().getResources().getString(R.string.sentingToDatabase));
				mProgressDialog.show(); 
        		 new Thread((new LoadThread())).start(); 
        	 }
         }
        }
    }
	
	
	/**
	 * Uploads offLineReports one by one off the UI thread. Each report is marked upload 1 and
	 * saved only after its own upload returns. The first exception ends the loop, so earlier
	 * reports stay marked and the failed one and all later ones stay at 0 for the next show.
	 */
	private class LoadThread implements Runnable{
		
		public LoadThread(){
			
		}

		public void run() {
 
			// Sent to mHandler so the toast and dismissal run on the handler's thread rather than
			// this worker. what is 1 when all reports succeed and 0 on the first failure.
			Message mes=new Message();
			 try{ 
				 for(int i=0;i<offLineReports.size();i++){
					 IA ia=offLineReports.get(i);
					 uploadReport(ia);
					 ia.setUpload(1);
					 ia.save();
				 }      	         
				 mes.what=1;
			 }catch(Exception e){ 
				 mes.what=0;
			 }
			 mHandler.sendMessage(mes);
		} 
	}
	
	/**
	 * Exceptions are logged and passed on, so the caller marks the report uploaded only when the
	 * post and every file upload succeeded.
	 */
	private void uploadReport(IA ia) throws Exception{
		// Any failure, whether network, a parse error or a missing file, lands in the catch below
		// and aborts this report.
		try { 
			// Checkpoints are loaded once and used both for the JSON body and for the image
			// uploads.
			List<Checkpoint> checkpoints = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());
			HttpsURLConnectionHelper hu = new HttpsURLConnectionHelper();
			String response = hu.getPostData("https://reportportal.example/sja/api/index.php?do=add_ia",
											 HSEQReportsUtils.getIAJson(ia, checkpoints,getActivity()) );
			Log.d("submit", response);
			/* submit file */
			int id = -1;
			// The server id is the text after the last colon, minus the final character. For
			// example {"id":42} gives "42" and so 42. Without "id" in the response, id stays -1
			// and files are still sent with names such as "ia_-1_sign1.jpg". Non-numeric text
			// makes parseInt throw, so the report stays unsent.
			if(response!=null&&response.contains("id")){
				id = Integer.parseInt(response.substring(response.lastIndexOf(":")+1, response.length()-1));
			}
			// Parameters shared by both signature uploads, with sub_report "sign".
			List<String[]> parameters = new ArrayList<String[]>();
			parameters.add(new String[]{"uid",AppConfiguration.UID}); 
			parameters.add(new String[]{"id",id+""});
			parameters.add(new String[]{"report","ia"});
			parameters.add(new String[]{"sub_report","sign"});
			String path = CommonUtil.getFilesPath(getActivity());
			if(ia.getSignature1()!=null && ia.getSignature1().length()>0){
				String name = "ia_"+id+"_sign1.jpg";
				// The stored signature name is appended to the files path as is.
				String pathName=path+ia.getSignature1();
				
				// A missing file throws FileNotFoundException, which fails the whole report.
				FileInputStream fs = new FileInputStream(new File(pathName));
				byte[] data = CommonUtil.inputStream2Byte(fs);
				response = new HttpsURLConnectionHelper().uploadFile(data, name, parameters, "filename");
				Log.d("submit", response); 
			}
			if(ia.getSignature2()!=null&&ia.getSignature2().length()>0){
				String name = "ia_"+id+"_sign2.jpg";
				String pathName=path+ia.getSignature2();
				
				FileInputStream fs = new FileInputStream(new File(pathName));
				byte[] data = CommonUtil.inputStream2Byte(fs);
				response = new HttpsURLConnectionHelper().uploadFile(data, name, parameters, "filename");
				Log.d("submit", response); 
			} 
			//upload checkpoint images
			List<String[]> ps = new ArrayList<String[]>();
			ps.add(new String[]{"uid",AppConfiguration.UID}); 
			ps.add(new String[]{"id",id+""});
			ps.add(new String[]{"report","iafcm"});
			ps.add(new String[]{"sub_report","checkpoint"});
			for(int i=0;i<checkpoints.size();i++){
				Checkpoint checkpoint = checkpoints.get(i);
				if(checkpoint.getImagePath()!=null&&checkpoint.getImagePath().length()>0){
					// Report id 42 and checkpoint db id 7 give "ia_42_checkpointf_7.jpg".
					String name = "ia_"+id+"_checkpointf_"+checkpoint.getDbId()+".jpg";
					// Checkpoint image paths are stored without an extension, so ".jpg" is
					// appended here.
					String pathName = path+checkpoint.getImagePath()+".jpg";
					
					FileInputStream fs = new FileInputStream(new File(pathName));
					byte[] data = CommonUtil.inputStream2Byte(fs);
					response = new HttpsURLConnectionHelper().uploadFile(data, name, ps, "filename");
					Log.d("submit", response);
				}
			}
			/* end submit files */ 
		} catch (Exception e) {  
			Log.d("upload IA offline reports", e.getMessage());
			// Rethrown so that LoadThread sends what 0 and leaves the report unsent.
			throw e;
		} 
	}
	
	/**
	 * The button styles are reset first because this is also called from onResume and
	 * onHiddenChanged, not only from the segment buttons. Then a new adapter and cursor are built
	 * for the current index.
	 */
	private void setList(){
		if(index==0){
			button1.setBackgroundResource(R.drawable.segment_selected);
			button2.setBackgroundResource(R.drawable.segment_normal);
			button3.setBackgroundResource(R.drawable.segment_normal);
			editButton.setVisibility(View.INVISIBLE);
		}else if(index==1){
			button1.setBackgroundResource(R.drawable.segment_normal);
			button2.setBackgroundResource(R.drawable.segment_selected);
			button3.setBackgroundResource(R.drawable.segment_normal);
			editButton.setVisibility(View.VISIBLE);
		}else if (index==2){
			button1.setBackgroundResource(R.drawable.segment_normal);
			button2.setBackgroundResource(R.drawable.segment_normal);
			button3.setBackgroundResource(R.drawable.segment_selected);
			editButton.setVisibility(View.VISIBLE);
		}
		if(index==0){
			String[] colsToDisplay = new String[] {
				"name"
			};
			
			int[] viewIds = new int[] {
				R.id.text
			}; 
			
			// The adapter starts with no cursor and is attached to the list. The filled cursor is
			// swapped in through changeCursor afterwards.
			adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, colsToDisplay, viewIds, 0);
			dslv.setAdapter(adapter);
			// Cursor adapters need an "_id" column. Here it is position plus one, so three
			// templates give ids 1, 2 and 3.
			MatrixCursor cursor=new MatrixCursor(new String[]{"_id","name"});
			for(int i=0;i<iaEditorList.size();i++){
				IAEditor ie=iaEditorList.get(i);
				cursor.newRow().add(i+1).add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(),ie.getLabels()).getValue());
			}
			 adapter.changeCursor(cursor);
			
		}else if(index==1){
			String[] colsToDisplay = new String[] {
				    "date",
					"projectName",
					"location",
					"mainTask"
				}; 
				
				int[] viewIds = new int[] { 
				    R.id.title,
					R.id.subtitle 
				}; 
			adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, colsToDisplay, viewIds, 0);
			dslv.setAdapter(adapter); 
			MatrixCursor cursor=new MatrixCursor(new String[]{"_id","date","projectName","location","mainTask","name"});
			// Only incomplete reports, complete 0. The index 2 branch loads complete 1 instead.
			aiList = Entity.query(IA.class).where(Query.eql("complete", 0)).execute200OrderByIdDesc();
			for(int i=0;i<aiList.size();i++){
				IA ia = aiList.get(i);
				// The row _id is the report's database id.
				cursor.newRow().add(ia.getId()).add(ia.getDate())
				.add(ia.getTitle()).add(ia.getLocation()).add(ia.getConclusion())
				.add(ia.getDate());
			}
			adapter.changeCursor(cursor); 
		}else if(index==2){
			String[] colsToDisplay = new String[] {
				    "date",
					"projectName",
					"location",
					"mainTask"
				}; 
				
				int[] viewIds = new int[] { 
				    R.id.title,
					R.id.subtitle 
				}; 
			// A separate row layout for completed reports. getView looks up R.id.sync in it for
			// index 2.
			adapter = new MAdapter(getActivity(), R.layout.list_item_click_ia_sja, null, colsToDisplay, viewIds, 0);
			dslv.setAdapter(adapter); 
			MatrixCursor cursor=new MatrixCursor(new String[]{"_id","date","projectName","location","mainTask","name"});
			aiList = Entity.query(IA.class).where(Query.eql("complete", 1)).execute200OrderByIdDesc();
			for(int i=0;i<aiList.size();i++){
				IA ia = aiList.get(i);
				cursor.newRow().add(ia.getId()).add(ia.getDate())
				.add(ia.getTitle()).add(ia.getLocation()).add(ia.getConclusion())
				.add(ia.getDate());
			}
			adapter.changeCursor(cursor); 
		}
		
		 
	}
	
	/**
	 * Without finished settings this shows the settings dialog and starts nothing.
	 */
	private void open(int id){ 
		if(!sph.alreadySetup()){
			showSettingsDialog(); 
			return;
		}
		
		Intent intent =new Intent(getActivity(),IAActivity.class);
		intent.putExtra("index", id);
		getActivity().startActivity(intent);
	}
	
	/**
	 * Row views depend on the fragment's index and isEdit fields at bind time, and positions index
	 * straight into titleList, iaEditorList or aiList.
	 */
	private class MAdapter extends ReportDragSortCursorAdapter{

		public MAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			mContext = context;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// The superclass fills the row from the cursor, and the code below then adjusts
			// visibility and listeners.
			View view = super.getView(position, convertView, parent);
			View click = view.findViewById(R.id.click_remove);
			View chevron = view.findViewById(R.id.chevron);
			TextView title = (TextView) view.findViewById(R.id.title);
			View subtitle = view.findViewById(R.id.subtitle);
			ImageView sent = (ImageView) view.findViewById(R.id.sent);
			
			if(index==0){
				subtitle.setVisibility(View.GONE);
				title.setTextSize(16);
				title.setMaxLines(2);
				title.setPadding(16, 3, 16, 3);
				title.setText(titleList.get(position));
			}
			else{
				// In edit mode the delete control replaces the chevron and the row stops taking
				// clicks.
				if(isEdit)
				{
					click.setVisibility(View.VISIBLE);
					chevron.setVisibility(View.GONE);
					view.setClickable(false);
					
				}
				else
				{
					click.setVisibility(View.GONE);
					chevron.setVisibility(View.VISIBLE);	
					view.setClickable(true);
				}
			}
			// With sync on in the completed list, upload 1 shows the sync icon, upload 0 shows
			// un_sync, and any other value shows report_unsent.
			if(index==2&&AppConfiguration.SYNC&& aiList!=null){
				IA ia = aiList.get(position);
				ImageView sync = (ImageView) view.findViewById(R.id.sync);
				sync.setVisibility(View.VISIBLE);
				if(ia.getUpload()==1) {
					sync.setImageResource(R.drawable.sync);
				} else if(ia.getUpload()==0){
					sync.setImageResource(R.drawable.un_sync);
				} else sync.setImageResource(R.drawable.report_unsent);
			} else if(sent!=null&&aiList!=null){
				if(aiList.get(position).getComplete()==2){
					sent.setVisibility(View.VISIBLE);
				}
				else sent.setVisibility(View.INVISIBLE);
			}
			
			click.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(getActivity())
					.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// isEdit is checked again on confirm because the mode may have been
							// switched off while the dialog was open.
							if(isEdit){
								// The adapter row goes first. aiList is still unchanged at this
								// point, so aiList.get(position) below yields the deleted row's
								// report. aiList.remove at the end keeps the two aligned.
								adapter.remove(position);
								adapter.notifyDataSetChanged();
							
								IA ia = aiList.get(position);								
								List<Checkpoint> checkpoints = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());
								for(Checkpoint checkpoint:checkpoints){ 
									checkpoint.delete();
									//delete checkpoint file image
									String path = CommonUtil.getFilesPath(getActivity());
									if(checkpoint.getImagePath()!=null&&checkpoint.getImagePath().length()>0){
										String pathName=path+checkpoint.getImagePath()+".jpg";
										File f=new File(pathName);
										// File.delete reports a missing file by returning false
										// rather than throwing, so leftovers are skipped quietly.
										try{
											f.delete();
										}catch(Exception e){
											Log.d("delete image", e.getMessage());
										}
									}  
								} 
								//delete signature 
								String path = CommonUtil.getFilesPath(getActivity());
								if(ia.getSignature1()!=null&&ia.getSignature1().length()>0){
									String pathName=path+ia.getSignature1();
									File f=new File(pathName);
									try{
										f.delete();
									}catch(Exception e){
										Log.d("delete signature", e.getMessage());
									}
								}
								if(ia.getSignature2()!=null&&ia.getSignature2().length()>0){
									String pathName=path+ia.getSignature2();
									File f=new File(pathName);
									try{
										f.delete();
									}catch(Exception e){
										Log.d("delete signature", e.getMessage());
									}
								} 
								// The database row is removed only after its checkpoints and image
								// files.
								ia.delete();
								aiList.remove(position);
								
							}
						}
					})
					.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
								
						public void onClick(DialogInterface dialog, int which) {
								
						}
					})
				    .show();
				}
			}); 
			view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// Edit mode blocks opening reports, but templates still open.
					if(isEdit&&index!=0){
						return;
					}
					
					// Opening proceeds only inside the login-success callback.
					checkLogin(new BaseHSEQFragment.LoginListener() {
						public void onLoginSucceeded() {
							// A template opens only after setup is done, and IAActivity receives
							// the selected editor.
							if(index==0){
								if(!sph.alreadySetup()){
									showSettingsDialog();
									return;
								}
								
								Intent intent =new Intent(getActivity(),IAActivity.class);
								intent.putExtra("iaEditor", iaEditorList.get(position));
								getActivity().startActivity(intent);
							}else{
								// A report opens with the first editor whose id equals the
								// report's dbId and returns there. With no match, only an alert is
								// shown and nothing opens.
								IA ia = aiList.get(position);
								Intent intent =new Intent(getActivity(),IAActivity.class);
								intent.putExtra("ia", ia);
								for(int i=0;i<iaEditorList.size();i++){
									IAEditor ie=iaEditorList.get(i);
									if(ie.getId().equals(ia.getDbId()))
									{
										intent.putExtra("iaEditor", ie);
										getActivity().startActivity(intent);
										return;
									}
								}
								 
								new AlertDialog.Builder(getActivity()).
								 setTitle("The IAEditor already be deleted/deactived at reportportal.example").
								 setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
									
								}).
								 create().
								 show();  
							}
						}
					});
				}
			});
			return view;
		}
	}
	
	
	/**
	 * Created along with the fragment. It handles what 1 and what 0 from LoadThread.
	 */
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){ 
			// The toasts take the dialog's context, which stays when the list was left while sending.
			if(msg.what==1){
				CommonUtil.showToast(mProgressDialog.getContext(),mProgressDialog.getContext().getResources().getString(R.string.successToDatabase) );
			}else if(msg.what==0){
				CommonUtil.showToast(mProgressDialog.getContext(),mProgressDialog.getContext().getResources().getString(R.string.failToDatabase) );
			}
			// The dialog is dismissed for both outcomes.
			mProgressDialog.dismiss();
			//close progress dialog
		}
	};
	
}
