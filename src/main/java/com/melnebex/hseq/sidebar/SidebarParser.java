/*
 * Builds one SidebarModule per <module> start tag, in document order. doInBackground returns that
 * list, or null if anything throws; onPostExecute, which Android runs after it on the UI thread,
 * turns null into parsingFailed and a list into parsingCompleted.
 */
package com.melnebex.hseq.sidebar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;

import com.melnebex.hseq.models.SidebarModule;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.dns.R;

/**
 * Reads the side menu's modules from res/xml/sidebar.xml in the background and hands them to the
 * listener on the UI thread.
 */
public class SidebarParser extends AsyncTask<Void, Void, List<SidebarModule>> {

	public interface SidebarParserListener {
		void parsingCompleted(List<SidebarModule> modules);
		void parsingFailed();
	}

	private Context context;
	private SidebarParserListener listener;

	public SidebarParser(Context context, SidebarParserListener listener) {
		// Only resources are read, so the application context is kept instead of the caller's.
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	@Override
	protected List<SidebarModule> doInBackground(Void... params) {
		XmlResourceParser parser = context.getResources().getXml(R.xml.sidebar);
		try {
			List<SidebarModule> modules = new ArrayList<SidebarModule>();
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				// Only the element name is checked, so a module tag at any nesting depth is read.
				// A missing title or icon gives 0, a missing visible gives true, and missing
				// string attributes give null.
				if (event == XmlPullParser.START_TAG && parser.getName().equals("module")) {
					modules.add(new SidebarModule(
							parser.getAttributeValue(null, "id"),
							parser.getAttributeResourceValue(null, "title", 0),
							parser.getAttributeResourceValue(null, "icon", 0),
							parser.getAttributeValue(null, "fragment"),
							parser.getAttributeValue(null, "visiblePrefKey"),
							parser.getAttributeBooleanValue(null, "visible", true)));
				}
			}
			return modules;
		} catch (Exception e) {
			// Modules read before the error are discarded.
			return null;
		} finally {
			parser.close();
		}
	}

	@Override
	protected void onPostExecute(List<SidebarModule> modules) {
		// An empty list, from a file with no module tags, still counts as success.
		if (modules != null) {
			listener.parsingCompleted(modules);
		} else {
			listener.parsingFailed();
		}
	}
}
