/*
 * Lists the e-commerce boost tasks open to an executor in the inherited receive-question page,
 * using the same paging scheme as the errands page. setup resets state and requests the first
 * batch from listPath. parseBoosts decodes each response, filters it by status, stores the paging
 * cursor on the first entry of boosts and appends the batch for BoostAdapter to render.
 * updateLoadState keeps fetching while fewer than five boosts are held and hasMore is set. A row
 * click fetches the boost detail and opens OnReviewsDetailActivity with module type ECOMMERCE;
 * rows cast the host activity to MainActivity to format times.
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
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.OnReviewsDetailActivity;
import cn.tm.taskmall.base.BasePage;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.entity.AOnLineBoosts;
import cn.tm.taskmall.entity.OnLineBoosts;
import cn.tm.taskmall.view.XListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class OnLineBoostsPage extends ReceiveQuestionPage {

	/**
	 * List endpoint; detail requests append the boost id to the same prefix.
	 */
	private String listPath = "/executors/ecommerces";
	/**
	 * parseBoosts binds this on the first non-null batch, and setup resets it to null.
	 */
	public BoostAdapter adapter;
	/**
	 * Adapter data; the stop field of element 0 doubles as the offset for the next page.
	 */
	public List<OnLineBoosts> boosts = new ArrayList<OnLineBoosts>();
	/**
	 * Status taken from the application's channel code in setup and reused on every refresh in
	 * place of OPENED.
	 */
	private String savedStatus;

	public OnLineBoostsPage(Activity activity) {
		super(activity);
	}

	/**
	 * Called from setup before the first request, so the handlers are attached when callbacks
	 * fire.
	 */
	private void initListeners() {

		questionList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A refresh restarts at offset 0 with a page end of 10, using the saved status or
				// OPENED.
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
						// The old boosts are cleared only once the response is in, so rows stay
						// visible during the request.
						boosts.clear();
						parseBoosts(result);

						setFilterButtonsEnabled(true);
						// The e-commerce filter stays disabled because this page already shows
						// that category.
						headerElectricityRadio.setEnabled(false);
						questionList.setRefreshTime("");
						updateLoadState();
						stopListRefresh();
					}
				});
			}

			@Override
			public void onLoadMore() {

				if (status != null) {

					// The next page's offset is the stop stored on boosts[0], or pageStop when
					// that is zero; an empty list sends no request.
					if (boosts.size() > 0) {
						if (boosts.get(0).stop == 0) {
							pageStart = pageStop;
						} else {
							pageStart = boosts.get(0).stop;
						}
						loadMore(listPath, typeCode, sortKey,
								new BasePage.ResultCallback() {

									@Override
									public void onResult(String result) {
										// An empty response means there are no more pages, so
										// refreshing stops and the footer shows the no-data hint.
										if (!result.equals("")) {
											parseBoosts(result);
										} else {
											stopListRefresh();
											questionList.setFootTextView(activity.getResources().getString(R.string.xlistview_footer_hint_nodata));

										}
									}
								});
					}
				} else {
					// Without a status, load-more only stops refreshing and shows the no-data
					// footer.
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

				// Subtracting header views turns the list position into an index into boosts, and
				// answerTypeId holds it for use inside the callback.
				answerTypeId = position - questionList.getHeaderViewsCount();
				int index = position - questionList.getHeaderViewsCount();
				String detaiPath = "/executors/ecommerces/" + boosts.get(index).id;
				loadQuestions(detaiPath, boosts.get(index).status,
						new ResultCallback() {

							@Override
							public void onResult(String result) {

								Gson gson = new Gson();
								AOnLineBoosts aonBoost = null;

								// If the detail JSON fails to parse, aonBoost stays null and only
								// the HUD is dismissed.
								try {
									aonBoost = gson.fromJson(result,
											AOnLineBoosts.class);
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								}
								if (aonBoost != null) {
									Intent mIntent = new Intent();
									mIntent.putExtra("boostId",
											boosts.get(answerTypeId).id);
									mIntent.putExtra("status",
											boosts.get(answerTypeId).status);
									mIntent.setClass(activity,
											OnReviewsDetailActivity.class);
									Bundle ar = new Bundle();
									ar.putSerializable("mAOnLineBoosts",
											aonBoost);
									// The detail activity receives the id, status, parsed detail
									// and the ECOMMERCE module type; request code 1 identifies its
									// result.
									mIntent.putExtra("moduleType", "ECOMMERCE");
									mIntent.putExtras(ar);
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
		// Pull-to-load is off until a non-empty first batch arrives.
		questionList.setPullLoadEnable(false);
		DataApplication application = (DataApplication) activity
				.getApplication();
		currentUser = application.getCurrentUser();

		pageStart = 0;
		pageStop = 10;
		initListeners();
		status = "OPENED";
		sortKey = null;
		typeCode = null;
		DataApplication app = (DataApplication) activity
				.getApplication();
		// The application's channel code, when present, replaces OPENED and is saved for later
		// refreshes.
		if (app.getChannelCode() != null) {
			savedStatus = app.getChannelCode();
			status = savedStatus;
		}

		if (!progressHud.isShowing()) {
			progressHud.showWithStatus("加载中...");
			dataTipText.setVisibility(View.GONE);
		}

		// Resetting the adapter and clearing boosts makes parseBoosts bind a fresh adapter for the
		// new results.
		adapter = null;
		questionList.setAdapter(null);
		boosts.clear();
		headerElectricityRadio.setChecked(true);
		topElectricityRadio.setChecked(true);
		headerGroup1.clearCheck();
		topGroup1.clearCheck();
		scaleFilterIcons();
		// Filter buttons are disabled during the request and re-enabled in its callback.
		setFilterButtonsEnabled(false);
		loadList(listPath, typeCode, sortKey, new BasePage.ResultCallback() {

			@Override
			public void onResult(String result) {
				if (!result.equals("")) {
					parseBoosts(result);
					questionList.setPullLoadEnable(true);
				}

				setFilterButtonsEnabled(true);
				headerElectricityRadio.setEnabled(false);
				topElectricityRadio.setEnabled(false);

				updateLoadState();
			}
		});

	}

	/**
	 * Fills the list to at least five boosts. It requests the next batch from the stored cursor
	 * and recurses while hasMore stays set. For example, batches of two arrive at 2, 4 and then 6
	 * held, and the chain stops at six or earlier once hasMore clears. It starts at offset 0 when
	 * nothing is loaded.
	 */
	private void updateLoadState() {
		if (status != null) {

			if (boosts.size() < 5) {
				if (boosts.size() == 0) {
					pageStart = 0;
				} else {
					if (boosts.get(0).stop == 0) {
						pageStart = pageStop;
					} else {
						pageStart = boosts.get(0).stop;
					}
				}
				loadMore(listPath, typeCode, sortKey, new BasePage.ResultCallback() {

					@Override
					public void onResult(String result) {
						if (!result.equals("")) {
							parseBoosts(result);
						}
						// Once hasMore is false the HUD is dismissed; with no boosts, the empty
						// tip is shown and pull-to-load is disabled.
						if (hasMore) {
							updateLoadState();
						} else {
							progressHud.dismiss();
							setFilterButtonsEnabled(true);
							headerElectricityRadio.setEnabled(false);
							topElectricityRadio.setEnabled(false);
							if (boosts.size() == 0) {
								dataTipText.setVisibility(View.VISIBLE);
								questionList.setPullLoadEnable(false);
							}
						}
					}
				});
			} else {
				// Five or more boosts are enough, so loading stops and pull-to-load is enabled.
				progressHud.dismiss();
				setFilterButtonsEnabled(true);
				questionList.setPullLoadEnable(true);
				headerElectricityRadio.setEnabled(false);
				topElectricityRadio.setEnabled(false);
			}
		} else {
			// With no status nothing is requested; only the empty state and controls are updated.
			if (boosts.size() == 0) {
				dataTipText.setVisibility(View.VISIBLE);
				questionList.setPullLoadEnable(false);
			}
			progressHud.dismiss();
			setFilterButtonsEnabled(true);
			headerElectricityRadio.setEnabled(false);
			topElectricityRadio.setEnabled(false);
		}
		// Runs after the branch above, so it uses the count held at this moment.
		if (boosts.size() == 0) {
			dataTipText.setVisibility(View.VISIBLE);
		} else {
			dataTipText.setVisibility(View.GONE);
		}
	}

	/**
	 * Decodes result into a list of OnLineBoosts; on a JSON syntax error the list stays empty, and
	 * a null list or null status appends nothing. For OPENED and CLOSED, the last filtered element
	 * holds the paging start and stop. These are copied onto the batch's first element and onto
	 * boosts[0], and that last element is removed when stop is positive. For example, a batch of
	 * five whose last has stop 30 adds four boosts, and the next page starts at 30; with stop 0,
	 * all five are kept.
	 */
	protected void parseBoosts(String result) {
		Gson gson = new Gson();
		List<OnLineBoosts> list = new ArrayList<OnLineBoosts>();
		List<OnLineBoosts> boostList = list;
		try {
			boostList = gson.fromJson(result,
					new TypeToken<List<OnLineBoosts>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		if (boostList != null && status != null) {
			List<OnLineBoosts> filtedList = applyStatus(status,
					boostList);
			if (status.equals("OPENED") || status.equals("CLOSED")) {
				if (!filtedList.isEmpty()) {

				filtedList.get(0).start = filtedList.get(
						filtedList.size() - 1).start;
				filtedList.get(0).stop = filtedList.get(
						filtedList.size() - 1).stop;
				if (boosts.size() > 0) {
					boosts.get(0).stop = filtedList.get(0).stop;
				}
				if (filtedList.get(0).stop > 0) {
					filtedList.remove(filtedList.size() - 1);
				}
				}

			} else {
				// Other statuses zero the cursor, so the next request falls back to pageStop.
				if (boosts.size() > 0) {
					boosts.get(0).stop = 0;
				}
			}

			boosts.addAll(filtedList);

			// The first batch binds the adapter; later batches refresh it in place.
			if (adapter == null) {
				adapter = new BoostAdapter();
				questionList.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
		stopListRefresh();
	}

	/**
	 * Holds a row's views so recycled rows skip the lookups.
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
	 * Reads rows straight from boosts by position; getItem returns null and getItemId returns 0.
	 */
	public class BoostAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return boosts.size();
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
			BoostViewHolder holder = null;
			if (convertView == null) {
				view = View.inflate(activity,
						R.layout.item_onreviews, null);
				holder = new BoostViewHolder();
				// task_title
				holder.titleView = (TextView) view
						.findViewById(R.id.tv_tasktitle);
				// reward
				holder.rewardView = (TextView) view
						.findViewById(R.id.tv_reward);
				// time
				holder.timeView = (TextView) view.findViewById(R.id.tv_time);
				// task_desc
				holder.descView = (TextView) view
						.findViewById(R.id.tv_taskdesc);
				// finished
				holder.finishedIcon = (ImageView) view
						.findViewById(R.id.iv_finished);
				// top
				holder.topIcon = (ImageView) view.findViewById(R.id.iv_top);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (BoostViewHolder) view.getTag();

			}

			OnLineBoosts boost = boosts.get(position);
			// Uses actualAward multiplied by 0.01 through DecimalMath, so 500 becomes 5 before
			// formatting.
			double reward = DecimalMath.multiply2(boost.actualAward, 0.01);

			holder.titleView.setText(boost.title);

			// An isBusiness of YES marks the title with the company icon; a null value leaves the
			// title untouched.
			if (boost.isBusiness != null) {
				if (boost.isBusiness.equals("YES")) {
					setCompanyIcon(holder.titleView, true);
				} else {
					setCompanyIcon(holder.titleView, false);
				}
			}
			if ("YES".equals(boost.isTop)) {

				holder.topIcon.setVisibility(View.VISIBLE);

			} else {
				holder.topIcon.setVisibility(View.GONE);
			}
			String rewardText = "报酬：" + DecimalMath.format2(reward) + "元";
			if ("YES".equals(boost.isTop)) {

				holder.topIcon.setVisibility(View.VISIBLE);

			} else {
				holder.topIcon.setVisibility(View.GONE);
			}
			// The remaining time is computed from stopTime after MainActivity.formatTime converts
			// it, so the hosting activity must be a MainActivity for this cast.
			String timeRemaining = DateUtils.getLeftTime(((MainActivity) activity).formatTime(boost.stopTime), true);
			holder.timeView.setText(timeRemaining);
			holder.descView.setText(boost.description);

			// task detail text color
			if (boost.status.equals("OPENED")) {
				// boost.status is compared without a null check, so each item must carry a status;
				// OPENED rows use dark text and the coloured reward.
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.dark_black));
				holder.descView.setTextColor(activity.getResources().getColor(
						R.color.dark_textcolor));
				// the icon of task need to rob or full
				if (boost.sampleNum == boost.enrollNum) {
					// The full-enrolment icon appears only when enrollNum equals sampleNum;
					// otherwise the status icon is hidden.
					holder.finishedIcon.setVisibility(View.VISIBLE);
					holder.finishedIcon.setImageResource(R.drawable.qiangdang);
				} else {
					holder.finishedIcon.setVisibility(View.GONE);
				}
				// set color reward
				holder.rewardView.setText(buildColoredText(rewardText));

			} else if (boost.status.equals("INPROGRESS")) {
				// INPROGRESS rows are greyed and marked with the join drawable.
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.descView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.finishedIcon.setVisibility(View.VISIBLE);
				holder.finishedIcon.setImageResource(R.drawable.join);
				holder.rewardView.setText(rewardText);
			} else if (boost.status.equals("FINISHED")) {
				// FINISHED rows are greyed with the finished drawable.
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.descView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.finishedIcon.setImageResource(R.drawable.receive_finished);
				holder.finishedIcon.setVisibility(View.VISIBLE);
				holder.rewardView.setText(rewardText);
			} else if (boost.status.equals("CLOSED")) {
				// CLOSED rows are greyed with the closed drawable; any other status keeps the
				// colours, icon and reward text the recycled row already had.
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
