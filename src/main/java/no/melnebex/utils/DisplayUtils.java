package no.melnebex.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Screen size (read once by init), status bar colour, and photo decoding scaled down to the
 * screen size.
 */
public class DisplayUtils {

	private static final int STATUS_BAR_COLOR = Color.rgb(0x1F, 0x4E, 0x79);

	/**
	 * Carries only the decoding methods; the screen size is static and shared.
	 */
	private static DisplayUtils instance;

	private static int screenWidth;
	private static int screenHeight;

	public static DisplayUtils getInstance() {
		if (instance == null) {
			instance = new DisplayUtils();
		}
		return instance;
	}

	/**
	 * Must run before decoding. Until then the size is 0 and photos decode at full size.
	 */
	public static void init(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	public static void configSystemBarTint(Activity activity) {
		setStatusBarColor(activity);
	}

	/** Same colour for the sliding-menu main screen. */
	public static void configSystemBarTint2(Activity activity) {
		setStatusBarColor(activity);
	}

	private static void setStatusBarColor(Activity activity) {
		Window window = activity.getWindow();
		// Without this flag, setStatusBarColor (API 21 and up) has no effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(STATUS_BAR_COLOR);
	}

	/** Decodes the camera's output file; null if it holds no image. */
	public Bitmap getBitmapFromCameraFile(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so the sample size is chosen before any pixels
		// are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		// For a file with no image, outWidth is -1 and the sample stays 1; this decode then
		// returns null.
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	/** Decodes a picked gallery image; null if it cannot be read. */
	public Bitmap getBitmapFromGalleryUri(Context context, Uri uri) {
		ContentResolver resolver = context.getContentResolver();
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Opened twice because the first decode consumes the stream.
			InputStream in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
			options.inJustDecodeBounds = false;
			in = resolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	/** Largest power of two that still leaves the longer side at least the screen's longer side. */
	private static int sampleSize(int width, int height) {
		int limit = Math.max(screenWidth, screenHeight);
		int longer = Math.max(width, height);
		int sample = 1;
		// Before init the limit is 0; without this guard the loop would never end, since the
		// quotient is always at least 0.
		if (limit > 0) {
			// Example: screen 1080x1920 (limit 1920) and photo 4032x3024. 4032/2 = 2016 ≥ 1920
			// gives sample 2, and 4032/4 = 1008 stops the loop, so the photo decodes at 2016x1512.
			while (longer / (sample * 2) >= limit) {
				sample *= 2;
			}
		}
		return sample;
	}
}
