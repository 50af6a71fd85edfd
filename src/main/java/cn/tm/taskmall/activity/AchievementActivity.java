/*
 * Shows an achievement wall of six stacked lists, one per achievement category, each filled by an
 * AchievementAdapter that builds its rows from its category key and row position alone.
 * onViewsReady relies on the lists, scroll view and progress HUD that createContentView binds.
 * onViewsReady attaches the adapters, shows the HUD and requests /users/achieves. The callback
 * parses the reply into the shared achieves field and tells every adapter to redraw. Each row
 * compares a counter from achieves, or users.totalPoint for the point category, with a fixed
 * threshold to choose locked or unlocked styling.
 */
package cn.tm.taskmall.activity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.UsersAchieves;
import cn.tm.taskmall.view.ListViewToScrollView;
import cn.tm.taskmall.view.SVProgressHUD;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * 成就墙Activity
 */
public class AchievementActivity extends BaseMenuDetailActivity {

	/**
	 * One list per category; onViewsReady gives each its own adapter keyed TASK, PUBLISHER, POINT,
	 * ASK, ADOPT or CREDIT.
	 */
	private ListViewToScrollView taskList,publisherList,pointList,askingList,
				adoptList,creditList;
	
	/**
	 * Tapping this image scrolls the page back to the top.
	 */
	private ImageView topImage;
	
	/**
	 * Counters parsed from the /users/achieves reply. The field stays null until a reply parses,
	 * and every adapter reads null as zero progress.
	 */
	private UsersAchieves achieves;
	
	private ScrollView scrollView;
	
	/**
	 * Created on the first onViewsReady and then kept, so later calls only redraw the lists that
	 * already exist.
	 */
	private AchievementAdapter taskAdapter,publisherAdapter,pointAdapter,askingAdapter,adoptAdapter,creditAdapter;
	
	@Override
	public View createContentView() {
		// Binds every view that onViewsReady and the adapters use; the HUD is created only if none
		// exists yet, otherwise the existing one is reused.
		View view = View.inflate(this, R.layout.activity_achievement, null);
		taskList = (ListViewToScrollView) view.findViewById(R.id.lv_task);
		publisherList = (ListViewToScrollView) view.findViewById(R.id.lv_publisher);
		pointList = (ListViewToScrollView) view.findViewById(R.id.lv_point);
		askingList = (ListViewToScrollView) view.findViewById(R.id.lv_asking);
		adoptList = (ListViewToScrollView) view.findViewById(R.id.lv_answeres);
		creditList = (ListViewToScrollView) view.findViewById(R.id.lv_credit);
		topImage = (ImageView) view.findViewById(R.id.iv_top);
		scrollView = (ScrollView) view.findViewById(R.id.sc);
		if(mSVProgressHUD == null){
			mSVProgressHUD = new SVProgressHUD(this);
		}
		return view;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText("成就墙");
		// users supplies totalPoint for the POINT rows, so it is read before any adapter draws.
		users = getUsers(this);
		
		// The isShowing check keeps a visible HUD from being shown a second time; the load
		// callback dismisses it.
		if(mSVProgressHUD != null && !mSVProgressHUD.isShowing()){
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		
		// Smooth scroll to the origin returns the stacked lists to the first category.
		topImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.smoothScrollTo(0, 0); 
			}
		});
		
		// Every category repeats this pattern: attach a new adapter once, or on a later call just
		// redraw with whatever achieves holds at that moment.
		if(taskAdapter == null){
			taskAdapter = new AchievementAdapter("TASK");
			taskList.setAdapter(taskAdapter);
		}else{
			taskAdapter.notifyDataSetChanged();
		}
		
		if(publisherAdapter == null){
			publisherAdapter = new AchievementAdapter("PUBLISHER");
			publisherList.setAdapter(publisherAdapter);
		}else{
			publisherAdapter.notifyDataSetChanged();
		}
		
		if(pointAdapter == null){
			pointAdapter = new AchievementAdapter("POINT");
			pointList.setAdapter(pointAdapter);
		}else{
			pointAdapter.notifyDataSetChanged();
		}
		
		if(askingAdapter == null){
			askingAdapter = new AchievementAdapter("ASK");
			askingList.setAdapter(askingAdapter);
		}else{
			askingAdapter.notifyDataSetChanged();
		}
		
		if(adoptAdapter == null){
			adoptAdapter = new AchievementAdapter("ADOPT");
			adoptList.setAdapter(adoptAdapter);
		}else{
			adoptAdapter.notifyDataSetChanged();
		}
		
		if(creditAdapter == null){
			creditAdapter = new AchievementAdapter("CREDIT");
			creditList.setAdapter(creditAdapter);
		}else{
			creditAdapter.notifyDataSetChanged();
		}
		
		// Runs last, so all six adapters exist by the time the reply arrives and parseAchieves
		// notifies them.
		loadAchievements();
	}
	
	/**
	 * Requests the counters with no parameters. Only status 200 leads to parsing, and the HUD is
	 * dismissed on both paths.
	 */
	private void loadAchievements(){
		getResultData("/users/achieves", null, new DataBackCallback() {
			
			@Override
			public void onDataBackListener(String result, int status) {
				if(status == 200){
					parseAchieves(result);
				}
				else{
					// On failure the credit list is hidden while nothing has been loaded, since
					// its adapter then has no rows, and shown again when an earlier load left
					// data.
					if(achieves==null){
						creditList.setVisibility(View.GONE);
					}else{
						creditList.setVisibility(View.VISIBLE);
					}
				}
				// Checked after both branches so the HUD is not left showing once the request has
				// answered.
				if(mSVProgressHUD != null && mSVProgressHUD.isShowing()){
					mSVProgressHUD.dismiss();
				}
			}
		});
	}
	
	/**
	 * Parses the reply into achieves. On malformed JSON the exception is printed and achieves
	 * keeps its previous value, so the lists redraw with the old progress, or zero progress if
	 * nothing loaded before.
	 */
	private void parseAchieves(String result){
		Gson gson = new Gson();
		try{
			achieves = gson.fromJson(result, UsersAchieves.class);
		}catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// Every adapter is notified because all six read the shared achieves field.
		if(taskAdapter != null){
			taskAdapter.notifyDataSetChanged();
		}
		if(publisherAdapter != null){
			publisherAdapter.notifyDataSetChanged();
		}
		if(pointAdapter != null){
			pointAdapter.notifyDataSetChanged();
		}
		if(askingAdapter != null){
			askingAdapter.notifyDataSetChanged();
		}
		if(adoptAdapter != null){
			adoptAdapter.notifyDataSetChanged();
		}
		if(creditAdapter != null){
			creditAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds the rows of one category list from tabType and position alone; the tier names,
	 * thresholds and rewards are fixed in getView.
	 */
	class AchievementAdapter extends BaseAdapter{

		/**
		 * Category key, one of TASK, PUBLISHER, POINT, ASK, ADOPT or CREDIT as passed from
		 * onViewsReady.
		 */
		private String tabType;
		
		public AchievementAdapter(String type){
			this.tabType = type;
		}
		
		/**
		 * Row counts match the number of tiers getView draws for each category; POINT, for
		 * instance, has six tiers at positions 0 to 5. CREDIT has its single row only once
		 * achieves is loaded, and any other key yields an empty list.
		 */
		@Override
		public int getCount() {
			if("TASK".equals(tabType) || "PUBLISHER".equals(tabType)){
				return 5;
			} else if ("POINT".equals(tabType)) {
				return 6;
			} else if ("ASK".equals(tabType)) {
				return 4;
			} else if ("ADOPT".equals(tabType)) {
				return 4;
			}else if ("CREDIT".equals(tabType) && achieves != null) {
				return 1;
			}
			return 0;
		}

		/**
		 * No item objects back the rows, so getItem and getItemId return fixed placeholders.
		 */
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
			// View holder reuse: a new row is inflated and its children are cached in its tag,
			// while a recycled row takes them from that tag.
			AchievementViewHolder holder = null;
			if(convertView == null){
				convertView = View.inflate(AchievementActivity.this, R.layout.item_achievement, null);
				holder = new AchievementViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.description = (TextView) convertView.findViewById(R.id.tv_description);
				holder.reward = (TextView) convertView.findViewById(R.id.tv_reward);
				holder.type = (TextView) convertView.findViewById(R.id.tv_type);
				holder.finish = (TextView) convertView.findViewById(R.id.tv_finish);
				convertView.setTag(holder);
			}else{
				holder = (AchievementViewHolder) convertView.getTag();
			}
			// A recycled row keeps whatever the previous row set, so visibility, colors and texts
			// are reset to the locked, header-less default before each category applies its own.
			holder.description.setVisibility(View.VISIBLE);
			holder.type.setVisibility(View.GONE);
			holder.finish.setVisibility(View.GONE);
			holder.title.setTextColor(getResources().getColor(R.color.light_textcolor));
			holder.description.setTextColor(getResources().getColor(R.color.light_textcolor));
			holder.reward.setTextColor(getResources().getColor(R.color.light_textcolor));
			
			holder.reward.setText("");
			holder.description.setText("");
			// TASK tiers unlock on achieves.finishNum at 3, 20, 150, 500 and 1000. With finishNum
			// 25, positions 0 and 1 get dark text and the full icon, while positions 2 to 4 keep
			// light text and the _1 icon.
			if("TASK".equals(tabType)){
				// Only the first row of a category shows the category name and the running
				// counter, acting as the header for the list; a null achieves shows 0.
				if(position == 0){
					holder.type.setVisibility(View.VISIBLE);
					holder.finish.setVisibility(View.VISIBLE);
					holder.type.setText("任务系");
					if(achieves != null){
						holder.finish.setText("已完成：" + achieves.finishNum);
					}else{
						holder.finish.setText("已完成：" + 0);
					}
					holder.title.setText("任务新人");
					holder.reward.setText("奖励猫豆5个");
					holder.description.setText("累计完成任务3个");
					// A tier unlocks when the counter reaches the threshold, so finishNum 3
					// already unlocks this one; a null achieves always leaves it locked.
					if(achieves == null || achieves.finishNum < 3){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.task1_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.task1));
					}
				}else if(position == 1){
					holder.title.setText("任务达人");
					holder.reward.setText("奖励猫豆30个");
					holder.description.setText("累计完成任务20个");
					if(achieves == null || achieves.finishNum < 20){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.task2_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.task2));
					}
				}else if(position == 2){
					holder.title.setText("任务狂人");
					holder.reward.setText("奖励猫豆100个");
					holder.description.setText("累计完成任务150个");
					if(achieves == null || achieves.finishNum < 150){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.task3_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.task3));
					}
				}else if(position == 3){
					holder.title.setText("任务大师");
					holder.reward.setText("奖励猫豆300个");
					holder.description.setText("累计完成任务500个");
					if(achieves == null || achieves.finishNum < 500){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.task4_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.task4));
					}
				}else if(position == 4){
					holder.title.setText("任务宗师");
					holder.reward.setText("奖励猫豆600个");
					holder.description.setText("累计完成任务1000个");
					if(achieves == null || achieves.finishNum < 1000){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.task5_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.task5));
					}
				}
				
			}else if("PUBLISHER".equals(tabType)){
				// PUBLISHER tiers use achieves.publishNum with thresholds 1, 15, 50, 150 and 300;
				// publishNum 15 unlocks positions 0 and 1 only.
				if(position == 0){
					holder.type.setVisibility(View.VISIBLE);
					holder.finish.setVisibility(View.VISIBLE);
					holder.type.setText("发布系");
					if(achieves != null){
						holder.finish.setText("已发布：" + achieves.publishNum);
					}else{
						holder.finish.setText("已发布：" + 0);
					}
					holder.title.setText("小试牛刀");
					holder.reward.setText("奖励猫豆5个");
					holder.description.setText("发布1个任务(须顺利被完成，下同)");
					if(achieves == null || achieves.publishNum < 1){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.publisher1_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.publisher1));
					}
				}else if(position == 1){
					holder.title.setText("初露锋芒");
					holder.reward.setText("奖励猫豆30个");
					holder.description.setText("累计发布15个任务");
					if(achieves == null || achieves.publishNum < 15){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.publisher2_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.publisher2));
					}
				}else if(position == 2){
					holder.title.setText("地头一霸");
					holder.reward.setText("奖励猫豆100个");
					holder.description.setText("累计发布50个任务");
					if(achieves == null || achieves.publishNum < 50){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.publisher3_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.publisher3));
					}
				}else if(position == 3){
					holder.title.setText("闻名遐迩");
					holder.reward.setText("奖励猫豆300个");
					holder.description.setText("累计发布150个任务");
					if(achieves == null || achieves.publishNum < 150){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.publisher4_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.publisher4));
					}
				}else if(position == 4){
					holder.title.setText("天字一号");
					holder.reward.setText("奖励猫豆600个");
					holder.description.setText("累计发布300个任务");
					if(achieves == null || achieves.publishNum < 300){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.publisher5_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.publisher5));
					}
				}
			}else if("POINT".equals(tabType)){
				// POINT tiers read users.totalPoint rather than achieves, so the achievements
				// reply does not change them. The thresholds are 100, 500, 1000, 2000, 3500 and
				// 5000, and a null users leaves all six locked.
				if(position == 0){
					holder.type.setVisibility(View.VISIBLE);
					holder.finish.setVisibility(View.VISIBLE);
					holder.type.setText("猫豆系");
					if(users != null){
						holder.finish.setText("累计获取猫豆：" + users.totalPoint);
					}else{
						holder.finish.setText("累计获取猫豆：" + 0);
					}
					holder.title.setText("铲屎官");
					// The first three POINT tiers show no reward text.
					holder.reward.setText("");
					holder.description.setText("累计获取猫豆100个");
					if(users == null || users.totalPoint < 100){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.point1_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.point1));
					}
				}else if(position == 1){
					holder.title.setText("喂食官");
					holder.reward.setText("");
					holder.description.setText("累计获取猫豆500个");
					if(users == null || users.totalPoint < 500){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.point2_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.point2));
					}
				}else if(position == 2){
					holder.title.setText("侍寝官");
					holder.reward.setText("");
					holder.description.setText("累计获取猫豆1000个");
					if(users == null || users.totalPoint < 1000){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.point3_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.point3));
					}
				}else if(position == 3){
					holder.title.setText("银喵官");
					holder.reward.setText("神秘奖品");
					holder.description.setText("累计获取猫豆2000个");
					if(users == null || users.totalPoint < 2000){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.point4_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.point4));
					}
				}else if(position == 4){
					holder.title.setText("金喵官");
					holder.reward.setText("神秘奖品");
					holder.description.setText("累计获取猫豆3500个");
					if(users == null || users.totalPoint < 3500){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.point5_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.point5));
					}
				}else if(position == 5){
					holder.title.setText("喵主子");
					holder.reward.setText("神秘大奖");
					holder.description.setText("累计获取猫豆5000个");
					if(users == null || users.totalPoint < 5000){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.point6_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.point6));
					}
				}
			}else if("ASK".equals(tabType)){
				// ASK tiers use achieves.askNum with thresholds 3, 20, 60 and 150.
				if(position == 0){
					holder.type.setVisibility(View.VISIBLE);
					holder.finish.setVisibility(View.VISIBLE);
					holder.type.setText("提问系");
					if(achieves != null){
						holder.finish.setText("提问：" + achieves.askNum);
					}else{
						holder.finish.setText("提问：" + 0);
					}
					holder.title.setText("好奇宝宝");
					holder.reward.setText("奖励猫豆5个");
					holder.description.setText("在有问必答上发布3个问题(须顺利被完成，下同)");
					if(achieves == null || achieves.askNum < 3){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ask1_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ask1));
					}
				}else if(position == 1){
					holder.title.setText("莘莘学子");
					holder.reward.setText("奖励猫豆30个");
					holder.description.setText("在有问必答上发布20个问题");
					if(achieves == null || achieves.askNum < 20){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ask2_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ask2));
					}
				}else if(position == 2){
					holder.title.setText("十万个为什么");
					holder.reward.setText("奖励猫豆200个");
					holder.description.setText("在有问必答上发布60个问题");
					if(achieves == null || achieves.askNum < 60){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ask3_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ask3));
					}
				}else if(position == 3){
					holder.title.setText("质问苍天");
					holder.reward.setText("奖励猫豆600个");
					holder.description.setText("在有问必答上发布150个问题");
					if(achieves == null || achieves.askNum < 150){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ask4_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ask4));
					}
				}
			}else if("ADOPT".equals(tabType)){
				// ADOPT tiers use achieves.adoptNum with thresholds 5, 30, 80 and 200.
				if(position == 0){
					holder.type.setVisibility(View.VISIBLE);
					holder.finish.setVisibility(View.VISIBLE);
					holder.type.setText("回答系");
					if(achieves != null){
						holder.finish.setText("回答被选满意：" + achieves.adoptNum);
					}else{
						holder.finish.setText("回答被选满意：" + 0);
					}
					holder.title.setText("人民教师");
					holder.reward.setText("奖励猫豆5个");
					holder.description.setText("在有问必答上被采纳了5个回答");
					if(achieves == null || achieves.adoptNum < 5){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.adopt1_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.adopt1));
					}
				}else if(position == 1){
					holder.title.setText("大学教授");
					holder.reward.setText("奖励猫豆30个");
					holder.description.setText("在有问必答上被采纳了30个回答");
					if(achieves == null || achieves.adoptNum < 30){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.adopt2_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.adopt2));
					}
				}else if(position == 2){
					holder.title.setText("百科全书");
					holder.reward.setText("奖励猫豆200个");
					holder.description.setText("在有问必答上被采纳了80个回答");
					if(achieves == null || achieves.adoptNum < 80){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.adopt3_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.adopt3));
					}
				}else if(position == 3){
					holder.title.setText("全知全能");
					holder.reward.setText("奖励猫豆600个");
					holder.description.setText("在有问必答上被采纳了200个回答");
					if(achieves == null || achieves.adoptNum < 200){
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.adopt4_1));
					}else{
						holder.title.setTextColor(getResources().getColor(R.color.dark_black));
						holder.reward.setTextColor(getResources().getColor(R.color.dark_textcolor));
						holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.adopt4));
					}
				}
			}else if("CREDIT".equals(tabType)){
				// The credit row has no threshold. It shows the header with a dark title, hides
				// the description and keeps the counter hidden from the reset above, then takes
				// its title and icon from the level code in creditAchieve.
				holder.type.setVisibility(View.VISIBLE);
				holder.type.setText("诚信系");
				holder.title.setTextColor(getResources().getColor(R.color.dark_black));
				holder.description.setVisibility(View.GONE);
				// getCount returns 0 while achieves is null, so this row is only drawn with data;
				// the check just guards the field reads.
				if(achieves != null){
					holder.title.setText(creditText(achieves.creditAchieve));
					holder.icon.setImageDrawable(creditIcon(achieves.creditAchieve));
					holder.reward.setText("");
				}
				
			}
			return convertView;
		}
		
		/**
		 * Maps the level codes L1 to L5 to their display titles; any other code, null included,
		 * gives an empty title.
		 */
		private String creditText(String credit){
			String str = "";
			if("L1".equals(credit)){
				str = "LV1言而有信";
			}else if("L2".equals(credit)){
				str = "LV2光明磊落";
			}else if("L3".equals(credit)){
				str = "LV3拾金不昧";
			}else if("L4".equals(credit)){
				str = "LV4君子一言";
			}else if("L5".equals(credit)){
				str = "LV5一诺千金";
			}
			return str;
		}
		
		/**
		 * Picks the badge for levels L1 to L5; any other code returns null, which leaves the row's
		 * icon empty.
		 */
		@SuppressWarnings("deprecation")
		private Drawable creditIcon(String credit){
			Drawable drawable = null;
			if("L1".equals(credit)){
				drawable = getResources().getDrawable(R.drawable.credit1);
			}else if("L2".equals(credit)){
				drawable = getResources().getDrawable(R.drawable.credit2);
			}else if("L3".equals(credit)){
				drawable = getResources().getDrawable(R.drawable.credit3);
			}else if("L4".equals(credit)){
				drawable = getResources().getDrawable(R.drawable.credit4);
			}else if("L5".equals(credit)){
				drawable = getResources().getDrawable(R.drawable.credit5);
			}
			return drawable;
		}
		
		/**
		 * Caches the six child views of one item_achievement row so getView looks them up only
		 * when the row is first inflated.
		 */
		class AchievementViewHolder{
			ImageView icon;
			TextView title;
			TextView description;
			TextView reward;
			TextView type;
			TextView finish;
		}
		
	}
	
	
	
}
