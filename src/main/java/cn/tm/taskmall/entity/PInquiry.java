package cn.tm.taskmall.entity;

//用户问询-参与情况
public class PInquiry {
	/**
	 * Inquiry participation summary, where completeNum is counted against sampleNum.
	 */
	public String id;
	public String title;
	public String discription;
	public int award;
	public String status;	//状态(enroll 进行中　closed 已结束)
	public int sampleNum;	//样本数
	public int completeNum;	//已完成数
	public int questionNum;
}
