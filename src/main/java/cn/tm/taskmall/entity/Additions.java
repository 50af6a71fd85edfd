/*
 * Serializable record of one follow-up on a task: answer text, description, time, a status string
 * and attached pictures.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class Additions implements Serializable {

	/**
	 * 回复内容
	 */
	public String answer;
	/**
	 * 追加时间
	 */
	public long addTime;
	/**
	 * 任务状态(Unanswered,Answered,Checking,Passed,Rejected)
	 */
	public String status;
	/**
	 * 追加回复说明
	 */
	public String description;
	/**
	 * 任务附图
	 */
	public String[] pics;
	
}
