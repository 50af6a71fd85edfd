/*
 * Serializable matrix-question block: a list of MatricesQuestion entries that all share one list
 * of MatricesQuestionOption entries, so one set of options applies to every question in the block.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;
import java.util.List;

public class Matrices implements Serializable {

	// questions	:	问题列表（Array）
	// options	:	问题选项（Array）
	public class MatricesQuestion implements Serializable {

		public String question;
		public String id;
		public boolean answered;
		// 本地加的
		public boolean localAnswered;
		// 本地加的
		public boolean[] localOptionAnswered;

	}

	public class MatricesQuestionOption implements Serializable {

		public String prompt;
		public String isBlank;
		public String isDefault;
		public String option;
		public String id;

	}

	public List<MatricesQuestion> questions;
	public List<MatricesQuestionOption> options;

}
