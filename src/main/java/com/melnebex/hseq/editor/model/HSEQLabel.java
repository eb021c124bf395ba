package com.melnebex.hseq.editor.model;

import java.io.Serializable;

/**
 * A text in one language (locale code such as "en_US" or "nb_NO"). comment carries a template's
 * help HTML, tooltip a checkpoint's help HTML.
 */
public class HSEQLabel implements Serializable {

	/**
	 * Fixed, so serialized instances stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String language;
	private String value;
	private String comment;
	private String tooltip;

	/**
	 * Locale codes use an underscore, e.g. "nb_NO", not a hyphen.
	 */
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

}
