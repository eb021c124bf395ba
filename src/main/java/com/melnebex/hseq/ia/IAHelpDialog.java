/*
 * A help dialog with two buttons: OK simply dismisses it, while the other stores a true preference
 * flag and then dismisses. showIfNeeded shows the dialog only while that flag is unset or false,
 * so once the flag is stored, later calls do nothing.
 */
package com.melnebex.hseq.ia;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import no.melnebex.hseq.dns.R;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * The dialog shows IA help after it was started first time
 */
public class IAHelpDialog extends Dialog 
{
	private Context context;

	public IAHelpDialog(Context context) 
	{
		super(context);
		
		this.context = context;
	}
	
	/**
	 * Shows dialog if user does not have "do not show again" tick
	 * @param context
	 */
	public static void showIfNeeded(Context context)
	{
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		
		if (!sph.getBoolean(SharedPreferencesHelper.IA_HELPDIALOG_NEVERSHOWAGAIN, false))
		{
			new IAHelpDialog(context).show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ia_help_dialog);
		
		Button buttonOk = (Button)findViewById(R.id.buttonOk);
		Button buttonNeverAgain = (Button)findViewById(R.id.buttonNeverAgain);
		
		buttonOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		
		buttonNeverAgain.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
				sph.putBoolean(SharedPreferencesHelper.IA_HELPDIALOG_NEVERSHOWAGAIN, true);
				// apply() writes the flag in the background; it is already visible to later
				// showIfNeeded calls in this process.
				sph.apply();
				dismiss();
			}
		});
	}
}
