package cn.tm.taskmall.entity;

import java.io.Serializable;

/**
 * Serializable; canRefund is a primitive boolean here, so an unset value reads false rather than
 * null.
 */
public class APInquiry implements Serializable {

	/**
	 * 答题总数
	 */
	public int questionNum;
	/**
	 * 退款后是否到账(接单前，申诉前)
	 */
	public boolean canRefund;
	/**
	 * 任务标题
	 */
	public String title;
	/**
	 * 任务内容
	 */
	public String content;
	/**
	 * 接单人数
	 */
	public int sampleNum;
	/**
	 * 已完成答题数
	 */
	public int completeNum;
	/**
	 * 任务发布时间
	 */
	public long addTime;
	/**
	 * 任务支付时间
	 */
	public long payTime;
	/**
	 * 任务状态说明
	 */
	public String description;
	/**
	 * 任务完成时间
	 */
	public long finishTime;
	/**
	 * 任务状态
	 */
	public String status;
	/**
	 * 任务审核时间
	 */
	public long checkTime;
	/**
	 * 领取任务时的水晶币
	 */
	public int award;
}
