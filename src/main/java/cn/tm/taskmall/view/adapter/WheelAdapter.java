package cn.tm.taskmall.view.adapter;

/**
 * 可滑动适配器
 * 
 * @param <T> 类型
 */
public interface WheelAdapter<T> {

    /**
     * 获取数据信息
     * 
     * @param index
     *            索引
     * @return 对象
     */
    T getItem(int index);

    /**
     * 获取数据量
     * 
     * @return 数量
     */
    int getItemsCount();

    /**
     * 获取项目的索引
     * 
     * @param item
     *            项目
     * @return 索引
     */
    int indexOf(T item);

}
