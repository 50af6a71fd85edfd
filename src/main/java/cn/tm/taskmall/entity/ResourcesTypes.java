/*
 * Serializable catalog of resource category lists, one list per kind, where each entry holds an
 * id, a name and a selection flag.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;
import java.util.List;

//资源类型
public class ResourcesTypes implements Serializable {
	public List<Types> INDUSTRY;	//行业
	public List<Types> SUPPLY_DEMAND;	//供需渠道
	public List<Types> ONLINE_BOOST;	//在线刷单
	public List<Types> SERVICE;	//服务解决方案
	public List<Types> ADEPT;		//擅长
	public class Types implements Serializable {
		public String id;
		public String name;
		public boolean isSelected;
	}
}
