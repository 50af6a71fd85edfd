/*
 * Serializable, field-only holder for one comprehension task's detail: title, question text and
 * qid, award, and progress as completeNum answers against the sampleNum required.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class AComprehension implements Serializable {

	/**
	 * 任务状态说明
	 */
	public String content;
	/**
	 * 状态
	 */
	public String status;
	
	public String qid;
	public String question;
	/**
	 * 任务被点赞总数
	 */
	public int credit;
	/**
	 * 当前答题总数
	 */
	public int completeNum;
	public int award;
	/**
	 * 要完成的答题总数
	 */
	public int sampleNum;
	public String title;
	public String answerStatus;
}
