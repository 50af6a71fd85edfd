/*
 * Shows a paged list of "other" tasks fetched from the server, colouring each row by its status.
 * setup resets the shared state (status, paging bounds, the others list and the adapter) and
 * issues the first loadList call. Every response goes through appendOthers, which parses it,
 * appends to others and refreshes the adapter. refreshList then keeps calling loadMore until at
 * least five rows exist or hasMore is false. Pull-to-refresh and load-more reuse the same path,
 * and tapping a row fetches its detail and opens OtherDetailActivity.
 */
package cn.tm.taskmall.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.OtherDetailActivity;
import cn.tm.taskmall.entity.AOther;
import cn.tm.taskmall.entity.Other;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.view.XListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class OtherListPage extends ReceiveQuestionPage {

	/**
	 * Relative path shared by the first load, refresh and load-more; the detail request appends a
	 * row id to it.
	 */
	private String othersPath = "/executors/others";
	/**
	 * 渠道码对应的状态
	 */
	private String savedStatus;
	/**
	 * Rows backing the adapter. Element 0 also carries the paging cursor in its stop field, which
	 * appendOthers maintains.
	 */
	public List<Other> others = new ArrayList<Other>();
	/**
	 * Cached in the row view's tag so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		TextView titleView;
		TextView rewardView;
		TextView descView;
		//标记 INPROGRESS、FINISHED、CLOSED 状态
		ImageView finishedIcon;
		ImageView topIcon;
		//标记已抢 ROBBED
		ImageView taskIcon;
	}
	/**
	 * Created lazily by appendOthers on the first parsed batch; setup sets it to null so the next
	 * batch builds a fresh one.
	 */
	public OtherAdapter adapter;
	
	public class OtherAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return others.size();
		}

		/**
		 * The click handler reads others by position directly, so neither getItem nor getItemId is
		 * relied on here.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.item_other, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.tv_tasktitle);
				holder.rewardView = (TextView) convertView
						.findViewById(R.id.tv_reward);
				holder.descView = (TextView) convertView
						.findViewById(R.id.tv_taskdesc);
				holder.finishedIcon = (ImageView) convertView
						.findViewById(R.id.iv_finished);
				holder.topIcon = (ImageView) convertView
						.findViewById(R.id.iv_top);
				holder.taskIcon = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reset first because a recycled view may still show the icon from an earlier ROBBED
			// row.
			holder.taskIcon.setVisibility(View.GONE);//taskIcon默认不显示

			Other other = others.get(position);

			//设置报酬
			double award = DecimalMath.multiply2(other.award, 0.01);
			
			holder.titleView.setText(other.title); // 设置标题栏

			//判断发布者是企业还是个人
			if(other.publisherType != null){
				if(other.publisherType.equals("COMPANY")){
					setCompanyIcon(holder.titleView, true);
				}else{
					setCompanyIcon(holder.titleView, false);
				}
			}
			
			if ("YES".equals(other.isTop)) { // 置顶
				holder.topIcon.setVisibility(View.VISIBLE);
			} else {
				holder.topIcon.setVisibility(View.GONE);
			}
			String reward = "报酬：" + DecimalMath.format2(award) + "元";
			
			holder.descView.setText(other.description); // 简介

			// OPENED and ROBBED rows get dark text and no status icon; ROBBED additionally shows
			// taskIcon.
			if ("OPENED".equals(other.status) || "ROBBED".equals(other.status)) { // 新任务是空白，不显示图标
				holder.titleView.setTextColor(activity.getResources().getColor( R.color.dark_black)); // 设置标题字体颜色
				holder.descView.setTextColor(activity.getResources().getColor(
						R.color.dark_textcolor)); // 设置简介字体颜色
				holder.finishedIcon.setVisibility(View.GONE); //不显示
				if("ROBBED".equals(other.status)){
					holder.taskIcon.setVisibility(View.VISIBLE);
				}
				
				// Only OPENED and ROBBED rows get the coloured reward text. The
				// other statuses show it unchanged.
				holder.rewardView.setText(buildColoredText(reward)); // 设置报酬
			} else if ("INPROGRESS".equals(other.status)) {
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor)); // 设置字体颜色
				holder.descView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.finishedIcon.setVisibility(View.VISIBLE); // 显示图标
				holder.finishedIcon.setImageResource(R.drawable.join); // 设置图标
				holder.rewardView.setText(reward); // 设置报酬
			} else if ("FINISHED".equals(other.status)) {
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor)); // 设置字体颜色
				holder.descView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.finishedIcon
						.setImageResource(R.drawable.receive_finished); // 设置图标
				holder.finishedIcon.setVisibility(View.VISIBLE);
				holder.rewardView.setText(reward); // 设置报酬
			} else if ("CLOSED".equals(other.status)) {
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor)); // 设置字体颜色
				holder.descView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.finishedIcon.setImageResource(R.drawable.receive_closed); // 设置图标
				holder.finishedIcon.setVisibility(View.VISIBLE);
				holder.rewardView.setText(reward); // 设置报酬
			}

			return convertView;
		}

	}
	
	public OtherListPage(Activity activity) {
		super(activity);
	}
	
	/**
	 * Called once from setup to register the pull/load callbacks and the row click handler.
	 */
	private void initListeners() {
		// 上拉下推刷新
		questionList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A refresh restarts from "OPENED" unless a channel status was saved in setup,
				// then requests the first window, 0 to 10.
				status = "OPENED";
				if (savedStatus != null) {
					status = savedStatus;
				}

				
				pageStart = 0;
				pageStop = 10;
				setFilterButtonsEnabled(false);
				loadList(othersPath, typeCode, sortKey, new ResultCallback() {

					@Override
					public void onResult(String result) {

						// The list is cleared only inside the callback, so the old rows stay
						// visible until the response arrives.
						others.clear();
						appendOthers(result);
						setFilterButtonsEnabled(true);// 按钮可用

						// Filters are re-enabled, but the already-selected Other radio is kept
						// disabled.
						headerOtherRadio.setEnabled(false);

						questionList.setRefreshTime("");// 头部时间设置空白
						refreshList();

						stopListRefresh();
					}

				});

			}

			@Override
			public void onLoadMore() {
				// The paging cursor comes from the first row. A stop of 0 means no stored cursor,
				// so paging continues from pageStop. Otherwise, a first row with stop 20 makes
				// pageStart 20.
				if (status != null) {
					// With an empty list no request is sent and the footer is left as it is.
					if (others.size() > 0) {
						if (others.get(0).stop == 0) {
							pageStart = pageStop;
						} else {
							pageStart = others.get(0).stop;
						}
						loadMore(othersPath, typeCode, sortKey,
								new ResultCallback() {

									@Override
									public void onResult(String result) {
										// An empty response means the server has no more rows, so
										// loading stops and the no-data footer is shown.
										if (!result.equals("")) { // 发回数据
											appendOthers(result); // 追加更多数据
										} else {
											stopListRefresh();
											questionList
													.setFootTextView(activity
															.getResources()
															.getString(
																	R.string.xlistview_footer_hint_nodata));

										}

									}
								});
					}
				} else {

					stopListRefresh();
					questionList.setFootTextView(activity.getResources()
							.getString(R.string.xlistview_footer_hint_nodata));
				}
			}

		}); // listview滚动时刷新

		questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				progressHud.showWithStatus("加载中...");
				// Header rows shift list positions. With one header, position 3 maps to others
				// index 2.
				answerTypeId = position
						- questionList.getHeaderViewsCount();

				final int pos = position
						- questionList.getHeaderViewsCount();

				String url = "/executors/others/" + others.get(pos).id;

				// The detail URL and the row's status are passed to loadQuestions. If the result
				// fails to parse as AOther, no activity starts, but the progress HUD is still
				// dismissed.
				loadQuestions(url,others.get(pos).status,new ReceiveQuestionPage.ResultCallback() {
					
					@Override
					public void onResult(String result) {
						Gson gson = new Gson();
						AOther aOther = null;
						try {
							aOther = gson.fromJson(result, AOther.class);
						} catch (JsonSyntaxException e1) {
							e1.printStackTrace();
						}
						if(aOther != null){
							Intent it = new Intent();

							// The id, the status and the serialized AOther are passed to the
							// detail screen, which is started with request code 1.
							it.putExtra("otherId", others.get(answerTypeId).id);
							
							it.putExtra("status", others.get(answerTypeId).status);

							it.setClass(activity, OtherDetailActivity.class);

							Bundle bundle = new Bundle();
							bundle.putSerializable("mAOther", aOther);
							it.putExtras(bundle);
							activity.startActivityForResult(it, 1);
						}
						progressHud.dismiss();
					}
				});
				
			}
		});
	}

	@Override
	public void setup() { // OtherPage初始化
		// Pull-to-load stays off until the first non-empty result arrives.
		questionList.setPullLoadEnable(false);
		currentUser = ((DataApplication) activity.getApplication())
				.getCurrentUser(); // 获取用户身份
		pageStart = 0; // 分页参数 起始条数
		pageStop = 10; // 分页参数 结束条数
		sortKey = null; // 排序参数
		initListeners();

		status = "OPENED"; // 默认为 OPENED
		typeCode = null; // 类型参数

		DataApplication application = (DataApplication) activity
								.getApplication();
		// A channel code replaces the default "OPENED" status and is kept in savedStatus, so later
		// refreshes reuse it.
		if ((application.getChannelCode() != null)) { // 有渠道码时优先用渠道码作为状态
			savedStatus = application.getChannelCode();
			status = savedStatus;
		}

		if (!progressHud.isShowing()) {
			progressHud.showWithStatus("加载中...");
			dataTipText.setVisibility(View.GONE);
		}

		// Dropping the adapter and clearing the rows makes the next appendOthers attach a new
		// adapter to an empty list.
		adapter = null;
		questionList.setAdapter(null);
		others.clear(); // 清空历史数据

		// 设置默认选中项
		headerOtherRadio.setChecked(true);
		topOtherRadio.setChecked(true);
		scaleFilterIcons();
		headerGroup1.clearCheck();
		topGroup1.clearCheck();

		setFilterButtonsEnabled(false);

		loadList(othersPath, typeCode, sortKey, new ResultCallback() {

			@Override
			public void onResult(String result) {
				// An empty result skips parsing, but refreshList still runs and may request more
				// rows.
				if (!result.equals("")) { // 发回数据
					appendOthers(result); // 追加更多数据
					questionList.setPullLoadEnable(true);
				}
				setFilterButtonsEnabled(true); // 加载完毕则使用按钮为可用

				headerOtherRadio.setEnabled(false);
				topOtherRadio.setEnabled(false);

				// 如果加载完数据数量仍无法达到五条则再加载更多
				refreshList();

			}
		});
	}

	/**
	 * Fills the screen by recursion. While status is set and fewer than five rows exist, it calls
	 * loadMore and calls itself again from the callback as long as hasMore holds. Once five rows
	 * exist or hasMore is false, it dismisses the HUD and re-enables the filters. Example: 3 rows
	 * whose first stop is 30 lead to a loadMore from 30, and the method runs again after the rows
	 * are appended.
	 */
	private void refreshList() {
		if (status != null) {
			if (others.size() < 5) {
				// Cursor choice matches onLoadMore, except that an empty list restarts at 0.
				if (others.size() == 0) {
					pageStart = 0;
				} else if (others.get(0).stop == 0) {
					pageStart = pageStop;
				} else {
					pageStart = others.get(0).stop;
				}
				loadMore(othersPath, typeCode, sortKey, new ResultCallback() {
					@Override
					public void onResult(String result) {
						if (!result.equals("")) { // 发回数据
							appendOthers(result); // 追加更多数据
						}
						if (hasMore) { // 检测服务器数据是否还存在
							refreshList();
						} else {
							progressHud.dismiss();
							setFilterButtonsEnabled(true);
							headerOtherRadio.setEnabled(false);
							topOtherRadio.setEnabled(false);

							if (others.size() == 0) {
								questionList.setPullLoadEnable(false);
								dataTipText.setVisibility(View.VISIBLE); // 显示无数据提示
							}
						}

					}
				});
			} else {
				progressHud.dismiss();
				setFilterButtonsEnabled(true);
				questionList.setPullLoadEnable(true);
				headerOtherRadio.setEnabled(false);
				topOtherRadio.setEnabled(false);
			}
		} else {
			if (others.size() == 0) {
				questionList.setPullLoadEnable(false);
				dataTipText.setVisibility(View.VISIBLE); // 数据为0时，显示dataTipText
			}
			progressHud.dismiss();
			setFilterButtonsEnabled(true);
			headerOtherRadio.setEnabled(false);
			topOtherRadio.setEnabled(false);
		}
		// The no-data tip is finally matched to the row count as it stands when this line runs.
		if (others.size() == 0) {
			dataTipText.setVisibility(View.VISIBLE); // 数据为0时，显示dataTipText
		} else {
			dataTipText.setVisibility(View.GONE);
		}

	}

	// jsonString 转集合并追加
	protected void appendOthers(String jsonString) {
		Gson gson = new Gson();
		List<Other> list = new ArrayList<Other>();
		try {
			list = gson.fromJson(jsonString, new TypeToken<List<Other>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		if (list != null && status != null) {
			// The parsed rows are replaced by whatever applyStatus returns for the current status.
			list = applyStatus(status, list);
			// For OPENED and CLOSED, the last row's start and stop are copied onto the batch's
			// first row and onto others[0]. When that stop is positive the last row is dropped.
			// For example, 11 rows whose last row has stop 20 give a cursor of 20, and 10 rows are
			// appended.
			if (status.equals("OPENED") || status.equals("CLOSED")) {
				if (!list.isEmpty()) {
					// 将末项的分页位置记到首项
					list.get(0).start = list.get(list.size() - 1).start;
					list.get(0).stop = list.get(list.size() - 1).stop;
					if (others.size() > 0) {
						others.get(0).stop = list.get(0).stop;
					}
					if (list.get(0).stop > 0) {
						list.remove(list.size() - 1);
					}
				}
			} else {
				// Other statuses clear the stored cursor, so the next load-more falls back to
				// pageStop.
				if (others.size() > 0) {
					others.get(0).stop = 0;
				}
			}
			others.addAll(list);
			if (adapter == null) {
				adapter = new OtherAdapter();
				questionList.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}

		}
		// Called on every path, including parse failure, so the list's refresh indicator always
		// stops.
		stopListRefresh(); // 停止刷新
	}

}
