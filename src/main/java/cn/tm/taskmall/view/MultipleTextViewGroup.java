/*
 * Flow layout for tag labels. setTextViews creates one bordered TextView per string, onMeasure
 * wraps them into lines within the available width, and onLayout repeats the same wrapping to
 * place them. Both passes must keep identical rules, since onLayout relies on the measured sizes
 * and hides children past maxLine. isAdapter and the listener are read when the labels are
 * created, so set them before setTextViews.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * 标签组：一组 TextView 从左到右排列，放不下时换行；可限制最多显示的行数
 */
public class MultipleTextViewGroup extends ViewGroup {

	public interface OnMultipleTVItemClickListener {
		void onMultipleTVItemClick(View v, int position);
	}

	private OnMultipleTVItemClickListener listener;
	private int maxLine = Integer.MAX_VALUE;
	// 在列表条目中使用时标签不响应点击，点击交给条目
	private boolean isAdapter;
	private int spacing;

	public MultipleTextViewGroup(Context context) {
		this(context, null);
	}

	public MultipleTextViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		spacing = (int) (6 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Does not request layout; a new limit applies from the next measure and layout pass.
	 */
	public void setMaxLine(int maxLine) {
		this.maxLine = maxLine;
	}

	public void setIsAdapter(boolean isAdapter) {
		this.isAdapter = isAdapter;
	}

	public void setOnMultipleTVItemClickListener(OnMultipleTVItemClickListener listener) {
		this.listener = listener;
	}

	public void setTextViews(List<String> texts) {
		removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < texts.size(); i++) {
			final int position = i;
			TextView textView = new TextView(getContext());
			textView.setText(texts.get(i));
			textView.setTextSize(12);
			textView.setTextColor(0xff666666);
			textView.setSingleLine(true);
			textView.setPadding((int) (8 * density), (int) (3 * density), (int) (8 * density), (int) (3 * density));
			GradientDrawable background = new GradientDrawable();
			background.setStroke(1, 0xffcccccc);
			background.setCornerRadius(4 * density);
			textView.setBackgroundDrawable(background);
			if (!isAdapter) {
				textView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onMultipleTVItemClick(v, position);
						}
					}
				});
			}
			addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An UNSPECIFIED width never wraps; otherwise children are measured at most as wide as the
		// inner width.
		int maxWidth = Integer.MAX_VALUE;
		int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			maxWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
			childWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
		}
		int x = 0, lines = 1, lineHeight = 0, height = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// x > 0 puts a child wider than the line on a line of its own instead of wrapping it
			// again. E.g. inner width 100, spacing 6, widths 40, 40, 30: x becomes 46, then 92,
			// and 92 + 30 > 100 starts line two.
			if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				lines++;
				height += lineHeight + spacing;
				x = 0;
				lineHeight = 0;
			}
			// Children after the line limit is exceeded are never measured.
			if (lines > maxLine) {
				break;
			}
			x += child.getMeasuredWidth() + spacing;
			// Subtracting spacing drops the gap after the last label, so width ends as the widest
			// line, 86 in the example.
			width = Math.max(width, x - spacing);
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		// Adds the last line, which the loop never folds into height.
		height += lineHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// maxWidth is the right content edge here because x starts at paddingLeft, which matches
		// the inner width used while measuring.
		int maxWidth = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lines = 1, lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x > getPaddingLeft() && x + child.getMeasuredWidth() > maxWidth) {
				lines++;
				y += lineHeight + spacing;
				x = getPaddingLeft();
				lineHeight = 0;
			}
			if (lines > maxLine) {
				// 超出最大行数的标签不显示
				child.layout(0, 0, 0, 0);
				continue;
			}
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + spacing;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
	}
}
