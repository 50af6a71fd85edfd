/*
 * Builds the question-receiving list page: an XListView whose own header row holds one copy of the
 * type filter menu, plus a second floating copy of the same menu above the list. The floating copy
 * fades and slides in when the finger drags downward deep in the list, and slides out when it
 * drags upward. Both copies share view ids, so one click handler keeps their checked and enabled
 * states in step and passes a type index to loadTab. Results from loadQuestions and
 * loadAnswerTypes are posted through a weakly referenced Handler to whichever callback was
 * registered last. createView must run before any other method, since they all use the views it
 * looks up.
 */
package cn.tm.taskmall.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.LoginActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.PublisherAnswersActivity;
import cn.tm.taskmall.base.BasePage;
import cn.tm.taskmall.entity.APAnswersType;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;
import cn.tm.taskmall.view.XListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends BasePage, which supplies activity, progressHud, loadData and setup used below.
 */
public class ReceiveQuestionPage extends BasePage implements OnClickListener {

	/**
	 * Each header* widget lives in headerView, which scrolls with the list; each top* widget with
	 * the same id lives in the floating bar inside the page view.
	 */
	public LinearLayout headerAnswersMenu;
	public LinearLayout topAnswersMenu;
	public LinearLayout headerNewQuestionLayout;
	public LinearLayout headerQuestionLibsLayout;
	public LinearLayout headerAllLayout;
	public TextView headerAllText;
	public RadioButton headerNewQuestionRadio;
	public RadioButton headerQuestionLibsRadio;
	public LinearLayout topNewQuestionLayout;
	public LinearLayout topQuestionLibsLayout;
	public LinearLayout topAllLayout;
	public TextView topAllText;
	public RadioButton topNewQuestionRadio;
	public RadioButton topQuestionLibsRadio;
	public RecyclerView headerTypeList;
	public RecyclerView topTypeList;
	public TextView headerSortText;
	public TextView topSortText;
	/**
	 * Holds headerView as an added header row, and its mLayout is set to the floating bar
	 * container.
	 */
	public XListView questionList;
	public LinearLayout headerOnlineTypeLayout;
	public LinearLayout topOnlineTypeLayout;
	public View headerOnlineTypeLine;
	public View headerAnswersMenuLine;
	public View topOnlineTypeLine;
	public View topAnswersMenuLine;
	private View headerView;
	private View askingTypeView;
	public RadioGroup headerGroup1;
	public RadioGroup headerGroup2;
	public RadioGroup topGroup1;
	public RadioGroup topGroup2;	

	public RadioButton headerQuestionRadio;
	public RadioButton headerGuessRadio;
	public RadioButton headerFamousRadio;
	public RadioButton headerOnReviewsRadio;
	public RadioButton headerElectricityRadio;
	public RadioButton headerErrandsRadio;
	public RadioButton headerOtherRadio;
	public RadioButton headerAnswersRadio;
	public TextView startQuestionText;
	public RadioButton topQuestionRadio;
	public RadioButton topGuessRadio;
	public RadioButton topFamousRadio;
	public RadioButton topOnReviewsRadio;
	public RadioButton topElectricityRadio;
	public RadioButton topErrandsRadio;
	public RadioButton topOtherRadio;
	public RadioButton topAnswersRadio;

	/**
	 * Refreshed from DataApplication on each start-question click to choose between the login and
	 * publishing screens.
	 */
	public Users currentUser;
	public int typeIndex;
	public List<APAnswersType> answersTypes;
	public String typeId;
	public String typeName;
	// 列表筛选的类型与排序参数，以及点开的条目下标
	public String typeCode;
	public String sortKey;
	public int answerTypeId;

	/**
	 * Popup built around askingTypeView, which holds typeGrid; it drops from the top over a black
	 * mask and is opened by the all-types buttons.
	 */
	public SuspensionView filterPopup;
	/**
	 * The sixteen type radio buttons, with the header copy then the top copy of each type.
	 */
	private List<RadioButton> filterButtons;
	public GridView typeGrid;
	public ImageView headerTypeIcon;
	public ImageView topTypeIcon;
	/**
	 * Raw screen Y of the current gesture's ACTION_DOWN; it is -1 only until the first touch,
	 * because nothing resets it.
	 */
	private int touchStartY = -1;
	// True while the floating menu's slide-out is running; it stays VISIBLE until the end.
	private boolean headerHiding = false;

	/**
	 * Built during construction, so the no-argument Handler binds to the constructing thread's
	 * Looper.
	 */
	private final PageHandler pageHandler = new PageHandler(this);
	/**
	 * Single slot shared by loadQuestions and loadAnswerTypes; each call overwrites it, so every
	 * result reaching pageHandler goes to the callback registered most recently.
	 */
	private ResultCallback resultCallback;
	//数据提示
	public TextView dataTipText;
		
	/**
	 * Callers of the two load methods receive the raw JSON string here, which is an empty string
	 * for a failed type request.
	 */
	public interface ResultCallback extends BasePage.ResultCallback {
		void onResult(String json) ;
	}
	
	public ReceiveQuestionPage(Activity activity) {
		super(activity);
	}

	@Override
	public View createView() {
		// view holds the list and the floating top bar; headerView is a separate inflation of the
		// menu that becomes the list's added header.
		View view = View.inflate(activity, R.layout.receive_question_menu_detail, null);
		headerView = View.inflate(activity, R.layout.receive_header, null);
		
		askingTypeView = View.inflate(activity, R.layout.asking_type, null);
		questionList = (XListView) view.findViewById(R.id.lv_detail);
		startQuestionText = (TextView) view.findViewById(R.id.tv_start_question);
		// mLayout is the floating bar container that animateHeader and the touch listener show and
		// hide.
		questionList.mLayout = (LinearLayout) view.findViewById(R.id.ll_header);

		typeGrid = (GridView)askingTypeView.findViewById(R.id.gv_type);
		// ------顶部菜单------------

		headerGroup1 = (RadioGroup) headerView.findViewById(R.id.rg_1);
		headerGroup2 = (RadioGroup) headerView.findViewById(R.id.rg_2);
		headerQuestionRadio = (RadioButton) headerView.findViewById(R.id.rb_question);
		headerGuessRadio = (RadioButton) headerView.findViewById(R.id.rb_guess);
		headerFamousRadio = (RadioButton) headerView.findViewById(R.id.rb_famous);
		headerOnReviewsRadio = (RadioButton) headerView.findViewById(R.id.rb_onreviews);
		headerElectricityRadio = (RadioButton) headerView.findViewById(R.id.rb_electricity);
		headerErrandsRadio = (RadioButton) headerView.findViewById(R.id.rb_errands);
		headerOtherRadio = (RadioButton) headerView.findViewById(R.id.rb_other);
		headerAnswersRadio = (RadioButton) headerView.findViewById(R.id.rb_answers);
		headerAnswersMenu = (LinearLayout) headerView.findViewById(R.id.ll_answers_menu);
		headerNewQuestionLayout = (LinearLayout) headerView.findViewById(R.id.ll_new_question);
		headerQuestionLibsLayout = (LinearLayout) headerView.findViewById(R.id.ll_question_libs);
		headerAllLayout = (LinearLayout) headerView.findViewById(R.id.ll_all);
		headerNewQuestionRadio = (RadioButton) headerView.findViewById(R.id.rb_new_question);
		headerQuestionLibsRadio = (RadioButton) headerView.findViewById(R.id.rb_question_libs);
		headerAllText = (TextView) headerView.findViewById(R.id.rb_all);
		headerTypeIcon = (ImageView) headerView.findViewById(R.id.iv_type);
		headerAnswersMenuLine = headerView.findViewById(R.id.answers_menu_line);
		
		headerOnlineTypeLayout = (LinearLayout) headerView.findViewById(R.id.ll_online_type_header);
		headerTypeList = (RecyclerView) headerView.findViewById(R.id.rv_type);
		headerSortText = (TextView) headerView.findViewById(R.id.tv_sort);
		headerOnlineTypeLine = headerView.findViewById(R.id.online_type_header_line);
		
		// ------顶部菜单------------
		// ----悬浮顶部菜单--------
		topGroup1 = (RadioGroup) view.findViewById(R.id.rg_1);
		topGroup2 = (RadioGroup) view.findViewById(R.id.rg_2);
		topQuestionRadio = (RadioButton) view.findViewById(R.id.rb_question);
		topGuessRadio = (RadioButton) view.findViewById(R.id.rb_guess);
		topFamousRadio = (RadioButton) view.findViewById(R.id.rb_famous);
		topOnReviewsRadio = (RadioButton) view.findViewById(R.id.rb_onreviews);
		topElectricityRadio = (RadioButton) view.findViewById(R.id.rb_electricity);
		topErrandsRadio = (RadioButton) view.findViewById(R.id.rb_errands);
		topOtherRadio = (RadioButton) view.findViewById(R.id.rb_other);
		topAnswersRadio = (RadioButton) view.findViewById(R.id.rb_answers);
		topAnswersMenu = (LinearLayout) view.findViewById(R.id.ll_answers_menu);
		topNewQuestionLayout = (LinearLayout) view.findViewById(R.id.ll_new_question);
		topQuestionLibsLayout = (LinearLayout) view.findViewById(R.id.ll_question_libs);
		topAllLayout = (LinearLayout) view.findViewById(R.id.ll_all);
		topNewQuestionRadio = (RadioButton) view.findViewById(R.id.rb_new_question);
		topQuestionLibsRadio = (RadioButton) view.findViewById(R.id.rb_question_libs);
		topAllText = (TextView) view.findViewById(R.id.rb_all);
		topTypeIcon = (ImageView) view.findViewById(R.id.iv_type);
		topAnswersMenuLine = view.findViewById(R.id.answers_menu_line);
		//数据提示
		dataTipText = (TextView) view.findViewById(R.id.tv_datatip);
		
		topOnlineTypeLayout = (LinearLayout) view.findViewById(R.id.ll_online_type_header);
		topTypeList = (RecyclerView) view.findViewById(R.id.rv_type);
		topSortText = (TextView) view.findViewById(R.id.tv_sort);
		topOnlineTypeLine = view.findViewById(R.id.online_type_header_line);
		// ----悬浮顶部菜单--------
		//初始化
		if (filterPopup == null) {
			filterPopup = new SuspensionView(activity, askingTypeView,
					SuspensionView.AnimDirectionType.TOP2DOWN,
					SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
		}
		if (filterButtons == null)
			filterButtons = new ArrayList<RadioButton>();
		{
			//默认选中新任务
			headerNewQuestionRadio.setChecked(true);
			topNewQuestionRadio.setChecked(true);
			// The selected new-question button is disabled so it cannot be clicked again; the
			// onClick tab branches swap which of the two tabs is disabled.
			headerNewQuestionRadio.setEnabled(false);
			topNewQuestionRadio.setEnabled(false);

			filterButtons.add(headerQuestionRadio);
			filterButtons.add(topQuestionRadio);
			filterButtons.add(headerGuessRadio);
			filterButtons.add(topGuessRadio);
			filterButtons.add(headerFamousRadio);
			filterButtons.add(topFamousRadio);
			filterButtons.add(headerOnReviewsRadio);
			filterButtons.add(topOnReviewsRadio);
			filterButtons.add(headerElectricityRadio);
			filterButtons.add(topElectricityRadio);
			filterButtons.add(headerErrandsRadio);
			filterButtons.add(topErrandsRadio);
			filterButtons.add(headerOtherRadio);
			filterButtons.add(topOtherRadio);
			filterButtons.add(headerAnswersRadio);
			filterButtons.add(topAnswersRadio);
			
		}

		// progressHud is inherited from BasePage.
		progressHud = new SVProgressHUD(activity);
		// Must run after every findViewById above, because setupListeners dereferences each
		// widget.
		setupListeners();

		// 初始化headerview
		questionList.addHeaderView(headerView);
		return view;
	}

	/**
	 * Resizes the top compound drawable (index 1 of left, top, right, bottom) of every filter
	 * button to an x35 square and applies it again as the only drawable, which clears any left,
	 * right or bottom ones.
	 */
	protected void scaleFilterIcons() {
		for (int i=0; i<filterButtons.size(); i++) {
			// Each button needs a top drawable here; a null entry would throw at setBounds.
			Drawable icon = filterButtons.get(i).getCompoundDrawables()[1];
			// 调整顶部图标的大小
			icon.setBounds(0, 0, (int)activity.getResources().
					getDimension(R.dimen.x35), (int)activity.getResources().
					getDimension(R.dimen.x35));  
			filterButtons.get(i).setCompoundDrawables(null, icon, null, null);
		}
	}
	
	
	/**
	 * Ends both the pull-to-refresh and the load-more indicators so neither keeps spinning after a
	 * load.
	 */
	public void stopListRefresh(){
		questionList.stopRefresh();
		questionList.stopLoadMore();
	}

	/**
	 * Wires every clickable menu widget in both copies to onClick, then adds the scroll-driven
	 * show and hide of the floating bar and the retry tip.
	 */
	private void setupListeners() {

		headerQuestionRadio.setOnClickListener(this);
		headerGuessRadio.setOnClickListener(this);
		headerFamousRadio.setOnClickListener(this);
		headerOnReviewsRadio.setOnClickListener(this);
		headerElectricityRadio.setOnClickListener(this);
		headerErrandsRadio.setOnClickListener(this);
		headerAnswersRadio.setOnClickListener(this);
		headerOtherRadio.setOnClickListener(this);
		headerNewQuestionRadio.setOnClickListener(this);
		headerQuestionLibsRadio.setOnClickListener(this);
		headerNewQuestionLayout.setOnClickListener(this);
		headerQuestionLibsLayout.setOnClickListener(this);
		headerAllLayout.setOnClickListener(this);
		headerAllText.setOnClickListener(this);
		startQuestionText.setOnClickListener(this);

		topQuestionRadio.setOnClickListener(this);
		topGuessRadio.setOnClickListener(this);
		topFamousRadio.setOnClickListener(this);
		topOnReviewsRadio.setOnClickListener(this);
		topElectricityRadio.setOnClickListener(this);
		topErrandsRadio.setOnClickListener(this);
		topAnswersRadio.setOnClickListener(this);
		topOtherRadio.setOnClickListener(this);
		topNewQuestionRadio.setOnClickListener(this);
		topQuestionLibsRadio.setOnClickListener(this);
		topNewQuestionLayout.setOnClickListener(this);
		topQuestionLibsLayout.setOnClickListener(this);
		topAllLayout.setOnClickListener(this);
		topAllText.setOnClickListener(this);

		// setOverScrollMode exists from API 9, hence the version check; it turns off overscroll
		// effects on the list.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			questionList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		questionList.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// Marks the gesture start; distances below are measured from this point, not
					// from the previous move event.
					touchStartY = (int) event.getRawY();

					break;
				case MotionEvent.ACTION_MOVE:
					// Fallback for a move event that arrives before any down event has been seen.
					if (touchStartY == -1) {
						touchStartY = (int) event.getRawY();
					}

					int curY = (int) event.getRawY();
					// Positive dis means the finger has moved down since touch-down, negative
					// means up; e.g. a down at 500 and a move at 540 give 40.
					int dis = curY - touchStartY;
					LogUtils.logDebug("mList.getFirstVisiblePosition()-->" + questionList.getFirstVisiblePosition());
					// Dragging down while a row past position 1 is first on screen shows the
					// floating bar if it is hidden.
					if (dis > 0 && questionList.getFirstVisiblePosition() > 1) {
						if (questionList.mLayout.getVisibility() != View.VISIBLE) {
							animateHeader(true);
						}
					} else if (dis < 0) {
						// headerHiding stops a second slide-out from starting while the first is
						// still running.
						if (questionList.mLayout.getVisibility() == View.VISIBLE && !headerHiding) {
							animateHeader(false);
						}
					}

					else if (dis > 0 && questionList.getFirstVisiblePosition() <= 1) {
						//回到列表顶部时隐藏悬浮菜单
						if (questionList.mLayout.getVisibility() == View.VISIBLE) {
							// Near the top the in-list menu is on screen, so the floating copy is
							// removed at once without animation.
							questionList.mLayout.setVisibility(View.GONE);
						}
					}

					break;
				}

				// Returning false leaves the event to XListView, so scrolling and pull-to-refresh
				// still work.
				return false;
			}
		});
		//点击数据提示重新加载
		dataTipText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the data tip reruns BasePage.setup to try the load again.
				setup();				
			}
		});
	}

	/**
	 * Fades and slides the floating bar together over 300 ms. Showing sets it VISIBLE first, then
	 * moves it from one bar height above into place. Hiding moves it up by that height and sets
	 * GONE only when the animation ends.
	 */
	public void animateHeader(boolean show) {

		// false gives each child animation its own interpolator instead of a shared one.
		AnimationSet alphaSet = new AnimationSet(false);

		AlphaAnimation alpha;
		if (show) {
			alpha = new AlphaAnimation(0, 1);
		} else {
			alpha = new AlphaAnimation(1, 0);
		}

		alpha.setDuration(300);
		// fillAfter keeps the final frame, so the bar does not snap back before its visibility
		// changes.
		alpha.setFillAfter(true);
		// measure(0, 0) passes UNSPECIFIED specs, which gives the natural height even while the
		// bar is GONE and has not been laid out.
		questionList.mLayout.measure(0, 0);
		int height = questionList.mLayout.getMeasuredHeight();
		TranslateAnimation translate;
		if (show) {
			translate = new TranslateAnimation(0, 0, -height, 0);
		} else {
			translate = new TranslateAnimation(0, 0, 0, -height);

		}
		translate.setDuration(300);
		translate.setFillAfter(true);

		alphaSet.addAnimation(alpha);
		alphaSet.addAnimation(translate);

		if (show) {
			LogUtils.logDebug("getFirstVisiblePosition-->" + questionList.getFirstVisiblePosition());

			headerHiding = false;
			questionList.mLayout.setVisibility(View.VISIBLE);
			questionList.mLayout.startAnimation(alphaSet);

		} else {

			// A hide request on a bar that is not visible does nothing, so a hidden bar is never
			// animated.
			if (questionList.mLayout.getVisibility() == View.VISIBLE) {
				headerHiding = true;
				questionList.mLayout.startAnimation(alphaSet);
				alphaSet.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The flag clears and the bar is removed only now, after the slide-out has
						// finished.
						headerHiding = false;
						questionList.mLayout.setVisibility(View.GONE);
					}
				});
			}

		}
	}

	/**
	 * Click handler for both menu copies: header and top widgets share ids, so one case handles
	 * both and updates both copies. Type buttons map to the index passed to loadTab: question 5
	 * (the default), guess 6, famous 7, onreviews 8, errands 9, other 10, electricity 12, answers
	 * 13. The new-question and question-library tabs also pass 13, while the all-types and
	 * start-question cases return before loadTab.
	 */
	@Override
	public void onClick(View v) {

		int index = 5;

		switch (v.getId()) {

		case R.id.ll_all:
		case R.id.rb_all:
			filterPopup.show();
			return;

		// These four buttons clear group 2 and the four below clear group 1, so a check in one
		// group unchecks the other and only one type stays selected across both.
		case R.id.rb_question:
			headerGroup2.clearCheck();
			topGroup2.clearCheck();
			break;
		case R.id.rb_guess:
			index = 6;
			headerGroup2.clearCheck();
			topGroup2.clearCheck();
			break;
		case R.id.rb_famous:
			headerGroup2.clearCheck();
			topGroup2.clearCheck();
			index = 7;
			break;
		case R.id.rb_onreviews:
			headerGroup2.clearCheck();
			topGroup2.clearCheck();
			index = 8;
			break;
		case R.id.rb_errands:
			index = 9;
			headerGroup1.clearCheck();
			topGroup1.clearCheck();
			break;
		case R.id.rb_other:
			index = 10;
			headerGroup1.clearCheck();
			topGroup1.clearCheck();
			break;
		case R.id.rb_electricity:
			index = 12;
			headerGroup1.clearCheck();
			topGroup1.clearCheck();
			break;
		case R.id.rb_answers:
			index = 13;
			headerGroup1.clearCheck();
			topGroup1.clearCheck();
			break;
		// Switches to new questions: checks and disables it and its layout in both copies,
		// unchecks the library tab and enables it again.
		case R.id.rb_new_question:
		case R.id.ll_new_question:
			index = 13;
			headerQuestionLibsRadio.setChecked(false);
			topQuestionLibsRadio.setChecked(false);
			headerNewQuestionRadio.setEnabled(false);
			topNewQuestionRadio.setEnabled(false);
			headerNewQuestionRadio.setChecked(true);
			topNewQuestionRadio.setChecked(true);
			headerNewQuestionLayout.setEnabled(false);
			topNewQuestionLayout.setEnabled(false);
			headerQuestionLibsRadio.setEnabled(true);
			topQuestionLibsRadio.setEnabled(true);
			headerQuestionLibsLayout.setEnabled(true);
			topQuestionLibsLayout.setEnabled(true);
			headerGroup1.clearCheck();
			topGroup1.clearCheck();
			break;
		// Mirrors the branch above with the roles of the two tabs swapped.
		case R.id.rb_question_libs:
		case R.id.ll_question_libs:
			index = 13;
			headerQuestionLibsRadio.setChecked(true);
			topQuestionLibsRadio.setChecked(true);
			headerNewQuestionRadio.setChecked(false);
			topNewQuestionRadio.setChecked(false);
			headerQuestionLibsRadio.setEnabled(false);
			topQuestionLibsRadio.setEnabled(false);
			headerQuestionLibsLayout.setEnabled(false);
			topQuestionLibsLayout.setEnabled(false);
			headerNewQuestionRadio.setEnabled(true);
			topNewQuestionRadio.setEnabled(true);
			headerNewQuestionLayout.setEnabled(true);
			topNewQuestionLayout.setEnabled(true);
			headerGroup1.clearCheck();
			topGroup1.clearCheck();
			break;
		case R.id.tv_start_question:
			// Clicks are turned off while the next activity is chosen and started, then turned
			// back on before returning.
			startQuestionText.setClickable(false);
			currentUser = ((DataApplication) activity.getApplication()).getCurrentUser();
			// With no logged-in user this opens login with FLAG_ACTIVITY_NEW_TASK; otherwise it
			// opens the publish screen.
			if (currentUser == null) {
				Intent intent = new Intent(activity, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			} else {
				Intent intent = new Intent(activity, PublisherAnswersActivity.class);
				activity.startActivity(intent);
			}
			startQuestionText.setClickable(true);
			return;

		}
		loadTab(index);
	}

	/**
	 * Enables or disables all sixteen type buttons in both copies, leaving the new-question and
	 * library tabs and the all-types buttons as they are.
	 */
	public void setFilterButtonsEnabled(boolean enabled) {
		headerQuestionRadio.setEnabled(enabled);
		headerGuessRadio.setEnabled(enabled);
		headerFamousRadio.setEnabled(enabled);
		headerOnReviewsRadio.setEnabled(enabled);
		headerElectricityRadio.setEnabled(enabled);
		headerErrandsRadio.setEnabled(enabled);
		headerAnswersRadio.setEnabled(enabled);
		headerOtherRadio.setEnabled(enabled);

		topQuestionRadio.setEnabled(enabled);
		topGuessRadio.setEnabled(enabled);
		topFamousRadio.setEnabled(enabled);
		topOnReviewsRadio.setEnabled(enabled);
		topElectricityRadio.setEnabled(enabled);
		topErrandsRadio.setEnabled(enabled);
		topAnswersRadio.setEnabled(enabled);
		topOtherRadio.setEnabled(enabled);
	}

	/**
	 * Loads through BasePage.loadData with an optional status parameter that is added only when it
	 * is non-null; the result returns to cb through pageHandler.
	 */
	public void loadQuestions(String url, String status, ResultCallback cb) {
		resultCallback = cb;
		Map<String, String> params = new HashMap<String, String>();
		if (status != null)
			params.put("status", status);
		loadData(url, params, new BasePage.ResultCallback() {

			@Override
			public void onResult(String json) {
				// Posts through pageHandler so the callback runs on the handler's thread rather than
				// the loader's.
				Message msg = pageHandler.obtainMessage();
				msg.obj = json;
				pageHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Static, holding the page only weakly, so pending messages do not keep a discarded page
	 * alive.
	 */
	static class PageHandler extends Handler {
		private final WeakReference<ReceiveQuestionPage> pageRef;

		public PageHandler(ReceiveQuestionPage page) {
			this.pageRef = new WeakReference<ReceiveQuestionPage>(page);
		}

		@Override
		public void handleMessage(Message msg) {
			final ReceiveQuestionPage page = this.pageRef.get();
			// A page that has already been collected simply drops the message.
			if (page != null) {
				// Any exception from the callback, including a null message object failing at
				// toString, is caught and printed instead of reaching the looper.
				try {
					page.resultCallback.onResult(msg.obj.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 企业答题图标
	public void setCompanyIcon(TextView tv, boolean enabled) {
		// When enabled, puts the receive_company drawable at its minimum size on the left with x10
		// padding; when disabled, removes all four compound drawables.
		if (enabled) {
			Drawable company = activity.getResources().getDrawable(R.drawable.receive_company);
			company.setBounds(0, 0, company.getMinimumWidth(), company.getMinimumHeight());
			tv.setCompoundDrawables(company, null, null, null);
			tv.setCompoundDrawablePadding((int) activity.getResources().getDimension(R.dimen.x10));
		} else {
			tv.setCompoundDrawables(null, null, null, null);
		}
	}

	/**
	 * Colors text with personal_money from index 3 up to, but not including, the last character;
	 * e.g. "AB:123X" (length 7) colors "123". The range is empty at length 4 and has its end
	 * before its start below that.
	 */
	public SpannableStringBuilder buildColoredText(String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		ForegroundColorSpan yellow = new ForegroundColorSpan(activity.
				getResources().getColor(R.color.personal_money));// 颜色
		/**
		 * [flag]参数值是 Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		 * 　　  [1]、Spanned.SPAN_EXCLUSIVE_EXCLUSIVE：
		 * 　　　　　  在spanned范围两端如果有字符插入，保持原来样式，在档前面插入字符不会被添加进来。
		 * 　　  [2]、Spanned.SPAN_EXCLUSIVE_INCLUSIVE：
		 * 　　　　　  在spanned范围前端如果有字符插入，不会被添加进来，而在末尾插入会添加进来。
		 * 　　  [3]、Spanned.SPAN_INCLUSIVE_EXCLUSIVE：
		 * 　　　　　  在spanned范围前端如果有字符插入，会被添加进来，而在末尾插入不会添加进来。
		 * 　　  [4]、Spanned.SPAN_INCLUSIVE_INCLUSIVE：
		 * 　　　　　  在spanned范围两端如果有字符插入，都会被添加进来。
		 */
		builder.setSpan(yellow, 3, text.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return builder;
	}

	/**
	 * Fetches answer types from /publishers/askings/types with the MainActivity token, so activity
	 * must be a MainActivity.
	 */
	public void loadAnswerTypes(ResultCallback cb) {
		resultCallback = cb;
		String token = ((MainActivity) activity).getToken();
		HttpRequester request = new HttpRequester();
		request.getRequest(activity, "/publishers/askings/types", null, token, 
				new HttpRequester.ResultCallback() {
					
					@Override
					public void onBackListener(String json, int statusCode) {
						Message msg = pageHandler.obtainMessage();
						// A 200 status delivers the JSON; any other status delivers an empty
						// string, and both go to cb through pageHandler.
						if (statusCode == 200) {
							msg.obj = json;
						} else {
							msg.obj = "";
						}
						pageHandler.sendMessage(msg);
					}
				});
	}
}
