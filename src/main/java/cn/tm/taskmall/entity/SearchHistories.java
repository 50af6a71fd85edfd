/*
 * Serializable pair of string arrays: the user's past search terms and the hot terms.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class SearchHistories implements Serializable {
	public String[] history;
	public String[] hot;
}
