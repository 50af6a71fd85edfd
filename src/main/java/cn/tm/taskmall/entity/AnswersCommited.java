/*
 * Serializable holder of what a user submitted for an answer task: the text answer, time, audio
 * and picture arrays, and lists of additions and asking extras.
 */
package cn.tm.taskmall.entity;

import cn.tm.taskmall.fragment.AskingExtras;

import java.io.Serializable;
import java.util.List;

public class AnswersCommited implements Serializable {

	public List<AskingExtras> askingExtras;
	public List<Additions> additions;
	public String answer;
	public long addTime;
	public String[] commitAudio;
	public String[] commitPic;
}
