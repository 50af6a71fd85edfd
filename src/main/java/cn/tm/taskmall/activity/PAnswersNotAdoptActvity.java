/*
 * Shows the answers to a finished asking in two parts: adopted answers in a header list, and the
 * rest in a paged XListView below it that fetches pages of ten as the user scrolls. Both lists
 * come from the intent. allAnswers joins them, adopted first, so a tap in either list opens
 * PAnswersDetailActivity on one combined list at the right index. Load-more appends each page to
 * both the not-adopted list and allAnswers to keep that order, and the inherited start and stop
 * fields set the page range.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.entity.APUsersAnswers;
import cn.tm.taskmall.view.ListViewToScrollView;
import cn.tm.taskmall.view.XListView;
import cn.tm.taskmall.view.adapter.AnswersAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PAnswersNotAdoptActvity extends BaseMenuDetailActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
	private XListView listView;
	private List<APUsersAnswers> adoptedAnswers;
	private List<APUsersAnswers> notAdoptedAnswers;
	/**
	 * Adopted answers followed by not-adopted ones; detail screens index into this list, so new
	 * pages must be appended at the end.
	 */
	private List<APUsersAnswers> allAnswers;
	private AnswersAdapter notAdoptedAdapter;
	private AnswersAdapter adoptedAdapter;

	private View headerView;
	private TextView otherAnswersTitle;
	private ListViewToScrollView adoptedListView;
	private String askingId;
	private String taskType;
	private String showType;
	/**
	 * Guards onLoadMore so a second request does not start while one is pending.
	 */
	private boolean loadingMore;

	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_panswers_not_adopt, null);
		headerView = View.inflate(this, R.layout.activity_answers_list_header, null);
		otherAnswersTitle = (TextView) headerView.findViewById(R.id.tv_other_answers);
		adoptedListView = (ListViewToScrollView) headerView.findViewById(R.id.lv_adopted_list);
		listView = (XListView) view.findViewById(R.id.lv_detail);
		return view;
	}

	@Override
	public void onViewsReady() {
		titleView.setText("回答列表");
		Intent intent = getIntent();
		adoptedAnswers = (List<APUsersAnswers>) intent.getSerializableExtra("APUsersAnswers");
		notAdoptedAnswers = (List<APUsersAnswers>) intent.getSerializableExtra("ApUsersAnswersNotAdopt");
		askingId = intent.getStringExtra("askingId");
		taskType = intent.getStringExtra("taskType");
		showType = intent.getStringExtra("ShowType");
		String isAdopted = intent.getStringExtra("isAdopted");
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		listView.setPullRefreshEnable(false);
		adoptedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if (position != -1) {
					Intent intent = new Intent(PAnswersNotAdoptActvity.this, PAnswersDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("APUsersAnswers", (Serializable) allAnswers);
					intent.putExtra("askingId", askingId);
					intent.putExtras(bundle);
					// Adopted answers lead allAnswers, so the header list position is already the
					// right index.
					intent.putExtra("currentPosition", position);
					intent.putExtra("status", "FINISHED");
					intent.putExtra("isAddAsking", true);
					if (getUsers(PAnswersNotAdoptActvity.this) != null) {
						intent.putExtra("publisherId", getUsers(PAnswersNotAdoptActvity.this).id);
					}
					intent.putExtra("ShowType", showType);
					if (notAdoptedAnswers == null || notAdoptedAnswers.size() == 0) {
						intent.putExtra("stop", 0);
					}

					if (taskType != null) {
						intent.putExtra("taskType", taskType);
					}
					startActivity(intent);
				}
			}
		});

		listView.setPullLoadEnable(true);
		if (isAdopted != null && isAdopted.equals("YES")) {
			// Resets the inherited paging end, so the first load-more asks for start 0 and stop
			// 10.
			stop = 0;
		}
		if (adoptedAdapter == null) {
			adoptedAdapter = new AnswersAdapter(this, adoptedAnswers, "FINISHED", taskType , askingId);
			adoptedListView.setAdapter(adoptedAdapter);
		} else {
			adoptedAdapter.notifyDataSetChanged();
		}
		if (notAdoptedAdapter == null) {
			notAdoptedAdapter = new AnswersAdapter(this, notAdoptedAnswers, "FINISHED", taskType ,
					askingId);
			listView.setAdapter(notAdoptedAdapter);
		} else {
			notAdoptedAdapter.notifyDataSetChanged();
		}

		// The not-adopted adapter was built above with whatever list came in, possibly null; this
		// empty list only reaches it when onLoadMore calls setApUsersAnswers.
		if (notAdoptedAnswers == null) {
			notAdoptedAnswers = new ArrayList<APUsersAnswers>();
		}
		allAnswers = new ArrayList<APUsersAnswers>();
		// adoptedAnswers must be non-null, since its size is read without a check.
		for (int i = 0; i < adoptedAnswers.size(); i++) {
			allAnswers.add(adoptedAnswers.get(i));
		}
		for (int i = 0; i < notAdoptedAnswers.size(); i++) {
			allAnswers.add(notAdoptedAnswers.get(i));
		}

		listView.addHeaderView(headerView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header views count in the XListView's positions. With one header and 2 adopted answers,
		// a tap at 3 becomes 2 here and then 4 in allAnswers, provided at least 3 not-adopted
		// answers exist.
		position = position - listView.getHeaderViewsCount();
		if (position < 0 || position >= notAdoptedAnswers.size()) {
			return;
		}
		position = adoptedAnswers.size() + position;
		LogUtils.logInfo("position--> " + position);
		if (position != -1) {
			Intent intent = new Intent(this, PAnswersDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("APUsersAnswers", (Serializable) allAnswers);
			intent.putExtra("askingId", askingId);
			intent.putExtras(bundle);
			intent.putExtra("currentPosition", position);
			intent.putExtra("status", "FINISHED");
			if (getUsers(PAnswersNotAdoptActvity.this) != null) {
				intent.putExtra("publisherId", getUsers(PAnswersNotAdoptActvity.this).id);
			}
			intent.putExtra("isAddAsking", true);
			intent.putExtra("ShowType", showType);
			if (taskType != null) {
				intent.putExtra("taskType", taskType);
			}
			startActivity(intent);
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		if (loadingMore) {
			return;
		}
		loadingMore = true;
		// The next page runs from the old stop to ten past it; from stop 0 this asks for start 0
		// and stop 10.
		start = stop;
		stop += 10;
		String url = "/publishers/askings/" + askingId + "/answers";
		// Executors read the same answers from their own path.
		if (taskType != null && taskType.equals("executors")) {
			url = "/executors/askings/" + askingId + "/answers";
		}
		getData(url, "FINISHED", new BaseActivity.DataBackCallback() {
			@Override
			public void onDataBackListener(String result, int statusCode) {
				listView.stopLoadMore();
				if (!TextUtils.isEmpty(result)) {
					Gson gson = new Gson();
					List<APUsersAnswers> data = null;
					try {
						data = gson.fromJson(result, new TypeToken<List<APUsersAnswers>>() {}.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					// A parse failure leaves data null, which adds nothing and keeps the advanced
					// stop.
					if (data != null) {
						notAdoptedAnswers.addAll(data);
						allAnswers.addAll(data);
						// 更新界面
						notAdoptedAdapter.setApUsersAnswers(notAdoptedAnswers);
						notAdoptedAdapter.notifyDataSetChanged();
					}
				} else {
					// An empty reply rolls stop back so a later load-more asks for the same range
					// again, and the footer shows the no-data hint.
					stop -= 10;
					listView.stopLoadMore();
					listView.setFootTextView(getResources().getString(R.string.xlistview_footer_hint_nodata));
				}
				// Cleared on both branches so the next scroll can load again.
				loadingMore = false;
			}
		});
	}
}
