/*
 * TextView that cuts overflowing text with a trailing ellipsis; how much text fits still depends
 * on the maxLines or singleLine set elsewhere.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 超出最大行数时以省略号结尾的 TextView
 */
public class EllipsizingTextView extends TextView {

	public EllipsizingTextView(Context context) {
		super(context);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
