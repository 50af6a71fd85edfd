/*
 * Watches screen-on, screen-off and unlock broadcasts, passes the first two to a single
 * ScreenListener, and offers static checks of screen state and of which package owns the top task.
 * setListener stores the listener, registers the receiver and reports the current screen state at
 * once. The listener therefore hears the state immediately and again on each later broadcast;
 * unregister must be called on the same context afterwards. isScreenOn calls
 * PowerManager.isScreenOn through a Method looked up by reflection in the constructor and kept in
 * a static field that all instances share.
 */
package cn.tm.taskmall.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import cn.tm.taskmall.util.LogUtils;

import java.lang.reflect.Method;
import java.util.List;

public class ScreenObserver {
    private static String TAG = "ScreenObserver";

    private Context context;
    private ScreenReceiver screenReceiver;
    private ScreenListener listener;
    /**
     * Shared by all instances, and each constructor looks it up again and overwrites it; it stays
     * null if no lookup has succeeded, which isScreenOn reports as false.
     */
    private static Method screenOnMethod;

    public interface ScreenListener {
        void onScreenOn();

        void onScreenOff();
    }

    private class ScreenReceiver extends BroadcastReceiver {
        private String lastAction = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlock (ACTION_USER_PRESENT) is only logged; the listener hears only screen on and
            // screen off.
            lastAction = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(lastAction)) {
                // The listener is null only after setListener(null), and then screen events are
                // ignored.
                if (listener != null) {
                    listener.onScreenOn();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(lastAction)) {
                if (listener != null) {
                    listener.onScreenOff();
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(lastAction)) {
                LogUtils.logDebug("---->屏幕解锁完成");
            }
        }
    }

    public ScreenObserver(Context context) {
        this.context = context;
        screenReceiver = new ScreenReceiver();
        try {
            // Reflective lookup: if it fails the failure is only logged and the field keeps its
            // previous value.
            screenOnMethod = PowerManager.class.getMethod("isScreenOn");
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "API < 7," + e);
        }
    }

    public void setListener(ScreenListener listener) {
        this.listener = listener;
        // Each call runs registerReceiver again with the same receiver, so the filter below is
        // registered on every call.
        registerScreenReceiver();
        // The initial report goes through the same callbacks as broadcasts, so callers see the
        // current state at once instead of waiting for the next change.
        notifyScreenState();
    }

    private void notifyScreenState() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (isScreenOn(pm)) {
            if (listener != null) {
                listener.onScreenOn();
            }
        } else {
            if (listener != null) {
                listener.onScreenOff();
            }
        }
    }

    public void unregister() {
        // setListener must have registered the receiver first; Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        context.unregisterReceiver(screenReceiver);
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(screenReceiver, filter);
    }

    /**
     * 判断屏幕是否点亮
     */
    private static boolean isScreenOn(PowerManager pm) {
        boolean screenState;
        try {
            // Any exception, including a NullPointerException from a null Method, is read as
            // screen off.
            screenState = (Boolean) screenOnMethod.invoke(pm);
        } catch (Exception e) {
            screenState = false;
        }

        return screenState;
    }

    /**
     * 判断前台是否为其他应用
     */
    public static boolean isOtherAppOnTop(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // At most one task, the top one, comes back. An empty list gives false; a top activity
        // from another package gives true.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager
                .getRunningTasks(1);
        return !tasks.isEmpty()
                && !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
    }
}
