/*
 * Serializable, field-only record of an inquiry task for the person answering it: title, content,
 * inquiry type, quota and likes, with progress as completeNum answered out of sampleNum over
 * questionNum questions.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class AExecutorInquiry implements Serializable {

	/**
	 * 任务状态说明
	 */
	public String description;
	/**
	 * 任务状态
	 */
	public String status;
	/**
	 * 可完成答题总量
	 */
	public int sampleNum;
	/**
	 * 任务被点赞总数
	 */
	public int credit;
	/**
	 * 当前已答题数
	 */
	public int completeNum;
	/**
	 * 任务配额
	 */
	public int actualAward;
	/**
	 * 被答题标题
	 */
	public String title;
	/**
	 * 问卷调查型详细任务
	 */
	public String content;
	/**
	 * 调查问卷
	 */
	public String inquiryType;
	/**
	 * 问卷总数
	 */
	public int questionNum;

}
