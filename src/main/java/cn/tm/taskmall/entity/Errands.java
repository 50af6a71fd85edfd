/*
 * List-item record for an errand task: id, title, description, award, status, top and
 * publisher-type flags, int start and stop values, and start and stop city and location strings.
 */
package cn.tm.taskmall.entity;

public class Errands {
	/**
	 * 任务ID
	 */
	public String id;
	/**
	 * 任务标题
	 */
	public String title;
	/**
	 * 是否置顶
	 */
	public String isTop;
	public int start;
	/**
	 * 实际总配额
	 */
	public int award;
	/**
	 * 任务描述
	 */
	public String description;
	public int stop;
	public String status;
	/**
	 * 起始城市
	 */
	public String startCity;
	public String publisherType;
	/**
	 *起始地点
	 */
	public String startLocation;
	/**
	 * 目的地城市
	 */
	public String stopCity;
	/**
	 * 目的地详细描述
	 */
	public String stopLocation;
}
