/*
 * Routes broadcasts by their "serviceType" extra. "quantities" delivers the int "quantity" to the
 * QuantityListener, "notifications" delivers a serialized Notification list to the
 * NotificationsListener, and "chatlist" or any other value does nothing. Each listener is called
 * only if it has been set.
 */
package cn.tm.taskmall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.tm.taskmall.entity.Notification;

import java.util.List;

/**
 * 此广播接收器用于 接收通知数量变化等数据的广播
 * 
 */
public class NotificationReceiver extends BroadcastReceiver {

	public interface QuantityListener {
		void onQuantity(int quantity);
	}
	
	public interface NotificationsListener {
		void onNotifications(List<Notification> notifications);
	}

	private QuantityListener quantityListener;
	private NotificationsListener notificationsListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// The intent must carry extras that include a serviceType string.
		String data = bundle.getString("serviceType");
		if (data.equals("quantities")) {
			// getInt gives 0 when "quantity" is absent.
			int quantity = bundle.getInt("quantity");
			if (quantityListener != null) {
				quantityListener.onQuantity(quantity);
			}
		} else if (data.equals("notifications")) {
			List<Notification> notifications = (List<Notification>) intent.getSerializableExtra("notifications");
			if (notificationsListener != null) {
				notificationsListener.onNotifications(notifications);
			}
		}else if (data.equals("chatlist")) {
		}
	}

	public void setQuantityListener(QuantityListener listener) {
		this.quantityListener = listener;
	}
}
