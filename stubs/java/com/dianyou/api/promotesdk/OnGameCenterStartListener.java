// Stand-in for Dianyou's promote SDK game-center start listener interface.
package com.dianyou.api.promotesdk;

public interface OnGameCenterStartListener {
	void onSuccess();

	void onFail(int errorCode, String errorMsg);
}
