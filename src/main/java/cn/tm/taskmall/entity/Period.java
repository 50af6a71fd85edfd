/*
 * Serializable slot selection: a date as a long, a named time period and a position.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class Period implements Serializable {
	public long date;
	public String timePeriod;
	public String position;
}
