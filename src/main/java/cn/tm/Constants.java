package cn.tm;

/**
 * Shared flag values, a request timeout measured in seconds and the runtime permission request code.
 */
public final class Constants {
	
	public static final Boolean ENABLED  = true;		//启用
	public static final Boolean DISABLED = false;		//禁用

	/* 超时时间 */
    public static final Integer TIMEOUT_SECONDS = 120;

	/* 运行时权限申请的请求码 */
	public static final Integer PermissionRequestCode = 100;
}
