/*
 * Serializable editor entry built by getIAEditorMap, one per root JSON object. Its id comes from
 * binding. Labels are filled from "label", and checkpoints from "checkpoints", each converted to
 * an IACheckpoint.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class IAEditor implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String id;
	private ArrayList<HSEQLabel> labels;
	/**
	 * Keeps the order of the "checkpoints" JSON array.
	 */
	private ArrayList<IACheckpoint> checkpoints;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public ArrayList<HSEQLabel> getLabels() {
		return labels;
	}
	public void setLabels(ArrayList<HSEQLabel> labels) {
		this.labels = labels;
	}
	public ArrayList<IACheckpoint> getCheckpoints() {
		return checkpoints;
	}
	public void setCheckpoints(ArrayList<IACheckpoint> checkpoints) {
		this.checkpoints = checkpoints;
	}
	
	
	

}
