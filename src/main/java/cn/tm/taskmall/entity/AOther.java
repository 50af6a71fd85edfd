package cn.tm.taskmall.entity;

import java.io.Serializable;

/**
 * Serializable; canComplaint is a primitive boolean, so it reads false when never set.
 */
public class AOther implements Serializable {

	/**
	 * 保证金到账（同意退款后）
	 */
	public String executor;
	/**
	 * 任务配额
	 */
	public int award;
	/**
	 * 积分说明
	 */
	public int earnestMoney;
	/**
	 * 任务说明
	 */
	public String description;
	/**
	 * 紧急联系方式
	 */
	public String econtact;
	/**
	 * 任务状态
	 */
	public String status;
	/**
	 * 发布人账号id
	 */
	public String publisher;
	/**
	 * 发布者联系方式
	 */
	public String pcontact;
	/**
	 * 可否发起投诉
	 */
	public boolean canComplaint;
	/**
	 * 任务标题
	 */
	public String title;
	/**
	 * 任务附图
	 */
	public String[] pics;
}
