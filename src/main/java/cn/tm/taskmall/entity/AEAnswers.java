/*
 * Serializable data holder for one answer task as seen by whoever takes it: the publisher, counts
 * of views, answers and adoptions, read and follow flags, and the trust and completion statuses.
 * Flag fields such as isFollow, isViewed and isAnonymity are strings holding "true" or "false",
 * not booleans, so compare them as text.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;
import java.util.List;

public class AEAnswers implements Serializable {

	/**
	 *任务描述
	 */
	public String description;
	/**
	 *任务接单人昵称
	 */
	public String nickname;
	/**
	 *是否隐藏点赞数
	 */
	public String showType;
	/**
	 *任务查看数
	 */
	public int viewNum;
	/**
	 *任务是否允许点赞(true,false)
	 */
	public String isFollow;
	/**
	 *任务留言数
	 */
	public int answerNum;
	/**
	 *任务发布人id
	 */
	public String publisher;
	/**
	 *托管状态(Valid,Invalid)
	 */
	public String status;
	/**
	 *对任务的完成状态(NotReceived,Accepted,Refused,Finished,Closed,Checking,Checked,CanComplaint)
	 */
	public String taskStatus;
	/**
	 *是否已读(true,false)
	 */
	public String isViewed;
	/**
	 *真实任务配额数
	 */
	public double actualAward;
	/**
	 * Follow-up entries attached to this task, each an Additions record.
	 */
	public List<Additions> additions;
	/**
	 *任务id
	 */
	public String id;
	/**
	 *是否匿名(true,false)
	 */
	public String isAnonymity;
	/**
	 *是否采纳(0未采纳,1采纳)
	 */
	public String isAdopted;
	/**
	 *任务标题
	 */
	public String title;
	public String[] pics;
	/**
	 *已采纳数
	 */
	public int adoptedNum;
	/**
	 *头像照片名
	 */
	public String portrait;
	public long addTime;
	public String typeName;
}
