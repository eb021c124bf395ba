/*
 * ActiveAndroid model for an event row keyed by eventId, built from server JSON and read back in a
 * chosen language. fromJSON finds the stored row with the same id or starts a new one. It
 * refreshes the fields only when the incoming modifyDate is newer, and returns the event without
 * saving it, so the caller must call save(). Title and content are kept as JSON object text and
 * decoded on each getTitle or getContent call.
 */
package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "events")
public class Event extends Model
{

	@Column(name = "eventId")
	public String eventId;
	@Column(name = "title_map")
	public String titleMap;
	@Column(name = "content_map")
	public String contentMap;
	/**
	 * Neither read nor sent is assigned by fromJSON, so a reused row keeps its values and a new
	 * row starts at 0.
	 */
	@Column(name = "read")
	public int read;
	@Column(name = "creationDate")
	public Date creationDate;
	@Column(name = "modifyDate")
	public Date modifyDate;
	@Column(name = "startDate")
	public Date startDate;
	@Column(name = "endDate")
	public Date endDate;
	@Column(name = "photoThumb")
	public String photoThumb;
	@Column(name = "photoDevice")
	public String photoDevice;
	@Column(name = "photoOriginal")
	public String photoOriginal;
	@Column(name = "photogalleryId")
	public String photogalleryId;
	@Column(name = "videogalleryId")
	public String videogalleryId;
	@Column(name = "sent")
	public int sent;
	
	public static Event fromJSON(JSONObject jsonObject) {

		try {
			String id = jsonObject.getString("id");
			Event event = new Select().from(Event.class).where("eventId = ?", id).executeSingle();
			
			if (event == null) event = new Event();

			// The JSON values are taken as milliseconds since the epoch, which is what the Date
			// constructor expects.
			Date dateModified = new Date(jsonObject.getLong("modifyDate"));

			// A stored row with an equal or later modifyDate is returned untouched; for example,
			// stored 2000 and incoming 1500 keeps every old field.
			if (event.modifyDate == null || dateModified.compareTo(event.modifyDate) > 0) {
				//eventet har blitt modifisert - oppdater feltene
				event.eventId = id; 
				event.titleMap = jsonObject.getJSONObject("titleMap").toString();
				event.contentMap = jsonObject.getJSONObject("contentMap").toString();
				event.creationDate = new Date(jsonObject.getLong("creationDate"));
				event.modifyDate = dateModified;
				event.startDate = new Date(jsonObject.getLong("startDate"));
				event.endDate = new Date(jsonObject.getLong("endDate"));

				// When photo or one of its file objects is absent, the matching URL field keeps
				// its previous value instead of being cleared.
				JSONObject photo = jsonObject.optJSONObject("photo");
				if (photo != null) {
					JSONObject thumbnailFile = photo.optJSONObject("thumbnailFile");
					if (thumbnailFile != null) event.photoThumb = thumbnailFile.getString("url");
					JSONObject deviceFile = photo.optJSONObject("deviceFile");
					if (deviceFile != null) event.photoDevice = deviceFile.getString("url");
					JSONObject originalFile = photo.optJSONObject("originalFile");
					if (originalFile != null) event.photoOriginal = originalFile.getString("url");
				}
				
				event.photogalleryId = jsonObject.getString("photoGalleryId");
				event.videogalleryId = jsonObject.getString("videoGalleryId");
			}

			return event;
		}
		catch (JSONException e) {
			e.printStackTrace();
			// A missing or mistyped required key ends here with null, but fields assigned before
			// the failure stay changed on the in-memory object.
			return null;
		}
	}


	/**
	 * Returns the entry for language if it is non-empty, otherwise the first non-empty entry in
	 * HashMap iteration order, otherwise ""; for example, {"no":"Hei","en":""} asked for "en"
	 * gives "Hei".
	 */
	public String getTitle(String language) {
		Type type = new TypeToken<HashMap<String, String>>() {}.getType();
		HashMap<String, String> languageMap = new Gson().fromJson(titleMap, type);
		if (languageMap.containsKey(language) && languageMap.get(language) != null && languageMap.get(language).length() > 0) return languageMap.get(language);
		for(String key : languageMap.keySet()) {
			if (languageMap.get(key) != null && languageMap.get(key).length() > 0) return languageMap.get(key);
		}
		return "";
	}
	
	/**
	 * Same lookup and fallback as getTitle, applied to contentMap.
	 */
	public String getContent(String language) {
		Type type = new TypeToken<HashMap<String, String>>() {}.getType();
		HashMap<String, String> languageMap = new Gson().fromJson(contentMap, type);
		if (languageMap.containsKey(language) && languageMap.get(language) != null && languageMap.get(language).length() > 0) return languageMap.get(language);
		for(String key : languageMap.keySet()) {
			if (languageMap.get(key) != null && languageMap.get(key).length() > 0) return languageMap.get(key);
		}
		return "";
		
	}
}
