/*
 * Shows six quick-report buttons, four help icons, an archive button and a menu toggle. When the
 * stored IA editor JSON is empty at view creation, it fetches both editor type lists, and the
 * email list if automail is on, on a worker thread behind a progress dialog, and saves them in
 * preferences. Each time it becomes visible, and once from onActivityCreated, it refreshes both
 * type lists in the background. When online with sync and database sending enabled, it also
 * uploads reports still marked pending. Each upload posts a form-encoded body built from the
 * report's JSON and the cached editor fields, then up to three pictures. Button taps store the
 * report number, pass a login check and then open the report screen or the settings dialog.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.ASButton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuickReportsFragment extends BaseHSEQFragment{
	
	/**
	 * Bound to report numbers 1 to 6 in onActivityCreated, in the same order.
	 */
	private ASButton button1, button2, button3, button4, button5, button6;
	private ImageButton archiveButton, menuButton;
	/**
	 * Report number of the last tapped button, 1 to 6; written in the click handler and read later
	 * by open once login succeeds.
	 */
	private int index;
	/**
	 * Latest fetched editor JSON, also saved to preferences under "HSEQIAEditor" and "HSEQEditor";
	 * postString reads the stored "HSEQEditor" value, not this field.
	 */
	private String hseqIAEditorJson, hseqEditorJson;
	/**
	 * Set on the main thread in onHiddenChanged just before UploadOfflineReportsThread starts,
	 * which then reads it.
	 */
	private List<Report> offLineReports;
	
	/**
	 * Kept apart so each handler closes only its own dialog: mHandlerEditor closes
	 * mProgressDialog, mHandler closes mUploadDialog.
	 */
	private AlertDialog mProgressDialog, mUploadDialog;
	/**
	 * Shows the dialog before starting the worker, so LoadThread's final message always has a
	 * dialog to close.
	 */
	private void loadProgress() {
		mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), "Loading...");
		mProgressDialog.show();
		new Thread((new LoadThread())).start(); 
	}
	
	/**
	 * Ignores msg.what and dismisses on success and failure alike, so a failed fetch does not
	 * leave the loading dialog on screen.
	 */
	private Handler mHandlerEditor = new Handler() {
        public void handleMessage(Message msg) {
        	if(mProgressDialog != null)
				mProgressDialog.dismiss();
        }         
    };
    
    /**
     * Runs whenever the fragment becomes visible; both type refreshes start on their own threads
     * with no dialog, and failures are dropped silently.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    	if(!hidden){
    		new Thread((new LoadIAEditorTypeThread())).start(); 
    		new Thread((new LoadHSEQEditorTypeThread())).start(); 
    		if(CommonUtil.isConnecting(getActivity()) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB){
				// Pending reports are those whose upload column is 2; uploadReport sets it to 1
				// once the server accepts the post, so a later pass skips them.
				offLineReports = Entity.query(Report.class).where(Query.eql("upload", 2)).execute200OrderByIdDesc();
				if(offLineReports != null && offLineReports.size() > 0){
					// A dialog of its own, so the one from loadProgress is still dismissed by
					// mHandlerEditor.
					mUploadDialog = CommonUtil.loadProgressDialog(getActivity(), getResources().getString(R.string.sentingToDatabase));
					mUploadDialog.show();
					new Thread((new UploadOfflineReportsThread())).start(); 
				}
			}
    	}
    }
	
    /**
     * Case 1 does nothing extra; the upload dialog is dismissed for what 1 and 0 alike.
     */
    Handler mHandler = new Handler() {
        @Override  
        public void handleMessage(Message msg) {    
        	switch (msg.what){    
	            case 1:    
	            	break;
            }
            if(mUploadDialog != null){
            	mUploadDialog.dismiss();
            }
        }
    };
	/**
	 * Fetches IA types, then types, then the email list if automail is on. The first exception
	 * skips every later step, including commit, and sets what to 0. The message is sent after the
	 * try in both cases.
	 */
	private class LoadThread implements Runnable{
    	public void run(){
    		Message msg = new Message();
    		try {
    			 
				hseqIAEditorJson = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN +"backend.php?r=report/api/readIaTypes&uid=" + AppConfiguration.UID, "");
				sph.putValue("HSEQIAEditor", hseqIAEditorJson);
				
				hseqEditorJson = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN +"backend.php?r=report/api/readTypes&uid=" + AppConfiguration.UID, "");
				sph.putValue("HSEQEditor", hseqEditorJson);

			
				if(AppConfiguration.AUTOMAIL_ENABLED){
					
					String json = new HttpsURLConnectionHelper().getPostData("https://api.vendor.example/sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.UID, "");
					sph.putValue(SharedPreferencesHelper.EMAILS_JSON, json);
				
				}

				// Reached only when every fetch above succeeded.
				sph.commit();
				msg.what = 1;
			} catch (Exception e) {
				msg.what = 0;
				e.printStackTrace();
			}
    		mHandlerEditor.sendMessage(msg);
    	}
    }
	
	/**
	 * Background refresh of the IA editor types alone; any failure is swallowed and leaves the
	 * previously stored value in place.
	 */
	private class LoadIAEditorTypeThread implements Runnable{
    	public void run(){
    		try {
    			 
				hseqIAEditorJson = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN +"backend.php?r=report/api/readIaTypes&uid=" + AppConfiguration.UID, "");
				sph.putValue("HSEQIAEditor", hseqIAEditorJson);
				sph.commit();
			} catch (Exception e) {
				 
			}
    		 
    	}
    }
	
	/**
	 * Same as LoadIAEditorTypeThread, but for the general editor types that postString uses to map
	 * spinner fields.
	 */
	private class LoadHSEQEditorTypeThread implements Runnable{
    	public void run(){
    		try {
    			 
    			hseqEditorJson = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN +"backend.php?r=report/api/readTypes&uid=" + AppConfiguration.UID, "");
				sph.putValue("HSEQEditor", hseqEditorJson);
				sph.commit();
			} catch (Exception e) {
				
			}
    		 
    	}
    }
	
	
	/**
	 * Uploads the reports one after another. The first exception ends the loop, and the reports
	 * not yet sent keep upload 2 and are retried the next time the fragment is shown.
	 */
	private class UploadOfflineReportsThread implements Runnable{ 
		public void run(){ 
			Message msg = new Message();
			try {
				for(int i = 0; i < offLineReports.size(); i++){
					Report report = offLineReports.get(i);
					uploadReport(report);
				}
				msg.what = 1;
			} catch (Exception e) {
				msg.what = 0;
			}
			mHandler.sendMessage(msg);
		}
	} 
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Only an empty stored IA editor string triggers the blocking fetch with progress dialog;
		// otherwise the cached value is used and onHiddenChanged refreshes it in the background.
		if(sph.getValue("HSEQIAEditor").length() == 0)
			loadProgress();
		final View view = inflater.inflate(R.layout.quick_reports_fragment, container, false);
		button1 = (ASButton) view.findViewById(R.id.form1);
		button2 = (ASButton) view.findViewById(R.id.form2);
		button3 = (ASButton) view.findViewById(R.id.form3);
		button4 = (ASButton) view.findViewById(R.id.form4);
		button5 = (ASButton) view.findViewById(R.id.form5);
		button6 = (ASButton) view.findViewById(R.id.form6);
		 
		archiveButton = (ImageButton) view.findViewById(R.id.archiveButton);
		menuButton = (ImageButton) view.findViewById(R.id.buttonMenu);
		
		// Each help icon opens a dialog with a fixed explanatory text; the empty OK listener
		// relies on the button closing the dialog.
		ImageButton asb_help1 = (ImageButton) view.findViewById(R.id.asb_help1);
		asb_help1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.form1)
						.setMessage("Avvik er en hendelse som innebærer brudd på lovverket eller Nordvik regelverk. Eksempelvis om du observerer manglende bruk av verneutstyr, feil håndtering av kjemikalier eller man blir utsatt for støy. Avvik er alt som avviker fra sikker drift. Normale variasjoner i daglig drift er ikke avvik.")
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.show();
			}
		});
		
		ImageButton asb_help2 = (ImageButton) view.findViewById(R.id.asb_help2);
		asb_help2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.form2)
						.setMessage("Meldinger med forbedringsbehov knyttet til HMS, eksempelvis risikofylte situasjoner, rutiner og regelverk")
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.show();
			}
		});
		
		ImageButton asb_help3 = (ImageButton) view.findViewById(R.id.asb_help3);
		asb_help3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.form3)
						.setMessage("Meldinger som omhandler drift, teknisk feil og renhold. Eksempelvis støv, ventilasjon, dørlåser, vann og strøm. Ved umiddelbar hjelp, kontakt driftsleder på telefon 12345678")
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.show();
			}
		});
		
		ImageButton asb_help4 = (ImageButton) view.findViewById(R.id.asb_help4);
		asb_help4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.form4)
						.setMessage("Meld inn årsaken til ulykke, nestenulykke eller ved alvorlige hendelser, som har ført til skade på mennesker, miljø eller utstyr. Eksempelvis arbeidsulykke, skader på materiell eller bygg, miljøfarlig utslipp, brannfare, sikkerhetskritisk feil på utstyr og hendelser som kan ha fått verre utfall under andre omstendigheter.")
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.show();
			}
		});
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 
		
		// Button n gets report number n; open passes that number on as the "index" extra.
		onButtonClickListener(button1, 1);
		onButtonClickListener(button2, 2);
		onButtonClickListener(button3, 3);
		onButtonClickListener(button4, 4);
		onButtonClickListener(button5, 5);
		onButtonClickListener(button6, 6);
		
		archiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ReportsArchiveActivity.class);
				getActivity().startActivity(intent);
			}
		});
		
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MasterActivity masterActivity = (MasterActivity)getActivity();
				masterActivity.toggle();
			}
		});
		
		// The framework calls onHiddenChanged only when the hidden state changes, so this direct
		// call runs the type refresh and pending upload on first display too.
		onHiddenChanged(false);
	}
	
	/**
	 * The parameter shadows the field, so the field is written through QuickReportsFragment.this
	 * inside the click handler.
	 */
	private void onButtonClickListener(ASButton button, final int index) {
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QuickReportsFragment.this.index = index;
				
				// open runs only from the success callback, so an unauthenticated tap never opens
				// a report.
				checkLogin(new LoginListener() {
					
					public void onLoginSucceeded() {
						open();
					}
				});
			}
		});
	}
	
	/**
	 * If setup is not done, the settings dialog is shown instead of the report screen; otherwise
	 * QuickReportActivity starts with the stored report number.
	 */
	private void open() {
		if(!sph.alreadySetup()) {
			showSettingsDialog();
		}
		else {
			Intent intent = new Intent(getActivity(), QuickReportActivity.class);
			intent.putExtra("index", index);
			getActivity().startActivity(intent);
		}
	}
	
	/**
	 * Both orientation branches do the same thing: reapply the stored language as default locale
	 * when it is non-empty. Any other orientation value changes nothing.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
			if(language != null && language.length() >= 1)
				LanguageUtil.setDefaultLocale(getActivity(), language);
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
			if(language != null && language.length() >= 1)
				LanguageUtil.setDefaultLocale(getActivity(), language);
		}
	} 
	
	
	/**
	 * Posts the report body; a network failure is rethrown so the caller's loop stops. The
	 * returned JSON must hold a numeric id: a parse failure throws before upload is set to 1, so
	 * the report stays pending. The report is saved as uploaded before any picture is sent, so a
	 * picture error never causes the report to be posted twice.
	 */
	private void uploadReport(Report report) throws Exception{
		 
		String urlStr = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/add";
		HttpsURLConnectionHelper httpsHelper = new HttpsURLConnectionHelper();
		String returnValue = "";
		try{
			returnValue = httpsHelper.getPostData(urlStr, postString(report));
		}catch(Exception e){
			throw new Exception(e);
		}
		Gson gson = new Gson();
		ReturnModel returnModel = gson.fromJson(returnValue, ReturnModel.class);
		int id = Integer.parseInt(returnModel.getId());
		report.setUpload(1);
		report.save();
		
		try{
				String pathStr = CommonUtil.getFilesPath(getActivity());
				// The same metadata list goes with all three pictures; only the file name differs.
				List<String []> objectList = new ArrayList<String []>();
				objectList.add(new String[] { "uid", AppConfiguration.UID });
				objectList.add(new String[] { "id",  id + "" });
				objectList.add(new String[] { "report", "quick"  });
				objectList.add(new String[] { "sub_report", "enclosure"  });
				
				// picture upload failures do not fail the report upload
				try{
					if(report.getImagePath1() != null && report.getImagePath1().length() > 0){
						// Picture names follow the server id and slot: for id 57, slot 1 is sent
						// as 57_1.jpg, read from the files path plus the stored name plus ".jpg".
						String filePath = pathStr + report.getImagePath1()+ ".jpg";
						FileInputStream fis = new FileInputStream(new File(filePath));
						byte[] bytes =  CommonUtil.inputStream2Byte(fis);
						String str = httpsHelper.uploadFile(bytes,
								id + "_1.jpg", objectList,
								"filename");
						Log.d("upload picture", str);
						
					}
					
					// Shares the surrounding try with slot 1, so a failure on an earlier picture
					// skips this and every later one.
					if(report.getImagePath2() != null && report.getImagePath2().length() > 0){
						String filePath = pathStr + report.getImagePath2()+ ".jpg";
						FileInputStream fis = new FileInputStream(new File(filePath));
						byte[] bytes =  CommonUtil.inputStream2Byte(fis);
						String str = httpsHelper.uploadFile(bytes,
								id + "_2.jpg", objectList,
								"filename");
						Log.d("upload picture", str);
						
					}
					if(report.getImagePath3() != null && report.getImagePath3().length() > 0){
						String filePath = pathStr + report.getImagePath3()+ ".jpg";
						FileInputStream fis = new FileInputStream(new File(filePath));
						byte[] bytes =  CommonUtil.inputStream2Byte(fis);
						String str = httpsHelper.uploadFile(bytes,
								id + "_3.jpg", objectList,
								"filename");
						Log.d("upload picture", str);
					}
				} catch (Exception e) {

				}
		}catch(Exception e){
			throw new Exception(e);
		}
	}
	
	/**
	 * Builds an application/x-www-form-urlencoded body: fixed identity and status fields, the
	 * reporter name, optional mail fields, then one field per text or spinner item from the report
	 * JSON.
	 */
	private String postString(Report report) {
		StringBuffer sb = new StringBuffer();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", AppConfiguration.UID));
		params.add(new BasicNameValuePair("hr_hash", HttpsURLConnectionHelper.getKey()));
		params.add(new BasicNameValuePair("HrReport[uid]", AppConfiguration.UID));
		// Report numbers map to consecutive type ids: report 1 sends QUICK_REPORT_TYPE_ID itself
		// and report 3 sends QUICK_REPORT_TYPE_ID + 2.
		int typeId = AppConfiguration.QUICK_REPORT_TYPE_ID + report.getIndexOfReport() - 1;
		params.add(new BasicNameValuePair("HrReport[type_id]", typeId + ""));
		params.add(new BasicNameValuePair("HrReport[status]", "Open"));
		
		// The field name comes from REPORTBY_ID, and its value is the two stored settings joined
		// by one space.
		params.add(new BasicNameValuePair("HrReport[" + AppConfiguration.REPORTBY_ID + "]",  sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2)));

		// Mail fields are sent only when automail is enabled, matching LoadThread, which fetches
		// the email list only in that case.
		if(AppConfiguration.AUTOMAIL_ENABLED){
			
			params.add(new BasicNameValuePair("HrReport[receiver_mail]", report.getReceiverMailAddress()));
			params.add(new BasicNameValuePair("HrReport[setting_id]", report.getReceiverMailSettingId()));
			params.add(new BasicNameValuePair("HrReport[your_mail]", sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL)));
		}
		
		List<ReportItem> items = new ArrayList<ReportItem>();
		String json = report.getJson();
		
		Gson gson = new Gson();
		
		final JsonParser parser = new JsonParser();
	    // Only a top-level JSON array yields items; any other JSON leaves items empty, so only the
	    // fixed fields are posted.
	    final JsonElement jsonElement = parser.parse(json);
	    if (jsonElement.isJsonArray()) {
	       final JsonArray array = jsonElement.getAsJsonArray();
	       for(int i=0;i<array.size();i++){
	    	   ReportItem item = gson.fromJson(array.get(i), ReportItem.class);
	    	   items.add(item);
	       }
	    }
	    
		 
		// Field definitions for this report number, keyed by database id, taken from the cached
		// "HSEQEditor" JSON.
		Map<String, HSEQField> map = HSEQEditorUtils.getHSEQFieldMap(sph.getValue("HSEQEditor"), report.getIndexOfReport());
	    
	    for(int i = 0; i < items.size(); i++){
			ReportItem item = items.get(i);
			
			// Text and large-text items send their raw value; spinners send the chosen option's
			// id; items of any other type are not sent.
			if(item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext){
				params.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", item.getValue()));
			}
			else if(item.getFieldType() == ReportItem.FieldTypeEnum.spinner){
				HSEQField field = map.get(item.getDbId());
				
				// spinner index is 1-based
				int id = item.getIndex();
				
				if(field != null){
					ArrayList<HSEQOption> options = field.getOptions();
					if(options != null){
						// Accepts ids from 1 to size; 0 is the blank row and sends nothing.
						if(id > 0 && options.size() + 1 > id){
							HSEQOption option = options.get(id - 1);
							params.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", option.getId()));
						}
					}
				}
			}
		}
			
	    

		// Joins encoded name=value pairs with "&" and puts none before the first, giving
		// uid=...&hr_hash=...&HrReport[uid]=... in list order.
		for (int i = 0; i < params.size(); i++) {
			NameValuePair nvp = params.get(i);
			if(i != 0)
				sb.append("&");
			String name = NetworkService.encode(nvp.getName());
			
			String value = NetworkService.encode(nvp.getValue());
			sb.append(name);
			sb.append("=");
			sb.append(value);
			
		}
		 
		 
		return sb.toString();
	}
}
