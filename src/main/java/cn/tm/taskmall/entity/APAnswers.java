package cn.tm.taskmall.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Flags mix styles: isCancel and isUpdate hold Yes/No, isAnonymity and isFollow true/false,
 * showType Show/Hide.
 */
public class APAnswers implements Serializable {

	/**
	 * Additions is Serializable, so this list serializes when its implementation does.
	 */
	public List<Additions> additions;
	/* 是否取消了任务(Yes,No) */
	public String isCancel;
	/* 任务id */
	public String id;
	/* 任务匿名(true,false) */
	public String isAnonymity;
	/* 退回任务和驳回任务理由 */
	public String reason;
	/* 驳回时间 */
	public long rejectTime;
	/* 任务标题 */
	public String title;
	/* 获得经验 */
	public double award;
	/* 任务类型 */
	public String typeId;
	/* 是否修改(Yes,No) */
	public String isUpdate;
	/* 任务是否隐藏(Show,Hide) */
	public String showType;
	/* 任务描述 */
	public String description;
	/* 任务审核时间 */
	public long checkTime;
	/* 任务是否关注(true,false) */
	public String isFollow;
	/* 任务媒体 */
	public String[] pics;
	/* 类型名称 */
	public String typeName;
	/* 完成时间 */
	public long finishTime;
	/* 任务状态 */
	public String status;
	/* 任务浏览量 */
	public int viewNum;
	/* 点赞数量 */
	public int satisfaceNum;
	/* 回答总数 */
	public int answerNum;
	/* 支付时间 */
	public long payTime;

}
