/*
 * Holds one inspection or audit as an ORMDroid row, with public fields and accessors that only
 * read or write the matching field, with no checks. Its answers are stored separately as
 * Checkpoint rows whose ai_id links them to this IA. The complete and upload numbers are plain
 * fields that callers set, so nothing here recomputes them from the checkpoints.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * ormdroid entity for a stored inspection/audit. dbId is the id of the IA template it was made
 * from, comment the template's help HTML. complete: 1 when every checkpoint is answered.
 * upload: 1 uploaded, 0 waiting for upload.
 */
public class IA extends Entity implements Serializable
{
	/**
	 * A fixed serial id keeps serialized IA objects readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Primary key for ORMDroid; Checkpoint rows store this value in their ai_id.
	 */
	@Column(primaryKey = true)
	public int id;
	public String title;
	public String dbId;
	public String comment;
	public String date;
	public String name;
	public String parti;
	public String company;
	public String location;
	public String conclusion;
	public String signature1;
	public String signature2;
	/**
	 * The three receiver fields have separate setters and nothing here keeps them in step, so
	 * callers set index, setting id and address together.
	 */
	public int indexOfReceiver;
	public String settingIdReceiver;
	public String emailAddressReceiver;
	/**
	 * Stays 0 until a caller sets it; no method of this class counts the answered checkpoints.
	 */
	public int complete = 0;
	/**
	 * Starts at -1 so that a draft is not taken for a report waiting for upload (0).
	 */
	public int upload = -1;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParti() {
		return parti;
	}

	public void setParti(String parti) {
		this.parti = parti;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getConclusion() {
		return conclusion;
	}

	public void setConclusion(String conclusion) {
		this.conclusion = conclusion;
	}

	public String getSignature1() {
		return signature1;
	}

	public void setSignature1(String signature1) {
		this.signature1 = signature1;
	}

	public String getSignature2() {
		return signature2;
	}

	public void setSignature2(String signature2) {
		this.signature2 = signature2;
	}

	public int getIndexOfReceiver() {
		return indexOfReceiver;
	}

	public void setIndexOfReceiver(int indexOfReceiver) {
		this.indexOfReceiver = indexOfReceiver;
	}

	public String getSettingIdReceiver() {
		return settingIdReceiver;
	}

	public void setSettingIdReceiver(String settingIdReceiver) {
		this.settingIdReceiver = settingIdReceiver;
	}

	public String getEmailAddressReceiver() {
		return emailAddressReceiver;
	}

	public void setEmailAddressReceiver(String emailAddressReceiver) {
		this.emailAddressReceiver = emailAddressReceiver;
	}

	public int getComplete() {
		return complete;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}

	/**
	 * Three states: -1 new draft, 0 waiting for upload, 1 uploaded. A query for pending uploads
	 * must match 0 exactly, because a test such as "upload < 1" would also pick up drafts at -1.
	 */
	public int getUpload() {
		return upload;
	}

	public void setUpload(int upload) {
		this.upload = upload;
	}
}
