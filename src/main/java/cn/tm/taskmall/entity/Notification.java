package cn.tm.taskmall.entity;

import java.io.Serializable;

/**
 * Serializable. isSelected is a 0/1 string, isExpire a boolean, times are longs; fields ending in
 * 1 and 2 describe two separate users.
 */
public class Notification implements Serializable {

	/* 跳转的任务id */
	public String taskId;
	/* 发布时间 */
	public long time;
	/* 任务阶段 */
	public String taskStatus;
	/* 用户头像 */
	public String portrait1;
	/* 用户id */
	public String uid1;
	/* 用户昵称 */
	public String nickname1;
	/* 用户类别 */
	public String userType1;
	/* 任务ID */
	public String id;
	/* 内容 */
	public String content;
	/* 未读数量 */
	public int unreadQuantity;
	/* 类型 */
	public String taskIdentity;
	/* 头像照片名 */
	public String portrait2;
	/* 用户ID */
	public String uid2;
	/* 昵称 */
	public String nickname2;
	/* Area | Execute | Credit | Adopt */
	public String pageType;
	/* 用户身份 */
	public String userType2;
	/* 标题 */
	public String title;
	/* 任务类型 */
	public String taskType;
	/* Task | Sys | Mall */
	public String type;
	/* 0表示未选中，1表示选中 */
	public String isSelected;

	/* 过期时间 */
	public long expireTime;
	/* 通知的连接 */
	public String url;
	/* 会话的id */
	public String to;
	/* Android内链接 */
	public String androidUrl;
	/* Android商店副链接 */
	public String androidStoreUrl;
	/* 创建消息的时间 */
	public long addTime;
	/* 更新时间 */
	public long updateTime;
	/* 是否过期 */
	public boolean isExpire;
	/* 通知状态 */
	public String status;
	/* 通知类别 */
	public String notificationType;
}
