/*
 * Dialog for picking a rejection reason from a Spinner backed by the rejected_reason string array.
 * onCreate binds the views and applies the stored title and button text. It records each selection
 * in mReason, which getReason returns; the first entry counts as no choice and yields null. The
 * flag passed to the constructor shows or hides the cancel button and its divider.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.tm.R;

public class OnLineRejectDialog extends BaseDialog {
	// 按钮文字
	private String mBtnText;
	// 是否显示取消按钮
	private boolean isShowNegativeButton;
	// 取消按钮、确定按钮
	private TextView mCancel;
	private TextView mEnter;
	//拒绝下架的原因
	private Spinner mRejectedReason;
	private String mReason;

	public OnLineRejectDialog(Context context,boolean isShowNegativeButton) {
		super(context);
		this.isShowNegativeButton = isShowNegativeButton;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onlinereject_dialog);

		mTitle = (TextView) findViewById(R.id.tv_title);
		mCancel = (TextView) findViewById(R.id.tv_cancel);
		mEnter = (TextView) findViewById(R.id.tv_enter);
		mRejectedReason = (Spinner) findViewById(R.id.sp_rejected_reason);
		View line = findViewById(R.id.viewline);
		mCancel.setOnClickListener(this);
		mEnter.setOnClickListener(this);
		//关闭dialog
		findViewById(R.id.ll_close).setOnClickListener(this);
		// 标题
		setTextTitle(mTextTitle);
		// 按钮文字
		setTextButton(mBtnText);

		if (isShowNegativeButton) {
			mCancel.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
		} else {
			mCancel.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}
		
		//点击下拉框时的监听事件
		mRejectedReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The selected row view is restyled on every selection, with the size set in
				// pixels from the dimension resource, so the closed spinner shows dialog-sized
				// dark text.
				TextView tv = (TextView) view;
				//重新设置样式
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						context.getResources().getDimension(R.dimen.dialog_contentSize));
				tv.setTextColor(context.getResources().getColor(
						R.color.dark_textcolor));
				//获取所选的内容
				String[] arrays =  context.getResources().getStringArray(
						R.array.rejected_reason);
				//把选择的选项赋值给mReason
				if(position == 0) {
					mReason = null;
				} else {
					mReason = arrays[position];
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	/**
	 * 获取拒绝原因
	 */
	public String getReason() {
		// Null means the first entry was chosen or no selection event has fired yet.
		return mReason;
	}

	/**
	 * 按钮文字
	 * 
	 * @param btnText
	 */
	public void setTextButton(String btnText) {
		this.mBtnText = btnText;
		// The text goes to the confirm view; it is stored first so that onCreate can apply a value
		// set before show().
		if (mEnter != null && mBtnText != null) {
			mEnter.setText(mBtnText);
		}
	}
}
