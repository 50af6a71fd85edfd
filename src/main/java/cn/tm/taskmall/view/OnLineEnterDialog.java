/*
 * Dialog showing listing details: a description, optional code text, an optional address link and
 * a grid of image URLs. Setters store their values in fields and write to views only once the
 * views exist, so they may be called before the dialog is shown. onCreate then inflates the
 * layout, binds the views and replays the stored values. Tapping the address opens it with an
 * ACTION_VIEW intent. Tapping a grid cell starts ZoomActivity with the whole URL array and the
 * tapped index. Clicks on the cancel, confirm and close views go to this dialog's own listener.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.ZoomActivity;

import com.lidroid.xutils.BitmapUtils;

/**
 * 上架详细信息弹出框
 */
public class OnLineEnterDialog extends BaseDialog {

    // 按钮文字
    private String mTextButton;
    // 是否隐藏确定按钮
    private boolean isShowNegativeButton;
    // 取消按钮
    private TextView mCancel;
    // 上架信息
    private TextView mDesc;
    // 确定按钮
    private TextView mEnter;
    // 验证码
    private TextView mText;
    /**
     * Values cached before the views exist; onCreate reapplies them and uses null to decide
     * whether the code and address views are shown.
     */
    private String mContentText;
    private String mCommitText;
    private String mTvUrl;
    // 上架图片
    private GridView mImg;
    /**
     * Image URLs backing the grid; null gives an empty grid because getCount returns 0.
     */
    private String[] mImgs;
    //分割线
    private View mLine;
    //上架地址
    private TextView mUrl;

    public OnLineEnterDialog(Context context,
            boolean isShowNegativeButton) {
        super(context);
        this.isShowNegativeButton = isShowNegativeButton;  //true, 隐藏确定按钮
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before any findViewById lookup below, otherwise every
        // lookup returns null.
        setContentView(R.layout.onlineenter_dialog);

        mTitle = (TextView) findViewById(R.id.tv_title);
        mUrl = (TextView)findViewById(R.id.tv_url);
        mDesc = (TextView) findViewById(R.id.tv_desc);
        mText = (TextView) findViewById(R.id.tv_text);
        mImg = (GridView) findViewById(R.id.gv_img);
        mCancel = (TextView) findViewById(R.id.tv_cancel);
        mEnter = (TextView) findViewById(R.id.tv_enter);
        mLine = findViewById(R.id.viewline);
        mCancel.setOnClickListener(this);
        mEnter.setOnClickListener(this);
        // Reapplies button text stored before the views existed; a null value leaves the layout's
        // own text in place.
        setTextButton(mTextButton);
        // 关闭dialog
        findViewById(R.id.ll_close).setOnClickListener(this);
        // 设置上架信息
        if (mContentText != null) {
            setMessage(mContentText);
        }
        // 设置验证码
        if(mCommitText != null) {
            mText.setVisibility(View.VISIBLE);
            // Non-null code text makes the view visible; null hides it with GONE so it takes no
            // space.
            setCommitText(mCommitText);
        }else {
            mText.setVisibility(View.GONE);
        }
        //设置上架地址
        if(mTvUrl != null) {
            mUrl.setVisibility(View.VISIBLE);
            setTvUrl(mTvUrl);
        }else {
            mUrl.setVisibility(View.GONE);
        }
        //将上架地址做成一个超链接
        mUrl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // setFlags replaces every paint flag, which clears antialiasing, so it is switched back on
        // right after.
        mUrl.getPaint().setAntiAlias(true);
        //设置滑动
        mDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
        mText.setMovementMethod(ScrollingMovementMethod.getInstance());
        //设置url的点击事件
        mUrl.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // mTvUrl is read at click time, so a later setTvUrl call changes the link target.
                Uri uri = Uri.parse(mTvUrl);
                // startActivity throws if no app can handle the URI; the catch only logs it, so
                // the dialog stays open.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
  
        // gridview适配
        mImg.setAdapter(new myAdapter());
        // 图片点击事件
        mImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // ZoomActivity receives the full array under "uri" and the tapped index under
                // "position"; for example, tapping the third image sends position 2.
                Intent intent = new Intent(context,
                        ZoomActivity.class);
                Bundle bundle = new Bundle();

                // 传入图片uri
                bundle.putSerializable("uri", mImgs);
                // 传入图片位置
                intent.putExtra("position", position);
                // 传入uri
                intent.putExtras(bundle);
                // 调用图片显示
                context.startActivity(intent);
            }
        });

        // 标题
        setTextTitle(mTextTitle);

        // The divider follows the confirm button's visibility.
        if(isShowNegativeButton) {
            mEnter.setVisibility(View.GONE);
            mLine.setVisibility(View.GONE);
        }
        else {
            mEnter.setVisibility(View.VISIBLE);
            mLine.setVisibility(View.VISIBLE);
        } 
    }

    /**
     * 上架信息
     *
     * @param msg
     */
    public void setMessage(String msg) {
        // Stores the text even before the view is built so that onCreate can apply it; a null msg
        // keeps the old text on screen.
        this.mContentText = msg;
        if (mDesc != null && msg != null) {
            mDesc.setText(msg);
        }
    }
    /**
     * 设置上架地址
     * @param url
     */
    public void setTvUrl(String url) {
        this.mTvUrl = url;
        if(mUrl != null && url != null) {
            mUrl.setText(url);
        }
    }

    /**
     * 验证码
     *
     * @param text
     */
    public void setCommitText(String text) {
        this.mCommitText = text;
        if (mText != null && text != null) {
            mText.setText(text);
        }
    }

    /**
     * 上架图片
     *
     * @param img
     */
    public void setCommitImg(String[] img) {
        // Only stores the array; the grid reads it when onCreate sets the adapter, so call this
        // before show().
        this.mImgs = img;
    }

    /**
     * 按钮文字
     *
     * @param textButton
     */
    public void setTextButton(String textButton) {
        // The text goes to the cancel view, not the confirm one.
        this.mTextButton = textButton;
        if (mCancel != null && textButton != null) {
            mCancel.setText(textButton);
        }
    }

    /**
     * gridview 适配器
     */
    class myAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null array counts as zero cells instead of throwing.
            return mImgs != null ? mImgs.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ImageView mPhoto;
            if (view == null) {
                // A cell is inflated only when no recycled view is offered; the ImageView kept as
                // its tag spares reused cells the lookup.
                view = View.inflate(context, R.layout.item_image, null);
                mPhoto = (ImageView) view.findViewById(R.id.iv);
                // 缓存图片控件
                view.setTag(mPhoto);
            } else {
                mPhoto = (ImageView) view.getTag();
            }
            // 获取bitmaputils
            BitmapUtils mBitmapUtils = new BitmapUtils(context);

            mBitmapUtils.configDefaultLoadFailedImage(R.drawable.failed);
            // 加载图片
            mBitmapUtils.display(mPhoto, mImgs[position]);
            return view;
        }

    }
}
