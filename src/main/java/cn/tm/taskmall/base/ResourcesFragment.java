/*
 * Builds the resources tab: a header with an auto-scrolling slide carousel, a keyword search box,
 * a filter panel and two list modes (resource library or new projects), above a pull-to-refresh
 * list filled from the server. onShow inflates and wires the views, shows cached slides, then
 * calls loadSlides; its callback always calls loadProjects, which loads the filter dictionaries
 * once and then closes the progress dialog. Slide images are cached as md5-named png files on
 * external storage: parseSlides decides whether to download them again, downloadSlideImages
 * fetches them one at a time, and displaySlides rebuilds the carousel from the files on disk.
 * Paging state rides on the first row of projects, and searchProjects falls back to loadProjects
 * when the type is its only parameter.
 */
package cn.tm.taskmall.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.ApproveActivity;
import cn.tm.taskmall.activity.CompanyProjectActivity;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.ErrandsDetailActivity;
import cn.tm.taskmall.activity.FamousDetailActivity;
import cn.tm.taskmall.activity.GroupProjectActivity;
import cn.tm.taskmall.activity.GuessDetailActivity;
import cn.tm.taskmall.activity.InnerHTMLActivity;
import cn.tm.taskmall.activity.LoginActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.OnReviewsDetailActivity;
import cn.tm.taskmall.activity.OtherDetailActivity;
import cn.tm.taskmall.activity.ProjectCurrentActivity;
import cn.tm.taskmall.activity.QuestionnaireDetailActivity;
import cn.tm.taskmall.activity.ResourceLibsActivity;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.Md5Utils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.AComprehension;
import cn.tm.taskmall.entity.AErrands;
import cn.tm.taskmall.entity.AExecutorInquiry;
import cn.tm.taskmall.entity.AFamous;
import cn.tm.taskmall.entity.AOnLineBoosts;
import cn.tm.taskmall.entity.AOther;
import cn.tm.taskmall.entity.APResources;
import cn.tm.taskmall.entity.ResourceProject;
import cn.tm.taskmall.entity.ResourcesTypes;
import cn.tm.taskmall.entity.Slides;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.view.CircleImageView;
import cn.tm.taskmall.view.MultipleTextViewGroup;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;
import cn.tm.taskmall.view.XListView;
import cn.tm.taskmall.view.adapter.ScreeningAdapter;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资源
 * */
public class ResourcesFragment extends BasePager implements
		View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {
	private RadioButton rbResourcesLibs;
	private LinearLayout llNewProject;
	private RadioButton rbNewProject;
	private XListView listView;
	private SlidePagerAdapter slidePagerAdapter;
	private ArrayList<ImageView> slideImages;
	/**
	 * One dot per carousel image, built by createDots; selectDot highlights exactly one of them by
	 * index.
	 */
	private ImageView[] dotViews;
	private int screenWidth;
	private int dotSize;
	private int dotMargin;
	private ResourceListAdapter resourceListAdapter;
	private SuspensionView screeningView;
	private MyGridView gvResourcesType;
	private MyGridView gvIndustryType;
	private ScreeningAdapter supplyAdapter;
	/**
	 * Filter dictionaries (supply/demand and industry). It is null until loadScreeningTypes parses
	 * a response, and resetState clears it, so every onShow fetches it again. The selection flags
	 * on its entries are the filter state that searchProjects reads.
	 */
	private ResourcesTypes resourcesTypes;
	private ScreeningAdapter industryAdapter;
	private Users currentUser;
	/**
	 * Rows shown by ResourceListAdapter. After each load, the first row also carries paging data
	 * (start, or page and size) taken from the server's trailing marker row, and onLoadMore reads
	 * it back from there.
	 */
	private List<ResourceProject> projects;
	private boolean searching;
	/**
	 * Page and page size for keyword/filter searches. They are sent only when positive, so a value
	 * of 0 means the first page.
	 */
	private int page;
	private int pageSize;
	/**
	 * Detail of the tapped resource. openResourceDetail fills it, and openProjectDetail forwards
	 * it with the project detail.
	 */
	private APResources apResources;
	private List<Slides> slides;
	private TextView tvIndustryTip;
	private ViewPager viewPager;
	private LinearLayout dotLayout;
	private EditText etContent;
	private Button btnSearch;
	private TextView tvScreening;
	private LinearLayout llResourcesLibs;
	
	/**
	 * Virtual carousel page. It starts at 300, the same page setupSlideListeners jumps to, so the
	 * pager has room to scroll backwards inside its huge page count. onPageSelected keeps it in
	 * step with manual swipes.
	 */
	public int slideIndex = 300;
	/**
	 * Row window [start, stop) for the plain list requests in loadProjects. Each page holds ten
	 * rows, so onLoadMore sets stop to start + 10.
	 */
	private int start = 0;
	private int stop = 10;
	/**
	 * Names of the png files in the slide cache folder, refilled by scanImageCache. Their order
	 * sets the carousel order and the index that SlideClickListener maps back to a slide.
	 */
	private List<String> imageFileNames = new ArrayList<String>();
	/**
	 * URLs that downloadSlideImages will fetch, in order.
	 */
	private List<String> imageUrls = new ArrayList<String>();
	/**
	 * Position in imageUrls of the download in progress. Only resetState sets it back to 0.
	 */
	private int downloadIndex = 0;
	// 轮播图自动滚动
	public Handler autoScrollHandler = new Handler();
	/** 每3秒切换到下一张轮播图 */
	public Runnable autoScrollRunnable = new Runnable() {

		@Override
		public void run() {
			// Schedules the next run before doing this one's work, so the loop keeps firing every
			// 3 seconds until removeCallbacks stops it. It then advances slideIndex and hands the
			// new page number to pageHandler as the message's what field.
			autoScrollHandler.postDelayed(autoScrollRunnable, 3000);
			slideIndex++;
			pageHandler.sendEmptyMessage(slideIndex);
		}
	};
	/**
	 * Moves the pager to the page number carried in msg.what. The null check covers a tick that
	 * arrives before onShow has found the pager.
	 */
	private final Handler pageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (viewPager != null) {
				viewPager.setCurrentItem(msg.what);
			}
			super.handleMessage(msg);
		}
	};

	public ResourcesFragment(Activity activity) {
		super(activity);
	}

	/**
	 * Drops the adapters, the filter panel, the dictionaries and the row window, so onShow
	 * rebuilds them against the views it inflates next. projects is emptied rather than set to
	 * null because the list object is reused.
	 */
	private void resetState() {
		resourceListAdapter = null;
		supplyAdapter = null;
		industryAdapter = null;
		if (projects != null) {
			projects.clear();
		}
		resourcesTypes = null;
		this.screeningView = null;
		start = 0;
		stop = 10;
		downloadIndex = 0;
	}

	/**
	 * Runs each time the tab is shown. It rebuilds the whole page from fresh layouts, then starts
	 * the chain displaySlides → loadSlides → loadProjects → loadScreeningTypes.
	 */
	@Override
	public void onShow() {
		super.onShow();
		resetState();
		DataApplication app = (DataApplication) activity.getApplication();
		currentUser = app.getCurrentUser();
		titleView.setVisibility(View.GONE);
		resourcesGroup.setVisibility(View.VISIBLE);
		publisherView.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.image_2);
		rightButton.setVisibility(View.GONE);
		clearBadge();
		leftTitleRadio.setText("企业");
		rightTitleRadio.setText("社团");
		// The company title starts selected and disabled, so only the group title can be tapped;
		// onClick swaps which of the two is enabled.
		leftTitleRadio.setChecked(true);
		leftTitleRadio.setEnabled(false);
		rightTitleRadio.setEnabled(true);
		leftTitleRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.getResources().getDimension(R.dimen.textTitleSize));
		rightTitleRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.getResources().getDimension(R.dimen.title_right_size));
		if (progressHud == null) {
			progressHud = new SVProgressHUD(activity);
		}
		// The publish button reads "publish" only for a logged-in user whose authStatus is
		// SUCCESS. Any other status, or no user, gets the "join" text and icon. onClick applies
		// the same split.
		if (currentUser != null) {
			if ("SUCCESS".equals(currentUser.authStatus)) {
				publisherView.setText("我要发布");
				Drawable drawable = activity.getResources().getDrawable(
						R.drawable.resources_publisher);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				publisherView.setCompoundDrawables(drawable, null, null, null);// 添加左边图标
				publisherView.setCompoundDrawablePadding((int) activity.getResources().getDimension(R.dimen.x3));// 设置left或right图片到文本的距离
			} else {
				publisherView.setText("我要入驻");
				Drawable drawable = activity.getResources().getDrawable(
						R.drawable.resources_in);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				publisherView.setCompoundDrawables(drawable, null, null, null);// 添加左边图标
				publisherView.setCompoundDrawablePadding((int) activity.getResources().getDimension(R.dimen.x3));// 设置left或right图片到文本的距离
			}
		} else {
			publisherView.setText("我要入驻");
			Drawable drawable = activity.getResources().getDrawable(R.drawable.resources_in);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
			publisherView.setCompoundDrawables(drawable, null, null, null);// 添加左边图标
			publisherView.setCompoundDrawablePadding((int) activity.getResources().getDimension(R.dimen.x3));// 设置left或right图片到文本的距离
		}

		View mContentView = View.inflate(activity, R.layout.resources_pager,null);
		View headView = View.inflate(activity, R.layout.resource_pager_head,null);
		viewPager = (ViewPager) headView.findViewById(R.id.vp_menu_detail);
		dotLayout = (LinearLayout) headView.findViewById(R.id.dotLayout);
		etContent = (EditText)headView.findViewById(R.id.et_content);
		btnSearch = (Button)headView.findViewById(R.id.btn_search);
		tvScreening = (TextView)headView.findViewById(R.id.tv_screening);
		llResourcesLibs = (LinearLayout)headView.findViewById(R.id.ll_resources_libs);
		rbResourcesLibs = (RadioButton)headView.findViewById(R.id.rb_resources_libs);
		llNewProject = (LinearLayout)headView.findViewById(R.id.ll_new_project);
		rbNewProject = (RadioButton)headView.findViewById(R.id.rb_new_project);
		listView = (XListView)mContentView.findViewById(R.id.lv_deatil);
		// The search header becomes the list's header row. ListView needs headers added before
		// setAdapter on older platform versions, and onItemClick subtracts the header count from
		// positions.
		listView.addHeaderView(headView);
		View mScreenView = View.inflate(activity, R.layout.screening_layout, null);
		gvResourcesType = (MyGridView)mScreenView.findViewById(R.id.gv_resources_type);
		tvIndustryTip = (TextView)mScreenView.findViewById(R.id.tv_industry_tip);
		gvIndustryType = (MyGridView)mScreenView.findViewById(R.id.gv_industry_type);
		mScreenView.findViewById(R.id.btn_reset).setOnClickListener(this);
		mScreenView.findViewById(R.id.btn_finished).setOnClickListener(this);
		// resetState has just set screeningView to null, so this test always passes here and each
		// onShow builds a new filter panel around the freshly inflated screening layout.
		if(screeningView == null){
			screeningView = new SuspensionView(activity,mScreenView, SuspensionView.AnimDirectionType.RIGHT2LEFT, SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
		}
		Drawable screeningDrawable = activity.getResources().getDrawable(R.drawable.resources_screening);
		screeningDrawable.setBounds(0, 0, (int)activity.getResources().getDimension(R.dimen.x18),(int)activity.getResources().getDimension(R.dimen.x18));
		tvScreening.setCompoundDrawables(screeningDrawable, null, null, null);// 添加左边图标
		tvScreening.setCompoundDrawablePadding((int) activity.getResources().getDimension(R.dimen.x3));// 设置left或right图片到文本的距离
		btnSearch.setOnClickListener(this);
		rbResourcesLibs.setOnClickListener(this);
		llResourcesLibs.setOnClickListener(this);
		rbNewProject.setOnClickListener(this);
		llNewProject.setOnClickListener(this);
		leftTitleRadio.setOnClickListener(this);
		rightTitleRadio.setOnClickListener(this);
		tvScreening.setOnClickListener(this);
		publisherView.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		listView.setPullLoadEnable(true);
		// The library mode starts selected and disabled. The two mode handlers in onClick flip the
		// enabled and checked states of the radio buttons and their rows together.
		rbResourcesLibs.setChecked(true);
		rbResourcesLibs.setEnabled(false);
		llResourcesLibs.setEnabled(false);
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		// Dot size and margin scale from a 1080-pixel design width. A 720-pixel screen gives ratio
		// 0.666667, so the dot is 17 × 0.666667 ≈ 11 px and the margin is 9 × 0.666667 ≈ 6 px.
		dotSize = (int) (17 * scaleRatio(screenWidth, 1080, 6));
		dotMargin = (int) (9 * scaleRatio(screenWidth, 1080, 6));
		slideImages = new ArrayList<ImageView>();
		slidePagerAdapter = null;
		// Stops any carousel loop left from an earlier show, so only one self-posting runnable
		// runs.
		autoScrollHandler.removeCallbacks(autoScrollRunnable);

		// Any of these keyboard actions runs a search from the first page: the keyboard is hidden
		// and the trimmed text is passed to searchProjects.
		etContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int action, KeyEvent event) {
					if (action == EditorInfo.IME_ACTION_NEXT||action == EditorInfo.IME_ACTION_SEARCH
							|| action == EditorInfo.IME_ACTION_GO
							|| action == EditorInfo.IME_ACTION_SEND
							|| action == EditorInfo.IME_ACTION_DONE) {
						KeyboardUtils.hideKeyboard(activity);
						String keysStr = etContent.getText().toString().trim();
						// A new search starts at page 0; it keeps the page size stored on the first
						// row, or 10 when the list is empty.
						if (projects != null&&projects.size()>0) {
							page = 0;
							pageSize = projects.get(0).size;
						} else {
							page = 0;
							pageSize = 10;
						}
						searchProjects(keysStr);
						return true;
					}
					return false;
				}
			});
		// A tap that ends over the right-hand drawable clears the box and reloads the first page
		// with page size 10.
		etContent.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					boolean tag = false;
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// With empty text the field has no right drawable, so the bounds lookup
						// throws; the catch absorbs that and the touch is left unhandled (tag
						// stays false).
						try {
							// 点击右侧删除图标时清空搜索内容
							if (event.getRawX() >= etContent.getRight()- etContent.getCompoundDrawables()[2].getBounds().width()) {
								KeyboardUtils.hideKeyboard(activity);
								etContent.setText("");
								page = 0;
								pageSize = 10;
								searchProjects(etContent.getText().toString());
								tag = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return tag;
				}
			});
		// The delete icon is added only while the text is not empty. The clear-on-tap test in the
		// touch listener depends on that right drawable.
		etContent.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					Drawable drawable = activity.getResources().getDrawable(R.drawable.search_sel);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
					Drawable delDrawable = null;
					if (!TextUtils.isEmpty(s.toString())) {
						delDrawable = activity.getResources().getDrawable(R.drawable.search_del);
						delDrawable.setBounds(0, 0, delDrawable.getMinimumWidth(),delDrawable.getMinimumHeight());
					}
					etContent.setCompoundDrawables(drawable, null, delDrawable, null);
				}
			});
		// The carousel keeps a 750:250 design ratio. A 1080-pixel-wide screen gives scale 1080 /
		// 750 = 1.44 and height 250 × 1.44 = 360 px; a 720-pixel screen gives 0.96 and 240 px.
		double scale = DecimalMath.divide2(dm.widthPixels, 750.0, 3);
		RelativeLayout.LayoutParams vpParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
		vpParams.height = (int) DecimalMath.multiply2(250.0, scale);
		LogUtils.logError("current", "vpParams width-->" + vpParams.width);
		LogUtils.logError("current", "vpParams height-->" + vpParams.height);
		viewPager.setLayoutParams(vpParams);

		// After resetState the adapter is always null here, so a new adapter is attached to the
		// new list view.
		if (resourceListAdapter == null) {
			resourceListAdapter = new ResourceListAdapter();
			listView.setAdapter(resourceListAdapter);
		} else {
			resourceListAdapter.notifyDataSetChanged();
		}

		// Shows the images already cached on disk right away. loadSlides then checks the server
		// list and redraws the carousel only if it downloads files.
		displaySlides();
		loadSlides();
		// The inflated page replaces whatever the shared content container held before.
		contentLayout.removeAllViews();
		contentLayout.addView(mContentView);

	}

	/**
	 * Fetches the slide list for this tab. Whatever the status code, the callback ends by calling
	 * loadProjects, so the list loads even when the slides fail.
	 */
	private void loadSlides() {
		progressHud.showWithStatus("加载中...");
		String access_token = ((MainActivity) activity).getToken();
		HttpRequester requester = new HttpRequester();
		Map<String, String> params = new HashMap<String, String>();
		params.put("source", "APP");
		params.put("type", "RESOURCE");
		requester.getRequest(activity, "/slides", params, access_token,
				new HttpRequester.ResultCallback() {
					@Override
					public void onBackListener(String result, int code) {
						// 200 goes to parseSlides. 403 with code 2 logs in silently and retries
						// this method; 403 with code 3 shows the server's message. 404 empties the
						// carousel. 500 and 0 (no network) show a toast.
						if (code == 200) {
							parseSlides(result);
						} else if (code == 403) {
							// If the 403 body is not JSON with an integer code, the JSONException
							// path shows the generic error toast.
							try {
								JSONObject object = new JSONObject(result);
								int errorCode = object.getInt("code");
								if (errorCode == 2) {
									LoginHelper.login(activity, false, null,null, new LoginHelper.LoginListener() {
										@Override
										public void onLoginListener(String result,int code) {
											if (code == 200) {
												((MainActivity) activity).saveLoginData(result);
												loadSlides();
											} 
										}
									});
								} else if (errorCode == 3) {
									String msg = object.getString("msg");
									ToastUtils.showMessage(activity, msg);
								}
							} catch (JSONException e) {
								ToastUtils.showMessage(activity,activity.getResources().getString(R.string.dialog_error));
							}
						} else if (code == 404) {
							// No slides exist for this tab: the images and dots are cleared and
							// the pager is given a null adapter.
							slideImages.clear();
							dotLayout.removeAllViews();
							slidePagerAdapter = null;
							viewPager.setAdapter(slidePagerAdapter);
						} else if (code == 500) {
							ToastUtils.showMessage(activity,activity.getResources().getString(R.string.dialog_error));
						} else if (code == 0) {
							ToastUtils.showMessage(activity,activity.getResources().getString(R.string.dialog_net_tip));
						}
						// A retried login also ends in loadSlides again, so each successful retry
						// leads to its own loadProjects call.
						loadProjects();

					}
				});
	}

	/**
	 * Compares the server slide list with the cached files and downloads again only when they
	 * differ. Example: the cache holds two files and the server lists three slides, one of them
	 * not cached. That URL marks the cache as stale, every cached file is deleted, and all three
	 * are downloaded. If all three were cached, nothing happens and the carousel from onShow
	 * stays.
	 */
	private void parseSlides(String result) {
		Gson gson = new Gson();
		try {
			slides = gson.fromJson(result, new TypeToken<List<Slides>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// The cache folder is created if missing, so scanImageCache can list it.
		String path = Environment.getExternalStorageDirectory()+"/taskmall/resources_image";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		scanImageCache(path);
		imageUrls.clear();
		// An empty cache means every slide URL must be downloaded.
		if (imageFileNames.size() == 0) {
			for (int i = 0; i < slides.size(); i++) {
				imageUrls.add(slides.get(i).imgUrl);
			}
		} else {
			// 收集本地缓存中还没有的图片地址
			for (int i = 0; i < slides.size(); i++) {
				// isInclued stays true only when no cached file is named md5(url) + ".png", so
				// only uncached URLs are collected.
				boolean isInclued = true;
				for (int j = 0; j < imageFileNames.size(); j++) {
					if ((Md5Utils.md5(slides.get(i).imgUrl) + ".png")
							.equals(imageFileNames.get(j))) {
						isInclued = false;
						break;
					}
				}
				if (isInclued) {
					imageUrls.add(slides.get(i).imgUrl);
				}
			}
			
		}
		
		// One missing image invalidates the whole cache: the queue is refilled with every slide
		// URL in server order, and all old files are deleted before downloading.
		if (imageUrls.size() > 0) {
			imageUrls.clear();
			for (int i = 0; i < slides.size(); i++) {
				imageUrls.add(slides.get(i).imgUrl);
			}
			for (int i = 0; i < imageFileNames.size(); i++) {
				File oldFile = new File(path + "/" + imageFileNames.get(i));
				if (oldFile.exists()) {
					oldFile.delete();
				}
			}
			downloadSlideImages();
		} else if(slides.size() < imageFileNames.size()){
			// Every slide is cached but the cache holds extra files, such as images from slides
			// that were removed. The cache is rebuilt from the current list so the stale images
			// leave the carousel.
			for (int i = 0; i < slides.size(); i++) {
				imageUrls.add(slides.get(i).imgUrl);
			}
			for (int i = 0; i < imageFileNames.size(); i++) {
				File oldFile = new File(path + "/" + imageFileNames.get(i));
				if (oldFile.exists()) {
					oldFile.delete();
				}
			}
			downloadSlideImages();
		}
	}

	/**
	 * Downloads imageUrls one file at a time, starting at downloadIndex, saving each to md5(url) +
	 * ".png" in the cache folder. Each callback advances the index and starts the next download;
	 * after the last one, displaySlides rebuilds the carousel from whatever files arrived.
	 */
	private void downloadSlideImages() {
		HttpUtils http = new HttpUtils();
		http.download(imageUrls.get(downloadIndex),
				Environment.getExternalStorageDirectory()
						+ "/taskmall/resources_image/"
						+ Md5Utils.md5(imageUrls.get(downloadIndex)) + ".png",
				new RequestCallBack<File>() {
					@Override
					public void onFailure(HttpException e, String s) {
						LogUtils.logError("onFailure download",
								String.valueOf(e.getExceptionCode()));
						LogUtils.logError("onFailure download",
								imageUrls.get(downloadIndex));
						// A failed download is logged and skipped, so the carousel still shows the
						// images that did succeed.
						downloadIndex++;
						if (downloadIndex < imageUrls.size()) {
							downloadSlideImages();
						} else {
							displaySlides();
						}

					}

					@Override
					public void onSuccess(ResponseInfo<File> fileResponseInfo) {
						downloadIndex++;
						if (downloadIndex < imageUrls.size()) {
							LogUtils.logError("onSuccess download",
									imageUrls.get(downloadIndex));
							downloadSlideImages();
						} else {
							displaySlides();
						}

					}
				});
	}

	/**
	 * Requests the supply/demand and industry dictionaries as a JSON array of names. On success it
	 * builds the grid adapters, or refreshes them if they exist. It runs at the end of
	 * loadProjects, so its final dismiss closes the progress dialog opened by loadSlides.
	 */
	private void loadScreeningTypes() {
		final Gson gson = new Gson();
		String dictionaries = gson.toJson(new String[]{"SUPPLY_DEMAND", "INDUSTRY"});
		requestDictionaries(dictionaries, new ResultCallback() {
			@Override
			public void onResult(String result) {
				if (!TextUtils.isEmpty(result)) {
					try {
						resourcesTypes = gson.fromJson(result,
								ResourcesTypes.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}
				// If parsing fails or the result is empty, resourcesTypes stays null and the next
				// loadProjects tries again.
				if (resourcesTypes != null) {
					if (supplyAdapter == null) {
						supplyAdapter = new ScreeningAdapter(activity,resourcesTypes.SUPPLY_DEMAND);
						gvResourcesType.setAdapter(supplyAdapter);
					} else {
						supplyAdapter.setData(resourcesTypes.SUPPLY_DEMAND);
						supplyAdapter.notifyDataSetChanged();
					}
					if (industryAdapter == null) {
						industryAdapter = new ScreeningAdapter(activity,resourcesTypes.INDUSTRY);
						gvIndustryType.setAdapter(industryAdapter);
					} else {
						industryAdapter.setData(resourcesTypes.INDUSTRY);
						industryAdapter.notifyDataSetChanged();
					}
				}
				progressHud.dismiss();
			}
		});

	}

	/**
	 * Loads the plain list for rows [start, stop). The path depends on the mode (projects or
	 * resource library) and the type on the title selection (COMPANY or GROUP).
	 */
	private void loadProjects() {
		if (!progressHud.isShowing()) {
			progressHud.showWithStatus("请稍候...");
		}
		String uri;
		// The new-project mode reads from the projects endpoint; the library mode reads from the
		// base resources endpoint.
		if (rbNewProject.isChecked()) {
			uri = "/executors/resources/projects";
		} else {
			uri = "/executors/resources";
		}
		Map<String, String> param = new HashMap<String, String>();
		if (leftTitleRadio.isChecked()) {
			param.put("type", "COMPANY");
		} else {
			param.put("type", "GROUP");
		}
		param.put("start", String.valueOf(start));
		param.put("stop", String.valueOf(stop));

		postRequest(uri, param, new ResultCallback() {
			@Override
			public void onResult(String result) {
				stopLoading();
				// A request from row 0 replaces the list: the old rows are cleared and the adapter
				// detached, and a new adapter is attached below.
				if (start == 0&& projects != null) {
					projects.clear();
					resourceListAdapter = null;
					listView.setAdapter(resourceListAdapter);
				}
				if (!TextUtils.isEmpty(result)) {
					Gson gson = new Gson();
					List<ResourceProject> noticeList = null;
					try {
						noticeList = gson.fromJson(result,new TypeToken<List<ResourceProject>>() {
										}.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					// The server's last element is a paging marker. Example: a request for start
					// 0, stop 10 returns ten rows plus a marker whose stop is 10. The first row's
					// start becomes 10 and the marker is removed, so onLoadMore next asks for rows
					// 10 to 20.
					if (noticeList != null) {
						listView.setPullLoadEnable(true);
						if (projects == null) {
							projects = new ArrayList<ResourceProject>();
						}
						projects.addAll(noticeList);
						// 最后一项携带分页信息，移到第一项后删除
						projects.get(0).start = projects.get(projects.size() - 1).stop;
						projects.remove(projects.size() - 1);
					} 
					if (resourceListAdapter == null) {
						resourceListAdapter = new ResourceListAdapter();
						listView.setAdapter(resourceListAdapter);
					} else {
						resourceListAdapter.notifyDataSetChanged();
					}
				} else {
					// An empty response keeps the current rows and shows the "no more data"
					// footer.
					listView.setFootTextView(activity.getResources().getString(R.string.xlistview_footer_hint_nodata));
				}
				// Only the first load of a show fetches the dictionaries. Later loads close the
				// dialog here.
				if (resourcesTypes == null) {
					loadScreeningTypes();
				} else {
					progressHud.dismiss();
				}
			}
		});

	}
	/**
	 * Sends a keyword and filter search, or hands over to loadProjects when nothing narrows the
	 * list. Callers set page and pageSize first: 0 and 10 for a fresh search.
	 */
	private void searchProjects(String keysStr) {
		if (!progressHud.isShowing()) {
			progressHud.showWithStatus("请稍候...");
		}
		String mUrl;
		if (rbNewProject.isChecked()) {
			mUrl = "/executors/resources/projects/searches";
		} else {
			mUrl = "/executors/resources/searches";
		}
		Map<String, String> param = new HashMap<String, String>();
		if (leftTitleRadio.isChecked()) {
			param.put("type", "COMPANY");
		} else if(rightTitleRadio.isChecked()){
			param.put("type", "GROUP");
		}
		
		// A keyword containing a double quote, or one that is exactly a backslash or a single
		// quote, is rejected with a toast and no request is sent.
		if(keysStr.contains("\"")|keysStr.equals("\\")|keysStr.equals("'")){
			ToastUtils.showMessage(activity, "搜索内容不能包含\" ' \\符号");
			return;
		}
		
		if(!TextUtils.isEmpty(keysStr)){
			param.put("keyword",keysStr);
		}
		// The selected supply/demand and industry names become filters. The adapters' current data
		// is copied back into resourcesTypes first, so checks made in the panel are included.
		List<String> supplyType = new ArrayList<String>();
		if(supplyAdapter != null){
			resourcesTypes.SUPPLY_DEMAND = supplyAdapter.getData();
		}
		if(resourcesTypes != null && resourcesTypes.SUPPLY_DEMAND != null){
			for (int i = 0; i < resourcesTypes.SUPPLY_DEMAND.size(); i++) {
				if(resourcesTypes.SUPPLY_DEMAND.get(i).isSelected){
					supplyType.add(resourcesTypes.SUPPLY_DEMAND.get(i).name);
				}
			}
		}
		List<String> industryType = new ArrayList<String>();
		if(industryAdapter != null){
			resourcesTypes.INDUSTRY = industryAdapter.getData();
		}
		if(resourcesTypes != null && resourcesTypes.INDUSTRY != null){
			for (int i = 0; i < resourcesTypes.INDUSTRY.size(); i++) {
				if(resourcesTypes.INDUSTRY.get(i).isSelected){
					industryType.add(resourcesTypes.INDUSTRY.get(i).name);
				}
			}
		}
		final Gson mGson = new Gson();
		// Each selected group is sent as a JSON array of names, for example ["A","B"].
		if (supplyType.size()>0) {
			String[] types = new String[supplyType.size()];
			for (int i = 0; i < supplyType.size(); i++) {
				types[i] = supplyType.get(i);
			}
			param.put("supply", mGson.toJson(types));
		}
		if (industryType.size()>0) {
			String[] types = new String[industryType.size()];
			for (int i = 0; i < industryType.size(); i++) {
				types[i] = industryType.get(i);
			}
			param.put("industry", mGson.toJson(types));
		}
		// 只有type一个条件时按普通列表加载
		if(param.size() == 1){
			loadProjects();
		}else{
			// At least one keyword or filter is present, so this request uses page and size paging
			// instead of the start/stop window.
			searching = true;
			// The first page sends neither parameter; later pages send the values copied from the
			// first row by onLoadMore.
			if (page > 0) {
				param.put("page", String.valueOf(page));
			}
			if (pageSize > 0) {
				param.put("size", String.valueOf(pageSize));
			}
			

			postRequest(mUrl, param, new ResultCallback() {

				@Override
				public void onResult(String result) {
					stopLoading();
					// Page 0 replaces the list, mirroring the start == 0 rule in loadProjects.
					if (page == 0 && projects != null) {
						projects.clear();
						resourceListAdapter = null;
						listView.setAdapter(resourceListAdapter);
					}
					if (!TextUtils.isEmpty(result)) {
						List<ResourceProject> noticeList = null;
						try {
							noticeList = mGson.fromJson(result, new TypeToken<List<ResourceProject>>() {}.getType());
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
						if (noticeList != null) {
							listView.setPullLoadEnable(true);
							if (projects == null) {
								projects = new ArrayList<ResourceProject>();
							}
							projects.addAll(noticeList);
							// The trailing marker row supplies the next page and size, which are
							// stored on the first row and read by onLoadMore before the marker is
							// removed.
							projects.get(0).page = projects.get(projects.size() - 1).page;
							projects.get(0).size = projects.get(projects.size() - 1).size;
							projects.remove(projects.size() - 1);
						} 
						if (resourceListAdapter == null) {
							resourceListAdapter = new ResourceListAdapter();
							listView.setAdapter(resourceListAdapter);
						} else {
							resourceListAdapter.notifyDataSetChanged();
						}
					} else if(projects != null && projects.size() != 0){
						// Nothing more matched: with rows already shown the footer says "no data";
						// with no rows at all, pull-up loading is turned off.
						listView.setFootTextView(activity.getResources().getString(R.string.xlistview_footer_hint_nodata));
					}else{
						listView.setPullLoadEnable(false);
					}
					progressHud.dismiss();
				}
			});
		}
	}
	/**
	 * Opens the detail of a tapped row. In library mode it fetches the resource and opens the
	 * library screen. In project mode it fetches the owning resource and then continues in
	 * openProjectDetail.
	 */
	private void openResourceDetail(final int position) {
		Map<String, String> param = new HashMap<String, String>();
		// Library rows identify the resource by id, sending "" when id is null. Project rows use
		// resourceId, because their id is the project's.
		if (rbResourcesLibs.isChecked()) {
			param.put("resourceId", projects.get(position).id == null?"":projects.get(position).id);
		} else {
			param.put("resourceId", projects.get(position).resourceId);
		}
		progressHud.showWithStatus("请稍候...");
		postRequest("/executors/resources/info", param,new ResultCallback() {
				@Override
				public void onResult(String result) {
					if(!TextUtils.isEmpty(result)){
						Gson gson = new Gson();
						try {
							apResources = gson.fromJson(result,APResources.class);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						} 
						if(rbResourcesLibs.isChecked()){
							Intent intent = new Intent(activity,ResourceLibsActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("APResources", apResources);
							intent.putExtras(bundle);
							activity.startActivity(intent);
						}else{
							// The return skips the dismiss below, so the progress dialog stays up
							// until openProjectDetail's callback closes it.
							openProjectDetail(position);
							return;
						}
					}
					progressHud.dismiss();
				}
		});
	}
	
	/**
	 * Fetches the project by the row's id and opens the project screen. It passes the resource
	 * fetched just before and the jumpLibs flag; a parse failure still opens the screen with a
	 * null project.
	 */
	private void openProjectDetail(final int position) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("projectId", projects.get(position).id);
		postRequest("/executors/resources/projects/info", param,
				new ResultCallback() {
					@Override
					public void onResult(String result) {
						if (!TextUtils.isEmpty(result)) {
							Gson gson = new Gson();
							ResourceProject projectInfo = null;
							try {
								projectInfo = gson.fromJson(result,
										ResourceProject.class);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}

							Intent intent = new Intent(activity,
									ProjectCurrentActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("ResourceProject", projectInfo);
							bundle.putSerializable("APResources", apResources);
							intent.putExtras(bundle);
							intent.putExtra("jumpLibs", true);
							activity.startActivity(intent);
						}
						progressHud.dismiss();
					}
				});
	}
	/**
	 * Rebuilds the carousel from the png files currently in the cache folder. The scroll loop is
	 * stopped first, so setupSlideListeners can start exactly one new loop.
	 */
	private void displaySlides() {		
		String path = Environment.getExternalStorageDirectory()+ "/taskmall/resources_image";
		scanImageCache(path);
		slidePagerAdapter = null;
		autoScrollHandler.removeCallbacks(autoScrollRunnable);
		this.slideImages.clear();
		BitmapUtils bitmapUtils = new BitmapUtils(activity);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.failed);
		// With no cached files, no pager adapter or listeners are set up here.
		if (imageFileNames.size() > 0) {
			for (int i = 0; i < imageFileNames.size(); i++) {
				ImageView mImage = new ImageView(activity);
				bitmapUtils.display(mImage, path + "/" + imageFileNames.get(i));
				slideImages.add(mImage);
			}
			// Dots appear only when there are at least two images; a single image gets none.
			if (slideImages.size() > 1) {
				dotLayout.removeAllViews();
				createDots();
			} else {
				dotLayout.removeAllViews();
			}
			setupSlideListeners();
		}

	}
	
	/**
	 * Refills imageFileNames with the names of the .png files in the folder, creating the folder
	 * first if needed so listFiles has a directory to read.
	 */
	private void scanImageCache(String path) {
		imageFileNames.clear();
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			String filePath = files[i].getName();
			// Subdirectories are scanned through the same method, using the lower-cased path.
			if (files[i].isDirectory()) {
				String path2 = files[i].toString().toLowerCase();
				LogUtils.logInfo(path2);
				scanImageCache(path2 + "/");
			} else {
				boolean isFile = files[i].isFile();
				if (filePath.endsWith(".png") & isFile) {
					LogUtils.logInfo("FileName===" + files[i].getName());
					imageFileNames.add(files[i].getName());
				}
			}
		}

	}

	/**
	 * Pauses auto-scroll while a finger is on the pager and resumes it three seconds after
	 * release, only when there are at least two images. It also installs the adapter and starts
	 * the loop.
	 */
	private void setupSlideListeners() {
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (slideImages.size() > 1) {
						autoScrollHandler.removeCallbacks(autoScrollRunnable);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (slideImages.size() > 1) {
						autoScrollHandler.postDelayed(autoScrollRunnable, 3000);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					break;

				}

				return false;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The virtual page maps onto an image by modulo. With three images, page 301
				// selects dot 1. Storing the page in slideIndex lets the next auto-scroll tick
				// continue from where the user swiped.
				selectDot(position % slideImages.size());
				slideIndex = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// displaySlides has just set the adapter field to null, so a new adapter is attached each
		// time and reflects the rebuilt image list.
		if (slidePagerAdapter == null) {
			slidePagerAdapter = new SlidePagerAdapter();
			viewPager.setAdapter(slidePagerAdapter);
		} else {
			slidePagerAdapter.notifyDataSetChanged();
		}
		// Page 300 shows image 300 % n, for example image 0 when n is 3, and leaves room to swipe
		// backwards. The first tick follows three seconds later.
		if (slideImages.size() > 1) {
			viewPager.setCurrentItem(300);
			autoScrollHandler.postDelayed(autoScrollRunnable, 3000);
		}

	}

	/**
	 * Builds one dot view per image, sized and spaced from the screen-scaled dotSize and
	 * dotMargin, and marks the first one selected.
	 */
	private void createDots() {
		dotViews = new ImageView[slideImages.size()];
		for (int i = 0; i < slideImages.size(); i++) {
			ImageView mImageView = new ImageView(activity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize,
							dotSize);
			params.leftMargin = dotMargin;
			params.rightMargin = dotMargin;
			params.topMargin = dotMargin;
			params.bottomMargin = dotMargin;
			mImageView.setLayoutParams(params);
			mImageView.setImageResource(R.drawable.dot_normal);
			dotLayout.addView(mImageView);
			dotViews[i] = mImageView;
		}
		dotViews[0].setImageResource(R.drawable.dot_selected);

	}
	/**
	 * Divides with BigDecimal built from decimal strings and rounds half-up to scaleSize places.
	 * Example: 720 / 1080 at 6 places gives 0.666667.
	 */
	public double scaleRatio(int dividend, int divisor, int scaleSize) {
		BigDecimal bigDividend = new BigDecimal(Double.toString(dividend));
		BigDecimal bigDivisor = new BigDecimal(Double.toString(divisor));
		BigDecimal ratio = bigDividend.divide(bigDivisor, scaleSize,BigDecimal.ROUND_HALF_UP);
		return ratio.doubleValue();

	}
	/**
	 * Selects the dot at position and resets all the others. position must be below the dot count,
	 * which the modulo in onPageSelected keeps true.
	 */
	private void selectDot(int position) {
		for (int i = 0; i < dotViews.length; i++) {
			if (i == position) {
				dotViews[i].setImageResource(R.drawable.dot_selected);
			} else {
				dotViews[i].setImageResource(R.drawable.dot_normal);
			}
		}
	}
	/**
	 * Loads the current user's own published resource and then the dictionaries the publishing
	 * screen needs. onClick calls it only for a logged-in user whose authStatus is SUCCESS.
	 */
	private void publishResource() {
		Map<String, String> param = new HashMap<String, String>();
		// A user without a resourceId has nothing to load, so the method only closes the dialog.
		if(currentUser != null && currentUser.resourceId==null){
			progressHud.dismiss();
		}else{
			param.put("resourceId", currentUser.resourceId);
			progressHud.showWithStatus("请稍候...");
			postRequest("/publishers/resources",param,new ResultCallback() {
					@Override
					public void onResult(String result) {
						if(!TextUtils.isEmpty(result)){
							APResources resources = null;
							Gson gson = new Gson();
							try {
								resources = gson.fromJson(result, APResources.class);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
							loadDictionaries(resources);
						}
					}
			});
		}	
	}

	/**
	 * Fetches four dictionaries and opens the publishing screen with them and the user's resource.
	 * The screen is chosen by authType: COMPANY opens the company form, anything else the group
	 * form.
	 */
	private void loadDictionaries(final APResources resources) {
		Map<String, String> param = new HashMap<String, String>();
		final Gson gson = new Gson();
		String types = gson.toJson(new String[]{"SUPPLY_DEMAND", "INDUSTRY", "SERVICE", "ADEPT"});
		param.put("type", types);
		if (!progressHud.isShowing()) {
			progressHud.showWithStatus("请稍候...");
		}
		postRequest("/publishers/resources/dictionaries",
				param, new ResultCallback() {
					@Override
					public void onResult(String result) {
						ResourcesTypes resourcesTypes = null;
						if (!TextUtils.isEmpty(result)) {
							try {
								resourcesTypes = gson.fromJson(result, ResourcesTypes.class);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
							Intent intent;
							if ("COMPANY".equals(currentUser.authType)) {
								intent = new Intent(activity, CompanyProjectActivity.class);
							} else {
								intent = new Intent(activity, GroupProjectActivity.class);
							}
							Bundle bundle = new Bundle();
							bundle.putSerializable("APResources", resources);
							bundle.putSerializable("ResourcesTypes", resourcesTypes);
							intent.putExtras(bundle);
							// Request code 1 lets the host activity tell this result apart from
							// the slide task screens, which use 1 or 2 depending on the task type.
							activity.startActivityForResult(intent, 1);
						}
						progressHud.dismiss();
					}
				});
	}

	/**
	 * Handles every tap registered in onShow, including the filter panel's reset and finish
	 * buttons.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_menu:
			toggleSlidingMenu();
			break;
		case R.id.btn_search:
			// A new search keeps the page size recorded on the first row, or uses 10 when the list
			// is empty.
			if (projects != null&& projects.size() > 0) {
				page = 0;
				pageSize = projects.get(0).size;
			} else {
				page = 0;
				pageSize = 10;
			}
			searchProjects(etContent.getText().toString());
			break;
		case R.id.tv_resources_publisher:
			// No user opens the login screen. A user not yet approved is sent to the approval
			// screen; an approved user goes on to publishResource.
			if (currentUser == null) {
				Intent login = new Intent(activity, LoginActivity.class);
				login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(login);
			} else {
				if ("SUCCESS".equals(currentUser.authStatus)) {
					publishResource();
				} else {
					Intent approve = new Intent(activity, ApproveActivity.class);
					activity.startActivity(approve);
				}
			}
			break;
		case R.id.rb_resources_left_title:
			leftTitleRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.getResources().getDimension(R.dimen.textTitleSize));
			rightTitleRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.getResources().getDimension(R.dimen.title_right_size));
			leftTitleRadio.setEnabled(false);
			rightTitleRadio.setEnabled(true);
			// Switching between company and group drops the grid adapters, so resetFilters builds
			// new ones over cleared selections. The screening icon then returns to its unselected
			// look before the list reloads.
			supplyAdapter = null;
			industryAdapter = null;
			resetFilters();
			Drawable screeningDrawable = activity.getResources().getDrawable(R.drawable.resources_screening);
			screeningDrawable.setBounds(0, 0, (int)activity.getResources().getDimension(R.dimen.x18),(int)activity.getResources().getDimension(R.dimen.x18));
			tvScreening.setCompoundDrawables(screeningDrawable, null, null, null);// 添加左边图标
			tvScreening.setCompoundDrawablePadding((int) activity.getResources().getDimension(R.dimen.x3));// 设置left或right图片到文本的距离
			tvScreening.setTextColor(activity.getResources().getColor(R.color.general));
			rbResourcesLibs.setChecked(true);
			resetAndLoad();
			break;
		case R.id.rb_resources_right_title:
			leftTitleRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.getResources().getDimension(R.dimen.title_right_size));
			rightTitleRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.getResources().getDimension(R.dimen.textTitleSize));
			leftTitleRadio.setEnabled(true);
			rightTitleRadio.setEnabled(false);
			supplyAdapter = null;
			industryAdapter = null;
			resetFilters();
			Drawable mDrawable = activity.getResources().getDrawable(R.drawable.resources_screening);
			mDrawable.setBounds(0, 0, (int)activity.getResources().getDimension(R.dimen.x18),(int)activity.getResources().getDimension(R.dimen.x18));
			tvScreening.setCompoundDrawables(mDrawable, null, null, null);// 添加左边图标
			tvScreening.setCompoundDrawablePadding((int) activity.getResources().getDimension(R.dimen.x3));// 设置left或right图片到文本的距离
			tvScreening.setTextColor(activity.getResources().getColor(R.color.general));
			rbResourcesLibs.setChecked(true);
			resetAndLoad();
			break;
		case R.id.tv_screening:
			// Before showing the panel, the grids are rebuilt or refreshed from resourcesTypes.
			// The industry filter appears only for companies.
			if (screeningView != null) {
				if (resourcesTypes != null) {
					if (supplyAdapter == null) {
						supplyAdapter = new ScreeningAdapter(activity,resourcesTypes.SUPPLY_DEMAND);
						gvResourcesType.setAdapter(supplyAdapter);
					} else {
						resourcesTypes.SUPPLY_DEMAND = supplyAdapter.getData();
						supplyAdapter.setData(resourcesTypes.SUPPLY_DEMAND);
						supplyAdapter.notifyDataSetChanged();
					}
					if (industryAdapter == null) {
						industryAdapter = new ScreeningAdapter(activity,resourcesTypes.INDUSTRY);
						gvIndustryType.setAdapter(industryAdapter);
					} else {
						resourcesTypes.INDUSTRY = industryAdapter.getData();
						industryAdapter.setData(resourcesTypes.INDUSTRY);
						industryAdapter.notifyDataSetChanged();
					}
				}
				if(leftTitleRadio.isChecked()){
					gvIndustryType.setVisibility(View.VISIBLE);
					tvIndustryTip.setVisibility(View.VISIBLE);
				}else{
					gvIndustryType.setVisibility(View.GONE);
					tvIndustryTip.setVisibility(View.GONE);
				}
				screeningView.show();
			}
			break;
		case R.id.ll_resources_libs:
		case R.id.rb_resources_libs:
			// Switching list mode resets both paging schemes to the first page and reruns the
			// current keyword and filters against the other endpoints.
			rbResourcesLibs.setChecked(true);
			rbNewProject.setChecked(false);
			rbResourcesLibs.setEnabled(false);
			llResourcesLibs.setEnabled(false);
			rbNewProject.setEnabled(true);
			llNewProject.setEnabled(true);
			start = 0;
			stop = 10;
			page = 0;
			pageSize = 10;
			searchProjects(etContent.getText().toString());
			break;
		case R.id.ll_new_project:
		case R.id.rb_new_project:
			rbNewProject.setChecked(true);
			rbResourcesLibs.setChecked(false);
			rbNewProject.setEnabled(false);
			llNewProject.setEnabled(false);
			rbResourcesLibs.setEnabled(true);
			llResourcesLibs.setEnabled(true);
			start = 0;
			stop = 10;
			page = 0;
			pageSize = 10;
			searchProjects(etContent.getText().toString());
			break;
		case R.id.btn_reset:
			resetFilters();
			break;
		case R.id.btn_finished:
			// Finishing the panel reads the selections to choose the screening icon (highlighted
			// if any filter is set), then searches from page 0 with size 10 and closes the panel.
			if(screeningView != null){
				if(screeningView.isShowing()){
					List<String> supplyType = new ArrayList<String>();
					if(supplyAdapter != null){
						resourcesTypes.SUPPLY_DEMAND = supplyAdapter.getData();
					}
					if(resourcesTypes != null && resourcesTypes.SUPPLY_DEMAND != null){
						for (int i = 0; i < resourcesTypes.SUPPLY_DEMAND.size(); i++) {
							if(resourcesTypes.SUPPLY_DEMAND.get(i).isSelected){
								supplyType.add(resourcesTypes.SUPPLY_DEMAND.get(i).name);
							}
						}
					}
					if(industryAdapter != null){
						resourcesTypes.INDUSTRY = industryAdapter.getData();
					}
					List<String> industryType = new ArrayList<String>();
					if(resourcesTypes != null && resourcesTypes.SUPPLY_DEMAND != null){
						for (int i = 0; i < resourcesTypes.INDUSTRY.size(); i++) {
							if(resourcesTypes.INDUSTRY.get(i).isSelected){
								industryType.add(resourcesTypes.INDUSTRY.get(i).name);
							}
						}
					}
					if(industryType.size()>0||supplyType.size()>0){
						Drawable dra = activity.getResources().getDrawable(R.drawable.resources_screening_selected);
						dra.setBounds(0, 0, (int)activity.getResources().getDimension(R.dimen.x18),(int)activity.getResources().getDimension(R.dimen.x18));
						tvScreening.setCompoundDrawables(dra, null, null, null);// 添加左边图标
						tvScreening.setCompoundDrawablePadding((int) activity.getResources().getDimension(R.dimen.x3));// 设置left或right图片到文本的距离
						tvScreening.setTextColor(activity.getResources().getColor(R.color.nodataTip));
					}else{
						Drawable draTanka = activity.getResources().getDrawable(R.drawable.resources_screening);
						draTanka.setBounds(0, 0, (int)activity.getResources().getDimension(R.dimen.x18),(int)activity.getResources().getDimension(R.dimen.x18));
						tvScreening.setCompoundDrawables(draTanka, null, null, null);// 添加左边图标
						tvScreening.setCompoundDrawablePadding((int) activity.getResources().getDimension(R.dimen.x3));// 设置left或right图片到文本的距离
						tvScreening.setTextColor(activity.getResources().getColor(R.color.general));
					}
					page = 0;
					pageSize = 10;											
					searchProjects(etContent.getText().toString());
					screeningView.dismiss();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears every selection flag in both dictionaries, starting from the adapters' current data.
	 * It then pushes the lists into existing adapters or creates new ones. If the dictionaries
	 * were never loaded, it does nothing.
	 */
	private void resetFilters() {
		if(resourcesTypes != null){
			if(supplyAdapter != null){
				resourcesTypes.SUPPLY_DEMAND = supplyAdapter.getData();
			}
			if(resourcesTypes.SUPPLY_DEMAND != null){
				for (int i = 0; i < resourcesTypes.SUPPLY_DEMAND.size(); i++) {
					if(resourcesTypes.SUPPLY_DEMAND.get(i).isSelected){
						resourcesTypes.SUPPLY_DEMAND.get(i).isSelected = false;
					}
				}
			}
			if(supplyAdapter != null){
				supplyAdapter.setData(resourcesTypes.SUPPLY_DEMAND);
				supplyAdapter.notifyDataSetChanged();
			}else{
				supplyAdapter = new ScreeningAdapter(activity,resourcesTypes.SUPPLY_DEMAND);
				gvResourcesType.setAdapter(supplyAdapter);
			}
			if(industryAdapter != null){
				resourcesTypes.INDUSTRY = industryAdapter.getData();
			}
			if(resourcesTypes.INDUSTRY != null){
				for (int i = 0; i < resourcesTypes.INDUSTRY.size(); i++) {
					if(resourcesTypes.INDUSTRY.get(i).isSelected){
						resourcesTypes.INDUSTRY.get(i).isSelected = false;
					}
				}
			}
			if(industryAdapter != null){
				industryAdapter.setData(resourcesTypes.INDUSTRY);
				industryAdapter.notifyDataSetChanged();
			}else{
				industryAdapter = new ScreeningAdapter(activity,resourcesTypes.INDUSTRY);
				gvIndustryType.setAdapter(industryAdapter);
			}
		}
			
	}

	/**
	 * Returns to library mode with an empty keyword, cleared filters and first-page paging. With
	 * only type left as a parameter, searchProjects then takes the plain loadProjects path.
	 */
	private void resetAndLoad() {
		rbResourcesLibs.setChecked(true);
		rbNewProject.setChecked(false);
		rbResourcesLibs.setEnabled(false);
		llResourcesLibs.setEnabled(false);
		rbNewProject.setEnabled(true);
		llNewProject.setEnabled(true);
		// Clearing the text also fires afterTextChanged, which removes the delete icon.
		etContent.setText("");
		if(resourcesTypes != null && resourcesTypes.SUPPLY_DEMAND != null){
			for (int i = 0; i < resourcesTypes.SUPPLY_DEMAND.size(); i++) {
				resourcesTypes.SUPPLY_DEMAND.get(i).isSelected = false;
			}
		}
		if(resourcesTypes != null && resourcesTypes.INDUSTRY != null){
			for (int i = 0; i < resourcesTypes.INDUSTRY.size(); i++) {
				resourcesTypes.INDUSTRY.get(i).isSelected = false;
			}
		}
		start = 0;
		stop = 10;
		page = 0;
		pageSize = 10;
		searchProjects(etContent.getText().toString());
	}

	/**
	 * Pull-to-refresh reloads the first page under both paging schemes. Pull-up loading stays off
	 * until a response re-enables it.
	 */
	@Override
	public void onRefresh() {
		start = 0;
		stop = 10;
		page = 0;
		pageSize = 10;
		searchProjects(etContent.getText().toString());
		listView.setRefreshTime("");
		listView.setPullLoadEnable(false);
	}

	/**
	 * Reads the next page from the paging data on the first row. Example: after a plain load that
	 * stored start 10, the window becomes [10, 20). After a search, the stored page and size are
	 * sent instead.
	 */
	@Override
	public void onLoadMore() {
		if(projects !=null&&projects.size()>0){
			page = projects.get(0).page;
			pageSize = projects.get(0).size;
			start = projects.get(0).start;
		}else{
			start = 0;
			page = 0;
			pageSize = 10;
		}
		stop = start + 10;
		searchProjects(etContent.getText().toString());
	}

	/**
	 * Ends both the refresh and the load-more animations. Every list callback calls it first.
	 */
	public void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions include the list's header rows, so they are shifted down to an index in
		// projects. A tap on the header just above the first row gives -1 and is ignored.
		int pos = position - listView.getHeaderViewsCount();
		if (pos != -1) {
			openResourceDetail(pos);
		}
	}

	/**
	 * Reads projects directly, so the list shows whatever rows the last callback left there. Rows
	 * are drawn differently in project mode and library mode. getItem and getItemId carry no data;
	 * taps are resolved by position.
	 */
	class ResourceListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return projects == null ? 0 : projects.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(activity,R.layout.item_resources, null);
				holder = new ViewHolder();
				holder.imageView = (CircleImageView) convertView.findViewById(R.id.iv_nikeimage);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_tasktitle);
				holder.descView = (TextView) convertView.findViewById(R.id.tv_taskdesc);
				holder.tagGroup = (MultipleTextViewGroup) convertView.findViewById(R.id.tag);
				holder.sizeView = (TextView) convertView.findViewById(R.id.tv_resources_size);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_resources_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Rows without a portrait URL show the default head image; a failed download shows it
			// too.
			if (projects.get(position).portrait != null) {
				BitmapUtils bitmapUtils = new BitmapUtils(activity);
				bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
				bitmapUtils.display(holder.imageView,projects.get(position).portrait);
			} else{
				holder.imageView.setImageResource(R.drawable.head_portrait);
			}
			// Project rows show title and description. A stopTime of 0 means "long-term valid";
			// otherwise only the date part (the text before the first space of the formatted time)
			// is shown.
			if (rbNewProject.isChecked()) {
				holder.timeView.setVisibility(View.VISIBLE);
				holder.sizeView.setVisibility(View.GONE);
				holder.titleView.setText(projects.get(position).title);
				holder.descView.setText(projects.get(position).description);
				((MainActivity) activity).formatTime(projects.get(position).startTime);
				if(projects.get(position).stopTime != 0){
					String stopTime = ((MainActivity) activity).formatTime(projects.get(position).stopTime);
					holder.timeView.setText("有效时间："+DateUtils.substring(stopTime, 0, stopTime.indexOf(" ")));
				} else {
					holder.timeView.setText("长期有效");
				}				
			} else {
				// Library rows show the resource name, its title, and its supply names as a
				// one-line tag group.
				holder.timeView.setVisibility(View.GONE);
				holder.sizeView.setVisibility(View.VISIBLE);
				holder.titleView.setText(projects.get(position).name);
				holder.descView.setText(projects.get(position).title);
				List<String> supplyList = new ArrayList<String>();
				if (projects.get(position).supply != null) {
					for (int i = 0; i < projects.get(position).supply.size(); i++) {
						supplyList.add(projects.get(position).supply.get(i).name);
					}
				}
				holder.tagGroup.setMaxLine(1);
				holder.tagGroup.setIsAdapter(true);
				holder.tagGroup.setTextViews(supplyList);
				// Region text joins province and city with a dot, for example "P.C". If only the
				// city is set, the text starts with the dot.
				String address = "";
				if (!TextUtils.isEmpty(projects.get(position).province)) {
					address = projects.get(position).province;
				}
				if (!TextUtils.isEmpty(projects.get(position).city)) {
					address = address + "."+ projects.get(position).city;
				}
				if(leftTitleRadio.isChecked()){
					holder.sizeView.setText("地区："+address);
				}else if(rightTitleRadio.isChecked()){
					// The first character of scale is dropped and the rest is read as a 1-based
					// index into getScaleLabels. A remainder of "3" picks index 2, "20-49人".
					holder.sizeView.setText("规模："+ getScaleLabels().get(Integer.parseInt(projects.get(position).scale.substring(1)) - 1));
				}
			}
			return convertView;
		}
		
		/**
		 * Six group-size labels, indexed 0 to 5, so the parsed scale number must be between 1 and
		 * 6.
		 */
		private ArrayList<String> getScaleLabels() {
			ArrayList<String> array = new ArrayList<String>();
			array.add("3-9人");
			array.add("10-19人");
			array.add("20-49人");
			array.add("50-99人");
			array.add("100-199人");
			array.add("200人以上");
			return array;
		}

		/**
		 * Holds the row's child views so recycled rows skip findViewById.
		 */
		class ViewHolder {
			CircleImageView imageView;
			TextView titleView;
			TextView descView;
			MultipleTextViewGroup tagGroup;
			TextView sizeView;
			TextView timeView;
		}
	}

	/**
	 * Makes the carousel endless. With at least two images it reports Integer.MAX_VALUE pages and
	 * maps each page to image position % n. A single image gives exactly one page.
	 */
	class SlidePagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return slideImages.size() > 1 ? Integer.MAX_VALUE : slideImages
					.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// The same ImageView serves many pages, and destroyItem never removes it. When the
			// view already has a parent, addView throws, the catch absorbs it, and the attached
			// view is returned.
			try {
				ImageView slideItem = slideImages.get(position
						% slideImages.size());
				slideItem.setOnClickListener(new SlideClickListener(position
						% slideImages.size()));
				slideItem.setOnTouchListener(new SlideTouchListener(position
						% slideImages.size()));
				((ViewPager) container).addView(slideItem, 0);
			} catch (Exception e) {
			}
			return slideImages.get(position % slideImages.size());
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;
		}

		@Override
		public void restoreState(Parcelable bundle, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

	}

	/**
	 * Opens the target of a tapped slide. The image index is first turned into its cache file
	 * name, then into the slide whose md5(imgUrl) + ".png" matches, because the carousel order
	 * comes from the folder listing and not from the slide list.
	 */
	class SlideClickListener implements View.OnClickListener {

		int imageIndex;

		public SlideClickListener(int imageIndex) {
			this.imageIndex = imageIndex;
		}

		@Override
		public void onClick(View v) {
			for (int i = 0; i < slides.size(); i++) {
				if (imageFileNames.get(imageIndex).equals(
						Md5Utils.md5(slides.get(i).imgUrl) + ".png")) {
					final Slides slide = slides.get(i);
					// In-app tasks first post status OPENED to the task's endpoint. They then
					// parse the matching entity and open its detail screen; a parse failure opens
					// nothing.
					if (slide.slideType.equals("INNER_TASK")) {
						progressHud.showWithStatus("加载中...");
						String taskType = slide.taskType;
						final String taskId = slide.taskId;
						if (taskType.equals("INQUIRY")) {
							String postUrl = "/executors/inquiries/" + taskId;
							postWithStatus(postUrl, "OPENED",
									new ResultCallback() {
										@Override
										public void onResult(String result) {
											AExecutorInquiry inquiry = null;
											Gson gsonResult = new Gson();
											try {
												inquiry = gsonResult.fromJson(
														result,
														AExecutorInquiry.class);
											} catch (JsonSyntaxException e) {
												e.printStackTrace();
											}
											if (inquiry != null) {
												Intent intent = new Intent();
												Bundle bundle = new Bundle();
												intent.setClass(activity,QuestionnaireDetailActivity.class);
												intent.putExtra("inquiryId", taskId);
												intent.putExtra("status", "OPENED");
												bundle.putSerializable("inquiry", inquiry);
												intent.putExtras(bundle);
												activity.startActivityForResult(intent,2);
											}
											progressHud.dismiss();
										}
									});
						} else if (taskType.equals("COMPREHENSION")) {
							String postUrl = "/executors/comprehensions/" + taskId;
							postWithStatus(postUrl, "OPENED",
									new ResultCallback() {
										@Override
										public void onResult(String result) {
											AComprehension mAcomprehension = null;
											Gson gson = new Gson();
											try {
												mAcomprehension = gson.fromJson(result,AComprehension.class);
											} catch (JsonSyntaxException e) {
												e.printStackTrace();
											}
											if (mAcomprehension != null) {
												Intent intent = new Intent();
												intent.putExtra("comprehensionId", taskId);
												intent.putExtra("status","OPENED");
												intent.setClass(activity,GuessDetailActivity.class);
												Bundle bundle = new Bundle();
												bundle.putSerializable("mAcomprehension", mAcomprehension);
												intent.putExtras(bundle);
												activity.startActivityForResult(intent, 2);
											}
											progressHud.dismiss();
										}
									});
						} else if (taskType.equals("OFFLINEBOOST")) {
							String postUrl = "/executors/offlineboosts/" + taskId;
							postWithStatus(postUrl, "OPENED",
									new ResultCallback() {
										@Override
										public void onResult(String result) {
											AFamous mAFamous = null;
											Gson gson = new Gson();
											try {
												mAFamous = gson.fromJson(result,AFamous.class);
											} catch (JsonSyntaxException e) {
												e.printStackTrace();
											}
											if (mAFamous != null) {
												Intent intent = new Intent();
												intent.putExtra("boostId", taskId);
												intent.putExtra("status","OPENED");
												intent.putExtra("username",currentUser.username);
												Bundle bundle = new Bundle();
												bundle.putSerializable("mAFamous", mAFamous);
												intent.putExtras(bundle);
												intent.setClass(activity,FamousDetailActivity.class);
												activity.startActivityForResult(intent,1);
											}
											progressHud.dismiss();
										}
									});
						} else if (taskType.equals("ONLINEBOOST")) {
							String postUrl = "/executors/onlineboosts/" + taskId;
							postWithStatus(postUrl, "OPENED",
									new ResultCallback() {
										@Override
										public void onResult(String result) {
											AOnLineBoosts mAOnLineBoosts = null;
											Gson gson = new Gson();
											try {
												mAOnLineBoosts = gson.fromJson(result,AOnLineBoosts.class);
											} catch (JsonSyntaxException e) {
												e.printStackTrace();
											}
											if (mAOnLineBoosts != null) {
												Intent intent = new Intent();
												intent.putExtra("boostId", taskId);
												intent.putExtra("status","OPENED");

												intent.putExtra("username",currentUser.username);
												intent.setClass(activity,OnReviewsDetailActivity.class);
												Bundle bundle = new Bundle();
												bundle.putSerializable("mAOnLineBoosts", mAOnLineBoosts);
												intent.putExtras(bundle);
												activity.startActivityForResult(intent,1);
											}
											progressHud.dismiss();
										}
									});
						} else if (taskType.equals("ERRAND")) {
							String postUrl = "/executors/errands/" + taskId;
							postWithStatus(postUrl, "OPENED",new ResultCallback() {
										@Override
										public void onResult(String result) {
											AErrands mAErrands = null;
											Gson gson = new Gson();
											try {
												mAErrands = gson.fromJson(result,AErrands.class);
											} catch (JsonSyntaxException e) {
												e.printStackTrace();
											}
											if (mAErrands != null) {
												Intent intent = new Intent();
												Bundle bundle = new Bundle();
												intent.putExtra("username",currentUser.username);
												intent.setClass(activity,ErrandsDetailActivity.class);
												intent.putExtra("errandId", taskId);
												intent.putExtra("status", "OPENED");
												bundle.putSerializable("mAErrands", mAErrands);
												intent.putExtras(bundle);
												activity.startActivityForResult(intent,1);
											}
											progressHud.dismiss();
										}
									});
						} else if (taskType.equals("OTHER")) {
							String postUrl = "/executors/others/" + taskId;
							postWithStatus(postUrl, "OPENED",new ResultCallback() {
										@Override
										public void onResult(String result) {
											AOther mAOther = null;
											Gson gson = new Gson();
											try {
												mAOther = gson.fromJson(result,AOther.class);
											} catch (JsonSyntaxException e) {
												e.printStackTrace();
											}
											if (mAOther != null) {
												Intent intent = new Intent();
												intent.putExtra("otherId",taskId);
												intent.putExtra("status","OPENED");
												intent.putExtra("username",currentUser.username);
												intent.setClass(activity,OtherDetailActivity.class);
												Bundle bundle = new Bundle();
												bundle.putSerializable("mAOther",mAOther);
												intent.putExtras(bundle);
												activity.startActivityForResult(intent, 1);
											}
											progressHud.dismiss();
										}
									});
						}
					} else if (slide.slideType.equals("INNER_HTML")) {
						// Web slides need a stored UID only when needUserInfo is YES. Without one,
						// a login is started and nothing opens; the user taps again afterwards.
						String uid = PreferencesUtils.getString(activity,"UID", "");
						if (TextUtils.isEmpty(uid)) {
							if (slide.needUserInfo.equals("YES")) {
								LoginHelper.login(activity, false, null, null,new LoginHelper.LoginListener() {
											@Override
											public void onLoginListener(
													String result, int code) {
												if (code == 200) {
													((MainActivity) activity).saveLoginData(result);
												}
											}
										});
							} else {
								Intent intent = new Intent();
								intent.putExtra("url", slide.url);
								intent.putExtra("title", slide.title);
								intent.setClass(activity,InnerHTMLActivity.class);
								activity.startActivity(intent);
							}
						} else {
							Intent intent = new Intent();
							intent.putExtra("url", slide.url);
							intent.putExtra("title", slide.title);
							intent.setClass(activity, InnerHTMLActivity.class);
							activity.startActivity(intent);
						}

					} else if (slide.slideType.equals("OUTER_HTML")) {
						String uid = PreferencesUtils.getString(activity,"UID", "");
						if (TextUtils.isEmpty(uid)) {
							if (slide.needUserInfo.equals("YES")) {
								LoginHelper.login(activity, false, null, null,new LoginHelper.LoginListener() {
											@Override
											public void onLoginListener(
													String result, int code) {
												if (code == 200) {
													((MainActivity) activity).saveLoginData(result);
												}
											}
										});
							} else {
								// External links go to any app that handles ACTION_VIEW. A failure
								// to start one is caught and logged.
								Uri uri = Uri.parse(slide.url);
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									activity.startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							Uri uri = Uri.parse(slide.url);
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW,uri);
								activity.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if (slide.slideType.equals("APP")) {
						// androidUrl is used as a package name. If that app is installed it is
						// launched; otherwise androidStoreUrl is opened for viewing.
						PackageManager packageManager = activity.getPackageManager();
						Intent launchIntent = packageManager.getLaunchIntentForPackage(slide.androidUrl);
						if (launchIntent != null) {
							activity.startActivity(launchIntent);
						} else {
							Uri uri = Uri.parse(slide.androidStoreUrl);
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								activity.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Only the first matching slide is handled.
					break;
				}
			}
		}
	}

	/**
	 * Pauses auto-scroll while an image is pressed and resumes it three seconds after release,
	 * whatever the image count.
	 */
	class SlideTouchListener implements View.OnTouchListener {
		int imageIndex;

		public SlideTouchListener(int imageIndex) {
			this.imageIndex = imageIndex;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				autoScrollHandler.removeCallbacks(autoScrollRunnable);
				break;
			case MotionEvent.ACTION_UP:
				autoScrollHandler.postDelayed(autoScrollRunnable, 3000);
				break;
			}
			// Returning false lets the touch carry on, so the image's click listener and the
			// pager's own touch handling still run.
			return false;
		}
	}

}
