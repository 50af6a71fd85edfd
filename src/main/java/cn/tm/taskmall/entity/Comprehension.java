/*
 * List-item record for a comprehension task: id, title, description, award, status, top flag,
 * publisher type, and int start and stop values.
 */
package cn.tm.taskmall.entity;

public class Comprehension {
	public int award;
	public int stop;
	public int start;
	public String publisherType;
	/**
	 * 任务状态
	 */
	public String status;
	/**
	 * 任务标题
	 */
	public String title;
	/**
	 * 任务ID
	 */
	public String id;
	/**
	 * 是否置顶
	 */
	public String isTop;
	public String answerStatus;
	/**
	 * 任务说明
	 */
	public String discription;
}
