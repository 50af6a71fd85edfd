/*
 * Serializable profile and account state of a user. It covers identity, authentication, payout
 * accounts for two payment services, and a set of money, point and experience counters. Most
 * amounts are ints, but a few are strings or a double.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class Users implements Serializable {
	public String id;
	public String username;
	public String nickname;
	public String email;
	public String portrait;
	public String sex;
	public String status;
	public int credit;
	public int level;
	public String authType;
	public String authStatus;
	public String authenticator;
	public String realname;
	public String type;
	public String showShade;	//Y为弹窗提示，N不弹窗
	public String qrUrl;
	public String title;
	public String alipayAccount;
	public String alipayRealname;
	public int totalIncome;
	/**
	 * Pending income is held as a string, not a number, so it must be parsed before any
	 * arithmetic.
	 */
	public String confirmAward;	//待确认收益
	public int point;
	public String resourceId;
	public String publishResource;	//N未发布，allow允许发布
	public int s1;	//押金（分）
	public int s2;	//已退押金（分）
	public int s3;	//已提现（分）
	public int s4;	//提现中（分）
	public int s5;	//剩余可提现余额（分）
	/**
	 * Held as a double while the other cent amounts are ints, so round it before mixing it with
	 * them.
	 */
	public double remainingMoney;	//剩余可提现余额（分）
	public String wechatAccount;
	public String myInviteCode;
	public int withdrawing;
	public int withdrew;
	public String wxpayConfirm;
	public String wxpayRealname;
	public String alipayConfirm;
	public String openid;
	public String appOpenid;
	public String changeAlipayAccount;
	public String isIntoDraw;	//押金提现状态
	public int totalPoint;//有效积分
	public int earnestMoney;//押金
	public int consumption;//消耗 积分
	public int exp;//经验值
}
