package cn.tm.taskmall.entity;

/**
 * Not Serializable. start and stop are int while startTime and stopTime are long, so keep the two
 * pairs apart.
 */
public class Famous {

	/**
	 * 返给订单的水晶币
	 */
	public int award;
	/**
	 * 任务开始时间
	 */
	public int start;
	/**
	 * 招生地址
	 */
	public String location;
	/**
	 * 任务结束时间
	 */
	public int stop;
	/**
	 * 任务是否是CMS（Yes，No）
	 */
	public String publisherType;
	/**
	 * 参与任务人数
	 */
	public int sampleNum;
	/**
	 * 任务状态（Valid,Invalid）
	 */
	public String status;
	/**
	 * 招生详细描述
	 */
	public String discription;
	/**
	 * 任务标题
	 */
	public String title;
	/**
	 * 城市
	 */
	public String city;
	/**
	 * 任务ID
	 */
	public String id;
	/**
	 * 活动开始时间
	 */
	public long startTime;
	/**
	 * 活动结束时间
	 */
	public long stopTime;
	/**
	 *参加任务人数
	 */
	public int enrollNum;
	/**
	 *是否置顶（Yes，No）
	 */
	public String isTop;

}
