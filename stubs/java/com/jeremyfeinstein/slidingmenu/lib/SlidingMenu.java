// Working replacement for the SlidingMenu library's SlidingMenu: a FrameLayout holding the content
// and, on top at the left, the behind (menu) view, which stays hidden until toggle()/showMenu().
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final LinearLayout behind;
	private final View shadow;
	private View content;
	private View menu;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private float downX;
	private float downY;
	private boolean swipedOpen;

	public SlidingMenu(Context context) {
		super(context);
		behind = new LinearLayout(context);
		behind.setOrientation(LinearLayout.HORIZONTAL);
		// 菜单区域自己消费触摸，不传给下面的内容
		behind.setClickable(true);
		behind.setVisibility(GONE);
		shadow = new View(context);
		behind.addView(shadow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(behind, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		addView(view, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		if (menu != null) {
			behind.removeView(menu);
		}
		menu = view;
		int width = getResources().getDisplayMetrics().widthPixels;
		behind.addView(view, 0, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setBehindWidth(int width) {
		if (menu != null) {
			menu.getLayoutParams().width = width;
			menu.requestLayout();
		}
	}

	public void setShadowWidth(int width) {
		shadow.getLayoutParams().width = width;
		shadow.requestLayout();
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == VISIBLE;
	}

	public void showMenu() {
		behind.setVisibility(VISIBLE);
	}

	public void showContent() {
		behind.setVisibility(GONE);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	// 菜单打开时，点菜单右侧的内容区域关闭菜单；菜单关闭时，按触摸模式向右滑动打开菜单
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isMenuShowing()) {
			return ev.getX() > behind.getWidth();
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			return false;
		}
		boolean allowed = touchModeAbove == TOUCHMODE_FULLSCREEN
				|| (touchModeAbove == TOUCHMODE_MARGIN && downX < 48 * getResources().getDisplayMetrics().density);
		float dx = ev.getX() - downX;
		if (allowed && ev.getAction() == MotionEvent.ACTION_MOVE
				&& dx > 3 * ViewConfiguration.get(getContext()).getScaledTouchSlop()
				&& dx > 2 * Math.abs(ev.getY() - downY)) {
			showMenu();
			swipedOpen = true;
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isMenuShowing()) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP && !swipedOpen) {
			showContent();
		}
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			swipedOpen = false;
		}
		return true;
	}
}
