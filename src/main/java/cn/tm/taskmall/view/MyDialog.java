/*
 * Shows a dialog with an avatar, a nickname, a date and a message, plus an enter button and an
 * optional second button with a divider. Setters store their values and update views only after
 * onCreate. onCreate replays those values, then applies the button layout chosen in the
 * constructor.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.tm.R;

import com.lidroid.xutils.BitmapUtils;

public class MyDialog extends BaseDialog{
	private TextView mNikeName,mDate,mDesc,mSel,mEnter;
	private CircleImageView mNikeImage;
	private View mLine;
	private boolean isShowNegativeButton;
	public MyDialog(Context context,boolean isShowNegativeButton) {
		super(context);
		// The back key can dismiss the dialog, but a touch outside it cannot.
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		this.isShowNegativeButton=isShowNegativeButton;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);	
		mNikeImage=(CircleImageView)findViewById(R.id.iv_nikeimage);
		mNikeName=(TextView)findViewById(R.id.tv_nikename);
		mDate=(TextView)findViewById(R.id.tv_date);
		mDesc=(TextView)findViewById(R.id.tv_desc);
		mSel=(TextView)findViewById(R.id.tv_sel);
		mLine=findViewById(R.id.viewline);
		mEnter=(TextView)findViewById(R.id.tv_enter);
		mSel.setOnClickListener(this);
		mEnter.setOnClickListener(this);	
		
		setNikeImage(mHeadImageUrl);
		setNikeName(mTitleText);
		setMessage(mContentText);
		setDate(mDateText);
		// When the second button is hidden its divider goes too, leaving the enter button on its
		// own.
		if(!isShowNegativeButton){
		   mSel.setVisibility(View.GONE);
		   mLine.setVisibility(View.GONE);
		}else{
		   mSel.setVisibility(View.VISIBLE);
		   mLine.setVisibility(View.VISIBLE);
		}
	}
	
	private String mHeadImageUrl;
	private BitmapUtils bitmapUtils;
	/**
	 * The loader is created on the first non-null URL and reused. A null URL leaves the current
	 * image untouched.
	 */
	public void setNikeImage(String url){
		this.mHeadImageUrl=url;
		if(mHeadImageUrl!=null&&mNikeImage!=null){
			if (bitmapUtils == null) {
				bitmapUtils = new BitmapUtils(context);
			}
			bitmapUtils.display(mNikeImage, mHeadImageUrl);
		}
	}
	private String mTitleText;
	public void setNikeName(String title){
		this.mTitleText=title;
		if(mNikeName!=null&&mTitleText!=null){
			mNikeName.setText(mTitleText);
		}
	}
	private String mContentText;
	public void setMessage(String desc){
		this.mContentText=desc;
		if(mDesc!=null&&mContentText!=null){
			mDesc.setText(mContentText);
		}
	}
	private String mDateText;
	public void setDate(String date){
		this.mDateText=date;
		if(mDate!=null&&mDateText!=null){
			mDate.setText(mDateText);
		}
	}
	
	
}
