/*
 * Holds one quick report as an ORMDroid row: the form answers as a JSON string, up to three photo
 * file names, the chosen receiver and two separate state numbers. status takes its values through
 * setInProgress and setSent, which isSent reads back. upload is a separate field that callers set
 * directly, so the two can disagree.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * ormdroid entity for a stored quick report. json holds the form's ReportItem list, the image
 * paths are bare file names (".jpg" added by readers). upload: 1 uploaded, 2 waiting for upload.
 */
public class Report extends Entity implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A freshly built Report has status 0, so until one of the setters runs it is neither in
	 * progress nor sent.
	 */
	private static final int STATUS_IN_PROGRESS = 1;
	private static final int STATUS_SENT = 2;

	@Column(primaryKey = true)
	public int id;
	public String type;
	public String date;
	/**
	 * Has a getter but no setter, so it is written through the public field.
	 */
	public String locationStr;
	public int indexOfReport;
	public String json;
	public String imagePath1;
	public String imagePath2;
	public String imagePath3;
	/**
	 * receiverMail and receiverMailIndex have setters but no getters, so they are read through the
	 * public fields.
	 */
	public String receiverMail;
	public int receiverMailIndex;
	public String receiverMailSettingId;
	public String receiverMailAddress;
	public int status;
	/**
	 * A new Report starts at 0, which is neither uploaded (1) nor waiting (2).
	 */
	public int upload;

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getLocationStr() {
		return locationStr;
	}

	public int getIndexOfReport() {
		return indexOfReport;
	}

	public void setIndexOfReport(int indexOfReport) {
		this.indexOfReport = indexOfReport;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public String getImagePath1() {
		return imagePath1;
	}

	public void setImagePath1(String imagePath1) {
		this.imagePath1 = imagePath1;
	}

	public String getImagePath2() {
		return imagePath2;
	}

	public void setImagePath2(String imagePath2) {
		this.imagePath2 = imagePath2;
	}

	public String getImagePath3() {
		return imagePath3;
	}

	public void setImagePath3(String imagePath3) {
		this.imagePath3 = imagePath3;
	}

	public void setReceiverMail(String receiverMail) {
		this.receiverMail = receiverMail;
	}

	public void setReceiverMailIndex(int receiverMailIndex) {
		this.receiverMailIndex = receiverMailIndex;
	}

	public String getReceiverMailSettingId() {
		return receiverMailSettingId;
	}

	public void setReceiverMailSettingId(String receiverMailSettingId) {
		this.receiverMailSettingId = receiverMailSettingId;
	}

	public String getReceiverMailAddress() {
		return receiverMailAddress;
	}

	public void setReceiverMailAddress(String receiverMailAddress) {
		this.receiverMailAddress = receiverMailAddress;
	}

	public int getUpload() {
		return upload;
	}

	public void setUpload(int upload) {
		this.upload = upload;
	}

	public void setInProgress() {
		this.status = STATUS_IN_PROGRESS;
	}

	public void setSent() {
		this.status = STATUS_SENT;
	}

	/**
	 * True only after setSent; a status of 0 or 1 gives false.
	 */
	public boolean isSent() {
		return status == STATUS_SENT;
	}
}
