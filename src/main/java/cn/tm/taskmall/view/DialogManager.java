/*
 * Shows a dark rounded dialog with a recording hint and a horizontal progress bar used as a volume
 * meter. The dialog is built on the first showRecordingDialog and reused, and each show resets the
 * meter to 1. Level updates and dismissal do nothing unless the dialog is showing, so calls made
 * before the first show or after dismissal have no effect.
 */
package cn.tm.taskmall.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 录音时的提示框：“正在录音”和音量条
 */
public class DialogManager {

	/**
	 * Progress bar maximum: a level of MAX_LEVEL fills the bar, and 3 fills three fifths of it.
	 */
	private static final int MAX_LEVEL = 5;

	private Context context;
	private Dialog dialog;
	private ProgressBar voiceLevel;

	public DialogManager(Context context) {
		this.context = context;
	}

	public void showRecordingDialog() {
		if (dialog == null) {
			float density = context.getResources().getDisplayMetrics().density;
			int padding = (int) (16 * density);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			layout.setPadding(padding, padding, padding, padding);
			GradientDrawable background = new GradientDrawable();
			background.setColor(0xcc000000);
			background.setCornerRadius(8 * density);
			layout.setBackgroundDrawable(background);
			TextView label = new TextView(context);
			label.setText("正在录音，手指上滑取消发送");
			label.setTextColor(Color.WHITE);
			layout.addView(label);
			voiceLevel = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			voiceLevel.setMax(MAX_LEVEL);
			layout.addView(voiceLevel, new LinearLayout.LayoutParams((int) (160 * density),
					LinearLayout.LayoutParams.WRAP_CONTENT));
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(layout);
			// The window background is transparent so only the rounded layout background shows.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		voiceLevel.setProgress(1);
		dialog.show();
	}

	/**
	 * 音量等级 1 到 5
	 */
	public void updateVoiceLevel(int level) {
		if (dialog != null && dialog.isShowing()) {
			// ProgressBar clamps the value to 0..MAX_LEVEL, so an out-of-range level shows as
			// empty or full.
			voiceLevel.setProgress(level);
		}
	}

	public void dimissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
