/*
 * Each time this pager is shown, it clears the application's channel code, adapts the title bar
 * and reopens the sub-page whose index MainActivity holds.
 */
package cn.tm.taskmall.base;

import android.app.Activity;
import android.view.View;

import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.util.LogUtils;

public class ReceivePager extends BasePager {
	public ReceivePager(Activity activity) {
		super(activity);
	}

	@Override
	public void onShow() {
		LogUtils.logInfo("初始领取任务数据....");
		((DataApplication) activity.getApplication()).setChannelCode(null);
		// 修改titlebar
		titleView.setVisibility(View.VISIBLE);
		resourcesGroup.setVisibility(View.GONE);
		publisherView.setVisibility(View.GONE);
		rightButton.setVisibility(View.VISIBLE);
		MainActivity mainActivity = (MainActivity) activity;
		// returnTab is read on every show, so whatever MainActivity last stored there picks the
		// sub-page; a non-MainActivity host fails the cast.
		selectPage(mainActivity.returnTab);
		LogUtils.logDebug("ReceivePager pagerIndex --> " + mainActivity.returnTab);
	}
}
