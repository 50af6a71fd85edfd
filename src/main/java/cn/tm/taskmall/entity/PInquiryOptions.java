/*
 * Serializable holder for one inquiry question in a quick-fetched list, with its text, image,
 * type, answer options and a matrix part.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;
import java.util.List;

//用户问询-参与情况-快速获取题目列表
public class PInquiryOptions implements Serializable {
	public String id;
	public String imgUrl;
	public String question;
	public String type;	//题型
	public List<Options> options;
	public Matrices matrices;
	/**
	 * Non-static inner class, so each Options instance is tied to an enclosing PInquiryOptions.
	 */
	public class Options implements Serializable{
		public String id;
		public String imgUrl;
		public String option;
		public String isDefault;
		public String isBlank;
		public String[] exclude;
	}
}
