/*
 * Serializable choice for an editor field. getHSEQFieldMap binds its id from JSON, then fills
 * labels from the option's "text" array. getLanguageLabelByLabels can pick the label to display
 * from these.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <option>选项</option>
 * 
 */
public class HSEQOption implements Serializable {
	private static final long serialVersionUID = 1L;
	
	
	private String id; // ID
	/**
	 * Holds the option text in each language, with one HSEQLabel per language.
	 */
	private ArrayList<HSEQLabel> labels; // 字段标签名称
			
	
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

	

	

}
