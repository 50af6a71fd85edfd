/*
 * Lists the askings a user takes part in and opens AnswersDetailActivity for a tapped item. Items
 * come from the "/executors/askings" path through the inherited loadList and loadMore calls, which
 * setup, refresh, load-more and type selection all use. setup resets the paging window and
 * filters, loads the type catalogue into the filter grid, and starts the first load. Every
 * response goes through addTasksFromJson, which appends to the shared tasks list and creates or
 * refreshes the adapter. loadUntilFull then keeps requesting until five rows are held or hasMore
 * is false. The status field, OPENED or CLOSED from the header radios, decides whether paging runs
 * and how page markers are kept.
 */
package cn.tm.taskmall.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.tm.R;
import cn.tm.taskmall.activity.AnswersDetailActivity;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.entity.AEAnswers;
import cn.tm.taskmall.entity.APAnswersType;
import cn.tm.taskmall.entity.AnswersCommited;
import cn.tm.taskmall.entity.TaskAll;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.view.XListView;
import cn.tm.taskmall.view.adapter.ParticipationAdapter;
import cn.tm.taskmall.view.adapter.TypeAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class AskingListPage extends ReceiveQuestionPage {
	/**
	 * Stays null until the first parsed response, so addTasksFromJson knows to create it then;
	 * setup nulls it to force a fresh one.
	 */
	public ParticipationAdapter adapter;
	private String askingsPath = "/executors/askings";
	/**
	 * Backing list shared with the adapter; its first element also carries the paging cursor in
	 * its stop field for the next request.
	 */
	public List<TaskAll> tasks = new ArrayList<TaskAll>();

	public AskingListPage(Activity activity) {
		super(activity);
	}

	private void setListeners() {

		questionList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// If neither radio is checked, the previous status stays in place.
				if (headerNewQuestionRadio.isChecked()) {
					status = "OPENED";
				} else if (headerQuestionLibsRadio.isChecked()) {
					status = "CLOSED";
				}
				// Refresh restarts the window at 0 to 10 and clears tasks only when the response
				// arrives, so the old rows stay visible meanwhile.
				pageStart = 0;
				pageStop = 10;
				setFilterButtonsEnabled(false);
				loadList(askingsPath, typeCode, sortKey,
						new ResultCallback() {

							@Override
							public void onResult(String jsonString) {
								tasks.clear();
								addTasksFromJson(jsonString);
								setFilterButtonsEnabled(true);

								headerOtherRadio.setEnabled(false);
								questionList.setRefreshTime("");

								loadUntilFull();
								stopListRefresh();
							}

						});

			}

			@Override
			public void onLoadMore() {
				// A null status means no paging mode was chosen, so the footer shows the no-data
				// hint instead of requesting.
				if (status != null) {
					if (tasks.size() > 0) {
						// The next start offset comes from the cursor on the first task. With stop
						// 0 and pageStop 10 the start becomes 10; with stop 27 it becomes 27.
						if (tasks.get(0).stop == 0) {
							pageStart = pageStop;
						} else {
							pageStart = tasks.get(0).stop;
						}
						loadMore(askingsPath, typeCode, sortKey,
								new ResultCallback() {

									@Override
									public void onResult(String jsonString) {
										// An empty body is taken as the end of the list.
										if (!jsonString.equals("")) {
											addTasksFromJson(jsonString);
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
			private AEAnswers answers = null;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Header rows and taps past the data are ignored; with one header, position 1 maps
				// to task 0.
				if (position < questionList.getHeaderViewsCount()
						|| position - questionList.getHeaderViewsCount() >= tasks.size())
					return;
				progressHud.showWithStatus("加载中...");
				// 减去列表头布局的数量
				answerTypeId = position - questionList.getHeaderViewsCount();
				int p = position - questionList.getHeaderViewsCount();
				String url = "/executors/askings/" + tasks.get(p).id;
				loadQuestions(url, tasks.get(p).status, new ResultCallback() {

					@Override
					public void onResult(String jsonString) {
						Gson gson = new Gson();
						try {
							// answers is a field of this listener, not a local, so a failed parse
							// leaves whatever an earlier tap stored.
							answers = gson.fromJson(jsonString,
									AEAnswers.class);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}

						if (answers != null) {
							// OPENED and CLOSED askings open the detail screen with the asking
							// alone. Any other status first fetches the user's own submitted
							// answers and passes them along as AnswersCommited.
							if ("CLOSED"
									.equals(tasks.get(answerTypeId).status)
									|| "OPENED".equals(tasks.get(answerTypeId).status)) {
								Intent intent = new Intent();
								intent.putExtra("askingId",
										tasks.get(answerTypeId).id);
								intent.putExtra("status",
										tasks.get(answerTypeId).status);
								intent.setClass(activity,
										AnswersDetailActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("AEAnswers", answers);
								intent.putExtras(bundle);
								activity.startActivityForResult(intent, 1);
								progressHud.dismiss();
							} else {
								// 加载自己已提交的回答
								String myAnswersUrl = "/executors/askings/"
										+ tasks.get(answerTypeId).id
										+ "/my/answers";
								loadQuestions(
										myAnswersUrl,
										tasks.get(answerTypeId).status,
										new ResultCallback() {
											@Override
											public void onResult(
													String jsonString) {
												Gson gson = new Gson();
												AnswersCommited accommited = null;
												try {
													accommited = gson
															.fromJson(
																	jsonString,
																	AnswersCommited.class);
												} catch (JsonSyntaxException e) {
													e.printStackTrace();
												}

												Intent intent = new Intent();
												intent.putExtra("askingId",
														tasks.get(answerTypeId).id);
												intent.putExtra("status",
														tasks.get(answerTypeId).status);
												intent.setClass(activity,
														AnswersDetailActivity.class);
												Bundle bundle = new Bundle();
												// The submitted answers go into the bundle only when
												// parsed; the detail screen always receives
												// AEAnswers.
												if (accommited != null) {
													bundle.putSerializable(
															"AnswersCommited",
															accommited);
												}
												bundle.putSerializable(
														"AEAnswers", answers);
												intent.putExtras(bundle);
												activity.startActivityForResult(
														intent, 1);
												progressHud.dismiss();
											}

										});
							}
						} else {
							progressHud.dismiss();
						}

					}

				});

			}

		});
	}

	@Override
	public void setup() {
		headerAnswersMenuLine.setVisibility(View.VISIBLE);
		headerAnswersMenu.setVisibility(View.VISIBLE);
		topAnswersMenuLine.setVisibility(View.VISIBLE);
		topAnswersMenu.setVisibility(View.VISIBLE);
		// Pull-to-load stays off until the first load returns data.
		questionList.setPullLoadEnable(false);
		currentUser = ((DataApplication) activity.getApplication()).getCurrentUser();
		pageStart = 0;
		pageStop = 10;

		sortKey = null;

		setListeners();

		if (headerNewQuestionRadio.isChecked()) {
			status = "OPENED";
		} else if (headerQuestionLibsRadio.isChecked()) {
			status = "CLOSED";
		}
		if (!progressHud.isShowing()) {
			progressHud.showWithStatus("加载中...");
			dataTipText.setVisibility(View.GONE);
		}
		loadAnswerTypes(new ResultCallback() {

			@Override
			public void onResult(String jsonString) {

				if (!TextUtils.isEmpty(jsonString)) {
					List<APAnswersType> list = null;
					Gson gson = new Gson();
					try {
						list = gson.fromJson(jsonString,
								new TypeToken<List<APAnswersType>>() {
								}.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}

					if (list != null) {
						if (answersTypes == null) {
							answersTypes = new ArrayList<APAnswersType>();
						} else {
							answersTypes.clear();
						}
						answersTypes.addAll(list);
						// A blank entry at index 0 makes the grid's first cell stand for all
						// types, which the grid click handler relies on.
						answersTypes.add(0, new APAnswersType());// 加一个占位
						typeGrid.setAdapter(new TypeAdapter(activity,
								answersTypes));
					}
				}
			}

		});

		PreferencesUtils.putBoolean(activity, "commitDialog", true);
		// Clearing the adapter and the list here makes the next parsed response build a fresh
		// adapter over the emptied tasks list.
		adapter = null;
		questionList.setAdapter(adapter);
		tasks.clear();
		headerAnswersRadio.setChecked(true);
		topAnswersRadio.setChecked(true);
		scaleFilterIcons();
		headerGroup1.clearCheck();
		topGroup1.clearCheck();
		startQuestionText.setVisibility(View.VISIBLE);

		setFilterButtonsEnabled(false);
		loadList(askingsPath, typeCode, sortKey, new ResultCallback() {

			@Override
			public void onResult(String jsonString) {
				if (!jsonString.equals("")) {
					addTasksFromJson(jsonString);
					questionList.setPullLoadEnable(true);
				}

				setFilterButtonsEnabled(true);

				headerAnswersRadio.setEnabled(false);
				topAnswersRadio.setEnabled(false);

				loadUntilFull();
			}

		});

		typeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (headerNewQuestionRadio.isChecked()) {
					status = "OPENED";
				} else if (headerQuestionLibsRadio.isChecked()) {
					status = "CLOSED";
				}
				// Index 0 is the placeholder added in setup, so its id is whatever a default-built
				// APAnswersType holds.
				typeCode = answersTypes.get(position).id;
				pageStart = 0;
				pageStop = 10;
				setFilterButtonsEnabled(false);
				progressHud.showWithStatus("请稍候...");
				filterPopup.dismiss();

				// The placeholder shows the fixed all-types icon and label, while real types load
				// their small image from the server into both icons.
				if (position == 0) {
					headerTypeIcon
							.setImageDrawable(activity.getResources()
									.getDrawable(R.drawable.answers_type_all));
					topTypeIcon
							.setImageDrawable(activity.getResources()
									.getDrawable(R.drawable.answers_type_all));

					headerAllText.setText("全部");
					topAllText.setText("全部");
				} else {
					// 加载图片，采用开源框架 XUtils
					BitmapUtils bitmapUtils = new BitmapUtils(
							activity);
					bitmapUtils.configDefaultLoadFailedImage(R.drawable.failed);
					bitmapUtils.display(headerTypeIcon,
							answersTypes.get(position).smallImgUrl);
					bitmapUtils.display(topTypeIcon,
							answersTypes.get(position).smallImgUrl);

					headerAllText.setText(answersTypes.get(position).name);
					topAllText.setText(answersTypes.get(position).name);
				}
				loadList(askingsPath, typeCode, sortKey,
						new ResultCallback() {

							@Override
							public void onResult(String jsonString) {
								tasks.clear();
								if (!jsonString.equals("")) {
									addTasksFromJson(jsonString);
									questionList.setPullLoadEnable(true);
								}
								setFilterButtonsEnabled(true);

								headerAnswersRadio.setEnabled(false);
								topAnswersRadio.setEnabled(false);

								loadUntilFull();
							}
						});
			}

		});
	}

	/**
	 * Fills the list to at least five rows by chaining loadMore calls, each taking its start from
	 * the first task's cursor as onLoadMore does, or 0 when the list is empty. It recurses through
	 * the callback while hasMore is true, and only then hides progress and re-enables the filters.
	 * With five or more rows, or no status, it finishes at once.
	 */
	private void loadUntilFull() {
		if (status != null) {
			if (tasks.size() < 5) {
				if (tasks.size() == 0) {
					pageStart = 0;
				} else if (tasks.get(0).stop == 0) {
					pageStart = pageStop;
				} else {
					pageStart = tasks.get(0).stop;
				}
				loadMore(askingsPath, typeCode, sortKey, new ResultCallback() {

					@Override
					public void onResult(String jsonString) {
						if (!jsonString.equals("")) {
							addTasksFromJson(jsonString);
						}
						if (hasMore) {
							loadUntilFull();
						} else {
							progressHud.dismiss();
							setFilterButtonsEnabled(true);
							headerAnswersRadio.setEnabled(false);
							topAnswersRadio.setEnabled(false);
							if (tasks.size() == 0) {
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
				headerAnswersRadio.setEnabled(false);
				topAnswersRadio.setEnabled(false);
			}
		} else {
			if (tasks.size() == 0) {
				questionList.setPullLoadEnable(false);
				dataTipText.setVisibility(View.VISIBLE);
			}
			progressHud.dismiss();
			setFilterButtonsEnabled(true);
			headerAnswersRadio.setEnabled(false);
			topAnswersRadio.setEnabled(false);
		}
		// Also runs right after a request is issued, so the tip reflects the rows held before that
		// response arrives.
		if (tasks.size() == 0) {
			dataTipText.setVisibility(View.VISIBLE);
		} else {
			dataTipText.setVisibility(View.GONE);
		}
	}

	/**
	 * Parses a JSON array of TaskAll, passes it through applyStatus with the current status,
	 * appends the result and refreshes the list view. A parse error appends nothing but still
	 * stops the refresh indicator.
	 */
	protected void addTasksFromJson(String jsonString) {
		Gson gson = new Gson();
		List<TaskAll> backtasks = new ArrayList<TaskAll>();
		try {
			backtasks = gson.fromJson(jsonString,
					new TypeToken<List<TaskAll>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		if (backtasks != null && status != null) {
			List<TaskAll> tasksToAdd = applyStatus(status, backtasks);
			if (status.equals("OPENED") || status.equals("CLOSED")) {
				// For OPENED and CLOSED, the last element of a batch carries the paging window.
				// Its start and stop are copied onto the batch's first item, and the head of tasks
				// gets the same stop as its cursor.
				tasksToAdd.get(0).start = tasksToAdd.get(tasksToAdd.size() - 1).start;
				tasksToAdd.get(0).stop = tasksToAdd.get(tasksToAdd.size() - 1).stop;
				if (tasks.size() > 0) {
					tasks.get(0).stop = tasksToAdd.get(0).stop;
				}
				// A positive stop marks the last element as a window marker, so it is dropped;
				// with stop 0 it stays as a row.
				if (tasksToAdd.get(0).stop > 0) {
					tasksToAdd.remove(tasksToAdd.size() - 1);
				}
			} else {
				if (tasks.size() > 0) {
					// Other statuses reset the head cursor to 0, so the next load starts from
					// pageStop.
					tasks.get(0).stop = 0;
				}
			}
			tasks.addAll(tasksToAdd);

			for (int i = 0; i < tasks.size(); i++) {
				// Every held task is tagged ASKING, which re-tags earlier rows as well.
				tasks.get(i).type = "ASKING";
			}

			if (adapter == null) {
				adapter = new ParticipationAdapter(activity, tasks);
				questionList.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}

		}
		stopListRefresh();
	}

}
