/*
 * Lets a publisher add to or reopen the quantity of an existing boost task, paying from the cached
 * account balance. The launching intent supplies the task, the action type and an optional module
 * type. initData fills the views and wires the end-time picker and a text watcher that recomputes
 * the fee. onClick either validates the input and calls submitIncrement, or opens the top-up
 * screen, depending on the pay button's current label. The watcher and onActivityResult both set
 * that label; on success the cached balance is reduced and result 1 carries payMoney back.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APOnLineBoost;
import cn.tm.taskmall.view.TimePickerView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublisherOnLineBoostEditActivity extends BaseActivity implements OnClickListener {
    private TextView titleView;
    private RelativeLayout menuButton;
    private TextView questionTitleView;
    private TextView tipView;
    private TextView numTipView;
    private EditText numEdit;
    private TextView finishTimeView;
    private TextView awardView;
    private Button payButton;
    private TimePickerView timePicker;

    /**
     * Expected to be "ADD" or "NEW"; it picks the quantity label and the success toast.
     */
    private String type;
    private String boostId;
    private APOnLineBoost boost;

    /**
     * Fee in cents (award times quantity), fixed at submit time so the success callback can both
     * return it and deduct it from the cached balance.
     */
    private int payMoney;
    /**
     * When present, this switches both the screen title and the request path from online boosts to
     * e-commerce tasks.
     */
    private String moduleType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        setContentView(R.layout.activity_onlineboostedit);

        titleView = (TextView) findViewById(R.id.tv_title);
        menuButton = (RelativeLayout) findViewById(R.id.btn_menu);
        questionTitleView = (TextView) findViewById(R.id.tv_questiontitle);
        numTipView = (TextView) findViewById(R.id.tv_num_tip);
        numEdit = (EditText) findViewById(R.id.et_num);
        finishTimeView = (TextView) findViewById(R.id.tv_finishtime);
        awardView = (TextView) findViewById(R.id.tv_award);
        tipView = (TextView) findViewById(R.id.tv_tip);
        payButton = (Button) findViewById(R.id.btn_pay);
    }

    private void initData() {
        titleView.setText(getResources().getString(R.string.onreviews));
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        boostId = intent.getStringExtra("boostId");
        moduleType=intent.getStringExtra("moduleType");
        boost = (APOnLineBoost) intent.getSerializableExtra("mAPOnLineBoost");
        if (moduleType!=null){
            titleView.setText(getResources().getString(R.string.electricity));
        }else{
            titleView.setText(getResources().getString(R.string.onreviews));
        }


        if (boost != null) {
            // Award is held in cents, so an award of 250 is shown as 2.50元.
            awardView.setText(DecimalMath.divideToString(boost.award, 100d, 2) + "元");
            questionTitleView.setText(boost.title);
        }
        // Balance is also in cents and scaled by 0.01 for display, so 12345 shows as 123.45; the
        // fee starts at zero until a quantity is typed.
        tipView.setText("需支付费用0元，您的余额"
                + DecimalMath.format2(DecimalMath.multiply2(getUsers(this).remainingMoney, 0.01)) + "元");
        payButton.setText("马上支付");


        // Any other type leaves the label as laid out.
        if (type.equals("ADD")) {
            numTipView.setText("增加数量：");
        } else if (type.equals("NEW")) {
            numTipView.setText("重开数量：");
        }

        // With no input type the field never brings up the soft keyboard, so an end time can only
        // come from the picker.
        finishTimeView.setInputType(InputType.TYPE_NULL);
        timePicker = new TimePickerView(this, TimePickerView.Type.ALL);
        timePicker.setCyclic(true);
        timePicker.setCancelable(true);
        // 时间选择后回调
        timePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date) {
                String time = getTime(date);
                // An accepted date must lie between 24 hours and 30 days from now, each side with
                // its own message; only an accepted date is stored in stopDate and shown, e.g. now
                // plus two days.
                if (date.getTime() < TimeUtils.currentMillis()) {
                    ToastUtils.showMessage(PublisherOnLineBoostEditActivity.this, "任务结束时间不能早于当前时间");
                } else if (date.getTime() < TimeUtils.currentMillis() + 3600L * 24 * 1000) {
                    ToastUtils.showMessage(PublisherOnLineBoostEditActivity.this, "任务时间最短需要24小时");
                } else if (date.getTime() > TimeUtils.currentMillis() + 3600l * 24 * 30 * 1000) {
                    ToastUtils.showMessage(PublisherOnLineBoostEditActivity.this, "任务时间最长只能30天");
                } else {
                    stopDate = date;
                    finishTimeView.setText(time);
                }
            }
        });

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(PublisherOnLineBoostEditActivity.this);
            }
        });

        numEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit: fee is award times quantity in cents, compared with the
                // balance in cents. For example award 200 and quantity 5 give 1000, shown as
                // 10.00; with a balance of 800 the button switches to the top-up label.
                String str = "元，您的余额" + DecimalMath.format2(DecimalMath.multiply2(getUsers(PublisherOnLineBoostEditActivity.this).remainingMoney, 0.01)) + "元";
                if (!TextUtils.isEmpty(s.toString())) {
                    double money = boost.award * Double.parseDouble(s.toString());
                    // -- 判断是否需要充值
                    if (money > getUsers(PublisherOnLineBoostEditActivity.this).remainingMoney) {
                        payButton.setText("马上充值");
                    } else {
                        payButton.setText("马上支付");
                    }
                    tipView.setText("需支付费用" + DecimalMath.divideToString(money, 100d, 2) + str);
                } else {
                    // Clearing the field resets the fee to zero and restores the pay label.
                    tipView.setText("需支付费用0" + str);
                    payButton.setText("马上支付");
                }
            }
        });
    }

    private void initListeners() {
        finishTimeView.setOnClickListener(this);
        payButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_finishtime:
                KeyboardUtils.hideKeyboard(this);
                if (stopDate == null) {
                    // With no end time chosen yet, the picker opens three days ahead, inside the
                    // allowed window.
                    timePicker.setTime(new Date(System.currentTimeMillis() + (3l * 3600 * 24 * 1000)));
                } else {
                    timePicker.setTime(stopDate);
                }
                timePicker.show();
                break;
            case R.id.btn_pay:
                // The branch is chosen by the button's label text, so the exact strings set by the
                // watcher and onActivityResult must match these literals.
                if(payButton.getText().equals("马上支付")){
                    String countStr = numEdit.getText().toString();
                    if (TextUtils.isEmpty(countStr)) {
                        ToastUtils.showMessage(this, "请填写数量");
                        return;
                    } else {
                        try {
                            // parseInt rejects decimals, non-digits and values beyond int range,
                            // and zero is refused separately.
                            int count = Integer.parseInt(countStr);
                            if (count == 0) {
                                ToastUtils.showMessage(this, "请填写正确的数量");
                                return;
                            }
                        } catch (NumberFormatException e) {
                            ToastUtils.showMessage(this, "请填写正确的数量");
                            return;
                        }
                    }

                    // An end time is required because submitIncrement reads stopDate directly.
                    if (stopDate == null) {
                        ToastUtils.showMessage(this, "请选择结束时间");
                        return;
                    }
                    // Computed only after validation, so the parse here has already succeeded once
                    // above.
                    payMoney = boost.award * Integer.parseInt(numEdit.getText().toString());
                    submitIncrement();
                }
                else if (payButton.getText().equals("马上充值")){
                    Intent intent = new Intent();
                    intent.setClass(this, TopUpGuideActivity.class);
                    // Request code 4 is the one onActivityResult checks before crediting the
                    // balance.
                    startActivityForResult(intent, 4);
                }
                break;
            default:
                break;
        }
    }

    private void submitIncrement() {
        // Disabled while the request is in flight so a second tap cannot post the increment twice;
        // only the failure path re-enables it.
        payButton.setEnabled(false);
        String url ;
        if (moduleType!=null) {
             url= "/publishers/ecommerces/" + boostId + "/increments";
        }else {
             url= "/publishers/onlineboosts/" + boostId + "/increments";
        }
        String accessToken = getToken();
        HttpRequester requester = new HttpRequester();
        Map<String, String> params = new HashMap<String, String>();
        params.put("incrNum", numEdit.getText().toString());
        // Quantity goes as the raw text and the end time as epoch milliseconds.
        params.put("stopTime", String.valueOf(stopDate.getTime()));
        LogUtils.logInfo("incrNum--> "+params.get("incrNum")+"   ----   stopTime ---->"+params.get("stopTime"));

        requester.postRequest(this, url, params, accessToken, new HttpRequester.ResultCallback() {
            @Override
            public void onBackListener(String result, int statusCode) {
                // 204 means success: the fee is subtracted from the cached balance, result 1 with
                // payMoney is set before finishing, and the toast depends on type.
                if (statusCode == 204) {
                    Intent intent = new Intent();
                    intent.putExtra("payMoney", payMoney);
                    users = getUsers(PublisherOnLineBoostEditActivity.this);
                    users.remainingMoney = DecimalMath.subtract2(users.remainingMoney, payMoney);
                    setUsers(users);
                    setResult(1, intent);
                    String str = "元，您的余额" + DecimalMath.format2(DecimalMath.multiply2(users.remainingMoney, 0.01)) + "元";
                    tipView.setText("需支付费用" + DecimalMath.divideToString(payMoney, 100.0, 2) + str);

                    if (type.equals("ADD")) {
                        ToastUtils.showMessage(PublisherOnLineBoostEditActivity.this, "增加数量成功");
                    } else {
                        ToastUtils.showMessage(PublisherOnLineBoostEditActivity.this, "重开数量成功");
                    }
                    finish(PublisherOnLineBoostEditActivity.this);
                } else {
                    if (statusCode == 403) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.getInt("code");
                            // Code 2 triggers a silent re-login; on 200 the new token is stored
                            // and the same request is retried, and the return keeps the button
                            // disabled meanwhile.
                            if (code == 2) {
                                LoginHelper.login(PublisherOnLineBoostEditActivity.this, false,
                                        null, null, new LoginHelper.LoginListener() {
                                            @Override
                                            public void onLoginListener(String state, int statusCode) {
                                                if (statusCode == 200) {
                                                    setToken(state);
                                                    submitIncrement();
                                                }
                                            }
                                        });
                                return;
                            } else if (code == 3) {
                                String msg = jsonObject.getString("msg");
                                ToastUtils.showMessage(PublisherOnLineBoostEditActivity.this, msg);
                            }
                        } catch (JSONException e) {
                            // A 403 body that is not the expected JSON falls back to the generic
                            // error text.
                            ToastUtils.showMessage(PublisherOnLineBoostEditActivity.this, getResources().getString(R.string.dialog_error));
                        }
                    } else if (statusCode == 500) {
                        ToastUtils.showMessage(PublisherOnLineBoostEditActivity.this, getResources().getString(R.string.dialog_error));
                    } else if (statusCode == 0) {
                        ToastUtils.showMessage(PublisherOnLineBoostEditActivity.this, getResources().getString(R.string.dialog_net_tip));
                    }
                    // Any non-204 result that reaches here, including codes with no toast,
                    // re-enables the button for another try.
                    payButton.setEnabled(true);
                    payButton.setClickable(true);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a top-up that returns result code 4 adds its amount (in cents) to the cached
        // balance, and the button is then switched back if the balance now covers the fee for the
        // entered quantity.
        if (resultCode == 4 && requestCode == 4) {
            int money = data.getIntExtra("money", 0);
            users = getUsers(PublisherOnLineBoostEditActivity.this);
            users.remainingMoney = DecimalMath.add2(users.remainingMoney, money);
            // Balance in yuan to two decimals for the tip text.
            double du = DecimalMath.divide2(users.remainingMoney, 100.0, 2);
            String str = "元，您的余额" + du + "元";
            String countStr = numEdit.getText().toString();
            // Fee is recomputed as in the text watcher, and an empty field counts as zero.
            double fee = TextUtils.isEmpty(countStr) ? 0 : boost.award * Double.parseDouble(countStr);
            if (fee > users.remainingMoney) {
                tipView.setText("需支付费用" + DecimalMath.divideToString(fee, 100.0, 2) + str);
                payButton.setText("马上充值");
            } else {
                tipView.setText("需支付费用" + DecimalMath.divideToString(fee, 100.0, 2) + str);
                payButton.setText("马上支付");
            }
            // The credited balance is saved only after the tip and button have been updated from
            // it.
            setUsers(users);
        }
    }
}
