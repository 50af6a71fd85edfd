package cn.tm.taskmall.entity;

/**
 * Not Serializable. accessSecret and securityToken hold credentials, so keep them out of logs and
 * persistent storage.
 */
public class Images {

	/**
	 * 存储类型
	 */
	public String protocol;
	/**
	 * 访问ID
	 */
	public String accessId;
	/**
	 * 期限
	 */
	public String expiration;
	/**
	 * 存储区域
	 */
	public String endpoint;
	/**
	 * 密钥
	 */
	public String accessSecret;
	/**
	 * 回调地址
	 */
	public String callbackUrl;
	/**
	 * 文件保存位置
	 */
	public String resourceFolder;
	/**
	 * 文件名
	 */
	public String fileName;
	/**
	 * 容器
	 */
	public String bucket;
	/**
	 * 安全令牌
	 */
	public String securityToken;
	/**
	 * 回调Header
	 */
	public String callbackHost;
	/**
	 * 回调Body
	 */
	public String callbackBody;
	/**
	 * 回调类型
	 */
	public String callbackBodyType;
}
