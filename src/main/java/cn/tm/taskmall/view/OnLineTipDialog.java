/*
 * Configurable message dialog that sets the message as plain text or a SpannableStringBuilder,
 * plus text gravity, content alignment, button labels and colours, an optional instructions line
 * and an optional close control. Each setter saves its value and applies it only if the views
 * exist, so callers can configure everything before show(). onCreate then builds the layout and
 * replays every saved value through the same setters. The constructor flag shows or hides the
 * cancel button and divider. Clicks on cancel, instructions, confirm and close all go to this
 * dialog's listener.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;

public class OnLineTipDialog extends BaseDialog {

  //重试的内容
  private String mContentText;
  /**
   * -1 means no gravity was requested, so the layout's own gravity stays on the message.
   */
  private int gravity = -1;
  //按钮文字
  private String mPositiveBtnText;
  private String mCancelBtnText;
  //是否显示取消按钮
  private boolean isShowNegativeButton;
  //按钮颜色
  private Integer mPositiveButtonTextColor = this.context.getResources().getColor(
      R.color.general);
  private Integer mCancelButtonTextColor = this.context.getResources().getColor(
      R.color.general);
  //重试的附加内容
  private TextView mInstructions;
  //是否显示附加内容
  private boolean isShow;
  //重试 取消按钮
  private TextView mCancel;
  //提交检验结果，重试
  private TextView mEnter;
  //重试的内容
  private TextView mDesc;
  //是否隐藏关闭按钮
  private boolean isHide;
  //关闭按钮
  private LinearLayout mClose;
  //是否设置内容居中, false是居左
  private boolean isContentCenter;
  //重试内容的布局
  private LinearLayout mContentLayout;
  
  /**
   * When true, onCreate shows builder instead of mContentText; set it with setSpannable before
   * show().
   */
  private boolean isSpannable;
  private SpannableStringBuilder builder;

  public OnLineTipDialog(Context context, boolean isShowNegativeButton) {
    super(context);
    this.isShowNegativeButton = isShowNegativeButton;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.onlinetip_dialog);

    mTitle = (TextView) findViewById(R.id.tv_title);
    mDesc = (TextView) findViewById(R.id.tv_desc);
    mInstructions = (TextView) findViewById(R.id.tv_instructions);
    mCancel = (TextView) findViewById(R.id.tv_cancel);
    mEnter = (TextView) findViewById(R.id.tv_enter);
    mContentLayout = (LinearLayout) findViewById(R.id.ll_content);
    View line = findViewById(R.id.viewline);
    mCancel.setOnClickListener(this);
    mInstructions.setOnClickListener(this);
    mEnter.setOnClickListener(this);
    // 关闭dialog
    mClose = (LinearLayout) findViewById(R.id.ll_close);
    mClose.setOnClickListener(this);

    // 重试内容
    if (isSpannable) {
    	// The two message sources are exclusive: only one of them reaches mDesc.
    	setMessageSpannableStringBuilder(builder);
    }else {
    	setMessage(mContentText);
    }
    // 是否居中
    setContentCentent(isContentCenter);
    // 重试内容的格式
    setMessageGravity(gravity);
    // 标题
    setTextTitle(mTextTitle);
    // 按钮颜色
    setPositiveButtonTextColor(mPositiveButtonTextColor);
    setCancelButtonTextColor(mCancelButtonTextColor);
    // 按钮文字
    setTextPositiveButton(mPositiveBtnText);
    setTextCancelButton(mCancelBtnText);
    // 设置附加内容
    setInstructionsVisibility(isShow);

    // Applied after the views are bound so the saved flag reaches mClose.
    setCloseHide(isHide);

    if (isShowNegativeButton) {
      mCancel.setVisibility(View.VISIBLE);
      line.setVisibility(View.VISIBLE);
    } else {
      mCancel.setVisibility(View.GONE);
      line.setVisibility(View.GONE);
    }
  }

  /**
   * 是否是SpannableStringBuilder类型的
   * @param isSpannable
   */
  public void setSpannable(boolean isSpannable) {
    this.isSpannable = isSpannable;
  }

  /**
   * 重试内容
   *
   * @param msg
   */
  public void setMessage(String msg) {
  	
    this.mContentText = msg;
    // A null message leaves whatever the layout or an earlier call put there.
    if (mDesc != null && mContentText != null) {
      mDesc.setText(mContentText);
    }
  }

  /**
   * 文字格式
   *
   * @param gravity
   */
  public void setMessageGravity(int gravity) {
    this.gravity = gravity;
    // Expects a Gravity constant such as Gravity.CENTER; -1 skips the call.
    if (mDesc != null && this.gravity != -1) {
      mDesc.setGravity(gravity);
    }
  }

  /**
   * 文本是否设置成指定的格式
   * @param builder
   */
  public void setMessageSpannableStringBuilder(SpannableStringBuilder builder) {
    this.builder = builder;
    // Spans in the builder, such as colours or sizes, are kept because setText takes it as a
    // CharSequence.
    if (mDesc != null && builder != null) {
    	 mDesc.setText(builder);
    }
  }
  /**
   * 按钮文字
   *
   * @param textButton
   */
  public void setTextPositiveButton(String textButton) {
    this.mPositiveBtnText = textButton;
    if (mEnter != null && mPositiveBtnText != null) {
      mEnter.setText(mPositiveBtnText);
    }
  }

  /**
   * 设置确认按钮文字颜色
   *
   * @param colorId
   */
  public void setPositiveButtonTextColor(Integer colorId) {
    // Null keeps the current colour, so onCreate passing the stored field simply reapplies it; the
    // value is used as a colour, like the getColor default.
    if (colorId != null) {
      this.mPositiveButtonTextColor = colorId;
    }
    if (mEnter != null) {
      mEnter.setTextColor(mPositiveButtonTextColor);
    }
  }

  /**
   * 重试取消按钮
   *
   * @param textButton
   */
  public void setTextCancelButton(String textButton) {
    this.mCancelBtnText = textButton;
    if (mCancel != null && mCancelBtnText != null) {
      mCancel.setText(mCancelBtnText);
    }
  }

  /**
   * 设置取消按钮文字颜色
   *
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
   * 设置附加内容的可见性
   *如果要显示，必须设置字符串
   * @param visibility
   */
  public void setInstructionsVisibility(boolean visibility) {
    // Controls visibility only; no method here sets the instructions text.
    this.isShow = visibility;
    if (mInstructions != null) {
      if (isShow) {
        mInstructions.setVisibility(View.VISIBLE);

      } else {
        mInstructions.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * 隐藏关闭按钮
   * @param isHide
   */
  public void setCloseHide(boolean isHide) {
    this.isHide = isHide;
    if (mClose != null) {
      // Hiding uses GONE, so the close control takes no space.
      if (isHide) {
        mClose.setVisibility(View.GONE);
      }
      else {
        mClose.setVisibility(View.VISIBLE);
      }
    }
  }
  
  /**
   * 设置内容是否居中
   * @param isContentCenter
   */
  public void setContentCentent(boolean isContentCenter) {
    this.isContentCenter = isContentCenter;
    if (mContentLayout != null) {
      // Sets gravity on the content container, which places the message view inside it, whereas
      // setMessageGravity aligns the text within the message view.
      if (isContentCenter) {
        mContentLayout.setGravity(Gravity.CENTER);
      }
      else {
        mContentLayout.setGravity(Gravity.LEFT);
      }
    }
  }
}
