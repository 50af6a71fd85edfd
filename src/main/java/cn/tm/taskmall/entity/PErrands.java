package cn.tm.taskmall.entity;

/**
 * 我的服务代办
 *
 */
public class PErrands {
	/**
	 * 接单者Id
	 */
	public String executor;
	/**
	 * 服务代办id
	 */
	public String id;
	/**
	 * 目的地具体位置
	 */
	public String stopLocation;
	/**
	 * 任务配额
	 */
	public int award;
	/**
	 * 目的地城市位置
	 */
	public String stopCity;
	/**
	 * 任务状态
	 */
	public String status;
	/**
	 * 任务标题
	 */
	public String title;
	/**
	 * 任务描述
	 */
	public String discription;
	/**
	 * 出发地具体位置
	 */
	public String startLocation;
	/**
	 * 出发地城市位置
	 */
	public String startCity;
}
