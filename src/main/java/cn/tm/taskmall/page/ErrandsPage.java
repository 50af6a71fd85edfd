/*
 * Shows the errand tasks open to an executor as a paged XListView inside the inherited
 * receive-question page. setup resets state and requests the first batch from listPath.
 * parseErrands decodes each JSON response, filters it by status, moves the paging cursor onto the
 * first list entry and appends the batch to errands, which ErrandAdapter renders. updateLoadState
 * keeps requesting more batches while fewer than five entries are held and the inherited hasMore
 * flag is set. Pull-to-refresh, load-more and item clicks are wired in initListeners, and a click
 * fetches the errand detail before opening ErrandsDetailActivity.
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
import cn.tm.taskmall.activity.ErrandsDetailActivity;
import cn.tm.taskmall.base.BasePage;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.entity.AErrands;
import cn.tm.taskmall.entity.Errands;
import cn.tm.taskmall.view.XListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ErrandsPage extends ReceiveQuestionPage {

	/**
	 * Base path for list requests; item detail paths append an errand id to the same prefix.
	 */
	private String listPath = "/executors/errands";
	/**
	 * parseErrands creates this on the first non-null batch, and setup sets it to null so a new
	 * adapter is bound after a reset.
	 */
	public ErrandAdapter adapter;
	/**
	 * Backing list for the adapter; its first element also carries the paging cursor in its stop
	 * field.
	 */
	public List<Errands> errands = new ArrayList<Errands>();
	/**
	 * Channel code read from the application in setup; when set, it replaces OPENED as the status
	 * on every refresh.
	 */
	private String savedStatus;

	public ErrandsPage(Activity activity) {
		super(activity);
	}

	/**
	 * Must run before any load, so the list already has its refresh, load-more and click handlers
	 * when results arrive.
	 */
	private void initListeners() {

		questionList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A refresh restarts at offset 0 with a page end of 10 and status OPENED, or the
				// saved channel code if there is one.
				status = "OPENED";
				if (savedStatus != null) {
					status = savedStatus;
				}
				pageStart = 0;
				pageStop = 10;

				setFilterButtonsEnabled(false);
				loadList(listPath, typeCode, sortKey, new BasePage.ResultCallback() {

					@Override
					public void onResult(String result) {
						// The list is cleared inside the callback rather than before the request,
						// so the old rows stay visible until the new batch arrives.
						errands.clear();
						parseErrands(result);

						setFilterButtonsEnabled(true);
						// The errands filter stays disabled because this page already shows
						// errands.
						headerErrandsRadio.setEnabled(false);
						updateLoadState();
						questionList.setRefreshTime("");
					}
				});
			}

			@Override
			public void onLoadMore() {

				if (status != null) {

					// The next offset comes from the cursor stored on the first entry; a zero
					// cursor means the last batch carried none, so the previous pageStop is used.
					// With an empty list no request is made.
					if (errands.size() > 0) {
						if (errands.get(0).stop == 0) {
							pageStart = pageStop;
						} else {
							pageStart = errands.get(0).stop;
						}
						loadMore(listPath, typeCode, sortKey,
								new BasePage.ResultCallback() {

									@Override
									public void onResult(String result) {
										// An empty response string ends paging and switches the
										// footer to its no-data hint.
										if (!result.equals("")) {
											parseErrands(result);
										} else {
											stopListRefresh();
											questionList.setFootTextView(activity.getResources().getString(R.string.xlistview_footer_hint_nodata));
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
		});

		questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				progressHud.showWithStatus("加载中...");

				// Header rows count toward the click position, so subtracting them gives the index
				// in errands; with one header, position 3 maps to index 2. answerTypeId keeps that
				// index for the callback.
				answerTypeId = position - questionList.getHeaderViewsCount();
				int index = position - questionList.getHeaderViewsCount();
				String detaiPath = "/executors/errands/"
						+ errands.get(index).id;
				loadQuestions(detaiPath, errands.get(index).status,
						new ResultCallback() {

							@Override
							public void onResult(String result) {

								Gson gson = new Gson();
								AErrands aErrands = null;

								// If the detail response is malformed, aErrands stays null and no
								// activity opens, but the progress HUD is still dismissed.
								try {
									aErrands = gson
											.fromJson(result, AErrands.class);
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								}
								if (aErrands != null) {
									Intent mIntent = new Intent();
									Bundle ar = new Bundle();
									mIntent.setClass(activity,
											ErrandsDetailActivity.class);
									mIntent.putExtra("errandId",
											errands.get(answerTypeId).id);
									mIntent.putExtra("status",
											errands.get(answerTypeId).status);
									ar.putSerializable("mAErrands", aErrands);
									mIntent.putExtras(ar);
									// Request code 1 lets the host activity recognise the result
									// that comes back from the detail screen.
									activity.startActivityForResult(mIntent, 1);
								}
								progressHud.dismiss();
							}
						});

			}
		});

	}

	@Override
	public void setup() {
		// Pull-to-load stays off until the first batch arrives non-empty.
		questionList.setPullLoadEnable(false);
		DataApplication application = (DataApplication) activity
				.getApplication();
		currentUser = application.getCurrentUser();

		pageStart = 0;
		pageStop = 10;
		sortKey = null;
		initListeners();
		status = "OPENED";
		typeCode = null;
		DataApplication app = (DataApplication) activity
				.getApplication();
		// A channel code from the application overrides the default OPENED status and is
		// remembered for later refreshes.
		if (app.getChannelCode() != null) {
			savedStatus = app.getChannelCode();
			status = savedStatus;
		}

		if (!progressHud.isShowing()) {
			progressHud.showWithStatus("加载中...");
			dataTipText.setVisibility(View.GONE);
		}

		// Dropping the adapter and clearing errands forces parseErrands to bind a fresh adapter to
		// the new data.
		adapter = null;
		questionList.setAdapter(null);
		errands.clear();
		headerErrandsRadio.setChecked(true);
		topErrandsRadio.setChecked(true);
		headerGroup1.clearCheck();
		topGroup1.clearCheck();
		scaleFilterIcons();
		// Filter buttons stay disabled while the request is in flight and are re-enabled in the
		// callback.
		setFilterButtonsEnabled(false);

		loadList(listPath, typeCode, sortKey, new BasePage.ResultCallback() {

			@Override
			public void onResult(String result) {
				if (!result.equals("")) {
					parseErrands(result);
					questionList.setPullLoadEnable(true);
				}
				setFilterButtonsEnabled(true);
				headerErrandsRadio.setEnabled(false);
				topErrandsRadio.setEnabled(false);

				updateLoadState();
			}
		});
	}

	/**
	 * Tops the list up to at least five entries. While status is set and fewer than five are held,
	 * it requests another batch from the stored cursor and calls itself again as long as hasMore
	 * stays set. For example, two batches of three entries stop after the second, with six held.
	 * An empty list restarts from offset 0.
	 */
	private void updateLoadState() {
		if (status != null) {

			if (errands.size() < 5) {
				if (errands.size() == 0) {
					pageStart = 0;
				} else {
					if (errands.get(0).stop == 0) {
						pageStart = pageStop;
					} else {
						pageStart = errands.get(0).stop;
					}
				}
				loadMore(listPath, typeCode, sortKey, new BasePage.ResultCallback() {

					@Override
					public void onResult(String result) {
						if (!result.equals("")) {
							parseErrands(result);
						}

						// When hasMore is false the chain ends here: the HUD is dismissed, and the
						// empty tip is shown if nothing was loaded.
						if (hasMore) {
							updateLoadState();
						} else {
							progressHud.dismiss();
							setFilterButtonsEnabled(true);
							headerErrandsRadio.setEnabled(false);
							topErrandsRadio.setEnabled(false);
							if (errands.size() == 0) {
								dataTipText.setVisibility(View.VISIBLE);
								questionList.setPullLoadEnable(false);
							} else {
								dataTipText.setVisibility(View.GONE);
							}
						}

					}
				});

			} else {
				// Five or more entries need no further request, so pull-to-load is enabled.
				progressHud.dismiss();
				setFilterButtonsEnabled(true);
				questionList.setPullLoadEnable(true);
				headerErrandsRadio.setEnabled(false);
				topErrandsRadio.setEnabled(false);
			}

		} else {
			// Without a status no request is made, and the empty state is applied directly.
			if (errands.size() == 0) {
				dataTipText.setVisibility(View.VISIBLE);
				questionList.setPullLoadEnable(false);
			}
			progressHud.dismiss();
			setFilterButtonsEnabled(true);
			headerErrandsRadio.setEnabled(false);
			topErrandsRadio.setEnabled(false);
		}
		// Evaluated right after the branches above, so it reflects the entry count at this moment.
		if (errands.size() == 0) {
			dataTipText.setVisibility(View.VISIBLE);
		} else {
			dataTipText.setVisibility(View.GONE);
		}
	}

	/**
	 * Decodes result as a JSON list of Errands; a syntax error leaves the empty list, and a null
	 * decode or null status appends nothing. For OPENED and CLOSED, the last element of the
	 * filtered batch carries the paging values. They are copied to the batch's first element and
	 * to the current first entry of errands, and that last element is dropped when stop is above
	 * zero. For example, four items whose last has stop 20: three are appended and the next load
	 * starts at 20.
	 */
	protected void parseErrands(String result) {
		Gson gson = new Gson();
		List<Errands> list = new ArrayList<Errands>();
		List<Errands> errandsList = list;
		try {
			errandsList = gson.fromJson(result,
					new TypeToken<List<Errands>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		if (errandsList != null && status != null) {
			List<Errands> filtedList = applyStatus(status, errandsList);
			if ("OPENED".equals(status) || "CLOSED".equals(status)) {
				if (!filtedList.isEmpty()) {
				
				filtedList.get(0).start = filtedList.get(filtedList.size()-1).start;
				filtedList.get(0).stop = filtedList.get(filtedList.size()-1).stop;
				if (errands.size() > 0) {
					errands.get(0).stop = filtedList.get(0).stop;
				}
				if (filtedList.get(0).stop > 0) {
					filtedList.remove(filtedList.size()-1);
				}
				}
			} else {
				// For other statuses the cursor is set to zero, so the next load continues from
				// pageStop.
				if (errands.size() > 0) {
					errands.get(0).stop = 0;
				}
			}

			errands.addAll(filtedList);

			// The first non-null batch binds a new adapter; later batches only notify it.
			if (adapter == null) {
				adapter = new ErrandAdapter();
				questionList.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
		stopListRefresh();
	}

	/**
	 * Caches a row's views so a recycled row skips repeated findViewById lookups.
	 */
	class ErrandViewHolder {
		TextView titleView;
		TextView rewardView;
		TextView startView;
		TextView stopView;
		TextView descView;
		ImageView finishedIcon;
		ImageView topIcon;
		ImageView iconView;
	}

	/**
	 * Renders errands by position; getItem and getItemId return fixed values, so row data is read
	 * straight from errands.
	 */
	public class ErrandAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return errands.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ErrandViewHolder holder = null;
			if (convertView == null) {
				view = View.inflate(activity,
						R.layout.item_errands, null);
				holder = new ErrandViewHolder();
				// task_title
				holder.titleView = (TextView) view
						.findViewById(R.id.tv_tasktitle);
				// start_location
				holder.startView = (TextView) view
						.findViewById(R.id.tv_startlocation);
				// stop_location
				holder.stopView = (TextView) view
						.findViewById(R.id.tv_stoplocation);
				// reward
				holder.rewardView = (TextView) view
						.findViewById(R.id.tv_reward);
				// task_desc
				holder.descView = (TextView) view
						.findViewById(R.id.tv_taskdesc);
				// finished
				holder.finishedIcon = (ImageView) view
						.findViewById(R.id.iv_finished);
				// top
				holder.topIcon = (ImageView) view.findViewById(R.id.iv_top);

				holder.iconView = (ImageView) view.findViewById(R.id.iv_icon);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ErrandViewHolder) view.getTag();

			}
			// A recycled row may still show the robbed icon, so it is hidden before the status
			// branch decides.
			holder.iconView.setVisibility(View.GONE);
			Errands errand = errands.get(position);
			// The reward is award multiplied by 0.01 through DecimalMath, so an award of 1250
			// becomes 12.5 before formatting.
			double reward = DecimalMath.multiply2(errand.award, 0.01);

			holder.titleView.setText(errand.title);

			// When publisherType is null, setCompanyIcon is not called for this row.
			if (errand.publisherType != null) {
				if (errand.publisherType.equals("COMPANY")) {
					setCompanyIcon(holder.titleView, true);
				} else {
					setCompanyIcon(holder.titleView, false);
				}
			}
			if ("YES".equals(errand.isTop)) {

				holder.topIcon.setVisibility(View.VISIBLE);

			} else {
				holder.topIcon.setVisibility(View.GONE);
			}
			String rewardText = "报酬：" + DecimalMath.format2(reward) + "元";

			holder.descView.setText(errand.description);

			// A missing start or stop city shows the nationwide placeholder text.
			if (errand.startCity != null) {
				holder.startView.setText(errand.startCity);
			} else {
				holder.startView.setText("全国");
			}

			if (errand.stopCity != null) {
				holder.stopView.setText(errand.stopCity);
			} else {
				holder.stopView.setText("全国");
			}

			// task detail text color
			if ("OPENED".equals(errand.status)
					|| "ROBBED".equals(errand.status)) {
				// OPENED and ROBBED rows use dark text and the coloured reward from
				// buildColoredText, and ROBBED rows also show iconView.
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.dark_black));
				holder.descView.setTextColor(activity.getResources().getColor(
						R.color.dark_textcolor));
				holder.finishedIcon.setVisibility(View.GONE);

				if ("ROBBED".equals(errand.status)) {
					holder.iconView.setVisibility(View.VISIBLE);
				}

				holder.rewardView.setText(buildColoredText(rewardText));

			} else if ("INPROGRESS".equals(errand.status)) {
				// INPROGRESS rows are greyed and marked with the join drawable.
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.descView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.finishedIcon.setVisibility(View.VISIBLE);
				holder.finishedIcon.setImageResource(R.drawable.join);
				holder.rewardView.setText(rewardText);
			} else if ("CLOSED".equals(errand.status)) {
				// CLOSED rows are greyed with the closed drawable; statuses outside these three
				// branches keep the colours, icon and reward text the recycled row already had.
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.descView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.finishedIcon.setImageResource(R.drawable.receive_closed);
				holder.finishedIcon.setVisibility(View.VISIBLE);
				holder.rewardView.setText(rewardText);
			}

			return view;
		}

	}
}
