/*
 * Uploads the device location with the stored adcode to the server and repeats every 10 minutes.
 * uploadLocation runs on a new thread, and after each attempt it clears the handler queue and
 * posts a delayed message whose handling calls uploadLocation again, so normally one cycle is
 * pending. On the first start it uploads at once and starts a 2 s polling thread. That thread
 * drops the pending cycle while another package owns the top task and re-arms it 10 minutes after
 * this app is back on top. Location arrives through the preference keys longitude, latitude and
 * adcode, which waitForLocation clears before asking LocationUtils for a fix.
 */
package cn.tm.taskmall.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.tm.taskmall.receiver.ScreenObserver;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LocationUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.PreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class InformationCollectionService extends Service {
    /**
     * Written by waitForLocation and read right after by uploadLocation on the same worker thread.
     */
    private String longitude;
    private String latitude;

    /**
     * 10 × 60 × 1000 = 600000 ms, the gap between upload attempts.
     */
    private final int delayMillis = 10 * 60 * 1000;
    private boolean wasInForeground, running = true;
    private HttpRequester httpClient;
    /**
     * Zero marks the first start, the only one that starts the polling thread and uploads
     * immediately.
     */
    private int startCount = 0;  // startService()执行次数
    private InformationHandler handler = new InformationHandler(this);

    static class InformationHandler extends Handler {
        private final WeakReference<InformationCollectionService> serviceRef;

        public InformationHandler(InformationCollectionService service) {
            serviceRef = new WeakReference<InformationCollectionService>(service);
        }

        /**
         * Every message triggers an upload; what is never checked.
         */
        @Override
        public void handleMessage(Message msg) {
            InformationCollectionService service = serviceRef.get();
            if (service != null) {
                service.uploadLocation();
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
        // Only the first start launches this loop, so repeated startService calls do not add
        // threads.
        if (startCount == 0) new Thread() {
            public void run() {
                while (running) {
                    SystemClock.sleep(2000);
                    if (ScreenObserver.isOtherAppOnTop(InformationCollectionService.this)) {
                        wasInForeground = true;
                        handler.removeCallbacksAndMessages(null);
                    } else {
                        if (wasInForeground) {
                            // Clears any queued cycle before posting one, so coming back to the
                            // top never leaves two cycles pending.
                            handler.removeCallbacksAndMessages(null);
                            Message msg = handler.obtainMessage();
                            handler.sendMessageDelayed(msg, delayMillis);
                            wasInForeground = false;
                        }
                    }
                }
            }
        }.start();
        if (startCount == 0) {
            LogUtils.logDebug("index -->" + startCount);
            // First start uploads at once instead of waiting 10 minutes.
            uploadLocation();
        }
        startCount++;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtils.logDebug("onDestroy");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        running = false;
        super.onDestroy();
    }

    private void uploadLocation() {
        new Thread() {
            @Override
            public void run() {
                final String token = PreferencesUtils.getString(getApplicationContext(), "token", "");
                // Blocks this worker thread until both coordinates appear in preferences, checking
                // once a second with no time limit.
                waitForLocation();
                LogUtils.logDebug("location", longitude + "--" + latitude);
                // If both values are exactly "0.0", nothing is sent and the next attempt is queued
                // 10 minutes out.
                if (longitude.equals("0.0") && latitude.equals("0.0")) {
                    handler.removeCallbacksAndMessages(null);
                    Message msg = handler.obtainMessage();
                    handler.sendMessageDelayed(msg, delayMillis);
                } else {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("longitude", longitude);
                    map.put("latitude", latitude);
                    String adcode = PreferencesUtils.getString(getApplicationContext(), "adcode", "");

                    //如果没有返回城市编号就不需要在发送待提交的信息了，因为也不知道是哪个城市的
                    if (TextUtils.isEmpty(adcode)) {
                        handler.removeCallbacksAndMessages(null);
                        Message msg = handler.obtainMessage();
                        handler.sendMessageDelayed(msg, delayMillis);
                        return;
                    } else {
                        map.put("adcode", adcode);
                        LogUtils.logInfo( "adcode--> " + adcode);
                    }

                    // Sends longitude, latitude and adcode with the stored token.
                    httpClient.postRequest(getApplicationContext(), "/locations/labels", map, token, new HttpRequester.ResultCallback() {
                        @Override
                        public void onBackListener(String result, int status) {
                            // Reschedules whatever the status, so a failed post is retried on the
                            // same 10 minute rhythm.
                            handler.removeCallbacksAndMessages(null);
                            Message msg = handler.obtainMessage();
                            handler.sendMessageDelayed(msg, delayMillis);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 等待位置服务返回有效的信息
     */
    private void waitForLocation() {
        // Clearing first makes the loop wait for a new fix instead of returning stale values at
        // once; adcode is cleared too, so uploadLocation only sees an adcode written for this fix.
        PreferencesUtils.putString(getApplicationContext(), "longitude", "");
        PreferencesUtils.putString(getApplicationContext(), "latitude", "");
        PreferencesUtils.putString(getApplicationContext(), "adcode", "");
        LocationUtils.startLocation(getApplicationContext());
        boolean flag = true;
        while (flag) {
            SystemClock.sleep(1000);
            longitude = PreferencesUtils.getString(getApplicationContext(), "longitude", "");
            latitude = PreferencesUtils.getString(getApplicationContext(), "latitude", "");
            // Ends only when both values are non-empty; the adcode is not waited for and may still
            // be empty when uploadLocation reads it.
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                flag = false;
            }
        }
    }
}
