/*
 * Serializable user entry: eid and uid ids, username, nickname, portrait, description and an
 * addTime timestamp.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class EnrollUsers implements Serializable {

	public String eid;
	public String username;
	public String portrait;
	public String description;
	public String uid;
	public long addTime;
	public String nickname;
}
