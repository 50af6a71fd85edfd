/*
 * Shows the detail page of one online task and lets the user join it, continue it, preview its
 * steps, complain about it or chat with its publisher. The task object comes from the launching
 * intent and is drawn by bindData. The receive button's handler branches on that object's state.
 * Joining goes through confirmBoost, which posts to the server and then calls openSteps to fetch
 * the step list and open the steps page. After the first onPause, every onResume calls
 * refreshData, which re-fetches the task and draws it again. A non-null moduleType switches each
 * request path from onlineboosts to ecommerces, and also switches where the countdown is shown.
 */
package cn.tm.taskmall.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.AOnLineBoosts;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.OnLineSteps;
import cn.tm.taskmall.view.SuspensionView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OnReviewsDetailActivity extends BaseMenuDetailActivity {

    /** 任务标题 */
    private TextView titleText;

    /** 任务描述 */
    private TextView descText;

    /** 获得报酬 */
    private TextView rewardText;

    /** 联系人 */
    private TextView econtactText;

    /** 任务类型 */
    private TextView typeText;

    /** 结束时间 */
    private TextView timeText;

    /** 任务码 */
    private TextView codeText;

    /** 任务详情 */
    private LinearLayout contentLayout;

    /** 联系人区域 */
    private LinearLayout econtactLayout;

    /** 联系人分割线 */
    private View econtactLine;

    /** 倒计时区域 */
    private LinearLayout remainTimeLayout;

    /** 倒计时文本 */
    private TextView remainTimeText;

    /** 任务详情内容 */
    private WebView contentWeb;

    /**
     * Created at most once, in bindData, when an in-progress task still has time left; onDestroy
     * cancels it so no tick or finish callback touches views afterwards.
     */
    private RemainTimeCounter countDownTimer;

    /**
     * Task id from the intent; every request path is built from it.
     */
    private String boostId;
    /**
     * Status passed in by the launching page, not the task's own status; only the FINISHED branch
     * of bindData reads it.
     */
    private String status;
    /**
     * Replaced by refreshData only when the new response parses, so a bad response leaves the last
     * good copy on screen.
     */
    private AOnLineBoosts boost;
    // 页面上次是否中断
    private boolean paused;

    // 在线电商标识
    private String moduleType;

    /**
     * Also sets the application flag back to true; onViewsReady clears it and confirmBoost sets
     * it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        ((DataApplication) this.getApplication()).setSdkLoaded(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current user is read again on every resume, because logging in on another page can
        // change it while this page is hidden.
        users = ((DataApplication)this.getApplication()).getCurrentUser();
        // 任务提交独立一个页面，返回本页刷新任务状态
        if (paused) {
            // paused is never reset, so each return to this page after the first pause reloads the
            // task, including after the steps page and the complaint page.
            refreshData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /** 刷新任务数据 */
    private void refreshData() {
        mSVProgressHUD.showWithStatus("刷新中...");
        String path = null;
        // The same moduleType test picks the path in openSteps and confirmBoost, so both always
        // hit the same resource family as this call.
        if (moduleType != null)
            path = "/executors/ecommerces/" + boostId;
        else
            path = "/executors/onlineboosts/" + boostId;
        getData(path, status, new DataBackCallback() {
            @Override
            public void onDataBackListener(String data, int statusCode) {

                Gson gson = new Gson();
                AOnLineBoosts tmp = null;
                try {
                    // If the JSON is malformed, tmp stays null and the previous boost is kept;
                    // bindData still runs and redraws it.
                    tmp = gson.fromJson(data, AOnLineBoosts.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (tmp != null) {
                    boost = tmp;
                }

                // The countdown is not restarted here, because bindData only creates a timer when
                // none exists yet.
                bindData();

                mSVProgressHUD.dismiss();
            }
        });
    }

    @Override
    public View createContentView() {
        View view = View.inflate(this, R.layout.activity_onreviews_detail, null);
        titleText = (TextView) view.findViewById(R.id.tv_questiontitle);
        econtactText = (TextView) view.findViewById(R.id.tv_econtact);
        rewardText = (TextView) view.findViewById(R.id.tv_reward);
        timeText = (TextView) view.findViewById(R.id.tv_time);
        descText = (TextView) view.findViewById(R.id.tv_desc);
        contentWeb = (WebView) view.findViewById(R.id.web_content);
        contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);
        econtactLayout = (LinearLayout) view.findViewById(R.id.ll_econtact);
        econtactLine = view.findViewById(R.id.line_econtact);
        codeText = (TextView) view.findViewById(R.id.tv_code);
        remainTimeLayout = (LinearLayout) view.findViewById(R.id.ll_remain_time);
        remainTimeText = (TextView) view.findViewById(R.id.tv_remain_time);
        typeText = (TextView) view.findViewById(R.id.tv_type);

        initFooter(view);
        // 预览
        Drawable leftdrawable = getResources().getDrawable(R.drawable.sel);
        // setCompoundDrawables draws a drawable only within its bounds, so the bounds must be set
        // first; here the icon goes in the top slot, above the text.
        leftdrawable.setBounds(0, 0, leftdrawable.getMinimumWidth(), leftdrawable.getMinimumHeight());
        telPhoneView.setCompoundDrawables(null, leftdrawable, null, null);
        // 设置图片和文字间的间距
        int dp_10 = (int)getResources().getDimension(R.dimen.x10);
        telPhoneView.setCompoundDrawablePadding(dp_10);

        telPhoneView.setText("预览");
        return view;
    }

    @Override
    public void onViewsReady() {
        super.onViewsReady();
        Intent mIntent = getIntent();
        boostId = mIntent.getStringExtra("boostId");
        status = mIntent.getStringExtra("status");
        // This is the task as the list page saw it; it may be absent, which the null check below
        // handles.
        boost = (AOnLineBoosts) mIntent.getSerializableExtra("mAOnLineBoosts");
        moduleType = mIntent.getStringExtra("moduleType");

        users = ((DataApplication)this.getApplication()).getCurrentUser();
        DataApplication application = (DataApplication) this.getApplication();
        // The application flag is cleared while this page is open.
        if (application.isSdkLoaded()) {
            application.setSdkLoaded(false);
        }

        // An empty task keeps bindData and the click handlers from failing on a missing extra; its
        // status matches no branch, so the button keeps its default state.
        if (boost == null) {
            boost = new AOnLineBoosts();
        }

        if (moduleType != null)
            titleView.setText(getResources().getString(R.string.electricity));
        else
            titleView.setText(getResources().getString(R.string.onreviews));

        this.bindData();

        // The checks run in order: no user means log in; a complainable task opens the complaint
        // page; OPENED asks for confirmation before joining; INPROGRESS reopens the steps with
        // submission enabled. Any other state does nothing.
        receiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUsers(OnReviewsDetailActivity.this) == null) {
                    Login();
                } else if (boost.canComplaint) {
                    // 投诉页面
                    Intent mIntent = new Intent(OnReviewsDetailActivity.this, DialogActivity.class);
                    if (moduleType != null)
                        mIntent.putExtra("complaints_type", "ECOMMERCE_COMPLAINT");
                    else
                        mIntent.putExtra("complaints_type", "ONLINEBOOST_COMPLAINT");
                    mIntent.putExtra("relatedId", boostId);
                    mIntent.putExtra("type", "complaints");
                    // Request code 5 is the one onActivityResult checks for a successful
                    // complaint.
                    startActivityForResult(mIntent, 5);
                } else if ("OPENED".equals(boost.status)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(OnReviewsDetailActivity.this);
                    builder.setTitle(getResources().getString(R.string.dialog_title));
                    builder.setMessage("限时任务，请务必在规定时间内完成。");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 未登录用户，默认满足所有要求
                            if (users != null && users.credit < boost.credit) {
                                // 信用等级不满足
                                ToastUtils.showMessage(OnReviewsDetailActivity.this, "信用度过低，无法参与");
                                dialog.dismiss();
                            } else {
                                confirmBoost();
                            }
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    // Back can close the dialog, but a touch outside it cannot.
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                } else if ("INPROGRESS".equals(boost.status)) { // 继续任务
                    openSteps(true, false);
                }
            }
        });

        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled while the request is in flight, so repeated taps send
                // only one request. It is enabled again whatever the response.
                contactView.setClickable(false);
                getNotifications(boost.publisher, new DataBackCallback() {
                    @Override
                    public void onDataBackListener(String data, int statusCode) {

                        if (statusCode == 200) {
                            ChatUsersInfo mChatUsersInfo = parseChatUsersInfoData(data);
                            if (mChatUsersInfo != null) {

                            Intent mIntent = new Intent(OnReviewsDetailActivity.this, ChatActivity.class);
                            mIntent.putExtra("uid", boost.publisher);
                            // The task's title and description are copied into the chat info, so
                            // the chat page can show which task the conversation is about.
                            mChatUsersInfo.taskTitle = boost.title;
                            mChatUsersInfo.taskDesc = boost.description;
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("chatInfo", mChatUsersInfo);
                            mIntent.putExtras(bundle);
                            LogUtils.logDebug("uid ---> " + boost.publisher);
                            startActivity(mIntent);
                            }
                        }
                        contactView.setClickable(true);
                    }
                });
            }
        });

        telPhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview opens the same steps page, but without the submit control and without
                // the first-entry prompt.
                openSteps(false, false);
            }
        });
    }

    /**
     * Sets the button's text and enabled state, the contact row, the countdown and the task fields
     * from boost. It runs once the views are ready and again after each refresh.
     */
    protected void bindData() {
        if (boost != null && boost.econtact != null) {
            econtactLayout.setVisibility(View.VISIBLE);
            econtactLine.setVisibility(View.VISIBLE);
            econtactText.setText(boost.econtact);
        } else {
            econtactLayout.setVisibility(View.GONE);
            econtactLine.setVisibility(View.GONE);
        }

        if ("OPENED".equals(boost.status)) {
            receiveButton.setEnabled(true);
            receiveButton.setText(getResources().getString(R.string.partIn));
            // A task is full when enrolments equal the sample size, for example 50 of 50.
            // Otherwise it has ended when its stop time, in milliseconds, is before the current
            // time.
            if (boost.sampleNum == boost.enrollNum) {
                receiveButton.setText("任务已被抢完");
                receiveButton.setEnabled(false);
            } else if (boost.stopTime < TimeUtils.currentMillis()) {
                receiveButton.setText("已结束");
                receiveButton.setEnabled(false);
            }
        } else if ("INPROGRESS".equals(boost.status)) {
            receiveButton.setEnabled(true);
            receiveButton.setText("继续任务");
            // remainTime is in seconds; 90 becomes a 90000 ms timer that ticks every second.
            if (boost.remainTime != null) {
                // 倒计时
                if (boost.remainTime > 0) {
                    // In ecommerce mode the countdown is shown on the preview view, so its icon is
                    // removed and its text centred.
                    if (moduleType != null) {
                        telPhoneView.setCompoundDrawables(null, null, null, null);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) telPhoneView.getLayoutParams();
                        layoutParams.gravity = Gravity.CENTER;
                        telPhoneView.setLayoutParams(layoutParams);
                    }
                    // An existing timer is kept, so a refresh with a different remainTime does not
                    // restart the countdown.
                    if (countDownTimer == null) {
                        countDownTimer = new RemainTimeCounter(boost.remainTime * 1000, 1000);
                        countDownTimer.start();
                    }
                } else {
                    receiveButton.setEnabled(false);
                    receiveButton.setText("已过期");
                }
            }

        } else if ("FINISHED".equals(boost.status)) {
            receiveButton.setEnabled(false);
            econtactLayout.setVisibility(View.GONE);
            econtactLine.setVisibility(View.GONE);
            // A list status of CLOSED overrides a finished task: the local copy is relabelled
            // CLOSED and the button says closed rather than finished.
            if (status.equals("CLOSED")) {
                boost.status = "CLOSED";
                receiveButton.setText(getResources().getString(R.string.closed));
            } else
                receiveButton.setText(getResources().getString(R.string.finishedtask));
            // Hiding the footer removes contact and preview for a finished task.
            footerView.setVisibility(View.GONE);
        } else if ("CLOSED".equals(boost.status)) {
        	// 已关闭的任务，不允许联系和预览
            econtactLayout.setVisibility(View.GONE);
            econtactLine.setVisibility(View.GONE);
            receiveButton.setEnabled(false);
            receiveButton.setText(getResources().getString(R.string.closed));
            footerView.setVisibility(View.GONE);
        }

        titleText.setText(boost.title);
        // actualAward goes through DecimalMath with divisor 100.0 and scale 2, so a stored 150
        // would read as 1.50 元.
        rewardText.setText("报酬：" + DecimalMath.divideToString(boost.actualAward, 100.0, 2) + "元");
        timeText.setText("结束时间：" + longToDate(boost.stopTime));
        // The code row is only made visible here and never hidden, so it appears only when a code
        // exists, for example after joining.
        if (boost.code != null) {
            codeText.setVisibility(View.VISIBLE);
            codeText.setText("任务码：" + boost.code);
        }
        descText.setText(boost.description);
        if (boost.content != null) {
            contentLayout.setVisibility(View.VISIBLE);
            // The content is wrapped in a style that scales images to the view width and sets the
            // text colour. The wrapped markup is written back into boost.content, and the link
            // handler below reloads exactly that markup.
            boost.content = "<style>img{max-width:100%;height:auto}</style><div style=\"color:#5d5d5d\">" + boost.content + "</div>";
            contentWeb.loadDataWithBaseURL(null, boost.content, "text/html", "UTF-8", null);
            contentWeb.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link is handled here, and the method returns true, so the WebView
                    // never navigates by itself. Valid URLs open in an external viewer; anything
                    // else just redraws the original content.
                    if (RegexUtils.isValidUrl(url)) {
                        Uri uri = Uri.parse(url.replaceAll("%20", ""));
                        try {
                            // 系统自带的浏览器
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 非网页链接时重新加载原内容
                        view.loadDataWithBaseURL(null, boost.content, "text/html", "UTF-8", null);
                    }
                    return true; // 已自行处理该链接
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });
        } else {
            contentLayout.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(boost.typeName)) {
        	typeText.setText(boost.typeName);
        }
        
        // 投诉处理
        if (boost.complaintNum > 0) {
            receiveButton.setEnabled(false);
            receiveButton.setText("已投诉");
        } else if (boost.canComplaint) {
            receiveButton.setEnabled(true);
            receiveButton.setText("投 诉");
        }
    }

    /**
     * Fetches the task's step list and opens the steps page with it. showCommit controls the
     * submit control there and isAlert the first-entry prompt. Empty data or unparsable JSON opens
     * nothing.
     */
    private void openSteps(final boolean showCommit, final boolean isAlert) {
        String path = null;
        if (moduleType != null)
            path = "/executors/ecommerces/" + boostId + "/procedures";
        else
            path = "/executors/onlineboosts/" + boostId + "/procedures";
        // The task's current status is sent, not the intent's status, so after confirmBoost this
        // is already INPROGRESS.
        getData(path, boost.status, new DataBackCallback() {
            @Override
            public void onDataBackListener(String data, int statusCode) {
                if (!TextUtils.isEmpty(data)) {
                    Gson gson = new Gson();
                    List<OnLineSteps> contents = null;
                    try {
                        contents = gson.fromJson(data, new TypeToken<List<OnLineSteps>>() {
                        }.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    if (contents != null) {
                        Intent mintent = new Intent(OnReviewsDetailActivity.this, OnLineSetpsActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("OnLineSteps", (Serializable) contents);
                        mintent.putExtras(bundle);
                        mintent.putExtra("showcommit", showCommit);
                        mintent.putExtra("isAlert", isAlert);
                        mintent.putExtra("boostId", boostId);
                        mintent.putExtra("status", boost.status);
                        if (moduleType != null)
                            mintent.putExtra("moduleType", moduleType);
                        startActivity(mintent);
                    }
                }
            }
        });
    }

    /**
     * Joins the task by posting to its resource with no body. Only a 200 response with a "code"
     * field goes on: if the field is missing, JSONException stops everything after that line, and
     * the result is not set.
     */
    private void confirmBoost() {
        String path = null;
        if (moduleType != null)
            path = "/executors/ecommerces/" + boostId;
        else
            path = "/executors/onlineboosts/" + boostId;
        postResultData(path, null, new DataBackCallback() {
            @Override
            public void onDataBackListener(String data, int statusCode) {
                if (statusCode == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // The code is stored locally but not shown until the next bindData, which
                        // happens on refresh after the steps page returns.
                        boost.code = jsonObject.getString("code");
                        // 进入任务
                        ((DataApplication) OnReviewsDetailActivity.this.getApplication()).setSdkLoaded(true);
                        Intent intent = new Intent();
                        // 保证金信息回传
                        intent.putExtra("earnestMoney", boost.earnestMoney);
                        intent.putExtra("status", "INPROGRESS");
                        // Result code 2 hands the deposit and the new INPROGRESS status back to
                        // the launching page.
                        setResult(2, intent);
                        receiveButton.setText("继续任务");

                        // The status is set before openSteps, because openSteps sends it in the
                        // request and passes it to the steps page; the receive button's next tap
                        // also branches to continue on it.
                        boost.status = "INPROGRESS";
                        // 弹出任务提示窗口
                        openSteps(true, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 投诉页面返回
        if (requestCode == 5 && resultCode == 1) {
            final SuspensionView waitingView = createWaitingDialogView("投诉成功");
            waitingView.show();
            final CallbackHandler handler = new CallbackHandler(this);
            // The success view is dismissed after 1500 ms, and only if the handler's activity
            // reference still yields an activity.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OnReviewsDetailActivity activity = (OnReviewsDetailActivity) handler.activityRef.get();
                    if (activity != null) {
                        waitingView.dismiss();
                    }
                }
            }, 1500);
        }
    }

    /**
     * An inner class, so it reads moduleType and the activity's views directly; it is started only
     * from bindData.
     */
    class RemainTimeCounter extends CountDownTimer {
        public RemainTimeCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // In ecommerce mode the preview view gets back the icon, text, padding and enabled
            // state it had before the countdown. Otherwise the countdown row is hidden. Either way
            // the task is marked expired.
            if (moduleType != null) {
                telPhoneView.setCompoundDrawables(null, null, null, null);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) telPhoneView.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                telPhoneView.setLayoutParams(layoutParams);

                Drawable leftdrawable = getResources().getDrawable(R.drawable.sel);
                leftdrawable.setBounds(0, 0, leftdrawable.getMinimumWidth(), leftdrawable.getMinimumHeight());
                telPhoneView.setCompoundDrawables(null, leftdrawable, null, null);
                int dp_10 = (int)getResources().getDimension(R.dimen.x10);
                telPhoneView.setCompoundDrawablePadding(dp_10);

                telPhoneView.setText("预览");
                telPhoneView.setEnabled(true);
            }
            else
            	remainTimeLayout.setVisibility(View.GONE);
            receiveButton.setText("已过期");
            receiveButton.setEnabled(false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (moduleType != null) {
                // Preview is blocked while the countdown occupies the view.
                telPhoneView.setEnabled(false);
                // The first tick arrives with about the full duration left, so 90000 displays as
                // 89000 ms. The shown value runs one second behind the real remaining time and
                // reaches about zero at the last tick.
                telPhoneView.setText(longToTime(millisUntilFinished - 1000));
            }
            else {
                remainTimeLayout.setVisibility(View.VISIBLE);
                remainTimeText.setText(longToTime(millisUntilFinished - 1000));
            }
        }
    }
}
