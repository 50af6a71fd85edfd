/*
 * Dialog with a title, an optional tip line and one text field, whose current text getText
 * returns. Setters keep their values in fields and touch views only once onCreate has bound them.
 * onCreate replays each stored value, so setup may happen before show(). Clicks on confirm, cancel
 * and close go to this dialog's listener.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.tm.R;

public class PlayTourDialog extends BaseDialog {

    //输入框的内容
    private String mNameText;
    //是否可见
    private boolean isVisiblity;
    /**
     * Tip text shown only when isVisiblity is true; null or empty values are not written to the
     * view.
     */
    private String tipText;
    //设置输入框的默认提示信息
    private String hintText;
    //确定按钮
    private String mPositiveBtnText;
    /**
     * Default colours are read from this.context when the object is built; callers may override
     * them.
     */
    private Integer mPositiveButtonTextColor = this.context
            .getResources().getColor(R.color.dark_black);

    //取消按钮
    private String mCancelBtnText;
    private Integer mCancelButtonTextColor = this.context
            .getResources().getColor(R.color.dark_black);
    
    //提示内容
    private TextView mTip;
    //输入框
    private EditText mText;
    //确定按钮
    private TextView mEnter;
    //取消按钮
    private TextView mCancel;

    public PlayTourDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, since each would return null otherwise.
        setContentView(R.layout.paly_tour_dialog);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mTip = (TextView) findViewById(R.id.tv_tip);
        mText = (EditText) findViewById(R.id.et_text);
        mEnter = (TextView) findViewById(R.id.tv_enter);
        mCancel = (TextView) findViewById(R.id.tv_cancel);
        
        //关闭按钮
        findViewById(R.id.ll_close).setOnClickListener(this);
        
        mEnter.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        
        // Replays the prefilled text; unlike the other text setters, a null value is passed on to
        // the view as well.
        setText(mNameText);
        //设置文本框的提示内容
        setTextHint(hintText);
        // Visibility and tip text are set independently from their stored fields, so their order
        // does not change the result.
        setTipVisiblity(isVisiblity);
        setTipText(tipText);
        //标题
        setTextTitle(mTextTitle);
        // 按钮颜色
        setPositiveButtonTextColor(mPositiveButtonTextColor);
        setCancelButtonTextColor(mCancelButtonTextColor);
        // 按钮文字
        setTextCancelButton(mCancelBtnText);
        setTextPositiveButton(mPositiveBtnText);
    }
    
    /**
     * 结伴同游输入框
     * @param editText
     */
    public void setText(String editText) {
        this.mNameText = editText;
        if(mText != null) {
            mText.setText(editText);
        }
    }
    
    /**
     * 获取输入框的内容
     */
    public String getText() {
        // Before onCreate there is no view, so this returns null rather than the value passed to
        // setText.
        if(mText != null) {
            return mText.getText().toString();
        }
        return null;
    }
    
    /**
     * 设置输入框的提示内容
     * @param hintText
     */
    public void setTextHint(String hintText) {
        this.hintText = hintText;
        if(mText != null) {
            mText.setHint(hintText);
        }
    }
    
    /**
     * 是否显示提示信息
     * @param isVisiblity
     */
    public void setTipVisiblity(boolean isVisiblity) {
        this.isVisiblity = isVisiblity;
        if(mTip != null) {
            if(isVisiblity) {
                mTip.setVisibility(View.VISIBLE);
            } else {
                mTip.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * 当 isVisiblity == true的时候一定要披上内容
     * @param tipText
     */
    public void setTipText(String tipText) {
        this.tipText = tipText;
        // TextUtils.isEmpty treats null and an empty string alike, so neither clears existing tip
        // text.
        if(mTip != null  && !TextUtils.isEmpty(tipText)) {
            mTip.setText(tipText);
        }
    }
    
    /**
     * 设置确认按钮的字体颜色
     * @param colorId
     */
    public void setPositiveButtonTextColor(Integer colorId) {
        // Null keeps the current colour; the value goes to setTextColor as a colour, like the
        // getColor default.
        if (colorId != null) {
            this.mPositiveButtonTextColor = colorId;
        }
        if (mEnter != null) {
            mEnter.setTextColor(mPositiveButtonTextColor);
        }
    }
    
    /**
     * 设置取消按钮的字体颜色
     * @param colorId
     */
    public void setCancelButtonTextColor(Integer colorId) {
        if (colorId != null) {
            this.mCancelButtonTextColor = colorId;
        }
        if (mCancel != null) {
            mCancel.setTextColor(mCancelButtonTextColor);
        }
    }
    
    /**
     * 取消按钮的内容
     * @param textButton
     */
    public void setTextCancelButton(String textButton) {
        this.mCancelBtnText = textButton;
        // Null text keeps the label from the layout.
        if (mCancel != null && mCancelBtnText != null) {
            mCancel.setText(mCancelBtnText);
        }
    }
    
    /**
     * 确定按钮的内容
     * @param textButton
     */
    public void setTextPositiveButton(String textButton) {
        this.mPositiveBtnText = textButton;
        if (mEnter != null && mPositiveBtnText != null) {
            mEnter.setText(mPositiveBtnText);
        }
    }

}
