/*
 * Serializable record of one exchange in the points mall. It holds the product name, description,
 * pictures, price and value, stock, status and add time. It also keeps the merchant source, the
 * introduce and exchange URLs, a code and number, and two string-to-string feature maps.
 */
package cn.tm.taskmall.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * 积分商城兑换记录
 *
 */
public class ExchangeOrders implements Serializable {

    /**
     * 描述
     */
    public String description;
    /**
     * 是否需要兑换地址
     */
    public String needAddr;
    /**
     * 名称
     */
    public String name;
    /**
     * 消耗水晶币
     */
    public Integer price;
    /**
     * 水晶币
     */
    public Integer value;
    /**
     * 状态（Processing：待处理，Valid：兑换中，Invalid：已删除）
     */
    public String status;
    public String exchangeUrl;
    /**
     * Feature map in the same string-to-string form as skuFeature below.
     */
    public Map<String, String> spuFeature;
    /**
     * 图片
     */
    public String[] pics;
    /**
     * 规格参数
     */
    public Map<String, String> skuFeature;
    public String code;
    /**
     * 库存
     */
    public Integer stock;
    public String number;
    /**
     * 商品介绍网页链接
     */
    public String introduceUrl;
    /**
     * 兑换时间
     */
    public long addTime;
    /**
     * 商家名称
     */
    public String source;
}
