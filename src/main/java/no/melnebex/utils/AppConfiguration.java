package no.melnebex.utils;

import android.content.Context;

import no.melnebex.hseq.dns.R;

/**
 * Per-build settings of the app: customer id, server address, feature flags and texts put into
 * mails and PDFs. init fills what comes from the app's resources.
 */
public class AppConfiguration {

	/**
	 * Holds no state; every setting is a static field shared by the whole app.
	 */
	private static AppConfiguration instance;

	/**
	 * These are non-final statics that init can overwrite, so read APP_NAME only after init has
	 * run.
	 */
	public static String UID = "demo";
	// Ends with "/": callers append "backend.php?r=...".
	public static String BASE_DOMAIN = "https://www.sample-host.example/";
	public static String APP_NAME = "HSEQ";
	public static String CUSTOMER_NAME = "Demo Company";
	public static String DEFAULT_LANG = "en";
	public static String GOOGLE_PUSH_KEY = "123456789012";

	// Lower case: BaseHSEQActivity lower-cases the typed values before comparing.
	public static String LOGIN_USERNAME = "demo";
	public static String LOGIN_PASSWORD = "demo1234";

	// Quick report form n is sent with type id QUICK_REPORT_TYPE_ID + n - 1.
	public static int QUICK_REPORT_TYPE_ID = 1;
	// Form column that gets the reporter's name.
	public static String REPORTBY_ID = "t10";

	/**
	 * Feature switches; each turns its feature on when true.
	 */
	public static boolean LOGIN_ENABLED = true;
	public static boolean SEND_TO_DB = true;
	public static boolean SYNC = true;
	public static boolean EMAIL_ENABLED = true;
	public static boolean AUTOMAIL_ENABLED = true;
	public static boolean PUSH_ENABLED = true;
	public static boolean TIMESHEETS_ENABLED = true;
	public static boolean HAS_MULTIPLE_LANGS = true;
	public static boolean CREATE_QUICKRPORT_FROMSJAIA = true;
	public static boolean ENCLOSED_XML_TO_MAIL = true;
	public static boolean APP_RATE_ENABLED = true;
	public static boolean CUSTOM_MAIL_PDF = true;

	/**
	 * Created on first call without locking.
	 */
	public static AppConfiguration getInstance() {
		if (instance == null) {
			instance = new AppConfiguration();
		}
		return instance;
	}

	public void init(Context context) {
		// Until this runs, APP_NAME keeps the default "HSEQ".
		APP_NAME = context.getString(R.string.app_name);
	}
}
