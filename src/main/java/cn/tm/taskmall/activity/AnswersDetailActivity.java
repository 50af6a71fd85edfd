/*
 * Shows one asking to the user who answers it, and moves that user's answer through its states:
 * drafting and saving, committing, adding follow-up answers, viewing adopted or other answers, and
 * posting extra replies once adopted. onViewsReady reads the intent, loadAnswers decides whether
 * the adopted-answer list must be fetched first, and refreshView rebuilds every section from
 * answer, commitedAnswers and apUsersAnswersList. Clicks, upload callbacks and activity results
 * change those fields and call refreshView again. onResume re-fetches the asking unless skipReload
 * was set before leaving for a child screen. Uploads run through uploadFile then
 * handleUploadResult, and editingExtras picks whether results land in the main answer or the extra
 * reply.
 */
package cn.tm.taskmall.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.tm.Constants;
import cn.tm.R;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.AudioPlayer;
import cn.tm.taskmall.util.BitmapUtils;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.PermissionUtils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.AEAnswers;
import cn.tm.taskmall.entity.APUsersAnswers;
import cn.tm.taskmall.entity.Additions;
import cn.tm.taskmall.entity.AnswersCommited;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.Recorder;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.fragment.AskingExtras;
import cn.tm.taskmall.view.AudioRecordButton;
import cn.tm.taskmall.view.AudioRecordExtrasButton;
import cn.tm.taskmall.view.CircleImageView;
import cn.tm.taskmall.view.ListViewToScrollView;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;
import cn.tm.taskmall.view.adapter.AddAskingExtrasAdapter;
import cn.tm.taskmall.view.adapter.AddDescAdapter;
import cn.tm.taskmall.view.adapter.AdditionsAdapter;
import cn.tm.taskmall.view.adapter.AnswersAdapter;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;
import cn.tm.taskmall.view.adapter.RecorderAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all screen state in fields shared by the lifecycle methods, the click handler and the
 * async callbacks. The right button's current label doubles as a state selector: onClick compares
 * its text to decide what to do. Changing a label string in refreshView, showEditPanel or
 * onActivityResult without changing the matching comparison in onClick silently disables that
 * action.
 */
@SuppressLint("NewApi")
public class AnswersDetailActivity extends BaseMenuDetailActivity implements View.OnClickListener {

    /**
     * Created afresh by WXAPIFactory on each WeChat share click and kept only until the next one.
     */
    private com.tencent.mm.sdk.openapi.IWXAPI api;
    private CircleImageView avatarImage;
    private TextView redRoundText;
    private TextView dateText;
    private TextView taskTitleText;
    private TextView awardText;
    private TextView answersNumText;
    private TextView descText;
    private TextView nicknameText;
    private MyGridView picGridView;
    private OnLineSetpsAdapter detailPicsAdapter;


    /**
     * Records main-answer audio. refreshView disables it in the saved state, hides it in read-only
     * states and hides it once five recordings exist. The 修改 branch of onClick and showEditPanel
     * turn it back on.
     */
    public AudioRecordButton recordButton;

    private LinearLayout answersLayout, detailTypeLayout, adoptedLayout, finishedLayout, btnLayout;
    private EditText descEdit, addAnswersEdit;
    private MyGridView picGrid;
    private ListViewToScrollView voiceList, additionsList, addDescList, answersList;
    private TextView descriptionText, answersListTipText;

    private TextView commitTipText, descTipText, addImgTipText, addVoiceTipText, answersNumClosedText, adoptedAnswerText,
            adoptedTipText;
    private View addAnswerLine, addVoiceLine, addImgLine, additionsLine, addDescLine, adoptedLine, addExtrasLine, addExtrasBtnLine;
    private TextView showOrHideText;
    /**
     * True while detailTypeLayout is expanded. It is flipped only in the slide animation's
     * onAnimationEnd, so a second tap within the 300 ms animation still sees the old value.
     */
    private boolean detailsExpanded = false;
    private Button leftButton, rightButton;
    private Handler uiHandler;
    /**
     * Lock flag handed to commitPicAdapter and to each answer Recorder. It is null in edit mode,
     * set that way by the 修改 button and by a successful commit. A save and the first EDITING
     * render set it to "ENABLED". While it is non-null, picGrid's click handler ignores taps on
     * the trailing slot.
     */
    private String editStatus;

    /**
     * Taken from the intent once and used in every request path below, for example
     * "/executors/askings/" + askingId + "/answers".
     */
    private String askingId;
    /**
     * Read from the intent, then replaced wholesale whenever onResume reloads the asking. Its
     * status field ("EDITING", "INPROGRESS", "FINISHED", "CLOSED", "OPENED") picks the branch
     * refreshView renders. It is dereferenced without null checks throughout, so the intent must
     * carry it.
     */
    private AEAnswers answer;
    /**
     * Lets onResume scroll to the top only the first time the screen appears.
     */
    private boolean firstResume = true;
    /**
     * When true, the "查看其他回答" button opens the pay dialog instead of fetching answers. refreshView
     * sets it for PAY and PRIVATE askings whose answer is neither adopted nor viewed. A pay dialog
     * returning FINISHED clears it.
     */
    private boolean needsPayToView;
    /**
     * Set after a successful pay on a CLOSED asking, so the next refreshView scrolls to the newly
     * visible answers. It is cleared inside the posted runnable that does the scroll.
     */
    private boolean scrollToBottom;
    /**
     * Set before starting any child screen or upload so the onResume that follows does not
     * re-fetch and overwrite local edits. onResume clears it at its end, so it suppresses exactly
     * one reload.
     */
    private boolean skipReload;
    /**
     * This user's own answer: text, picture URLs, audio URLs, follow-up additions and extra
     * replies. Never null after onViewsReady. The onResume reload may replace it with a freshly
     * parsed instance.
     */
    private AnswersCommited commitedAnswers;
    /**
     * The same list instance is handed to answersAdapter. loadAnswerList therefore clears and
     * refills it instead of assigning a new list, which keeps the adapter in step.
     */
    private List<APUsersAnswers> apUsersAnswersList;
    /**
     * Mirrors commitedAnswers.commitAudio one to one. Uploads append to it, and commitAudio is
     * then rebuilt from it in handleUploadResult.
     */
    private List<Recorder> answerRecorders = new ArrayList<Recorder>();
    private List<String> uploadPaths = new ArrayList<String>();

    private RecorderAdapter recorderAdapter;
    private AdditionsAdapter additionsAdapter;
    private AddDescAdapter addDescAdapter;
    private OnLineSetpsAdapter commitPicAdapter;
    private AnswersAdapter answersAdapter;

    /**
     * Upload credentials parsed from the token response, passed straight to upload() in
     * handleUploadResult.
     */
    private Images uploadedImages;
    private ScrollView scrollView;
    /**
     * Duration of the last finished recording, shared by both record buttons. It is read when the
     * upload returns to build the Recorder entry.
     */
    private float recordedSeconds;
    /**
     * Grid position the user tapped to add or replace a picture. handleUploadResult writes the
     * uploaded URL there and increments it for each further image in a multi-select batch.
     */
    private int clickedPicIndex;

    private TextView wxFriendText, wxMomentsText, followText, copyUrlText;
    private ImageView closeImage;
    /**
     * Bottom sheet that hosts the share panel. It is created once and shown or dismissed from
     * onClick.
     */
    private SuspensionView suspensionView;

    // 扩展问题
    private Button extrasButton, extrasCommitButton, extrasCancelButton;
    private EditText extrasEdit;
    private MyGridView extrasPicGrid;
    private LinearLayout answerExtrasLayout;
    private OnLineSetpsAdapter extrasPicsAdapter;
    private AudioRecordExtrasButton extrasRecordButton;

    private ListViewToScrollView extrasVoiceList, addExtrasList;
    private AddAskingExtrasAdapter addAskingExtrasAdapter;

    /**
     * The extra reply being composed. onClick creates a fresh one each time the extras button is
     * pressed, and onActivityResult appends it to commitedAnswers.askingExtras after a successful
     * send.
     */
    private AskingExtras askingExtras;
    /**
     * Routes upload results. When true, pictures go to askingExtras.pics and audio to
     * extrasRecorders. When false, they go to the main answer's commitPic and answerRecorders.
     */
    private boolean editingExtras;
    private RecorderAdapter extrasRecorderAdapter;

    /**
     * Recordings for the extra reply. askingExtras.audio is rebuilt from this list after each
     * audio upload.
     */
    private List<Recorder> extrasRecorders = new ArrayList<Recorder>();

    /**
     * Inflates the main layout and binds every view field. It also builds the share panel as a
     * separate view hosted by suspensionView. Must run before onViewsReady, which sets listeners
     * on these fields.
     */
    @Override
    public View createContentView() {
        View view = View.inflate(this, R.layout.activity_answer_detail, null);
        avatarImage = (CircleImageView) view.findViewById(R.id.iv_nickimage);
        redRoundText = (TextView) view.findViewById(R.id.tv_red_round);
        dateText = (TextView) view.findViewById(R.id.tv_date);
        taskTitleText = (TextView) view.findViewById(R.id.tv_tasktitle);
        awardText = (TextView) view.findViewById(R.id.tv_award);
        answersNumText = (TextView) view.findViewById(R.id.tv_answers_num);
        descText = (TextView) view.findViewById(R.id.tv_desc);
        nicknameText = (TextView) view.findViewById(R.id.tv_nickname);
        picGridView = (MyGridView) view.findViewById(R.id.gv);
        // The share panel is not part of the main layout; its views exist only inside
        // suspensionView, which slides it up from the bottom over a black mask.
        View shareView = View.inflate(this, R.layout.share_view_layout, null);
        wxFriendText = (TextView) shareView.findViewById(R.id.tv_wx_haoyou);
        wxMomentsText = (TextView) shareView.findViewById(R.id.tv_wx_pengyouquan);
        followText = (TextView) shareView.findViewById(R.id.tv_guanzhu);
        copyUrlText = (TextView) shareView.findViewById(R.id.tv_copy_url);
        closeImage = (ImageView) shareView.findViewById(R.id.iv_close);
        shareView.findViewById(R.id.ll_close).setOnClickListener(this);
        // Guarded so that repeated calls reuse the existing sheet instead of stacking a new one.
        if (suspensionView == null)
            suspensionView = new SuspensionView(this, shareView, SuspensionView.AnimDirectionType.DOWN2TOP,
                    SVProgressHUD.SVProgressHUDMaskType.BlackCancel);

        extrasButton = (Button) view.findViewById(R.id.btn_answer_extras);
        extrasEdit = (EditText) view.findViewById(R.id.et_extras_description);
        extrasPicGrid = (MyGridView) view.findViewById(R.id.add_extras_gv);
        extrasVoiceList = (ListViewToScrollView) view.findViewById(R.id.lv_extras_voice);

        extrasRecordButton = (AudioRecordExtrasButton) view.findViewById(R.id.btn_extras_recordButton);
        extrasCancelButton = (Button) view.findViewById(R.id.btn_extras_cancel);
        extrasCommitButton = (Button) view.findViewById(R.id.btn_extras_commit);

        answersLayout = (LinearLayout) view.findViewById(R.id.ll_answers);
        detailTypeLayout = (LinearLayout) view.findViewById(R.id.ll_show_detail_type);
        finishedLayout = (LinearLayout) view.findViewById(R.id.ll_finished_layout);
        btnLayout = (LinearLayout) view.findViewById(R.id.ll_btn_layout);

        answerExtrasLayout = (LinearLayout) view.findViewById(R.id.ll_answer_extras);
        adoptedLayout = (LinearLayout) view.findViewById(R.id.ll_answers_adopted);
        descEdit = (EditText) view.findViewById(R.id.et_description);
        addAnswersEdit = (EditText) view.findViewById(R.id.et_add_answers);

        picGrid = (MyGridView) view.findViewById(R.id.add_gv);
        voiceList = (ListViewToScrollView) view.findViewById(R.id.lv_voice);
        additionsList = (ListViewToScrollView) view.findViewById(R.id.lv_additions);
        addDescList = (ListViewToScrollView) view.findViewById(R.id.lv_adddesc);
        answersList = (ListViewToScrollView) view.findViewById(R.id.lv_answers_list);
        addExtrasList = (ListViewToScrollView) view.findViewById(R.id.lv_add_extras);
        recordButton = (AudioRecordButton) view.findViewById(R.id.recordButton);

        commitTipText = (TextView) view.findViewById(R.id.tv_commit_tip);
        descTipText = (TextView) view.findViewById(R.id.tv_description_tip);
        addImgTipText = (TextView) view.findViewById(R.id.tv_addimg_tip);
        addVoiceTipText = (TextView) view.findViewById(R.id.tv_addvoice_tip);
        descriptionText = (TextView) view.findViewById(R.id.tv_description);
        answersListTipText = (TextView) view.findViewById(R.id.tv_answers_list_tip);
        answersNumClosedText = (TextView) view.findViewById(R.id.tv_answernum_closed);
        adoptedAnswerText = (TextView) view.findViewById(R.id.tv_answer_adopted);
        adoptedTipText = (TextView) view.findViewById(R.id.tv_answers_adopted_tip);
        showOrHideText = (TextView) view.findViewById(R.id.tv_detail_show_or_hide);
        scrollView = (ScrollView) view.findViewById(R.id.sc);
        addAnswerLine = view.findViewById(R.id.addanswer_line);
        addVoiceLine = view.findViewById(R.id.addvoice_line);
        addImgLine = view.findViewById(R.id.addimg_line);
        additionsLine = view.findViewById(R.id.additions_line);
        addDescLine = view.findViewById(R.id.add_desc_line);
        adoptedLine = view.findViewById(R.id.adopted_line);
        addExtrasLine = view.findViewById(R.id.add_extras_line);
        addExtrasBtnLine = view.findViewById(R.id.add_extras_btn_line);

        leftButton = (Button) view.findViewById(R.id.btn_answers_detail_left);
        rightButton = (Button) view.findViewById(R.id.btn_answers_detail_right);
        uiHandler = new Handler();
        apUsersAnswersList = new ArrayList<APUsersAnswers>();
        // Compound drawables ignore intrinsic size until bounds are set, so each share icon is
        // sized to x60 by x47 before being attached above its label.
        Drawable drawable1 = getResources().getDrawable(R.drawable.asking_share_haoyou);
        Drawable drawable2 = getResources().getDrawable(R.drawable.asking_share_pengyouquan);
        Drawable drawable3 = getResources().getDrawable(R.drawable.asking_share_copyurl);
        drawable1.setBounds(0, 0, (int) getResources().getDimension(R.dimen.x60), (int) getResources().getDimension(R.dimen.x47));
        drawable2.setBounds(0, 0, (int) getResources().getDimension(R.dimen.x60), (int) getResources().getDimension(R.dimen.x47));
        drawable3.setBounds(0, 0, (int) getResources().getDimension(R.dimen.x60), (int) getResources().getDimension(R.dimen.x47));
        wxFriendText.setCompoundDrawables(null, drawable1, null, null);
        wxMomentsText.setCompoundDrawables(null, drawable2, null, null);
        copyUrlText.setCompoundDrawables(null, drawable3, null, null);
        // Created only if the base class has not supplied one. Later code calls showWithStatus on
        // it unguarded.
        if (mSVProgressHUD == null)
            mSVProgressHUD = new SVProgressHUD(this);
        return view;
    }

    /**
     * Configures the header, reads the answer, the saved answer and the asking id from the intent,
     * shows the progress dialog, then starts loadAnswers. Listeners are attached after loadAnswers
     * starts, so refreshView can run before they are in place.
     */
    @Override
    public void onViewsReady() {
        // The header action view is shown only to a logged-in user.
        if (getUsers(this) != null) {
            selectUsersView.setVisibility(View.VISIBLE);
        } else {
            selectUsersView.setVisibility(View.GONE);
        }
        selectUsersView.setText("");
        answersLayout.setVisibility(View.GONE);
        leftButton.setVisibility(View.GONE);
        titleView.setText(getResources().getString(R.string.answers));
        Intent intent = getIntent();
        // answer is used unguarded below (answer.status, answer.showType), so a missing
        // "AEAnswers" extra fails here.
        answer = (AEAnswers) intent.getSerializableExtra("AEAnswers");
        commitedAnswers = (AnswersCommited) intent.getSerializableExtra("AnswersCommited");
        String nowStatus = intent.getStringExtra("status");
        // A "CLOSED" status passed by the caller overrides whatever status the serialized answer
        // carries; other values are ignored.
        if (nowStatus != null) {
            if ("CLOSED".equals(nowStatus)) {
                answer.status = nowStatus;
            }
        }
        // Guarantees a non-null answer holder so refreshView and submitAnswer can read its fields
        // before anything was ever saved.
        if (commitedAnswers == null)
            commitedAnswers = new AnswersCommited();
        askingId = intent.getStringExtra("askingId");

        // Dismissed at the end of refreshView or loadAnswerList's callback, whichever path
        // loadAnswers takes.
        mSVProgressHUD.showWithStatus("请稍候...");

        loadAnswers();

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        selectUsersView.setOnClickListener(this);
        showOrHideText.setOnClickListener(this);

        extrasButton.setOnClickListener(this);
        extrasCancelButton.setOnClickListener(this);
        extrasCommitButton.setOnClickListener(this);

        closeImage.setOnClickListener(this);
        wxFriendText.setOnClickListener(this);
        wxMomentsText.setOnClickListener(this);
        followText.setOnClickListener(this);
        copyUrlText.setOnClickListener(this);
        setupRecordListeners();
        // Enables the right button only while the answer box is non-empty. For example, clearing
        // the text in edit mode leaves 提交 unclickable.
        descEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    rightButton.setEnabled(false);
                    rightButton.setClickable(false);
                } else {
                    rightButton.setEnabled(true);
                    rightButton.setClickable(true);
                }
            }
        });
    }

    /**
     * Rebuilds answerRecorders from commitAudio, ensures users is non-null, then either renders
     * directly or first fetches the adopted list. For PAY askings the list is fetched only if this
     * user viewed the answers, has an adopted answer, or published the asking; otherwise
     * refreshView runs with the list untouched. Any other showType always goes through
     * loadAnswerList.
     */
    private void loadAnswers() {
        if (commitedAnswers != null) {
            if (commitedAnswers.commitAudio != null) {
                // The list mirrors commitAudio, so a reload starts it afresh.
                answerRecorders.clear();
                for (int i = 0; i < commitedAnswers.commitAudio.length; i++) {
                    // Stored recordings come back as URLs only, so each is wrapped with a duration
                    // of 0.
                    Recorder recorder = new Recorder(0, commitedAnswers.commitAudio[i]);
                    answerRecorders.add(recorder);
                }
            }
        }
        // A placeholder Users with no id is used when logged out.
        // answer.publisher.equals(users.id) then compares against null and is false.
        users = getUsers(this);
        if (users == null)
            users = new Users();
        if ("PAY".equals(answer.showType)) {
            // isViewed and isAdopted are "YES"/other strings, not booleans. Either one being "YES"
            // unlocks the list.
            if ((answer.isViewed != null && "YES".equals(answer.isViewed)) || "YES".equals(answer.isAdopted)) {
                loadAnswerList();
            } else {
                if (answer.publisher.equals(users.id)) {
                    loadAnswerList();
                } else {
                    refreshView();
                }
            }
        } else {
            loadAnswerList();
        }
    }

    /**
     * Both buttons share one upload path. They differ only in the editingExtras value they set,
     * which decides in handleUploadResult whether the new recording joins the main answer or the
     * extra reply.
     */
    private void setupRecordListeners() {
        recordButton.setonAudioRecorderListener(new AudioRecordButton.onAudioRecorderListener() {
            @Override
            public void onStart() {
                // Stops any clip that is playing so it does not bleed into the new recording.
                AudioPlayer.pause();
            }

            @Override
            public void onFinish(float second, String filePath) {
                // Kept for the Recorder built when the upload returns; the button's callback is
                // the only place the length is known.
                recordedSeconds = second;
                LogUtils.logInfo("上传语音");
                // The upload may outlive a pause and resume of this screen; skipping the reload
                // keeps it from replacing the recorder list mid-upload.
                skipReload = true;
                editingExtras = false;
                tempFile = new File(filePath);
                // The ".aac" suffix selects the audio credential type ("ASKING_AUDIO") in
                // uploadFile and the audio branch in handleUploadResult.
                uploadFile(filePath, ".aac");
            }
        });
        extrasRecordButton.setonAudioRecorderListener(new AudioRecordExtrasButton.onAudioRecorderListener() {
            @Override
            public void onStart() {
                AudioPlayer.pause();
            }

            @Override
            public void onFinish(float second, String filePath) {
                recordedSeconds = second;
                LogUtils.logInfo("上传语音");
                editingExtras = true;
                skipReload = true;
                tempFile = new File(filePath);
                uploadFile(filePath, ".aac");
            }
        });
    }

    /**
     * resize the compound drawable size
     */
    protected Drawable resizeDrawable(Drawable drawable) {
        // Sets bounds to x32 by x30. Every caller here calls setBounds again right after, so their
        // later x60 by x47 or x27 by x6 bounds are the ones drawn.
        drawable.setBounds(0, 0, (int) getResources().getDimension(R.dimen.x32), (int) getResources().getDimension(R.dimen.x30));
        return drawable;
    }

    /**
     * Rebuilds the whole screen from answer.status, the answer's show mode and the fetched lists.
     * Adapters are created on the first call and only notified on later calls, so later calls
     * assume they still point at the same lists. Finally it wires the grid and list click handlers
     * and dismisses the progress dialog.
     */
    @SuppressLint("NewApi")
    private void refreshView() {
        commitTipText.setVisibility(View.GONE);
        // The type label is wrapped in brackets, and the span colours just that bracketed prefix.
        // For typeName "数学" the text is "[数学]" + title and the span runs from 0 to 4. With no
        // type, "[]" is coloured, span 0 to 2.
        String str = (answer.typeName == null) ? ("[]" + answer.title) : ("[" + answer.typeName + "]" + answer.title);
        taskTitleText.setText(setTextColor(str, 0, (answer.typeName == null) ? 2 : (answer.typeName.length() + 2),
                getResources().getColor(R.color.nodataTip)));
        // Keeps only the part of the formatted time before its first space, i.e. the date without
        // the time.
        dateText.setText(DateUtils.substring(longToDate(answer.addTime), 0, longToDate(answer.addTime).indexOf(" ")));
        nicknameText.setText(answer.nickname);
        // actualAward is scaled by 0.01 for display in 元, so 1000 shows as 10 元. The span starts
        // after the full-width colon and runs to the end, colouring the amount and its unit.
        String s = "报酬：" + DecimalMath.format2(DecimalMath.multiply2(answer.actualAward, 0.01)) + "元";
        awardText
                .setText(setTextColor(s, s.indexOf("：") + 1, s.length(), getResources().getColor(R.color.personal_money)));
        answersNumText.setText("已参与人数：" + answer.answerNum + "人");
        // Saved but not committed: the text is shown read-only, with 修改 to edit and 提交 to commit.
        if ("EDITING".equals(answer.status)) {
            // Preloads the edit box so that pressing 修改 opens with the saved text already in it.
            descEdit.setText(commitedAnswers.answer);
            descEdit.setVisibility(View.GONE);
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(commitedAnswers.answer);
            leftButton.setVisibility(View.VISIBLE);
            answersLayout.setVisibility(View.VISIBLE);
            rightButton.setText("提交");
            leftButton.setText("修改");
            rightButton.setEnabled(true);
            leftButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_cancel_selector));
            leftButton.setTextColor(getResources().getColor(R.color.general));
            editingExtras = false;

            // editStatus becomes "ENABLED" only when the adapter is first created. On later calls
            // the adapter takes whatever editStatus currently holds.
            if (commitPicAdapter == null) {
                editStatus = "ENABLED";
                commitPicAdapter = new OnLineSetpsAdapter(this, commitedAnswers.commitPic, editStatus);
                picGrid.setAdapter(commitPicAdapter);
            } else {
                commitPicAdapter.setStatus(editStatus);
                commitPicAdapter.notifyDataSetChanged();
            }
            // Recorders carry the same lock flag so their own delete controls match the picture
            // grid.
            for (int i = 0; i < answerRecorders.size(); i++) {
                answerRecorders.get(i).setStatus(editStatus);
            }
            // Recording stays off until the user presses 修改.
            recordButton.setEnabled(false);
            recordButton.setAvailable(false);
        } else if ("INPROGRESS".equals(answer.status) || "FINISHED".equals(answer.status)) {
            answersLayout.setVisibility(View.VISIBLE);
            descEdit.setVisibility(View.GONE);
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(commitedAnswers.answer);
            leftButton.setVisibility(View.GONE);

            commitTipText.setVisibility(View.VISIBLE);
            addAnswersEdit.setVisibility(View.GONE);
            addImgTipText.setVisibility(View.GONE);
            addVoiceTipText.setVisibility(View.GONE);
            // The FINISHED sub-branch shows the result box, the adopted message or the regret
            // message, and the show-mode notice. In the adopted case it also shows the extra-reply
            // section.
            if ("FINISHED".equals(answer.status)) {
                finishedLayout.setVisibility(View.VISIBLE);
                commitTipText.setVisibility(View.GONE);
                adoptedLine.setVisibility(View.VISIBLE);
                // An adopted answer may view other answers without paying, so needsPayToView is
                // cleared.
                if ((answer.isAdopted != null) && answer.isAdopted.equals("YES")) {
                    showOrHideText.setVisibility(View.VISIBLE);
                    rightButton.setVisibility(View.VISIBLE);
                    needsPayToView = false;
                    String tip;
                    int tip1, tip2, color1, color2;
                    // With several adopted answers the award is split evenly. For example,
                    // actualAward 1000 and adoptedNum 2 gives 1000 / 2 = 500, shown as 5 元 each.
                    // The adoptedNum == 0 guard swaps a divisor of 0 for 1, though this branch
                    // only runs when adoptedNum > 1.
                    if (answer.adoptedNum > 1) {
                        tip = "恭喜您，您的回答已被提问者采纳!\n此次问答共有" + answer.adoptedNum + "个回答被采纳，您将获得"
                                + DecimalMath.format2(DecimalMath.multiply2(
                                DecimalMath.divide2(answer.actualAward, answer.adoptedNum == 0 ? 1.0 : answer.adoptedNum, 2),
                                0.01)) + "元的报酬，报酬由被采纳的用户平均分配。";
                        // The amount starts right after the last "获得". tip2 adds the formatted
                        // amount's length plus 1 so the coloured span also covers the trailing 元.
                        // This message ends with a further full-width comma clause, so the last
                        // comma cannot be used as the anchor the way the other branch uses it.
                        tip1 = tip.lastIndexOf("获得") + 2;
                        tip2 = tip.lastIndexOf("获得") + 2
                                + DecimalMath
                                .format2(
                                        DecimalMath.multiply2(
                                                DecimalMath.divide2(answer.actualAward, answer.adoptedNum == 0 ? 1.0
                                                        : answer.adoptedNum, 2), 0.01)).length() + 1;
                    } else {
                        tip = "恭喜您，您的回答已被提问者采纳!\n此次问答共有" + answer.adoptedNum + "个回答被采纳，您将获得"
                                + DecimalMath.format2(DecimalMath.multiply2(
                                DecimalMath.divide2(answer.actualAward, answer.adoptedNum == 0 ? 1.0 : answer.adoptedNum, 2),
                                0.01)) + "元的报酬。";
                        // Here the last full-width comma precedes "您将获得", four characters, so +5
                        // lands on the first digit of the amount. The span again runs over the
                        // amount plus 1 for 元.
                        tip1 = tip.lastIndexOf("，") + 5;
                        tip2 = tip.lastIndexOf("，") + 5
                                + DecimalMath
                                .format2(
                                        DecimalMath.multiply2(
                                                DecimalMath.divide2(answer.actualAward, answer.adoptedNum == 0 ? 1.0
                                                        : answer.adoptedNum, 2), 0.01)).length() + 1;
                    }
                    // The first line, up to "\n", gets the unread colour.
                    SpannableStringBuilder builder = setTextColor(tip, 0, tip.indexOf("\n"),
                            getResources().getColor(R.color.unread));
                    color1 = getResources().getColor(R.color.nodataTip);
                    // After "\n" come the six characters "此次问答共有", so the count starts at offset
                    // 7. The end adds the count's digit length plus 2 to include "个". For
                    // adoptedNum 3 the span covers "3个", from n+7 to n+9.
                    builder.setSpan(new ForegroundColorSpan(color1), tip.indexOf("\n") + 7, tip.indexOf("\n") + 6
                            + String.valueOf(answer.adoptedNum).length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    color2 = getResources().getColor(R.color.personal_money);
                    builder.setSpan(new ForegroundColorSpan(color2), tip1, tip2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    adoptedAnswerText.setText(builder);
                    rightButton.setText("查看其他回答");
                    // The extra-reply section exists only when the server returned an askingExtras
                    // list, even an empty one. Otherwise the extras button is hidden.
                    if (commitedAnswers.askingExtras != null) {
                        // handle existent extra answer
                        int extrasIndex = -1;
                        // Finds the first extra entry of type "ANSWER", which is this user's own
                        // reply. Its audio seeds extrasRecorders below.
                        for (int i = 0; i < commitedAnswers.askingExtras.size(); i++) {
                            if ("ANSWER".equals(commitedAnswers.askingExtras.get(i).type)) {
                                extrasIndex = i;
                                break;
                            }
                        }
                        addExtrasLine.setVisibility(View.VISIBLE);
                        addExtrasBtnLine.setVisibility(View.VISIBLE);
                        // Created on the first render with the current user's portrait and
                        // nickname. Later renders just hand over the possibly grown askingExtras
                        // list.
                        if (addAskingExtrasAdapter == null) {
                            addAskingExtrasAdapter = new AddAskingExtrasAdapter(this, commitedAnswers.askingExtras,
                                    getUsers(this).portrait, getUsers(this).nickname,
                                    "EXECUTORS");
                            addExtrasList.setAdapter(addAskingExtrasAdapter);
                        } else {
                            addAskingExtrasAdapter.setApUsersAnswers(commitedAnswers.askingExtras);
                            addAskingExtrasAdapter.notifyDataSetChanged();
                        }

                        // The first render starts the extras grid empty. Later renders show
                        // askingExtras.pics, or nothing when no reply is being composed.
                        if (extrasPicsAdapter == null) {
                            extrasPicsAdapter = new OnLineSetpsAdapter(this, null, null);
                            extrasPicGrid.setAdapter(extrasPicsAdapter);
                        } else {
                            extrasPicsAdapter.setOnLineSteps(askingExtras == null ? null : askingExtras.pics);
                            extrasPicsAdapter.notifyDataSetChanged();
                        }
                        // If no ANSWER entry exists, the extras voice list keeps whatever
                        // visibility and content it already had.
                        if (extrasIndex != -1) {
                            if (commitedAnswers.askingExtras.get(extrasIndex).audio != null) {
                                extrasRecorders.clear();
                                for (int i = 0; i < commitedAnswers.askingExtras.get(extrasIndex).audio.length; i++) {
                                    Recorder recorder = new Recorder(0,
                                            commitedAnswers.askingExtras.get(extrasIndex).audio[i]);
                                    extrasRecorders.add(recorder);
                                }
                                extrasVoiceList.setVisibility(View.VISIBLE);
                                if (extrasRecorderAdapter == null) {
                                    extrasRecorderAdapter = new RecorderAdapter(this, extrasRecorders, null);
                                    extrasVoiceList.setAdapter(extrasRecorderAdapter);
                                } else {
                                    extrasRecorderAdapter.notifyDataSetChanged();
                                }
                            } else {
                                extrasVoiceList.setVisibility(View.GONE);
                            }
                        }
                        // Mirrors picGrid's handler, but for the extra reply: it sets
                        // editingExtras so uploads land in askingExtras. It reads
                        // askingExtras.pics, so it assumes the extras button has already created
                        // askingExtras.
                        extrasPicGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                editingExtras = true;
                                clickedPicIndex = position;
                                askingExtras.pics = extrasPicsAdapter.getOnlineSteps();
                                // At most nine pictures. When tapping past the last picture with
                                // six present, maxNum becomes 9 - 6 = 3 for the picker.
                                int maxNum = 9;
                                if (askingExtras.pics != null) {
                                    if (position >= askingExtras.pics.length) {
                                        if (askingExtras.pics.length >= 9) {
                                            ToastUtils.showMessage(AnswersDetailActivity.this, "最多上传9张图片");
                                            return;
                                        } else {
                                            maxNum = 9 - askingExtras.pics.length;
                                        }
                                    }
                                }
                                // Tapping the slot just after the existing pictures (or any slot
                                // while empty) opens the camera/album sheet; tapping an existing
                                // picture opens it full screen.
                                if (askingExtras.pics == null) {
                                    setTheme(R.style.ActionSheetStyleIOS7);
                                    showActionSheet(new String[]{"拍照", "从相册选取"}, maxNum);
                                } else {
                                    if (position == askingExtras.pics.length) {
                                        setTheme(R.style.ActionSheetStyleIOS7);
                                        showActionSheet(new String[]{"拍照", "从相册选取"}, maxNum);
                                    } else {
                                        // Returning from the zoom screen must not trigger a reload
                                        // that would drop unsent extras.
                                        skipReload = true;
                                        Intent intent = new Intent(AnswersDetailActivity.this, ZoomActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("uri", askingExtras.pics);
                                        intent.putExtra("position", position);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                }
                            }
                        });
                        // The extras button is shown only in this adopted, FINISHED state.
                        extrasButton.setVisibility(View.VISIBLE);
                    } else {
                        extrasButton.setVisibility(View.GONE);
                    }
                } else {
                    // Not adopted: the detail toggle and adopted divider are hidden, and only the
                    // regret message is shown.
                    showOrHideText.setVisibility(View.GONE);
                    adoptedAnswerText.setText("很遗憾，此次问答已经结束，您的回答并未获得采纳！再接再厉哦！");
                    adoptedAnswerText.setTextColor(getResources().getColor(R.color.general));
                    rightButton.setText("查看其他回答");
                    adoptedLine.setVisibility(View.GONE);
                    rightButton.setEnabled(true);
                }
                // modeTip describes the show mode, and needsPayToView is set per mode: PUBLIC
                // never needs payment, while PAY and PRIVATE need it unless this answer was
                // adopted or the user already viewed.
                String modeTip = null;
                if ((answer.showType != null) && answer.showType.equals("PUBLIC")) {
                    answersNumText.setText("公开问答");
                    needsPayToView = false;
                    answersNumText.setTextColor(getResources().getColor(R.color.nodataTip));
                    modeTip = "本次问答是公开问答模式，后续其他用户可免费查看本次问答内容。";
                } else if ((answer.showType != null) && answer.showType.equals("PAY")) {
                    answersNumText.setText("付费可见");
                    // When the answer is adopted, needsPayToView keeps the false set above.
                    if (!"YES".equals(answer.isAdopted)) {
                        if (!"YES".equals(answer.isViewed)) {
                            needsPayToView = true;
                        } else {
                            needsPayToView = false;
                        }
                    }
                    answersNumText.setTextColor(getResources().getColor(R.color.personal_money));
                    modeTip = "本次问答是付费可见模式，后续其他用户可付费查看本次问答内容。";
                } else if ((answer.showType != null) && answer.showType.equals("PRIVATE")) {
                    answersNumText.setText("私密问答");
                    answersNumText.setTextColor(Color.parseColor("#1fb6ff"));
                    modeTip = "本次问答是私密问答模式，问答内容对其他用户不可见。";
                    if (!"YES".equals(answer.isAdopted)) {
                        if ("YES".equals(answer.isViewed)) {
                            needsPayToView = false;
                        } else {
                            needsPayToView = true;
                        }
                    }
                    // For a private asking the other answers are never offered, so the right
                    // button keeps its space but is hidden.
                    rightButton.setVisibility(View.INVISIBLE);
                }
                modeTip += "\n一个工作日之内报酬将会转至您的账户余额，收益可在个人中心-"
                        + "资金流水中查看。";
                // "本次问答是" is five characters, so the span starts at 5. It then covers the label
                // just written to answersNumText (e.g. "公开问答", 4) plus "模式" (2), giving end 4 + 2
                // + 5 = 11.
                SpannableStringBuilder builder2 = setTextColor(modeTip, 5, answersNumText.getText().toString().length() + 2 + 5,
                        getResources().getColor(R.color.nodataTip));
                // The appended sentence ends with "个人中心-资金流水中查看。". Counting back, length - 13
                // lands on "个" and length - 4 stops before "中查看。", so the coloured span is
                // "个人中心-资金流水".
                builder2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.nodataTip)), modeTip.length() - 13,
                        modeTip.length() - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                adoptedTipText.setText(builder2);
                answersNumClosedText.setVisibility(View.VISIBLE);
                answersNumClosedText.setText("已参与人数：" + answer.answerNum + "人");
                // No new recordings once the asking is finished.
                recordButton.setVisibility(View.GONE);
            } else {
                // INPROGRESS: the button label reflects whether any follow-up answer exists yet.
                // onClick treats both labels the same.
                if (commitedAnswers.additions == null) {
                    rightButton.setText("我要追答");
                } else {
                    rightButton.setText("继续追答");
                }
            }
            descTipText.setText("我的回答：");
            // Sections with no content are hidden rather than shown empty.
            if (commitedAnswers.commitPic == null) {
                addImgTipText.setVisibility(View.GONE);
                picGrid.setVisibility(View.GONE);
                addImgLine.setVisibility(View.GONE);
            } else {
                if (commitPicAdapter == null) {
                    commitPicAdapter = new OnLineSetpsAdapter(this, commitedAnswers.commitPic, "OK");
                    picGrid.setAdapter(commitPicAdapter);
                } else {
                    commitPicAdapter.setStatus("OK");
                    commitPicAdapter.notifyDataSetChanged();
                }
            }
            if (commitedAnswers.commitAudio == null) {
                addVoiceTipText.setVisibility(View.GONE);
                voiceList.setVisibility(View.GONE);
                recordButton.setVisibility(View.GONE);
                addVoiceLine.setVisibility(View.GONE);
            } else {
                voiceList.setVisibility(View.VISIBLE);
                addVoiceLine.setVisibility(View.VISIBLE);
                // Only the saved (EDITING) state keeps recording available. This sub-branch runs
                // only for INPROGRESS or FINISHED, so the button ends up hidden here.
                if ("EDITING".equals(answer.status)) {
                    recordButton.setVisibility(View.VISIBLE);
                } else {
                    recordButton.setVisibility(View.GONE);
                }
            }
            // The additions section is built only once. If the first render had no additions,
            // later renders do not create it; a follow-up added later is reflected only after the
            // adapter exists.
            if (additionsAdapter == null) {
                if (commitedAnswers.additions != null) {
                    additionsLine.setVisibility(View.VISIBLE);
                    additionsList.setVisibility(View.VISIBLE);
                    additionsAdapter = new AdditionsAdapter(this, commitedAnswers.additions,
                            getUsers(this).nickname);
                    additionsList.setAdapter(additionsAdapter);
                } else {
                    additionsLine.setVisibility(View.GONE);
                    additionsList.setVisibility(View.GONE);
                }
            } else {
                additionsAdapter.notifyDataSetChanged();
            }
            // The follow-up divider reappears only when the user opens the follow-up input.
            addAnswerLine.setVisibility(View.GONE);
        } else if ("CLOSED".equals(answer.status)) {
            answersLayout.setVisibility(View.GONE);
            if ((answer.showType != null) && answer.showType.equals("PUBLIC")) {
                answersNumText.setText("公开问答");
                answersNumText.setTextColor(getResources().getColor(R.color.nodataTip));
                answersListTipText.setVisibility(View.VISIBLE);
                // A public asking shows adopted answers freely, but the block is hidden when the
                // list is empty.
                if ((apUsersAnswersList == null) || (apUsersAnswersList.size() == 0)) {
                    adoptedLayout.setVisibility(View.GONE);
                } else {
                    adoptedLayout.setVisibility(View.VISIBLE);
                    if (answersAdapter == null) {
                        answersAdapter = new AnswersAdapter(this, apUsersAnswersList, "ADOPTED", "EXECUTORS",
                                askingId);
                        answersList.setAdapter(answersAdapter);
                    } else {
                        answersAdapter.notifyDataSetChanged();
                    }
                }
                rightButton.setText("查看其他回答");
            } else if ((answer.showType != null) && answer.showType.equals("PAY")) {
                answersNumText.setText("付费可见");
                answersNumText.setTextColor(getResources().getColor(R.color.personal_money));
                // Paid or adopted: show the adopted answers. The adapter is created even for an
                // empty list so a later reload can fill it.
                if (((answer.isViewed != null) && answer.isViewed.equals("YES")) || "YES".equals(answer.isAdopted)) {
                    adoptedLayout.setVisibility(View.VISIBLE);
                    rightButton.setText("查看其他回答");
                    answersListTipText.setVisibility(View.VISIBLE);
                    if (answersAdapter == null) {
                        if ((apUsersAnswersList == null) || (apUsersAnswersList.size() == 0)) {
                            adoptedLayout.setVisibility(View.GONE);
                        }
                        answersAdapter = new AnswersAdapter(this, apUsersAnswersList, "ADOPTED", "EXECUTORS",
                                askingId);
                        answersList.setAdapter(answersAdapter);
                    } else {
                        answersAdapter.notifyDataSetChanged();
                    }
                    // Posted so the scroll runs after the list has been laid out with its new
                    // rows.
                    if (scrollToBottom) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollToBottom = false;
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                } else {
                    // The publisher sees the answers without paying.
                    if ((getUsers(this) != null) && answer.publisher.equals(getUsers(this).id)) {
                        adoptedLayout.setVisibility(View.VISIBLE);
                        rightButton.setText("查看其他回答");
                        answersListTipText.setVisibility(View.VISIBLE);
                        if (answersAdapter == null) {
                            if ((apUsersAnswersList == null) || (apUsersAnswersList.size() == 0)) {
                                adoptedLayout.setVisibility(View.GONE);
                            }
                            answersAdapter = new AnswersAdapter(this, apUsersAnswersList, "ADOPTED", "EXECUTORS",
                                    askingId);
                            answersList.setAdapter(answersAdapter);
                        } else {
                            answersAdapter.notifyDataSetChanged();
                        }
                        if (scrollToBottom) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollToBottom = false;
                                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        }
                    } else {
                        // Anyone else gets the pay prompt label, which onClick maps to the payOne
                        // dialog.
                        adoptedLayout.setVisibility(View.GONE);
                        rightButton.setText("一元涨姿势");
                    }
                }
            }
            answersNumClosedText.setVisibility(View.VISIBLE);
            answersNumClosedText.setText("已参与人数：" + answer.answerNum + "人");
        }
        // Follow state drives the icon on the share panel's follow entry.
        if ((answer.isFollow != null) && answer.isFollow.equals("YES")) {
            Drawable drawable = resizeDrawable(getResources().getDrawable(R.drawable.yiguanzhu));
            drawable.setBounds(0, 0, (int) getResources().getDimension(R.dimen.x60),
                    (int) getResources().getDimension(R.dimen.x47));
            followText.setCompoundDrawables(null, drawable, null, null);
        } else {
            Drawable drawable = resizeDrawable(getResources().getDrawable(R.drawable.guanzhu));
            drawable.setBounds(0, 0, (int) getResources().getDimension(R.dimen.x60),
                    (int) getResources().getDimension(R.dimen.x47));
            followText.setCompoundDrawables(null, drawable, null, null);
        }
        // Share icon shown at the right of the header action view, sized x27 by x6.
        Drawable drawable = resizeDrawable(getResources().getDrawable(R.drawable.asking_share));
        drawable.setBounds(0, 0, (int) getResources().getDimension(R.dimen.x27),
                (int) getResources().getDimension(R.dimen.x6));
        selectUsersView.setCompoundDrawables(null, null, drawable, null);
        // The asker's follow-up descriptions. On the first render the screen is also scrolled to
        // the top after layout, so it opens at the question.
        if (addDescAdapter == null) {
            if (answer.additions != null) {
                addDescList.setVisibility(View.VISIBLE);
                addDescLine.setVisibility(View.VISIBLE);
                addDescAdapter = new AddDescAdapter(this, answer.additions);
                addDescList.setAdapter(addDescAdapter);
            } else {
                addDescList.setVisibility(View.GONE);
                addDescLine.setVisibility(View.GONE);
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, 0);
                }
            });
        } else {
            addDescAdapter.notifyDataSetChanged();
        }
        // RecorderAdapter's mode is null in the saved state and "sel" otherwise. A later refresh
        // switches the mode on the existing adapter.
        if (recorderAdapter == null) {
            if ((answerRecorders != null) && (answerRecorders.size() > 0)) {
                if ("EDITING".equals(answer.status)) {
                    recorderAdapter = new RecorderAdapter(this, answerRecorders, null);
                } else {
                    recorderAdapter = new RecorderAdapter(this, answerRecorders, "sel");
                }
            } else {
                recorderAdapter = new RecorderAdapter(this, answerRecorders, null);
            }
            voiceList.setAdapter(recorderAdapter);
        } else {
            if ("EDITING".equals(answer.status)) {
                recorderAdapter.setStatus(null);
            } else {
                recorderAdapter.setStatus("sel");
            }
            recorderAdapter.notifyDataSetChanged();
        }
        // Read-only states pull the voice list to the left edge and leave an x90 right margin.
        if (("INPROGRESS".equals(answer.status)) || "FINISHED".equals(answer.status)
                || "CLOSED".equals(answer.status)) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) voiceList.getLayoutParams();
            params.leftMargin = 0;
            params.rightMargin = (int) getResources().getDimension(R.dimen.x90);
            voiceList.setLayoutParams(params);
        }
        // Five recordings is the cap. Reaching it hides and disables the record button in every
        // state.
        if ((answerRecorders != null) && (answerRecorders.size() >= 5)) {
            recordButton.setVisibility(View.GONE);
            recordButton.setAvailable(false);
            recordButton.setEnabled(false);
        }
        // Shows the asker's portrait unless the asking is anonymous. This is xUtils' BitmapUtils,
        // fully qualified to avoid the project's own BitmapUtils import. head_portrait is its
        // fallback when loading fails.
        if ("NO".equals(answer.isAnonymity)) {
            if (answer.portrait != null) {
                com.lidroid.xutils.BitmapUtils imageUtils = new com.lidroid.xutils.BitmapUtils(this);
                imageUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
                imageUtils.display(avatarImage, answer.portrait);
            }
        } else {
            avatarImage.setImageResource(R.drawable.anonymity);
        }
        descText.setText(answer.description);
        // The question's pictures are read-only ("OK"). When there are none, no adapter is set.
        if (detailPicsAdapter == null) {
            if (answer.pics != null) {
                detailPicsAdapter = new OnLineSetpsAdapter(this, answer.pics, "OK");
                picGridView.setAdapter(detailPicsAdapter);
            }
        } else {
            detailPicsAdapter.notifyDataSetChanged();
        }
        // Any tap on a question picture opens the zoom screen at that position over the whole
        // picture array.
        picGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                skipReload = true;
                Intent intent = new Intent(AnswersDetailActivity.this, ZoomActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("uri", answer.pics);
                intent.putExtra("position", position);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // Handles taps on the user's own answer pictures in every state. Adding is possible only
        // while editStatus is null.
        picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // With editStatus non-null, a tap on the trailing slot or on an empty grid is
                // ignored, so a locked grid can still open existing pictures but never add.
                if (((commitedAnswers.commitPic != null) && position == commitedAnswers.commitPic.length && editStatus != null)
                        || (commitedAnswers.commitPic == null && editStatus != null))
                    return;
                clickedPicIndex = position;
                // Pulls the adapter's current array first, since deletions inside the adapter are
                // not written back to commitedAnswers elsewhere here.
                commitedAnswers.commitPic = commitPicAdapter.getOnlineSteps();
                // Same nine-picture cap as the extras grid: with 7 pictures, tapping the add slot
                // passes maxNum 2 to the picker.
                int maxNum = 9;
                if (commitedAnswers.commitPic != null) {
                    if (position >= commitedAnswers.commitPic.length) {
                        if (commitedAnswers.commitPic.length >= 9) {
                            ToastUtils.showMessage(AnswersDetailActivity.this, "最多上传9张图片");
                            return;
                        } else {
                            maxNum = 9 - commitedAnswers.commitPic.length;
                        }
                    }
                }
                if (commitedAnswers.commitPic == null) {
                    setTheme(R.style.ActionSheetStyleIOS7);
                    showActionSheet(new String[]{"拍照", "从相册选取"}, maxNum);
                } else {
                    if (position == commitedAnswers.commitPic.length) {
                        setTheme(R.style.ActionSheetStyleIOS7);
                        showActionSheet(new String[]{"拍照", "从相册选取"}, maxNum);
                    } else {
                        // The zoom screen is read-only, so returning from it must not reload and
                        // discard unsaved edits.
                        skipReload = true;
                        Intent intent = new Intent(AnswersDetailActivity.this, ZoomActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("uri", commitedAnswers.commitPic);
                        intent.putExtra("position", position);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
        });
        // Opens the full-screen reader for an adopted answer, with the whole list and the tapped
        // index.
        answersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows count as positions, so the index is shifted. A result of -1 means a
                // header was tapped.
                position = position - answersList.getHeaderViewsCount();
                LogUtils.logInfo("position--> " + position);
                if (position == -1) {
                    return;
                } else {
                    LogUtils.logInfo("onitem  size --> " + apUsersAnswersList.size());
                    Intent intent = new Intent(AnswersDetailActivity.this, PAnswersDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("APUsersAnswers", (Serializable) apUsersAnswersList);
                    intent.putExtra("askingId", askingId);
                    intent.putExtras(bundle);
                    intent.putExtra("currentPosition", position);
                    intent.putExtra("taskType", "EXECUTORS");
                    if ("CLOSED".equals(answer.status)) {
                        intent.putExtra("status", "ADOPTED");
                    }
                    // Request code 6 is not handled in onActivityResult here.
                    startActivityForResult(intent, 6);
                    // Clears the "new addition" marker locally once the user has opened that
                    // answer.
                    if (apUsersAnswersList.get(position).isAddition.equals("YES")) {
                        apUsersAnswersList.get(position).isAddition = "NO";
                        answersAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // Ends the progress shown by onViewsReady, onResume or a refresh; refreshView is the
        // common end of those paths.
        if (mSVProgressHUD.isShowing()) {
            mSVProgressHUD.dismiss();
        }
    }

    /**
     * Request 8 carries picked image paths, 7 follows the camera, 3 follows the pay dialog and 1
     * follows the extra-reply send dialog. Each sets skipReload where the result changes local
     * state that a reload would overwrite.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8) {
            if ((null != data) && (resultCode == Activity.RESULT_OK)) {
                skipReload = true;
                mUploadImgPath = data.getStringArrayListExtra("select_result");
                // Only the path at pathIndex is uploaded here. handleUploadResult chains the
                // remaining paths one at a time.
                if ((mUploadImgPath != null) && (mUploadImgPath.size() > 0)) {
                    uploadFile(mUploadImgPath.get(pathIndex), ".jpg");
                }
            }
        } else if (requestCode == 7) {
            // The camera result is detected by the fixed temp file existing on external storage,
            // not by resultCode.
            if (hasSdcard()) {
                tempFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.png");
                if (tempFile.exists()) {
                    skipReload = true;
                    LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
                    uploadFile(tempFile.getPath(), ".jpg");
                }
            } else {
                ToastUtils.showMessage(AnswersDetailActivity.this, "未找到存储卡，无法存储照片！");
            }
        } else if (requestCode == 3 && resultCode == 3) {
            // Pay dialog closed with result 3; a "FINISHED" status means the payment succeeded.
            String status = data.getStringExtra("status");
            LogUtils.logInfo("---status---- " + status);
            if (status != null) {
                if (status.equals("FINISHED")) {
                    LogUtils.logInfo("---refrash----");
                    // For a closed asking the list is now visible: mark it viewed, refetch, and
                    // scroll down once it renders. Result 2 with "CLOSED" tells the caller the
                    // item changed.
                    if ("CLOSED".equals(answer.status)) {
                        answer.isViewed = "YES";
                        loadAnswerList();
                        scrollToBottom = true;
                        Intent it = new Intent();
                        it.putExtra("status", "CLOSED");
                        setResult(2, it);
                    } else {
                        rightButton.setText("查看其他回答");
                    }
                    // Subsequent taps on 查看其他回答 go straight to the list instead of the pay dialog.
                    needsPayToView = false;
                }
            }
        } else if (requestCode == 1 && resultCode == 3) {
            // The extra reply was sent. The composed askingExtras is appended locally as this
            // user's ANSWER entry instead of refetching.
            if (commitedAnswers.askingExtras != null) {
                extrasEdit.setText("");
                answerExtrasLayout.setVisibility(View.GONE);
                btnLayout.setVisibility(View.VISIBLE);
                askingExtras.type = "ANSWER";
                askingExtras.addTime = TimeUtils.currentMillis();
                // Copies the award points from the first entry that has any; with none above zero
                // the new entry gets 0.
                int awardPoint = 0;
                for (int i = 0; i < commitedAnswers.askingExtras.size(); i++) {
                    if (commitedAnswers.askingExtras.get(i).awardPoint > 0) {
                        awardPoint = commitedAnswers.askingExtras.get(i).awardPoint;
                        break;
                    }
                }
                askingExtras.awardPoint = awardPoint;
                commitedAnswers.askingExtras.add(askingExtras);
                addAskingExtrasAdapter.setApUsersAnswers(commitedAnswers.askingExtras);
                addAskingExtrasAdapter.notifyDataSetChanged();
                extrasButton.setVisibility(View.VISIBLE);
            }
        }
        // The base class still receives every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resumes audio and re-enables the extras buttons, which a send disables to stop double taps.
     * Unless skipReload is set, it refetches the asking and, for states other than CLOSED or
     * OPENED, also this user's answer, before re-running loadAnswers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AudioPlayer.resume();
        extrasCommitButton.setClickable(true);
        extrasCancelButton.setClickable(true);
        // Posted so the scroll happens after the first layout pass.
        if (firstResume) {
            firstResume = false;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, 0);
                }
            });
        }
        // 检查当前登录状态
        if (users != null) {
            flag = true;
        } else {
            flag = false;
        }
        if (flag) {
            // skipReload is consumed at the end of this method, so only the resume right after a
            // child screen or upload is skipped.
            if (!skipReload) {
                if (mSVProgressHUD != null && !mSVProgressHUD.isShowing())
                    mSVProgressHUD.showWithStatus("请稍候...");
                String url = "/executors/askings/" + askingId;
                getData(url, answer.status, new BaseActivity.DataBackCallback() {

                    @Override
                    public void onDataBackListener(String json, int code) {
                        if (code == 200) {
                            Gson gson = new Gson();
                            try {
                                answer = gson.fromJson(json, AEAnswers.class);
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                            if (answer != null) {
                                // CLOSED and OPENED have no own answer to fetch, so loadAnswers
                                // runs straight away. Its paths end in refreshView, which
                                // dismisses the progress dialog.
                                if ("CLOSED".equals(answer.status) || "OPENED".equals(answer.status)) {
                                    loadAnswers();
                                } else {
                                    // Second request for this user's saved or committed answer.
                                    // loadAnswers runs even if it fails, with the previous
                                    // commitedAnswers.
                                    String url2 = "/executors/askings/" + askingId + "/my/answers";
                                    getData(url2, answer.status, new BaseActivity.DataBackCallback() {

                                        @Override
                                        public void onDataBackListener(String json, int code) {
                                            if (code == 200) {
                                                Gson gson = new Gson();
                                                try {
                                                    commitedAnswers = gson.fromJson(json, AnswersCommited.class);
                                                } catch (JsonSyntaxException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            loadAnswers();
                                            if (mSVProgressHUD != null && mSVProgressHUD.isShowing())
                                                mSVProgressHUD.dismiss();
                                        }
                                    });
                                }
                                // Skips the dismiss below because the nested request or
                                // loadAnswers dismisses the progress itself.
                                return;
                            }
                        }
                        if (mSVProgressHUD != null && mSVProgressHUD.isShowing())
                            mSVProgressHUD.dismiss();
                    }
                });
            }
        }

        // Reset on every resume, whether or not a reload happened.
        skipReload = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AudioPlayer.pause();
    }

    /**
     * Frees the shared player when the screen goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AudioPlayer.release();
    }

    /**
     * Dispatches every click by view id. The right button is further dispatched by its label text.
     * The share link is rebuilt on each click from askingId, users.id and answer.status, with the
     * user id appended directly after the asking id.
     */
    @Override
    public void onClick(View v) {
        // Logged-out users get an empty Users, so users.id may be null in the share link.
        users = getUsers(this);
        if (users == null)
            users = new Users();
        String url = "https%3A%2F%2Fshare.example%2Fwechat%2Fsnsapi%2Faskings%3FshareId%3D" + askingId + users.id
                + "%26status%3D" + answer.status;
        String wxDataUrl = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WECHAT_OAUTH_APP_ID"
                + "&redirect_uri=" + url + "&response_type=code&scope=snsapi_userinfo&state=userInfo#wechat_redirect";
        LogUtils.logInfo(wxDataUrl);
        switch (v.getId()) {
            // Opens the extra-reply panel with a fresh AskingExtras and asks for microphone access
            // for recording.
            case R.id.btn_answer_extras:
                PermissionUtils.requestPermission(this, Manifest.permission.RECORD_AUDIO);
                btnLayout.setVisibility(View.GONE);
                askingExtras = null;
                askingExtras = new AskingExtras();
                Animation anim = createSlideInAnimation();
                answerExtrasLayout.setVisibility(View.VISIBLE);
                answerExtrasLayout.setAnimation(anim);
                break;
            case R.id.tv_detail_show_or_hide:
                Drawable drawable;
                // Toggles the adopted-details panel with a slide. The arrow icon flips
                // immediately, while detailsExpanded changes only when the animation ends.
                if (!detailsExpanded) {
                    LogUtils.logInfo("显示");
                    drawable = getResources().getDrawable(R.drawable.answers_detail_hide);
                    anim = createSlideInAnimation();
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detailsExpanded = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    detailTypeLayout.setVisibility(View.VISIBLE);
                    detailTypeLayout.setAnimation(anim);
                } else {
                    LogUtils.logInfo("隐藏");
                    drawable = getResources().getDrawable(R.drawable.answers_detail_show);
                    anim = createSlideOutAnimation();
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detailsExpanded = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // Hidden immediately; the slide-out animation still plays on the hidden view.
                    detailTypeLayout.setVisibility(View.GONE);
                    detailTypeLayout.setAnimation(anim);
                }
                // Drawables built from resources need bounds before setCompoundDrawables shows
                // them.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                showOrHideText.setCompoundDrawables(null, drawable, null, null);
                break;
            case R.id.btn_answers_detail_left:
                KeyboardUtils.hideKeyboard(AnswersDetailActivity.this);
                // The left button's label selects its action: 取消 closes the follow-up input, 修改
                // enters edit mode, and anything else (保存) saves.
                if (leftButton.getText().toString().equals("取消")) {
                    commitTipText.setVisibility(View.VISIBLE);
                    addAnswersEdit.setVisibility(View.GONE);
                    leftButton.setVisibility(View.GONE);
                    addAnswerLine.setVisibility(View.GONE);
                    rightButton.setText("我要追答");
                } else if (leftButton.getText().toString().equals("修改")) {
                    // Edit mode: the button becomes 保存, recordings and pictures unlock (status
                    // null), and the text box replaces the read-only text.
                    leftButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_adddesc_selector));
                    leftButton.setTextColor(getResources().getColor(R.color.write));
                    leftButton.setText("保存");
                    recordButton.setEnabled(true);
                    for (int i = 0; i < answerRecorders.size(); i++) {
                        Recorder recorder = answerRecorders.get(i);
                        recorder.setStatus(null);
                    }
                    // Commit stays unavailable until the text watcher sees a change in the answer
                    // box.
                    rightButton.setClickable(false);
                    if (recorderAdapter == null) {
                        recorderAdapter = new RecorderAdapter(this, answerRecorders, null);
                        voiceList.setAdapter(detailPicsAdapter);
                    } else {
                        recorderAdapter.notifyDataSetChanged();
                    }
                    recordButton.setVisibility(View.VISIBLE);
                    addVoiceTipText.setVisibility(View.VISIBLE);
                    addVoiceLine.setVisibility(View.VISIBLE);
                    // null unlocks the picture grid so its trailing slot accepts new pictures.
                    editStatus = null;
                    if (commitPicAdapter == null) {
                        commitPicAdapter = new OnLineSetpsAdapter(this, commitedAnswers.commitPic, editStatus);
                        picGrid.setAdapter(commitPicAdapter);
                    } else {
                        commitPicAdapter.setStatus(editStatus);
                        commitPicAdapter.notifyDataSetChanged();
                    }
                    picGrid.setVisibility(View.VISIBLE);
                    addImgTipText.setVisibility(View.VISIBLE);
                    addImgLine.setVisibility(View.VISIBLE);
                    descriptionText.setVisibility(View.GONE);
                    descEdit.setVisibility(View.VISIBLE);
                    recordButton.setEnabled(true);
                    recordButton.setAvailable(true);
                    showEditPanel();
                } else {
                    // Any other label, here 保存, saves without committing.
                    submitAnswer("save");
                }
                break;
            case R.id.btn_answers_detail_right:
                KeyboardUtils.hideKeyboard(AnswersDetailActivity.this);
                // The right button's label decides its action. refreshView, showEditPanel and this
                // handler set those labels.
                if ("我要回答".equals(rightButton.getText().toString())) {
                    if (getUsers(this) == null) {
                        Intent intent = new Intent(this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        // A user cannot answer an asking they published while it is still open.
                        if ((getUsers(this) != null) && (getUsers(this).id.equals(answer.publisher))
                                && "OPENED".equals(answer.status)) {
                            ToastUtils.showMessage(this, "不能参加自己发布的任务");
                            return;
                        }
                        PermissionUtils.requestPermission(this, Manifest.permission.RECORD_AUDIO);
                        showEditPanel();
                    }
                } else if ("提交".equals(rightButton.getText().toString())) {
                    // 提交 commits; submitAnswer sends it as a follow-up instead when the answer is
                    // already INPROGRESS.
                    submitAnswer("commit");
                } else if ("我要追答".equals(rightButton.getText().toString())
                        || "继续追答".equals(rightButton.getText().toString())) {
                    // A paused asking blocks follow-ups, and at most ten follow-ups are allowed.
                    if ("CANCELING".equals(answer.taskStatus)) {
                        ToastUtils.showMessage(this, "该问题已被暂停");
                        return;
                    }
                    if (commitedAnswers != null) {
                        if (commitedAnswers.additions != null && commitedAnswers.additions.size() >= 10) {
                            ToastUtils.showMessage(this, "最多可追答10次");
                            return;
                        }
                    }
                    commitTipText.setVisibility(View.GONE);
                    addAnswersEdit.setVisibility(View.VISIBLE);
                    leftButton.setVisibility(View.VISIBLE);
                    addAnswerLine.setVisibility(View.VISIBLE);
                    leftButton.setText("取消");
                    leftButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_cancel_selector));
                    leftButton.setTextColor(getResources().getColor(R.color.general));
                    rightButton.setText("提交");
                    // Posted so the scroll includes the follow-up box that was just made visible.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else if ("查看其他回答".equals(rightButton.getText().toString())) {
                    // Unpaid viewers go to the pay dialog (request 3); otherwise the answers are
                    // fetched and handed to the list screen.
                    if (needsPayToView) {
                        skipReload = true;
                        Intent intent = new Intent(this, DialogActivity.class);
                        intent.putExtra("type", "ASKING");
                        intent.putExtra("dialogType", "payOne");
                        intent.putExtra("askingId", askingId);
                        startActivityForResult(intent, 3);
                    } else {
                        String url2 = "/executors/askings/" + askingId + "/answers";
                        mSVProgressHUD.showWithStatus("请稍候...");
                        // Adopted users ask with "ADOPTED", everyone else with "FINISHED". The
                        // result is opened in PAnswersNotAdoptActvity.
                        getData(url2, "FINISHED".equals(answer.status) && answer.isAdopted != null
                                && "YES".equals(answer.isAdopted) ? "ADOPTED" : "FINISHED", new BaseActivity.DataBackCallback() {

                            @Override
                            public void onDataBackListener(String json, int code) {
                                List<APUsersAnswers> apUsersAnswers = null;
                                // An empty body with a non-adopted user means nothing to show. An
                                // adopted user still opens the list screen with a null list.
                                if (!TextUtils.isEmpty(json)) {
                                    Gson gson = new Gson();
                                    try {
                                        apUsersAnswers = gson.fromJson(json,
                                                new TypeToken<List<APUsersAnswers>>() {
                                                }.getType());
                                    } catch (JsonSyntaxException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (!("FINISHED".equals(answer.status) && answer.isAdopted != null
                                            && "YES".equals(answer.isAdopted))) {
                                        ToastUtils.showMessage(AnswersDetailActivity.this, "没有更多回答了");
                                        mSVProgressHUD.dismiss();
                                        return;
                                    }
                                }
                                Intent intent = new Intent(AnswersDetailActivity.this, PAnswersNotAdoptActvity.class);
                                Bundle bundle = new Bundle();
                                intent.putExtra("askingId", askingId);
                                // Adopted users pass only the fetched list. Others pass the
                                // adopted list already held plus the fetched not-adopted list
                                // under a second key.
                                if ("FINISHED".equals(answer.status) && answer.isAdopted != null
                                        && "YES".equals(answer.isAdopted)) {
                                    bundle.putSerializable("APUsersAnswers", (Serializable) apUsersAnswers);
                                    intent.putExtra("isAdopted", answer.isAdopted);
                                } else {
                                    bundle.putSerializable("APUsersAnswers", (Serializable) apUsersAnswersList);
                                    bundle.putSerializable("ApUsersAnswersNotAdopt",
                                            (Serializable) apUsersAnswers);
                                }
                                intent.putExtra("taskType", "executors");
                                intent.putExtras(bundle);
                                startActivity(intent);
                                mSVProgressHUD.dismiss();
                            }
                        });
                    }
                } else if ("一元涨姿势".equals(rightButton.getText().toString())) {
                    // The pay prompt needs a login first.
                    if (getUsers(this) == null) {
                        Intent intent = new Intent(this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return;
                    }
                    // The pay dialog returns through onActivityResult request 3, which reloads
                    // explicitly, so the automatic resume reload is skipped.
                    skipReload = true;
                    Intent intent = new Intent(this, DialogActivity.class);
                    intent.putExtra("type", "ASKING");
                    intent.putExtra("dialogType", "payOne");
                    intent.putExtra("askingId", askingId);
                    startActivityForResult(intent, 3);
                }
                break;
            case R.id.btn_extras_cancel:
                // Discards the composed extra reply's media but keeps askingExtras itself, so its
                // other fields survive until the extras button replaces it.
                editingExtras = false;
                answerExtrasLayout.setVisibility(View.GONE);
                extrasRecorders.clear();
                askingExtras.audio = null;
                askingExtras.pics = null;
                anim = createSlideOutAnimation();
                answerExtrasLayout.setAnimation(anim);
                // Brings back the normal buttons and scrolls to them after layout.
                btnLayout.setVisibility(View.VISIBLE);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                break;
            case R.id.btn_extras_commit:
                // An extra reply needs at least text, a picture or a recording. For example, two
                // pictures with an empty text box is accepted.
                editingExtras = false;
                String extrasContent = extrasEdit.getText().toString();
                if (TextUtils.isEmpty(extrasContent)
                        && ((askingExtras.pics == null || askingExtras.pics.length == 0))
                        && ((askingExtras.audio == null || askingExtras.audio.length == 0))) {
                    ToastUtils.showMessage(this, "回答不能为空");
                    return;
                }
                if (!TextUtils.isEmpty(extrasContent)) {
                    // The raw text goes into askingExtras for the local list, while the escaped
                    // copy goes to the dialog.
                    askingExtras.content = extrasContent;
                    String line = System.getProperty("line.separator");
                    // Backslashes and both quote marks are refused. This check runs only when text
                    // is present.
                    if (extrasContent.contains("\\") || extrasContent.contains("\"") || extrasContent.contains("'")) {
                        ToastUtils.showMessage(this, "回答中不能包含\" ' \\ 符号");
                        return;
                    }
                    // Each line separator becomes the two characters backslash and n. For example,
                    // "a" + newline + "b" is sent as a, \, n, b.
                    extrasContent = extrasContent.replaceAll(line, "\\\\n");
                }
                // Re-enabled in onResume, preventing a second send while the dialog is open.
                extrasCommitButton.setClickable(false);
                skipReload = true;
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("type", "ASKING");
                intent.putExtra("dialogType", "ASKING_EXTRAS");
                intent.putExtra("askingId", askingId);
                // getUsers is assumed non-null here; the extras button is shown only in the
                // adopted state of a fetched answer.
                intent.putExtra("toUid", getUsers(this).id);
                intent.putExtra("publisherId", answer.publisher);
                intent.putExtra("content", extrasContent);
                intent.putExtra("pics", askingExtras.pics);
                intent.putExtra("audio", askingExtras.audio);
                // Request 1 with result 3 means sent; onActivityResult then appends the reply
                // locally.
                startActivityForResult(intent, 1);
                break;
            case R.id.tv_selUsers:
                // Opens the share panel; its entries are handled by the cases below.
                suspensionView.show();
                break;
            case R.id.iv_close:
                suspensionView.dismiss();
                break;
            case R.id.tv_wx_haoyou:
                if ("CANCELING".equals(answer.status)) {
                    ToastUtils.showMessage(this, "该问题已被暂停");
                    return;
                }
                // Shares the same link as a web page card with the app icon as thumbnail; the only
                // difference between the two share entries is the target scene.
                if (isWeixinAvilible()) {
                    api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = wxDataUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = answer.title;
                    msg.description = answer.description;
                    Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                    msg.thumbData = BitmapUtils.toPngBytes(thumb, true);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = "webpager";
                    req.message = msg;
                    // WXSceneSession targets a single chat.
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(req);
                } else {
                    ToastUtils.showMessage(this, "未检测到微信");
                }
                break;
            case R.id.tv_wx_pengyouquan:
                if ("CANCELING".equals(answer.status)) {
                    ToastUtils.showMessage(this, "该问题已被暂停");
                    return;
                }
                if (isWeixinAvilible()) {
                    api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = wxDataUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = answer.title;
                    msg.description = answer.description;
                    Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                    msg.thumbData = BitmapUtils.toPngBytes(thumb, true);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = "webpager";
                    req.message = msg;
                    // WXSceneTimeline targets the moments feed.
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    api.sendReq(req);
                } else {
                    ToastUtils.showMessage(this, "未检测到微信");
                }
                break;
            case R.id.tv_guanzhu:
                // A null isFollow means not followed, and "YES" means followed. Any other value
                // does nothing.
                if (answer.isFollow == null) {
                    setFollows(null, askingId, true, new BaseActivity.DataBackCallback() {

                        @Override
                        public void onDataBackListener(String json, int code) {
                            // 204 is the success code. Result 4 with isFollow lets the caller
                            // update its item.
                            if (code == 204) {
                                Drawable drawable = resizeDrawable(getResources().getDrawable(R.drawable.yiguanzhu));
                                drawable.setBounds(0, 0, (int) getResources().getDimension(R.dimen.x60),
                                        (int) getResources().getDimension(R.dimen.x47));
                                followText.setCompoundDrawables(null, drawable, null, null);
                                answer.isFollow = "YES";
                                Intent intent = new Intent();
                                intent.putExtra("isFollow", "YES");
                                setResult(4, intent);
                                ToastUtils.showMessage(AnswersDetailActivity.this, "关注成功");
                            }
                        }
                    });
                } else {
                    if ("YES".equals(answer.isFollow)) {
                        setFollows(null, askingId, false, new BaseActivity.DataBackCallback() {

                            @Override
                            public void onDataBackListener(String json, int code) {
                                if (code == 204) {
                                    Drawable drawable = resizeDrawable(getResources().getDrawable(R.drawable.guanzhu));
                                    drawable.setBounds(0, 0, (int) getResources().getDimension(R.dimen.x60),
                                            (int) getResources().getDimension(R.dimen.x47));
                                    followText.setCompoundDrawables(null, drawable, null, null);
                                    // Reset to null, not "NO", so the next tap takes the follow
                                    // branch above.
                                    answer.isFollow = null;
                                    Intent intent = new Intent();
                                    intent.putExtra("isFollow", "NO");
                                    setResult(4, intent);
                                    ToastUtils.showMessage(AnswersDetailActivity.this, "取消关注成功");
                                }
                            }
                        });
                    }
                }
                break;
            case R.id.tv_copy_url:
                if ("CANCELING".equals(answer.status)) {
                    ToastUtils.showMessage(this, "该问题已被暂停");
                    return;
                }
                // API levels above 10 use the content ClipboardManager; older ones fall back to
                // the text ClipboardManager.
                if (Build.VERSION.SDK_INT > 10) {
                    ClipboardManager mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData data = ClipData.newPlainText(null, wxDataUrl);
                    mClipboardManager.setPrimaryClip(data);
                } else {
                    android.text.ClipboardManager cb = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cb.setText(wxDataUrl);
                }
                // The confirmation dialog would otherwise trigger a reload on return.
                skipReload = true;
                intent = new Intent(this, DialogActivity.class);
                intent.putExtra("type", "ASKING");
                intent.putExtra("dialogType", "COPY_URL");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Switches the answer area into edit mode: 保存 on the left, 提交 on the right, recording visible
     * and the picture grid bound. The right button stays disabled until the text watcher sees
     * input.
     */
    protected void showEditPanel() {
        leftButton.setVisibility(View.VISIBLE);
        answersLayout.setVisibility(View.VISIBLE);
        rightButton.setText("提交");
        leftButton.setText("保存");

        // On first creation the grid is unlocked (editStatus null); later calls reuse whatever
        // editStatus currently holds.
        if (commitPicAdapter == null) {
            editStatus = null;
            commitPicAdapter = new OnLineSetpsAdapter(this, commitedAnswers.commitPic, editStatus);
            picGrid.setAdapter(commitPicAdapter);
        } else {
            commitPicAdapter.setStatus(editStatus);
            commitPicAdapter.notifyDataSetChanged();
        }
        if (recorderAdapter == null) {
            recorderAdapter = new RecorderAdapter(this, answerRecorders, null);
            voiceList.setAdapter(recorderAdapter);
        } else {
            recorderAdapter.notifyDataSetChanged();
        }
        recordButton.setVisibility(View.VISIBLE);
        addVoiceTipText.setVisibility(View.VISIBLE);
        addVoiceLine.setVisibility(View.VISIBLE);
        rightButton.setEnabled(false);
        leftButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_adddesc_selector));
        leftButton.setTextColor(getResources().getColor(R.color.write));
    }

    /**
     * Asks for an upload credential of the kind matching the suffix, then hands it to
     * handleUploadResult. A non-200 credential reply just drops the progress. tempFile is
     * overwritten here, so only the latest upload's file is tracked.
     */
    private void uploadFile(final String path, final String type) {
        // Only ".jpg" and ".aac" are expected. Any other suffix leaves the credential type null.
        String Type = null;
        if (".jpg".equals(type)) {
            if (mSVProgressHUD != null && !mSVProgressHUD.isShowing())
                mSVProgressHUD.showWithStatus("正在上传图片...");
            Type = "ASKING_IMG";
        } else if (".aac".equals(type)) {
            if (mSVProgressHUD != null && !mSVProgressHUD.isShowing())
                mSVProgressHUD.showWithStatus("请稍候...");
            Type = "ASKING_AUDIO";
        }
        try {
            tempFile = new File(path);
            LogUtils.logDebug("本地地址--->  " + path);
            getImageToken(Type, new BaseActivity.DataBackCallback() {
                @Override
                public void onDataBackListener(String json, int code) {
                    if (code == 200) {
                        handleUploadResult(json, path, type);
                    } else {
                        mSVProgressHUD.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            // If setup throws, the local temp file is deleted so no stray recording or photo
            // remains.
            if ((tempFile != null) && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * 获取上传凭证后上传文件
     */
    protected void handleUploadResult(String json, String path, final String type) {
        // Parses the credential, uploads tempFile, then merges the returned URL into the picture
        // array or recorder list chosen by editingExtras. A parse failure leaves uploadedImages
        // holding its previous value.
        Gson gson = new Gson();
        try {
            uploadedImages = gson.fromJson(json, Images.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        // tempFile was set by uploadFile, so it is normally present. If not, the progress is
        // simply dismissed.
        if (tempFile != null) {
            upload(uploadedImages, tempFile.getPath(), type, new BaseActivity.DataBackCallback() {

                @Override
                public void onDataBackListener(String json, int code) {
                    if (".jpg".equals(type)) {
                        // A non-empty body is the uploaded picture's URL.
                        if (!json.equals("")) {
                            String[] strings;
                            if (editingExtras) {
                                // Builds a working copy of the current pictures. When the tapped
                                // slot is getCount() - 1 and below 9, it gets one extra slot to
                                // append into; otherwise it has the same length for a replace. For
                                // example, with getCount() 4 and three pictures, tapping index 3
                                // yields a 4-slot array.
                                if (extrasPicsAdapter.getCount() == 1) {
                                    strings = new String[1];
                                } else {
                                    if (clickedPicIndex == extrasPicsAdapter.getCount() - 1 && clickedPicIndex < 9) {
                                        strings = new String[askingExtras.pics.length + 1];
                                    } else {
                                        strings = new String[askingExtras.pics.length];
                                    }
                                    // Only slots still null are filled, so existing URLs are
                                    // copied in order.
                                    for (int i = 0; i < askingExtras.pics.length; i++) {
                                        if (strings[i] == null) {
                                            strings[i] = askingExtras.pics[i];
                                        }
                                    }
                                }
                            } else {
                                if (commitPicAdapter.getCount() == 1) {
                                    strings = new String[1];
                                } else {
                                    if (clickedPicIndex == commitPicAdapter.getCount() - 1 && clickedPicIndex < 9) {
                                        strings = new String[commitedAnswers.commitPic.length + 1];
                                    } else {
                                        strings = new String[commitedAnswers.commitPic.length];
                                    }
                                    for (int i = 0; i < commitedAnswers.commitPic.length; i++) {
                                        if (strings[i] == null) {
                                            strings[i] = commitedAnswers.commitPic[i];
                                        }
                                    }
                                }
                            }
                            // Position 9 has no slot in a 9-long array, so the new URL goes into
                            // the last slot instead.
                            if (clickedPicIndex == 9) {
                                strings[strings.length - 1] = json;
                            } else {
                                strings[clickedPicIndex] = json;
                            }
                            // Drops null slots left when the tapped index is beyond the copied
                            // pictures, so the stored array has no gaps.
                            List<String> list = new ArrayList<String>();
                            for (int i = 0; i < strings.length; i++) {
                                if (strings[i] != null) {
                                    list.add(strings[i]);
                                }
                            }
                            String[] result = new String[list.size()];
                            for (int i = 0; i < list.size(); i++) {
                                result[i] = list.get(i);
                            }
                            if (editingExtras) {
                                askingExtras.pics = result;
                                extrasPicsAdapter.setOnLineSteps(askingExtras.pics);
                                extrasPicsAdapter.notifyDataSetChanged();
                            } else {
                                commitedAnswers.commitPic = result;
                                commitPicAdapter.setOnLineSteps(commitedAnswers.commitPic);
                                commitPicAdapter.notifyDataSetChanged();
                            }
                            // Multi-select batch: advance to the next picked path and the next
                            // slot, then upload it. The success toast and the dismiss come only
                            // after the last one.
                            if (pathIndex < mUploadImgPath.size() - 1) {
                                pathIndex++;
                                clickedPicIndex++;
                                uploadFile(mUploadImgPath.get(pathIndex), ".jpg");
                            } else {
                                ToastUtils.showMessage(AnswersDetailActivity.this, "图片上传成功");
                                if (mSVProgressHUD != null && mSVProgressHUD.isShowing())
                                    mSVProgressHUD.dismiss();
                            }
                        } else {
                            ToastUtils.showMessage(AnswersDetailActivity.this, "图片上传失败");
                            if (mSVProgressHUD != null && mSVProgressHUD.isShowing())
                                mSVProgressHUD.dismiss();
                        }
                    } else if (".aac".equals(type)) {
                        // The local audio file is no longer needed once the upload returns,
                        // whether or not it succeeded.
                        if (tempFile != null) {
                            tempFile.delete();
                        }
                        if (!TextUtils.isEmpty(json)) {
                            Recorder recorder = new Recorder(recordedSeconds, json);
                            if (editingExtras) {
                                extrasVoiceList.setVisibility(View.VISIBLE);
                                extrasRecorders.add(recorder);
                                if (extrasRecorderAdapter == null) {
                                    extrasRecorderAdapter = new RecorderAdapter(AnswersDetailActivity.this,
                                            extrasRecorders, null);
                                    extrasVoiceList.setAdapter(extrasRecorderAdapter);
                                } else {
                                    extrasRecorderAdapter.notifyDataSetChanged();
                                }
                                // The URL array is rebuilt from the recorder list so the two stay
                                // the same length and order.
                                askingExtras.audio = new String[extrasRecorders.size()];
                                for (int i = 0; i < extrasRecorders.size(); i++) {
                                    askingExtras.audio[i] = extrasRecorders.get(i).getFilePathString();
                                }
                                // Scrolls to the newly added recording.
                                extrasVoiceList.setSelection(extrasRecorders.size() - 1);
                            } else {
                                answerRecorders.add(recorder);
                                if (recorderAdapter == null) {
                                    recorderAdapter = new RecorderAdapter(AnswersDetailActivity.this, answerRecorders,
                                            null);
                                    voiceList.setAdapter(recorderAdapter);
                                } else {
                                    recorderAdapter.setStatus(null);
                                    recorderAdapter.notifyDataSetChanged();
                                }
                                // commitAudio is what submitAnswer sends, so it must match
                                // answerRecorders after each upload.
                                commitedAnswers.commitAudio = new String[answerRecorders.size()];
                                for (int i = 0; i < answerRecorders.size(); i++) {
                                    commitedAnswers.commitAudio[i] = answerRecorders.get(i).getFilePathString();
                                }
                                voiceList.setSelection(answerRecorders.size() - 1);
                            }
                            ToastUtils.showMessage(AnswersDetailActivity.this, "语音上传成功");
                        } else {
                            ToastUtils.showMessage(AnswersDetailActivity.this, "语音上传失败");
                        }

                        if (mSVProgressHUD != null && mSVProgressHUD.isShowing())
                            mSVProgressHUD.dismiss();
                    }
                }
            });
        } else {
            if (mSVProgressHUD != null && mSVProgressHUD.isShowing())
                mSVProgressHUD.dismiss();
        }
    }

    /**
     * "save" posts to saves, "commit" posts to publishes, or to additions when already INPROGRESS.
     * On success it updates local state and calls refreshView. A 403 with code 2 logs in again and
     * retries with the same statusStr.
     */
    private void submitAnswer(final String statusStr) {
        String url = null;
        if ("save".equals(statusStr)) {
            url = "/executors/askings/" + askingId + "/saves";
        } else if ("commit".equals(statusStr)) {
            if ("INPROGRESS".equals(answer.status)) {
                url = "/executors/askings/" + askingId + "/additions";
            } else {
                url = "/executors/askings/" + askingId + "/publishes";
            }
        }
        String token = getToken();
        Map<String, String> extras = new HashMap<String, String>();
        String desc;
        // For an INPROGRESS answer the text comes from the follow-up box, and an empty one is
        // rejected here.
        if ("INPROGRESS".equals(answer.status)) {
            desc = addAnswersEdit.getText().toString();
            if (TextUtils.isEmpty(desc)) {
                ToastUtils.showMessage(this, "追答不能为空");
                return;
            }
        } else {
            desc = descEdit.getText().toString();
        }
        // The main answer must be non-empty.
        if (TextUtils.isEmpty(desc)) {
            ToastUtils.showMessage(this, "回答不能为空");
        } else {
            String line = System.getProperty("line.separator");
            // Backslashes and both quote marks are refused before sending.
            if (desc.contains("\\") || desc.contains("\"") || desc.contains("'")) {
                ToastUtils.showMessage(this, "回答中不能包含\" ' \\ 符号");
            } else {
                // Each line separator becomes a literal backslash followed by n, e.g. two lines
                // "a" and "b" become a\nb.
                desc = desc.replaceAll(line, "\\\\n");
                extras.put("answer", desc);
                // Picture and audio URLs are sent as JSON array strings, and only when present.
                if (commitedAnswers.commitPic != null) {
                    extras.put("commitPic", toJsonArray(commitedAnswers.commitPic));
                }
                if (commitedAnswers.commitAudio != null) {
                    extras.put("commitAudio", toJsonArray(commitedAnswers.commitAudio));
                }
                mSVProgressHUD.showWithStatus("请稍候...");
                new HttpRequester().postRequest(this, url, extras, token, new HttpRequester.ResultCallback() {
                    @Override
                    public void onBackListener(String json, int code) {
                        // 204 means accepted. A follow-up is appended locally with the current
                        // time; a save or commit changes answer.status and reports it to the
                        // caller with result 2.
                        if (code == 204) {
                            if ("INPROGRESS".equals(answer.status)) {
                                Additions additions = new Additions();
                                additions.answer = addAnswersEdit.getText().toString();
                                additions.addTime = TimeUtils.currentMillis();
                                if (commitedAnswers != null) {
                                    if (commitedAnswers.additions == null) {
                                        commitedAnswers.additions = new ArrayList<Additions>();
                                    }
                                }
                                commitedAnswers.additions.add(additions);
                                addAnswersEdit.setText("");
                            } else {
                                rightButton.setClickable(true);
                                // Counts MyParticipationActivity instances on the project's
                                // activity stack. The confirmation dialog is shown only when none
                                // is open or the "commitDialog" preference is true; for a save,
                                // temp is forced to 0, so the dialog always shows.
                                ArrayList<Activity> list = ActivityStack.getInstance().activities;
                                int temp = 0;
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i) instanceof MyParticipationActivity) {
                                        temp++;
                                    }
                                }
                                Intent intent = new Intent(AnswersDetailActivity.this, DialogActivity.class);
                                intent.putExtra("type", "ASKING");
                                LogUtils.logInfo("temp--> " + String.valueOf(temp));
                                if ("commit".equals(statusStr)) {
                                    editStatus = null;
                                    intent.putExtra("dialogType", "COMMIT");
                                    answer.status = "INPROGRESS";
                                    commitedAnswers.answer = descEdit.getText().toString();
                                    Intent i = new Intent();
                                    i.putExtra("status", "INPROGRESS");
                                    setResult(2, i);
                                } else {
                                    // A save returns to the locked saved state, so the next
                                    // refreshView takes the EDITING branch.
                                    answer.status = "EDITING";
                                    editStatus = "ENABLED";
                                    commitedAnswers.answer = descEdit.getText().toString();
                                    intent.putExtra("dialogType", "ESAVE");
                                    Intent i = new Intent();
                                    i.putExtra("status", "EDITING");
                                    setResult(2, i);
                                    temp = 0;
                                }
                                boolean flag = PreferencesUtils.getBoolean(AnswersDetailActivity.this, "commitDialog",
                                        false);
                                if ((temp == 0) || flag) {
                                    startActivity(intent);
                                }
                            }
                            // Rebuilds the screen for the new status, e.g. a commit moves it from
                            // EDITING to INPROGRESS.
                            refreshView();
                        } else if (code == 403) {
                            // 403 bodies carry a numeric "code": 2 triggers a re-login and retry,
                            // 3 shows the server's "msg", and unparsable bodies show a generic
                            // error.
                            JSONObject jsObj;
                            try {
                                jsObj = new JSONObject(json);
                                int errorCode = jsObj.getInt("code");
                                if (errorCode == 2) {
                                    LoginHelper.login(AnswersDetailActivity.this, false, null, null,
                                            new LoginHelper.LoginListener() {

                                                @Override
                                                public void onLoginListener(String token, int result) {
                                                    if (result == 200) {
                                                        setToken(token);
                                                        submitAnswer(statusStr);
                                                    }
                                                }
                                            });
                                    // Returns before the dismiss below, leaving the progress up
                                    // for the retry, which shows it again.
                                    return;
                                } else if (errorCode == 3) {
                                    String msg = jsObj.getString("msg");
                                    ToastUtils.showMessage(AnswersDetailActivity.this, msg);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showMessage(AnswersDetailActivity.this,
                                        getResources().getString(R.string.dialog_error));
                            }
                        } else if (code == 500) {
                            ToastUtils.showMessage(AnswersDetailActivity.this,
                                    getResources().getString(R.string.dialog_error));
                        } else if (code == 0) {
                            ToastUtils.showMessage(AnswersDetailActivity.this, getResources().getString(R.string.dialog_net_tip));
                        }
                        // Reached for every other outcome, including codes not listed above.
                        mSVProgressHUD.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Gson writes a String[] as a JSON array, e.g. {"a","b"} becomes ["a","b"].
     */
    private String toJsonArray(String[] commitPic) {
        Gson gson = new Gson();
        return gson.toJson(commitPic);
    }

    /**
     * refreshView and the dismiss run whatever the reply holds. An empty or unparsable body keeps
     * the previous list contents.
     */
    private void loadAnswerList() {
        String url = "/executors/askings/" + askingId + "/answers";
        // Adopted answers exist only once the asking is FINISHED or CLOSED. The request asks for
        // entries 0 to 90 and replaces apUsersAnswersList with the result.
        if ("FINISHED".equals(answer.status) || "CLOSED".equals(answer.status)) {
            start = 0;
            stop = 90;
            getData(url, "ADOPTED", new BaseActivity.DataBackCallback() {

                @Override
                public void onDataBackListener(String json, int code) {
                    List<APUsersAnswers> apUsersAnswers = null;
                    if (!TextUtils.isEmpty(json)) {
                        Gson gson = new Gson();
                        try {
                            apUsersAnswers = gson.fromJson(json, new TypeToken<List<APUsersAnswers>>() {
                            }.getType());
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        if (apUsersAnswers != null) {
                            apUsersAnswersList.clear();
                            apUsersAnswersList.addAll(apUsersAnswers);
                        }
                    }
                    refreshView();
                    mSVProgressHUD.dismiss();
                }
            });
        } else {
            // Open or in-progress askings have no adopted list, so the screen is built
            // immediately.
            refreshView();
            mSVProgressHUD.dismiss();
        }
    }

    /**
     * 弹出进入动画
     */
    private Animation createSlideInAnimation() {
        // Slides the view up from one full own height below into place over 300 ms.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0);
        anim.setDuration(300);
        return anim;
    }

    /**
     * 退出动画
     */
    private Animation createSlideOutAnimation() {
        // Slides the view down by one full own height over 300 ms.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
        anim.setDuration(300);
        return anim;
    }

    /**
     * Only the first permission in the reply is checked. A granted microphone permission asks the
     * user to reopen the screen rather than continuing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if ((requestCode == Constants.PermissionRequestCode) && (grantResults != null)
                && (grantResults.length > 0)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
                    ToastUtils.showMessage(this, "申请权限成功，请退出该页面，重新进入。");
                }

            } else {
                ToastUtils.showMessage(this, "申请权限失败");
            }
        }
    }
}
