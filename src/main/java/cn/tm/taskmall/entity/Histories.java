package cn.tm.taskmall.entity;

import java.io.Serializable;

/**
 * 交易历史
 *
 */
public class Histories implements Serializable {

    /**
     * 交易历史的ID
     */
    public String id;
    /**
     * 交易类型
     */
    public String type;
    /**
     * 交易状态    CarryForward:带出，Refund:退回
     */
    public String status;
    /**
     * 交易说明
     */
    public String discription;
    /**
     * 关联ID
     */
    public String relatedId;
    /**
     * 交易账户
     */
    public String account;
    /**
     * 交易时间
     */
    public long addTime;
    /**
     * 交易完成时间
     */
    public long finishTime;
    /**
     * 审核时间
     */
    public long checkTime;
    /**
     * 钱
     */
    public double money;
    /**
     * 收入支出
     */
    public int change;
    /**
     * 是否可以退款
     */
    public boolean canBackMoney;
}
