package cn.tm.taskmall.entity;

//其他参与情况
public class POther {
	/**
	 * Holds only id, title, discription, award and status, with no counters or times.
	 */
	public String id;
	public String title;
	public String discription;
	public int award;
	public String status;	//状态，累计，如 status:discover 发现，adopted 已采纳，rewardAlipay 支付宝奖励，rewardWx 微信奖励
	public String executor; //也有对象,id,portrait,nickname
	
}
