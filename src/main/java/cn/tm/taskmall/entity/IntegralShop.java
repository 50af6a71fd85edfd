/*
 * Serializable record of one points-mall product: id, name, description, pictures and feature map,
 * price and value, stock and exchange limit, type and sale state, whether an address is needed,
 * and int start and stop times.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;
import java.util.Map;

public class IntegralShop implements Serializable {

	/**
	 * 商品参数
	 */
	public Map<String,String> feature;
	/**
	 * 限制兑换次数
	 */
	public int limitNum;
	/**
	 * 商品ID
	 */
	public String id;
	public String name;
	public String description;
	/**
	 * 兑换商品
	 */
	public String exchangeUrl;
	/**
	 * 兑换所需水晶币
	 */
	public Integer price;
	/**
	 * 商品类型
	 */
	public String type;
	public String introduceUrl;
	/**
	 * 钻石数量
	 */
	public Integer value;
	/**
	 * 上架时间
	 */
	public int start;
	/**
	 * 下架时间
	 */
	public int stop;
	/**
	 * 是否在售（Y：在售,N：未上架,S：下架）
	 */
	public String forSale;
	/**
	 * 是否需要兑换地址
	 */
	public String needAddr;
	/**
	 * 商品库存
	 */
	public Integer stock;
	public String[] pics;
}
