/*
 * Serializable question node of a published inquiry. The question and each of its options can end
 * the inquiry or point to a next question by id and position, so the nodes form a branching
 * sequence.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;
import java.util.List;

//发布问询问题序列
public class PubInquiryOptions implements Serializable {
	public String id;
	public String imgUrl;
	public String question;
	public String type;
	public boolean isOver;	//该选项是否为问询结束
	public String nextQuesId;	//下个问题的ID
	public int nextQuesPos;	//下个问题所在的位置，其中位置包含答案是否为结束选项
	public List<Options> options;
	public class Options implements Serializable{
		public String option;
		public String imgUrl;
		public boolean isOver;	//该选项是否为问询结束
		public String nextQuesId;	//下个问题的ID
		public int nextQuesPos;	//下个问题所在的位置，其中位置包含答案是否为结束选项
		public int[] exclude;
	}
}
