package com.melnebex.hseq.ia;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class WebActivity extends BaseHSEQActivity {
 
	private String html="";
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview); 
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		}); 
		// getExtras() must not be null, so this activity must always be started with an extras
		// bundle.
		if(getIntent().getExtras().get("html")!=null){
			html = (String) getIntent().getExtras().get("html");
		} 
		
		webView=(WebView) findViewById(R.id.webView);
		try{
		 
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			
			 
			sph.getValue(SharedPreferencesHelper.LANGUAGE);
			// The charset is set in the MIME type because loadData ignores the default text
			// encoding when it decodes its data. With a base URL the HTML is not read as a URL,
			// so a "#" or "%" in it stays.
			webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null); 
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
