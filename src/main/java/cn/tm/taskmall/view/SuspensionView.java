/*
 * Hosts a content view in a title-less transparent Dialog, placed by the gravity of its direction
 * and animated in and out. The dialog is built lazily on the first show. dismiss starts the exit
 * animation and posts dismissRunnable for its duration, while show and dismissImmediately remove
 * that post, so a show soon after dismiss keeps the window open. dismissing makes isShowing report
 * false during the exit animation, so a second dismiss is ignored.
 */
package cn.tm.taskmall.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import cn.tm.taskmall.view.SVProgressHUD.SVProgressHUDMaskType;

/**
 * 悬浮视图：把一个内容视图放在对话框窗口中，按方向滑入/滑出（或居中淡入淡出）。
 * 遮罩类型决定背景是否变暗、点外部是否关闭。
 */
public class SuspensionView {

	public enum AnimDirectionType {
		DEFAULT, DOWN2TOP, TOP2DOWN, RIGHT2LEFT
	}

	private Context context;
	private View contentView;
	private AnimDirectionType direction;
	private SVProgressHUDMaskType maskType;
	private Dialog dialog;
	// 退出动画进行中（此时视为已关闭）
	private boolean dismissing;
	/**
	 * Bound to the looper of the thread that creates this object; the delayed dismiss runs there.
	 */
	private Handler handler = new Handler();
	private Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			dismissImmediately();
		}
	};

	public SuspensionView(Context context, View contentView, AnimDirectionType direction, SVProgressHUDMaskType maskType) {
		this.context = context;
		this.contentView = contentView;
		this.direction = direction;
		this.maskType = maskType;
	}

	/**
	 * 对话框在第一次显示时才创建，Activity 的字段初始化阶段也可以 new 本类
	 */
	private void createDialog() {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A view can have only one parent, and setContentView would throw if the content were
		// still attached elsewhere.
		if (contentView.getParent() != null) {
			((ViewGroup) contentView.getParent()).removeView(contentView);
		}
		dialog.setContentView(contentView);
		// Only Black keeps outside touches from closing the dialog; both Cancel types close on an
		// outside touch.
		boolean cancel = maskType != SVProgressHUDMaskType.Black;
		dialog.setCanceledOnTouchOutside(cancel);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(getGravity());
		// Full width so the content view decides its own horizontal placement; height wraps the
		// content.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// ClearCancel leaves the screen behind undimmed; the other types dim it by half.
		if (maskType == SVProgressHUDMaskType.ClearCancel) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setDimAmount(0.5f);
		}
	}

	private int getGravity() {
		switch (direction) {
		case DOWN2TOP:
			return Gravity.BOTTOM;
		case TOP2DOWN:
			return Gravity.TOP;
		case RIGHT2LEFT:
			return Gravity.RIGHT;
		default:
			return Gravity.CENTER;
		}
	}

	private Animation getAnimation(boolean in) {
		// When SVProgressHUDAnimateUtil returns -1, a 300 ms horizontal slide by the view's own
		// width is built instead: in from one full width to 0, out from 0 to one full width.
		int id = SVProgressHUDAnimateUtil.getAnimationResource(getGravity(), in);
		if (id != -1) {
			return AnimationUtils.loadAnimation(context, id);
		}
		// 从右往左：在代码里做平移
		Animation anim = in ? new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0) : new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		anim.setDuration(300);
		return anim;
	}

	public void show() {
		if (dialog == null) {
			createDialog();
		}
		handler.removeCallbacks(dismissRunnable);
		dismissing = false;
		// The entry animation plays only when the window was closed; showing during an exit
		// animation cancels the pending close without replaying the entry.
		if (!dialog.isShowing()) {
			dialog.show();
			contentView.startAnimation(getAnimation(true));
		}
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing() && !dismissing;
	}

	/**
	 * 播放退出动画，结束后关闭
	 */
	public void dismiss() {
		if (!isShowing()) {
			return;
		}
		dismissing = true;
		Animation anim = getAnimation(false);
		contentView.startAnimation(anim);
		// The window closes only after the exit animation's duration, through dismissRunnable.
		handler.postDelayed(dismissRunnable, anim.getDuration());
	}

	/**
	 * 不播放动画，立即关闭
	 */
	public void dismissImmediately() {
		handler.removeCallbacks(dismissRunnable);
		dismissing = false;
		if (dialog != null && dialog.isShowing()) {
			// clearAnimation stops a running exit animation before the window goes away.
			contentView.clearAnimation();
			dialog.dismiss();
		}
	}
}
