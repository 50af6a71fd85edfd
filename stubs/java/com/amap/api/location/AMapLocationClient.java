// Stand-in for AMap's AMapLocationClient (a device's location service): startLocation() answers
// once on the main thread. With no fix it answers what the SDK reports without one (error 12,
// latitude/longitude 0.0, empty address fields); a test may set a fix with setLastKnownForTest.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
	private static AMapLocation lastKnown;

	private AMapLocationListener listener;

	public AMapLocationClient(Context context) {
	}

	// 测试用：设置设备的定位结果（null 表示没有定位）
	public static void setLastKnownForTest(AMapLocation location) {
		lastKnown = location;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
	}

	public void startLocation() {
		final AMapLocationListener target = listener;
		AMapLocation fix = lastKnown;
		if (fix == null) {
			fix = new AMapLocation("lbs");
			fix.setErrorCode(12);
		}
		final AMapLocation result = fix;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (target != null) {
					target.onLocationChanged(result);
				}
			}
		});
	}
}
