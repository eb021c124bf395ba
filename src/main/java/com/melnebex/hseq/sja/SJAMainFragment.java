/*
 * Shows SJA and QRA reports in three segment tabs. Tab 0 offers creating a new SJA or QRA, tab 1
 * lists reports with complete 0, and tab 2 lists those with complete 1 or more. Segment taps set
 * index and call setList, which builds a MatrixCursor and a fresh MAdapter; MAdapter.getView reads
 * index, isEdit and sjaList, whose order matches the cursor rows. When the fragment is shown while
 * online with sync enabled, reports with upload 0 go to LoadThread on a background thread, which
 * calls uploadReport for each and reports back through mHandler.
 */
package com.melnebex.hseq.sja;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.views.ASImageButton;

public class SJAMainFragment extends BaseHSEQFragment {
	private ReportDragSortCursorAdapter adapter;
	private ASImageButton buttonMenu;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button editButton;
	private DragSortListView dslv;
	/**
	 * Selected segment: 0 create, 1 unfinished reports, 2 finished reports. setList and getView
	 * both branch on it.
	 */
	private int index =0;
	/**
	 * True while rows on tabs 1 and 2 show a remove button instead of the chevron and ignore taps.
	 */
	private boolean isEdit = false;
	/**
	 * Reports behind the current cursor, in the same order, so getView and the delete handler can
	 * index it by row position.
	 */
	private List<SJA> sjaList;
	protected AlertDialog mProgressDialog;
	/**
	 * Reports with upload 0, read in onHiddenChanged and then walked by LoadThread on its own
	 * thread.
	 */
	private List<SJA> offLineReports;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.sja_main_fragment,
				container, false);
		buttonMenu = (ASImageButton) rootView
				.findViewById(R.id.buttonMenu);
		
		button1 = (Button) rootView
				.findViewById(R.id.buttonIndex1);
		button2 = (Button) rootView
				.findViewById(R.id.buttonIndex2);
		button3 = (Button) rootView
				.findViewById(R.id.buttonIndex3);
		editButton = (Button) rootView
				.findViewById(R.id.buttonEdit);
		
		dslv = (DragSortListView) rootView.findViewById(android.R.id.list);
		// Inflate the layout for this fragment
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		buttonMenu.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				((MasterActivity)getActivity()).toggle();
			}
			
		});
		button1.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// A tap on the segment that is already selected does nothing, so the list isn't
				// rebuilt.
				if(index!=0){
					button1.setBackgroundResource(R.drawable.segment_selected);
					button2.setBackgroundResource(R.drawable.segment_normal);
					button3.setBackgroundResource(R.drawable.segment_normal);
					index = 0;
					editButton.setVisibility(View.INVISIBLE);
					setList();
				}
			}
			
		});
		button2.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(index!=1){
					button1.setBackgroundResource(R.drawable.segment_normal);
					button2.setBackgroundResource(R.drawable.segment_selected);
					button3.setBackgroundResource(R.drawable.segment_normal);
					index = 1;
					editButton.setVisibility(View.VISIBLE);
					setList();
				}
			}
			
		});
		button3.setOnClickListener(new OnClickListener(){

			@Override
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
		editButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(isEdit){
					editButton.setText(R.string.Edit);
					
				}else{
					editButton.setText(R.string.Done);
				}
				// The list redraws on a later layout pass, after the flag below has flipped, so
				// the rows read the new isEdit.
				adapter.notifyDataSetChanged();
				isEdit = !isEdit;
			}
			
		});
		// Runs the shown path once at start: language, list and, if online, the upload of unsent
		// reports.
		onHiddenChanged(false);
	}

	

	@Override
	public void onResume() {
		super.onResume();
		// Back from a form, the list shows what was saved or sent there.
		setList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			
			super.setLanguage();
			onCreate(null);
			setList();
			// Upload needs a connection and both SYNC and SEND_TO_DB set. Otherwise unsent reports
			// stay at upload 0 until a later show.
			if (CommonUtil.isConnecting(getActivity()) && AppConfiguration.SYNC&&AppConfiguration.SEND_TO_DB) {
				offLineReports = Entity.query(SJA.class).where(Query.eql("upload", 0)).execute200OrderByIdDesc();
				// The dialog and the thread start only when something is unsent, and mHandler is
				// what dismisses the dialog.
				if (offLineReports != null && offLineReports.size() > 0) {
					mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), getResources().getString(R.string.sentingToDatabase));
					mProgressDialog.show();
					new Thread(new LoadThread()).start();
				}
			}
		}
	}
	
	/**
	 * Created on the thread that builds the fragment, so LoadThread's result is handled there.
	 * what 1 means every report was sent, what 0 means the loop threw. The dialog is dismissed in
	 * both cases. The toasts take the dialog's context, which stays when the list was left.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what ==1){
				CommonUtil.showToast(mProgressDialog.getContext(), mProgressDialog.getContext().getResources().getString(R.string.successToDatabase));
			}else if(msg.what==0){
				CommonUtil.showToast(mProgressDialog.getContext(), mProgressDialog.getContext().getResources().getString(R.string.failToDatabase));	
			}
			mProgressDialog.dismiss();
		};
	};
	
	
	/**
	 * Sends offLineReports in order on a background thread. The first failure stops the loop:
	 * reports already sent keep upload 1, and the rest stay at 0 for the next try.
	 */
	private class LoadThread implements Runnable {

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			Message message = new Message();
			try {
				for (int i = 0; i < offLineReports.size(); i++) {
					SJA sja = offLineReports.get(i);
					uploadReport(sja);
					// Marked as sent only after uploadReport returns; a failed send throws past here.
					sja.setUpload(1);
					sja.save();
				}
				message.what = 1;
			} catch (Exception e) {
				message.what = 0;
			}
			// mHandler runs on the thread it was created on, so the dialog and the toasts are
			// touched there, not on this thread.
			mHandler.sendMessage(message);
		}

	}
	
	/**
	 * Posts the report JSON, then uploads each signature file under the server id taken from the
	 * reply. Any failure is thrown to the caller.
	 */
	private void uploadReport(SJA sja) throws Exception {
		try {
			HttpsURLConnectionHelper connectionHelper = new HttpsURLConnectionHelper();
			String url = "";
			int id = -1;
			// QRA reports go to the add_qra action and the others to add_sja. The JSON body is
			// built by the same call for both.
			if (!sja.isQRA()) {
				url = "https://www.sample-host.example/sja/api/index.php?do=add_sja";
			} else {
				url = "https://www.sample-host.example/sja/api/index.php?do=add_qra";
			}
			String s = connectionHelper.getPostData(url, HSEQReportsUtils.getSJAJson(sja, getActivity()));
			Log.d("submit", s);
			// The id is the text after the last colon, minus the final character, so a reply of
			// {"id":42} yields 42. A reply shaped differently makes parseInt throw, which fails
			// the report. If the reply lacks "id", id stays -1 and that value is used below.
			if (s != null && s.contains("id")) {
				s = s.substring(
						s.lastIndexOf(":") + 1, s.length() - 1);
				id = Integer.parseInt(s);
			}

			byte[] inData = null;

			if ((sja.getSignature1() != null && sja.getSignature1().length() > 0)
					|| (sja.getSignature2() != null && sja.getSignature2()
							.length() > 0)) {
				// upload signature images
				List<String[]> extraParameters = new ArrayList<String[]>();
				// Both signature uploads share these parameters; only the file name differs, for
				// example sja_42_sign1.jpg and sja_42_sign2.jpg.
				String[] param0 = new String[] { "uid", AppConfiguration.UID };
				String[] param2 = new String[] { "id", id + "" };
				String[] param3 = new String[] { "report", "sja" };
				String[] param4 = new String[] { "sub_report", "sign" };
				extraParameters.add(param0);
				extraParameters.add(param2);
				extraParameters.add(param3);
				extraParameters.add(param4);
				// Signature files are read from a .hseq folder under the camera path, joined with
				// the stored file name.
				String dirPath = CommonUtil.getDefaultCaremaPath(getActivity())
						+ ".hseq" + File.separator;
				if ((sja.getSignature1() != null && sja.getSignature1().length() > 0)) {
					String fileName = (sja.isQRA() ? "qra_" : "sja_") + id + "_sign1.jpg";
					String fileDir = dirPath + sja.getSignature1();
					FileInputStream inputStream = new FileInputStream(new File(
							fileDir));
					inData = CommonUtil.inputStream2Byte(inputStream);
					String re =connectionHelper.uploadFile(inData, fileName,
							extraParameters, "filename");
					
					Log.d("submit", re);
				}
				if ((sja.getSignature2() != null && sja.getSignature2()
								.length() > 0))
				{
					String fileName = (sja.isQRA() ? "qra_" : "sja_") + id + "_sign2.jpg";
					String fileDir = dirPath + sja.getSignature2();
					FileInputStream inputStream = new FileInputStream(new File(
							fileDir));
					inData = CommonUtil.inputStream2Byte(inputStream);
					String re = connectionHelper.uploadFile(inData, fileName,
							extraParameters, "filename");
					Log.d("submit", re);
				}
			}
		} catch (Exception e) {
			// Rethrown unchanged, so LoadThread's catch sets what 0 and this report keeps upload
			// 0.
			throw e;
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private void setList(){
		// The segment backgrounds are set here as well, because onResume and onHiddenChanged call
		// this without a segment tap.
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
		}else if(index==2){
			button1.setBackgroundResource(R.drawable.segment_normal);
			button2.setBackgroundResource(R.drawable.segment_normal);
			button3.setBackgroundResource(R.drawable.segment_selected);
			editButton.setVisibility(View.VISIBLE);
		}
		
		
		
		// Tab 0 has two rows. getView replaces the text by position: 0 is a new SJA, 1 a new QRA.
		if(index==0){
			String[] from = new String[] { "name" };
			int[] to = new int[] { R.id.text };
			adapter = new MAdapter(getActivity(),
					R.layout.list_item_click, null, from, to,
					0);
			dslv.setAdapter(adapter);
			// The cursor adapter needs an _id column. Here 1 and 2 are fixed ids for the two
			// create rows.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name" });
			cursor.newRow().add(1).add(getString(R.string.CreateNewSJA));
			cursor.newRow().add(2).add(getString(R.string.CreateNewQRA));
			adapter.changeCursor(cursor);
		}else if(index==1){
			String[] from = new String[] { "projectName","date","location","mainTask" };
			int[] to = new int[] { R.id.title,R.id.subtitle };
			adapter = new MAdapter(getActivity(), R.layout.list_item_click, null,
					from, to, 0);
			dslv.setAdapter(adapter);
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "projectName","date","location","mainTask" });
			// Unfinished reports, highest id first. sjaList is replaced here so it matches the
			// cursor built from it.
			sjaList = Entity.query(SJA.class).where(Query.eql("complete", 0)).execute200OrderByIdDesc();
			for(SJA sja: sjaList){
				// QRA rows have no location or main task, so those columns get empty strings to
				// keep five values in each row.
				if(sja.isQRA()){
					cursor.newRow().add(sja.getId()).add(sja.getProjectName())
					.add(sja.getDate()).add("").add("");
				}else{
					cursor.newRow().add(sja.getId()).add(sja.getProjectName())
					.add(sja.getDate()).add(sja.getLocation())
					.add(sja.getMainTask());
				}	
			}
			adapter.changeCursor(cursor);
		}else if(index == 2){
			String[] from = new String[] { "projectName","date","location","mainTask" };
			int[] to = new int[] { R.id.title,R.id.subtitle };
			// Finished reports use a different row layout from tab 1.
			adapter = new MAdapter(getActivity(), R.layout.list_item_click_ia_sja, null,
					from, to, 0);
			dslv.setAdapter(adapter);
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "projectName","date","location","mainTask" });
			// Takes complete 1 and above. getView then shows the upload state of each row.
			sjaList = Entity.query(SJA.class).where(Query.geq("complete", 1)).execute200OrderByIdDesc();
			for(SJA sja: sjaList){
				if(sja.isQRA()){
					cursor.newRow().add(sja.getId()).add(sja.getProjectName())
					.add(sja.getDate()).add("").add("");
				}else{
					cursor.newRow().add(sja.getId()).add(sja.getProjectName())
					.add(sja.getDate()).add(sja.getLocation())
					.add(sja.getMainTask());
				}	
			}
			adapter.changeCursor(cursor);
			
		}
		
	}
	
	/**
	 * Adds to each row the fixed text for tab 0, the remove/chevron swap for edit mode, the sync
	 * icons, and the click handlers for delete and open.
	 */
	private class MAdapter extends ReportDragSortCursorAdapter{

		public MAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			View remove = view.findViewById(R.id.click_remove);
			View chevron = view.findViewById(R.id.chevron);
			TextView title = (TextView)view.findViewById(R.id.title);
			View subtitle = view.findViewById(R.id.subtitle);
			ImageView syncImage = (ImageView)view.findViewById(R.id.sent);
			if(index==0){
				subtitle.setVisibility(View.GONE);
				title.setTextSize(20);
				title.setPadding(16, 16, 16, 16);
				if(position==0){
					title.setText(R.string.CreateNewSJA);
				}else{
					title.setText(R.string.CreateNewQRA);
				}
			}else{
				
				if(isEdit){
					remove.setVisibility(View.VISIBLE);
					chevron.setVisibility(View.GONE);
					view.setClickable(false);
				}else{
					remove.setVisibility(View.GONE);
					chevron.setVisibility(View.VISIBLE);
					view.setClickable(true);
				}
			}
			
			// On tab 2 with SYNC set, the icon follows upload: 1 shows sync, 0 shows un_sync, and
			// any other value shows report_unsent.
			if(index == 2 &&AppConfiguration.SYNC && sjaList!=null){
				ImageView sync = (ImageView)view.findViewById(R.id.sync);
				sync.setVisibility(View.VISIBLE);
				SJA sja =sjaList.get(position);
				if(sja.getUpload()==1){
					sync.setImageResource(R.drawable.sync);
				}else if(sja.getUpload()==0){
					sync.setImageResource(R.drawable.un_sync);
				}else{
					sync.setImageResource(R.drawable.report_unsent);
				}
			}else if(syncImage!=null && sjaList!=null){
				if(sjaList.get(position).getComplete()==2){
					syncImage.setVisibility(View.VISIBLE);
				}else{
					syncImage.setVisibility(View.INVISIBLE);
				}
			}
			// A new listener is made on each bind and captures this row's position, so the delete
			// acts on the row as drawn.
			remove.setOnClickListener(new OnClickListener(){

				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					// Delete sits on the negative button and Cancel on the positive one. Cancel
					// only closes the dialog.
					new AlertDialog.Builder(getActivity()).setNegativeButton(
							R.string.delete,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Checked again because edit mode may have ended while the
									// dialog was open.
									if (isEdit) {
										// 删除数据库中的记录
										adapter.remove(position);
										adapter.notifyDataSetChanged();
										// Read after adapter.remove but before sjaList.remove, so
										// position still names the same report.
										SJA sja = sjaList
												.get(position);
										// The risks returned for this report's id are deleted
										// first, then its signature files, then the report itself.
										Iterator<Risk> riskIt = Entity.query(Risk.class).executeOrderBySort(sja.getId()).iterator();
										while(riskIt.hasNext()){
											Risk risk = riskIt.next();
											risk.delete();
										}
										// A failed file delete is only logged and doesn't stop the
										// removal of the row.
										String dirPath = CommonUtil.getFilesPath(getActivity());
										if(sja.getSignature1()!=null && sja.getSignature1().length()>0){
											String path = dirPath+sja.getSignature1();
											File file = new File(path);
											try{
												file.delete();
											}catch(Exception e){
												Log.d("delete signature", e.getMessage());
											}
										}
										if(sja.getSignature2()!=null && sja.getSignature2().length()>0){
											String path = dirPath+sja.getSignature2();
											File file = new File(path);
											try{
												file.delete();
											}catch(Exception e){
												Log.d("delete signature", e.getMessage());
											}
										}
										sja.delete();
										// Removed last, which keeps sjaList aligned with the
										// adapter's rows for later positions.
										sjaList.remove(position);
									}
								}
							}).setPositiveButton(R.string.Cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
				}
				
			});
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// In edit mode, taps on report rows do nothing. The create rows on tab 0 still
					// respond.
					if(isEdit){
						if(index!=0){
							return;
						}
					}
					
					if(index==0){
						// Edit mode is reset before a form opens, so the list comes back in normal
						// mode.
						editButton.setText(R.string.Edit);
						isEdit=false;
						checkLogin(new LoginListener(){

							@Override
							public void onLoginSucceeded() {
								// Once checkLogin calls back, row 0 opens the SJA form and row 1
								// opens the QRA form.
								open(position==0);
							}
							
						});
						
					}else{
						SJA sja = sjaList.get(position);
						// The stored report goes in the "sja" extra to the form that matches its
						// type.
						Intent intent = new Intent(getActivity(),sja.isQRA()? QRAActivity.class:SJAActivity.class);
						intent.putExtra("sja", sja);
						startActivity(intent);
					}
				}
			});
			return view;
		}
	}
	
	/**
	 * Opens an empty form only once setup is done; otherwise the settings dialog is shown instead.
	 */
	private void open(boolean isSja){
		if (!sph.alreadySetup()) {
			showSettingsDialog();
		} else {
			Intent intent = new Intent(getActivity(), isSja? SJAActivity.class: QRAActivity.class);
			getActivity().startActivity(intent);
		}
	}
	
}
