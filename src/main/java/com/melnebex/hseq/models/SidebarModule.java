package com.melnebex.hseq.models;

/**
 * One sidebar entry. visiblePrefKey (may be null) names a boolean preference that can hide it.
 */
public class SidebarModule
{
	private String id;
	private String visiblePrefKey;
	private boolean visible;

	public SidebarModule(String id, String visiblePrefKey, boolean visible) {
		this.id = id;
		this.visiblePrefKey = visiblePrefKey;
		this.visible = visible;
	}

	public String getId() {
		return id;
	}

	public String getVisiblePrefKey() {
		return visiblePrefKey;
	}

	public boolean isVisible() {
		return visible;
	}
}
