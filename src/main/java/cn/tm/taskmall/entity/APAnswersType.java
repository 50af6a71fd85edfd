/*
 * Serializable record for one answer-task type: its id, its display name and two icon URLs.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class APAnswersType implements Serializable {

	/* 任务类型id */
	public String id;
	/* 大图标的url */
	public String bigImgUrl;
	/* 小圆圈右下角标记的url */
	public String smallImgUrl;
	/* 任务类型名 */
	public String name;

}
