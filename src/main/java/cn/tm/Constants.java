package cn.tm;

/**
 * Shared flag values and a request timeout measured in seconds.
 */
public final class Constants {
	
	public static final Boolean ENABLED  = true;		//启用
	public static final Boolean DISABLED = false;		//禁用

	/* 超时时间 */
    public static final Integer TIMEOUT_SECONDS = 120;
}
