/*
 * Searches question tasks by keyword, first among open ones and then among closed ones, and shows
 * them in a paged list under a panel of recent and hot keywords. Opening the screen fetches the
 * keyword panel. Tapping the search button or a keyword chip resets paging and results and calls
 * searchTasks; its callback appends rows through showSearchResults, which then reloads the panel.
 * Paging state lives in the inherited start and stop fields and in the page and size copied onto
 * the first task, which onLoadMore reads back. A 404 for open tasks switches to CLOSED from page
 * 0, so closed results follow open ones in one list.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.Notification;
import cn.tm.taskmall.entity.SearchHistories;
import cn.tm.taskmall.entity.TaskAll;
import cn.tm.taskmall.view.MultipleTextViewGroup;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.XListView;
import cn.tm.taskmall.view.adapter.ParticipationAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseMenuDetailActivity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener{

	private ScrollView historyScroll;
	private MultipleTextViewGroup hotGroup;
	private MultipleTextViewGroup historyGroup;
	private Button searchButton;
	private EditText keywordEdit;
	private ParticipationAdapter adapter;
	/**
	 * Switched to CLOSED by a 404 during an open search and reset to OPENED by every new search;
	 * it is sent as the status parameter and marks closed results.
	 */
	private String status = "OPENED"; //默认先搜索正执行中的
	/**
	 * Index into tasks, header rows excluded, of the last tapped row; onActivityResult removes
	 * that entry.
	 */
	private int clickedPosition;
	/**
	 * Stops onLoadMore from starting a second request; cleared by any search response and set
	 * again while the automatic CLOSED follow-up is pending.
	 */
	private boolean loading;
	private SearchHistories searchHistories;
	/**
	 * Shared with the adapter and only cleared or appended to, so each change is followed by
	 * notifyDataSetChanged; the first element carries the page and size for the next request.
	 */
	public List<TaskAll> tasks = new ArrayList<TaskAll>();
	private XListView resultList;

	@Override
	public View createContentView() {
		View rootView = View.inflate(this, R.layout.activity_search, null);
		historyScroll = (ScrollView) rootView.findViewById(R.id.ll_histories);
		resultList = (XListView) rootView.findViewById(R.id.lv_deatil);
		keywordEdit = (EditText) rootView.findViewById(R.id.et_keys);
		historyGroup = (MultipleTextViewGroup) rootView.findViewById(R.id.history);
		hotGroup = (MultipleTextViewGroup) rootView.findViewById(R.id.hot);
		searchButton = (Button) rootView.findViewById(R.id.btn_search);
		mSVProgressHUD = new SVProgressHUD(this);
		return rootView;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText(getResources().getString(R.string.answers));
		// 搜索按 page/size 分页，从第一页开始
		start = 0;
		// stop is sent as the size parameter, so each request asks for 10 tasks.
		stop = 10;
		loadHistories();
		keywordEdit.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		resultList.setXListViewListener(this);
		// Pull-to-refresh is off, which is why onRefresh does nothing; only footer load-more pages
		// the results.
		resultList.setPullRefreshEnable(false);
		resultList.setPullLoadEnable(true);
		historyScroll.setOnClickListener(this);
		resultList.setOnItemClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open keyword panel first and consumes the event, so the activity stays.
		if(keyCode==KeyEvent.KEYCODE_BACK && historyScroll.getVisibility()==View.VISIBLE) {
			historyScroll.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.et_keys:
			historyScroll.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_search:
			// Old rows are dropped and the adapter told before the request so stale results never
			// sit under new ones.
			tasks.clear();
			if (adapter != null) adapter.notifyDataSetChanged();
			start = 0;
			status="OPENED";
			historyScroll.setVisibility(View.GONE);
			KeyboardUtils.hideKeyboard(SearchActivity.this);
			mSVProgressHUD.showWithStatus("请稍候...");
			searchTasks();
			break;
		case R.id.ll_histories:
			KeyboardUtils.hideKeyboard(SearchActivity.this);
			historyScroll.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Fetches the recent and hot keywords. On 403 with code 2 it renews the token through
	 * LoginHelper and calls itself again once login returns 200; code 3 shows the server's msg. A
	 * 500 and a status of 0, treated as no network, each show a toast.
	 */
	private void loadHistories() {
		String token = getToken();
		new HttpRequester().getRequest(this, "/executors/askings/histories", new HashMap<String, String>(), token, new HttpRequester.ResultCallback() {

			@Override
			public void onBackListener(String result, int statusCode) {
				if (statusCode == 200) {
					showHistories(result);
				} else if (statusCode == 403) {
					try {
						JSONObject json = new JSONObject(result);
						int code = json.getInt("code");
						if (code == 2) {// 令牌过期
							LoginHelper.login(SearchActivity.this, false, null, null, new LoginHelper.LoginListener() {

								@Override
								public void onLoginListener(String token, int statusCode) {
									if (statusCode == 200) {
										// 重新设置token
										setToken(token);
										loadHistories();
									}
								}
							});

						} else if (code == 3) {
							String msg = json.getString("msg");
							ToastUtils.showMessage(SearchActivity.this, msg);
						}
					} catch (JSONException e) {
						ToastUtils.showMessage(SearchActivity.this, getResources().getString(R.string.dialog_error));
					}
				} else if (statusCode == 500) {
					ToastUtils.showMessage(SearchActivity.this, getResources().getString(R.string.dialog_error));
				} else if (statusCode == 0) {
					ToastUtils.showMessage(SearchActivity.this, getResources().getString(R.string.dialog_net_tip));
				}
			}
		});
	}
	
	/**
	 * Fills each chip group from its array in the parsed SearchHistories, skipping a group whose
	 * array is null. Click listeners on both groups are attached again on every call. A tapped
	 * chip's text replaces the keyword, and the same reset as the search button runs before
	 * searchTasks.
	 */
	protected void showHistories(String result) {
		Gson gson = new Gson();
		try {
			searchHistories = gson.fromJson(result, SearchHistories.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		if(searchHistories.history != null) {
			LogUtils.logInfo("------history-");
			List<String> histories = new ArrayList<String>();
			for(int i=0; i<searchHistories.history.length; i++) {
				histories.add(searchHistories.history[i]);
			}
			historyGroup.setTextViews(histories);
		}
		
		if(searchHistories.hot != null) {
			LogUtils.logInfo("------hot-");
			List<String> histories = new ArrayList<String>();
			for(int i=0; i<searchHistories.hot.length; i++) {
				histories.add(searchHistories.hot[i]);
			}
			hotGroup.setTextViews(histories);
		}
		
		historyGroup.setOnMultipleTVItemClickListener(new MultipleTextViewGroup.OnMultipleTVItemClickListener() {

			@Override
			public void onMultipleTVItemClick(View view, int position) {
				TextView keyword = (TextView) view;
				keywordEdit.setText(keyword.getText());
				// Puts the cursor after the copied keyword.
				keywordEdit.setSelection(keyword.getText().toString().length());
				historyScroll.setVisibility(View.GONE);
				KeyboardUtils.hideKeyboard(SearchActivity.this);
				mSVProgressHUD.showWithStatus("请稍候...");
				status = "OPENED";
				start = 0;
				tasks.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
				searchTasks();
			}
		});
		hotGroup.setOnMultipleTVItemClickListener(new MultipleTextViewGroup.OnMultipleTVItemClickListener() {

			@Override
			public void onMultipleTVItemClick(View view, int position) {
				TextView keyword = (TextView) view;
				keywordEdit.setText(keyword.getText());
				keywordEdit.setSelection(keyword.getText().toString().length());
				historyScroll.setVisibility(View.GONE);
				KeyboardUtils.hideKeyboard(SearchActivity.this);
				mSVProgressHUD.showWithStatus("请稍候...");
				status = "OPENED";
				start = 0;
				tasks.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
				searchTasks();
			}
		});
	}
	
	/**
	 * An empty trimmed keyword only shows a prompt and dismisses the HUD; otherwise status,
	 * keyword, page=start and size=stop are sent.
	 */
	private void searchTasks() {
		String token = getToken();
		String keyword = keywordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(keyword)) {
			ToastUtils.showMessage(this, "请输入关键词");
			mSVProgressHUD.dismiss();
		} else {
			HttpRequester requester = new HttpRequester();
			Map<String, String> params = new HashMap<String, String>();
			params.put("status", status);
			params.put("keyword", keyword);
			params.put("page", String.valueOf(start));
			params.put("size", String.valueOf(stop));

			requester.getRequest(this, "/executors/askings/searches", params,token, new HttpRequester.ResultCallback() {

				@Override
				public void onBackListener(String result, int statusCode) {
					// Any response ends the in-flight load and stops the footer spinner before the
					// status is examined.
					loading = false;
					resultList.stopLoadMore();
					if (statusCode == 200) {
						showSearchResults(result);
					} else if (statusCode == 403) {
						try {
							JSONObject json = new JSONObject(result);
							int code = json.getInt("code");
							if (code == 2) {// 令牌过期
								LoginHelper.login(SearchActivity.this, false, null, null, new LoginHelper.LoginListener() {

									@Override
									public void onLoginListener(String token, int statusCode) {
										if (statusCode == 200) {
											// 重新设置token
											setToken(token);
											searchTasks();
										}
									}
								});
								// Returning skips the HUD dismissal, so the HUD stays up through
								// login and the retried search, whose own response dismisses it.
								return;
							} else if (code == 3) {
								String msg = json.getString("msg");
								ToastUtils.showMessage(SearchActivity.this, msg);
							}
						} catch (JSONException e) {
							ToastUtils.showMessage(SearchActivity.this, getResources().getString(R.string.dialog_error));
						}
					} else if (statusCode == 404) {
						// No open tasks are left, so the same keyword is searched among closed
						// tasks from page 0. Setting loading true blocks onLoadMore until that
						// answer arrives. For CLOSED, a non-empty list means the end was reached;
						// an empty one means no match at all and hides the list.
						if(status.equals("OPENED")) {
							status = "CLOSED";
							start = 0;
							stop = 10;
							searchTasks();
							loading = true;
						}else if(tasks!=null && tasks.size() > 0) {
							resultList.setFootTextView(getResources().getString(R.string.xlistview_footer_hint_nodata));
						}else {
							ToastUtils.showMessage(SearchActivity.this, "没找到相关的问题,试试发布一个吧。");
							resultList.setVisibility(View.GONE);
						}
						
					} else if (statusCode == 500) {
						ToastUtils.showMessage(SearchActivity.this, getResources().getString(R.string.dialog_error));
					} else if (statusCode == 0) {
						ToastUtils.showMessage(SearchActivity.this, "服务器开小差了,稍后再试吧。");
						ToastUtils.showMessage(SearchActivity.this, getResources().getString(R.string.dialog_net_tip));
					}
					// Reached on every path except token renewal.
					mSVProgressHUD.dismiss();
				}
			});
		}
	}
	
	/**
	 * The response is a JSON array whose last element holds paging data. Its page and size are
	 * copied onto the first new task and onto the first held task, and then it is removed. For
	 * example, 10 tasks plus a trailer with page 1 leave 10 tasks, and onLoadMore next sends page
	 * 1.
	 */
	protected void showSearchResults(String result) {
		Gson gson = new Gson();
		 List<TaskAll> searches = new ArrayList<TaskAll>();
		try {
			searches = gson.fromJson(result, new TypeToken<List<TaskAll>>(){}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// A null parse result appends nothing and only refreshes the keyword panel.
		if(searches==null || status==null) {
			loadHistories();
			return;
		}else if(status.equals("OPENED") || status.equals("CLOSED")) {
			searches.get(0).page = searches.get(searches.size()-1).page;
			searches.get(0).size = searches.get(searches.size()-1).size;
			if(tasks.size() >0) {
				// onLoadMore reads tasks.get(0), and new rows are appended after it, so this
				// update is what advances paging past the first page.
				tasks.get(0).size = searches.get(0).size;
				tasks.get(0).page = searches.get(0).page;
			}
			searches.remove(searches.size()-1);
			for(int i=0; i<searches.size();i++) {
				if("CLOSED".equals(status)) {
					searches.get(i).status="CLOSED";
				}
			}
		}
		resultList.setVisibility(View.VISIBLE);
		tasks.addAll(searches);
		// Every held task, old or new, is typed ASKING; onItemClick passes this on as the task
		// type.
		for(int i=0; i<tasks.size();i++) {
			tasks.get(i).type = "ASKING";
		}
		if(adapter==null) {
			adapter = new ParticipationAdapter(this, tasks);
			resultList.setAdapter(adapter);
		}else {
			adapter.notifyDataSetChanged();
		}
		loadHistories();
	}

	@Override
	public void onRefresh() {
		
	}
	/**
	 * Asks for the next page with the page and size stored on the first task. It does nothing
	 * while a request is in flight or before any results exist.
	 */
	@Override
	public void onLoadMore() {
		if (!loading) {
			loading = true;
			if(tasks.size() >0) {
				start = tasks.get(0).page;
				stop = tasks.get(0).size;
				searchTasks();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position counts XListView header rows, which are subtracted to index tasks.
		clickedPosition = position - resultList.getHeaderViewsCount();
		TaskAll tast = tasks.get(position - resultList.getHeaderViewsCount());
		mSVProgressHUD.showWithStatus("加载中...");
		// Describes the tapped task as an in-app task for getDetail; a task without an id only
		// dismisses the HUD.
		Notification notification = new Notification();
		notification.notificationType = "INNER_TASK";
		notification.taskId = tast.id;
		notification.taskType = tast.type;
		notification.taskStatus = tast.status;
		if (notification.taskId == null) {
			mSVProgressHUD.dismiss();
		}else {
			getDetail(notification, getUsers(SearchActivity.this));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 2 from the detail screen removes the tapped task from the list.
		if(resultCode==2){
			tasks.remove(clickedPosition);
			adapter.notifyDataSetChanged();
		}
	}

}
