/*
 * Passes the Notification carried in an alert broadcast's "notification" extra to the one
 * registered AlertListener; if none is set, the broadcast is dropped.
 */
package cn.tm.taskmall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.tm.taskmall.entity.Notification;

/**
 * 此广播接收器用于 接收推送提醒的广播
 *
 */
public class AlertReceiver extends BroadcastReceiver {

	public interface AlertListener {
		void onAlert(Notification notification);
	}

	private AlertListener listener;

	@Override
	public void onReceive(Context context, Intent intent) {
		// If the extra is absent this is null and is still passed on as is.
		Notification notification = (Notification) intent
				.getSerializableExtra("notification");
		
		if (listener!=null) {
			listener.onAlert(notification);
		}
	}

	public void setListener(AlertListener listener) {
		this.listener = listener;
	}

}
