// Stand-in for Dianyou's promote SDK ApplicationAttacher: the lifecycle calls are accepted and do nothing.
package com.dianyou.api.promotesdk;

import android.app.Application;
import android.content.res.Configuration;

public class ApplicationAttacher {
	private static final ApplicationAttacher INSTANCE = new ApplicationAttacher();

	public static ApplicationAttacher get() {
		return INSTANCE;
	}

	public void attachBaseContext(Application application) {
	}

	public void onCreate() {
	}

	public void onTerminate() {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}
}
