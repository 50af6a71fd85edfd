/*
 * Lists the tasks the user has taken part in, one category at a time, with an unfinished/finished
 * toggle and XListView paging. In loadData, the category string and the checked radio button
 * choose the request path, a typeCode and statusFilter. fetchList passes these to getData together
 * with BaseActivity's start and stop window. parseTaskList then appends the results to taskList
 * behind a single ParticipationAdapter. For answers, unfinished loads EDITING and then INPROGRESS,
 * and an empty FINISHED result falls back to the askings views path. Tapping a row opens details
 * through getDetail, and the result returned updates the row in place.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.Notification;
import cn.tm.taskmall.entity.TaskAll;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.ActionSheet;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.XListView;
import cn.tm.taskmall.view.adapter.ParticipationAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class MyParticipationActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {
	private TextView tvTitle;
	private RelativeLayout btnMenu;
	private RadioButton rbUnfinished, rbFinished;
	private XListView listView;
	private RelativeLayout btnRight;
	private ParticipationAdapter adapter;
	private List<TaskAll> taskList;
	private TextView tvDataTip;
	/**
	 * Holds the localized display string of the chosen category, and every branch compares it with
	 * getString results.
	 */
	private String category;
	/**
	 * Index into taskList of the last tapped row, with header rows already subtracted.
	 * onActivityResult uses it to remove or update that row.
	 */
	private int selectedPosition;
	/**
	 * When true, answers load from the askings views path. Only the empty-FINISHED fallback sets
	 * it, and every tab, category or refresh change clears it.
	 */
	private boolean askingViewMode;//问答
	private String typeCode;
	/**
	 * Status sent with each request: EDITING, INPROGRESS, FINISHED or null. The chained requests
	 * rewrite it between calls.
	 */
	private String statusFilter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		initListeners();
	}
	
	private void initViews() {
		setContentView(R.layout.activity_participation);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		btnMenu = (RelativeLayout) findViewById(R.id.btn_menu);
		btnRight = (RelativeLayout) findViewById(R.id.btn_right);
		rbUnfinished = (RadioButton) findViewById(R.id.rb_unfinished);
		rbFinished = (RadioButton) findViewById(R.id.rb_finished);
		listView = (XListView) findViewById(R.id.lv_detail);
		tvDataTip = (TextView) findViewById(R.id.tv_datatip);
		mSVProgressHUD = new SVProgressHUD(this);
	}

	private void initData() {
		category = getResources().getString(R.string.task_all);
		rbUnfinished.setChecked(true);
		String jumpPager = getIntent().getStringExtra("jumpPager");
		if ("ASKING".equals(jumpPager)) {
			tvTitle.setText(getResources().getString(R.string.answers));
			statusFilter = "EDITING";
			category = getResources().getString(R.string.answers);
		} else {
			tvTitle.setText(getResources().getString(R.string.task_all));
		}
		loadData();
	}
	
	private void initListeners() {
		btnMenu.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		rbUnfinished.setOnClickListener(this);
		rbFinished.setOnClickListener(this);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		tvDataTip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The data tip also works as a retry button. It restarts at the first ten rows
				// and, for unfinished answers, restarts the chain at EDITING.
				start = 0;
				stop = 10;
				if (getResources().getString(R.string.answers).equals(tvTitle.getText().toString())
						&& rbUnfinished.isChecked()) {
					statusFilter = "EDITING";
				}
				loadData();
			}
		});
	}
	
	private void showCategoryMenu() {
		ActionSheet actionSheet = new ActionSheet(MyParticipationActivity.this);
		actionSheet.addItems(
				getResources().getString(R.string.question),
				getResources().getString(R.string.guess),
				getResources().getString(R.string.famous),
				getResources().getString(R.string.onreviews),
				getResources().getString(R.string.electricity),
				getResources().getString(R.string.answers),
				getResources().getString(R.string.errands),
				getResources().getString(R.string.other),
				getResources().getString(R.string.task_all));
		actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {

			@Override
			public void onItemClick(int position) {
				// Positions follow the addItems order above. Each case reloads only when the
				// chosen category differs from the current one, so picking the same one again does
				// nothing.
				switch (position) {
				case 0:
					if (!category.equals(getResources().getString(R.string.
							question))) {
						category = getResources().getString(R.string.
								question);
						tvTitle.setText(getResources().getString(R.string.
								question));
						reloadCategory();
					}
					break;
				case 1:
					if (!category.equals(getResources().getString(R.string.
							guess))) {
						category = getResources().getString(R.string.
								guess);
						tvTitle.setText(getResources().getString(R.string.
								guess));
						reloadCategory();
					}
					break;
				case 2:
					if (!category.equals(getResources().getString(R.string.
							famous))) {
						category = getResources().getString(R.string.
								famous);
						tvTitle.setText(getResources().getString(R.string.
								famous));
						reloadCategory();
					}
					break;
				case 3:
					if (!category.equals(getResources().getString(R.string.
							onreviews))) {
						category = getResources().getString(R.string.
								onreviews);
						tvTitle.setText(getResources().getString(R.string.
								onreviews));
						reloadCategory();
					}
					break;
				case 4:
					if (!category.equals(getResources().getString(R.string.
							electricity))) {
						category = getResources().getString(R.string.
								electricity);
						tvTitle.setText(getResources().getString(R.string.
								electricity));
						reloadCategory();
					}
					break;
				case 5:
					// The commitDialog preference is cleared whenever answers is picked, even if
					// answers is already shown.
					PreferencesUtils.putBoolean(MyParticipationActivity.this, "commitDialog", false);
					if (!category.equals(getResources().getString(R.string.
							answers))) {
						statusFilter = "EDITING";
						category = getResources().getString(R.string.
								answers);
						tvTitle.setText(getResources().getString(R.string.
								answers));
						reloadCategory();
					}
					break;
				case 6:
					if (!category.equals(getResources().getString(R.string.
							errands))) {
						category = getResources().getString(R.string.
								errands);
						tvTitle.setText(getResources().getString(R.string.
								errands));
						reloadCategory();
					}
					break;
				case 7:
					if (!category.equals(getResources().getString(R.string.
							other))) {
						category = getResources().getString(R.string.
								other);
						tvTitle.setText(getResources().getString(R.string.
								other));
						reloadCategory();
					}
					break;
				case 8:
					if (!category.equals(getResources().getString(R.string.
							task_all))) {
						category = getResources().getString(R.string.
								task_all);
						tvTitle.setText(getResources().getString(R.string.
								task_all));
						reloadCategory();
					}
				default:
					break;
				}
			}
			
			// Order matters: the unfinished tab must be checked before loadData, because
			// getStatusFilter reads it. The list is emptied and paging resets to 0 to 10.
			private void reloadCategory() {
				askingViewMode = false;
				resetList();
				rbUnfinished.setChecked(true);
				loadData();
			}
		});
		actionSheet.setCancelableOnTouchMenuOutside(true);
		actionSheet.showMenu();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_menu:
			finish(this);
			break;
		case R.id.btn_right:
			setTheme(R.style.ActionSheetStyleIOS7);
			showCategoryMenu();
			break;
		case R.id.rb_unfinished:
			resetList();
			statusFilter = "EDITING";
			askingViewMode = false;
			loadData();
			break;
		case R.id.rb_finished:
			askingViewMode = false;
			resetList();
			statusFilter = "FINISHED";
			loadData();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears the rows in place, so the adapter keeps the same list reference, and disables
	 * load-more until a new page arrives.
	 */
	private void resetList() {
		if (taskList != null) {
			taskList.clear();
		}
		listView.setPullLoadEnable(false);
		if (adapter != null) {
			adapter.setData(taskList);
			adapter.notifyDataSetChanged();
		}
		start = 0;
		stop = 10;
	}
	
	/**
	 * Also stores its result in statusFilter. Unfinished maps to EDITING for answers and
	 * INPROGRESS for everything else, finished maps to FINISHED. If neither tab is checked it
	 * returns null, and loadData then shows the data tip without sending a request.
	 */
	private String getStatusFilter() {
		if (rbUnfinished.isChecked()) {
			if (category.equals(getResources().getString(R.string.answers))) {
				statusFilter = "EDITING";
			} else {
				statusFilter = "INPROGRESS";
			}
			return statusFilter;
		}
		if (rbFinished.isChecked()) {
			statusFilter = "FINISHED";
			return statusFilter;
		}
		return null;
	}
	
	private void loadData() {
		String path = "";
		if (category.equals(getResources().getString(R.string.question))) {
			path = "/executors/inquiries";
			typeCode = "INQUIRY";
		} else if (category.equals(getResources().getString(R.string.guess))) {
			path = "/executors/comprehensions";
			typeCode = "COMPREHENSION";
		} else if (category.equals(getResources().getString(R.string.famous))) {
			path = "/executors/offlineboosts";
			typeCode = "OFFLINEBOOST";
		} else if (category.equals(getResources().getString(R.string.onreviews))) {
			path = "/executors/onlineboosts";
			typeCode = "ONLINEBOOST";
		} else if (category.equals(getResources().getString(R.string.electricity))) {
			path = "/executors/ecommerces";
			typeCode = "ECOMMERCE";
		} else if (category.equals(getResources().getString(R.string.errands))) {
			path = "/executors/errands";
			typeCode = "ERRAND";
		} else if (category.equals(getResources().getString(R.string.answers))) {
			path = askingViewMode ? "/executors/askings/views" : "/executors/askings";
			typeCode = "ASKING";
		} else if (category.equals(getResources().getString(R.string.other))) {
			path = "/executors/others";
			typeCode = "OTHER";
		} else if (category.equals(getResources().getString(R.string.task_all))) {
			path = "/executors/all";
		}
		// Checking isShowing keeps chained requests such as EDITING then INPROGRESS under a single
		// progress display.
		if (!mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("加载中...");
			tvDataTip.setVisibility(View.GONE);
		}
		// Answers are skipped here because their filter is driven by the chain. Recomputing it
		// would turn INPROGRESS back into EDITING and repeat the same request.
		if (!category.equals(getResources().getString(R.string.answers))) {
			statusFilter = getStatusFilter();
			if (statusFilter == null) {
				mSVProgressHUD.dismiss();
				tvDataTip.setVisibility(View.VISIBLE);
				return;
			}
		}
		setButtonsEnabled(false);
		fetchList(path);
	}
	
	protected void fetchList(String path) {
		getData(path, statusFilter, new
				DataBackCallback() {
			
			@Override
			public void onDataBackListener(String response, int status) {
				// An empty body means the request returned no rows. For answers, an empty EDITING
				// result moves on to INPROGRESS, and an empty FINISHED result retries once against
				// askings views with a null status, so a second empty result reaches the empty
				// state.
				if (response.equals("")) {
					if (category.equals(getResources().getString(R.string.answers))) {
						if (statusFilter != null && statusFilter.equals("EDITING")) {
							statusFilter = "INPROGRESS";
							start = 0;
							stop = 10;
							loadData();
							return;
						} else if (statusFilter != null && statusFilter.equals("FINISHED")) {
							statusFilter = null;
							askingViewMode = true;
							start = 0;
							stop = 10;
							fetchList("/executors/askings/views");
							return;
						}
					}
					// stop goes back one page so the next load-more asks for the same window
					// again. If rows are already listed they stay visible, and the footer shows
					// the no-data hint instead of the tip.
					stop -= 10;
					setButtonsEnabled(true);
					showEmpty();
					if (taskList != null && taskList.size() > 0) {
						stopRefreshing();
						tvDataTip.setVisibility(View.GONE);
						listView.setPullLoadEnable(true);
						listView.setFootTextView(getResources().getString(R.string.xlistview_footer_hint_nodata));
					}
					return;
				}
				parseTaskList(response);
			}
		});
	}
	
	/**
	 * A parse failure or a null result ends in the empty state and leaves the existing rows
	 * untouched.
	 */
	protected void parseTaskList(String response) {
		Gson gson = new Gson();
		List<TaskAll> tasks = null;
		try {
			tasks = gson.fromJson(response, new TypeToken<List<TaskAll>>(){}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		if (tasks == null) {
			stopRefreshing();
			showEmpty();
			return;
		}
		tvDataTip.setVisibility(View.GONE);
		// Rows missing a type or status take the request's values. For example, an inquiry list on
		// the unfinished tab marks untyped rows INQUIRY and INPROGRESS.
		for (TaskAll task : tasks) {
			if (task.type == null) {
				task.type = typeCode;
			}
			if (task.status == null) {
				task.status = statusFilter;;
			}
		}
		if (taskList == null) {
			taskList = new ArrayList<TaskAll>();
		}
		taskList.addAll(tasks);
		if (adapter == null) {
			adapter = new ParticipationAdapter(this, taskList);
			listView.setAdapter(adapter);
		} else {
			adapter.setData(taskList);
			adapter.notifyDataSetChanged();
		}
		// When fewer than ten rows have accumulated under EDITING, an INPROGRESS fetch from 0 adds
		// to the list without clearing it. For example, four editing answers stay at the top and
		// the in-progress rows follow. The HUD and tabs stay as they are until that request
		// finishes.
		if (taskList.size() < 10 && "EDITING".equals(statusFilter)) {
			statusFilter = "INPROGRESS";
			start = 0;
			stop = 10;
			loadData();
		} else {
			setButtonsEnabled(true);
			listView.setRefreshTime("");
			stopRefreshing();
			mSVProgressHUD.dismiss();
			listView.setPullLoadEnable(true);
		}
	}
	
	//请求失败时数据为空
		private void showEmpty() {
			setButtonsEnabled(true);
			mSVProgressHUD.dismiss();
			tvDataTip.setVisibility(View.VISIBLE);
			listView.setPullLoadEnable(false);
		}
	
	//设置单选按钮可用状态，已选中的按钮始终禁用
	public void setButtonsEnabled(boolean canEnabled) {
		rbUnfinished.setEnabled(canEnabled);
		rbFinished.setEnabled(canEnabled);
		if (rbUnfinished.isChecked()) {
			rbUnfinished.setEnabled(false);
		} else if (rbFinished.isChecked()) {
			rbFinished.setEnabled(false);
		}
	}
	
	//结束刷新和加载
	private void stopRefreshing() {
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		// For answers, refresh restarts the chain from the tab's first status and leaves views
		// mode. The rows are cleared before loadData, but the adapter is only told once the new
		// page arrives.
		if (!category.equals(getResources().getString(R.string.answers))) {
			statusFilter = getStatusFilter();
		} else {
			if (rbUnfinished.isChecked()) {
				statusFilter = "EDITING";
			} else if (rbFinished.isChecked()) {
				statusFilter = "FINISHED";
			}
			askingViewMode = false;
		}
		start = 0;
		stop = 10;
		setButtonsEnabled(false);
		if (taskList != null) {
			taskList.clear();
		}
		listView.setPullLoadEnable(false);
		loadData();
	}

	@Override
	public void onLoadMore() {
		// The next window starts at the old stop. If the last row carries a nonzero stop, the end
		// is rebuilt from it, so a last-row stop of 25 gives 35; otherwise stop grows by ten, for
		// example from 10 to 20.
		start = stop;
		if (taskList == null || taskList.isEmpty() || taskList.get(taskList.size()-1).stop == 0) {
			stop += 10;
		} else {
			stop = taskList.get(taskList.size()-1).stop + 10;
		}
		loadData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		selectedPosition = position - listView.getHeaderViewsCount();
		TaskAll selectedTask = taskList.get(position - listView.getHeaderViewsCount());
		Notification notification = new Notification();
		
		notification.notificationType = "INNER_TASK";
		notification.taskId = selectedTask.id;
		notification.taskType = selectedTask.type;
		// This check reads the title text, not category. In answers and all, finished rows open as
		// FINISHED, except CANCELED rows, which only show a toast. Unfinished rows keep EDITING or
		// open as INPROGRESS, and other categories pass the row's own status.
		if (getResources().getString(R.string.answers).equals(tvTitle.getText().toString()) 
				|| getResources().getString(R.string.task_all).equals(tvTitle.getText().toString())) {
			if (rbFinished.isChecked()) {
				if ("CANCELED".equals(selectedTask.status)) {
					ToastUtils.showMessage(this, "该问题已被撤销，可进行删除操作");
					return;
				} 
				notification.taskStatus = "FINISHED";
			} else {
				if ("EDITING".equals(selectedTask.status)) {
					notification.taskStatus = selectedTask.status;
				} else {
					notification.taskStatus = "INPROGRESS";
				}
			}
		} else {
			notification.taskStatus = selectedTask.status;
		}		
		mSVProgressHUD.showWithStatus("加载中...");
		if (notification.taskId == null) {
			mSVProgressHUD.dismiss();
		} else {
			getDetail(notification, getUsers(this));
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mSVProgressHUD.dismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 2 carries a new status: FINISHED removes the row, and the other matched
		// value marks it INPROGRESS. Result code 1 with delete set removes the row.
		if (resultCode == 2) {
			String status = data.getStringExtra("status");
			if ("FINISHED".equals(status)) {
				taskList.remove(selectedPosition);
				adapter.notifyDataSetChanged();
			} else if ("INPROGRSS".equals(status)){
				taskList.get(selectedPosition).status = "INPROGRESS";
				adapter.notifyDataSetChanged();
			}
		} else if (resultCode == 1) {
			boolean delete = data.getBooleanExtra("delete", false);
			if (delete) {
				taskList.remove(selectedPosition);
				adapter.notifyDataSetChanged();
			}
		}
		if (taskList == null || taskList.size() == 0) {
			showEmpty();
		}
	}
}
