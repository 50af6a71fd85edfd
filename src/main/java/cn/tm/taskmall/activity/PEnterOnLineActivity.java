/*
 * Lists the participants of one task, fetched ten at a time from a publisher endpoint chosen by
 * whether a module type extra was passed, and lets the publisher review them. Four radio tabs set
 * the status filter (PENDING, COMMITTED, PASSED, REJECTED). A mode toggle switches between step
 * review, where each row shows numbered step buttons, and task-code review, where rows show a code
 * with a pass button and a checkbox for batch confirmation. Every review opens DialogActivity with
 * request code 2. onActivityResult then updates or removes rows in the shared users list, using
 * userPosition and procedurePosition, and reloads the tab counts. Paging state lives in startIndex
 * and stopIndex, which full reloads reset to 0 and 10 before calling loadUsers.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.tm.R;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.OnLineQuantities;
import cn.tm.taskmall.entity.OnLineSteps;
import cn.tm.taskmall.entity.OnLineUsers;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.XListView;
import cn.tm.taskmall.view.XListView.IXListViewListener;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is shared through the fields below between the tab listener, the list callbacks and
 * onActivityResult. The positions set before DialogActivity opens must therefore still be valid
 * when its result arrives.
 */
public class PEnterOnLineActivity extends BaseMenuDetailActivity implements
        OnClickListener {
    private RadioButton rbCommitting;
    private RadioButton rbInProgress;

    private RadioButton rbFinished;
    private RadioButton rbReject;
    /**
     * Copied from the launching intent and forwarded unchanged to each step dialog as the
     * statusType extra.
     */
    private String statusType;
    private String taskTitle; // 聊天时回传任务标题
    private String taskDesc; // 聊天时回传任务描述
    /**
     * Non-null selects the ecommerces endpoint and the electricity title; null selects
     * onlineboosts. Step dialogs and single-code dialogs also receive it.
     */
    private String moduleType;
    private String boostId;
    /**
     * Step definitions from the intent. In step mode each row draws one button per entry and reads
     * the user's status list at the same indexes.
     */
    private List<OnLineSteps> steps;
    /**
     * Backing list of the adapter. Pages are appended to it, and reviewed rows are removed from it
     * locally instead of being refetched.
     */
    private List<OnLineUsers> users = new ArrayList<OnLineUsers>();
    /**
     * Sent as the start and stop query parameters, ten positions apart, e.g. 0 and 10 for the
     * first page and 20 and 30 for the third.
     */
    private int startIndex = 0;
    private int stopIndex = 10;
    /**
     * Forwarded only to the step dialog.
     */
    private long stopTime;
    private XListView listView;
    private OnLineUsersAdapter adapter;
    private LinearLayout stepsLayout, codeLayout;
    /**
     * True for task-code review and false for step review. The adapter reads it when binding rows,
     * and it is sent to DialogActivity as isCode.
     */
    private boolean codeMode;
    /**
     * Index in users of the row under review; -1 marks a batch confirmation, so onActivityResult
     * handles every selected row instead of one.
     */
    private int userPosition;
    /**
     * Zero-based index of the step under review, parsed from the tapped step button's label.
     */
    private int procedurePosition;
    /**
     * Step button disabled on tap; onResume re-enables it once the dialog has closed.
     */
    private TextView tappedButton, cbTip, codeEnterText, tipText,nicknameTip;
    private Button batchButton;
    private View viewLine;
    /**
     * Status query parameter for loadUsers, set by whichever tab is selected.
     */
    private String statusFilter;
    private LinearLayout searchLayout;
    private View searchLine;
    private EditText searchEdit;
    private TextView emptyTipView;
    /**
     * Per-status counts for the tab labels; starts from the intent extra and is replaced whenever
     * loadQuantities gets a 200 reply.
     */
    private OnLineQuantities quantities;
    private CheckBox cbAll;
    /**
     * Read by showUsers to decide whether to stop the list's refresh and load-more indicators;
     * pull-to-refresh sets refreshing.
     */
    private boolean refreshing, loadingMore;

    @Override
    public View createContentView() {
        // Inflates the layout and caches every view used later; onViewsReady dereferences these
        // fields, so they must be assigned before it runs.
        View view = View.inflate(this, R.layout.activity_penter_detail, null);
        rbCommitting = (RadioButton) view.findViewById(R.id.rb_commiting);
        rbFinished = (RadioButton) view.findViewById(R.id.rb_finished);
        rbReject = (RadioButton) view.findViewById(R.id.rb_reject);
        rbInProgress = (RadioButton) view.findViewById(R.id.rb_inprogress);
        listView = (XListView) view.findViewById(R.id.list);
        emptyTipView = (TextView) view.findViewById(R.id.tv_datatip);
        tipText = (TextView) view.findViewById(R.id.tv_tip);
        searchLine = view.findViewById(R.id.serachLine);
        searchEdit = (EditText) view.findViewById(R.id.et_text);
        searchLayout = (LinearLayout) view.findViewById(R.id.ll_serach);
        cbAll = (CheckBox) view.findViewById(R.id.cb_all);
        batchButton = (Button) view.findViewById(R.id.btn_batchenter);
        stepsLayout = (LinearLayout) view.findViewById(R.id.ll_steps);
        codeLayout = (LinearLayout) view.findViewById(R.id.ll_code);
        cbTip = (TextView) view.findViewById(R.id.tv_cb_tip);
        nicknameTip = (TextView) view.findViewById(R.id.tv_nickname_tip);
        codeEnterText = (TextView) view.findViewById(R.id.tv_code_enter);
        viewLine = view.findViewById(R.id.viewline);
        return view;
    }

    /**
     * Reads the launch extras, puts the screen into its default PENDING tab in code mode, loads
     * the first page and wires every listener. The listeners share one reload recipe: reset paging
     * to 0 and 10, empty users, show the progress HUD, then call loadUsers.
     */
    @Override
    public void onViewsReady() {
        super.onViewsReady();
        // Baseline step-mode layout, with the search row, checkbox hint and code panel hidden; the
        // PENDING defaults below adjust it.
        selectUsersView.setVisibility(View.VISIBLE);
        selectUsersView.setText("任务码模式");
        codeEnterText.setText("操作");
        codeLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.GONE);
        searchLine.setVisibility(View.GONE);
        searchEdit.setVisibility(View.GONE);
        cbTip.setVisibility(View.GONE);
        codeMode = false;
        // Load-more stays off until showUsers has received a page.
        listView.setPullLoadEnable(false);
        Intent intent = getIntent();
        boostId = intent.getStringExtra("boostId");
        taskTitle = intent.getStringExtra("taskTitle");
        taskDesc = intent.getStringExtra("taskDesc");
        statusType = intent.getStringExtra("status");
        stopTime = intent.getLongExtra("stopTime", 0);
        moduleType = intent.getStringExtra("moduleType"); // 接收参数是否为电商
        // Unchecked cast of the serialized extra. Step-mode rows iterate this list, so it has to
        // be present.
        steps = (List<OnLineSteps>) intent.getSerializableExtra("OnLineSteps");
        quantities = (OnLineQuantities) intent.getSerializableExtra("OnLineQuantities");
        // users is still empty here, so updateEmptyView shows the empty tip until the first
        // response replaces it.
        if (!mSVProgressHUD.isShowing()) {
            mSVProgressHUD.showWithStatus("加载中...");
            updateEmptyView();
        }

        // A non-null moduleType selects the e-commerce title; otherwise the online-review title is
        // shown.
        if (moduleType != null) {
            titleView.setText(getResources().getString(R.string.electricity));
        } else {
            titleView.setText(getResources().getString(R.string.onreviews));
        }
        // Labels the tabs from the intent's counts; entering the screen does not request counts
        // from the server.
        updateTabCounts();
        // 默认首次进入时按钮的状态
        rbCommitting.setChecked(true);
        // The selected tab is made unclickable so tapping it again does not reload; onClick first
        // restores clickability on all four tabs.
        rbCommitting.setClickable(false);
        // codeMode is set true while the toggle keeps its label 任务码模式. onClick reads that label as
        // step mode, so the first switch to another tab opens that tab in step mode.
        codeMode = true;
        statusFilter = "PENDING";
        tipText.setText("任务码");
        stepsLayout.setVisibility(View.GONE);
        selectUsersView.setVisibility(View.GONE);
        updateLayoutForTab(rbCommitting);
        rbInProgress.setOnClickListener(this);
        rbCommitting.setOnClickListener(this);
        rbFinished.setOnClickListener(this);
        rbReject.setOnClickListener(this);
        startIndex = 0;
        stopIndex = 10;
        // First page of PENDING rows. The search field is empty, so no code filter is sent.
        loadUsers(null);

        // Joins the codes of the selected rows with commas, e.g. selected codes A1 and B2 give
        // "A1,B2," and then "A1,B2". It then opens the code-entry dialog for all of them at once.
        batchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String code = "";
                for (int i = 0; i < users.size(); i++) {
                    if (users.get(i).isSelOptions) {
                        String codeTemp = users.get(i).code + ",";
                        code += codeTemp;
                    }
                }
                // With nothing selected the string stays empty, so the dialog is not opened.
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.showMessage(PEnterOnLineActivity.this, "请至少选择一项");
                    return;
                }
                // Drops the comma appended after the last code.
                code = code.substring(0, code.length() - 1);
                LogUtils.logInfo(String.valueOf(code));
                userPosition = -1; // 批量跳转回去可为-1判断
                Intent intent = new Intent(PEnterOnLineActivity.this,
                        DialogActivity.class);
                intent.putExtra("status", "enterCode");
                intent.putExtra("type", "OnLine");
                intent.putExtra("isCode", codeMode);
                intent.putExtra("boostId", boostId);
                intent.putExtra("code", code);
                startActivityForResult(intent, 2);
            }
        });

        // Flips between step and code review and relabels the toggle with the mode it would switch
        // to next. It then re-applies the current tab's header layout and reloads page one,
        // because rows bind differently in each mode.
        selectUsersView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (codeMode == false) {
                    selectUsersView.setText("分步模式");
                    codeMode = true;
                    tipText.setText("任务码");
                    codeEnterText.setText("任务码确认");
                    codeLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.VISIBLE);
                    searchLine.setVisibility(View.VISIBLE);
                    searchEdit.setVisibility(View.VISIBLE);
                    stepsLayout.setVisibility(View.GONE);
                    cbTip.setVisibility(View.VISIBLE);
                    // The code confirmation panel belongs only to the COMMITTED tab;
                    // updateLayoutForTab below applies the same rule.
                    if (rbInProgress.isChecked() == false) {
                        codeLayout.setVisibility(View.GONE);
                        viewLine.setVisibility(View.GONE);
                    }

                } else {
                    selectUsersView.setText("任务码模式");
                    codeMode = false;
                    codeEnterText.setText("操作");
                    tipText.setText("步骤");
                    codeLayout.setVisibility(View.GONE);
                    stepsLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.GONE);
                    searchLine.setVisibility(View.GONE);
                    searchEdit.setVisibility(View.GONE);
                    cbTip.setVisibility(View.GONE);
                    viewLine.setVisibility(View.VISIBLE);
                }
                if (rbCommitting.isChecked()) {
                    updateLayoutForTab(rbCommitting);
                }
                if (rbInProgress.isChecked()) {
                    updateLayoutForTab(rbInProgress);
                }
                if (rbFinished.isChecked()) {
                    updateLayoutForTab(rbFinished);
                }
                if (rbReject.isChecked()) {
                    updateLayoutForTab(rbReject);
                }

                // Rows are dropped together with the adapter, so the reload rebinds every row
                // under the new mode.
                clearUserList();
                startIndex = 0;
                stopIndex = 10;
                mSVProgressHUD.showWithStatus("加载中...");
                loadUsers(null);
            }
        });

        // Copies the check-all state onto every row's selection flag. Only showUsers fills users,
        // and it creates the adapter at the same time, so a non-empty list implies the adapter
        // exists.
        cbAll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (users.size() == 0) {
                    return;
                }
                for (int i = 0; i < users.size(); i++) {
                    users.get(i).isSelOptions = cbAll.isChecked();
                }
                adapter.notifyDataSetChanged();
            }
        });

        listView.setXListViewListener(new IXListViewListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads page one with the current search text, if any, and
                // refreshes the tab counts. An empty query is passed as null, so no code parameter
                // is added.
                refreshing = true;
                startIndex = 0;
                stopIndex = 10;
                clearUserList();
                String code = searchEdit.getText().toString().trim();
                loadUsers(code.equals("") ? null : code);
                loadQuantities();
                // The header and footer indicators are stopped as soon as both loads have been
                // issued.
                listView.stopRefresh();
                listView.stopLoadMore();
                listView.setRefreshTime("");
            }

            @Override
            public void onLoadMore() {
                // Rounds the row count down to a multiple of ten to find the next page start. For
                // example, 20 rows give start 20 and stop 30, and 23 rows also give 20 and 30.
                stopIndex = users.size() / 10 * 10;
                startIndex = stopIndex;
                stopIndex += 10;
                String code = searchEdit.getText().toString().trim();
                loadUsers(code.equals("") ? null : code);
            }
        });

        emptyTipView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tip stays unclickable until a loadUsers response re-arms it, so repeated
                // taps cannot stack requests.
                emptyTipView.setClickable(false);
                startIndex = 0;
                stopIndex = 10;
                String code = searchEdit.getText().toString().trim();
                // Only the rows are cleared and the adapter is kept, so showUsers notifies it
                // instead of building a new one.
                users.clear();
                mSVProgressHUD.showWithStatus("加载中...");
                loadQuantities();
                loadUsers(code.equals("") ? null : code);
            }
        });

        searchEdit.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these five IME actions runs the search from page one and returns true to
                // consume the action. Other actions return false and fall through to default
                // handling.
                boolean flag = false;
                if (actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(PEnterOnLineActivity.this);
                    startIndex = 0;
                    stopIndex = 10;
                    String code = searchEdit.getText().toString().trim();
                    users.clear();
                    LogUtils.logInfo("onEditorAction");
                    mSVProgressHUD.showWithStatus("搜索中...");
                    loadUsers(code.equals("") ? null : code);
                    flag = true;
                }
                return flag;
            }
        });

    }

    /**
     * Appends each non-zero count in parentheses to its tab label, e.g. a PENDING count of 3 gives
     * 提交中(3). Without a counts object the bare labels are shown.
     */
    private void updateTabCounts() {
        if (quantities != null) {
            if (quantities.PENDING != 0) {
                rbCommitting.setText("提交中(" + quantities.PENDING + ")");
            } else {
                rbCommitting.setText("提交中");
            }
            if (quantities.COMMITTED != 0) {
                rbInProgress.setText("待处理(" + quantities.COMMITTED + ")");
            } else {
                rbInProgress.setText("待处理");
            }
            if (quantities.PASSED != 0) {
                rbFinished.setText("已通过(" + quantities.PASSED + ")");
            } else {
                rbFinished.setText("已通过");
            }
            if (quantities.REJECTED != 0) {
                rbReject.setText("已驳回(" + quantities.REJECTED + ")");
            } else {
                rbReject.setText("已驳回");
            }
        } else {
            rbCommitting.setText("提交中");
            rbInProgress.setText("待处理");
            rbFinished.setText("已通过");
            rbReject.setText("已驳回");
        }
    }

    /**
     * Fetches per-status counts through the base class and relabels the tabs on a 200 reply. A
     * JSON parse error keeps the previous counts, so the labels are redrawn unchanged.
     */
    private void loadQuantities() {
        getQuantities(boostId, moduleType, new BaseActivity.DataBackCallback() {

            @Override
            public void onDataBackListener(String data, int statusCode) {
                if (statusCode == 200) {
                    Gson gson = new Gson();
                    try {
                        quantities = gson.fromJson(data, OnLineQuantities.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    updateTabCounts();
                }

            }
        });
    }

    /**
     * Re-enables the step button that was disabled when its dialog opened, so the same step can be
     * reviewed again after returning.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (tappedButton != null) {
            tappedButton.setEnabled(true);
        }
    }

    /**
     * Applies the outcome of a DialogActivity started with request code 2, and acts only when the
     * dialog also returns result code 2. Step-mode results update one step of the row at
     * userPosition. Code-mode results remove confirmed rows locally, except after a partial batch,
     * which refetches the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        String status = data.getStringExtra("status");
        if (requestCode == 2 && resultCode == 2) {
            // A PASSED result falls through to the shared removal after this block unless one of
            // the returns below ends handling first; a REJECTED result always reaches that
            // removal.
            if (status.equals("REJECTED") || status.equals("PASSED")) {
                if (status.equals("PASSED")) {
                    // Marks the reviewed step OK and counts the OK steps. With 3 steps of which 2
                    // are now OK, the row stays and is redrawn; only when all 3 are OK does
                    // control fall through to remove it.
                    if (codeMode == false) {
                        users.get(userPosition).status.get(procedurePosition).status = "OK";
                        int size = 0;
                        for (int i = 0; i < users.get(userPosition).status.size(); i++) {
                            if (users.get(userPosition).status.get(i).status.equals("OK")) {
                                size++;
                            }
                        }
                        LogUtils.logInfo("mUserPosition--> "
                                + userPosition
                                + "  mProcedurePosition --> "
                                + procedurePosition
                                + "   size---> "
                                + size
                                + "   status.size()---> "
                                + users.get(userPosition).status.size());
                        if (size < users.get(userPosition).status.size()) {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return;
                        }
                    } else {
                        // successNum is the number of codes the dialog confirmed, 0 when the extra
                        // is absent.
                        int size = data.getIntExtra("successNum", 0);
                        // A single row is removed and returns here when successNum is 1. Any other
                        // count falls through to the shared removal below.
                        if (userPosition != -1) {
                            if (size == 1) {
                                users.remove(userPosition);
                                loadQuantities();
                                refreshUserList();
                                return;
                            }
                        } else {
                            // Counts the selected rows. If successNum equals that count, e.g. 4 of
                            // 4, only unselected rows are kept and the list is redrawn without a
                            // request.
                            int count = 0;
                            for (int i = 0; i < users.size(); i++) {
                                if (users.get(i).isSelOptions == true) {
                                    count++;
                                }
                            }
                            if (size == count) {
                                List<OnLineUsers> temp = new ArrayList<OnLineUsers>();
                                temp.clear();
                                for (int i = 0; i < users.size(); i++) {
                                    if (users.get(i).isSelOptions == false) {
                                        temp.add(users.get(i));
                                    }
                                }
                                // Check-all is cleared because no remaining row is selected.
                                cbAll.setChecked(false);
                                users.clear();
                                users.addAll(temp);
                                loadQuantities();
                                refreshUserList();
                                return;
                            }
                            // Not every selected code succeeded, so counts and list are fetched
                            // again from page one.
                            cbAll.setChecked(false);
                            startIndex = 0;
                            stopIndex = 10;
                            clearUserList();
                            loadQuantities();
                            String searchCode = searchEdit.getText().toString().trim();
                            loadUsers(searchCode.equals("") ? null : searchCode);
                            return;
                        }
                    }
                }
                // Shared ending for REJECTED, a fully passed step row and a single code row:
                // refresh the counts and drop the row at userPosition locally.
                loadQuantities();
                users.remove(userPosition);
                refreshUserList();
            } else {
                // Any other status is written onto the reviewed step so the adapter picks the
                // matching background. The row stays in the list.
                if ("PASSED".equals(status)) {
                    users.get(userPosition).status.get(procedurePosition).status = "OK";
                } else {
                    users.get(userPosition).status.get(procedurePosition).status = status;
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Empties users and detaches the adapter so the next showUsers builds a fresh one, and hides
     * the list until that page arrives. When users is already empty it does nothing and the
     * adapter stays attached.
     */
    private void clearUserList() {
        if (users.size() > 0) {
            users.clear();
            adapter = null;
            listView.setAdapter(adapter);
            listView.setVisibility(View.GONE);
            listView.setPullLoadEnable(false);
        }
    }

    /**
     * Requests one page, using the paging fields, filtered by the current tab's status and, when
     * code is non-null, by a task code. It then dispatches on the HTTP status.
     */
    private void loadUsers(final String code) {
        String url = null;
        if (moduleType != null) {
            url = "/publishers/ecommerces/" + boostId + "/users";
        } else {
            url = "/publishers/onlineboosts/" + boostId + "/users";
        }
        String token = getToken();
        HttpRequester httpRequest = new HttpRequester();
        Map<String, String> params = new HashMap<String, String>();
        params.put("start", String.valueOf(startIndex));
        params.put("stop", String.valueOf(stopIndex));
        if (statusFilter != null) {
            params.put("status", statusFilter);
        }
        if (code != null) {
            params.put("code", code);
        }

        httpRequest.getRequest(this, url, params, token,
                new HttpRequester.ResultCallback() {
                    @Override
                    public void onBackListener(String data, int statusCode) {
                        if (statusCode == 200) {
                            showUsers(data);
                        } else if (statusCode == 403) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int codes = jsonObject.getInt("code");
                                // Code 2 in a 403 body triggers a login without prompting. On
                                // success the token is stored and the same request repeats with
                                // the same code and paging. The return skips the HUD dismissal, so
                                // the HUD stays up across the retry.
                                if (codes == 2) {
                                    LoginHelper.login(PEnterOnLineActivity.this, false,
                                            null, null, new LoginHelper.LoginListener() {
                                                @Override
                                                public void onLoginListener(String token, int status) {
                                                    if (status == 200) {
                                                        setToken(token);
                                                        loadUsers(code);
                                                    }
                                                }
                                            });
                                    return;
                                } else if (codes == 3) {
                                    // Code 3 carries a message that is shown as returned.
                                    String msg = jsonObject.getString("msg");
                                    ToastUtils.showMessage(PEnterOnLineActivity.this, msg);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showMessage(PEnterOnLineActivity.this,
                                        getResources().getString(R.string.dialog_error));
                            }
                        } else if (statusCode == 404) {
                            // A 404 stops both indicators and sets the footer to the no-data hint,
                            // while the rows already loaded stay.
                            listView.stopRefresh();
                            listView.stopLoadMore();
                            listView.setFootTextView(getResources().getString(R.string.xlistview_footer_hint_nodata));
                            refreshUserList();
                        } else if (statusCode == 500) {
                            ToastUtils.showMessage(PEnterOnLineActivity.this,
                                    getResources().getString(R.string.dialog_error));
                        } else if (statusCode == 0) {
                            ToastUtils.showMessage(PEnterOnLineActivity.this,
                                    getResources().getString(R.string.dialog_net_tip));
                        }
                        // Runs for every status except the relogin path: it re-arms the empty tip,
                        // dismisses the HUD and syncs the empty tip with users.
                        emptyTipView.setClickable(true);
                        mSVProgressHUD.dismiss();
                        updateEmptyView();
                    }
                });
    }

    /**
     * Shows the empty tip exactly when users has no rows.
     */
    protected void updateEmptyView() {
        if (users.size() == 0) {
            emptyTipView.setVisibility(View.VISIBLE);
        } else {
            emptyTipView.setVisibility(View.GONE);
        }
    }

    /**
     * Parses a JSON array of users and appends it to users. On a parse failure temp stays null, so
     * nothing changes and the indicators are not stopped here.
     */
    private void showUsers(String data) {
        List<OnLineUsers> temp = null;
        Gson gson = new Gson();
        try {
            temp = gson.fromJson(data, new TypeToken<List<OnLineUsers>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (temp != null) {
            listView.setVisibility(View.VISIBLE);
            users.addAll(temp);
            // The adapter is reused across pages; clearUserList nulls it to force a fresh binding
            // after a reset.
            if (adapter == null) {
                adapter = new OnLineUsersAdapter();
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // Load-more is offered only while the search box is empty.
            if (TextUtils.isEmpty(searchEdit.getText().toString())) {
                listView.setPullLoadEnable(true);
            } else {
                listView.setPullLoadEnable(false);
            }
            mSVProgressHUD.dismiss();
            // Indicators are stopped when a refresh was started or when loadingMore is false.
            if (refreshing) {
                listView.stopRefresh();
                listView.stopLoadMore();
                listView.setRefreshTime("");
            } else if (!loadingMore) {
                listView.stopRefresh();
                listView.stopLoadMore();
                listView.setRefreshTime("");
            }
        }

    }

    /**
     * Redraws after local removals. Once users is empty, paging is turned off and, if an adapter
     * exists, the list is hidden in favour of the empty tip.
     */
    private void refreshUserList() {
        if (users.size() == 0) {
            listView.setPullLoadEnable(false);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (users.size() == 0) {
                listView.setVisibility(View.GONE);
                emptyTipView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tab handler. It restores all tabs, clears check-all and the search box, and picks the step
     * or code layout from the toggle's label. It then sets the tapped tab's status filter and
     * reloads the counts and page one.
     */
    @Override
    public void onClick(View v) {
        rbCommitting.setClickable(true);
        rbInProgress.setClickable(true);
        rbFinished.setClickable(true);
        rbReject.setClickable(true);
        cbAll.setChecked(false);
        KeyboardUtils.hideKeyboard(this);
        // 按钮显示“任务码模式”即当前为分步模式，切换tab时保持分步布局
        if ("任务码模式".equals(selectUsersView.getText().toString())) {
            codeMode = false;
            stepsLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            searchEdit.setVisibility(View.GONE);
            searchLine.setVisibility(View.GONE);
            tipText.setText("步骤");
        }
        if (codeMode == true) {
            // In code mode the search row is shown on every tab except PENDING, whose case hides
            // it again below.
            searchEdit.setVisibility(View.VISIBLE);
            searchLine.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.VISIBLE);
        }
        searchEdit.setText("");
        selectUsersView.setVisibility(View.VISIBLE);

        switch (v.getId()) {
            case R.id.rb_commiting:
                // PENDING overrides the toggle: code mode is forced, and the toggle, step header
                // and search row are hidden.
                statusFilter = "PENDING";
                rbCommitting.setClickable(false);
                stepsLayout.setVisibility(View.GONE);
                selectUsersView.setVisibility(View.GONE);
                codeMode = true;
                searchEdit.setVisibility(View.GONE);
                searchLine.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                tipText.setText("任务码");
                break;

            case R.id.rb_inprogress:
                statusFilter = "COMMITTED";
                rbInProgress.setClickable(false);
                break;

            case R.id.rb_finished:
                statusFilter = "PASSED";
                rbFinished.setClickable(false);
                break;

            case R.id.rb_reject:
                statusFilter = "REJECTED";
                rbReject.setClickable(false);
                break;
        }

        updateLayoutForTab(v);
        startIndex = 0;
        stopIndex = 10;
        clearUserList();
        mSVProgressHUD.showWithStatus("加载中...");
        loadQuantities();
        loadUsers(null);
    }

    /**
     * Arranges the header for the tab in v under the current mode. The code panel and its divider
     * show only on the COMMITTED tab in code mode. Other code-mode tabs drop the checkbox and
     * action columns and give nickname and code equal weight of 1 each.
     */
    private void updateLayoutForTab(View v) {
        if (v.getId() == R.id.rb_inprogress) {
            if (codeMode == true) {
                codeLayout.setVisibility(View.VISIBLE);
                viewLine.setVisibility(View.VISIBLE);
            } else {
                codeLayout.setVisibility(View.GONE);
                viewLine.setVisibility(View.GONE);
            }
        } else {
            codeLayout.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        }

        if (codeMode) {
            if (v.getId() != R.id.rb_inprogress) {
                cbTip.setVisibility(View.GONE);
                codeEnterText.setVisibility(View.GONE);
                nicknameTip.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        1));
                nicknameTip.setGravity(Gravity.CENTER);
                tipText.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        1));
                tipText.setGravity(Gravity.CENTER);
            } else {
                // COMMITTED in code mode sets the nickname column to wrap size with an x35 left
                // margin and gives the code column an x10 right margin. The checkbox and action
                // headers are shown.
                nicknameTip.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) nicknameTip
                        .getLayoutParams();
                params.leftMargin = (int) getResources().getDimension(
                        R.dimen.x35);
                nicknameTip.setLayoutParams(params);

                LinearLayout.LayoutParams paramsTip = (LinearLayout.LayoutParams) tipText
                        .getLayoutParams();
                paramsTip.rightMargin = (int) getResources().getDimension(
                        R.dimen.x10);
                tipText.setLayoutParams(paramsTip);
                cbTip.setVisibility(View.VISIBLE);
                codeEnterText.setVisibility(View.VISIBLE);
            }
        } else {
            // Step mode uses the same margins, hides the checkbox header and always shows the
            // action header and divider.
            nicknameTip.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) nicknameTip
                    .getLayoutParams();
            params.leftMargin = (int) getResources()
                    .getDimension(R.dimen.x35);
            nicknameTip.setLayoutParams(params);

            LinearLayout.LayoutParams paramsTip = (LinearLayout.LayoutParams) tipText
                    .getLayoutParams();
            paramsTip.rightMargin = (int) getResources().getDimension(
                    R.dimen.x10);
            tipText.setLayoutParams(paramsTip);
            cbTip.setVisibility(View.GONE);
            codeEnterText.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 上线验证列表的适配器
     */
    class OnLineUsersAdapter extends BaseAdapter {
        /**
         * Reassigned on every getView call to the holder of the row being bound.
         */
        private ViewHolder holder;

        @Override
        public int getCount() {
            return users.size();
        }

        /**
         * Rows read users by position directly, so getItem and getItemId return fixed values.
         */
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
            holder = null;
            if (convertView == null) {
                convertView = View.inflate(PEnterOnLineActivity.this,
                        R.layout.item_enter, null);
                holder = new ViewHolder();
                holder.nicknameText = (TextView) convertView.findViewById(R.id.tv_nickname);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
                holder.contactIcon = (ImageView) convertView.findViewById(R.id.iv_contact);
                holder.procedureLayout = (LinearLayout) convertView.findViewById(R.id.ll);
                holder.statusButton = (Button) convertView.findViewById(R.id.btn_status);
                holder.buttonLayout = (RelativeLayout) convertView.findViewById(R.id.rl_enter_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.checkBox.setVisibility(View.VISIBLE);
            // The checkbox mirrors the row's selection flag; the listener below flips that flag,
            // which check-all and batch confirmation then read.
            holder.checkBox.setChecked(users.get(position).isSelOptions);
            // 点击时切换该项的选中状态
            holder.checkBox.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (users.get(position).isSelOptions == false) {
                        users.get(position).isSelOptions = true;
                    } else {
                        users.get(position).isSelOptions = false;
                    }
                    LogUtils.logInfo(String.valueOf(users.get(position).isSelOptions));
                }
            });
            holder.nicknameText.setText(users.get(position).nickname);
            // 点击跳转至聊天界面
            holder.contactIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    holder.contactIcon.setClickable(false);
                    getNotifications(users.get(position).uid,
                            new BaseActivity.DataBackCallback() {
                                @Override
                                public void onDataBackListener(String data, int statusCode) {
                                    // Opens the chat only on a 200 reply whose data parses,
                                    // attaching this task's title and description to the chat
                                    // info. The icon is made clickable again in every case.
                                    if (statusCode == 200) {
                                        ChatUsersInfo chatInfo = parseChatUsersInfoData(data);
                                        if (chatInfo != null) {
                                        Intent contactIntent = new Intent(
                                                PEnterOnLineActivity.this,
                                                ChatActivity.class);
                                        contactIntent.putExtra("uid",
                                                users.get(position).uid);
                                        chatInfo.taskTitle = taskTitle;
                                        chatInfo.taskDesc = taskDesc;
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("chatInfo",
                                                chatInfo);
                                        contactIntent.putExtras(bundle);
                                        LogUtils.logDebug("uid ---> "
                                                + users.get(position).uid);
                                        startActivity(contactIntent);
                                        }
                                    }
                                    holder.contactIcon.setClickable(true);
                                }
                            });
                }
            });

            // Step buttons or the code view are added to this layout on every bind, so it is
            // cleared first to avoid piling views onto reused rows.
            holder.procedureLayout.removeAllViews();
            if (codeMode == false) {
                holder.nicknameText.setPadding(0, 0, (int) getResources()
                        .getDimension(R.dimen.x10), 0);
                holder.nicknameText.setGravity(Gravity.CENTER);
                holder.contactIcon.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                holder.statusButton.setVisibility(View.GONE);
                // The same x6 margin is applied on all four sides of each step button.
                int leftMargin = (int) getResources().getDimension(R.dimen.x6);
                // 初始化流程的按钮样式
                for (int i = 0; i < steps.size(); i++) {
                    // One x35-square button per step, labelled with its 1-based number; the label
                    // is parsed back into procedurePosition on click.
                    final TextView procedureButton = new TextView(
                            PEnterOnLineActivity.this);
                    procedureButton.setLayoutParams(new LayoutParams(
                            (int) getResources().getDimension(R.dimen.x35),
                            (int) getResources().getDimension(R.dimen.x35)));
                    procedureButton.setText(String.valueOf(i + 1));
                    procedureButton.setTextColor(Color.WHITE);
                    procedureButton.setGravity(Gravity.CENTER);
                    procedureButton.setTextSize(13);
                    // A missing status list is drawn as every step PENDING and disabled. Otherwise
                    // each step's status picks the background and PENDING disables the button.
                    // status.get(i) requires an entry for every step.
                    if (users.get(position).status != null) {
                        if (users.get(position).status.get(i).status != null) {
                            procedureButton.setEnabled(true);
                            if (users.get(position).status.get(i).status
                                    .equals("PENDING")) { // 提交中
                                procedureButton
                                        .setBackgroundDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.btn_procedure_uncommit));
                                procedureButton.setEnabled(false);
                            } else if (users.get(position).status.get(i).status
                                    .equals("COMMITTED")) { // 待处理
                                procedureButton
                                        .setBackgroundDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.btn_procedure_inprogress));
                            } else if (users.get(position).status.get(i).status
                                    .equals("OK")) { // 已通过
                                procedureButton
                                        .setBackgroundDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.btn_procedure_finished));
                            } else if (users.get(position).status.get(i).status
                                    .equals("REJECTED")) { // 已驳回
                                procedureButton
                                        .setBackgroundDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.btn_procedure_rejected));
                            }
                        }
                    } else { // 提交中
                        procedureButton.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.btn_procedure_uncommit));
                        procedureButton.setEnabled(false);
                    }
                    procedureButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A label of 3 gives procedurePosition 2. The button is disabled and
                            // kept in tappedButton until onResume. The dialog receives the step
                            // definition and this user's status for that step.
                            userPosition = position;
                            procedurePosition = Integer
                                    .parseInt(procedureButton.getText()
                                            .toString()) - 1;
                            procedureButton.setEnabled(false);
                            tappedButton = procedureButton;
                            Intent procedureIntent = new Intent(
                                    PEnterOnLineActivity.this,
                                    DialogActivity.class);
                            procedureIntent.putExtra("type", "OnLine");
                            Bundle bundle = new Bundle();
                            bundle.putSerializable(
                                    "OnLineSteps",
                                    (Serializable) steps.get(procedurePosition));
                            bundle.putSerializable(
                                    "Procedure",
                                    users.get(position).status.get(procedurePosition));
                            procedureIntent.putExtras(bundle);
                            procedureIntent.putExtra("uid",
                                    users.get(userPosition).uid);
                            procedureIntent.putExtra("boostId", boostId);
                            procedureIntent
                                    .putExtra("statusType", statusType);
                            procedureIntent.putExtra("stopTime", stopTime);
                            if (moduleType != null) {
                                procedureIntent.putExtra("moduleType",
                                        moduleType);
                            }
                            startActivityForResult(procedureIntent, 2);
                        }
                    });
                    holder.procedureLayout.addView(procedureButton);
                    LogUtils.logInfo("------" + i);
                    // Margins are set after addView because the parent converts the plain
                    // LayoutParams into LinearLayout.LayoutParams, and before that the cast would
                    // fail.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) procedureButton
                            .getLayoutParams();
                    params.setMargins(leftMargin, leftMargin, leftMargin,
                            leftMargin);
                    params.gravity = Gravity.CENTER;
                    procedureButton.setLayoutParams(params);
                }
                holder.procedureLayout.setGravity(Gravity.CENTER);
            } else {
                // Code mode shows the task code with a pass button instead of the step buttons and
                // chat icon.
                holder.contactIcon.setVisibility(View.GONE);
                holder.statusButton.setVisibility(View.VISIBLE);
                // The COMMITTED tab keeps the checkbox and pass button and indents the nickname.
                // Other tabs hide both and center nickname and code in equal-weight columns,
                // matching the header from updateLayoutForTab.
                if (rbInProgress.isChecked()) {
                    holder.nicknameText.setPadding((int) getResources()
                            .getDimension(R.dimen.x15), 0, 0, 0);
                } else {
                    holder.nicknameText.setPadding(0, 0, 0, 0);
                }
                holder.nicknameText.setGravity(Gravity.LEFT);
                if (rbInProgress.isChecked() == false) {
                    holder.buttonLayout.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.GONE);
                    holder.nicknameText.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                            1));
                    holder.nicknameText.setGravity(Gravity.CENTER);
                } else {
                    holder.buttonLayout.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
                final TextView codeView = new TextView(
                        PEnterOnLineActivity.this);
                codeView.setLayoutParams(new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                holder.procedureLayout.addView(codeView);
                holder.procedureLayout.setGravity(Gravity.LEFT);
                // A missing code is shown as empty text.
                if (users.get(position).code != null) {
                    codeView.setText(users.get(position).code);
                } else {
                    codeView.setText("");
                }
                codeView.setTextColor(getResources().getColor(
                        R.color.dark_textcolor));
                codeView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.item_textSize));
                // The pass button's text and enabled state are reset because rows are reused.
                holder.statusButton.setText("通过");
                holder.statusButton.setEnabled(true);
                if (rbInProgress.isChecked() == false) {
                    holder.procedureLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT, 1));
                    holder.procedureLayout.setGravity(Gravity.CENTER);
                }
                // Single-code confirmation. userPosition is set to this row, not -1, so
                // onActivityResult takes the single-row path.
                holder.statusButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        userPosition = position;
                        Intent enterIntent = new Intent(PEnterOnLineActivity.this,
                                DialogActivity.class);
                        enterIntent.putExtra("status", "enterCode");
                        enterIntent.putExtra("type", "OnLine");
                        enterIntent.putExtra("isCode", codeMode);
                        enterIntent.putExtra("boostId", boostId);
                        enterIntent.putExtra("code", users.get(position).code);
                        if (moduleType != null) {
                            enterIntent.putExtra("moduleType", moduleType);
                        }
                        startActivityForResult(enterIntent, 2);
                    }
                });
            }
            return convertView;
        }

        /**
         * Caches the row's child views so reused rows skip the findViewById lookups.
         */
        class ViewHolder {
            TextView nicknameText;
            CheckBox checkBox;
            RelativeLayout buttonLayout;
            ImageView contactIcon;
            LinearLayout procedureLayout;
            Button statusButton;
        };
    }
}
