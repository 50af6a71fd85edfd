package cn.tm.taskmall.entity;

import java.io.Serializable;

/**
 * Serializable; remainTime is an Integer, so it is null when never set, unlike the int counters
 * that default to 0.
 */
public class AOnLineBoosts implements Serializable {

	/**
	 * 申请者证件号码
	 */
	public String code;
	/**
	 * 积分奖励接单人
	 */
	public int credit;
	/**
	 * 任务状态说明
	 */
	public String description;
	/**
	 * 发布人账号id
	 */
	public String publisher;
	/**
	 * 任务状态
	 */
	public String status;
	/**
	 * 申请者联系方式
	 */
	public String contact;
	/**
	 * 报名人数
	 */
	public int enrollNum;
	/**
	 * 实际任务配额
	 */
	public int actualAward;
	/**
	 * 领取方式
	 */
	public String receiveMethod;
	/**
	 * 可否申诉
	 */
	public boolean canComplaint;
	/**
	 * 入围人数
	 */
	public int sampleNum;
	/**
	 * 投诉次数
	 */
	public int complaintNum;
	/**
	 * 剩余时间（分钟）
	 */
	public Integer remainTime;
	/**
	 * 积分说明
	 */
	public int earnestMoney;
	/**
	 * 紧急联系方式
	 */
	public String econtact;
	/**
	 * 任务标题
	 */
	public String title;
	/**
	 * 任务内容
	 */
	public String content;
	/**
	 * 退换营业执照时间
	 */
	public long stopTime;
	public String typeId;
	public String typeName;
}
