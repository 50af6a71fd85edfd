package cn.tm.taskmall.entity;

import java.io.Serializable;

/**
 * Serializable. canRefund is a Boolean object, null when never set, and unboxing a null throws.
 * Coordinates are strings; the time fields are longs that read 0 when unset.
 */
public class APErrands implements Serializable {

	/**
	 * 退款后是否到账(接单前，申诉前)
	 */
	public Boolean canRefund;
	/**
	 * 出发地纬度
	 */
	public String startLatitude;
	/**
	 * 目的地经度
	 */
	public String stopLongitude;
	/**
	 * 任务状态说明
	 */
	public String description;
	/**
	 * 出发地经度
	 */
	public String startLongitude;
	/**
	 * 接单人所退保证金到账（同意退款后）
	 */
	public String executor;
	/**
	 * 发布者联系方式
	 */
	public String pcontact;
	/**
	 * 任务配额
	 */
	public int award;
	/**
	 * 任务标题
	 */
	public String title;
	/**
	 * 目的地城市
	 */
	public String stopCity;
	/**
	 * 目的地地址
	 */
	public String stopLocation;
	/**
	 * 积分说明
	 */
	public int earnestMoney;
	/**
	 * 发布时间
	 */
	public long addTime;
	/**
	 * 支付时间
	 */
	public long payTime;
	/**
	 * 紧急联系方式
	 */
	public String econtact;
	/**
	 * 目的地纬度
	 */
	public String stopLatitude;
	/**
	 * 任务状态
	 */
	public String status;
	/**
	 * 出发地地址
	 */
	public String startLocation;
	/**
	 * 出发地城市
	 */
	public String startCity;
	/**
	 * 任务码
	 */
	public String code;
	/**
	 * 申请接单人数
	 */
	public int enrollNum;
	/**
	 * 任务接单时间
	 */
	public long acceptTime;
	/**
	 * 完成代跑时间
	 */
	public long finishTime;
	/**
	 * 任务审核时间
	 */
	public long checkTime;
	/**
	 * 任务附图
	 */
	public String[] pics;

}
