// Stand-in for Dianyou's promote SDK load listener interface.
package com.dianyou.api.promotesdk;

public interface DYSDKLoadListener {
	void onDYSDKLoadSuccess();

	void onDYSDKLoadFailed(int errorCode, String errorMsg);
}
