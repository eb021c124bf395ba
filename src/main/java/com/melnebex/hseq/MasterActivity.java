/*
 * Hosts the app's main screen: a sliding sidebar menu sits behind a main container that shows
 * either the settings fragment or the quick-reports fragment, and currentFragment tracks what is
 * in that container so switchToFragment can skip needless swaps. Two receivers registered in
 * onCreate and unregistered in onDestroy let the rest of the app toggle the sidebar or open
 * settings by broadcast. An intent carrying "id" and "type" extras leads to a dialog that opens a
 * news detail screen or an infopage fragment, downloading fresh data and retrying once if the item
 * is not yet stored locally. When enabled, push registration runs on a background task and caches
 * the id per app version, and a location helper can reverse-geocode the device position into the
 * saved country setting.
 */
package com.melnebex.hseq;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.melnebex.hseq.infopages.InfopagesFragment;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.news.NewsDetailsActivity;
import com.melnebex.hseq.quickreports.QuickReportsFragment;
import com.melnebex.hseq.setting.SettingsFragment;
import com.melnebex.hseq.sidebar.SidebarFragment;
import com.melnebex.hseq.util.AppRater;
import com.melnebex.hseq.util.ReverseGeocoding;

import java.io.IOException;
import java.util.List;

import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

public class MasterActivity extends SlidingFragmentActivity {

	/**
	 * Fragment last placed in mainContainer; switchToFragment compares its class simple name with
	 * the requested fragment to decide whether a replace is needed.
	 */
	private Fragment currentFragment;

	private String hseqEditorJson;

	// //////////////// Push Notification
	static final String PUSH_TAG = "PUSH";

	/**
	 * Set in registerPushNotification, or lazily inside the background task if still null.
	 */
	private GoogleCloudMessaging gcm;
	/**
	 * First loaded from the cached preferences, then overwritten by the id returned from the
	 * background registration.
	 */
	private String regid;

	// /////////// Receivers
	private ToggleSidebarReceiver toggleSidebarReceiver;
	/**
	 * Both receivers are created and registered in onCreate and unregistered in onDestroy, so they
	 * live exactly as long as the activity.
	 */
	private OpenSettingsReceiver openSettingsReceiver;

	// Helper
	private SharedPreferencesHelper sph;

	/**
	 * Kept as a field so stopGPS can remove the same listener instance that startGPS registered.
	 */
	private LocationListener locationListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used later by the location callback to save the detected country.
		sph = new SharedPreferencesHelper(this);

		// Setup slidingmenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// 0.35f sets how strongly the content behind the menu fades while the menu slides.
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		setContentView(R.layout.master_activity);
		DisplayUtils.configSystemBarTint2(this);

		// The behind view gets the sidebar frame layout, which the following transaction fills
		// with a SidebarFragment.
		setBehindContentView(R.layout.sidebar_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.sidebar_frame, new SidebarFragment()).commit();

		// Overrides the fullscreen touch mode set a few lines above; the later call is the one in
		// effect.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		// Only the presence of the "forceSettings" extra is checked; its value is ignored.
		if (getIntent().hasExtra("forceSettings")) {
			currentFragment = new SettingsFragment();
		} else {
			currentFragment = new QuickReportsFragment();
		}

		// commitAllowingStateLoss lets the transaction proceed even if the activity state has
		// already been saved.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.mainContainer, currentFragment)
				.commitAllowingStateLoss();

		if (AppConfiguration.APP_RATE_ENABLED) {
			// RATE
			AppRater.app_launched(this);
		}

		// Receivers
		toggleSidebarReceiver = new ToggleSidebarReceiver();
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching these receivers.
		registerReceiver(toggleSidebarReceiver, new IntentFilter("toggle"),
				Context.RECEIVER_NOT_EXPORTED);

		openSettingsReceiver = new OpenSettingsReceiver();
		registerReceiver(openSettingsReceiver, new IntentFilter(
				"OPEN_SETTINGS"), Context.RECEIVER_NOT_EXPORTED);

		// Setup Push notifications
		if (AppConfiguration.PUSH_ENABLED) {
			registerPushNotification();
		}

		// Open the item the launching notification points at
		if (getIntent().hasExtra("id") && getIntent().hasExtra("type")) {
			final String id = getIntent().getStringExtra("id");
			final String type = getIntent().getStringExtra("type");

			if (type.equals("news")) {
				handleNewsNotification(id);
			} else {
				handleInfopagesNotification(id);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Only an intent carrying both "id" and "type" opens an item, as in onCreate.
		if (intent.hasExtra("id") && intent.hasExtra("type")) {
			// Reads the same two extras as onCreate, but from the new intent rather than
			// getIntent().
			String id = intent.getExtras().getString("id");
			String type = intent.getExtras().getString("type");

			if (type.equals("news")) {
				handleNewsNotification(id);
			} else {
				handleInfopagesNotification(id);
			}
		}
	}

	/**
	 * Looks up the newest unread event by startDate and shows the news dialog for it; returns true
	 * when one was found, false when every event is read.
	 */
	private boolean handleUnreadNews() {
		Event newEvent = new Select().from(Event.class).where("read = 0")
				.orderBy("startDate DESC") // Hent nyeste
				.executeSingle();

		if (newEvent != null) {
			handleNewsNotification(newEvent.eventId);

			return true;
		}

		return false;
	}

	/**
	 * Picks the unread infopage with the lowest sort value and shows its dialog; returns whether
	 * one existed.
	 */
	private boolean handleUnreadInfopages() {
		Infopage newInfopage = new Select().from(Infopage.class)
				.where("read = 0").orderBy("sort ASC") // Hent neste
				.executeSingle();

		if (newInfopage != null) {
			handleInfopagesNotification(newInfopage.infopageId);

			return true;
		}

		return false;
	}

	/**
	 * Clears notifications, then asks the user whether to read the infopage now. "Later" just
	 * dismisses; "Read" tries the local database first and, if the page is missing, shows a
	 * blocking progress dialog, downloads infopages and tries once more, showing an error toast if
	 * the retry or the download fails.
	 */
	private void handleInfopagesNotification(final String infopageId) {
		cancelNotifications();

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.infopages_alert_title));
		alert.setMessage(getString(R.string.infopages_alert_message));

		alert.setNegativeButton(getString(R.string.infopages_alert_later), null);
		alert.setPositiveButton(getString(R.string.infopages_alert_read),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean success = openInfopagesDetail(infopageId);

						if (!success) {
							// Noe har feilet, lets refresh and try again
							final ProgressDialog progressDialog = new ProgressDialog(
									MasterActivity.this);
							progressDialog
									.setMessage(getString(R.string.infopages_alert_download));
							progressDialog.show();
							progressDialog.setCancelable(false);

							NetworkService
									.getInstance()
									.downloadInfopages(
											null,
											Integer.MAX_VALUE,
											new NetworkService.OnInfopagesDownloadedListener() {
												public void onSuccess(
														List<Infopage> infopages) {
													progressDialog.dismiss();

													// See if it worked now
													boolean success2 = openInfopagesDetail(infopageId);

													if (!success2) {
														// Vel s√•, da er noe
														// annet med den
														Toast.makeText(
																MasterActivity.this,
																getString(R.string.infopages_alert_error),
																Toast.LENGTH_LONG)
																.show();
													}
												}

												public void onError(String error) {
													progressDialog.dismiss();

													Toast
															.makeText(
																	MasterActivity.this,
																	getString(R.string.infopages_alert_error),
																	Toast.LENGTH_LONG)
															.show();
												}
											}, MasterActivity.this);
						}
					}
				});

		// Not cancelable, so the dialog closes only through one of its two buttons.
		alert.setCancelable(false).create().show();
	}

	/**
	 * Same flow as the infopage dialog, but for events: read now opens the news detail screen, and
	 * a missing event triggers one download of events and one retry.
	 */
	private void handleNewsNotification(final String eventId) {
		cancelNotifications();

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.news_alert_title));
		alert.setMessage(getString(R.string.news_alert_message));

		alert.setNegativeButton(getString(R.string.news_alert_later), null);
		alert.setPositiveButton(getString(R.string.news_alert_read),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean success = openNewsDetail(eventId);

						if (!success) {
							// Noe har feilet, lets refresh and try again
							final ProgressDialog progressDialog = new ProgressDialog(
									MasterActivity.this);
							progressDialog
									.setMessage(getString(R.string.news_alert_download));
							progressDialog.show();
							progressDialog.setCancelable(false);

							NetworkService
									.getInstance()
									.downloadEvents(
											null,
											Integer.MAX_VALUE,
											new NetworkService.OnEventsDownloadedListener() {
												public void onSuccess(
														List<Event> allEvents) {
													progressDialog.dismiss();

													// See if it worked now
													boolean success = openNewsDetail(eventId);

													if (!success) {
														// Vel s√•, da er noe
														// annet med den
														Toast.makeText(
																MasterActivity.this,
																getString(R.string.news_alert_error),
																Toast.LENGTH_LONG)
																.show();
													}
												}

												public void onError(String error) {
													progressDialog.dismiss();

													// Vel s√•, da er noe annet
													// med den
													Toast
															.makeText(
																	MasterActivity.this,
																	getString(R.string.news_alert_error),
																	Toast.LENGTH_LONG)
															.show();
												}
											}, MasterActivity.this);
						}
					}
				});

		alert.setCancelable(false).create().show();
	}

	/**
	 * Opens the infopage only when a row with that id exists locally. forceSwitch is true so a new
	 * InfopagesFragment with the new id replaces one that is already showing.
	 */
	private boolean openInfopagesDetail(final String infopageId) {
		Infopage infopage = new Select().from(Infopage.class)
				.where("infopageId == ?", infopageId).executeSingle();

		if (infopage != null) {
			Fragment f = new InfopagesFragment();
			((InfopagesFragment) f).setInfopageId(infopageId);

			switchToFragment(f, true);

			return true;
		}

		return false;
	}

	/**
	 * Returns false when the event is not stored locally, which is what triggers the
	 * download-and-retry path in the dialog; otherwise starts NewsDetailsActivity with the id in
	 * the "eventId" extra.
	 */
	private boolean openNewsDetail(String eventId) {
		final Event event = new Select().from(Event.class)
				.where("eventId == ?", eventId).executeSingle();

		if (event != null) {
			Intent i = new Intent(MasterActivity.this, NewsDetailsActivity.class);
			i.putExtra("eventId", eventId);
			startActivity(i);

			return true;
		}

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Every time the activity returns to the foreground, all notifications posted by the app
		// are cleared.
		cancelNotifications();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registrations in onCreate.
		unregisterReceiver(toggleSidebarReceiver);
		unregisterReceiver(openSettingsReceiver);
	}

	/**
	 * Replaces the main container when forced or when the class simple names differ, then closes
	 * the menu if it is open. Example: with QuickReportsFragment shown, a SettingsFragment request
	 * swaps it; a second SettingsFragment request with forceSwitch false leaves the current one
	 * but still closes the menu.
	 */
	public void switchToFragment(Fragment fragment, boolean forceSwitch) {
		// Don't switch if it wasn't necessary
		if (forceSwitch
				|| !(currentFragment.getClass().getSimpleName()
						.equals(fragment.getClass().getSimpleName()))) {
			currentFragment = fragment;

			// Replace whatever is in the mainContainer view with this
			// fragment
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.mainContainer, fragment)
					.commitAllowingStateLoss();
		}

		if (getSlidingMenu().isMenuShowing()) {
			toggle();
		}
	}

	// ------------- PUSH NOTIFICATION

	private void registerPushNotification() {
		// Check device for Play Services APK.
		if (checkPlayServices()) {
			// Registration proceeds only when Play Services is available; otherwise
			// checkPlayServices has already shown a dialog or finished the activity.
			gcm = GoogleCloudMessaging.getInstance(this);

			regid = getRegistrationId(this);

			// Runs even when a cached id was found, so the id is refreshed and sent to the server
			// on each create.
			registerInBackground();
		}
	}

	/**
	 * @param context
	 *            : Application context
	 * @return: Registration ID, or an empty string if there is no existing
	 */
	private String getRegistrationId(Context context) {
		// Returns an empty string when no id is stored or when the stored app version differs from
		// the current one. The Integer.MIN_VALUE default makes a missing version entry count as a
		// version change.
		final SharedPreferences prefs = getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE);

		String registrationId = prefs.getString("push_id", "");

		if (registrationId == null || registrationId.trim().length() == 0) {
			Log.i(PUSH_TAG, "Registration not found.");
			return "";
		}

		int registeredVersion = prefs.getInt("app_version",
				Integer.MIN_VALUE);
		int currentVersion = Utils.getAppVersionInt(context);
		if (registeredVersion != currentVersion) {
			Log.i(PUSH_TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// Registration does network work, so it runs off the UI thread. On success the id is
		// stored and the server registration is posted to the UI thread; on IOException nothing is
		// stored, the server is not contacted, and only the error message is logged in
		// onPostExecute.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(MasterActivity.this);
					}
					regid = gcm
							.register(AppConfiguration.GOOGLE_PUSH_KEY);
					msg = "Device registered";

					storeRegistrationId(MasterActivity.this, regid);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Register the device on our server, we have what we
							// need!
							NetworkService.getInstance()
									.registerDeviceForPush(MasterActivity.this);
						}
					});
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i(PUSH_TAG, msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            : Application context
	 * @param regId
	 *            : registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		// Called from the background task, so the synchronous commit does not block the UI thread;
		// the id is saved together with the current version so getRegistrationId can detect
		// upgrades.
		final SharedPreferences prefs = getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE);

		int appVersion = Utils.getAppVersionInt(context);
		Log.i(PUSH_TAG, "Saving regId on app version " + appVersion);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("push_id", regId);
		editor.putInt("app_version", appVersion);
		editor.commit();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 * 
	 * @return Returns true if play services is availabel, false if not (will
	 *         then show the dialog, or close the activity)
	 */
	private boolean checkPlayServices() {
		// Returns false both when a recoverable-error dialog is shown and when the activity is
		// finished, so push setup is skipped in either case.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil
						.getErrorDialog(
								resultCode,
								this,
								9000)
						.show();
			} else {
				finish();
			}

			return false;
		}

		return true;
	}

	// -------------- END OF PUSH NOTIFICATION

	/**
	 * Fjerner alle notifications
	 */
	private void cancelNotifications() {
		// cancelAll removes every notification this app has posted, not just the one that launched
		// the activity.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancelAll();
	}

	// ///////////////////////// GPS

	private void startGPS() {
		// Uses the last known network location, falling back to the GPS one. If either exists, it
		// is passed straight to the listener; otherwise updates are requested from both providers
		// with zero minimum time and distance, and any exception from those requests is ignored.
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				if (location != null) {
					ReverseGeocoding reverseGeocode = new ReverseGeocoding();
					reverseGeocode.setContext(MasterActivity.this);
					reverseGeocode
							.setListener(new ReverseGeocoding.ReverseGeocodingListener() {
								public void onResultsFound(String countryName) {
									// Fill settings and stop gps
									String[] locations = getResources()
											.getStringArray(R.array.countries);
									// Case-insensitive match against the countries array; a match
									// saves the array's own spelling and its index. For example,
									// if the third entry matches, index 2 is stored as the country
									// int. With no match nothing is saved.
									for (int i = 0; i < locations.length; i++) {
										if (locations[i]
												.equalsIgnoreCase(countryName)) {
											sph.putValue(
													SharedPreferencesHelper.SETTING_COUNTRY,
													locations[i]);
											sph.putInt(
													SharedPreferencesHelper.SETTING_COUNTRY_INT,
													i);
											sph.commit();
										}
									}

									// Location updates are removed once a result arrives, whether
									// or not a country matched.
									stopGPS();
								}

								public void onFailure() {

								}
							});
					// Latitude and longitude are passed in that order to the geocoding task.
					reverseGeocode.execute(location.getLatitude(), location
							.getLongitude());

				}
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		Location location = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null) {
			location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		if (location == null) {
			try {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				locationManager
						.requestLocationUpdates(LocationManager.GPS_PROVIDER,
								0, 0, locationListener);

			} catch (Exception e) {
				// Location updates are optional; ignore failures
			}
		} else {
			// A cached location goes through the same listener path as a live update.
			locationListener.onLocationChanged(location);
		}
	}

	private void stopGPS() {
		try {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Exceptions are swallowed because location updates are optional here.
			locationManager.removeUpdates(locationListener);
		} catch (Exception ex) {
			// call might not succeed if permission was revoked after requesting
			// location update
		}
	}

	// ////////////////////////////////////////

	/**
	 * Toggles the sidebar when a "toggle" broadcast is received.
	 */
	class ToggleSidebarReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dynamically registered receivers without a handler get onReceive on the main thread,
			// so this runs the toggle there.
			runOnUiThread(new Runnable() {
				public void run() {
					MasterActivity.this.toggle();
				}
			});
		}
	}

	/**
	 * Opens settings through switchToFragment without forcing, so an already visible settings
	 * screen is kept and only the menu is closed.
	 */
	class OpenSettingsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			runOnUiThread(new Runnable() {
				public void run() {
					MasterActivity.this.switchToFragment(
							new SettingsFragment(), false);
				}
			});
		}
	}
}
