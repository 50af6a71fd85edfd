/*
 * Shows a paged list of offline boost tasks in an XListView and opens a boost's detail when a row
 * is tapped. setup resets paging and filters, fetches the first page from listPath, then calls
 * fillList, which keeps requesting pages until at least five entries are held or hasMore is false.
 * Pull-to-refresh repeats this from offset 0, and load-more appends one page. Every reply passes
 * through parseAndAppend, which filters it by status, keeps the next-page cursor in element 0 of
 * famousList, and updates FamousAdapter, which reads the same list.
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
import cn.tm.taskmall.activity.FamousDetailActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.base.BasePage;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.entity.AFamous;
import cn.tm.taskmall.entity.Famous;
import cn.tm.taskmall.view.XListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class FamousList extends ReceiveQuestionPage {

	private String listPath = "/executors/offlineboosts";
	/**
	 * Set from the application's channel code in setup. When it is non-null, refresh restores it
	 * instead of OPENED.
	 */
	private String savedStatus = null;

	public FamousList(Activity mainActivity) {
		super(mainActivity);
	}

	public FamousAdapter adapter;
	/**
	 * Backing list of FamousAdapter. The stop field of element 0 also serves as the offset for the
	 * next page request.
	 */
	public List<Famous> famousList = new ArrayList<Famous>();

	/**
	 * Installs the refresh, load-more and row-click listeners on
	 * questionList. setup calls it once.
	 */
	private void setupListListeners() {
		questionList.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				status = "OPENED";
				if(savedStatus != null){
					status = savedStatus;
				}
				// Refresh restarts paging at the first window of ten entries.
				pageStart = 0;
				pageStop = 10;
				setFilterButtonsEnabled(false);
				loadList(listPath, typeCode, sortKey, new BasePage.ResultCallback() {
					@Override
					public void onResult(String result) {
						// The list is cleared only when the reply arrives, so the old rows stay
						// visible while the request runs.
						famousList.clear();
						parseAndAppend(result);
						setFilterButtonsEnabled(true);
						// The checked tab is disabled again right after the filter buttons are
						// re-enabled.
						headerFamousRadio.setEnabled(false);
						questionList.setRefreshTime("");
						fillList();

						stopListRefresh();
					}
				});
			}

			@Override
			public void onLoadMore() {
				// A null status leaves nothing to page, so the spinner stops and the footer shows
				// the no-data hint.
				if(status != null){
					// With an empty list no request is made. Otherwise the offset is element 0's
					// stop, or pageStop when that is 0; for example, stop 20 gives pageStart 20,
					// and stop 0 with pageStop 10 gives 10.
					if (famousList.size() > 0) {
						if(famousList.get(0).stop == 0){
							pageStart = pageStop;
						}else{
							pageStart = famousList.get(0).stop;
						}

						loadMore(listPath, typeCode, sortKey, new BasePage.ResultCallback() {
							@Override
							public void onResult(String result) {
								// An empty body ends paging: the spinner stops and the footer
								// shows the no-data hint.
								if (!result.equals("")) {
									parseAndAppend(result);
								} else {
									stopListRefresh();
									questionList.setFootTextView(activity.getResources().getString(
											R.string.xlistview_footer_hint_nodata));
								}
							}
						});

					}
				}else{
					stopListRefresh();
					questionList.setFootTextView(activity.getResources().getString(
							R.string.xlistview_footer_hint_nodata));
				}
			}
		});

		questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				progressHud.showWithStatus("加载中...");
				// XListView counts its header views as positions, so subtracting their count gives
				// the famousList index. The index is also kept in answerTypeId, which the callback
				// reads.
				answerTypeId = position - questionList.getHeaderViewsCount();
				int index = position - questionList.getHeaderViewsCount();
				String relativeUrl = "/executors/offlineboosts/" + famousList.get(index).id;
				loadQuestions(relativeUrl, famousList.get(index).status, new ResultCallback() {

					@Override
					public void onResult(String result) {
						Gson gson = new Gson();
						AFamous mAFamous = null;
						try {
							// A malformed body leaves mAFamous null, so no screen opens, but the
							// progress HUD is still dismissed.
							mAFamous = gson.fromJson(result, AFamous.class);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}

						if (mAFamous != null) {
							Intent intent = new Intent();
							intent.putExtra("boostId", famousList.get(answerTypeId).id);
							intent.putExtra("status",
									famousList.get(answerTypeId).status);
							if (currentUser != null) {
								intent.putExtra("username", currentUser.username);
								intent.putExtra("credit", currentUser.credit);
							}
							Bundle bundle = new Bundle();
							bundle.putSerializable("mAFamous", mAFamous);
							intent.putExtras(bundle);
							intent.setClass(activity, FamousDetailActivity.class);

							// Request code 1 lets the hosting activity recognise results coming
							// back from the boost detail screen.
							activity.startActivityForResult(intent, 1);
						}

						progressHud.dismiss();
					}
				});
			}

		});
	}

	@Override
	public void setup() {
		// Load-more stays off until the first page returns a non-empty body.
		questionList.setPullLoadEnable(false);

		currentUser = ((DataApplication) activity.getApplication())
				.getCurrentUser();

		pageStart = 0;
		pageStop = 10;
		sortKey = null;
		setupListListeners();

		status = "OPENED";
		typeCode = null;

		DataApplication application = (DataApplication) activity.getApplication();
		// A channel code from the application replaces OPENED and is kept in savedStatus so that
		// refresh reuses it.
		if(application.getChannelCode() != null){
			savedStatus = application.getChannelCode();
			status = savedStatus;
		}

		if (!progressHud.isShowing()) {
			progressHud.showWithStatus("加载中...");
			dataTipText.setVisibility(View.GONE);
		}

		// Dropping the adapter makes the next parseAndAppend build and attach a fresh
		// FamousAdapter.
		adapter = null;
		questionList.setAdapter(null);

		famousList.clear();

		headerFamousRadio.setChecked(true);
		topFamousRadio.setChecked(true);
		topGroup2.clearCheck();
		headerGroup2.clearCheck();
		scaleFilterIcons();

		setFilterButtonsEnabled(false);
		loadList(listPath, typeCode, sortKey, new BasePage.ResultCallback() {

			@Override
			public void onResult(String result) {

				// An empty body appends nothing and leaves load-more off. fillList then decides
				// whether to fetch further pages.
				if (!result.equals("")) {
					parseAndAppend(result);
					questionList.setPullLoadEnable(true);
				}
				setFilterButtonsEnabled(true);
				headerFamousRadio.setEnabled(false);
				topFamousRadio.setEnabled(false);
				fillList();
			}
		});
	}

	/**
	 * Tops the list up to five entries by chaining loadMore calls: each reply re-enters fillList
	 * while hasMore is true. For example, 3 entries whose first stop is 10 request from offset 10.
	 * Once five or more entries are held, or hasMore is false, the HUD is dismissed and the
	 * filters are re-enabled.
	 */
	private void fillList() {
		if(status != null){
			if (famousList.size() < 5) {
				if (famousList.size() == 0){
					pageStart = 0;
				}else{
					if(famousList.get(0).stop == 0){
						pageStart = pageStop;
					}else{
						pageStart = famousList.get(0).stop;
					}
				}

				loadMore(listPath, typeCode, sortKey, new BasePage.ResultCallback() {

					@Override
					public void onResult(String result) {
						if (!result.equals("")) {
							parseAndAppend(result);
						}
						if (hasMore) {
							fillList();
						} else {
							progressHud.dismiss();
							setFilterButtonsEnabled(true);
							headerFamousRadio.setEnabled(false);
							topFamousRadio.setEnabled(false);
							// Nothing was found at all, so load-more is turned off and the
							// empty-data tip is shown.
							if (famousList.size() == 0) {
								questionList.setPullLoadEnable(false);
								dataTipText.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			} else {
				progressHud.dismiss();
				setFilterButtonsEnabled(true);
				questionList.setPullLoadEnable(true);
				headerFamousRadio.setEnabled(false);
				topFamousRadio.setEnabled(false);
			}
		}else{
			progressHud.dismiss();
			setFilterButtonsEnabled(true);
			headerFamousRadio.setEnabled(false);
			topFamousRadio.setEnabled(false);
			if(famousList.size() == 0){
				questionList.setPullLoadEnable(false);
				dataTipText.setVisibility(View.VISIBLE);
			}
		}


		// On every path the tip's visibility is set from the list size at this point.
		if (famousList.size() == 0) {
			dataTipText.setVisibility(View.VISIBLE);
		} else {
			dataTipText.setVisibility(View.GONE);
		}
	}

	/**
	 * Parses a JSON array into Famous objects, filters them by the current status through
	 * applyStatus, and appends them. A syntax error leaves the batch empty, and a null parse
	 * result skips the append. stopListRefresh runs on every path.
	 */
	protected void parseAndAppend(String result) {
		Gson gson = new Gson();
		List<Famous> batch = new ArrayList<Famous>();
		try {
			batch = gson.fromJson(result, new TypeToken<List<Famous>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		if(batch != null){
			if(status != null){
				batch = applyStatus(status, batch);
				// For OPENED and CLOSED, the bounds are copied onto batch[0] and onto
				// famousList[0], so element 0 holds the latest cursor. For example, a final entry
				// with stop 20 makes the next load start at 20.
				if(status.equals("OPENED") || status.equals("CLOSED")){
					// the last entry carries the paging bounds
					if (!batch.isEmpty()) {
					batch.get(0).start = batch.get(batch.size()-1).start;
					batch.get(0).stop = batch.get(batch.size()-1).stop;
					if(famousList.size() > 0){
						famousList.get(0).stop = batch.get(0).stop;
					}
					// The trailing entry is removed only when its stop is positive. With a single
					// entry, batch[0] is that entry itself.
					if(batch.get(0).stop > 0){
						batch.remove(batch.size()-1);
					}
					}
				}else{
					// Other statuses carry no cursor, so setting stop to 0 makes the next load
					// fall back to pageStop.
					if(famousList.size() > 0){
						famousList.get(0).stop = 0;
					}
				}

				famousList.addAll(batch);
				// The first batch after setup creates and attaches the adapter. Later batches only
				// notify it.
				if (adapter == null) {
					adapter = new FamousAdapter();
					questionList.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		}

		stopListRefresh();
	}

	/**
	 * Binds each famousList entry to a recycled item_famous row through FamousViewHolder.
	 */
	public class FamousAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return famousList.size();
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
		public View getView(int position, View view, ViewGroup parent) {
			FamousViewHolder holder;

			// A view is inflated only when none is recycled. The holder stored as its tag spares
			// repeated findViewById calls.
			if (view == null) {
				view = View.inflate(activity, R.layout.item_famous, null);
				holder = new FamousViewHolder();
				holder.titleView = (TextView) view
						.findViewById(R.id.tv_tasktitle);
				holder.rewardView = (TextView) view.findViewById(R.id.tv_reward);
				holder.locationView = (TextView) view.findViewById(R.id.tv_location);
				holder.timeView = (TextView) view.findViewById(R.id.tv_time);
				holder.descriptionView = (TextView) view
						.findViewById(R.id.tv_taskdesc);
				holder.finishedIcon = (ImageView) view
						.findViewById(R.id.iv_finished);
				holder.topIcon = (ImageView) view
						.findViewById(R.id.iv_top);
				view.setTag(holder);
			} else {
				holder = (FamousViewHolder) view.getTag();
			}

			Famous famous = famousList.get(position);
			// The award is passed to multiply2 with the factor .01, and the result is formatted
			// into the reward label.
			double currencyAward = DecimalMath.multiply2(famous.award, .01);

			holder.titleView.setText(famous.title);
			// A COMPANY publisher gets the company icon beside the title. Any other non-null type
			// has it cleared.
			if (famous.publisherType != null) {
				if (famous.publisherType.equals("COMPANY")) {
					setCompanyIcon(holder.titleView,true);
				} else {
					setCompanyIcon(holder.titleView,false);
				}
			}
			if ("YES".equals(famous.isTop)){
				holder.topIcon.setVisibility(View.VISIBLE);
			}
			else{
				holder.topIcon.setVisibility(View.GONE);
			}
			String rewardString = "报酬：" + DecimalMath.format2(currencyAward) + "元";

			// A missing city is shown as nationwide.
			if(famous.city != null){
				holder.locationView.setText(famous.city);
			}else{
				holder.locationView.setText("全国");
			}

			if ("YES".equals(famous.isTop)){
				holder.topIcon.setVisibility(View.VISIBLE);
			}
			else{
				holder.topIcon.setVisibility(View.GONE);
			}
			// Both times go through the host MainActivity's formatTime and then
			// DateUtils.formatDate, and are shown as a range.
			String startTime1 = ((MainActivity) activity).formatTime(famous.startTime);
			String stopTime1 = ((MainActivity) activity).formatTime(famous.stopTime);

			startTime1 = DateUtils.formatDate(startTime1, true);
			stopTime1 = DateUtils.formatDate(stopTime1, true);
			holder.timeView.setText(startTime1+" 至 "+stopTime1);
			holder.descriptionView.setText(famous.discription);

			// Each status sets its own colours, badge and reward text. Only OPENED rows get the
			// highlighted reward, and they show the grab badge once sampleNum equals enrollNum.
			if ("OPENED".equals(famous.status)) {
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.dark_black));
				holder.descriptionView.setTextColor(activity.getResources()
						.getColor(R.color.dark_textcolor));
				if (famous.sampleNum == famous.enrollNum) {
					holder.finishedIcon.setVisibility(View.VISIBLE);
					holder.finishedIcon.setImageResource(R.drawable.qiangdang);
				} else {
					holder.finishedIcon.setVisibility(View.GONE);
				}
				holder.rewardView.setText(buildColoredText(rewardString));
			} else if (famous.status.equals("INPROGRESS")) {
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.descriptionView.setTextColor(activity.getResources()
						.getColor(R.color.light_textcolor));
				holder.finishedIcon.setVisibility(View.VISIBLE);
				holder.finishedIcon.setImageResource(R.drawable.join);
				holder.rewardView.setText(rewardString);
			} else if (famous.status.equals("FINISHED")) {
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.descriptionView.setTextColor(activity.getResources()
						.getColor(R.color.light_textcolor));
				holder.finishedIcon.setImageResource(R.drawable.receive_finished);
				holder.finishedIcon.setVisibility(View.VISIBLE);
				holder.rewardView.setText(rewardString);
			} else if (famous.status.equals("CLOSED")) {
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.descriptionView.setTextColor(activity.getResources()
						.getColor(R.color.light_textcolor));
				holder.finishedIcon.setImageResource(R.drawable.receive_closed);
				holder.finishedIcon.setVisibility(View.VISIBLE);
				holder.rewardView.setText(rewardString);
			}

			return view;
		}

	}

	/**
	 * Holds the child views of one item_famous row and is stored as that row's tag.
	 */
	class FamousViewHolder {
		TextView titleView;
		TextView rewardView;
		TextView locationView;
		TextView timeView;
		TextView descriptionView;
		ImageView finishedIcon;
		ImageView topIcon;
	}

}
