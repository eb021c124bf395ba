/*
 * Builds the side menu from DataManager's Sidebar, which must already be set when the view is
 * created, and reloads it on each "VISIBLE_TABS" broadcast. A tap looks up the module's class name
 * by reflection. An Activity is launched. Anything else is created through the fragment factory
 * and handed to MasterActivity, so the host must be a MasterActivity.
 */
package com.melnebex.hseq.sidebar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.SidebarModule;

import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.dns.R;

/**
 * The side menu: the visible modules of the sidebar parsed at start. A tap opens the module's main
 * fragment (or starts its activity); the list is rebuilt when Settings sends "VISIBLE_TABS".
 */
public class SidebarFragment extends BaseHSEQFragment {

	private ListView listView;
	/**
	 * Replaced by each showModules call; the click handler and the adapter both read this field,
	 * so both follow the latest list.
	 */
	private List<SidebarModule> modules;
	private VisibleTabsReceiver visibleTabsReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.sidebar_fragment, container, false);
		listView = (ListView) v.findViewById(R.id.sidebarList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No header view is added, so position indexes modules directly.
				String target = modules.get(position).getFragmentClassName();
				// A module that names an activity is started instead of switched to.
				try {
					if (Activity.class.isAssignableFrom(Class.forName(target))) {
						startActivity(new Intent().setClassName(getActivity(), target));
						return;
					}
				} catch (ClassNotFoundException e) {
					// An unknown class name becomes an unchecked exception, so the tap fails
					// instead of being ignored.
					throw new IllegalStateException(e);
				}
				// The default FragmentFactory needs a public no-argument constructor on the named
				// class.
				Fragment fragment = getParentFragmentManager().getFragmentFactory().instantiate(
						getActivity().getClassLoader(), target);
				((MasterActivity) getActivity()).switchToFragment(fragment, false);
			}
		});
		// The list is filled before the receiver is registered, so the first rows come from the
		// Sidebar as it is now.
		showModules();

		visibleTabsReceiver = new VisibleTabsReceiver();
		// RECEIVER_NOT_EXPORTED delivers only broadcasts sent from within this app. Paired with
		// the unregister in onDestroyView, each created view holds one registration.
		getActivity().registerReceiver(visibleTabsReceiver, new IntentFilter("VISIBLE_TABS"),
				Context.RECEIVER_NOT_EXPORTED);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Matches the registration in onCreateView; without it the activity would keep a receiver
		// that refers to this fragment's discarded list.
		getActivity().unregisterReceiver(visibleTabsReceiver);
	}

	private void showModules() {
		modules = DataManager.getInstance().getSidebar().getVisibleSidebarModules();
		// A new adapter is set instead of notifying the old one, so the whole list redraws with
		// the new modules.
		listView.setAdapter(new SidebarAdapter());
	}

	class VisibleTabsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			showModules();
		}
	}

	private class SidebarAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return modules.size();
		}

		@Override
		public Object getItem(int position) {
			return modules.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused. Icon and title are both set on every call, so a reused row
			// never shows an earlier module.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sidebar_row, parent, false);
			}
			SidebarModule module = modules.get(position);
			((ImageView) convertView.findViewById(R.id.sidebarIcon)).setImageResource(module.getIconResId());
			((TextView) convertView.findViewById(R.id.sidebarTitle)).setText(module.getTitleResId());
			return convertView;
		}
	}
}
