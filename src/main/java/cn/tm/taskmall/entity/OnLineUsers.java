/*
 * One executor on an online task: uid, nickname, code, executorStatus, a selection flag and a list
 * of Procedure progress entries, each with a pid, status, commit text and pictures.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;
import java.util.List;

public class OnLineUsers {

	public class Procedure implements Serializable {

		/**
		 * 服代进度记录ID
		 */
		public String pid;
		/**
		 * 此次提交的自定义文字说明
		 */
		public String commitText;
		/**
		 * 此次提交的图片
		 */
		public String[] commitPic;
		/**
		 * 服代任务进度状态（NotReceived，Confirmed，Completed）
		 */
		public String status;
	}

	public String executorStatus;

	/**
	 * 接单者用户ID
	 */
	public String uid;
	/**
	 * 接单者昵称
	 */
	public String nickname;

	/**
	 * 服务代办任务报警编码
	 */
	public String code;

	/**
	 * Named status, but it holds the Procedure history rather than a single status string.
	 */
	public List<Procedure> status;
	public boolean isSelOptions;
}
