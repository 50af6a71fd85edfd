/*
 * Reads incoming SMS broadcasts, decodes each PDU in the "pdus" extra into an SmsMessage, and
 * passes the body of any message containing a fixed marker string to the registered SmsListener.
 */
package cn.tm.taskmall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import cn.tm.taskmall.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 此广播接收器用于 接收短信广播
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

	public interface SmsListener {
		void onSms(String content);
	}

	private SmsListener listener;

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.logError("content", "onReceive");
		// Only the SMS_RECEIVED action is processed; any other action is just logged by the line
		// above.
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			LogUtils.logError("content", "android.provider.Telephony.SMS_RECEIVED");
			Bundle bundle = intent.getExtras();
			Object[] objArray = (Object[]) bundle.get("pdus");
			// A long SMS arrives as several PDUs, and each one is tested and delivered on its own,
			// so the listener gets only the part that contains the marker, or several parts.
			for (Object obj : objArray) {
				SmsMessage sms = SmsMessage.createFromPdu((byte[]) obj);
				String number = sms.getDisplayOriginatingAddress();// 手机号
				String content = sms.getDisplayMessageBody();// 短信内容
				long timestampMillis = sms.getTimestampMillis();
				Date date = new Date(timestampMillis);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String text = format.format(date);

				// A match is dropped when no listener is set.
				if (content.contains("星桥任务") && listener!=null) {
					listener.onSms(content);          
				}

			}
		}
	}

	public void setListener(SmsListener listener) {
		this.listener = listener;
	}


}
