/*
 * Checks whether the device has an active, available network. When there is none,
 * checkNetworkAndPrompt also shows a dialog that offers the wireless settings or closes the
 * screen. Both methods return the current state at once, without waiting for the user's choice.
 */
package cn.tm.taskmall.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

public class NetworkUtils {
	public static boolean isNetworkAvailable(final Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		boolean isAvailable = false;
        // With no active network this is null, which counts as unavailable.
        if (((manager.getActiveNetworkInfo()) != null)) {
            isAvailable = manager.getActiveNetworkInfo().isAvailable();
        }
        return isAvailable;
	}
	
	/**
	 * context must be an Activity: both buttons cast it, and the settings screen is opened for
	 * result with request code 0.
	 */
	public static boolean checkNetworkAndPrompt(final Context context) {
		ConnectivityManager cm  = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);

		cm.getActiveNetworkInfo();
		boolean enabled = false;
		
        if (((cm.getActiveNetworkInfo()) != null)) {
        	enabled = cm.getActiveNetworkInfo().isAvailable();
        }
        
        if (!enabled) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle("没有可用的网络").setMessage("是否对网络进行设置？");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int arg1) {
					// On API levels above 10 the public settings action is used; older systems get
					// an explicit component in the settings app.
					Intent intent = null;
					// 判断手机系统的版本 即API大于10 就是3.0或以上版本
					if (Build.VERSION.SDK_INT > 10) {
						intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					} else {
						intent = new Intent();
						intent.setClassName("com.android.settings",
								"com.android.settings.WirelessSettings");
					}
					((Activity) context).startActivityForResult(intent, 0);
				}
			}).setNeutralButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int arg1) {
					// Choosing No also finishes the calling Activity.
					dialog.dismiss();
					((Activity) context).finish();
				}
				
			});
			AlertDialog dialog = builder.create();
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
        
		return enabled;
	}
}
