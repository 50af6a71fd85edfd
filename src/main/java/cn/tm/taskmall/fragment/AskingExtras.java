/*
 * Serializable data for one asking entry: the poster's display data, the time, string flags, the
 * content, audio and picture arrays, and a point award.
 */
package cn.tm.taskmall.fragment;

import java.io.Serializable;

public class AskingExtras implements Serializable {
	public String id;
	public String nickname;
	public String portrait;
	public long addTime;
	public String isAnonymity;
	public String isRemind;
	public String type;
	public String content;
	public String[] audio;
	public String[] pics;
	public int awardPoint;
}
