package no.melnebex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUtils {

	/** Folder of the camera's temporary file (under the app's files folder). */
	public static String getFileDir(Context context) {
		// Not created here, and unlike getFilesPath it has no trailing separator.
		return CommonUtil.getFilesPath(context) + "camera";
	}

	/** content:// URI of the app's FileProvider, for mail attachments and the camera. */
	public static Uri getUriForFile(Context context, File file) {
		// The authority must match the provider declared in the manifest, and the file must lie
		// under a path it exposes, or getUriForFile throws IllegalArgumentException.
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	/** Asks the camera app to write a photo into out. */
	public static void startActionCapture(Activity activity, File out, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(activity, out));
		// The camera app writes through this URI, so it needs the write grant as well as read.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, requestCode);
	}
}
