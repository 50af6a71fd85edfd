/*
 * Shows a titled dialog with an icon and a message. Setters store values and update views only
 * after onCreate, which replays them. The close area and the enter button share the inherited
 * click listener.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;

public class LabelTestDialog extends BaseDialog{
	private TextView  mDesc,mEnter;
	private ImageView mIcon;
	public LabelTestDialog(Context context) {
		super(context);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.labletest_dialog);
		mTitle=(TextView)findViewById(R.id.tv_title);
		mIcon=(ImageView)findViewById(R.id.iv_icon);
		mDesc=(TextView)findViewById(R.id.tv_desc);
		mEnter=(TextView)findViewById(R.id.tv_enter);
		mEnter.setOnClickListener(this);
		findViewById(R.id.ll_close).setOnClickListener(this);
		
		setMessage(mContentText);
		setTextTitle(mTextTitle);
		setIcon(icon);
		
		
	}
	private String mContentText;
	public void setMessage(String message){
		this.mContentText=message;
		if(mDesc!=null&&mContentText!=null){
			mDesc.setText(mContentText);
		}
	}
	private Drawable icon;
	/**
	 * Unlike the message, a null drawable is applied too, which clears any image in the view.
	 */
	public void setIcon(Drawable icon){
		this.icon=icon;
		if(mIcon!=null){
			mIcon.setImageDrawable(icon);
		}
	}
}
