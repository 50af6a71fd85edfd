/*
 * Serializable questionnaire question: id, text, image URL, type string, answered flag, owner,
 * next question id, an Options list for choice questions and a Matrices block for matrix
 * questions. Each Options entry carries its own id, text, image URL, default and blank flags, an
 * exclude string array and a nextQid.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class InquiryOptions implements Serializable {

	public class Options implements Serializable {

		@Override
		public String toString() {
			return "Options [id=" + id + ", option=" + option + ", answered="
					+ answered + ", imageUrl=" + imgUrl + ", exclude=" + Arrays.toString(exclude) + "]";
		}

		/**
		 * 是否必填
		 */
		public String isBlank;
		/**
		 * 是否默认
		 */
		public String isDefault;
		/**
		 * 选项id
		 */
		public String id;

		public String option;
		public boolean answered;
		public String imgUrl;
		public String[] exclude;
		public String nextQid;
	}


	/**
	 * The options list is printed through List.toString, which calls Options.toString on each
	 * entry.
	 */
	@Override
	public String toString() {
		return "InquiryOptions [id=" + id + ", question=" + question
				+ ", imageUrl=" + imgUrl + ", type=" + type + ", answered="
				+ answered + ", options=" + options + "]";
	}

	public String id;
	public String question;
	public String imgUrl;
	/**
	 * 问题类型，单选题，多选题，矩阵单选题，矩阵多选题，填空题，姓名，电话，邮寄地址，附图：
     * Single,Single(ImageOption),Multiple,Multiple(ImageOption),Blank,Name,Tel,Address,Picture
	 */
	public String type;
	public boolean answered;
	public List<Options> options;
	public String belongs;
	public String nextQid;
	public Matrices matrices;

}
