/*
 * Reads go to the stored values with fixed defaults, "" for strings and 0 for ints and longs. Puts
 * wait in the one editor made by the constructor until commit() or apply(), so getValue after
 * putValue without either still returns the old value. Each instance has its own editor, so one
 * instance's pending puts are not stored by another's commit().
 */
package no.melnebex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. Writes are collected in an editor and
 * stored by commit() or apply().
 */
public class SharedPreferencesHelper {

	/**
	 * A different name here would read and write a different file, so existing settings would no
	 * longer be found.
	 */
	private static final String PREFS_NAME = "hseq_settings";

	// Profile and e-mail settings: SettingsFragment writes "setting" + n and reads them back here.
	public static final String SETTING1 = "setting1";
	public static final String SETTING2 = "setting2";
	public static final String SETTING3 = "setting3";
	public static final String SETTING4 = "setting4";
	public static final String SETTING5 = "setting5";
	public static final String SETTING6 = "setting6";
	public static final String SETTING7 = "setting7";
	public static final String SETTING8 = "setting8";
	public static final String SETTING9 = "setting9";
	public static final String SETTING10 = "setting10";
	public static final String SETTING11 = "setting11";
	public static final String SETTING13 = "setting13";
	public static final String SETTING_EMAIL = "setting14";
	public static final String PREFERENCE_YOUR_EMAIL = "setting61";

	public static final String SETTING_COUNTRY = "setting_country";
	public static final String SETTING_COUNTRY_INT = "setting_country_int";

	// SettingsScheduleActivity writes "setting_schedule_" + row + day group (0 Mon-Fri, 1 Sat, 2 Sun).
	public static final String SETTING_REGULAR_MONFRI = "setting_schedule_00";
	/**
	 * E.g. "setting_schedule_12" is row 1 (overtime 50) for group 2 (Sunday).
	 */
	public static final String SETTING_REGULAR_SAT = "setting_schedule_01";
	public static final String SETTING_REGULAR_SUN = "setting_schedule_02";
	public static final String SETTING_OVERTIME50_MONFRI = "setting_schedule_10";
	public static final String SETTING_OVERTIME50_SAT = "setting_schedule_11";
	public static final String SETTING_OVERTIME50_SUN = "setting_schedule_12";
	public static final String SETTING_LUNCH_MONFRI = "setting_schedule_20";
	public static final String SETTING_LUNCH_SAT = "setting_schedule_21";
	public static final String SETTING_LUNCH_SUN = "setting_schedule_22";
	public static final String SETTING_SCHEDULE_SET = "setting_schedule_set";
	public static final String SETTING_STARTING_ENDING_SET = "setting_starting_ending_set";

	public static final String TAB_QUICKREPORTS = "tab_quickreports";
	public static final String TAB_IA = "tab_ia";
	public static final String TAB_SJA = "tab_sja";
	public static final String TAB_TIMESHEETS = "tab_timesheets";

	public static final String LANGUAGE = "language";
	public static final String LOGIN = "login";
	public static final String EMAILS_JSON = "emails_json";
	public static final String PREFERENCE_RECEIVER = "preference_receiver";
	public static final String IA_HELPDIALOG_NEVERSHOWAGAIN = "ia_helpdialog_nevershowagain";
	public static final String TIMESHEETS_LAST_RESET_TIMESTAMP = "timesheets_last_reset_timestamp";

	// Prefixes; callers append the quick report form index.
	public static final String PIC_PATH1 = "pic_path1_";
	/**
	 * E.g. PIC_PATH2 + 3 gives the key "pic_path2_3".
	 */
	public static final String PIC_PATH2 = "pic_path2_";
	public static final String PIC_PATH3 = "pic_path3_";

	private final SharedPreferences prefs;
	/**
	 * Shared by all puts and removals of this instance; commit() and apply() store everything
	 * queued since the last store.
	 */
	private final SharedPreferences.Editor editor;

	public SharedPreferencesHelper(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/** Returns "" for a key that was never stored. */
	public String getValue(String key) {
		// Throws ClassCastException if the key holds a value that is not a string.
		return prefs.getString(key, "");
	}

	public void putValue(String key, String value) {
		editor.putString(key, value);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
	}

	public int getInt(String key) {
		// A missing key also gives 0, so it cannot be told from a stored 0.
		return prefs.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
	}

	public long getlong(String key) {
		return prefs.getLong(key, 0);
	}

	public void putLong(String key, long value) {
		editor.putLong(key, value);
	}

	public void commit() {
		// Blocks until the values are written to disk.
		editor.commit();
	}

	public void apply() {
		// Updates the in-memory values at once and writes to disk in the background.
		editor.apply();
	}

	/** True once first name, last name and company are filled in. */
	public boolean alreadySetup() {
		// Each value is trimmed first, so a value of only spaces counts as not filled in.
		return getValue(SETTING1).trim().length() > 0
				&& getValue(SETTING2).trim().length() > 0
				&& getValue(SETTING3).trim().length() > 0;
	}

	/** Drops the three picture markers of quick report form index. */
	public void removeAll(int index) {
		// Removals also wait for commit() or apply(); a key that was never stored is simply still
		// absent afterwards.
		editor.remove(PIC_PATH1 + index);
		editor.remove(PIC_PATH2 + index);
		editor.remove(PIC_PATH3 + index);
	}
}
