/*
 * Orders Follows objects by comparing their getSortLetter values; any other element type compares
 * as equal.
 */
package cn.tm.taskmall.view;

import cn.tm.taskmall.entity.Follows;

import java.util.Comparator;

public class PinYinComparator<T> implements Comparator<T> {

    @Override
    public int compare(T lhs, T rhs) {

        if (lhs instanceof Follows) {
            return ((Follows) lhs).getSortLetter().compareTo(
                    ((Follows) rhs).getSortLetter());
        }
        return 0;
    }

}
