/*
 * Runs the launch screen. It prepares a local area database, registers or reports the device with
 * the server, and binds the push registration ID to the stored deviceId. It then asks the server
 * whether a newer APK exists. A newer version shows an update dialog that can download the APK,
 * check its package name and signatures against the running app, and open the installer. Otherwise
 * a two-second fade-in ends by opening the guide page or the main page, logging in first when
 * credentials are cached. The pushBound flag is shared by the broadcast listener and
 * checkRegistration, so bindDevice is called at most once per activity instance.
 */
package cn.tm.taskmall.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.jpush.android.api.JPushInterface;
import cn.tm.Constants;
import cn.tm.R;
import cn.tm.taskmall.receiver.JPushIDReceiver;
import cn.tm.taskmall.services.PatchService;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.Md5Utils;
import cn.tm.taskmall.util.NetworkUtils;
import cn.tm.taskmall.util.PermissionUtils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.ResponseHandler;
import cn.tm.taskmall.util.ToastUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description <p> 启动图页
 */
public class SplashActivity extends BaseActivity {

    /**
     * Launch flow: onResume gets storage permission, then startVersionCheck registers or reports
     * the device and binds the push id, then asks the server for an update. The fade animation
     * that leads to the next page starts when that update query answers 404, or answers 200 without
     * a valid newer version.
     */
    private ImageView logoImage;
    private AlphaAnimation fadeAnimation;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private String apkUrl;
    private String updateDescription;
    private String latestVersionName;
    private int latestVersionCode;
    private JPushIDReceiver pushReceiver;
    private final int retryCount = 0;

    /**
     * Receives the message that checkAppUpdate posts, where what 0 carries the update description
     * in msg.obj. Nothing happens when activityRef yields null.
     */
    private final CallbackHandler handler = new CallbackHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0: {//检查更新数据返回
                        updateDescription = (String) msg.obj;
                        showUpdateDialog();//显示更新对话框
                        break;
                    }
                }
            }
        }
    };

    /**
     * Filled from PackageInfo.versionCode when the update query answers 200, then compared with
     * latestVersionCode.
     */
    private int localVersionCode = 0;//本地版本号
    /**
     * Set by bindDevice before any request is sent; the push-ID listener and checkRegistration
     * both skip binding once it is true.
     */
    private boolean pushBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Finishes only the first MainActivity found in the shared activity stack, then stops
        // scanning.
        ArrayList<Activity> activities = ActivityStack.getInstance().activities;
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = activities.get(i);
            if (activity instanceof MainActivity) {
                //如果用户频繁的开启和关闭应用，会导致多个MainActivity叠加，这样不好
                ((MainActivity) activity).finish();
                break;
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LogUtils.logError("Current", String.valueOf(metrics.widthPixels));
        LogUtils.logError("Current", String.valueOf(metrics.heightPixels));

        //先删除老的数据库文件，在开启线程来转移数据库
        File f = new File("/data/data/" + getPackageName() + "/files/location.db");
        if (f.exists()) {
            f.delete();
        }

        copyAssetToFiles("area.db");
        initViews();
        //注册广播接收者接收RegistrationID
        pushReceiver = new JPushIDReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.tm.taskmall.jpushID");
        // Registered here and unregistered in onDestroy; the receiver passes registration IDs
        // broadcast under this action to the listener below.
        registerReceiver(pushReceiver, filter);
        pushReceiver.setListener(new JPushIDReceiver.JPushIdListener() {
            @Override
            public void onJpushId(String JpushId) {
                String did = PreferencesUtils.getString(SplashActivity.this, "deviceId", ""); //缓存deviceId
                LogUtils.logDebug("jpushId", JpushId);
                // Binds only when a deviceId was already cached; with no deviceId nothing is sent
                // here, and checkRegistration can bind later once requestDeviceId succeeds.
                if (!did.equals("")) {//当已经注册成功过deviceId的时候
                    LogUtils.logDebug("deviceId", "-执行绑定-" + did);
                    //将deviceId和jpushId绑定到服务器
                    if (!pushBound) {
                        bindDevice(JpushId);
                    }
                } else {
                    LogUtils.logDebug("deviceId", "-空-");
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        //检查Patch文件夹，如果里面有多余的文件，删除掉
        File seed = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/taskmall/patch");

        // The patch folder is emptied and the version check started only when requestPermission
        // returns true for write access; because this is in onResume, it runs again on every
        // resume.
        if (PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (seed.exists()) {
                File[] files = seed.listFiles();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }

            startVersionCheck();
        }
    }

    private void startVersionCheck() {
        // The bar stays visible for the whole request chain; requestDeviceId on failure and
        // goToNextPage hide it again.
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);//显示进度条
        }

        // Read before choosing a branch; with no stored SDKINT the default -1 makes this true, but
        // the missing-deviceId branch is checked first.
        boolean sdkNeedUpdate = isSdkVersionChanged();

        String did = PreferencesUtils.getString(this, "deviceId", ""); //缓存deviceId
        if (NetworkUtils.checkNetworkAndPrompt(this)) {
            // Only one request chain starts: registration when no deviceId is cached, an
            // OS-upgrade report when the SDK level rose, else the push bind and update query. When
            // checkNetworkAndPrompt returns false, none starts and the splash stays on its
            // progress bar.
            if (did.equals("")) {//当第一次启动app的时候，肯定是没有deviceId的
                requestDeviceId();
            } else if (sdkNeedUpdate) {//当操作系统版本升级后，上报服务器
                reportDeviceUpdate();
            } else {//已经注册deviceId，然后获取jpushID
                checkRegistration();//获取registrationId好进行绑定
            }
        }

        // Called whether or not a request chain started, pairing with JPushInterface.onPause in
        // onPause.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * 上报系统升级的问题
     */
    private void reportDeviceUpdate() {

        // Sends the new OS release, the app version name and the cached deviceId; if the package
        // lookup fails, appVersion is left out of the map.
        Map<String, String> map = new HashMap<>();
        map.put("systemVersion", Build.VERSION.RELEASE);
        //得到APP的版本
        PackageManager packageManager = this.getPackageManager();
        try {
            PackageInfo pi = packageManager.getPackageInfo(this.getPackageName(), 0);
            String verison = pi.versionName;
            map.put("appVersion", verison);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        map.put("deviceId", PreferencesUtils.getString(this, "deviceId", ""));
        map.put("type", "ANDROID");
        postResultData("/devices/updates", map, new DataBackCallback() {
            @Override
            public void onDataBackListener(String backStr, int statusCode) {
                // Only a 204 continues to checkRegistration; any other status ends the launch
                // chain here with the progress bar still showing.
                if (statusCode == 204) {
                    checkRegistration();
                }
            }
        });
    }

    /**
     * 每次打开app查看 系统版本是否已经升级
     */
    private boolean isSdkVersionChanged() {
        // Compares the current API level with the one saved under SDKINT, which is written in
        // requestDeviceId's callback. Only an increase counts: stored 23 and current 26 gives
        // true, while stored 26 and current 23, or equal values, give false.
        boolean result = false;

        int currentSdk = Build.VERSION.SDK_INT;
        int storedSdk = PreferencesUtils.getInt(SplashActivity.this, "SDKINT", -1);

        if (currentSdk != storedSdk) {
            if (currentSdk > storedSdk) {
                //当前版本高于本地记录的版本，则执行系统升级，上报服务器
                result = true;
            }
        }
        return result;
    }

    private void requestDeviceId() {
        HttpRequester registerDeviceRequester = new HttpRequester();
        registerDeviceRequester.registerDevice(this, new HttpRequester.ResultCallback() {
            @Override
            public void onBackListener(String string, int statusCode) {
                // The response goes to ResponseHandler first; SDKINT is saved whatever the status,
                // so later launches compare against this API level.
                ResponseHandler.handleResponse(SplashActivity.this, string, statusCode);
                PreferencesUtils.putInt(SplashActivity.this, "SDKINT", Build.VERSION.SDK_INT);
                // A non-200 status hides the progress bar and stops the launch chain; 200
                // continues with the push bind and update query.
                if (statusCode != 200) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    checkRegistration();
                }
            }
        });
    }

    /**
     * 将assets目录下的数据库文件拷贝到data/data目录下
     */
    private void copyAssetToFiles(final String dbName) {

        new Thread() {
            @Override
            public void run() {
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    File file = new File(getFilesDir(), dbName);
                    // A file that exists with a length above zero is kept; a missing or empty file
                    // is recopied from assets in 1024-byte chunks. Exceptions are only printed,
                    // and the finally block closes whichever streams were opened.
                    if (file.exists() && file.length() > 0) {
                        LogUtils.logInfo("SplashActivity", "数据库是存在的。无需拷贝");
                    } else {
                        is = getAssets().open(dbName);
                        fos = openFileOutput(dbName, MODE_PRIVATE);
                        byte[] buffer = new byte[1024];
                        int hasRead = 0;
                        while ((hasRead = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, hasRead);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }


    private void checkRegistration() {

        // An empty registration ID skips binding here, and the broadcast listener in onCreate can
        // bind once the ID arrives. The update query runs either way.
        String registrationId = JPushInterface.getRegistrationID(this);

        if (!registrationId.equals("")) {
            LogUtils.logDebug("-----> " + registrationId);
            if (!pushBound) {
                bindDevice(registrationId);
            }
        }
        checkAppUpdate();

    }

    private void bindDevice(String registrationId) {
        // Set before any request so that neither the listener nor checkRegistration can start
        // another bind, even when this call falls back to requestDeviceId.
        pushBound = true;

        String deviceId = PreferencesUtils.getString(this, "deviceId", "");//当前设备的id
        try {

            // With no deviceId the device is registered again instead of being bound.
            if (TextUtils.isEmpty(deviceId)) {
                //如果设备id不存在，那么重新获取一次设备Id
                requestDeviceId();
            } else {

                String versionName =
                        getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                Map<String, String> params = new HashMap<>();
                params.put("deviceId", deviceId);
                params.put("type", "ANDROID");
                params.put("appVersion", versionName);
                params.put("jpushId", registrationId);
                // The response body and status are not used.
                putResultData("/pretreatments/jpush", params, new DataBackCallback() {
                    @Override
                    public void onDataBackListener(String json, int statusCode) {

                    }
                });
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    private void initViews() {
        logoImage = (ImageView) findViewById(R.id.iv);
        progressBar = (ProgressBar) findViewById(R.id.pb);

        // RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, dropping alpha to
        // cut the bitmap's memory; the stream is closed right after decoding.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = this.getResources().openRawResource(R.drawable.loading);
        Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapDrawable bd = new BitmapDrawable(this.getResources(), bmp);
        logoImage.setImageDrawable(bd);

    }


    private void startSplashAnimation() {
        // Fades the logo from transparent to opaque over 2000 ms; fillAfter keeps it opaque after
        // the end, when the listener moves on.
        fadeAnimation = new AlphaAnimation(0f, 1f);
        fadeAnimation.setDuration(2000);
        fadeAnimation.setFillAfter(true);
        logoImage.startAnimation(fadeAnimation);
        fadeAnimation.setAnimationListener(new FadeAnimationListener());
    }


    /**
     * Deletes a previously downloaded APK when the fade starts, and leaves the splash when it
     * ends.
     */
    class FadeAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            goToNextPage();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {
            deleteOldApk();
        }

    }

    /**
     * 跳转到引导页或主页
     */
    protected void goToNextPage() {
        // The flag is false by default and is also set to false by checkAppUpdate on every 200
        // reply; false sends the user to GuideActivity, true to MainActivity.
        boolean isShow = PreferencesUtils.getBoolean(this, "is_user_guide_showed", false);
        // PatchService is started on every path out of the splash, before either page opens.
        startService(new Intent(this, PatchService.class));
        //如果缓存了用户名和密码，就帮助用户自动登录
        String username = PreferencesUtils.getString(SplashActivity.this, "username", null);
        String pwd = PreferencesUtils.getString(SplashActivity.this, "pwd", null);

        if (isShow) {
            // With both cached username and pwd non-empty, login runs without a dialog.
            // MainActivity opens after the reply whatever its status, and a 200 reply's token is
            // stored through setToken first.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(pwd)) {
                boolean needDialog = false;
                LoginHelper.login(SplashActivity.this, needDialog, null, null, new LoginHelper.LoginListener() {
                    @Override
                    public void onLoginListener(String backResult, int statusCode) {
                        if (statusCode == 200) {
                            //取出token并缓存
                            setToken(backResult);
                        }

                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        progressBar.setVisibility(View.GONE);
                        finish(SplashActivity.this);
                    }
                });
            } else {
                startActivity(new Intent(this, MainActivity.class));
                progressBar.setVisibility(View.GONE);
                finish(this);
            }

        } else {
            startActivity(new Intent(this, GuideActivity.class));
            progressBar.setVisibility(View.GONE);
            finish(this);
        }


    }

    /**
     * 查询版本更新数据
     */
    private void checkAppUpdate() {
        try {
            PackageInfo packageInfo;
            final PackageManager pm = getPackageManager();
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
            String verName = packageInfo.versionName;

            Map<String, String> params = new HashMap<>();
            params.put("appVersion", verName);
            params.put("type", "ANDROID");
            // Sends the installed versionName; the reply decides between the update dialog and the
            // fade animation. Statuses other than 200 and 404, and a JSON error, start neither,
            // leaving the splash on its progress bar.
            getResultData("/devices/android/updates", params, new DataBackCallback() {
                @Override
                public void onDataBackListener(String json, int statusCode) {
                    if (statusCode == 200) {
                        try {
                            //如果已经检测更新过就强制显示引导页一次
                            PreferencesUtils.putBoolean(SplashActivity.this, "is_user_guide_showed", false);
                            localVersionCode = packageInfo.versionCode;
                            JSONObject obj = new JSONObject(json);
                            apkUrl = obj.getString("url");
                            latestVersionName = obj.getString("version");
                            if (RegexUtils.isValidVersion(latestVersionName)) {

                                String[] versions = latestVersionName.split("\\.");
                                // Turns major.minor.patch into a number to compare with
                                // PackageInfo.versionCode: major times 10000, plus minor times
                                // 100, plus 10000, plus patch. For "2.3.4" that is 20000 + 300 +
                                // 10000 + 4 = 30304, so an installed versionCode of 30304 or more
                                // shows no dialog.
                                latestVersionCode =
                                        Integer.valueOf(versions[0]) * 10000 + Integer.valueOf(versions[1]) * 100 + 10000 + Integer.valueOf
                                                (versions[2]);

                                // The description is read from the discription key; a missing url,
                                // version or discription key throws JSONException, which is only
                                // printed.
                                String description = obj.getString("discription");
                                if (localVersionCode < latestVersionCode) {
                                    //发送更新消息
                                    Message msg = handler.obtainMessage();
                                    msg.what = 0;
                                    msg.obj = description;
                                    handler.sendMessage(msg);


                                } else {
                                    startSplashAnimation();
                                }
                            } else {
                                startSplashAnimation();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (statusCode == 404) {
                        startSplashAnimation();//开启启动图的渐显动画
                    }
                }
            });

        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 删除旧版本
     */
    private void deleteOldApk() {
        // This is the same path that downloadApk writes: the taskmall folder under external
        // storage, with a file named by the MD5 of "taskmall".
        File file = new File(Environment.getExternalStorageDirectory() + "/taskmall/" + Md5Utils.md5("taskmall") + ".apk");
        File localFileDir = new File(file.getParent());
        if (localFileDir.exists()) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void downloadApk(String down) {
        File file = new File(Environment.getExternalStorageDirectory() + "/taskmall/" + Md5Utils.md5("taskmall") + ".apk");
        File localFileDir = new File(file.getParent());
        // Clears any earlier file at the target path, or creates the taskmall directory with
        // mkdir, which makes only that one level.
        if (localFileDir.exists()) {
            if (file.exists()) {
                file.delete();
            }
        } else {
            localFileDir.mkdir();
        }
        //下载并显示进度
        HttpUtils http = new HttpUtils();
        http.download(down, Environment.getExternalStorageDirectory() + "/taskmall/" + Md5Utils.md5("taskmall") + ".apk", new RequestCallBack<File>() {
            @Override
            public void onFailure(HttpException e, String msg) {
                progressDialog.dismiss();
                ToastUtils.showMessage(SplashActivity.this, "下载失败");
                e.printStackTrace();

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                // Progress is set from byte counts cast to int, and the maximum is reset on each
                // callback.
                progressDialog.setMax((int) total);
                progressDialog.setProgress((int) current);
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                progressDialog.dismiss();
                File apk = new File(Environment.getExternalStorageDirectory() + "/taskmall/" + Md5Utils.md5("taskmall") + ".apk");
                // The downloaded file is installed only when its package name and signatures match
                // the running app; otherwise it is deleted and the same toast as a network failure
                // is shown.
                if (isSignedAsThisApp(apk)) {
                    installApk();
                } else {
                    apk.delete();
                    ToastUtils.showMessage(SplashActivity.this, "下载失败");
                }
            }
        });

    }

    /**
     * 校验安装包与当前应用的包名和签名一致
     */
    private boolean isSignedAsThisApp(File apk) {
        PackageManager pm = getPackageManager();
        // getPackageArchiveInfo parses the APK without installing it; null info, no signatures or
        // another package name each return false.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            Signature[] installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Arrays.equals needs the same number of signatures in the same order, each equal to
            // the installed one.
            return installed != null && Arrays.equals(installed, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 显示版本更新对话框。
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本更新:" + latestVersionName);
        builder.setMessage(updateDescription);
        // Cancelling is possible only with back, since outside touches are disabled below; it
        // finishes the splash without going on to the next page.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SplashActivity.this.finish(SplashActivity.this);

            }
        });
        // There is no negative button, so the only choices are updating or leaving via back.
        builder.setPositiveButton("立刻更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //申请读写存储权限
                PermissionUtils.requestPermission(SplashActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (PermissionUtils.requestPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    progressDialog = new ProgressDialog(SplashActivity.this);
                    progressDialog.setTitle("正在下载");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    //下载
                    downloadApk(apkUrl);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * 重写SDK23的申请权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first permission in the result is examined. A grant for either storage
        // permission starts the download only when apkUrl is set, which happens after a 200 update
        // reply, so a grant from the onResume request starts nothing here.
        if (requestCode == Constants.PermissionRequestCode.intValue()) {
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissions[0].equals(Manifest.permission
                            .READ_EXTERNAL_STORAGE)) {
                        if (!TextUtils.isEmpty(apkUrl)) {
                            progressDialog = new ProgressDialog(this);
                            progressDialog.setTitle("正在下载");
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                            //下载
                            downloadApk(apkUrl);
                        }
                    }
                } else {
                    ToastUtils.showMessage(this, "申请权限失败");
                }
            }
        }
    }

    /**
     * 安装应用
     */
    private void installApk() {
        // Widens the downloaded file's permissions through a shell chmod before the installer
        // reads it; a failure is printed and installation still goes ahead.
        String command = "chmod 777 " + Environment.getExternalStorageDirectory() + "/taskmall/" + Md5Utils.md5("taskmall") + ".apk";
        try {
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Opens the file URI with the package-archive MIME type in a new task so the system
            // installer handles it; any exception is only printed.
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/taskmall/" + Md5Utils.md5("taskmall") +
                    ".apk")), "application/vnd.android.package-archive");
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
