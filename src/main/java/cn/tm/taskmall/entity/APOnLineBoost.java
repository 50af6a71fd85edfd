package cn.tm.taskmall.entity;

import java.io.Serializable;

/**
 * Serializable. topFee is a double while award and earnestMoney are ints, so arithmetic mixing
 * them widens to double.
 */
public class APOnLineBoost implements Serializable {

	/**
	 * 任务发布时间
	 */
	public long addTime;
	/**
	 * 任务内容
	 */
	public String content;
	/**
	 * 申请接单人数
	 */
	public int enrollNum;
	/**
	 * 任务完成时间
	 */
	public long finishTime;
	/**
	 * 实际总配额
	 */
	public double topFee;
	/**
	 * 任务状态
	 */
	public String status;
	/**
	 * 领取方式
	 */
	public String receiveMethod;
	/**
	 * 申请人联系方式
	 */
	public String contact;
	/**
	 * 任务标题
	 */
	public String title;
	/**
	 * 退款后是否到账(接单前，申诉前)
	 */
	public boolean canRefund;
	/**
	 * 任务审核时间
	 */
	public long checkTime;
	/**
	 * 入围人数
	 */
	public int sampleNum;
	/**
	 * 已完成答题次数
	 */
	public int completeNum;
	/**
	 * 任务配额
	 */
	public int award;
	/**
	 * 积分说明
	 */
	public int earnestMoney;
	/**
	 * 退换营业时间
	 */
	public long stopTime;
	/**
	 * 任务类型id
	 */
	public String typeId;
	/**
	 * 任务类型名字
	 */
	public String typeName;
	/**
	 * 任务支付时间
	 */
	public long payTime;
	/**
	 * 任务状态说明
	 */
	public String description;
	/**
	 * 退回任务和驳回任务理由
	 */
	public String reason;
}
