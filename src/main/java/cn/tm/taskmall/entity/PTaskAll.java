/*
 * Serializable flat record for one task search result. It carries fields for every task kind at
 * once, so single-location, start/stop route and question-count fields sit side by side, and
 * fields a kind does not use keep their defaults.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

//搜索任务结果
public class PTaskAll implements Serializable {
	public String id;
	public String typeId;
	public String typeName;
	public String type;
	public String showType;
	public String title;
	public String description;
	public String discription;
	public String status;
	public long startTime;
	public long stopTime;
	public int award;
	public String location;
	public String startLocation;
	public String stopLocation;
	public String city;
	public String startCity;
	public String stopCity;
	public String longitude;
	public String latitude;
	public int questionNum;
	public int answerNum;
	public int sampleNum;
	public int enrollNum;
	public int completeNum;
	public int confirmNum;
	public String executor;
}
