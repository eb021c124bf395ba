// Small working replacement for UITableView's Item, written from this app's calls; not the original.
package br.com.dina.ui.model;

/** One row of a UITableView: a title and an optional summary line. */
public class Item {

	private final String title;
	private String summary;

	public Item(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
