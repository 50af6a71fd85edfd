/*
 * Hands the "jpushID" extra, which MyPushReceiver sends on registration, to the one registered
 * listener, and ignores the broadcast when none is set.
 */
package cn.tm.taskmall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 此广播接收器用于 接收JPush注册ID的广播
 *
 */
public class JPushIDReceiver extends BroadcastReceiver {

	public interface JPushIdListener {
		void onJpushId(String jpushId);
	}

	private JPushIdListener listener;

	@Override
	public void onReceive(Context context, Intent intent) {
		String jpushId = intent.getStringExtra("jpushID");
		
		if (listener!=null) {
			listener.onJpushId(jpushId);
		}
	}

	/**
	 * Replaces any earlier listener; passing null stops delivery.
	 */
	public void setListener(JPushIdListener listener) {
		this.listener = listener;
	}

}
