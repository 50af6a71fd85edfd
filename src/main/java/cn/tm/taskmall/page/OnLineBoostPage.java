/*
 * Shows a list of online boosts with a type filter, a sort popup, pull-to-refresh and load-more,
 * and opens a detail screen when a row is tapped. setup resets paging and filters, fetches the
 * ONLINE_BOOST dictionary, builds the type chips from it and then calls reloadBoosts. Each list
 * fetch passes through appendBoosts, which parses the JSON, filters it by status, appends it to
 * boosts and binds BoostAdapter. loadMoreBoosts then keeps requesting pages while fewer than five
 * rows are held and the base page still reports more. The callbacks share status, typeCode,
 * sortKey, pageStart/pageStop and the paging cursor kept in boosts.get(0).stop.
 */
package cn.tm.taskmall.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.OnReviewsDetailActivity;
import cn.tm.taskmall.entity.AOnLineBoosts;
import cn.tm.taskmall.entity.OnLineBoosts;
import cn.tm.taskmall.entity.OnLineSortMenu;
import cn.tm.taskmall.entity.ResourcesTypes;
import cn.tm.taskmall.base.BasePage;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.view.XListView;
import cn.tm.taskmall.view.adapter.OnLineTypeAdatper;
import cn.tm.taskmall.view.adapter.SpaceItemDecoration;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnLineBoostPage extends ReceiveQuestionPage {

	public OnLineBoostPage(Activity activity) {
		super(activity);
	}

	/**
	 * Base list endpoint; the detail request appends a boost id to this same path.
	 */
	private String boostsPath = "/executors/onlineboosts";
	/**
	 * Parsed dictionary reply; stays null if the dictionary request fails, and the type filter
	 * then shows only the "全部" chip.
	 */
	private ResourcesTypes resourceTypes;
	/**
	 * Backing list for BoostAdapter; its first element also carries the server paging cursor in
	 * its stop field.
	 */
	public List<OnLineBoosts> boosts = new ArrayList<OnLineBoosts>();
	public BoostAdapter boostAdapter;
	private OnLineTypeAdatper typeAdapter;
	/**
	 * Selection flags for the type chips; the same list instance is handed to OnLineTypeAdatper,
	 * so it is cleared and refilled in place rather than replaced.
	 */
	private ArrayList<Boolean> checkedFlags;
	private ArrayList<String> typeNames;
	/**
	 * Created lazily by showSortMenu and reused, so the chosen sort survives between openings.
	 */
	private PopupWindow sortPopup;

	/**
	 * Channel code from the application; when present it replaces "OPENED" as the status sent on
	 * setup and on pull-to-refresh.
	 */
	private String defaultType;

	private void setupListeners() {
		questionList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

				// Refresh restarts from the first page (0 to 10) with the current type and sort,
				// and disables the filter buttons until the reply arrives.
				status = "OPENED";
				if (defaultType != null)
					status  = defaultType;
				String path = boostsPath;

				pageStart = 0;
				pageStop = 10;
				setFilterButtonsEnabled(false);
				if (progressHud != null && !progressHud.isShowing()) {
					progressHud.showWithStatus("请稍候...");
				}
				loadList(path, typeCode, sortKey, new BasePage.ResultCallback() {
					@Override
					public void onResult(String result) {

						// 每次下拉，清空集合
						boosts.clear();

						appendBoosts(result);
						setFilterButtonsEnabled(true);
						headerOnReviewsRadio.setEnabled(false);
						questionList.setRefreshTime("");
						// Tops the list up to five rows, and it is also where the HUD and filter
						// buttons are finally settled.
						loadMoreBoosts();
						stopListRefresh();
						if (progressHud != null && progressHud.isShowing()) {
							progressHud.dismiss();
						}
					}
				});
			}

			@Override
			public void onLoadMore() {
				// 上拉加载

				if (status != null) {

					// Load-more is skipped when the list is empty, because the next start offset
					// is read from boosts.get(0).
					if (boosts.size() > 0) {

						// A zero cursor means the server gave no stop value, so paging falls back
						// to pageStop; otherwise the server's stop becomes the new start, e.g.
						// stop 20 makes the next request begin at 20.
						if (boosts.get(0).stop == 0) {

							pageStart = pageStop;

						} else {

							pageStart = boosts.get(0).stop;
						}

						if (progressHud != null && !progressHud.isShowing()) {
							progressHud.showWithStatus("请稍候...");
						}

						loadMore(boostsPath, typeCode, sortKey, new BasePage.ResultCallback() {
							@Override
							public void onResult(String result) {
								// An empty reply marks the end of the data: the footer switches to
								// the no-data hint instead of appending.
								if (!result.equals("")) {
									appendBoosts(result);
								} else {
									stopListRefresh();
									questionList.setFootTextView(activity.getResources()
											.getString(R.string.xlistview_footer_hint_nodata));
								}
								if (progressHud != null && progressHud.isShowing()) {
									progressHud.dismiss();
								}
							}
						});
					}

				} else {
					stopListRefresh();
					questionList.setFootTextView(activity.getResources().getString(R.string.xlistview_footer_hint_nodata));
				}
			}
		});

		questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions cover header views too, so taps on headers or past the last boost are
				// ignored before the offset into boosts is computed.
				if (position < questionList.getHeaderViewsCount()
						|| position - questionList.getHeaderViewsCount() >= boosts.size())
					return;
				progressHud.showWithStatus("加载中...");
				// The offset is kept in a field because the asynchronous callback below reads
				// boosts through it after the request returns.
				answerTypeId = position - questionList.getHeaderViewsCount();
				String path;
				int offset = position - questionList.getHeaderViewsCount();
				path = "/executors/onlineboosts/" + boosts.get(offset).id;

				loadQuestions(path, boosts.get(offset).status, new ReceiveQuestionPage.ResultCallback() {
					@Override
					public void onResult(String result) {
						Gson gson = new Gson();
						AOnLineBoosts mAOnLineBoosts = null;
						try {
							// A malformed reply leaves mAOnLineBoosts null, so no screen opens,
							// but the HUD is still dismissed below.
							mAOnLineBoosts = gson.fromJson(result, AOnLineBoosts.class);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
						if (mAOnLineBoosts != null) {
							Intent intent = new Intent();
							intent.putExtra("boostId", boosts.get(answerTypeId).id);
							intent.putExtra("status", boosts.get(answerTypeId).status);
							intent.setClass(activity, OnReviewsDetailActivity.class);
							Bundle b = new Bundle();
							b.putSerializable("mAOnLineBoosts", mAOnLineBoosts);
							intent.putExtras(b);
							// Request code 1 lets the host activity tell this detail screen's
							// result apart; the boost id, status and parsed detail travel as
							// extras.
							activity.startActivityForResult(intent, 1);
						}
						progressHud.dismiss();
					}
				});
			}
		});

		// The header and the floating top bar each have a sort label, and both open the same
		// popup.
		headerSortText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showSortMenu(0, 0);
			}
		});

		topSortText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showSortMenu(0, 0);
			}
		});

		// The empty-data tip doubles as a retry button: tapping it restarts from the first page
		// with status "OPENED".
		dataTipText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (progressHud != null && !progressHud.isShowing()) {
					progressHud.showWithStatus("加载中...");
					dataTipText.setVisibility(View.GONE);
				}
				status = "OPENED";
				pageStart = 0;
				pageStop = 10;
				reloadBoosts();
			}
		});
	}

	@Override
	public void setup() {
		// Load-more stays off until reloadBoosts gets a non-empty first page.
		questionList.setPullLoadEnable(false);
		currentUser = ((DataApplication) activity.getApplication()).getCurrentUser();
		pageStart = 0;
		pageStop = 10;
		setupListeners();
		status = "OPENED";
		typeCode = null;
		DataApplication app = ((DataApplication) activity.getApplication());
		// A channel code from DataApplication overrides the "OPENED" status set just above.
		if (app.getChannelCode() != null) {
			defaultType = app.getChannelCode();
			status = defaultType;
		}

		if (!progressHud.isShowing()) {
			progressHud.showWithStatus("加载中...");
			dataTipText.setVisibility(View.GONE);
		}
		// Dropping the adapter makes the next appendBoosts create and attach a fresh BoostAdapter.
		boostAdapter = null;
		questionList.setAdapter(null);
		boosts.clear();

		headerOnReviewsRadio.setChecked(true);
		topOnReviewsRadio.setChecked(true);
		headerGroup2.clearCheck();
		topGroup2.clearCheck();
		headerOnlineTypeLayout.setVisibility(View.VISIBLE);
		topOnlineTypeLayout.setVisibility(View.VISIBLE);
		headerOnlineTypeLine.setVisibility(View.VISIBLE);
		topOnlineTypeLine.setVisibility(View.VISIBLE);
		scaleFilterIcons();
		// Filter buttons stay disabled until the dictionary and the first pages have loaded, so a
		// type or sort change cannot start a second load.
		setFilterButtonsEnabled(false);

		// Everything else chains from here: dictionary, then type chips, then the first page.
		loadDictionaries();
	}

	private void setupTypeFilter() {

		if (checkedFlags == null)
			checkedFlags = new ArrayList<Boolean>();
		else
			checkedFlags.clear();

		if (typeNames == null)
			typeNames = new ArrayList<String>();
		else
			typeNames.clear();

		// Index 0 is always the "全部" (All) chip; chip i for i ≥ 1 maps to ONLINE_BOOST entry i −
		// 1.
		typeNames.add("全部");

		if (resourceTypes != null) {

			for (int i = 0; i < resourceTypes.ONLINE_BOOST.size(); i++) {
				typeNames.add(resourceTypes.ONLINE_BOOST.get(i).name);
			}
		}

		for (int i = 0; i < typeNames.size() + 1; i++) {

			if (i == 0) {
				checkedFlags.add(true);
			} else
				checkedFlags.add(false);
		}

		// Both header and floating top lists use horizontal layouts and share one adapter, so a
		// selection shows in both.
		headerTypeList.setHasFixedSize(true);
		// 创建横向的线性LayoutManager
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
		mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		headerTypeList.addItemDecoration(new SpaceItemDecoration((int) activity.getResources().getDimension(R.dimen.x10)));
		headerTypeList.setLayoutManager(mLayoutManager);
		if (typeAdapter == null) {
			typeAdapter = new OnLineTypeAdatper(activity, typeNames, checkedFlags);
		} else {
			typeAdapter.notifyDataSetChanged();
		}
		headerTypeList.setAdapter(typeAdapter);

		topTypeList.setHasFixedSize(true);
		// 创建横向的线性LayoutManager
		LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(activity);
		mLayoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
		topTypeList.addItemDecoration(new SpaceItemDecoration((int) activity.getResources().getDimension(R.dimen.x10)));
		topTypeList.setLayoutManager(mLayoutManager2);
		topTypeList.setAdapter(typeAdapter);
		typeAdapter.setOnItemClickLitener(new OnLineTypeAdatper.OnItemClickLitener() {
			@Override
			public void onItemClick(View view, int position) {

				String oldTypeCode = typeCode;

				// Exactly one flag ends up true; chip 0 clears typeCode, and any other chip takes
				// the id of the matching dictionary entry.
				for (int i = 0; i < checkedFlags.size(); i++) {

					if (i == position) {
						checkedFlags.set(i, true);
						if (i == 0) {
							typeCode = null;
						} else {

							if (resourceTypes != null) {

								try {
									typeCode = resourceTypes.ONLINE_BOOST.get(position - 1).id;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} else {

						checkedFlags.set(i, false);
					}
				}
				typeAdapter.notifyDataSetChanged();

				try {
					// For the All chip typeCode is null, so equals throws and the catch block runs
					// the same reload; a reload therefore happens on choosing All or a different
					// type, and tapping the current type does nothing.
					if (!typeCode.equals(oldTypeCode)) {
						if (progressHud != null && !progressHud.isShowing()) {
							progressHud.showWithStatus("请稍候...");
							// The list is only cleared when the HUD was not already showing.
							if (boosts != null)
								boosts.clear();
						}
						status = "OPENED";
						pageStart = 0;
						pageStop = 10;
						reloadBoosts();
					}
				} catch (Exception e) {
					if (progressHud != null && !progressHud.isShowing()) {
						progressHud.showWithStatus("请稍候...");
						if (boosts != null)
							boosts.clear();
					}
					status = "OPENED";
					pageStart = 0;
					pageStop = 10;
					reloadBoosts();
				}

			}
		});
	}

	private void loadDictionaries() {

		Map<String, String> params = new HashMap<String, String>();
		// The type parameter is sent as a JSON array, here ["ONLINE_BOOST"].
		String[] keys = { "ONLINE_BOOST" };
		Gson gson = new Gson();
		String resourceName = gson.toJson(keys);
		params.put("type", resourceName);

		loadData("/publishers/resources/dictionaries", params, new BasePage.ResultCallback() {

			@Override
			public void onResult(String result) {

				if (!TextUtils.isEmpty(result)) {

					Gson gson = new Gson();
					try {
						resourceTypes = gson.fromJson(result, ResourcesTypes.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}

				}
				// These run even on an empty or unparsable reply, so the list still loads,
				// unfiltered and with only the All chip.
				setupTypeFilter();
				reloadBoosts();
			}
		});

	}

	/**
	 * Fetches the first page for the current type and sort; clearing boosts and resetting paging
	 * is left to the caller.
	 */
	private void reloadBoosts() {

		String path = boostsPath;
		loadList(path, typeCode, sortKey, new BasePage.ResultCallback() {
			@Override
			public void onResult(String result) {

				if (!TextUtils.isEmpty(result)) {
					appendBoosts(result);
					// Load-more is turned on only once the first page returned something.
					questionList.setPullLoadEnable(true);
				}
				setFilterButtonsEnabled(true);
				headerOnReviewsRadio.setEnabled(false);
				topOnReviewsRadio.setEnabled(false);
				// Always followed by the top-up loop, which also dismisses the HUD and re-enables
				// the filters.
				loadMoreBoosts();
			}
		});
	}

	private void loadMoreBoosts() {

		if (status != null) {

			// Below five rows the loop keeps fetching so the list can fill the screen and
			// load-more can trigger; e.g. 3 rows with cursor 20 requests from 20, and repeats
			// while hasMore holds.
			if (boosts.size() < 5) {

				if (boosts.size() == 0) {

					// With no rows there is no cursor to read, so paging restarts at 0.
					pageStart = 0;

				} else {

					if (boosts.get(0).stop == 0) {

						pageStart = pageStop;

					} else {

						pageStart = boosts.get(0).stop;
					}


				}

				String path = boostsPath;
				loadMore(path, typeCode, sortKey,new BasePage.ResultCallback() {
					@Override
					public void onResult(String result) {

						if (!result.equals("")) {
							appendBoosts(result);
						}

						// hasMore is set by the base page's loadMore; the method recurses until it
						// turns false or five rows are held.
						if (hasMore) {

							loadMoreBoosts();

						} else {

							progressHud.dismiss();
							setFilterButtonsEnabled(true);
							headerOnReviewsRadio.setEnabled(false);
							topOnReviewsRadio.setEnabled(false);

							if (boosts.size() == 0) {

								// Nothing was found after all pages, so the tip is shown and the
								// adapter removed, leaving an empty list.
								dataTipText.setVisibility(View.VISIBLE);
								questionList.setPullLoadEnable(false);
								boostAdapter = null;
								questionList.setAdapter(boostAdapter);
							}
						}
					}
				});
			} else {

				// Enough rows are present: end the loading state and allow manual load-more.
				progressHud.dismiss();
				setFilterButtonsEnabled(true);
				questionList.setPullLoadEnable(true);
				headerOnReviewsRadio.setEnabled(false);
				topOnReviewsRadio.setEnabled(false);
			}

		} else {

			if (boosts.size() == 0) {

				dataTipText.setVisibility(View.VISIBLE);
				questionList.setPullLoadEnable(false);
				boostAdapter = null;
				questionList.setAdapter(boostAdapter);
			}
			progressHud.dismiss();
			setFilterButtonsEnabled(true);
			headerOnReviewsRadio.setEnabled(false);
			topOnReviewsRadio.setEnabled(false);
		}

		// Runs right away, before any pending loadMore reply, so it reflects the rows held at call
		// time.
		if (boosts.size() == 0) {
			dataTipText.setVisibility(View.VISIBLE);
		} else {
			dataTipText.setVisibility(View.GONE);
		}
	}

	protected void appendBoosts(String result) {

		Gson gson = new Gson();
		List<OnLineBoosts> morekBoosts = new ArrayList<OnLineBoosts>();
		try {
			morekBoosts = gson.fromJson(result, new TypeToken<List<OnLineBoosts>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// A parse failure leaves the empty list, and a null status skips appending entirely;
		// either way the refresh indicator is stopped below.
		if (morekBoosts != null && status != null) {

			// applyStatus comes from the base page and narrows the parsed rows by the current
			// status.
			List<OnLineBoosts> filteredBoosts = applyStatus(status, morekBoosts);

			// For OPENED and CLOSED lists the last element carries the page bounds: its start and
			// stop are copied onto the first new row and onto the existing first row, and the last
			// element is dropped when stop is positive.
			if (status.equals("OPENED") || status.equals("CLOSED")) {

				filteredBoosts.get(0).start = filteredBoosts.get(filteredBoosts.size() - 1).start;
				filteredBoosts.get(0).stop = filteredBoosts.get(filteredBoosts.size() - 1).stop;

				if (boosts.size() > 0) {
					boosts.get(0).stop = filteredBoosts.get(0).stop;
				}
				if (filteredBoosts.get(0).stop > 0) {
					filteredBoosts.remove(filteredBoosts.size() - 1);
				}
			} else {

				// Other statuses carry no cursor, so the stored stop is zeroed and load-more falls
				// back to pageStop.
				if (boosts.size() > 0)
					boosts.get(0).stop = 0;
			}
			boosts.addAll(filteredBoosts);

			// The first append creates and attaches the adapter; later appends only notify it,
			// since it reads boosts directly.
			if (boostAdapter == null) {
				boostAdapter = new BoostAdapter();
				questionList.setAdapter(boostAdapter);

			} else {
				boostAdapter.notifyDataSetChanged();
			}
		}
		stopListRefresh();
	}

	/**
	 * Caches a row's views in the row's tag so recycled rows skip findViewById.
	 */
	class BoostViewHolder {
		TextView titleView;
		TextView rewardView;
		TextView timeView;
		TextView descView;

		ImageView finishedIcon;

		ImageView topIcon;
	}

	/**
	 * Reads boosts directly; getItem and getItemId are not used by this page and return
	 * placeholders.
	 */
	public class BoostAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return boosts.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			BoostViewHolder viewHolder;

			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.item_onreviews, null);
				viewHolder = new BoostViewHolder();

				viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_tasktitle);
				viewHolder.rewardView = (TextView) convertView.findViewById(R.id.tv_reward);
				viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.descView = (TextView) convertView.findViewById(R.id.tv_taskdesc);
				viewHolder.finishedIcon = (ImageView) convertView.findViewById(R.id.iv_finished);
				viewHolder.topIcon = (ImageView) convertView.findViewById(R.id.iv_top);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (BoostViewHolder) convertView.getTag();
			}

			OnLineBoosts boost = boosts.get(position);
			// actualAward is scaled by 0.01 before formatting, so an award of 1250 is shown as
			// 12.5 yuan in the reward label.
			double num3 = DecimalMath.multiply2(boost.actualAward, 0.01);
			String title = boost.title;

			viewHolder.titleView.setText(title);

			// The company icon is only changed when isBusiness is present.
			if (boost.isBusiness != null) {
				if (boost.isBusiness.equals("YES")) {
					setCompanyIcon(viewHolder.titleView, true);
				} else {
					setCompanyIcon(viewHolder.titleView, false);
				}
			}

			if ("YES".equals(boost.isTop)) {

				viewHolder.topIcon.setVisibility(View.VISIBLE);
			} else {

				viewHolder.topIcon.setVisibility(View.GONE);
			}
			String reward = "报酬：" + DecimalMath.format2(num3) + "元";

			if ("YES".equals(boost.isTop)) {

				viewHolder.topIcon.setVisibility(View.VISIBLE);
			} else {

				viewHolder.topIcon.setVisibility(View.GONE);
			}

			// The cast requires the host activity to be MainActivity; its formatted stop time
			// feeds the remaining-time text.
			String startTimeStr = ((MainActivity) activity).formatTime(boost.stopTime);
			String leaveLeftTime = DateUtils.getLeftTime(startTimeStr, true);

			viewHolder.timeView.setText(leaveLeftTime);

			String description = boost.description;

			viewHolder.descView.setText(description);

			// The status picks the styling: open rows use dark text and a coloured reward, while
			// in-progress, finished and closed rows are greyed with their own badge.
			if (boost.status.equals("OPENED")) {

				viewHolder.titleView.setTextColor(activity.getResources().getColor(R.color.dark_black));
				viewHolder.descView.setTextColor(activity.getResources().getColor(R.color.dark_textcolor));

				// An open boost whose sample count equals its enrolment count gets the full badge.
				if (boost.sampleNum == boost.enrollNum) {
					viewHolder.finishedIcon.setVisibility(View.VISIBLE);
					viewHolder.finishedIcon.setImageResource(R.drawable.qiangdang);
				} else {
					viewHolder.finishedIcon.setVisibility(View.GONE);
				}
				viewHolder.rewardView.setText(buildColoredText(reward));

			} else if (boost.status.equals("INPROGRESS")) {

				viewHolder.titleView.setTextColor(activity.getResources().getColor(R.color.light_textcolor));
				viewHolder.descView.setTextColor(activity.getResources().getColor(R.color.light_textcolor));

				viewHolder.finishedIcon.setVisibility(View.VISIBLE);
				viewHolder.finishedIcon.setImageResource(R.drawable.join);
				viewHolder.rewardView.setText(reward);
			} else if (boost.status.equals("FINISHED")) {

				viewHolder.titleView.setTextColor(activity.getResources().getColor(R.color.light_textcolor));
				viewHolder.descView.setTextColor(activity.getResources().getColor(R.color.light_textcolor));

				viewHolder.finishedIcon.setImageResource(R.drawable.receive_finished);
				viewHolder.finishedIcon.setVisibility(View.VISIBLE);

				viewHolder.rewardView.setText(reward);

			} else if (boost.status.equals("CLOSED")) {

				viewHolder.titleView.setTextColor(activity.getResources().getColor(R.color.light_textcolor));
				viewHolder.descView.setTextColor(activity.getResources().getColor(R.color.light_textcolor));

				viewHolder.finishedIcon.setImageResource(R.drawable.receive_closed);
				viewHolder.finishedIcon.setVisibility(View.VISIBLE);

				viewHolder.rewardView.setText(reward);
			}

			return convertView;
		}
	}

	/**
	 * Two-item list in the sort popup; each row is a RadioButton whose checked state mirrors the
	 * item's isChoose flag.
	 */
	class SortMenuAdapter extends BaseAdapter {
		private List<OnLineSortMenu> sortItems;

		public SortMenuAdapter(List<OnLineSortMenu> sortItems) {
			this.sortItems = sortItems;
		}

		@Override
		public int getCount() {
			return sortItems == null ? 0 : sortItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			RadioButton popRb;
			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.item_online_sort, null);
				popRb = (RadioButton) convertView.findViewById(R.id.pop_rb);
				// The RadioButton itself is the tag, so recycled rows reuse it directly.
				convertView.setTag(popRb);
			} else {
				popRb = (RadioButton) convertView.getTag();
			}

			popRb.setChecked(sortItems.get(position).isChoose);
			popRb.setText(sortItems.get(position).name);
			// The listener is set again on each bind so it captures this row's position.
			popRb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String oldSortKey = sortKey;
					for (int i = 0; i < sortItems.size(); i++) {

						if (i == position) {
							sortItems.get(i).isChoose = true;
						} else {
							sortItems.get(i).isChoose = false;
						}
					}

					headerSortText.setText(sortItems.get(position).name);
					topSortText.setText(sortItems.get(position).name);

					// Row 1 (price high to low) sends sortKey "NO"; row 0 clears it for the
					// default order.
					if (position == 1) {
						sortKey = "NO";
					} else {
						sortKey = null;
					}
					
					try {
						// For the default sort sortKey is null, so equals throws and the catch
						// block reloads anyway; choosing the price sort reloads only if it was not
						// already active.
						if (!sortKey.equals(oldSortKey)) {
							if (progressHud != null && !progressHud.isShowing()) {
								progressHud.showWithStatus("请稍候...");
								if (boosts != null)
									boosts.clear();
							}
							status = "OPENED";

							pageStart = 0;
							pageStop = 10;
							reloadBoosts();
						}
					} catch (Exception e) {
						if (progressHud != null && !progressHud.isShowing()) {
							progressHud.showWithStatus("请稍候...");
							if (boosts != null)
								boosts.clear();
						}
						status = "OPENED";

						pageStart = 0;
						pageStop = 10;
						reloadBoosts();
					}

					// Refreshes the radio states after the flags change, then closes the popup.
					notifyDataSetChanged();
					sortPopup.dismiss();

				}
			});

			return convertView;
		}

	}

	/**
	 * Builds the popup on first use with default sort checked, then anchors it under whichever
	 * sort label is on screen.
	 */
	private void showSortMenu(int localX, int localY) {

		if (sortPopup == null) {
			View sortMenu = activity.getLayoutInflater().inflate(R.layout.online_pop_sort_menu, null, false);

			sortPopup = new PopupWindow(sortMenu);
			ListView sortListView = (ListView) sortMenu.findViewById(R.id.lv_menu);

			List<OnLineSortMenu> sortItems = new ArrayList<OnLineSortMenu>();
			OnLineSortMenu defaultSort = new OnLineSortMenu();
			defaultSort.isChoose = true;
			defaultSort.name = "默认排序";

			OnLineSortMenu priceSort = new OnLineSortMenu();
			priceSort.isChoose = false;
			priceSort.name = "价格由高到低";

			sortItems.add(defaultSort);
			sortItems.add(priceSort);

			sortListView.setAdapter(new SortMenuAdapter(sortItems));

			sortPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			sortPopup.setWidth((int) activity.getResources().getDimension(R.dimen.x140));
			sortPopup.setFocusable(true);
			sortPopup.setOutsideTouchable(true);
			// A background drawable is set so that, with outside touch enabled, tapping outside
			// the popup dismisses it.
			sortPopup.setBackgroundDrawable(new BitmapDrawable());

		}

		// When questionList.mLayout is visible the popup hangs under the top bar's label,
		// otherwise under the header's.
		if (questionList.mLayout.getVisibility() != View.VISIBLE) {
			sortPopup.showAsDropDown(headerSortText, localX, localY);
		} else {
			sortPopup.showAsDropDown(topSortText, localX, localY);
		}

	}
}
