/*
 * List-item record for a general task: id, title, description, award, status, top and
 * publisher-type flags, and int start and stop values.
 */
package cn.tm.taskmall.entity;

public class Other {
	public int award;
	public int stop;
	public int start;
	public String status;
	/**
	 * 任务是否（CMS）
	 */
	public String publisherType;
	/**
	 * 任务描述
	 */
	public String description;
	/**
	 * 任务标题
	 */
	public String title;
	public String id;
	/**
	 *是否置顶（Yes，No）
	 */
	public String isTop;
}
