/*
 * Serializable record of one user's reply to an answer task: the text answer, audio and picture
 * arrays, reply time, satisfaction and status strings, the replier's id, nickname and portrait,
 * plus attached Additions and AskingExtras lists.
 */
package cn.tm.taskmall.entity;

import cn.tm.taskmall.fragment.AskingExtras;

import java.io.Serializable;
import java.util.List;

/**
 * Boolean-like fields (isAnonymity, satisfied, isAddition) are strings holding "true" or "false".
 */
public class APUsersAnswers implements Serializable {

	/*
	 * 追加集合列表
	 */
	public List<Additions> additions;
	/*
	 * 回复(有文字回复和媒体回复，采用数据流的形式呈现)
	 */
	public String answer;
	/*
	 * 任务是否匿名(true,false)
	 */
	public String isAnonymity;
	/*
	 * 投诉信息
	 */
	public String complaint;
	/*
	 * 回复时间
	 */
	public long addTime;
	/*
	 * 音频(采用数据流呈现)
	 */
	public String[] commitAudio;
	/*
	 * 回复者昵称
	 */
	public String nickname;
	/*
	 * 是否满意(true,false)
	 */
	public String satisfied;
	/*
	 * 是否是追加回复(true,false)
	 */
	public String isAddition;
	/*
	 * 饲主回复状态(NotReceived,Checking,Submitted,Updated,Refused,ToBeRedone,Accepted)
	 */
	public String status;
	/*
	 * 图片(采用数据流的形式呈现)
	 */
	public String[] commitPic;
	/*
	 * 回复者id
	 */
	public String uid;
	/*
	 * 设置资料id集合
	 */
	public List<AskingExtras> askingExtras;
	/*
	 * 头像图片名
	 */
	public String portrait;
}
