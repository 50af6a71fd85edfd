/*
 * Single-line EditText whose soft keyboard shows a search action; pressing it reaches any
 * OnEditorActionListener as IME_ACTION_SEARCH.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * 单行搜索输入框，软键盘显示“搜索”键
 */
public class SearchEditText extends EditText {

	public SearchEditText(Context context) {
		this(context, null);
	}

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	}
}
