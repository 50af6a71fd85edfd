package cn.tm.taskmall.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.LoginActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.NotificationActivity;
import cn.tm.taskmall.activity.SearchActivity;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.fragment.MainFragment;
import cn.tm.taskmall.page.AskingListPage;
import cn.tm.taskmall.page.ChangePasswordPage;
import cn.tm.taskmall.page.ErrandsPage;
import cn.tm.taskmall.page.FamousList;
import cn.tm.taskmall.page.GuessList;
import cn.tm.taskmall.page.InquiryListFragment;
import cn.tm.taskmall.page.MyMenuHeader;
import cn.tm.taskmall.page.OnLineBoostPage;
import cn.tm.taskmall.page.OnLineBoostsPage;
import cn.tm.taskmall.page.OtherListPage;
import cn.tm.taskmall.page.PersonalSettingView;
import cn.tm.taskmall.page.TalentDetailPage;
import cn.tm.taskmall.page.WebDetailPage;
import cn.tm.taskmall.page.WebDetailPage2;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.ActionSheet;
import cn.tm.taskmall.view.BadgeView;
import cn.tm.taskmall.view.SVProgressHUD;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lidroid.xutils.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BasePager {
	// 上下文
	public Activity activity;
	public View rootView;
	public TextView titleView;
	public FrameLayout contentLayout;
	public LinearLayout menuButton;
	public RelativeLayout rightButton;
	public RelativeLayout searchButton;
	public ArrayList<BasePage> pages;
	public DataApplication app;
	private Users user;
	private BadgeView badgeView;
	public RadioGroup resourcesGroup;
	public RadioButton leftTitleRadio;
	public RadioButton rightTitleRadio;
	public TextView publisherView;
	private ResultCallback callback;
	private final BaseHandler handler = new BaseHandler(this);
	public ImageButton rightImageButton;
	public ImageButton leftButton;
	public RelativeLayout rankButton;
	private boolean titleMissing;
	public SVProgressHUD progressHud;

	static class BaseHandler extends Handler {
		public final WeakReference<BasePager> pagerRef;

		public BaseHandler(BasePager pager) {
			pagerRef = new WeakReference<BasePager>(pager);
		}

		@Override
		public void handleMessage(Message msg) {
			BasePager pager = pagerRef.get();
			if (pager != null) {
				try {
					pager.callback.onResult(msg.obj.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public interface ResultCallback {
		void onResult(String result);
	}

	public BasePager(Activity activity) {
		this.activity = activity;
		// 获取全局对象
		app = (DataApplication) activity.getApplication();
		user = ((DataApplication) activity.getApplication()).getCurrentUser();
		initViews();
	}

	public void initViews() {
		rootView = View.inflate(activity, R.layout.base_pager, null);
		titleView = (TextView) rootView.findViewById(R.id.tv_title);
		contentLayout = (FrameLayout) rootView.findViewById(R.id.fl_content);
		menuButton = (LinearLayout) rootView.findViewById(R.id.btn_menu);
		rightButton = (RelativeLayout) rootView.findViewById(R.id.btn_right);
		searchButton = (RelativeLayout) rootView.findViewById(R.id.btn_search);
		rankButton = (RelativeLayout) rootView.findViewById(R.id.btn_rank);
		resourcesGroup = (RadioGroup) rootView.findViewById(R.id.rg_resources);
		leftTitleRadio = (RadioButton) rootView.findViewById(R.id.rb_resources_left_title);
		rightTitleRadio = (RadioButton) rootView.findViewById(R.id.rb_resources_right_title);
		publisherView = (TextView) rootView.findViewById(R.id.tv_resources_publisher);
		leftButton = (ImageButton) rootView.findViewById(R.id.ib_left);
		rightImageButton = (ImageButton) rootView.findViewById(R.id.ib_right);
		setupBadge();
	}

	public void setupBadge() {
		if (badgeView == null) {
			badgeView = new BadgeView(activity);
		}
		badgeView.setBadgeMargin(0, 5, 5, 0);
		badgeView.setTargetView(rightButton);
		final MainActivity mainActivity = (MainActivity) activity;
		badgeView.setBadgeCount(mainActivity.unreadNum);
		if (app.getCurrentUser() == null && mainActivity.unreadNum == 0) {
			mainActivity.getContentFragment().redRoundText.setVisibility(View.GONE);
		}
		// 未读数量变化时更新角标和红点
		mainActivity.setQuantityListener(new MainActivity.QuantityListener() {

			@Override
			public void onQuantityChange(int quantity) {
				if (app.getChannelCode() == null) {
					if (mainActivity.unreadNum != quantity) {
						if (rightButton.getVisibility() == View.VISIBLE) {
							badgeView.setBadgeCount(quantity);
							mainActivity.unreadNum = quantity;
							LogUtils.logDebug("base -->" + quantity);
						}
					}
					if (mainActivity.getContentFragment().radioGroup.getVisibility() == View.VISIBLE) {
						if (quantity == 0) {
							mainActivity.getContentFragment().redRoundText.setVisibility(View.GONE);
						} else {
							mainActivity.getContentFragment().redRoundText.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
	}

	protected void toggleSlidingMenu() {
		((MainActivity) activity).getSlidingMenu().toggle();
	}

	public void onShow() {
	}

	public void setSlidingEnabled(boolean slideable) {
		SlidingMenu menu = ((MainActivity) activity).getSlidingMenu();
		if (slideable) {
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}

	public void selectPage(int position) {
		if (pages == null) {
			pages = new ArrayList<BasePage>();
			// 0:首个的看到的页面（个人中心）
			pages.add(new MyMenuHeader(activity));
			// 1:个人设置
			pages.add(new PersonalSettingView(activity));
			// 2:修改密码
			pages.add(new ChangePasswordPage(activity));
			// 3:用户帮助
			pages.add(new WebDetailPage2(activity));
			// 4:关于我们
			pages.add(new WebDetailPage(activity));
			// 5:question
			pages.add(new InquiryListFragment(activity));
			// 6：guess
			pages.add(new GuessList(activity));
			// 7：famous
			pages.add(new FamousList(activity));
			// 8：onreviews
			pages.add(new OnLineBoostPage(activity));
			// 9：errands
			pages.add(new ErrandsPage(activity));
			// 10：other
			pages.add(new OtherListPage(activity));
			// 11：才能测试
			pages.add(new TalentDetailPage(activity));
			// 12：electricity
			pages.add(new OnLineBoostsPage(activity));
			// 13：answers
			pages.add(new AskingListPage(activity));
		}
		rankButton.setVisibility(View.GONE);
		// 获取页面
		BasePage page = pages.get(position);
		contentLayout.removeAllViews();
		contentLayout.addView(page.rootView);
		user = app.getCurrentUser();
		MainActivity mainActivity = (MainActivity) activity;
		MainFragment mainFragment = mainActivity.getContentFragment();
		if (app.getChannelCode() != null) {
			if (badgeView != null) {
				badgeView.setBadgeCount(0);
			}
		} else {
			if (mainFragment.viewPager.getCurrentItem() != 2) {
				if (badgeView != null) {
					LogUtils.logDebug("-----");
					badgeView.setBadgeCount(mainActivity.unreadNum);
				} else {
					LogUtils.logDebug("-------------");
					badgeView = new BadgeView(activity);
					badgeView.setBadgeMargin(0, 5, 5, 0);
					badgeView.setTargetView(rightButton);
					badgeView.setBadgeCount(mainActivity.unreadNum);
				}
			}
		}
		// 搜索按钮默认隐藏
		searchButton.setVisibility(View.GONE);

		switch (position) {
		// 个人中心:////////////////////////////////////////////////////////////////
		case 0:
			badgeView.setBadgeCount(mainActivity.unreadNum);
			rightButton.setVisibility(View.VISIBLE);
			rightImageButton.setBackgroundResource(R.drawable.mail_icon);
			titleView.setText("个人中心");
			app.setSdkLoaded(true);
			app.setChannelCode(null);
			if (!mainFragment.myRadioButton.isChecked()) {
				mainFragment.radioGroup.check(R.id.rb_my);
				updateMenuState(mainFragment, false);
				bindClicks(mainFragment, true);
				return;
			} else {
				updateMenuState(mainFragment, false);
				bindClicks(mainFragment, true);
				page.setup();
				return;
			}
		case 1:
			badgeView.setBadgeCount(0);
			titleView.setText("个人设置");
			app.setSdkLoaded(false);
			rightButton.setVisibility(View.GONE);
			updateMenuState(mainFragment, true);
			bindClicks(mainFragment, true);
			break;
		case 2:
			badgeView.setBadgeCount(0);
			titleView.setText("修改密码");
			app.setSdkLoaded(false);
			rightButton.setVisibility(View.GONE);
			updateMenuState(mainFragment, true);
			bindClicks(mainFragment, true);
			break;
		case 3:
			titleView.setText("用户帮助");
			badgeView.setBadgeCount(0);
			app.setSdkLoaded(false);
			rightButton.setVisibility(View.GONE);
			updateMenuState(mainFragment, true);
			bindClicks(mainFragment, true);
			break;
		case 4:
			titleView.setText("关于我们");
			badgeView.setBadgeCount(0);
			app.setSdkLoaded(false);
			rightButton.setVisibility(View.GONE);
			updateMenuState(mainFragment, true);
			bindClicks(mainFragment, true);
			break;
		case 5:
			badgeView.setBadgeCount(0);
			titleView.setText(activity.getResources().getString(R.string.question));
			rightImageButton.setBackgroundResource(R.drawable.image_2);
			rightButton.setVisibility(View.VISIBLE);
			app.setSdkLoaded(false);
			updateMenuState(mainFragment, true);
			bindClicks(mainFragment, false);
			break;
		case 6:
			badgeView.setBadgeCount(0);
			titleView.setText(activity.getResources().getString(R.string.guess));
			rightImageButton.setBackgroundResource(R.drawable.image_2);
			rightButton.setVisibility(View.VISIBLE);
			app.setSdkLoaded(false);
			updateMenuState(mainFragment, true);
			bindClicks(mainFragment, false);
			break;
		case 7:
			badgeView.setBadgeCount(0);
			titleView.setText(activity.getResources().getString(R.string.famous));
			rightImageButton.setBackgroundResource(R.drawable.image_2);
			rightButton.setVisibility(View.VISIBLE);
			app.setSdkLoaded(false);
			updateMenuState(mainFragment, true);
			bindClicks(mainFragment, false);
			break;
		case 8:
			badgeView.setBadgeCount(0);
			titleView.setText(activity.getResources().getString(R.string.onreviews));
			rightImageButton.setBackgroundResource(R.drawable.image_2);
			rightButton.setVisibility(View.VISIBLE);
			app.setSdkLoaded(false);
			updateMenuState(mainFragment, true);
			bindClicks(mainFragment, false);
			break;
		case 9:
			badgeView.setBadgeCount(0);
			titleView.setText(activity.getResources().getString(R.string.errands));
			rightImageButton.setBackgroundResource(R.drawable.image_2);
			rightButton.setVisibility(View.VISIBLE);
			app.setSdkLoaded(false);
			updateMenuState(mainFragment, true);
			bindClicks(mainFragment, false);
			break;
		case 10:
			badgeView.setBadgeCount(0);
			titleView.setText(activity.getResources().getString(R.string.other));
			rightImageButton.setBackgroundResource(R.drawable.image_2);
			rightButton.setVisibility(View.VISIBLE);
			app.setSdkLoaded(false);
			updateMenuState(mainFragment, true);
			bindClicks(mainFragment, false);
			break;
		case 11:
			badgeView.setBadgeCount(0);
			titleView.setText("才能测试");
			if (user != null) {
				if (user.title == null) {
					titleMissing = true;
				} else {
					titleMissing = false;
				}
			}
			app.setSdkLoaded(false);
			rightButton.setVisibility(View.GONE);
			updateMenuState(mainFragment, true);
			bindClicks(mainFragment, true);
			break;
		case 12:
			badgeView.setBadgeCount(0);
			titleView.setText(activity.getResources().getString(R.string.electricity));
			rightImageButton.setBackgroundResource(R.drawable.image_2);
			rightButton.setVisibility(View.VISIBLE);
			app.setSdkLoaded(false);
			updateMenuState(mainFragment, true);
			bindClicks(mainFragment, false);
			break;
		case 13:
			badgeView.setBadgeCount(0);
			titleView.setText(activity.getResources().getString(R.string.answers));
			rightImageButton.setBackgroundResource(R.drawable.image_2);
			rightButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			app.setSdkLoaded(false);
			updateMenuState(mainFragment, true);
			bindClicks(mainFragment, false);
			break;
		default:
			break;
		}
		page.setup();
	}

	protected void updateMenuState(MainFragment mainFragment, boolean isOpened) {
		// 修改titlebar
		MainActivity mainActivity = (MainActivity) activity;
		MainFragment contentFragment = mainActivity.getContentFragment();
		// 隐藏tab
		if (!isOpened) {
			contentFragment.radioGroup.setVisibility(View.VISIBLE);
		} else {
			contentFragment.radioGroup.setVisibility(View.GONE);
		}
		// 修改图标
		if (app.isSdkLoaded()) {
			leftButton.setBackgroundResource(R.drawable.image_2);
		} else {
			leftButton.setBackgroundResource(R.drawable.image_3);
		}

		if (mainActivity.unreadNum != 0 && !isOpened) {
			contentFragment.redRoundText.setVisibility(View.VISIBLE);
		} else {
			contentFragment.redRoundText.setVisibility(View.GONE);
		}
	}

	protected void bindClicks(final MainFragment mainFragment, final boolean isNew) {
		// 展开菜单
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				user = ((DataApplication) activity.getApplication()).getCurrentUser();
				final MainActivity mainActivity = (MainActivity) activity;
				mainActivity.ignoreRefresh = false;
				KeyboardUtils.hideKeyboard(activity);
				int currentPosition = mainFragment.viewPager.getCurrentItem();
				if (app.getChannelCode() != null) {
					contentLayout.removeAllViews();
					mainFragment.getMyTab().onShow();
					badgeView.setBadgeCount(((MainActivity) activity).unreadNum);
					mainFragment.radioGroup.setVisibility(View.VISIBLE);
				} else {
					if (mainFragment.viewPager.getCurrentItem() == 3 && app.isSdkLoaded() && app.isPatchLoaded()) {
						if (user != null && user.portrait != null) {
							BitmapUtils loader = new BitmapUtils(mainActivity);
							loader.display(mainActivity.getLeftMenuFragment().avatarView, user.portrait);
						}
						toggleSlidingMenu();
					} else if (app.isSdkLoaded() && currentPosition != 2) {
						if (user != null && user.portrait != null) {
							BitmapUtils loader = new BitmapUtils(mainActivity);
							loader.display(mainActivity.getLeftMenuFragment().avatarView, user.portrait);
						}
						toggleSlidingMenu();
					} else {
						if (isNew) {
							if (titleMissing) {
								contentLayout.removeAllViews();
								mainFragment.loadData();
							} else {
								selectPage(0);
							}
						} else {
							if (currentPosition == 0 || currentPosition == 2) {
								contentLayout.removeAllViews();
								mainFragment.loadData();
								mainActivity.returnTab = 5;
								if (((MainActivity) activity).unreadNum > 0) {
									mainFragment.redRoundText.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 获取全局对象
				user = ((DataApplication) activity.getApplication()).getCurrentUser();
				int currentPosition = mainFragment.viewPager.getCurrentItem();
				if (app.getChannelCode() != null) {
					activity.setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet();
				} else {
					if (currentPosition == 2) {
						activity.setTheme(R.style.ActionSheetStyleIOS7);
						showActionSheet();
					} else {
						// 打开站内信,未登录时跳转登录,一秒内禁止重复点击
						rightButton.setClickable(false);
						LogUtils.logDebug("打开站内信");
						if (user != null) {
							Intent it = new Intent(activity, NotificationActivity.class);
							it.putExtra("unreadNum", ((MainActivity) activity).unreadNum);
							app.setCurrentUser(user);
							activity.startActivityForResult(it, 5);
						} else {
							Intent it = new Intent(activity, LoginActivity.class);
							it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(it);
						}
						final BaseHandler delayHandler = new BaseHandler(BasePager.this);
						delayHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (delayHandler.pagerRef.get() == null) {
									return;
								}
								rightButton.setClickable(true);
							}
						}, 1000);
					}
				}

			}
		});
		// 搜索
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(activity, SearchActivity.class);
				activity.startActivity(it);
			}
		});
	}

	// 底部弹框菜单
	protected void showActionSheet() {
		ActionSheet actionSheet = new ActionSheet(activity);
		actionSheet.addItems(activity.getResources().getString(R.string.question),
				activity.getResources().getString(R.string.guess), activity.getResources().getString(R.string.famous),
				activity.getResources().getString(R.string.onreviews),
				activity.getResources().getString(R.string.electricity),
				activity.getResources().getString(R.string.answers), activity.getResources().getString(R.string.errands),
				activity.getResources().getString(R.string.other));
		actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {

			@Override
			public void onItemClick(int itemPosition) {
				switch (itemPosition) {
				case 0:
					if (!titleView.getText().equals(activity.getResources().getString(R.string.question))) {
						selectPage(5);
					}
					break;
				case 1:
					if (!titleView.getText().equals(activity.getResources().getString(R.string.guess))) {
						selectPage(6);
					}
					break;
				case 2:
					if (!titleView.getText().equals(activity.getResources().getString(R.string.famous))) {
						selectPage(7);
					}
					break;
				case 3:
					if (!titleView.getText().equals(activity.getResources().getString(R.string.onreviews))) {
						selectPage(8);
					}
					break;
				case 4:
					if (!titleView.getText().equals(activity.getResources().getString(R.string.electricity))) {
						selectPage(12);
					}
					break;
				case 5:
					if (!titleView.getText().equals(activity.getResources().getString(R.string.answers))) {
						selectPage(13);
					}
					break;
				case 6:
					if (!titleView.getText().equals(activity.getResources().getString(R.string.errands))) {
						selectPage(9);
					}
					break;
				case 7:
					if (!titleView.getText().equals(activity.getResources().getString(R.string.other))) {
						selectPage(10);
					}
					break;
				default:
					break;
				}
			}
		});
		actionSheet.setCancelableOnTouchMenuOutside(true);
		actionSheet.showMenu();
	}

	// 发送请求
	public void postWithStatus(final String url, final String status, final ResultCallback callback) {
		this.callback = callback;
		String token = ((MainActivity) activity).getToken();
		HttpRequester requester = new HttpRequester();
		Map<String, String> params = new HashMap<String, String>();
		if (status != null) {
			params.put("status", status);
		}
		requester.getRequest(activity, url, params, token, new HttpRequester.ResultCallback() {

			@Override
			public void onBackListener(String result, int what) {
				Message msg = handler.obtainMessage();
				if (what == 200) {
					msg.obj = result;
				} else if (what == 403) {
					try {
						JSONObject json = new JSONObject(result);
						int code = json.getInt("code");
						if (code == 2) {
							// 重新登录后再次请求
							LoginHelper.login(activity, false, null, null, new LoginHelper.LoginListener() {

								@Override
								public void onLoginListener(String token, int resultState) {
									if (resultState == 200) {
										((MainActivity) activity).saveLoginData(token);
										postWithStatus(url, status, callback);
									}
								}
							});
							return;
						} else if (code == 3) {
							String responseMsg = json.getString("msg");
							ToastUtils.showMessage(activity, responseMsg);
							msg.obj = "";
						}
					} catch (JSONException e) {
						msg.obj = "";
						ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
					}
				} else if (what == 404) {
					msg.obj = "";
				} else if (what == 500) {
					Log.e("baseMenu", what + "");
					msg.obj = "";
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
				} else if (what == 0) {
					msg.obj = "";
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_net_tip));
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 资源字典
	public void requestDictionaries(final String type, final ResultCallback callback) {
		this.callback = callback;
		Map<String, String> params = new HashMap<String, String>();
		if (type != null) {
			params.put("type", type);
		}
		String token = ((MainActivity) activity).getToken();
		new HttpRequester().getRequest(activity, "/publishers/resources/dictionaries", params, token,
				new HttpRequester.ResultCallback() {

					@Override
					public void onBackListener(String result, int what) {
						if (what == 403) {
							try {
								JSONObject json = new JSONObject(result);
								int code = json.getInt("code");
								if (code == 2) {
									LoginHelper.login(activity, false, null, null, new LoginHelper.LoginListener() {

										@Override
										public void onLoginListener(String token, int resultState) {
											if (resultState == 200) {
												((MainActivity) activity).saveLoginData(token);
												requestDictionaries(type, callback);
											}
										}
									});
									return;
								} else if (code == 3) {
									String msg = json.getString("msg");
									ToastUtils.showMessage(activity, msg);
								}
							} catch (JSONException e) {
								ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
							}
						} else if (what == 500) {
							ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
						} else if (what == 0) {
							ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_net_tip));
						}
						Message msg = handler.obtainMessage();
						msg.what = what;
						if (what == 200) {
							msg.obj = result;
						} else {
							msg.obj = "";
						}
						handler.sendMessage(msg);
					}
				});
	}

	// 发送请求
	public void postRequest(final String url, final Map<String, String> params, final ResultCallback callback) {
		this.callback = callback;
		String token = ((MainActivity) activity).getToken();
		new HttpRequester().getRequest(activity, url, params, token, new HttpRequester.ResultCallback() {

			@Override
			public void onBackListener(String result, int what) {
				if (what == 403) {
					try {
						JSONObject json = new JSONObject(result);
						int code = json.getInt("code");
						if (code == 2) {
							LoginHelper.login(activity, false, null, null, new LoginHelper.LoginListener() {

								@Override
								public void onLoginListener(String token, int resultState) {
									if (resultState == 200) {
										((MainActivity) activity).saveLoginData(token);
										postRequest(url, params, callback);
									}
								}
							});
							return;
						} else if (code == 3) {
							String msg = json.getString("msg");
							ToastUtils.showMessage(activity, msg);
						}
					} catch (JSONException e) {
						ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
					}
				} else if (what == 500) {
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
				} else if (what == 0) {
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_net_tip));
				}
				Message msg = handler.obtainMessage();
				msg.what = what;
				if (what == 200) {
					msg.obj = result;
				} else {
					msg.obj = "";
				}
				handler.sendMessage(msg);
			}
		});
	}

	public void clearBadge() {
		if (badgeView != null) {
			badgeView.setBadgeCount(0);
		}
	}
}
