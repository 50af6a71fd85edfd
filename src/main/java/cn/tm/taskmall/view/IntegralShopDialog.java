/*
 * Shows a product-exchange dialog with an image, a title, price, points, remaining stock, a
 * description, an exchange limit and rows of key/value attributes. Each setter stores its value in
 * a field. Once onCreate has found the views, the setter also pushes the value to the screen.
 * onCreate replays every stored value, so setters work whether called before or after the dialog
 * is shown. Clicks on both buttons, the image and the title go to the listener inherited from the
 * base dialog.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DensityUtil;

import com.lidroid.xutils.BitmapUtils;

import java.util.Map;

public class IntegralShopDialog extends BaseDialog{
	private TextView mDesc,mLimit,mMoney,mPoint,mRemain,mCancel,mExChange,remainTip;
	private LinearLayout mLayout;
	private View mLine;
	private boolean flag,isShowNegativeButton;
	private String mMoneyText,mPointText,mRemainText,mBtnText;
	/**
	 * The flag is read only in onCreate, so the button layout must be chosen here, before the
	 * dialog is shown.
	 */
	public IntegralShopDialog(Context context, boolean isShowNegativeButton) {
		super(context);
		this.isShowNegativeButton=isShowNegativeButton;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.integral_shop_dialog);	
		mShopImg=(ImageView)findViewById(R.id.iv_img);
		mTitle=(TextView)findViewById(R.id.tv_title);
		// One local is reused for four static label views; only their text and size are set, so no
		// field keeps them.
		TextView mTip;
		mTip=(TextView)findViewById(R.id.tv_money_tip);
		mTip.setText(Html.fromHtml(context.getResources().getString(R.string.integral_money_tip)));
		mTip.setTextSize(14);
		mTip=(TextView)findViewById(R.id.tv_point_tip);
		mTip.setText(context.getResources().getString(R.string.integral_point_tip));
		mTip.setTextSize(14);
		remainTip=(TextView)findViewById(R.id.tv_remain_tip);
		remainTip.setText(context.getResources().getString(R.string.integral_remain_tip));
		remainTip.setTextSize(14);
		mTip=(TextView)findViewById(R.id.tv_desc_tip);
		mTip.setText(context.getResources().getString(R.string.integral_desc_tip));
		mTip.setTextSize(14);
		mLimit=(TextView)findViewById(R.id.tv_limit);
		mMoney=(TextView)findViewById(R.id.tv_money);
		mPoint=(TextView)findViewById(R.id.tv_point);
		mRemain=(TextView)findViewById(R.id.tv_remain);
		mLayout=(LinearLayout)findViewById(R.id.layout);
		mDesc=(TextView)findViewById(R.id.tv_desc);
		mCancel=(TextView)findViewById(R.id.tv_cancel);
		mLine=findViewById(R.id.viewline);
		mExChange=(TextView)findViewById(R.id.tv_enter);
		mCancel.setOnClickListener(this);
		mExChange.setOnClickListener(this);
		mShopImg.setOnClickListener(this);
		mTitle.setOnClickListener(this);
		
		// Order matters when replaying. setRemain runs after setRemianVisibility, so a non-null
		// remain text makes the row visible again. setTextButton runs after the button branch, so
		// a stored button text replaces the confirm label set there.
		setShopImage(mHeadImageUrl);
		setTextTitle(mTextTitle);
		setTitleColor(mTitleColorID);
		setMoney(mMoneyText);
		setPoint(mPointText);
		setMessageDesc(mContentText);
		setRemianVisibility(flag);
		setRemain(mRemainText);
		setAttrExtras(mExtrasAttr);
		setAttr(skuMap, spuMap);
		// Without a cancel button the divider is hidden as well, and the single remaining button
		// gets a confirm label.
		if(!isShowNegativeButton){
			mCancel.setVisibility(View.GONE);
			mLine.setVisibility(View.GONE);
			mExChange.setText("确定");	
		}else{
			mCancel.setVisibility(View.VISIBLE);
			mLine.setVisibility(View.VISIBLE);
		}
		setLimit(limit);
		setTextButton(mBtnText);
	}
	
	/**
	 * Created on the first image load and reused for later calls.
	 */
	private BitmapUtils bitmapUtils;
	/**
	 * A null URL shows the failure drawable instead; before onCreate only the URL is stored.
	 */
	public void setShopImage(String url){
		this.mHeadImageUrl=url;
		if(mHeadImageUrl!=null&&mShopImg!=null){
			if (bitmapUtils == null) {
				bitmapUtils = new BitmapUtils(context);
			}
			bitmapUtils.display(mShopImg, mHeadImageUrl);
		} else if (mShopImg != null) {
			mShopImg.setImageResource(R.drawable.failed);
		}
	}
	public void setIntroduceUrl(String introduceUrl){
		this.introduceUrl=introduceUrl;
	}
	private String mContentText;
	public void setMessageDesc(String desc){
		this.mContentText=desc;
		if(mDesc!=null&&desc!=null){
			mDesc.setText(desc);
			mDesc.setTextSize(14);
		} 
	}
	public void setRemain(String string){
		this.mRemainText=string;
		if(mRemain!=null&&string!=null){
			mRemain.setVisibility(View.VISIBLE);
			remainTip.setVisibility(View.VISIBLE);
			mRemain.setText(string);
			mRemain.setTextSize(14);
		}
	}
	/**
	 * Only hides: passing false stores the flag but does not make the row visible again.
	 */
	public void setRemianVisibility(boolean flag){
		this.flag=flag;
		if(mRemain!=null&&flag==true){
			mRemain.setVisibility(View.GONE);
			remainTip.setVisibility(View.GONE);
		}
		
	}
	public void setPoint(String point){
		this.mPointText=point;
		if(mPoint!=null&&point!=null){
			mPoint.setText(point);
			mDesc.setTextSize(14);
		}
	}
	public void setMoney(String money){
		this.mMoneyText=money;
		if(mMoney!=null&&money!=null){
			mMoney.setText(money);
		}
	}
	public void setTextButton(String string){
		this.mBtnText=string;
		if(mExChange!=null&&mBtnText!=null){
			mExChange.setText(mBtnText);
		}
	}
	//限制兑换数量的文字提示，不需要时就传0
	private int limit;
	/**
	 * A positive count shows a limit sentence, so 3 gives 此产品限兑换3次; zero or a negative count hides
	 * the row. Once hidden, a later positive value sets the text but does not restore visibility.
	 */
	public void setLimit(int i){
		this.limit=i;
		if(mLimit!=null&&limit>0){
			mLimit.setText("此产品限兑换"+i+"次");
		}else if(mLimit!=null){
			mLimit.setVisibility(View.GONE);
		}
	}
    //额外的属性值
	private Map<String,String> mExtrasAttr;
	/**
	 * Appends one row per entry to the attribute layout. Earlier rows are not cleared, so each
	 * call after onCreate adds more rows.
	 */
	public void setAttrExtras(Map<String,String>map){
		this.mExtrasAttr=map;
		if(mLayout!=null&&mExtrasAttr!=null){
			for(String key:mExtrasAttr.keySet()){
				addView(key, mExtrasAttr.get(key));
			}
		} 	
	}
	private Map<String,String> skuMap;
	private Map<String,String> spuMap;
	/**
	 * SKU rows are added before SPU rows, each in its map's key iteration order. Both maps must be
	 * non-null once the layout exists, since their key sets are read directly.
	 */
	public void setAttr(Map<String,String>skuMap,final Map<String,String> spuMap){
		this.skuMap=skuMap;
		this.spuMap=spuMap;
		if(mLayout!=null){
		    for(String key:skuMap.keySet()){
		    	addView(key, skuMap.get(key));
		    }
		    for(String key:spuMap.keySet()){
		    	addView(key, spuMap.get(key));
		    }
			
		}
	}
    /**
     * Builds one horizontal row: a right-aligned, single-line label 70dp wide holding the key plus
     * a full-width colon, then the value in a wrapping text view.
     */
    private void addView(String key,String value){
    	LinearLayout layout=new LinearLayout(context);
		FrameLayout.LayoutParams params1=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params1);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		TextView tv=new TextView(context);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(DensityUtil.dip2px(context, 70),FrameLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(params);
		tv.setText(key+"：");
		tv.setGravity(Gravity.RIGHT);
		tv.setSingleLine(true);
		tv.setTextColor(context.getResources().getColor(R.color.unread));
		tv.setTextSize(14);
		layout.addView(tv);
		TextView tv1=new TextView(context);
	    FrameLayout.LayoutParams params2=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tv1.setLayoutParams(params2);
        tv1.setText(value);
        tv1.setSingleLine(false);
        tv1.setTextColor(context.getResources().getColor(R.color.dark_textcolor));
        tv1.setTextSize(14);
        layout.addView(tv1);
		mLayout.addView(layout);
    	
    }
}
