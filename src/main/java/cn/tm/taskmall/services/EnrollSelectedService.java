/*
 * Runs in the background and, whenever the screen turns on with this app's task on top, or this
 * app returns to the top after another package held it, asks the server for a pending selection. A
 * successful reply becomes a broadcast carrying a Notification. Work passes through EnrollHandler
 * on the thread that built the service: message 1 starts requestPendingEnroll on a new thread. Its
 * HTTP callback posts message 2 with the body, which is parsed into selected and broadcast. The
 * first onStartCommand also starts a thread that checks the top task every 2 s, until onDestroy
 * clears running.
 */
package cn.tm.taskmall.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import cn.tm.taskmall.receiver.ScreenObserver;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.entity.EnrollSelected;
import cn.tm.taskmall.entity.Notification;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;

public class EnrollSelectedService extends Service {
    private ScreenObserver screenObserver;
    /**
     * Loop condition of the polling thread; onDestroy sets it false, so the loop ends after its
     * current 2 s sleep.
     */
    private boolean running = true;
    private EnrollSelected selected;
    private HttpRequester httpClient;
    private EnrollHandler handler = new EnrollHandler(this);
    /**
     * Set by the polling thread while another package owns the top task, and cleared once a fetch
     * has been queued after this app is back on top.
     */
    private boolean wasInForeground;

    /**
     * Holds the service only weakly, so a queued message does not keep a destroyed service
     * reachable; messages arriving after collection are dropped.
     */
    static class EnrollHandler extends Handler {
        private final WeakReference<EnrollSelectedService> serviceRef;

        public EnrollHandler(EnrollSelectedService service) {
            serviceRef = new WeakReference<EnrollSelectedService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            EnrollSelectedService service = serviceRef.get();
            if (service != null) {
                // what 1 starts a fetch; what 2 carries the reply body as a String in obj.
                if (msg.what == 1) {
                    service.requestPendingEnroll();
                } else if (msg.what == 2) {
                    Gson gson = new Gson();
                    try {
                        // Malformed JSON is only printed and ends handling. An empty body makes
                        // Gson return null, which the next check also drops.
                        service.selected = gson.fromJson((String) msg.obj, EnrollSelected.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (service.selected == null) {
                        return;
                    }
                    // Status, notification type and the selected flag are fixed values; only
                    // taskType, content and taskId come from the reply.
                    Notification notification = new Notification();
                    notification.taskStatus = "INPROGRESS";
                    notification.notificationType = "INNER_TASK";
                    notification.isSelected = "YES";
                    notification.taskType = service.selected.type;
                    notification.content = "恭喜您，您已被选中参与" + service.selected.title + "任务，快去看看吧！";
                    notification.taskId = service.selected.id;

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("notification", notification);
                    intent.putExtras(bundle);
                    // The Notification travels under the extra key "notification" to any receiver
                    // registered for this action.
                    intent.setAction("cn.tm.taskmall.receiver.alert");
                    service.sendBroadcast(intent);
                }
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // True only on the first start of this instance; later starts reuse the observer and do
        // not start a second polling thread.
        boolean first = screenObserver == null;
        if (first) {
            screenObserver = new ScreenObserver(this);
        }
        if (httpClient == null) {
            httpClient = new HttpRequester();
        }
        // Runs on every start. It replaces the listener, registers the receiver again and reports
        // the screen state at once, so a start with the screen on and this app on top triggers a
        // fetch immediately.
        screenObserver.setListener(new ScreenObserver.ScreenListener() {
            @Override
            public void onScreenOn() {
                if (!ScreenObserver.isOtherAppOnTop(getApplicationContext())) {
                    // Clearing the queue first leaves at most one what 1 pending, and also drops
                    // any what 2 not yet handled.
                    handler.removeCallbacksAndMessages(null);
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onScreenOff() {
                if (!ScreenObserver.isOtherAppOnTop(getApplicationContext())) {
                    // With the screen off, pending fetches and undelivered replies are discarded.
                    handler.removeCallbacksAndMessages(null);
                }
            }
        });
        if (first) new Thread() {
            public void run() {
                while (running) {
                    SystemClock.sleep(2000);
                    // Example: the user switches to another app, so the next 2 s tick sets
                    // wasInForeground. On the first tick after they return, one what 1 is sent and
                    // the flag resets, so each return triggers exactly one fetch.
                    if (ScreenObserver.isOtherAppOnTop(EnrollSelectedService.this)) {
                        wasInForeground = true;
                        handler.removeCallbacksAndMessages(null);
                    } else {
                        if (wasInForeground) {
                            Message msg = new Message();
                            msg.what = 1;
                            handler.sendMessage(msg);
                            wasInForeground = false;
                        }
                    }
                }
            }
        }.start();
        return super.onStartCommand(intent, flags, startId);
    }

    private void requestPendingEnroll() {
        new Thread() {
            @Override
            public void run() {
                // With no token stored an empty string is sent, and the request still goes out.
                String token = PreferencesUtils.getString(getApplicationContext(), "token", "");
                httpClient.getRequest(getApplicationContext(), "/executors/errands/needs/pop", null, token, new HttpRequester.ResultCallback() {
                    @Override
                    public void onBackListener(String result, int status) {
                        // Only status 200 is forwarded; other replies are dropped, and nothing is
                        // retried until the next screen-on or return.
                        if (status == 200) {
                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = result;
                            handler.sendMessage(msg);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // Pending messages are cleared, the polling loop is stopped and the receiver is
        // unregistered. screenObserver is still null if onStartCommand never ran.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        running = false;
        if (screenObserver != null) {
            screenObserver.unregister();
        }
        super.onDestroy();
    }
}
