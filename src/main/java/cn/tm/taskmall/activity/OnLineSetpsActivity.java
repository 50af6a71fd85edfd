/*
 * Shows a task's steps as swipeable ViewPager pages, one inflated page per step, with a row of
 * dots and previous/next arrows. Each page is filled by bindStep every time it is selected, and
 * that call also repoints the shared adapter, uploadGrid, commitEditText, commitButton and
 * currentPosition fields at that page. When launched with the commit flag, a page can take text
 * and up to five images and post them to a path chosen by whether a module type was passed. Image
 * URLs uploaded here are kept in localSteps, which is index-parallel to steps. An upload fetches a
 * token, sends the file, then chains to the next selected path.
 */
package cn.tm.taskmall.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.OnLineSteps;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.adapter.HomeListPagerAdapter;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click listener, and that listener handles only the two page arrows.
 */
public class OnLineSetpsActivity extends BaseActivity implements View.OnClickListener{
	private ViewPager viewPager;
	/**
	 * Step data deserialized from the launching intent; a step's status may be null until it is
	 * first committed.
	 */
	private List<OnLineSteps> steps;
	private List<View> pageViews;// 每一个页面
	private TextView[] dots;// 底部小圆点
	private LinearLayout dotLayout;
	private ImageView prevButton;// 上一页
	private ImageView nextButton;// 下一页
	private RelativeLayout menuLayout;
	private TextView titleView;
	private boolean showCommit;
	private GridView uploadGrid;
	/**
	 * Grid cell that was tapped; uploadWithToken uses it to decide where the new URL lands and
	 * bumps it once per chained upload.
	 */
	private int selectedImage;// 选择了哪张图片
	private String boostId;
	/**
	 * One entry per step, created with an empty status in initData, so localSteps.get(i).status
	 * exists for every valid index.
	 */
	private List<OnLineSteps> localSteps;// 本地保存的各步骤提交状态
	private String moduleType;
	private OnLineSetpsAdapter adapter;
	private Button commitButton;
	private EditText commitEditText;
	private int picIndex;// 第几个步骤
	
	private int dotSize;
	private int dotMargin;
	/**
	 * Set by bindStep rather than read from the ViewPager; the arrow handlers step from this
	 * value.
	 */
	private int currentPosition;//当前页数
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		initListeners();
	}
	
	private void initViews(){
		setContentView(R.layout.activity_onlinesetps);
		titleView = (TextView) findViewById(R.id.tv_title);
		menuLayout = (RelativeLayout) findViewById(R.id.btn_menu);
		viewPager = (ViewPager) findViewById(R.id.vp_list);
		dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
		pageViews = new ArrayList<View>();
		localSteps = new ArrayList<OnLineSteps>();
		prevButton = (ImageView) findViewById(R.id.iv_prevpager);
		nextButton = (ImageView) findViewById(R.id.iv_nextpager);
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
	}
	
	private void initData(){
		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		
		// Scales a 25 px dot and 9 px margin from a 1080 px wide design; for a 720 px screen the
		// factor is 0.666667, giving 16 and 6 after the int cast.
		dotSize = (int)(divide(widthPixels, 1080, 6) * 25);
		dotMargin = (int)(divide(widthPixels, 1080, 6)*9);
		// 获取传递的数据
		Intent intent = getIntent();
		intent.getStringExtra("status");
		steps = (List<OnLineSteps>)intent.getSerializableExtra("OnLineSteps");
		showCommit = intent.getBooleanExtra("showcommit", false);
		boolean isAlert = intent.getBooleanExtra("isAlert",false);
		boostId = intent.getStringExtra("boostId");
		moduleType = intent.getStringExtra("moduleType");
		// The time-limit alert is shown only when the page is also in commit mode.
		if (isAlert && showCommit) {
			DialogUtils.showDialog(OnLineSetpsActivity.this,"限时任务，请务必在规定时间内完成。", null);
		}
		
		// A non-null module type also selects the e-commerce submit path in submitProcedure.
		if (moduleType != null) {// 电商任务
			titleView.setText(getResources().getString(R.string.electricity));
		} else {
			titleView.setText(getResources().getString(R.string.onreviews));
		}
		
		
		// 定制界面
		if (steps != null) {
			
			// Builds one page view and one blank local status per step, keeping both lists the
			// same length as steps.
			for (int i = 0; i < steps.size(); ++i) {
				View view = LayoutInflater.from(this).inflate(R.layout.online_setps, null);
				pageViews.add(view);
				OnLineSteps onlineSteps = new OnLineSteps();
				OnLineSteps.OnLineStatus onlineStatus = onlineSteps.new OnLineStatus();
				onlineSteps.status = onlineStatus;
				localSteps.add(onlineSteps);
			}
			
			// 绑定第一个页面
			bindStep(pageViews.get(0), 0);
			// The dots are sized from pageViews, so this runs after the loop has filled it.
			initDots(); // 绑定页面完再初始化小按钮
			// 初始化adapter
			HomeListPagerAdapter mPagerAdapter = new HomeListPagerAdapter(pageViews);
			viewPager.setAdapter(mPagerAdapter);
		}
		
	}

	private void initListeners(){
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		// 左右滑动的监听
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Rebinding on each selection is what moves the shared field references to the
				// newly shown page.
				selectDot(position);

				// 绑定每一个页面
				bindStep(pageViews.get(position), position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		menuLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is hidden before the screen is closed.
				KeyboardUtils.hideKeyboard(OnLineSetpsActivity.this);
				finish(OnLineSetpsActivity.this);
			}
		});
	}
	/**
	 * Fills one step page and, in commit mode, wires its upload grid and submit button. It must
	 * run before any upload or submit on that page, because those read the shared fields and
	 * currentPosition set here.
	 */
	private void bindStep(View pageView, final int position) {
		LogUtils.logInfo("position--->" + String.valueOf(position));
		currentPosition = position;
		TextView countTextView = (TextView) pageView.findViewById(R.id.tv_count);
		TextView stepsDetail = (TextView) pageView.findViewById(R.id.tv_setpsdetail);
		Button url = (Button) pageView.findViewById(R.id.btn_url);
		TextView time = (TextView) pageView.findViewById(R.id.tv_time);
		
		
		GridView showImageGrid = (GridView) pageView.findViewById(R.id.gv_showimage);
		// 下面这3个是可变的
		LinearLayout submitText = (LinearLayout) pageView.findViewById(R.id.ll_committext);
		LinearLayout submitImg = (LinearLayout) pageView.findViewById(R.id.ll_uploadcommit);
		LinearLayout showImageLayout = (LinearLayout) pageView.findViewById(R.id.ll_showimg);
	
		// 提交文本的EditText
		commitEditText = (EditText) pageView.findViewById(R.id.et_commit_text);
		// 上传图片的GridView
		uploadGrid = (GridView) pageView.findViewById(R.id.gv_uploadimg);
		// 提交按钮
		commitButton = (Button) pageView.findViewById(R.id.btn_commit);

		// The addition runs before the string joins, so position 2 of 4 steps shows "3/4".
		countTextView.setText(position + 1 + "/" + steps.size());
		stepsDetail.setText(steps.get(position).comment);
		
		if (null == steps.get(position).url) {
			url.setVisibility(View.GONE);
		} else {
			url.setVisibility(View.VISIBLE);
			url.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					// Only http and https links are opened; a failure to start a viewer is caught
					// and logged.
					if (steps.get(position).url.startsWith("http://") || steps.get(position).url.startsWith("https://")) {
						Uri uri = Uri.parse(steps.get(position).url);
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				}
			});
		}
		if (null != steps.get(position).duration) {
			time.setVisibility(View.VISIBLE);
			// Duration is in seconds, divided by 3600 and cast to int, which drops the fraction:
			// 5400 seconds shows as 1 hour.
			String commitTime = "要求完成时间：" + (int)DecimalMath.divide2(steps.get(position).duration.intValue(), 3600.0, 2) + "小时内";
			SpannableStringBuilder style = new SpannableStringBuilder(commitTime);
			// Index 7 is the length of the seven-character prefix, so only the hour count and
			// suffix are colored.
			style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.personal_money)), 7, commitTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			time.setText(style);
		} else {
			time.setVisibility(View.GONE);
		}
		
		if (steps.get(position).pic != null) {
			showImageLayout.setVisibility(View.VISIBLE);
			showImageGrid.setAdapter(new OnLineImageAdapter(this, steps.get(position).pic));
			picIndex = position;
		} else {
			showImageLayout.setVisibility(View.GONE);
		}
		
		
		// 做任务时的提交图片和文本切换界面
		if (showCommit) {
			commitEditText.setEnabled(true);
			commitButton.setVisibility(View.VISIBLE);
			submitText.setVisibility(View.VISIBLE);
			submitImg.setVisibility(View.VISIBLE);
			// A "NO" flag hides the matching input; if either flag is null, both inputs are
			// hidden.
			if (steps.get(position).commitPic != null&& steps.get(position).commitText != null) {
				// 是否要提交图片
				if (steps.get(position).commitPic.equals("NO")) {
					submitImg.setVisibility(View.GONE);
				}
				// 是否要提交文本
				if (steps.get(position).commitText.equals("NO")) {
					submitText.setVisibility(View.GONE);
				}
			} else {
				submitText.setVisibility(View.GONE);
				submitImg.setVisibility(View.GONE);
			}
			// 初始化图片上传的adapter
			if(steps.get(position).status != null){
				if(steps.get(position).status.commitPic != null){
					adapter = new OnLineSetpsAdapter(this, steps.get(position).status.commitPic, steps.get(position).status.status);
					localSteps.get(currentPosition).status.commitPic = steps.get(position).status.commitPic;
					uploadGrid.setAdapter(adapter);
				}else{
					// The cast picks the String[] constructor overload for an empty grid.
					adapter = new OnLineSetpsAdapter(this, (String[])null, null);
					uploadGrid.setAdapter(adapter);
				}
					
				if(steps.get(position).status.commitText != null){
					commitEditText.setText(steps.get(position).status.commitText);
				}
			}else{
				adapter = new OnLineSetpsAdapter(this, (String[])null, null);
				uploadGrid.setAdapter(adapter);
			}
			
			// 上传图片的按钮
			uploadGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int item, long id) {
					selectedImage = item;
					LogUtils.logInfo("item-->" + String.valueOf(item));
					localSteps.get(currentPosition).status.commitPic = null;
					localSteps.get(currentPosition).status.commitPic = adapter.getOnlineSteps();
					// 上传的图片显示满5张后不可上传
					int num = 5;
					if(localSteps.get(currentPosition).status.commitPic == null || item < localSteps.get(currentPosition).status.commitPic.length){
						
					}
					else{
						if(localSteps.get(currentPosition).status.commitPic.length >= 5){
							ToastUtils.showMessage(OnLineSetpsActivity.this, "最多上传5张图片");
							return;
						}
						else{
							num = 5 - localSteps.get(currentPosition).status.commitPic.length;
						}
					}
					// 显示拍照/相册选项框
					if(localSteps.get(currentPosition).status.commitPic == null){
						setTheme(R.style.ActionSheetStyleIOS7);
						showActionSheet(new String[]{"拍照","从相册选取"},num);
					}
					else{
						if(item == localSteps.get(currentPosition).status.commitPic.length){
							setTheme(R.style.ActionSheetStyleIOS7);
							showActionSheet(new String[]{"拍照","从相册选取"},num);
						}else{
							Intent intent = new Intent(OnLineSetpsActivity.this,ZoomActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("uri",localSteps.get(currentPosition).status.commitPic);
							intent.putExtra("position", item);
							intent.putExtras(bundle);
							startActivity(intent);
						}
						
						
					}

				}
			});

			// 判断是否有被驳回的步骤
			int whichStatus = -1;// 没有驳回的步骤时为-1
			for (int i = 0; i < steps.size(); ++i) {
				if (steps.get(i).status != null) {
					if (steps.get(i).status.status.equals("REJECTED")) {
						whichStatus = i;
						break;
					}
				}
			}

			// 每次滑动的时候获取到相应的步骤
			if (steps.get(position).status != null) {
				if (steps.get(position).status.status.equals("REJECTED")) {
					ToastUtils.showMessage(OnLineSetpsActivity.this, "此步骤被驳回，请重新提交");
				}
			}
			
			
			
			// For later pages the button follows the previous step. PENDING disables it. COMMITTED
			// or OK enables it unless a rejected step lies before this page: with step 1 rejected,
			// page 3 stays disabled. Any other status disables it, and a null previous status
			// leaves the state from the last bind.
			if (position > 0) {
				if (steps.get(position - 1).status != null) {
					if (steps.get(position - 1).status.status.equals("PENDING")) {
						commitButton.setText("提	交");
						commitButton.setEnabled(false);
					}
					// 前面的步骤确认
					else if (steps.get(position - 1).status.status.equals("COMMITTED")|| steps.get(position - 1).status.status.equals("OK")) {
						commitButton.setText("提	交");
						if (whichStatus == -1) {
							commitButton.setEnabled(true);
						} else {
							if (position > whichStatus) {
								commitButton.setEnabled(false);
							} else {
								commitButton.setEnabled(true);
							}
						}
					} else {
						commitButton.setEnabled(false);
					}
				}

				// 当前步骤确认
				if (null != steps.get(position).status) {
					if (steps.get(position).status.status.equals("OK")) {
						commitEditText.setEnabled(false);
						commitButton.setText("已确认");
						commitButton.setEnabled(false);
					}

				}

			} else {
				// 第一个步骤跟后台同步
				if (steps.get(position).status != null) {
					if (steps.get(position).status.status.equals("OK")) {
						commitButton.setText("已确认");
						commitEditText.setEnabled(false);
						commitButton.setEnabled(false);
					}else{
						commitButton.setText("提	交");
						commitButton.setEnabled(true);
						commitEditText.setEnabled(true);
					}
					
				}
			}
			// Gathers the required text and images per the step's flags and posts them. If either
			// flag is null, it posts with no fields.
			commitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String procedureJson = null;
					String commitText = null;
					KeyboardUtils.hideKeyboard(OnLineSetpsActivity.this);// 关闭软键盘
					// null的时候不操作
					if (null == steps.get(position).commitPic|| null == steps.get(position).commitText) {
						
					} else {// 每次点击获取对应的步骤
						// 提交文本的段落
						if (steps.get(position).commitText.equals("YES")) {
							commitText = readText(commitEditText);
							if(commitText == null)
								return;
						}

						// 提交图片的段落
						if (steps.get(position).commitPic.equals("YES")) {
							
							// Images are read from localSteps, which the grid handler and
							// uploadWithToken keep current.
							if(localSteps.get(position).status.commitPic == null){
								ToastUtils.showMessage(OnLineSetpsActivity.this, "请至少上传一张图片");
								return;
								}
							procedureJson = toJsonArray(localSteps.get(position).status.commitPic);
						}
					}
					mSVProgressHUD.showWithStatus("正在提交，请稍候...");
					submitProcedure(position,procedureJson,commitText);
				}
				// 防止空格
				protected String readText(EditText editText) {
					String et = editText.getText().toString().trim();
					if(TextUtils.isEmpty(et))
					{
						ToastUtils.showMessage(OnLineSetpsActivity.this, "输入信息不能为空");
						return null;
					}
					else{
						if(et.contains("\\")||et.contains("\"")||et.contains("'")){
							ToastUtils.showMessage(OnLineSetpsActivity.this, "输入信息中不能包含\" ' \\ 符号");
							return null;
						}
						String replaceN = et.replaceAll(System.getProperty("line.separator"), "\\\\n");//判断包含换行符的情况
						
						return replaceN;
					}
				}

			});
		} else {
			commitButton.setVisibility(View.GONE);
			submitText.setVisibility(View.GONE);
			submitImg.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {

		// 从相册中选取的button
		if (requestCode == 8) {
			if (data != null) {
				if (resultCode == BaseActivity.RESULT_OK) {
					mUploadImgPath = data.getStringArrayListExtra("select_result");
					if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
						uploadImage(mUploadImgPath.get(pathIndex));
					}
				}
			}
		}
		// 拍照
		else if (requestCode == 7) {
			// The camera branch uploads the temp photo only when the capture succeeded. It does
			// not look at data.
			if (hasSdcard()) {
				// The camera result is read from a fixed temp file on external storage, rebuilt
				// here before checking it exists.
				tempFile = new File(Environment.getExternalStorageDirectory(),"temp_photo.png");
				if (resultCode == BaseActivity.RESULT_OK && tempFile.exists()) {
					LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
					uploadImage(tempFile.getPath());
				}
			} else {
				ToastUtils.showMessage(OnLineSetpsActivity.this, "未找到存储卡，无法存储照片！");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the progress HUD if it is not already up, then requests an upload token. Only code 200
	 * continues to uploadWithToken with the token body, and any other code just dismisses the HUD.
	 * A thrown exception deletes the camera temp file.
	 */
	private void uploadImage(final String path) {
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("正在上传图片...");
		}
		try {
			getImageToken(null, new DataBackCallback() {

				@Override
				public void onDataBackListener(String result, int code) {
					if (code == 200) {
						uploadWithToken(result, path);
					} else {
						if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismiss();
						}
					}
				}
			});
		} catch (Exception e) {

			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	protected void uploadWithToken(String token, final String path) {
		Gson gson = new Gson();
		Images images = null;
		try {
			// A malformed token leaves images null, and it is still passed on to upload.
			images = gson.fromJson(token, Images.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		upload(images, path, ".jpg", new DataBackCallback() {

			@Override
			public void onDataBackListener(String result, int code) {
				// An empty result is treated as a failed upload.
				if (!result.equals("")) {

					// 把上传的本地图片移动到数组中
					String[] strings;
					// Builds the new URL array. Tapping the last grid cell below index 5 grows it
					// by one slot; otherwise the length stays and the tapped slot is replaced.
					// With 2 images and the last cell (2) tapped, a 3-slot array gets the old 2
					// copied and the new URL at index 2.
					if (adapter.getCount() == 1) {
						strings = new String[1];
					} else {
						if (selectedImage == adapter.getCount() - 1 && selectedImage < 5) {
							strings = new String[localSteps.get(currentPosition).status.commitPic.length + 1];
						} else {
							strings = new String[localSteps.get(currentPosition).status.commitPic.length];
						}
						for (int i = 0; i < localSteps.get(currentPosition).status.commitPic.length; i++) {
							if (strings[i] == null) {
								strings[i] = localSteps.get(currentPosition).status.commitPic[i];
							}
						}
					}

					// A chained upload that has advanced selectedImage to 5 writes into the last
					// slot instead.
					if (selectedImage == 5) {
						strings[strings.length - 1] = result;
					} else {
						strings[selectedImage] = result;
					}

					// Drops empty slots so the stored array has only real URLs, in order.
					List<String> list = new ArrayList<String>();
					for (int i = 0; i < strings.length; i++) {
						if (strings[i] != null) {
							list.add(strings[i]);
						}
					}
					strings = new String[list.size()];
					for (int i = 0; i < list.size(); i++) {
						strings[i] = list.get(i);
					}
					
					// This is the list submitProcedure's image branch reads.
					localSteps.get(currentPosition).status.commitPic = strings;
					// This is also written into steps, when the step has a status, so that
					// rebinding this page after a swipe shows the uploaded images.
					if (steps.get(currentPosition).status != null) {
						steps.get(currentPosition).status.commitPic = strings;// 修改总的adapter对象铺好数据
					}
					adapter.setOnLineSteps(localSteps.get(currentPosition).status.commitPic);// 把图片流给adapter
					adapter.notifyDataSetChanged();

					// More album paths remain, so the index and target cell advance and the next
					// upload starts; only after the last one is success shown and the HUD closed.
					if (pathIndex < mUploadImgPath.size() - 1) {
						pathIndex++;
						selectedImage++;
						uploadImage(mUploadImgPath.get(pathIndex));
					} else {
						ToastUtils.showMessage(OnLineSetpsActivity.this, "图片上传成功");
						if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismiss();
						}
					}
				} else {
					ToastUtils.showMessage(OnLineSetpsActivity.this, "图片上传失败");
					if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
						mSVProgressHUD.dismiss();
					}
				}
			}
		});
	}

	
	/**
	 * Arrows move from currentPosition and show a toast at either end instead of moving.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_prevpager:// 上一页
			if (viewPager.getCurrentItem() == 0) {
				ToastUtils.showMessage(OnLineSetpsActivity.this, "已经是第一页了");
			} else {
				viewPager.setCurrentItem(currentPosition - 1);
			}
			break;
		case R.id.iv_nextpager:// 下一页
			if (viewPager.getCurrentItem() == pageViews.size() - 1) {
				ToastUtils.showMessage(OnLineSetpsActivity.this, "已经到最后了");
			} else {
				viewPager.setCurrentItem(currentPosition + 1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化小圆点数目界面
	 */
	private void initDots() {

		// Creates one dot per page, each with equal margins on all four sides.
		dots = new TextView[pageViews.size()];
		for (int i = 0; i < pageViews.size(); i++) {
			TextView text = new TextView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize,dotSize);
			params.leftMargin = dotMargin;
			params.rightMargin = dotMargin;
			params.topMargin = dotMargin;
			params.bottomMargin = dotMargin;
			text.setLayoutParams(params);
			text.setBackgroundResource(R.drawable.dot_nor);

			dotLayout.addView(text);
			dots[i] = text;
		}

		// The first dot starts highlighted to match the initial page.
		dots[0].setBackgroundResource(R.drawable.dot_sel);
	}

	/**
	 * 改变当前页
	 * 
	 * @param position
	 */
	private void selectDot(int position) {

		// Highlights only the dot at position and resets all others.
		for (int i = 0; i < dots.length; i++) {
			if (i == position) {
				dots[i].setBackgroundResource(R.drawable.dot_sel);
			} else {
				dots[i].setBackgroundResource(R.drawable.dot_nor);
			}
		}
	}

	/**
	 * 按指定小数位数相除（四舍五入）
	 */
	public double divide(int dividend, int divisor, int scale) {
		// Rounding mode 4 is BigDecimal.ROUND_HALF_UP; dividing 720 by 1080 at scale 6 gives
		// 0.666667.
		return new BigDecimal(Double.toString(dividend)).divide(new BigDecimal(Double.toString(divisor)), scale, 4).doubleValue();
	}

	
	/**
	 * 提交
	 */
	private void submitProcedure(final int position, String procedureJson, String commitText) {
		// Same two path families as the title choice in initData, keyed by the step's id.
		String url = null;
		if (moduleType != null) {
			url = "/executors/ecommerces/" + boostId + "/procedures/"+ steps.get(position).id;
		} else {
			url = "/executors/onlineboosts/" + boostId + "/procedures/"+ steps.get(position).id;
		}
		Map<String, String> map = new HashMap<String, String>();
		// Only supplied fields are sent, so a text-only step posts just commitText.
		if (procedureJson != null) {
			map.put("commitPic", procedureJson);
		}
		if (commitText != null) {
			map.put("commitText", commitText);
		}
		postResultData(url, map, new DataBackCallback() {
			@Override
			public void onDataBackListener(String result, int code) {
				if(mSVProgressHUD != null && mSVProgressHUD.isShowing()){
					mSVProgressHUD.dismissImmediately();
				}
				// A 204 marks the step COMMITTED locally, creating its status if needed, so the
				// next page's previous-step rule enables its button. Moving to that page triggers
				// its rebind; after the last step the waiting view is shown instead. Other codes
				// only close the HUD.
				if (code == 204) {
					if (steps.get(position).status == null) {
						steps.get(position).status = steps.get(position).new OnLineStatus();
					}
					steps.get(position).status.status = "COMMITTED";
					if (position + 1 <= steps.size() - 1) {
						ToastUtils.showMessage(OnLineSetpsActivity.this, "提交成功");
						viewPager.setCurrentItem(position + 1);
					} else {
						createWaitingView("您已经完成了所有步骤,请等待发布者确认");
					}
				}
			}
		});
	}

	/**
	 * 字符串数组转换成Json数组
	 */
	private String toJsonArray(String[] string) {
		 // Encodes the URLs as a JSON array string, e.g. ["a","b"].
		 return new Gson().toJson(string);
	}

	
	
	/*
	 * 在线任务-图片步骤 布局
	 */
	class OnLineImageAdapter extends BaseAdapter {

		/**
		 * Reference image URLs for one step; bindStep only builds this adapter when the step's pic
		 * array is non-null.
		 */
		private String[] imageUrls;
		private Context context;
		private BitmapUtils bitmapUtils;

		public OnLineImageAdapter(Context context, String[] urls) {
			this.context = context;
			this.imageUrls = urls;
		}

		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			ImageView mImageView;
			// The ImageView is cached in the row's tag so a recycled row skips the lookup.
			if (view == null) {
				view = View.inflate(context, R.layout.item_online_addimage,	null);
				mImageView = (ImageView) view.findViewById(R.id.iv);
				view.setTag(mImageView);
			} else {
				mImageView = (ImageView) view.getTag();
			}
			// One BitmapUtils is created lazily and reused for every cell of this adapter.
			if (bitmapUtils == null) {
				bitmapUtils = new BitmapUtils(OnLineSetpsActivity.this);
			}
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.failed);
			bitmapUtils.display(mImageView, imageUrls[position]);
			
			// A tap opens the zoom view with the full array and this cell's index.
			mImageView.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(OnLineSetpsActivity.this,ZoomActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("uri",imageUrls);
					intent.putExtra("position", position);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			return view;
		}

	}

}
