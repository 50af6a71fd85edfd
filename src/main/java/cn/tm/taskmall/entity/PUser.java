/*
 * Public-field holder for a public-inquiry participant's contact, code, status and user id.
 */
package cn.tm.taskmall.entity;

//公共问询-参与情况
public class PUser {
	public String contact;
	public String code;
	public String status;
	public String uid;
}
