/*
 * Public-field chat summary between two users: both ids and nicknames, the content, the unread
 * count and the update time, all as strings.
 */
package cn.tm.taskmall.entity;

public class TypeChat {
	public String id;
	public String type;
	public String uid1;
	public String uid2;
	public String nickname1;
	public String nickname2;
	public String content;
	public String unreadQuantity;
	public String updateTime;
}
