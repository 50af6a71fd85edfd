/*
 * Lets the user withdraw part of their account balance to a bound Alipay or WeChat account.
 * Startup fills the balance and pending-withdrawal labels, which are kept in cents and shown in
 * yuan, plus the two account rows from the launching intent. It also tells the server the user has
 * opened this screen. Tapping a bound row selects it, and tapping an unbound row opens its setup
 * screen for a result. The request button is enabled only while an amount is typed and a row is
 * selected; it checks limits, real names and binding, then posts the withdrawal and updates the
 * cached user.
 */
package cn.tm.taskmall.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.Histories;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import static cn.tm.taskmall.util.DecimalMath.add2;
import static cn.tm.taskmall.util.DecimalMath.divide2;
import static cn.tm.taskmall.util.DecimalMath.divideToString;
import static cn.tm.taskmall.util.DecimalMath.format2;
import static cn.tm.taskmall.util.DecimalMath.multiply2;
import static cn.tm.taskmall.util.DecimalMath.subtract2;
import static cn.tm.taskmall.util.RegexUtils.isValidDecimal;

/**
 * Screen state lives in the views: which checked icon is visible is the selected channel, and the
 * account rows' text equal to the placeholder string means no account is bound.
 */
public class CashActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 余额
     */
    private TextView tvMoney;
    /**
     * 输入钱
     */
    private EditText etMoney;
    /**
     * 请求
     */
    private Button btnRequest;
    /**
     * 菜单
     */
    private RelativeLayout btnMenu;
    private TextView tvTitle;
    /**
     * Requested amount in cents, set in withdraw and read again by its asynchronous callback to
     * adjust the cached balances.
     */
    private int withdrawAmount;
    private LinearLayout llAlipay;
    private LinearLayout llWx;
    private TextView alipayCount;
    private TextView wxCount;
    /**
     * The row click handlers show one checked icon and hide the other, so after a row tap at most
     * one is visible; both hidden means no channel is chosen yet.
     */
    private ImageView alipayChecked;
    private ImageView wxChecked;
    private String realname;
    private TextView tvNotAccount;
    private TextView tvSelInprogress;
    /**
     * Created at most once, for the first-visit prompt; tv_enter and ll_close both dismiss it
     * through onClick.
     */
    private SuspensionView suspensionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be loaded before initViews, which reads users.isIntoDraw to decide whether to show
        // the first-visit prompt.
        users = getUsers(this);

        initViews();
        initListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode 1 comes back from the account setup screens started with request code 1. The
        // Alipay screen answers alipayAccount/alipayName and the WeChat screen wechatAccount/wxName;
        // only the row and real name of the screen that answered change, and its returned real
        // name replaces the cached one even when it is null.
        if (resultCode == 1) {
            String wechatAccount = data.getStringExtra("wechatAccount");
            String alipayAccount = data.getStringExtra("alipayAccount");
            String alipayName = data.getStringExtra("alipayName");
            String wxName = data.getStringExtra("wxName");
            // Any non-null Alipay extra marks the Alipay screen as the one that answered;
            // otherwise the WeChat screen is assumed. For example, an Alipay answer with a name
            // and a null account sets alipayRealname and resets only the Alipay row to its
            // placeholder.
            boolean alipayAnswered = alipayAccount != null || alipayName != null;
            if (alipayAnswered) {
                users.alipayRealname = alipayName;
            } else {
                users.wxpayRealname = wxName;
            }

            // A null account from the screen that answered restores the placeholder text, which the
            // row click handlers treat as no account bound.
            if (wechatAccount != null) {
                wxCount.setText(wechatAccount);
                wxCount.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else if (!alipayAnswered) {
                wxCount.setText(getResources().getString(R.string.wxpaycount));
            }

            if (alipayAccount != null) {
                alipayCount.setText(alipayAccount);
                alipayCount.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else if (alipayAnswered) {
                alipayCount.setText(getResources().getString(R.string.alipaycount));
            }
        } else if (requestCode == 2 && resultCode == 3) {
            finish(CashActivity.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Same rule as the amount watcher, so the button is right after returning from another
        // screen. Non-empty text with no row selected leaves the button's current state as it is.
        if (!etMoney.getText().toString().equals("")) {
            if (alipayChecked.getVisibility() == View.VISIBLE ||
                    wxChecked.getVisibility() == View.VISIBLE) {
                btnRequest.setEnabled(true);
            }
        } else {
            btnRequest.setEnabled(false);
        }
        // Reloaded so the real-name and openid checks in the request handler see changes made on
        // other screens.
        users = getUsers(this);
    }

    private void initViews() {
        setContentView(R.layout.activity_cash);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btnMenu = (RelativeLayout) findViewById(R.id.btn_menu);
        tvMoney = (TextView) findViewById(R.id.tv_money);
        etMoney = (EditText) findViewById(R.id.et_money);
        btnRequest = (Button) findViewById(R.id.btn_request);
        llAlipay = (LinearLayout) findViewById(R.id.ll_alipay);
        llWx = (LinearLayout) findViewById(R.id.ll_wx);
        alipayCount = (TextView) findViewById(R.id.alipaycount);
        wxCount = (TextView) findViewById(R.id.wxcount);
        alipayChecked = (ImageView) findViewById(R.id.alipay_checked);
        wxChecked = (ImageView) findViewById(R.id.wx_checked);
        tvNotAccount = (TextView) findViewById(R.id.tv_not_account);
        tvSelInprogress = (TextView) findViewById(R.id.tv_sel_inprogress);


        // The resource string holds HTML markup, so it is rendered rather than shown as raw tags.
        tvSelInprogress.setText(Html.fromHtml(getResources().getString(R.string.cash_inprogress)));

        //首次进入提现页时弹出实名奖励提示
        if (users != null && "NO".equals(users.isIntoDraw)) {
            View view = View.inflate(this, R.layout.standupanddown_dialog, null);
            TextView title = (TextView) view.findViewById(R.id.tv_title);
            title.setText("提示");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            view.findViewById(R.id.ll_close).setOnClickListener(this);
            view.findViewById(R.id.viewline).setVisibility(View.GONE);
            TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
            tvContent.setText("前往完成微信/支付宝实名，还可奖励1.00元");
            view.findViewById(R.id.tv_cancel).setVisibility(View.GONE);
            TextView tvEnter = (TextView) view.findViewById(R.id.tv_enter);
            tvEnter.setText("朕知道了");
            tvEnter.setOnClickListener(this);
            // Guards against building and showing a second prompt panel over the first.
            if (suspensionView == null) {
                suspensionView = new SuspensionView(this,
                        view,
                        SuspensionView.AnimDirectionType.DOWN2TOP,
                        SVProgressHUD.SVProgressHUDMaskType.Black);
                suspensionView.show();
            }

        }


        if (mSVProgressHUD == null) {
            mSVProgressHUD = new SVProgressHUD(this);
        }
    }

    /**
     * Also replaces users with the application's current user, which the row and request handlers
     * then read.
     */
    private void initListeners() {
        DataApplication application = (DataApplication) getApplication();
        application.setSdkLoaded(true);
        users = application.getCurrentUser();

        tvTitle.setText("提现");

        Intent intent = getIntent();
        final String wechatAccount = intent.getStringExtra("wechatAccount");
        final String alipayAccount = intent.getStringExtra("alipayAccount");

        // Balance is stored in cents; for example 1230 becomes 12.30 after divide2 and is shown as
        // ￥12.30.
        double remainingMoney = getUsers(this).remainingMoney;

        realname = intent.getStringExtra("realname");

        tvMoney.setText("￥" + format2(divide2(remainingMoney, 100.0, 2)));
        if (users != null) {
            tvNotAccount.setText("￥" + format2(divide2(users.withdrawing, 100.0, 2)));
        }

        // An empty Alipay extra is still shown as an account. An empty WeChat extra gets the
        // placeholder, as for null.
        if (alipayAccount == null) {
            alipayCount.setText(getResources().getString(R.string.alipaycount));
        } else {
            alipayCount.setText(alipayAccount);
            alipayCount.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        if (wechatAccount == null || wechatAccount.equals("")) {
            wxCount.setText(getResources().getString(R.string.wxpaycount));
        } else {
            wxCount.setText(wechatAccount);
            wxCount.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        // Starts disabled; only the watcher, onResume or a row tap with an amount typed can enable
        // it.
        btnRequest.setEnabled(false);
        tvSelInprogress.setOnClickListener(this);
        // Runs on every visit, not only the first, and its result only updates the cached flag.
        markIntoDraw();
        llAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(CashActivity.this);
                // A row whose text differs from the placeholder counts as bound and becomes the
                // selection. Otherwise the setup screen opens with request code 1, and
                // onActivityResult applies its answer.
                if (!alipayCount.getText().toString().trim().equals(getResources().getString(R.string.alipaycount))) {
                    alipayChecked.setVisibility(View.VISIBLE);
                    wxChecked.setVisibility(View.GONE);
                    if (!etMoney.getText().toString().trim().equals("")) {
                        btnRequest.setEnabled(true);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(CashActivity.this, SettingAlipayActivity.class);
                    // alipayAccount is the value captured from the launching intent; accounts
                    // returned later through onActivityResult do not change it.
                    if (alipayAccount != null) {
                        intent.putExtra("alipayAccount", alipayAccount);
                    }
                    intent.putExtra("alipayRealname", users.alipayRealname);
                    intent.putExtra("wxpayRealname", users.wxpayRealname);
                    startActivityForResult(intent, 1);
                }

            }
        });

        llWx.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(CashActivity.this);
                if (!wxCount.getText().toString().trim().equals(getResources().getString(R.string.wxpaycount))) {
                    alipayChecked.setVisibility(View.GONE);
                    wxChecked.setVisibility(View.VISIBLE);
                    if (!etMoney.getText().toString().trim().equals("")) {
                        btnRequest.setEnabled(true);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(CashActivity.this, SettingWxActivity.class);
                    if (wechatAccount != null) {
                        intent.putExtra("wechatAccount", wechatAccount);
                    }
                    intent.putExtra("alipayRealname", users.alipayRealname);
                    intent.putExtra("wxpayRealname", users.wxpayRealname);
                    startActivityForResult(intent, 1);
                }

            }
        });

        btnRequest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ("".equals(etMoney.getText().toString().trim())) {
                    ToastUtils.showMessage(CashActivity.this, "请输入提现金额");
                } else {
                    // Disabled first so repeated taps cannot start a second request while the
                    // checks and the network call are running.
                    btnRequest.setEnabled(false);

                    int money;

                    try {
                        // Only a whole number of yuan parses here. For example "2.5" throws, and
                        // the error toast is shown before any channel check.
                        money = Integer.parseInt(etMoney.getText().toString().trim());
                    } catch (NumberFormatException exception) {
                        ToastUtils.showMessage(CashActivity.this, "请输入正确的金额");
                        return;
                    }

                    // The channel is read from the checked icons. If neither is visible, neither
                    // branch runs and no request is sent.
                    if (alipayChecked.getVisibility() == View.VISIBLE) {
                        if (users.alipayRealname == null) {
                            ToastUtils.showMessage(CashActivity.this, "支付宝提现需实名认证, 请至‘个人设置’设置真实姓名");
                            btnRequest.setEnabled(true);
                        } else if (money < 2) {
                            ToastUtils.showMessage(CashActivity.this, "支付宝最小提现额是2元");
                            btnRequest.setEnabled(true);
                        } else {
                            // Alipay withdrawals go through a fee confirmation. Only the positive
                            // button calls withdraw; the negative button and back-cancel re-enable
                            // the request button.
                            AlertDialog.Builder builder = new AlertDialog.Builder(CashActivity.this);
                            builder.setTitle(getResources().getString(R.string.dialog_title));
                            builder.setMessage("支付宝提现需要支付1元手续费");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    withdraw("ALIPAY");
                                }
                            });

                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    btnRequest.setEnabled(true);
                                    dialog.dismiss();
                                }
                            });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    btnRequest.setEnabled(true);
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.setCancelable(true);
                            // Back still cancels through the cancel listener, but a touch outside
                            // the dialog does not dismiss it.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    } else if (wxChecked.getVisibility() == View.VISIBLE) {
                        // WeChat needs either openid to be present. Without one, a DialogActivity
                        // prompt asks the user to bind WeChat and no request is made.
                        if (users.openid == null && users.appOpenid == null) {
                            Intent intent = new Intent(CashActivity.this, DialogActivity.class);
                            intent.putExtra("type", "talent");
                            intent.putExtra("desc", "提现采用微信支付，请先绑定微信");
                            startActivity(intent);
                            btnRequest.setEnabled(true);
                        } else if (users.wxpayRealname == null) {
                            ToastUtils.showMessage(CashActivity.this, "微信提现需实名认证, 请至‘个人设置’设置真实姓名");
                            btnRequest.setEnabled(true);
                        } else {
                            withdrawWechat();
                        }
                    }
                }
            }
        });

        btnMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish(CashActivity.this);
            }
        });

        // Empty text always disables the button; non-empty text enables it only while a channel
        // icon is visible.
        etMoney.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String money = s.toString().trim();
                if (!money.equals("")) {
                    if (alipayChecked.getVisibility() == View.VISIBLE
                            || wxChecked.getVisibility() == View.VISIBLE) {
                        btnRequest.setEnabled(true);
                    }
                } else {
                    btnRequest.setEnabled(false);
                }
            }
        });
    }


    /**
     * 标识该用户进入过提现页面
     */
    private void markIntoDraw() {
        // On a 204 reply the cached user's isIntoDraw becomes YES, so later visits that read the
        // cached user skip the first-visit prompt.
        Map<String, String> params = new HashMap<>();
        params.put("isIntoDraw", "YES");
        putResultData("/users/updates", params, new DataBackCallback() {
            @Override
            public void onDataBackListener(String result, int statusCode) {
                if (statusCode == 204) {
                    users = getUsers(CashActivity.this);
                    if (users != null) {
                        users.isIntoDraw = "YES";
                        setUsers(users);
                    }
                }
            }
        });
    }

    private void withdrawWechat() {

        // Checks the WeChat real name again at the point of sending, independent of the check in
        // the button handler.
        if (users.wxpayRealname == null) {
            ToastUtils.showMessage(CashActivity.this, "微信提现需实名认证, 请至‘个人设置’设置真实姓名");
        } else {
            withdraw("WXPAY");
        }
    }

    /**
     * Converts the typed yuan amount to cents and compares it with the balance read back from the
     * displayed label. It posts the withdrawal and, on success, moves the amount from
     * remainingMoney to withdrawing in the cached user.
     */
    private void withdraw(String type) {
        if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
            mSVProgressHUD.showWithStatus("请稍候...");
        }

        String money = etMoney.getText().toString().trim();
        if (!TextUtils.isEmpty(money)) {
            Map<String, String> params = new HashMap<String, String>();
            // 余额文本首字符为货币符号
            final int balance = (int) multiply2(Double.parseDouble(tvMoney.getText().toString().trim().substring(1)), 100.0);
            if (isValidDecimal(money)) {
                // For example "5" becomes 500 cents; against a balance of 1230 that passes, while
                // "15" gives 1500 and stops with the insufficient-balance toast.
                withdrawAmount = (int) multiply2(Double.parseDouble(money), 100.0);
                if (withdrawAmount > balance) {
                    if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                        mSVProgressHUD.dismiss();
                    }
                    ToastUtils.showMessage(CashActivity.this, "余额不足");
                    btnRequest.setEnabled(true);
                    return;
                }
                params.put("money", String.valueOf(withdrawAmount));
            }
            params.put("type", type);
            // The request is sent with type ALIPAY or WXPAY and money in cents; the progress HUD
            // shown above is dismissed first thing in the callback.
            postResultData("/accounts/withdrawals", params, new DataBackCallback() {

                @Override
                public void onDataBackListener(String result, int statusCode) {
                    if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                        mSVProgressHUD.dismiss();
                    }

                    // Status 204 means success. With 1230 and 500, remainingMoney becomes 730 and
                    // withdrawing grows by 500, giving the labels ￥7.30 and the new pending total.
                    // The label text set first is replaced a few lines later by the ￥-prefixed
                    // value from the cached user.
                    if (statusCode == 204) {
                        tvMoney.setText(divideToString(balance - withdrawAmount, 100.0, 2));
                        DialogUtils.showDialog(CashActivity.this, "提现成功,三个工作日内到账", null);
                        users = getUsers(CashActivity.this);
                        users.remainingMoney -= withdrawAmount;
                        users.withdrawing += withdrawAmount;
                        setUsers(users);
                        tvMoney.setText("￥" + format2(divide2(users.remainingMoney, 100.0, 2)));
                        tvNotAccount.setText("￥" + format2(divide2(users.withdrawing, 100.0, 2)));
                    }
                    // Re-enabled for every status, so a failed request can be retried.
                    btnRequest.setEnabled(true);
                }
            });
        }
    }

    /**
     * 查看提现进度
     */
    private void openWithdrawProgress() {
        if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
            mSVProgressHUD.showWithStatus("请稍候...");
        }
        // The progress screen opens for any reply. On a non-200 status or JSON that Gson cannot
        // parse, it receives a null Histories. Request code 2 lets its result code 3 close this
        // screen in onActivityResult.
        getResultData("/accounts/withdraws/progress", null, new DataBackCallback() {
            @Override
            public void onDataBackListener(String result, int statusCode) {
                Histories histories = null;
                if (statusCode == 200) {
                    Gson gson = new Gson();
                    try {
                        histories = gson.fromJson(result, Histories.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(CashActivity.this, CashProgressActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("Histories", histories);
                intent.putExtras(mBundle);
                startActivityForResult(intent, 2);
                if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                    mSVProgressHUD.dismiss();
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Shared handler for the progress link and the prompt's two buttons; both prompt buttons
        // only dismiss the panel if it is showing.
        switch (v.getId()) {
            case R.id.tv_sel_inprogress:
                openWithdrawProgress();
                break;
            case R.id.tv_enter:
            case R.id.ll_close:
                if (suspensionView != null && suspensionView.isShowing()) {
                    suspensionView.dismiss();
                }
                break;
        }
    }
}
