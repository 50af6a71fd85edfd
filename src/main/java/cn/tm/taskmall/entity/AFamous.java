/*
 * Serializable data holder for an enrollment-style activity task. It holds the place as a city, a
 * location and longitude/latitude strings, and the start and stop times as long values. It also
 * keeps the award, deposit, sample and enrollment counts, the contact details and a complaint
 * flag.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class AFamous implements Serializable {

	/**
	 * 招生信息
	 */
	public String content;
	public String city;
	/**
	 * 积分说明
	 */
	public int credit;
	public int earnestMoney;
	/**
	 * 紧急联系方式
	 */
	public String econtact;
	public String receiveMethod;
	/**
	 * 活动地点
	 */
	public String location;
	public int sampleNum;
	/**
	 * 发布人账号id
	 */
	public String publisher;
	/**
	 * Coordinates are kept as strings, not numbers, so parse them before doing any arithmetic.
	 */
	public String longitude;
	public String latitude;
	/**
	 * 活动开始时间
	 */
	public long startTime;
	/**
	 * 可否发起投诉
	 */
	public boolean canComplaint;
	/**
	 * 证件号码
	 */
	public String code;
	/**
	 * 活动标题
	 */
	public String title;
	/**
	 * 任务状态
	 */
	public String status;
	/**
	 * 报名人联系方式
	 */
	public String contact;
	/**
	 * 报名人数
	 */
	public int enrollNum;
	/**
	 * 退换营业时间
	 */
	public long stopTime;
	/**
	 * 任务金额
	 */
	public int award;
	public String discription;
}
