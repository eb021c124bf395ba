package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One object of a quick report type's "fields" array. column is the form field's db id (e.g.
 * "t1"), is_mandatory "1" or "0". labels and options are set by HSEQEditorUtils from the "label"
 * and "options" arrays.
 */
public class HSEQField implements Serializable {

	/**
	 * Fixed, so serialized instances stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String column;
	private String is_mandatory;
	private ArrayList<HSEQLabel> labels;
	private ArrayList<HSEQOption> options;

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	/**
	 * A string, not a boolean: a required field is told by comparing with "1".
	 */
	public String getIs_mandatory() {
		return is_mandatory;
	}

	public void setIs_mandatory(String is_mandatory) {
		this.is_mandatory = is_mandatory;
	}

	public ArrayList<HSEQLabel> getLabels() {
		return labels;
	}

	public void setLabels(ArrayList<HSEQLabel> labels) {
		this.labels = labels;
	}

	public ArrayList<HSEQOption> getOptions() {
		return options;
	}

	public void setOptions(ArrayList<HSEQOption> options) {
		this.options = options;
	}

}
