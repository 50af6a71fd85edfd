/*
 * Serializable ranking slots for one date and time period, each slot giving a position, an id and
 * whether it is paid.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;
import java.util.List;

//在线刷单-参与情况-排位列表
public class POnLineBoostTops implements Serializable {
	public long date;
	public String timePeriod;
	public List<TopPosition> positions;
	public class TopPosition implements Serializable{
		public String position;
		public String mid;
		public boolean isPay;
	}
}
