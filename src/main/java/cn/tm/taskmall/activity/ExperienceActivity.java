/*
 * Lists the project or activity experiences of one resource, seeded from the "ResourceProjects"
 * intent extra and paged from "/publishers/resources/experiences" on pull-to-refresh and
 * load-more. The adapter is given projectList itself, so the list is changed in place and then
 * notifyDataSetChanged is called. Tapping a row opens the detail screen with request 4, and the
 * add button opens the editor with request 3. onActivityResult applies each returned change to the
 * list and then re-runs the empty-state check. Add and delete controls appear only when the
 * "isDel" extra is true.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.ResourceProject;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.XListView;
import cn.tm.taskmall.view.adapter.ProjectExperienceAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 经历 */
public class ExperienceActivity extends BaseMenuDetailActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {

	private Button addButton;
	private XListView listView;
	private ProjectExperienceAdapter adapter;
	private List<ResourceProject> projectList;
	private String resourceId;
	private String resourceType;
	private boolean isDeletable;
	private LinearLayout buttonLayout;
	/**
	 * Index of the last tapped row after header adjustment; the request-4 result overwrites this
	 * slot, so it must still match the same item when that result returns.
	 */
	private int clickedPosition;
	private TextView emptyTipView;

	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_experience, null);
		listView = (XListView) view.findViewById(R.id.lv_experience);
		// 添加按钮
		addButton = (Button) view.findViewById(R.id.btn_add);
		buttonLayout = (LinearLayout) view.findViewById(R.id.ll_btn_layout);
		emptyTipView = (TextView) view.findViewById(R.id.tv_datatip);

		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
		return view;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		Intent intent = getIntent();
		// A missing extra gives null here, which the branch below replaces with an empty list so
		// that later add, clear and addAll calls have a list to work on.
		projectList = (List<ResourceProject>) intent
				.getSerializableExtra("ResourceProjects");
		resourceId = intent.getStringExtra("resourceId");
		resourceType = intent.getStringExtra("type");
		isDeletable = intent.getBooleanExtra("isDel", false);
		if ("COMPANY".equals(resourceType)) {
			titleView.setText("项目经历");
		} else {
			titleView.setText("活动经历");
		}
		addButton.setOnClickListener(this);
		listView.setXListViewListener(this);
		// Pull-to-load is enabled only when the screen starts with items; an empty start turns it
		// off.
		if (projectList != null && projectList.size() > 0) {
			listView.setPullLoadEnable(true);
		} else {
			projectList = new ArrayList<ResourceProject>();
			listView.setPullLoadEnable(false);
		}
		// The adapter keeps this same list, so later in-place edits to projectList reach the
		// screen once notifyDataSetChanged is called.
		if (adapter == null) {
			adapter = new ProjectExperienceAdapter(this, projectList,
					isDeletable);
			listView.setAdapter(adapter);
		} else {
			adapter.setResourceProjects(projectList);
			adapter.notifyDataSetChanged();
		}
		if (isDeletable) {
			buttonLayout.setVisibility(View.VISIBLE);
		} else {
			buttonLayout.setVisibility(View.GONE);
		}

		if (projectList != null && projectList.size() != 0) {
			listView.setVisibility(View.VISIBLE);
			emptyTipView.setVisibility(View.GONE);
		} else {
			emptyTipView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE); // 当没有数据时隐藏listView,让emptyView知道数据为空
		}
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && resultCode == 1) { // 删除log
			if (data != null) {
				// A missing "position" extra gives -1, which skips the removal but still refreshes
				// the empty-state views.
				int position = data.getIntExtra("position", -1);
				if (position != -1) {
					projectList.remove(position);
					adapter.setResourceProjects(projectList);
					adapter.notifyDataSetChanged();
				}
				if (projectList != null && projectList.size() != 0) {
					listView.setVisibility(View.VISIBLE);
					emptyTipView.setVisibility(View.GONE);
				} else {
					emptyTipView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.INVISIBLE); // 当没有数据时隐藏listView,让emptyView知道数据为空
				}
			}
		} else if (requestCode == 3 && resultCode == 1) { // 添加项目返回
			if (data != null) {
				ResourceProject resourceProject = (ResourceProject) data
						.getSerializableExtra("ResourceProject");
				// New entries go to index 0, so they show at the top, and earlier positions shift
				// down by one.
				projectList.add(0, resourceProject);
				adapter.setResourceProjects(projectList);
				adapter.notifyDataSetChanged();
			}

			if (projectList != null && projectList.size() != 0) {
				listView.setVisibility(View.VISIBLE);
				emptyTipView.setVisibility(View.GONE);
			} else {
				emptyTipView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE); // 当没有数据时隐藏listView,让emptyView知道数据为空
			}
		} else if (requestCode == 4 && resultCode == 1 && data != null) { // 详情项目界面返回
			ResourceProject resourceProject = (ResourceProject) data
					.getSerializableExtra("ResourceProject");
			if (resourceProject != null) {
				// Replaces the entry at the index saved in onItemClick instead of searching for
				// the returned object.
				projectList.set(clickedPosition, resourceProject);
				adapter.setResourceProjects(projectList);
				adapter.notifyDataSetChanged();
			}
			if (projectList != null && projectList.size() != 0) {
				listView.setVisibility(View.VISIBLE);
				emptyTipView.setVisibility(View.GONE);
			} else {
				emptyTipView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE); // 当没有数据时隐藏listView,让emptyView知道数据为空
			}
		}
	}

	// 加载数据
	private void loadProjects() {
		Map<String, String> params = new HashMap<String, String>();
		// Without a resource id, no request is sent; only the refresh indicator and the progress
		// HUD are cleared.
		if (resourceId == null) {
			stopListRefresh(listView);
			if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
				mSVProgressHUD.dismiss();
			}
		} else {
			params.put("resourceId", resourceId);
			params.put("start", String.valueOf(start));
			params.put("stop", String.valueOf(stop));
			if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
				mSVProgressHUD.showWithStatus("请稍候...");
			}
			getResultData("/publishers/resources/experiences", params,
					new DataBackCallback() {

						@Override
						public void onDataBackListener(String result, int status) {
							stopListRefresh(listView);
							// Results are appended to the current list, so a refresh must clear
							// the list first; onRefresh does this.
							if (status == 0x0c8) {
								Gson gson = new Gson();
								// 解析json字符串
								List<ResourceProject> obj = gson.fromJson(
										result,
										new TypeToken<List<ResourceProject>>() {
										}.getType());
								if (obj != null) {
									projectList.addAll(obj);
									adapter.setResourceProjects(projectList);
									adapter.notifyDataSetChanged();
								}


							} else if (status == 0x194) {
								// Rolls the window back so the next load-more asks for the same
								// range again, e.g. start 10, stop 20 fails, stop becomes 10, and
								// the next onLoadMore again requests 10 to 20.
								stop = stop - 10;
								listView.setFootTextView(getResources()
										.getString(
												R.string.xlistview_footer_hint_nodata));
							}
							if (mSVProgressHUD != null
									&& mSVProgressHUD.isShowing()) {
								mSVProgressHUD.dismiss();
							}
						}
					});
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add: // 添加项目
			startActivityForResult(new Intent(this,
					ProjectExperienceActivity.class), 3);
			break;
		default:
			break;
		}

	}

	@Override
	public void onRefresh() {
		// Resets paging to the first window of 10 and empties the shared list before reloading, so
		// the appended results do not duplicate old rows.
		start = 0;
		stop = 10;
		projectList.clear();
		adapter.notifyDataSetChanged();
		listView.setRefreshTime("");
		loadProjects();
	}

	@Override
	public void onLoadMore() {
		// Moves forward one window of 10, e.g. from 0–10 to 10–20.
		start = stop;
		stop = stop + 10;
		loadProjects();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Turns the ListView position into a list index by removing the header rows; a tap on the
		// last header row gives -1 and is ignored.
		position = position - listView.getHeaderViewsCount();
		if (position != -1) {
			clickedPosition = position;
			Intent intent = new Intent(this,
					ProjectExperienceDeatilActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("ResourceProject", projectList
					.get(position));
			intent.putExtras(bundle);
			if (isDeletable) {
				intent.putExtra("isEdit", true);
			}
			intent.putExtra("type", resourceType);
			startActivityForResult(intent, 4);
		}

	}

}
