/*
 * Lists the user's orders in two tabs, unpaid ("INPROGRESS") and finished ("FINISHED"), in an
 * XListView with pull-to-refresh and load-more. Every load goes through loadOrders, which passes
 * ordersUrl and status to the inherited getData, and the request window comes from the inherited
 * start/stop fields. parseOrders appends each returned JSON page to the shared orders list that
 * OrderAdapter renders. Switching tab, refreshing or tapping the empty tip resets the window to
 * 0–10 before loading. Tapping a row fetches the full order and opens OrderDeatilActivity with
 * request code 1, and a result of 1 removes that row locally.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.entity.Order;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.XListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class OrdersActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, XListView.IXListViewListener {
	private TextView titleTextView;
	private RelativeLayout titleButton;
	private RadioButton unfinishedRadio, finishedRadio;
	private XListView listView;
	private TextView listDataTip;// ListView 空视图

	private String ordersUrl = "/services/orders";
	private String status;// INPROGRESS：待付款 FINISHED：完成
	private List<Order> orders;
	private OrderAdapter adapter;
	/**
	 * Set by refresh and load-more so the callback stops the list's header and footer animations;
	 * nothing here sets it back to false, so later loads also call stopListRefresh.
	 */
	private boolean loadingMore;
	/**
	 * Index into orders of the row last opened, already adjusted for header views; -1 means none,
	 * and onActivityResult uses it to remove a paid order.
	 */
	private int selectedPosition=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		bindListeners();
	}

	private void initViews() {
		setContentView(R.layout.activity_participation);
		titleTextView = (TextView) findViewById(R.id.tv_title);
		titleButton = (RelativeLayout) findViewById(R.id.btn_menu);
		RelativeLayout rightButton = (RelativeLayout) findViewById(R.id.btn_right);
		rightButton.setVisibility(View.GONE);
		unfinishedRadio = (RadioButton) findViewById(R.id.rb_unfinished);
		finishedRadio = (RadioButton) findViewById(R.id.rb_finished);
		listView = (XListView) findViewById(R.id.lv_detail);
		listDataTip = (TextView) findViewById(R.id.tv_datatip);
		mSVProgressHUD = new SVProgressHUD(this);
	}

	private void initData() {
		titleTextView.setText("我的订单");
		unfinishedRadio.setText("待付款");
		unfinishedRadio.setChecked(true);
		unfinishedRadio.setClickable(false);
		status = "INPROGRESS";
		if (orders == null) {
			orders = new ArrayList<Order>();
		}
		// start and stop are inherited fields that getData uses as the request window; the first
		// page covers indices 0 to 10.
		start = 0;
		stop = 10;
		loadOrders();
	}

	private void loadOrders() {
		// The HUD is only shown if it is not already up, and the empty tip is hidden while a load
		// is pending.
		if (!mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("加载中...");
			listDataTip.setVisibility(View.GONE);
		}
		getData(ordersUrl, status, new DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int code) {
				if (loadingMore) {
					stopListRefresh();
				}
				// An empty response is treated as no more rows. The empty tip appears and
				// load-more is switched off only when nothing is loaded yet, and the footer shows
				// the no-data hint either way.
				if (!"".equals(data)) {
					parseOrders(data);
				} else {
					if (orders.size() == 0) {
						listView.setPullLoadEnable(false);
						listDataTip.setVisibility(View.VISIBLE);
					}
					listView.setFootTextView(getResources().getString(
							R.string.xlistview_footer_hint_nodata));
				}
				mSVProgressHUD.dismiss();
			}
		});
	}

	public void stopListRefresh() {
		listView.setRefreshTime("");
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	protected void parseOrders(String data) {
		List<Order> resefsh = null;
		Gson gson = new Gson();
		try {
			// The anonymous TypeToken subclass captures the generic List<Order> type for Gson.
			// Malformed JSON leaves resefsh null, and then the tip appears only if the list is
			// empty.
			resefsh = gson.fromJson(data, new TypeToken<List<Order>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		if (resefsh != null) {
			// Pages are appended, so callers that want a fresh list (refresh and tab switches)
			// clear orders before loading.
			orders.addAll(resefsh);
			listView.setPullLoadEnable(true);
			listDataTip.setVisibility(View.GONE);
			// The adapter is created and attached on the first non-null page; later pages only
			// notify it.
			if (adapter == null) {
				adapter = new OrderAdapter();
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else if (orders.size() == 0) {
			listDataTip.setVisibility(View.VISIBLE);
		}
	}

	private void bindListeners() {
		titleButton.setOnClickListener(this);
		unfinishedRadio.setOnClickListener(this);
		finishedRadio.setOnClickListener(this);
		listDataTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start = 0;
				stop = 10;
				loadOrders();
			}
		});
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onRefresh() {
		// Clearing and notifying before the reload keeps the list from showing rows that are about
		// to be replaced.
		orders.clear();
		if (adapter != null) adapter.notifyDataSetChanged();
		loadingMore = true;
		start = 0;
		stop = 10;
		loadOrders();
	}

	@Override
	public void onLoadMore() {
		loadingMore = true;
		// The window is rounded to whole pages of 10, e.g. with 15 orders loaded, start becomes 10
		// and stop 20.
		stop = (orders.size() / 10) * 10;
		start = stop;
		stop = stop + 10;
		loadOrders();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 1 comes from openDetail, and result 1 is set by OrderDeatilActivity after a
		// 204 from the payment request.
		if (requestCode == 1 && resultCode == 1) {
			if (selectedPosition!=-1) {
				// The paid order is dropped from the local list instead of being reloaded from the
				// server.
				orders.remove(selectedPosition);
				adapter.notifyDataSetChanged();
			}
			selectedPosition=-1;
			if (orders.size()==0) {
				listDataTip.setVisibility(View.VISIBLE);
				listView.setPullLoadEnable(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_menu:
			finish(this);
			break;
		case R.id.rb_unfinished:
			orders.clear();
			status = "INPROGRESS";
			start = 0;
			stop = 10;
			unfinishedRadio.setClickable(false);
			finishedRadio.setClickable(true);
			loadOrders();
			break;
		case R.id.rb_finished:
			status = "FINISHED";
			orders.clear();
			start = 0;
			stop = 10;
			unfinishedRadio.setClickable(true);
			finishedRadio.setClickable(false);
			loadOrders();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int item,
			long position) {
		// XListView counts its header rows in the click position, so they are subtracted to index
		// orders, e.g. with one header, a click on item 1 selects orders[0].
		selectedPosition=item-listView.getHeaderViewsCount();
		openDetail(orders.get(item - listView.getHeaderViewsCount()).number);
	}

	/**
	 * 打开订单详情
	 * 
	 * @param number
	 */
	private void openDetail(String number) {
		String url = "/services/orders/" + number;
		// Only a 200 opens the detail screen. If parsing fails, a null order is still passed, and
		// the detail screen then shows its layout defaults.
		getResultData(url, null, new DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int code) {
				if (code == 200) {
					Gson gson = new Gson();
					Order order = null;
					try {
						order = gson.fromJson(data, Order.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(OrdersActivity.this,
							OrderDeatilActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("order", order);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
			}
		});
	}

	class OrderAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			// getView and onItemClick read orders directly by position, so getItem and getItemId
			// are not used for rendering or clicks.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows keep their ViewHolder in the view tag, so the findViewById lookups run
			// only when a row is first inflated.
			if (convertView == null) {
				convertView = View
						.inflate(OrdersActivity.this, R.layout.item_order, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.tv_ordertitle);
				holder.bodyView = (TextView) convertView
						.findViewById(R.id.tv_orderbody);
				holder.moneyView = (TextView) convertView
						.findViewById(R.id.tv_money);
				holder.dateView = (TextView) convertView
						.findViewById(R.id.tv_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Order order = orders.get(position);
			holder.titleView.setText(order.title);
			holder.bodyView.setText(order.body);
			holder.dateView.setText(DateUtils.formatDate(longToDate(order.addTime),
					false));
			String moneyS = "金额：" + DecimalMath.divideToString(order.money, 100.0, 2) + "元";
			SpannableStringBuilder style = new SpannableStringBuilder(moneyS);
			// The span runs from index 3, after the three characters of "金额：", to length-1, before
			// the trailing "元", so only the number is coloured, e.g. "金额：12.5元" has length 8 and
			// colours indices 3–6, "12.5".
			style.setSpan(new ForegroundColorSpan(getResources()
					.getColor(R.color.personal_money)), 3, moneyS.length() - 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.moneyView.setText(style);
			return convertView;
		}

		class ViewHolder {
			TextView titleView, bodyView, moneyView, dateView;
		}
	}
}
