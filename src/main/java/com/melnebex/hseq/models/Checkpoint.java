package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * ormdroid entity for one answered checkpoint of an IA (ai_id), ordered by sort. checkpoint is the
 * answer: 0 none, 1 yes, 2 no, 3 n/a, 4 yes/no. desc and cpIndex are the cause chosen for "no",
 * imagePath a bare file name (".jpg" added by readers).
 */
public class Checkpoint extends Entity implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Column(primaryKey = true)
	public int id;
	public int ai_id;
	public String dbId;
	public String title;
	public String tooltip;
	/**
	 * 0 means unanswered. The codes 0-4 must agree with getCheckpointDBValue and isFinished.
	 */
	public int checkpoint = 0;
	public String desc;
	public int cpIndex;
	public String comment;
	public String imagePath;
	public int sort;

	public int getId() {
		return id;
	}

	public void setAi_id(int ai_id) {
		this.ai_id = ai_id;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	/**
	 * Boxed to Integer, but the int field behind it means the result is never null.
	 */
	public Integer getCheckpoint() {
		return checkpoint;
	}

	public void setCheckpoint(int checkpoint) {
		this.checkpoint = checkpoint;
	}

	/**
	 * The answer as the server takes it: yes, no, na, yesno; "" when unanswered.
	 */
	public String getCheckpointDBValue() {
		// Any value outside 1-4, 0 included, gives "".
		switch (checkpoint) {
		case 1:
			return "yes";
		case 2:
			return "no";
		case 3:
			return "na";
		case 4:
			return "yesno";
		default:
			return "";
		}
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getCpIndex() {
		return cpIndex;
	}

	public void setCpIndex(int cpIndex) {
		this.cpIndex = cpIndex;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	/**
	 * Finished when answered (1-4); a "no" (2) also needs a cause.
	 */
	public boolean isFinished() {
		// e.g. checkpoint 2 with desc "  " is not finished; checkpoint 3 with no desc is.
		if (checkpoint < 1 || checkpoint > 4) return false;
		if (checkpoint == 2 && (desc == null || desc.trim().length() == 0)) return false;
		return true;
	}
}
