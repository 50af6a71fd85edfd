/*
 * Shows the user's followed items in a pull-to-refresh list with two tabs: followed resources and
 * projects, and followed question tasks. Each tab switch, refresh or load-more sets the start/stop
 * window and then calls loadResources or loadFollowedTasks, whose callbacks parse the JSON reply
 * with Gson into resourceList or taskList and attach or notify the matching adapter. The refresh
 * and loadMore flags keep pull-to-refresh and load-more from overlapping and tell the callback
 * which list indicator to stop. Tapping a row opens a detail screen and stores the row in
 * position_select, so onActivityResult can copy the returned follow state back into that row. Each
 * row's follow icon sends a follow or unfollow request, and the row's isFollow is flipped around
 * that request.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APResources;
import cn.tm.taskmall.entity.Notification;
import cn.tm.taskmall.entity.ResourceProject;
import cn.tm.taskmall.entity.TaskAll;
import cn.tm.taskmall.view.CircleImageView;
import cn.tm.taskmall.view.MultipleTextViewGroup;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.XListView;
import cn.tm.taskmall.view.XListView.IXListViewListener;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFollowActivity extends BaseMenuDetailActivity implements
		OnClickListener, OnItemClickListener, IXListViewListener {

	private LinearLayout ll_resources, ll_answers;
	private RadioButton rb_resources, rb_answers;
	private XListView listView;
	/**
	 * Stays null until the first parseable resource reply, so the adapter and the load callbacks
	 * check it for null before use.
	 */
	private List<ResourceProject> resourceList;
	private ResourceAdapter resourceAdapter;
	private TextView tip_nodata;
	/**
	 * Created in createContentView, so TaskAdapter and showTasks can use it without a null check.
	 */
	private List<TaskAll> taskList;
	private TaskAdapter taskAdapter;
	/**
	 * True from onRefresh until a list callback handles the reply; while set, onLoadMore does
	 * nothing.
	 */
	private boolean refresh;
	/**
	 * True from onLoadMore until a list callback handles the reply; while set, onRefresh does
	 * nothing.
	 */
	private boolean loadMore;
	/**
	 * Index of the last tapped row, with header views already subtracted; onActivityResult uses it
	 * to update that row.
	 */
	private int position_select;
	/**
	 * Resource info parsed by openResourceDetail; openProjectDetail also passes it on to the
	 * project screen.
	 */
	private APResources apResources;

	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_myfollow, null);

		ll_resources = (LinearLayout) view.findViewById(R.id.ll_resource);
		rb_resources = (RadioButton) view.findViewById(R.id.rb_resources);
		ll_answers = (LinearLayout) view.findViewById(R.id.ll_answers);
		rb_answers = (RadioButton) view.findViewById(R.id.rb_answers);
		listView = (XListView) view.findViewById(R.id.lv_detail);
		tip_nodata = (TextView) view.findViewById(R.id.tv_datatip);

		mSVProgressHUD = new SVProgressHUD(this);
		taskList = new ArrayList<TaskAll>();
		return view;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		// The loader is shown before the first load, so loadResources does not show a second one.
		mSVProgressHUD.showWithStatus("加载中...");

		titleView.setText("我的关注");
		listView.setPullLoadEnable(true);
		Drawable drawable = getResources().getDrawable(
				R.drawable.my_follow1);
		// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
		// its natural size first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		selectUsersView.setVisibility(View.VISIBLE);
		selectUsersView.setText("  ");
		selectUsersView.setCompoundDrawables(drawable, null, null, null);
		// 默认选中资源
		switchTab(true);
		// Starts from the first window (start 0, stop 10) with no adapter attached, before the
		// first resource request.
		resetList();
		loadResources();

		// 监听事件
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		ll_resources.setOnClickListener(this);
		rb_resources.setOnClickListener(this);
		ll_answers.setOnClickListener(this);
		rb_answers.setOnClickListener(this);
		selectUsersView.setOnClickListener(this);
		tip_nodata.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 重新加载
				start = 0;
				stop = 10;
				mSVProgressHUD.showWithStatus("加载中...");
				// Reloads whichever tab is checked; because start is 0, the callback drops the old
				// rows before adding the new ones.
				if (rb_resources.isChecked()) {
					loadResources();
				} else {
					loadFollowedTasks();
				}
			}
		});
	}

	/**
	 * Fetches followed question tasks and hands the reply to showTasks. A HUD is shown here only
	 * if the caller has not already shown one.
	 */
	private void loadFollowedTasks() {
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		getData("/executors/askings/follows", null,
				new DataBackCallback() {
					public void onDataBackListener(String result, int code) {
						// A first-window reply drops the old rows and the adapter, so showTasks
						// builds a fresh adapter instead of appending to the rows of a previous
						// load.
						if (start == 0) {
							if (taskList != null) {
								taskList.clear();
								taskAdapter = null;
								listView.setAdapter(null);
							}
						}

						// On a failed reply the window end steps back by 10. With start 10 and
						// stop 20, stop becomes 10, so the next load-more asks for 10..20 again.
						if (code != 200) {
							stop = stop - 10;
						}

						// After a pull-to-refresh the list is cleared again and the header
						// indicator is stopped before the new rows are added.
						if (refresh) {
							taskList.clear();
							refresh = false;
							listView.stopRefresh();
						}

						showTasks(result);

						if (loadMore) {
							loadMore = false;
							listView.stopLoadMore();
							listView.setFootTextView(getResources().getString(
									R.string.xlistview_footer_hint_nodata));
						}

						// 关闭加载界面
						mSVProgressHUD.dismiss();
					}
				});
	}

	/**
	 * Parses the reply as a list of TaskAll and marks every entry as followed before appending it
	 * to taskList. A parse failure leaves temp null, so no rows are added, but the adapter and the
	 * empty-state view still update.
	 */
	private void showTasks(String result) {
		List<TaskAll> temp = null;
		Gson gson = new Gson();

		try {
			temp = gson.fromJson(result, new TypeToken<List<TaskAll>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		// 在listView中显示数据
		if (temp != null) {
			for (int i = 0; i < temp.size(); i++) {
				temp.get(i).isFollow = "YES";
			}
			taskList.addAll(temp);
		}

		// The adapter is created once per cleared list; later pages only notify it.
		if (taskAdapter == null) {
			taskAdapter = new TaskAdapter();
			listView.setAdapter(taskAdapter);
		} else {
			taskAdapter.notifyDataSetChanged();
		}

		// An empty list hides the list and load-more and shows tip_nodata instead, which can be
		// tapped to reload.
		if (taskList == null || taskList.size() == 0) {
			listView.setVisibility(View.GONE);
			listView.setPullLoadEnable(false);
			tip_nodata.setVisibility(View.VISIBLE);
		} else {
			tip_nodata.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setPullLoadEnable(true);
		}
	}

	/**
	 * The tab row and its radio button both switch tabs. resetList detaches the adapter and resets
	 * the window before loading, so rows from the two tabs never mix.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_resource:
		case R.id.rb_resources:
			switchTab(true);
			resetList();
			loadResources();
			break;
		case R.id.ll_answers:
		case R.id.rb_answers:
			switchTab(false);
			resetList();
			loadFollowedTasks();
			break;
		case R.id.tv_selUsers:
			startActivity(new Intent(MyFollowActivity.this, AttentionActivity.class));
			break;
		}
	}

	/**
	 * Checks one tab and disables it together with its row. Tapping the current tab again
	 * therefore does nothing, and only the other tab can start a reload.
	 */
	private void switchTab(boolean tab_resources) {
		if (tab_resources) {
			rb_resources.setChecked(true);
			rb_answers.setChecked(false);
			rb_resources.setEnabled(false);
			ll_resources.setEnabled(false);
			rb_answers.setEnabled(true);
			ll_answers.setEnabled(true);
		} else {
			rb_answers.setChecked(true);
			rb_resources.setChecked(false);
			rb_answers.setEnabled(false);
			ll_answers.setEnabled(false);
			rb_resources.setEnabled(true);
			ll_resources.setEnabled(true);
		}

	}

	/**
	 * Returns to the first window and detaches both adapters. The data lists themselves are
	 * cleared later, by the load callbacks, when they see that start is 0.
	 */
	private void resetList() {
		start = 0;
		stop = 10;
		listView.setAdapter(null);
		resourceAdapter = null;
		taskAdapter = null;
	}

	/**
	 * Ignored while a refresh or load-more is pending; otherwise reloads the first window of the
	 * checked tab.
	 */
	@Override
	public void onRefresh() {
		if (!refresh && !loadMore) {
			refresh = true;
			start = 0;
			stop = 10;
			listView.setRefreshTime("");
			if (rb_resources.isChecked()) {
				loadResources();
			} else {
				loadFollowedTasks();
			}
		}
	}

	/**
	 * Moves to the next window of 10: start takes the old stop, so 0..10 becomes 10..20, then
	 * 20..30.
	 */
	@Override
	public void onLoadMore() {
		if (!loadMore && !refresh) {
			loadMore = true;
			start = stop;
			stop += 10;
			if (rb_resources.isChecked()) {
				loadResources();
			} else {
				loadFollowedTasks();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// XListView counts its header views in position, so they are subtracted to index the data
		// lists. With one header, tapping position 1 selects row 0.
		position_select = position - listView.getHeaderViewsCount();
		mSVProgressHUD.showWithStatus("加载中...");
		if (rb_answers.isChecked()) {
			// 获得被点击的项目
			TaskAll taskbean = taskList.get(position
					- listView.getHeaderViewsCount());
			// A question task opens through a Notification built from the task's id and status. A
			// row without an id only closes the loader.
			final Notification notification = new Notification();
			notification.notificationType = "INNER_TASK";
			notification.taskId = taskbean.id;
			notification.taskType = "ASKING";
			notification.taskStatus = taskbean.status;
			if (notification.taskId == null) {
				mSVProgressHUD.dismiss();
			} else {
				getDetail(notification, getUsers(this)); // 我的关注页面进入
			}
		} else {
			openResourceDetail(position_select);
		}
	}

	/**
	 * Result code 4 brings the follow state back from the question detail. Request 3 with result 2
	 * brings it back from the resource or project screen, and that row is redrawn only when a
	 * non-empty value differs from its current one.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 4) {// 一问一答返回
			String isf = data.getStringExtra("isFollow");
			taskList.get(position_select).isFollow = isf;
			taskAdapter.notifyDataSetChanged();
		} else if (requestCode == 3 && resultCode == 2) { // 资源库返回
			if (data != null) {
				String fl = data.getStringExtra("isFollow");
				if (!TextUtils.isEmpty(fl)
						&& !fl.equals(resourceList.get(position_select).isFollow)) {
					resourceList.get(position_select).isFollow = fl;
					resourceAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Requests followed resources for the current start/stop window and rebuilds or extends
	 * resourceList. Every reply first stops the list indicators and clears both the refresh and
	 * loadMore flags.
	 */
	private void loadResources() {
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("start", String.valueOf(start));
		params.put("stop", String.valueOf(stop));
		getResultData("/executors/resources/follows", params, new DataBackCallback() {

			@Override
			public void onDataBackListener(String result, int code) {
				List<ResourceProject> temp = null;
				MyFollowActivity.this.stopListRefresh(listView);
				refresh = false;
				loadMore = false;
				// A first-window reply drops the old rows and the adapter, so refreshes and tab
				// switches start from a clean list.
				if (start == 0) {
					if (resourceList != null) {
						resourceList.clear();
						resourceAdapter = null;
						listView.setAdapter(null);
					}
				}

				if (!TextUtils.isEmpty(result)) {
					Gson gson = new Gson();
					try {
						temp = gson.fromJson(result, new TypeToken<List<ResourceProject>>() {
								}.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					// When parsing fails, temp stays null, so no rows are added; the adapter step
					// below still runs.
					if (temp != null) {
						listView.setPullLoadEnable(true);
						if (resourceList == null) {
							resourceList = new ArrayList<ResourceProject>();
						}
						// Every entry comes from the follows request, so each one is marked YES
						// for the follow icon.
						for (int i = 0; i <temp.size(); i++) {
							temp.get(i).isFollow = "YES";
						}
						resourceList.addAll(temp);
					}
					if (resourceAdapter == null) {
						resourceAdapter = new ResourceAdapter();
						listView.setAdapter(resourceAdapter);
					} else {
						resourceAdapter.notifyDataSetChanged();
					}
				} else {
					// An empty reply steps the window end back by 10, so the next load-more
					// retries the same window. Load-more stays off while nothing is listed yet.
					stop = stop - 10;
					if(resourceList == null || resourceList.size() ==0){
						listView.setPullLoadEnable(false);
					}
					listView.setFootTextView(getResources().getString(
							R.string.xlistview_footer_hint_nodata));
				}

				// The empty state wins over the step above: with no rows, load-more is turned off
				// and tip_nodata is shown.
				if (resourceList == null || resourceList.size() == 0) {
					listView.setVisibility(View.GONE);
					listView.setPullLoadEnable(false);
					tip_nodata.setVisibility(View.VISIBLE);
				} else {
					tip_nodata.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					listView.setPullLoadEnable(true);
				}
				if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
					mSVProgressHUD.dismiss();
				}
			}
		});
	}

	/**
	 * Toggles the follow state of a resource row by its resource id.
	 */
	private void toggleResourceFollow(final int position) {
		// 关注资源
		Map<String, String> params = new HashMap<String, String>();
		// RESOURCE rows use their own id; other rows use resourceId, the same choice
		// openResourceDetail makes.
		final String resId = "RESOURCE".equals(resourceList.get(position).resourceType)
				? resourceList.get(position).id : resourceList.get(position).resourceId;
		// Without an id no request is sent, and the HUD opened by the icon click is closed here.
		if (TextUtils.isEmpty(resId)) {
			if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
				mSVProgressHUD.dismiss();
			}
			return;
		}
		params.put("resourceId", resId);
		// The request asks for the opposite of the current state, so a followed row sends
		// follow=false.
		if ("YES".equals(resourceList.get(position).isFollow)) {
			params.put("follow", String.valueOf(false));
		} else {
			params.put("follow", String.valueOf(true));
		}
		postResultData("/executors/resources/follows", params,
				new DataBackCallback() {
					public void onDataBackListener(String result, int code) {
						// The row's state and icon change only on a 204 reply, so a failed request
						// leaves the row as it was.
						if (code == 204) {
							if ("YES".equals(resourceList.get(position).isFollow)) {
								resourceList.get(position).isFollow = "NO";
								ToastUtils.showMessage(
										MyFollowActivity.this, "取消关注资源成功");
							} else {
								resourceList.get(position).isFollow = "YES";
								ToastUtils.showMessage(
										MyFollowActivity.this, "关注资源成功");
							}
							resourceAdapter.notifyDataSetChanged();
						}

						// 关闭加载界面
						if (mSVProgressHUD != null
								&& mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismiss();
						}
					}
				});
	}

	/**
	 * Same flow as toggleResourceFollow, but for PROJECT rows: it is keyed by the row's id under
	 * projectId and posted to the project follows path. Here the adapter is notified whatever the
	 * reply code.
	 */
	private void toggleProjectFollow(final int position) {
		// 关注项目
		Map<String, String> params = new HashMap<String, String>();
		if (TextUtils.isEmpty(resourceList.get(position).id)) {
			if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
				mSVProgressHUD.dismiss();
			}
			return;
		}
		params.put("projectId", resourceList.get(position).id);
		if ("YES".equals(resourceList.get(position).isFollow)) {
			params.put("follow", String.valueOf(false));
		} else {
			params.put("follow", String.valueOf(true));
		}
		postResultData("/executors/resources/projects/follows", params,
				new DataBackCallback() {
					public void onDataBackListener(String result, int code) {
						if (code == 204) {
							if ("YES".equals(resourceList.get(position).isFollow)) {
								resourceList.get(position).isFollow = "NO";
								ToastUtils.showMessage(
										MyFollowActivity.this, "取消关注项目成功");
							} else {
								resourceList.get(position).isFollow = "YES";
								ToastUtils.showMessage(
										MyFollowActivity.this, "关注项目成功");
							}
						}

						resourceAdapter.notifyDataSetChanged();
						// 关闭加载界面
						if (mSVProgressHUD != null
								&& mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismiss();
						}
					}
				});
	}

	/**
	 * Fetches resource info for the tapped row. RESOURCE rows then open ResourceLibsActivity with
	 * that info, and other rows go on to openProjectDetail. Request code 3 routes both screens to
	 * the follow-state branch in onActivityResult.
	 */
	private void openResourceDetail(final int position) {
		Map<String, String> params = new HashMap<String, String>();

		if ("RESOURCE".equals(resourceList.get(position).resourceType)) {
			params.put("resourceId", resourceList.get(position).id == null ? "" : resourceList.get(position).id);
		} else {
			params.put("resourceId",resourceList.get(position).resourceId == null ? "": resourceList.get(position).resourceId);
		}
		// 获取网络资源
		getResultData("/executors/resources/info", params,new DataBackCallback() {
			@Override
			public void onDataBackListener(String result, int code) {
				if (!TextUtils.isEmpty(result)) {
					Gson gson = new Gson();
					try {
						apResources = gson.fromJson(result, APResources.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					// apResources is stored in a field before this branch, so openProjectDetail
					// can send it along with the project.
					if ("RESOURCE".equals(resourceList.get(position).resourceType)) {
						Intent intent = new Intent(MyFollowActivity.this,ResourceLibsActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("APResources", apResources);
						intent.putExtras(bundle);
						startActivityForResult(intent, 3);
					} else {
						openProjectDetail(position);
						// Returning here skips the dismiss below, so the loader stays up until
						// openProjectDetail's reply closes it.
						return;
					}
				}
				if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
					mSVProgressHUD.dismiss();
				}
			}
		});

	}

	/**
	 * Loads the project by the row's id and opens ProjectCurrentActivity with the project, the
	 * resource info fetched just before, and jumpLibs set to true.
	 */
	private void openProjectDetail(final int position) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("projectId", resourceList.get(position).id);
		// 获取项目
		getResultData("/executors/resources/projects/info", params,
				new DataBackCallback() {
					@Override
					public void onDataBackListener(String result, int code) {
						// An empty reply opens no screen, but the HUD is still dismissed.
						if (!TextUtils.isEmpty(result)) {
							Gson gson = new Gson();
							ResourceProject rp = null;
							try {
								rp = gson.fromJson(result,
										ResourceProject.class);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
							Intent intent = new Intent(
									MyFollowActivity.this,
									ProjectCurrentActivity.class);
							// 传递数据
							Bundle bundle = new Bundle();
							bundle.putSerializable("ResourceProject", rp);
							bundle.putSerializable("APResources", apResources);
							intent.putExtras(bundle);
							intent.putExtra("jumpLibs", true);
							startActivityForResult(intent, 3);
						}
						if (mSVProgressHUD != null
								&& mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismiss();
						}
					}
				});
	}

	/**
	 * Draws the rows of resourceList. getItem returns null and getItemId returns 0, so taps and
	 * follow clicks are resolved by position against resourceList.
	 */
	class ResourceAdapter extends BaseAdapter {
		public int getCount() {
			return resourceList == null ? 0 : resourceList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ResourceViewHolder holder;
			// Row views are recycled; a new one is inflated only when none is passed in, and its
			// child views are cached in the tag.
			if (convertView == null) {
				convertView = View.inflate(MyFollowActivity.this,
						R.layout.item_resources, null);
				holder = new ResourceViewHolder();
				holder.image = (CircleImageView) convertView
						.findViewById(R.id.iv_nikeimage);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.tv_tasktitle);
				holder.descText = (TextView) convertView
						.findViewById(R.id.tv_taskdesc);
				holder.tagGroup = (MultipleTextViewGroup) convertView
						.findViewById(R.id.tag);
				holder.sizeText = (TextView) convertView
						.findViewById(R.id.tv_resources_size);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.tv_resources_time);
				holder.followIcon = (ImageView) convertView
						.findViewById(R.id.iv_follow);
				convertView.setTag(holder);
			} else {
				holder = (ResourceViewHolder) convertView.getTag();
			}
			// Loads the portrait from its URL, falling back to the default head image when loading
			// fails or no portrait is set.
			if (resourceList.get(position).portrait != null) {
				BitmapUtils bitmapUtils = new BitmapUtils(MyFollowActivity.this);
				bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
				bitmapUtils.display(holder.image, resourceList.get(position).portrait);
			} else {
				holder.image.setImageResource(R.drawable.head_portrait);
			}
			// PROJECT rows show title, description and validity time. Other rows show name, title,
			// supply tags, and a region or scale line.
			if ("PROJECT".equals(resourceList.get(position).resourceType)) {
				holder.timeText.setVisibility(View.VISIBLE);
				holder.sizeText.setVisibility(View.GONE);
				holder.titleText.setText(resourceList.get(position).title);
				holder.descText.setText(resourceList.get(position).description);
				// 计算有效时间
				longToDate(resourceList.get(position).startTime);
				// A stopTime of 0 is shown as 长期有效. Otherwise the formatted date is cut at its
				// first space and only the text before it is kept.
				if (resourceList.get(position).stopTime != 0) {
					String time_end = longToDate(resourceList.get(position).stopTime);
					holder.timeText.setText("有效时间：" + DateUtils.substring(time_end, 0, time_end.indexOf(" ")));
				} else {
					holder.timeText.setText("长期有效");
				}
			} else {
				holder.timeText.setVisibility(View.GONE);
				holder.sizeText.setVisibility(View.VISIBLE);
				holder.titleText.setText(resourceList.get(position).name);
				holder.descText.setText(resourceList.get(position).title);
				// 设置资源项目的标签属性
				List<String> attrs = new ArrayList<String>();
				if (resourceList.get(position).supply != null) {
					for (int i = 0; i < resourceList.get(position).supply.size(); i++) {
						attrs.add(resourceList.get(position).supply.get(i).name);
					}
				}
				holder.tagGroup.setMaxLine(1);
				holder.tagGroup.setIsAdapter(true);
				holder.tagGroup.setTextViews(attrs);
				// 设置地区信息和规模信息
				String adds = "";
				if (!TextUtils.isEmpty(resourceList.get(position).province)) {
					adds = resourceList.get(position).province;
				}
				if (!TextUtils.isEmpty(resourceList.get(position).city)) {
					adds = adds + "." + resourceList.get(position).city;
				}
				if ("COMPANY".equals(resourceList.get(position).type)) {
					holder.sizeText.setText("地区：" + adds);
				} else if ("GROUP".equals(resourceList.get(position).type)) {
					// scale loses its first character, and the rest is read as a number from 1 to
					// 6 that picks a label. For example, "X3" gives 3, index 2, and "20-49人".
					holder.sizeText
							.setText("规模："
									+ getScaleLabels()
											.get(Integer.parseInt(resourceList.get(position).scale.substring(1)) - 1));
				}
			}
			// 标记是否关注某资源或者项目
			holder.followIcon.setVisibility(View.VISIBLE);
			// Only an explicit NO shows the unfollowed icon; YES, null and any other value show
			// the followed icon.
			if (resourceList.get(position).isFollow != null&& resourceList.get(position).isFollow.equals("YES")) {
				holder.followIcon.setImageResource(R.drawable.yiguanzhu);
			} else if (resourceList.get(position).isFollow != null&& resourceList.get(position).isFollow.equals("NO")) {
				holder.followIcon.setImageResource(R.drawable.guanzhu);
			} else {
				holder.followIcon.setImageResource(R.drawable.yiguanzhu);
			}
			// The listener is set on every bind, so it captures this row's position. PROJECT rows
			// go to toggleProjectFollow and all other rows to toggleResourceFollow.
			holder.followIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
						mSVProgressHUD.showWithStatus("请稍候...");
					}
					if ("PROJECT".equals(resourceList.get(position).resourceType)) {
						toggleProjectFollow(position);
					} else {
						toggleResourceFollow(position);
					}
				}
			});
			return convertView;
		}

		/**
		 * The list order matters: scale number n picks the label at index n - 1.
		 */
		private ArrayList<String> getScaleLabels() {
			ArrayList<String> labels = new ArrayList<String>();
			labels.add("3-9人");
			labels.add("10-19人");
			labels.add("20-49人");
			labels.add("50-99人");
			labels.add("100-199人");
			labels.add("200人以上");
			return labels;
		}

		class ResourceViewHolder {
			CircleImageView image;
			TextView titleText;
			TextView descText;
			MultipleTextViewGroup tagGroup;
			TextView sizeText;
			ImageView followIcon;
			TextView timeText;
		}

	}

	// 适配器
	class TaskAdapter extends BaseAdapter {
		public Object getItem(int position) {
			return getTask(position);
		}

		@Override
		public int getCount() {
			return taskList.size();
		}

		public TaskAll getTask(int position) {
			return taskList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			TaskViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(MyFollowActivity.this,
						R.layout.item_follows, null);
				holder = new TaskViewHolder();
				holder.avatar = (CircleImageView) convertView
						.findViewById(R.id.iv_nikeimage);
				holder.followIcon = (ImageView) convertView
						.findViewById(R.id.iv_follow);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.tv_tasktitle);
				holder.answerCountText = (TextView) convertView
						.findViewById(R.id.tv_answers_num);
				holder.awardText = (TextView) convertView
						.findViewById(R.id.tv_award);
				holder.descText = (TextView) convertView
						.findViewById(R.id.tv_taskdesc);
				convertView.setTag(holder);
			} else {
				holder = (TaskViewHolder) convertView.getTag();
			}
			final TaskAll task = getTask(position);
			// 设置视图内容
			if (!"YES".equals(task.isAnonymity)) {
				if (task.portrait != null) {
					BitmapUtils bitmapUtils = new BitmapUtils(
							MyFollowActivity.this);
					bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
					bitmapUtils.display(holder.avatar, task.portrait);
				} else {
					holder.avatar.setImageResource(R.drawable.head_portrait);
				}
			} else {
				holder.avatar.setImageResource(R.drawable.anonymity);
			}
			// 设置分类的标签为特定颜色
			String titlecontent = task.typeName == null ? "[]" + task.title
					: "[" + task.typeName + "]" + task.title;
			holder.titleText.setText(setTextColor(titlecontent, 0,task.typeName == null ? 2 : task.typeName.length() + 2,
							getResources().getColor(R.color.nodataTip)));

			// 设置报酬
			String award = "报酬：" + DecimalMath.format2(DecimalMath.multiply2(task.actualAward, 0.01)) + "元";
			holder.awardText.setText(setTextColor(award, award.indexOf("：")+ 1, award.length(), getResources().getColor(R.color.personal_money)));
			// 设置参与人数
			holder.answerCountText.setText("已参与人数：" + task.answerNum + "人");
			holder.descText.setText(task.description);

			// As in the resource rows, only an explicit NO shows the unfollowed icon.
			if (task.isFollow != null && task.isFollow.equals("YES")) {
				holder.followIcon.setImageResource(R.drawable.yiguanzhu);
			} else if (task.isFollow != null && task.isFollow.equals("NO")) {
				holder.followIcon.setImageResource(R.drawable.guanzhu);
			} else {
				holder.followIcon.setImageResource(R.drawable.yiguanzhu);
			}
			holder.followIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mSVProgressHUD.showWithStatus("请稍候...");
					// isFollow is flipped before the request is sent, and setFollows receives the
					// new state, so true means follow. On a 204 reply the row is redrawn and a
					// toast says which way the change went.
					final boolean isf;
					if (task.isFollow != null && task.isFollow.equals("YES")) {
						task.isFollow = "NO";
						isf = false;
					} else {
						task.isFollow = "YES";
						isf = true;
					}
					setFollows(null, task.id, isf,
							new DataBackCallback() {
								@Override
								public void onDataBackListener(String result,
										int code) {
									if (code == 204) {
										// The same task object is written back to its position
										// before the adapter is notified.
										taskList.set(position, task); // 更新列表里的数据
										taskAdapter.notifyDataSetChanged();
										if ("YES".equals(task.isFollow)) {
											ToastUtils.showMessage(
													MyFollowActivity.this,
													"关注成功");
										} else {
											ToastUtils.showMessage(
													MyFollowActivity.this,
													"取消关注成功");
										}
									}
									mSVProgressHUD.dismiss();
								}
							});
				}
			});
			return convertView;
		}

		class TaskViewHolder {
			CircleImageView avatar;
			ImageView followIcon;
			TextView titleText;
			TextView awardText;
			TextView answerCountText;
			TextView descText;
		}
	}

}
