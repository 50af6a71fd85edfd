/*
 * Shows a dialog with a title, a tip and an editable text field. Setters store their values and
 * apply them once onCreate has bound the views, and onCreate replays the stored values. The close
 * area and the enter button both use the inherited click listener.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import cn.tm.R;

public class IntegralShopVirtualDialog extends BaseDialog{
	private TextView mTip,mEnter;
	private EditText mText;
	public IntegralShopVirtualDialog(Context context) {
		super(context);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.integral_shop_virtual_dialog);
		mTitle=(TextView)findViewById(R.id.tv_title);
		mTip=(TextView)findViewById(R.id.tv_tip);
		mText=(EditText)findViewById(R.id.et_text);
		mEnter=(TextView)findViewById(R.id.tv_enter);
		findViewById(R.id.ll_close).setOnClickListener(this);
		mEnter.setOnClickListener(this);
		
		setText(mNameText);
		setTextHint(mTextHint);
		setTip(mTipText);
		setTextTitle(mTextTitle);
	}
	private String mTipText;
	public void setTip(String tip){
		this.mTipText=tip;
		if(mTip!=null){
			mTip.setText(mTipText);
		}
	}
	private String mNameText;
	public void setText(String text){
		this.mNameText=text;
		if(mText!=null){
			mText.setText(mNameText);
		}
	}
	private String mTextHint;
	public void setTextHint(String hint){
		this.mTextHint=hint;
		if(mText!=null){
			mText.setHint(mTextHint);
		}
	}
	/**
	 * Returns null until onCreate has bound the field, then whatever text is currently typed.
	 */
	public String getText(){
		return mText!=null?mText.getText().toString():null;
	}
}
