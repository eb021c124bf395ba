package no.melnebex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageUtil {

	/**
	 * Switches the context's resources and the JVM default to the app language code ("en", "no",
	 * "da", "sv"); "no" stays Locale "no". An empty or null code changes nothing.
	 */
	public static void setDefaultLocale(Context context, String lang) {
		if (lang == null || lang.length() == 0) {
			return;
		}
		// Language only, no country. The code is used as given.
		Locale locale = new Locale(lang);
		// Also changes the JVM default, so default-locale formatting follows the app language.
		Locale.setDefault(locale);
		Resources res = context.getResources();
		// Copies the current configuration so that only the locale changes.
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
