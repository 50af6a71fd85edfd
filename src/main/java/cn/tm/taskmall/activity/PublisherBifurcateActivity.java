/*
 * Edits the jump targets of a questionnaire's questions and radio options, then uploads them
 * before the publisher moves on. onCreate binds the views and reads the question list and ids from
 * the launching Intent. It marks the last question as an end point and attaches QuestionAdapter,
 * whose rows each hold a nested OptionAdapter list. Tapping a row's jump label runs
 * BifurcateClickListener, which fills the shared pickerItems through buildPickerItems, opens the
 * picker, writes the chosen target into inquiryOptions and refreshes the list. The next button
 * serializes inquiryOptions with optionsToJson and posts it through postRedirect; the skip button
 * first clears the jumps in defaultOptions and posts that list instead, and a 204 reply opens
 * PublisherQuestionDoneActivity.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.PubInquiryOptions;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.OptionsPickerView;

import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问卷逻辑跳转设置Activity
 */
public class PublisherBifurcateActivity extends BaseActivity {

    /**
     * Question list that the pickers edit in place and the next button uploads; every adapter row
     * reads it by index, so its order fixes the question numbers shown on screen.
     */
    private List<PubInquiryOptions> inquiryOptions;
    /**
     * Second list read from the same Intent extra; the skip button uploads it after clearing its
     * jumps.
     */
    private List<PubInquiryOptions> defaultOptions;//最初创建问卷
    private RelativeLayout menuLayout, rightLayout;
    private TextView titleView, searchText;

    /**
     * Forms the upload URL and, with taskTitle and money, is forwarded unchanged to
     * PublisherQuestionDoneActivity.
     */
    private String inquiryId;
    private String taskTitle;
    private int money;
    private Button prevButton, nextButton;
    private OptionsPickerView pickerView;
    /**
     * Picker labels for the row last tapped; buildPickerItems rebuilds them on every tap, and the
     * picker callback reads them back to turn a picked index into a question index.
     */
    private ArrayList<String> pickerItems;
    private ListView detailList;
    /**
     * Created once in initData; picker callbacks call notifyDataSetChanged on it so the rows
     * redraw after a target changes.
     */
    QuestionAdapter questionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initData, which writes into the views it looks up, and both
        // must run before initListeners attaches handlers to those views.
        super.onCreate(savedInstanceState);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        setContentView(R.layout.publisher_question_bifurcate);
        titleView = (TextView) findViewById(R.id.tv_title);
        menuLayout = (RelativeLayout) findViewById(R.id.btn_menu);
        rightLayout = (RelativeLayout) findViewById(R.id.btn_right);
        detailList = (ListView) findViewById(R.id.lv_detail);
        searchText = (TextView) findViewById(R.id.tv_search);
        prevButton = (Button) findViewById(R.id.btn_prev);
        nextButton = (Button) findViewById(R.id.btn_next);
    }

    private void initData() {
        titleView.setText("逻辑跳转设置");
        searchText.setBackgroundDrawable(null);
        rightLayout.setVisibility(View.VISIBLE);
        searchText.setText("跳过");
        pickerView = new OptionsPickerView(this);

        Intent intent = getIntent();
        inquiryId = intent.getStringExtra("qid");
        taskTitle = intent.getStringExtra("taskTitle");
        money = intent.getIntExtra("money", 0);
        // Both lists come from the same "options" extra; the block below reads the element at
        // size() - 1, so a list that is present is expected to be non-empty.
        inquiryOptions = (List<PubInquiryOptions>) intent.getSerializableExtra("options");
        defaultOptions = (List<PubInquiryOptions>) intent.getSerializableExtra("options");
        if (inquiryOptions != null) {
            // The last question has nowhere further to jump, so it starts as an end point. A RADIO
            // question carries the end flag on the question and on each option in both lists; any
            // other type carries it on the question alone.
            if (inquiryOptions.get(inquiryOptions.size() - 1).type.equals("RADIO")) {
                inquiryOptions.get(inquiryOptions.size() - 1).isOver = true;
                for (int j = 0; j < inquiryOptions.get(inquiryOptions.size() - 1).options.size(); j++) {
                    inquiryOptions.get(inquiryOptions.size() - 1).options.get(j).isOver = true;
                    // Indexed with inquiryOptions.size(), so defaultOptions is expected to hold
                    // the same number of questions.
                    defaultOptions.get(inquiryOptions.size() - 1).options.get(j).isOver = true;
                }
            } else {
                inquiryOptions.get(inquiryOptions.size() - 1).isOver = true;
            }
        }

        // Position -1 builds the full label set: 无, 问题2 through 问题N, then 结束.
        buildPickerItems(-1);//初始化问题选项
        if (questionAdapter == null) {
            questionAdapter = new QuestionAdapter();
            detailList.setAdapter(questionAdapter);
        } else {
            questionAdapter.notifyDataSetChanged();
        }
    }

    private void initListeners() {
        // The back arrow and the previous button both close this screen without uploading
        // anything.
        menuLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(PublisherBifurcateActivity.this);
            }
        });
        rightLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {//跳过
                // Skip clears the jump and the end flag on every question except the last in
                // defaultOptions, and on each option of RADIO questions. The upload therefore
                // keeps only the end point set in initData; the bound of size() - 1 leaves the
                // last question untouched.
                for (int i = 0; i < defaultOptions.size() - 1; i++) {
                    defaultOptions.get(i).isOver = false;
                    defaultOptions.get(i).nextQuesId = null;
                    if (defaultOptions.get(i).type.equals("RADIO")) {
                        for (int j = 0; j < defaultOptions.get(i).options.size(); j++) {
                            defaultOptions.get(i).options.get(j).isOver = false;
                            defaultOptions.get(i).options.get(j).nextQuesId = null;
                        }
                    }
                }
                postRedirect(true);
            }
        });
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {//返回上一步
                finish(PublisherBifurcateActivity.this);
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {//下一步
                // The button is disabled before the request so repeated taps do not send several
                // uploads. postRedirect re-enables it when a reply ends in anything but 204,
                // except while a re-login retry is pending; onResume also re-enables it.
                nextButton.setClickable(false);
                postRedirect(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the next button after returning from PublisherQuestionDoneActivity, where the
        // 204 path left it disabled.
        nextButton.setClickable(true);
        setImageViewClickable();
    }

    /**
     * 问卷逻辑跳转设置
     */
    private void postRedirect(final boolean isDefault) {
        // Posts the jump settings as one "questions" form field holding the JSON array from
        // optionsToJson. isDefault picks defaultOptions (skip) or inquiryOptions (next), and it is
        // captured so a re-login retry resends the same list.
        String url = "/publishers/inquiries/" + inquiryId + "/all/questions/redirect";
        String token = getToken();
        Map<String, String> params = new HashMap<>();
        if (isDefault) {
            params.put("questions", optionsToJson(defaultOptions));
            LogUtils.logInfo("mInquiryOptionsDefault--> " + optionsToJson(defaultOptions));
        } else {
            params.put("questions", optionsToJson(inquiryOptions));
            LogUtils.logInfo("mInquiryOptions -- >" + optionsToJson(inquiryOptions));
        }
        HttpRequester httpRequester = new HttpRequester();
        // Reply codes handled are 204 for success, 403 with a JSON body, 500, and 0 for no
        // network; any other code only re-enables the button.
        httpRequester.postRequest(this, url, params, token, new HttpRequester.ResultCallback() {
            @Override
            public void onBackListener(String result, int code) {
                // Success forwards qid, taskTitle and money to the done screen; finish is not
                // called, so going back lands on this screen again.
                if (code == HttpStatus.SC_NO_CONTENT) {
                    Intent intent = new Intent(PublisherBifurcateActivity.this, PublisherQuestionDoneActivity.class);
                    intent.putExtra("qid", inquiryId);
                    intent.putExtra("taskTitle", taskTitle);
                    intent.putExtra("money", money);
                    startActivity(intent);
                } else if (code == HttpStatus.SC_FORBIDDEN) {//权限问题
                    // The 403 body's "code" decides the handling; a body that cannot be parsed
                    // shows the generic error toast.
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int errCode = jsonObject.getInt("code");
                        // Code 2 starts a fresh login; after a 200 login the new token is stored
                        // and the same upload is retried recursively.
                        if (errCode == 2) {
                            LoginHelper.login(PublisherBifurcateActivity.this, false, null, null, new LoginHelper.LoginListener() {
                                @Override
                                public void onLoginListener(String token, int code) {
                                    if (code == HttpStatus.SC_OK) {
                                        setToken(token);
                                        postRedirect(isDefault);
                                    }
                                }
                            });
                            // Returning here skips the re-enable below, so the button stays
                            // disabled until the retried request answers.
                            return;
                        } else if (errCode == 3) {
                            String msg = jsonObject.getString("msg");
                            ToastUtils.showMessage(PublisherBifurcateActivity.this, msg);
                        }
                    } catch (JSONException e) {
                        ToastUtils.showMessage(PublisherBifurcateActivity.this, getResources().getString(R.string.dialog_error));
                    }
                } else if (code == HttpStatus.SC_INTERNAL_SERVER_ERROR) {//服务器异常
                    ToastUtils.showMessage(PublisherBifurcateActivity.this, getResources().getString(R.string.dialog_error));
                } else if (code == 0) {//没有网络
                    ToastUtils.showMessage(PublisherBifurcateActivity.this, getResources().getString(R.string.dialog_net_tip));
                }
                // On success the button stays disabled because the next screen is already opening.
                if (code != HttpStatus.SC_NO_CONTENT) {
                    nextButton.setClickable(true);
                }
            }
        });
    }

    /**
     * 获取问题选项
     */
    public void buildPickerItems(int position) {
        // Labels for a picker opened from the question at position: index 0 is 无 (no jump) unless
        // position is the last question, then 问题k for each later question, and 结束 last. Example
        // with 4 questions and position 1: i=0 gives 无, i=1 is skipped, i=2 and i=3 give 问题3 and
        // 问题4, and 结束 follows, so the list is [无, 问题3, 问题4, 结束].
        pickerItems = new ArrayList<>();
        pickerItems.clear();
        for (int i = 0; i < inquiryOptions.size(); i++) {
            // Slot 0 holds the no-jump label and never question 1. For the last question this
            // branch and the one below add nothing, leaving only 结束.
            if (i == 0 && position < inquiryOptions.size() - 1) {
                pickerItems.add("无");
            } else {
                // Only later questions are offered, so a jump always points forward.
                if (position < i) {
                    pickerItems.add("问题" + (i + 1));
                }
            }
        }
        // Always appended, so the last index in pickerItems is the end choice; the picker callback
        // relies on this to tell 结束 apart from a question.
        pickerItems.add(pickerItems.size(), "结束");
    }

    /**
     * 将问题集合转成json
     */
    private String optionsToJson(List<PubInquiryOptions> inquiryOptions) {
        // Serializes each question as one JSON object in list order. Keys whose value is null are
        // left out, because org.json's put removes a mapping when given null.
        JSONArray questions = new JSONArray();
        for (int i = 0; i < inquiryOptions.size(); i++) {
            JSONObject question = new JSONObject();
            JSONArray options = new JSONArray();
            try {
                question.put("id", inquiryOptions.get(i).id);
                question.put("nextQuesId", inquiryOptions.get(i).nextQuesId);
                question.put("question", inquiryOptions.get(i).question);
                question.put("type", inquiryOptions.get(i).type);
                question.put("imgUrl", inquiryOptions.get(i).imgUrl);

                // For RADIO the end flag goes on each option and for CHECKBOX on the question; the
                // else branch puts it on the question for every other type.
                if (inquiryOptions.get(i).type.equals("RADIO") || inquiryOptions.get(i).type.equals("CHECKBOX")) {
                    if (!inquiryOptions.get(i).type.equals("RADIO")) {
                        // isOver is written only when true, so false never appears in the JSON.
                        if (inquiryOptions.get(i).isOver)
                            question.put("isOver", inquiryOptions.get(i).isOver);
                    }
                    for (int j = 0; j < inquiryOptions.get(i).options.size(); j++) {
                        JSONObject option = new JSONObject();
                        option.put("nextQuesId", inquiryOptions.get(i).options.get(j).nextQuesId);
                        option.put("option", inquiryOptions.get(i).options.get(j).option);
                        option.put("imgUrl", inquiryOptions.get(i).options.get(j).imgUrl);
                        if (inquiryOptions.get(i).type.equals("RADIO")) {
                            if (inquiryOptions.get(i).options.get(j).isOver) {
                                option.put("isOver", inquiryOptions.get(i).options.get(j).isOver);
                            }
                        }
                        // Option objects left empty because every value was null are dropped, and
                        // an empty options array is not added to the question.
                        if (option.length() > 0) options.put(option);
                    }
                    if (options.length() > 0) question.put("options", options);
                } else {
                    if (inquiryOptions.get(i).isOver)
                        question.put("isOver", inquiryOptions.get(i).isOver);
                }
                questions.put(question);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return questions.toString();
    }


    /**
     * Opens the jump picker for one question row ("title") or one option row ("options") and
     * writes the chosen target back into inquiryOptions. selectedNumber is the 1-based number of
     * the current target: 0 when there is none, and the question count plus one when the target is
     * 结束.
     */
    class BifurcateClickListener implements View.OnClickListener {

        private int questionIndex;//问题
        /**
         * Used only when kind is "options"; question rows pass 0.
         */
        private int optionIndex;//选项
        private String kind;
        private int selectedNumber;

        public BifurcateClickListener(int position, int index, String kind, int selectedNumber) {
            this.questionIndex = position;
            this.optionIndex = index;
            this.kind = kind;
            this.selectedNumber = selectedNumber;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View view) {
            // Rebuilds the shared pickerItems for this question, so the labels are always those of
            // the row just tapped.
            buildPickerItems(questionIndex);//初始化问题选项
            pickerView.setPicker(pickerItems);
            pickerView.setCyclic(false);
            pickerView.setCancelable(true);
            // Converts the current target into a picker index: after 无, the labels begin at
            // question questionIndex + 2, which sits at index 1. Example with 4 questions and
            // questionIndex 1: target 问题3 (selectedNumber 3) gives 3 - 1 - 1 = 1, and 结束
            // (selectedNumber 5) gives 3, the last index. selectedNumber 0 gives -2, which falls
            // back to 0, the 无 slot.
            int index = (selectedNumber - 1) - questionIndex;
            pickerView.setSelectOptions((index >= 0) ? index : 0);//默认选中的项
            pickerView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3) {
                    // Any index other than the first and the last is a question label.
                    if (options1 != 0 && options1 != (pickerItems.size() - 1)) {
                        // Each label is "问题" plus a 1-based number, so dropping the two-character
                        // prefix and subtracting one gives that question's index in
                        // inquiryOptions; the stored target is its id.
                        int itemIndex = Integer.parseInt(pickerItems.get(options1).substring(2)) - 1;
                        if ("title".equals(kind)) {//问题选择逻辑跳转
                            // A RADIO question's jump is copied to each option and clears their
                            // end flags, because RADIO jumps are displayed on the option rows.
                            if (inquiryOptions.get(questionIndex).type.equals("RADIO")) {//单选匹配
                                inquiryOptions.get(questionIndex).nextQuesId = inquiryOptions.get(itemIndex).id;
                                for (int i = 0; i < inquiryOptions.get(questionIndex).options.size(); i++) {
                                    inquiryOptions.get(questionIndex).options.get(i).nextQuesId = inquiryOptions.get(itemIndex).id;
                                    inquiryOptions.get(questionIndex).options.get(i).isOver = false;
                                }
                            } else {//其它非单选
                                inquiryOptions.get(questionIndex).isOver = false;
                                inquiryOptions.get(questionIndex).nextQuesId = inquiryOptions.get(itemIndex).id;
                            }
                        } else if ("options".equals(kind)) {//选项选择逻辑跳转
                            // An option jump sets only that option and clears its end flag.
                            inquiryOptions.get(questionIndex).options.get(optionIndex).nextQuesId = inquiryOptions.get(itemIndex).id;
                            inquiryOptions.get(questionIndex).options.get(optionIndex).isOver = false;
                        }
                    } else {
                        // Index 0 (无) and the last index (结束) both clear the jump; only 结束 also
                        // raises the end flag.
                        if ("title".equals(kind)) {//问题不跳转或结束
                            inquiryOptions.get(questionIndex).nextQuesId = null;
                            if (inquiryOptions.get(questionIndex).type.equals("RADIO")) {//单选匹配
                                for (int i = 0; i < inquiryOptions.get(questionIndex).options.size(); i++) {//所有选项是否跳转
                                    inquiryOptions.get(questionIndex).options.get(i).nextQuesId = null;
                                    if (options1 == pickerItems.size() - 1) {//选中结束
                                        inquiryOptions.get(questionIndex).options.get(i).isOver = true;
                                    }
                                }
                            } else {//其它非单选
                                if (options1 == pickerItems.size() - 1) {//选中结束
                                    inquiryOptions.get(questionIndex).isOver = true;
                                }
                            }
                        } else if ("options".equals(kind)) {//选项不跳转或结束
                            // Choosing 无 or 结束 on one RADIO option also clears the question-level
                            // target, so the question no longer carries a target shared by its
                            // options.
                            if (inquiryOptions.get(questionIndex).type.equals("RADIO")) {//单选匹配
                                inquiryOptions.get(questionIndex).nextQuesId = null;
                                if (options1 == pickerItems.size() - 1) {//选中结束
                                    inquiryOptions.get(questionIndex).options.get(optionIndex).isOver = true;
                                }
                            }
                            inquiryOptions.get(questionIndex).options.get(optionIndex).nextQuesId = null;
                        }
                    }
                    // Redraws the list; getCount rebuilds the option adapters, so the nested
                    // option lists also show the new targets.
                    questionAdapter.notifyDataSetChanged();
                }
            });
            pickerView.show();
        }
    }

    /**
     * Outer list adapter with one row per question. Each row shows the numbered question text, its
     * jump label and an optional image, and non-ESSAY questions also get a nested list fed by an
     * OptionAdapter.
     */
    class QuestionAdapter extends BaseAdapter {

        /**
         * One OptionAdapter per question, indexed like inquiryOptions.
         */
        private List<OptionAdapter> optionAdapters;

        @Override
        public int getCount() {
            // Rebuilt on every count query, so the nested adapters are fresh after each
            // notifyDataSetChanged, before getView reads them by position.
            buildOptionAdapters();
            return inquiryOptions.size();
        }

        private void buildOptionAdapters() {
            optionAdapters = new ArrayList<OptionAdapter>();
            for (int i = 0; i < inquiryOptions.size(); i++) {
                optionAdapters.add(new OptionAdapter(i, inquiryOptions.get(i).type));
            }
        }

        @Override
        public Object getItem(int position) {
            // Rows look up inquiryOptions by position directly, so getItem and getItemId are not
            // used.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled: a non-null convertView already carries its ViewHolder in its tag.
            if (convertView == null) {
                convertView = View.inflate(PublisherBifurcateActivity.this, R.layout.item_question_list, null);
                holder = new ViewHolder();
                holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
                holder.bifurcateText = (TextView) convertView.findViewById(R.id.tv_bifurcate);
                holder.imageView = (ImageView) convertView.findViewById(R.id.iv);
                holder.optionsListView = (ListView) convertView.findViewById(R.id.lv_options);
                holder.optionsLayout = (LinearLayout) convertView.findViewById(R.id.ll_options);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PubInquiryOptions questions = inquiryOptions.get(position);
            String type = null;
            // Each type label is four characters long, which the colour span below depends on.
            if (questions.type.equals("RADIO")) {//单选
                type = "【单选】";
            } else if (questions.type.equals("CHECKBOX")) {//多选
                type = "【多选】";
            } else if (questions.type.equals("ESSAY")) {//问答
                type = "【问答】";
            }
            // Reset to visible because a recycled row may have been hidden as a last question.
            holder.bifurcateText.setVisibility(View.VISIBLE);
            holder.contentText.setText((position + 1) + "." + type + questions.question);

            SpannableStringBuilder question_builder = new SpannableStringBuilder(holder.contentText.getText().toString());
            // Colours the type label, which starts right after "N." and spans four characters; for
            // row 12 the prefix "12." is 3 characters, so the span runs from 3 to 7.
            question_builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_1)), ((position + 1) + ".").length(), ((position + 1) + ".").length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.contentText.setText(question_builder);
            // 1-based number of the current target, handed to the click listener so the picker
            // opens on it.
            int selectedNumber = 0;
            if (questions.nextQuesId != null) {//选择跳转
                // Counts rows until the target id matches; a target equal to the third question's
                // id breaks the loop at 3. A match on the last question breaks before the reset,
                // while no match at all leaves 0.
                for (int i = 0; i < inquiryOptions.size(); i++) {
                    selectedNumber++;
                    if (questions.nextQuesId.equals(inquiryOptions.get(i).id)) {
                        break;
                    }
                    if (i == inquiryOptions.size() - 1) {
                        selectedNumber = 0;
                    }
                }
                // Non-RADIO questions show "跳转到\t问题N"; RADIO questions fall to the else branch
                // because their targets appear on the option rows.
                if (selectedNumber > 0 && !questions.type.equals("RADIO")) {//选择跳转
                    holder.bifurcateText.setCompoundDrawables(null, null, null, null);
                    holder.bifurcateText.setText("跳转到\t问题" + selectedNumber);
                    SpannableStringBuilder builder = new SpannableStringBuilder(holder.bifurcateText.getText().toString());
                    // The span starts at 4, past the four characters of "跳转到\t", so only the
                    // target part takes the money colour.
                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.personal_money)), 4, holder.bifurcateText.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.bifurcateText.setText(builder);
                } else {
                    // The last question's label is hidden; other rows show the plain prompt with
                    // the arrow icon.
                    if (position == inquiryOptions.size() - 1) {//最后一项隐藏
                        holder.bifurcateText.setVisibility(View.GONE);
                    } else {
                        holder.bifurcateText.setText("跳转到");
                        Drawable drawable = getResources().getDrawable(R.drawable.bifurcate);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        holder.bifurcateText.setCompoundDrawables(null, null, drawable, null);
                        holder.bifurcateText.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.x30));
                    }
                }
            } else {
                // With no target, a non-RADIO end point shows "跳转到\t结束".
                if (questions.isOver) {
                    if (!questions.type.equals("RADIO")) {
                        holder.bifurcateText.setText("跳转到\t结束");
                        SpannableStringBuilder builder = new SpannableStringBuilder(holder.bifurcateText.getText().toString());
                        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.personal_money)), 4, holder.bifurcateText.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.bifurcateText.setText(builder);
                        holder.bifurcateText.setCompoundDrawables(null, null, null, null);
                        // Question count plus one makes the picker preselect 结束, its last index.
                        selectedNumber = inquiryOptions.size() + 1;
                    } else {
                        if (position == inquiryOptions.size() - 1) {//最后一项隐藏
                            holder.bifurcateText.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // A RADIO last question keeps its end flags on its options, so its row label
                    // is hidden. A non-RADIO last question with no end flag still shows the
                    // prompt, although it is disabled below.
                    if (position == inquiryOptions.size() - 1 && questions.type.equals("RADIO")) {//最后一项隐藏
                        holder.bifurcateText.setVisibility(View.GONE);
                    } else {
                        holder.bifurcateText.setText("跳转到");
                        Drawable drawable = getResources().getDrawable(R.drawable.bifurcate);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        holder.bifurcateText.setCompoundDrawables(null, null, drawable, null);
                        holder.bifurcateText.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.x30));
                    }
                }
            }

            // ESSAY questions have no option list, so the nested list is hidden.
            if (questions.type.equals("ESSAY")) {//问答
                holder.optionsLayout.setVisibility(View.GONE);
            } else {
                holder.optionsLayout.setVisibility(View.VISIBLE);
                holder.optionsListView.setAdapter(optionAdapters.get(position));
            }

            // The image viewer receives every image in the questionnaire in display order, each
            // question's image followed by its options' images.
            if (questions.imgUrl != null) {//显示图片
                holder.imageView.setVisibility(View.VISIBLE);
                BitmapUtils bitmapUtils = new BitmapUtils(PublisherBifurcateActivity.this);
                bitmapUtils.display(holder.imageView, questions.imgUrl);

                List<String> positions = new ArrayList<>();
                positions.clear();
                int current = 0;
                // current counts only the images in earlier questions, which makes it the index of
                // this question's own image. Example: if question 1 has an image and two option
                // images and question 2 has an image, row 2 gets current 3, its slot in [q1, A, B,
                // q2].
                for (int i = 0; i < inquiryOptions.size(); i++) {
                    if (inquiryOptions.get(i).imgUrl != null) {
                        if (position > i) {
                            current++;
                        }
                        positions.add(inquiryOptions.get(i).imgUrl);
                    }

                    if (inquiryOptions.get(i).options != null) {
                        for (int j = 0; j < inquiryOptions.get(i).options.size(); j++) {
                            if (inquiryOptions.get(i).options.get(j).imgUrl != null) {
                                if (position > i) {
                                    current++;
                                }
                                positions.add(inquiryOptions.get(i).options.get(j).imgUrl);
                            }
                        }
                    }
                }
                String[] imgUrls = new String[positions.size()];
                for (int p = 0; p < positions.size(); p++) {
                    imgUrls[p] = positions.get(p);
                }
                // ZoomClickListener receives the full image array and the index to start from.
                holder.imageView.setOnClickListener(new ZoomClickListener(holder.imageView, imgUrls, current));
            } else {
                holder.imageView.setVisibility(View.GONE);
            }

            // The last question has no later target, so its label is disabled; the listener below
            // is still attached.
            if (position == inquiryOptions.size() - 1) {
                holder.bifurcateText.setEnabled(false);
            } else {
                holder.bifurcateText.setEnabled(true);
            }
            // Question rows pass option index 0, which the "title" kind ignores.
            holder.bifurcateText.setOnClickListener(new BifurcateClickListener(position, 0, "title", selectedNumber));//问题跳转
            return convertView;
        }
    }

    /**
     * Nested adapter that lists a question's options as lettered rows. Only RADIO options get a
     * jump label, and tapping an image opens the same questionnaire-wide image array that the
     * question rows use.
     */
    class OptionAdapter extends BaseAdapter {

        /**
         * Position of the owning question in inquiryOptions, used for every lookup; questionType
         * is fixed at construction.
         */
        private int questionIndex;
        private String questionType;

        public OptionAdapter(int questionIndex, String questionType) {
            this.questionIndex = questionIndex;
            this.questionType = questionType;
        }

        @Override
        public int getCount() {
            // A null options list counts as zero rows.
            return (inquiryOptions.get(questionIndex).options == null) ? 0 : inquiryOptions.get(questionIndex).options.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(PublisherBifurcateActivity.this, R.layout.item_question_list_options, null);
                holder = new ViewHolder();
                holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
                holder.bifurcateText = (TextView) convertView.findViewById(R.id.tv_bifurcate);
                holder.imageView = (ImageView) convertView.findViewById(R.id.iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PubInquiryOptions.Options options = inquiryOptions.get(questionIndex).options.get(position);
            // Adding 65 to the position gives the ASCII letter: 0 gives A and 1 gives B.
            holder.contentText.setText((char) (position + 65) + "." + options.option);

            int selectedNumber = 0;
            // Only RADIO options set the label here; for other types this method does not touch
            // the label's visibility or text.
            if ("RADIO".equals(questionType)) {//单选，判断是否跳转
                holder.bifurcateText.setVisibility(View.VISIBLE);
                if (options.nextQuesId != null) {//选择跳转
                    // Same lookup as for question rows: the 1-based number of the question whose
                    // id matches, or 0 when none matches.
                    for (int i = 0; i < inquiryOptions.size(); i++) {
                        selectedNumber++;
                        if (options.nextQuesId.equals(inquiryOptions.get(i).id)) {
                            break;
                        }
                        if (i == inquiryOptions.size() - 1) {
                            selectedNumber = 0;
                        }
                    }
                    // When no id matches, the option shows the plain prompt.
                    if (selectedNumber > 0) {
                        holder.bifurcateText.setCompoundDrawables(null, null, null, null);
                        holder.bifurcateText.setText("跳转到\t问题" + selectedNumber);
                        SpannableStringBuilder builder = new SpannableStringBuilder(holder.bifurcateText.getText().toString());
                        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.personal_money)), 4, holder.bifurcateText.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.bifurcateText.setText(builder);
                    } else {
                        holder.bifurcateText.setText("跳转到");
                        Drawable drawable = getResources().getDrawable(R.drawable.bifurcate);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        holder.bifurcateText.setCompoundDrawables(null, null, drawable, null);
                        holder.bifurcateText.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.x30));
                    }
                } else {//未选择跳转
                    // An end option shows "跳转到\t结束" and sets selectedNumber to the question count
                    // plus one, so the picker opens on 结束.
                    if (options.isOver) {//单选选项结束
                        holder.bifurcateText.setText("跳转到\t结束");
                        SpannableStringBuilder builder = new SpannableStringBuilder(holder.bifurcateText.getText().toString());
                        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.personal_money)), 4, holder.bifurcateText.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.bifurcateText.setText(builder);
                        holder.bifurcateText.setCompoundDrawables(null, null, null, null);
                        selectedNumber = inquiryOptions.size() + 1;
                    } else {
                        holder.bifurcateText.setText("跳转到");
                        Drawable drawable = getResources().getDrawable(R.drawable.bifurcate);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        holder.bifurcateText.setCompoundDrawables(null, null, drawable, null);
                        holder.bifurcateText.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.x30));
                    }
                }
            }

            if (options.imgUrl != null) {//加载图片
                holder.imageView.setVisibility(View.VISIBLE);
                BitmapUtils bitmapUtils = new BitmapUtils(PublisherBifurcateActivity.this);
                bitmapUtils.display(holder.imageView, options.imgUrl);

                List<String> positions = new ArrayList<>();
                positions.clear();
                // Finds this option's slot in the same array the question rows build; starting at
                // -1 for later options offsets the option-image count that follows. Example: a
                // first question with an image and two option images yields [q, A, B]. Option A
                // starts at 0 and gains 1 for the question image, giving 1; option B starts at -1,
                // gains 1 for the question image and 2 for the option images, giving 2.
                int current = (position == 0) ? 0 : -1;
                for (int i = 0; i < inquiryOptions.size(); i++) {
                    if (inquiryOptions.get(i).imgUrl != null) {//问题图片
                        positions.add(inquiryOptions.get(i).imgUrl);
                    }

                    // Questions up to and including this one add their question image to the
                    // count.
                    if (questionIndex >= i) {//当前问题在查找的问题后面
                        current = (inquiryOptions.get(i).imgUrl != null) ? current + 1 : current;
                    }

                    if (inquiryOptions.get(i).options != null) {//选项图片
                        for (int j = 0; j < inquiryOptions.get(i).options.size(); j++) {
                            if (inquiryOptions.get(i).options.get(j).imgUrl != null) {
                                // Option images are counted only for options after the first, and
                                // only within questions up to this one.
                                if (questionIndex >= i && position > 0) {
                                    current++;
                                }
                                positions.add(inquiryOptions.get(i).options.get(j).imgUrl);
                            }
                        }
                    }
                }
                String[] images = new String[positions.size()];
                for (int p = 0; p < positions.size(); p++) {
                    images[p] = positions.get(p);
                }
                holder.imageView.setOnClickListener(new ZoomClickListener(holder.imageView, images, current));
            } else {
                holder.imageView.setVisibility(View.GONE);
            }

            // Options of the last question get a disabled label.
            if (questionIndex == inquiryOptions.size() - 1) {
                holder.bifurcateText.setEnabled(false);
            } else {
                holder.bifurcateText.setEnabled(true);
            }
            // Passes the option position so the picker callback writes to this option.
            holder.bifurcateText.setOnClickListener(new BifurcateClickListener(questionIndex, position, "options", selectedNumber));//选项跳转
            return convertView;
        }
    }

    /**
     * Shared by both adapters; option rows fill only contentText, bifurcateText and imageView.
     */
    class ViewHolder {
        LinearLayout optionsLayout;
        TextView contentText;
        ImageView imageView;
        ListView optionsListView;
        TextView bifurcateText;
    }

}
