/*
 * Lets the current user pick one of ten ranked top-listing positions in each hourly period, and
 * totals the hourly price of the picks not yet paid. onViewsReady builds the period list in one of
 * two ways: from the "POnLineBoostTops" intent extra, with every period padded to ten slots, or as
 * 24 fresh periods starting at the next full hour. Each row's choose button fills the shared
 * states list from that row's slots and opens a grid dialog. The dialog's enter button then writes
 * states back into the row named by selectedIndex. A slot belongs to the user when its mid equals
 * boostId, and isPay marks picks that can no longer change.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.POnLineBoostTops;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class POnLineBoostTopActivity extends BaseMenuDetailActivity implements View.OnClickListener {

	private TextView tipView;
	private ListView listView;
	private Button clearButton, enterButton;
	private BoostTopAdapter topsAdapter;
	/**
	 * One entry per hourly period, in display order. After onViewsReady every entry holds exactly
	 * ten slots, and a filled slot at index i carries position "P(i+1)".
	 */
	private List<POnLineBoostTops> tops;
	/**
	 * Read from the intent. A slot whose mid equals it is the user's own pick, so when it is null
	 * no slot counts as the user's, the total stays 0 and the enter button only shows its prompt.
	 */
	private String boostId;
	
	//位置名称：第一位到第十位
	private List<String> positionNames;
	/**
	 * Bottom sheet holding the position grid. It is created once and reused for every period.
	 */
	private SuspensionView suspensionView;
	private Button dialogCancelButton, dialogEnterButton;
	private GridView gridView;
	private PositionAdapter positionAdapter;
	//记录当前点击的是哪个时段
	private int selectedIndex;
	//每个位置的状态：1未选择，2本人选择，3其他用户选择
	private List<Integer> states;
	
	@Override
	public View createContentView() {
		// The dialog layout is inflated together with the page so that its buttons and grid exist
		// before onViewsReady attaches their listeners.
		View view = View.inflate(this, R.layout.activity_ponlineboost_top, null);
		tipView = (TextView) view.findViewById(R.id.tv_tip);
		listView = (ListView) view.findViewById(R.id.lv_deatil);
		clearButton = (Button) view.findViewById(R.id.btn_clear);
		enterButton = (Button) view.findViewById(R.id.btn_enter);
		
		View dialogView = View.inflate(this, R.layout.ponlineboost_tops, null);
		dialogCancelButton = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);
		dialogEnterButton = (Button) dialogView.findViewById(R.id.btn_dialog_enter);
		gridView = (GridView) dialogView.findViewById(R.id.gv_tops);
		if(suspensionView == null){
			suspensionView = new SuspensionView(this, dialogView, SuspensionView.AnimDirectionType.DOWN2TOP, SVProgressHUD.SVProgressHUDMaskType.ClearCancel);
		}
		return view;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText("选择置顶时段");
		Intent intent = getIntent();
		
		// Unchecked cast. When the extra is absent, the list is generated below instead.
		tops = (List<POnLineBoostTops>) intent.getSerializableExtra("POnLineBoostTops");
		boostId = intent.getStringExtra("boostId");
		if(positionNames == null){
			positionNames = new ArrayList<String>();
		}
		
		// Ten entries, one per position, all starting as unchosen.
		if(states == null){
			states = new ArrayList<Integer>();
			for (int i = 0; i < 10; i++) {
				states.add(1);
			}
		}
		
		//得到当前时间
		if(tops == null){
			tops = new ArrayList<POnLineBoostTops>();
			POnLineBoostTops onLineBoostTops = new POnLineBoostTops();
			long currentTime = TimeUtils.currentMillis();
			int hour = 0;
			try {
				// The hour is the two digits after the space of the formatted current time. Adding 2
				// makes the first period the next full hour: at 09:xx, hour becomes 11, and T11 shows
				// as 10:00-11:00.
				hour = Integer.parseInt(DateUtils.substring(longToDate(currentTime), longToDate(currentTime).indexOf(" ")+1, longToDate(currentTime).indexOf(" ")+3));
				hour += 2;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// From 23:00 on, the next full hour is the first hour of the next day.
			if(hour > 24){
				hour = 1;
				currentTime += 24*60*60*1000;
			}
			// The period is named by the hour that ends it, so T24 covers 23:00 to midnight.
			onLineBoostTops.timePeriod = "T" + hour;
			onLineBoostTops.date = currentTime;
			
			if(onLineBoostTops.positions == null){
				onLineBoostTops.positions = new ArrayList<POnLineBoostTops.TopPosition>();
				for (int i = 0; i < 10; i++) {
					POnLineBoostTops.TopPosition p = onLineBoostTops.new TopPosition();
					onLineBoostTops.positions.add(p);
				}
			}
			
			tops.add(onLineBoostTops);
			
			// Adds 23 more periods, for 24 in all. The hour counts up to 24 and then wraps to 1,
			// and from the wrap on, each date is one day later. Starting at T11, this gives T12 to
			// T24 on the same date and T1 to T10 on the next.
			boolean isNext = false;
			for (int i = 0; i < 23; i++) {
				onLineBoostTops = new POnLineBoostTops();
				if(hour < 24){
					hour++;
					if(isNext){
						// Dates are the same millisecond stamp plus whole days. getView relies on
						// this to show a date header only where the day changes.
						onLineBoostTops.date = currentTime + 24*60*60*1000;
					}else{
						onLineBoostTops.date = currentTime;
					}
				}else{
					isNext = true;
					hour = 1;
					onLineBoostTops.date = currentTime + 24*60*60*1000;
				}
				
				onLineBoostTops.timePeriod = "T" + hour;
				if(onLineBoostTops.positions == null){
					onLineBoostTops.positions = new ArrayList<POnLineBoostTops.TopPosition>();
					for (int j = 0; j < 10; j++) {
						POnLineBoostTops.TopPosition p = onLineBoostTops.new TopPosition();
						onLineBoostTops.positions.add(p);
					}
				}
				
				tops.add(onLineBoostTops);
				
			}
		}else{
			//按位置重新排列，补齐10个位置
			for (int i = 0; i < tops.size(); i++) {
				if (tops.get(i).positions != null) {
					// The server slots are copied aside so that the list can be rebuilt with a
					// fixed ten entries and each slot placed by its number.
					List<POnLineBoostTops.TopPosition> tempTopPositions = new ArrayList<POnLineBoostTops.TopPosition>();
					tempTopPositions.addAll(tops.get(i).positions);
					//清空原来的list对象
					tops.get(i).positions.clear();
					//初始化10个对象
					for (int j = 0; j < 10; j++) {
						POnLineBoostTops.TopPosition p = tops.get(i).new TopPosition();
						tops.get(i).positions.add(p);
					}
					
					//把服务器返回的有效数据设置进去
					for (int m = 0; m < tempTopPositions.size(); m++) {
						try {
							// Position "P3" gives index 2. A slot whose position is missing,
							// unparsable or outside P1 to P10 throws, and is dropped.
							int n = Integer.parseInt(tempTopPositions.get(m).position.substring(1)) - 1;
							tops.get(i).positions.set(n, tempTopPositions.get(m));
						} catch (NumberFormatException e) {
						}catch (Exception e) {
						}
					}
					
					//遍历每个位置，区分本人与其他用户的选择
					for (int k = 0; k < tops.get(i).positions.size(); k++) {
						// The user's own slots from the server are marked paid. This keeps them
						// out of the total and the enter count, and stops them from being cleared
						// or changed.
						if(boostId != null && boostId.equals(tops.get(i).positions.get(k).mid)){
							try {
								//本人选择过的位置视为已付款
								tops.get(i).positions.get(k).isPay = true;
								int n = Integer.parseInt(tops.get(i).positions.get(k).position.substring(1)) - 1;
								states.set(n, 2);
							} catch (NumberFormatException e) {
							}catch (Exception e) {
							}
						}else if(!TextUtils.isEmpty(tops.get(i).positions.get(k).mid)){
							try {
								//已被其他用户选择
								int n = Integer.parseInt(tops.get(i).positions.get(k).position.substring(1)) - 1;
								states.set(n, 3);
							} catch (NumberFormatException e) {
							}catch (Exception e) {
							}
						}
					}
				}else{
					// A period with no slot list gets ten empty slots.
					tops.get(i).positions = new ArrayList<POnLineBoostTops.TopPosition>();
					for (int j = 0; j < 10; j++) {
						POnLineBoostTops.TopPosition p = tops.get(i).new TopPosition();
						tops.get(i).positions.add(p);
					}
				}
			}
		}
		
		
		//前三位20元/小时，第四到第六位10元/小时，其余8元/小时
		positionNames.add("第一位");
		positionNames.add("第二位");
		positionNames.add("第三位");
		positionNames.add("第四位");
		positionNames.add("第五位");
		positionNames.add("第六位");
		positionNames.add("第七位");
		positionNames.add("第八位");
		positionNames.add("第九位");
		positionNames.add("第十位");
		// The adapter is created once, and a later call only refreshes the list.
		if(topsAdapter == null){
			topsAdapter = new BoostTopAdapter();
			listView.setAdapter(topsAdapter);
		}else{
			topsAdapter.notifyDataSetChanged();
		}
		
		//计算总金额
		updateTotalPrice();
		
		clearButton.setOnClickListener(this);
		enterButton.setOnClickListener(this);
		dialogCancelButton.setOnClickListener(this);
		dialogEnterButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_clear:
			// Removes the user's unpaid pick from every period, at most one per period. Paid picks
			// stay.
			for (int i = 0; i < tops.size(); i++) {
				if(tops.get(i).positions != null){
					for (int j = 0; j < tops.get(i).positions.size(); j++) {
						if(boostId != null && boostId.equals(tops.get(i).positions.get(j).mid) && !tops.get(i).positions.get(j).isPay){
							tops.get(i).positions.get(j).mid = null;
							tops.get(i).positions.get(j).position = null;
							break;
						}
					}
				}
			}
			updateTotalPrice();
			if(topsAdapter != null){
				topsAdapter.notifyDataSetChanged();
			}
			
			break;
		case R.id.btn_enter://提交并跳往下一个界面支付
			
			if(tops != null){
				// Counts the unpaid own picks. With none, a toast is shown and the switch exits
				// without leaving the screen.
				int count = 0;
				for (int i = 0; i < tops.size(); i++) {
					if(tops.get(i).positions != null){
						for (int j = 0; j < tops.get(i).positions.size(); j++) {
							if((boostId != null && boostId.equals(tops.get(i).positions.get(j).mid)) && !tops.get(i).positions.get(j).isPay){
								count++;
							}
						}
					}
				}
				if(count == 0){
					ToastUtils.showMessage(this, "请选择置顶位置");
					break;
				}
			}
			
			// Reuses the incoming intent so that its extras, such as boostId, travel on to the
			// payment screen. The rebuilt list replaces the original "POnLineBoostTops" extra
			// under the same key.
			Intent intent = getIntent();
			intent.setClass(this, POnLineBoostTopPayActvity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("POnLineBoostTops", (Serializable)tops);
			intent.putExtras(bundle);
			startActivityForResult(intent, 2);			
			
			break;
		case R.id.btn_dialog_cancel:
			if(suspensionView != null && suspensionView.isShowing()){
				suspensionView.dismiss();
			}
			break;
		case R.id.btn_dialog_enter:
			// Commits the dialog to the period in selectedIndex. State 2 puts a fresh slot
			// "P(i+1)" owned by boostId at index i. State 1 clears the slot's owner and position.
			// State 3 leaves another user's slot alone.
			if(suspensionView != null && suspensionView.isShowing()){
				for (int i = 0; i < states.size(); i++) {
					if(states.get(i) == 2){
						POnLineBoostTops.TopPosition p = tops.get(selectedIndex).new TopPosition();
						p.position = "P" + (i+1);
						p.mid = boostId;
						tops.get(selectedIndex).positions.set(i, p);
					}else if(states.get(i) == 1){
						//置为空
						tops.get(selectedIndex).positions.get(i).mid = null;
						tops.get(selectedIndex).positions.get(i).position = null;
					}
				}
				// The cancel button dismisses without touching tops. Grid changes made before a
				// cancel are therefore dropped, and states is rebuilt from tops at the next open.
				topsAdapter.notifyDataSetChanged();
				updateTotalPrice();
				suspensionView.dismiss();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sums the hourly price of each unpaid own pick over all periods: P1 to P3 cost 20, P4 to P6
	 * cost 10, and P7 to P10 cost 8. For example, P2 in one period plus P7 in another gives 28. A
	 * pick whose position cannot be parsed adds nothing.
	 */
	private void updateTotalPrice(){
		int totalPrice = 0;
		for (int i = 0; i < tops.size(); i++) {
			if(tops.get(i).positions != null){
				for (int j = 0; j < tops.get(i).positions.size(); j++) {
					if((boostId != null && boostId.equals(tops.get(i).positions.get(j).mid))  && !tops.get(i).positions.get(j).isPay){
						try {
							int n = Integer.parseInt(tops.get(i).positions.get(j).position.substring(1)) - 1;
							switch (n) {
							case 0:
							case 1:
							case 2:
								totalPrice += 20;
								break;
							case 3:
							case 4:
							case 5:
								totalPrice += 10;
								break;
							default:
								totalPrice += 8;
								break;
							}
						} catch (NumberFormatException e) {
						}catch (Exception e) {
						}
					}
				}
			}
		}
		
		String totalPriceTip = "共需支付" + totalPrice + "元";
		// The range from 4 to length-1 starts just after the four-character prefix and stops
		// before the final 元. For "共需支付28元" it spans "28".
		tipView.setText(setTextColor(totalPriceTip, 4, totalPriceTip.length()-1, getResources().getColor(R.color.personal_money)));
	}

	
	class BoostTopAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Falls back to 24 rows when tops is null. onViewsReady sets tops before it creates
			// the adapter.
			return tops == null ? 24 : tops.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = View.inflate(POnLineBoostTopActivity.this, R.layout.item_ponlineboost_top, null);
				holder = new ViewHolder();
				holder.dateView = (TextView)convertView.findViewById(R.id.tv_date);
				holder.timeView = (TextView)convertView.findViewById(R.id.tv_time);
				holder.periodView = (TextView)convertView.findViewById(R.id.tv_time_peroid);
				holder.chooseButton = (Button) convertView.findViewById(R.id.btn_choose);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Recycled rows keep their earlier visibility and clickability, so both are reset
			// before this row is drawn.
			holder.dateView.setVisibility(View.INVISIBLE);
			holder.periodView.setVisibility(View.INVISIBLE);
			holder.periodView.setClickable(false);
			
			POnLineBoostTops top = tops.get(position);
			// The date header appears on the first row and wherever a row's date is later than the
			// one above, which marks the first period of a new day.
			if(position == 0){
				holder.dateView.setVisibility(View.VISIBLE);
				// The date text is the part of the formatted stamp before the space.
				String date = DateUtils.substring(longToDate(top.date), 0, longToDate(top.date).indexOf(" "));
				holder.dateView.setText(date);
			}else if(top.date > tops.get(position-1).date){
				holder.dateView.setVisibility(View.VISIBLE);
				String date = DateUtils.substring(longToDate(top.date), 0, longToDate(top.date).indexOf(" "));
				holder.dateView.setText(date);
			}
			
			
			
			holder.timeView.setText(formatTimeRange(top.timePeriod));
			
			// Shows the user's pick for this period, if there is one. Only then is the label
			// visible and clickable.
			if(top.positions != null){
				for (int i = 0; i < top.positions.size(); i++) {
					if(boostId != null && boostId.equals(top.positions.get(i).mid)){
						holder.periodView.setClickable(true);
						holder.periodView.setVisibility(View.VISIBLE);
						holder.periodView.setText(delFormatPositionLabel(top.positions.get(i).position));
						break;
					}
				}
			}
			
			
			
			// Tapping the label cancels this period's unpaid pick, or shows a toast when the pick
			// is paid.
			holder.periodView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(tops.get(position).positions != null){
						for (int i = 0; i < tops.get(position).positions.size(); i++) {
							if(boostId != null && boostId.equals(tops.get(position).positions.get(i).mid)){
								if(tops.get(position).positions.get(i).isPay){
									ToastUtils.showMessage(POnLineBoostTopActivity.this, "您已选择位置，并且付款，无法取消");
								}else{
									tops.get(position).positions.get(i).mid = null;
									tops.get(position).positions.get(i).position = null;
								}
								break;
							}
						}
						//删除后重新计算总价
						updateTotalPrice();
						notifyDataSetChanged();
					}
				}
			});
			
			holder.chooseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are ignored while the dialog is open, so selectedIndex cannot change
					// under an open dialog.
					if(suspensionView != null && !suspensionView.isShowing()){
						
						selectedIndex = position;
						
						// Rebuilds states for this period: first all unchosen, then the user's
						// pick as 2 and other users' picks as 3. A paid pick shows a toast and
						// returns before the dialog opens.
						if(tops.get(selectedIndex).positions != null){
							for (int i = 0; i < states.size(); i++) {
								states.set(i, 1);
							}
							
							for (int i = 0; i < tops.get(selectedIndex).positions.size(); i++) {
								if(boostId != null && boostId.equals(tops.get(selectedIndex).positions.get(i).mid)){
									if(tops.get(selectedIndex).positions.get(i).isPay){
										ToastUtils.showMessage(POnLineBoostTopActivity.this, "您已选择位置，并且付款，无法更改");
										return;
									}else{
										int index = -1;
										try {
											index = Integer.parseInt(tops.get(selectedIndex).positions.get(i).position.substring(1)) - 1;
										} catch (NumberFormatException e) {
										}catch (Exception e) {
										}
										if(index != -1){
											states.set(index, 2);
										}
									}
								}else if(!TextUtils.isEmpty(tops.get(selectedIndex).positions.get(i).mid)){
									//说明有值，但是不是当前用户的，必须置为3，不可修改成1
									int index = -1;
									try {
										index = Integer.parseInt(tops.get(selectedIndex).positions.get(i).position.substring(1)) - 1;
									} catch (NumberFormatException e) {
									}catch (Exception e) {
									}
									if(index != -1){
										states.set(index, 3);
									}
								}
							}
						}
						if(positionAdapter == null){
							positionAdapter = new PositionAdapter();
						}
						// Setting the adapter each time makes the grid redraw from the new states.
						gridView.setAdapter(positionAdapter);
						suspensionView.show();
					}
				}
			});
			
			return convertView;
		}
		
		class ViewHolder{
			TextView dateView;
			TextView timeView;
			TextView periodView;
			Button chooseButton;
		}
		
		/**
		 * 格式化置顶位置的文本显示
		 * @param period 位置字段，如P1,P2
		 * @return 位置名称及每小时价格
		 */
		private String delFormatPositionLabel(String period) {
			int index = -1;
			String str = "";
			try {
				index = Integer.parseInt(period.substring(1)) - 1;
				str = positionNames.get(index);
			} catch (NumberFormatException e) {
			}catch (Exception e) {
			}
			
			// For "P5" the index is 4, which gives "第五位" with the 10-yuan rate on a second line.
			if(index != -1){
				switch (index) {
				case 0:
				case 1:
				case 2:
					str += "\n20元/小时";
					break;
				case 3:
				case 4:
				case 5:
					str += "\n10元/小时";
					break;
				default:
					str += "\n8元/小时";
					break;
				}
			}else{
				str += "\n20元/小时";
			}
			
			return str;
		}

		/*
		 * 传入T开头的时段，如T11
		 * 返回10:00-11:00
		 */
		private String formatTimeRange(String times){
			String time = "";
			try {
				int t = Integer.parseInt(times.substring(1));
				// Hours below 10 get leading zeros, T10 starts at 09, and T24 ends at 00:00. So T5
				// gives 04:00-05:00 and T24 gives 23:00-00:00. An unparsable period returns an
				// empty string.
				if(t < 10){
					time = "0"+(t-1) + ":" + "00-0"+t + ":" + "00";
				}else if(t == 10){
					time = "0"+(t-1) + ":" + "00-"+t + ":" + "00";
				}else if(t == 24){
					time = (t-1)+ ":" + "00-"+"00" + ":" + "00";
				}else{
					time = (t-1) + ":" + "00-"+t + ":" + "00";
				}
			} catch (NumberFormatException e) {
			}catch (Exception e) {
			}
			
			return time;
		}
	}
	
	class PositionAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Ten cells, one per position, drawn from the shared states list.
			return states.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			RadioButton button;
			if(convertView == null){
				convertView = View.inflate(POnLineBoostTopActivity.this, R.layout.item_tops, null);
				button = (RadioButton) convertView.findViewById(R.id.tv_location);
				convertView.setTag(button);
			}else{
				button = (RadioButton) convertView.getTag();
			}

			// The price bands match those summed in updateTotalPrice.
			switch (position) {
			case 0:
			case 1:
			case 2:
				button.setText(positionNames.get(position) + "  20元/小时");
				break;
			case 3:
			case 4:
			case 5:
				button.setText(positionNames.get(position) + "  10元/小时");
				break;
			default:
				button.setText(positionNames.get(position) + "  8元/小时");
				break;
			}
			
			//表示自己选择了
			if(states.get(position) == 2){
				button.setEnabled(true);
				button.setChecked(true);
				
				button.setTextColor(getResources().getColor(R.color.nodataTip));
			}else if(states.get(position) == 3){
				//其他用户选择了
				button.setChecked(false);
				button.setEnabled(false);
				
				button.setTextColor(getResources().getColor(R.color.shallow));
			}else if(states.get(position) == 1){
				//未选择
				button.setEnabled(true);
				button.setChecked(false);
				
				button.setTextColor(getResources().getColor(R.color.general));
			}
			
			
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Keeps a single pick per period: any earlier 2 becomes 1 before the tapped
					// cell becomes 2. Only states changes here, and tops is updated by the
					// dialog's enter button.
					for (int i = 0; i < states.size(); i++) {
						if(states.get(i) == 2){
							states.set(i, 1);
						}
					}
					
					//点击后置为已选择
					states.set(position, 2);
					notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 2 is the payment screen started by the enter button. Result code 1 closes
		// this screen too, and any other result leaves the picks in place.
		if(requestCode == 2 && resultCode == 1){
			finish(this);
		}
	}
}
