package com.melnebex.hseq;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.hjq.language.MultiLanguages;
import com.roscopeco.ormdroid.ORMDroidApplication;

/**
 * Opens both databases of the app (ActiveAndroid for the downloaded content, ORMDroid for the
 * reports written on the device) and applies the chosen language.
 */
public class HSEQApplication extends Application {

	/**
	 * Runs once per process before any activity starts, so both databases and the language are
	 * ready for the first screen.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
		ORMDroidApplication.initialize(this);
		MultiLanguages.init(this);
	}
}
