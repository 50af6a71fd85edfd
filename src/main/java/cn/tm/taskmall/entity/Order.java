/*
 * Serializable transaction order: number, title, body, service, status, money as an int, user
 * fields, and add and expire times.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

/**
 * 交易订单
 *
 */
public class Order implements Serializable {

    public String username;
    public int money;
    public String status;
    public String body;
    public long addTime;
    public String uid;
    public String number;
    public String title;
    public long expireTime;
    public String service;
}
