/*
 * Base class for the app's screens. It builds each screen's view at construction and sends server
 * requests whose results all arrive through one callback field. Each request method stores the
 * caller's ResultCallback, sends through HttpRequester with the token from MainActivity, and posts
 * the outcome to ResponseHandler, which passes msg.obj to whichever callback was stored last. A
 * 403 reply whose body carries code 2 starts a silent re-login and then repeats the same call.
 * loadList and loadMore share the status, pageStart, pageStop and hasMore fields, and loadList
 * moves status on to the next state when the server reports no data.
 */
package cn.tm.taskmall.base;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.tm.R;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.entity.Comprehension;
import cn.tm.taskmall.entity.Errands;
import cn.tm.taskmall.entity.ExecutorInquiry;
import cn.tm.taskmall.entity.Famous;
import cn.tm.taskmall.entity.OnLineBoosts;
import cn.tm.taskmall.entity.Other;
import cn.tm.taskmall.entity.TaskAll;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.fragment.MainFragment;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.SVProgressHUD;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePage {
	/**
	 * loadTab and every request method cast this to MainActivity, so those calls need a page
	 * hosted by MainActivity.
	 */
	public Activity activity;
	public View rootView;
	/**
	 * Single slot that each request method overwrites. ResponseHandler reads it only when a
	 * message is handled, so if two requests overlap, both results reach the callback of the later
	 * call.
	 */
	private ResultCallback callback;
	/**
	 * Sent as the "status" filter by loadList, which rewrites it on 400 and 404 replies and sets
	 * it to null at the end of the 404 chain.
	 */
	public String status = "OPENED";
	public SVProgressHUD progressHud;// 加载提示
	/**
	 * pageStart and pageStop are sent as "start" and "stop". loadMore advances them, and
	 * loadList's 404 branch resets them to 0 and 10.
	 */
	public Integer pageStart = 0;
	public Integer pageStop = 10;
	/**
	 * Created during construction with Handler's no-argument constructor, so it is bound to the
	 * Looper of the thread that builds the page and delivers callbacks on that thread.
	 */
	private final ResponseHandler handler = new ResponseHandler(this);
	/**
	 * Set to true on every 200 list reply and to false whenever loadList delivers an empty result.
	 */
	public boolean hasMore = true;
	private IWXAPI wxApi;

	public BasePage(Activity context) {
		this.activity = context;
		// createView runs inside the superclass constructor, before the subclass's own field
		// initializers. A subclass field that has an initializer would overwrite anything
		// createView assigned to it.
		this.rootView = createView();
	}

	/**
	 * Hook for subclasses. The constructor does not call it. WebDetailPage2 calls super first and
	 * then configures its WebView here.
	 */
	public void setup() {

	}

	public abstract View createView();

	/**
	 * Looks up the pager shown at the ViewPager's current position and asks it to select the given
	 * tab.
	 */
	public void loadTab(int tab) {
		MainFragment mainFragment = ((MainActivity) activity).getContentFragment();
		int pos = mainFragment.viewPager.getCurrentItem();
		getPager(mainFragment, pos).selectPage(tab);
	}

	/**
	 * Positions 0 to 3 map to the home, release, receive and my tabs. Any other position returns
	 * null.
	 */
	public BasePager getPager(MainFragment mainFragment, int pos) {
		BasePager pager = null;
		if (pos == 0) {
			pager = mainFragment.getHomeTab();
		} else if (pos == 1) {
			pager = mainFragment.getReleaseTab();
		} else if (pos == 2) {
			pager = mainFragment.getReceiveTab();
		} else if (pos == 3) {
			pager = mainFragment.getMyTab();
		}
		return pager;
	}

	// 设置竞单或发单状态值
	public <T> List<T> applyStatus(String sttype, List<T> list) {
		// Overwrites, in place, the status of each element of the seven listed entity types with
		// sttype and returns the same list. Example: ("ROBBED", two Errands) sets both
		// Errands.status to "ROBBED". A null sttype, a value outside the five handled ones, an
		// empty list or elements of other classes leave things unchanged.
		if (sttype != null) {
			if ("OPENED".equals(sttype)) {
				for (int n = 0; n < list.size(); n++) {
					if (list.get(n) instanceof ExecutorInquiry) {
						((ExecutorInquiry) list.get(n)).status = "OPENED";
					} else if (list.get(n) instanceof Comprehension) {
						((Comprehension) list.get(n)).status = "OPENED";
					} else if (list.get(n) instanceof Famous) {
						((Famous) list.get(n)).status = "OPENED";
					} else if (list.get(n) instanceof OnLineBoosts) {
						((OnLineBoosts) list.get(n)).status = "OPENED";
					} else if (list.get(n) instanceof Errands) {
						((Errands) list.get(n)).status = "OPENED";
					} else if (list.get(n) instanceof Other) {
						((Other) list.get(n)).status = "OPENED";
					} else if (list.get(n) instanceof TaskAll) {
						((TaskAll) list.get(n)).status = "OPENED";
					}
				}
			} else if ("ROBBED".equals(sttype)) {
				for (int n = 0; n < list.size(); n++) {
					if (list.get(n) instanceof ExecutorInquiry) {
						((ExecutorInquiry) list.get(n)).status = "ROBBED";
					} else if (list.get(n) instanceof Comprehension) {
						((Comprehension) list.get(n)).status = "ROBBED";
					} else if (list.get(n) instanceof Famous) {
						((Famous) list.get(n)).status = "ROBBED";
					} else if (list.get(n) instanceof OnLineBoosts) {
						((OnLineBoosts) list.get(n)).status = "ROBBED";
					} else if (list.get(n) instanceof Errands) {
						((Errands) list.get(n)).status = "ROBBED";
					} else if (list.get(n) instanceof Other) {
						((Other) list.get(n)).status = "ROBBED";
					} else if (list.get(n) instanceof TaskAll) {
						((TaskAll) list.get(n)).status = "ROBBED";
					}
				}
			} else if ("INPROGRESS".equals(sttype)) {
				for (int n = 0; n < list.size(); n++) {
					if (list.get(n) instanceof ExecutorInquiry) {
						((ExecutorInquiry) list.get(n)).status = "INPROGRESS";
					} else if (list.get(n) instanceof Comprehension) {
						((Comprehension) list.get(n)).status = "INPROGRESS";
					} else if (list.get(n) instanceof Famous) {
						((Famous) list.get(n)).status = "INPROGRESS";
					} else if (list.get(n) instanceof OnLineBoosts) {
						((OnLineBoosts) list.get(n)).status = "INPROGRESS";
					} else if (list.get(n) instanceof Errands) {
						((Errands) list.get(n)).status = "INPROGRESS";
					} else if (list.get(n) instanceof Other) {
						((Other) list.get(n)).status = "INPROGRESS";
					} else if (list.get(n) instanceof TaskAll) {
						((TaskAll) list.get(n)).status = "INPROGRESS";
					}
				}
			} else if ("FINISHED".equals(sttype)) {
				for (int n = 0; n < list.size(); n++) {
					if (list.get(n) instanceof ExecutorInquiry) {
						((ExecutorInquiry) list.get(n)).status = "FINISHED";
					} else if (list.get(n) instanceof Comprehension) {
						((Comprehension) list.get(n)).status = "FINISHED";
					} else if (list.get(n) instanceof Famous) {
						((Famous) list.get(n)).status = "FINISHED";
					} else if (list.get(n) instanceof OnLineBoosts) {
						((OnLineBoosts) list.get(n)).status = "FINISHED";
					} else if (list.get(n) instanceof Errands) {
						((Errands) list.get(n)).status = "FINISHED";
					} else if (list.get(n) instanceof Other) {
						((Other) list.get(n)).status = "FINISHED";
					} else if (list.get(n) instanceof TaskAll) {
						((TaskAll) list.get(n)).status = "FINISHED";
					}
				}
			} else if ("CLOSED".equals(sttype)) {
				for (int n = 0; n < list.size(); n++) {
					if (list.get(n) instanceof ExecutorInquiry) {
						((ExecutorInquiry) list.get(n)).status = "CLOSED";
					} else if (list.get(n) instanceof Comprehension) {
						((Comprehension) list.get(n)).status = "CLOSED";
					} else if (list.get(n) instanceof Famous) {
						((Famous) list.get(n)).status = "CLOSED";
					} else if (list.get(n) instanceof OnLineBoosts) {
						((OnLineBoosts) list.get(n)).status = "CLOSED";
					} else if (list.get(n) instanceof Errands) {
						((Errands) list.get(n)).status = "CLOSED";
					} else if (list.get(n) instanceof Other) {
						((Other) list.get(n)).status = "CLOSED";
					} else if (list.get(n) instanceof TaskAll) {
						((TaskAll) list.get(n)).status = "CLOSED";
					}
				}
			}
		}
		return list;
	}

	/**
	 * GET request. The callback receives the response body on 200 and "" on any other code.
	 */
	public void loadData(final String url, final Map<String, String> params, final ResultCallback callback) {
		this.callback = callback;
		String token = ((MainActivity) activity).getToken();
		HttpRequester httpRequester = new HttpRequester();
		httpRequester.getRequest(activity, url, params, token, new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String response, int code) {
				// On 403 the body's own "code" decides the next step. Other values of it show no
				// toast and fall through to deliver "".
				if (code == 403) {// token过期
					try {
						JSONObject jsonObj = new JSONObject(response);
						int c = jsonObj.getInt("code");
						// 1:参数错误；2:无效token(token过期)；3:业务处理错误,
						// 如：{"code":3,"msg":"标题不能为空"}
						if (c == 2) {
							// Re-login with no extra arguments. On 200 the new token is saved and
							// the identical request is repeated with the same callback. If
							// re-login fails, this request delivers nothing.
							LoginHelper.login(activity, false, null, null, new LoginHelper.LoginListener() {
								@Override
								public void onLoginListener(String response, int code) {
									if (code == 200) {
										// 保存token和自己的用户信息
										((MainActivity) activity).saveLoginData(response);
										loadData(url, params, callback);
									}
								}

							});
							// Skips posting, so only the repeated request's result reaches the
							// callback.
							return;
						} else if (c == 3) {
							String msg = jsonObj.getString("msg");
							// Shows the server's message and then falls through, so the callback
							// still gets "".
							ToastUtils.showMessage(activity, msg);
						}
					} catch (JSONException ex) {
						ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
					}
				} else if (code == 500) {
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
				} else if (code == 0) {
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_net_tip));
				}
				// what carries the HTTP code, but ResponseHandler reads only obj.
				Message msg = handler.obtainMessage();
				msg.what = code;
				if (code == 200) {
					msg.obj = response;
				} else {
					msg.obj = "";
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Same flow as loadData, but the request goes through HttpRequester.putRequest.
	 */
	public void postData(final String url, final Map<String, String> params, final ResultCallback callback) {
		this.callback = callback;
		String token = ((MainActivity) activity).getToken();
		HttpRequester httpRequester = new HttpRequester();
		httpRequester.putRequest(activity, url, params, token, new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String response, int code) {
				if (code == 403) {// token过期
					try {
						JSONObject jsonObj = new JSONObject(response);
						int c = jsonObj.getInt("code");
						// 1:参数错误；2:无效token(token过期)；3:业务处理错误,
						// 如：{"code":3,"msg":"标题不能为空"}
						if (c == 2) {
							LoginHelper.login(activity, false, null, null, new LoginHelper.LoginListener() {
								@Override
								public void onLoginListener(String response, int code) {
									if (code == 200) {
										// 保存token和自己的用户信息
										((MainActivity) activity).saveLoginData(response);
										postData(url, params, callback);
									}
								}
							});
							// Skips posting so that only the repeated request's result is
							// delivered.
							return;
						} else if (c == 3) {
							String msg = jsonObj.getString("msg");
							ToastUtils.showMessage(activity, msg);
						}
					} catch (JSONException ex) {
						ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
					}
				} else if (code == 500) {
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
				} else if (code == 0) {
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_net_tip));
				}
				Message msg = handler.obtainMessage();
				msg.what = code;
				if (code == 200) {
					msg.obj = response;
				} else {
					msg.obj = "";
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Fetches one page of a list filtered by the shared status. Unlike the other request methods,
	 * it recovers from 400 and 404 by switching status and calling itself again. HTTP codes not
	 * handled below deliver nothing.
	 */
	public void loadList(final String url, final String type, final String orderType, final ResultCallback callback) {
		this.callback = callback;
		Map<String, String> params = new HashMap<String, String>();
		// Paging and filter values come from the shared fields, so loadMore or an earlier status
		// switch changes what is requested.
		params.put("status", status);
		params.put("start", String.valueOf(pageStart));
		params.put("stop", String.valueOf(pageStop));
		if (type != null) {
			params.put("type", type);
		}
		if (orderType != null) {
			params.put("order", orderType);
		}

		String token = ((MainActivity) activity).getToken();
		HttpRequester httpRequester = new HttpRequester();

		httpRequester.getRequest(activity, url, params, token, new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String response, int code) {
				Message msg = handler.obtainMessage();
				if (code == 200) {
					// Set regardless of how many items the body holds.
					hasMore = true;
					msg.obj = response;
					handler.sendMessage(msg);
				} else if (code == 400) {
					// The askings list, or a status already at CLOSED, ends with an empty result.
					// Otherwise the request is retried once as CLOSED.
					if (url.equals("/executors/askings") || "CLOSED".equals(status)) {// 询价列表不切换状态
						msg.obj = "";
						handler.sendMessage(msg);
						hasMore = false;
					} else {
						// The page window is not reset here, unlike the 404 branch.
						status = "CLOSED";
						loadList(url, type, orderType, callback);
					}
				} else if (code == 403) {// token过期
					try {
						JSONObject jsonObj = new JSONObject(response);
						int c = jsonObj.getInt("code");
						// 1:参数错误；2:无效token(token过期)；3:业务处理错误,
						// 如：{"code":3,"msg":"标题不能为空"}
						if (c == 2) {
							// No return is needed because this branch posts nothing after the
							// re-login starts.
							LoginHelper.login(activity, false, null, null, new LoginHelper.LoginListener() {
								@Override
								public void onLoginListener(String response, int code) {
									if (code == 200) {
										// 保存token和自己的用户信息
										((MainActivity) activity).saveLoginData(response);
										loadList(url, type, orderType, callback);
									}
								}
							});
						} else if (c == 3) {
							// Business error: show the message and deliver an empty result. Body
							// codes other than 2 and 3 deliver nothing.
							String errorMsg = jsonObj.getString("msg");
							ToastUtils.showMessage(activity, errorMsg);
							msg.obj = "";
							handler.sendMessage(msg);
							hasMore = false;
						}
					} catch (JSONException ex) {
						ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
						msg.obj = "";
						handler.sendMessage(msg);
						hasMore = false;
					}
				} else if (code == 404) {
					// 404 means no data for the current status.
					if (url.equals("/executors/askings")) {// 询价列表无数据时直接返回空结果
						msg.obj = "";
						handler.sendMessage(msg);
						hasMore = false;
					} else {
						// With a null status, nothing is delivered and no retry happens.
						if (status != null) {
							DataApplication dtApplication = (DataApplication) activity.getApplication();
							Users user = dtApplication.getCurrentUser();
							// Moves status to the next state and reloads. Example for a logged-in
							// user on "/executors/errands": OPENED returns 404, so status becomes
							// ROBBED. ROBBED returns 404, so it becomes CLOSED. CLOSED returns
							// 404, so status becomes null and "" is delivered.
							if ("OPENED".equals(status)) {// 开始状态下自动转换
								if (user == null) {// 未登录时转为已关闭状态
									status = "CLOSED";
								} else {// 跑腿和其他类型转为已抢单状态，其余转为已关闭状态
									if ("/executors/errands".equals(url) || "/executors/others".equals(url)) {
										status = "ROBBED";
									} else {
										status = "CLOSED";
									}
								}
							} else if ("INPROGRESS".equals(status) || "ROBBED".equals(status)) {
								status = "CLOSED";
							} else {
								// FINISHED, CLOSED or any other status ends the chain. status
								// becomes null and the callback gets "".
								status = null;
								msg.obj = "";
								handler.sendMessage(msg);
								hasMore = false;
								return;
							}
							// 重设页数
							pageStart = 0;
							pageStop = 10;
							loadList(url, type, orderType, callback);
						}
					}
				} else if (code == 500) {
					// Server error: deliver an empty result and stop paging.
					msg.obj = "";
					handler.sendMessage(msg);
					hasMore = false;
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
				} else if (code == 0) {
					// A code of 0 from HttpRequester shows the network tip and ends paging.
					msg.obj = "";
					handler.sendMessage(msg);
					hasMore = false;
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_net_tip));
				}
			}
		});
	}

	/**
	 * Fetches the notifications addressed to userId. It uses the same 403 re-login and result
	 * rules as loadData.
	 */
	public void loadNotifications(final String userId, final ResultCallback callback) {
		this.callback = callback;
		Map<String, String> params = new HashMap<String, String>();
		params.put("toUid", userId);
		String token = ((MainActivity) activity).getToken();
		HttpRequester httpRequester = new HttpRequester();
		httpRequester.getRequest(activity, "/notifications/users", params, token, new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String response, int code) {
				if (code == 403) {// token过期
					try {
						JSONObject jsonObj = new JSONObject(response);
						int c = jsonObj.getInt("code");
						// 1:参数错误；2:无效token(token过期)；3:业务处理错误,
						// 如：{"code":3,"msg":"标题不能为空"}
						if (c == 2) {
							LoginHelper.login(activity, false, null, null, new LoginHelper.LoginListener() {
								@Override
								public void onLoginListener(String response, int code) {
									if (code == 200) {
										// 保存token和自己的用户信息
										((MainActivity) activity).saveLoginData(response);
										loadNotifications(userId, callback);
									}
								}
							});
							return;
						} else if (c == 3) {
							String msg = jsonObj.getString("msg");
							ToastUtils.showMessage(activity, msg);
						}
					} catch (JSONException ex) {
						ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
					}
				} else if (code == 500) {
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
				} else if (code == 0) {
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_net_tip));
				}
				Message msg = handler.obtainMessage();
				msg.what = code;
				if (code == 200) {
					msg.obj = response;
				} else {
					msg.obj = "";
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Fetches test questions with no query parameters. It follows the same 403, 500 and 0 handling
	 * as loadData.
	 */
	public void loadTestQuestions(final ResultCallback callback) {
		this.callback = callback;
		String token = ((MainActivity) activity).getToken();
		HttpRequester httpRequester = new HttpRequester();
		httpRequester.getRequest(activity, "/executors/tests/extentions/questions", null, token, new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String response, int code) {
				if (code == 403) {// token过期
					try {
						JSONObject jsonObj = new JSONObject(response);
						int c = jsonObj.getInt("code");
						// 1:参数错误；2:无效token(token过期)；3:业务处理错误,
						// 如：{"code":3,"msg":"标题不能为空"}
						if (c == 2) {
							LoginHelper.login(activity, false, null, null, new LoginHelper.LoginListener() {
								@Override
								public void onLoginListener(String response, int code) {
									if (code == 200) {
										// 保存token和自己的用户信息
										((MainActivity) activity).saveLoginData(response);
										loadTestQuestions(callback);
									}
								}
							});
							return;
						} else if (c == 3) {
							String msg = jsonObj.getString("msg");
							ToastUtils.showMessage(activity, msg);
						}
					} catch (JSONException ex) {
						ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
					}
				} else if (code == 500) {
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
				} else if (code == 0) {
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_net_tip));
				}
				Message msg = handler.obtainMessage();
				if (code == 200) {
					msg.obj = response;
				} else {
					msg.obj = "";
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Widens or shifts the page window, then calls loadList with the same arguments. Example: if
	 * start is 0 and stop is 10, INPROGRESS or FINISHED moves the window to 10..20, and other
	 * statuses widen it to 0..20.
	 */
	public void loadMore(final String url, final String type, final String orderType, final ResultCallback callback) {
		// Expects status to be non-null.
		if (status.equals("INPROGRESS") || status.equals("FINISHED")) {
			pageStart = pageStop;
		}
		pageStop = pageStart + 10;
		loadList(url, type, orderType, callback);
	}

	/**
	 * Static, so it holds no implicit reference to the page. The page is reached only through the
	 * weak reference.
	 */
	static class ResponseHandler extends Handler {
		/**
		 * A pending message then cannot keep a discarded page in memory.
		 */
		private WeakReference<BasePage> activityRef;

		public ResponseHandler(BasePage activity) {
			super();
			this.activityRef = new WeakReference<BasePage>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// 弱引用当前页面，使用前检查是否已被释放
			BasePage activity = activityRef.get();
			// If the page has been collected, the result is dropped.
			if (activity != null) {
				// Any exception, including one thrown by the callback or raised by a missing
				// callback, is printed and swallowed.
				try {
					// 处理Message的逻辑
					activity.callback.onResult(msg.obj.toString());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Receives the response body on success or "" when the request failed or the list ended.
	 */
	public interface ResultCallback {
		void onResult(String result);
	}

	// 微信登陆
	public void loginWeChat() {
		// progressHud must already be set, because the absent-app branch dismisses it.
		boolean CheckWeiXin = isWeChatInstalled();
		// When the app is absent, a toast is shown, the "请稍候..." overlay is closed and no request
		// is sent.
		if (CheckWeiXin == true) {
			// Authorization request asking for the "snsapi_userinfo" scope, sent through a fresh
			// API instance created with the configured app id.
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID");
			wxApi.sendReq(req);
		} else {
			ToastUtils.showMessage(activity, "未检测到微信");
			progressHud.dismiss();
		}
	}

	// 判断是否安装微信
	private boolean isWeChatInstalled() {
		boolean installed = false;
		// Flags 0 asks only for basic package info, which is enough to read package names.
		List<PackageInfo> packageInfos = activity.getPackageManager().getInstalledPackages(0);
		if (packageInfos != null) {
			for (int i = 0; i < packageInfos.size(); i++) {
				String pn = packageInfos.get(i).packageName;
				// Exact package-name match. The scan stops at the first hit.
				if (pn.equals("com.tencent.mm")) {
					return true;
				}
			}
		}
		// false when the list is null or has no match.
		return installed;
	}
}
