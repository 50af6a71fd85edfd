package cn.tm.taskmall.entity;

import java.io.Serializable;

/**
 * Serializable. isDefault is a string flag, and postcode stays a string so leading zeros survive.
 */
public class Address implements Serializable {

	/**
	 * 行政规划代码
	 */
	public String adcode;
	/**
	 * 收货人电话
	 */
	public String contact;
	/**
	 * 是否是索要钻石任务默认地址
	 */
	public String isDefault;
	/**
	 * 地址id
	 */
	public String id;
	/**
	 * 邮编
	 */
	public String postcode;
	/**
	 * 收货人
	 */
	public String receiver;
	/**
	 * 区
	 */
	public String district;
	/**
	 * 省
	 */
	public String province;
	/**
	 * 详细地址
	 */
	public String addr;
	/**
	 * 市
	 */
	public String city;
}
