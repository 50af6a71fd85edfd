/*
 * Base for bottom-sheet pickers: subclasses add NumberPicker wheels through addWheel and implement
 * onConfirm to read them. titleView and wheelLayout exist from construction, so setTitle and added
 * wheels work before or after showing. The dialog and its cancel/title/confirm bar are built on
 * the first show and reused afterwards. Cancel only dismisses, and confirm dismisses and then
 * calls onConfirm.
 */
package cn.tm.taskmall.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * 选择器的公共部分：底部弹出的对话框，上方“取消/标题/确定”，下方一排滚轮
 */
abstract class BasePickerView {

	protected Context context;
	private LinearLayout wheelLayout;
	private Dialog dialog;
	private TextView titleView;
	private boolean cancelable = true;

	BasePickerView(Context context) {
		this.context = context;
		wheelLayout = new LinearLayout(context);
		wheelLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
	}

	protected NumberPicker addWheel() {
		NumberPicker wheel = new NumberPicker(context);
		// 不弹出输入法
		wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// Zero width with weight 1 makes all wheels share the row width equally.
		wheelLayout.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return wheel;
	}

	/**
	 * 确定时回调选中的值
	 */
	protected abstract void onConfirm();

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * 点返回键或对话框外部能否关闭
	 */
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setCyclic(boolean cyclic) {
		// The cast holds because wheelLayout only ever receives views from addWheel.
		for (int i = 0; i < wheelLayout.getChildCount(); i++) {
			((NumberPicker) wheelLayout.getChildAt(i)).setWrapSelectorWheel(cyclic);
		}
	}

	public void show() {
		// Built once, so later shows reuse the same dialog and views and the wheel positions carry
		// over between openings.
		if (dialog == null) {
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
			LinearLayout bar = new LinearLayout(context);
			TextView cancelView = new TextView(context);
			cancelView.setText("取消");
			cancelView.setPadding(padding, padding, padding, padding);
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			TextView submitView = new TextView(context);
			submitView.setText("确定");
			submitView.setTextColor(0xff007aff);
			submitView.setPadding(padding, padding, padding, padding);
			submitView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onConfirm();
				}
			});
			bar.addView(cancelView);
			// Weight 1 lets the title fill the space between the cancel and confirm buttons.
			bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			bar.addView(submitView);
			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setBackgroundColor(Color.WHITE);
			root.addView(bar);
			root.addView(wheelLayout);
			dialog.setContentView(root);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}
		// Applied on every show, not only while building, so a setCancelable call made between
		// shows takes effect.
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.show();
	}
}
