/*
 * Fragment counterpart of the base activity. It creates its preferences helper when its view is
 * created, applies the stored language, and offers the same settings prompt and login gate. Unlike
 * the activity, setLanguage skips its work while sph is null and does not write the default
 * language back. Credentials are checked by checkUsernamePassword: under one specific package name
 * against paired resource arrays, otherwise against the configured values, case-sensitively in
 * both cases.
 */
package no.melnebex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class BaseHSEQFragment extends Fragment {

    /**
     * Assigned in onCreateView and null until then; setLanguage tolerates that, but checkLogin
     * does not.
     */
    protected SharedPreferencesHelper sph;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before setLanguage so the locale can be applied. The view returned is whatever
        // the superclass gives.
        sph = new SharedPreferencesHelper(getActivity());
        setLanguage();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This can run before onCreateView, hence the null check in setLanguage.
        setLanguage();
    }

    public void setLanguage() {
        if(sph != null) {
            String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            if (lang == null || lang.length() < 1) {
                lang = AppConfiguration.DEFAULT_LANG;
            }
            // The stored value is only read; an empty value is replaced by the default for this
            // call and is not saved.
            LanguageUtil.setDefaultLocale(getActivity(), lang);
        }
    }

    /**
     * Same prompt as the activity's. It requires the fragment to be attached, since getActivity()
     * supplies both the context and the broadcast sender.
     */
    protected void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
                                getActivity().sendBroadcast(new Intent("OPEN_SETTINGS"));
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Calls the listener at once when login is disabled or already recorded; otherwise it is
     * called only after checkUsernamePassword accepts the input.
     */
    protected void checkLogin(LoginListener listener) {
        boolean isLogin = sph.getBoolean(SharedPreferencesHelper.LOGIN, false);
        if (AppConfiguration.LOGIN_ENABLED && !isLogin) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.login_dialog, null);
            EditText userEt = view.findViewById(R.id.AccountEditText);
            EditText passwordEt = view.findViewById(R.id.PasswordEidtText);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            AlertDialog loginDialog = builder.setTitle(getString(R.string.login_title) )
                    .setView(view)
                    .setPositiveButton(getString(R.string.login_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String username = userEt.getText().toString();
                            String password = passwordEt.getText().toString();
                            if (checkUsernamePassword(username, password)) {
                                // Login succeeded
                                sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
                                sph.commit();
                                listener.onLoginSucceeded();
                            } else {
                                // Login failed, toast error message
                                Toast.makeText(getActivity(), getString(R.string.login_bad_credentials), Toast.LENGTH_LONG).show();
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
     * The two arrays are paired by index and read up to the number of usernames, so the password
     * array must be at least as long. Example: usernames [a, b] with passwords [x, y] accept (b,
     * y) but reject (b, x).
     */
    private boolean checkUsernamePassword(String username, String password){
        // This package checks against credential lists from resources
        if(CommonUtil.getPackname(getActivity()).equals("no.melnebex.hseq.optimera")){
            String[] usernames = getActivity().getResources().getStringArray(R.array.username);
            String[] passwords = getActivity().getResources().getStringArray(R.array.password);
            int length = usernames.length;

            for(int i = 0; i < length; i++){
                if(usernames[i].equals(username) && passwords[i].equals(password)) {
                    return true;
                }
            }

            return false;
        }else {
            // Exact comparison, unlike the activity's, which lowercases the input first.
            return username.equals(AppConfiguration.LOGIN_USERNAME) && password.equals(AppConfiguration.LOGIN_PASSWORD);
        }
    }

    /**
     * A separate type from the activity's protected interface, so a class serving both must
     * implement each one.
     */
    public interface LoginListener {
        void onLoginSucceeded();
    }

}
