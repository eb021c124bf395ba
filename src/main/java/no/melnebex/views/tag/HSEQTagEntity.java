package no.melnebex.views.tag;

/**
 * One tag: the text shown, the id of the option it stands for, and whether it starts checked.
 */
public class HSEQTagEntity {

	private String title;
	private String id;
	/**
	 * Only the starting selection. Taps in FlowTagLayout never change it.
	 */
	private boolean checked;

	public HSEQTagEntity(String title, String id, boolean checked) {
		this.title = title;
		this.id = id;
		this.checked = checked;
	}

	public String getTitle() {
		return title;
	}

	public String getId() {
		return id;
	}

	public boolean isChecked() {
		return checked;
	}
}
