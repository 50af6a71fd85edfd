/*
 * Handles JPush SDK broadcasts by action. On a registration ID it rebroadcasts the ID inside the
 * app as cn.tm.taskmall.jpushID for JPushIDReceiver. On a custom message it builds a Notification
 * from the JSON extra and rebroadcasts it as cn.tm.taskmall.receiver.alert for AlertReceiver. That
 * happens only when a UID is stored, ScreenObserver does not report another app on top, no
 * excluded screen is on top, and the message is under five minutes old. Opening a notification
 * while another app is on top launches SplashActivity, and the other actions are only logged.
 */
package cn.tm.taskmall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.tm.taskmall.activity.SplashActivity;
import cn.tm.taskmall.entity.Notification;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.TimeUtils;

import com.google.gson.Gson;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此广播接收器用于 接收JPush广播
 *
 */
public class MyPushReceiver extends BroadcastReceiver {

	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// bundleToString runs on every broadcast, before the action is checked.
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + bundleToString(bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] Registration Id : " + JPushInterface.getRegistrationID(context));
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
			// 发送广播消息
			Intent intent2send = new Intent();
			intent2send.putExtra("jpushID", regId);
			intent2send.setAction("cn.tm.taskmall.jpushID");
			// setPackage keeps this broadcast inside the app's own package.
			intent2send.setPackage(context.getPackageName());
			context.sendBroadcast(intent2send);
		}  else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

			String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			LogUtils.logDebug(TAG, "接收到推送下来的自定义类型" + extra);
			String uid = PreferencesUtils.getString(context, "UID", "");
			
			Gson gson = new Gson();
			// Each early return drops the message without an alert: when another app is on top, or
			// when one of six screens (transition, splash, register, set password, login, find
			// password) is at the top.
			if (ScreenObserver.isOtherAppOnTop(context)) {
				return;
			} else if (ActivityStack.getTopActivityName(context).equals("cn.tm.taskmall.activity.TransitionActivity")) {
				return;
			} else if (ActivityStack.getTopActivityName(context).equals("cn.tm.taskmall.activity.SplashActivity")) {
				return;
			} else if (ActivityStack.getTopActivityName(context).equals("cn.tm.taskmall.activity.RegisterActivity")) {
				return;
			} else if (ActivityStack.getTopActivityName(context).equals("cn.tm.taskmall.activity.SetPasswrodActivity")) {
				return;
			} else if (ActivityStack.getTopActivityName(context).equals("cn.tm.taskmall.activity.LoginActivity")) {
				return;
			} else if (ActivityStack.getTopActivityName(context).equals("cn.tm.taskmall.activity.FindPwdActivity")) {
				return;
			} else if (!TextUtils.isEmpty(uid)) {
				
				// A non-empty stored UID is taken as a logged-in user; with none, nothing is sent.
				// Gson returns null for a null or empty extra, which the check below handles.
				Notification notification = gson.fromJson(extra, Notification.class);
				if (notification == null) {
					return;
				}
				// The message text comes from EXTRA_MESSAGE, not from the JSON extra.
				notification.content = bundle.getString(JPushInterface.EXTRA_MESSAGE);
				
				//当信息时间与接收到信息的时间之差小于5分钟，才会发出提醒
				if ( (TimeUtils.currentMillis()-notification.addTime) < 300000) {
					// 发送提醒广播
					Intent intentalert = new Intent();
					// The alert goes out only when now minus addTime is under 300000 ms. For
					// example, an addTime 200000 ms ago passes, and a future addTime gives a
					// negative difference, which also passes.
					Bundle bundlealert = new Bundle();
					bundlealert.putSerializable("notification", notification);							
					intentalert.putExtras(bundlealert);
					intentalert.setAction("cn.tm.taskmall.receiver.alert");
					intentalert.setPackage(context.getPackageName());
					// 发送广播消息
					context.sendBroadcast(intentalert);
					LogUtils.logDebug(TAG, "接收到推送下来的自定义类型 广播发送成功");
				}
				
			}
		}	else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			// Notifications shown by the SDK are only logged here; nothing is forwarded.
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知-->"+bundle.getString(JPushInterface.EXTRA_EXTRA));

			if (ScreenObserver.isOtherAppOnTop(context)) {
				//打开自定义的Activity
				Intent i = new Intent(context, SplashActivity.class);
				// A receiver context has no activity task, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK. When the app is already in front, a tap does nothing
				// here.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	// 拼接所有的 intent extra 数据  
	private static String bundleToString(Bundle bundle) {
		// Appends one "key, value" line per extra. The notification ID is read as an int, the
		// connection flag as a boolean, the JSON extra is expanded into one line per inner key,
		// and every other key is read as a string. An empty extra is skipped with a log, and bad
		// JSON is logged while the other keys are still appended.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
					Log.i(TAG, "This message has no Extra data");
					continue;
				}

				try {
					JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
					Iterator<String> it =  json.keys();

					while(it.hasNext()){
						String myKey = it.next().toString();
						sb.append("\nkey:" + key + ", value: [" +
								myKey + " - " +json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					Log.e(TAG, "Get message extra JSON error!");
				}

			}else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

}
