// Stand-in for Dianyou's promote SDK DYPromoteOpenApi: the SDK is absent, so isSupport() and
// checkSDKLoaded() answer false and no listener is ever called back.
package com.dianyou.api.promotesdk;

import android.app.Activity;
import android.content.Context;

public class DYPromoteOpenApi {
	private static final DYPromoteOpenApi INSTANCE = new DYPromoteOpenApi();

	public static DYPromoteOpenApi get() {
		return INSTANCE;
	}

	public void registerDYSDKLoadListener(Context context, DYSDKLoadListener listener) {
	}

	public void unRegisterDYSDKLoadListener(Context context, DYSDKLoadListener listener) {
	}

	public void enableDefaultFloatBallSetting() {
	}

	public void disableDefaultFloatBallSetting() {
	}

	public void hideFloatBallGlobal(Context context) {
	}

	public boolean isSupport() {
		return false;
	}

	public boolean checkSDKLoaded(Activity activity) {
		return false;
	}

	public void startDianyouCenter(Activity activity, OnGameCenterStartListener listener) {
	}
}
