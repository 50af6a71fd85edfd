package cn.tm.taskmall.entity;

import java.io.Serializable;

/**
 * Coordinates are strings, so parse them before any numeric use; award and earnestMoney are whole
 * ints. Serializable, so new fields must be too.
 */
public class AErrands implements Serializable {

	/**
	 * 出发地纬度
	 */
	public String startLatitude;
	/**
	 * 目的地经度
	 */
	public String stopLongitude;
	/**
	 * 托管状态：Valid有效，Invalid无效，Deleted已删除
	 */
	public String status;
	/**
	 * 任务说明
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
	 * 任务标题
	 */
	public String title;
	/**
	 * 目的地城市
	 */
	public String stopCity;
	/**
	 * 目的地详细信息
	 */
	public String stopLocation;
	/**
	 * 可否发起投诉
	 */
	public boolean canComplaint;
	/**
	 * 出发地详细地址
	 */
	public String startLocation;
	/**
	 * 任务金额
	 */
	public int award;
	/**
	 * 发布人id
	 */
	public String publisher;
	/**
	 * 积分说明
	 */
	public int earnestMoney;
	/**
	 * 目的地纬度
	 */
	public String stopLatitude;
	/**
	 * 出发地所在城市
	 */
	public String startCity;
	/**
	 * 紧急联系方式
	 */
	public String econtact;
	/**
	 * 任务附图
	 */
	public String[] pics;

}
