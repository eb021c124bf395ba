/*
 * ActiveAndroid model for an info page keyed by infopageId, filled from server JSON and read in a
 * chosen language. fromJSON reuses the stored row with that id or makes a new one. It overwrites
 * the fields on every call, whatever the modifyDate, and returns the page unsaved, so the caller
 * must save it. Title and content are kept as JSON object text and decoded on each call.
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

@Table(name = "infopages")
public class Infopage extends Model
{

	@Column(name = "infopageId")
	public String infopageId;
	@Column(name = "title_map")
	public String titleMap;
	@Column(name = "content_map")
	public String contentMap;
	/**
	 * Neither read nor sent is assigned by fromJSON, so a reused row keeps them and a new row
	 * starts at 0.
	 */
	@Column(name = "read")
	public int read;
	@Column(name = "creationDate")
	public Date creationDate;
	@Column(name = "modifyDate")
	public Date modifyDate;
	@Column(name = "startDate")
	public Date startDate;
	@Column(name = "photoThumb")
	public String photoThumb;
	@Column(name = "photoDevice")
	public String photoDevice;
	@Column(name = "photoOriginal")
	public String photoOriginal;
	/**
	 * Set through optInt, so a missing or non-numeric sort value in the JSON becomes 0, never
	 * null.
	 */
	@Column(name = "sort")
	public Integer sort;
	@Column(name = "sent")
	public int sent;
	
	public static Infopage fromJSON(JSONObject jsonObject) {

		try {
			String id = jsonObject.getString("id");
			Infopage infopage = new Select().from(Infopage.class).where("infopageId = ?", id).executeSingle();
			
			if (infopage == null) infopage = new Infopage();

			Date dateModified = new Date(jsonObject.getLong("modifyDate"));

			// There is no newer-modifyDate check here as there is in Event, so an older payload
			// replaces newer stored fields.
			infopage.infopageId = id; 
			infopage.titleMap = jsonObject.getJSONObject("titleMap").toString();
			infopage.contentMap = jsonObject.getJSONObject("contentMap").toString();
			infopage.creationDate = new Date(jsonObject.getLong("creationDate"));
			infopage.modifyDate = dateModified;
			infopage.startDate = new Date(jsonObject.getLong("startDate"));
			infopage.sort = jsonObject.optInt("sort");

			// A missing photo or file object leaves the matching URL field as it was.
			JSONObject photo = jsonObject.optJSONObject("photo");
			if (photo != null) {
				JSONObject thumbnailFile = photo.optJSONObject("thumbnailFile");
				if (thumbnailFile != null) infopage.photoThumb = thumbnailFile.getString("url");
				JSONObject deviceFile = photo.optJSONObject("deviceFile");
				if (deviceFile != null) infopage.photoDevice = deviceFile.getString("url");
				JSONObject originalFile = photo.optJSONObject("originalFile");
				if (originalFile != null) infopage.photoOriginal = originalFile.getString("url");
			}

			return infopage;
		}
		catch (JSONException e) {
			e.printStackTrace();
			// A missing required key, such as titleMap or startDate, yields null; earlier
			// assignments remain on the in-memory object.
			return null;
		}
	}


	/**
	 * Picks the requested language if its text is non-empty, else the first non-empty value in
	 * HashMap order, else "".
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
	 * Same lookup as getTitle, over contentMap.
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
