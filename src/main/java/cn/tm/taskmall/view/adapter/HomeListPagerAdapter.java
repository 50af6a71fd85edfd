/*
 * Pages a fixed list of pre-built views in a ViewPager. Each page's key object is the view itself,
 * so isViewFromObject compares by identity, and views are reused rather than created per page.
 */
package cn.tm.taskmall.view.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class HomeListPagerAdapter extends PagerAdapter{
	List<View> mViewList;
	public HomeListPagerAdapter(List<View> views){
		mViewList = views;
	}
	@Override
	public int getCount() {
		return mViewList.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}
	
	@Override
	public int getItemPosition(Object object) {
		// The superclass returns POSITION_UNCHANGED, so notifyDataSetChanged keeps existing pages
		// in place.
		return super.getItemPosition(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		try {
			// A view can have only one parent, and destroyItem leaves pages attached. A view still
			// attached anywhere is detached first, because addView would otherwise throw
			// IllegalStateException.
			if (mViewList.get(position).getParent() == null){
				container.addView(mViewList.get(position));
			}else {
				((ViewGroup)(mViewList.get(position).getParent())).removeView(mViewList.get(position));
				container.addView(mViewList.get(position));
			}
		} catch (Exception e) {
			// After a failure the view is still returned as the page key.
			e.printStackTrace();
		}
		return mViewList.get(position);
	}

	public List<View> getViewList(){
		return mViewList;
	}
}
