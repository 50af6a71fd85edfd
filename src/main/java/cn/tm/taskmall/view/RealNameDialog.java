/*
 * Dialog with a title, icon, message and action button. Each setter stores its value in a field
 * and also applies it to the view once onCreate has inflated the layout, so setters work before or
 * after the dialog is shown.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;

public class RealNameDialog extends BaseDialog {

	private TextView mDesc;
	private TextView mEnter;
	private String mContentText;
	private String mBtnText;
	private ImageView mIcon;
	private Drawable icon;

	public RealNameDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.realname_dialog);
		mTitle = (TextView) findViewById(R.id.tv_title);
		mIcon = (ImageView) findViewById(R.id.iv_icon);
		mDesc = (TextView) findViewById(R.id.tv_desc);
		mEnter = (TextView) findViewById(R.id.tv_enter);
		mEnter.setOnClickListener(this);
		findViewById(R.id.ll_close).setOnClickListener(this);

		// Replays values set before onCreate, when the views were still null and the setters could
		// only store them.
		setMessage(mContentText);
		setTextTitle(mTextTitle);
		setTextButton(mBtnText);
		setIcon(icon);
	}

	/**
	 * A null message is stored but leaves the current text unchanged.
	 */
	public void setMessage(String message) {
		this.mContentText = message;
		if (mDesc != null && mContentText != null) {
			mDesc.setText(mContentText);
		}
	}

	public void setTextButton(String btn) {
		this.mBtnText = btn;
		if (mEnter != null && mBtnText != null) {
			mEnter.setText(mBtnText);
		}
	}

	/**
	 * A null drawable falls back to the built-in realname image instead of clearing the view.
	 */
	public void setIcon(Drawable icon) {
		this.icon = icon;
		if (mIcon != null) {
			if (icon != null) {
				mIcon.setImageDrawable(icon);
			} else {
				mIcon.setImageResource(R.drawable.realname);
			}
		}
	}

}
