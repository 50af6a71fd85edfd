/*
 * Public-field carousel slide data: image, slide type, link targets, an optional task reference
 * and a user-info flag.
 */
package cn.tm.taskmall.entity;

public class Slides {
	public String id;
	public String imgUrl;
	public String slideType;
	public String androidUrl;
	public String androidStoreUrl;	//安卓安装地址
	public String taskId;
	public String title;
	public String taskType;
	public String needUserInfo;	//是否需要用户信息0或1,1需要，0不需要
	public String url;
}
