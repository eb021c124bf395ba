/*
 * ORMDroid entity for one SJA form with an int primary key, text fields, two signatures and int
 * status fields. attr1 switches the form between the normal and QRA variants. isFinished applies a
 * field checklist that depends on the variant, while isCompleted checks only the closing part
 * shared by both.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

public class SJA extends Entity implements Serializable
{	
	private static final long serialVersionUID = 1L;
	
	@Column(primaryKey = true)
	public int id;
	public String date;
	public String name;
	public String parti;
	public String projectName;
	public String location;
	public String mainTask;
	/**
	 * Defaults to 2, so the isTotal > 0 check in isFinished and isCompleted passes until it is set
	 * to 0 or below.
	 */
	public int isTotal = 2;
	public String conclusion;
	public String signature1;
	public String signature2;
	public int complete = 0;
	public String attr1; //hvis attr1 er satt til QRA == qra risk assessment
	public String attr2;
	/**
	 * Starts at -1; only the getter and setter here touch it.
	 */
	public int upload = -1;
	
	public int getUpload() {
		return upload;
	}

	public void setUpload(int upload) {
		this.upload = upload;
	}

	/**
	 * Marks the form as QRA by overwriting whatever attr1 held.
	 */
	public void setQRA() {
		this.attr1 = "QRA";
	}
	
	/**
	 * An exact, case-sensitive match, so "qra" does not count as QRA and a null attr1 means a
	 * normal form.
	 */
	public boolean isQRA() {
		return attr1 != null && attr1.equals("QRA");
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getParti()
	{
		return parti;
	}

	public void setParti(String parti)
	{
		this.parti = parti;
	}

	public String getProjectName()
	{
		return projectName;
	}

	public void setProjectName(String projectName)
	{
		this.projectName = projectName;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getMainTask()
	{
		return mainTask;
	}

	public void setMainTask(String mainTask)
	{
		this.mainTask = mainTask;
	}

	public int getIsTotal() {
		return isTotal;
	}

	public void setIsTotal(int isTotal) {
		this.isTotal = isTotal;
	}

	public String getConclusion()
	{
		return conclusion;
	}

	public void setConclusion(String conclusion)
	{
		this.conclusion = conclusion;
	}

	public String getSignature1()
	{
		return signature1;
	}

	public void setSignature1(String signature1)
	{
		this.signature1 = signature1;
	}

	public String getSignature2()
	{
		return signature2;
	}

	public void setSignature2(String signature2)
	{
		this.signature2 = signature2;
	}

	public int getComplete() {
		return complete;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}

	/**
	 * A normal form needs non-blank date, name, projectName, location and mainTask; a QRA form
	 * skips location and mainTask. Both then need isTotal above 0 and a non-blank conclusion and
	 * signature1; parti, signature2 and attr2 are never checked.
	 */
	public boolean isFinished() {
		
		if (!isQRA()) {
			if (date == null || date.trim().equals("")) return false;
			if (name == null || name.trim().equals("")) return false;
			if (projectName == null || projectName.trim().equals("")) return false;
			if (location == null || location.trim().equals("")) return false;
			if (mainTask == null || mainTask.trim().equals("")) return false;
			if (isTotal <= 0) return false;
			else {
				if (conclusion == null || conclusion.trim().equals("")) return false;
				if (signature1 == null || signature1.trim().equals("")) return false;
			}
			
		}
		else { //QRA
			if (date == null || date.trim().equals("")) return false;
			if (name == null || name.trim().equals("")) return false;
			if (projectName == null || projectName.trim().equals("")) return false;

			if (isTotal <= 0) return false;
			else {
				if (conclusion == null || conclusion.trim().equals("")) return false;
				if (signature1 == null || signature1.trim().equals("")) return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks only the closing part: isTotal above 0 with non-blank conclusion and signature1, so a
	 * form whose header fields are all empty can still return true.
	 */
	public boolean isCompleted() {
		if (isTotal <= 0) return false;
		else {
			if (conclusion == null || conclusion.trim().equals("")) return false;
			if (signature1 == null || signature1.trim().equals("")) return false;
		}
		return true;
	}
	
}
