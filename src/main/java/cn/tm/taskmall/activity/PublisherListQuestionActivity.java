/*
 * Lets a publisher build, edit and reorder the question list of one questionnaire, then submit it
 * and move on to the next step. The list arrives as an intent extra, is shared by reference with
 * the swipe adapter, and changes through results from PublisherListOptionsQuestionActivity:
 * request code 0, result code 1, with selectedIndex saying whether a returned question replaces a
 * row or is appended. "Next" posts the whole list as JSON, and only after a 204 does it read the
 * saved questions back and open PublisherBifurcateActivity with a computed money value. A 403
 * whose body has code 2 triggers a silent login and repeats the same request with the new token.
 */
package cn.tm.taskmall.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.PubInquiryOptions;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.SwipeItemLayout;
import cn.tm.taskmall.view.SwipeListView;
import cn.tm.taskmall.view.adapter.SwipeAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title:PublisherListQuestionActivity
 * Description:
 * 发布者问题列表 Activity
 */
public class PublisherListQuestionActivity extends BaseActivity {
	//标题内容
	private TextView titleView;
	//标题左边按钮
	private RelativeLayout menuBtn;
	//标题右边按钮
	private RelativeLayout rightBtn;
	//问题列表
	private SwipeListView listView;
	//列表
	private List<PubInquiryOptions> options;
	//问题列表适配器
	private QuestionAdapter adapter;
	//添加问题
	private TextView contentView;
	//上一步
	private Button prevBtn;
	//下一步
	private Button nextBtn;
	//问卷编号
	private String inquiryId;
	//问卷题目
	private String taskTitle;
	// 有数据时隐藏
	private TextView dataTipView;
	//选中项位置
	private int selectedIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run after initViews, because every listener and the adapter use the view fields
		// that initViews fills.
		initViews();
		initListeners();
	}

	private void initViews() {
		// The layout has to be set before any findViewById call, or each lookup returns null.
		setContentView(R.layout.publisher_question_list);
		//标题
		titleView = (TextView) findViewById(R.id.tv_title);
		//标题左边按钮
		menuBtn = (RelativeLayout) findViewById(R.id.btn_menu);
		//标题右边按钮
		rightBtn = (RelativeLayout) findViewById(R.id.btn_right);
		//添加的问题列表
		listView = (SwipeListView) findViewById(R.id.lv_detail);
		// 标题右边文字
		mRight = (TextView) findViewById(R.id.tv_search);
		//添加问题
		contentView = (TextView) findViewById(R.id.tv_content);
		// Shown only when no list came in with the intent; tapping it also opens the add-question
		// page.
		dataTipView = (TextView) findViewById(R.id.tv_datatip);
		//上一步
		prevBtn = (Button) findViewById(R.id.btn_prev);
		//下一步
		nextBtn = (Button) findViewById(R.id.btn_next);
	}

	@SuppressWarnings("unchecked")
	private void initListeners() {
		// The options list taken here is the same object later handed to QuestionAdapter, so
		// adding, removing or replacing items in it changes what the list shows once
		// notifyDataSetChanged is called.
		Intent intent = this.getIntent();
		//任务编号id
		inquiryId = intent.getStringExtra("id");
		//问卷的题目
		taskTitle = intent.getStringExtra("taskTitle");
		//列表
		options = (List<PubInquiryOptions>) intent.getSerializableExtra("mInquiryOptions");
		//如果列表为空
		if (options == null) {
			//创建一个新的列表
			options = new ArrayList<PubInquiryOptions>();
			//显示无数据提示
			dataTipView.setVisibility(View.VISIBLE);
		}
		//问题列表
		titleView.setText("问题列表");
		// 右边按钮
		rightBtn.setVisibility(View.VISIBLE);
		//清除背景
		mRight.setBackgroundDrawable(null);
		// This label is also the sort mode flag: the right button's listener compares the text
		// with "排序" to decide whether to turn sorting on or off.
		mRight.setText("排序");
		// 左边按钮
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(PublisherListQuestionActivity.this);
			}
		});
		// 右边按钮
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// "排序" means sorting is off, so this press unlocks dragging in the SwipeListView
				// and tells the adapter to show sort icons; the other branch locks the list and
				// hides them.
				if (mRight.getText().toString().equals("排序")) {
					mRight.setText("关闭");
					ToastUtils.showMessage(PublisherListQuestionActivity.this, "长按可拖动排序");
					listView.setLock(false);
					adapter.setSort(true);
				} else {
					mRight.setText("排序");
					listView.setLock(true);
					adapter.setSort(false);
				}
				// Redraws the rows so getView shows or hides the sort icon and closes any swipe
				// menu left open when sorting starts.
				adapter.notifyDataSetChanged();
			}
		});
		// 上一步
		prevBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish(PublisherListQuestionActivity.this);
			}
		});
		// 下一步
		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//问卷长度
				if (options.size() == 0) {
					ToastUtils.showMessage(PublisherListQuestionActivity.this, "请添加问卷项");
					//否则调用json 提交问卷
				} else {
					// The next button stays disabled until a response other than success comes
					// back or onResume runs, which stops a second submission while one is in
					// flight.
					LogUtils.logDebug(toJsonOptions());
					//改变按钮的状态
					nextBtn.setClickable(false);
					//进行问卷提交
					submitQuestions();
				}
			}
		});
		// 添加问题
		contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//初始化选中的位置
				selectedIndex = -1;
				//防止重复点击
				contentView.setClickable(false);
				//显示开始添加问题activity
				PublisherListQuestionActivity.this.startActivityForResult(new Intent(PublisherListQuestionActivity.this,
								PublisherListOptionsQuestionActivity.class),
						0);
			}
		});
		// 跳转
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Storing the row index tells onActivityResult to replace this question rather than
			// append a new one.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				//选中的项
				selectedIndex = position;
				//获取当前位置的清单
				PubInquiryOptions options2 = options.get(position);
				Intent intent = new Intent(PublisherListQuestionActivity.this,
						PublisherListOptionsQuestionActivity.class);
				//如果问题选项不为空
				if (options2 != null) {
					// The key "PubInquiryOptions" is the same key onActivityResult reads the
					// edited question from.
					Bundle bundle = new Bundle();
					bundle.putSerializable("PubInquiryOptions", options2);
					intent.putExtras(bundle);
				}
				//显示编辑问题选项页面
				startActivityForResult(intent, 0);
			}
		});

		// Works like the add-question text: it resets selectedIndex so that the result is
		// appended.
		dataTipView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//初始化选中的位置
				selectedIndex = -1;
				//防止重复点击
				dataTipView.setClickable(false);
				//显示开始添加问题activity
				PublisherListQuestionActivity.this.startActivityForResult(new Intent(PublisherListQuestionActivity.this,
								PublisherListOptionsQuestionActivity.class),
						0);
			}
		});

		//问题的适配器
		adapter = new QuestionAdapter(this, options);
		//listView调用适配器
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//恢复按钮可点击
		nextBtn.setClickable(true);
		contentView.setClickable(true);
		dataTipView.setClickable(true);
		setImageViewClickable();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 0 with result code 1 changes the list; any other result, such as leaving
		// the edit page with back, leaves it as it was.
		if (requestCode == 0 && resultCode == 1) {
			if (data != null) {
				// An edited question is removed from its old place and the returned one is
				// inserted at that same place, so editing keeps the order of the list.
				if (selectedIndex != -1) {
					options.remove(selectedIndex);
				}
				// The list is no longer empty after this result, so the empty-data tip is hidden.
				dataTipView.setVisibility(View.GONE);
				LogUtils.logDebug("mInquiryOptions---> " + options.size());
				PubInquiryOptions options2 = (PubInquiryOptions) data
						.getSerializableExtra("PubInquiryOptions");
				if (selectedIndex != -1) {
					// Example: with five items and selectedIndex 2, the remove leaves four, and
					// adding at 2 gives five again with the returned question at index 2.
					options.add(selectedIndex, options2);
				} else {
					options.add(options2);
				}
				LogUtils.logDebug("mInquiryOptions---> " + options.size());
				adapter.notifyDataSetChanged();
			}
		}
		// Passes the result on to the base class after local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 提交问题
	 */
	private void submitQuestions() {
		//地址
		String url = "/publishers/inquiries/" + inquiryId + "/all/questions";
		//获取令牌
		String token = getToken();
		//请求对象
		HttpRequester request = new HttpRequester();
		//键值对
		Map<String, String> params = new HashMap<String, String>();
		//打印json
		LogUtils.logInfo("json -->" + toJsonOptions());
		//把问题转换成json
		params.put("questions", toJsonOptions());
		//调用异步任务发送地址 键值对
		request.postRequest(PublisherListQuestionActivity.this, url, params, token,
				new HttpRequester.ResultCallback() {

					// A 204 means the questions were saved; every other status ends by enabling
					// the next button again, unless a re-login is pending.
					@Override
					public void onBackListener(String result, int statusCode) {
						if (statusCode == 204) {
							//提交成功并调去下一步
							goToBifurcate();
						} else if (statusCode == 403) {
							try {
								// A 403 body is expected to be JSON with an integer "code": 2
								// starts a re-login, 3 shows the server's "msg" text.
								JSONObject obj = new JSONObject(result);
								int code = obj.getInt("code");
								if (code == 2) {
									LoginHelper
											.login(PublisherListQuestionActivity.this,
													false, null, null,
													new LoginHelper.LoginListener() {

														@Override
														public void onLoginListener(
																String token,
																int statusCode) {
															// Only a successful login (200) stores the new token
															// and posts again; submitQuestions then reads that
															// token through getToken.
															if (statusCode == 200) {
																setToken(token);
																submitQuestions();
															}
														}
													});
									// Returning here skips re-enabling the next button, since the
									// retried request will decide the button state.
									return;
								} else if (code == 3) {
									String msg = obj.getString("msg");
									ToastUtils.showMessage(
											PublisherListQuestionActivity.this, msg);
								}
							} catch (JSONException e) {
								// A 403 body that is not valid JSON, or lacks "code", falls back
								// to the generic error text.
								ToastUtils.showMessage(
										PublisherListQuestionActivity.this,
										getResources().getString(R.string.dialog_error));
							}
						} else if (statusCode == 500) {
							// 服务器
							ToastUtils.showMessage(PublisherListQuestionActivity.this,
									getResources().getString(R.string.dialog_error));
						} else if (statusCode == 0) {
							// 网络
							ToastUtils.showMessage(PublisherListQuestionActivity.this,
									getResources().getString(R.string.dialog_net_tip));
						}
						// Covers every status except 204, including codes that no branch above
						// handles.
						if (statusCode != 204) {
							nextBtn.setClickable(true);
						}
					}
				});
	}

	/**
	 * 获取已提交的问题并进入下一步
	 */
	private void goToBifurcate() {
		// Same address as the submit, read with GET, so the next page gets the questions as the
		// server stored them.
		String url = "/publishers/inquiries/" + inquiryId + "/all/questions";
		String token = getToken();
		HttpRequester request = new HttpRequester();
		request.getRequest(PublisherListQuestionActivity.this, url, null, token,
				new HttpRequester.ResultCallback() {

					@Override
					public void onBackListener(String result, int statusCode) {
						if (statusCode == 200) {
							Gson gson = new Gson();
							// This local list holds the parsed server response and hides the field
							// of the same name; the money loop below names the field explicitly.
							List<PubInquiryOptions> options = null;
							try {
								options = gson.fromJson(result,
										new TypeToken<List<PubInquiryOptions>>() {
										}.getType());
							} catch (JsonSyntaxException e) {
								// If parsing fails the trace is printed and the local list stays
								// null, and that value goes into the "options" extra.
								e.printStackTrace();
							}
							Intent intent = new Intent(PublisherListQuestionActivity.this,
									PublisherBifurcateActivity.class);
							// The questionnaire id and title travel on to the branching page
							// together with the parsed list.
							intent.putExtra("qid", inquiryId);
							intent.putExtra("taskTitle", taskTitle);
							Bundle bundle = new Bundle();
							bundle.putSerializable("options",
									(Serializable) options);
							intent.putExtras(bundle);
							// The price is summed from the local list, not the response: 4 for
							// each ESSAY question and 2 for any other type. Example: RADIO,
							// CHECKBOX and ESSAY give 2 + 2 + 4 = 8.
							int money = 0;
							for (int i = 0; i < PublisherListQuestionActivity.this.options
									.size(); i++) {
								if ("ESSAY".equals(PublisherListQuestionActivity.this.options
										.get(i).type)) {
									money = money + 4;
								} else {
									money = money + 2;
								}
							}
							intent.putExtra("money", money);
							startActivity(intent);
						} else if (statusCode == 403) {
							try {
								JSONObject obj = new JSONObject(result);
								int code = obj.getInt("code");
								// Same re-login flow as in submitQuestions, but it repeats the GET
								// instead of the POST.
								if (code == 2) {
									LoginHelper.login(
											PublisherListQuestionActivity.this,
											false, null, null,
											new LoginHelper.LoginListener() {

												@Override
												public void onLoginListener(
														String token,
														int statusCode) {
													if (statusCode == 200) {
														setToken(token);
														goToBifurcate();
													}
												}
											});
									// The return keeps the next button disabled while the retried
									// request is pending.
									return;
								} else if (code == 3) {
									String msg = obj.getString("msg");
									ToastUtils.showMessage(
											PublisherListQuestionActivity.this,
											msg);
								}
							} catch (JSONException e) {
								ToastUtils.showMessage(
										PublisherListQuestionActivity.this,
										getResources().getString(R.string.dialog_error));
							}
						} else if (statusCode == 500) {
							// 服务器
							ToastUtils.showMessage(PublisherListQuestionActivity.this,
									getResources().getString(R.string.dialog_error));
						} else if (statusCode == 0) {
							// 网络
							ToastUtils.showMessage(PublisherListQuestionActivity.this,
									getResources().getString(R.string.dialog_net_tip));
						}
						// Any status other than 200, including unhandled ones, makes the next
						// button usable again.
						if (statusCode != 200) {
							nextBtn.setClickable(true);
						}
					}
				});
	}

	/**
	 * 转化为json
	 */
	@SuppressLint("NewApi")
	private String toJsonOptions() {

		Gson gson = new Gson();
		// Serializes the whole field list in its current order, so the order shown in the list is
		// the order that is submitted.
		String json = gson.toJson(options);

		return json;
	}


	//问题的适配器
	class QuestionAdapter extends SwipeAdapter<PubInquiryOptions> {
		//构造函数
		public QuestionAdapter(Context context, List<PubInquiryOptions> optoins) {
			// The list passed in is the activity's options field, so adapter and activity work on
			// one shared list.
			super(context, optoins);
		}

		//容器对象
		class ViewHolder {
			//问卷文本内容
			TextView titleText;
			//sort图片
			ImageView sortIcon;
			//问题条目视图
			View itemView;
			//侧滑删除界面
			View swipeDeleteView;
			//删除按钮
			LinearLayout deleteLayout;
			//图片
			ImageView imageView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated only when there is no view to recycle: the question view and
			// the delete view are wrapped in a SwipeItemLayout, and the holder is stored as its
			// tag for reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				//加载问题列表
				holder.itemView = LayoutInflater.from(
						PublisherListQuestionActivity.this).inflate(
						R.layout.item_question_list, null);
				//问卷列表内容
				holder.titleText = (TextView) holder.itemView
						.findViewById(R.id.tv_content);
				//sort图片
				holder.sortIcon = (ImageView) holder.itemView
						.findViewById(R.id.iv_sort);
				holder.imageView = (ImageView) holder.itemView
						.findViewById(R.id.iv);
				//加载侧滑删除
				holder.swipeDeleteView = LayoutInflater.from(
						PublisherListQuestionActivity.this).inflate(
						R.layout.swipe_del, null);
				//删除按钮
				holder.deleteLayout = (LinearLayout) holder.swipeDeleteView
						.findViewById(R.id.ll_del);
				//实例化
				convertView = new SwipeItemLayout(holder.itemView,
						holder.swipeDeleteView, null, null);

				//对于convertView 唯一的特性是 每一个Item滑出屏幕的时候滑入屏幕的view(同一个Item)。
				//确保不同的item获取到正确的数据。
				convertView.setTag(holder);
			} else {
				//获取数据
				holder = (ViewHolder) convertView.getTag();
			}
			//滑块
			SwipeItemLayout swipeItemLayout = (SwipeItemLayout) convertView;
			//是否处于排序状态
			if (isSort()) {
				//如果swipe滑块不为空并且处于打开状态
				if (swipeItemLayout != null && swipeItemLayout.isOpen()) {
					//缓动关闭滑块
					swipeItemLayout.smoothCloseMenu();
				}
				//显示排序
				holder.sortIcon.setVisibility(View.VISIBLE);
			} else {
				//隐藏排序
				holder.sortIcon.setVisibility(View.GONE);
			}
			//删除列的监听
			holder.deleteLayout.setOnClickListener(new myListener(
					convertView, position));
			//设置内容
			PubInquiryOptions options2 = options.get(position);

			// Maps the question type to a four-character label; any other type leaves the label
			// null.
			String type = null;
			//如果数据是单选的话
			if (options2.type.equals("RADIO")) {
				type = "【单选】";
			} else if (options2.type.equals("CHECKBOX")) {
				type = "【多选】";
			} else if (options2.type.equals("ESSAY")) {
				type = "【问答】";
			}
			//设置问卷内容
			holder.titleText
					.setText((position + 1) + "." + type + options2.question);
			// Example: for position 9 the prefix "10." is 3 characters long, so the span covers
			// characters 3 to 7, exactly the four-character type label.
			SpannableStringBuilder n = new SpannableStringBuilder(
					holder.titleText.getText().toString());
			n.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.main_1)), (position + 1 + ".").length(),
					(position + 1 + ".").length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.titleText.setText(n);
			//设置图片
			if (options2.imgUrl != null) {
				// Rows are recycled, so the image view has to be shown or hidden again on every
				// call to match the current question.
				holder.imageView.setVisibility(View.VISIBLE);

				// A new BitmapUtils is made for each bound row, and it loads the question's image
				// URL into the row's image view.
				com.lidroid.xutils.BitmapUtils utils = new com.lidroid.xutils.BitmapUtils(
						PublisherListQuestionActivity.this);
				utils.display(holder.imageView, options2.imgUrl);

				// Gathers the image URLs of all questions that have one, in list order, so the
				// zoom listener receives the whole set.
				List<String> mUrl = new ArrayList<String>();
				mUrl.clear();

				for (int i = 0; i < options.size(); i++) {
					if (options.get(i).imgUrl != null) {

						mUrl.add(options.get(i).imgUrl);
					}
				}

				// Copies the collected URLs into an array of the same length for
				// ZoomClickListener.
				String[] url = new String[mUrl.size()];
				for (int i = 0; i < mUrl.size(); i++) {
					url[i] = mUrl.get(i);
				}

				// The listener gets the URL array and this row's position in the question list.
				holder.imageView.setOnClickListener(new ZoomClickListener(
						holder.imageView, url, position));

			} else {
				// Without an image URL the view is hidden, so a recycled row does not show the
				// previous question's picture.
				holder.imageView.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
