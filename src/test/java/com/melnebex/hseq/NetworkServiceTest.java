/*
 * Runs NetworkService and HttpsURLConnectionHelper under Robolectric against the server that
 * StubServerRule runs for each test. Each test checks both the callbacks and what ends up in the
 * ActiveAndroid tables or in the rule's data folder. Downloads finish on their own threads, so
 * results are gathered into local lists or one-element arrays and polled with waitFor before any
 * assert. The download methods read language and country from SharedPreferencesHelper, so tests
 * write them first. AppConfiguration.BASE_DOMAIN is static and shared, so the test that points it
 * at an unresolvable host puts it back in a finally block.
 */
package com.melnebex.hseq;

import static com.melnebex.hseq.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.models.Infotext;
import com.melnebex.hseq.models.Photo;
import com.melnebex.hseq.models.Photogallery;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Both values go into one commit so that a download started right after sees them together.
	 */
	private void setLanguageAndCountry(String lang, String country) {
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		sph.putValue(SharedPreferencesHelper.LANGUAGE, lang);
		sph.putValue(SharedPreferencesHelper.SETTING_COUNTRY, country);
		sph.commit();
	}

	@Test
	public void downloadsFillTheTablesForTheStoredLanguageAndCountry() throws Exception {
		// Language "no" is stored because the test later looks up the Infotext row whose language
		// is "no".
		setLanguageAndCountry("no", "Norway");
		NetworkService service = NetworkService.getInstance();
		List<String> done = new ArrayList<>();

		// Each listener adds a tag on success or the error text on failure. So done ends with
		// exactly four entries whatever the outcome, which is the count waitFor checks, and a
		// failed download's message shows up in the containsAll assert below.
		service.downloadEvents(null, Integer.MAX_VALUE, new NetworkService.OnEventsDownloadedListener() {
			public void onSuccess(List<Event> events) { done.add("events"); }
			public void onError(String error) { done.add(error); }
		}, context);
		service.downloadInfopages(null, Integer.MAX_VALUE, new NetworkService.OnInfopagesDownloadedListener() {
			public void onSuccess(List<Infopage> infopages) { done.add("infopages"); }
			public void onError(String error) { done.add(error); }
		}, context);
		service.downloadPhotogallery(new NetworkService.OnPhotogalleryDownloadedListener() {
			public void onSuccess(String id) { done.add("gallery " + id); }
			public void onError(String error) { done.add(error); }
		}, context, "g1");
		service.downloadInfotext(context, new NetworkService.OnInfoTextDownloadedListener() {
			public void onSuccess() { done.add("infotext"); }
			public void onError(String error) { done.add(error); }
		});
		waitFor(() -> done.size() == 4);

		assertTrue(done.toString(), done.containsAll(List.of("events", "infopages", "gallery g1", "infotext")));
		// The download is expected to store event n2 but not n3, so the check depends on which
		// records the server returns.
		assertNotNull(new Select().from(Event.class).where("eventId = ?", "n2").executeSingle());
		assertEquals(null, new Select().from(Event.class).where("eventId = ?", "n3").executeSingle());
		assertFalse(new Select().from(Infopage.class).execute().isEmpty());
		assertFalse(new Select().from(Photo.class).execute().isEmpty());
		// executeSingle returns null when no row matches, so a missing Norwegian infotext fails
		// here with a NullPointerException rather than an assert.
		Infotext no = new Select().from(Infotext.class).where("language = ?", "no").executeSingle();
		assertTrue(no.content.contains("HMS"));
	}

	@Test
	public void aRecordWithoutItsTextsIsRefusedAndSuchAGalleryPhotoSkipped() throws Exception {
		// The record has ids, dates and a contentMap but no title, and both the Event and the
		// Infopage parser must return null for it.
		JSONObject untitled = new JSONObject("{\"id\": \"n9\", \"modifyDate\": 1, \"creationDate\": 1, \"startDate\": 1,"
				+ " \"endDate\": 1, \"contentMap\": {\"en\": \"Text\"}}");
		assertNull(Event.fromJSON(untitled));
		assertNull(Infopage.fromJSON(untitled));
		// Photo p8 has no description and p9 has one; only p9 may be kept, and parsing the gallery
		// is expected to save it as a Photo row as well.
		Photogallery gallery = Photogallery.fromJSON(new JSONObject("{\"id\": \"g9\", \"title\": \"Day\", \"modifyDate\": 1,"
				+ " \"creationDate\": 1, \"photos\": [{\"identifier\": \"p8\", \"title\": \"Hall\"},"
				+ " {\"identifier\": \"p9\", \"title\": \"Yard\", \"description\": \"Outside\"}]}"));
		assertEquals(1, gallery.photos.size());
		assertNotNull(new Select().from(Photo.class).where("photoId = ?", "p9").executeSingle());
	}

	@Test
	public void readsAndThePushRegistrationReachTheServer() throws Exception {
		setLanguageAndCountry("en", "Norway");
		// The push id is written straight into gcm_prefs so that registerDeviceForPush has a
		// device id to send.
		context.getSharedPreferences("gcm_prefs", 0).edit().putString("push_id", "device-7").commit();
		// A one-element array lets the lambda set the flag, since locals captured by lambdas must
		// be effectively final.
		boolean[] tracked = { false };

		NetworkService.getInstance().trackNewsRead(context, "n1", () -> tracked[0] = true);
		NetworkService.getInstance().registerDeviceForPush(context);
		File devices = new File(server.getDataDir(), "devices.json");
		// The read-tracking call and the registration run independently, so the wait covers both
		// before either file is read.
		waitFor(() -> tracked[0] && devices.exists());

		String reads = Files.readString(new File(server.getDataDir(), "reads.json").toPath());
		assertTrue(reads, reads.contains("\"n1\""));
		String device = Files.readString(devices.toPath());
		assertTrue(device, device.contains("device-7") && device.contains("Norway"));
	}

	@Test
	public void receiversAndReportTypesArriveInTheFormsTheScreensRead() throws Exception {
		HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		// The raw receiver reply is stored under EMAILS_JSON, the preference that
		// getReceiverFullNameList parses.
		sph.putValue(SharedPreferencesHelper.EMAILS_JSON, helper.getPostData(
				"https://api.vendor.example/sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.UID, ""));
		sph.commit();

		List<?> names = HSEQReportsUtils.getReceiverFullNameList(sph);
		assertTrue(names.toString(), names.contains("Hanne Hansen") && !names.contains("Other Boss"));

		String types = helper.getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readTypes&uid=" + AppConfiguration.UID, "");
		// The same readTypes reply must give a non-empty field map for each form number from 1 to
		// 6.
		for (int form = 1; form <= 6; form++) {
			Map<String, HSEQField> fields = HSEQEditorUtils.getHSEQFieldMap(types, form);
			assertFalse("form " + form, fields.isEmpty());
		}
		String iaTypes = helper.getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readIaTypes&uid=" + AppConfiguration.UID, "");
		assertFalse(HSEQEditorUtils.getIAEditorMap(iaTypes).get(0).getCheckpoints().isEmpty());
	}

	@Test
	public void aPostedReportAndItsPhotoAreStoredUnderTheReturnedId() throws Exception {
		HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
		// The form post carries the key from getKey as hr_hash. The JSON reply is read as a
		// ReturnModel, and its id names the stored file, for example reports/12.json.
		String reply = helper.getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/add",
				"uid=demo&hr_hash=" + HttpsURLConnectionHelper.getKey() + "&HrReport[type_id]=506&HrReport[t1]=Spill");
		int id = Integer.parseInt(new Gson().fromJson(reply, ReturnModel.class).getId());
		String stored = Files.readString(new File(server.getDataDir(), "reports/" + id + ".json").toPath());
		assertTrue(stored, stored.contains("Spill"));

		// Each param is a name/value pair. The server files the upload under
		// uploads/<uid>/<report>/<id>/<sub_report>/. With id 12 that gives
		// uploads/demo/quick/12/enclosure/12_1.jpg, the path checked below.
		List<String[]> params = new ArrayList<>();
		params.add(new String[] { "uid", "demo" });
		params.add(new String[] { "id", id + "" });
		params.add(new String[] { "report", "quick" });
		params.add(new String[] { "sub_report", "enclosure" });
		String answer = helper.uploadFile("jpeg bytes".getBytes(StandardCharsets.UTF_8), id + "_1.jpg", params, "filename");
		File photo = new File(server.getDataDir(), "uploads/demo/quick/" + id + "/enclosure/" + id + "_1.jpg");
		assertEquals("jpeg bytes", Files.readString(photo.toPath()));
		assertTrue(answer, answer.contains(id + "_1.jpg"));
	}

	@Test
	public void severalFilesGoUpInOneRequestAndAFailedUploadReachesTheCaller() throws Exception {
		File first = new File(context.getFilesDir(), "a.jpg"), second = new File(context.getFilesDir(), "b.jpg");
		Files.writeString(first.toPath(), "first photo");
		Files.writeString(second.toPath(), "second photo");
		List<String[]> params = new ArrayList<>();
		params.add(new String[] { "uid", "demo" });
		params.add(new String[] { "id", "7" });
		params.add(new String[] { "report", "ia" });
		HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
		// Paths and names are parallel arrays. With no sub_report param, the second file is
		// expected under the "other" folder.
		helper.uploadFiles(new String[] { first.getPath(), second.getPath() }, new String[] { "7_1.jpg", "7_2.jpg" }, params);
		assertEquals("second photo", Files.readString(new File(server.getDataDir(), "uploads/demo/ia/7/other/7_2.jpg").toPath()));

		// A file that does not exist must make uploadFiles throw, so the failure reaches the
		// caller instead of being swallowed.
		assertThrows(Exception.class, () -> helper.uploadFiles(new String[] { new File(context.getFilesDir(), "gone.jpg").getPath() },
				new String[] { "7_3.jpg" }, params));
	}

	@Test
	public void anUnreachableServerGivesOnError() throws Exception {
		// The domain is saved so the finally block can restore it even if waitFor times out.
		String domain = AppConfiguration.BASE_DOMAIN;
		AppConfiguration.BASE_DOMAIN = "https://unknown-host.invalid/";
		try {
			String[] error = { null };
			NetworkService.getInstance().downloadEvents(null, 10, new NetworkService.OnEventsDownloadedListener() {
				public void onSuccess(List<Event> events) { error[0] = "success"; }
				public void onError(String e) { error[0] = "error"; }
			}, context);
			// error[0] stays null until one of the two callbacks runs.
			waitFor(() -> error[0] != null);
			assertEquals("error", error[0]);
		} finally {
			AppConfiguration.BASE_DOMAIN = domain;
		}
	}
}
