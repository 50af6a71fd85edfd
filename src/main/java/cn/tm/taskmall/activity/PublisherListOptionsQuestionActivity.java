/*
 * Lets a publisher build or edit one survey question: its title, its type (RADIO, CHECKBOX or
 * ESSAY), an optional cover image and a list of lettered options, all kept in the shared inquiry
 * object. An existing question arrives as the "PubInquiryOptions" intent extra, and a validated
 * one is sent back under the same key with result code 1. Images follow a chain: an action sheet
 * picks camera or gallery, onActivityResult passes the file paths to uploadLocalImage, and that
 * method fetches a token. onImageTokenReceived then uploads the file and stores the returned URL
 * on the cover or on an option, depending on imageTarget. OptionsAdapter draws the options list,
 * writes typed text straight back into inquiry.options and switches rows between editing and sort
 * mode.
 */
package cn.tm.taskmall.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.PubInquiryOptions;
import cn.tm.taskmall.entity.PubInquiryOptions.Options;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SwipeItemLayout;
import cn.tm.taskmall.view.SwipeListView;
import cn.tm.taskmall.view.adapter.SwipeAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 发布选择提问界面
 * 
 */
public class PublisherListOptionsQuestionActivity extends BaseActivity implements OnClickListener {

    private TextView titleView;      // 标题文本
    private RelativeLayout menuButton;    // 顶部左上角菜单按钮
    private RelativeLayout rightButton;    // 右上角按钮
    private SwipeListView detailList;    // 选择项列表
    private EditText titleEdit;        // 问题标题
    private TextView contentView;
    private ImageView coverImage;        // 封面图片
    private OptionsAdapter optionsAdapter;    // 选项适配器
    private Button saveButton;        // 保存按钮
    private RadioButton radioButton;
    private RadioButton checkboxButton;
    private RadioButton essayButton;
    /**
     * Token data parsed from the image-token response; if parsing fails, it keeps whatever value
     * it held before and that value is handed to upload.
     */
    private Images uploadResult;
    private ImageView deleteImage;
    /**
     * The adapter also reads this flag, to disable option text editing while rows are being
     * reordered.
     */
    private boolean sortMode;        // 是否是选项排序模式
    /**
     * The one object edited by every handler; the adapter is built on its options list, so changes
     * to that list appear after notifyDataSetChanged.
     */
    private PubInquiryOptions inquiry = new PubInquiryOptions();    // 选择项信息
    /**
     * When not -1, the option at this index is removed before the lines returned with result code
     * 1 are added as new options.
     */
    private int removeIndex = -1;
    /**
     * Either "title" or "options"; the upload callback uses it to decide whether the uploaded URL
     * becomes the cover image or belongs to the option at the adapter's selected index.
     */
    private String imageTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.logInfo("手机型号-->  "+Build.MODEL);
        // Only on this one device model does the window pan to keep the focused field visible,
        // instead of using the default soft-input behaviour.
        if(Build.MODEL.equals("YQ601")){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        // The order matters: initData fills views that initViews has looked up, and the listeners
        // are attached only once inquiry and the adapter exist.
        initViews();
        initData();// 加载数据
        initListeners();
    }

    /**
     * 加载界面View
     */
    private void initViews() {
        setContentView(R.layout.publisher_question_listoptions);

        titleView = (TextView) findViewById(R.id.tv_title);
        menuButton = (RelativeLayout) findViewById(R.id.btn_menu);
        rightButton = (RelativeLayout) findViewById(R.id.btn_right);
        detailList = (SwipeListView) findViewById(R.id.lv_detail);
        titleEdit = (EditText) findViewById(R.id.et_title);
        mRight = (TextView) findViewById(R.id.tv_search);
        radioButton = (RadioButton) findViewById(R.id.rb_radio);
        checkboxButton = (RadioButton) findViewById(R.id.rb_checkbox);
        essayButton = (RadioButton) findViewById(R.id.rb_essay);
        contentView = (TextView) findViewById(R.id.tv_content);
        deleteImage = (ImageView) findViewById(R.id.iv_del);
        saveButton = (Button) findViewById(R.id.btn_save);
        coverImage = (ImageView) findViewById(R.id.iv);
        
        // The progress HUD is created once and reused by every image upload.
        if(mSVProgressHUD == null)
        {
        	mSVProgressHUD = new SVProgressHUD(this);
        }
    }

    /**
     * 加载初次展现数据，包括标题，问题类型和选项等
     */
    private void initData() {

        // 隐藏图片编辑删除图标
        deleteImage.setVisibility(View.GONE);

        // 获取原来编辑过的题目
        PubInquiryOptions temp = (PubInquiryOptions) getIntent().getSerializableExtra("PubInquiryOptions");

        // 填充原来编辑过的题目的基本信息
        if (temp != null) {

            inquiry = temp;    // 获取选择项基本信息
            titleEdit.setText(inquiry.question);    // 添加问题标题
            // Puts the cursor after the last character of the restored title.
            titleEdit.setSelection(inquiry.question.length());
            
            // The button for the current type is disabled so that clicking it again cannot run
            // onClick, which would clear the options.
            if (inquiry.type.equals("RADIO")) {
                radioButton.setChecked(true);
                radioButton.setEnabled(false);

            } else if (inquiry.type.equals("CHECKBOX")) {
                checkboxButton.setChecked(true);
                checkboxButton.setEnabled(false);

            } else if (inquiry.type.equals("ESSAY")) {
                essayButton.setChecked(true);
                essayButton.setEnabled(false);
                if (contentView.getVisibility() == View.VISIBLE) {
                    contentView.setVisibility(View.GONE);
                }

            }

        } else {
            // A new question starts as a radio question with an empty options list, and the
            // add-option row is shown.
            inquiry.options = new ArrayList<Options>();
            radioButton.setChecked(true);    // 默认选中
            radioButton.setEnabled(false);    // 设置不可编辑

            inquiry.type = "RADIO";    // 设置为单选题
            if (contentView.getVisibility() == View.GONE) {    // 显示列表区域
                contentView.setVisibility(View.VISIBLE);
            }

            inquiry.options.clear();    // 清空原来填写的项目
        }

        // 有封面图
        if (inquiry.imgUrl != null) {
            // A cover is already set, so the delete icon is shown and the stored URL is loaded
            // into the cover view.
            deleteImage.setVisibility(View.VISIBLE);
            coverImage.setBackgroundDrawable(null);
            BitmapUtils imageLoader = new BitmapUtils(PublisherListOptionsQuestionActivity.this);
            imageLoader.display(coverImage, inquiry.imgUrl);
        }

        titleView.setText("问题录入");
        rightButton.setVisibility(View.VISIBLE);
        mRight.setBackgroundDrawable(null);
        // The label of the right button also holds the sort toggle state: "排序" means sorting is
        // off and "关闭" means it is on.
        mRight.setText("排序");
        
        // The adapter gets the same list object as inquiry.options, so adding, removing or
        // clearing entries in that list changes the rows it shows.
        optionsAdapter = new OptionsAdapter(PublisherListOptionsQuestionActivity.this, inquiry.options);
        detailList.setAdapter(optionsAdapter);

    }

    /**
     * 初始化所有的监听
     */
    private void initListeners() {

        // 为单选按钮添加监听
        radioButton.setOnClickListener(this);

        // 为多选按钮添加监听
        checkboxButton.setOnClickListener(this);

        // 为问答按钮添加监听
        essayButton.setOnClickListener(this);

        // 添加返回按钮监听
        menuButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Leaves without a result, so the caller keeps its previous copy of the question.
                finish(PublisherListOptionsQuestionActivity.this);
            }
        });

        // 添加保存按钮监听
        saveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // 问题标题检查
                String title = checkQuestionTitle();

                // checkQuestionTitle has already shown a toast when it returns null, so a null
                // title just ends the save.
                if (title != null) {

                    // 添加到提问信息中
                    inquiry.question = title;

                    if (!(radioButton.isChecked() || checkboxButton.isChecked() || essayButton.isChecked())) {
                        ToastUtils.showMessage(PublisherListOptionsQuestionActivity.this, "请选择需要添加的类型");
                        return;
                    }

                    // Essay questions need no options; every other type needs at least one option,
                    // and each option needs text, an image or both.
                    if (!inquiry.type.equals("ESSAY")) {

                        if (inquiry.options.size() == 0) {
                            ToastUtils.showMessage(PublisherListOptionsQuestionActivity.this, "请添加选项");
                            return;
                        }

                        for (Options item : inquiry.options) {
                            if (item.option == null && item.imgUrl == null) {
                                ToastUtils.showMessage(PublisherListOptionsQuestionActivity.this, "选项内容和图片不能同时为空");
                                return;
                            } else if (item.option == null) {
                                // An option that has only an image gets a single space as its
                                // text, so the saved option is never null.
                                item.option = " ";
                            }
                        }

                    }

                    // Stops a second tap from sending the result again while the activity is
                    // closing.
                    saveButton.setClickable(false);

                    Intent intent = new Intent();
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("PubInquiryOptions", inquiry);
                    intent.putExtras(mBundle);
                    // Result code 1 is the value the caller checks for a saved question.
                    setResult(1, intent);
                    PublisherListOptionsQuestionActivity.this.finish(PublisherListOptionsQuestionActivity.this);

                }

            }

        });

        // 为整体封面添加监听
        coverImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // 选择类型
                if (essayButton.isChecked()) {
                    inquiry.type = "ESSAY";
                } else if (radioButton.isChecked()) {
                    inquiry.type = "RADIO";
                } else if (checkboxButton.isChecked()) {
                    inquiry.type = "CHECKBOX";
                }
                
                // Tells the upload callback that the next uploaded image is the cover.
                imageTarget = "title";

                // With no cover yet, the picker sheet is shown; otherwise the existing cover opens
                // in the viewer at index 0.
                if (inquiry.imgUrl == null) {
                    setTheme(R.style.ActionSheetStyleIOS7);
                    showActionSheet(new String[] { "拍照", "从相册选取" }, 1);
                } else {
					openImageViewer(-1);
                }
            }

        });

        // 添加选择项排序监听
        rightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Entering sort mode unlocks dragging on the list and tells the adapter to show
                // sort handles; leaving it locks the list again.
                if (mRight.getText().toString().equals("排序")) {
                	mRight.setText("关闭");
                	ToastUtils.showMessage(PublisherListOptionsQuestionActivity.this, "长按可拖动排序");
                    sortMode = true;
                    detailList.setLock(false);
                    optionsAdapter.setSort(true);
                } else {
                	mRight.setText("排序");
                    sortMode = false;
                    detailList.setLock(true);
                    optionsAdapter.setSort(false);
                }

                // 更新适配器
                optionsAdapter.notifyDataSetChanged();
            }

        });

        // 在预录入阶段添加选项监听
        contentView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Adding an option needs a valid title and a chosen type first, and the current
                // title text is stored at the same time.
                String title = checkQuestionTitle();

                if (title == null) {
                    return;
                }

                if (!(radioButton.isChecked() || checkboxButton.isChecked() || essayButton.isChecked())) {
                    ToastUtils.showMessage(PublisherListOptionsQuestionActivity.this, "请选择需要添加的类型");
                    return;
                }

                if (radioButton.isChecked() || !checkboxButton.isChecked()) {

                }

                // The limit of 26 matches the letter labels A to Z that getView gives each row.
                if (inquiry.options.size() >= 26) {
                    ToastUtils.showMessage(PublisherListOptionsQuestionActivity.this, "最多只能添加26个选项");
                    return;
                }

                inquiry.question = title;    // 获取最新输入的问题标题

                // Adds a blank option; its text and image are filled in later through the row's
                // text watcher and image picker.
                inquiry.options.add(inquiry.new Options());    // 添加一个项目
                optionsAdapter.notifyDataSetChanged();    // 更新适配器
                // Scrolls the list so that the newly added last row is visible.
                detailList.setSelection(inquiry.options.size());    // 选择到最后一项

            }

        });

        // 为封面图删除图标添加监听
        deleteImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears only the cover; option images stay as they are.
                inquiry.imgUrl = null;
                deleteImage.setVisibility(View.GONE);
                coverImage.setImageResource(R.drawable.upload_default);
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, including after the picker, camera or image viewer
        // closes.
        setImageViewClickable(); 
    }

    /**
     * 问题标题检查
     * 
     * @return 返回标题字符串，为空则说明有异常
     */
    private String checkQuestionTitle() {

        // Returns the title only when it is non-empty and contains none of the backslash,
        // double-quote or single-quote characters; otherwise it shows a toast and returns null.
        String title = titleEdit.getText().toString();

        // 是否空
        if (title.equals("")) {
            ToastUtils.showMessage(this, "标题不能为空");
            return null;
        }

        // 是否包含" ' \\ 等符号
        if (title.contains("\\") || title.contains("\"") || title.contains("'")) {
            ToastUtils.showMessage(this, "标题中不能包含\" ' \\ 符号");
            return null;
        }

        return title;
    }

    /**
     * 处理选项录入及图片选择的返回结果
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        String result = null;
        String imgUrl = null;
        // Result code 1 is handled whatever the request code: the "data" extra holds option texts
        // separated by newlines, and "imgUrl" holds an optional image for the first line.
        if (resultCode == 1) {
            if (data != null) {
                result = data.getStringExtra("data");
                imgUrl = data.getStringExtra("imgUrl");
            }
            if (result != null) {
                if (this.removeIndex != -1) {
                    inquiry.options.remove(this.removeIndex);
                    this.removeIndex = -1;
                }
                // Example: "Red\n\nBlue" splits into three parts; the blank middle part is
                // skipped, so two options are added, and only "Red" can get the image because the
                // image goes to index 0.
                String[] itemStr = result.split("\n");
                for (int i = 0; i < itemStr.length; ++i) {
                    LogUtils.logDebug(itemStr[i]);
                    Options item = inquiry.new Options();

                    if (item == null) {
                        continue;
                    } else if (itemStr[i].trim().equals("")) {
                        continue;
                    } else {
                        item.option = itemStr[i];
                    }
                    if (i == 0 && imgUrl != null) {
                        item.imgUrl = imgUrl;
                    }

                    inquiry.options.add(item);
                }
            }

            optionsAdapter.notifyDataSetChanged();
        } else if (requestCode == 8) {
            if (data != null && resultCode == RESULT_OK) {
                mUploadImgPath = data.getStringArrayListExtra("select_result");

                if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
                    uploadLocalImage(mUploadImgPath.get(pathIndex));
                }

            }
        } else if (requestCode == 7 && resultCode == RESULT_OK) {
            // Request code 7 is the camera result; the photo is read back from the fixed
            // temp_photo.png file in external storage.
            if (hasSdcard()) {
                this.tempFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.png");
                // 上传拍摄的照片
                if (tempFile != null && tempFile.exists()) {
                	
                	LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
                    uploadLocalImage(tempFile.getPath());
                }
            } else {
                ToastUtils.showMessage(this, "未找到存储卡，无法存储照片！");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Shows the HUD, previews a local cover image right away, then asks for an upload token;
     * onImageTokenReceived continues the upload only when the token request returns status 200.
     */
    private void uploadLocalImage(final String imageLocalPathString)
    {
        if(mSVProgressHUD != null && !mSVProgressHUD.isShowing())
        {
            mSVProgressHUD.showWithStatus("正在上传图片...");
        }
        try
        {
            BitmapUtils imageLoader = new BitmapUtils(PublisherListOptionsQuestionActivity.this);
            LogUtils.logDebug("本地地址--->  "+imageLocalPathString);
            // Only a cover is previewed at once; an option image appears after its URL is stored
            // and the list is redrawn.
            if ("title".equals(imageTarget)) {
            	coverImage.setBackgroundDrawable(null);
            	imageLoader.display(coverImage,imageLocalPathString);
            }
            getImageToken(null,new DataBackCallback() {
                @Override
                public void onDataBackListener(String result, int statusCode)
                {
                    if(statusCode == 200)
                    {
                    	onImageTokenReceived(result, imageLocalPathString);
                    }else
                    {
                    	mSVProgressHUD.dismiss();
                    }
                }
            });
        }
        catch(Exception e)
        {
        	// On an exception, the camera temp file is deleted so that a stale photo is not
        	// uploaded later.
        	if(tempFile != null && tempFile.exists())
        	{
        		tempFile.delete();
        	}
        }
    }
    
    /**
     * Parses the token response and uploads the local file as .jpg; a non-empty callback result is
     * the image URL, while an empty one means the upload failed.
     */
    protected void onImageTokenReceived(final String result, final String imageLocalPathString)
    {
        Gson gson = new Gson();
        try
        {
            uploadResult = gson.fromJson(result, Images.class);
        }
        catch(JsonSyntaxException e)
        {
            e.printStackTrace();
        }
        
        upload(uploadResult, imageLocalPathString, ".jpg", new DataBackCallback() {
            @Override
            public void onDataBackListener(String result, int statusCode)
            {

                if (!result.equals("")) {
                    if ("title".equals(imageTarget)) {
                    	inquiry.imgUrl = result;
                        deleteImage.setVisibility(View.VISIBLE);
                    }else if ("options".equals(imageTarget)) {
                    	// The option that receives the image is the row whose image was last
                    	// tapped, as recorded in the adapter's selectedIndex.
                    	inquiry.options.get(optionsAdapter.getSelectedIndex()).imgUrl = result;
                        optionsAdapter.notifyDataSetChanged();
                    }
					// Several gallery selections upload one after another: each success moves
					// pathIndex forward and starts the next upload, and the HUD closes after the
					// last one.
					if (pathIndex < mUploadImgPath.size()-1) {
                        ++pathIndex;
                        uploadLocalImage(mUploadImgPath.get(pathIndex));
                    } else {
                        ToastUtils.showMessage(PublisherListOptionsQuestionActivity.this, "图片上传成功");

                        if(mSVProgressHUD != null && mSVProgressHUD.isShowing())
                        {
                            mSVProgressHUD.dismiss();
                        }
                    }
                } else {
                	// On failure the cover view goes back to the placeholder, whatever the target
                	// was, and the upload chain stops.
                	ToastUtils.showMessage(PublisherListOptionsQuestionActivity.this, "图片上传失败");

                    coverImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.upload_default));
                    coverImage.setImageDrawable(null);
                    
                    if(mSVProgressHUD != null && mSVProgressHUD.isShowing())
                    {
                        mSVProgressHUD.dismiss();
                    }
                }
            }
        });

    }

    /**
     * 选项列表适配器
     * 
     */
    class OptionsAdapter extends SwipeAdapter<Options> {
        /**
         * Position of the row whose text field was last touched; getView gives focus back to that
         * row after each redraw, and -1 means no row.
         */
        private Integer focusedIndex = -1;
        /**
         * Option position whose image was last tapped; the upload callback reads it through
         * getSelectedIndex.
         */
        private int selectedIndex;

        public OptionsAdapter(Context context, List<Options> options) {
            super(context, options);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            View item = null;

            // A new row wraps the option layout and a swipe-delete menu in a SwipeItemLayout, and
            // keeps the holder as that layout's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                holder.itemView = LayoutInflater.from(PublisherListOptionsQuestionActivity.this).inflate(R.layout.item_question_listoptions, null);
                holder.numberView = (TextView) holder.itemView.findViewById(R.id.tv_num);
                holder.deleteIcon = (ImageView) holder.itemView.findViewById(R.id.iv_del);
                holder.contentEdit = (EditText) holder.itemView.findViewById(R.id.ev_content);
                holder.imageView = (ImageView) holder.itemView.findViewById(R.id.iv);
                holder.sortIcon = (ImageView) holder.itemView.findViewById(R.id.iv_sort);

                // The text field's tag holds the position it currently shows; a recycled row gets
                // a new tag, so the watcher and touch listener always act on the current option.
                holder.contentEdit.setTag(position);

                holder.swipeDelView = LayoutInflater.from(PublisherListOptionsQuestionActivity.this).inflate(R.layout.swipe_del, null);
                holder.deleteLayout = (LinearLayout) holder.swipeDelView.findViewById(R.id.ll_del);
                item = new SwipeItemLayout(holder.itemView, holder.swipeDelView, null, null);
                item.setTag(holder);
            } else {
                item = convertView;
                holder = (ViewHolder) item.getTag();
                holder.contentEdit.setTag(position);
            }

            // The image-delete icon starts hidden and is shown again below only when this option
            // has an image.
            holder.deleteIcon.setVisibility(View.GONE);

            // 将item的每一个具体View都赋予监听，以及进行滑动控制
            SwipeItemLayout swipeItem = (SwipeItemLayout) item;
            // Focus is taken off the text field while the swipe menu is open.
            if (swipeItem.isOpen()) {
                holder.contentEdit.clearFocus();
            }

            // In sort mode any open swipe menu is closed, the drag handle is shown and image taps
            // are turned off.
            if (super.isSort()) {
                if (swipeItem != null && swipeItem.isOpen()) {
                    swipeItem.smoothCloseMenu();
                }
                holder.sortIcon.setVisibility(View.VISIBLE);
                holder.imageView.setClickable(false);
            } else {
                holder.sortIcon.setVisibility(View.GONE);
                holder.imageView.setClickable(true);
            }

            // ViewHolder信息映射
            holder.deleteLayout.setOnClickListener(new myListener(item, position));

            holder.imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                	imageTarget = "options";
                    // Remembers which option asked for an image, so that the upload callback knows
                    // where to store the URL.
                    selectedIndex = position;
                    if (inquiry.options.get(position).imgUrl == null) {
                        setTheme(R.style.ActionSheetStyleIOS7);
                        showActionSheet(new String[] { "拍照", "从相册选取" }, 1);
                    } else {
                        openImageViewer(position);
                    }
                    
                }

            });

            // Records the touched row on finger-up and returns false, so the EditText still gets
            // the touch and opens the keyboard.
            holder.contentEdit.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        focusedIndex = (Integer) v.getTag();
                    }

                    return false;
                }

            });

            // While sorting, text editing and image deletion are turned off for the row.
            if (sortMode) {
                holder.contentEdit.setEnabled(false);
                holder.contentEdit.clearFocus();
                holder.deleteIcon.setOnClickListener(null);
            } else {
                holder.deleteIcon.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        inquiry.options.get(position).imgUrl = null;
                        optionsAdapter.notifyDataSetChanged();

                    }

                });
                holder.contentEdit.setEnabled(true);

            }

            class OptionsTextWatcher implements TextWatcher {

                private ViewHolder holder;

                public OptionsTextWatcher(ViewHolder holder) {
                    this.holder = holder;
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text is not written back, so an option whose field is cleared keeps
                    // its last non-empty text.
                    if (s == null) {
                        return;
                    } else if ("".equals(s.toString())) {
                        return;
                    }

                    // The index comes from the field's current tag rather than from the position
                    // captured when the row was built.
                    int index = (Integer) holder.contentEdit.getTag();
                    inquiry.options.get(index).option = s.toString();
                }

            }

            holder.contentEdit.addTextChangedListener(new OptionsTextWatcher(holder));
            // Position 0 becomes 'A' (65), position 1 becomes 'B', and position 25 becomes 'Z'.
            holder.numberView.setText(String.valueOf((char) (position + 65)));

            Options item2 = inquiry.options.get(position);
            // Setting the text fires the text watchers attached to this field, and they write the
            // same value back to the option at the tagged index.
            holder.contentEdit.setText(item2.option);
            LogUtils.logInfo("Options--->"+inquiry.options.get(position).option);

            // An option with an image loads it over the placeholder and shows the delete icon; one
            // without an image shows the placeholder and no image.
            if (item2.imgUrl != null) {
                
                holder.imageView.setTag(item2.imgUrl);
                if (holder.imageView.getTag() != null) {
                    if (holder.imageView.getTag().equals(item2.imgUrl)) {
                        BitmapUtils imageLoader = new BitmapUtils(PublisherListOptionsQuestionActivity.this);
                        imageLoader.configDefaultLoadingImage(R.drawable.upload_default);
                        holder.imageView.setBackgroundDrawable(null);
                        imageLoader.display(holder.imageView, item2.imgUrl);
                        
                        holder.deleteIcon.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                holder.imageView.setBackgroundResource(R.drawable.upload_default);
                holder.imageView.setImageDrawable(null);
            }

            // Focus is cleared on every row and then given back only to focusedIndex, with the
            // cursor at the end of its text.
            holder.contentEdit.clearFocus();

            if (focusedIndex != -1) {
                if (focusedIndex == position) {
                    holder.contentEdit.requestFocus();
                    holder.contentEdit.setSelection(holder.contentEdit.getText().toString().length());
                }
            }

            return item;
        }

        /**
         * Read by the upload callback in the activity, after an option's image tap has set it.
         */
        public int getSelectedIndex() {
            return selectedIndex;
        }      

        /**
         * 选项ViewHolder，用来存放每个具体的项目
         * 
         */
        class ViewHolder {
            /**
             * Row views, cached once per recycled row: the option layout, its controls and the
             * swipe-delete menu wrapped around it.
             */
            TextView numberView;    // 序号View
            ImageView deleteIcon;    // 图片删除图标
            ImageView sortIcon;        // 排序图标
            EditText contentEdit;    // 内容View
            ImageView imageView;    // 图片View
            View itemView;
            LinearLayout deleteLayout;
            View swipeDelView;
        }

    }
    
	/**
	 * 打开图片查看器
	 */
	protected void openImageViewer(int position) {
		// Opens ZoomActivity on every image of the question, with the cover first and then option
		// images in option order, starting at the image that was tapped.
		Intent intent = new Intent(PublisherListOptionsQuestionActivity.this, ZoomActivity.class);
		List<String> temp = new ArrayList<String>();
		temp.clear();
		if (inquiry != null) {
			if (this.inquiry.imgUrl != null) {
				temp.add(this.inquiry.imgUrl);
            }
            // -1 opens the viewer on the first image. An option position is turned into its index
            // among the images, and the list built below puts the cover image first when it exists.
            if (position == -1) {
                position = 0;
            } else {
                // Example: with a cover, and images on options 0 and 2, a tap on option 2 gives
                // index 1 + 1 = 2, which points at the third entry of [cover, option 0, option 2].
                int index = temp.size();
                for (int i = 0; i < position; i++) {
                    if (inquiry.options.get(i).imgUrl != null) {
                        index++;
                    }
                }
                position = index;
            }
		}
		// Options without an image are skipped, so the viewer only lists images that exist.
		if (inquiry.options != null) {
			for (int i = 0; i < inquiry.options.size(); i++) {
				if (inquiry.options.get(i).imgUrl != null) {
					temp.add(inquiry.options.get(i).imgUrl);
				}
			}
		}
        String[] strs = new String[temp.size()];
        for (int i = 0; i < temp.size(); i++) {
            strs[i] = temp.get(i);
        }
        
        // The start index goes in the "position" extra and the URL array in the "uri" extra.
        intent.putExtra("position", position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("uri", strs);
        intent.putExtras(bundle);
        
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.rb_radio:    // 单选
            KeyboardUtils.hideKeyboard(PublisherListOptionsQuestionActivity.this);
            // Each type button disables itself and enables the other two, so the selected type
            // cannot be clicked again.
            radioButton.setEnabled(false);
            checkboxButton.setEnabled(true);
            essayButton.setEnabled(true);

            inquiry.type = "RADIO";    // 设置为单选题
            if (contentView.getVisibility() == View.GONE) {    // 显示列表区域
                contentView.setVisibility(View.VISIBLE);
            }

            // Changing the type throws away every option entered so far, including any option
            // images.
            inquiry.options.clear();    // 清空原来填写的项目

            break;
        case R.id.rb_checkbox:    // 多选
            KeyboardUtils.hideKeyboard(PublisherListOptionsQuestionActivity.this);
            inquiry.type = "CHECKBOX";
            radioButton.setEnabled(true);
            checkboxButton.setEnabled(false);
            essayButton.setEnabled(true);
            if (contentView.getVisibility() == View.GONE) {
                contentView.setVisibility(View.VISIBLE);
            }

            inquiry.options.clear();    // 清空原来填写的项目

            break;
        case R.id.rb_essay:    // 问答
            KeyboardUtils.hideKeyboard(PublisherListOptionsQuestionActivity.this);
            inquiry.type = "ESSAY";
            radioButton.setEnabled(true);
            checkboxButton.setEnabled(true);
            essayButton.setEnabled(false);
            if (contentView.getVisibility() == View.VISIBLE) {
                contentView.setVisibility(View.GONE);
            }

            break;
        }

        // Runs after every click handled here, so the essay branch also clears the options, and
        // the list is redrawn empty.
        inquiry.options.clear();
        optionsAdapter.notifyDataSetChanged();

    }

}
