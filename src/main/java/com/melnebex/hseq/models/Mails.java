package com.melnebex.hseq.models;

/**
 * One receiver of the get_emails list (Gson maps the JSON keys email, setting_id, full_name).
 */
public class Mails
{
	/**
	 * Field names must match the JSON keys, since Gson maps by field name; a renamed field stays
	 * null.
	 */
	private String email;
	private String setting_id;
	private String full_name;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSetting_id() {
		return setting_id;
	}

	public void setSetting_id(String setting_id) {
		this.setting_id = setting_id;
	}

	public String getFull_name() {
		return full_name;
	}

	public void setFull_name(String full_name) {
		this.full_name = full_name;
	}
}
