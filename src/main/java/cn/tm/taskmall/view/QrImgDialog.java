/*
 * Dialog that shows one image loaded from the URL given to setQrUrl, with a single button wired to
 * this dialog's click listener.
 */
package cn.tm.taskmall.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;

import com.lidroid.xutils.BitmapUtils;

public class QrImgDialog extends BaseDialog {
    
    // 二维码图片
    private ImageView mQrImg;
    private String qrUrl;

    public QrImgDialog(Context context) {
        super(context);
    }
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_dialog);
        // 按钮
        TextView mEnter = (TextView) findViewById(R.id.tv_enter);
        // 二维码图片
        mQrImg = (ImageView) findViewById(R.id.iv_nikeimage);
        mEnter.setOnClickListener(this);
        // 加载二维码图片
        BitmapUtils mBitmapUtils = new BitmapUtils(context);
        // The URL is read only here in onCreate, so setQrUrl must be called before the dialog is
        // first shown; later calls do not reload the image.
        mBitmapUtils.display(mQrImg, qrUrl);
    }
    
    /**
     * 二维码url
     * @param qrUrl
     */
    public void setQrUrl(String qrUrl) {
        this.qrUrl = qrUrl;
    }
}
