/*
 * Base activity for the app's screens. Before creation it wraps the context with the
 * MultiLanguages locale. On creation it initialises the app configuration, creates the preferences
 * helper, applies the stored language and tints the system bars. Outside the login, splash and
 * privacy screens it chains runtime permission prompts, storage first and camera second, using
 * request codes so the result callback can start the next prompt. The helper sph holds the
 * language, the login flag and default work-schedule values, so onCreate must have run before
 * setLanguage, checkLogin or initSPHValues is called.
 */
package no.melnebex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.hjq.language.MultiLanguages;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class BaseHSEQActivity extends FragmentActivity {

    /**
     * Assigned in onCreate and null before then, so it cannot be used from attachBaseContext or
     * any earlier callback.
     */
    protected SharedPreferencesHelper sph;

    /**
     * Callback that checkLogin calls once the user counts as logged in, either at once or after
     * valid dialog input.
     */
    protected interface LoginListener {
        void onLoginSucceeded();
    }

    /**
     * Used by the storage prompt, and also by the network and location checks, so their results
     * also lead onRequestPermissionsResult to start the camera check.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CAMERA = 2;

    /**
     * Both entries go into one prompt, although only the write permission is checked before
     * asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA
    };

    /**
     * This runs before onCreate, so sph is still null here and the locale comes from the
     * MultiLanguages wrapper alone.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // 绑定语种
        super.attachBaseContext(MultiLanguages.attach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised with this activity on every creation, before sph exists and before any other
        // setup step.
        AppConfiguration.getInstance().init(this);

        sph = new SharedPreferencesHelper(this);

        setLanguage();

        //设置状态栏的颜色
        DisplayUtils.configSystemBarTint(this);
        // The screens are matched by fully qualified class name, so renaming or moving one of them
        // brings the prompts back to it.
        String name = this.getClass().getName();
        // Login, splash and privacy screens don't ask for permissions
        if (!name.equals("com.melnebex.hseq.LoginActivity") && !name.equals("com.melnebex.hseq.SplashActivity") && !name.equals("no.melnebex.privacy.PrivacyActivity")) {
            // Storage is requested before camera. Only one request can be pending at a time, so
            // camera is asked for here only when storage needs no prompt, else once its result
            // comes back under code 1 (onRequestPermissionsResult); camera's comes under code 2.
            verifyStoragePermissions(this);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                verifyCameraPermissions(this);
        }
    }

    /**
     * Only code 1 leads on to the camera check; code 2 and any other code stop here. The grant
     * results are not inspected, so the camera prompt follows even when storage was refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_EXTERNAL_STORAGE)
            verifyCameraPermissions(this);
    }

    /**
     * Asks for both network permissions when network-state access is missing; Wi-Fi state is never
     * checked on its own. Any exception is only printed.
     */
    public static void verifyNetWorkPermissions(Activity activity) {
        try {
            String[] permissions = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE};
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        permissions,
                        REQUEST_EXTERNAL_STORAGE
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks if the app has permission to write to device storage
     *
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    public static void verifyStoragePermissions(Activity activity) {
        try {
            // Check if we have write permission
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When write access is already granted, no prompt is shown and no result callback
            // arrives, which is why onCreate checks the same permission again before asking for
            // the camera.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when camera access is already granted; its prompt result arrives under code 2
     * and ends the chain.
     */
    public static void verifyCameraPermissions(Activity activity) {
        try {
            // Check if we have camera permission
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_CAMERA,
                        REQUEST_CAMERA
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks only the coarse permission but asks for fine and coarse together, under request code
     * 1.
     */
    public static void verifyLocationPermissions(Activity activity) {
        try {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        permissions,
                        REQUEST_EXTERNAL_STORAGE
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if it is called before onCreate.
     */
    public SharedPreferencesHelper getSph() {
        return sph;
    }

    /// hide soft keyboard
    public void hideKeyboard() {
        // Changes the window's soft input mode instead of dismissing the keyboard through the
        // input method manager, so the setting stays on the window from this point on.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored locale, because the new configuration can carry a different one.
        setLanguage();
    }

    /**
     * Reads the saved language code. When it is missing or empty, writes DEFAULT_LANG back so
     * later reads find it, then sets the locale. For example, on a first launch with nothing
     * stored, the default is saved and applied.
     */
    public void setLanguage() {
        String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
        if (lang == null || lang.length() < 1) {
            lang = AppConfiguration.DEFAULT_LANG;
            sph.putValue(SharedPreferencesHelper.LANGUAGE, lang);
            sph.commit();
        }
        LanguageUtil.setDefaultLocale(this, lang);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Non-cancelable prompt. OK only closes it; the other button sends an implicit OPEN_SETTINGS
     * broadcast and opens nothing itself.
     */
    protected void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.PleaseSettingFirst)
                .setCancelable(false)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setNegativeButton(R.string.OpenSettings,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 发送一个用来打开设置菜单的广播
                                sendBroadcast(new Intent("OPEN_SETTINGS"));
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Calls the listener at once when login is disabled or the stored flag is already true.
     * Otherwise it shows a dialog and calls the listener only after a matching entry. Cancel and
     * wrong input never call it, and either button closes the dialog.
     */
    protected void checkLogin(LoginListener listener) {
        boolean isLogin = sph.getBoolean(SharedPreferencesHelper.LOGIN, false);
        if (AppConfiguration.LOGIN_ENABLED && !isLogin) {
            View view = LayoutInflater.from(this).inflate(R.layout.login_dialog, null);
            EditText userEt = view.findViewById(R.id.AccountEditText);
            EditText passwordEt = view.findViewById(R.id.PasswordEidtText);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog loginDialog = builder.setTitle(getString(R.string.login_title) )
                    .setView(view)
                    .setPositiveButton(getString(R.string.login_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String username = userEt.getText().toString();
                            String password = passwordEt.getText().toString();
                            // Only the typed input is lowercased, so a configured value containing
                            // capitals can never match.
                            if (username.toLowerCase().equals(AppConfiguration.LOGIN_USERNAME)
                                    && password.toLowerCase().equals(AppConfiguration.LOGIN_PASSWORD)) {
                                // Login succeeded
                                sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
                                // Saving the flag makes later checkLogin calls skip the dialog.
                                sph.commit();
                                listener.onLoginSucceeded();
                            } else {
                                // Login failed, toast error message
                                Toast.makeText(BaseHSEQActivity.this, getString(R.string.login_bad_credentials), Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.login_cancel), null)
                    .create();
            loginDialog.show();

        } else {
            listener.onLoginSucceeded();
        }
    }

    /**
     * Check whether the system has some settings information. If there haven't this kind of information,
     * there will be a default settings information.
     */
    protected void initSPHValues() {
        // Each block runs only while its flag is unset and sets the flag after writing, so later
        // user changes are not overwritten. Times are minutes since midnight: 480 / 60 = 8 and 960
        // / 60 = 16.
        if (!sph.getBoolean(SharedPreferencesHelper.SETTING_STARTING_ENDING_SET, false)) {
            sph.putInt(SharedPreferencesHelper.SETTING10, 480); // 8:00
            sph.putInt(SharedPreferencesHelper.SETTING11, 60 * 16); // 16:00
            sph.putBoolean(SharedPreferencesHelper.SETTING_STARTING_ENDING_SET, true);
            sph.commit();
        }
        // Durations are in minutes: 450 = 7.5 hours, 30 * 8 = 240 = 4 hours, and 0 means none.
        if (!sph.getBoolean(SharedPreferencesHelper.SETTING_SCHEDULE_SET, false)) {
            //std tid
            sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_MONFRI, 450); // mandag - fredag std 7.5 timer
            sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_SAT, 30 * 8); // loerdag std 4 timer
            sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_SUN, 0); // soendag std

            // Defaults to 240 minutes, the same as the Saturday value below.
            sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_MONFRI, 30 * 8);

            sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_SAT, 30 * 8); // loerdag std
            sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_SUN, 0); // soendag std
            sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_MONFRI, 30); // mandag - fredag std
            sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_SAT, 30); // loerdag std
            sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_SUN, 30); // soendag std
            sph.putBoolean(SharedPreferencesHelper.SETTING_SCHEDULE_SET, true);
            sph.commit();
        }
    }

    /**
     *
     * @param editText target field for editing large text.
     * @param title Title for edit field
     * @param req_code request code for edit field
     */
    protected void setupLargeTextField(EditText editText, String title, int req_code) {
        // Touching the field moves the cursor to the end. The parent is kept from intercepting
        // touches until the finger lifts, so a scrolling container does not take the gesture.
        editText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View displayText, MotionEvent event) {
                Selection.setSelection(editText.getText(), editText.getText().length());
                displayText.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    displayText.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false lets the field's normal handling, including the click listener
                // below, still run.
                return false;
            }
        });

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current text goes out as "value" and the title as "title"; the result comes
                // back to this activity's onActivityResult under req_code.
                Intent intent = new Intent(BaseHSEQActivity.this, LargeTextActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("value", editText.getText().toString());
                BaseHSEQActivity.this.startActivityForResult(intent, req_code);
            }
        });
    }
}
