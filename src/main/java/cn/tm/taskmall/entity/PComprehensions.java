package cn.tm.taskmall.entity;

/**
 * 我的综合任务
 *
 */
public class PComprehensions {

	/**
	 * Int award, 0 when unset; progress is completeNum against sampleNum.
	 */
	public int award;
	/**
	 * 已经完成答题数
	 */
	public int completeNum;
	/**
	 * 任务描述
	 */
	public String discription;
	/**
	 * 综合任务id
	 */
	public String id;
	/**
	 * 要完成的答题总量
	 */
	public int sampleNum;
	/**
	 * 任务状态
	 */
	public String status;
	/**
	 * 综合任务标题
	 */
	public String title;
}
