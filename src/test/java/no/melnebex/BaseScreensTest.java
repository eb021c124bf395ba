/*
 * Robolectric tests for screens shared across the app: the long-text editor, the signature pad,
 * the permission requests and the login dialog. Each test builds an activity, drives its views
 * with clicks and text, then reads the outcome from the activity's shadow. The shadow gives the
 * result code and intent, the last permission request, or the latest dialog and toast. The
 * signature test also checks the JPEG on disk, pixel by pixel. The login test also checks the
 * stored LOGIN flag.
 */
package no.melnebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import com.melnebex.hseq.TestSupport;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics give decoded bitmaps real pixel contents, which the pixel checks on the saved
 * signature depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseScreensTest {

	@Test
	public void largeTextReturnsTheEditedText() {
		// The screen gets its heading from "title" and its starting text from "value", and the
		// first assertion shows the field is filled from "value".
		Intent intent = new Intent().putExtra("title", "Description").putExtra("value", "old");
		LargeTextActivity activity = Robolectric.buildActivity(LargeTextActivity.class, intent).setup().get();
		EditText editText = activity.findViewById(R.id.editText);
		assertEquals("old", editText.getText().toString());

		editText.setText("a much longer text");
		// OK must finish the screen with RESULT_OK and hand back the edited text under the same
		// "value" key it was given.
		activity.findViewById(R.id.buttonOK).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("a much longer text", shadowOf(activity).getResultIntent().getStringExtra("value"));
	}

	@Test
	public void signatureIsWrittenOnlyWhenSomethingWasDrawn() throws Exception {
		// "signatureName" is the file name the screen writes under the files path, so the test
		// looks for that name there.
		Intent intent = new Intent().putExtra("signatureName", "sja1_7.jpg");
		SignActivity empty = Robolectric.buildActivity(SignActivity.class, intent).setup().get();
		// Confirming an untouched pad gives RESULT_CANCELED and leaves no file behind.
		empty.findViewById(R.id.buttonConfirm).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
		File file = new File(CommonUtil.getFilesPath(empty), "sja1_7.jpg");
		assertFalse(file.exists());

		// The activity is made visible so the pad is laid out and has a size before strokes are
		// drawn on it.
		ActivityController<SignActivity> controller = Robolectric.buildActivity(SignActivity.class, intent).setup().visible();
		SignActivity activity = controller.get();
		FingerView pad = activity.findViewById(R.id.signature);
		TestSupport.drawSignature(pad, 800, 260, 600, 200);
		activity.findViewById(R.id.buttonConfirm).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		assertEquals(800, saved.getWidth());
		// OR-ing 0x0f0f0f sets the low four bits of each colour channel, so a pixel near white
		// still compares equal to white despite JPEG noise; for example, a channel of 0xF3 becomes
		// 0xFF. A channel below 0xF0 would fail the check.
		assertEquals(Color.WHITE, saved.getPixel(790, 5) | 0x0f0f0f);
		// A red value under 100 near the end of the drawn area shows that ink reached the saved
		// image.
		assertTrue(Color.red(saved.getPixel(599, 199)) < 100);

		// the folder cannot take the file (a file stands in its place): not reported as saved
		file.delete();
		// The folder can only be deleted once it is empty, which is why the file is removed first;
		// a plain file of the same name then takes the folder's place.
		file.getParentFile().delete();
		assertTrue(file.getParentFile().createNewFile());
		SignActivity failing = Robolectric.buildActivity(SignActivity.class, intent).setup().visible().get();
		TestSupport.drawSignature(failing.findViewById(R.id.signature), 800, 260, 600, 200);
		failing.findViewById(R.id.buttonConfirm).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failing).getResultCode());
	}

	@Test
	public void storageIsAskedForFirstAndCameraOnceItsAnswerIsIn() {
		LargeTextActivity activity = Robolectric.buildActivity(LargeTextActivity.class,
				new Intent().putExtra("title", "t").putExtra("value", "")).setup().get();
		// On start the screen asks for storage first, and the last request holds
		// WRITE_EXTERNAL_STORAGE.
		ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
		assertTrue(Arrays.asList(storage.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

		// Both answers are denied, yet the next request is still for the camera, so the camera
		// request follows any answer.
		activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void loginDialogAcceptsTheConfiguredUserAndRefusesAWrongPassword() {
		LargeTextActivity activity = Robolectric.buildActivity(LargeTextActivity.class,
				new Intent().putExtra("title", "t").putExtra("value", "")).setup().get();
		// A one-element array lets the lambda change the flag, since a local variable captured by
		// a lambda must be effectively final.
		boolean[] loggedIn = { false };

		activity.checkLogin(() -> loggedIn[0] = true);
		// A wrong password must not run the callback; it shows the bad-credentials toast and
		// leaves LOGIN false.
		login("demo", "wrong");
		assertFalse(loggedIn[0]);
		assertEquals(activity.getString(R.string.login_bad_credentials), ShadowToast.getTextOfLatestToast());
		assertFalse(new SharedPreferencesHelper(activity).getBoolean(SharedPreferencesHelper.LOGIN, false));

		activity.checkLogin(() -> loggedIn[0] = true);
		// An accepted login runs the callback and stores LOGIN as true.
		login("Demo", "DEMO1234");
		assertTrue(loggedIn[0]);
		assertTrue(new SharedPreferencesHelper(activity).getBoolean(SharedPreferencesHelper.LOGIN, false));
	}

	/**
	 * Fills the account and password fields of the most recent dialog and presses its positive
	 * button. It then idles the main looper so posted work, such as the toast or the callback, has
	 * run before the caller asserts.
	 */
	private static void login(String user, String password) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.AccountEditText)).setText(user);
		((EditText) dialog.findViewById(R.id.PasswordEidtText)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
