package cn.tm.taskmall.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import cn.tm.taskmall.receiver.ScreenObserver;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.PreferencesUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
    private int unreadCount;
    private final int delayMillis = 10 * 1000;
    private boolean wasInForeground, running = true;
    private int startCount = 0;  // startService()执行次数
    private HttpRequester httpClient;
    private ScreenObserver screenObserver;
    private final NotificationHandler handler = new NotificationHandler(this);

    static class NotificationHandler extends Handler {
        private final WeakReference<NotificationService> serviceRef;

        public NotificationHandler(NotificationService service) {
            serviceRef = new WeakReference<NotificationService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            NotificationService service = serviceRef.get();
            if (service != null) {
                service.pollUnreadCount();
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
        screenObserver.setListener(new ScreenObserver.ScreenListener() {
            @Override
            public void onScreenOn() {
                if (!ScreenObserver.isOtherAppOnTop(getApplicationContext()) && startCount > 0) {
                    handler.removeCallbacksAndMessages(null);
                    Message msg = handler.obtainMessage();
                    handler.sendMessageDelayed(msg, delayMillis);
                }
            }

            @Override
            public void onScreenOff() {
                if (!ScreenObserver.isOtherAppOnTop(getApplicationContext())) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        });
        if (startCount == 0) new Thread() {
            @Override
            public void run() {
                while (running) {
                    SystemClock.sleep(2000);
                    if (ScreenObserver.isOtherAppOnTop(NotificationService.this)) {
                        wasInForeground = true;
                        handler.removeCallbacksAndMessages(null);
                    } else {
                        if (wasInForeground) {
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
            pollUnreadCount();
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
        if (screenObserver != null) {
            screenObserver.unregister();
        }
        super.onDestroy();
    }

    //获取未读消息数量
    private void pollUnreadCount() {
        new Thread() {
            @Override
            public void run() {
                String token = PreferencesUtils.getString(getApplicationContext(), "token", "");
                httpClient.getRequest(getApplicationContext(), "/notifications/unread/quantities", null, token, new HttpRequester.ResultCallback() {
                    @Override
                    public void onBackListener(String result, int status) {
                        if (status == 200) {
                            try {
                                JSONObject obj = new JSONObject(result);
                                unreadCount = obj.getInt("quantity");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        Intent intent = new Intent();
                        intent.putExtra("quantity", unreadCount);
                        if (status == 404) {
                            //没有数据要把数值改为0
                            intent.putExtra("quantity", 0);
                        }
                        intent.putExtra("serviceType", "quantities");
                        intent.setAction("cn.tm.taskmall.services.NotificationService");
                        sendBroadcast(intent);

                        Message msg = handler.obtainMessage();
                        handler.sendMessageDelayed(msg, delayMillis);
                    }
                });
            }
        }.start();
    }
}
