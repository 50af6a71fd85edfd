package cn.tm.taskmall.entity;

/**
 * 微信支付下单结果，字段原样交给微信的 PayReq；orderNo 用于查询订单状态。
 */
public class WxPay {

	/**
	 * 应用id
	 */
	public String appid;
	/**
	 * 商户号
	 */
	public String partnerid;
	/**
	 * 预支付交易会话id
	 */
	public String prepayid;
	/**
	 * 随机字符串
	 */
	public String noncestr;
	/**
	 * 时间戳
	 */
	public String timestamp;
	/**
	 * 签名
	 */
	public String sign;
	/**
	 * 商户订单号
	 */
	public String orderNo;
}
