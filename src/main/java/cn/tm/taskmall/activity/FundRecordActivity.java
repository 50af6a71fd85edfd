/*
 * Shows the signed-in account's fund history as a paged list and lets withdraw rows open a
 * progress screen. loadQuantities first fetches the total record count, then calls loadHistories,
 * which fetches the page between start and stop. showHistories appends each parsed page to the
 * shared histories list that HistoryAdapter reads. Pull-to-refresh resets the paging window and
 * reloads with a clear, and load-more moves the window on by 10 while records remain. A 403 with
 * code 2 logs in again, stores the new token and retries the same request.
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.Histories;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.XListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资金流水
 */
public class FundRecordActivity extends BaseActivity implements XListView.IXListViewListener{
	private RelativeLayout menuLayout;
	private TextView titleView;
	private XListView listView;
	private TextView emptyTipView;
	/**
	 * Total number of records from the quantities endpoint; onLoadMore compares stop against it to
	 * decide whether another page exists.
	 */
	private int totalCount;
	/**
	 * Backing list for HistoryAdapter: pages are appended to it, and a refresh clears it.
	 */
	private List<Histories> histories = null;
	private HistoryAdapter adapter;
	/**
	 * Paging window sent as the start and stop params; each load-more moves both on by 10, so the
	 * windows are 0/10, then 10/20, then 20/30.
	 */
	private int start=0;
	private int stop=10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run first, because initData and initListeners use the views, the HUD and
		// the list it creates.
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		initListeners();
	}



	private void initViews() {
		setContentView(R.layout.activity_fundrecord);
		titleView = (TextView) findViewById(R.id.tv_title);
		menuLayout = (RelativeLayout) findViewById(R.id.btn_menu);
		listView = (XListView) findViewById(R.id.lv_list);
		emptyTipView = (TextView) findViewById(R.id.tv_datatip);
		mSVProgressHUD = new SVProgressHUD(this);
		// Created here so that getCount and showHistories never see a null list.
		histories = new ArrayList<Histories>();
	}

	private void initData() {
		titleView.setText("资金流水");
		// The spinner is dismissed in the request callbacks, not here.
		mSVProgressHUD.showWithStatus("加载中...");
		// Enables the pull-up footer so that XListView calls onLoadMore.
		listView.setPullLoadEnable(true);
		// First load passes false because the list is still empty.
		loadQuantities(false);
	}
	private void initListeners() {
		menuLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(FundRecordActivity.this);
			}
		});
		listView.setXListViewListener(this);
	}
	/**获取流水总数
	 * @param clear : 是否在下拉刷新的时候使用（加载更多的时候不清空list,下拉刷新要清空）
	 */
	private void loadQuantities(final boolean clear) {
		// The count is fetched before any page, so totalCount is set by the time onLoadMore checks
		// it.
		String path = "/accounts/histories/quantities";
		String token = getToken();
		HttpRequester request = new HttpRequester();
		Map<String, String> params = new HashMap<String, String>();
		request.getRequest(this, path, params, token,
				new HttpRequester.ResultCallback() {
					@Override
					public void onBackListener(final String json, int status) {
						
						if (status == 200) {
							try {
								JSONObject jsonObject = new JSONObject(json);
								// A 200 body is a JSON object with an int "quantity".
								totalCount = jsonObject.getInt("quantity");
								// The list is cleared only once the new count arrives. On refresh,
								// the old rows stay until then, and the page loaded from start 0
								// fills the emptied list.
								if (clear) {
									histories.clear();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
								// The page request is chained after the count arrives and uses the
								// current start and stop.
								loadHistories();
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (status == 403) {
							try {
								JSONObject jsonObject = new JSONObject(json);
								int code = jsonObject.getInt("code");
								// Code 2: log in again, then retry with the same clear flag; the
								// return skips the HUD dismiss below, so the spinner stays up
								// during login. Code 3 shows the server's msg.
								if (code == 2) {
									LoginHelper.login(FundRecordActivity.this, false, null,
											null, new LoginHelper.LoginListener() {
												@Override
												public void onLoginListener(
														String token,
														int status) {
													if (status == 200) {
														setToken(token);
														loadQuantities(clear);
													}
												}
											});
									return;
								} else if (code == 3) {
									String error_msg = jsonObject
											.getString("msg");
									ToastUtils.showMessage(FundRecordActivity.this,
											error_msg);
								}
							} catch (JSONException e) {
								ToastUtils.showMessage(FundRecordActivity.this,
										getResources().getString(
												R.string.dialog_error));
							}
						}  else if (status == 404) {
							// A 404 shows the empty tip and fetches no page.
							emptyTipView.setVisibility(View.VISIBLE);
						} else if (status == 500) {
							ToastUtils.showMessage(FundRecordActivity.this,
									getResources().getString(
											R.string.dialog_error));
						} else if (status == 0) {
							ToastUtils.showMessage(FundRecordActivity.this, getResources()
									.getString(R.string.dialog_net_tip));
						}
						// Reached for every status except the re-login path, which returns early.
						mSVProgressHUD.dismiss();
					}
				});
	}
	
	private void loadHistories() {
		HttpRequester request = new HttpRequester();
		String token = getToken();
		String path = "/accounts/histories";
		Map<String, String> params = new HashMap<String, String>();
		params.put("start", String.valueOf(start));
		params.put("stop", String.valueOf(stop));
		request.getRequest(this, path, params, token,
				new HttpRequester.ResultCallback() {
					@Override
					public void onBackListener(final String json, int status) {
						if (status == 200) {
							// A 200 body is a JSON array of Histories.
							showHistories(json);
						} else if (status == 403) {
							try {
								JSONObject jsonObject = new JSONObject(json);
								int code = jsonObject.getInt("code");
								if (code == 2) {
									LoginHelper.login(FundRecordActivity.this, false, null,
											null, new LoginHelper.LoginListener() {
												@Override
												public void onLoginListener(
														String token,
														int status) {
													if (status == 200) {
														setToken(token);
														// After re-login the same start/stop window is
														// requested again.
														loadHistories();
													}
												}
											});
									return;
								} else if (code == 3) {
									String error_msg = jsonObject
											.getString("msg");
									ToastUtils.showMessage(FundRecordActivity.this,
											error_msg);
								}
							} catch (JSONException e) {
								ToastUtils.showMessage(FundRecordActivity.this,
										getResources().getString(
												R.string.dialog_error));
							}
						} else if (status == 500) {
							ToastUtils.showMessage(FundRecordActivity.this,
									getResources().getString(
											R.string.dialog_error));
						} else if (status == 0) {
							ToastUtils.showMessage(FundRecordActivity.this, getResources()
									.getString(R.string.dialog_net_tip));
						}
						mSVProgressHUD.dismiss();
					}
				});
	
	}

	/**
	 * 显示流水
	 * 
	 * @param json
	 */
	private void showHistories(String json) {
		List<Histories> list = null;
		Gson gson = new Gson();
		try {
			// If parsing fails, list stays null and nothing is appended.
			list = gson.fromJson(json, new TypeToken<List<Histories>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		if (list == null) {
			if (histories.size() == 0) {
				//当之前的数据为0的时候，就隐藏
				emptyTipView.setVisibility(View.GONE);
			}
		} else {
			// Pages are appended rather than replaced, so load-more extends the visible list.
			histories.addAll(list);
			// The adapter is created on the first non-null page; later pages only notify it.
			if (adapter == null) {
				adapter = new HistoryAdapter();
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}
	class HistoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return histories.size();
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
			// View-holder reuse: a new row is inflated and its children looked up only when no
			// recycled view is given.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View
						.inflate(FundRecordActivity.this, R.layout.item_quantities, null);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.dateView = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.moneyView = (TextView) convertView
						.findViewById(R.id.tv_money);
				holder.progressButton = (Button) convertView.findViewById(R.id.btn_progress);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Histories history= histories
					.get(position);
			holder.titleView.setText(history.discription);
			String date = longToDate(history.addTime);
			// The stored change is scaled by 0.01 before formatting, e.g. 1250 becomes 12.5.
			holder.moneyView.setText(DecimalMath.format2(DecimalMath.multiply2(history.change, 0.01)));
			holder.dateView.setVisibility(View.VISIBLE);
			// Takes characters 5 to 9 of the longToDate string and turns any 月 into -; the string
			// needs at least 10 characters or substring throws.
			String format = date.substring(5, 10).replace("月", "-");
			holder.dateView.setText(format);
			// The button visibility is set on both branches because a recycled row may come from a
			// withdraw row.
			if ("WITHDRAW".equals(history.type)) {
				//只有提现才有进度查询
				holder.progressButton.setVisibility(View.VISIBLE);
				holder.progressButton.setText("进度");
				// The listener is set on every bind, so it captures this position's history and
				// not a stale one.
				holder.progressButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						//发请求拿数据
						openWithdrawProgress(history.relatedId);
					}
				});
			} else {
				holder.progressButton.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			TextView titleView;
			TextView moneyView;
			TextView dateView;
			Button progressButton;
		}
	}
	/**
	 * 提现进度
	 * @param relatedId 记录id
	 */
	private void openWithdrawProgress(String relatedId) {
		String path = "/accounts/withdraws/progress";
		Map<String, String> params = new HashMap<String, String>();
		params.put("relatedId", relatedId);
		// The HUD is shown only if it is not already up, so a running spinner is left as it is.
		if (mSVProgressHUD!=null&&!mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		getResultData(path, params, new BaseActivity.DataBackCallback() {
			@Override
			public void onDataBackListener(String json, int status) {
				// This local shadows the histories field; it stays null on a non-200 status or a
				// parse failure, and the progress screen opens with that null extra anyway.
				Histories histories=null;
				if (status==200) {
					Gson gson= new Gson();
					try {
						histories=gson.fromJson(json, Histories.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent(FundRecordActivity.this, CashProgressActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("Histories", histories);
				intent.putExtras(bundle);
				intent.putExtra("isHistoriesList", true);
				// Request code 2 is matched in onActivityResult.
				startActivityForResult(intent, 2);
				if (mSVProgressHUD!=null&&mSVProgressHUD.isShowing()) {
					mSVProgressHUD.dismiss();
				}
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//进度页返回结果3时，关闭所有CashActivity
		if (requestCode==2&&resultCode==3) {
			ActivityStack activityStack = ActivityStack.getInstance();
			ArrayList<Activity> activities = activityStack.activities;
			for (int i = 0; i < activities.size(); i++) {
				if (activities.get(i) instanceof CashActivity) {
					((CashActivity)activities.get(i)).finish(activities.get(i));
				}
			}
			finish(this);
		}
	}


	@Override
	public void onRefresh() {
		// Refresh returns to the first window, and clear=true drops the old rows once the new
		// count arrives.
		start=0;
		stop=10;
		loadQuantities(true);
		listView.setRefreshTime("");
		// The refresh and load-more indicators stop right away, without waiting for the responses.
		listView.stopRefresh();
		listView.stopLoadMore();
		
	}


	@Override
	public void onLoadMore() {
		// Example with totalCount 25: stop 10 loads 10–20, then stop 20 loads 20–30, then stop 30
		// is not below 25 and only the no-data footer is shown.
		if (stop < totalCount) {
			start = stop;
			stop += 10;
			loadHistories();
		}else{
			listView.setFootTextView(getResources().getString(R.string.xlistview_footer_hint_nodata));
		}
		listView.stopRefresh();
		listView.stopLoadMore();
		// Also shows the no-data footer right after the last page is requested, e.g. once stop
		// becomes 30 with 25 records.
		if (stop>=totalCount) {
			listView.setFootTextView(getResources().getString(R.string.xlistview_footer_hint_nodata));
		}
		
	}
	
	
	
	
}
