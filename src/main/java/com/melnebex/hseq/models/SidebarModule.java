package com.melnebex.hseq.models;

/**
 * One sidebar entry: its title and icon, the main fragment it opens, and visiblePrefKey (may be
 * null), the name of a boolean preference that can hide it.
 */
public class SidebarModule
{
	private String id;
	private int titleResId;
	private int iconResId;
	/**
	 * A fully qualified class name loaded by reflection; it may name an activity instead of a
	 * fragment.
	 */
	private String fragmentClassName;
	private String visiblePrefKey;
	/**
	 * Fixed at construction; a changed preference is only seen through a newly built
	 * SidebarModule.
	 */
	private boolean visible;

	public SidebarModule(String id, int titleResId, int iconResId, String fragmentClassName,
			String visiblePrefKey, boolean visible) {
		this.id = id;
		this.titleResId = titleResId;
		this.iconResId = iconResId;
		this.fragmentClassName = fragmentClassName;
		this.visiblePrefKey = visiblePrefKey;
		this.visible = visible;
	}

	public String getId() {
		return id;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public String getFragmentClassName() {
		return fragmentClassName;
	}

	public String getVisiblePrefKey() {
		return visiblePrefKey;
	}

	public boolean isVisible() {
		return visible;
	}
}
