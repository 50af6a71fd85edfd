/*
 * Shows a paged list of comprehension tasks in the shared XListView and opens a task's detail when
 * a row is tapped. setup resets paging and filters, loads the first page, then hands off to
 * fillList, which keeps requesting pages until five entries are held or hasMore is false. Refresh
 * reloads from offset 0, and load-more appends one page. parseAndAppend turns each JSON reply into
 * Comprehension entries, filters them by status, keeps the next-page cursor in element 0's stop,
 * and updates GuessAdapter.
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
import cn.tm.taskmall.activity.GuessDetailActivity;
import cn.tm.taskmall.base.BasePage;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.entity.AComprehension;
import cn.tm.taskmall.entity.Comprehension;
import cn.tm.taskmall.view.XListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class GuessList extends ReceiveQuestionPage {

	/**
	 * Set from the channel code in setup. When it is non-null, refresh uses FINISHED instead of
	 * OPENED.
	 */
	private String savedStatus = null;
	private String listPath = "/executors/comprehensions";

	public GuessList(Activity mainActivity) {
		super(mainActivity);
	}

	public GuessAdapter adapter;
	/**
	 * Backing list of GuessAdapter. Element 0's stop is the offset for the next page request.
	 */
	public List<Comprehension> comprehensionList = new ArrayList<Comprehension>();

	/**
	 * Installs the refresh, load-more and row-click listeners.
	 */
	private void setupListListeners() {
		questionList.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				status = "OPENED";
				if(savedStatus != null){
					status = "FINISHED";
				}
				pageStart = 0;
				pageStop = 10;
				setFilterButtonsEnabled(false);
				loadList(listPath, typeCode, sortKey, new BasePage.ResultCallback() {
					@Override
					public void onResult(String result) {
						// Cleared inside the callback so old rows remain until the new page
						// arrives. fillList then tops the list up.
						comprehensionList.clear();
						parseAndAppend(result);
						setFilterButtonsEnabled(true);
						headerGuessRadio.setEnabled(false);
						questionList.setRefreshTime("");
						fillList();

						stopListRefresh();
					}
				});
			}

			@Override
			public void onLoadMore() {
                // A null status skips the request and shows the no-data footer.
                if(status != null){
				if (comprehensionList.size() > 0) {
					// Example: a stop of 0 with pageStop 10 requests from 10, while a stop of 30
					// requests from 30. An empty list makes no request.
					if(comprehensionList.get(0).stop == 0){
						pageStart = pageStop;
					}else{
						pageStart = comprehensionList.get(0).stop;
					}
					loadMore(listPath, typeCode, sortKey, new BasePage.ResultCallback() {
						@Override
						public void onResult(String result) {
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
				// Header views shift row positions, so their count is subtracted. The index is
				// also kept in answerTypeId for the callback.
				answerTypeId = position
						- questionList.getHeaderViewsCount();
				int index = position - questionList.getHeaderViewsCount();

				String relativeUrl = "/executors/comprehensions/"
						+ comprehensionList.get(index).id;
				loadQuestions(relativeUrl,
						comprehensionList.get(index).status,
						new ResultCallback() {

							@Override
							public void onResult(String result) {
								Gson gson = new Gson();
								AComprehension mAcomprehension = null;
								try {
									mAcomprehension = gson.fromJson(result,
											AComprehension.class);
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								}

								// An unparseable detail opens nothing, but the HUD is still
								// dismissed.
								if (mAcomprehension != null) {
									Intent intent = new Intent();
									intent.putExtra("comprehensionId",
											comprehensionList
													.get(answerTypeId).id);
									intent.putExtra("status",
											comprehensionList
													.get(answerTypeId).status);
									intent.setClass(activity,
											GuessDetailActivity.class);

									Bundle bundle = new Bundle();
									bundle.putSerializable("mAcomprehension",
											mAcomprehension);
									intent.putExtras(bundle);
									// Request code 2 separates these results from the boost
									// detail's code 1.
									activity.startActivityForResult(
											intent, 2);
								}
								progressHud.dismiss();
							}
						});

			}
		});
	}

	@Override
	public void setup() {
		// The listeners are installed before the paging fields are reset. They read those fields
		// only when the user pulls or taps.
		setupListListeners();
		questionList.setPullLoadEnable(false);

		currentUser = ((DataApplication) activity.getApplication())
				.getCurrentUser();

		pageStart = 0;
		pageStop = 10;
		sortKey = null;

		status = "OPENED";
		typeCode = null;

		DataApplication application = (DataApplication) activity.getApplication();
		// A channel code from the application replaces OPENED as the initial status.
		if(application.getChannelCode() != null){
			savedStatus = application.getChannelCode();
			status = savedStatus;
		}

		if (!progressHud.isShowing()) {
			progressHud.showWithStatus("加载中...");
			dataTipText.setVisibility(View.GONE);
		}

		// Clearing the adapter makes parseAndAppend create and attach a new GuessAdapter.
		adapter = null;
		questionList.setAdapter(null);

		comprehensionList.clear();

		headerGuessRadio.setChecked(true);
		topGuessRadio.setChecked(true);
		topGroup2.clearCheck();
		headerGroup2.clearCheck();
		scaleFilterIcons();

		setFilterButtonsEnabled(false);
		loadList(listPath, typeCode, sortKey, new BasePage.ResultCallback() {

			@Override
			public void onResult(String result) {

				// An empty first page keeps load-more off and appends nothing.
				if (!result.equals("")) {
					parseAndAppend(result);
					questionList.setPullLoadEnable(true);
				}
				setFilterButtonsEnabled(true);
				headerGuessRadio.setEnabled(false);
				topGuessRadio.setEnabled(false);
				fillList();
			}
		});
	}

	/**
	 * Chains loadMore calls until five entries are held or hasMore is false, re-entering through
	 * each reply. For example, an empty list requests from offset 0. When the chain stops, the HUD
	 * is dismissed and the filters are re-enabled.
	 */
	private void fillList() {
		if(status != null){
			if (comprehensionList.size() < 5) {
				if (comprehensionList.size() == 0){
					pageStart = 0;
				}else{
					if(comprehensionList.get(0).stop == 0){
						pageStart = pageStop;
					}else{
						pageStart = comprehensionList.get(0).stop;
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
							headerGuessRadio.setEnabled(false);
							topGuessRadio.setEnabled(false);
							// No entries at all: the empty tip is shown and load-more is disabled.
							if (comprehensionList.size() == 0) {
								dataTipText.setVisibility(View.VISIBLE);
								questionList.setPullLoadEnable(false);
							}
						}
					}
				});
			} else {
				progressHud.dismiss();
				setFilterButtonsEnabled(true);
				questionList.setPullLoadEnable(true);
				headerGuessRadio.setEnabled(false);
				topGuessRadio.setEnabled(false);
			}
		}else{
			// A null status stops without requesting anything.
			progressHud.dismiss();
			if (comprehensionList.size() == 0) {
				dataTipText.setVisibility(View.VISIBLE);
				questionList.setPullLoadEnable(false);
			}
			setFilterButtonsEnabled(true);
			headerGuessRadio.setEnabled(false);
			topGuessRadio.setEnabled(false);
		}

		// On every path the tip's visibility is set from the current list size.
		if (comprehensionList.size() == 0) {
			dataTipText.setVisibility(View.VISIBLE);
		} else {
			dataTipText.setVisibility(View.GONE);
		}
	}

	/**
	 * Parses a JSON array into Comprehension objects, filters them through applyStatus, and
	 * appends them. A syntax error leaves an empty batch, and a null parse result appends nothing.
	 * The refresh indicator stops on every path.
	 */
	protected void parseAndAppend(String result) {
		Gson gson = new Gson();
		List<Comprehension> batch = new ArrayList<Comprehension>();
		try {
			batch = gson.fromJson(result,
					new TypeToken<List<Comprehension>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		if(batch != null){
			if(status != null){
				batch = applyStatus(status, batch);
				// For OPENED and CLOSED, the last entry's start and stop are copied to batch[0]
				// and its stop to comprehensionList[0]. For example, a final stop of 20 makes the
				// next load begin at 20.
				if(status.equals("OPENED") || status.equals("CLOSED")){
					if(!batch.isEmpty()){
					// the last entry carries the paging bounds
					batch.get(0).start = batch.get(batch.size()-1).start;
					batch.get(0).stop = batch.get(batch.size()-1).stop;
					if(comprehensionList.size() > 0){
						comprehensionList.get(0).stop = batch.get(0).stop;
					}
					// The marker entry is removed only when its stop is positive. With one entry,
					// batch[0] is the marker itself.
					if(batch.get(0).stop > 0){
						batch.remove(batch.size()-1);
					}
					}
				}else{
					// Other statuses reset the cursor to 0, so the next load uses pageStop.
					if(comprehensionList.size() > 0){
						comprehensionList.get(0).stop = 0;
					}
				}

				comprehensionList.addAll(batch);

				if (adapter == null) {
					adapter = new GuessAdapter();
					questionList.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}

			}
		}

		stopListRefresh();
	}

	/**
	 * Binds comprehensionList entries to recycled item_guess rows through GuessViewHolder.
	 */
	public class GuessAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return comprehensionList.size();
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
			GuessViewHolder holder;

			if (view == null) {
				view = View.inflate(activity, R.layout.item_guess, null);
				holder = new GuessViewHolder();
				holder.titleView = (TextView) view
						.findViewById(R.id.tv_tasktitle);
				holder.rewardView = (TextView) view.findViewById(R.id.tv_reward);
				holder.descriptionView = (TextView) view
						.findViewById(R.id.tv_taskdesc);
				holder.finishedIcon = (ImageView) view
						.findViewById(R.id.iv_finished);
				holder.topIcon = (ImageView) view
						.findViewById(R.id.iv_top);
				view.setTag(holder);
			} else {
				holder = (GuessViewHolder) view.getTag();
			}

			Comprehension comprehension = comprehensionList.get(position);
			// The award is passed to multiply2 with the factor .01 before it is formatted into the
			// reward label.
			double currencyAward = DecimalMath.multiply2(
					comprehension.award, .01);

			holder.titleView.setText(comprehension.title);
			if (comprehension.publisherType != null) {
				if (comprehension.publisherType.equals("COMPANY")) {
					setCompanyIcon(holder.titleView,true);
				} else {
					setCompanyIcon(holder.titleView,false);
				}
			}

			if ("YES".equals(comprehension.isTop)){
				holder.topIcon.setVisibility(View.VISIBLE);
			}
			else{
				holder.topIcon.setVisibility(View.GONE);
			}
			String rewardString = "报酬："
					+ DecimalMath.format2(currencyAward) + "元";

			// The badge starts hidden. Only the FINISHED and CLOSED branches show it.
			holder.finishedIcon.setVisibility(View.GONE);

			holder.descriptionView.setText(comprehension.discription);

			// OPENED rows use dark colours and the highlighted reward. FINISHED and CLOSED rows
			// show their badge and plain reward text.
			if (comprehension.status.equals("OPENED")) {
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.dark_black));
				holder.descriptionView.setTextColor(activity.getResources()
						.getColor(R.color.dark_textcolor));
				holder.finishedIcon.setVisibility(View.GONE);
					holder.rewardView.setText(buildColoredText(rewardString));
			} else if (comprehension.status.equals("FINISHED")) {
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.descriptionView.setTextColor(activity.getResources()
						.getColor(R.color.light_textcolor));
				holder.finishedIcon
						.setImageResource(R.drawable.receive_finished);
				holder.finishedIcon.setVisibility(View.VISIBLE);
				holder.rewardView.setText(rewardString);
			} else if (comprehension.status.equals("CLOSED")) {
				holder.finishedIcon.setImageResource(R.drawable.receive_closed);
				holder.finishedIcon.setVisibility(View.VISIBLE);
				holder.rewardView.setText(rewardString);
			}

			return view;
		}

	}

	/**
	 * Holds the child views of one item_guess row and is stored as that row's tag.
	 */
	class GuessViewHolder {
		TextView titleView;
		TextView rewardView;
		TextView descriptionView;
		ImageView finishedIcon;
		ImageView topIcon;
	}

}
