package no.melnebex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melnebex.hseq.util.HSEQReportsUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	/** Month names indexed 0-11; callers drop the last character (the ","). */
	public static String[] months = { "January,", "February,", "March,", "April,", "May,", "June,",
			"July,", "August,", "September,", "October,", "November,", "December," };

	/** True for an empty EditText or a Spinner on its placeholder row. */
	public static boolean badReportField(Object field) {
		return HSEQReportsUtils.badReportField(field);
	}

	/** "dd.MM.yyyy" for "no", "da" and "sv"; "dd/MM/yyyy" for "en" and anything else. */
	public static String formatDate(String lang, Date date) {
		String pattern = "dd/MM/yyyy";
		if ("no".equals(lang) || "da".equals(lang) || "sv".equals(lang)) {
			pattern = "dd.MM.yyyy";
		}
		// Locale.US keeps the digits ASCII whatever default locale LanguageUtil has set.
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	public static int getAppVersionInt(Context context) {
		return getPackageInfo(context).versionCode;
	}

	public static String getAppVersionString(Context context) {
		return getPackageInfo(context).versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed, so this is not expected to happen.
			throw new RuntimeException(e);
		}
	}

	/** A duration, e.g. 450 minutes gives "7h 30m", 480 gives "8h 0m". */
	public static String getHoursAndMinutesString(int minutes) {
		// Negative input keeps its sign in both parts: -90 gives "-1h -30m".
		return (minutes / 60) + "h " + (minutes % 60) + "m";
	}

	/** Minutes since midnight as a clock time, e.g. 450 gives "07:30". */
	public static String getHoursAndMinutesStringClock(int minutes) {
		// The hour is not wrapped: 1500 gives "25:00".
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	/** Inverse of getHoursAndMinutesStringClock: "07:30" gives 450. */
	public static int reverseHoursAndMinutesStringClock(String clock) {
		String[] parts = clock.trim().split(":");
		// Needs "H:M". Input without a colon throws ArrayIndexOutOfBoundsException, and non-digits
		// throw NumberFormatException.
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	/** A duration in decimal hours, e.g. 450 minutes gives "7.5", 480 gives "8", 20 gives "0.33". */
	public static String getHoursString(int minutes) {
		// "0.##" rounds to two places and drops trailing zeros. Locale.US keeps "." as the decimal
		// separator.
		return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(minutes / 60.0);
	}

	public static float pxFromDp(Context context, float dp) {
		// Example: 16 dp at density 2 gives 32 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
