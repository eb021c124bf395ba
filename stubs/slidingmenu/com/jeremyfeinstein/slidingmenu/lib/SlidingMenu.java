// Small working replacement for SlidingMenu's SlidingMenu, written from this app's calls; not the original.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A menu view lying behind the content view. Showing the menu slides the content to the right so
 * that only the behind offset of it stays on screen; a drag to the right on the content (anywhere,
 * or only from the left margin) opens it, a tap or drag to the left on the shown content closes it.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private static final int MARGIN_DP = 48;
	private static final long SLIDE_MS = 250;

	private final FrameLayout behind;
	private final FrameLayout above;

	private int shadowWidth;
	private Drawable shadowDrawable;
	private int behindOffset;
	private float fadeDegree;
	private int touchModeAbove = TOUCHMODE_MARGIN;

	private boolean menuShowing;

	private final int touchSlop;
	private float downX, downY;
	private boolean tracking, dragging;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behind = new FrameLayout(context);
		behind.setVisibility(View.INVISIBLE);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	/** The container holding the content view. */
	public FrameLayout getAbove() {
		return above;
	}

	/** The container holding the menu view. */
	public FrameLayout getBehind() {
		return behind;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		if (menuShowing) {
			above.setTranslationX(openX());
		}
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		invalidate();
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	/**
	 * showMenu and showContent are private here, while the library's SlidingMenu offers both as
	 * public methods.
	 */
	private void showMenu() {
		menuShowing = true;
		behind.setVisibility(View.VISIBLE);
		slideTo(openX());
	}

	private void showContent() {
		menuShowing = false;
		slideTo(0);
	}

	private int openX() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private void slideTo(float x) {
		above.animate().cancel();
		above.animate().translationX(x).setDuration(SLIDE_MS)
				.setUpdateListener(a -> invalidate())
				.withEndAction(() -> {
					if (!menuShowing) {
						behind.setVisibility(View.INVISIBLE);
					}
					invalidate();
				}).start();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		above.animate().cancel();
		above.setTranslationX(menuShowing ? openX() : 0);
		behind.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float x = above.getTranslationX();
		if (x <= 0) {
			return;
		}
		// The menu is dimmed while it is only partly open.
		int open = openX();
		float closed = open > 0 ? 1f - Math.min(1f, x / open) : 0f;
		int alpha = (int) (fadeDegree * closed * 255);
		if (alpha > 0) {
			canvas.save();
			canvas.clipRect(0, 0, x, getHeight());
			canvas.drawColor(Color.argb(alpha, 0, 0, 0));
			canvas.restore();
		}
		if (shadowDrawable != null && shadowWidth > 0) {
			shadowDrawable.setBounds((int) x - shadowWidth, 0, (int) x, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			if (menuShowing) {
				tracking = downX >= above.getTranslationX();
				// Touches on the shown content belong to the menu, not to the content.
				return tracking;
			}
			tracking = touchModeAbove == TOUCHMODE_FULLSCREEN
					|| downX <= MARGIN_DP * getResources().getDisplayMetrics().density;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (tracking && isHorizontalDrag(ev)) {
				dragging = true;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	private boolean isHorizontalDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		return Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && (dx > 0) != menuShowing;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!tracking) {
			return false;
		}
		float dx = ev.getX() - downX;
		float start = menuShowing ? openX() : 0;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && isHorizontalDrag(ev)) {
				dragging = true;
			}
			if (dragging) {
				behind.setVisibility(View.VISIBLE);
				above.setTranslationX(Math.max(0, Math.min(openX(), start + dx)));
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			tracking = false;
			if (!dragging) {
				// A tap on the shown content closes the menu.
				showContent();
			} else if (above.getTranslationX() > openX() / 2f) {
				showMenu();
			} else {
				showContent();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			if (menuShowing) {
				showMenu();
			} else {
				showContent();
			}
			return true;
		default:
			return true;
		}
	}
}
