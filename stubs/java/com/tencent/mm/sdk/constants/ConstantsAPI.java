// Stand-in for the WeChat SDK's ConstantsAPI: the request/response type codes (the SDK's values).
package com.tencent.mm.sdk.constants;

public final class ConstantsAPI {
	public static final int COMMAND_SENDAUTH = 1;
	public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
	public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;
	public static final int COMMAND_PAY_BY_WX = 5;
	public static final int COMMAND_LAUNCH_BY_WX = 6;
}
