/*
 * Shows the opening screen, applies the saved language (or stores the default one), creates the
 * hidden ".hseq" folder and starts parsing the sidebar in the background. When parsing finishes,
 * the parser callback stores the sidebar in DataManager and sets parsingCompleted. A timer checks
 * that flag, and so does a tap on the screen. Either path calls openMasterActivity, which closes
 * the splash and starts MasterActivity or LoginActivity, depending on the stored login flag. Any
 * "id"/"type" extras are passed along to that screen. The flag is shared by the parser callback,
 * the timer thread and the UI thread.
 */
package com.melnebex.hseq;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.activeandroid.query.Select;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Infotext;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.sidebar.SidebarParser;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * This activity is triggered on startup. If the user has already logged in,
 * then the user will be redirected to the MasterActivity, otherwise
 * the user will be redirected to the LoginActivity.
 */
public class SplashActivity extends BaseHSEQActivity {
	/**
	 * Read again in openMasterActivity to get the LOGIN flag.
	 */
	private SharedPreferencesHelper sph;
	/**
	 * Cancelled when a tick finds parsing done, on the first touch-down and in onDestroy, so no
	 * tick runs after the screen has moved on.
	 */
	private Timer timer;
	/**
	 * Stays false until the parser reports success, and openMasterActivity does nothing while it
	 * is false.
	 */
	private boolean parsingCompleted;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppConfiguration.getInstance().init(this);
		
		SharedPreferencesHelper sph = new SharedPreferencesHelper(this);
		
		// Åpenbart null en eller annen gang...
		String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		
		// A missing or empty language is replaced by the default and committed, so the next start
		// takes the else branch with a stored value.
		if (language == null || language.length() < 1) {
			LanguageUtil.setDefaultLocale(this, AppConfiguration.DEFAULT_LANG);
			sph.putValue(SharedPreferencesHelper.LANGUAGE, AppConfiguration.DEFAULT_LANG);
			sph.commit();
		}
		else {			
			LanguageUtil.setDefaultLocale(this, language);
		}
		
		//Set up directories	
		File hseqDir = new File(CommonUtil.getFilesPath(this) + "/.hseq");
		// mkdirs returns false when the folder already exists, and the result is not checked, so
		// repeated starts carry on normally.
		hseqDir.mkdirs();
		
		sph = new SharedPreferencesHelper(this);

		setContentView(R.layout.opening);
		
		//Let DisplayUtils read density etc...
		DisplayUtils.init(this);

		//Start parsing i bakgrunna
		new SidebarParser(this, new SidebarParser.SidebarParserListener() {
			
			// Does nothing, so parsingCompleted stays false and neither the timer nor a tap leaves
			// this screen.
			@Override
			public void parsingFailed() {
				
			}
			
			@Override
			public void parsingCompleted(List<SidebarModule> modules) {
				// The sidebar is stored before the flag is set, so any caller that sees the flag
				// finds the sidebar already in DataManager.
				DataManager.getInstance().setSidebar(new Sidebar(SplashActivity.this, modules));
				parsingCompleted = true;
			}
		}).execute();
		

		// Runs on the timer thread, not the UI thread. If parsing has not finished, the timer
		// keeps running and a later tick retries.
		TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (parsingCompleted) {
                    // Cancelled before opening the next screen so that no further tick repeats the
                    // hand-off.
                    timer.cancel();
                    openMasterActivity();
                }
            }
        };
		
		timer = new Timer();
		// First run after 3000 ms, then every 10000 ms until parsing has finished.
		timer.schedule(timerTask, 3000, 10000);
		
		initSPHValues();
		
	}
	
	/**
	 * Adds an English and a Norwegian Infotext row with CUSTOMER_NAME inserted in place of the
	 * placeholder. It does this only when the table holds no rows, so calling it again adds no
	 * duplicates.
	 */
	private void initInfoTextValues() {
		
		List<Infotext> list = new Select().from(Infotext.class).execute();
		
		//Only add if not already added
		if (list == null || list.size() == 0) {
		
			Infotext english = new Infotext();
			english.language = "en";
			english.content = "This is **COMPANY_NAME** app for use when reporting safety events and quality related matters. The application contains the systematically to notify about deviations, observations, near misses, accidents and improvement, as well as a module for the documentation of job safety analysis, risk analysis, safety inspections and various audits.<br><br>Our app is designed to be easy to use and without all not necessary features and buttons. However, the app fulfills all our HSEQ-reporting requirements and we consider the possibilities for improvement when introducing it in our company to be HUGE!<br><br>We believe in the KIS-principle. Keep It Simple. Too many organizations make their HSEQ-system way too complicated, resulting in lack of reporting and just a lot of bureaucratic mess. Our app, which is a customization of the original \"HSEQ Free\" from Brightwater Software shall create HSEQ enthusiasm!<br><br>You will need your username and password to use the app for reporting.";
			english.content = english.content.replace("**COMPANY_NAME**", AppConfiguration.CUSTOMER_NAME);
			english.save();
			
			Infotext norwegian = new Infotext();
			norwegian.language = "no";
			norwegian.content = "Dette er **COMPANY_NAME** sin app til bruk ved innrapportering av HMS-hendelser og kvalitetsrelaterte saker. Appen inneholder systematikk for å sende melding om avvik, observasjoner, nestenulykker, ulykker og forbedringsforslag, samt en egen modul for dokumentasjon av gjennomførte sikker-jobb analyser / risikoanalyser og en annen for vernerunder/inspeksjoner og revisjoner.<br><br>Appen er strippet for alle unødvendige funksjoner og knapper for å gjøre den mest mulig brukervennlig. Likevel er det et komplett rapporteringsverktøy som oppfyller alle våre krav og behov, og vi anser forbedringsmulighetene ved å bruke appen i bedriften vår for store.<br><br>Vi i **COMPANY_NAME** tror på KIS-prinsippet. Keep It Simple. Alt for mange organisasjoner lager HMSK-systemene sine for kompliserte, noe som resulterer i underrapportering og en mengde byråkratisk rot.<br>Vår app, som er en skreddersøm av den originale «HSEQ Free» fra Brightwater Software (www.brightwater.example), skal skape HMSK-entusiasme!<br><br>Du vil trenge brukernavn og passord for å kunne bruke appen til rapportering.";
			norwegian.content = norwegian.content.replace("**COMPANY_NAME**", AppConfiguration.CUSTOMER_NAME);
			norwegian.save();
			
		}
		
	}
	
	/**
	 * Only ACTION_DOWN skips the wait. Returning true consumes every touch event, so no other
	 * handler sees it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		int action = event.getAction();
		
		switch(action) {
		
			case MotionEvent.ACTION_DOWN:
				timer.cancel();
				openMasterActivity();
				break;
		}
		
		return true;
	}

	
    @Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer thread so that no tick calls openMasterActivity on a destroyed activity.
		timer.cancel();
	}
    

    
    private void openMasterActivity() {
    	
    	// Guards both callers: nothing happens, and the activity stays open, until the sidebar has
    	// been parsed; once the next screen was started, a later call does nothing.
    	if(parsingCompleted && !isFinishing()) {
    	
			// Extras are read only when present, and are forwarded only when both "id" and "type"
			// exist.
			String itemId = null;
			String itemType = null;
			if (getIntent().hasExtra("id")) itemId = getIntent().getStringExtra("id");
			if (getIntent().hasExtra("type")) itemType = getIntent().getStringExtra("type");
	
			// Calling finish() also makes isFinishing() true, which the guard above depends on.
			finish();
			Intent intent = new Intent();
			
			if (itemId != null && itemType != null) {
				intent.putExtra("id", itemId);
				intent.putExtra("type", itemType);
			}
						
			sph = new SharedPreferencesHelper(this);
			// If the LOGIN flag was never stored, it reads as false and the user goes to
			// LoginActivity.
			boolean login = sph.getBoolean(SharedPreferencesHelper.LOGIN, false);
			
			if (login) {
				intent.setClass(this, MasterActivity.class);
			}
			else {
				intent.setClass(this, LoginActivity.class);
			}
			
			startActivity(intent);
			
    	}
		
    }
    
}
