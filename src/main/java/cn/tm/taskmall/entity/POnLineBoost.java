/*
 * Public-field participation record for an online-boost task: time window, sample, enrollment and
 * confirmation counts, and status.
 */
package cn.tm.taskmall.entity;

//在线刷单-参与情况
public class POnLineBoost {
	public String id;
	public String title;
	public String discription;
	public int award;
	public long startTime;
	public long stopTime;
	public int sampleNum;
	public int enrollNum;
	public int confirmNum;
	public String status;
}
