/*
 * Test helpers that build an explicit launch intent for the app's single launcher activity and
 * save a window's rendering as a PNG. launcherIntent resolves MAIN/LAUNCHER through the package
 * manager, limited to the app's own package. The screenshot overloads reduce an activity or a
 * dialog to its window's root view and draw that view into a bitmap file.
 */
package com.melnebex.hseq;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Start helpers for LaunchApp: the launcher intent from the manifest, and window screenshots. */
final class AppLauncher {
	/**
	 * Not instantiable; only the static helpers are used.
	 */
	private AppLauncher() {}

	/** The MAIN/LAUNCHER activity of this package, found through the PackageManager (i.e. from the manifest). */
	static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(query, 0);
		// Zero matches and several matches both fail, and the message reports the count.
		if (found.size() != 1) {
			throw new IllegalStateException("expected one launcher activity, manifest has " + found.size());
		}
		ResolveInfo ri = found.get(0);
		// Keeps the query's action and category and pins the resolved class. NEW_TASK allows the
		// intent to be started from a non-activity context such as the application.
		return new Intent(query).setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	static File screenshot(Activity activity, String name) throws IOException {
		return screenshot(activity.getWindow().getDecorView().getRootView(), name);
	}

	static File screenshot(Dialog dialog, String name) throws IOException {
		return screenshot(dialog.getWindow().getDecorView().getRootView(), name);
	}

	/** Draws the view (a window's root) into target/screenshots/name.png; needs @GraphicsMode(NATIVE). */
	static File screenshot(View root, String name) throws IOException {
		// The view must already be laid out: a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The screenshot.dir system property overrides the default folder.
		File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
		// isDirectory is checked first because mkdirs returns false for a folder that already
		// exists.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		File out = new File(dir, name + ".png");
		// A file with the same name is overwritten, and the stream is closed even when encoding
		// fails.
		try (FileOutputStream os = new FileOutputStream(out)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
				throw new IOException("PNG encoding failed");
			}
		}
		return out;
	}
}
