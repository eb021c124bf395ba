/*
 * ActiveAndroid model for a photo gallery keyed by photogalleryId. fromJSON reuses or creates the
 * gallery row and overwrites its fields. It then converts each entry of the photos array with
 * Photo.fromJSON and saves every photo under this gallery id, but leaves saving the gallery itself
 * to the caller.
 */
package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "photogalleries")
public class Photogallery extends Model
{

	@Column(name = "photogalleryId") 
	public String photogalleryId;
	@Column(name = "title") 
	public String title = "";
	@Column(name = "creationDate")
	public Date creationDate;
	@Column(name = "modifyDate")
	public Date modifyDate;
	
	/**
	 * Not a column, so the list lives only in memory; it starts empty for a gallery loaded from
	 * the database, and fromJSON appends to it.
	 */
	public ArrayList<Photo> photos = new ArrayList<Photo>();

	public static Photogallery fromJSON(JSONObject jsonObject) {
		try {
			String id = jsonObject.getString("id");
			Photogallery photogallery = new Select().from(Photogallery.class).where("photogalleryId = ?", id).executeSingle();
			
			if (photogallery == null) photogallery = new Photogallery();

			Date dateModified = new Date(jsonObject.getLong("modifyDate"));

			photogallery.photogalleryId = id;
			photogallery.title = jsonObject.getString("title");
			photogallery.creationDate = new Date(jsonObject.getLong("creationDate"));
			photogallery.modifyDate = dateModified;

			JSONArray photosJson = jsonObject.getJSONArray("photos");

			for (int i = 0 ; i < photosJson.length(); i++) {

				JSONObject jsonPhoto = photosJson.getJSONObject(i);
				// Photo.fromJSON returns null for a photo without identifier, title or description;
				// such a photo is skipped.
				Photo photo = Photo.fromJSON(jsonPhoto, id);
				if (photo == null) continue;
				photogallery.photos.add(photo);
				// Photos are saved during parsing, so a JSONException on a later entry returns
				// null after the earlier photos are already stored.
				photo.save();
			}
			return photogallery;
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
