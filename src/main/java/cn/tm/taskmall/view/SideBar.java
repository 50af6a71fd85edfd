/*
 * Draws the 27 index letters evenly down its height and maps the touch Y to a letter index. While
 * pressed it tints its background, shows the letter in the optional hint TextView and calls the
 * listener when the index changes or on each new press. Release or cancel hides the hint and
 * clears the tint but keeps the red highlight on the last letter.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 右侧 A-Z 字母索引条：按住滑动时回调所选字母，并在提示框中显示该字母
 */
public class SideBar extends View {

	public interface OnLetterSelectedListener {
		void onLetterSelected(String letter);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	/**
	 * 当前选中字母的下标（-1 为未选）；oldChoode 为上一次的下标，选中的字母没有条目时使用者把它恢复回来
	 */
	public int chooseIndex = -1;
	public int oldChoode = -1;

	private OnLetterSelectedListener listener;
	private TextView mTextView;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 显示当前字母的提示框
	 */
	public void setmTextView(TextView textView) {
		mTextView = textView;
	}

	public void setLetterSelectedListener(OnLetterSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets an equal band; text size is 80% of the band, capped at 12sp, so only a
		// short bar shrinks the letters.
		float itemHeight = (float) getHeight() / LETTERS.length;
		paint.setTextSize(Math.min(itemHeight * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity));
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == chooseIndex ? Color.RED : Color.GRAY);
			// The baseline sits at the band's bottom minus half the space left over by the text;
			// e.g. band 40 and text 12 give a baseline of 40 * (i + 1) - 14.
			canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * (i + 1) - (itemHeight - paint.getTextSize()) / 2,
					paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// E.g. height 540 and y 100 give 100 / 540 * 27 = 5, the letter F; a Y outside the view
		// gives an index out of range, which the check below ignores, so dragging past either end
		// keeps the last letter.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			if (mTextView != null) {
				mTextView.setVisibility(View.GONE);
			}
			break;
		default:
			setBackgroundColor(0x22000000);
			// 选中的字母松手后保留；重新按下时即使是同一字母也回调，列表才会再跳过去
			if ((index != chooseIndex || event.getAction() == MotionEvent.ACTION_DOWN) && index >= 0 && index < LETTERS.length) {
				oldChoode = chooseIndex;
				chooseIndex = index;
				if (mTextView != null) {
					mTextView.setText(LETTERS[index]);
					mTextView.setVisibility(View.VISIBLE);
				}
				if (listener != null) {
					listener.onLetterSelected(LETTERS[index]);
				}
			}
			break;
		}
		invalidate();
		// Returning true, including for ACTION_DOWN, keeps the rest of the gesture coming to this
		// view.
		return true;
	}
}
