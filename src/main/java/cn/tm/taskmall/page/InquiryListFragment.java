/*
 * Shows the executor's inquiry list in a pull-to-refresh list, filling one shared list that the
 * adapter renders directly. A load, from setup or from a refresh, clears the list, adds test
 * inquiries first when a user is logged in, then fetches the first server page and keeps calling
 * loadNextPage until enough rows exist or the server has no more. Paging state lives in the first
 * list element's stop field, which parseInquiries updates and onLoadMore reads as the next start
 * offset. Tapping a row opens QuestionnaireDetailActivity with request code 2, either straight
 * from the row's fields or after fetching the full inquiry.
 */
package cn.tm.taskmall.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.QuestionnaireDetailActivity;
import cn.tm.taskmall.entity.AExecutorInquiry;
import cn.tm.taskmall.entity.ExecutorInquiry;
import cn.tm.taskmall.base.BasePage;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.view.XListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class InquiryListFragment extends ReceiveQuestionPage {

	/**
	 * Filled in arrival order, test inquiries first and then server pages; element 0 also carries
	 * the paging cursor in its stop field.
	 */
	public List<ExecutorInquiry> inquiries = new ArrayList<ExecutorInquiry>();
	public InquiryAdapter adapter;
	/**
	 * Set on click and read again inside the asynchronous detail callback for the id and status
	 * extras.
	 */
	private ExecutorInquiry selectedInquiry;
	String inquiriesUrl = "/executors/inquiries";
	/**
	 * The application's channel code, when present, replaces the default "OPENED" status at setup
	 * and on every refresh.
	 */
	String cachedStatus;

	public InquiryListFragment(Activity activity) {
		super(activity);
	}

	/**
	 * Must run before any load: it registers the refresh, load-more and row-click handlers on the
	 * list.
	 */
	private void setListeners() {

		questionList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A refresh resets the status to "OPENED", or to the cached channel code, and the
				// paging window to 0 to 10.
				status = "OPENED";
				if (cachedStatus != null)
					status = cachedStatus;
				pageStart = 0;
				pageStop = 10;
				setFilterButtonsEnabled(false);
				// The adapter reads inquiries.size() directly, so the list view must be told at
				// once that the list is now empty.
				inquiries.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Test inquiries are fetched only for a logged-in user, and the server list is
				// requested only from their callback, so they end up at the front.
				if (currentUser != null) {
					loadTestQuestions(new BasePage.ResultCallback() {
						@Override
						public void onResult(String content) {
							// Empty content means there are no test inquiries; a parse failure
							// becomes an empty list, so the loop and addAll still run.
							if (!"".equals(content)) {
								Gson gson = new Gson();
								List<ExecutorInquiry> ins = null;
								try {
									ins = gson.fromJson(content,
											new TypeToken<List<ExecutorInquiry>>() {
											}.getType());
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
									ins = new ArrayList<ExecutorInquiry>();
								}
								for (int i = 0; i < ins.size(); i++) {
									// Test rows are forced to "OPENED" so the adapter shows the
									// coloured reward; belongs "TQ" sets isTalent, which the click
									// handler opens without a server fetch.
									ins.get(i).status = "OPENED";
									if ("TQ".equals(ins.get(i).belongs)) {
										ins.get(i).isTalent = true;
									}
								}
								inquiries.addAll(ins);
							}
							reloadList();
						}
					});
				} else {
					reloadList();
				}
			}

			// Once the first page arrives it parses it, enables the filters again while keeping
			// the two question radios disabled, then tops the list up through loadNextPage.
			final void reloadList() {
				loadList(inquiriesUrl, typeCode, sortKey, new BasePage.ResultCallback() {
					@Override
					public void onResult(String content) {
						// The list was cleared when the refresh began, so the test inquiries
						// appended since then stay at the front.
						if (currentUser == null) {
							inquiries.clear();
						}

						parseInquiries(content);
						// 筛选按钮可用
						setFilterButtonsEnabled(true);
						headerQuestionRadio.setEnabled(false);
						topQuestionRadio.setEnabled(false);
						loadNextPage();
						questionList.setRefreshTime("");
						stopListRefresh();
					}
				});
			}

			@Override
			public void onLoadMore() {
				// The next start offset comes from inquiries[0].stop; when that is 0 it falls back
				// to pageStop, e.g. stop 20 gives pageStart 20 and stop 0 with pageStop 10 gives
				// 10. An empty list sends no request.
				if (status != null) {
					if (inquiries.size() > 0) {
						if (inquiries.get(0).stop == 0) {
							pageStart = pageStop;
						} else
							pageStart = inquiries.get(0).stop;
						loadMore(inquiriesUrl, typeCode, sortKey,
								new BasePage.ResultCallback() {
									@Override
									public void onResult(String content) {
										// An empty response marks the end of the data, so the
										// indicator stops and the footer shows the no-data hint.
										if (!content.equals("")) {
											parseInquiries(content);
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

		});

		questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				progressHud.showWithStatus("加载中...");
				// List positions include header views, so with one header, position 1 maps to
				// inquiries[0].
				answerTypeId = position - questionList.getHeaderViewsCount();
				int index = position - questionList.getHeaderViewsCount();
				selectedInquiry = inquiries.get(index);

				// There are three routes: talent rows pass isTalent, rows with any other non-empty
				// belongs pass "EXT", and both are built from the row alone; all other rows fetch
				// the full inquiry by id first.
				if (selectedInquiry.isTalent) {
					Intent intent = new Intent();
					Bundle b = new Bundle();
					intent.setClass(activity,
							QuestionnaireDetailActivity.class);
					// Only the question count, status, award, title and description go into this
					// new object.
					AExecutorInquiry tempInquiry = new AExecutorInquiry();
					tempInquiry.questionNum = selectedInquiry.questionNum;
					tempInquiry.status = selectedInquiry.status;
					tempInquiry.actualAward = selectedInquiry.actualAward;
					tempInquiry.title = selectedInquiry.title;
					tempInquiry.description = selectedInquiry.description;
					intent.putExtra("isTalent", selectedInquiry.isTalent);
					b.putSerializable("inquiry", tempInquiry);
					intent.putExtras(b);
					activity.startActivityForResult(intent, 2);
					progressHud.dismiss();
				} else if (!TextUtils.isEmpty(selectedInquiry.belongs)) {
					Intent intent = new Intent();
					Bundle b = new Bundle();
					intent.setClass(activity,
							QuestionnaireDetailActivity.class);
					AExecutorInquiry tempInquiry = new AExecutorInquiry();
					tempInquiry.questionNum = selectedInquiry.questionNum;
					tempInquiry.status = selectedInquiry.status;
					tempInquiry.actualAward = selectedInquiry.actualAward;
					tempInquiry.title = selectedInquiry.title;
					tempInquiry.description = selectedInquiry.description;
					intent.putExtra("belongs", "EXT");
					b.putSerializable("inquiry", tempInquiry);
					intent.putExtras(b);
					activity.startActivityForResult(intent, 2);
					progressHud.dismiss();
				} else {
					String url = "/executors/inquiries/"
							+ selectedInquiry.id;
					// If the reply cannot be parsed, no activity is started, but the progress HUD
					// is still dismissed.
					loadQuestions(url, selectedInquiry.status,
							new ReceiveQuestionPage.ResultCallback() {
								public void onResult(String content) {
									Gson gson = new Gson();
									AExecutorInquiry inquiry = null;

									try {
										inquiry = gson.fromJson(content,
												AExecutorInquiry.class);
									} catch (JsonSyntaxException e) {
										e.printStackTrace();
									}

									if (inquiry != null) {
										Intent intent = new Intent();
										Bundle b = new Bundle();
										intent.setClass(
												activity,
												QuestionnaireDetailActivity.class);
										intent.putExtra("inquiryId",
												selectedInquiry.id);
										b.putSerializable("inquiry", inquiry);
										intent.putExtra("status",
												selectedInquiry.status);
										intent.putExtras(b);
										activity.startActivityForResult(intent,
												2);
									}

									progressHud.dismiss();
								}
							});
				}
			}
		});
	}

	@Override
	public void setup() {
		setListeners();
		questionList.setPullLoadEnable(false);
		currentUser = ((DataApplication) (activity.getApplication()))
				.getCurrentUser();
		pageStart = 0;
		pageStop = 10;
		sortKey = null;
		status = "OPENED";
		typeCode = null;

		DataApplication application = ((DataApplication) (activity
				.getApplication()));
		if (application.getChannelCode() != null) {
			cachedStatus = application.getChannelCode();
			status = cachedStatus;
		}

		if (!progressHud.isShowing()) {
			progressHud.showWithStatus("加载中...");
			dataTipText.setVisibility(View.GONE);
		}
		// Clearing the adapter makes parseInquiries create and attach a fresh one when the first
		// data arrives.
		adapter = null;
		questionList.setAdapter(null);
		inquiries.clear();
		headerQuestionRadio.setChecked(true);
		topQuestionRadio.setChecked(true);

		headerGroup2.clearCheck();
		topGroup2.clearCheck();
		scaleFilterIcons();
		setFilterButtonsEnabled(false);
		if (currentUser != null) {
			loadTestQuestions(new BasePage.ResultCallback() {
				@Override
				public void onResult(String content) {
					if (!"".equals(content)) {
						Gson gson = new Gson();
						List<ExecutorInquiry> ins = null;
						try {
							ins = gson.fromJson(content,
									new TypeToken<List<ExecutorInquiry>>() {
									}.getType());
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
							ins = new ArrayList<ExecutorInquiry>();
						}

						for (int i = 0; i < ins.size(); i++) {
							ins.get(i).status = "OPENED";
							if ("TQ".equals(ins.get(i).belongs)) {
								ins.get(i).isTalent = true;
							}
						}
						inquiries.addAll(ins);
					}
					loadFirstPage();
				}
			});
		} else {
			loadFirstPage();
		}
	}

	/**
	 * Pull-to-load-more is switched on only when the first page returned content.
	 */
	protected void loadFirstPage() {
		loadList(inquiriesUrl, typeCode, sortKey, new BasePage.ResultCallback() {
			@Override
			public void onResult(String content) {
				if (!content.equals("")) {
					parseInquiries(content);
					questionList.setPullLoadEnable(true);
				}
				setFilterButtonsEnabled(true);
				headerQuestionRadio.setEnabled(false);
				topQuestionRadio.setEnabled(false);
				loadNextPage();
			}
		});
	}

	/**
	 * Keeps requesting further pages while fewer than 5 rows exist and hasMore is set. For
	 * example, a first page of 3 rows triggers loadMore; if that adds 4, the recursive call sees 7
	 * rows and takes the finishing branch.
	 */
	final void loadNextPage() {
		if (status != null) {
			if (inquiries.size() < 5) {
				if (inquiries.size() == 0) {
					// An empty list restarts paging from offset 0; otherwise the cursor rule
					// matches onLoadMore.
					pageStart = 0;
				} else if (inquiries.get(0).stop == 0) {
					pageStart = pageStop;
				} else
					pageStart = inquiries.get(0).stop;
				loadMore(inquiriesUrl, typeCode, sortKey, new BasePage.ResultCallback() {
					@Override
					public void onResult(String content) {
						if (!content.equals("")) {
							parseInquiries(content);
						}
						if (hasMore) {
							loadNextPage();
						} else {
							setFilterButtonsEnabled(true);
							headerQuestionRadio.setEnabled(false);
							topQuestionRadio.setEnabled(false);
							progressHud.dismiss();
							if (inquiries.size() == 0) {
								questionList.setPullLoadEnable(false);
								dataTipText.setVisibility(View.VISIBLE);
							}
						}
					}
				});

			} else {
				setFilterButtonsEnabled(true);
				headerQuestionRadio.setEnabled(false);
				topQuestionRadio.setEnabled(false);
				if (inquiries.size() == 0) {
					questionList.setPullLoadEnable(false);
					dataTipText.setVisibility(View.VISIBLE);
				}
				progressHud.dismiss();
			}
		} else {
			questionList.setPullLoadEnable(false);
			setFilterButtonsEnabled(true);
			headerQuestionRadio.setEnabled(false);
			topQuestionRadio.setEnabled(false);
			progressHud.dismiss();
		}
		// Runs right after loadMore is issued, not after it replies, so it reflects the row count
		// at call time; the callback updates the tip again when loading ends.
		if (inquiries.size() == 0) {
			dataTipText.setVisibility(View.VISIBLE);
		} else {
			dataTipText.setVisibility(View.GONE);
		}
	}

	/**
	 * Parses a JSON array, passes it through applyStatus for the current status, appends the
	 * result and creates or refreshes the adapter. For "OPENED" and "CLOSED" the last element is a
	 * paging record: with 10 rows plus a record {start 10, stop 20}, row 0 and the existing
	 * inquiries[0] get stop 20, the record is removed and 10 rows are appended.
	 */
	protected void parseInquiries(String content) {

		Gson gson = new Gson();
		List<ExecutorInquiry> response = new ArrayList<ExecutorInquiry>();

		try {
			response = gson.fromJson(content,
					new TypeToken<List<ExecutorInquiry>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		if (response != null) {
			if (status != null) {
				List<ExecutorInquiry> serverResponse = applyStatus(status,
						response);

				if (status.equals("OPENED") || status.equals("CLOSED")) {
					// the last element carries the paging range
					serverResponse.get(0).start = serverResponse.get(serverResponse.size()-1).start;
					serverResponse.get(0).stop = serverResponse.get(serverResponse.size()-1).stop;
					if (inquiries.size() > 0) {
						inquiries.get(0).stop = serverResponse.get(0).stop;
					}
					if (serverResponse.get(0).stop > 0) {
						// The trailing record is removed only when its stop is positive; otherwise
						// it stays in the list as a row.
						serverResponse.remove(serverResponse.size() - 1);
					}
				} else {
					// Other statuses send no paging record, so the cursor is reset to 0 and
					// onLoadMore falls back to pageStop.
					if (inquiries.size() > 0) {
						inquiries.get(0).stop = 0;
					}
				}
				inquiries.addAll(serverResponse);

				if (adapter == null) {
					adapter = new InquiryAdapter();
					questionList.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		}
		// Stops the refresh and load-more indicators on every path, including null or unparsed
		// responses.
		stopListRefresh();
	}

	/**
	 * Caches a row's child views in the view's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView titleView;
		TextView numberView;
		TextView rewardView;
		TextView descView;
		ImageView finishedView;
		ImageView topView;
	}

	/**
	 * Renders inquiries by index; the click handler also indexes inquiries itself rather than
	 * going through getItem.
	 */
	public class InquiryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return inquiries.size();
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
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(activity,
						R.layout.item_question, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.tv_tasktitle);
				holder.numberView = (TextView) convertView
						.findViewById(R.id.tv_questionnumber);
				holder.rewardView = (TextView) convertView
						.findViewById(R.id.tv_reward);
				holder.descView = (TextView) convertView
						.findViewById(R.id.tv_taskdesc);
				holder.finishedView = (ImageView) convertView
						.findViewById(R.id.iv_finished);
				holder.topView = (ImageView) convertView
						.findViewById(R.id.iv_top);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ExecutorInquiry inquiry = inquiries.get(position);

			// actualAward is scaled by 0.01, e.g. 150 becomes 1.5, before format2 formats it for
			// the reward text.
			double reward = DecimalMath.multiply2(inquiry.actualAward, 0.01);

			holder.titleView.setText(inquiry.title);

			// 企业 个人 加图标
			if (inquiries.get(position).isBusiness != null) {
				if ("YES".equals(inquiry.isBusiness)) {
					setCompanyIcon(holder.titleView, true);
				} else {
					setCompanyIcon(holder.titleView, false);
				}
			}
			// 是否置顶
			if ("YES".equals(inquiries.get(position).isTop)) {
				// Visibility is set in both branches because recycled views keep whatever state
				// the previous row left.
				holder.topView.setVisibility(View.VISIBLE);
			} else {
				holder.topView.setVisibility(View.GONE);
			}
			holder.numberView.setText("题数：" + inquiry.questionNum);

			String reward_s = "报酬：" + DecimalMath.format2(reward) + "元";

			holder.descView.setText(inquiry.description);
			// Only OPENED rows get the coloured reward text. The closed and
			// finished states dim the text and show a status badge.
			if (inquiries.get(position).status.equals("OPENED")) {
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.dark_black));
				holder.descView.setTextColor(activity.getResources().getColor(
						R.color.dark_textcolor));
				holder.finishedView.setVisibility(View.GONE);
				// The coloured span is built from the whole reward string, label and unit
				// included.
				holder.rewardView
						.setText(buildColoredText(reward_s));
			} else if (inquiries.get(position).status.equals("INPROGRESS")) {
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.descView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.finishedView.setVisibility(View.VISIBLE);
				// Each non-open state picks its own badge image for the same ImageView and sets
				// the reward as plain text.
				holder.finishedView.setImageResource(R.drawable.join);
				holder.rewardView.setText(reward_s);
			} else if (inquiries.get(position).status.equals("FINISHED")) {
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.descView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.finishedView.setVisibility(View.VISIBLE);
				holder.finishedView.setImageResource(R.drawable.receive_finished);
				holder.rewardView.setText(reward_s);
			} else if (inquiries.get(position).status.equals("CLOSED")) {
				holder.titleView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.descView.setTextColor(activity.getResources().getColor(
						R.color.light_textcolor));
				holder.finishedView.setVisibility(View.VISIBLE);
				holder.finishedView.setImageResource(R.drawable.receive_closed);
				holder.rewardView.setText(reward_s);
			}
			return convertView;
		}

	}
}
