package com.melnebex.hseq;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.query.Select;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.models.Infotext;
import com.melnebex.hseq.models.Photogallery;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Talks to the backend (BASE_DOMAIN + "backend.php?r=<area>/api/<action>&uid=" + UID) on a background
 * thread, stores what it gets in the ActiveAndroid tables and calls the listeners on the UI thread.
 */
public class NetworkService {

	public interface OnEventsDownloadedListener {
		void onSuccess(List<Event> events);
		void onError(String error);
	}

	public interface OnInfopagesDownloadedListener {
		void onSuccess(List<Infopage> infopages);
		void onError(String error);
	}

	public interface OnPhotogalleryDownloadedListener {
		void onSuccess(String photogalleryId);
		void onError(String error);
	}

	public interface OnInfoTextDownloadedListener {
		void onSuccess();
		void onError(String error);
	}

	public interface TrackReadListener {
		void onSuccess();
	}

	private static NetworkService instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Created on first use; synchronized so two threads never build two instances. The single
	 * instance is also the lock the downloads store under.
	 */
	public static synchronized NetworkService getInstance() {
		if (instance == null) {
			instance = new NetworkService();
		}
		return instance;
	}

	/** News for the stored language and country, newest first, at most limit of them. */
	public void downloadEvents(Object from, int limit, final OnEventsDownloadedListener listener, Context context) {
		// limit goes into the query unchanged, e.g. 20 adds "&limit=20".
		final String url = url("news/api/events", context, true) + "&limit=" + limit;
		inBackground(listener, new Job() {
			public Runnable run() throws Exception {
				// An exception part way through leaves the rows saved so far in the table, and the
				// listener then gets only onError.
				JSONArray array = new JSONArray(post(url));
				final List<Event> events = new ArrayList<Event>();
				// One download stores at a time: two at once (NewsFragment starts two) would both miss
				// a new event in Event.fromJSON and insert it twice.
				synchronized (NetworkService.this) {
					for (int i = 0; i < array.length(); i++) {
						Event event = Event.fromJSON(array.getJSONObject(i));
						// fromJSON gives null for a record without its required keys; it is skipped.
						if (event == null) continue;
						event.save();
						events.add(event);
					}
				}
				return new Runnable() {
					public void run() {
						listener.onSuccess(events);
					}
				};
			}
		});
	}

	/** Info pages for the stored language and country, by sort, at most limit of them. */
	public void downloadInfopages(Object from, int limit, final OnInfopagesDownloadedListener listener, Context context) {
		final String url = url("infopages/api/list", context, true) + "&limit=" + limit;
		inBackground(listener, new Job() {
			public Runnable run() throws Exception {
				JSONArray array = new JSONArray(post(url));
				final List<Infopage> infopages = new ArrayList<Infopage>();
				// Same lock as downloadEvents, so event and info page downloads never store at the
				// same time.
				synchronized (NetworkService.this) {
					for (int i = 0; i < array.length(); i++) {
						Infopage infopage = Infopage.fromJSON(array.getJSONObject(i));
						// fromJSON gives null for a record without its required keys; it is skipped.
						if (infopage == null) continue;
						infopage.save();
						infopages.add(infopage);
					}
				}
				return new Runnable() {
					public void run() {
						listener.onSuccess(infopages);
					}
				};
			}
		});
	}

	/** One gallery; its photos are saved by Photogallery.fromJSON, the gallery row here. */
	public void downloadPhotogallery(final OnPhotogalleryDownloadedListener listener, Context context, final String photogalleryId) {
		// Without language and country: a gallery is fetched by its id alone.
		final String url = url("news/api/photogallery", context, false) + "&id=" + encode(photogalleryId);
		inBackground(listener, new Job() {
			public Runnable run() throws Exception {
				Photogallery.fromJSON(new JSONObject(post(url))).save();
				return new Runnable() {
					public void run() {
						listener.onSuccess(photogalleryId);
					}
				};
			}
		});
	}

	/** Info texts in every language: one Infotext row per language. */
	public void downloadInfotext(Context context, final OnInfoTextDownloadedListener listener) {
		final String url = url("info/api/texts", context, false);
		inBackground(listener, new Job() {
			public Runnable run() throws Exception {
				JSONArray array = new JSONArray(post(url));
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					String language = json.getString("language");
					// An existing row for the language is updated in place, so repeated downloads
					// keep one row per language.
					Infotext infotext = new Select().from(Infotext.class).where("language = ?", language).executeSingle();
					if (infotext == null) {
						infotext = new Infotext();
						infotext.language = language;
					}
					infotext.content = json.getString("content");
					infotext.save();
				}
				return new Runnable() {
					public void run() {
						listener.onSuccess();
					}
				};
			}
		});
	}

	public void trackNewsRead(Context context, String eventId, TrackReadListener listener) {
		trackRead(url("news/api/read", context, false) + "&id=" + encode(eventId), listener);
	}

	public void trackInfopageRead(Context context, String infopageId, TrackReadListener listener) {
		trackRead(url("infopages/api/read", context, false) + "&id=" + encode(infopageId), listener);
	}

	/** Sends the push id MasterActivity stored in "gcm_prefs" with the stored country and language. */
	public void registerDeviceForPush(Context context) {
		// Empty until a push id has been stored; then nothing is sent.
		String pushId = context.getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE).getString("push_id", "");
		if (pushId.length() == 0) {
			return;
		}
		final String url = url("push/api/register", context, true) + "&push_id=" + encode(pushId) + "&platform=android";
		// No listener, so a failure only reaches the log.
		inBackground(null, new Job() {
			public Runnable run() throws Exception {
				post(url);
				return null;
			}
		});
	}

	private void trackRead(final String url, final TrackReadListener listener) {
		// A failure is only logged, since TrackReadListener has no onError. listener must not be
		// null: success calls it on the UI thread.
		inBackground(null, new Job() {
			public Runnable run() throws Exception {
				post(url);
				return new Runnable() {
					public void run() {
						listener.onSuccess();
					}
				};
			}
		});
	}

	/** Work for a background thread; what it returns runs on the UI thread. */
	private interface Job {
		Runnable run() throws Exception;
	}

	/** Runs the job; a failure goes to the listener's onError (or the log when there is none). */
	private void inBackground(final Object listener, final Job job) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Runnable done = job.run();
					if (done != null) {
						// Posted to the main looper, so listeners may touch views.
						mainHandler.post(done);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (listener != null) {
						postError(listener, e);
					}
				}
			}
		}).start();
	}

	private String url(String route, Context context, boolean languageAndCountry) {
		// e.g. route "news/api/events" gives BASE_DOMAIN + "backend.php?r=news/api/events&uid=" +
		// UID, then "&lang=...&country=..." when languageAndCountry is true.
		String url = AppConfiguration.BASE_DOMAIN + "backend.php?r=" + route + "&uid=" + AppConfiguration.UID;
		if (languageAndCountry) {
			SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
			url += "&lang=" + encode(sph.getValue(SharedPreferencesHelper.LANGUAGE))
					+ "&country=" + encode(sph.getValue(SharedPreferencesHelper.SETTING_COUNTRY));
		}
		return url;
	}

	private static String post(String url) throws Exception {
		// Every request is a POST with an empty body; all parameters travel in the query string.
		return new HttpsURLConnectionHelper().getPostData(url, "");
	}

	/** The value URL-encoded (UTF-8), for a query or a form body. */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	private void postError(final Object listener, final Exception e) {
		mainHandler.post(new Runnable() {
			public void run() {
				// valueOf turns a null message into the text "null", so onError never gets null.
				String message = String.valueOf(e.getMessage());
				// Any listener that is none of the first three is cast to
				// OnInfoTextDownloadedListener, so only these four types may be passed with an
				// error path.
				if (listener instanceof OnEventsDownloadedListener) ((OnEventsDownloadedListener) listener).onError(message);
				else if (listener instanceof OnInfopagesDownloadedListener) ((OnInfopagesDownloadedListener) listener).onError(message);
				else if (listener instanceof OnPhotogalleryDownloadedListener) ((OnPhotogalleryDownloadedListener) listener).onError(message);
				else ((OnInfoTextDownloadedListener) listener).onError(message);
			}
		});
	}
}
