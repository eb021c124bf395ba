/*
 * Follows a push from broadcast to opened screen under Robolectric. push() sends the RECEIVE
 * broadcast and runs the GcmIntentService it starts. tapNotification() checks the single posted
 * notification and returns the intent its tap would launch. readNow() starts MasterActivity with
 * that intent's id and type and accepts the prompt. The sidebar held by the DataManager singleton
 * is cleared before each test, and StubServerRule answers the downloads and records device
 * registration.
 */
package com.melnebex.hseq;

import static com.melnebex.hseq.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.melnebex.hseq.infopages.InfopagesFragment;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.news.NewsDetailsActivity;
import com.melnebex.hseq.push.GcmIntentService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

/** Push: the device registration, the notification a push posts and the item it opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of this manager lists every notification posted during the test.
	 */
	private final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

	@Before
	public void setUp() {
		DataManager.getInstance().setSidebar(null);
	}

	/** Delivers a push as GCM does and runs the service the receiver starts. */
	private void push(String id, String type) {
		// setPackage limits the broadcast to this app's own receivers.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
		// The id is optional so that a push without one can be delivered.
		if (id != null) message.putExtra("id", id);
		message.putExtra("type", type);
		context.sendBroadcast(message);
		// Idling the main looper lets the receiver run and start the service before the shadow is
		// asked for it.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(context).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// handleIntent runs the service's work on the test thread, so the notification is posted
		// once this returns.
		Robolectric.buildIntentService(GcmIntentService.class, started).handleIntent();
	}

	/** The one notification posted; it must name a channel (Android 8+) and be immutable (Android 12+). */
	private Intent tapNotification(int text) {
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		// Exactly one notification is expected, so callers that push twice cannot use this helper.
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals(context.getString(text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
		ShadowPendingIntent tap = shadowOf(notification.contentIntent);
		assertTrue(tap.isImmutable());
		// The pending intent must target an activity; its saved intent is what the tap would
		// start.
		assertTrue(tap.isActivity());
		return tap.getSavedIntent();
	}

	/** Opens the main screen with the extras the splash passes on and answers "read now". */
	private MasterActivity readNow(Intent open, String language) throws Exception {
		// Only id and type are copied into the new intent, so anything else the notification's
		// intent carries does not reach MasterActivity.
		Intent intent = new Intent(context, MasterActivity.class)
				.putExtra("id", open.getStringExtra("id")).putExtra("type", open.getStringExtra("type"));
		MasterActivity master = ContentTest.startMaster(intent, language);
		// Opening the main screen is expected to clear any posted notifications.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		// The quick reports' "Loading..." dialog opens on top; the question is the one before it.
		String title = context.getString("news".equals(open.getStringExtra("type")) ? R.string.news_alert_title : R.string.infopages_alert_title);
		AlertDialog question = null;
		// Each shown AlertDialog is compared by title, and the last match wins. If none matches,
		// question stays null and the click below throws, failing the test.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) question = (AlertDialog) dialog;
		}
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the positive button's handler start its download or screen change.
		ShadowLooper.idleMainLooper();
		return master;
	}

	@Test
	public void theMainScreenRegistersTheDeviceWithTheServer() throws Exception {
		ContentTest.startMaster(new Intent(context, MasterActivity.class), "en");
		File devices = new File(server.getDataDir(), "devices.json");
		// Registration runs in the background, so the test waits for the server to write
		// devices.json.
		waitFor(devices::exists);

		String pushId = context.getSharedPreferences("gcm_prefs", 0).getString("push_id", "");
		// Under Robolectric the stored push id is expected to be the package name, a colon and
		// GOOGLE_PUSH_KEY.
		assertEquals(context.getPackageName() + ":" + AppConfiguration.GOOGLE_PUSH_KEY, pushId);
		String device = Files.readString(devices.toPath());
		assertTrue(device, device.contains(pushId) && device.contains("Norway"));
	}

	@Test
	public void aNewsPushOpensTheAppAtTheItemDownloadingItFirst() throws Exception {
		push("n1", "news");
		Intent open = tapNotification(R.string.news_notification);
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		// With LOGIN true, the splash is expected to move on to MasterActivity rather than to a
		// login screen.
		sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
		sph.commit();
		Activity splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
		Intent main = TestSupport.leaveSplash(splash);
		assertEquals(MasterActivity.class.getName(), main.getComponent().getClassName());

		MasterActivity master = readNow(main, "en");
		// n1 is not stored locally beforehand, so "read now" must download it before
		// NewsDetailsActivity starts with eventId n1.
		Intent details = AppShellTest.waitForNextActivity(master);
		assertEquals(NewsDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("n1", details.getStringExtra("eventId"));
	}

	@Test
	public void anInfoPagePushOpensTheStoredPage() throws Exception {
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		sph.putValue(SharedPreferencesHelper.LANGUAGE, "en");
		sph.commit();
		boolean[] stored = { false };
		// The infopages are downloaded first so that i2 is already stored when the push arrives.
		NetworkService.getInstance().downloadInfopages(null, Integer.MAX_VALUE, new NetworkService.OnInfopagesDownloadedListener() {
			public void onSuccess(List<Infopage> infopages) { stored[0] = true; }
			public void onError(String error) { }
		}, context);
		waitFor(() -> stored[0]);

		push("i2", "infopage");
		MasterActivity master = readNow(tapNotification(R.string.infopages_notification), "en");
		InfopagesFragment pages = (InfopagesFragment) master.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
		ViewPager pager = pages.getView().findViewById(R.id.pager);
		// i2 is expected at pager position 1, and opening it sets its read flag to 1.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, new Select().from(Infopage.class).where("infopageId = ?", "i2").<Infopage>executeSingle().read);
	}

	@Test
	public void twoPushesEachOpenTheirOwnItem() throws Exception {
		push("n1", "news");
		push("i2", "infopage");
		// Both pushes must leave separate notifications. Each one's saved intent must carry its
		// own id; the check fails if one notification's tap would open the other item.
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(2, posted.size());
		for (Notification notification : posted) {
			boolean news = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals(context.getString(R.string.news_notification));
			assertEquals(news ? "n1" : "i2", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("id"));
		}
	}

	@Test
	public void aPushWithoutAnIdShowsNothing() throws Exception {
		// push() still runs the service, and with no id it must post nothing.
		push(null, "news");
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void aPushForAnItemTheServerDoesNotHaveEndsInAMessage() throws Exception {
		// Opening MasterActivity directly skips the notification; n3 is an id the server lacks, so
		// the download is expected to end in a toast with no screen started.
		MasterActivity master = readNow(new Intent().putExtra("id", "n3").putExtra("type", "news"), "en");
		waitFor(() -> context.getString(R.string.news_alert_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(master).getNextStartedActivity());
	}
}
