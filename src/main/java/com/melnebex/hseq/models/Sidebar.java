/*
 * Filters a list of SidebarModule objects down to the ones shown, combining each module's
 * isVisible flag with a boolean from SharedPreferences and, for the timesheets module, the stored
 * language. Each call builds a new list.
 */
package com.melnebex.hseq.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.SharedPreferencesHelper;

public class Sidebar
{	
	private SharedPreferencesHelper sph;

	private List<SidebarModule> sidebarModules;
	
	public Sidebar(Context context, List<SidebarModule> sidebarModules)
	{
		sph = new SharedPreferencesHelper(context);
		this.sidebarModules = sidebarModules;
	}

	public List<SidebarModule> getVisibleSidebarModules()
	{
		List<SidebarModule> visibleSidebarModules = new ArrayList<SidebarModule>();
		if (sidebarModules != null)
		{
			for (SidebarModule sidebarModule : sidebarModules)
			{
				boolean enabledInPrefs = true;
				// Modules without a pref key skip the lookup, and a key that has never been stored
				// counts as enabled through the default of true.
				if (sidebarModule.getVisiblePrefKey() != null)
				{
					enabledInPrefs = sph.getBoolean(sidebarModule.getVisiblePrefKey(), true);
				}
				if (sidebarModule.isVisible() && enabledInPrefs)
				{
					// timesheets are only offered for English and Norwegian
					if (sidebarModule.getId().equals("TIMESHEETS")) 
					{
						String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
						// A missing language value hides the timesheets module as well.
						if (lang != null && (lang.equals("en") || lang.equals("no"))) 
						{
							visibleSidebarModules.add(sidebarModule);
						}
					}
					else
					{
						visibleSidebarModules.add(sidebarModule);
					}
				}
			}
		}
		return visibleSidebarModules;
	}
}
