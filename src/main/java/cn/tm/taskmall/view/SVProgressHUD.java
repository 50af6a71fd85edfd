/*
 * Builds a centred dark rounded box with a spinner and a status line, hosts it in a
 * SuspensionView, and forwards show, dismiss and state queries to it. The mask type is fixed to
 * Black, so the screen behind dims and touches outside do not close the box.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载提示框：居中的转圈和状态文字，淡入淡出（动画见 SVProgressHUDAnimateUtil）。
 */
public class SVProgressHUD {

	/**
	 * 遮罩类型：Black 背景变暗且点外部不关闭；BlackCancel 变暗、点外部关闭；ClearCancel 不变暗、点外部关闭
	 */
	public enum SVProgressHUDMaskType {
		Black, BlackCancel, ClearCancel
	}

	private TextView statusText;
	private SuspensionView suspensionView;

	public SVProgressHUD(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (16 * density);
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);
		box.setPadding(padding, padding, padding, padding);
		box.setMinimumWidth((int) (100 * density));
		GradientDrawable background = new GradientDrawable();
		// Black with 0xcc alpha, so the box is partly see-through under the white text.
		background.setColor(0xcc000000);
		background.setCornerRadius(8 * density);
		box.setBackgroundDrawable(background);
		box.addView(new ProgressBar(context));
		statusText = new TextView(context);
		statusText.setTextColor(Color.WHITE);
		statusText.setGravity(Gravity.CENTER);
		statusText.setPadding(0, padding / 2, 0, 0);
		box.addView(statusText);

		// SuspensionView lays its window out full width, so this FrameLayout fills that width and
		// centres the wrap-content box inside it.
		FrameLayout root = new FrameLayout(context);
		root.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		suspensionView = new SuspensionView(context, root, SuspensionView.AnimDirectionType.DEFAULT,
				SVProgressHUDMaskType.Black);
	}

	/**
	 * The text is set before showing; calling again while visible only changes the text, and a
	 * pending fade-out is cancelled because SuspensionView.show removes the delayed dismiss.
	 */
	public void showWithStatus(String status) {
		statusText.setText(status);
		suspensionView.show();
	}

	public boolean isShowing() {
		return suspensionView.isShowing();
	}

	public void dismiss() {
		suspensionView.dismiss();
	}

	public void dismissImmediately() {
		suspensionView.dismissImmediately();
	}
}
