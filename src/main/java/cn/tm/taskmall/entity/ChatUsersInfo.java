/*
 * Serializable header data for a chat: the recipient's nickname, portrait, phone, website, note
 * and description, the related task's title and description, a follow flag, type, admin id and the
 * chat list id.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class ChatUsersInfo implements Serializable {

	/**
	 * 任务标题
	 */
	public String taskTitle;
	/**
	 * 任务描述
	 */
	public String taskDesc;
	/**
	 * 接收者备注
	 */
	public String display;
	/**
	 * 是否加关注（true,false）
	 */
	public boolean isFollow;
	/**
	 * 接受者电话
	 */
	public String toTel;
	/**
	 * 类别
	 */
	public String type;
	/**
	 * 接收者头像照片名
	 */
	public String toPortrait;
	/**
	 * 接受者网址
	 */
	public String toWebsite;
	/**
	 * 未读消息ID
	 */
	public String chatListId;
	/**
	 * 接收者详细介绍
	 */
	public String discription;
	public String adminId;
	/**
	 * 接受者昵称
	 */
	public String toNickname;
}
