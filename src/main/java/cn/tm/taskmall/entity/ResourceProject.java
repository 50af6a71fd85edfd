/*
 * Serializable record for a resource project. It pairs the project's own title, content and
 * pictures with those of the linked resource, and adds paging values, category selections, contact
 * lists and location fields.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;
import java.util.List;

public class ResourceProject implements Serializable {
	public String id;
	public String title;
	public String content;
	public String description;
	public String[] pics;
	public String resourceId;
	public String resourceTitle;
	public String resourceDescription;
	public String[] resourcePics;
	public int page;
	public int size;
	public String status;
	public String name;
	public String type;
	/**
	 * The category lists reuse ResourcesTypes.Types, so each entry carries an id, a name and an
	 * isSelected flag.
	 */
	public List<ResourcesTypes.Types> industry;
	public List<ResourcesTypes.Types> supply;
	public List<ResourcesTypes.Types> demand;
	public List<ResourcesTypes.Types> adept;
	public List<ResourcesTypes.Types> service;
	public String resourceType;
	public String contactName;
	public String portrait;
	public long startTime;
	public long stopTime;
	public int start;
	public int stop;
	public String isFollow;
	/**
	 * Both contact lists use APResources.Contact; contacts and allContacts are separate lists.
	 */
	public List<APResources.Contact> contacts;
	public List<APResources.Contact> allContacts;
	public String province;
	public String city;
	public String position;
	public String scale;
}
