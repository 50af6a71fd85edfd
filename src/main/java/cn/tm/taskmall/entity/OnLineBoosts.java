package cn.tm.taskmall.entity;

/**
 * Not Serializable. start and stop are int, startTime and stopTime long; isTop and isBusiness are
 * Yes/No strings.
 */
public class OnLineBoosts {
	/**
	 * 任务开始时间
	 */
	public int start;
	/**
	 *参加任务人数
	 */
	public int enrollNum;
	/**
	 *是否置顶（Yes，No）
	 */
	public String isTop;
	/**
	 *	实际总配额
	 */
	public int actualAward;
	/**
	 *	任务ID
	 */
	public String id;
	/**
	 *	任务标题
	 */
	public String title;
	/**
	 *	任务结束时间
	 */
	public int stop;
	/**
	 *	任务描述
	 */
	public String description;
	/**
	 * 入围人数
	 */
	public int sampleNum;
	/**
	 * 是否是CMS（Yes，No）
	 */
	public String isBusiness;
	/**
	 * 任务状态（Valid,Invalid）
	 */
	public String status;
	/**
	 * 活动开始时间
	 */
	public long startTime;
	/**
	 * 活动结束时间
	 */
	public long stopTime;
}
