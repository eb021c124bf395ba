package no.melnebex.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melnebex.hseq.util.HSEQReportsUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File locations, stream reading, connectivity and dialog helpers.
 */
public class CommonUtil {

	/** The app's files folder, ending with a separator. */
	public static String getDefaultCaremaPath(Context context) {
		// Internal storage, which other apps reach only through a FileProvider URI.
		return context.getFilesDir().getPath() + File.separator;
	}

	/**
	 * Folder for reports, photos, signatures and PDFs: getDefaultCaremaPath + ".hseq/", created
	 * when missing. Ends with a separator, callers append bare file names.
	 */
	public static String getFilesPath(Context context) {
		String path = getDefaultCaremaPath(context) + ".hseq" + File.separator;
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	/** Where QuickReportActivity stores its photos. */
	public static String getBaseImagesPath(Context context) {
		return getFilesPath(context);
	}

	/** Replaces the characters a file name cannot hold with "_". */
	public static String filenameFilter(String str) {
		// Example: "a/b:c?.jpg" gives "a_b_c_.jpg". Spaces and dots are kept.
		return str.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] inputStream2Byte(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Closes the caller's stream even when a read fails, so callers must not reuse it.
			in.close();
		}
		return out.toByteArray();
	}

	public static boolean isConnecting(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives false. Being connected does not mean the server can be reached.
		return info != null && info.isConnected();
	}

	/** A progress dialog with the message; not shown yet. */
	public static AlertDialog loadProgressDialog(Context context, String message) {
		// Returned as an AlertDialog, which ProgressDialog extends. The caller shows and dismisses
		// it.
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		return dialog;
	}

	public static void showToast(Context context, String text) {
		HSEQReportsUtils.showToast(context, text);
	}

	public static String getPackname(Context context) {
		return context.getPackageName();
	}
}
