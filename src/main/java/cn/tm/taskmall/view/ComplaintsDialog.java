/*
 * A complaint dialog that collects text and up to 5 images. onCreate binds the complaints_dialog
 * layout, builds an OnLineSetpsAdapter over mImgs and applies the title, tip and hint that setters
 * stored earlier. A tap on the grid either asks the hosting DialogActivity to show a
 * camera-or-album action sheet, limited to the slots still free, or opens ZoomActivity on the
 * tapped image. The current images are read back from the adapter, so getImgs and
 * getComplaintsContent return null until onCreate has run.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.ZoomActivity;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

public class ComplaintsDialog extends BaseDialog {

    private TextView mTip;
    private EditText mComplaintsContent;
    private GridView mImg;
    private TextView mEnter;
    private TextView mCancel;
    private OnLineSetpsAdapter mAdapter;
    private String[] mImgs;
    private String mTipText;
    private String complaintsContentHint;

    public ComplaintsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complaints_dialog);
        mComplaintsContent = (EditText) findViewById(R.id.et_content);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mTip = (TextView) findViewById(R.id.tv_tip);
        mImg = (GridView) findViewById(R.id.gv_img);
        mEnter = (TextView) findViewById(R.id.tv_enter);
        mCancel = (TextView) findViewById(R.id.tv_cancel);
        findViewById(R.id.ll_close).setOnClickListener(this);
        mEnter.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        // mImgs may already hold images passed to setCommitImg before the dialog was shown.
        mAdapter = new OnLineSetpsAdapter(context, mImgs, null);

        // Applies values that the setters stored while the views did not yet exist.
        setTextTitle(mTextTitle);
        setTipText(mTipText);
        setComplaintsContentHint(complaintsContentHint);

        mImg.setAdapter(mAdapter);
        mImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int enableNum = 5;
                // Read again from the adapter because the list may have changed since the last
                // tap.
                mImgs = mAdapter.getOnlineSteps();
                // A position at or past the end is the add cell. With 3 images, enableNum becomes
                // 5 - 3 = 2; with 5 images the tap is refused with a toast.
                if (null != mImgs && position >= mImgs.length) {
                    if (mImgs.length >= 5) {
                        ToastUtils.showMessage(context, "最多上传5张图片");
                        return;
                    }
                    enableNum = 5 - mImgs.length;
                }
                // With no images yet, enableNum stays 5, so all 5 slots are offered.
                if (null == mImgs) {
                    // The action-sheet style is set on the context before the sheet is shown, and
                    // only a DialogActivity host can show the sheet.
                    context.setTheme(R.style.ActionSheetStyleIOS7);
                    if (context instanceof DialogActivity) {
                        String[] others = {"拍照", "从相册选取"};
                        ((DialogActivity) context).showActionSheet(others, enableNum);
                    }
                } else if (position == mImgs.length) {

                    context.setTheme(R.style.ActionSheetStyleIOS7);
                    if (context instanceof DialogActivity) {
                        String[] others = {"拍照", "从相册选取"};
                        ((DialogActivity) context).showActionSheet(others, enableNum);
                    }
                } else {
                    // Any other cell opens ZoomActivity over the adapter's full image list,
                    // starting at the tapped position.
                    Intent intent = new Intent(context, ZoomActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("uri", mAdapter.getOnlineSteps());
                    intent.putExtra("position", position);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * 设置dialog GridView中的数据
     */
    public void setCommitImg(String[] imgs) {
        this.mImgs = imgs;
        // Before onCreate the array is only stored, and it is handed to the adapter's constructor
        // later.
        if (mAdapter != null) {
            mAdapter.setOnLineSteps(mImgs);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 返回dialog中的url
     */
    public String[] getImgs() {
        return mAdapter != null ? mAdapter.getOnlineSteps() : null;
    }

    /**
     * 设置输入文本提示
     *
     * @param hint 提示文本
     */
    public void setComplaintsContentHint(String hint) {
        this.complaintsContentHint = hint;
        if (null != mComplaintsContent) {
            mComplaintsContent.setHint(complaintsContentHint);
        }
    }

    /**
     * 返回输入的内容
     *
     * @return 输入框中的内容
     */
    public String getComplaintsContent() {
        // Empty input is reported as null, the same as when the view is not bound yet.
        return null != mComplaintsContent
                && !mComplaintsContent.getText().toString().equals("") ? mComplaintsContent
                .getText().toString() : null;
    }

    /**
     * 设置提示文本
     *
     * @param tip 文本
     */
    public void setTipText(String tip) {
        mTipText = tip;
        if (mTip != null) {
            mTip.setText(mTipText);
        }
    }

}
