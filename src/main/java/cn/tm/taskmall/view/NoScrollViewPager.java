/*
 * A ViewPager whose paging can be switched off: while noScroll is true, which is the default, both
 * touch hooks return false, so the pager neither intercepts nor consumes touches and they stay
 * with its children; setNoScroll(false) restores normal ViewPager handling.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** 
 * 重写viewpager不可滑动
 */
public class NoScrollViewPager extends ViewPager {
    // true：不可以滑动，false：可以滑动
    private boolean noScroll = true;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (noScroll) {
            // Not intercepting leaves the whole gesture with the child views, so they stay
            // tappable.
            return false;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (noScroll) {
            // Not consuming the event keeps it from ever reaching ViewPager's drag and paging
            // logic.
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

}
