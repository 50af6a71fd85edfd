/*
 * Serializable triple of type, id and title strings.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class EnrollSelected implements Serializable {

	public String type;
	public String id;
	public String title;
}
