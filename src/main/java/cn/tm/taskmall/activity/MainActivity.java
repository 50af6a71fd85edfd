/*
 * Hosts the app's main screen: a sliding left menu and a tabbed content fragment, located later by
 * their fragment tags. On each resume it reads the current user from the application object and
 * either starts the background services and broadcast receivers (logged in) or resets
 * login-dependent views (logged out), then decides which tab to refresh or switch to, using
 * one-shot preference flags. onActivityResult patches list rows in place after child screens
 * return, and drives the avatar flow: pick or capture, crop (request 9), save to external storage,
 * fetch upload credentials, put the file to OSS, then send the resulting URL to the user profile.
 * The "isUploadProtrait" preference marks an avatar change in progress and is cleared on the
 * failure paths. A screen-off or backgrounded state arms a ten-minute AlarmManager timer for
 * TimeoutService, and a return to the foreground cancels it.
 */
package cn.tm.taskmall.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import cn.tm.Constants;
import cn.tm.R;
import cn.tm.taskmall.base.BasePager;
import cn.tm.taskmall.base.HomePage;
import cn.tm.taskmall.base.MyDataPager;
import cn.tm.taskmall.entity.Comprehension;
import cn.tm.taskmall.entity.Errands;
import cn.tm.taskmall.entity.ExecutorInquiry;
import cn.tm.taskmall.entity.Famous;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.Notification;
import cn.tm.taskmall.entity.OnLineBoosts;
import cn.tm.taskmall.entity.Other;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.fragment.LeftMenuFragment;
import cn.tm.taskmall.fragment.MainFragment;
import cn.tm.taskmall.page.AskingListPage;
import cn.tm.taskmall.page.ErrandsPage;
import cn.tm.taskmall.page.FamousList;
import cn.tm.taskmall.page.GuessList;
import cn.tm.taskmall.page.InquiryListFragment;
import cn.tm.taskmall.page.MyMenuHeader;
import cn.tm.taskmall.page.OnLineBoostPage;
import cn.tm.taskmall.page.OnLineBoostsPage;
import cn.tm.taskmall.page.OtherListPage;
import cn.tm.taskmall.receiver.AlertReceiver;
import cn.tm.taskmall.receiver.NotificationReceiver;
import cn.tm.taskmall.receiver.ScreenObserver;
import cn.tm.taskmall.services.EnrollSelectedService;
import cn.tm.taskmall.services.InformationCollectionService;
import cn.tm.taskmall.services.NotificationService;
import cn.tm.taskmall.services.PatchService;
import cn.tm.taskmall.services.TimeoutService;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.PermissionUtils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.ServiceUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.SVProgressHUD;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.bugtags.library.Bugtags;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lidroid.xutils.BitmapUtils;
import cn.tm.taskmall.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The behind view is the left menu and the above view is the content fragment; both are placed by
 * initFragments and found again through their tags by getLeftMenuFragment and getContentFragment.
 */
public class MainActivity extends SlidingFragmentActivity {

    /**
     * Reset to 0 when logged out and overwritten by the request 5 result; onKeyDown shows the red
     * badge only when it is above 0.
     */
    public int unreadNum;
    /**
     * Registered in onResume only while logged in. onStop unregisters it and sets it to null, so
     * the next onResume registers it again.
     */
    public NotificationReceiver notificationReceiver;
    /**
     * Set through setQuantityListener; onResume's receiver callback forwards each unread quantity
     * to it.
     */
    private QuantityListener quantityListener;
    /**
     * Despite its name it reports screen on and off; onDestroy unregisters it.
     */
    public ScreenObserver networkMonitor;
    /**
     * When true, onResume skips the pending home refresh even if needsHomeRefresh is set.
     */
    public boolean ignoreRefresh;
    /**
     * Set to 0 just before each home page onShow call made from onResume.
     */
    public int homeRefreshState;
    private long lastBackPressTime;//上次按“返回”键的时间。
    /**
     * Points at temp_photo.png in external storage, set on camera return and after saveBitmap;
     * saveImageToken uploads only when it is non-null, and uploadImageToOss reads its path.
     */
    private File tempPhotoFile;

    /**
     * Created lazily by requestUploadToken and set back to null after the profile update answers,
     * so a later upload builds a new one.
     */
    private SVProgressHUD progressHud;

    /**
     * Reloaded from the application on every onResume, replaced by saveLoginData and debited in
     * onActivityResult for request 1.
     */
    private Users user;

    /**
     * Same lifecycle as notificationReceiver: registered on resume while logged in, unregistered
     * and nulled in onStop.
     */
    private AlertReceiver alertReceiver;

    /**
     * Upload settings parsed from the token response: protocol, endpoint, bucket, folder, file
     * name, temporary credentials and the callback parameters.
     */
    private Images ossConfig;

    /**
     * Fully qualified class names compared by ServiceUtils.isServiceRunning; this first one also
     * serves as the broadcast action that notificationReceiver listens for.
     */
    private final String notificationServiceName = "cn.tm.taskmall.services.NotificationService";
    private final String informationServiceName = "cn.tm.taskmall.services.InformationCollectionService";
    private final String enrollServiceName = "cn.tm.taskmall.services.EnrollSelectedService";
    private final String patchServiceName = "cn.tm.taskmall.services.PatchService";
    /**
     * Bitmap returned by the crop screen in the "data" extra, kept only long enough to be written
     * to disk.
     */
    private Bitmap portraitBitmap;
    /**
     * Reset to 5 when back is pressed on tab 2.
     */
    public int returnTab = 5;
    /**
     * Set by onPause when the home auto-scroll task exists; consumed once by onResume on tab 0 to
     * trigger a single home refresh.
     */
    boolean needsHomeRefresh = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or the platform throws because the
        // window content already exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        //设置竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //添加Activity到栈
        ActivityStack.getInstance().addActivity(this);

        //Screen监听
        networkMonitor = new ScreenObserver(this);
        // Both callbacks act only when this app is in the foreground; when another app is on top,
        // onStop handles the timer instead.
        networkMonitor.setListener(new ScreenObserver.ScreenListener() {
            @Override
            public void onScreenOn() {

                if (!ScreenObserver.isOtherAppOnTop(MainActivity.this)) {
                    cancelTimeoutAlarm();
                }

            }

            @Override
            public void onScreenOff() {

                // Cancelling before starting leaves exactly one pending timeout alarm, since both
                // methods build the same PendingIntent.
                if (!ScreenObserver.isOtherAppOnTop(MainActivity.this)) {
                    cancelTimeoutAlarm();
                    startTimeoutAlarm();
                }
            }
        });

        //设置左滑菜单
        setBehindContentView(R.layout.left_menu);
        SlidingMenu slidingMenu = getSlidingMenu();
        //全屏滑动
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        //阴影
        slidingMenu.setShadowWidth(getWindowManager().getDefaultDisplay().getWidth() / 40);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        //设置滑动时界面的宽度
        slidingMenu.setBehindWidth((int) (DecimalMath.multiply2(getWindowManager().getDefaultDisplay().getWidth(), 0.75)));

        // The tags set here are the only way the getters and onResume find the two fragments, so
        // they must stay in step with the literals in getLeftMenuFragment and getContentFragment.
        initFragments();

        // Four separate requests; onRequestPermissionsResult reports only on the first grant
        // result of a matching request.
        PermissionUtils.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        PermissionUtils.requestPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
        PermissionUtils.requestPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        PermissionUtils.requestPermission(this, "android.permission.ACCESS_COARSE_LOCATION");
    }


    /**
     * The order matters: the user is read first, login-dependent setup runs next, then the timeout
     * alarm is cancelled, and only then is the tab refresh chosen. Tabs are indexed 0 home, 1
     * release, 2 receive, 3 my, 4 resources, matching the getters used below.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Bugtags.onResume(this);
        DataApplication app = (DataApplication) getApplication();
        user = app.getCurrentUser();
        MainFragment mainFragment = getContentFragment();
        int currentTabPosition = mainFragment.viewPager.getCurrentItem();

        if (user != null) {
            //登录
            ((DataApplication) getApplication()).setPatchLoaded(true);

            // Each service is started only if it is not already running, so repeated resumes do
            // not send it another start command.
            if (!ServiceUtils.isServiceRunning(this, notificationServiceName)) {
                LogUtils.logInfo("开启服务");
                Intent serviceIntent = new Intent(this, NotificationService.class);
                startService(serviceIntent);
            }

            if (!ServiceUtils.isServiceRunning(this, informationServiceName)) {
                LogUtils.logInfo("开启服务");
                Intent serviceIntent = new Intent(this, InformationCollectionService.class);
                startService(serviceIntent);
            }

            if (!ServiceUtils.isServiceRunning(this, enrollServiceName)) {
                LogUtils.logInfo("开启服务");
                Intent serviceIntent = new Intent(this, EnrollSelectedService.class);
                startService(serviceIntent);
            }

            // The null check prevents double registration within one visible period; onStop's
            // reset makes it run again on every return.
            if (notificationReceiver == null) {
                notificationReceiver = new NotificationReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(notificationServiceName);
                registerReceiver(notificationReceiver, intentFilter);
                notificationReceiver.setQuantityListener(new NotificationReceiver.QuantityListener() {
                    @Override
                    public void onQuantity(int quantity) {
                        LogUtils.logDebug("quantity --> " + quantity);
                        // Forwards the unread count from the broadcast to whatever listener was
                        // set through setQuantityListener.
                        quantityListener.onQuantityChange(quantity);
                    }
                });
            }

            if (alertReceiver == null) {
                alertReceiver = new AlertReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("cn.tm.taskmall.receiver.alert");
                registerReceiver(alertReceiver, intentFilter);
                alertReceiver.setListener(new AlertReceiver.AlertListener() {
                    @Override
                    public void onAlert(Notification notification) {
                        LogUtils.logDebug(" MainActivity setAlert");
                        LogUtils.logDebug("ALert", ActivityStack.getTopActivityName(MainActivity.this));

                        // Skipped when DialogActivity is already on top, so alerts arriving in
                        // quick succession do not stack several dialogs.
                        if (!ActivityStack.getTopActivityName(MainActivity.this).equals("cn.tm.taskmall.activity.DialogActivity")) {
                            Intent dialogIntent = new Intent(MainActivity.this, DialogActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("notification", notification);
                            dialogIntent.putExtras(bundle);
                            startActivity(dialogIntent);

                        }
                    }
                });
            }

            getLeftMenuFragment().showLoggedIn();

        } else {
            //未登录
            ((DataApplication) getApplication()).setPatchLoaded(false);

            // Logged-out state: clear the unread count and refresh only the tab that shows user
            // data.
            unreadNum = 0;

            if (currentTabPosition == 3) {
                MyDataPager myDataPager = mainFragment.getMyTab();
                myDataPager.onShow();
                // Page 0 of the my tab is treated as MyMenuHeader; its cached user info is wiped
                // after the tab refresh.
                MyMenuHeader myMenuHeader = (MyMenuHeader) myDataPager.pages.get(0);
                myMenuHeader.clearUserInfo();
            } else if (currentTabPosition == 1) {
                mainFragment.getReleaseTab().onShow();
            }

            getLeftMenuFragment().showLoggedOut();

        }

        // Coming back to the foreground removes any pending timeout set on screen off or in
        // onStop.
        cancelTimeoutAlarm();

        // With the float ball shown on the home tab, only the banner auto-scroll restarts, 3000 ms
        // later. removeCallbacks first keeps a single queued task.
        if (app.isFloatBallShown() && currentTabPosition == 0) {
            HomePage homePage = mainFragment.getHomeTab();
            homePage.handler.removeCallbacks(homePage.autoScrollTask);
            homePage.handler.postDelayed(homePage.autoScrollTask, 3000);
        }  else if(app.isPromoteEnabled() && currentTabPosition == 0){
            HomePage homePage = mainFragment.getHomeTab();
            homePage.handler.removeCallbacks(homePage.autoScrollTask);
            homePage.handler.postDelayed(homePage.autoScrollTask, 3000);
            homeRefreshState = 0;
            homePage.onShow();
            app.setPromoteEnabled(false);
        }else {
            boolean isSdkLoaded = app.isSdkLoaded();
            boolean jumpResourcePager = PreferencesUtils.getBoolean(this, "jumpResourcePager", false);
            boolean isUploadProtrait = PreferencesUtils.getBoolean(this, "isUploadProtrait", false);

            // Tab 3 goes back to page 0 only when the SDK and patch are loaded, there is no
            // channel code, no pending jump to resources and no avatar upload in progress. The
            // upload flag keeps the user on the current page while the crop and upload screens
            // come and go.
            if (currentTabPosition == 3 && isSdkLoaded && app.getChannelCode() == null && app.isPatchLoaded() && !jumpResourcePager && !isUploadProtrait) {
                mainFragment.getMyTab().selectPage(0);
            }  else if (currentTabPosition == 0 && needsHomeRefresh && !ignoreRefresh) {
                needsHomeRefresh = false;
                HomePage homePage = mainFragment.getHomeTab();
                homePage.handler.postDelayed(homePage.autoScrollTask, 3000);
                LogUtils.logInfo("------------刷新首页数据");
                homeRefreshState = 0;
                homePage.onShow();
            } else if (currentTabPosition == 1) {
                mainFragment.getReleaseTab().onShow();
            } else if (currentTabPosition == 4) {
            } else if (currentTabPosition == 3 && jumpResourcePager) {
                // The one-shot flag is cleared before switching to the resources tab, so the next
                // resume does not repeat the jump.
                PreferencesUtils.putBoolean(this, "jumpResourcePager", false);
                mainFragment.radioGroup.check(R.id.rb_resources);
            }

            // "jumpPager" is a one-shot request left by another screen: it is cleared, the named
            // tab is selected and the tab bar is made visible. Nothing happens when the user is
            // already on that tab.
            String jumpPageTag = PreferencesUtils.getString(this, "jumpPager", null);
            if ("ReleasePager".equals(jumpPageTag) && currentTabPosition != 1) {
                PreferencesUtils.putString(this, "jumpPager", null);
                mainFragment.radioGroup.check(R.id.rb_release);
                mainFragment.radioGroup.setVisibility(View.VISIBLE);
            } else if ("MyPager".equals(jumpPageTag) && currentTabPosition != 3) {
                PreferencesUtils.putString(this, "jumpPager", null);
                mainFragment.radioGroup.check(R.id.rb_my);
                mainFragment.radioGroup.setVisibility(View.VISIBLE);
            }


            // Runs only in this branch, so the float-ball and promotion paths skip it.
            updateTabState(mainFragment, currentTabPosition);


        }

    }
    /**
     * If the current tab's title shows the personal settings title, its page 1 is reselected; tab
     * 2 is not covered.
     */
    protected void updateTabState(MainFragment mainFragment, int currentTabPosition) {
        if(currentTabPosition == 0){
            HomePage page = mainFragment.getHomeTab();
            if(page.titleView.getText().toString().equals("个人设置"))
                mainFragment.getHomeTab().selectPage(1);
        } else if(currentTabPosition == 1){
            if(mainFragment.getReleaseTab().titleView.getText().toString().equals("个人设置"))
                mainFragment.getReleaseTab().selectPage(1);
        } else if(currentTabPosition == 3){
            MyDataPager page = mainFragment.getMyTab();
            if(page.titleView.getText().toString().equals("个人设置"))
                mainFragment.getMyTab().selectPage(1);
        } else if(currentTabPosition == 4){
            if(mainFragment.getResourcesTab().titleView.getText().toString().equals("个人设置"))
                mainFragment.getResourcesTab().selectPage(1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);

        MainFragment mainFragment = getContentFragment();
        HomePage homePage = mainFragment.getHomeTab();

        // Stops the home banner from scrolling in the background and marks the home page for
        // refresh on the next resume.
        if (homePage.autoScrollTask != null) {
            homePage.handler.removeCallbacks(homePage.autoScrollTask);
            needsHomeRefresh = true;
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch is passed to Bugtags first, then dispatched normally.
        Bugtags.onDispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }
    @Override
    protected void onStop() {
        LogUtils.logInfo("onStop");
        super.onStop();


        // Backgrounding behind another app arms the ten-minute timeout. Screen-off while this app
        // is on top is handled by the screen listener.
        if (ScreenObserver.isOtherAppOnTop(this)) {
            cancelTimeoutAlarm();
            startTimeoutAlarm();
        }

        // Unregistering and nulling here pairs with the null checks in onResume, so receivers stay
        // live only while the activity is visible.
        if (alertReceiver != null) {
            unregisterReceiver(alertReceiver);
            alertReceiver = null;
        }

        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.logDebug("onDestroy");

        // Runs only if the receiver is still set, since onStop normally has already unregistered
        // and cleared it.
        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
        }

        // All four services are stopped by name when the main screen is destroyed, whether or not
        // onResume started them.
        if (ServiceUtils.isServiceRunning(this, patchServiceName)) {
            stopService(new Intent(this, PatchService.class));
        }

        if (ServiceUtils.isServiceRunning(this, notificationServiceName)) {
            stopService(new Intent(this, NotificationService.class));
        }

        if (ServiceUtils.isServiceRunning(this, informationServiceName)) {
            stopService(new Intent(this, InformationCollectionService.class));
        }

        if (ServiceUtils.isServiceRunning(this, enrollServiceName)) {
            stopService(new Intent(this, EnrollSelectedService.class));
        }

        // Removing the activity from the stack last keeps the stack accurate until the rest of
        // teardown has run.
        networkMonitor.unregister();

        //移除Activity
        ActivityStack.getInstance().removeActivity(this);
    }


    /**
     * replace() in both containers means a re-run swaps in fresh fragments rather than adding
     * duplicates.
     */
    private void initFragments() {
        // 开启事务
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.fl_left_menu, new LeftMenuFragment(),
                "fragment_left_menu");
        transaction.replace(R.id.fl_content, new MainFragment(),
                "fragment_content");
        //提交
        transaction.commit();
    }

    /**
     * 返回左侧菜单
     * @return fragment
     */
    public LeftMenuFragment getLeftMenuFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Returns null if no fragment carries the tag, for example before the initial transaction
        // has run.
        return (LeftMenuFragment) fm.findFragmentByTag("fragment_left_menu");
    }


    /**
     * 获得菜单详情页
     */
    public MainFragment getContentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        return (MainFragment) fm.findFragmentByTag("fragment_content");
    }

    /**
     * 处理返回按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on tab 2 does not leave: it clears the receive tab's views, reloads the content
        // fragment and restores the red badge if there are unread items. On other tabs a second
        // press within 2000 ms exits. For example, a press at 10000 ms shows the toast; a second
        // at 11500 ms (1500 ≤ 2000) exits, while one at 12500 ms shows the toast again.
        boolean b = true;
        MainFragment mainFragment = getContentFragment();
        int currentItem = mainFragment.viewPager.getCurrentItem();

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentItem == 2) {
                getContentFragment().getReceiveTab().contentLayout.removeAllViews();
                getContentFragment().loadData();
                returnTab = 5;
                if (unreadNum > 0)
                    getContentFragment().redRoundText.setVisibility(View.VISIBLE);
            } else {
                // lastBackPressTime starts at 0, so the first back press after launch always shows
                // the toast.
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    ToastUtils.showMessage(this, "再按一次退出程序");
                    lastBackPressTime = System.currentTimeMillis();

                } else {
                    //退出程序
                    ActivityStack.getInstance().exitApp();
                }
            }

        } else {
            // Keys other than back keep their default handling.
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    /**
     * 启动查询定时器
     */
    private void startTimeoutAlarm() {
        // 600000 ms is ten minutes. RTC_WAKEUP fires at wall-clock time and wakes the device.
        long m_interval = 600000L;
        LogUtils.logDebug("isTimeOutMode=yes,timeout=" + m_interval);
        Intent intent = new Intent(this, TimeoutService.class);
        intent.putExtra("action", "timeout");
        // Request code 1024 with the same component makes this PendingIntent match the one built
        // in cancelTimeoutAlarm. FLAG_UPDATE_CURRENT refreshes the "action" extra on an existing
        // one.
        PendingIntent pendingIntent = PendingIntent.getService(this,
                1024, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + m_interval, pendingIntent);
        LogUtils.logDebug("----->设置定时器" + m_interval);
    }

    /**
     * 取消查询定时器
     */
    private void cancelTimeoutAlarm() {
        // Intent equality ignores extras, so this intent without "action" still identifies the
        // alarm set by startTimeoutAlarm, and cancel removes it.
        Intent intent = new Intent(this, TimeoutService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this,
                1024, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        LogUtils.logDebug("----->取消定时器");
    }

    public String getToken() {
        // Returns null when no token has been stored, for example before any login.
        String token = PreferencesUtils.getString(this,
                "token", null);

        return token;
    }

    /**
     * Expects a body of the form {"user":{...},"token":{"token":"..."}}. If the user part fails to
     * parse, the previous user is kept and still stored along with the new token. If the outer
     * JSON or token part fails, nothing after the failure runs.
     */
    public void saveLoginData(String result) {
        Gson gson = new Gson();
        try {
            JSONObject jsonObject = new JSONObject(result);

            try {
                user = gson.fromJson(jsonObject.getJSONObject("user").toString(), Users.class);

            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ((DataApplication) getApplication()).setCurrentUser(user);
            JSONObject tokenObject = jsonObject.getJSONObject("token");
            String token = tokenObject.getString("token");
            PreferencesUtils.putString(this,
                    "token", token);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public String formatTime(long timestamp) {
        // Formats in the device's default time zone as year, month, day, hour and minute with
        // Chinese date characters; a new formatter is built per call.
        return new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(new Date(timestamp));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, so with several permissions in one request the
        // toast reflects index 0 alone.
        if (requestCode == Constants.PermissionRequestCode && grantResults != null && grantResults.length > 0) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                ToastUtils.showMessage(this, "申请权限成功");
            } else {
                ToastUtils.showMessage(this, "申请权限失败");
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 1 returning result 2 debits the earnest money from the cached balance, e.g. 100
        // − 30 = 70; a missing extra debits 0.
        if (requestCode == 1 && resultCode == 2 && user != null) {
            int earnestMoney = data.getIntExtra("earnestMoney", 0);
            user.remainingMoney = user.remainingMoney - earnestMoney;
            ((DataApplication) getApplication()).setCurrentUser(user);
        }

        // Result 2 is checked before any request-code branch, so any request that returns result 2
        // takes this list-update path.
        if (resultCode == 2) {
            BasePager basePager;
            final MainFragment mainFragment = getContentFragment();

            final DataApplication application = (DataApplication) getApplication();
            // With a channel code the lists live in the my tab, otherwise in the receive tab.
            if (application.getChannelCode() != null) {
                basePager = mainFragment.getMyTab();
            } else {
                basePager = mainFragment.getReceiveTab();
            }
            // The pager's title text picks the list. Each title maps to a fixed index in pages:
            // question 5, guess 6, famous 7, onreviews 8, electricity 12, answers 13, errands 9,
            // other 10.
            String fragmentList = basePager.titleView.getText().toString().trim();
            final String mStatus = data.getStringExtra("status");

            // Each branch rewrites the status of the item at answerTypeId, the row the user
            // opened, then redraws. If the page had no user yet but the app now has one, it adopts
            // that user and runs setup again.
            if (fragmentList.equals(getResources().getString(R.string.question))) {
                InquiryListFragment inquiryListFragment = (InquiryListFragment) basePager.pages.get(5);
                ExecutorInquiry executorInquiry = inquiryListFragment.inquiries.get(inquiryListFragment.answerTypeId);
                executorInquiry.status = mStatus;
                inquiryListFragment.inquiries.set(inquiryListFragment.answerTypeId, executorInquiry);
                inquiryListFragment.adapter.notifyDataSetChanged();
                if (inquiryListFragment.currentUser == null && application.getCurrentUser() != null) {
                    inquiryListFragment.currentUser = application.getCurrentUser();
                    inquiryListFragment.setup();
                }
            } else if (fragmentList.equals(getResources().getString(R.string.guess))) {

                GuessList guessList = (GuessList) basePager.pages.get(6);
                Comprehension comprehension = guessList.comprehensionList.get(guessList.answerTypeId);
                comprehension.status = mStatus;
                // Guess items also take the answer status returned by the detail screen.
                comprehension.answerStatus = data.getStringExtra("answerStatus");
                guessList.comprehensionList.set(guessList.answerTypeId, comprehension);
                guessList.adapter.notifyDataSetChanged();

                if (guessList.currentUser == null && application.getCurrentUser() != null) {
                    guessList.currentUser = application.getCurrentUser();
                    guessList.setup();
                }
            } else if (fragmentList.equals(getResources().getString(R.string.famous))) {
                FamousList famousList = (FamousList) basePager.pages.get(7);
                Famous famous = famousList.famousList.get(famousList.answerTypeId);
                famous.status = mStatus;
                famousList.famousList.set(famousList.answerTypeId, famous);
                famousList.adapter.notifyDataSetChanged();

                if (famousList.currentUser == null && application.getCurrentUser() != null) {
                    famousList.currentUser = application.getCurrentUser();
                    famousList.setup();
                }
            } else if (fragmentList.equals(getResources().getString(R.string.onreviews))) {
                OnLineBoostPage onLineBoostPage = (OnLineBoostPage) basePager.pages.get(8);
                OnLineBoosts onLineBoosts = onLineBoostPage.boosts.get(onLineBoostPage.answerTypeId);
                onLineBoosts.status = mStatus;
                onLineBoostPage.boosts.set(onLineBoostPage.answerTypeId, onLineBoosts);
                onLineBoostPage.boostAdapter.notifyDataSetChanged();

                if (onLineBoostPage.currentUser == null && application.getCurrentUser() != null) {
                    onLineBoostPage.currentUser = application.getCurrentUser();
                    onLineBoostPage.setup();
                }
            } else if (fragmentList.equals(getResources().getString(R.string.electricity))) {
                OnLineBoostsPage onLineBoostsPage = (OnLineBoostsPage) basePager.pages.get(12);
                OnLineBoosts onLineBoosts = onLineBoostsPage.boosts.get(onLineBoostsPage.answerTypeId);
                onLineBoosts.status = mStatus;
                onLineBoostsPage.boosts.set(onLineBoostsPage.answerTypeId, onLineBoosts);
                onLineBoostsPage.adapter.notifyDataSetChanged();

                if (onLineBoostsPage.currentUser == null && application.getCurrentUser() != null) {
                    onLineBoostsPage.currentUser = application.getCurrentUser();
                    onLineBoostsPage.setup();
                }
            } else if (fragmentList.equals(getResources().getString(R.string.answers))) {
                AskingListPage askingListPage = (AskingListPage) basePager.pages.get(13);

                // In the answers list, any status other than "CLOSED" removes the row; "CLOSED"
                // keeps it and marks it viewed.
                if (!"CLOSED".equals(mStatus)) {
                    askingListPage.tasks.remove(askingListPage.answerTypeId);
                } else {
                    askingListPage.tasks.get(askingListPage.answerTypeId).isViewed = "YES";
                }

                askingListPage.adapter.notifyDataSetChanged();

                if (askingListPage.currentUser == null && application.getCurrentUser() != null) {
                    askingListPage.currentUser = application.getCurrentUser();
                    askingListPage.setup();
                }
            } else if (fragmentList.equals(getResources().getString(R.string.errands))) {
                ErrandsPage errandsPage = (ErrandsPage) basePager.pages.get(9);
                Errands errands = errandsPage.errands.get(errandsPage.answerTypeId);
                errands.status = mStatus;
                errandsPage.errands.set(errandsPage.answerTypeId, errands);
                errandsPage.adapter.notifyDataSetChanged();

                if (errandsPage.currentUser == null && application.getCurrentUser() != null) {
                    errandsPage.currentUser = application.getCurrentUser();
                    errandsPage.setup();
                }
            } else if (fragmentList.equals(getResources().getString(R.string.other))) {
                OtherListPage otherListPage = (OtherListPage) basePager.pages.get(10);
                Other other = otherListPage.others.get(otherListPage.answerTypeId);
                other.status = mStatus;
                otherListPage.others.set(otherListPage.answerTypeId, other);
                otherListPage.adapter.notifyDataSetChanged();

                if (otherListPage.currentUser == null && application.getCurrentUser() != null) {
                    otherListPage.currentUser = application.getCurrentUser();
                    otherListPage.setup();
                }

            }
            // Replaces the menu button's click handler: with a channel code it reshows the my tab
            // and its tab bar, otherwise it reloads the whole content fragment.
            basePager.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (application.getChannelCode() != null) {
                        mainFragment.getMyTab().onShow();
                        mainFragment.radioGroup.setVisibility(View.VISIBLE);
                    } else {
                        mainFragment.loadData();
                    }
                }
            });
        } else if(resultCode == 5){
            // Result 5 sends the my tab back to its first page.
            getContentFragment().getMyTab().selectPage(0);
        } else if (requestCode == 8) {
            // Request 8 is the album picker: the first selected path is sent to the crop screen. A
            // null result, as on cancel, ends the avatar flow by clearing the upload flag.
            if (data != null) {
                if (resultCode == RESULT_OK) {
                    // 选择了头像
                    List<String> list = data.getStringArrayListExtra("select_result");
                    if (list != null && list.size() > 0) {
                        String path = list.get(0);
                        Uri uri = Uri.fromFile(new File(path));
                        // 裁剪
                        cropImage(uri);
                    }
                }
            } else {
                PreferencesUtils.putBoolean(this, "isUploadProtrait", false);
            }
        } else if (requestCode == 7) {
            // Request 7 reads the camera output from temp_photo.png in external storage. If the
            // camera was cancelled or the file is absent, the upload flag is cleared.
            if (isSdCardMounted()) {
                LogUtils.logDebug("拍照");
                tempPhotoFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.png");
                if (resultCode == RESULT_OK && tempPhotoFile.exists()) {
                    cropImage(Uri.fromFile(tempPhotoFile));
                } else {
                    PreferencesUtils.putBoolean(this, "isUploadProtrait", false);
                }

            } else {
                PreferencesUtils.putBoolean(this, "isUploadProtrait", false);
                ToastUtils.showMessage(MainActivity.this, "未找到存储卡，无法存储照片！");
            }
        } else if (requestCode == 9) { //读取相册缩放图片后返回
            LogUtils.logDebug("结果");
            try {
                portraitBitmap = data.getParcelableExtra("data");
                saveBitmap(portraitBitmap);
                requestUploadToken();
            } catch (Exception e) {
                PreferencesUtils.putBoolean(this, "isUploadProtrait", false);
                if (tempPhotoFile != null && tempPhotoFile.exists())
                    tempPhotoFile.delete();
            }
        } else if (requestCode == 5 && resultCode == 10) {
            // Request 5 with result 10 stores the new unread count and refreshes the current tab;
            // only tabs 0, 1 and 3 are mapped.
            MainFragment mainFragment = getContentFragment();
            int currentItem = mainFragment.viewPager.getCurrentItem();
            BasePager basePager = null;
            unreadNum = data.getIntExtra("unreadNum", 0);
            if (currentItem == 0) {
                basePager = mainFragment.getHomeTab();
            } else if (currentItem == 1) {
                basePager = mainFragment.getReleaseTab();

            } else if (currentItem == 3) {
                basePager = mainFragment.getMyTab(); //个人中心

            }
            basePager.onShow();
        }


        // The superclass receives every result after the handling above, so fragments started for
        // results still get theirs.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void saveBitmap(Bitmap bitmap) {
        LogUtils.logError("保存图片");
        // Any earlier temp_photo.png, such as the raw camera shot, is deleted and replaced by the
        // cropped bitmap.
        File f = new File(Environment.getExternalStorageDirectory() + "/temp_photo.png");
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            LogUtils.logInfo("已经保存");
            // From here on the upload reads this file; saveImageToken checks it is set before
            // uploading.
            tempPhotoFile = new File(Environment.getExternalStorageDirectory() + "/temp_photo.png");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Rethrowing as RuntimeException lets the catch in the request 9 branch clear the
            // upload flag.
            throw new RuntimeException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }


    /**
     * 检查手机是否有SD卡
     */
    private boolean isSdCardMounted() {
        // Only the mounted state counts; read-only media is treated as no card.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Opens the system crop screen for a square 1:1 crop scaled to 250 × 250 with face detection
     * off. With return-data on, the result comes back to request 9 as a bitmap extra rather than a
     * file.
     */
    private void cropImage(Uri uri) {

        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        intent.putExtra("noFaceDetection", true); // 关闭面部识别

        intent.putExtra("return-data", true);

        startActivityForResult(intent, 9);

    }


    private void requestUploadToken() {
        // The HUD is created once and shown only if hidden, so a retry after re-login does not
        // stack another indicator.
        if (progressHud == null) {
            progressHud = new SVProgressHUD(MainActivity.this);
        }
        if (!progressHud.isShowing()) {
            progressHud.showWithStatus("请稍候...");
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "PORTRAIT");

        String token = getToken();

        HttpRequester httpRequester = new HttpRequester();
        // GET with type PORTRAIT returns the upload settings. 200 goes to saveImageToken. 403 with
        // code 2 logs in again and, on success, repeats this request; code 3 shows the server's
        // message. 500 and 0 (no network) show the generic error or network tip.
        httpRequester.getRequest(this, "/images/oss/tokens", params, token, new HttpRequester.ResultCallback() {
            @Override
            public void onBackListener(String result, int stateCode) {
                LogUtils.logDebug("stateCode-->" + stateCode);
                if (stateCode == 200) {
                    saveImageToken(result);
                } else {
                    if (stateCode == 403) {
                        LogUtils.logDebug("code-->" + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.getInt("code");
                            if (code == 2) {
                                LoginHelper.login(MainActivity.this, false, null, null, new LoginHelper.LoginListener() {
                                    @Override
                                    public void onLoginListener(String result, int stateCode) {
                                        if (stateCode == 200) {
                                            saveLoginData(result);
                                            requestUploadToken();
                                        } else {
                                            if (progressHud != null && progressHud.isShowing()) {
                                                progressHud.dismissImmediately();
                                            }
                                            PreferencesUtils.putBoolean(MainActivity.this, "isUploadProtrait", false);
                                        }
                                    }
                                });
                                // The return leaves the HUD and upload flag untouched while the
                                // re-login runs; the login callback clears them itself on failure.
                                return;
                            } else if (code == 3) {
                                String msg = jsonObject.getString("msg");
                                ToastUtils.showMessage(MainActivity.this, msg);
                            }

                        } catch (JSONException e) {
                            ToastUtils.showMessage(MainActivity.this, getResources().getString(R.string.dialog_error));
                        }
                    } else if (stateCode == 500) {
                        ToastUtils.showMessage(MainActivity.this, getResources().getString(R.string.dialog_error));
                    } else if (stateCode == 0) {
                        ToastUtils.showMessage(MainActivity.this, getResources().getString(R.string.dialog_net_tip));
                    }

                    // The upload flag is cleared only here, inside the HUD check, after the error
                    // toast.
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismissImmediately();
                        PreferencesUtils.putBoolean(MainActivity.this, "isUploadProtrait", false);
                    }
                }
            }
        });

    }

    /**
     * If parsing fails, ossConfig keeps its earlier value, which may be null, and the upload still
     * proceeds when a temp file exists.
     */
    protected void saveImageToken(String result) {
        Gson gson = new Gson();
        try {
            ossConfig = gson.fromJson(result, Images.class);
        } catch (JsonSyntaxException e) {
            PreferencesUtils.putBoolean(this, "isUploadProtrait", false);
            e.printStackTrace();
        }
        if (tempPhotoFile != null) {
            uploadImageToOss();
        }
    }

    private void uploadImageToOss() {
        String endpoint = ossConfig.protocol + "://" + ossConfig.endpoint;
        final String objectKey = ossConfig.resourceFolder + "/" + ossConfig.fileName + ".jpg";

        // Uses the temporary STS access id, secret and security token from the server response
        // rather than long-lived keys.
        OSSStsTokenCredentialProvider credetialProvider = new OSSStsTokenCredentialProvider(ossConfig.accessId, ossConfig.accessSecret, ossConfig.securityToken);
        OSS oss = new OSSClient(getApplicationContext(), endpoint, credetialProvider);

        LogUtils.logDebug("tempFile.getPath()-->" + tempPhotoFile.getPath());
        PutObjectRequest put = new PutObjectRequest(ossConfig.bucket, objectKey, tempPhotoFile.getPath());
        // Double-brace initialisation creates an anonymous HashMap subclass holding the four
        // callback settings, which are passed to the upload request for the storage service's
        // server callback.
        put.setCallbackParam(new HashMap<String, String>() {
            {
                put("callbackUrl", ossConfig.callbackUrl);
                put("callbackHost", ossConfig.callbackHost);
                put("callbackBody", ossConfig.callbackBody);
                put("callbackBodyType", ossConfig.callbackBodyType);
            }
        });

        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                logProgress(request, currentSize, totalSize);
            }

            public void logProgress(PutObjectRequest request, long currentSize, long totalSize) {
                LogUtils.logDebug("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        });
        // The upload runs asynchronously; both outcomes switch to the UI thread before touching
        // the HUD, toasts or views.
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                onUploadSuccess(request, result);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                logUploadError(request, clientException, serviceException);
            }

            public void onUploadSuccess(PutObjectRequest request, PutObjectResult result) {
                LogUtils.logDebug("PutObject", "UploadSuccess");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The URL is composed from config values, not read from the put result, so
                        // it must match how the bucket serves objects.
                        final String portraitUrl = ossConfig.protocol + "://" + ossConfig.bucket + "." + ossConfig.endpoint + "/" + objectKey;
                        LogUtils.logDebug("portrait-->" + portraitUrl);
                        updatePortrait(portraitUrl);
                    }
                });
            }

            public void logUploadError(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }

                if (serviceException != null) {
                    // 服务异常
                    LogUtils.logError("ErrorCode", serviceException.getErrorCode());
                    LogUtils.logError("RequestId", serviceException.getRequestId());
                    LogUtils.logError("HostId", serviceException.getHostId());
                    LogUtils.logError("RawMessage", serviceException.getRawMessage());
                }

                // On any upload error the HUD is closed, the upload flag cleared and a failure
                // toast shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressHud != null && progressHud.isShowing()) {
                            progressHud.dismissImmediately();
                        }

                        PreferencesUtils.putBoolean(MainActivity.this, "isUploadProtrait", false);
                        ToastUtils.showMessage(MainActivity.this, "头像修改失败");
                    }
                });
            }
        });
    }

    /**
     * Sends the new avatar URL to the user profile with PUT /users/updates. The HUD is dismissed
     * and dropped when the reply arrives, before the status is checked.
     */
    private void updatePortrait(final String portraitUrl) {
        String token = getToken();

        HttpRequester httpRequester = new HttpRequester();
        Map<String, String> params = new HashMap<>();
        params.put("portrait", portraitUrl);
        httpRequester.putRequest(this, "/users/updates", params, token, new HttpRequester.ResultCallback() {
            @Override
            public void onBackListener(String result, int stateCode) {
                if (progressHud != null && progressHud.isShowing()) {
                    progressHud.dismissImmediately();
                    progressHud = null;
                    PreferencesUtils.putBoolean(MainActivity.this, "isUploadProtrait", false);
                }
                // 204 means the profile accepted the change; the my tab and the left menu avatar
                // are refreshed only if the user is on tab 3.
                if (stateCode == 204) {
                    ToastUtils.showMessage(MainActivity.this, "头像修改成功");

                    MainFragment mainFragment = getContentFragment();
                    if (mainFragment.viewPager.getCurrentItem() == 3) {

                        mainFragment.getMyTab().onShow();
                        new BitmapUtils(MainActivity.this).display(getLeftMenuFragment().avatarView, portraitUrl);
                    }
                } else if (stateCode == 403) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        if (code == 2) {
                            // 403 with code 2 means the session expired: it logs in again and
                            // resends the same URL. A failed re-login ends silently, because the
                            // HUD is already gone.
                            LoginHelper.login(MainActivity.this, false, null, null, new LoginHelper.LoginListener() {
                                @Override
                                public void onLoginListener(String result, int stateCode) {
                                    if (stateCode == 200) {
                                        saveLoginData(result);
                                        updatePortrait(portraitUrl);
                                    }
                                }
                            });
                        } else if (code == 3) {
                            String msg = jsonObject.getString("msg");
                            ToastUtils.showMessage(MainActivity.this, msg);
                        }


                    } catch (JSONException e) {
                        ToastUtils.showMessage(MainActivity.this, getResources().getString(R.string.dialog_error));
                    }
                } else if (stateCode == 500) {
                    ToastUtils.showMessage(MainActivity.this, getResources().getString(R.string.dialog_error));
                } else if (stateCode == 0) {
                    ToastUtils.showMessage(MainActivity.this, getResources().getString(R.string.dialog_net_tip));
                }
            }
        });

    }

    /**
     * Replaces any earlier listener; the receiver callback in onResume calls whichever one is set
     * when a count arrives.
     */
    public void setQuantityListener(QuantityListener quantityListener) {
        this.quantityListener = quantityListener;
    }


    /**
     * Receives the unread notification count relayed from NotificationReceiver.
     */
    public interface QuantityListener {
        public void onQuantityChange(int quantity);
    }
}
