/*
 * Serializable record of one followed user: uid, nickname, portrait, tel, website and list type.
 * It also has a private sortLetter that can be read and written only through its getter and
 * setter.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;

public class Follows implements Serializable {

	/**
	 *关注列表类型(Friend, Blackman, Recommend)
	 */
	public String type;
	/**
	 * 头像请求地址
	 */
	public String portrait;
	/**
	 * 关注者昵称
	 */
	public String nickname;
	/**
	 * 电话
	 */
	public String tel;
	/**
	 * 用户id
	 */
	public String uid;
	/**
	 * 关注者网址
	 */
	public String website;

	private String sortLetter;

	public String getSortLetter() {
		return sortLetter;
	}

	public void setSortLetter(String sortLetter) {
		this.sortLetter = sortLetter;
	}
}
