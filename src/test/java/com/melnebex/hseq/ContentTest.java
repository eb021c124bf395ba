/*
 * Robolectric tests that open content screens from the side menu against the stub server and check
 * what is listed, what lands in the ActiveAndroid tables and what is reported back as read.
 * startMaster stores a language and the country Norway, parses the menu and builds the main
 * activity. reads returns the server's record of reported ids, while settle and
 * TestSupport.waitFor keep the main looper turning as downloads finish. Read state is checked in
 * two steps: read is set when an item is shown, and sent turns to 1 later, once its id appears in
 * the server's reads file.
 */
package com.melnebex.hseq;

import static com.melnebex.hseq.TestSupport.openFromMenu;
import static com.melnebex.hseq.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.melnebex.hseq.info.InfoFragment;
import com.melnebex.hseq.infopages.InfopagesFragment;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.news.ImageFullScreenActivity;
import com.melnebex.hseq.news.NewsDetailsActivity;
import com.melnebex.hseq.news.NewsFragment;
import com.melnebex.hseq.news.NewsGalleryActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** News, its gallery and photo viewer, info pages and the info screen, reached through the side menu. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Clears any menu that the DataManager singleton still holds from an earlier test.
		DataManager.getInstance().setSidebar(null);
	}

	/** The main screen as the splash leaves it: language and country stored, side menu parsed. */
	static MasterActivity startMaster(Intent intent, String language) throws InterruptedException {
		// Unlike the helper in AppShellTest, this one always overwrites the language and always
		// parses the menu.
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		sph.putValue(SharedPreferencesHelper.LANGUAGE, language);
		// The stored country affects which news items are kept; see the news test.
		sph.putValue(SharedPreferencesHelper.SETTING_COUNTRY, "Norway");
		sph.commit();
		TestSupport.parseSidebar();
		return TestSupport.buildMaster(intent);
	}

	static String reads(StubServerRule server) {
		try {
			// reads.json in the stub server's data folder lists the ids reported as read.
			return Files.readString(new File(server.getDataDir(), "reads.json").toPath());
		} catch (java.io.IOException e) {
			// A missing or unreadable file yields an empty string, so waitFor checks against it
			// simply keep polling.
			return "";
		}
	}

	/** Runs the main looper a while longer, so that downloads still under way finish. */
	static void settle() throws InterruptedException {
		// 50 rounds of idling plus a 20 ms sleep give other threads about a second to post their
		// results.
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	@Test
	public void newsAreListedOpenedReportedAsReadAndTheirGalleryPhotoOpensFullScreen() throws Exception {
		MasterActivity master = startMaster(new Intent(context, MasterActivity.class), "en");
		Fragment news = openFromMenu(master, R.string.sidebar_news);
		assertTrue(news instanceof NewsFragment);
		ListView list = news.getView().findViewById(R.id.listView);
		// A non-empty list only shows that the first results have arrived; settle waits out the
		// rest before anything is counted.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		settle();
		// n1 is for everybody; n2 is Norwegian only, n3 for Sweden.
		assertEquals(1, new Select().from(Event.class).execute().size());
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("New safety routines", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// The led view is visible while the item is unread.
		assertEquals(View.VISIBLE, row.findViewById(R.id.led).getVisibility());

		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(master).getNextStartedActivity();
		assertEquals(NewsDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("n1", open.getStringExtra("eventId"));
		NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class, open).setup().get();
		assertTrue(((TextView) details.findViewById(R.id.content)).getText().toString().contains("visitor vest"));
		Event event = new Select().from(Event.class).where("eventId = ?", "n1").executeSingle();
		// Opening the details marks the event read at once. sent turns to 1 only after the report,
		// which is why it is polled.
		assertEquals(1, event.read);
		waitFor(() -> new Select().from(Event.class).where("eventId = ?", "n1").<Event>executeSingle().sent == 1);
		// The id is matched with its quotes, so an id that merely contains n1 does not count.
		assertTrue(reads(server).contains("\"n1\""));
		// Back on the list, the item's unread dot is gone.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.led).getVisibility());

		details.findViewById(R.id.buttonGallery).performClick();
		Intent galleryIntent = shadowOf(details).getNextStartedActivity();
		assertEquals("g1", galleryIntent.getStringExtra("photogallery_id"));
		NewsGalleryActivity gallery = Robolectric.buildActivity(NewsGalleryActivity.class, galleryIntent).setup().get();
		GridView grid = gallery.findViewById(R.id.gridView);
		// The gallery loads its photos on its own; three are expected for g1.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent photo = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ImageFullScreenActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals("https://www.sample-host.example/files/gallery1_3_original.png", photo.getStringExtra("url"));
		assertEquals("Fire drill", photo.getStringExtra("title"));
		ImageFullScreenActivity full = Robolectric.buildActivity(ImageFullScreenActivity.class, photo).setup().get();
		View image = full.findViewById(R.id.image);
		// Picasso hands finished images over after a 200 ms delay on the clock the test drives.
		waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return image.getVisibility() == View.VISIBLE;
		});
		assertEquals("Fire drill", ((TextView) full.findViewById(R.id.formName)).getText().toString());
	}

	@Test
	public void infoPagesArePagedMarkedReadAndReported() throws Exception {
		MasterActivity master = startMaster(new Intent(context, MasterActivity.class), "en");
		Fragment pages = openFromMenu(master, R.string.sidebar_infopages);
		assertTrue(pages instanceof InfopagesFragment);
		ViewPager pager = pages.getView().findViewById(R.id.pager);
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
		// Showing the first page is enough to report i1, while i2 stays unread until the pager
		// moves to it.
		waitFor(() -> reads(server).contains("\"i1\""));
		assertEquals(0, new Select().from(Infopage.class).where("infopageId = ?", "i2").<Infopage>executeSingle().read);
		// The page's HTML reaches its web view whole, "%" of the table rule included.
		View page = (View) pager.getAdapter().instantiateItem(new FrameLayout(context), 1);
		// Page 1's view is built in a throwaway container without paging to it. The shadow web
		// view records the data from its last loadDataWithBaseURL call.
		String html = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("{width: 100% !important;}") && html.contains("Use <b>Quick reports</b> to report"));

		// Paging to index 1 shows i2, which must then be reported and marked as read too.
		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		waitFor(() -> reads(server).contains("\"i2\""));
		for (String id : new String[] { "i1", "i2" }) {
			// Each id is polled until its report is sent, then checked as read.
			waitFor(() -> new Select().from(Infopage.class).where("infopageId = ?", id).<Infopage>executeSingle().sent == 1);
			assertEquals(1, new Select().from(Infopage.class).where("infopageId = ?", id).<Infopage>executeSingle().read);
		}
	}

	@Test
	public void theInfoScreenShowsTheTextForTheLanguageOnceDownloaded() throws Exception {
		MasterActivity master = startMaster(new Intent(context, MasterActivity.class), "no");
		Fragment info = openFromMenu(master, R.string.sidebar_info);
		assertTrue(info instanceof InfoFragment);
		WebView web = info.getView().findViewById(R.id.webView);
		// Polls until the web view has received any data, which happens after the text for the
		// stored language arrives.
		waitFor(() -> shadowOf(web).getLastLoadData() != null);
		String html = shadowOf(web).getLastLoadData().data;
		assertTrue(html, html.startsWith("Dette er " + AppConfiguration.CUSTOMER_NAME + " sin app"));
	}

	@Test
	public void settingsShowsDanishAndSwedishAsChosen() throws Exception {
		// codes[i] is checked against names[3 + i]: "da" against entry 3 and "sv" against entry 4
		// of the languages array.
		String[] names = context.getResources().getStringArray(R.array.languages);
		String[] codes = { "da", "sv" };
		for (int i = 0; i < codes.length; i++) {
			// Cleared each round so the second main screen starts the same way as the first.
			DataManager.getInstance().setSidebar(null);
			MasterActivity master = startMaster(new Intent(context, MasterActivity.class).putExtra("forceSettings", true), codes[i]);
			assertEquals(names[3 + i], ((TextView) master.findViewById(R.id.etLanguage)).getText().toString());
		}
	}

	@Test
	public void aNewsItemThatIsNotStoredIsRefused() throws Exception {
		// Nothing in this test stores news, so event n1 is not in the table.
		NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class,
				new Intent(context, NewsDetailsActivity.class).putExtra("eventId", "n1")).setup().get();
		assertEquals(context.getString(R.string.news_not_available), ShadowToast.getTextOfLatestToast());
		// The details screen shows the toast and finishes instead of displaying an empty item.
		assertTrue(details.isFinishing());
	}
}
