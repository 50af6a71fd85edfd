package cn.tm.taskmall.entity;

import java.io.Serializable;

/**
 * 大股东挂任务住过的数量状态
 *
 */
public class OnLineQuantities implements Serializable{

	/**
	 *正在重新编辑的任务数量
	 */
	public int REJECTED;
	/**
	 * 已经提交的任务数量
	 */
	public int COMMITTED;
	/**
	 * 待支付的任务数量
	 */
	public int PENDING;
	/**
	 * 重新支付之后的通过任务数量
	 */
	public int PASSED;
}
