/*
 * Shows one offline famous-person boost task passed in as a serialized APFamous extra, and lets
 * its publisher pay for it, ask for a refund, or open user selection. onViewsReady reads the
 * intent extras, then bindTaskDetails fills the views and sets the action button's state from the
 * status extra and the task's own flags. The button's click either opens DialogActivity for a
 * refund or confirms the price and calls submitPayment. The status and task fields are shared by
 * all these steps, and the button's clickable flag guards against repeated requests.
 */
package cn.tm.taskmall.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APFamous;

import java.util.HashMap;
import java.util.Map;

public class PFamousActivity extends BaseMenuDetailActivity {

    private TextView questionTitleView, cityView, mapLinkView, sampleNumView, rewardView, timeView, codeView, descView;
    private WebView webView;
    private LinearLayout contentLayout,mapLayout;
    private APFamous task;
    private Button receiveButton2;
    /**
     * status is the task state from the intent, such as NOTPAID or FINISHED; boostId identifies
     * the task for payment, refund and user selection.
     */
    private String status, boostId;
    /**
     * payMoney is in the unit shown to the user, while remainingMoney is kept in hundredths of it,
     * so it is scaled by 0.01 before comparing.
     */
    private double payMoney, remainingMoney;



    @Override
    public View createContentView() {

        View view = View.inflate(this, R.layout.activity_pfamous_detail, null);
        questionTitleView = (TextView) view.findViewById(R.id.tv_questiontitle);
        cityView = (TextView) view.findViewById(R.id.tv_city);
        mapLinkView = (TextView) view.findViewById(R.id.tv_locationmap);
        sampleNumView = (TextView) view.findViewById(R.id.tv_sampleNum);
        rewardView = (TextView) view.findViewById(R.id.tv_reward);
        timeView = (TextView) view.findViewById(R.id.tv_time);
        descView = (TextView) view.findViewById(R.id.tv_desc);
        webView = (WebView) view.findViewById(R.id.web_content);
        contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);
        codeView = (TextView)view.findViewById(R.id.tv_code);
        receiveButton2 = (Button) view.findViewById(R.id.btn_receive);
        mapLayout = (LinearLayout)view.findViewById(R.id.ll_map);

        // Sets up the base class's footer and progress header, which setProgressStep and
        // updateReceiveCountdown use later.
        initFooter(view);
        initDeatilProgresssHeader(view);
        orderLayout.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onViewsReady() {

        super.onViewsReady();
        titleView.setText(getResources().getString(R.string.famous));
        // Shown by default; bindTaskDetails and the NOTPAID branch below may hide it again.
        selectUsersView.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        // bindTaskDetails reads status and task, so both are assigned before it is called.
        status = intent.getStringExtra("status");
        boostId = intent.getStringExtra("boostId");
        remainingMoney = getUsers(this).remainingMoney;
        task = (APFamous) intent.getSerializableExtra("mApFamous");
        bindTaskDetails();

        mapLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PFamousActivity.this, BasicMapActivity.class);
                intent.putExtra("longitude",task.longitude);
                intent.putExtra("latitude",task.latitude);
                startActivity(intent);
            }
        });

        // An unpaid task cannot select users yet, so the button becomes the pay button.
        if (status.equals("NOTPAID")) {
            selectUsersView.setVisibility(View.GONE);
            receiveButton2.setText(getResources().getString(R.string.btnenterpay));
        }

        selectUsersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("boostId", boostId);
                intent.putExtra("flag", 1);
                intent.putExtra("taskTitle", task.title);
                intent.putExtra("taskDesc", task.discription);
                intent.setClass(PFamousActivity.this, PSelectUserActivity.class);
                startActivity(intent);
            }
        });
        receiveButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //防止多次点击，占用多个请求
                receiveButton2.setClickable(false);
                // A refundable task sends the user to the complaint dialog instead of paying.
                if (task.canRefund == true) {
                    Intent intent = new Intent(PFamousActivity.this, DialogActivity.class);
                    intent.putExtra("complaints_type", "OFFLINEBOOST_REFUND");
                    intent.putExtra("relatedId", boostId);
                    intent.putExtra("type", "refund");
                    startActivity(intent);
                    receiveButton2.setClickable(true);
                } else {
                    // award is in hundredths and is charged once per sample. For example, award
                    // 250 with sampleNum 4 gives 1000 / 100 = "10.00", so payMoney is 10.0.
                    payMoney = Double.parseDouble(DecimalMath.divideToString(task.award * task.sampleNum,100, 2));
                    AlertDialog.Builder builder = new AlertDialog.Builder(PFamousActivity.this);
                    builder.setTitle(getResources().getString(R.string.dialog_title));
                    builder.setMessage("您需要支付［" + DecimalMath.format2(payMoney) + " 元],是否确认支付？");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //判断余额是否充足
                            if (payMoney > DecimalMath.multiply2(remainingMoney, 0.01)) {
                                ToastUtils.showMessage(PFamousActivity.this, "余额不足，请充值");
                                receiveButton2.setClickable(true);
                            } else {
                                submitPayment();
                            }
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            receiveButton2.setClickable(true);
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.setCancelable(true);
                    // Back can still dismiss the dialog, and the cancel listener then frees the
                    // button; touching outside the dialog does nothing.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            receiveButton2.setClickable(true);
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Sends the payment request for this boost. The button stays disabled until the callback runs,
     * so it cannot be pressed twice.
     */
    protected void submitPayment() {
        receiveButton2.setEnabled(false);
        receiveButton2.setText("正在支付，请稍候...");
        Map<String,String> map = new HashMap<>();
            map.put("type","OFFLINEBOOST");
            map.put("taskId",boostId);
        Payments("/accounts/payments", map, new DataBackCallback() {
            @Override
            public void onDataBackListener(String result, int code) {
                // Status 204 means the payment succeeded. The amount is turned back into
                // hundredths (10.0 becomes 1000) and returned with result code 1 to the calling
                // screen.
                if(code == 204){
                    Intent intent = new Intent();
                    intent.putExtra("payMoney", (int)DecimalMath.multiply2(payMoney,100));
                    intent.putExtra("type", "OFFLINEBOOST");
                    setResult(1,intent);
                    DialogUtils.showDialog(PFamousActivity.this, "支付成功", null);
                    receiveButton2.setEnabled(false);
                    receiveButton2.setText(getResources().getString(R.string.pay));
                }else {
                    receiveButton2.setEnabled(true);
                    receiveButton2.setClickable(true);
                    receiveButton2.setText("马上支付");
                }

            }
        });
    }

    /**
     * Fills every view from task, then decides the visibility and text of the select-users entry
     * and the action button. Later steps override earlier ones.
     */
    private void bindTaskDetails() {
        // A progress step is added only for timestamps greater than zero; the publish step is
        // always added.
        setProgressStep(longToDate(task.addTime), "publisher");
        if (task.payTime > 0) {
            setProgressStep(longToDate(task.payTime), "pay");
        }
        if (task.checkTime > 0) {
            setProgressStep(longToDate(task.checkTime), "audit");
        }
        if (task.finishTime > 0) {
            setProgressStep(longToDate(task.finishTime), "finished");
        }
        questionTitleView.setText(task.title);
        if (task.city != null) {
            cityView.setText("任务地点：" + task.city);
        } else {
            cityView.setText("任务地点：全国");
        }
        try {
            // The map link is hidden when there are no coordinates or location, when a coordinate
            // is exactly zero, or when a coordinate cannot be parsed, as handled by the catch
            // below.
            if (task.latitude == null || task.longitude == null || task.location == null || Double.parseDouble(task.latitude) == 0 || Double.parseDouble(task.longitude) == 0) {
                mapLayout.setVisibility(View.GONE);
            }
        }catch (NumberFormatException e){
            mapLayout.setVisibility(View.GONE);
        }
        // award is stored in hundredths, so 250 is shown as "2.50".
        rewardView.setText("报酬：" + DecimalMath.divideToString(task.award, 100, 2));

        String startDate = longToDate(task.startTime);
        String stopDate = longToDate(task.stopTime);
        String startText = DateUtils.formatDate(startDate, true);
        String stopText = DateUtils.formatDate(stopDate, true);
        timeView.setText("任务时间：" + startText + " 至 " + stopText);
        descView.setText(task.discription);
        if (task.content != null) {
            contentLayout.setVisibility(View.VISIBLE);
            // Overwrites task.content with the wrapped HTML so that images fit the width. The
            // WebView client below reloads this wrapped version.
            task.content = "<style>img{max-width:100%;height:auto}</style><div style=\"color:#5d5d5d\">" + task.content + "</div>";
            webView.loadDataWithBaseURL(null, task.content, "text/html", "UTF-8", null);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Valid URLs open in an outside viewer with "%20" removed. For anything else
                    // the task HTML is loaded again, and returning true keeps the WebView from
                    // ever navigating itself.
                    if (RegexUtils.isValidUrl(url)) {
                        Uri uri = Uri.parse(url.replaceAll("%20", ""));
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        view.loadDataWithBaseURL(null, task.content, "text/html", "UTF-8", null);
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });
        } else {
            contentLayout.setVisibility(View.GONE);
        }
        codeView.setText("任务码接收方式：" + task.receiveMethod);
        sampleNumView.setText(String.valueOf("已确认：" + task.confirmNum+"    已报名：" + task.enrollNum+"    总人数：" + task.sampleNum));
        // A missing or ABNORMAL task status hides user selection. This is undone by the next block
        // for any status other than NOTPAID.
        if(task.status != null){
            if(task.status.equals("ABNORMAL")){
                selectUsersView.setVisibility(View.GONE);
            }
        }else {
            selectUsersView.setVisibility(View.GONE);
        }

        // Once paid, the button only displays the countdown and user selection becomes available.
        if (!status.equals("NOTPAID")) {
            updateReceiveCountdown(task.stopTime, "publisher");
            receiveButton2.setEnabled(false);
            selectUsersView.setEnabled(true);
            selectUsersView.setVisibility(View.VISIBLE);
        }
        // A finished task hides selection and shows the finished label. This runs after the paid
        // branch so that it wins.
        if (status.equals("FINISHED")) {
            selectUsersView.setVisibility(View.GONE);
            receiveButton2.setText(getResources().getString(R.string.finishedtask));
            receiveButton2.setEnabled(false);
        }
        DateUtils.formatDate(longToDate(task.addTime), true);

        // Runs last, so a refundable task always ends with an enabled refund button, even when
        // finished.
        if (task.canRefund) {
            receiveButton2.setText("退 款");
            receiveButton2.setEnabled(true);
        }
    }
}
