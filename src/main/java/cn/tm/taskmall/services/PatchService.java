/*
 * Checks the server for a code patch every 30 minutes and, when one is offered, downloads it under
 * files/patch, hands it to the application's patchManager and increments a stored PatchVersion.
 * Scheduling uses what 0 messages delayed 30 minutes, whose handling calls checkPatch. checkPatch
 * and the download run on new threads, and every branch of checkPatch queues the next message. The
 * first start checks at once and starts a 2 s polling thread that removes pending checks while
 * another package has the top task and queues one when this app is back; screen on and off do the
 * same. No request is sent while PatchVersion is 0.
 */
package cn.tm.taskmall.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.receiver.ScreenObserver;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.Md5Utils;
import cn.tm.taskmall.util.PreferencesUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PatchService extends Service {
    /**
     * Read from preferences on each check, sent as patchNum, and incremented and saved after a
     * successful download.
     */
    private int patchVersion;

    /**
     * 30 × 60 × 1000 = 1800000 ms between checks.
     */
    private final int delayMillis = 30 * 60 * 1000;
    private boolean wasInForeground, running = true;
    private int startCount = 0;  // startService()执行次数
    private HttpRequester httpClient;
    private ScreenObserver screenObserver;
    /**
     * A stored PatchVersion equal to this, or a missing key, means checks only reschedule and
     * never contact the server.
     */
    private final int defaultVersion = 0;
    private PatchHandler handler = new PatchHandler(this);

    static class PatchHandler extends Handler {
        private final WeakReference<PatchService> serviceRef;

        public PatchHandler(PatchService service) {
            serviceRef = new WeakReference<PatchService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            PatchService service = serviceRef.get();
            if (service != null) {
                service.checkPatch();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logDebug("onStartCommand");
        if (httpClient == null) {
            httpClient = new HttpRequester();
        }
        screenObserver = new ScreenObserver(this);
        // setListener reports the current screen state immediately, so onScreenOn can run during
        // this call.
        screenObserver.setListener(new ScreenObserver.ScreenListener() {
            @Override
            public void onScreenOn() {
                // On the first start startCount is still 0 while setListener reports screen on, so
                // no delayed check is added on top of the immediate checkPatch below.
                if (!ScreenObserver.isOtherAppOnTop(getApplicationContext()) && startCount > 0) {
                    // Removing pending what 0 first keeps screen-on from adding a second queued
                    // check.
                    handler.removeMessages(0);
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    handler.sendMessageDelayed(msg, delayMillis);
                }
            }

            @Override
            public void onScreenOff() {
                if (!ScreenObserver.isOtherAppOnTop(getApplicationContext())) {
                    // Screen off cancels the pending check; the next one comes from screen on or
                    // from the polling thread.
                    handler.removeMessages(0);
                }
            }
        });
        if (startCount == 0) new Thread() {
            public void run() {
                while (running) {
                    SystemClock.sleep(2000);
                    // Example: while another app is on top every tick removes the pending check;
                    // on the first tick after this app returns one check is queued 30 minutes
                    // ahead and the flag resets.
                    if (ScreenObserver.isOtherAppOnTop(PatchService.this)) {
                        wasInForeground = true;
                        handler.removeMessages(0);
                    } else {
                        if (wasInForeground) {
                            Message msg = handler.obtainMessage();
                            msg.what = 0;
                            handler.sendMessageDelayed(msg, delayMillis);
                            wasInForeground = false;
                        }
                    }
                }
            }
        }.start();
        if (startCount == 0) {
            LogUtils.logDebug("index -->" + startCount);
            // The first start checks at once instead of after 30 minutes.
            checkPatch();
        }
        startCount++;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtils.logDebug("onDestroy");
        // Stops further checks, ends the polling loop after its sleep, then unregisters the last
        // observer created in onStartCommand.
        handler.removeMessages(0);
        running = false;
        screenObserver.unregister();
        super.onDestroy();
    }

    private void checkPatch() {
        new Thread() {
            @Override
            public void run() {
                // Read fresh each time so a version saved by a finished download is used on the
                // next check.
                patchVersion = PreferencesUtils.getInt(PatchService.this, "PatchVersion", defaultVersion);
                if (patchVersion == defaultVersion) {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    handler.sendMessageDelayed(msg, delayMillis);
                } else {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("patchNum", String.valueOf(patchVersion));
                    map.put("type", "ANDROID");
                    PackageManager manager = getPackageManager();
                    try {
                        // The app's own versionName goes into the query. If the package can't be
                        // found the check is skipped and the next one is still queued.
                        PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                        map.put("appVersion", info.versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        handler.sendMessageDelayed(msg, delayMillis);
                        return;
                    }
                    // Query carries patchNum, type and appVersion, and no token is passed.
                    httpClient.getRequest(getApplicationContext(), "/devices/android/patches", map, null, new HttpRequester.ResultCallback() {
                        @Override
                        public void onBackListener(String result, int statusCode) {
                            if (statusCode == 200) {
                                try {
                                    // Only a 200 reply with a patchUrl starts a download; a
                                    // missing key throws JSONException, which is only printed.
                                    final JSONObject obj = new JSONObject(result);
                                    final String url = obj.getString("patchUrl");
                                    downloadPatch(url);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The next check is queued whatever the reply, without waiting for the
                            // download to finish.
                            Message msg = handler.obtainMessage();
                            msg.what = 0;
                            handler.sendMessageDelayed(msg, delayMillis);
                        }
                    });
                }
            }
        }.start();
    }

    private void downloadPatch(final String url) {
        final HttpUtils downloader = new HttpUtils();
        // The file name is Md5Utils.md5 of the URL plus ".apatch" inside files/patch, so the same
        // URL always maps to the same path.
        final String patchPath = new File(new File(getFilesDir(), "patch"), Md5Utils.md5(url) + ".apatch").getAbsolutePath();
        new Thread() {
            public void run() {
                downloader.download(url, patchPath, new RequestCallBack<File>() {
                    @Override
                    public void onSuccess(ResponseInfo<File> fileResponseInfo) {
                        // Example: with PatchVersion 3 the check sends patchNum 3, and a
                        // successful download saves 4, so the next check asks with 4.
                        patchVersion += 1;
                        PreferencesUtils.putInt(PatchService.this, "PatchVersion", patchVersion);
                        DataApplication application = (DataApplication) getApplication();
                        try {
                            // The version is saved before addPatch runs, so an IOException here is
                            // only printed and the version stays advanced.
                            application.patchManager.addPatch(patchPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                    }
                });
            }
        }.start();
    }
}
