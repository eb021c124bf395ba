package com.melnebex.hseq.models;

/**
 * Reply of report/api/add (Gson): the id the server gave the report.
 */
public class ReturnModel
{
	/**
	 * Filled by Gson from the JSON key "id"; null when the reply lacks it.
	 */
	private String id;

	public String getId() {
		return id;
	}
}
