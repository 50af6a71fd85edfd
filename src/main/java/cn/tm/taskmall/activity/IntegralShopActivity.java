/*
 * Shows a credits shop with two tabs that share one GridView: a paged product catalogue from
 * "/credits/products" and the user's exchange orders from "/credits/cus/credits/orders". Paging
 * uses the start and stop fields in windows of 12. A refresh resets them to 0..12 and clears both
 * lists, and load-more moves the window forward. parseResult picks the list and adapter by which
 * radio button is checked, so a tab's radio must be set before its request returns. Each onResume
 * fetches "/accounts/points", and the first reply starts the initial product load. Tapping a
 * product checks its stock and opens DialogActivity for a result; a result of 1 lowers that
 * product's stock locally.
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.entity.ExchangeOrders;
import cn.tm.taskmall.entity.IntegralShop;
import cn.tm.taskmall.view.RefreshLoadMoreLayout;
import cn.tm.taskmall.view.SVProgressHUD;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegralShopActivity extends BaseActivity implements View.OnClickListener,RefreshLoadMoreLayout.CallBack {
	private TextView titleView;
	private TextView signInView;
	private RelativeLayout menuButton;
	private GridView gridView;
	/**
	 * Index into integralShops of the product whose stock was last requested; onActivityResult
	 * uses it to pick the product whose stock is lowered.
	 */
	private int selectedPosition;
	private IntegralShopAdapter integralAdapter;
	private RefreshLoadMoreLayout refreshLayout;
	/**
	 * Both lists are filled only by parseResult, and only the one for the checked tab grows; a
	 * reset clears both.
	 */
	private List<IntegralShop> integralShops;
	private List<ExchangeOrders> exchangeOrders;
	private LinearLayout integralShopTab; // tabs
	private LinearLayout myExchangeTab;
	/**
	 * False until the first points reply arrives; that reply triggers the first product load, and
	 * later replies only dismiss the HUD.
	 */
	private boolean pointsLoaded;
	private RadioButton integralShopRadio;
	private RadioButton myExchangeRadio;
	private ExchangeOrderAdapter exchangeAdapter;
	/**
	 * Overwritten by every click-listener constructor, so it holds the image from the most
	 * recently built listener; onResume makes it clickable again.
	 */
	private ImageView lastImageView;
	private TextView emptyTipView;
	/**
	 * Set from the points reply (204 gives false, 404 gives true, other codes leave it as it was)
	 * and passed to the sign-in dialog.
	 */
	private boolean signedIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must come first because initData and setListeners dereference the view fields
		// it assigns.
		initViews();
		initData();
		setListeners();
	}

	private void initViews() {
		setContentView(R.layout.activity_integralshop);
		titleView = (TextView) findViewById(R.id.tv_title);
		signInView = (TextView) findViewById(R.id.tv_sign_in);
		menuButton = (RelativeLayout) findViewById(R.id.btn_menu);
		gridView = (GridView) findViewById(R.id.gv_shop_detail);
		refreshLayout = (RefreshLoadMoreLayout) findViewById(R.id.refreshloadmore);
		// Pull-to-refresh and auto load-more call back into onRefresh and onLoadMore on this
		// activity.
		refreshLayout.init(new RefreshLoadMoreLayout.Config(this).canRefresh(true).canLoadMore(true)
				.autoLoadMore().showLastRefreshTime(IntegralShopActivity.class,
						"yyyy-MM-dd HH:mm:ss").multiTask());
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
		integralShops = new ArrayList<IntegralShop>();
		exchangeOrders = new ArrayList<ExchangeOrders>();
		integralShopTab = (LinearLayout) findViewById(R.id.ll_integralshop);
		myExchangeTab = (LinearLayout) findViewById(R.id.ll_myexchange);
		integralShopRadio = (RadioButton) findViewById(R.id.rb_integralshop);
		myExchangeRadio = (RadioButton) findViewById(R.id.rb_myexchange);
		emptyTipView = (TextView) findViewById(R.id.tv_datatip);
	}

	private void initData() {
		titleView.setText(getResources().getString(R.string.integralshop));
		signInView.setText("签到");
		signInView.setVisibility(View.VISIBLE);

		// Only sets up the first window and the checked tab; setChecked does not fire the click
		// listener, so no request starts here, and the first load comes from loadPoints in
		// onResume.
		start = 0;
		stop = 12;
		integralShopRadio.setChecked(true);
	}

	/**
	 * Requests one window of exchange orders. With reset, the lists are cleared only on a 200, so
	 * any other status keeps what is shown; otherwise the parsed page is appended.
	 */
	private void loadExchangeOrders(final boolean reset) {
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("加载中...");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("start", String.valueOf(start));
		params.put("stop", String.valueOf(stop));
		getResultData("/credits/cus/credits/orders", params,
				new DataBackCallback() {

					@Override
					public void onDataBackListener(String result, int statusCode) {
						if (statusCode == 200) {
							if (reset) {
								integralShops.clear();// 在刷新后清空所有数据
								exchangeOrders.clear();
							}
							parseResult(result);
						} else if (statusCode == 404) {// 暂无数据
							// A 404 on a reset means the tab is empty: both lists are cleared and
							// any live adapter is redrawn so stale rows vanish.
							if (reset) {
								emptyTipView.setVisibility(View.VISIBLE);
								integralShops.clear();
								exchangeOrders.clear();
								if (integralAdapter != null) {
									integralAdapter.notifyDataSetChanged();
								}
								if (exchangeAdapter != null) {
									exchangeAdapter.notifyDataSetChanged();
								}
							} else {
								// Only stop is rolled back, so start stays put: after a failed
								// load-more of 12..24, stop returns to 12, and the next load-more
								// sets start to 12 and stop to 24, retrying the same window.
								stop -= 12;
								if (exchangeOrders.size() == 0) {
									emptyTipView.setVisibility(View.VISIBLE);
								} else {
									emptyTipView.setVisibility(View.GONE);
								}
							}
						}
						// The HUD is dismissed for every status code, including ones handled by
						// neither branch.
						if (mSVProgressHUD != null && mSVProgressHUD.isShowing())
							mSVProgressHUD.dismiss();
					}
				});
	}

	/**
	 * Requests one window of products. It has the same reset rules as loadExchangeOrders, but a
	 * failed load-more moves both bounds back by 12 when start is positive, so start 12, stop 24
	 * becomes 0, 12.
	 */
	private void loadProducts(final boolean reset) {
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("加载中...");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("start", String.valueOf(start));
		params.put("stop", String.valueOf(stop));
		getResultData("/credits/products", params, new DataBackCallback() {

			@Override
			public void onDataBackListener(String result, int statusCode) {
				if (statusCode == 200) {
					if (reset) {
						exchangeOrders.clear();
						integralShops.clear();
					}
					parseResult(result);
				} else if (statusCode == 404) {// 暂无数据
					if (reset) {
						integralShops.clear();
						exchangeOrders.clear();
						if (integralAdapter != null) {
							integralAdapter.notifyDataSetChanged();
						}
						if (exchangeAdapter != null) {
							exchangeAdapter.notifyDataSetChanged();
						}
					} else {
						if (start > 0) {
							start -= 12;
							stop -= 12;
						}
					}
				}
				if (mSVProgressHUD != null && mSVProgressHUD.isShowing())
					mSVProgressHUD.dismiss();
			}
		});
	}

	/**
	 * Parses the reply as a product list or an order list, depending on which radio is checked at
	 * reply time. Malformed JSON leaves both lists null, and nothing changes.
	 */
	private void parseResult(String result) {
		List<IntegralShop> integralShopList = null;
		List<ExchangeOrders> exchangeOrderList = null;
		Gson g = new Gson();
		try {
			if (integralShopRadio.isChecked()) {
				Type type = new TypeToken<List<IntegralShop>>() {
				}.getType();
				integralShopList = g.fromJson(result, type);
			} else if (myExchangeRadio.isChecked()) {
				Type type2 = new TypeToken<List<ExchangeOrders>>() {
				}.getType();
				exchangeOrderList = g.fromJson(result, type2);
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		if (integralShopList == null && exchangeOrderList == null) {
			return;
		}

		if (integralShopRadio.isChecked()) {
			// The last item of a product page carries the paging bounds; they are copied onto the
			// page's first item.
			integralShopList.get(0).start = integralShopList.get(integralShopList.size() - 1).start;
			integralShopList.get(0).stop = integralShopList.get(integralShopList.size() - 1).stop;
			if (integralShops.size() > 0) {
				// The first item of the accumulated list holds the stop that onLoadMore uses as
				// its next start, so each new page's stop is copied onto it.
				integralShops.get(0).stop = integralShopList.get(0).stop;
			}
			// When the carried stop is positive, the last item is dropped before the page is
			// appended. Example: 13 items whose last has stop 12 give the first item stop 12, 12
			// items are appended, and the next load-more asks for 12..24.
			if (integralShopList.get(0).stop > 0) {
				integralShopList.remove(integralShopList.size() - 1);
			}
			integralShops.addAll(integralShopList);
			// Tab switches null both adapters and clear the grid, so the first page after a switch
			// builds a fresh adapter, and later pages just redraw it.
			if (integralAdapter == null) {
				integralAdapter = new IntegralShopAdapter();
				gridView.setAdapter(integralAdapter);
			} else {
				integralAdapter.notifyDataSetChanged();
			}
		} else if (myExchangeRadio.isChecked()) {
			// Orders are appended as they come, with no bounds copying; their paging depends only
			// on the stop field.
			exchangeOrders.addAll(exchangeOrderList);
			if (exchangeAdapter == null) {
				exchangeAdapter = new ExchangeOrderAdapter();
				gridView.setAdapter(exchangeAdapter);
			} else {
				exchangeAdapter.notifyDataSetChanged();
			}
		}
	}

	private void setListeners() {
		menuButton.setOnClickListener(this);
		signInView.setOnClickListener(this);
		integralShopTab.setOnClickListener(this);
		myExchangeTab.setOnClickListener(this);
		integralShopRadio.setOnClickListener(this);
		myExchangeRadio.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the product dialog started by ProductStockClickListener. On result 1
		// the selected product's stock is lowered by one locally, floored at 0, and no refetch is
		// made.
		if (requestCode == 1 && resultCode == 1) {// 兑换成功
			if (integralShops.get(selectedPosition).stock > 0) {
				integralShops.get(selectedPosition).stock--;
			} else {
				integralShops.get(selectedPosition).stock = 0;
			}
			integralAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points are refetched on every resume, which keeps signedIn current. The views disabled
		// while a dialog opened are re-enabled, since the user has come back.
		loadPoints();
		signInView.setClickable(true);
		if (lastImageView != null) {
			lastImageView.setClickable(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_menu:
			finish(this);
			break;
		case R.id.tv_sign_in:
			// Disabled until the showSignInDialog callback, or the next onResume, enables it again, so
			// repeated taps do not open several dialogs.
			signInView.setClickable(false);
			showSignInDialog();
			break;
		case R.id.rb_integralshop:
		case R.id.ll_integralshop:
			// Disabling the now-selected tab and radio stops repeat taps from reloading the same
			// tab. The radio is set before the request so parseResult reads the reply as products.
			integralShopRadio.setChecked(true);
			myExchangeRadio.setChecked(false);
			integralShopRadio.setEnabled(false);
			integralShopTab.setEnabled(false);
			myExchangeTab.setEnabled(true);
			myExchangeRadio.setEnabled(true);

			mSVProgressHUD.showWithStatus("加载中...");
			emptyTipView.setVisibility(View.GONE);
			start = 0;
			stop = 12;
			// Both adapters are dropped and the grid cleared so parseResult builds an adapter of
			// the right kind for the new tab.
			integralAdapter = null;
			exchangeAdapter = null;
			gridView.setAdapter(null);
			loadProducts(true);
			break;
		case R.id.rb_myexchange:
		case R.id.ll_myexchange:
			// Mirrors the products case for the orders tab, resetting the window to 0..12 and
			// forcing a reset load.
			integralShopRadio.setChecked(false);
			myExchangeRadio.setChecked(true);
			integralShopRadio.setEnabled(true);
			integralShopTab.setEnabled(true);
			myExchangeTab.setEnabled(false);
			myExchangeRadio.setEnabled(false);

			mSVProgressHUD.showWithStatus("加载中...");
			integralAdapter = null;
			exchangeAdapter = null;
			gridView.setAdapter(null);
			start = 0;
			stop = 12;
			loadExchangeOrders(true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// The window is reset before the request; the pull indicator is stopped at once, and the
		// HUD shows progress until the reply.
		start = 0;
		stop = 12;
		// 刷新当前选中的列表
		if (myExchangeRadio.isChecked()) {
			loadExchangeOrders(true);
		} else {
			loadProducts(true);
		}
		refreshLayout.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		if (myExchangeRadio.isChecked()) {
			// Orders advance from the previous stop: a window of 0..12 becomes 12..24.
			start = stop;
			stop = start + 12;
			loadExchangeOrders(false);
		} else if (!integralShops.isEmpty()) {
			// Products advance from the stop stored on the first item by parseResult; with an
			// empty list no request is made.
			start = integralShops.get(0).stop;
			stop = start + 12;
			loadProducts(false);
		}
		refreshLayout.stopLoadMore();
	}

	private void loadPoints() {
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("加载中...");
		}
		getResultData("/accounts/points", null, new DataBackCallback() {

			@Override
			public void onDataBackListener(String result, int statusCode) {
				// On 204, homeRefreshState is set to 0 on each MainActivity in ActivityStack.
				if (statusCode == 204) {
					signedIn = false;
					List<Activity> activityList = ActivityStack.getInstance().activities;
					for (int i = 0; i < activityList.size(); i++) {
						if (activityList.get(i) instanceof MainActivity) {
							((MainActivity) activityList.get(i)).homeRefreshState = 0;
						}
					}
				} else if (statusCode == 404) {
					signedIn = true;
				}
				// The HUD shown here stays up into loadProducts, which does not show it again
				// because it is already showing, and dismisses it at the end.
				if (!pointsLoaded) {
					pointsLoaded = true;
					loadProducts(false);
				} else {
					if (mSVProgressHUD != null && mSVProgressHUD.isShowing())
						mSVProgressHUD.dismiss();
				}
			}
		});
	}

	/**
	 * Adapter over integralShops for the products tab; every item reports id 0.
	 */
	class IntegralShopAdapter extends BaseAdapter {
		/**
		 * A new BitmapUtils is made with each adapter, and an adapter is rebuilt after every tab
		 * switch.
		 */
		private BitmapUtils bitmapUtils = new BitmapUtils(IntegralShopActivity.this);

		@Override
		public Object getItem(int position) {
			return getIntegralShop(position);
		}

		@Override
		public int getCount() {
			return integralShops.size();
		}

		public IntegralShop getIntegralShop(int position) {
			return integralShops.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IntegralShopViewHolder holder;
			if (convertView == null) {
				holder = new IntegralShopViewHolder();
				convertView = LayoutInflater.from(IntegralShopActivity.this)
						.inflate(R.layout.item_integral_shop, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.integral_shop_img);
				holder.pointsText = (TextView) convertView
						.findViewById(R.id.tv_point);
				holder.priceText = (TextView) convertView
						.findViewById(R.id.tv_money);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.exchangeButton = (Button) convertView
						.findViewById(R.id.btn_exchange);
				holder.divider = (View) convertView
						.findViewById(R.id.viewline);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.layout);
				convertView.setTag(holder);
			} else {
				holder = (IntegralShopViewHolder) convertView.getTag();
			}
			// Text and listeners are reset on every call because convertView may be a recycled row
			// from another position.
			holder.image.setClickable(true);
			holder.exchangeButton.setText("立即兑换");
			holder.nameText.setText(getIntegralShop(position).name);
			// value is divided by 100.0 through DecimalMath.divide2 with 0 as the last argument
			// and cast to int; a null value gives 0. A null price shows 0 points.
			int price = (int) (getIntegralShop(position).value == null ? 0.0
					: DecimalMath.divide2(getIntegralShop(position).value.intValue(), 100.0, 0));
			int pointsAll = getIntegralShop(position).price == null ? 0
					: getIntegralShop(position).price;
			// Values above 9999 are shown in units of ten thousand by dropping the last four
			// digits, which truncates: 123456 shows "12" with 万元, and 25000 points show "2" with
			// 万.
			if (price > 9999) {
				String priceIntegralStrDes = String.valueOf(price)
						.substring(0, (price + "").length() - 4);
				String priceIntegralStrAll = "价值：" + priceIntegralStrDes + "万元";
				holder.priceText.setText(priceIntegralStrAll);
			} else {
				String priceIntegralStrDes = "价值：" + String.valueOf(price) + "元";
				holder.priceText.setText(priceIntegralStrDes);
			}
			if (pointsAll > 9999) {
				String pointsIntegralStrDes = String.valueOf(pointsAll)
						.substring(0, (pointsAll + "").length() - 4);
				String pointsIntegralStrAll = "猫豆：" + pointsIntegralStrDes + "万";
				holder.pointsText.setText(pointsIntegralStrAll);
			} else {
				String pointsIntegralStrDes = "猫豆：" + String.valueOf(pointsAll) + "个";
				holder.pointsText.setText(pointsIntegralStrDes);
			}

			// Both listeners receive the button, so tapping the button or the image makes the same
			// stock request. The image listener is built last, so lastImageView ends up as this
			// row's image.
			holder.exchangeButton
					.setOnClickListener(new ProductStockClickListener(position,
							holder.exchangeButton, null));
			holder.image.setOnClickListener(new ProductStockClickListener(
					position, holder.exchangeButton, holder.image));

			// Exchange works only when forSale is "YES" and stock is neither null nor 0. Otherwise
			// the button is disabled and the image listener removed, so neither path opens the
			// dialog.
			if ("YES".equals(getIntegralShop(position).forSale)) {
				holder.exchangeButton.setText("立即兑换");
				holder.exchangeButton.setEnabled(true);
				if (getIntegralShop(position).stock == null|| getIntegralShop(position).stock == 0) {
					holder.exchangeButton.setEnabled(false);
					holder.image.setOnClickListener(null);
				}
			} else {
				holder.exchangeButton.setText("暂停兑换");
				holder.exchangeButton.setEnabled(false);
				holder.image.setOnClickListener(null);
			}

			// Padding depends on position % 3: positions 0, 3, 6 get the larger left inset, and
			// the rest get the larger right inset.
			switch (position % 3) {
			case 0:
				holder.layout.setPadding(20, 0, 13, 0);
				break;
			case 1:
				holder.layout.setPadding(13, 0, 20, 0);
				break;
			case 2:
				holder.layout.setPadding(13, 0, 20, 0);
				break;
			default:
				break;
			}

			// The divider is made visible first because rows are recycled, then hidden on the last
			// row: under 3 items all are hidden; otherwise count % 3 of 0, 1 or 2 hides the last
			// 3, 1 or 2 items. Example: 7 items hide only position 6.
			holder.divider.setVisibility(View.VISIBLE);
			if (getCount() < 3) {
				holder.divider.setVisibility(View.GONE);
			} else {
				if (getCount() % 3 == 0) {
					if (position == getCount() - 1 || position == getCount() - 2
							|| position == getCount() - 3) {
						holder.divider.setVisibility(View.GONE);
					}
				} else if (getCount() % 3 == 1) {
					if (position == getCount() - 1) {
						holder.divider.setVisibility(View.GONE);
					}
				} else if (getCount() % 3 == 2) {
					if (position == getCount() - 1 || position == getCount()
							- 2) {
						holder.divider.setVisibility(View.GONE);
					}
				}
			}

			// 设置图片的显示
			if (bitmapUtils != null) {
				// Only the first picture is shown; the failed drawable stands in when pics is null
				// or a load fails.
				if (getIntegralShop(position).pics != null) {
					bitmapUtils.configDefaultLoadFailedImage(R.drawable.failed);
					bitmapUtils
							.display(holder.image,getIntegralShop(position).pics[0]);
				} else {
					holder.image.setImageResource(R.drawable.failed);
				}
			}
			return convertView;
		}

		class IntegralShopViewHolder {
			ImageView image;
			TextView pointsText;
			TextView priceText;
			TextView nameText;
			Button exchangeButton;
			View divider;
			LinearLayout layout;
		}
	}

	/**
	 * Adapter over exchangeOrders for the orders tab. It uses the same row layout and formatting
	 * as the product adapter, but its button reads "查看" and opens the order's details.
	 */
	class ExchangeOrderAdapter extends BaseAdapter {
		private BitmapUtils bitmapUtils;

		@Override
		public Object getItem(int position) {
			return getExchangeOrder(position);
		}

		public ExchangeOrderAdapter() {
			if (bitmapUtils == null) {
				bitmapUtils = new BitmapUtils(
						IntegralShopActivity.this);
			}
		}

		@Override
		public int getCount() {
			return exchangeOrders.size();
		}

		public ExchangeOrders getExchangeOrder(int position) {
			return exchangeOrders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ExchangeOrderViewHolder holder;
			if (convertView == null) {
				holder = new ExchangeOrderViewHolder();
				convertView = LayoutInflater.from(IntegralShopActivity.this)
						.inflate(R.layout.item_integral_shop, null);
				holder.image = (ImageView) convertView.
															findViewById(R.id.integral_shop_img);
				holder.pointsText = (TextView) convertView
						.findViewById(R.id.tv_point);
				holder.priceText = (TextView) convertView
						.findViewById(R.id.tv_money);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.exchangeButton = (Button) convertView
						.findViewById(R.id.btn_exchange);
				holder.divider = (View) convertView
														.findViewById(R.id.viewline);
				holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
				convertView.setTag(holder);
			} else {
				holder = (ExchangeOrderViewHolder) convertView.getTag();
			}
			holder.image.setClickable(true);
			holder.exchangeButton.setText("查看");
			holder.nameText.setText(getExchangeOrder(position).name);
			holder.exchangeButton.setOnClickListener(
						new MyExchangeClickListener(position, holder.exchangeButton, null));
			int price = (int) (getExchangeOrder(position).value == null ? 0.0
					: DecimalMath.divide2(getExchangeOrder(position).value.intValue(), 100.0, 0));
			int pointsAll = getExchangeOrder(position).price == null ? 0
					: getExchangeOrder(position).price;
			if (price > 9999) {
				String priceIntegralStrDes = String.valueOf(price).
												substring(0,(price + "").length() - 4);
				String priceIntegralStrAll = "价值：" + priceIntegralStrDes + "万元";
				holder.priceText.setText(priceIntegralStrAll);
			} else {
				String priceIntegralStrDes = "价值：" + String.valueOf(price)  + "元";
				holder.priceText.setText(priceIntegralStrDes);
			}
			if (pointsAll > 9999) {
				String pointsIntegralStrDes = String.valueOf(pointsAll).
												substring(0,(pointsAll + "").length() - 4);
				String pointsIntegralStrAll = "猫豆：" + pointsIntegralStrDes + "万";
				holder.pointsText.setText(pointsIntegralStrAll);
			} else {
				String pointsIntegralStrDes = "猫豆：" + String.valueOf(pointsAll) + "个";
				holder.pointsText.setText(pointsIntegralStrDes);
			}
			
			holder.image.setOnClickListener(new MyExchangeClickListener(
					position, holder.exchangeButton, holder.image));
			
			switch (position % 3) {
			case 0:
				holder.layout.setPadding(20, 0, 13, 0);
				break;
			case 1:
				holder.layout.setPadding(13, 0, 20, 0);
				break;
			case 2:
				holder.layout.setPadding(13, 0, 20, 0);
				break;
			default:
				break;
			}

			holder.divider.setVisibility(View.VISIBLE);
			if (getCount() < 3) {
				holder.divider.setVisibility(View.GONE);
			} else {
				if (getCount() % 3 == 0) {
					if (position == getCount() - 1 || position == getCount() - 2
							|| position == getCount() - 3) {
						holder.divider.setVisibility(View.GONE);
					}
				} else if (getCount() % 3 == 1) {
					if (position == getCount() - 1) {
						holder.divider.setVisibility(View.GONE);
					}
				} else if (getCount() % 3 == 2) {
					if (position == getCount() - 1 || position == getCount()
							- 2) {
						holder.divider.setVisibility(View.GONE);
					}
				}
			}
			
			//设置图片的显示
			if(bitmapUtils != null) {
				if(getExchangeOrder(position).pics != null) {
					bitmapUtils.configDefaultLoadFailedImage(R.drawable.failed);
					bitmapUtils.display(holder.image,getExchangeOrder(position).pics[0]);
				} else {
					holder.image.setImageDrawable(getResources().getDrawable(R.drawable.failed));
				}
			}
			return convertView;
		}

		class ExchangeOrderViewHolder {
			ImageView image;
			TextView pointsText;
			TextView priceText;
			TextView nameText;
			Button exchangeButton;
			View divider;
			LinearLayout layout;
		}
	}

	/**
	 * Handles taps on a product row. With a non-null button it requests the product's stocks and,
	 * on a 200, opens DialogActivity for result with the parsed stock list, the whole product list
	 * and the position. On other codes only the HUD is dismissed.
	 */
	class ProductStockClickListener implements View.OnClickListener {
		private Button button;
		private int position;

		public ProductStockClickListener(int pos, Button button, ImageView iv) {
			this.position = pos;
			this.button = button;
			// The constructor also overwrites the activity's lastImageView, even when iv is null.
			lastImageView = iv;
		}

		@Override
		public void onClick(View v) {
			// Recorded before the request so onActivityResult knows which product to update once
			// the dialog returns.
			selectedPosition = position;
			if (button != null) {
				if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
					mSVProgressHUD.showWithStatus("加载中...");
				}
				getProductsStocks(integralShops.get(position).id,
						new DataBackCallback() {

							@Override
							public void onDataBackListener(String result,
									int statusCode) {
								if (statusCode == 200) {
									// 去兑换商品对话框
									List<IntegralShop> productsStocks = null;
									Gson g = new Gson();
									try {
										Type type = new TypeToken<List<IntegralShop>>() {
										}.getType();
										// If parsing fails, productsStocks stays null and the
										// dialog still starts with a null extra.
										productsStocks = g.fromJson(result,
												type);
									} catch (JsonSyntaxException e) {
										e.printStackTrace();
									}
									Intent i = new Intent(
											IntegralShopActivity.this,
											DialogActivity.class);
									Bundle bundle = new Bundle();
									bundle.putSerializable("ProductsStocks",
											(Serializable) productsStocks);
									bundle.putSerializable("IntegralShop",
											(Serializable) integralShops);
									i.putExtras(bundle);
									i.putExtra("type", "IntegralShop");
									i.putExtra("position", position);
									// Request code 1 is what onActivityResult checks for.
									startActivityForResult(i, 1);
								}
								if (mSVProgressHUD != null
										&& mSVProgressHUD.isShowing())
									mSVProgressHUD.dismiss();
							}
						});

			}

		}
	}

	/**
	 * Opens DialogActivity with the single order at this position; no result is expected, so
	 * nothing is updated on return.
	 */
	class MyExchangeClickListener implements View.OnClickListener {
		private Button button;
		private int position;

		public MyExchangeClickListener(int pos, Button button, ImageView iv) {
			this.position = pos;
			this.button = button;
			lastImageView = iv;
		}

		@Override
		public void onClick(View v) {
			if (button != null) {
				Intent i = new Intent(IntegralShopActivity.this,DialogActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("ExchangeOrders",(Serializable) exchangeOrders.get(position));
				i.putExtras(bundle);
				i.putExtra("type", "MyExChange");
				startActivity(i);
			}
		}
	}

	/**
	 * Fetches the consecutive login days and opens the sign-in dialog. A 404 passes 0 days, and
	 * both cases pass signedIn as last set by loadPoints.
	 */
	private void showSignInDialog() {
		getResultData("/accounts/continuons/logins/days", null,new DataBackCallback() {
					@Override
					public void onDataBackListener(String result,int statusCode) {
						if (statusCode == 200) {
							try {
								JSONObject json = new JSONObject(result);
								// A reply without an integer "days" throws JSONException, and no
								// dialog is shown.
								int days = json.getInt("days");
								Intent intentSignIn = new Intent(IntegralShopActivity.this,DialogActivity.class);
								intentSignIn.putExtra("type", "SignIn");
								intentSignIn.putExtra("days", days);
								intentSignIn.putExtra("signIn", signedIn);
								startActivity(intentSignIn);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (statusCode == 404) {
							Intent intentSignIn = new Intent(IntegralShopActivity.this,DialogActivity.class);
							intentSignIn.putExtra("type", "SignIn");
							intentSignIn.putExtra("signIn", signedIn);
							intentSignIn.putExtra("days", 0);
							startActivity(intentSignIn);
						}
						// Runs for every status code and after a JSON error, so the sign-in view
						// is always usable again once the reply arrives.
						signInView.setClickable(true);
					}
				});
	}

}
