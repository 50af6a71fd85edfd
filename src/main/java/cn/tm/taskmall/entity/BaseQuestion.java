/*
 * Serializable question with its id, text, option strings and an answered flag.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class BaseQuestion implements Serializable {

	public String question;
	public String[] options;
	public boolean answered;
	public String id;
}
