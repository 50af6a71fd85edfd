/*
 * A Dialog base class whose onClick routes taps on shared view ids to a DialogOnClickListener,
 * dismissing by default when none is set. It also opens the zoom view, the instructions page or an
 * external page for the image, instructions and title views. Subclasses bind mTitle and their
 * other views in their own onCreate. The title text and colour setters store their values first
 * and apply them only once mTitle exists, so they can be called before or after the dialog is
 * shown. The close button and the back key can hand the dialog to DialogActivity.dismissAndFinish.
 */
package cn.tm.taskmall.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.InnerHTMLActivity;
import cn.tm.taskmall.activity.ZoomActivity;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.TimeUtils;

public class BaseDialog extends Dialog implements View.OnClickListener {

    /**
     * Timestamp, in TimeUtils.currentMillis units, of the last click that passed the debounce.
     */
    private long time;
    public Context context;
    public TextView mTitle;
    public ImageView mShopImg;
    public int layoutRes;

    /*标题颜色*/
    public int mTitleColorID;
    /*标题文本*/
    public String mTextTitle;
    /**
     * Image shown full-size in ZoomActivity when the iv_img view is clicked.
     */
    public String mHeadImageUrl;
    /**
     * Page opened with ACTION_VIEW when the title is clicked; while it is null, title clicks do
     * nothing.
     */
    public String introduceUrl;

    /**
     * 按钮监听
     */
    public interface DialogOnClickListener {
        void setPositiveButton(BaseDialog dialog);

        void setCancelButton(BaseDialog dialog);

        void setClosedButton(BaseDialog dialog);
    }

    private DialogOnClickListener listener;

    public BaseDialog(Context context) {
        // Applies the R.style.dialog theme; the dialog is cancelable but ignores touches outside
        // it.
        super(context, R.style.dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        this.context = context;
    }

    public BaseDialog(Context context, int layoutRes) {
        super(context);
        this.context = context;
        this.layoutRes = layoutRes;
    }

    public BaseDialog(Context context, int theme, int layoutRes) {
        super(context, theme);
        this.context = context;
        this.layoutRes = layoutRes;
    }

    @Override
    public void onClick(View v) {
        // This is a 500 ms debounce against the last accepted click; time holds that click's
        // timestamp.
        long gap = TimeUtils.currentMillis() - time;
        if (gap < 500) return;
        LogUtils.logInfo(gap + "");
        time = TimeUtils.currentMillis();
        switch (v.getId()) {
            case R.id.tv_enter:
                // Without a listener, the positive button just dismisses the dialog.
                if (listener != null)
                    listener.setPositiveButton(BaseDialog.this);
                else
                    dismiss();
                break;
            case R.id.tv_cancel:
            // tv_cancel and tv_sel share the cancel callback.
            case R.id.tv_sel:
                if (listener != null)
                    listener.setCancelButton(BaseDialog.this);
                else
                    dismiss();
                break;
            case R.id.ll_close:
                if (listener != null)
                    listener.setClosedButton(BaseDialog.this);
                else {
                    // With no listener, the close button acts only when the host is a
                    // DialogActivity, and then hands this dialog to its dismissAndFinish.
                    if (context instanceof DialogActivity)
                        ((DialogActivity) context).dismissAndFinish(BaseDialog.this);
                }
                break;
            case R.id.iv_img:
                // ZoomActivity receives an array under "uri", so the single URL is wrapped in a
                // one-element array.
                String[] uris = new String[1];
                uris[0] = mHeadImageUrl;
                Intent intent = new Intent(context, ZoomActivity.class);
                intent.putExtra("uri", uris);
                context.startActivity(intent);
                break;
            /* 说明 */
            case R.id.tv_instructions:
                Intent intentII = new Intent(context, InnerHTMLActivity.class);
                intentII.putExtra("title", context.getResources().getString(R.string.publisher_answers_instructions_tip));
                intentII.putExtra("url", "https://wapdev.webapp.example/#/app_asking_handbook");
                context.startActivity(intentII);
                break;
            case R.id.tv_title:
                if (introduceUrl != null) {
                    Uri uriII = Uri.parse(introduceUrl);
                    // startActivity throws when no app can open the URI; the exception is printed
                    // and the click is ignored.
                    try {
                        Intent intentIII = new Intent(Intent.ACTION_VIEW, uriII);
                        context.startActivity(intentIII);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is passed to the host's dismissAndFinish before the default key handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            ((DialogActivity) context).dismissAndFinish(BaseDialog.this);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 设置dialog 按钮事件监听器
     *
     * @param listener 监听器
     */
    public void setDialogOnClickListener(DialogOnClickListener listener) {
        this.listener = listener;
    }

    /**
     * 设置dialog标题文本
     */
    public void setTextTitle(String text) {
        this.mTextTitle = text;
        // Stored first so a subclass can apply it once mTitle is bound in onCreate.
        if (mTitle != null)
            mTitle.setText(mTextTitle);
    }

    public String getTextTitle() {
        // Reads the view, not mTextTitle, so it returns null until mTitle is bound.
        return mTitle != null ? mTitle.getText().toString() : null;
    }

    /**
     * 设置dialog标题文本颜色
     *
     * @param colorID 颜色id
     */
    public void setTitleColor(int colorID) {
        this.mTitleColorID = colorID;
        if (mTitle != null)
            if (colorID == 0) {
                mTitle.setTextColor(context.getResources().getColor(R.color.general));
            } else {
                mTitle.setTextColor(mTitleColorID);
            }
    }

}
