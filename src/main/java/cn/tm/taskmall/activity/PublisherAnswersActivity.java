/*
 * Builds and submits a paid question: the user enters a title, picks a category, sets a reward in
 * yuan, writes an optional description, attaches up to nine uploaded pictures and toggles
 * anonymity. onCreate binds the views and then wires every listener, which also starts loading the
 * category list from the server. The release button and the draft prompt both go through
 * submitAnswers, which creates the question with a POST or updates it with a PUT once it has an
 * id. A successful publish opens the payment screen with the APAnswers model, and a draft save
 * shows a saved notice. The shared fields isSavingDraft, answers and the single reused dialog tie
 * these flows together.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APAnswers;
import cn.tm.taskmall.entity.APAnswersType;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.OptionsPickerView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields used here, such as mSVProgressHUD, users, mUploadImgPath, pathIndex and tempFile,
 * come from BaseActivity and are read and written by the upload and submit callbacks below.
 */
public class PublisherAnswersActivity extends BaseActivity implements View.OnClickListener {

    private EditText titleEdit, awardEdit, descriptionEdit;
    private RelativeLayout menuButton;
    private ImageView switchImage;
    /**
     * Toggled by switchImage and sent as "YES" or "NO" in the isAnonymity parameter on submit.
     */
    private boolean isAnonymous;
    private TextView titleText, typeText, switchText;
    private MyGridView picGrid;
    private Button releaseButton;
    private OnLineSetpsAdapter stepsAdapter;
    private OptionsPickerView<String> typePicker;
    /**
     * Index into typeNames of the chosen category, kept so that reopening the picker starts on the
     * current choice.
     */
    private int selectedTypeIndex = 0;
    private List<APAnswersType> answerTypes;
    /**
     * Model of the question being edited; it holds the uploaded picture names, and after a POST it
     * also holds the server id, which turns later submits into PUT updates.
     */
    private APAnswers answers;
    private ArrayList<String> typeNames;
    private LinearLayout instructionsLayout;
    private TextView enterButton, cancelButton, dialogContent, dialogTitle;
    private View divider;
    /**
     * One dialog is reused for both the "save before leaving?" prompt and the "saved" notice, so
     * each caller rewrites its title, text, buttons and divider before showing it.
     */
    private SuspensionView suspensionDialog;
    /**
     * Set only by the menu button. While true, submitAnswers skips the field validation and
     * toasts, and the dialog's confirm button submits instead of finishing. It is cleared by
     * showDraftSaved, cancelSubmit and a failed POST.
     */
    private boolean isSavingDraft;
    private int clickedPosition;
    /**
     * Scratch list that handleUploadResult rebuilds on every upload to append one name to the
     * adapter's array.
     */
    private List<String> uploadedPics = new ArrayList<>();

    // 类型名称到类型id的映射
    private Map<String, String> typeIdMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews must run first because setupListeners uses the views and the dialog fields
        // that it assigns.
        bindViews();
        setupListeners();

    }

    private void bindViews() {
        // The layout is set here, before any findViewById call, so every lookup below resolves
        // against it.
        setContentView(R.layout.publisher_answers);
        titleText = (TextView) findViewById(R.id.tv_title);
        menuButton = (RelativeLayout) findViewById(R.id.btn_menu);

        TextView questionTip = (TextView) findViewById(R.id.tv_title_tip);
        String questionTips = getResources().getString(R.string.publisher_answers_question_tip);
        questionTip.setText(Html.fromHtml(questionTips));
        TextView typeTip = (TextView) findViewById(R.id.tv_type_tip);
        String typeTips = getResources().getString(R.string.publisher_answers_type_tip);
        typeTip.setText(Html.fromHtml(typeTips));

        titleEdit = (EditText) findViewById(R.id.et_title);
        typeText = (TextView) findViewById(R.id.tv_type);
        awardEdit = (EditText) findViewById(R.id.et_award);
        picGrid = (MyGridView) findViewById(R.id.gv);
        descriptionEdit = (EditText) findViewById(R.id.et_discription);
        instructionsLayout = (LinearLayout) findViewById(R.id.ll_instructions);
        switchImage = (ImageView) findViewById(R.id.iv_switch);
        releaseButton = (Button) findViewById(R.id.btn_release);
        switchText = (TextView) findViewById(R.id.tv_switch);

        // 对话框
        if (mSVProgressHUD == null) {
            mSVProgressHUD = new SVProgressHUD(this);
        }
        // The dialog view is inflated once and handed to a SuspensionView that slides up from the
        // bottom over a black mask. Its close area, cancel and enter buttons all route to this
        // activity's onClick.
        View dialog = View.inflate(this, R.layout.standupanddown_dialog, null);
        dialogTitle = (TextView) dialog.findViewById(R.id.tv_title);

        dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dialog.findViewById(R.id.ll_close).setOnClickListener(this);
        divider = dialog.findViewById(R.id.viewline);
        dialogContent = (TextView) dialog.findViewById(R.id.tv_content);
        cancelButton = (TextView) dialog.findViewById(R.id.tv_cancel);
        enterButton = (TextView) dialog.findViewById(R.id.tv_enter);
        if (suspensionDialog == null) {
            suspensionDialog = new SuspensionView(this, dialog, SuspensionView.AnimDirectionType.DOWN2TOP,
                    SVProgressHUD.SVProgressHUDMaskType.Black);
        }

    }

    /**
     * 设置监听
     */
    private void setupListeners() {

        // The current user is read from the application object before anything that needs a
        // session, such as the token used by loadAnswerTypes.
        users = ((DataApplication) getApplication()).getCurrentUser();

        // 设置标题
        titleText.setText(getResources().getString(R.string.answers));
        typePicker = new OptionsPickerView<String>(this);
        // Category selection stays disabled until loadAnswerTypes gets a 200 reply, so the picker
        // cannot open with an empty list.
        typeText.setEnabled(false);
        typeNames = new ArrayList<String>();

        switchText.setText("关");

        // 加载问题类型
        loadAnswerTypes();
        if (answers == null) {
            answers = new APAnswers();
        }
        cancelButton.setOnClickListener(this);
        enterButton.setOnClickListener(this);
        // The adapter starts from answers.pics, which is null for a new question, and from then on
        // owns the list of uploaded picture names that release and grid clicks read back.
        stepsAdapter = new OnLineSetpsAdapter(this, answers.pics, null);
        picGrid.setAdapter(stepsAdapter);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the draft flag first makes isInputValid silent, so it works here only as
                // an "is the form filled?" test. It returns true only when the title, category and
                // reward are all present.
                isSavingDraft = true;
                KeyboardUtils.hideKeyboard(PublisherAnswersActivity.this);
                // 判断是否用有内容，有就提示保存，没有直接回退
                if (!isInputValid()) {
                    finish(PublisherAnswersActivity.this);
                } else {
                    cancelButton.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    enterButton.setText("保存");
                    cancelButton.setText("不保存");
                    dialogContent.setText("当前问题还没有保存，是否保存？");
                    dialogTitle.setText("是否保存");
                    suspensionDialog.show();
                }
            }
        });
        releaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until a result comes back, which keeps double taps from sending two
                // submits; every exit path of submitAnswers and its callbacks turns it back on.
                releaseButton.setEnabled(false);
                answers.pics = stepsAdapter.getOnlineSteps();
                KeyboardUtils.hideKeyboard(PublisherAnswersActivity.this);
                submitAnswers();
            }
        });
        awardEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Limits the reward to two decimals when the regex rejects the text. For example,
                // "12.345" has its dot at index 2, and the three digits after it make the text
                // shrink to substring(0, 5) = "12.34" with the cursor at the end. A leading dot
                // such as ".5" clears the field. Calling setText here runs this watcher again with
                // the new text.
                String value = s.toString().trim();
                if (!RegexUtils.isValidDecimal(value)) {
                    int dotIndex = value.indexOf(".");
                    if (dotIndex != -1) {
                        String newValue = value.substring(dotIndex + 1);
                        if (newValue.length() > 2) {
                            String ss = value.substring(0, dotIndex + 3);
                            awardEdit.setText(value.substring(0, dotIndex + 3));
                            awardEdit.setSelection(ss.length());
                        }
                    }
                    if (dotIndex == 0) {
                        awardEdit.setText("");
                    }
                }
            }
        });
        switchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAnonymous == false) {
                    switchText.setText("开");
                    isAnonymous = true;
                    switchImage.setImageResource(R.drawable.publisher_answers_switch_open);
                } else {
                    switchText.setText("关");
                    isAnonymous = false;
                    switchImage.setImageResource(R.drawable.publisher_answers_switch_close);
                }
            }
        });
        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(PublisherAnswersActivity.this);
                // The picker reopens on the last confirmed choice rather than the first item.
                typePicker.setSelectOptions(selectedTypeIndex);
                typePicker.show();
            }
        });
        typePicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3) {
                // The picker index maps directly into typeNames, whose order matches the list
                // passed to setPicker.
                typeText.setText(typeNames.get(options1));
                selectedTypeIndex = options1;
            }
        });
        instructionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(PublisherAnswersActivity.this, InnerHTMLActivity.class);
                intent.putExtra("title", getResources().getString(R.string.publisher_answers_instructions_tip));
                intent.putExtra("url", "https://wapdev.example/#/app_asking_handbook");
                startActivity(intent);
            }
        });
        picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The grid shows the uploaded pictures followed by an add cell, so a position
                // equal to pics.length is the add cell and a lower position is an existing
                // picture.
                LogUtils.logInfo("item-->" + position);
                clickedPosition = position;
                answers.pics = stepsAdapter.getOnlineSteps();
                int maxNum = 9;
                // Works out how many more pictures may be picked. For example, with 4 uploaded,
                // tapping position 4 gives maxNum = 9 - 4 = 5. With 9 already uploaded the tap
                // only shows a toast. When pics is null, maxNum stays 9.
                if (answers.pics != null && position >= answers.pics.length) {
                    if (answers.pics.length >= 9) {
                        ToastUtils.showMessage(PublisherAnswersActivity.this, "最多上传9张图片");
                        return;
                    }
                    // 剩余可添加的图片数量
                    maxNum = 9 - answers.pics.length;
                }

                // With no pictures yet, any tap opens the camera/album sheet, which leads back to
                // onActivityResult with request 7 or 8.
                if (answers.pics == null) {
                    setTheme(R.style.ActionSheetStyleIOS7);

                    showActionSheet(new String[] {
                            "拍照",
                            "从相册选取"
                    }, maxNum);
                } else {
                    if (position == answers.pics.length) {
                        setTheme(R.style.ActionSheetStyleIOS7);

                        showActionSheet(new String[] {
                                "拍照",
                                "从相册选取"
                        }, maxNum);
                    } else {
                        // Tapping an existing picture opens the zoom viewer with the whole name
                        // array and the tapped index.
                        Intent intent = new Intent(PublisherAnswersActivity.this, ZoomActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("uri", answers.pics);
                        intent.putExtra("position", position);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }

            }
        });

        // The introduction dialog opens on every visit until the "isInstructions" preference is
        // true; nothing in this class sets that preference.
        if (!PreferencesUtils.getBoolean(PublisherAnswersActivity.this, "isInstructions", false)) {
            Intent intent = new Intent(PublisherAnswersActivity.this, DialogActivity.class);
            intent.putExtra("type", "ASKING");
            intent.putExtra("dialogType", "Instructions");
            intent.putExtra("desc",
                    "有问必答是问答星最新添加的在线付费问答功能，能够集合广大星友们的知识和经验，一起为您解答生活、工作、学习中遇见的各种问题。\n"
                            + "详细问答规则您可以点击提问须知查看哦！");
            startActivity(intent);
        }
    }

    /**
     * 校验用户输入
     */
    public boolean isInputValid() {
        // Fields are checked in the order title, category, reward, and only the first missing one
        // is reported. The toast is suppressed while a draft is being saved, and the result is
        // true only when all three are non-empty. The reward's format is not checked here but
        // later in submitAnswers.
        boolean flag = false;
        String title = titleEdit.getText().toString().trim();
        String award = awardEdit.getText().toString().trim();
        String type = typeText.getText().toString();

        if (title.equals("") || title == null) {
            if (isSavingDraft == false) {
                ToastUtils.showMessage(this, "问题不能为空");
            }

        } else {
            if (TextUtils.isEmpty(type)) {
                if (isSavingDraft == false) {
                    ToastUtils.showMessage(this, "请选择分类");
                }
            } else {
                if (award == null || award.equals("")) {
                    if (isSavingDraft == false) {
                        ToastUtils.showMessage(this, "报酬不能为空");
                    }
                } else {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * 加载问题类型
     */
    private void loadAnswerTypes() {
        // The list is fetched with the session token, and the reply is parsed as a JSON array of
        // APAnswersType.
        String url = "/publishers/askings/types";
        String accessToken = getToken();
        HttpRequester requester = new HttpRequester();
        requester.getRequest(this, url, null, accessToken, new HttpRequester.ResultCallback() {

            @Override
            public void onBackListener(String result, int statusCode) {
                if (statusCode == 200) {
                    typeText.setEnabled(true);
                    Gson gson = new Gson();
                    List<APAnswersType> answerss = null;
                    // A malformed body only logs; answerss stays null and the category controls
                    // keep their previous state apart from being enabled.
                    try {
                        answerss = gson.fromJson(result, new TypeToken<List<APAnswersType>>() {
                        }.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    if (answerss != null) {
                        if (answerTypes == null) {
                            answerTypes = new ArrayList<APAnswersType>();
                        } else {
                            answerTypes.clear();
                        }
                        // typeIdMap lets submitAnswers turn the label shown in typeText back into
                        // the id the server expects. If two types share a name, the later one
                        // wins.
                        if (typeIdMap == null) {
                            typeIdMap = new HashMap<String, String>();
                        } else {
                            typeIdMap.clear();
                        }
                        answerTypes.addAll(answerss);
                        for (APAnswersType an : answerTypes) {
                            typeIdMap.put(an.name, an.id);

                            typeNames.add(an.name);
                        }
                        // The first category is preselected both on screen and in answers. If the
                        // reply is an empty array, typeNames.get(0) throws and the catch leaves
                        // the picker without data.
                        try {
                            selectedTypeIndex = 0;
                            typeText.setText(typeNames.get(selectedTypeIndex));
                            answers.typeName = typeNames.get(selectedTypeIndex);
                            answers.typeId = typeIdMap.get(answers.typeName);
                            typePicker.setPicker(typeNames);
                            typePicker.setCyclic(false);
                            typePicker.setCancelable(true);
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                    }
                }
            }
        });
    }

    /**
     * 提交问题
     */
    private void submitAnswers() {
        String url = "";
        Map<String, String> map = new HashMap<String, String>();
        // A normal publish must pass isInputValid. A draft save skips it and shows the progress
        // HUD instead, which every callback or cancelSubmit later dismisses.
        if (isSavingDraft == false) {
            if (isInputValid() == false) {
                releaseButton.setEnabled(true);
                return;
            }
        } else {
            mSVProgressHUD.showWithStatus("请稍候...");
        }

        // The checks below apply to drafts too. Each failure goes through cancelSubmit, which
        // restores the button and clears the draft flag.
        if (!RegexUtils.isValidDecimal(awardEdit.getText().toString().trim())) {
            ToastUtils.showMessage(PublisherAnswersActivity.this, "请输入正确的报酬");
            cancelSubmit();
            return;
        }
        // 将报酬里的元转换为分
        int award = (int) DecimalMath.multiply2(Double.parseDouble(awardEdit.getText().toString().trim()), 100.00);
        if (award < 100) {
            ToastUtils.showMessage(PublisherAnswersActivity.this, "任务报酬不能低于1元");
            cancelSubmit();
            return;
        }
        String title = titleEdit.getText().toString();
        // Titles containing a backslash, a double quote or a single quote are rejected before
        // anything is sent.
        if (title.contains("\\") || title.contains("\"") || title.contains("'")) {
            ToastUtils.showMessage(this, "问题中不能包含\" ' \\ 符号");
            cancelSubmit();
            return;
        }
        map.put("award", String.valueOf(award));
        map.put("title", title);
        String description = descriptionEdit.getText().toString();
        if (!TextUtils.isEmpty(description)) {
            answers.description = description;
            // Each platform line separator becomes the two characters backslash and n, so "a\nb"
            // is sent as a, \, n, b. The "\\\\n" literal is needed because replaceAll reads a
            // single backslash in the replacement as an escape.
            String sysEek = System.getProperty("line.separator");
            if (description.contains("\\") || description.contains("\"") || description.contains("'")) {
                ToastUtils.showMessage(PublisherAnswersActivity.this, "问题描述中不能包含\" ' \\ 符号");
                cancelSubmit();
                return;
            }
            String resultInfo = description.replaceAll(sysEek, "\\\\n");
            LogUtils.logError("resultInfo", resultInfo);
            map.put("description", resultInfo);

        }
        // The category id is looked up from the label currently shown, so it follows the last
        // picker choice or the default set by loadAnswerTypes.
        String typeId = typeIdMap.get(typeText.getText().toString());
        map.put("typeId", typeId);
        answers.title = title;
        answers.award = award;
        answers.typeName = typeText.getText().toString();

        // The picture names are sent as one JSON array string, and the parameter is left out when
        // no pictures were uploaded.
        if (answers.pics != null) {
            String calculationSteps = new Gson().toJson(answers.pics);
            map.put("pics", calculationSteps);
        }
        if (isAnonymous == true) {
            map.put("isAnonymity", "YES");
            answers.isAnonymity = "YES";
        } else {
            map.put("isAnonymity", "NO");
            answers.isAnonymity = "NO";

        }

        // Once a POST has returned an id, later submits update that question through PUT instead
        // of creating a duplicate.
        if (!TextUtils.isEmpty(answers.id)) {
            url = "/publishers/askings/" + answers.id;
            putResultData(url, map, new DataBackCallback() {

                @Override
                public void onDataBackListener(String result, int statusCode) {
                    // A 204 leads to the saved notice for a draft, otherwise to the payment
                    // screen. The HUD and the button are reset for any status.
                    if (statusCode == 204 && isSavingDraft) {
                        showDraftSaved();
                    } else if (statusCode == 204) {
                        Intent intent = new Intent();
                        intent.putExtra("askingId", answers.id);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("APAnswers", answers);
                        intent.putExtras(bundle);
                        intent.setClass(PublisherAnswersActivity.this, PayAnswersActivity.class);
                        startActivity(intent);
                    }
                    if (mSVProgressHUD.isShowing()) {
                        mSVProgressHUD.dismiss();
                    }
                    releaseButton.setEnabled(true);
                }
            });
        } else {
            // A new question is created with POST, and a 200 body is read as JSON for the new
            // "id".
            url = "/publishers/askings";

            postResultData(url, map, new DataBackCallback() {

                @Override
                public void onDataBackListener(String result, int statusCode) {
                    if (statusCode == 200) {
                        if (isSavingDraft == false) {
                            try {
                                // The id is stored in answers so that the payment screen gets it
                                // and a later submit from this screen becomes a PUT.
                                JSONObject json = new JSONObject(result);
                                String askingId = json.getString("id");
                                Intent intent = new Intent();
                                intent.putExtra("askingId", askingId);
                                answers.id = askingId;
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("APAnswers", answers);
                                intent.putExtras(bundle);
                                intent.setClass(PublisherAnswersActivity.this, PayAnswersActivity.class);
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // After a saved draft the dialog becomes a notice. Its confirm button
                            // then finishes the activity, because showDraftSaved has already
                            // cleared the draft flag.
                            if (suspensionDialog != null) {
                                showDraftSaved();
                            }

                        }
                    } else {
                        ToastUtils.showMessage(PublisherAnswersActivity.this, "提交失败");
                        // A failed POST clears the draft flag, so the next release is validated as
                        // a normal publish.
                        isSavingDraft = false;
                    }
                    if (mSVProgressHUD.isShowing()) {
                        mSVProgressHUD.dismiss();
                    }
                    releaseButton.setEnabled(true);
                }
            });
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the payment screen or another activity always re-enables release and
        // restores its label, even if a callback never did.
        releaseButton.setEnabled(true);
        releaseButton.setText("发布");
    }

    /**
     * Clears the draft flag and turns the dialog into the one-button "已保存" notice.
     */
    private void showDraftSaved() {
        // Clearing the flag first makes the dialog's confirm button take the finish branch in
        // onClick, not submit again.
        isSavingDraft = false;
        cancelButton.setVisibility(View.GONE);
        enterButton.setText("朕知道了");
        dialogContent.setText("当前问题已保存至：我的 - 我的发布 - 未开始中");
        dialogTitle.setText("已保存");
        divider.setVisibility(View.GONE);
        suspensionDialog.show();
    }

    /**
     * Common undo step for a submit rejected locally: it hides the HUD, leaves draft mode and lets
     * the user tap release again.
     */
    private void cancelSubmit() {
        if (mSVProgressHUD.isShowing()) {
            mSVProgressHUD.dismiss();
        }
        isSavingDraft = false;
        releaseButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 8 returns the list of picked image paths under "select_result". Uploading starts
        // at pathIndex and continues one path at a time in handleUploadResult.
        if (requestCode == 8) {
            if (data != null && resultCode == RESULT_OK) {
                mUploadImgPath = data.getStringArrayListExtra("select_result");
                if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
                    uploadImage(mUploadImgPath.get(pathIndex));
                }

            }
        } else if (requestCode == 7 && resultCode == RESULT_OK) {

            // Request 7 reads the fixed file temp_photo.png in external storage. After a completed
            // capture, whether that file exists decides whether anything is uploaded.
            if (hasSdcard()) {
                // The file is looked up again here rather than reused, so only the fixed
                // temp_photo.png path is uploaded.
                tempFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.png");
                if (tempFile.exists()) {
                    LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
                    uploadImage(tempFile.getPath());
                }

            } else {
                ToastUtils.showMessage(PublisherAnswersActivity.this, "未找到存储卡，无法存储照片！");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 图片上传
     */
    private void uploadImage(final String imagePath) {
        // The HUD is shown only if it is not already up, so chained uploads keep a single progress
        // indicator.
        if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
            mSVProgressHUD.showWithStatus("正在上传图片...");
        }

        try {
            String url = "ASKING_IMG";
            // An upload token for the "ASKING_IMG" category is fetched first. Only a 200 reply
            // goes on to the actual upload; any other status just hides the HUD.
            getImageToken(url, new DataBackCallback() {
                @Override
                public void onDataBackListener(String data, int statusCode) {
                    if (statusCode == 200) {
                        handleUploadResult(data, imagePath);
                    } else {
                        mSVProgressHUD.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            // If starting the request throws, the camera temp file is removed so a later capture
            // does not reuse it.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    protected void handleUploadResult(String data, String imagePath) {
        Gson gson = new Gson();
        Images images = null;
        try {
            // A body that fails to parse leaves images null, and it is still passed on to upload.
            images = gson.fromJson(data, Images.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        // The callback receives the stored picture name, or an empty string on failure.
        upload(images, imagePath, ".jpg", new DataBackCallback() {
            @Override
            public void onDataBackListener(String result, int statusCode) {
                if (!result.equals("")) {
                    // Rebuilds the full list from the adapter's current array plus the new name,
                    // then pushes it into both answers and the adapter so the grid and the next
                    // submit agree.
                    uploadedPics.clear();
                    String[] shows = stepsAdapter.getOnlineSteps();
                    if (shows != null) {
                        for (int i = 0; i < shows.length; i++) {
                            uploadedPics.add(shows[i]);
                        }
                    }
                    uploadedPics.add(result);
                    String[] temp = new String[uploadedPics.size()];
                    for (int i = 0; i < uploadedPics.size(); i++) {
                        temp[i] = uploadedPics.get(i);
                    }
                    answers.pics = temp;
                    stepsAdapter.setOnLineSteps(answers.pics);
                    stepsAdapter.notifyDataSetChanged();
                    // Uploads are chained one after another, not in parallel. For example, with 3
                    // picked paths, pathIndex goes 0, 1, 2, and the success toast appears once
                    // pathIndex equals size - 1.
                    if (pathIndex < mUploadImgPath.size() - 1) {
                        pathIndex++;
                        uploadImage(mUploadImgPath.get(pathIndex));
                    } else {
                        ToastUtils.showMessage(PublisherAnswersActivity.this, "图片上传成功");
                        if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                            mSVProgressHUD.dismiss();
                        }
                    }
                } else {
                    // A failed upload stops the chain, so the remaining picked paths are not
                    // tried.
                    ToastUtils.showMessage(PublisherAnswersActivity.this, "图片上传失败");
                    if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                        mSVProgressHUD.dismiss();
                    }
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Declining to save and closing the dialog both leave the screen without submitting
            // anything.
            case R.id.tv_cancel:
            case R.id.ll_close:
                if (suspensionDialog != null && suspensionDialog.isShowing()) {
                    suspensionDialog.dismiss();
                }
                finish(this);
                break;
            case R.id.tv_enter:
                // Confirm acts only while the dialog is visible. In draft mode it submits the
                // draft; after the saved notice, with the flag already cleared, it closes the
                // activity.
                if (suspensionDialog != null && suspensionDialog.isShowing()) {
                    suspensionDialog.dismiss();
                    if (isSavingDraft) {
                        submitAnswers();
                    } else {
                        finish(this);
                    }
                }

                break;

            default:
                break;
        }

    }
}
