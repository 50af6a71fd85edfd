package cn.tm.taskmall.entity;

/**
 * Not Serializable; total_fee is a string, so an amount must be formatted before it is set.
 */
public class AliPay {

	/**
	 * 商户id
	 */
	public String partner;
	/**
	 * 商品标题
	 */
	public String subject;
	/**
	 * 支付宝id
	 */
	public String seller_id;
	/**
	 * 商品描述
	 */
	public String body;
	/**
	 * 商品价格
	 */
	public String total_fee;
	/**
	 * 签名
	 */
	public String sign;
	/**
	 * 商户生成交易标识
	 */
	public String out_trade_no;
	/**
	 * 支付宝post提交返回结果
	 */
	public String notify_url;
}
