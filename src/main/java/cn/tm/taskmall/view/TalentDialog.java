/*
 * Shows a dialog titled with a fixed string, with a message plus cancel, confirm and close
 * controls that all report clicks to the dialog itself. A true constructor flag hides the confirm
 * button and its divider, leaving only cancel.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.tm.R;

/** 
 *人才推荐确定的dialog
 * */
public class TalentDialog extends BaseDialog {
	private TextView mBind;
	private String mContentText;//显示文本的内容
	private boolean isShowNegativeButton;
	private TextView mDesc;
	private TextView mSave;
	private View mLine;

	public TalentDialog(Context context,boolean isShowNegativeButton) {
		super(context);
		this.isShowNegativeButton = isShowNegativeButton;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talent_dialog);
		((TextView) findViewById(R.id.tv_title)).setText("信息");
		mDesc = (TextView) findViewById(R.id.tv_desc);
		mSave = (TextView) findViewById(R.id.tv_cancel);
		mBind = (TextView) findViewById(R.id.tv_enter);
		mLine = findViewById(R.id.viewline);
		mSave.setOnClickListener(this);
		mBind.setOnClickListener(this);
		findViewById(R.id.ll_close).setOnClickListener(this);
		setMessage(mContentText);
		if (isShowNegativeButton) {
			mBind.setVisibility(View.GONE);
			mLine.setVisibility(View.GONE);
		} else {
			mBind.setVisibility(View.VISIBLE);
			mLine.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置提示内容
	 */
	public void setMessage(String content) {
		// Can be called before show: the text is stored and applied in onCreate, and null leaves
		// the current text.
		mContentText = content;
		if (mDesc != null && content != null) {
			mDesc.setText(content);
		}
	}

}
