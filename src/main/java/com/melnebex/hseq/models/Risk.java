/*
 * ORMDroid entity for one risk row with an int primary key id, an sja_id field and plain getters
 * and setters. isFinished decides whether the row holds all the text and values that its riskValue
 * requires.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

public class Risk extends Entity implements Serializable
{	
	private static final long serialVersionUID = 1L;
	
	@Column(primaryKey = true)
	public int id;
	public int sja_id;
	public String attr1;
	public String attr2;		
	public String subtask;
	public String desc;
	public int riskValue;
	public String whichActions;
	/**
	 * Starts at 2, so the newRiskValue check in isFinished does not apply until this is set to 1.
	 */
	public int actionPerformed = 2;
	public int newRiskValue;
	public String comments;
	public int sort;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSja_id() {
		return sja_id;
	}

	public void setSja_id(int sja_id) {
		this.sja_id = sja_id;
	}

	public String getAttr1() {
		return attr1;
	}

	public void setAttr1(String attr1) {
		this.attr1 = attr1;
	}

	public String getAttr2() {
		return attr2;
	}

	public void setAttr2(String attr2) {
		this.attr2 = attr2;
	}

	public String getSubtask() {
		return subtask;
	}

	public void setSubtask(String subtask) {
		this.subtask = subtask;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getRiskValue() {
		return riskValue;
	}

	public void setRiskValue(int riskValue) {
		this.riskValue = riskValue;
	}

	public String getWhichActions() {
		return whichActions;
	}

	public void setWhichActions(String whichActions) {
		this.whichActions = whichActions;
	}

	public int getActionPerformed() {
		return actionPerformed;
	}

	public void setActionPerformed(int actionPerformed) {
		this.actionPerformed = actionPerformed;
	}

	public int getNewRiskValue() {
		return newRiskValue;
	}

	public void setNewRiskValue(int newRiskValue) {
		this.newRiskValue = newRiskValue;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	/**
	 * Requires non-blank subtask and desc. When riskValue is above 1, whichActions and attr1 must
	 * also be non-blank, and when actionPerformed is 1, newRiskValue must be positive. For
	 * example, riskValue 3 with whichActions "x" but attr1 blank returns false, while riskValue 1
	 * needs neither.
	 */
	public boolean isFinished() {
		if (subtask == null || subtask.trim().length() == 0) return false;
		if (desc == null || desc.trim().length() == 0) return false;
		// Blank means null or only whitespace, since trim() runs before the length test.
		if (riskValue > 1 && (whichActions == null || whichActions.trim().length() == 0)) return false;
		if (riskValue > 1 && (attr1 == null || attr1.trim().length() == 0)) return false;
		if (actionPerformed == 1 && newRiskValue <= 0) return false;

		return true;
	}
}
