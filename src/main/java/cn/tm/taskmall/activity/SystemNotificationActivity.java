/*
 * Shows one system notification passed in the intent extra "notification": the first ten
 * characters of its formatted addTime, its title and its content, under a toolbar fixed to 系统通知.
 * The bottom button reads 查 看 when the notification has a notificationType and 返 回 otherwise. 返 回
 * and the menu button both finish the page. For a typed notification, a click checks expiry and
 * shows the progress HUD. Then, by taskIdentity, taskType and taskStatus, it either calls a detail
 * loader or dismisses the HUD with a message.
 */
package cn.tm.taskmall.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.Notification;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.SVProgressHUD;

public class SystemNotificationActivity extends BaseActivity {
    private TextView dateView;
    private TextView titleView;
    private TextView contentView;

    private TextView toolbarTitle;
    private RelativeLayout menuButton;

    private Notification notification;
    private Users currentUser;
    private Button mSel;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initViews();
        bindData();
    }

    private void initViews() {
        setContentView(R.layout.activity_system_notification);

        toolbarTitle = (TextView) findViewById(R.id.tv_title);
        menuButton = (RelativeLayout) findViewById(R.id.btn_menu);

        dateView = (TextView) findViewById(R.id.tv_date);
        titleView = (TextView) findViewById(R.id.tv_notificationTitle);
        contentView = (TextView) findViewById(R.id.tv_content);
        mSel = (Button) findViewById(R.id.btn_sel);

        mSVProgressHUD = new SVProgressHUD(this);
    }

    private void bindData() {
        mSel.setClickable(true);
        notification = (Notification) getIntent().getSerializableExtra("notification");
        currentUser = ((DataApplication) getApplication()).getCurrentUser();
        dateView.setText(DateUtils.substring(longToDate(notification.addTime), 0, 10));
        contentView.setText(notification.content);

        toolbarTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        toolbarTitle.setSingleLine();
        toolbarTitle.setText("系统通知");
        titleView.setText(notification.title);

        //当后台没有针对型推送时，点击按钮返回
        if (notification != null) {
            //当notificationType不为空时可以向服务器请求详情
            if (notification.notificationType != null) {
                mSel.setText("查 看");
            } else {
                mSel.setText("返 回");
            }
        }


        mSel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notification != null) {
                    if (notification.notificationType != null) {
                        long expireTime = notification.expireTime;//过期时间
                        // An expireTime of zero or less means no expiry; with expireTime 1000 and
                        // currentMillis 2000 the expired dialog shows and no request starts.
                        if (expireTime > 0 && TimeUtils.currentMillis() > expireTime) {
                            DialogUtils.showDialog(SystemNotificationActivity.this, "该通知已过期", null);
                        } else {
                            mSVProgressHUD.showWithStatus("请稍候...");
                            String identity = notification.taskIdentity;
                            // A null taskIdentity goes straight to getDetail without the type or
                            // status checks.
                            if (identity == null) {
                                getDetail(notification, currentUser);
                            } else {

                                // The identity matches ignoring case, while taskType and
                                // taskStatus must match exactly.
                                if ("PUBLISHER".equalsIgnoreCase(identity)) {//查看任务详情 需要任务id和身份

                                    // COMPREHENSION tasks are not loaded in the app; the HUD is
                                    // dismissed and the user is pointed to the website.
                                    if ("COMPREHENSION".equals(notification.taskType)) {
                                        mSVProgressHUD.dismiss();
                                        ToastUtils.showMessage(SystemNotificationActivity.this, "请去网站端(www.site.example)查看详情");
                                    } else {
                                        getPublisherData(notification, currentUser);
                                    }

                                } else if ("EXECUTOR".equalsIgnoreCase(identity)) {

                                    // A CANCELED task is not loaded; the HUD closes and a message
                                    // says it can be deleted.
                                    if ("CANCELED".equals(notification.taskStatus)) {
                                        mSVProgressHUD.dismiss();
                                        ToastUtils.showMessage(SystemNotificationActivity.this, "该问题已被撤销，可进行删除操作");
                                    } else {
                                        getDetail(notification, currentUser);
                                    }

                                } else {
                                    // Any other identity only dismisses the HUD, so the click does
                                    // nothing visible.
                                    mSVProgressHUD.dismiss();
                                }
                            }
                        }
                    } else {
                        finish(SystemNotificationActivity.this);
                    }
                }

            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(SystemNotificationActivity.this);
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Clears a HUD left showing from a click that led to another page, once the user returns
        // here.
        if (mSVProgressHUD.isShowing()) {
            mSVProgressHUD.dismiss();
        }
    }
}
