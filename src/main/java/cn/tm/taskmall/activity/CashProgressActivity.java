/*
 * Shows the progress of one cash withdrawal as three stages, along with the user's remaining
 * balance. createContentView binds every view first. onViewsReady then reads the cached user, plus
 * the Histories record and the "isHistoriesList" flag from the launching Intent. It either shows
 * an empty "no withdrawal" state or lights the stages from the record's three timestamps. onClick
 * handles the three buttons, and the back-money button reads the same histories field, so it
 * depends on onViewsReady having run.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.Histories;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.PreferencesUtils;

/** 提现进度
 */
public class CashProgressActivity extends BaseMenuDetailActivity implements View.OnClickListener {

    private TextView remainMoneyText;
    private TextView stateText;
    private Button fundButton;
    private TextView cashMoneyText;
    private TextView step1StateText;
    private TextView step2StateText;
    private TextView step3StateText;
    private ImageView step1Icon;
    private ImageView step2Icon;
    private ImageView step3Icon;
    private TextView step1Time;
    private TextView step2Time;
    private TextView step3Time;
    private TextView step1Date;
    private TextView step2Date;
    private TextView step3Date;
    private Button backMoneyButton;
    private Button canBackButton;
    private LinearLayout cashLayout;
    private LinearLayout backMoneyLayout;
    /**
     * Withdrawal record passed in under the "Histories" extra; null when the caller sent none.
     */
    private Histories histories;
    /**
     * True when launched from the history list; in onClick it decides whether the fund button
     * opens the fund record screen or only closes this one.
     */
    private boolean fromHistoriesList;


    /**
     * Inflates the layout and caches each view it needs; this must run before onViewsReady, which
     * writes to these fields without null checks.
     */
    @Override
    public View createContentView() {
        View contentView = View.inflate(this, R.layout.activity_cash_progress, null);
        remainMoneyText = (TextView) contentView.findViewById(R.id.tv_remain_money);
        stateText = (TextView) contentView.findViewById(R.id.tv_state);
        fundButton = (Button) contentView.findViewById(R.id.btn_fund);
        cashMoneyText = (TextView) contentView.findViewById(R.id.tv_cash_money);
        step1StateText = (TextView) contentView.findViewById(R.id.tv_state1);
        step2StateText = (TextView) contentView.findViewById(R.id.tv_state2);
        step3StateText = (TextView) contentView.findViewById(R.id.tv_state3);
        step1Icon = (ImageView) contentView.findViewById(R.id.iv_state1);
        step2Icon = (ImageView) contentView.findViewById(R.id.iv_state2);
        step3Icon = (ImageView) contentView.findViewById(R.id.iv_state3);
        step1Time = (TextView) contentView.findViewById(R.id.tv_time1);
        step2Time = (TextView) contentView.findViewById(R.id.tv_time2);
        step3Time = (TextView) contentView.findViewById(R.id.tv_time3);
        step1Date = (TextView) contentView.findViewById(R.id.tv_date1);
        step2Date = (TextView) contentView.findViewById(R.id.tv_date2);
        step3Date = (TextView) contentView.findViewById(R.id.tv_date3);
        backMoneyButton = (Button) contentView.findViewById(R.id.btn_backmoney);
        canBackButton = (Button) contentView.findViewById(R.id.btn_canback);
        cashLayout = (LinearLayout) contentView.findViewById(R.id.ll_cash);
        backMoneyLayout = (LinearLayout) contentView.findViewById(R.id.ll_backmoney);
        return contentView;
    }

    @Override
    public void onViewsReady() {
        super.onViewsReady();
        titleView.setText("提现进度");
        users = getUsers(this);
        Intent intent = getIntent();
        histories = (Histories) intent.getSerializableExtra("Histories");
        fromHistoriesList = intent.getBooleanExtra("isHistoriesList", false);
        if(null != users) {
            // The balance is stored as an integer and divided by 100 to two places before
            // formatting, so a remainingMoney of 12345 shows as the full-width currency sign
            // followed by 123.45; this is skipped when no user is cached.
            remainMoneyText.setText("\uffe5" + DecimalMath.format2(DecimalMath.divide2(users.remainingMoney, 100.0, 2)));
        }
        // A missing record and a record with an empty account both count as no withdrawal: the
        // amount row is hidden (INVISIBLE keeps its space) and all three stages are drawn in the
        // not-reached style.
        if((histories != null && TextUtils.isEmpty(histories.account)) || histories == null) {
            stateText.setText("当前无提现");
            cashLayout.setVisibility(View.INVISIBLE);
            step1Icon.setImageDrawable(getResources().getDrawable(R.drawable.steps_not));
            step2Icon.setImageDrawable(getResources().getDrawable(R.drawable.steps_not));
            step3Icon.setImageDrawable(getResources().getDrawable(R.drawable.steps_not));
            // setBackground exists only from API 16, and older devices need the deprecated
            // setBackgroundDrawable, so every background change in this method is written both
            // ways.
            if(Build.VERSION.SDK_INT >= 16) {
                step1StateText.setBackground(null);
                step2StateText.setBackground(null);
                step3StateText.setBackground(null);
            }else {
                step1StateText.setBackgroundDrawable(null);
                step2StateText.setBackgroundDrawable(null);
                step3StateText.setBackgroundDrawable(null);
            }
            step1StateText.setTextColor(getResources().getColor(R.color.light_textcolor));
            step2StateText.setTextColor(getResources().getColor(R.color.light_textcolor));
            step3StateText.setTextColor(getResources().getColor(R.color.light_textcolor));
        }else if(null != histories) {
            cashLayout.setVisibility(View.VISIBLE);
            cashMoneyText.setText(DecimalMath.format2(DecimalMath.divide2(histories.money, 100.0, 2)) + "元");
            // Zero means a stage has not happened. The stages nest: stage two is drawn only if
            // addTime is set, and stage three only if checkTime is also set, so a zero timestamp
            // stops the chain there even when a later time is non-zero.
            if (0 != histories.addTime) {
                step1Icon.setImageDrawable(getResources().getDrawable(R.drawable.steps_inprogress));
                if (Build.VERSION.SDK_INT >= 16) {
                    step1StateText.setBackground(getResources().getDrawable(R.drawable.steps_text_bg));
                } else {
                    step1StateText.setBackgroundDrawable(getResources().getDrawable(R.drawable.steps_text_bg));
                }
                // The formatted timestamp is split at the index of its first space, with one side
                // going to the date view and the other to the time view; indexOf gives -1 when
                // there is no space.
                String date = longToDate(histories.addTime);
                int t = date.indexOf(" ");
                String time = DateUtils.substring(date, t, 0);
                step1Time.setText(time);
                String newdate = DateUtils.substring(date, 0, t);
                step1Date.setText(newdate);
                step1StateText.setTextColor(getResources().getColor(R.color.write));

                if (0 != histories.checkTime) {
                    step2Icon.setImageDrawable(getResources().getDrawable(R.drawable.steps_inprogress));
                    if (Build.VERSION.SDK_INT >= 16) {
                        step2StateText.setBackground(getResources().getDrawable(R.drawable.steps_text_bg));
                    } else {
                        step2StateText.setBackgroundDrawable(getResources().getDrawable(R.drawable.steps_text_bg));
                    }
                    step2StateText.setTextColor(getResources().getColor(R.color.write));
                    String date1 = longToDate(histories.checkTime);
                    int t1 = date1.indexOf(" ");
                    String time1 = DateUtils.substring(date1, t1, 0);
                    step2Time.setText(time1);
                    String newdate1 = DateUtils.substring(date1, 0, t1);
                    step2Date.setText(newdate1);

                    if (0 != histories.finishTime) {
                        step3StateText.setTextColor(getResources().getColor(R.color.write));
                        step3Icon.setImageDrawable(getResources().getDrawable(R.drawable.steps_inprogress));
                        if (Build.VERSION.SDK_INT >= 16) {
                            step3StateText.setBackground(getResources().getDrawable(R.drawable.steps_text_bg));
                        } else {
                            step3StateText.setBackgroundDrawable(getResources().getDrawable(R.drawable.steps_text_bg));
                        }
                        String date2 = longToDate(histories.finishTime);
                        int t2 = date2.indexOf(" ");
                        String time2 = DateUtils.substring(date2, t2, 0);
                        step3Time.setText(time2);
                        String newdate2 = DateUtils.substring(date2, 0, t2);
                        step3Date.setText(newdate2);
                    }
                }
            }
            // The headline depends only on finishTime, not on the nested stage checks, and picks
            // its wording by payment type; types other than ALIPAY and WXPAY get the generic text.
            if (0 != histories.finishTime) {
                if("ALIPAY".equals(histories.type)) {
                    stateText.setText("支付宝提现完成");
                }else if("WXPAY".equals(histories.type)) {
                    stateText.setText("微信提现完成");
                }else {
                    stateText.setText("提现完成");
                }
            } else {
                if("ALIPAY".equals(histories.type)) {
                    stateText.setText("支付宝提现中");
                }else if("WXPAY".equals(histories.type)) {
                    stateText.setText("微信提现中");
                }else {
                    stateText.setText("提现中");
                }
            }
            // The refund row is made visible here only; this class never hides it.
            if(histories.canBackMoney) {
                backMoneyLayout.setVisibility(View.VISIBLE);
            }
        }
        // Listeners are set after both branches, so the buttons respond even in the empty state.
        canBackButton.setOnClickListener(this);
        backMoneyButton.setOnClickListener(this);
        fundButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fund:
                // When opened from the history list, finishing alone returns to that list;
                // otherwise the fund record screen is opened first.
                if(!fromHistoriesList) {
                    startActivity(new Intent(this,FundRecordActivity.class));
                }
                finish(this);
                break;
            case R.id.btn_backmoney:
                // Opens DialogActivity as a BACK_MONEY complaint tied to this record's id, with
                // type "backmoney".
                Intent intent=new Intent(this,DialogActivity.class);
                intent.putExtra("complaints_type","BACK_MONEY");
                intent.putExtra("relatedId",histories.id);
                intent.putExtra("type","backmoney");
                startActivity(intent);

                break;
            case R.id.btn_canback:
                // Stores "MyPager" under "jumpPager" in preferences, then hands result code 3 back
                // to the caller before closing.
                PreferencesUtils.putString(this, "jumpPager", "MyPager");
                setResult(3);
                finish(this);
                break;
        }
    }
}
