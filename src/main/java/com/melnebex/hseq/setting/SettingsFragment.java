/*
 * Shows the user's stored preferences on a settings screen and edits them one at a time.
 * onCreateView inflates and binds the views and hides sections according to AppConfiguration
 * flags. onActivityCreated then fills them through showData and attaches click listeners, so it
 * must run after the views are bound. Each click opens a dialog (text, time, country, language,
 * receiver or tab choice) that writes its value to sph, commits it, and usually calls showData
 * again so the fields show the stored state. A background Runnable can refresh the cached receiver
 * e-mail JSON in preferences while the screen is open.
 */
package com.melnebex.hseq.setting;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Photo;
import com.melnebex.hseq.models.Photogallery;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.dns.R;
import no.melnebex.timesheets.SettingsScheduleActivity;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;
import no.melnebex.views.StepTimePickerDialog;

/**
 * Every read and write goes through sph, inherited from BaseHSEQFragment; the text fields serve
 * only as click targets and displays, never as the source of saved values.
 */
public class SettingsFragment extends BaseHSEQFragment {

	private ASImageButton menuButton, saveButton;
	private TextView tvVersion;
	/**
	 * Loaded in onActivityCreated. The country dialog stores both the chosen index and
	 * countries[index], so the stored index only means something while this resource array keeps
	 * its order.
	 */
	private String[] countries;
	private String [] receiverArray;
	private EditText etLanguage, etFirstName, etLastName, etCompany, etEmail, etCountry, etEmployee, etTabVisibility, etDepartment, etReceiver;
	private EditText etYourEmail, etEmailQuickReports, etEmailIA, etEmailSJA, etEmailTimesheets, etTimesheetsStartDay, etTimesheetsEndDay;
	private Button buttonTimesheetsSchedule;
	private LinearLayout layoutDefaultEmails, layoutTimesheets;
	/**
	 * Seeded from the cached preference when the view is created, then overwritten by
	 * LoadEmailsThread off the main thread if the fetch succeeds.
	 */
	private String emailJson;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.settings_fragment, container, false);
		
		// With automail on, the cached JSON is read first so a value exists even if the background
		// fetch fails; with it off, the whole automail block is hidden and nothing is fetched.
		if(AppConfiguration.AUTOMAIL_ENABLED) {
			emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
			new Thread(new LoadEmailsThread()).start();
		} else {
			((LinearLayout) v.findViewById(R.id.ll_automail)).setVisibility(View.GONE);
		}
		
		// These bindings must happen before onActivityCreated, whose listeners and showData
		// dereference every one of these fields.
		menuButton = (ASImageButton) v.findViewById(R.id.buttonMenu);
		saveButton = (ASImageButton) v.findViewById(R.id.saveButton);
		etLanguage = (EditText) v.findViewById(R.id.etLanguage);
		etFirstName = (EditText) v.findViewById(R.id.etFirstName);
		etLastName = (EditText) v.findViewById(R.id.etLastName);
		etCompany = (EditText) v.findViewById(R.id.etCompany);
		etEmail = (EditText) v.findViewById(R.id.etEmail);
		etCountry = (EditText) v.findViewById(R.id.etCountry);
		etEmployee = (EditText) v.findViewById(R.id.etEmployee);
		etDepartment = (EditText) v.findViewById(R.id.etDepartment);
		etTabVisibility = (EditText) v.findViewById(R.id.etTabVisibility);
		etReceiver = (EditText) v.findViewById(R.id.etReceiver);
		etYourEmail = (EditText) v.findViewById(R.id.etYourEmail);
		etEmailQuickReports = (EditText) v.findViewById(R.id.etEmailQuickReports);
		etEmailIA = (EditText) v.findViewById(R.id.etEmailIA);
		etEmailSJA = (EditText) v.findViewById(R.id.etEmailSJA);
		etEmailTimesheets = (EditText) v.findViewById(R.id.etEmailTimesheets);
		etTimesheetsStartDay = (EditText) v.findViewById(R.id.etTimesheetsStartDay);
		etTimesheetsEndDay = (EditText) v.findViewById(R.id.etTimesheetsEndDay);
		buttonTimesheetsSchedule = (Button) v.findViewById(R.id.buttonTimesheetsSchedule);
		layoutDefaultEmails = (LinearLayout) v.findViewById(R.id.defaultEmailsLayout);
		layoutTimesheets =  (LinearLayout) v.findViewById(R.id.layoutTimesheets);
		
		tvVersion = (TextView) v.findViewById(R.id.tvVersion);

		if(!AppConfiguration.HAS_MULTIPLE_LANGS){
			etLanguage.setEnabled(false);}
		
		// Only the rows and separators are hidden; the employee and department listeners are still
		// attached later, but gone views cannot be clicked.
		if(!AppConfiguration.TIMESHEETS_ENABLED){
			v.findViewById(R.id.v_line_department).setVisibility(View.GONE);
			v.findViewById(R.id.v_line_employee).setVisibility(View.GONE);
			v.findViewById(R.id.ll_employee).setVisibility(View.GONE);
			v.findViewById(R.id.ll_department).setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * countries is loaded before any listener exists, so the country dialog always has its array.
	 * The number passed to showSettingDialog or showTimePicker picks the preference key "setting"
	 * + number, so changing a number moves the field to a different stored value.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		countries = getResources().getStringArray(R.array.countries);

		tvVersion.setText("v " + Utils.getAppVersionString(getActivity()));

		showData();

		etLanguage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLanguageDialog();
			}
		});

		etFirstName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// For example, 1 here makes the dialog read and write the key "setting1".
				showSettingDialog(1, getString(R.string.Users_first_name));
			}
		});

		etLastName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingDialog(2, getString(R.string.Users_last_name));
			}
		});

		etCompany.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingDialog(3, getString(R.string.Company));
			}
		});

		etEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingDialog(14, getString(R.string.SettingsEmail));
			}
		});

		etCountry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCountryDialog();
			}
		});

		etEmployee.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingDialog(8, getString(R.string.SettingsEmployeeNo));
			}
		});

		etDepartment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingDialog(9, getString(R.string.SettingsDepartment));
			}
		});


		etReceiver.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showReceiverDialog();
			}
		});

		etYourEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingDialog(61, getString(R.string.your_email));
			}
		});

		etEmailQuickReports.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingDialog(4, getString(R.string.Incident_Report));
			}
		});

		etEmailIA.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingDialog(5, getString(R.string.Inspections_and_Audits));
			}
		});

		etEmailSJA.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingDialog(6, getString(R.string.Safe_Job_Analyse));
			}
		});

		etEmailTimesheets.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingDialog(13, getString(R.string.Default_email));
			}
		});

		// 10 and 11 select the keys "setting10" and "setting11", each holding a time as minutes
		// since midnight.
		etTimesheetsStartDay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTimePicker(10);
			}
		});

		etTimesheetsEndDay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTimePicker(11);
			}
		});

		buttonTimesheetsSchedule.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SettingsScheduleActivity.class));
			}
		});

		etTabVisibility.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTabChoiceDialog();
			}
		});

		// Each dialog already commits its own value, so this button only shows a confirmation
		// toast and saves nothing itself.
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(v.getContext(), getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show();
			}
		});

		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MasterActivity) getActivity()).toggle();
			}
		});
	}

	/**
	 * Rebuilds every displayed value from preferences. Dialog callbacks call it after committing,
	 * so it must tolerate being run many times and sets visibility both ways rather than only
	 * hiding.
	 */
	private void showData() {
		showSelectedLanguage();

		etFirstName.setText(sph.getValue(SharedPreferencesHelper.SETTING1));
		etLastName.setText(sph.getValue(SharedPreferencesHelper.SETTING2));
		String company = sph.getValue(SharedPreferencesHelper.SETTING3);
		etCompany.setText(company);
		etEmail.setText(sph.getValue(SharedPreferencesHelper.SETTING_EMAIL));
		etCountry.setText(sph.getValue(SharedPreferencesHelper.SETTING_COUNTRY));
		etEmployee.setText(sph.getValue(SharedPreferencesHelper.SETTING8));
		etDepartment.setText(sph.getValue(SharedPreferencesHelper.SETTING9));

		etTabVisibility.setText(getVisibleModules());

		HSEQReportsUtils.getReceiverList(sph);
		HSEQReportsUtils.getReceiverFullNameList(sph);
		// Stores a setting id, not a name, so the id is resolved to a full name for display.
		etReceiver.setText(HSEQReportsUtils.getFullNameBySettingId(sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph));

		etYourEmail.setText(sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL));
		etEmailQuickReports.setText(sph.getValue(SharedPreferencesHelper.SETTING4));
		etEmailIA.setText(sph.getValue(SharedPreferencesHelper.SETTING5));
		etEmailSJA.setText(sph.getValue(SharedPreferencesHelper.SETTING6));
		etEmailTimesheets.setText(sph.getValue(SharedPreferencesHelper.SETTING13));
		etTimesheetsStartDay.setText(Utils.getHoursAndMinutesStringClock(sph.getInt(SharedPreferencesHelper.SETTING10)));
		etTimesheetsEndDay.setText(Utils.getHoursAndMinutesStringClock(sph.getInt(SharedPreferencesHelper.SETTING11)));

		// Hide the default e-mail section when all report modules are hidden
		if(!sph.getBoolean(SharedPreferencesHelper.TAB_QUICKREPORTS, true) &&
				!sph.getBoolean(SharedPreferencesHelper.TAB_IA, true) &&
				!sph.getBoolean(SharedPreferencesHelper.TAB_SJA, true)){
			layoutDefaultEmails.setVisibility(View.GONE);
		} else{
			layoutDefaultEmails.setVisibility(View.VISIBLE);
		}
		// Checked after the tab test so that SEND_TO_DB hides the default e-mail block even when
		// some report tab is visible.
		if(AppConfiguration.SEND_TO_DB){
			layoutDefaultEmails.setVisibility(View.GONE);
		}

		// Timesheets show only if all three hold: the feature flag is on, the language code is en,
		// no or nb (any case), and the timesheets tab is not hidden (an unset tab counts as
		// visible).
		boolean showTimesheets = false;
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		if(lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("no") || lang.equalsIgnoreCase("nb") ){
			showTimesheets = true;
		}
		if(AppConfiguration.TIMESHEETS_ENABLED && showTimesheets && sph.getBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, true)){
			layoutTimesheets.setVisibility(View.VISIBLE);
		}else{
			layoutTimesheets.setVisibility(View.GONE);
		}
 	}

	/**
	 * Picking a country that differs from the stored index clears the local Event, Photo,
	 * Photogallery and Infopage tables. It then saves the name and index, refreshes the screen and
	 * registers the device for push after the commit.
	 */
	private void showCountryDialog(){
		CountryDialog cDialog = new CountryDialog(getActivity(), countries);

		cDialog.setListener(new CountryDialog.CountryListener(){
			@Override
			public void onCountrySelected(int country) {
				// For example, with 2 stored, picking 2 again keeps all cached rows, while picking
				// 3 empties all four tables before the new index is saved.
				if (sph.getInt(SharedPreferencesHelper.SETTING_COUNTRY_INT) != country) {
					new Delete().from(Event.class).execute();
					new Delete().from(Photo.class).execute();
					new Delete().from(Photogallery.class).execute();
					new Delete().from(Infopage.class).execute();
				}
				sph.putValue(SharedPreferencesHelper.SETTING_COUNTRY, countries[country]);
				sph.putInt(SharedPreferencesHelper.SETTING_COUNTRY_INT, country);

				sph.commit();
				showData();
				NetworkService.getInstance().registerDeviceForPush(getActivity());
			}
		});
		cDialog.show();

	}

	/**
	 * Position 0 of the languages array is never stored as a language, because the language
	 * spinner ignores it. The codes en, no, da and sv map to positions 1 to 4, and an empty or
	 * null code maps to position 1.
	 */
	private void showSelectedLanguage() {
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		String[] languages = getResources().getStringArray(R.array.languages);
		// Any other value is shown as the entry at index 1 (English).
		String selectedLang = languages[1];

		if(lang == null || lang.equals("") || lang.equals("en")){
			selectedLang = languages[1];
		}else if(lang.equals("no")){
			selectedLang = languages[2];
		}else if(lang.equals("da")){
			selectedLang = languages[3];
		}else if(lang.equals("sv")){
			selectedLang = languages[4];
		}

		etLanguage.setText(selectedLang);
	}

	/**
	 * The stored value is minutes since midnight, split into hour and minute for the picker. For
	 * example, 510 opens at 8:30, and choosing 8:30 writes back 8*60+30 = 510. The final true asks
	 * for 24-hour mode, and an unset value opens at whatever sph.getInt returns for it.
	 */
	private void showTimePicker(final int settingIndex){
		int startTime = sph.getInt("setting" + settingIndex);
		int startHour = (startTime / 60);
		int startMinute = startTime % 60;

		StepTimePickerDialog stp = new StepTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				int totalMinutes = (hourOfDay * 60) + minute;
				sph.putInt("setting" + settingIndex, totalMinutes);
				sph.commit();
				showData();
			}
		}, startHour, startMinute, true);
		stp.show();
	}

	/**
	 * The dismiss listener is set after show() but still fires when the dialog closes. The
	 * VISIBLE_TABS broadcast and the refresh happen only if the dialog reports a change, so
	 * closing without edits triggers neither.
	 */
	private void showTabChoiceDialog(){
		final TabChoiceDialog dialog = new TabChoiceDialog(getActivity());
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if(dialog.isSomethingChanged()){
					getActivity().sendBroadcast(new Intent("VISIBLE_TABS"));
					showData();
				}
			}
		});
	}

	/**
	 * Edits the string stored under "setting" + settingNo. OK stores the text exactly as typed,
	 * including an empty string, while Cancel leaves the preference untouched.
	 */
	private void showSettingDialog(final int settingNo, String settingName) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.view_edittext, null);
		final EditText editText = (EditText) view.findViewById(R.id.EditTextInput);
		editText.setText(sph.getValue("setting" + settingNo));
		// Moves the caret to the end of the prefilled text so typing appends to it.
		if (editText.getText() instanceof Spannable) {
			Selection.setSelection(editText.getText(), editText.getText().length());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(settingName).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				sph.putValue("setting" + settingNo, editText.getText().toString());
				sph.commit();
				showData();
			}
		}).setNegativeButton("Cancel", null);
		builder.setView(view);

		// The dialog is created before the focus listener because the listener needs its window to
		// request the soft keyboard once the input gains focus.
		final AlertDialog alert = builder.create();

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
			}
		});

		alert.show();
	}

	/**
	 * The language is applied and committed the moment a spinner item is chosen, not on OK. OK
	 * restarts MasterActivity with forceSettings set so the screens reload in the new locale, and
	 * the dialog is not cancelable, so only OK closes it.
	 */
	private void showLanguageDialog() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.language, null);
		Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.languages, android.R.layout.simple_spinner_item);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(categoryAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
				// Position 0 is treated as "no choice", which also makes the selection the spinner
				// reports when first shown do nothing.
				if(position == 0){
					return;
				}

				String lang = "en";
				switch (position) {
					case 1: lang = "en"; break;
					case 2: lang = "no"; break;
					case 3: lang = "da"; break;
					case 4: lang = "sv"; break;
					default: lang = "en"; break;
				}
				LanguageUtil.setDefaultLocale(getActivity(), lang);
				sph.putValue(SharedPreferencesHelper.LANGUAGE, lang);
				sph.commit();
			}
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(getResources().getString(R.string.choose_language_title_dialog))
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			
			getActivity().finish();
			Intent intent = new Intent(getActivity(), MasterActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("forceSettings", true);
			getActivity().startActivity(intent);
			}
		});
		
		builder.setView(view);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Builds a comma-separated list of the visible modules, treating an unset tab flag as visible.
	 * For example, with IA hidden and quick reports and SJA visible, the string grows to "QR, SJA,
	 * " and the trim below leaves "QR, SJA". With everything hidden it returns an empty string.
	 */
	private String getVisibleModules(){
		String visibleTabs = "";

		visibleTabs += sph.getBoolean(SharedPreferencesHelper.TAB_QUICKREPORTS, true) ?
				getString(R.string.settings_tab_choice_quickreports) + ", " : "";
		visibleTabs += sph.getBoolean(SharedPreferencesHelper.TAB_IA, true) ?
					getString(R.string.Inspections_and_Audits) + ", " : "";
		visibleTabs += sph.getBoolean(SharedPreferencesHelper.TAB_SJA, true) ?
					getString(R.string.Safe_Job_Analyse) + ", " : "";

		// Timesheets only for NO and EN + is enabled
		boolean isTimesheetsLanguage = false;
		// Uses the same en/no/nb test as showData, so this summary and the timesheets section
		// agree on when timesheets apply.
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("no") || lang.equalsIgnoreCase("nb")) {
			isTimesheetsLanguage = true;
		}
		if(AppConfiguration.TIMESHEETS_ENABLED && isTimesheetsLanguage){
			visibleTabs += sph.getBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, true) ?
					getString(R.string.settings_timesheets_for_hseq_lowercase) + ", " : "";
		}

		// Remove last ", "
		if(visibleTabs.endsWith(", ")){
			visibleTabs = visibleTabs.substring(0, visibleTabs.length()-2);
		}

		return visibleTabs;
	}

	/**
	 * Reuses the language layout only for its spinner. On OK, the Mails entry at the same position
	 * as the chosen name supplies the stored setting id, so the two lists from HSEQReportsUtils
	 * must be in matching order.
	 */
	private void showReceiverDialog() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.language, null);
		final Spinner spinnerReceiver = (Spinner) view.findViewById(R.id.spinner);

		final List<Mails> listMail = HSEQReportsUtils.getReceiverList(sph);
		final List<String> listReceiverFullName = HSEQReportsUtils.getReceiverFullNameList(sph);
		String[] arrayReceiverFullName;

		// With no names the spinner gets no adapter and stays empty.
		if(listReceiverFullName.size() > 0) {
			arrayReceiverFullName = new String[listReceiverFullName.size()];
			arrayReceiverFullName = listReceiverFullName.toArray(arrayReceiverFullName);
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, arrayReceiverFullName);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerReceiver.setAdapter(adapter);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getResources().getString(R.string.receiver_of_email))
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						int selected = spinnerReceiver.getSelectedItemPosition();

						// With an empty spinner the selected position is -1, and 0 > -1 is false,
						// so nothing is stored. Otherwise the id is saved and the field is updated
						// directly instead of through showData.
						if(listReceiverFullName.size() > selected) {
							sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER, listMail.get(selected).getSetting_id());
							sph.commit();

							etReceiver.setText(listReceiverFullName.get(selected));
						}
					}
				});
		builder.setView(view);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Runs on its own thread because it performs a network request. It posts an empty body for the
	 * configured UID and caches the returned JSON in preferences. Any exception is swallowed,
	 * which leaves the previously cached JSON in place.
	 */
	private class LoadEmailsThread implements Runnable {
		@Override
		public void run() {
			try{

				emailJson = new HttpsURLConnectionHelper().getPostData("https://mailservice.example/sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.UID, "");
				sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
				sph.commit();

			}catch(Exception e){

			}
		}
	}
}
