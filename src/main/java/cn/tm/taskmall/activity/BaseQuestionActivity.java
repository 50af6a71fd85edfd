/*
 * Walks the user through questions passed in the starting intent, one at a time, showing each
 * question's options as single-choice radio rows. showQuestion picks the first question not marked
 * answered, and the next button checks answerMap for a chosen option before submitAnswer sends it.
 * On a 204 reply the question is marked answered and showQuestion runs again. When no unanswered
 * question remains, or the last one is accepted, submitQuestionnaire commits the set and either
 * opens MainActivity with the result or returns it to the caller. currentIndex, selectedIndex and
 * answerMap are shared by the activity and its adapter.
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.BaseQuestion;
import cn.tm.taskmall.entity.Users;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseQuestionActivity extends BaseActivity {
    private String logTag = "BaseQuestionActivity";

    private RelativeLayout rootLayout;
    private RelativeLayout menuLayout;
    private TextView titleView;
    private TextView questionTitleView;
    private ListView listView;
    private Button nextButton;
    private Button prevButton;

    /**
     * Replaced in initData by the list from the intent; the answered flags of its elements are
     * changed in place as answers are accepted.
     */
    private List<BaseQuestion> questions = new ArrayList<>();

    private OptionAdapter adapter;

    /**
     * Index of the question on screen; the adapter reads its options from this index, so it must
     * be set before the adapter is notified.
     */
    private int currentIndex = 0;
    /**
     * Position of the most recently clicked option row; this is the value submitAnswer sends.
     */
    private int selectedIndex;
    /**
     * Keys are option positions as strings ("0", "1", ...) and values tell whether that option is
     * checked; it stays null until the adapter is first built.
     */
    private HashMap<String, Boolean> answerMap = null;

    /**
     * Chooses in submitQuestionnaire between starting MainActivity and returning the result
     * through setResult; it is true when the extra is absent.
     */
    private boolean isJump;
    private Users users;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        initData();
    }

    /**
     * Binds the views of the layout and adds the question header to the list.
     */
    private void initViews() {
        setContentView(R.layout.activity_questionnumber);
        // The header is inflated separately, so its title view is looked up in the header rather
        // than in the content view.
        View header = View.inflate(this, R.layout.activity_question_header, null);
        rootLayout = (RelativeLayout) findViewById(R.id.rl);
        titleView = (TextView) findViewById(R.id.tv_title);
        menuLayout = (RelativeLayout) findViewById(R.id.btn_menu);
        questionTitleView = (TextView) header.findViewById(R.id.tv_questiontitle);
        listView = (ListView) findViewById(R.id.lv_list);
        nextButton = (Button) findViewById(R.id.btn_next);
        prevButton = (Button) findViewById(R.id.btn_prev);
        // The header is added here, before showQuestion sets the adapter, so it sits above the
        // option rows.
        listView.addHeaderView(header);
    }


    /**
     * Reads the questions from the intent and sets up the listeners.
     */
    private void initData() {
        if (rootLayout.getVisibility() == View.GONE) {
            rootLayout.setVisibility(View.VISIBLE);
        }
        // The previous button stays hidden, so navigation only moves forward.
        prevButton.setVisibility(View.GONE);

        Intent intent = getIntent();
        users = getUsers(this);
        isJump = intent.getBooleanExtra("isJump", true);
        questions = (List<BaseQuestion>) intent.getSerializableExtra("mBaseQuestions");
        // If every question arrives already answered, this goes straight to submitQuestionnaire.
        showQuestion();

        /* Sends the answer only if an option has been chosen */
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Tapping is blocked until the reply arrives or validation fails, so quick
                // repeated taps cannot send the answer twice.
                nextButton.setClickable(false);
                // A missing or empty map means no option rows have been bound yet, and it is
                // treated the same as no selection.
                if (answerMap != null && answerMap.size() > 0) {
                    Iterator<String> iterator = answerMap.keySet().iterator();
                    boolean isChecked = false;
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (answerMap.get(key)) {
                            isChecked = true;
                            break;
                        }
                    }
                    if (isChecked) {
                        if (currentIndex < questions.size()) {
                            submitAnswer();
                        }
                    } else {
                        ToastUtils.showMessage(BaseQuestionActivity.this, "\u8bf7\u9009\u62e9\u7b54\u6848");
                        nextButton.setClickable(true);
                    }
                } else {
                    ToastUtils.showMessage(BaseQuestionActivity.this, "\u8bf7\u9009\u62e9\u7b54\u6848");
                    nextButton.setClickable(true);
                }
            }
        });

        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // Passes the activity itself to the base class finish method.
                BaseQuestionActivity.this.finish(BaseQuestionActivity.this);
            }
        });
    }

    /**
     * Submits the questionnaire and then either opens the main screen or returns the result.
     */
    protected void submitQuestionnaire() {

        // The button is both disabled and unclickable while the commit is in flight, and its text
        // shows a waiting message.
        nextButton.setEnabled(false);
        nextButton.setClickable(false);
        nextButton.setText("\u95ee\u5377\u6b63\u5728\u63d0\u4ea4\uff0c\u8bf7\u7a0d\u5019...");

        commit(new DataBackCallback() {

            @Override public void onDataBackListener(String data, int code) {

                // Only code 200 counts as success; any other code skips straight to restoring the
                // button.
                if (code == 200) {
                    if (answerMap != null) {
                        answerMap.clear();
                    }

                    // These defaults are passed on if the response cannot be parsed: an empty
                    // title and zeros.
                    String title = "";
                    int award = 0;
                    int correctQuesNum = 0;
                    try {
                        JSONObject json = new JSONObject(data);
                        title = json.getString("title");
                        award = json.getInt("award");
                        correctQuesNum = json.getInt("correctQuesNum");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Leaves the questionnaire whether or not the response could be parsed
                        if (isJump) {
                            // Any MainActivity or ExecutorTestActivity still on the stack is
                            // finished before a new MainActivity is started, so the new one is the
                            // one that receives the result extras.
                            ArrayList<Activity> activities = ActivityStack.getInstance().activities;
                            for (int i = 0; i < activities.size(); i++) {
                                Activity activity = activities.get(i);
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).finish();
                                }
                                if (activity instanceof ExecutorTestActivity) {
                                    ((ExecutorTestActivity) activity).finish(
                                            (ExecutorTestActivity) activity);
                                }
                            }

                            Intent main = new Intent(BaseQuestionActivity.this, MainActivity.class);
                            main.putExtra("award", award);
                            main.putExtra("title", title);
                            main.putExtra("correctQuesNum", correctQuesNum);
                            main.putExtra("isTalent", true);
                            setUsers(users);
                            ((DataApplication) getApplication()).setSdkLoaded(true);
                            startActivity(main);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("status", "FINISHED");
                            intent.putExtra("correctQuesNum", correctQuesNum);
                            intent.putExtra("title", title);
                            intent.putExtra("award", award);
                            intent.putExtra("isTalent", true);
                            // Result code 1 with status "FINISHED" carries the same values back to
                            // the activity that started this one.
                            setResult(1, intent);
                        }
                        BaseQuestionActivity.this.finish(BaseQuestionActivity.this);
                    }
                }
                // This runs for every response code, including after the activity has been told to
                // finish.
                nextButton.setEnabled(true);

                nextButton.setClickable(true);
                nextButton.setText("\u786e\u5b9a");
            }
        });
    }

    class OptionAdapter extends BaseAdapter {

        private Context context;

        public OptionAdapter(Context context) {
            super();
            this.context = context;
            initAnswerMap();
        }

        /**
         * Every option is reset to false, sized to the current question; it runs when the adapter
         * is built and before each click records its choice, which keeps at most one option true.
         */
        private void initAnswerMap() {
            if (answerMap == null) {
                answerMap = new HashMap<String, Boolean>();
            } else {
                answerMap.clear();
            }

            // For example, a question with three options yields the keys "0", "1" and "2", all
            // false.
            for (int i = 0; i < questions.get(currentIndex).options.length; i++) {
                answerMap.put(String.valueOf(i), false);
            }
        }

        @Override public int getCount() {
            // The row count follows the current question, so notifyDataSetChanged after
            // currentIndex changes draws the new options.
            return questions.get(currentIndex).options.length;
        }

        @Override public Object getItem(int position) {
            return null;
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_question_radio, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The radio button is looked up on every call and stored again in the holder.
            final RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.rb);
            radioButton.setText(questions.get(currentIndex).options[position]);
            holder.radioButton = radioButton;
            // A new listener is set on each bind, so it captures the position of the row being
            // drawn.
            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Clicking row 2 after row 0 resets the whole map to false, sets "2" to the
                    // button's checked state and makes selectedIndex 2; the redraw then unchecks
                    // row 0.
                    initAnswerMap();
                    answerMap.put(String.valueOf(position), radioButton.isChecked());
                    selectedIndex = position;
                    notifyDataSetChanged();
                }
            });

            boolean result;
            // Positions missing from the map, as after answerMap.clear, are added as false, so the
            // map fills again while the rows are drawn.
            if (answerMap.get(String.valueOf(position)) != null && answerMap.get(
                    String.valueOf(position))) {
                result = true;
            } else {
                answerMap.put(String.valueOf(position), false);
                result = false;
            }
            holder.radioButton.setChecked(result);
            return convertView;
        }

        class ViewHolder {
            private RadioButton radioButton;
        }
    }

    /**
     * Shows the first unanswered question, or submits the questionnaire when all are answered.
     */
    private void showQuestion() {
        nextButton.setClickable(true);

        // This counts the leading answered questions and stops at the first unanswered one: flags
        // true, true, false, true give currentIndex 2.
        currentIndex = 0;
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).answered) {
                currentIndex++;
            } else {
                break;
            }
        }
        // All questions are answered, which includes an empty list where both values are 0.
        if (currentIndex == questions.size()) {
            submitQuestionnaire();
            return;
        }

        // Numbers below 10 get a leading zero, so currentIndex 4 shows "05" and currentIndex 11
        // shows "12".
        if (currentIndex + 1 < 10) {
            titleView.setText("\u7b2c0" + (currentIndex + 1) + "\u9898");
        } else {
            titleView.setText("\u7b2c" + (currentIndex + 1) + "\u9898");
        }
        questionTitleView.setText(questions.get(currentIndex).question);

        // The adapter is built once; for later questions the map was cleared by submitAnswer and
        // is filled again in getView.
        if (adapter == null) {
            adapter = new OptionAdapter(this);
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the chosen option of the current question.
     */
    private void submitAnswer() {
        answer(questions.get(currentIndex).id, selectedIndex, new DataBackCallback() {
            @Override public void onDataBackListener(String data, int code) {
                // 204 means the answer was accepted. The last question triggers the commit without
                // being marked answered; any other question is marked, the map is cleared and
                // showQuestion moves on.
                if (code == 204) {
                    if (currentIndex == questions.size() - 1) {
                        submitQuestionnaire();
                    } else {
                        if (answerMap != null) {
                            answerMap.clear();
                        }
                        questions.get(currentIndex).answered = true;
                        showQuestion();
                    }
                }
                // The button is restored on every reply, also when the code is not 204, so the
                // answer can be sent again.
                nextButton.setClickable(true);
            }
        });
    }
}
