/*
 * Serializable description of a resource profile. It covers name, title, type and scale; location
 * as province, city, district and address; a School; lists of Contact and Members; pictures and
 * authentication pictures; and four ResourcesTypes.Types lists for service, supply, industry and
 * adept entries.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;
import java.util.List;

public class APResources implements Serializable {

	/**
	 * Contact, School and Members are non-static inner classes, so each instance holds a reference
	 * to an enclosing APResources and cannot be created without one.
	 */
	public class Contact implements Serializable {

		public String type;
		public String contact;
		public String belongs;
		public String contactName;
		public String id;

	}

	public class School implements Serializable {

		public String id;
		public String name;

	}

	public class Members implements Serializable {

		public String portrait;
		public String id;
		public String name;
		/**
		 * 是否选中
		 */
		public boolean isSelected;
		public String username;

	}

	/**
	 * 地址
	 */
	public String address;
	public String contactName;
	/**
	 * 描述
	 */
	public String description;
	/**
	 * 城市
	 */
	public String city;
	/**
	 * 联系方式
	 */
	public List<Contact> contacts;
	/**
	 * 所属学校
	 */
	public School school;
	/**
	 * 拥有的创业人士
	 */
	public List<Members> members;
	/**
	 * 名字
	 */
	public String name;
	/**
	 * 是否被关注
	 */
	public String isFollow;
	/**
	 * 类型
	 */
	public String type;

	public String[] pics;
	/**
	 * 规模
	 */
	public String scale;
	public String title;
	/**
	 * 区域
	 */
	public String district;
	/**
	 * 头像
	 */
	public String portrait;
	/**
	 * 被认证通过显示原因
	 */
	public String reason;
	/**
	 * id
	 */
	public String id;
	/**
	 * Authentication pictures, kept separately from the general pics array.
	 */
	public String[] authPics;
	/**
	 * 需求
	 */
	public List<ResourcesTypes.Types> service;
	/**
	 * 资源
	 */
	public List<ResourcesTypes.Types> supply;
	/**
	 * 省份
	 */
	public String province;
	/**
	 * 行业
	 */
	public List<ResourcesTypes.Types> industry;
	/**
	 * 拥有的技能
	 */
	public List<ResourcesTypes.Types> adept;
	/**
	 * 用户id
	 */
	public String uid;
}
