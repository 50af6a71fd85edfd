/*
 * Lists the users signed up for one boost in pages of ten, lets the publisher search them by text,
 * and lets the publisher confirm a user's code. onViewsReady reads boostId and flag from the
 * intent, builds four endpoint paths, and starts the first load. Search, pull-to-refresh,
 * load-more and a tap on the empty tip each reset or move the start/stop window and then call
 * loadUsers. On a 200, parseUsers appends the parsed PUser list to the shared users list that
 * UserAdapter renders. A row's button opens a dialog that calls confirmUser, which POSTs the code
 * and uid and reloads the list after a 204.
 */
package cn.tm.taskmall.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.PUser;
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

public class PSelectUserActivity extends BaseMenuDetailActivity {

	/**
	 * Created lazily by the first successful parseUsers, so it stays null until a 200 arrives.
	 */
	private PSelectUserActivity.UserAdapter adapter;
	private XListView listView;
	/**
	 * Backing list for UserAdapter; every load, clear and confirm reads or mutates this one
	 * instance.
	 */
	private List<PUser> users = new ArrayList<PUser>();
	private EditText searchEdit;
	/**
	 * start and stop form the window sent as query parameters, ten rows wide; 0/10 is the first
	 * page.
	 */
	private int start = 0;
	private int stop = 10;
	/**
	 * isRefreshing is set by pull-to-refresh and read in parseUsers; isLoadingMore is only read
	 * there.
	 */
	private boolean isRefreshing;
	private boolean isLoadingMore;
	private String onlineUsersUrl;
	private String offlineUsersUrl;
	private String onlineCodesUrl;
	private String offlineCodesUrl;
	/**
	 * Taken from the "flag" extra: 1 selects the offline paths and 2 the online paths; with any
	 * other value the request URL stays empty.
	 */
	private int mode;
	private TextView emptyTipView;
	private String boostId;
	/**
	 * Becomes true once a 404 arrives while rows exist or after an earlier 404, switching the
	 * empty-tip text from "no sign-ups" to "nothing found".
	 */
	private boolean hasSearched;
	private String taskTitle;
	private String taskDesc;

	@Override
	public View createContentView() {
		View view = View.inflate(this,
				R.layout.activity_pselectuser_detail, null);
		searchEdit = (EditText) view.findViewById(R.id.et_text);
		listView = (XListView) view.findViewById(R.id.list);
		emptyTipView = (TextView) view.findViewById(R.id.tv_datatip);
		return view;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();

		// Load-more stays off until parseUsers receives a page, which prevents paging before any
		// data exists.
		listView.setPullLoadEnable(false);

		// param init
		Intent intent = getIntent();
		boostId = intent.getStringExtra("boostId");
		mode = intent.getIntExtra("flag", -1);
		taskTitle = intent.getStringExtra("taskTitle");
		taskDesc = intent.getStringExtra("taskDesc");
		// All four paths embed boostId, so they must be built after it is read from the intent.
		offlineUsersUrl = "/publishers/offlineboosts/" + boostId + "/users";
		onlineUsersUrl = "/publishers/onlineboosts/" + boostId + "/users";
		offlineCodesUrl = "/publishers/offlineboosts/" + boostId + "/codes";
		onlineCodesUrl = "/publishers/onlineboosts/" + boostId + "/codes";

		// A parsed 200, a 404, a 500 or a network failure dismisses this HUD.
		if (!mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("加载中...");
			updateEmptyTip();
		}

		if (mode == 1) {
			titleView.setText("查询报名用户");
		} else if (mode == 2) {
			titleView.setText("查询报名用户");
		}
		// The initial load sends an empty search text, so no contact/code filter is added.
		loadUsers("");

		// set search listener
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any of these IME actions counts as a search, so the keyboard's enter key works
				// whatever action the layout configures.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT) {
					KeyboardUtils.hideKeyboard(PSelectUserActivity.this); // hide
																	// keyboard
					// search: a new search starts again from the first window, so its 200
					// replaces the rows shown
					start = 0;
					stop = 10;
					String text = searchEdit.getText().toString().trim();
					loadUsers(text);
					return true;
				}
				return false;
			}
		});

		// Refresh restarts from the first window and clears the rows at once; load-more shifts the
		// window by ten.
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				isRefreshing = true;

				start = 0;
				stop = 10;
				String text = searchEdit.getText().toString().trim();
				clearUsers();
				loadUsers(text);

				listView.stopRefresh();
				listView.stopLoadMore();
				listView.setRefreshTime("");
			}

			@Override
			public void onLoadMore() {

				String text = searchEdit.getText().toString().trim();

				// Moves the window forward, for example from 0/10 to 10/20.
				start = stop;
				stop += 10;

				// Fetches only while the next start does not pass the rows already shown. With 10
				// rows, start 10 passes the check; with 7 rows, start 10 fails and the window
				// rolls back.
				if (start <= (listView.getCount() - listView
						.getHeaderViewsCount())) {

					loadUsers(text);
				} else {
					// Undoes the shift above so the next attempt computes the same window again.
					start = start - 10;
					stop = stop - 10;

					listView.stopRefresh();
					listView.stopLoadMore();
					listView.setFootTextView(getResources().getString(
							R.string.xlistview_footer_hint_nodata));
				}
			}
		});
		
		// emptyTipView click event

		emptyTipView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap on the empty tip retries from the first window with no search text.
				start = 0;
				stop = 10;
				loadUsers("");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Empties the shared list and redraws the adapter if it exists; before the first page the
	 * adapter is still null.
	 */
	private void clearUsers() {
		users.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * GETs one window of users for the current mode and routes the result by status; start and
	 * stop are read from the fields when the request is built.
	 */
	private void loadUsers(final String text) {
		String url = "";
		if (mode == 1) {
			url = offlineUsersUrl;
		} else if (mode == 2) {
			url = onlineUsersUrl;
		}
		String token = getToken();

		HttpRequester init = new HttpRequester();
		Map<String, String> params = new HashMap<String, String>();

		params.put("start", String.valueOf(start));
		params.put("stop", String.valueOf(stop));

		// The same text is sent as both contact and code, so the search can match on either field.
		if (!text.equals("")) {
			params.put("contact", text);
			params.put("code", text);
		}

		init.getRequest(PSelectUserActivity.this, url, params, token,
				new HttpRequester.ResultCallback() {

					@Override
					public void onBackListener(String backString, int backStatus) {
						if (backStatus == 200) {
							// A 200 for the first window clears first; a load-more result is
							// appended to the rows already shown.
							if (start == 0) {
								clearUsers();
							}
							// A 403 whose JSON code is 2 triggers a login; on success the new
							// token is stored and the same search text is retried.
							parseUsers(backString);
						} else if (backStatus == 403) {
							try {
								JSONObject object = new JSONObject(backString);
								int errorCode = object.getInt("code");
								if (errorCode == 2) {
									LoginHelper.login(PSelectUserActivity.this,
											false, null, null,
											new LoginHelper.LoginListener() {

												@Override
												public void onLoginListener(
														String backString,
														int backStatus) {
													if (backStatus == 200) {
														setToken(backString);
														loadUsers(text);
													}

												}
											});
									// Returns early so updateEmptyTip does not run; the retried
									// loadUsers updates the tip when it finishes.
									return;
								} else if (errorCode == 3) {
									String msg = object.getString("msg");
									ToastUtils.showMessage(
											PSelectUserActivity.this, msg);
								}

							} catch (JSONException e) {
								ToastUtils.showMessage(
										PSelectUserActivity.this, getResources()
												.getString(R.string.dialog_error));
							}
						} else if (backStatus == 404) {
							// Checked before the clear below, so a 404 on a refresh with rows
							// still shown counts as a failed search.
							if (users.size() == 0 && !hasSearched) {
								emptyTipView.setText("暂无人员报名");
							} else {
								hasSearched =true;
								emptyTipView.setText("未搜索到相关人员");
							}
							if (start == 0) {
								clearUsers();
							}
							Log.e("BaseActivity", backStatus + "");
							mSVProgressHUD.dismiss();
							// Load-more is disabled after a 404; a later successful parseUsers
							// turns it back on.
							listView.setPullLoadEnable(false);
							listView.stopRefresh();
							listView.stopLoadMore();
							listView.setFootTextView(getResources().getString(
									R.string.xlistview_footer_hint_nodata));
						} else if (backStatus == 500) {
							mSVProgressHUD.dismiss();
							ToastUtils.showMessage(PSelectUserActivity.this,
									getResources().getString(R.string.dialog_error));
						} else if (backStatus == 0) {
							mSVProgressHUD.dismiss();
							ToastUtils.showMessage(PSelectUserActivity.this,
									getResources().getString(R.string.dialog_net_tip));
						}
						// Runs for every status except the 403 relogin path, so the tip tracks the
						// list size after each response.
						updateEmptyTip();
					}
				});

	}


	/**
	 * The tip is visible only when the shared list is empty.
	 */
	protected void updateEmptyTip() {
		if (users.size() == 0) {
			emptyTipView.setVisibility(View.VISIBLE);
		} else {
			emptyTipView.setVisibility(View.GONE);
		}
	}

	/**
	 * Parses the body as a JSON array of PUser. A syntax error leaves parseJson null, so nothing
	 * changes and the HUD stays up.
	 */
	private void parseUsers(String backString) {
		List<PUser> parseJson = null;

		Gson gson = new Gson();

		try {

			parseJson = gson.fromJson(backString,
					new TypeToken<List<PUser>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		if (parseJson != null) {

			// This appends; loadUsers has already cleared the list for a first-window 200.
			users.addAll(parseJson);

			// The first page attaches a new adapter; later pages only notify the existing one.
			if (adapter == null) {
				adapter = new PSelectUserActivity.UserAdapter();
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}

			listView.setPullLoadEnable(true);
			mSVProgressHUD.dismiss();

			// The refresh branch and the default branch do the same thing; while isLoadingMore is
			// true the list indicators are left running.
			if (isRefreshing) {
				listView.stopRefresh();
				listView.stopLoadMore();
				listView.setRefreshTime("");
			} else if (isLoadingMore) {

			} else {
				listView.stopRefresh();
				listView.stopLoadMore();
				listView.setRefreshTime("");
			}
		}
	}

	/**
	 * POSTs one code and one uid to the codes path for the current mode; on 204 it reloads with
	 * the current search text.
	 */
	private void confirmUser(final String code, final String uid) {
		String url = "";

		if (mode == 1) {
			url = offlineCodesUrl;

		} else if (mode == 2) {
			url = onlineCodesUrl;

		}
		String token = getToken();

		HttpRequester init = new HttpRequester();

		StringBuilder codes = new StringBuilder();
		// Wraps the value as a one-element JSON array string; code X becomes ["X"]. The uids value
		// below is built the same way.
		codes.append("[\"").append(code).append("\"]");

		Map<String, String> params = new HashMap<String, String>();
		params.put("codes", codes.toString());
		
		StringBuilder uids = new StringBuilder();
		uids.append("[\"").append(uid).append("\"]");
		params.put("uids", uids.toString());

		init.postRequest(PSelectUserActivity.this, url, params, token,
				new HttpRequester.ResultCallback() {

					@Override
					public void onBackListener(String backString, int status) {
						// After a success the list is cleared and reloaded so the row's status
						// comes back as FINISHED from the server.
						if (status == 204) {
							ToastUtils.showMessage(PSelectUserActivity.this,
									"确认成功");

							String text = searchEdit.getText().toString().trim();
							clearUsers();
							loadUsers(text);
						} else if (status == 403) {
							try {
								JSONObject object = new JSONObject(backString);
								int errorCode = object.getInt("code");
								if (errorCode == 2) {
									LoginHelper.login(PSelectUserActivity.this,
											false, null, null,
											new LoginHelper.LoginListener() {

												@Override
												public void onLoginListener(
														String backString,
														int backStatus) {
													if (backStatus == 200) {
														setToken(backString);
														// After a successful relogin the same code and uid
														// are posted again.
														confirmUser(code, uid);
													}

												}
											});
								} else if (errorCode == 3) {
									String msg = object.getString("msg");
									ToastUtils.showMessage(
											PSelectUserActivity.this, msg);
								}

							} catch (JSONException e) {
								ToastUtils.showMessage(
										PSelectUserActivity.this, getResources()
												.getString(R.string.dialog_error));
							}
						} else if (status == 500) {
							ToastUtils.showMessage(PSelectUserActivity.this,
									getResources().getString(R.string.dialog_error));
						} else if (status == 0) {
							ToastUtils.showMessage(PSelectUserActivity.this,
									getResources().getString(R.string.dialog_net_tip));
						}

					}
				});

	}

	/**
	 * Handles a tap on a row's confirm button. It captures the row index and button so the dialog
	 * can re-enable the button on cancel.
	 */
	class ConfirmClickListener implements View.OnClickListener {
		int position;
		Button confirmButton;

		public ConfirmClickListener(int position, Button confirmButton) {
			this.position = position;
			this.confirmButton = confirmButton;
		}

		@Override
		public void onClick(View v) {

			// Disabled at once so a second tap cannot open another dialog; only the negative
			// button re-enables it.
			confirmButton.setEnabled(false);

			// Reads the uid and code from the shared list by index at tap time, so the list must
			// still hold that row.
			final String uid = users.get(position).uid;
			final String code = users.get(position).code;
			
			LogUtils.logError("PSelectUser", uid + "---" + code );

			AlertDialog.Builder builder = new AlertDialog.Builder(
					PSelectUserActivity.this);
			builder.setTitle(getResources().getString(R.string.dialog_title));
			builder.setMessage("待确认任务信息\n" + "任务码：" + code);

			// 确定按钮的监听
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					confirmUser(code, uid);
				}
			});

			// 取消按钮的监听
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					confirmButton.setEnabled(true);
				}
			});

			Dialog dialog = builder.create();

			// 点击布局以外单击时时间(不包含返回键)处理
			dialog.setCancelable(true);
			// Back can still dismiss the dialog but an outside touch cannot; dismissing with back
			// does not re-enable the button.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

		}

	}

	/**
	 * Renders the shared users list; getItem and getItemId are unused stubs that return null and
	 * 0.
	 */
	class UserAdapter extends BaseAdapter {

		private ViewHolder holder;

		@Override
		public int getCount() {
			return users.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses the inflated row through the ViewHolder stored in its tag.
			holder = null;

			if (convertView == null) {
				convertView = View.inflate(PSelectUserActivity.this,
						R.layout.item_selectusers, null);
				holder = new ViewHolder();

				holder.codeText = (TextView) convertView
						.findViewById(R.id.tv_code);
				holder.statusButton = (Button) convertView
						.findViewById(R.id.btn_status);
				holder.contactIcon = (ImageView) convertView
						.findViewById(R.id.tv_contact);
				holder.phoneIcon = (ImageView) convertView
						.findViewById(R.id.tv_telPhone);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.codeText.setText(users.get(position).code);
		
			// Only INPROGRESS and FINISHED set the button; any other status keeps whatever text
			// and enabled state the recycled row had.
			if (users.get(position).status.equals("INPROGRESS")) {
				holder.statusButton.setText("确认");
				holder.statusButton.setEnabled(true);
			} else if (users.get(position).status
					.equals("FINISHED")) {
				holder.statusButton.setText("已确认");
				holder.statusButton.setEnabled(false);
			}
		
			// A new listener is attached on every bind, so a recycled row always acts on its
			// current position.
			holder.statusButton.setOnClickListener(new ConfirmClickListener(
					position, holder.statusButton));
			
			holder.contactIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Blocks repeat taps while the notification request runs; the handler restores
					// clickability whatever status comes back.
					holder.contactIcon.setClickable(false);
					final String uid = users.get(position).uid;
					getNotifications(uid,
							new DataBackCallback() {

								@Override
								public void onDataBackListener(String backString,
										int status) {
									if (status == 200) {
										// Adds the task title and description from the intent to
										// the parsed chat info before passing it to ChatActivity
										// as a Serializable extra.
										ChatUsersInfo info = parseChatUsersInfoData(backString);
										if (info != null) {
										Intent intent = new Intent(
												PSelectUserActivity.this,
												ChatActivity.class);

										intent.putExtra("uid",
												uid);

										info.taskTitle = taskTitle;
										info.taskDesc = taskDesc;
										
										Bundle bundle = new Bundle();
										bundle.putSerializable("chatInfo", info);
										intent.putExtras(bundle);
										

										LogUtils.logDebug("uid ---> " +  uid);

										startActivity(intent);
										}
									}

									holder.contactIcon.setClickable(true);
								}
							});
					
					
				}
			});
			
			holder.phoneIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Passes the row's contact to the shared phone dialog from the base class.
					telPhoneAlertDialog(users.get(position).contact);
					
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView codeText;
			Button statusButton;
			ImageView contactIcon;
			ImageView phoneIcon;
		}
	}

}
