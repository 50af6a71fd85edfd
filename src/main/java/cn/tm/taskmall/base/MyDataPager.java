/*
 * Each time this pager is shown, it resets the unread count for logged-out users, prepares the
 * badge, adapts the shared title bar with a mail icon and locked sliding, and then opens its first
 * sub-page.
 */
package cn.tm.taskmall.base;

import android.app.Activity;
import android.view.View;

import cn.tm.R;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.util.LogUtils;

public class MyDataPager extends BasePager {
	public MyDataPager(Activity activity) {
		super(activity);
	}

	@Override
	public void onShow() {
		LogUtils.logInfo("初始我的数据....");
		// Both casts require a DataApplication and a MainActivity host, or a ClassCastException is
		// thrown.
		if (((DataApplication) activity.getApplication()).getCurrentUser() == null) {
			((MainActivity) activity).unreadNum = 0;
		}
		// 准备badge的target
		setupBadge();
		// 修改titlebar
		titleView.setVisibility(View.VISIBLE);
		publisherView.setVisibility(View.GONE);
		rightButton.setVisibility(View.VISIBLE);
		resourcesGroup.setVisibility(View.GONE);
		rightImageButton.setBackgroundResource(R.drawable.mail_icon);
		setSlidingEnabled(false);
		// 初始页面
		selectPage(0);
	}
}
