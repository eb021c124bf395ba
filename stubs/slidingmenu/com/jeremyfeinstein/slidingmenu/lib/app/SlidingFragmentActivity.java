// Small working replacement for SlidingMenu's SlidingFragmentActivity, written from this app's calls; not the original.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A FragmentActivity whose window holds a {@link SlidingMenu}: setContentView fills the content
 * part, setBehindContentView the menu part, so findViewById finds views of both.
 */
public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
		super.setContentView(slidingMenu, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/**
	 * Only the layout form goes into the content part here; the library sends setContentView(View)
	 * there too.
	 */
	@Override
	public void setContentView(int layoutResID) {
		slidingMenu.getAbove().removeAllViews();
		getLayoutInflater().inflate(layoutResID, slidingMenu.getAbove(), true);
	}

	public void setBehindContentView(int layoutResID) {
		slidingMenu.getBehind().removeAllViews();
		getLayoutInflater().inflate(layoutResID, slidingMenu.getBehind(), true);
	}

	public void toggle() {
		slidingMenu.toggle();
	}
}
