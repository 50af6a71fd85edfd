/*
 * Builds the app's home screen inside the main activity: a looping banner of slide images, a list
 * of picked tasks, category shortcuts, a daily sign-in entry and a novice-task entry. onShow
 * inflates the layout and starts two chained network loads: picked tasks first, then slide data.
 * The slide data is reconciled with PNG files cached on external storage by loadSlides, which may
 * download them one at a time through downloadSlideImage. showLocalSlides always builds the banner
 * from whatever files are on disk. A single Handler with autoScrollTask advances the banner every
 * three seconds, and touch listeners pause and resume it. Clicks on list rows and slides fetch
 * task detail by type and open the matching detail activity.
 */
package cn.tm.taskmall.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.AnswersDetailActivity;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.ErrandsDetailActivity;
import cn.tm.taskmall.activity.ExecutorLabelActivity;
import cn.tm.taskmall.activity.FamousDetailActivity;
import cn.tm.taskmall.activity.GuessDetailActivity;
import cn.tm.taskmall.activity.InnerHTMLActivity;
import cn.tm.taskmall.activity.LoginActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.NotificationActivity;
import cn.tm.taskmall.activity.NoviceTaskActivity;
import cn.tm.taskmall.activity.OnReviewsDetailActivity;
import cn.tm.taskmall.activity.OtherDetailActivity;
import cn.tm.taskmall.activity.QuestionnaireDetailActivity;
import cn.tm.taskmall.activity.RankActivity;
import cn.tm.taskmall.fragment.MainFragment;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LocationUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.LoginHelper.LoginListener;
import cn.tm.taskmall.util.Md5Utils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.AComprehension;
import cn.tm.taskmall.entity.AEAnswers;
import cn.tm.taskmall.entity.AErrands;
import cn.tm.taskmall.entity.AExecutorInquiry;
import cn.tm.taskmall.entity.AFamous;
import cn.tm.taskmall.entity.AOnLineBoosts;
import cn.tm.taskmall.entity.AOther;
import cn.tm.taskmall.entity.AnswersCommited;
import cn.tm.taskmall.entity.Slides;
import cn.tm.taskmall.entity.TaskAll;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.adapter.ParticipationAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the category shortcuts, the sign-in, novice-task and rank
 * buttons, and as the item listener for the picked-task list.
 */
@SuppressLint("NewApi")
public class HomePage extends BasePager implements OnClickListener,OnItemClickListener{

	/**
	 * Category shortcut tiles; onClick only records a tab number for each and switches the bottom
	 * tab, it does not open them directly.
	 */
	private RelativeLayout questionLayout,onReviewsLayout,electricityLayout, guessLayout,famousLayout,errandsLayout,answersLayout,otherLayout;
	public ViewPager slidePager;
	/**
	 * dotSize and dotMargin are scaled from a 1080-pixel reference width in onShow.
	 */
	private int screenWidth,dotSize,dotMargin;
	private LinearLayout dotLayout;
	/**
	 * One ImageView per cached slide file, in the order scanLocalImages found them; the pager
	 * adapter and the dot indicators both index into this list.
	 */
	private ArrayList<ImageView> slideViews;
	/**
	 * Indicator dots, same length and order as slideViews; only filled when there is more than one
	 * slide.
	 */
	private ImageView[] dots;
    /**
     * Tracks the pager page; autoScrollTask increments it and onPageSelected overwrites it after a
     * manual swipe, so automatic scrolling continues from the page the user left.
     */
    public int slideIndex = 300;          	    // 轮播条目的初始下标
    public Handler handler = new Handler();      // UI线程处理器
    /**
     * Server slide records from the last successful /slides response; SlideClickListener searches
     * it to map a clicked image file back to its slide.
     */
    private List<Slides> slideList;
    //自动滚动的任务
    public Runnable autoScrollTask = new Runnable() {
        // Each run re-posts itself before doing its work, so once started it keeps firing every 3
        // seconds until removeCallbacks is called with this same Runnable.
        @Override
        public void run() {
            // Because the next run is queued here, every place that restarts scrolling first
            // removes pending callbacks; otherwise two chains would run and the banner would
            // advance twice as fast.
            handler.postDelayed(autoScrollTask, 3000);      // 下一次滚动在3秒之后
            // The page number travels as the message's what field, e.g. from 300 the first tick
            // sends 301.
            slideIndex++;
            slideHandler.sendEmptyMessage(slideIndex);
        }
    };
    /**
     * Turns the page number in msg.what into a page change; the null check covers ticks that
     * arrive before onShow has inflated the pager.
     */
    private final Handler slideHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (slidePager != null) {
				slidePager.setCurrentItem(msg.what);
			}
			super.handleMessage(msg);
		}
	};
    
    /**
     * Outer scroll view of the home layout; its touches also pause the banner, and it is scrolled
     * to the top when the task adapter is first created.
     */
    private ScrollView scrollView;
    /**
     * Backing list shared with taskAdapter; showTasks refills it in place and onItemClick reads
     * rows from it by position.
     */
    private List<TaskAll> tasks;
    private ListView taskList;
    private ParticipationAdapter taskAdapter;
    /**
     * Held in a field rather than a local so the nested answers callback in openTaskDetail can
     * still put it into the intent after the outer callback has returned.
     */
    private AEAnswers askingAnswers;
    private TextView signInView,signInTipView,noviceTaskView;
    /**
     * Set only by requestSignInStatus; requestSignIn passes it to the dialog as the signIn extra.
     */
    private boolean canSignIn = false;
    /**
     * Bottom tab host; onClick checks one of its radio buttons to switch tabs.
     */
    private MainFragment tabFragment;
    private Users currentUser;
    /**
     * Reset to null by showLocalSlides and requestSlides so that setupSlides builds and attaches a
     * fresh adapter for the new slideViews.
     */
    private SlidePagerAdapter slideAdapter;
    /**
     * Index into pendingImageUrls of the image currently being downloaded; reset to 0 on each
     * onShow and advanced by both the success and failure callbacks.
     */
    int downloadIndex = 0;
    /**
     * Names only, not paths, of the PNG files found in the cache directory, e.g. an MD5 string
     * followed by .png.
     */
    private List<String> localImageNames = new ArrayList<String>();
    /**
     * Image URLs queued for sequential download by downloadSlideImage.
     */
    private List<String> pendingImageUrls = new ArrayList<String>();



	public HomePage(Activity activity) {
		super(activity);
	}

	/**
	 * Runs each time the home tab is shown and rebuilds the whole page from a freshly inflated
	 * layout. Steps in order: title bar setup, view lookup, listener wiring, sign-in and
	 * novice-task visibility, pager sizing, then the cached banner. The network chain is started
	 * partway through with requestTasks.
	 */
	@Override
	public void onShow() {
		// Both the tab fragment and the logged-in user are fetched again on every show, so a login
		// or logout elsewhere is picked up here; currentUser is null when nobody is logged in.
		tabFragment = ((MainActivity) activity).getContentFragment();
		currentUser = ((DataApplication)activity.getApplication()).getCurrentUser();
		// With no user the unread counter is cleared before setupBadge runs.
		if(currentUser == null)
			((MainActivity)activity).unreadNum = 0;
		setupBadge();
		// Restarts the slide download queue from the first URL for this showing.
		downloadIndex = 0;
		titleView.setText(activity.getResources().getString(R.string.tsm));
		titleView.setVisibility(View.VISIBLE);

		resourcesGroup.setVisibility(View.GONE);
		publisherView.setVisibility(View.GONE);
		rightButton.setVisibility(View.VISIBLE);
		rightImageButton.setBackgroundResource(R.drawable.mail_icon);
		rankButton.setVisibility(View.VISIBLE);
		// Disables the side-menu swipe gesture for this page; the menu button still opens it
		// through toggleSlidingMenu.
		setSlidingEnabled(false);
		leftButton.setBackgroundResource(R.drawable.image_2);
		
		LocationUtils.startLocation(activity.getApplicationContext());
		
		// A new view tree is inflated on every show, so every view field below points at the new
		// tree and all listeners must be attached again.
		View view = View.inflate(activity, R.layout.home_menu_detail, null);
		scrollView = (ScrollView) view.findViewById(R.id.sc);
		slidePager = (ViewPager) view.findViewById(R.id.vp_menu_detail);
		signInView = (TextView) view.findViewById(R.id.tv_sign_in);
		questionLayout = (RelativeLayout) view.findViewById(R.id.rl_question);
		guessLayout = (RelativeLayout) view.findViewById(R.id.rl_guess);
		famousLayout = (RelativeLayout) view.findViewById(R.id.rl_famous);
		onReviewsLayout = (RelativeLayout) view.findViewById(R.id.rl_onreviews);
		electricityLayout = (RelativeLayout) view.findViewById(R.id.rl_electricity);
		errandsLayout = (RelativeLayout) view.findViewById(R.id.rl_errands);
		answersLayout = (RelativeLayout) view.findViewById(R.id.rl_answers);
		otherLayout = (RelativeLayout) view.findViewById(R.id.rl_other);
		signInTipView = (TextView) view.findViewById(R.id.tv);
		noviceTaskView = (TextView) view.findViewById(R.id.tv_novice_task);
		taskList = (ListView) view.findViewById(R.id.list);
		noviceTaskView.setOnClickListener(this);
		rankButton.setOnClickListener(this);
		// The progress HUD is created once and reused across shows.
		if(progressHud == null)
			progressHud = new SVProgressHUD(activity);
		dotLayout = (LinearLayout)view.findViewById(R.id.dotLayout);
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		// 指示灯的尺寸及边距
		dotSize = (int) (17 * ratio(screenWidth,1080,6));
		dotMargin = (int) (9 * ratio(screenWidth,1080,6));
		slideViews = new ArrayList<ImageView>();
		// Dropping the old adapter and stopping any pending auto-scroll ensures nothing from the
		// previous view tree keeps driving the banner.
		slideAdapter = null;
		handler.removeCallbacks(autoScrollTask);
		taskList.setOnItemClickListener(this);
		// Starts the chained load; slides are only requested after the tasks response arrives.
		requestTasks();
		menuButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				toggleSlidingMenu();
			}});
		rightButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The button is disabled for one second after a tap so a quick double tap cannot
				// start two activities.
				rightButton.setClickable(false);
				
		    	if(currentUser != null){
		    		Intent intent = new Intent(activity,NotificationActivity.class);
		    		intent.putExtra("unreadNum", ((MainActivity)activity).unreadNum);
		    		app.setCurrentUser(currentUser);
		    		// Opened with request code 5 so MainActivity receives the result when the
		    		// notification screen closes.
		    		activity.startActivityForResult(intent,5);
		    	}else{
		    		Intent intent = new Intent(activity,LoginActivity.class);
		    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		activity.startActivity(intent);
		    	}
		    	handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						rightButton.setClickable(true);
					}},1000);
			}});
		
		onReviewsLayout.setOnClickListener(this);
		electricityLayout.setOnClickListener(this);
		errandsLayout.setOnClickListener(this);
		answersLayout.setOnClickListener(this);
		otherLayout.setOnClickListener(this);
		questionLayout.setOnClickListener(this);
		guessLayout.setOnClickListener(this);
		famousLayout.setOnClickListener(this);
		signInView.setOnClickListener(this);
		((DataApplication)activity.getApplication()).setChannelCode(null);
		
		// homeRefreshState caches the last sign-in check. A value of 0 means unknown, so a
		// logged-in user's status is queried with the button disabled until it answers. A value of
		// 1 shows the entry and 2 hides it, both without a request. A logged-out user always sees
		// the entry, and tapping it leads to login.
		if(((MainActivity) activity).homeRefreshState == 0){
			LogUtils.logInfo("检查是否可签到");
			if(currentUser != null){
				signInView.setEnabled(false);
				LogUtils.logInfo("调用接口查询");
				requestSignInStatus();
			}else{
				signInTipView.setVisibility(View.VISIBLE);
				signInView.setVisibility(View.VISIBLE);
			}
		}else if(((MainActivity) activity).homeRefreshState == 1){
			signInTipView.setVisibility(View.VISIBLE);
			signInView.setVisibility(View.VISIBLE);
		}else if(((MainActivity) activity).homeRefreshState == 2){
			signInTipView.setVisibility(View.GONE);
			signInView.setVisibility(View.GONE);
		}

		// The novice-task entry shows only for a logged-in user whose status is PRE_NORMAL or
		// whose isIntoDraw is anything but YES, including null.
		if(currentUser != null && ("PRE_NORMAL".equals(currentUser.status) || !"YES".equals(currentUser.isIntoDraw))){
			noviceTaskView.setVisibility(View.VISIBLE);
			Drawable drawable=activity.getResources().getDrawable(R.drawable.novice_task);
			// Compound drawables need explicit bounds before setCompoundDrawables draws them; here
			// a square of the x70 dimension.
			drawable.setBounds(0, 0, (int)activity.getResources().getDimension(R.dimen.x70), (int)activity.getResources().getDimension(R.dimen.x70));
			noviceTaskView.setCompoundDrawables(null, null, drawable, null);
			noviceTaskView.setCompoundDrawablePadding((int)activity.getResources().getDimension(R.dimen.x10));
		}else{
			noviceTaskView.setVisibility(View.GONE);
		}
		
		// Pager height is scaled from a 750x250 design, i.e. one third of the screen width; on a
		// 1080-pixel-wide screen this is about 360 pixels.
		double sub = DecimalMath.divide2(dm.widthPixels, 750, 3);
		RelativeLayout.LayoutParams vpParams = (RelativeLayout.LayoutParams) slidePager.getLayoutParams();
		vpParams.height = (int) DecimalMath.multiply2(250, sub);
		LogUtils.logError("current", "vpParams width-->" + vpParams.width);
		LogUtils.logError("current", "vpParams height-->" + vpParams.height);
		slidePager.setLayoutParams(vpParams);
		// Reattaches the adapter kept from an earlier show to the newly inflated list, so
		// previously loaded tasks appear before the refresh returns.
		if(taskAdapter != null){
			taskList.setAdapter(taskAdapter);
		}
        // Shows the slides already cached on disk straight away; the network response may later
        // replace them.
        showLocalSlides();
		// 添加View视图到内容里去
		contentLayout.removeAllViews();
		contentLayout.addView(view);
	}
	
	
	
	/**
	 * Loads the picked tasks, then always requests slides, even when the tasks response is empty;
	 * requests are therefore never issued in parallel.
	 */
	private void requestTasks(){
		postRequest("/tasks/picks", null, new ResultCallback() {
			@Override
			public void onResult(String result) {
				if(!TextUtils.isEmpty(result)){
					showTasks(result);
				}
				requestSlides();
			}
		});
	}
	
	/**
	 * Parses the response as a JSON array of TaskAll; on a parse error or a null result the
	 * displayed list is left as it was.
	 */
	private void showTasks(String result){
    	Gson gson = new Gson();
    	List<TaskAll> data = null;
		try {
			data = gson.fromJson(result, new TypeToken<List<TaskAll>>() {}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
    	// The same tasks list object is reused and refilled rather than replaced, because the
    	// adapter was built around it.
    	if(data != null){
    		if(tasks == null){
    			tasks = new ArrayList<TaskAll>();
    		}else{
    			tasks.clear();
    		}
    		tasks.addAll(data);
    		// The adapter is created on the first successful load only; later loads update its
    		// data and notify it.
    		if(taskAdapter == null){
    			taskAdapter = new ParticipationAdapter(activity, tasks);
    			taskList.setAdapter(taskAdapter);
    			// Scrolling to the top after the first fill keeps the banner in view, since adding
    			// list rows could otherwise move the scroll position.
    			scrollView.smoothScrollTo(0, 0);
    		}else{
    			taskAdapter.setData(tasks);
    			taskAdapter.notifyDataSetChanged();
    		}
    	}
	}

    /**
     * Wires the banner after slideViews has been filled: pause and resume handling, dot tracking,
     * the adapter, and the first auto-scroll. With one slide or fewer nothing is scheduled, so a
     * single image stays still.
     */
    private void setupSlides(){
    	// Touching anywhere in the scroll view pauses the banner, and lifting the finger restarts
    	// the 3-second countdown from zero.
    	scrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (slideViews.size() > 1) {
						handler.removeCallbacks(autoScrollTask);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (slideViews.size() > 1) {
						handler.removeCallbacks(autoScrollTask);
						handler.postDelayed(autoScrollTask, 3000);
					}
					break;
				}
				// Returning false leaves the event unconsumed, so scrolling and swiping still work
				// normally.
				return false;
			}
		});
    	
    	// The pager gets the same pause/resume behaviour for swipes made directly on it.
    	slidePager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (slideViews.size() > 1) {
						handler.removeCallbacks(autoScrollTask);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (slideViews.size() > 1) {
						handler.removeCallbacks(autoScrollTask);
						handler.postDelayed(autoScrollTask, 3000);
					}
					break;
				}
				return false;
			}
		});
    	
    	slidePager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Maps the virtual page back to a real slide, e.g. page 301 with three slides
				// selects dot 1.
				selectDot(position % slideViews.size());
				// Keeps slideIndex in step with manual swipes so the next auto tick moves one page
				// on from where the user stopped.
				slideIndex = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
    	// After showLocalSlides the adapter is always null, so a new one is built here and
    	// attached; the else branch only runs if setupSlides is called again with an adapter still
    	// attached.
    	if(slideAdapter == null){
    		slideAdapter = new SlidePagerAdapter();
    		slidePager.setAdapter(slideAdapter);
    	}else{
    		slideAdapter.notifyDataSetChanged();
    	}
    	// Starting at virtual page 300 leaves room to swipe backwards; 300 modulo the slide count
    	// picks the first slide whenever the count divides 300 (1, 2, 3, 4, 5 or 6 slides, for
    	// example).
    	if (slideViews.size() > 1) {
			slidePager.setCurrentItem(300); // 开始自动轮播
			handler.postDelayed(autoScrollTask, 3000);
		}
    }
    
    /**
    * 动态添加小圆点
    * */
    private void addDots() {
	    // One dot per slide, each dotSize square with dotMargin on all four sides; callers clear
	    // dotLayout first so dots do not accumulate across reloads.
	    dots = new ImageView[slideViews.size()];
	    for (int i = 0; i < slideViews.size(); i++) {
			ImageView dot = new ImageView(activity);
			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					dotSize, dotSize);
			layoutParams.leftMargin = dotMargin;
			layoutParams.rightMargin = dotMargin;
			layoutParams.topMargin = dotMargin;
			layoutParams.bottomMargin = dotMargin;
			dot.setLayoutParams(layoutParams);
			dot.setImageResource(R.drawable.dot_normal);
			dotLayout.addView(dot);
			dots[i] = dot;
	    }
	    // The first dot starts selected to match the initial page 300 for the common slide counts.
	    dots[0].setImageResource(R.drawable.dot_selected);   // 设置为选中状态
	}
    
    /**
	* 进行除法运算，结果保留dec位小数（四舍五入）
	* */
	public double ratio(int dividend, int divisor, int dec) {
		// Going through Double.toString makes each BigDecimal hold the plain decimal value of the
		// int rather than a binary-float expansion.
		BigDecimal value0 = new BigDecimal(Double.toString(dividend));
		BigDecimal value1 = new BigDecimal(Double.toString(divisor));
		// Rounds half up at dec places, e.g. ratio(720, 1080, 6) = 0.666667.
		return value0.divide(value1, dec , BigDecimal.ROUND_HALF_UP).doubleValue(); 
	}
    /**
     * 选中指定下标的小圆点
     * */
    private void selectDot(int position){
    	// Exactly one dot is shown as selected; position must be below dots.length.
    	for (int i = 0; i < dots.length; i++) {
			if (i == position) {
				dots[i].setImageResource(R.drawable.dot_selected);
			}else{
				dots[i].setImageResource(R.drawable.dot_normal);
			}
		}
    }

	/**
	 * Shortcut tiles store a numeric tab code in MainActivity.returnTab and then switch the bottom
	 * tab to the receive tab. The sign-in, novice-task and rank buttons open their own screens
	 * instead.
	 */
	@Override
	public void onClick(View v) {
		MainActivity mainActivity = (MainActivity) activity;
		switch (v.getId()) {
		// Each tile maps to a fixed code: question 5, guess 6, famous 7, online reviews 8, errands
		// 9, other 10, electricity 12, answers 13.
		case R.id.rl_question:     //问卷调查
			mainActivity.returnTab = 5;
			break;
		case R.id.rl_guess:
			mainActivity.returnTab = 6;
			break;
		case R.id.rl_famous:       //名气助力
			mainActivity.returnTab = 7;
			break;
		case R.id.rl_onreviews:    //在线评论
			mainActivity.returnTab = 8;
			break;
		case R.id.rl_electricity:
			mainActivity.returnTab = 12;
			break;
		case R.id.rl_answers:
			mainActivity.returnTab = 13;
			break;
		case R.id.rl_errands:      //跑腿任务
			mainActivity.returnTab = 9;
			break;
		case R.id.rl_other:        //其他任务
			mainActivity.returnTab = 10;
			break;
		// A logged-out user is sent to login. A PRE_NORMAL user goes to label selection first, and
		// anyone else goes to the novice-task list.
		case R.id.tv_novice_task:
			if(currentUser == null){
				Intent intent = new Intent(activity,LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}else{
				if("PRE_NORMAL".equals(currentUser.status)){//新手，未选择
					Intent intent = new Intent(activity,ExecutorLabelActivity.class);
					activity.startActivity(intent);
				}else{
					Intent intent = new Intent(activity,NoviceTaskActivity.class);
					activity.startActivity(intent);
				}
			}
			break;
		// Sign-in needs a login; otherwise the consecutive-day count is fetched before the dialog
		// opens.
		case R.id.tv_sign_in:         //签到
			if(currentUser == null){
				Intent intent = new Intent(activity,LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}else{
				requestSignIn();
			}
			break;
		case R.id.btn_rank:
			Intent mRankIntent = new Intent(activity,RankActivity.class);
			activity.startActivity(mRankIntent);
			break;
		default:
			break;
		}
		// The tab switch happens for every id except the buttons handled above and the four home
		// radio buttons, so a tile tap always lands on the receive tab.
		if(v.getId() != R.id.tv_sign_in && v.getId() != R.id.rb_home_1 && v.getId() != R.id.rb_home_2
				&& v.getId() != R.id.rb_home_3 && v.getId() != R.id.rb_home_4
				&& v.getId() != R.id.tv_novice_task && v.getId() != R.id.btn_rank){
			tabFragment.radioGroup.check(R.id.rb_receive);
		}
	}
	
    /**
     * Asks /accounts/points whether today's sign-in is still possible. The HTTP status decides the
     * outcome and is cached in MainActivity.homeRefreshState so later shows skip the request.
     */
    private void requestSignInStatus(){
    	String requestUrl = "/accounts/points";
    	String token = ((MainActivity)activity).getToken();
    	new HttpRequester().getRequest(activity, requestUrl, new HashMap<String, String>(), token, new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String result,int state) {
				LogUtils.logInfo("是否可签到--->  " + state);
				// A 204 answer hides the sign-in entry and stores state 2.
				if(state == HttpStatus.SC_NO_CONTENT){
					canSignIn = false;
					((MainActivity)activity).homeRefreshState = 2;
					signInView.setVisibility(View.GONE);
					signInTipView.setVisibility(View.GONE);
					signInView.setEnabled(false);
				}else if(state == HttpStatus.SC_FORBIDDEN){
			    	// On 403 the body carries a code. Code 2 triggers a silent re-login, and on
			    	// success the new token is saved and the query is repeated. Code 3 shows the
			    	// server's msg text.
			    	try {
			    		JSONObject object = new JSONObject(result);
						int code = object.getInt("code");
						if(code == 2){
							LoginHelper.login(activity, false, null, null,new LoginListener() {
								@Override
								public void onLoginListener(String currentToken,int code) {
									if(code == HttpStatus.SC_OK){
										((MainActivity)activity).saveLoginData(currentToken);
										requestSignInStatus();
								    }
								}
							});
						}else if(code == 3){
							String error = object.getString("msg");
							ToastUtils.showMessage(activity, error);
						}
					} catch (JSONException e) {
						ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
					}
				}else if(state == HttpStatus.SC_NOT_FOUND){
					((MainActivity)activity).homeRefreshState = 1;
					// A 404 answer means sign-in is available: the entry is shown and state 1 is
					// stored.
					canSignIn = true;
					signInView.setEnabled(true);
					signInView.setVisibility(View.VISIBLE);
					signInTipView.setVisibility(View.VISIBLE);
				}else if(state == HttpStatus.SC_INTERNAL_SERVER_ERROR){
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
					// A 500 returns here, so the button's enabled state is left as it was before
					// the request.
					return;
				}else if(state == 0){
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_net_tip));
				}
				// Every other outcome falls through to here and sets the button's enabled state
				// from canSignIn.
				if(!canSignIn){
					signInView.setEnabled(false);
				}else{
					signInView.setEnabled(true);
				}
			}
		});
    }
    
    /**
     * Fetches the consecutive sign-in day count and shows the sign-in dialog with it. The button
     * is re-enabled after every response, whatever its status.
     */
    private void requestSignIn(){
    	String requestUrl = "/accounts/continuons/logins/days";
    	String token = ((MainActivity)activity).getToken();
    	new HttpRequester().getRequest(activity, requestUrl, new HashMap<String, String>(), token, new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String result,int state) {
				// A 200 body is a JSON object whose days field is passed to the dialog along with
				// canSignIn.
				if(state == HttpStatus.SC_OK){
					try {
						JSONObject jsonObject = new JSONObject(result);
						int days = jsonObject.getInt( "days");
						Intent intent = new Intent(activity,DialogActivity.class);
						intent.putExtra("type", "SignIn");
						intent.putExtra("signIn", canSignIn);
						intent.putExtra("days", days);
						activity.startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if(state == HttpStatus.SC_FORBIDDEN){
			    	try {
			    		JSONObject object = new JSONObject(result);
						int code = object.getInt("code");
						if(code == 2){
							LoginHelper.login(activity, false, null, null,new LoginListener() {
								@Override
								public void onLoginListener(String currentToken,int code) {
									if(code == HttpStatus.SC_OK){
										((MainActivity)activity).saveLoginData(currentToken);
										requestSignIn();
								    }
								}
							});
						}else if(code == 3){
							String error = object.getString("msg");
							ToastUtils.showMessage(activity, error);
						}
					} catch (JSONException e) {
						ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
					}
				}else if(state == HttpStatus.SC_NOT_FOUND){
					// A 404 opens the same dialog with zero days.
					Intent intent = new Intent(activity,DialogActivity.class);
					intent.putExtra("type", "SignIn");
					intent.putExtra("days", 0);
					intent.putExtra("signIn", canSignIn);
					activity.startActivity(intent);
				}else if(state == HttpStatus.SC_INTERNAL_SERVER_ERROR){
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
				}else if(state == 0){
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_net_tip));
				}
				// The button is re-enabled here even after errors, so the user can retry.
				signInView.setEnabled(true);
			}
		});
    }

	/**
	 * Maps the tapped row's task type to a detail endpoint and a detail activity, then fetches the
	 * detail. Only the eight types listed lead to a request; ONLINEBOOST and ECOMMERCE share one
	 * screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final TaskAll task = tasks.get(position);
		// The HUD stays up until openTaskDetail's callback dismisses it.
		if(progressHud != null && !progressHud.isShowing()){
			progressHud.showWithStatus("请稍候...");
		}
		String requestUrl = "";
		Class<?> talk = null;
		if("INQUIRY".equals(task.type)){
			requestUrl = "/executors/inquiries/";
			talk = QuestionnaireDetailActivity.class;
		}else if("COMPREHENSION".equals(task.type)){
			requestUrl = "/executors/comprehensions/";
			talk = GuessDetailActivity.class;
		}else if("OFFLINEBOOST".equals(task.type)){
			requestUrl = "/executors/offlineboosts/";
			talk = FamousDetailActivity.class;
		}else if("ONLINEBOOST".equals(task.type)){
			requestUrl = "/executors/onlineboosts/";
			talk = OnReviewsDetailActivity.class;
		}else if("ECOMMERCE".equals(task.type)){
			requestUrl = "/executors/ecommerces/";
			talk = OnReviewsDetailActivity.class;
		}else if("ASKING".equals(task.type)){
			requestUrl = "/executors/askings/";
			talk = AnswersDetailActivity.class;
		}else if("ERRAND".equals(task.type)){
			requestUrl = "/executors/errands/";
			talk = ErrandsDetailActivity.class;
		}else if("OTHER".equals(task.type)){
			requestUrl = "/executors/others/";
			talk = OtherDetailActivity.class;
		}
		// The task id is appended to the type's path, e.g. /executors/errands/ followed by the id.
		if(!TextUtils.isEmpty(requestUrl) && talk != null){
			requestUrl += task.id;
			openTaskDetail(requestUrl,task,talk);
		}
	}
	
	/**
	 * Posts the task's status to the detail endpoint and parses the reply into the type-specific
	 * model. The model and the task's id and status go to the detail activity through the intent;
	 * the extra names differ by type.
	 */
	private void openTaskDetail(String requestUrl,final TaskAll task,final Class<?> talk){
		Map<String, String> params = new HashMap<String, String>();
		// The row's own status is sent with the request and passed on to the detail screen
		// unchanged.
		params.put("status", task.status);
		postRequest(requestUrl, params, new ResultCallback() {
			@Override
			public void onResult(String result) {
				AExecutorInquiry inquiry = null;
				AComprehension comprehension = null;
				Gson gson = new Gson();
				AFamous famous = null;
				AOnLineBoosts onLineBoosts = null;
				AErrands errands = null;
				AOther aOther = null;
				// An empty or unparseable result leaves every model null, so no activity starts
				// and only the HUD is dismissed.
				if(!TextUtils.isEmpty(result)){
					try {
						if("INQUIRY".equals(task.type)){
							inquiry = gson.fromJson(result, AExecutorInquiry.class);
						}else if("COMPREHENSION".equals(task.type)){
							comprehension = gson.fromJson(result, AComprehension.class);
						}else if("OFFLINEBOOST".equals(task.type)){
							famous = gson.fromJson(result, AFamous.class);
						}else if("ONLINEBOOST".equals(task.type) || "ECOMMERCE".equals(task.type)){
							onLineBoosts = gson.fromJson(result, AOnLineBoosts.class);
						}else if("ASKING".equals(task.type)){
							try {
								// ASKING is handled completely inside this branch and returns
								// early, so the shared intent code below never sees it.
								askingAnswers = gson.fromJson(result, AEAnswers.class);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
							// A null parse result ends the flow with only the HUD dismissed.
							if(askingAnswers == null){
								if(progressHud != null && progressHud.isShowing()){
									progressHud.dismiss();
								}
								return;
							}
							// When the question is neither OPENED nor CLOSED, the user's own
							// submitted answers are fetched first and sent along with the
							// question.
							if(!"OPENED".equals(askingAnswers.status) && !"CLOSED".equals(askingAnswers.status)){
								String requestUrl = "/executors/askings/" + task.id + "/my/answers";
								Map<String, String> params = new HashMap<String, String>();
								params.put("status", askingAnswers.status);
								postRequest(requestUrl, params, new ResultCallback() {
									@Override
									public void onResult(String result) {
										AnswersCommited answersCommited = null;
										if(!TextUtils.isEmpty(result)){
											Gson gson = new Gson();
											try {
												answersCommited = gson.fromJson(result, AnswersCommited.class);
											} catch (JsonSyntaxException e) {
												e.printStackTrace();
											}
										}
										// The detail opens even if the answers request failed; in
										// that case the AnswersCommited entry is just left out of
										// the bundle.
										Intent intent = new Intent();
										intent.putExtra("askingId", task.id);
										intent.putExtra("status", task.status);
										intent.setClass(activity, talk);
										Bundle bundle = new Bundle();
										if(answersCommited != null){
											bundle.putSerializable("AnswersCommited", answersCommited);
										}
										bundle.putSerializable("AEAnswers", askingAnswers);
										intent.putExtras(bundle);
										activity.startActivity(intent);
										if(progressHud != null && progressHud.isShowing()){
											progressHud.dismiss();
										}
									}
								});
								return;
							}else{
								// An OPENED or CLOSED question opens directly with only the
								// question model.
								Intent intent = new Intent();
								intent.putExtra("askingId", task.id);
								intent.putExtra("status", task.status);
								intent.setClass(activity, talk);
								Bundle bundle = new Bundle();
								bundle.putSerializable("AEAnswers", askingAnswers);
								intent.putExtras(bundle);
								activity.startActivity(intent);
								if(progressHud != null && progressHud.isShowing()){
									progressHud.dismiss();
								}
								return;
							}
						}else if("ERRAND".equals(task.type)){
							errands = gson.fromJson(result, AErrands.class);
						}else if("OTHER".equals(task.type)){
							 aOther = gson.fromJson(result, AOther.class);
						}
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}
				// At most one model is non-null because the type checks above are exclusive, so
				// exactly one branch below starts the activity.
				Intent intent = new Intent(activity,talk);
				if(inquiry != null){
					Bundle bundle = new Bundle();
					intent.putExtra("inquiryId",task.id);
					intent.putExtra("status",task.status);
					bundle.putSerializable("inquiry", inquiry);
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}else if(comprehension != null){
					intent.putExtra("comprehensionId",task.id);
					intent.putExtra("status",task.status);
					Bundle bundle = new Bundle();
					bundle.putSerializable("mAcomprehension", comprehension);
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}else if(famous != null){
					intent.putExtra("boostId",task.id);
					intent.putExtra("status",task.status);
					Bundle bundle = new Bundle();
					bundle.putSerializable("mAFamous", famous);
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}else if(onLineBoosts != null){
					intent.putExtra("boostId",task.id);
					intent.putExtra("status",task.status);
					Bundle bundle = new Bundle();
					bundle.putSerializable("mAOnLineBoosts", onLineBoosts);
					// The moduleType extra is what tells the shared detail screen it is showing an
					// e-commerce task.
					if("ECOMMERCE".equals(task.type)){
						intent.putExtra("moduleType", "ECOMMERCE");
					}
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}else if(errands != null){
					Bundle bundle = new Bundle();
					intent.putExtra("errandId",task.id);
					intent.putExtra("status",task.status);
					bundle.putSerializable("mAErrands", errands);
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}else if(aOther != null){
					intent.putExtra("otherId",task.id);
					intent.putExtra("status",task.status);
					Bundle bundle = new Bundle();
					bundle.putSerializable("mAOther", aOther);
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}
				// The HUD is dismissed whether or not an activity was started.
				if(progressHud != null && progressHud.isShowing()){
					progressHud.dismiss();
				}
			}
		});
	}

    /**
     * 加载轮播数据的数据
     * */
    private void requestSlides(){
    	// Requests the banner slides with source=APP and hands a 200 body to loadSlides. A 404
    	// empties the banner completely.
    	String requestUrl = "/slides";
    	String token = ((MainActivity)activity).getToken();
    	HttpRequester httpRequester = new HttpRequester();
    	Map<String, String> map = new HashMap<String, String>();
    	// source=APP is sent as a query parameter of the GET.
    	map.put("source", "APP");
    	httpRequester.getRequest(activity, requestUrl, map, token, new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String result,int state) {
				if (state == HttpStatus.SC_OK) {  // 请求成功
		    		// loadSlides decides from the files already on disk whether anything must be
		    		// downloaded.
		    		loadSlides(result);
		    	}else if(state == HttpStatus.SC_FORBIDDEN){
			    	try {
			    		JSONObject object = new JSONObject(result);
						int code = object.getInt("code");
						if(code == 2){
							LoginHelper.login(activity, false, null, null,new LoginListener() {
								@Override
								public void onLoginListener(String currentToken,int code) {
									if(code == HttpStatus.SC_OK){
										((MainActivity)activity).saveLoginData(currentToken);
										requestSlides();
								    }
								}
							});
						}else if(code == 3){
							String error = object.getString("msg");
							ToastUtils.showMessage(activity, error);
						}
					} catch (JSONException e) {
						ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
					}
		    	}else if(state == HttpStatus.SC_NOT_FOUND){
		    		// No slides on the server: views, dots and adapter are cleared so the cached
		    		// images stop showing. The files themselves stay on disk.
		    		slideViews.clear();
					dotLayout.removeAllViews();
					slideAdapter = null;
					slidePager.setAdapter(slideAdapter);
		    	}else if(state == HttpStatus.SC_INTERNAL_SERVER_ERROR){
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
				}else if(state == 0){
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_net_tip));
				}
			}
		});
    }



//  描述：点击首页轮播图片所使用的监听事件类
    class SlideClickListener implements OnClickListener{
    	/**
    	 * Index into localImageNames (and slideViews) of the clicked image, already reduced modulo
    	 * the slide count.
    	 */
    	int position;
        public SlideClickListener(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// Finds the server slide whose image file name, the MD5 of imgUrl plus .png, equals
			// the clicked file. Local order comes from the directory listing, not from slideList.
			// It then acts on the slide's type: INNER_TASK, INNER_HTML, OUTER_HTML or APP.
			String slideUrl = "";
			// Stops at the first match; when slideList is null or has no match, the click does
			// nothing.
			for (int i = 0; slideList != null && i < slideList.size(); i++) {  // 遍历一遍所有的轮播条目
				if(localImageNames.get(position).equals(
						Md5Utils.md5(slideList.get(i).imgUrl)+".png")){  		// 确保与此刻点击的图片是对应的
					Slides slide = slideList.get(i);
					// INNER_TASK fetches the linked task with status OPENED and opens its detail
					// screen for a result. Request code 2 is used for inquiries and
					// comprehensions, 1 for the others.
					if (slide.slideType.equals("INNER_TASK")) {
		    			// The HUD is dismissed in each callback below; a taskType outside the
		    			// handled ones starts no request.
		    			progressHud.showWithStatus("加载中...");
						String taskType = slide.taskType;
						final String taskId = slide.taskId;
						if (taskType.equals("INQUIRY")) {// 问卷调查
		    				slideUrl = "/executors/inquiries/" + taskId;
							 // postWithStatus sends the fixed status OPENED, the same value passed
							 // on in the status extra.
							 postWithStatus(slideUrl, "OPENED", new ResultCallback() {
								@Override
								public void onResult(String result) {
									AExecutorInquiry inquiry = null;
									Gson gson = new Gson();
									try {
										inquiry = gson.fromJson(result, AExecutorInquiry.class);  
									} catch (JsonSyntaxException e) {
										e.printStackTrace();
									}
									if(inquiry != null){
										Intent intent = new Intent();
										Bundle bundle = new Bundle();
										intent.setClass(activity, QuestionnaireDetailActivity.class);
										intent.putExtra("inquiryId",taskId);
										intent.putExtra("status","OPENED");
										bundle.putSerializable("inquiry", inquiry);
										intent.putExtras(bundle);
										// The activity opens only when the reply parsed; the HUD
										// is closed either way.
										activity.startActivityForResult(intent,2);
									}
									progressHud.dismiss();
								}
							});
						}else if(taskType.equals("COMPREHENSION")) {
		    				slideUrl = "/executors/comprehensions/" + taskId;
							 postWithStatus(slideUrl, "OPENED", new ResultCallback() {
								@Override
								public void onResult(String result) {
									AComprehension mAcomprehension = null;
									Gson gson = new Gson();
									try {
										mAcomprehension = gson.fromJson(result, AComprehension.class); 
									} catch (JsonSyntaxException e) {
										e.printStackTrace();
									}
									if(mAcomprehension != null){
										Intent intent = new Intent();
										intent.putExtra("comprehensionId",taskId);
										intent.putExtra("status","OPENED");
										intent.setClass(activity, GuessDetailActivity.class);
										Bundle bundle = new Bundle();
										bundle.putSerializable("mAcomprehension", mAcomprehension);
										intent.putExtras(bundle);
										activity.startActivityForResult(intent,2);
									}
									progressHud.dismiss();
								}
							});
						}else if(taskType.equals("OFFLINEBOOST")) {// 名气助力
		    				slideUrl = "/executors/offlineboosts/" + taskId;
							 postWithStatus(slideUrl, "OPENED", new ResultCallback() {
								@Override
								public void onResult(String result) {
									AFamous mAFamous = null;
									Gson gson = new Gson();
									try {
										mAFamous = gson.fromJson(result, AFamous.class); 
									} catch (JsonSyntaxException e) {
										e.printStackTrace();
									}
									if(mAFamous != null){
										Intent intent = new Intent();
										intent.putExtra("boostId",taskId);
										intent.putExtra("status","OPENED");
										// The username extra is null when nobody is logged in.
										intent.putExtra("username", currentUser != null ? currentUser.username : null);
										Bundle bundle = new Bundle();
										bundle.putSerializable("mAFamous", mAFamous);
										intent.putExtras(bundle);
										intent.setClass(activity, FamousDetailActivity.class);
										activity.startActivityForResult(intent,1);
									}
									progressHud.dismiss();
								}
							});
						}else if(taskType.equals("ONLINEBOOST")) {// 在线评论
		    				slideUrl = "/executors/onlineboosts/" + taskId;
							 postWithStatus(slideUrl, "OPENED", new ResultCallback() {
								@Override
								public void onResult(String result) {
									AOnLineBoosts mAOnLineBoosts = null;
									Gson gson = new Gson();
									try {
										mAOnLineBoosts = gson.fromJson(result, AOnLineBoosts.class);
									} catch (JsonSyntaxException e) {
										e.printStackTrace();
									}
									if(mAOnLineBoosts != null){
										Intent intent = new Intent();
										intent.putExtra("boostId",taskId);
										intent.putExtra("status","OPENED");
										intent.putExtra("username", currentUser != null ? currentUser.username : null);
										intent.setClass(activity, OnReviewsDetailActivity.class);
										Bundle bundle = new Bundle();
										bundle.putSerializable("mAOnLineBoosts", mAOnLineBoosts);
										intent.putExtras(bundle);
										activity.startActivityForResult(intent,1);
									}
									progressHud.dismiss();
								}
							});
						}else if(taskType.equals("ERRAND")) {// 跑腿任务
		    				slideUrl = "/executors/errands/" + taskId;
							 postWithStatus(slideUrl, "OPENED", new ResultCallback() {
								@Override
								public void onResult(String result) {
									AErrands mAErrands = null;
									Gson gson = new Gson();
									try {
										mAErrands = gson.fromJson(result, AErrands.class);
									} catch (JsonSyntaxException e) {
										e.printStackTrace();
									}
									if(mAErrands != null){
										Intent intent = new Intent();
										Bundle bundle = new Bundle();
										intent.putExtra("username", currentUser != null ? currentUser.username : null);
										intent.setClass(activity, ErrandsDetailActivity.class);
										intent.putExtra("errandId",taskId);
										intent.putExtra("status","OPENED");
										bundle.putSerializable("mAErrands", mAErrands); 
										intent.putExtras(bundle);
										activity.startActivityForResult(intent,1);
									}
									progressHud.dismiss();
								}
							});
						}else if(taskType.equals("OTHER")) {// 其他任务
		    				slideUrl = "/executors/others/" + taskId;
							postWithStatus(slideUrl, "OPENED", new ResultCallback() {
								@Override
								public void onResult(String result) {
									AOther mAOther = null;
									Gson gson = new Gson();
									try {
										mAOther = gson.fromJson(result, AOther.class); 
									} catch (JsonSyntaxException e) {
										e.printStackTrace();
									}
									if(mAOther != null){
										Intent intent = new Intent();
										intent.putExtra("otherId",taskId);
										intent.putExtra("status","OPENED");
										intent.putExtra("username", currentUser != null ? currentUser.username : null);
										intent.setClass(activity, OtherDetailActivity.class);
										Bundle bundle = new Bundle();
										bundle.putSerializable("mAOther", mAOther);
										intent.putExtras(bundle);
										activity.startActivityForResult(intent,1);
									}
									progressHud.dismiss();
								}
							});
						}
					} else if (slide.slideType.equals("INNER_HTML")) { // 弹窗类型为INNER_HTML
						// An empty stored UID is treated as logged out.
						String uid = PreferencesUtils.getString(activity, "UID", "");  
						if(TextUtils.isEmpty(uid)){
							// If the page needs user info and nobody is logged in, only a silent
							// login is attempted; the page is not opened afterwards, so the user
							// has to tap the slide again.
							if(slide.needUserInfo.equals("YES")){
								LoginHelper.login(activity, false, null, null,new LoginListener() {
									@Override
									public void onLoginListener(String currentToken,int code) {
										if(code == HttpStatus.SC_OK){
											((MainActivity)activity).saveLoginData(currentToken);
										}
									}
								});
							}else{
								// The page opens in the in-app web view with its title.
								Intent intent = new Intent();
								intent.putExtra("url", slide.url);
								intent.putExtra("title",slide.title);
								intent.setClass(activity, InnerHTMLActivity.class);
								activity.startActivity(intent);
							}
						}else{
							Intent intent = new Intent();
							intent.putExtra("url", slide.url);
							intent.putExtra("title",slide.title);
							intent.setClass(activity, InnerHTMLActivity.class);
							activity.startActivity(intent);
						}
					} else if (slide.slideType.equals("OUTER_HTML")) {// 弹窗类型：OUTER_HTML
						String uid = PreferencesUtils.getString(activity, "UID", ""); 
						if(TextUtils.isEmpty(uid)){
							if(slide.needUserInfo.equals("YES")){
								LoginHelper.login(activity, false, null, null,new LoginListener() {
									@Override
									public void onLoginListener(String currentToken,int code) {
										if(code == HttpStatus.SC_OK){
											((MainActivity)activity).saveLoginData(currentToken);
										}
									}
								});
							}else{
								// OUTER_HTML opens the URL in an external app through ACTION_VIEW;
								// the try/catch keeps a missing handler or a bad URL from crashing
								// the home page.
								Uri uri = Uri.parse(slide.url);
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									activity.startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}else{
							Uri uri = Uri.parse(slide.url);
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								activity.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}else if(slide.slideType.equals("APP")){		// 若某条目的弹窗类型为APP时
						// APP launches the installed package named in androidUrl. If the package
						// is not installed (null intent), its store link is opened instead.
						Intent intent = activity.getPackageManager().getLaunchIntentForPackage(slide.androidUrl);
						if (intent != null) {
							activity.startActivity(intent);
						} else {
							Uri uri = Uri.parse(slide.androidStoreUrl);
							try {
								Intent t_intent = new Intent(Intent.ACTION_VIEW, uri);
								activity.startActivity(t_intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Ends the search after the first matching slide.
					break;    // 跳出此循环
				}
			}
		}
    }
    
    /**
     * 轮播图片的触摸监听器，按下时暂停自动轮播，松开后重新开始
     * */
    class SlideTouchListener  implements OnTouchListener {
    	/**
    	 * Index of the image this listener was attached to, reduced modulo the slide count.
    	 */
    	int position;
        public SlideTouchListener(int position) {
			this.position = position;
		}
		/**
		 * The same pause-on-press, restart-on-release rule as the pager and scroll view, attached
		 * to each slide image itself.
		 */
		@Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // 按下动作的逻辑。
                	handler.removeCallbacks(autoScrollTask);
                    break;
                case MotionEvent.ACTION_UP: // 松开动作的逻辑。
                	handler.removeCallbacks(autoScrollTask);
    				handler.postDelayed(autoScrollTask, 3000);

                	break;
            }
            return false;
        }
    }
    
    /**
     * 首页轮播的数据适配器
     * */
    class SlidePagerAdapter extends PagerAdapter{
		/**
		 * Provides an endless banner by reporting Integer.MAX_VALUE pages when there are two or
		 * more slides and reusing the same ImageViews modulo the count. destroyItem is a no-op, so
		 * views are never removed from the pager.
		 */
		@Override
		public int getCount() {
			// One slide gives a single, non-looping page; no slides gives zero pages.
			if(slideViews.size() > 1){
				return Integer.MAX_VALUE;
			}else{
				return slideViews.size();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * Views stay attached to the pager, since the same ImageView instances keep being handed
		 * out for other page numbers.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// With so few real views, a view is often requested while it is already attached to
			// the pager. The empty catch absorbs the exception addView throws for a child that
			// already has a parent, and the attached view is returned anyway.
			try {
				ImageView view = slideViews.get(position % slideViews.size());
		    	view.setOnClickListener(new SlideClickListener(position % slideViews.size()));
		    	view.setOnTouchListener(new SlideTouchListener(position % slideViews.size()));
				((ViewPager)container).addView(view, 0);
			} catch (Exception e) {
			}
			// The returned object is the view itself, which is what isViewFromObject compares
			// against.
			return slideViews.get(position % slideViews.size());
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * No paging state is saved, so the banner restarts from its initial page after recreation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
    	
    }
    
	/**
	 * Downloads pendingImageUrls one at a time into the cache directory, named by the MD5 of the
	 * URL plus .png so loadSlides and SlideClickListener can match files to slides. Each callback
	 * starts the next download, and after the last one the banner is rebuilt from disk. Example
	 * with three URLs: index 0, 1 and 2 are fetched in turn, then showLocalSlides runs.
	 */
	private void downloadSlideImage(){	// 下载图片 
		// A new HttpUtils is created for each file.
		HttpUtils http = new HttpUtils();	// 实例化一个HttpUtils对象
		// 参数二是文件储存路径，参数三是下载回调
		http.download(pendingImageUrls.get(downloadIndex),
				Environment.getExternalStorageDirectory()+"/taskmall/image/" + Md5Utils.md5(pendingImageUrls.get(downloadIndex)) + ".png",new RequestCallBack<File>() {
					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						// Advancing before the bounds check means a completed last download leads
						// straight to showLocalSlides.
						downloadIndex++;
						if(downloadIndex < pendingImageUrls.size()){
							try{
								LogUtils.logError("onSuccess download", pendingImageUrls.get(downloadIndex));							
							}catch (Exception e){
								e.printStackTrace();
							}
							downloadSlideImage();		// 递归下载每一张图片
						}else{
							// The banner is rebuilt only once, after the whole queue has been
							// processed.
							showLocalSlides();   // 展示轮播图
						}
					}
			@Override
			public void onFailure(HttpException error, String msg) {		// 下载失败时
				
					// Logging sits in its own try/catch so a logging failure cannot break the
					// download chain.
					try{
						LogUtils.logError("onFailure download", String.valueOf(error.getExceptionCode()));		// 异常码
						LogUtils.logError("onFailure download", pendingImageUrls.get(downloadIndex));			
					}catch (Exception e){
						e.printStackTrace();
					}
					// A failed image is skipped, not retried, so one bad URL does not block the
					// remaining downloads.
					downloadIndex++;	
					if(downloadIndex < pendingImageUrls.size()){
						downloadSlideImage();
					}else{
						showLocalSlides();   // 展示轮播图
					}
				}
		});
	}
	
	/**
	* 装载轮播的数据，并检查是否需要在此下载新生成的轮播图
	* */
	private void loadSlides(String result){
		// Compares the server's slide list with the PNG files on disk and decides whether to
		// download. If any slide image is missing, or the disk holds more images than the server
		// lists, every cached image is deleted and all slide images are downloaded again.
		// Otherwise the banner already built from disk is kept.
		Gson gson = new Gson();
		try {
			// On a parse error slideList keeps whatever value it had before; a null list queues
			// nothing below.
			slideList = gson.fromJson(result, new TypeToken<List<Slides>>(){}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		// The cache directory is created if needed so the scan and the downloads have a target.
		String path = Environment.getExternalStorageDirectory()+"/taskmall/image";
		File mkFile = new File(path);
		if(!mkFile.exists()){
			mkFile.mkdirs();
		}
		// Refreshes localImageNames from disk before comparing.
		scanLocalImages(path);
		pendingImageUrls.clear();

		// Empty cache: every slide image is queued.
		if(localImageNames.size() == 0){	// 本地目录下没有可复用的图片要处理

			if(slideList!=null){
				for (int i = 0; i < slideList.size(); i++) {
					pendingImageUrls.add(slideList.get(i).imgUrl);
				}
			}
		}else{   // 本地目录下有图片可复用时要处理

			if(slideList != null){

				for (int i = 0; i < slideList.size(); i++) {

					// A slide counts as cached when some local file is named MD5(imgUrl).png.
					boolean flag = true;			// 判断此轮播的图片有没有在本地存在
					for (int j = 0; j < localImageNames.size(); j++) {
						if((Md5Utils.md5(slideList.get(i).imgUrl)+".png")
								.equals(localImageNames.get(j))){
							flag = false;
							break;
						}
					}

					if(flag){  // 确认对应的图片已不存在了，那么就将其加入新的图片链接下载队列中
						pendingImageUrls.add(slideList.get(i).imgUrl);
					}
				}

			}

		}
		// Even one missing image leads to a full refresh: the queue is rebuilt with all slide URLs
		// in server order. For example, three slides with two cached files leads to all three
		// being downloaded.
		if(pendingImageUrls.size() > 0){	// 若图片的url不为空,说明需要下载,也就是去对比开始下载

			// The queue of only the missing URLs is replaced by the full list.
			pendingImageUrls.clear();
			if(slideList!=null){
				for (int i = 0; i < slideList.size(); i++) {
					pendingImageUrls.add(slideList.get(i).imgUrl);   // 清理图片并开始重新下载
				}
			}
			// Only the names found by the scan are deleted, each looked up directly under the
			// cache directory.
			for (int i = 0; i < localImageNames.size(); i++) {   // 遍历每一个本地图片，尝试将其删除
				File file = new File(path+"/"+localImageNames.get(i));
				if(file.exists()){			// 图片存在则删除
					file.delete();
				}

			}
			// Starts at the current downloadIndex, which onShow reset to 0.
			downloadSlideImage();  // 下载轮播图片
		}else{   // 不需要下载的情况

			// Nothing missing but more files than slides means stale images remain. For example,
			// three slides with four cached files are cleared and the three current images
			// re-downloaded.
			if(slideList!=null&&slideList.size()<localImageNames.size()){ // 若本地的轮播图数量还大于服务器指定的数量，则也需要重新下载

				for (int i = 0; i < slideList.size(); i++) {
					pendingImageUrls.add(slideList.get(i).imgUrl);
				}
				for (int i = 0; i < localImageNames.size(); i++) {
					File file = new File(path+"/"+localImageNames.get(i));
					if(file.exists())
						file.delete();
				}
				downloadSlideImage();
			}
		}
	}
	

    
    /**
     * 将指定目录下的所有png格式的图片名称记录下来
     * */
	private void scanLocalImages(String path){
		
		// The list is cleared before scanning, so it reflects only the current directory contents.
		localImageNames.clear();
		File mkFile = new File(path);
		if(!mkFile.exists()){
			mkFile.mkdirs();
		}
		// listFiles may return null, for instance when the directory cannot be read; the scan then
		// finds nothing.
		File[] files = mkFile.listFiles();
		if(files != null){
			for (int i = 0; i < files.length; i++) {
				boolean isPng = false;
				String fileName = files[i].getName();
				// Subdirectories are scanned by calling this method again on the lower-cased path.
				if (files[i].isDirectory()) { // 检查是否是目录
					String filePath = files[i].toString().toLowerCase();
					LogUtils.logInfo(filePath);
					scanLocalImages(filePath + "/");
				} else { 		// 否则是文件
					// Only regular files whose names end in lowercase .png are collected.
					isPng = files[i].isFile() & fileName.endsWith(".png");
					if(isPng){
						LogUtils.logInfo("FileName===" + files[i].getName());
						localImageNames.add(files[i].getName());
					}
				}
			}
		}
	}
    
    /**
     * 展示本地的轮播图片
     * **/
    private void showLocalSlides(){
    	// Rebuilds the banner purely from the PNG files on disk, one ImageView per file. It is
    	// called at the end of onShow to show the cache immediately, and again after downloads
    	// finish. With no cached files the pager is left without an adapter and no auto-scroll is
    	// started.
    	String dir = Environment.getExternalStorageDirectory()+"/taskmall/image";
    	scanLocalImages(dir);
    	// Detaching the old adapter and stopping auto-scroll before clearing slideViews means the
    	// pager never asks for views from an emptied list.
    	slideAdapter = null;		// 清空图片资源，重新加载轮播图
		slidePager.setAdapter(slideAdapter);
		handler.removeCallbacks(autoScrollTask);
		slideViews.clear();		// 清空图片资源
		// BitmapUtils loads each file asynchronously and shows the failed drawable when a file
		// cannot be decoded.
		BitmapUtils bitmapUtils = new BitmapUtils(activity);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.failed);	// 本地图片加载失败也要设置
		if(localImageNames.size() > 0){
			for (int i = 0; i < localImageNames.size(); i++) {
				ImageView imageView = new ImageView(activity);
				LogUtils.logInfo("localImgUrls.size() -->" + localImageNames.size());
				bitmapUtils.display(imageView, dir+"/"+localImageNames.get(i));
				slideViews.add(imageView);
			}
			// A single slide gets no dots, and the old ones are removed.
			if (slideViews.size() > 1) {  				 	// 多于一张轮播图时才需要添加指示灯
				dotLayout.removeAllViews(); 					// 先清空，重新添加
				addDots();  		// 添加指示灯
			}else{
				dotLayout.removeAllViews(); 					// 彻底清空
			}
			// Attaches the new adapter and, for more than one slide, starts auto-scrolling from
			// page 300.
			setupSlides(); 			// 设置轮播
		}
    }
}
