/*
 * List-item record for an inquiry task shown to the person answering it: id, title, description,
 * inquiry type, question count, actual award, status, and the top, business and talent flags, plus
 * int start and stop values.
 */
package cn.tm.taskmall.entity;

public class ExecutorInquiry {
	/**
	 * 实际任务配额
	 */
	public int actualAward;
	/**
	 * 任务所属
	 */
	public String belongs;
	public int start;
	/**
	 * 任务描述宣传
	 */
	public String description;
	/**
	 * 任务是否是CMS（Yes，No）
	 */
	public String isBusiness;
	/**
	 * 任务ID
	 */
	public String id;
	/**
	 * 问卷调查
	 */
	public String inquiryType;
	/**
	 * 问题数量
	 */
	public int questionNum;
	/**
	 * 任务标题
	 */
	public String title;
	/**
	 * 任务是否为天赋任务（true，false）
	 */
	public boolean isTalent;
	public String status;
	/**
	 * 是否置顶
	 */
	public String isTop;
	public int stop;

	/**
	 * Lists only id, questionNum, actualAward, title, description, status, start and stop, so the
	 * other fields never appear in this text.
	 */
	@Override
	public String toString() {
		return "ExecutorInquiry [id=" + id + ", questionNum=" + questionNum
				+ ", actualAward=" + actualAward + ", title=" + title
				+ ", description=" + description + ", status=" + status
				+ ", start=" + start + ", stop=" + stop + "]";
	}

}
