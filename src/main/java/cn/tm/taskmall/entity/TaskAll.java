/*
 * Flat public-field record for a task of any kind. It includes publisher, executor, answer and
 * view state, paging and range values, and several flags held as strings rather than booleans.
 */
package cn.tm.taskmall.entity;

public class TaskAll {
	public String id;
	public String type;
	public String typeName;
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
	public int questionNum;
	public String publisherType;
	public int actualAward;
	public String portrait;
	/**
	 * The flags isAnonymity, isAdopted, isViewed, isTop and isFollow are strings, so they must be
	 * compared by value.
	 */
	public String isAnonymity;
	public String publisher;
	public String executor;
	public String answerStatus;
	public String isAdopted;
	public String isViewed;
	public int viewNum;
	public int answerNum;
	public int page;
	public int size;
	public int start;
	public int stop;
	public String isTop;
	public String inquiryType;
	public String taskStatus;
	public String isFollow;
	
}
