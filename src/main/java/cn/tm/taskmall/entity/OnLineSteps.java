/*
 * Serializable step of an online task: id, step kind, url, comment, duration, commit text and
 * pictures, plus a nested OnLineStatus that carries the progress status with its own commit text
 * and picture array.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class OnLineSteps implements Serializable {


	public class OnLineStatus implements Serializable {

		/**
		 * 服代任务进度状态
		 */
		public String status;
		/**
		 * 接单者进入该任务进度，文字类提交
		 */
		public String commitText;
		/**
		 * 接单者进入该任务进度时，上传的照片
		 */
		public String[] commitPic;

	}

	/**
	 * 服代进度ID
	 */
	public String id;
	/**
	 * 进入步骤(Enroll, Confirm, Immediately, Upload)
	 */
	public String step;
	/**
	 * 链接url
	 */
	public String url;
	/**
	 * 评论
	 */
	public String comment;
	/**
	 * 持续时间
	 */
	public Integer duration;
	public String commitText;
	public OnLineStatus status;
	/**
	 * A single String here, unlike the String[] commitPic in OnLineStatus.
	 */
	public String commitPic;
	public String[] pic;
}
