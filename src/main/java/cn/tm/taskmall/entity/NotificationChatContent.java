package cn.tm.taskmall.entity;

import java.io.Serializable;

/**
 * 消息中心的聊天
 *
 */
public class NotificationChatContent implements Serializable {

    /**
     * 聊天对象id
     */
    public String from;
    /**
     * 对方头像照片
     */
    public String toPortrait;
    /**
     * 聊天记录id
     */
    public String id;
    /**
     * 聊天信息发送时间
     */
    public long addTime;
    /**
     * 聊天消息内容
     */
    public String content;
    /**
     * 自己id
     */
    public String to;
}
