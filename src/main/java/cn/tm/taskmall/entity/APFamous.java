/*
 * Serializable data holder for a publisher's view of an enrollment-style activity task. On top of
 * the activity details it adds lifecycle timestamps (added, paid, checked, finished), refund
 * permission and three counts: confirmed, enrolled and sample. Its only behaviour is toString,
 * which renders most fields on one line.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class APFamous implements Serializable {

	public long addTime;
	/**
	 * 任务均值
	 */
	public int award;
	/**
	 * 是否允许退款
	 */
	public boolean canRefund;
	/**
	 * 任务审核时间
	 */
	public long checkTime;
	/**
	 * 城市
	 */
	public String city;
	/**
	 * 已确认的人的数量
	 */
	public int confirmNum;
	/**
	 * 发布者联系方式
	 */
	public String contact;
	/**
	 * 活动内容
	 */
	public String content;
	/**
	 * 任务说明
	 */
	public String discription;
	/**
	 * 保证金
	 */
	public int earnestMoney;
	/**
	 * 报名的用户数
	 */
	public int enrollNum;
	/**
	 * 任务完成时间
	 */
	public long finishTime;
	/**
	 * 纬度
	 */
	public String latitude;
	/**
	 * 活动地点
	 */
	public String location;
	/**
	 * 经度
	 */
	public String longitude;
	/**
	 * 任务支付时间
	 */
	public long payTime;
	/**
	 * 是否在线汇款(Offline,Online)
	 */
	public String receiveMethod;
	/**
	 * 可参预的人数
	 */
	public int sampleNum;
	/**
	 * 任务开始时间
	 */
	public long startTime;
	/**
	 * 任务状态
	 */
	public String status;
	/**
	 * 任务结束时间
	 */
	public long stopTime;
	/**
	 * 活动标题
	 */
	public String title;

	/**
	 * Builds a bracketed field=value list. City, canRefund, checkTime and confirmNum are left out,
	 * so they never appear in this text.
	 */
	@Override
	public String toString() {
		return "APFamous [contact=" + contact + ", status=" + status
				+ ", sampleNum=" + sampleNum + ", enrollNum=" + enrollNum
				+ ", award=" + award + ", earnestMoney=" + earnestMoney
				+ ", title=" + title + ", discription=" + discription
				+ ", content=" + content + ", receiveMethod=" + receiveMethod
				+ ", location=" + location + ", longitude=" + longitude
				+ ", latitude=" + latitude + ", startTime=" + startTime
				+ ", stopTime=" + stopTime + ", addTime=" + addTime
				+ ", payTime=" + payTime + ", finishTime=" + finishTime + "]";
	}

}
