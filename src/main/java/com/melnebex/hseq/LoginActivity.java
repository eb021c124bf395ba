package com.melnebex.hseq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Shown by the splash when the user has not logged in: asks for user name and password with the
 * login dialog of BaseHSEQActivity, then opens MasterActivity with the id/type extras it got.
 */
public class LoginActivity extends BaseHSEQActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		// The dialog is offered at once on opening; the button lets the user ask for it again.
		login();
	}

	private void login() {
		checkLogin(new LoginListener() {
			@Override
			public void onLoginSucceeded() {
				// The LOGIN flag is committed before MasterActivity starts.
				sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
				sph.commit();

				Intent intent = new Intent(LoginActivity.this, MasterActivity.class);
				// The id/type pair is passed on only when both extras are present, so
				// MasterActivity never gets half of it.
				if (getIntent().hasExtra("id") && getIntent().hasExtra("type")) {
					intent.putExtra("id", getIntent().getStringExtra("id"));
					intent.putExtra("type", getIntent().getStringExtra("type"));
				}
				startActivity(intent);
				finish();
			}
		});
	}
}
