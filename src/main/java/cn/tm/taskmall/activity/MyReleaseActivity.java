/*
 * Lists the tasks the signed-in publisher has released, grouped by category (the title text,
 * picked from an action sheet) and by status tab (editing or not started, not paid, in progress,
 * finished). loadData and loadCategory map the title to a request path; fetchTasks requests one
 * page through the inherited getData and appends the rows to one of four lists. An empty reply can
 * chain to another status or another category path. ReleaseAdapter picks which list to show from
 * the shared taskStatus field. Clicking a row opens a detail screen or a pay dialog, and
 * onActivityResult patches the lists and the local balance when a child screen returns result code
 * 1.
 */
package cn.tm.taskmall.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.Notification;
import cn.tm.taskmall.entity.PTaskAll;
import cn.tm.taskmall.entity.PubInquiryOptions;
import cn.tm.taskmall.view.ActionSheet;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.lib.SwipeMenuListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我发布的任务
 */
public class MyReleaseActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Pull-to-refresh list whose header and footer callbacks are set in bindListeners; load-more
	 * is switched off until a page with rows arrives.
	 */
	private SwipeMenuListView listView;
	/**
	 * Status tabs; the checked one decides taskStatus through updateTaskStatus, except in the
	 * editing tab for the categories that chain requests.
	 */
	private RadioButton rbEditing, rbNoPay, rbRunning, rbDone;
	private RelativeLayout btnRight, btnMenu;
	private TextView titleView, dataTipView;
	private ReleaseAdapter adapter;
	/**
	 * Amount for the pending comprehension payment in display units: sampleNum times award,
	 * divided by 100.
	 */
	private double payAmount;
	/**
	 * Balance in the same units as award, one hundred times the displayed amount; it is scaled by
	 * 0.01 before it is compared with payAmount.
	 */
	private double balance;
	private View payLine, editingLine;
	/**
	 * Status values passed with each request; "PAID" and "REJECTED" are also used as literals
	 * elsewhere.
	 */
	private final String STATUS_EDITING = "EDITING";
	private final String STATUS_NOT_PAID = "NOTPAID";
	private final String STATUS_IN_PROGRESS = "INPROGRESS";
	private final String STATUS_FINISHED = "FINISHED";
	/**
	 * 0 for a normal load, 1 once an editing list ran out and requests switched to PAID from the
	 * first window, 2 once a PAID page returned rows; onLoadMore reads this to choose whether to
	 * restart or continue PAID.
	 */
	private int loadStage;
	/**
	 * Rows for the editing tab, including PAID rows and, in the all category, the final NOTPAID
	 * rows of the chain.
	 */
	private List<PTaskAll> editingTasks = new ArrayList<PTaskAll>();
	private List<PTaskAll> inProgressTasks = new ArrayList<PTaskAll>();
	private List<PTaskAll> notPaidTasks = new ArrayList<PTaskAll>();
	private List<PTaskAll> finishedTasks = new ArrayList<PTaskAll>();
	/**
	 * Status of the current request and of what the adapter shows; besides the four constants it
	 * can hold "PAID" while the editing tab chains requests.
	 */
	private String taskStatus;
	/**
	 * Index into the shown list of the row last clicked or whose delete icon was tapped;
	 * onActivityResult removes or updates the row at this index.
	 */
	private int selectedPosition;
	/**
	 * -1 makes loadCategory start the all-category editing chain at inquiries; any other value
	 * makes it reuse requestPath. onLoadMore sets it to 0 and each chain step adds one.
	 */
	private int categoryIndex = -1;
	/**
	 * Current endpoint of the all-category editing chain, advanced by fetchTasks when a path has
	 * no more PAID rows.
	 */
	private String requestPath = "/publishers/inquiries";
	/**
	 * Set while a load-more request is running so footer callbacks do not start a second one;
	 * cleared when the reply is handled.
	 */
	private boolean loadingMore;
	/**
	 * When true, onLoadMore moves the start/stop window forward by ten; an empty reply sets it
	 * false so the next load-more retries the same window.
	 */
	private boolean firstPage = true;// 用于决定 onRefresh 和 onLoadMore 的state

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before initData, which reads the views and starts the first load; the
		// listeners are bound afterwards.
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		bindListeners();
	}

	private void initViews() {
		setContentView(R.layout.activity_myrelease);
		titleView = (TextView) findViewById(R.id.tv_title);
		btnMenu = (RelativeLayout) findViewById(R.id.btn_menu);
		btnRight = (RelativeLayout) findViewById(R.id.btn_right);
		rbEditing = (RadioButton) findViewById(R.id.rb_editing);
		rbNoPay = (RadioButton) findViewById(R.id.rb_nopay);
		rbRunning = (RadioButton) findViewById(R.id.rb_running);
		rbDone = (RadioButton) findViewById(R.id.rb_done);
		listView = (SwipeMenuListView) findViewById(R.id.lv_list);
		dataTipView = (TextView) findViewById(R.id.tv_datatip);
		payLine = findViewById(R.id.pay_line);
		editingLine = findViewById(R.id.editing_line);
		// The progress HUD is created here because loadData and every reply handler show or
		// dismiss it.
		mSVProgressHUD = new SVProgressHUD(this);
		// Snapshot of the stored user's balance; payments and onActivityResult update this copy.
		balance = getUsers(this).remainingMoney;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// isItemClicked is false while a row click is being handled, so the HUD is left up in that
		// case; returning to the screen then allows clicks again.
		if (mSVProgressHUD.isShowing() && !isItemClicked) 
			mSVProgressHUD.dismiss();
		isItemClicked = true;
		
	}

	private void loadData() {
		// The title text is the category key for every later lookup of path, type and status.
		String category = titleView.getText().toString().trim();
		updateTaskStatus();
		if (!mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("加载中...");
			dataTipView.setVisibility(View.GONE);
		}
		// While the HUD is visible this listener consumes every touch, so the list cannot be
		// scrolled or clicked during a load.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mSVProgressHUD.isShowing();
			}
		});
		// Tabs stay disabled until a reply re-enables them, so switching tabs cannot start
		// overlapping loads.
		setTabsEnabled(false);
		// Lists are emptied and the adapter told before the request, so rows from the previous tab
		// or category disappear at once.
		clearLists();
		notifyAdapter();
		loadCategory(category);
	}

	private void bindAdapter(String category) {
		// The adapter is created only once unless prepareReload or resetToAll has set it to null;
		// it is attached again either way.
		if (adapter == null) {
			adapter = new ReleaseAdapter();
		}
		listView.setAdapter(adapter);
	}

	private void initData() {
		// Load-more stays off until fetchTasks receives rows.
		listView.setPullLoadEnable(false);
		start = 0;
		stop = 10;
		Intent intent = getIntent();
		String jump = intent.getStringExtra("jumpPager");
		String options = intent.getStringExtra("options");
		// Default status; loadData's updateTaskStatus replaces it from the checked tab unless the
		// editing tab is checked in a chaining category.
		taskStatus = STATUS_EDITING;
		// Opening with jumpPager "ASKING" shows the answers category, with the tab chosen from
		// options: FINISHED selects done, EDITING selects the editing tab, anything else selects
		// running.
		if ("ASKING".equals(jump)) {
			titleView.setText(getResources().getString(R.string.answers));
			rbEditing.setVisibility(View.VISIBLE);
			rbNoPay.setVisibility(View.GONE);
			rbEditing.setText("未开始");
			rbDone.setText("已完成");

			if (STATUS_FINISHED.equals(options)) {
				rbDone.setChecked(true);
			} else if (STATUS_EDITING.equals(options)) {
				rbEditing.setChecked(true);
			} else {
				rbRunning.setChecked(true);
			}
		} else {
			// Any other entry shows all categories with the running tab checked and the not-paid
			// tab hidden.
			titleView.setText(getResources().getString(R.string.task_all));
			rbEditing.setText("未开始");
			rbRunning.setChecked(true);
			rbNoPay.setVisibility(View.GONE);
			payLine.setVisibility(View.GONE);
		}
		// Enables the tabs and then disables the checked one, so tapping the active tab does not
		// reload.
		setTabsEnabled(true);
		rbEditing.setOnClickListener(this);
		rbNoPay.setOnClickListener(this);
		rbRunning.setOnClickListener(this);
		rbDone.setOnClickListener(this);
		btnMenu.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		loadData();
	}

	private void bindListeners() {
		// 点击提示重新加载
		dataTipView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tip view is shown only for an empty result; tapping it reloads from the
				// first window of ten.
				start = 0;
				stop = 10;
				loadData();
			}
		});

		listView.setXListViewListener(new SwipeMenuListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				String category = titleView.getText().toString().trim();
				listView.setPullLoadEnable(false);
				setTabsEnabled(false);
				// A refresh in the editing tab returns to EDITING, since an earlier chain may have
				// left taskStatus at PAID or NOTPAID.
				if (rbEditing.isChecked()) {
					taskStatus = STATUS_EDITING;

				}
				// 刷新列表
				updateTaskStatus();
				// Resets all chain and paging state so the refresh starts like a fresh load: first
				// window, stage 0 and the inquiries path.
				firstPage = true;
				loadStage = 0;
				start = 0;
				stop = 10;
				requestPath = "/publishers/inquiries";
				categoryIndex = -1;
				clearLists();
				notifyAdapter();
				loadCategory(category);
				// Tabs and the refresh spinner are released here, before the reply arrives.
				setTabsEnabled(true);
				stopLoading();
				listView.setRefreshTime("");
				listView.setFootTextView(getResources().getString(
						R.string.xlistview_footer_hint_normal));
			}

			// 加载下一页：滑动底部，到达listview底部,触发此方法
			@Override
			public void onLoadMore() {
				// Ignored while a previous load-more is pending; loadingMore is cleared by the
				// reply handlers.
				if (!loadingMore) {
					loadingMore = true;
					// 加载数据
					String category = titleView.getText().toString().trim();
					setTabsEnabled(false);
					// The window moves only after a page with rows, e.g. 0–10 becomes 10–20; after
					// an empty reply firstPage is false and the same window is requested again.
					if (firstPage) {
						start = stop;
						stop = stop + 10;
					}

					LogUtils.logInfo(String.valueOf(loadStage));
					// Stage 1: the editing rows ran out, so PAID rows are requested from the first
					// window.
					if (loadStage == 1) {
						taskStatus = "PAID";
						start = 0;
						stop = 10;
					} else if (loadStage == 2) {
						// Stage 2: PAID rows are already showing, so PAID continues with the
						// window just advanced.
						taskStatus = "PAID";
					}

					// A non-negative index makes loadCategory continue with requestPath instead of
					// restarting the chain at inquiries.
					categoryIndex = 0;
					loadCategory(category);
					setTabsEnabled(true);
				}

			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Blocks double taps; the flag is set back in the reply callbacks, in
				// openTaskDetail when no row matches, or in onResume.
				if(isItemClicked){
					isItemClicked = false;
				// Header rows count in position, so they are subtracted to index the task lists.
				selectedPosition = position - listView.getHeaderViewsCount();
				int positin = position - listView.getHeaderViewsCount();
				LogUtils.logDebug("position-->" + positin);
				mSVProgressHUD.showWithStatus("加载中...");
				String category = titleView.getText().toString().trim();
				// In the inquiry category and the all category with the editing tab checked, rows
				// come from editingTasks.
				if ((category.equals(getResources().getString(R.string.question)) || category.equals(getResources().getString(R.string.task_all))) && rbEditing.isChecked()) {
					final PTaskAll task = editingTasks.get(positin);
					// An inquiry still being edited has its questions fetched first, because the
					// in-app editor is not opened when any question is of a matrix type.
					if(STATUS_EDITING.equals(task.status)&&"INQUIRY".equals(task.type)){
						String idUrl = "/publishers/inquiries" +"/"+task.id+"/questions";
						getData(idUrl, STATUS_EDITING, new DataBackCallback() {
							
							@Override
							public void onDataBackListener(String data, int code) {
								boolean flag = false;
								// A non-empty reply is parsed; a parse failure leaves the list
								// null and the editor opens.
								if(!data.equals("")){
									Gson gson = new Gson();
									List<PubInquiryOptions>pubInquiryOptions = null;
									try {
										pubInquiryOptions = gson.fromJson(data, new TypeToken<List<PubInquiryOptions>>(){}.getType());
									} catch (JsonSyntaxException e) {
										e.printStackTrace();
									}
									if(pubInquiryOptions != null){
										for(int i = 0;i <pubInquiryOptions.size();i++){
											if("MATRIX_RADIO".equals(pubInquiryOptions.get(i).type)||"MATRIX_CHECKBOX".equals(pubInquiryOptions.get(i).type)){
												flag = true;
												break;
											}
										}
									}
									mSVProgressHUD.dismiss();
									// A matrix question shows a toast instead of opening the
									// editor and allows clicks again.
									if(flag){
										isItemClicked = true;
										ToastUtils.showMessage(MyReleaseActivity.this, "请去网站(www.publisher-portal.example)完成此操作!");
									}else{
										Intent intent = new Intent(MyReleaseActivity.this, PublisherQuestionActivity.class);
										intent.putExtra("title", task.title);
										intent.putExtra("discription", task.description);
										intent.putExtra("id", task.id);
										startActivity(intent);
									}
								}else{
									// An empty question list opens the editor straight away.
									isItemClicked = true;
									mSVProgressHUD.dismiss();
									Intent intent = new Intent(MyReleaseActivity.this, PublisherQuestionActivity.class);
									intent.putExtra("title", task.title);
									intent.putExtra("discription", task.description);
									intent.putExtra("id", task.id);
									startActivity(intent);
								}
							}
						});
					}else{
						// REJECTED rows are looked up as EDITING so openTaskDetail reads them from
						// editingTasks; otherwise the row's own status is used. This changes the
						// shared taskStatus field.
						if(task.status != null){
							if(task.status.equals("REJECTED"))
								taskStatus = STATUS_EDITING;
							else
								taskStatus = task.status;
						}
						
						openTaskDetail(taskStatus, positin);
					}
				} else {
					// Other categories and tabs take the status from the checked tab before
					// choosing a list.
					updateTaskStatus();
					// The comprehension category has no detail screen here; it only offers payment
					// for unpaid tasks.
					if (category.equals(getResources().getString(R.string.guess))) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								MyReleaseActivity.this);
						if (taskStatus.equals(STATUS_NOT_PAID)) {
							PTaskAll task = notPaidTasks.get(positin);
							// Amount rounded to two places: sampleNum 20 and award 150 give 3000 /
							// 100 = 30.00.
							payAmount = Double.parseDouble(DecimalMath.divideToString(task.sampleNum * task.award, 100.0, 2));
							builder.setMessage("您需要支付［" + DecimalMath.format2(payAmount) + " 元],是否确认支付？");
						} else {
							builder.setMessage("查看详情请至PC端操作");
						}
						builder.setTitle(getResources().getString(
								R.string.dialog_title));
						// 添加AlertDialog.Builder对象的setPositiveButton()方法
						builder.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										if (taskStatus
												.equals(STATUS_NOT_PAID)) {
											// Balance is scaled to display units for the check: a
											// balance of 2500 gives 25.00, less than 30.00, so the
											// toast is shown and no request is sent.
											if (payAmount > DecimalMath.multiply2(balance, 0.01)) {
												ToastUtils.showMessage(
														MyReleaseActivity.this,
														"余额不足，无法支付任务");
											} else {
												// The payment type sent for this category; the id is
												// read again through selectedPosition, set when the
												// row was clicked.
												String title = "COMPREHENSION";
												payTask(
														title,
														notPaidTasks
																.get(selectedPosition).id);
											}
										} else {

											dialog.dismiss();
										}
									}
								});

						// 添加AlertDialog.Builder对象的setNegativeButton()方法
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						// The HUD is dismissed and clicks are allowed again as soon as the dialog
						// is up, since no request is pending.
						builder.create().show();
						mSVProgressHUD.dismiss();
						isItemClicked = true;
					} else {
						// In the all category's editing tab a row without a status is treated as
						// NOTPAID; openTaskDetail still reads such rows from editingTasks.
						if (category.equals(getResources().getString(R.string.task_all)) && rbEditing.isChecked() && TextUtils.isEmpty(editingTasks.get(positin).status)) {
							taskStatus = STATUS_NOT_PAID;
						}
						openTaskDetail(taskStatus, positin);
					}
				}
			}
			}
		});
	}

	/**
	 * Finds the clicked row in the list matching taskStatus, works out which status the detail
	 * screen should receive, and passes it with the task id and type to the inherited
	 * getPublisherData.
	 */
	private void openTaskDetail(String taskStatus, int positin) {
		PTaskAll task = null;
		LogUtils.logInfo("前--> "+String.valueOf(balance));
		// PAID and REJECTED rows live in editingTasks along with EDITING ones.
		if (STATUS_EDITING.equals(taskStatus) || "PAID".equals(taskStatus)
				|| "REJECTED".equals(taskStatus)) {
			task = editingTasks.get(positin);
		} else if (STATUS_NOT_PAID.equals(taskStatus)) {

			String category = titleView.getText().toString();
			// NOTPAID rows of the all category's editing tab were appended to editingTasks by
			// fetchTasks, so they are read from there.
			if ("全部".equals(category) && rbEditing.isChecked()) {
				task = editingTasks.get(positin);
			} else {
				task = notPaidTasks.get(positin);
			}
		} else if (STATUS_IN_PROGRESS.equals(taskStatus)) {
			task = inProgressTasks.get(positin);
		} else if (STATUS_FINISHED.equals(taskStatus)) {
			task = finishedTasks.get(positin);
		}
		if (task != null) {
			Notification data = new Notification();
			// In the editing tab, types other than the five listed here receive the activity
			// status, except OFFLINEBOOST which is always sent as NOTPAID.
			if (rbEditing.isChecked()) {
				if (!"ONLINEBOOST".equals(task.type) && !"ECOMMERCE".equals(task.type)
					&& !"ASKING".equals(task.type) && !"ERRAND".equals(task.type)
					&& !"OTHER".equals(task.type)) {
					if("OFFLINEBOOST".equals(task.type)){
						data.taskStatus = STATUS_NOT_PAID;
					}else{
						data.taskStatus = this.taskStatus;
					}		
				} else {
					// The five listed types receive their own status; REJECTED and null both
					// become EDITING.
					if(task.status != null){
						if("REJECTED".equals(task.status))
							data.taskStatus = STATUS_EDITING;
						else
							data.taskStatus = task.status;
					}else
						data.taskStatus = STATUS_EDITING;
				}
			} else {
				data.taskStatus = this.taskStatus;
			}
			data.taskId = task.id;
			data.taskType = task.type;
			getPublisherData(data, getUsers(MyReleaseActivity.this));			
		} else {
			// With no matching list no screen opens, so clicks are allowed again here.
			isItemClicked = true;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen removes any HUD still shown.
		mSVProgressHUD.dismiss();
	}

	/**
	 * Maps the category title to its endpoint and sends the first request through fetchTasks; an
	 * unknown title leaves the path empty.
	 */
	private void loadCategory(String category) {
		String path = "";
		if (category.equals(getResources().getString(R.string.question))) {
			path = "/publishers/inquiries";
		} else if (category.equals(getResources().getString(R.string.guess))) {
			path = "/publishers/comprehensions";
		} else if (category.equals(getResources().getString(R.string.famous))) {
			path = "/publishers/offlineboosts";
		} else if (category.equals(getResources().getString(R.string.onreviews))) {
			path = "/publishers/onlineboosts";
		} else if (category.equals(getResources()
				.getString(R.string.electricity))) {
			path = "/publishers/ecommerces";
		} else if (category.equals(getResources().getString(R.string.errands))) {
			path = "/publishers/errands";
		} else if (category.equals(getResources().getString(R.string.answers))) {
			path = "/publishers/askings";
		} else if (category.equals(getResources().getString(R.string.other))) {
			path = "/publishers/others";
		} else if (category.equals(getResources().getString(R.string.task_all))) {
			// In the all category, tabs other than editing use one combined endpoint.
			if(!rbEditing.isChecked()){
				path = "/publishers/all";
			} else{
				// -1 starts the editing chain at inquiries; otherwise the chain continues at
				// requestPath, and the combined endpoint at the end of the chain is queried as
				// NOTPAID.
				if(categoryIndex == -1){
					path = "/publishers/inquiries";
				} else {
					path = requestPath;
					if("/publishers/all".equals(requestPath)){
						taskStatus = STATUS_NOT_PAID;
					}
				}
				
			}
		}

		// For comprehension, offline boost and the all category outside the editing tab, the
		// status is taken from the tab; for the other categories the status set by the chain or
		// the caller is kept.
		if (!category.equals(getResources().getString(R.string.onreviews))
				&& !category.equals(getResources().getString(
						R.string.electricity))
				&& !category.equals(getResources().getString(R.string.answers))
				&& !category.equals(getResources().getString(R.string.question))
				&& !category.equals(getResources().getString(R.string.other))
				&& !category.equals(getResources().getString(R.string.errands))
				&& !rbEditing.isChecked()) {
			updateTaskStatus();
		}

		fetchTasks(path, taskStatus);
	}

	/**
	 * Empties all four lists so whichever list the adapter picks starts blank.
	 */
	private void clearLists() {
		if (editingTasks != null) {
			editingTasks.clear();
		}
		if (notPaidTasks != null) {
			notPaidTasks.clear();
		}
		if (inProgressTasks != null) {
			inProgressTasks.clear();
		}
		if (finishedTasks != null) {
			finishedTasks.clear();
		}
	}

	@Override
	public void onClick(View v) {
		// Tab clicks clear lists and paging; the back and menu buttons keep them.
		if (v.getId() != R.id.btn_right && v.getId() != R.id.btn_menu) {
			prepareReload(v);
		}
		// Selecting the editing tab restarts at EDITING, and in the all category restarts the path
		// chain at inquiries.
		if (rbEditing.isChecked()) {
			taskStatus = STATUS_EDITING;
			if(getResources().getString(R.string.task_all)
				.equals(titleView.getText().toString())){
				requestPath = "/publishers/inquiries";
			}
		}
		// Any click drops a PAID stage so the next load-more does not continue a stale PAID
		// sequence.
		loadStage = 0;
		switch (v.getId()) {
		case R.id.btn_menu:
			finish(this);
			break;
		case R.id.btn_right:
			// The sheet style theme is applied before the sheet is built.
			setTheme(R.style.ActionSheetStyleIOS7);
			showTaskTypeSheet();
			break;

		// Each tab forces firstPage and reloads; the status comes from updateTaskStatus inside
		// loadData.
		case R.id.rb_editing:
			firstPage = true;
			loadData();
			break;
		case R.id.rb_nopay:
			firstPage = true;
			loadData();
			break;
		case R.id.rb_running:
			firstPage = true;
			loadData();
			break;
		case R.id.rb_done:
			firstPage = true;
			loadData();
			break;
		default:
			break;
		}
	}

	/**
	 * Resets the window to the first ten and drops the adapter so the next reply creates and
	 * attaches a new one.
	 */
	protected void prepareReload(View v) {
		start = 0;
		stop = 10;
		if (v.getId() != R.id.btn_menu && v.getId() != R.id.btn_right){
			listView.setPullLoadEnable(false);
			clearLists();
			notifyAdapter();
		}
		adapter = null;

	}

	/**
	 * Shows the nine categories in a fixed order; the handler depends on that order (0 inquiry, 1
	 * comprehension, 2 offline boost, 3 online reviews, 4 e-commerce, 5 answers, 6 errands, 7
	 * other, 8 all).
	 */
	protected void showTaskTypeSheet() {
		ActionSheet menuView = new ActionSheet(this);
		final String[] menuItems = {
				getResources().getString(R.string.question),
				getResources().getString(R.string.guess),
				getResources().getString(R.string.famous),
				getResources().getString(R.string.onreviews),
				getResources().getString(R.string.electricity),
				getResources().getString(R.string.answers),
				getResources().getString(R.string.errands),
				getResources().getString(R.string.other),
				getResources().getString(R.string.task_all) };
		menuView.addItems(menuItems);
		menuView.setItemClickListener(new ActionSheet.MenuItemClickListener() {

			@Override
			public void onItemClick(int itemPosition) {
				// Tab labels are reset first and then overridden per category below.
				rbEditing.setText("编辑中");
				rbDone.setText("已完成");
				//点击事件，根据任务类型显示相应的tab
				if(itemPosition == 0 || itemPosition == menuItems.length-1 
						|| itemPosition == 3 || itemPosition == 4 || itemPosition == 5
						|| itemPosition == 6 || itemPosition == 7){
					rbEditing.setVisibility(View.VISIBLE);
					editingLine.setVisibility(View.VISIBLE);
					rbNoPay.setVisibility(View.GONE);
					payLine.setVisibility(View.GONE);
					
					
				}else{
					rbNoPay.setVisibility(View.VISIBLE);
					payLine.setVisibility(View.VISIBLE);
					rbEditing.setVisibility(View.GONE);
					editingLine.setVisibility(View.GONE);
				}
				// Each case sets the title and reloads through resetToAll only if the category
				// actually changed, so choosing the current category again does nothing more.
				switch (itemPosition) {
				case 0:
					rbEditing.setText("未开始");
					String category = titleView.getText().toString().trim();
					titleView.setText(getResources().getString(
							R.string.question));
					if (!category.equals(titleView.getText().toString().trim())) {
						category = titleView.getText().toString().trim();
						resetToAll();
					}
					break;
				case 1:
					category = titleView.getText().toString().trim();
					titleView.setText(getResources().getString(R.string.guess));
					if (!category.equals(titleView.getText().toString().trim())) {
						category = titleView.getText().toString().trim();
						resetToAll();
					}
					break;
				case 2:
					category = titleView.getText().toString().trim();
					titleView.setText(getResources()
							.getString(R.string.famous));
					if (!category.equals(titleView.getText().toString().trim())) {
						category = titleView.getText().toString().trim();
						resetToAll();
					}
					break;
				// Online reviews and e-commerce label the done tab with the ended wording instead
				// of the completed one.
				case 3:
					rbEditing.setText("未开始");
					rbDone.setText("已结束");
					category = titleView.getText().toString().trim();
					titleView.setText(getResources().getString(
							R.string.onreviews));
					if (!category.equals(titleView.getText().toString().trim())) {
						category = titleView.getText().toString().trim();
						resetToAll();
					}
					break;
				case 4:
					rbEditing.setText("未开始");
					rbDone.setText("已结束");
					category = titleView.getText().toString().trim();
					titleView.setText(getResources().getString(
							R.string.electricity));
					if (!category.equals(titleView.getText().toString().trim())) {
						category = titleView.getText().toString().trim();
						resetToAll();
					}
					break;
				case 5:
					rbEditing.setText("未开始");
					rbDone.setText("已完成");
					category = titleView.getText().toString().trim();
					titleView
							.setText(getResources().getString(R.string.answers));
					if (!category.equals(titleView.getText().toString().trim())) {
						category = titleView.getText().toString().trim();
						resetToAll();
					}
					break;
				case 6:
					rbEditing.setText("未开始");
					rbDone.setText("已完成");
					category = titleView.getText().toString().trim();
					titleView
							.setText(getResources().getString(R.string.errands));
					if (!category.equals(titleView.getText().toString().trim())) {
						category = titleView.getText().toString().trim();
						resetToAll();
					}
					break;
				case 7:
					rbEditing.setText("未开始");
					rbDone.setText("已完成");
					category = titleView.getText().toString().trim();
					titleView.setText(getResources().getString(R.string.other));
					if (!category.equals(titleView.getText().toString().trim())) {
						category = titleView.getText().toString().trim();
						resetToAll();
					}
					break;
				case 8:
					rbEditing.setText("未开始");
					category = titleView.getText().toString().trim();
					titleView.setText(getResources().getString(
							R.string.task_all));
					if (!category.equals(titleView.getText().toString().trim())) {
						category = titleView.getText().toString().trim();
						resetToAll();
					}
					break;
				default:
					break;
				}
			}
		});
		menuView.setCancelableOnTouchMenuOutside(true);
		menuView.showMenu();
	}

	/**
	 * Switches to the running tab, resets paging and the adapter, and reloads for the category now
	 * in the title.
	 */
	private void resetToAll() {
		listView.setPullLoadEnable(false);
		start = 0;
		stop = 10;
		rbRunning.setChecked(true);
		String category = titleView.getText().toString();
		// When the editing tab is still checked in the all category, the path chain is restarted
		// at inquiries with EDITING.
		if ("全部".equals(category) && rbEditing.isChecked()) {
			categoryIndex = -1;
			requestPath = "/publishers/inquiries";
			taskStatus = STATUS_EDITING;
		}
		clearLists();
		notifyAdapter();
		adapter = null;
		loadData();
	}

	/**
	 * Enables or disables all four tabs, then always disables the checked one so it cannot trigger
	 * a duplicate reload.
	 */
	public void setTabsEnabled(boolean flag) {
		rbEditing.setEnabled(flag);
		rbNoPay.setEnabled(flag);
		rbRunning.setEnabled(flag);
		rbDone.setEnabled(flag);

		if (rbEditing.isChecked()) {
			rbEditing.setEnabled(false);
		} else if (rbNoPay.isChecked()) {
			rbNoPay.setEnabled(false);
		} else if (rbRunning.isChecked()) {
			rbRunning.setEnabled(false);
		} else if (rbDone.isChecked()) {
			rbDone.setEnabled(false);
		}
	}

	/**
	 * Derives taskStatus from the checked tab; the adapter calls it on every getCount, so the list
	 * shown follows the tab.
	 */
	private void updateTaskStatus() {
		String title = titleView.getText().toString();
		if (rbEditing.isChecked()) {
			// In the editing tab only comprehension and offline boost are forced to EDITING; for
			// the seven listed categories the chaining code owns taskStatus, so PAID or NOTPAID
			// set there are kept.
			if (!getResources().getString(R.string.task_all).equals(title)
					&& !getResources().getString(R.string.onreviews).equals(title)
					&& !getResources().getString(R.string.electricity).equals(title)
					&& !getResources().getString(R.string.question).equals(title)
					&& !getResources().getString(R.string.answers).equals(title)
					&& !getResources().getString(R.string.errands).equals(title)
					&& !getResources().getString(R.string.other).equals(title))
				taskStatus = STATUS_EDITING;
		} else if (rbNoPay.isChecked()) {
			taskStatus = STATUS_NOT_PAID;
		} else if (rbRunning.isChecked()) {
			taskStatus = STATUS_IN_PROGRESS;
		} else if (rbDone.isChecked()) {
			taskStatus = STATUS_FINISHED;
		}
	}

	// 数据获取以及加载更多实现
	private void fetchTasks(final String path, final String status) {

		LogUtils.logInfo("status--> " + status);

		getData(path, status, new DataBackCallback() {

			@Override
			public void onDataBackListener(String data, int code) {
				LogUtils.logInfo(status);
				// An empty string means no rows for this window.
				if (data.equals("")) {
					if (STATUS_EDITING.equals(status)) {
						// For the six chaining paths, no editing rows moves on to PAID from the
						// first window with stage 1 before anything is shown.
						if ("/publishers/onlineboosts".equals(path)
								|| "/publishers/ecommerces".equals(path)
								|| "/publishers/askings".equals(path)
								|| "/publishers/inquiries".equals(path)
								|| "/publishers/errands".equals(path)
								|| "/publishers/others".equals(path)) {
							taskStatus = "PAID";
							start = 0;
							stop = 10;
							loadStage = 1;
							fetchTasks(path, taskStatus);
							return;
						}
						onListLoaded(editingTasks);
					} else if (STATUS_NOT_PAID.equals(status)) {
						// The window is stepped back by ten to undo the advance made by
						// onLoadMore; a first-window reply goes from 0–10 to 0–0.
						stop = stop - 10;
						String category = titleView.getText().toString();
						// NOTPAID on the all category's editing tab is the end of the chain: rows
						// gathered so far are shown, or the empty state if there are none.
						if ("全部".equals(category) && rbEditing.isChecked()) {
							if(editingTasks.size() == 0){
								onListLoaded(editingTasks);
							}else{
								if(adapter == null){
									adapter = new ReleaseAdapter();
									listView.setAdapter(adapter);
								}else{
									adapter.notifyDataSetChanged();
								}
								mSVProgressHUD.dismiss();
								listView.setPullLoadEnable(true);
								setTabsEnabled(true);
							}
							loadingMore = false;
							stopLoading();
							listView.setFootTextView(getResources().getString(R.string.xlistview_footer_hint_nodata));
						} else {
							onListLoaded(notPaidTasks);
							loadingMore = false;
							stopLoading();
						}
					} else if (STATUS_IN_PROGRESS.equals(status)) {
						onListLoaded(inProgressTasks);
						loadingMore = false;
						stopLoading();
						listView.setFootTextView(getResources().getString(
								R.string.xlistview_footer_hint_nodata));
					} else if (STATUS_FINISHED.equals(status)) {
						onListLoaded(finishedTasks);
						loadingMore = false;
						stopLoading();
						listView.setFootTextView(getResources().getString(
								R.string.xlistview_footer_hint_nodata));
					}else if("PAID".equals(status)){
						String title = titleView.getText().toString();
						// Also a chain end: no further path is tried after the combined endpoint.
						if(title.equals(getResources().getString(R.string.task_all))
								&&"/publishers/all".equals(path)){
							if(editingTasks.size() == 0){
								onListLoaded(editingTasks);
							}
							listView.setFootTextView(getResources().getString(R.string.xlistview_footer_hint_nodata));
							return;
						}
						// In the all category the chain moves on: inquiries, online boosts,
						// e-commerce, askings, errands, others, then the combined endpoint. E.g.
						// PAID on askings is empty, so errands is requested next as EDITING from
						// window 0–10.
						if(title.equals(getResources().getString(R.string.task_all))){
							categoryIndex += 1;
							if("/publishers/inquiries".equals(path)){
								requestPath = "/publishers/onlineboosts";
							}else if("/publishers/onlineboosts".equals(path)){
								requestPath = "/publishers/ecommerces";
							}else if("/publishers/ecommerces".equals(path)){
								requestPath = "/publishers/askings";
							}else if("/publishers/askings".equals(path)){
								requestPath = "/publishers/errands";
							}else if("/publishers/errands".equals(path)){
								requestPath = "/publishers/others";
							}else if("/publishers/others".equals(path)){
								requestPath = "/publishers/all";
							}
							// Only the combined endpoint is queried as NOTPAID; every category
							// path starts again at EDITING.
							if("/publishers/all".equals(requestPath)){
								taskStatus=STATUS_NOT_PAID;
								start = 0;
								stop = 10;
							}else{
								taskStatus =STATUS_EDITING;
								start = 0;
								stop = 10;
							}
							loadStage = 0;
							fetchTasks(requestPath, taskStatus);
							return;
						}
						// A single category has no next path, so the PAID window is stepped back
						// and the accumulated rows, or the empty state, are shown.
						stop = stop - 10;
						if(editingTasks.size() == 0){
							onListLoaded(editingTasks);
						}else{
							if(adapter == null){
								adapter = new ReleaseAdapter();
								listView.setAdapter(adapter);
							}else{
								adapter.notifyDataSetChanged();
							}
							mSVProgressHUD.dismiss();
							listView.setPullLoadEnable(true);
							setTabsEnabled(true);
						}
						loadingMore = false;
						stopLoading();
						listView.setFootTextView(getResources().getString(R.string.xlistview_footer_hint_nodata));
					}
					// After any empty reply the next load-more reuses the current window instead
					// of moving past it.
					firstPage = false;
					if(!STATUS_EDITING.equals(status))
						listView.setFootTextView(getResources().getString(R.string.xlistview_footer_hint_nodata));
				} else {
					List<PTaskAll> taskAll = null;
					Gson gson = new Gson();
					try {
						taskAll = gson.fromJson(data,
								new TypeToken<List<PTaskAll>>() {
								}.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					// Unparseable data only stops the list animations; lists and the HUD are left
					// as they are.
					if (taskAll == null) {
						stopLoading();
					} else {
						// Reaching rows in PAID means the next load-more continues PAID instead of
						// restarting it.
						if("PAID".equals(status))
							loadStage = 2;
						firstPage = true;
						listView.setFootTextView(getResources().getString(
								R.string.xlistview_footer_hint_normal));
						String category = titleView.getText().toString();
						// Rows with no type get one from the category, or in the all category's
						// editing tab from the path, because the adapter chooses icons and layout
						// by type.
						String type = "";
						if (category
								.equals(getResources().getString(R.string.question))) {
							type = "INQUIRY";
						} else if (category.equals(getResources().getString(
								R.string.famous))) {
							type = "OFFLINEBOOST";
						} else if (category.equals(getResources().getString(
								R.string.onreviews))) {
							type = "ONLINEBOOST";
						} else if (category.equals(getResources().getString(
								R.string.electricity))) {
							type = "ECOMMERCE";
						} else if (category.equals(getResources().getString(
								R.string.answers))) {
							type = "ASKING";
						} else if (category.equals(getResources().getString(
								R.string.errands))) {
							type = "ERRAND";
						}else if (category.equals(getResources().getString(
								R.string.other))) {
							type = "OTHER";
						}else if ("全部".equals(category) && rbEditing.isChecked()) {
							if("/publishers/inquiries".equals(path)){
								type = "INQUIRY";
							} else if ("/publishers/onlineboosts".equals(path)) {
								type = "ONLINEBOOST";
							} else if ("/publishers/ecommerces".equals(path)) {
								type = "ECOMMERCE";
							} else if ("/publishers/askings".equals(path)) {
								type = "ASKING";
							} else if ("/publishers/errands".equals(path)) {
								type = "ERRAND";
							} else if ("/publishers/others".equals(path)) {
								type = "OTHER";
							}
						}
						if (!"".equals(type))
							for (PTaskAll ptask : taskAll) {
								if (ptask.type == null)
									ptask.type = type;
							}

						dataTipView.setVisibility(View.GONE);
						// Rows go to the list matching the status, with PAID and the chain's final
						// NOTPAID rows joining editingTasks.
						if (STATUS_EDITING.equals(status)||"PAID".equals(status))
							editingTasks.addAll(taskAll);
						else if (STATUS_NOT_PAID.equals(status)) {
							if ("全部".equals(category) && rbEditing.isChecked()) {
								editingTasks.addAll(taskAll);
							} else {
								notPaidTasks.addAll(taskAll);
							}
						}else if (STATUS_IN_PROGRESS.equals(status))
							inProgressTasks.addAll(taskAll);
						else if (STATUS_FINISHED.equals(status))
							finishedTasks.addAll(taskAll);
						// The editing tab keeps fetching until it holds at least five rows: an
						// EDITING reply on a chaining path switches to PAID from the first window;
						// otherwise the window moves on by ten. E.g. three editing inquiries
						// trigger a PAID 0–10 request.
						if(rbEditing.isChecked()&&(editingTasks.size()<5)){
							if(("/publishers/inquiries".equals(path)||"/publishers/onlineboosts".equals(path)
									||"/publishers/ecommerces".equals(path)||"/publishers/askings".equals(path)
									||"/publishers/errands".equals(path)||"/publishers/others".equals(path))){
								if(STATUS_EDITING.equals(status)){
									taskStatus = "PAID";
									start = 0;
									stop = 10;
									loadStage = 1;
								}else{
									start = stop;
									stop = stop + 10;
								}
							}else{
								start = stop;
								stop = stop + 10;
							}
							fetchTasks(path, taskStatus);
							return;
						}
						// Enough rows: the adapter is attached or refreshed and the HUD, tabs and
						// load-more are released.
						if(adapter == null){
							adapter = new ReleaseAdapter();
							listView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
						listView.setPullLoadEnable(true);
						setTabsEnabled(true);
						loadingMore = false;
						stopLoading();
						mSVProgressHUD.dismiss();
					}
				}
			}
		});

	}

	/**
	 * Enables load-more when the list already holds rows and otherwise shows the empty state; with
	 * rows it does not dismiss the HUD or refresh the adapter itself.
	 */
	private <T> void onListLoaded(List<T> items) {
		if (items.size() > 0) {
			firstPage = true;
			listView.setPullLoadEnable(true);
		} else {
			showEmptyState();
		}
	}

	/**
	 * Clears every list and attaches the adapter, creating it if needed, so the list shows zero
	 * rows and the tap-to-reload tip view takes its place.
	 */
	private void showEmptyState() {
		setTabsEnabled(true);
		mSVProgressHUD.dismiss();
		dataTipView.setVisibility(View.VISIBLE);
		listView.setPullLoadEnable(false);
		clearLists();
		notifyAdapter();
		bindAdapter(titleView.getText().toString());
		stopLoading();
	}

	private void notifyAdapter() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * 支付订单
	 */
	protected void payTask(String type, String id) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", type);
		map.put("taskId", id);
		Payments("/accounts/payments", map, new DataBackCallback() {

			@Override
			public void onDataBackListener(String data, int code) {
				// Only HTTP 204 counts as success; any other code leaves the balance and lists
				// unchanged.
				if (code == 204) {
					DialogUtils.showDialog(MyReleaseActivity.this, "支付成功", null);
					// payAmount is in display units, so it is multiplied by 100 to match balance:
					// 30.00 becomes 3000.
					balance = DecimalMath.subtract2(balance, DecimalMath.multiply2(payAmount, 100.0));
					loadData();
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 is what the screens started from here return; other codes are ignored.
		if (resultCode == 1) {
			int paymoney = data.getIntExtra("payMoney", 0);
			String flag = data.getStringExtra("type");

			LogUtils.logInfo("paymoney ---> " + paymoney);
			LogUtils.logInfo("type ---> " + flag);

			// payMoney arrives in the same units as balance and is subtracted directly.
			balance = DecimalMath.subtract2(balance, paymoney);
			updateTaskStatus();

			LogUtils.logInfo(String.valueOf(balance));

			// A non-zero payment is written to the stored user; otherwise balance is reloaded from
			// it.
			if (paymoney != 0) {
				users = getUsers(this);
				users.remainingMoney = balance;// 更新本地的余额
				setUsers(users);
			}else
				balance = getUsers(this).remainingMoney;

			LogUtils.logInfo(String.valueOf(getUsers(this).remainingMoney));

			// The editing tab (or EDITING status) for the seven chaining categories patches
			// editingTasks at selectedPosition: a delete extra removes the row, a status extra
			// updates it. The early return skips the HUD dismiss at the end.
			if (taskStatus.equals(STATUS_EDITING)||rbEditing.isChecked()) {
				if (titleView.getText().toString().equals(getResources().getString(R.string.onreviews))||
						titleView.getText().toString().equals(getResources().getString(R.string.electricity))||
						titleView.getText().toString().equals(getResources().getString(R.string.answers))||
						titleView.getText().toString().equals(getResources().getString(R.string.errands))||
						titleView.getText().toString().equals(getResources().getString(R.string.other))||
						titleView.getText().toString().equals(getResources().getString(R.string.question))||
						titleView.getText().toString().equals(getResources().getString(R.string.task_all))) {
					if(data.getBooleanExtra("delete", false)){
						editingTasks.remove(selectedPosition);
						adapter.notifyDataSetChanged();
						if(editingTasks.size() == 0){
							listView.setPullLoadEnable(false);
							dataTipView.setVisibility(View.VISIBLE);
						}
					} else {
						if(data.getStringExtra("status") != null){
							editingTasks.get(selectedPosition).status = data.getStringExtra("status");
							adapter.notifyDataSetChanged();
						}
					}	
					return;
				}
			} else if (taskStatus.equals(STATUS_NOT_PAID)) {
				if (titleView.getText().toString().equals(getResources().getString(R.string.task_all))) {
					notPaidTasks.remove(selectedPosition);
					adapter.notifyDataSetChanged();
					if(notPaidTasks.size() == 0){
						listView.setPullLoadEnable(false);
						dataTipView.setVisibility(View.VISIBLE);
					}
					return;
				} else {
					notPaidTasks.remove(selectedPosition);
					adapter.notifyDataSetChanged();
					if (notPaidTasks.size() == 0){
						dataTipView.setVisibility(View.VISIBLE);
						listView.setPullLoadEnable(false);
					}
				}
			} else if (taskStatus.equals(STATUS_IN_PROGRESS)) {
				// Any returning result removes the in-progress row at selectedPosition.
				inProgressTasks.remove(selectedPosition);
				adapter.notifyDataSetChanged();
				if (inProgressTasks.size() == 0){
					dataTipView.setVisibility(View.VISIBLE);
					listView.setPullLoadEnable(false);
				}
			} else if (taskStatus.equals(STATUS_FINISHED)) {
				// A finished row is removed only when it went back to in progress or was deleted.
				if(STATUS_IN_PROGRESS.equals(data.getStringExtra("status"))||data.getBooleanExtra("delete", false)){
					finishedTasks.remove(selectedPosition);
					adapter.notifyDataSetChanged();
					if (finishedTasks.size() == 0){
						dataTipView.setVisibility(View.VISIBLE);
						listView.setPullLoadEnable(false);
					}
				}	
					
			}
			// Reached by every branch except the early returns.
			mSVProgressHUD.dismiss();
			stopLoading();
		}
	}

	// 任务列表适配器
	class ReleaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Recomputed here so the row count follows the checked tab when the list lays out.
			updateTaskStatus();
			if (taskStatus.equals(STATUS_EDITING)||taskStatus.equals("PAID")) {
				return editingTasks.size();
			} else if (taskStatus.equals(STATUS_NOT_PAID)) {
				String category = titleView.getText().toString();
				if ("全部".equals(category) && rbEditing.isChecked()) {
					return editingTasks.size();
				} else {
					return notPaidTasks.size();
				}
			} else if (taskStatus.equals(STATUS_IN_PROGRESS)) {
				return inProgressTasks.size();
			} else if (taskStatus.equals(STATUS_FINISHED)) {
				return finishedTasks.size();
			}
			return 0;
		}

		/**
		 * Rows are looked up by position in the activity's lists, not through getItem or
		 * getItemId.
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
			ViewHolder holder;
			// Row views are recycled; lookups are cached in a ViewHolder stored as the tag.
			if (convertView == null) {
				convertView = View.inflate(MyReleaseActivity.this,
						R.layout.item_ptaskall, null);

				holder = new ViewHolder();
				holder.deleteIcon =  (ImageView) convertView.findViewById(R.id.iv_del);
				holder.answerIcon = (ImageView) convertView.findViewById(R.id.iv_answers_icon);
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_tasktitle);
				holder.rewardText = (TextView) convertView.findViewById(R.id.tv_reward);
				holder.descText = (TextView) convertView.findViewById(R.id.tv_taskdesc);
				holder.questionNumText = (TextView) convertView.findViewById(R.id.tv_questionnumber);
				holder.locationText =  (TextView) convertView.findViewById(R.id.tv_location);
				holder.enrollText = (TextView) convertView.findViewById(R.id.tv_enrollNum);
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
				holder.startLocText = (TextView) convertView.findViewById(R.id.tv_startlocation);
				holder.stopLocText = (TextView) convertView.findViewById(R.id.tv_stoplocation);
				holder.startLocLayout = (LinearLayout) convertView.findViewById(R.id.ll_startlocation);
				holder.stopLocLayout = (LinearLayout) convertView.findViewById(R.id.ll_stoplocation);
				holder.locationLayout = (LinearLayout) convertView.findViewById(R.id.ll_location);
				holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.ll_time);
				holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Every visibility and color is reset before binding because bindItem and
			// applyLightColors only change some views, and a recycled row would keep the previous
			// row's state.
			holder.questionNumText.setVisibility(View.VISIBLE);
			holder.rewardText.setVisibility(View.VISIBLE);
			holder.descText.setVisibility(View.VISIBLE);
			holder.startLocLayout.setVisibility(View.VISIBLE);
			holder.stopLocLayout.setVisibility(View.VISIBLE);
			holder.locationLayout.setVisibility(View.VISIBLE);
			holder.timeLayout.setVisibility(View.VISIBLE);
			holder.enrollText.setVisibility(View.VISIBLE);
			holder.titleText.setVisibility(View.VISIBLE);
			holder.deleteIcon.setVisibility(View.GONE);
			holder.answerIcon.setVisibility(View.GONE);
			
			holder.questionNumText.setTextColor(getResources().getColor(R.color.dark_textcolor));
			holder.rewardText.setTextColor(getResources().getColor(R.color.dark_textcolor));
			holder.descText.setTextColor(getResources().getColor(R.color.general));
			holder.enrollText.setTextColor(getResources().getColor(R.color.dark_textcolor));
			holder.locationText.setTextColor(getResources().getColor(R.color.dark_textcolor));
			holder.timeText.setTextColor(getResources().getColor(R.color.dark_textcolor));
			holder.titleText.setTextColor(getResources().getColor(R.color.unread));
			holder.startLocText.setTextColor(getResources().getColor(R.color.dark_textcolor));
			holder.stopLocText.setTextColor(getResources().getColor(R.color.dark_textcolor));

			// Same list selection as getCount.
			PTaskAll task = null;
			if (taskStatus.equals(STATUS_EDITING)||"PAID".equals(taskStatus)) {
				task = editingTasks.get(position);

			} else if (taskStatus.equals(STATUS_NOT_PAID)) {
				String category = titleView.getText().toString();
				if ("全部".equals(category) && rbEditing.isChecked()) {
					task = editingTasks.get(position);
				} else {
					task = notPaidTasks.get(position);
				}
			} else if (taskStatus.equals(STATUS_IN_PROGRESS)) {
				task = inProgressTasks.get(position);
			} else if (taskStatus.equals(STATUS_FINISHED)) {
				task = finishedTasks.get(position);
			}
			if(task != null){
				Drawable drawable = resolveIcon(task,holder);
				bindItem(holder, task, drawable);
			}
			
			// A fresh listener per bind captures this row's position and task, since recycled
			// views change rows.
			holder.deleteIcon.setOnClickListener(new DeleteClickListener(position, task));

			return convertView;
		}

		/**
		 * Picks the title icon by type and the shown status, and dims the row's text for inactive
		 * rows; an ASKING row returns null before the dimming step, so it gets no icon and is
		 * never dimmed.
		 */
		private Drawable resolveIcon(PTaskAll task,ViewHolder holder) {
			Drawable drawable = null;
 			// Rows without a type get the inquiry icon.
 			if(task.type == null){
				drawable = getResources().getDrawable(R.drawable.icon_1);
			}else if(task.type.equals("INQUIRY")){
				// In progress, a row with a status gets the plain icon and one without gets the _2
				// variant; finished rows always get _2.
				if(taskStatus.equals(STATUS_IN_PROGRESS)){
					if(task.status != null){
						drawable = getResources().getDrawable(R.drawable.icon_1);					
					} else {
						drawable = getResources().getDrawable(R.drawable.icon_1_2);
					}
				}else if(taskStatus.equals(STATUS_FINISHED)){
					drawable = getResources().getDrawable(R.drawable.icon_1_2);
				}else{
					drawable = getResources().getDrawable(R.drawable.icon_1_2);					
				}
			
			}else if(task.type.equals("ONLINEBOOST")){
				if(taskStatus.equals(STATUS_IN_PROGRESS)){
					if(task.status != null){
						drawable = getResources().getDrawable(R.drawable.icon_4);					
					} else {
						drawable = getResources().getDrawable(R.drawable.icon_4_2);
					}
				}else if(taskStatus.equals(STATUS_FINISHED)){
					drawable = getResources().getDrawable(R.drawable.icon_4_2);
				}else{
					// For online boost and e-commerce in the editing tab, a PAID row uses the _2
					// variant.
					if(taskStatus.equals(STATUS_EDITING)||"PAID".equals(taskStatus)){
						drawable = getResources().getDrawable(R.drawable.icon_4);
						if(task.status != null){
							if(task.status.equals("PAID"))
								drawable = getResources().getDrawable(R.drawable.icon_4_2);
						}
					}else
						drawable = getResources().getDrawable(R.drawable.icon_4_2);					
				}
			
			}else if(task.type.equals("ECOMMERCE")){
				if(taskStatus.equals(STATUS_IN_PROGRESS)){
					if(task.status != null){
						drawable = getResources().getDrawable(R.drawable.icon_7);					
					} else {
						drawable = getResources().getDrawable(R.drawable.icon_7_2);
					}
				}else if(taskStatus.equals(STATUS_FINISHED)){
					drawable = getResources().getDrawable(R.drawable.icon_7_2);
				}else{
					if(taskStatus.equals(STATUS_EDITING)||"PAID".equals(taskStatus)){
						drawable = getResources().getDrawable(R.drawable.icon_7);
						if(task.status != null){
							if(task.status.equals("PAID"))
								drawable = getResources().getDrawable(R.drawable.icon_7_2);
						}
					}else
						drawable = getResources().getDrawable(R.drawable.icon_7_2);				
				}
				
			}else if(task.type.equals("ASKING")){
				return null;
			}else if(task.type.equals("OTHER")){
				if(taskStatus.equals(STATUS_IN_PROGRESS)){
					if(task.status != null){
						// For other, errand and offline boost tasks in progress, ABNORMAL or a
						// missing status uses the _2 variant.
						if(task.status.equals("ABNORMAL"))
							drawable = getResources().getDrawable(R.drawable.icon_6_2);
						else
							drawable = getResources().getDrawable(R.drawable.icon_6);					
					} else {
						drawable = getResources().getDrawable(R.drawable.icon_6_2);
					}
				}else if(taskStatus.equals(STATUS_FINISHED)){
					drawable = getResources().getDrawable(R.drawable.icon_6_2);
				}else{
					drawable = getResources().getDrawable(R.drawable.icon_6);					
				}
			
			}else if(task.type.equals("ERRAND")){
				if(taskStatus.equals(STATUS_IN_PROGRESS)){
					if(task.status != null){
						if(task.status.equals("ABNORMAL"))
							drawable = getResources().getDrawable(R.drawable.icon_5_2);
						else
							drawable = getResources().getDrawable(R.drawable.icon_5);
					} else {
						drawable = getResources().getDrawable(R.drawable.icon_5_2);
					}
				}else if(taskStatus.equals(STATUS_FINISHED)){
					drawable = getResources().getDrawable(R.drawable.icon_5_2);
				}else{
					drawable = getResources().getDrawable(R.drawable.icon_5);					
				}
			}else if(task.type.equals("OFFLINEBOOST")){
				if(taskStatus.equals(STATUS_IN_PROGRESS)){
					if(task.status != null){
						if(task.status.equals("ABNORMAL"))
							drawable = getResources().getDrawable(R.drawable.icon_3_2);
						else
							drawable = getResources().getDrawable(R.drawable.icon_3);										
					} else {
						drawable = getResources().getDrawable(R.drawable.icon_3_2);
					}
				}else if(taskStatus.equals(STATUS_FINISHED)){
					drawable = getResources().getDrawable(R.drawable.icon_3_2);
				}else{
					drawable = getResources().getDrawable(R.drawable.icon_3);					
				}
			}
			
			if (task.type != null) {
				// Outside the editing statuses, in-progress rows that are ABNORMAL, have an
				// executor or lack a status are dimmed, as are all finished rows; in the editing
				// statuses only PAID rows are dimmed.
				if(!taskStatus.equals(STATUS_EDITING)&&!"PAID".equals(taskStatus)&&!STATUS_NOT_PAID.equals(taskStatus)){
					if(taskStatus.equals(STATUS_IN_PROGRESS)){
						if(task.status != null){
							if(task.status.equals("ABNORMAL")||task.executor!=null){
								applyLightColors(holder);
							}
						}else{
							applyLightColors(holder);
						}				
					}else if(taskStatus.equals(STATUS_FINISHED)){
						applyLightColors(holder);
					}
				}else{
					if(task.status != null){
						if(task.status.equals("PAID"))
							applyLightColors(holder);
					}
				}
			}
			
			return drawable;
		}
		
		/**
		 * Switches every text in the row to the light color; getView restores the normal colors on
		 * the next bind.
		 */
		protected void applyLightColors(ViewHolder holder) {
			holder.questionNumText.setTextColor(getResources().getColor(R.color.light_textcolor));
			holder.rewardText.setTextColor(getResources().getColor(R.color.light_textcolor));
			holder.descText.setTextColor(getResources().getColor(R.color.light_textcolor));
			holder.enrollText.setTextColor(getResources().getColor(R.color.light_textcolor));
			holder.locationText.setTextColor(getResources().getColor(R.color.light_textcolor));
			holder.timeText.setTextColor(getResources().getColor(R.color.light_textcolor));
			holder.titleText.setTextColor(getResources().getColor(R.color.light_textcolor));
			holder.startLocText.setTextColor(getResources().getColor(R.color.light_textcolor));
			holder.stopLocText.setTextColor(getResources().getColor(R.color.light_textcolor));
		}

		/**
		 * Fills the row for the task's type: which lines are visible, counts, location, time,
		 * reward, description, title icon and status badges, all chosen from the type, the row's
		 * own status and the shown taskStatus.
		 */
		private void bindItem(ViewHolder holder, PTaskAll task, Drawable drawable) {
			if (task.type != null) {
				if (task.type.equals("INQUIRY")) {
					holder.startLocLayout.setVisibility(View.GONE);
					holder.stopLocLayout.setVisibility(View.GONE);
					holder.locationLayout.setVisibility(View.GONE);
					holder.timeLayout.setVisibility(View.GONE);
					// E.g. completeNum 3 and sampleNum 50 give "完成：3/50". The delete icon is
					// offered only while the inquiry is still being edited.
					holder.enrollText.setText("完成：" + task.completeNum + "/"+ task.sampleNum);
					holder.questionNumText.setText("题数：" + task.questionNum);
					if (STATUS_EDITING.equals(task.status)) {
						holder.deleteIcon.setVisibility(View.VISIBLE);
						
					} 
				} else if (task.type.equals("OFFLINEBOOST")) {
					holder.questionNumText.setVisibility(View.GONE);
					holder.startLocLayout.setVisibility(View.GONE);
					holder.stopLocLayout.setVisibility(View.GONE);
					// Shows confirmed, enrolled and sample counts; a missing city falls back to
					// 全国.
					holder.enrollText.setText("参加：" + task.confirmNum + "/"+ task.enrollNum + "/" + task.sampleNum);
					if (task.city != null) {
						holder.locationText.setText("地址：" + task.city);
					} else {
						holder.locationText.setText("地址：全国");
					}
					// Times are turned into date strings by the inherited longToDate and then
					// reformatted by DateUtils.
					String startTime = longToDate(task.startTime);
					String stopTime = longToDate(task.stopTime);
					String sTime = DateUtils.formatDate(startTime, true);
					String eTime = DateUtils.formatDate(stopTime, true);
					holder.timeText.setText("时间：" + sTime + " 至 " + eTime);
				} else if (task.type.equals("ONLINEBOOST") || task.type.equals("ECOMMERCE")) {
					holder.questionNumText.setVisibility(View.GONE);
					holder.startLocLayout.setVisibility(View.GONE);
					holder.stopLocLayout.setVisibility(View.GONE);
					holder.locationLayout.setVisibility(View.GONE);
					// Shows completed, enrolled and sample counts with only the stop time.
					holder.enrollText.setText("参加：" + task.completeNum + "/"+ task.enrollNum + "/" + task.sampleNum);
					String stopTime = longToDate(task.stopTime);
					String eTime = DateUtils.formatDate(stopTime, true);
					holder.timeText.setText("时间：" + eTime);
				}else if(task.type.equals("ASKING")){
					// Askings reuse questionNumText for the reward and rewardText for the answer
					// count or visibility label.
					holder.questionNumText.setVisibility(View.VISIBLE);
					holder.enrollText.setVisibility(View.INVISIBLE);
					holder.startLocLayout.setVisibility(View.GONE);
					holder.stopLocLayout.setVisibility(View.GONE);
					holder.locationLayout.setVisibility(View.GONE);
					holder.timeLayout.setVisibility(View.GONE);
					if(STATUS_EDITING.equals(task.status)||"REJECTED".equals(task.status)||"CANCELED".equals(task.status)){
						holder.deleteIcon.setVisibility(View.VISIBLE);
						holder.rewardText.setVisibility(View.INVISIBLE);
					}else{
						holder.deleteIcon.setVisibility(View.GONE);
					}
					// Finished askings that are neither in progress nor banned show their
					// visibility type; in-progress or banned ones show how many answered.
					if(!STATUS_IN_PROGRESS.equals(task.status)&&!"BANNED".equals(task.status)){
						if(STATUS_FINISHED.equals(taskStatus)){
							holder.rewardText.setTextColor(getResources().getColor(R.color.nodataTip));
							if("PRIVATE".equals(task.showType)){
								holder.rewardText.setText("私密问答");
							}else if("PAY".equals(task.showType)){
								holder.rewardText.setText("付费可见");
							}else {
								holder.rewardText.setText("公开问答");
							}
						}
					}else{
						holder.rewardText.setText("已参与："+task.answerNum+"人");
					}
				}else if(task.type.equals("OTHER")){
					holder.questionNumText.setVisibility(View.GONE);
					holder.enrollText.setVisibility(View.GONE);
					holder.startLocLayout.setVisibility(View.GONE);
					holder.stopLocLayout.setVisibility(View.GONE);
					holder.locationLayout.setVisibility(View.GONE);
					holder.timeLayout.setVisibility(View.GONE);
					if (STATUS_EDITING.equals(task.status)) {
						holder.deleteIcon.setVisibility(View.VISIBLE);
					}
				} else if (task.type.equals("ERRAND")) {
					holder.questionNumText.setVisibility(View.GONE);
					holder.enrollText.setVisibility(View.GONE);
					holder.timeLayout.setVisibility(View.GONE);
					holder.locationLayout.setVisibility(View.GONE);
					if (STATUS_EDITING.equals(task.status)) {
						holder.deleteIcon.setVisibility(View.VISIBLE);
					}
					if (task.startCity != null) {
						holder.startLocText.setText("起点：" + task.startCity);
					} else {
						holder.startLocText.setText("起点：全国");
					}
					if (task.stopCity != null) {
						holder.stopLocText.setText("终点：" + task.stopCity);
					} else {
						holder.stopLocText.setText("终点：全国");
					}
				}
			}else{
				// A row without a type is laid out like an inquiry.
				holder.startLocLayout.setVisibility(View.GONE);
				holder.stopLocLayout.setVisibility(View.GONE);
				holder.locationLayout.setVisibility(View.GONE);
				holder.timeLayout.setVisibility(View.GONE);
				holder.enrollText.setText("完成：" + task.completeNum + "/"+ task.sampleNum);
				holder.questionNumText.setText("题数：" + task.questionNum);
			}
			if ("ASKING".equals(task.type)){
				// Asking titles are prefixed with the bracketed type name and colored over the
				// prefix only: a type name of length 2 gives a 4-character prefix and a span from
				// 0 to 4; a null name gives "[]" with a span from 0 to 2.
				String typeName = "";
				if(task.typeName == null){
					typeName = "[]";
				}else{
					typeName = "[" + task.typeName + "]";
				}
				holder.titleText.setText(setTextColor(typeName + task.title, 0, task.typeName==null?2:task.typeName.length()+2, getResources().getColor(R.color.nodataTip)));
			}else{
				holder.titleText.setText(task.title);
			}
			// Award is stored in hundredths: 1250 becomes "报酬：12.50元".
			String reward = "报酬：" + DecimalMath.format2(DecimalMath.multiply2(task.award, .01)) + "元";
			
			// In the editing statuses PAID rows show a plain reward and other rows a colored one;
			// askings move the reward into questionNumText and hide rewardText.
			if (STATUS_EDITING.equals(taskStatus) || "PAID".equals(taskStatus) || STATUS_NOT_PAID.equals(taskStatus)) {
				if(task.status != null){
					if("PAID".equals(task.status)){
						if("ASKING".equals(task.type)){
							holder.questionNumText.setText(reward);
							holder.rewardText.setVisibility(View.INVISIBLE);
						}else{
							holder.rewardText.setText(reward);
						}
					}else{
						if("ASKING".equals(task.type)){
							holder.rewardText.setVisibility(View.INVISIBLE);
							holder.questionNumText.setText(setTextColor(reward, reward.indexOf("：") + 1, reward.length(), getResources().getColor(R.color.personal_money)));
						}else{
							holder.rewardText.setText(highlightMoney(reward));
						}
					}
				}else {
					if("ASKING".equals(task.type)){
						holder.rewardText.setVisibility(View.INVISIBLE);
						holder.questionNumText.setText(highlightMoney(reward));
					}else{
						holder.rewardText.setText(highlightMoney(reward));
					}
				
				}
				
			} else if (STATUS_IN_PROGRESS.equals(taskStatus)) {
				// In progress, ABNORMAL rows get a plain reward, rows without an executor a
				// colored one, and rows with an executor a plain one except askings.
				if (task.status != null) {					
					if(task.status.equals("ABNORMAL"))
						holder.rewardText.setText(reward);
					else{
						if(task.executor == null){							
							if("ASKING".equals(task.type)){
								holder.questionNumText.setText(setTextColor(reward, reward.indexOf("：") + 1, reward.length(), getResources().getColor(R.color.personal_money)));
							}else{
								holder.rewardText.setText(highlightMoney(reward));
							}
						}else{
							if("ASKING".equals(task.type)){
								holder.questionNumText.setText(setTextColor(reward, reward.indexOf("：") + 1, reward.length(), getResources().getColor(R.color.personal_money)));
							}else{
								holder.rewardText.setText(reward);
							}
						}
					}
				} 
			} else if (STATUS_FINISHED.equals(taskStatus)) {
				if("ASKING".equals(task.type))
					holder.questionNumText.setText(reward);
				else
					holder.rewardText.setText(reward);

			}

			if (task.type != null) {
				if (task.type.equals("ONLINEBOOST") || task.type.equals("ECOMMERCE")) {
					// Known types read description; anything else reads the differently named
					// discription field.
					holder.descText.setText(task.description);
				} else if("INQUIRY".equals(task.type)||"ERRAND".equals(task.type)||"OTHER".equals(task.type)){
					holder.descText.setText(task.description);
				}else if(task.type.equals("ASKING")){
					holder.descText.setVisibility(View.VISIBLE);
					// Askings with no description hide the line; descText was made visible just
					// before so a recycled row does not keep it hidden.
					if(task.description == null){
						holder.descText.setVisibility(View.GONE);
					}else
						holder.descText.setText(task.description);
				}else {
					holder.descText.setText(task.discription);
				}
			}else{
				holder.descText.setText(task.discription);
			}
			// The icon is sized to a square of the x30 dimension, because setCompoundDrawables
			// needs bounds; null clears any icon left by a recycled row.
			if (drawable != null) {
				drawable.setBounds(0,0,
						(int) getResources().getDimension(R.dimen.x30),
						(int) getResources().getDimension(R.dimen.x30));
				holder.titleText.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.x20));
				holder.titleText.setCompoundDrawables(drawable, null, null, null);
			} else {
				holder.titleText.setCompoundDrawables(null, null, null, null);
			}
			
			// An empty type lets the type checks below call equals safely; this writes back into
			// the task object.
			if(task.type == null){
				task.type = "";
			}
			
			// Outside the editing statuses badges depend on status: in progress, errands and
			// others show an order badge when they have an executor, others show abnormal or order
			// badges, and boosts show a banned badge; a missing status shows the abnormal badge.
			if(!taskStatus.equals(STATUS_EDITING)&&!"PAID".equals(taskStatus)&&!STATUS_NOT_PAID.equals(taskStatus)){
				if(taskStatus.equals(STATUS_IN_PROGRESS)){					
						if(task.status != null){
							if(!"ONLINEBOOST".equals(task.type)&&!"ECOMMERCE".equals(task.type)){
								if("ERRAND".equals(task.type)||"OTHER".equals(task.type)){
									holder.statusIcon.setVisibility(View.GONE);
									if(task.executor != null){
										holder.answerIcon.setVisibility(View.VISIBLE);
										holder.answerIcon.setImageDrawable(getResources().getDrawable(R.drawable.have_order));
									}else{
										holder.answerIcon.setVisibility(View.GONE);
									}
								}else if(task.status.equals("ABNORMAL")){
									holder.statusIcon.setImageResource(R.drawable.abnormal);
									holder.statusIcon.setVisibility(View.VISIBLE);
								}else if(task.executor != null){
									holder.statusIcon.setImageResource(R.drawable.order);
									holder.statusIcon.setVisibility(View.VISIBLE);
								}else{
									holder.statusIcon.setVisibility(View.GONE);
								}
							}else{
								if(task.status.equals("BANNED")){
									holder.statusIcon.setImageResource(R.drawable.online_banned);
									holder.statusIcon.setVisibility(View.VISIBLE);	
								}else{
									holder.statusIcon.setVisibility(View.GONE);	
								}
							}
						}else{
							holder.statusIcon.setImageResource(R.drawable.abnormal);
							holder.statusIcon.setVisibility(View.VISIBLE);
						}
												
				}else if(taskStatus.equals(STATUS_FINISHED)){
					// Finished askings show a badge for each cancel state, and boosts show a
					// refunded badge.
					holder.statusIcon.setVisibility(View.GONE);
					if(task.status != null){
						if(task.type.equals("ASKING")){
							holder.answerIcon.setVisibility(View.VISIBLE);
							if("CANCELING".equals(task.status))
								holder.answerIcon.setImageDrawable(getResources().getDrawable(R.drawable.answers_cancel_check));
							else if("CANCELED".equals(task.status))
								holder.answerIcon.setImageDrawable(getResources().getDrawable(R.drawable.answers_cancel));
							else if("UNCANCELED".equals(task.status))
								holder.answerIcon.setImageDrawable(getResources().getDrawable(R.drawable.answers_cancel_faild));
							else
								holder.answerIcon.setVisibility(View.GONE);
						}else if("ONLINEBOOST".equals(task.type)||"ECOMMERCE".equals(task.type)){							
							if("REFUNDED".equals(task.status)){
								holder.statusIcon.setImageResource(R.drawable.online_refunded);
								holder.statusIcon.setVisibility(View.VISIBLE);
							}							
						}
					}
				}
			}else{
				// In the editing statuses online boost, e-commerce and inquiry rows show the
				// editing badge; PAID and REJECTED then replace it with a badge for that state.
				holder.statusIcon.setVisibility(View.VISIBLE);
				if("ASKING".equals(task.type)||"ERRAND".equals(task.type)||"OTHER".equals(task.type)
						||"OFFLINEBOOST".equals(task.type)){
					holder.statusIcon.setVisibility(View.GONE);
				}else{
					holder.statusIcon.setImageResource(R.drawable.online_editing);
				}
				if(task.status != null){
					if(task.status.equals("PAID")){
						if(task.type.equals("ASKING")||"ERRAND".equals(task.type)||"OTHER".equals(task.type)){
							holder.answerIcon.setVisibility(View.VISIBLE);
							holder.answerIcon.setImageDrawable(getResources().getDrawable(R.drawable.answers_cancel_check));
						}else{
							holder.statusIcon.setVisibility(View.VISIBLE);
							holder.statusIcon.setImageResource(R.drawable.abnormal);
						}
					}else if(task.status.equals("REJECTED")){
						if(task.type.equals("ASKING")||"ERRAND".equals(task.type)||"OTHER".equals(task.type)){
							holder.answerIcon.setVisibility(View.VISIBLE);
							holder.answerIcon.setImageDrawable(getResources().getDrawable(R.drawable.answers_rejected));
						}else{
							holder.statusIcon.setVisibility(View.VISIBLE);
							holder.statusIcon.setImageResource(R.drawable.online_rejected);	
						}
					}
				}
			}
		}
		


		/**
		 * Caches the row's child views so getView finds them once per inflated row.
		 */
		class ViewHolder {
			TextView titleText;
			TextView questionNumText;
			TextView rewardText;
			TextView descText;
			TextView enrollText;
			TextView locationText;
			TextView timeText;
			TextView startLocText;
			TextView stopLocText;
			ImageView statusIcon;
			ImageView deleteIcon;
			ImageView answerIcon;
			LinearLayout startLocLayout;
			LinearLayout stopLocLayout;
			LinearLayout timeLayout;
			LinearLayout locationLayout;
		}

		/**
		 * Opens the delete confirmation for one row and remembers its position so onActivityResult
		 * can remove it from editingTasks when the result carries the delete extra.
		 */
		class DeleteClickListener implements View.OnClickListener {

			private int position;
			private PTaskAll task;

			public DeleteClickListener(int position, PTaskAll task) {
				this.position = position;
				this.task = task;
			}

			@Override
			public void onClick(View v) {
				// Must be set before the dialog starts, since the result handler reads
				// selectedPosition and not this listener.
				selectedPosition = position;
				Intent intent = new Intent(MyReleaseActivity.this,
						DialogActivity.class);
				intent.putExtra("type", "Del");
				intent.putExtra("taskId", task.id);
				intent.putExtra("desc", "确定要删除这个问题吗");
				intent.putExtra("delType", "PUBLISHERS");
				intent.putExtra("taskType", task.type);
				// A canceled task's status is forwarded with the delete request.
				if("CANCELED".equals(task.status))
					intent.putExtra("status", "CANCELED");
				// Request code 1; the result is handled by onActivityResult when resultCode is 1.
				startActivityForResult(intent, 1);
			}
		}
	}

	/**
	 * Colors from index 3 up to but not including the last character, which matches the
	 * three-character "报酬：" prefix and a one-character currency suffix: "报酬：12.50元" colors
	 * "12.50".
	 */
	public SpannableStringBuilder highlightMoney(String reward) {

		SpannableStringBuilder spStr = new SpannableStringBuilder(reward);
		spStr.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.personal_money)), 3, reward.length() - 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spStr;
	}

	/**
	 * Ends both the pull-to-refresh and the load-more animations, whichever of the two started the
	 * request.
	 */
	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
	}
}
