/*
 * Public-field holder for one participation record: title, award, participation time window,
 * sample, enrollment and confirmation counts, status and location.
 */
package cn.tm.taskmall.entity;

//官方-参与情况
public class PFamous {
	public String id;
	public String title;
	public String discription;
	public int award;
	public long startTime;	//参与开始时间
	public long stopTime;	//参与结束时间
	public int sampleNum;
	public int enrollNum;
	public int confirmNum;
	public String status;	//参与状态
	public String location;
	public String city;
	public String longitude;
	public String latitude;
}
