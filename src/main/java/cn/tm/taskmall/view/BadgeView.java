/*
 * Red rounded count badge that attaches itself to a target view's top-right corner and is hidden
 * at zero. Margins are kept in pixels in margins so that setTargetView can apply them.
 * setBadgeMargin also updates the current params if the badge is already attached, so either call
 * order works.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 未读数角标：显示在目标视图的右上角，数量为 0 时隐藏
 */
public class BadgeView extends TextView {

	private int[] margins = new int[4];

	public BadgeView(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setTextColor(Color.WHITE);
		setTextSize(10);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (16 * density));
		setMinHeight((int) (16 * density));
		setPadding((int) (4 * density), 0, (int) (4 * density), 0);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(8 * density);
		setBackgroundDrawable(background);
		setVisibility(View.GONE);
	}

	/**
	 * 边距，单位 dp
	 */
	public void setBadgeMargin(int left, int top, int right, int bottom) {
		float density = getResources().getDisplayMetrics().density;
		// E.g. 4dp at density 2 becomes 8px.
		margins = new int[] { (int) (left * density), (int) (top * density), (int) (right * density),
				(int) (bottom * density) };
		if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) getLayoutParams()).setMargins(margins[0], margins[1], margins[2], margins[3]);
			requestLayout();
		}
	}

	/**
	 * RelativeLayout 目标：放入其右上角；其它视图：放入其父布局（FrameLayout）右上角
	 */
	public void setTargetView(View target) {
		// A view can have only one parent, so the badge is detached before it is added again.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		ViewGroup.MarginLayoutParams lp;
		ViewGroup container;
		if (target instanceof RelativeLayout) {
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp = rlp;
			container = (ViewGroup) target;
		} else {
			// For a target that is not a RelativeLayout, the badge goes into the target's parent,
			// which must exist; TOP|RIGHT gravity only places it there if that parent is a
			// FrameLayout.
			lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.RIGHT);
			container = (ViewGroup) target.getParent();
		}
		lp.setMargins(margins[0], margins[1], margins[2], margins[3]);
		container.addView(this, lp);
	}

	public void setBadgeCount(int count) {
		// E.g. 5 shows "5", 120 shows "99+", and 0 or a negative count hides the badge.
		setText(count > 99 ? "99+" : String.valueOf(count));
		setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
