package cn.tm.taskmall.entity;

import java.io.Serializable;

/**
 * Serializable; canRefund is a Boolean object and null when unset, so unboxing it directly throws
 * a NullPointerException.
 */
public class APOther implements Serializable {

	/**
	 * 退款后是否到账(接单前，申诉前)
	 */
	public Boolean canRefund;
	/**
	 * 发布者联系方式
	 */
	public String pcontact;
	/**
	 * 申请接单人数
	 */
	public int enrollNum;
	/**
	 * 任务内容
	 */
	public String description;
	/**
	 * 紧急联系方式
	 */
	public String econtact;
	/**
	 * 任务标题
	 */
	public String title;
	/**
	 * 任务发布时间
	 */
	public long addTime;
	/**
	 * 任务支付时间
	 */
	public long payTime;
	/**
	 * 积分奖励接单人
	 */
	public int award;
	/**
	 * 任务接单时间
	 */
	public long acceptTime;
	/**
	 * 积分说明
	 */
	public int earnestMoney;
	/**
	 * 接单人
	 */
	public String executor;
	/**
	 * 接单人服代完成状态(CanReceive,NotReceived,Accepted,Refused)
	 */
	public String status;
	/**
	 * 任务完成时间
	 */
	public long finishTime;
	/**
	 * 领取码
	 */
	public String code;
	/**
	 * 任务审核时间
	 */
	public long checkTime;
	/**
	 * 图片
	 */
	public String[] pics;

}
