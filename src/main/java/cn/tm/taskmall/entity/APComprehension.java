package cn.tm.taskmall.entity;

import java.util.List;

/**
 * Not Serializable, unlike most entities here, so it cannot go into a serialized bundle as is.
 */
public class APComprehension {

	/**
	 * Non-static inner class, so creating one needs an enclosing APComprehension instance.
	 */
	public class Questions{
		/**
		 * id	:	questionId
		 */
		public String id;
		/**
		 * question	:	题干（题目问句）
		 */
		public String question;
		/**
		 * answers	:	可供选择的答案（数组）
		 */
		public String[] answers;
	}
	/**
	 *+ status	：	任务状态 (Valid：有效,Invalid：无效)
	 */
	public String status;
	/**
	 *  addTime	：	发布时间
	 */
	public long addTime;
	/**
	 *  payTime	：	支付时间
	 */
	public long payTime;
	/**
	 *  finishTime：	完成时间
	 */
	public long finishTime;
	/**
	 * discription：	任务说明
	 */
	public String discription;
	/**
	 *  title	：	任务标题
	 */
	public String title;
	/**
	 * content	：	任务内容
	 */
	public String content;
	/**
	 *  award	：	任务配额
	 */
	public int award;
	/**
	 * sampleNum	：	入围人数（实际需要完成答题的人数）
	 */
	public int sampleNum;
	/**
	 * completeNum：	已经完成答题数
	 */
	public int completeNum;
	/**
	 *questions	：	问题集合（Array）
	 */
	public List<Questions> questions;

}
