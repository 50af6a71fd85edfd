/*
 * Process-wide application object that holds shared flags and the current user, and sets up
 * third-party SDKs at startup. attachBaseContext runs first: it attaches the promote SDK, hides
 * its float ball and registers a load listener. onCreate then starts push, crash reporting and hot
 * patching, and onTerminate unregisters the listener. The patch manager is keyed by the installed
 * version code, with preference values tracking the version code and patch version.
 */
package cn.tm.taskmall.activity;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import cn.jpush.android.api.JPushInterface;
import cn.tm.Constants;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.PreferencesUtils;

import com.alipay.euler.andfix.patch.PatchManager;
import com.bugtags.library.Bugtags;
import com.dianyou.api.promotesdk.ApplicationAttacher;
import com.dianyou.api.promotesdk.DYPromoteOpenApi;
import com.dianyou.api.promotesdk.DYSDKLoadListener;

public class DataApplication extends Application {
	private Users currentUser;
	private boolean sdkLoaded;
	private String channelCode;
	private long lastUpdateTime;
	private boolean floatBallShown;
	private boolean promoteEnabled;
	/**
	 * Public and assigned in onCreate; it stays null if the package lookup fails.
	 */
	public PatchManager patchManager;
	private boolean patchLoaded;
	/**
	 * Kept so that onTerminate can unregister the same listener instance that attachBaseContext
	 * registered.
	 */
	private DYSDKLoadListener sdkLoadListener;

	public boolean isSdkLoaded() {
		return sdkLoaded;
	}

	public void setSdkLoaded(boolean sdkLoaded) {
		this.sdkLoaded = sdkLoaded;
	}

	public String getChannelCode() {
		return channelCode;
	}

	public void setChannelCode(String channelCode) {
		this.channelCode = channelCode;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public boolean isFloatBallShown() {
		return floatBallShown;
	}

	public void setFloatBallShown(boolean floatBallShown) {
		this.floatBallShown = floatBallShown;
	}

	public Users getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(Users currentUser) {
		this.currentUser = currentUser;
	}

	public boolean isPatchLoaded() {
		return patchLoaded;
	}

	public void setPatchLoaded(boolean patchLoaded) {
		this.patchLoaded = patchLoaded;
	}

	public boolean isPromoteEnabled() {
		return promoteEnabled;
	}

	public void setPromoteEnabled(boolean promoteEnabled) {
		this.promoteEnabled = promoteEnabled;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Forwards application lifecycle events to the promote SDK; attachBaseContext, onTerminate
		// and onConfigurationChanged do the same.
		ApplicationAttacher.get().onCreate();
		JPushInterface.init(this);
		JPushInterface.setDebugMode(false);
		LogUtils.enabled = false;
		// Constants.ENABLED chooses between two Bugtags keys and invocation events: no invocation
		// event for one, the floating bubble for the other.
		if(Constants.ENABLED) {
			Bugtags.start("YOUR_BUGTAGS_APP_KEY", this, Bugtags.BTGInvocationEventNone);
		}else {
			Bugtags.start("YOUR_BUGTAGS_BETA_APP_KEY", this, Bugtags.BTGInvocationEventBubble);
		}
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			int currentCode = pi.versionCode;
			int lastCode = PreferencesUtils.getInt(this, "versionCode", 0);
			patchManager = new PatchManager(this);
			patchManager.init(String.valueOf(currentCode));//current version
			//新版本覆盖安装后，重置已应用补丁的版本信息
			if(currentCode > lastCode) {
				PreferencesUtils.putInt(this, "versionCode", currentCode);
				PreferencesUtils.putInt(this, "PatchVersion", 0);
			}
        } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// After an upgrade PatchVersion has just been reset to 0, so this raises it to 1. For
		// example, a stored versionCode of 5 with 6 installed ends with versionCode 6 and
		// PatchVersion 1. On a first install both steps run too, since the stored code defaults to
		// 0.
		if(PreferencesUtils.getInt(this, "PatchVersion", 0) == 0) {
			PreferencesUtils.putInt(this, "PatchVersion", 1);
		}
		LogUtils.logDebug("inited.");
		// Loads patches after init has set the version; patchManager is assigned only inside the
		// try block above.
		patchManager.loadPatch();
		LogUtils.logDebug("apatch loaded.");
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		ApplicationAttacher.get().attachBaseContext(this);
		// Called with false, which turns off the default float ball and hides it globally.
		applyFloatBallSetting(false);
		sdkLoadListener = new DYSDKLoadListener() {
			@Override
			public void onDYSDKLoadSuccess() {

			}

			@Override
			public void onDYSDKLoadFailed(int i, String s) {
				LogUtils.logInfo("promote load error,errorcode>" + i + ",errorMsg>" + s);
			}
		};
		DYPromoteOpenApi.get().registerDYSDKLoadListener(this, sdkLoadListener);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		ApplicationAttacher.get().onTerminate();
		DYPromoteOpenApi.get().unRegisterDYSDKLoadListener(this, sdkLoadListener);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ApplicationAttacher.get().onConfigurationChanged(newConfig);
	}

	private void applyFloatBallSetting(boolean isShouldFloatBallShown) {
		if (isShouldFloatBallShown) {
			//打开默认的浮动按钮
			DYPromoteOpenApi.get().enableDefaultFloatBallSetting();
		} else {
			DYPromoteOpenApi.get().disableDefaultFloatBallSetting();
			//隐藏浮动按钮
			DYPromoteOpenApi.get().hideFloatBallGlobal(this);
		}
	}

}
