/*
 * Lazily created holder for the single Sidebar, so screens built later, such as SidebarFragment,
 * read the same Sidebar.
 */
package com.melnebex.hseq.models;

/**
 * Process-wide holder of the sidebar built at start-up.
 */
public class DataManager
{
	private static DataManager instance;

	private Sidebar sidebar;

	public static DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	/**
	 * Null until setSidebar has been called.
	 */
	public Sidebar getSidebar() {
		return sidebar;
	}

	public void setSidebar(Sidebar sidebar) {
		this.sidebar = sidebar;
	}
}
