/*
 * Shows a weekly ranking screen where four radio buttons switch one list between rankings parsed
 * from a single server response. createContentView inflates the layout, finds the views and makes
 * the progress HUD; onViewsReady then sets the title and listeners, checks the first tab, shows
 * the HUD and calls loadRankings. The response is parsed with Gson into the rankings field, which
 * every tab click reads again, so switching tabs never triggers another request.
 */
package cn.tm.taskmall.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import cn.tm.R;
import cn.tm.taskmall.entity.Rankings;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.adapter.HomeListAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * 周排行榜
 */
public class RankActivity extends BaseMenuDetailActivity implements
		View.OnClickListener {

	private RadioButton rbPublish;
	private RadioButton rbIncome;
	private RadioButton rbInvite;

	private RadioButton rbMoney;

	private ListView listView;

	/**
	 * Last parsed response; stays null until a non-empty response parses, and onClick clears the
	 * list while it is null.
	 */
	private Rankings rankings;

	/**
	 * 周排行榜
	 */
	@Override
	public View createContentView() {
		// 初始化布局
		View view = View.inflate(RankActivity.this, R.layout.activity_rank,
				null);

		rbPublish = (RadioButton) view.findViewById(R.id.rb_home_1);
		rbIncome = (RadioButton) view.findViewById(R.id.rb_home_2);
		rbInvite = (RadioButton) view.findViewById(R.id.rb_home_3);
		rbMoney = (RadioButton) view.findViewById(R.id.rb_home_4);

		listView = (ListView) view.findViewById(R.id.list);
		// The HUD field is inherited; creating it only when null keeps any instance that already
		// exists.
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
		return view;
	}

	/**
	 * 周排行榜
	 */
	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText("周排行榜");
		rbPublish.setOnClickListener(this);
		rbIncome.setOnClickListener(this);
		rbInvite.setOnClickListener(this);
		rbMoney.setOnClickListener(this);
		// Checked in code so the selected tab matches showRankings, which fills the list with
		// publishRank; setChecked does not fire the click listener.
		rbPublish.setChecked(true);
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		loadRankings();
	}

	/**
	 * 加载排行
	 */
	private void loadRankings() {

		getResultData("/users/rankings", null, new DataBackCallback() {

			@Override
			public void onDataBackListener(String resultStr, int responseCode) {
				// An empty response leaves rankings as it was, but the HUD is dismissed in every
				// case so it never stays on screen.
				if (!TextUtils.isEmpty(resultStr)) {
					showRankings(resultStr);
				}
				if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
					mSVProgressHUD.dismiss();
				}
			}
		});
	}

	/**
	 * 解析json数据
	 *
	 * @param resultStr
	 */
	private void showRankings(String resultStr) {
		Gson gson = new Gson();
		try {
			// On a parse error rankings keeps its previous value, null on first load, so the check
			// below skips filling the list.
			rankings = gson.fromJson(resultStr, Rankings.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// Only the publish list is shown on load, whatever tab is checked at that moment.
		if (rankings != null && rankings.publishRank != null) {
			listView.setAdapter(new HomeListAdapter(RankActivity.this,
					rankings.publishRank));
		}
	}

	/**
	 * 按id分类排行
	 */
	@Override
	public void onClick(View v) {
		// Each case shows its own list, or sets a null adapter when there is no response yet or
		// that list is missing, so an earlier tab's rows never linger.
		switch (v.getId()) {
			case R.id.rb_home_1:
					if (rankings != null) {
						if (rankings.publishRank != null) {
							listView.setAdapter(new HomeListAdapter(
									RankActivity.this, rankings.publishRank));
						} else {
							listView.setAdapter(null);
						}
					} else {
						listView.setAdapter(null);
					}
				break;
			case R.id.rb_home_2:
					if (rankings != null) {
						if (rankings.incomeRank != null) {
							listView.setAdapter(new HomeListAdapter(
									RankActivity.this, rankings.incomeRank));
						} else {
							listView.setAdapter(null);
						}
					} else {
						listView.setAdapter(null);
					}
				break;
			case R.id.rb_home_3:
					if (rankings != null) {
						if (rankings.inviteRank != null) {
							listView.setAdapter(new HomeListAdapter(
									RankActivity.this, rankings.inviteRank));

						} else {
							listView.setAdapter(null);
						}
					} else {
						listView.setAdapter(null);
					}
				break;
			case R.id.rb_home_4:
					if (rankings != null) {
						if (rankings.moneyRank != null) {
							listView.setAdapter(new HomeListAdapter(
									RankActivity.this, rankings.moneyRank));
						} else {
							listView.setAdapter(null);
						}
					} else {
						listView.setAdapter(null);
					}
				break;

			default:
				break;
		}
	}
}
