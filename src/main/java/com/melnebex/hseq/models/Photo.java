/*
 * ActiveAndroid model for a single photo row, keyed by photoId and tied to a gallery through
 * photogalleryId. fromJSON reuses the stored row with the same identifier or makes a new one,
 * overwrites its fields, and returns it unsaved; Photogallery.fromJSON saves each result.
 */
package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "photos")
public class Photo extends Model
{

	@Column(name = "photoId") 
	public String photoId;
	@Column(name = "title") 
	public String title = "";
	@Column(name = "contentPreview") 
	public String contentPreview = "";
	@Column(name = "creationDate")
	public Date creationDate;
	/**
	 * fromJSON never assigns modifyDate.
	 */
	@Column(name = "modifyDate")
	public Date modifyDate;
	@Column(name = "thumbUrl") 
	public String thumbUrl;
	@Column(name = "deviceUrl") 
	public String deviceUrl;
	@Column(name = "originalUrl") 
	public String originalUrl;
	@Column(name = "photogalleryId") 
	public String photogalleryId;

	public static Photo fromJSON(JSONObject jsonObject, String photogalleryId) {
		try {
			// The key read here is identifier, not id as in the other models.
			String id = jsonObject.getString("identifier");
			Photo photo = new Select().from(Photo.class).where("photoId = ?", id).executeSingle();
			
			if (photo == null) photo = new Photo();

			photo.photoId = id;
			photo.photogalleryId = photogalleryId;
			photo.title = jsonObject.getString("title");
			photo.contentPreview = jsonObject.getString("description");

			JSONObject thumbnailFile = jsonObject.optJSONObject("thumbnailFile");
			if (thumbnailFile != null) {
				photo.thumbUrl = thumbnailFile.getString("url");
				try {
					// The creation time comes from the thumbnail's creationDate string, parsed as
					// epoch milliseconds. Any parse failure is only printed and leaves
					// creationDate unchanged, for example null for a new photo.
					photo.creationDate = new Date(Long.parseLong(thumbnailFile.getString("creationDate")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			JSONObject deviceFile = jsonObject.optJSONObject("deviceFile");
			if (deviceFile != null) photo.deviceUrl = deviceFile.getString("url");
			JSONObject originalFile = jsonObject.optJSONObject("originalFile");
			if (originalFile != null) photo.originalUrl = originalFile.getString("url");
			return photo;
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
