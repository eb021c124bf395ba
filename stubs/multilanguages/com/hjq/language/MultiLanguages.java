// Small working replacement for MultiLanguages' MultiLanguages, written from this app's calls; not the original.
package com.hjq.language;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the app's chosen language, the JVM default Locale (which the app sets), to the
 * application and to each activity's base context.
 */
public class MultiLanguages {

	public static void init(Application application) {
		Resources res = application.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(Locale.getDefault());
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	public static Context attach(Context base) {
		Configuration config = new Configuration(base.getResources().getConfiguration());
		config.setLocale(Locale.getDefault());
		return base.createConfigurationContext(config);
	}
}
