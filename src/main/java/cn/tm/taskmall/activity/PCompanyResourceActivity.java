/*
 * Shows the user's resource card and the projects tied to it in one scrolling list, with the card
 * as a non-selectable header. Once the views are ready, it loads the card and then pages through
 * the published projects, then the EDITING ones, all into the shared projects list. The adapter is
 * given that list only after both passes end. Tapping a project fetches it again and opens its
 * detail. Results from the card editor and the detail screen replace or remove entries in place,
 * using selectedProjectIndex recorded when the detail was opened. The inherited start and stop
 * fields carry the paging window from one request to the next.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.APResources;
import cn.tm.taskmall.entity.ResourceProject;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.adapter.ProjectAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的资源：上方是资源卡（在 ResourcesCardActivity 中编辑，返回结果码 1 和新的 "APResources"），
 * 下方是资源的项目列表。点项目打开 ProjectDetailActivity（请求码 4），项目的"刷新"按钮重新读取该项目。
 */
public class PCompanyResourceActivity extends BaseMenuDetailActivity {

	private ListView projectList;
	private TextView nameView, typeView, locationView, provideView, descriptionView, contactView;
	private ProjectAdapter projectAdapter;
	private List<ResourceProject> projects = new ArrayList<ResourceProject>();
	/**
	 * Null until the first successful load, and while it is null the edit button refuses to open
	 * the editor.
	 */
	private APResources resource;
	/**
	 * 打开详情的项目下标，详情返回时据此更新或删除
	 */
	private int selectedProjectIndex;

	@Override
	public View createContentView() {
		// The card becomes a list header, so the card and the projects scroll together.
		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setPadding(dp(15), dp(10), dp(15), dp(10));
		nameView = addText(card, 18, R.color.dark_black);
		typeView = addText(card, 14, R.color.dark_textcolor);
		locationView = addText(card, 14, R.color.dark_textcolor);
		contactView = addText(card, 14, R.color.dark_textcolor);
		provideView = addText(card, 14, R.color.dark_textcolor);
		descriptionView = addText(card, 14, R.color.dark_textcolor);
		Button editButton = new Button(this);
		editButton.setText("编辑资源卡");
		card.addView(editButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (resource == null) {
					ToastUtils.showMessage(PCompanyResourceActivity.this, "资源卡加载中，请稍候");
					return;
				}
				Intent intent = new Intent(PCompanyResourceActivity.this, ResourcesCardActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("APResources", resource);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			}
		});
		TextView projectTitle = addText(card, 16, R.color.dark_black);
		projectTitle.setText("我的项目");

		projectList = new ListView(this);
		// With isSelectable false the header takes no item clicks, but it still shifts every item
		// position by the header count.
		projectList.addHeaderView(card, null, false);
		return projectList;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText("我的资源");
		users = getUsers(this);
		projectAdapter = new ProjectAdapter(this, projects, false);
		projectList.setAdapter(projectAdapter);
		projectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Turns a list position into a projects index; for example, the first project at
				// position 1 becomes 0. The range check drops anything outside the projects list.
				int index = position - projectList.getHeaderViewsCount();
				if (index >= 0 && index < projects.size()) {
					refreshProject(true, index);
				}
			}
		});
		loadResource();
	}

	/**
	 * 读取资源卡，然后读取项目
	 */
	private void loadResource() {
		mSVProgressHUD.showWithStatus("请稍候...");
		Map<String, String> map = new HashMap<String, String>();
		// A missing resourceId is sent as an empty string rather than left out.
		map.put("resourceId", users.resourceId == null ? "" : users.resourceId);
		getResultData("/publishers/resources", map, new DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int statusCode) {
				if (statusCode == 200) {
					try {
						resource = new Gson().fromJson(data, APResources.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}
				// On failure resource keeps its previous value. If it is still null, the progress
				// dialog closes and no projects are requested.
				if (resource == null) {
					mSVProgressHUD.dismiss();
					return;
				}
				// ResourcesCardActivity 遍历成员列表
				if (resource.members == null) {
					resource.members = new ArrayList<APResources.Members>();
				}
				bindResource();
				// The list is cleared and the window reset to the first page (0 to 10) before the
				// published pass starts.
				projects.clear();
				start = 0;
				stop = 10;
				loadProjects(null);
			}
		});
	}

	private void bindResource() {
		nameView.setText(resource.name);
		// Any type other than GROUP, including null, shows the enterprise label.
		typeView.setText("类型：" + ("GROUP".equals(resource.type) ? "社团" : "企业"));
		String location = "";
		// With both present the text is province.city; an empty city adds nothing.
		if (!TextUtils.isEmpty(resource.province)) {
			location = resource.province;
		}
		if (!TextUtils.isEmpty(resource.city)) {
			location += "." + resource.city;
		}
		locationView.setText("地区：" + location);
		contactView.setText("联系人：" + (resource.contactName == null ? "" : resource.contactName));
		provideView.setText("提供：" + (resource.title == null ? "" : resource.title));
		descriptionView.setText("简介：" + (resource.description == null ? "" : resource.description));
	}

	/**
	 * 分页读取项目，每次10条直到404；先读已发布的，再读编辑中（EDITING）的。
	 */
	private void loadProjects(final String status) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("resourceId", users.resourceId == null ? "" : users.resourceId);
		if (status != null) {
			map.put("status", status);
		}
		// The window is sent as two strings, for example start 10 and stop 20 for the second page.
		map.put("start", String.valueOf(start));
		map.put("stop", String.valueOf(stop));
		getResultData("/publishers/resources/releated/projects", map, new DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int statusCode) {
				List<ResourceProject> ps = null;
				if (statusCode == 200) {
					try {
						ps = new Gson().fromJson(data, new TypeToken<List<ResourceProject>>() {
						}.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}
				// A non-empty page is appended, the window moves on by 10 (0 to 10, then 10 to 20,
				// and so on), and the same status is requested again. An empty page, any non-200
				// code or an unparsable body ends the pass.
				if (ps != null && ps.size() > 0) {
					projects.addAll(ps);
					start = stop;
					stop += 10;
					loadProjects(status);
					return;
				}
				// The end of the published pass (status null) starts the EDITING pass from the
				// first page. The end of the EDITING pass falls through to show the list.
				if (status == null) {
					start = 0;
					stop = 10;
					loadProjects("EDITING");
					return;
				}
				// The progress dialog shown in loadResource stays up across every paging request
				// and is closed only here, once both passes are done.
				projectAdapter.setResourceProjects(projects);
				projectAdapter.notifyDataSetChanged();
				mSVProgressHUD.dismiss();
			}
		});
	}

	/**
	 * 重新读取一个项目并更新列表中的这一项
	 * 
	 * @param openDetail 为 true 时读取后打开项目详情
	 * @param position 项目在列表中的下标
	 */
	public void refreshProject(final boolean openDetail, final int position) {
		// position must be a valid projects index; the item click listener checks this before
		// calling.
		final ResourceProject project = projects.get(position);
		Map<String, String> map = new HashMap<String, String>();
		map.put("projectId", project.id);
		// Only the EDITING status is sent; projects with any other status are requested without a
		// status.
		if ("EDITING".equals(project.status)) {
			map.put("status", project.status);
		}
		mSVProgressHUD.showWithStatus("请稍候...");
		getResultData("/publishers/resources/projects/info", map, new DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int statusCode) {
				mSVProgressHUD.dismiss();
				// On failure the list stays unchanged and no detail screen opens.
				if (statusCode != 200) {
					return;
				}
				ResourceProject p = null;
				try {
					p = new Gson().fromJson(data, ResourceProject.class);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
				if (p == null) {
					return;
				}
				// The fresh copy replaces the old entry at the same index, so the row updates in
				// place without reloading the list.
				projects.set(position, p);
				projectAdapter.notifyDataSetChanged();
				if (openDetail) {
					// The index is recorded before the detail opens and read again in
					// onActivityResult under request code 4.
					selectedProjectIndex = position;
					Intent intent = new Intent(PCompanyResourceActivity.this, ProjectDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("ResourceProject", p);
					bundle.putSerializable("APResources", resource);
					intent.putExtras(bundle);
					intent.putExtra("type", users.authType);
					intent.putExtra("isEdit", true);
					startActivityForResult(intent, 4);
				} else {
					ToastUtils.showMessage(PCompanyResourceActivity.this, "刷新成功");
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The card editor reports a change with result code 1 and a new APResources, which
		// replaces the card and is shown again.
		if (requestCode == 1 && resultCode == 1 && data != null) {
			// 资源卡已修改
			APResources r = (APResources) data.getSerializableExtra("APResources");
			if (r != null) {
				resource = r;
				bindResource();
			}
		} else if (requestCode == 4 && resultCode == 1 && data != null) {
			// 项目已修改
			ResourceProject p = (ResourceProject) data.getSerializableExtra("ResourceProject");
			// The bounds check guards against the list having shrunk since the detail was opened.
			if (p != null && selectedProjectIndex < projects.size()) {
				projects.set(selectedProjectIndex, p);
				projectAdapter.notifyDataSetChanged();
			}
		} else if (requestCode == 4 && resultCode == 2 && data != null) {
			// 项目已下架
			if (data.getBooleanExtra("delete", false) && selectedProjectIndex < projects.size()) {
				projects.remove(selectedProjectIndex);
				projectAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns the added view so the caller can set its text later.
	 */
	private TextView addText(LinearLayout layout, int sp, int colorRes) {
		TextView textView = new TextView(this);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		textView.setTextColor(getResources().getColor(colorRes));
		textView.setPadding(0, dp(5), 0, dp(5));
		layout.addView(textView);
		return textView;
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
