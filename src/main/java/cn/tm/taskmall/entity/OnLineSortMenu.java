package cn.tm.taskmall.entity;

import java.io.Serializable;

/**
 * 大股东挂任务筛选菜单Item
 *
 */
public class OnLineSortMenu implements Serializable {

	/**
	 * 菜单名
	 */
	public String name;
	/**
	 * 选中状态
	 */
	public boolean isChoose;
}
