/*
 * Serializable holder for an id and its language texts. It has the same shape as IACheckpoint, but
 * getIAEditorMap fills IACheckpoint rather than this class.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Checkpoint implements Serializable{
	
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Language variants of the checkpoint text, one HSEQLabel per language.
	 */
	private ArrayList<HSEQLabel> texts;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayList<HSEQLabel> getTexts() {
		return texts;
	}

	public void setTexts(ArrayList<HSEQLabel> texts) {
		this.texts = texts;
	}

	

}
