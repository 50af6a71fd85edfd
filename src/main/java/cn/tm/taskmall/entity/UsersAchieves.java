/*
 * Per-user achievement data: counts for asking, publishing, finishing and adoption, each with a
 * string achievement value, plus a credit achievement.
 */
package cn.tm.taskmall.entity;

public class UsersAchieves {
	public String uid;
	public int askNum;
	public int publishNum;
	public int finishNum;
	public int adoptNum;
	public String askAchieve;
	public String publishAchieve;
	public String finishAchieve;
	public String adoptAchieve;
	public String creditAchieve;
}
