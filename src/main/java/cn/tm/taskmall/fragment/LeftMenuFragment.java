/*
 * Builds the sliding side menu: a header with the avatar and nickname, and a list of nine text
 * items whose last entry switches between login and logout. createView inflates the views, and
 * loadData then fills them from the user held by DataApplication, fills menuItems and wires the
 * click listeners, so loadData must run after createView. Each list tap records the position,
 * hands it to onMenuItemSelected and toggles the sliding menu. onMenuItemSelected opens an
 * activity, asks the visible ViewPager page to show a sub-page, or logs out. showLoggedIn and
 * showLoggedOut rewrite the header and the last item when the login state changes, and they rely
 * on loadData having created menuAdapter.
 */
package cn.tm.taskmall.fragment;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.ExecutorTestActivity;
import cn.tm.taskmall.activity.LoginActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.MyParticipationActivity;
import cn.tm.taskmall.activity.MyReleaseActivity;
import cn.tm.taskmall.base.BasePager;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.services.EnrollSelectedService;
import cn.tm.taskmall.services.InformationCollectionService;
import cn.tm.taskmall.services.NotificationService;
import cn.tm.taskmall.services.TimeoutService;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.ServiceUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.CircleImageView;
import cn.tm.taskmall.view.ListViewToScrollView;

import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 侧边栏页面
 */
public class LeftMenuFragment extends BaseFragment {

	/**
	 * Set on each tap and passed straight to onMenuItemSelected; -1 means nothing has been tapped
	 * yet.
	 */
	private int selectedPosition = -1;// 选中位置
	/**
	 * Labels shown by MenuAdapter. Each index is the position that onMenuItemSelected and getView
	 * switch on, and the last entry is always the login/logout item.
	 */
	private ArrayList<String> menuItems = new ArrayList<String>() ;
	private MenuAdapter menuAdapter;
	private ListViewToScrollView menuList;
	private ScrollView scrollView;
	public CircleImageView avatarView;
	public TextView nicknameView;
	/**
	 * Null means logged out. The avatar click and the last menu item branch on this value, and it
	 * is re-read from DataApplication in loadData, showLoggedIn and onMenuItemSelected.
	 */
	private Users user ;

	@Override
	public View createView() {
		View view = View.inflate(activity, R.layout.fragment_leftmenu, null);
		scrollView = (ScrollView) view.findViewById(R.id.sc);
		nicknameView = (TextView) view.findViewById(R.id.tv_nickname);
		avatarView = (CircleImageView) view.findViewById(R.id.iv_nickImage);
		
		menuList = (ListViewToScrollView) view.findViewById(R.id.lv_list);
		return view;
	}
	
	/**
	 * 退出登录成功后更新侧边栏显示状态
	 */
	public void showLoggedOut() {
		nicknameView.setText("未登录");
		avatarView.setImageResource(R.drawable.head_portrait);
		user = null;
		// Replaces the last label in place instead of adding one, so the list keeps the same count
		// and the positions stay stable.
		menuItems.set(menuItems.size()-1, "立即登录");
		menuAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 登录成功后更新侧边栏显示状态
	 */
	public void showLoggedIn() {
		Application application = activity.getApplication();
		DataApplication dataApplication = (DataApplication) application;
		// Acts only when DataApplication holds a user; with none, the header and the menu are left
		// as they were.
		user = dataApplication.getCurrentUser();
		if (user != null) {
			nicknameView.setText(user.nickname);
			if (user.portrait != null) {
				// A new BitmapUtils on each call loads user.portrait into the avatar and falls
				// back to the default head image if loading fails.
				BitmapUtils bitmapUtils = new BitmapUtils(activity);
				bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
				bitmapUtils.display(avatarView, user.portrait);
			} else {
				avatarView.setImageResource(R.drawable.head_portrait);
			}
			
			menuItems.set(menuItems.size()-1, "退出登录");
			menuAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void loadData() {
		Application application = activity.getApplication();
		DataApplication dataApplication = (DataApplication) application;
		user = dataApplication.getCurrentUser();
		if (user != null) {
			nicknameView.setText(user.nickname);
			if (user.portrait != null) {
				BitmapUtils bitmapUtils = new BitmapUtils(activity);
				bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
				bitmapUtils.display(avatarView, user.portrait);
			} else {
				avatarView.setImageResource(R.drawable.head_portrait);
			}
		} else {
			avatarView.setImageResource(R.drawable.head_portrait);
			nicknameView.setText("未登录");
		}
		// This order fixes the positions used by onMenuItemSelected and getView: 0 personal
		// center, 1 settings, 2 participation, 3 release, 4 password, 5 help, 6 about, 7 talent
		// test, 8 login/logout.
		menuItems.add("个人中心");
		menuItems.add("个人设置");
		menuItems.add("我的参与");
		menuItems.add("我的发布");
		menuItems.add("修改密码");
		menuItems.add("用户帮助");
		menuItems.add("关于我们");
		menuItems.add("才能测试");

		if (user != null) {
			menuItems.add("退出登录");
		} else {
			menuItems.add("立即登录");
		}

		// The adapter is created only here, so showLoggedIn and showLoggedOut depend on this
		// having run.
		menuAdapter = new MenuAdapter();
		menuList.setAdapter(menuAdapter);

		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedPosition = position;
				menuAdapter.notifyDataSetChanged();

				// 根据菜单项选择内容区域
				onMenuItemSelected(selectedPosition);
				// 根据菜单项开关侧边栏
				toggleSlidingMenu();
			}
		});
		
		avatarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens login only when logged out; a tap while logged in does nothing and leaves
				// the menu open.
				if (user == null) {
					// 启动登陆界面
					activity.startActivity(new Intent(activity, LoginActivity.class));
					toggleSlidingMenu();
				}
				
			}
		});

		scrollView.setVerticalScrollBarEnabled(false);
		// Starts the scroll view at its top so the header is shown first.
		scrollView.smoothScrollTo(0, 0);
	}

	/**
	 * 根据菜单项选择内容区域
	 * 
	 * @param position
	 */
	public void onMenuItemSelected(int position) {
		// 中间内容区域
		MainActivity mainActivity = (MainActivity) activity;
		// The content fragment owns the ViewPager, and pickPage maps its current item to the page
		// that receives the selectPage calls below.
		MainFragment contentFragment = mainActivity.getContentFragment();

		// ViewPager的具体对象
		BasePager pager = pickPage(contentFragment, contentFragment.viewPager
				.getCurrentItem());

		//获取当前用户
		user = ((DataApplication) mainActivity.getApplication()).getCurrentUser();
		// The size-based checks come before the fixed 4, 5 and 6 checks, so with nine items
		// position 8 is login/logout and position 7 is the talent test.
		if (position == 0) {
			contentFragment.radioGroup.check(R.id.rb_my); // 页面跳转
		}  else if (position == 2) {
			//判断用户是否已经登录
			if (user != null) {
				//启动我的参与
				Intent intent = new Intent(activity, MyParticipationActivity.class);
				activity.startActivity(intent);
			} else {
				startLoginActivity();
			}
		} else if (position == 3) {
			//判断用户是否已经登录
			if (user != null) {
				//启动我的发布
				Intent intent = new Intent(activity, MyReleaseActivity.class);
				activity.startActivity(intent);
			} else {
				startLoginActivity();
			}
		}else if (position == menuItems.size()-1) {
			//完成登出操作；未登录时（“立即登录”）启动登录界面
			if (user != null) {
				logout();
			} else {
				startLoginActivity();
			}
		} else if (position == menuItems.size()-2){
			//才能测试
			//判断用户是否已经登录
			if (user != null) {
				// With user.title null, MainActivity starts ExecutorTestActivity for a result with
				// request code 5; otherwise the current page shows sub-page 11.
				if (user.title == null) {
					Intent intent = new Intent(activity, ExecutorTestActivity.class);
					DataApplication dataApplication = (DataApplication) mainActivity.getApplication();
					dataApplication.setCurrentUser(user);
					((MainActivity) activity).startActivityForResult(intent, 5);
				} else {
					pager.selectPage(11);
				}
			} else {
				startLoginActivity();
			}
		}else if (position==5 || position == 6){
			// Help (5) and about (6) need no login. For example, position 6 gives 6-2 = 4, so
			// about maps to sub-page 4 and help maps to sub-page 3.
			pager.selectPage(position-2);
		}else if (position == 4) {
			// Password change (4) goes to sub-page 2 without a login check.
			pager.selectPage(2);
		}else {
			//判断用户是否已经登录
			if (user != null) {
				// With nine items only position 1 (settings) reaches this branch, and it is passed
				// through unchanged as sub-page 1.
				pager.selectPage(position);
			} else {
				startLoginActivity();
			}
		}
	}
	
	//启动登录界面
	private void startLoginActivity() {
		Intent intent = new Intent(activity, LoginActivity.class);
		// Only this login start adds FLAG_ACTIVITY_NEW_TASK; the avatar click and the post-logout
		// start do not.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/**
	 * The last menu item calls this when a user is logged in ("退出登录"). Sends a POST with no
	 * body and the stored token.
	 */
	private void logout() {
		//持有上下文对象句柄
		MainActivity mainActivity = (MainActivity) activity;
		// 获取token
		String token = mainActivity.getToken();
		HttpRequester request=new HttpRequester();
		// 向服务器发送请求并拿回返回结果
		request.postRequest(mainActivity, "/individuals/logouts", null, token,new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String result, int statusCode) {
				// Local state is cleared only on 204. The four services are stopped if they are
				// running, the stored UID, username, password and token are blanked, login opens,
				// and the application's user and patch flag are reset. On any other status the app
				// stays logged in locally.
				if (statusCode == 204) {
					// 关闭正在运行的后台服务
					if (ServiceUtils.isServiceRunning(activity, "cn.tm.taskmall.services.NotificationService")){
						LogUtils.logInfo("关闭NotificationService服务");
		            	Intent intent = new Intent(activity, NotificationService.class);
		            	activity.stopService(intent);
					}
		            if (ServiceUtils.isServiceRunning(activity, "cn.tm.taskmall.services.InformationCollectionService")) {
		            	activity.stopService(new Intent(activity,InformationCollectionService.class));
		            	LogUtils.logInfo("关闭InformationCollectionService服务");
					} 
		            if (ServiceUtils.isServiceRunning(activity, "cn.tm.taskmall.services.TimeoutService")) {
		            	activity.stopService(new Intent(activity,TimeoutService.class));
		            	LogUtils.logInfo("关闭TimeoutService服务");
					}
		            if (ServiceUtils.isServiceRunning(activity, "cn.tm.taskmall.services.EnrollSelectedService")) {
		            	activity.stopService(new Intent(activity,EnrollSelectedService.class));
		            	LogUtils.logInfo("关闭EnrollSelectedService服务");
					}
		            
					//清除登录成功后保存到本地的用户信息
					PreferencesUtils.putString(activity, "UID","");
					PreferencesUtils.putString(activity, "username","");
					PreferencesUtils.putString(activity, "pwd","");
					PreferencesUtils.putString(activity, "token","");
					// 启动登陆界面
					activity.startActivity(new Intent(activity, LoginActivity.class));
					//清空全局变量
					((DataApplication) activity.getApplication()).setCurrentUser(null);
					((DataApplication) activity.getApplication()).setPatchLoaded(false);
				} else if (statusCode == 403) {
					// For 403, only a body whose code is 3 shows its msg; other codes show
					// nothing, and an unparseable body shows the generic error.
					try {
						JSONObject jObject = new JSONObject(result);
						int code = jObject.getInt("code");
						if (code == 3) {
							String msg = jObject.getString("msg");
							ToastUtils.showMessage(activity, msg);
						}
					} catch (JSONException e) {
						ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
					}

				} else if (statusCode == 500) {
					// 500 shows the generic error and 0 shows the network tip; any other status is
					// ignored.
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
				} else if (statusCode == 0) {
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_net_tip));
				}
			}
		});
	}

	/**
	 * Maps the ViewPager index to its page: 0 home, 1 release, 3 my, 4 resources; any other index
	 * leaves the result null.
	 */
	private BasePager pickPage(MainFragment contentFragment, int currentItem) {
		BasePager pager = null;
		if (currentItem == 0) {
			pager = contentFragment.getHomeTab();
		} else if (currentItem == 1) {
			pager = contentFragment.getReleaseTab();
		} else if (currentItem== 3) {
			pager = contentFragment.getMyTab();
		} else if (currentItem == 4) {
			pager = contentFragment.getResourcesTab();
		}
		return pager;
	}

	/**
	 * 根据菜单项开关侧边栏
	 */
	protected void toggleSlidingMenu() {
		// Called after every list tap and after the logged-out avatar tap, so the menu toggles as
		// the chosen screen opens.
		MainActivity mainActivity = (MainActivity) activity;
		mainActivity.getSlidingMenu().toggle();
	}

	/**
	 * One row per menuItems entry. Rows reuse convertView, which stores its title TextView as its
	 * tag so later calls skip findViewById.
	 */
	class MenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;
			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.list_menu_item,
						null);
				tv = (TextView) convertView.findViewById(R.id.tv_title);
				convertView.setTag(tv);
			} else {
				tv = (TextView) convertView.getTag();
			}

			tv.setText(menuItems.get(position));
			
			Drawable drawable = null;
			// The icon is picked by position 0 to 8 in the same order as loadData, set to an
			// x30-by-x30 size and placed to the left of the text.
			int w = (int) activity.getResources().getDimension(R.dimen.x30);
			int h = (int) activity.getResources().getDimension(R.dimen.x30);
			
			if (position == 0) {
				drawable = activity.getResources().getDrawable(R.drawable.left_personalcenter);
			} else if (position == 1) {
				drawable = activity.getResources().getDrawable(R.drawable.left_personalsetting);
			} else if (position == 2) {
				drawable = activity.getResources().getDrawable(R.drawable.left_participation);
			} else if (position == 3) {
				drawable = activity.getResources().getDrawable(R.drawable.left_release);
			} else if (position == 4) {
				drawable = activity.getResources().getDrawable(R.drawable.left_passwrod);
			} else if (position == 5) {
				drawable = activity.getResources().getDrawable(R.drawable.left_userhelp);
			} else if (position == 6) {
				drawable = activity.getResources().getDrawable(R.drawable.left_aboutus);
			} else if (position == 7) {
				drawable = activity.getResources().getDrawable(R.drawable.left_talent);
			} else if (position == 8) {
				drawable = activity.getResources().getDrawable(R.drawable.left_out);
			}
			drawable.setBounds(0, 0, w, h);
			tv.setCompoundDrawablePadding((int) activity.getResources().getDimension(R.dimen.x20));//文字与图标之间的间距
			tv.setCompoundDrawables(drawable, null, null, null);

			return convertView;
		}
	}

}
