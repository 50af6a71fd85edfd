/*
 * Shows a publisher's own question and the answers to it, for questions that are in progress,
 * banned or closed. createContentView inflates the screen, the list header and the share panel.
 * onViewsReady then reads the question from the intent, wires the listeners and calls loadAnswers.
 * loadAnswers fetches one window of answers through getData and always finishes by calling
 * fillAnswerDetails, which renders the header and the list. The inherited start and stop fields
 * act as the paging window and are shared by loadAnswers, onLoadMore and the right-button handler.
 * Child screens report back through onActivityResult, keyed by request codes 3, 5 and 6, and
 * onClick handles sharing, following, copying the link and the popup menu.
 */
package cn.tm.taskmall.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.BitmapUtils;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APAnswers;
import cn.tm.taskmall.entity.APUsersAnswers;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.view.EllipsizingTextView;
import cn.tm.taskmall.view.ListViewToScrollView;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;
import cn.tm.taskmall.view.XListView;
import cn.tm.taskmall.view.XListView.IXListViewListener;
import cn.tm.taskmall.view.adapter.AddDescAdapter;
import cn.tm.taskmall.view.adapter.AnswersAdapter;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 回答列表--正在进行和已完成
 */

 @SuppressLint("NewApi")
public class PAnswersInprogressOrFinshedActivity extends BaseMenuDetailActivity implements OnClickListener, OnItemClickListener,
		IXListViewListener{
	
	/**
	 * WeChat API handle; it is created again on each share click rather than once at startup.
	 */
	private com.tencent.mm.sdk.openapi.IWXAPI api;
	private Button btnDetailLeft;
	private Button btnDetailRight;
	/**
	 * List of answers; headerView is added to it as a header, so onItemClick must subtract the
	 * header count from positions.
	 */
	private XListView listDetail;
	private View headerView; //头布局
	private LinearLayout llAnswersList; //回答列表布局
	private TextView tvAnswersListTip; //“回答列表” tip
	private TextView tvQuestionTitle;
	private TextView tvAward;    //赏金
	private TextView tvComplete;  //已完成
	private TextView tvCompleteFinished; //已完成 人数
	private EllipsizingTextView tvDesc; //提问描述
	private MyGridView gridPics; //提问图片
	private View addDescLine; //线
	/**
	 * The question, taken from the "APAnswers" intent extra; when that extra is absent an empty
	 * APAnswers is used instead.
	 */
	private APAnswers answers; //问题
	/**
	 * Grows page by page through addAll in loadAnswers, and is replaced as a whole by lists that
	 * child screens return.
	 */
	private List<APUsersAnswers> usersAnswers; //回答列表
	private AnswersAdapter answersAdapter; //回答列表的适配器
	private AddDescAdapter addDescAdapter; //追加描述适配器
	private ListViewToScrollView headerListView; //提问相关信息 listview
	private ImageView ivInstructions; //问答说明
	private OnLineSetpsAdapter stepsAdapter; //提问图片的显示
	private String askingId; //问题id
	private int clickedPosition; //用来标记点击查看大图中的图片位置
	/**
	 * Stops onLoadMore from starting a second request; fillAnswerDetails, which runs after every
	 * reply, sets it back to false.
	 */
	private boolean loadingMore; //判断是否正在加载更多
	
	private LinearLayout llBottom;
	
	/**
	 * For finished or closed questions loadAnswers sets the window to 0..90, so adopted answers
	 * arrive in a single request.
	 */
	private static final int PROGRESS_FULL = 90; //已完成问题加载回答的结束位置
	//--------------展示和收起
	private TextView tvShowDesc;  //“收起”或“展示”
	/**
	 * Toggled by the tvShowDesc click handler; false means the description and pictures are
	 * collapsed.
	 */
	private boolean descExpanded; //是否展开文字
	/**
	 * Measured after layout in showDescription; the toggle handler uses it to decide the
	 * truncation, and it stays 0 until that measurement runs.
	 */
	private int descLineCount; //文字行数
	
	private TextView tvWxHaoyou; //微信好友--分享提问
	private TextView tvWxPengyouquan; //微信朋友圈--分享提问
	private TextView tvGuanzhu; //关注
	private ImageView ivClose; //取消
	private TextView tvCopyUrl; //复制链接
	
	/**
	 * Built once in createContentView and shown from the share entry in onClick.
	 */
	private SuspensionView shareView; //分享底部布局
	private ImageView ivShowMenu; //展开popup菜单
	/**
	 * Built lazily in showMenu; until then btnAddDesc and btnCancel are null, which is why
	 * onResume checks them first.
	 */
	private PopupWindow menuPopup; //菜单弹出
	private Button btnAddDesc; //追加描述
	private Button btnCancel; //暂停提问
	

	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_panswers_inprogress_finished, null);
		headerView = View.inflate(this, R.layout.activity_answers_detail_header, null); //ListView的头布局
		tvShowDesc = (TextView) headerView.findViewById(R.id.tv_show_desc);
		headerListView = (ListViewToScrollView) headerView.findViewById(R.id.lv_header);
		llAnswersList = (LinearLayout) headerView.findViewById(R.id.ll_answers_list);
		tvAnswersListTip = (TextView) headerView.findViewById(R.id.tv_answers_list_tip);
		tvAward = (TextView) headerView.findViewById(R.id.tv_award);
		tvComplete = (TextView) headerView.findViewById(R.id.tv_complete);
		tvCompleteFinished = (TextView) headerView.findViewById(R.id.tv_complete_finished);
		tvDesc = (EllipsizingTextView) headerView.findViewById(R.id.tv_desc);
		gridPics = (MyGridView) headerView.findViewById(R.id.gv);
		addDescLine = headerView.findViewById(R.id.add_desc_line);
		
		tvQuestionTitle = (TextView) view.findViewById(R.id.tv_questiontitle);
		ivShowMenu = (ImageView) view.findViewById(R.id.iv_show_menu);
		btnDetailLeft = (Button) view.findViewById(R.id.btn_answers_detail_left);
		btnDetailRight = (Button) view.findViewById(R.id.btn_answers_detail_right);
		llBottom = (LinearLayout) view.findViewById(R.id.ll_bottom);
		listDetail = (XListView) view.findViewById(R.id.lv_detail);
		ivInstructions = (ImageView) view.findViewById(R.id.iv_instructions);
		
		// Both pull gestures start off; loadAnswers switches load-more on only for in-progress or
		// banned questions, depending on the reply.
		listDetail.setPullRefreshEnable(false);
		listDetail.setPullLoadEnable(false);
		
		initDeatilProgresssHeader(view);
		// The inherited progress header is reused with its order and publisher parts hidden.
		orderLayout.setVisibility(View.GONE);
		publisherLayout.setVisibility(View.GONE);
		payDate.setBackground(getResources().getDrawable(R.drawable.nopress));
		// 底部分享popup的布局
		View shareLayout = (View) View.inflate(this, R.layout.share_view_layout, null); 

		tvWxHaoyou = (TextView) shareLayout.findViewById(R.id.tv_wx_haoyou); //微信好友
		tvWxPengyouquan = (TextView) shareLayout.findViewById(R.id.tv_wx_pengyouquan); //微信朋友圈
		tvGuanzhu = (TextView) shareLayout.findViewById(R.id.tv_guanzhu); //关注
		tvCopyUrl = (TextView) shareLayout.findViewById(R.id.tv_copy_url); //复制链接
		ivClose = (ImageView) shareLayout.findViewById(R.id.iv_close); //关闭分享布局
		shareLayout.findViewById(R.id.ll_close).setOnClickListener(this);
		
		// The guard keeps a single share panel if this method runs again.
		if(shareView == null) {
			shareView = new SuspensionView(this, shareLayout, SuspensionView.AnimDirectionType.DOWN2TOP, SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
		}
		
		mSVProgressHUD = new SVProgressHUD(this);
		
		// Created empty here so that the first addAll in loadAnswers has a list to fill.
		usersAnswers = new ArrayList<APUsersAnswers>();
		return view;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(null != btnAddDesc) { //恢复按钮的点击效果
			btnAddDesc.setClickable(true);
		}
		if(null != btnCancel) { //恢复按钮的点击效果
			btnCancel.setClickable(true);
		}
		if(null != btnDetailRight) { //恢复按钮的点击效果
			btnDetailRight.setClickable(true);
		}
		
	}
	
	@Override
	public void onViewsReady() {
		// The HUD shown here is dismissed by loadAnswers, either after the reply or straight away
		// for statuses that need no request.
		mSVProgressHUD.showWithStatus("加载中...");
		
		headerListView.setEnabled(false);
		headerListView.setClickable(false);
		
		// The header is added before fillAnswerDetails calls setAdapter, because older Android
		// versions reject addHeaderView after an adapter is set.
		listDetail.addHeaderView(headerView); //添加ListView的头布局
		users = ((DataApplication)getApplication()).getCurrentUser();
		
		titleView.setText(getResources().getString(R.string.answers)); //回答列表
		Intent intent = getIntent();
		askingId = intent.getStringExtra("askingId"); //提问ID
		answers = (APAnswers) intent.getSerializableExtra("APAnswers"); //提问
		if(answers == null) {
			answers = new APAnswers();
		}
		selectUsersView.setText("");
		
		// The share entry is visible only for in-progress and closed questions; it opens shareView
		// in onClick.
		if("INPROGRESS".equals(answers.status) || "CLOSED".equals(answers.status)) { //如果问题状态为进行中和已完成
			selectUsersView.setVisibility(View.VISIBLE); 
		} else {
			selectUsersView.setVisibility(View.GONE);
		}
		
		// Only the exact value "YES" shows the followed icon, and the same bounds are used for
		// both icons so the layout does not shift.
		if(answers.isFollow != null && answers.isFollow.equals("YES")) { //判断是否已关注
			Drawable drawable= getResources().getDrawable(R.drawable.yiguanzhu);
			drawable.setBounds(0, 0, (int)getResources().getDimension(R.dimen.x60),(int) getResources().getDimension(R.dimen.x47));
			tvGuanzhu.setCompoundDrawables(null, drawable, null, null); 
		} else {
			Drawable drawable= getResources().getDrawable(R.drawable.guanzhu);
			drawable.setBounds(0, 0, (int)getResources().getDimension(R.dimen.x60),(int) getResources().getDimension(R.dimen.x47));
			tvGuanzhu.setCompoundDrawables(null, drawable, null, null); 
		}
		
		Drawable drawable= getResources().getDrawable(R.drawable.asking_share);
		drawable.setBounds(0, 0, (int)getResources().getDimension(R.dimen.x27),(int) getResources().getDimension(R.dimen.x6));
		selectUsersView.setCompoundDrawables(null, null, drawable, null); 
		
		ivClose.setOnClickListener(this);
		tvWxHaoyou.setOnClickListener(this);
		tvWxPengyouquan.setOnClickListener(this);
		tvGuanzhu.setOnClickListener(this);
		tvCopyUrl.setOnClickListener(this);
		selectUsersView.setOnClickListener(this);
		ivShowMenu.setOnClickListener(this);
		
		// 首页回答的分页窗口
		start = 0;
		// The first page is the window 0..10; onLoadMore moves it forward by ten each time.
		stop = 10;
		loadAnswers();
		listDetail.setXListViewListener(this);
		tvShowDesc.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Collapsing: with no pictures the text is cut to 6 lines when it has more than 6;
				// with pictures it is cut to 3 when it has more than 3, and the grid is cut back
				// to its first three pictures.
				if(descExpanded) {  //如果文字已展开
					if(answers.pics == null || answers.pics.length==0) {
						if(descLineCount > 6) {
							tvDesc.setText(answers.description);
							tvDesc.setMaxLines(6);
							tvDesc.setEllipsize(TruncateAt.END);
							tvShowDesc.setVisibility(View.VISIBLE);
						} else {
							tvDesc.setText(answers.description);
							tvDesc.setMaxLines(Integer.MAX_VALUE);
						}
					} else {
						if(descLineCount > 3) {
							tvShowDesc.setVisibility(View.VISIBLE);
							tvDesc.setText(answers.description);
							tvDesc.setMaxLines(3);
							tvDesc.setEllipsize(TruncateAt.END);
						}
					}
					
					if(answers.pics != null) {
						// Only filled when there are more than three pictures; otherwise
						// answers.pics is handed to the adapter unchanged.
						String[] steps = new String[3];
						if(answers.pics.length > 3) { //大于三个图片时只显示三个,其他布局显示隐藏
							steps[0] = answers.pics[0];
							steps[1] = answers.pics[1];
							steps[2] = answers.pics[2];
							tvShowDesc.setVisibility(View.VISIBLE);
							
						}
						// The adapter is reused when it exists; only its data is swapped and then
						// notified.
						if(stepsAdapter == null) {
							if(answers.pics.length > 3) {
								stepsAdapter = new OnLineSetpsAdapter(PAnswersInprogressOrFinshedActivity.this, steps, "OK");
							} else {
								stepsAdapter = new OnLineSetpsAdapter(PAnswersInprogressOrFinshedActivity.this, answers.pics, "OK");
							}
							gridPics.setAdapter(stepsAdapter);
						} else {
							if(answers.pics.length > 3) {
								stepsAdapter.setOnLineSteps(steps);
							} else {
								stepsAdapter.setOnLineSteps(answers.pics);
							}
							
							stepsAdapter.notifyDataSetChanged();
						}
					}
					
					descExpanded = false;
					tvShowDesc.setText("展开");
				} else {
					// Expanding: the full text and every picture are shown, and the button label
					// changes to collapse.
					tvDesc.setText(answers.description);
					tvDesc.setMaxLines(Integer.MAX_VALUE);
					
					if(answers.pics != null) {
						if(stepsAdapter != null) {
							stepsAdapter.setOnLineSteps(answers.pics);
							stepsAdapter.notifyDataSetChanged();
						} else {
							stepsAdapter = new OnLineSetpsAdapter(PAnswersInprogressOrFinshedActivity.this, answers.pics, "OK");
							gridPics.setAdapter(stepsAdapter);
						}
					} 
					descExpanded = true;
					tvShowDesc.setText("收起");
				}
			}
		});
		
		ivInstructions.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent ll = new Intent(PAnswersInprogressOrFinshedActivity.this, InnerHTMLActivity.class);
				ll.putExtra("title", getResources().getString(R.string.publisher_answers_instructions_tip));
				ll.putExtra("url", "https://docs.example/#/app_asking_handbook");
				startActivity(ll);
			}
		});
		
		btnDetailRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// For in-progress or banned questions the satisfied answers are fetched and handed
				// to PAnswersEnterActivity; otherwise the question is treated as finished.
				if("INPROGRESS".equals(answers.status) || "BANNED".equals(answers.status)) { //如果问题正在进行中
					// 发布者获取满意的回答
					String apiUrl = "/publishers/askings/" + askingId + "/satisfactions/answers"; //满意
					// The positive case asks for up to 90 satisfied answers. start and stop are
					// restored when the reply arrives, since loadAnswers and onLoadMore also use
					// them as the paging window.
					final int pageStart = start;
					final int pageStop = stop;
					start = 0;
					stop = 90;
					mSVProgressHUD.showWithStatus("请稍候...");
					//根据网络请求参数，封装对象
					getData(apiUrl, null, new DataBackCallback() {
						
						@Override
						public void onDataBackListener(String succResult, int code) {
							start = pageStart;
							stop = pageStop;
							// An empty reply means no answer is marked satisfied yet, so the
							// publisher is asked to pick one and no screen opens.
							if(!TextUtils.isEmpty(succResult)) {
								Gson gson = new Gson();
								List<APUsersAnswers> answer;
								try {
									// A reply that fails to parse still opens the next screen,
									// with a null list.
									answer = gson.fromJson(succResult, new TypeToken<List<APUsersAnswers>>(){}.getType());
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
									answer = null;
								}
									
								Intent intent = new Intent(PAnswersInprogressOrFinshedActivity.this, PAnswersEnterActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("APUsersAnswers", (Serializable) answer);
								intent.putExtras(bundle);
							    intent.putExtra("askingId", askingId);
							    // Request code 6; onActivityResult handles the results 6, 7 and 2
							    // that come back for it.
							    startActivityForResult(intent, 6);
							} else {
								ToastUtils.showMessage(PAnswersInprogressOrFinshedActivity.this, "请至少选择一个满意回答");
							}
							mSVProgressHUD.dismiss();
						}
					});
				} else { //问题已完成
					// Finished case: answers with state "FINISHED" are fetched into notAnswers and
					// passed along with the current usersAnswers; unlike the branch above, start
					// and stop are not restored afterwards.
					String apiUrl = "/publishers/askings/" + askingId + "/answers";
					mSVProgressHUD.showWithStatus("请稍候...");
					start = 0;
					stop = 10;
					getData(apiUrl, "FINISHED", new DataBackCallback() {
						
						@Override
						public void onDataBackListener(String succResult, int code) {
							if(!TextUtils.isEmpty(succResult)) {
								Gson gson = new Gson();
								List<APUsersAnswers> notAnswers = null; //未采纳回答列表
								try {
									notAnswers = gson.fromJson(succResult, new TypeToken<List<APUsersAnswers>>(){}.getType());
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								} 
									
								Intent intent = new Intent(PAnswersInprogressOrFinshedActivity.this, PAnswersNotAdoptActvity.class);
								Bundle bundle = new Bundle();
								intent.putExtra("askingId", askingId);
								//被选中的回答  
								bundle.putSerializable("APUsersAnswers", (Serializable) usersAnswers);
								bundle.putSerializable("ApUsersAnswersNotAdopt", (Serializable) notAnswers);
								intent.putExtra("taskType", "publishers");
								intent.putExtra("ShowType", answers.showType);
								intent.putExtras(bundle);
								startActivity(intent);
								mSVProgressHUD.dismiss();
							} else {
								ToastUtils.showMessage(PAnswersInprogressOrFinshedActivity.this, "没有更多回答了");
								mSVProgressHUD.dismiss();
							}
						}
					});
				}
				
			}
		});
		
		//查看大图
		gridPics.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The grid may show only the first three pictures, but the full array is passed;
				// the clicked position still matches, because those three come first.
				LogUtils.logInfo("item-->" + position);
				clickedPosition = position; //用来标记点击的图片下标
				Intent intent = new Intent(PAnswersInprogressOrFinshedActivity.this, ZoomActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("uri", answers.pics);
				intent.putExtra("position", position);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		listDetail.setOnItemClickListener(this);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 5 && resultCode == 5) { //追加描述
			// The returned question replaces the current one, and its additions list refreshes the
			// header list.
			answers = (APAnswers) data.getSerializableExtra("APAnswers");
			if(addDescAdapter == null) {
				addDescLine.setVisibility(View.VISIBLE);
				addDescAdapter = new AddDescAdapter(PAnswersInprogressOrFinshedActivity.this, answers.additions);
				headerListView.setAdapter(addDescAdapter);
			} else {
				addDescAdapter.setAdditions(answers.additions);
				addDescAdapter.notifyDataSetChanged();
			}
			
		} else if(requestCode == 6 && resultCode == 6) { // 让发布者获取满意
			LogUtils.logInfo("刷新回答列表");
			// Only in-progress questions count satisfied answers again; for example, a returned
			// list in which 3 entries have satisfied "YES" sets the count to 3 and the button to
			// "(3)".
			if("INPROGRESS".equals(answers.status)) { //如果问题正在进行中
				if(data == null) {
					return;
				}
				
				usersAnswers = (List<APUsersAnswers>) data.getSerializableExtra("APUsersAnswers");
				int size = 0;
				if(usersAnswers != null) {
					for (int i = 0; i < usersAnswers.size(); i++) {
						if("YES".equals(usersAnswers.get(i).satisfied)) {
							size++;
						}
					}
				}
				answers.satisfaceNum = size;
				btnDetailRight.setText("查看已选"+"(" + answers.satisfaceNum+")"); //查看已经选中回答的人
				// answersAdapter was created by fillAnswerDetails after the first reply.
				answersAdapter.setApUsersAnswers(usersAnswers);
				answersAdapter.notifyDataSetChanged();
			}
		} else if(requestCode == 6 &&  resultCode == 7) { //说明被跳转到暂停里了
			// Result 7 means the question was paused; the status is set to CANCELING locally and
			// the paused screen opens with request 3.
			Intent intent = new Intent(this, PAnswersCanceledActivity.class);
			Bundle bundle = new Bundle();
			answers.status = "CANCELING"; //被暂停了
			bundle.putSerializable("APAnswers", answers); //问题
			intent.putExtras(bundle);
			startActivityForResult(intent, 3);
		} else if(requestCode == 3 && resultCode == 5) { // 继续提问
			// Result 5 from the paused screen means asking resumes; result 1 goes back to the
			// caller and this screen closes.
			Intent intent = new Intent();
			setResult(1, intent);
			finish(this);
		} else if(requestCode == 6 && resultCode == 2) {  //不满意回答
			// Each returned answer replaces the first entry with the same uid, and returned
			// answers without a match are ignored. The count then drops by the number returned,
			// for example 5 selected with 2 returned leaves 3.
			if(data != null) {
				List<APUsersAnswers> newUsersAnswers = (List<APUsersAnswers>) data.getSerializableExtra("APUsersAnswers");
				if(newUsersAnswers == null || usersAnswers == null) {
					return;
				}
				for (int i = 0; i < newUsersAnswers.size(); i++) {
					for (int j = 0; j < usersAnswers.size(); j++) {
						if(newUsersAnswers.get(i).uid.equals(usersAnswers.get(j).uid)) {
							usersAnswers.set(j, newUsersAnswers.get(i));
							break;
						}
					}
				}
				
				if(answersAdapter != null) {
					answers.satisfaceNum -= newUsersAnswers.size();
					btnDetailRight.setText("查看已选"+"(" + answers.satisfaceNum+")"); //查看已经选中回答的人
					answersAdapter.setApUsersAnswers(usersAnswers);
					answersAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * 填充问题详情和回答列表
	 */
	private void fillAnswerDetails() {
		
	    // 设置付款时间
		if(answers.payTime > 0) { //有数据显示
			// Each progress step is set only when its timestamp is greater than zero, so steps not
			// yet reached stay empty.
			setProgressStep(longToDate(answers.payTime), "pay");
		}
		// 设置审核时间
		if(answers.checkTime > 0) {
			setProgressStep(longToDate(answers.checkTime), "audit");
		}
	    // 设置完成时间
		if(answers.finishTime > 0) { //有数据显示
			setProgressStep(longToDate(answers.finishTime), "finished");
		}
		
		tvCompleteFinished.setVisibility(View.GONE);
		ivInstructions.setVisibility(View.GONE);
		
		// A null typeName gives an empty "[]" prefix with its 2 characters greyed; typeName "IT"
		// gives "[IT]" with the characters 0..4 greyed.
		String title = answers.typeName==null?"[]" + answers.title : "["+answers.typeName+"]" + answers.title;
		tvQuestionTitle.setText(setTextColor(title, 0, answers.typeName==null?2:answers.typeName.length()+2, getResources().getColor(R.color.nodataTip))); //问题灰色
		// The award is scaled by 0.01 before formatting, so a stored 1250 becomes 12.5 before
		// format2.
		String award = "报酬：" + DecimalMath.format2(DecimalMath.multiply2(answers.award,0.01)) + "元";
		// The coloured range starts just after the full-width colon and runs to the end, covering
		// the amount and its unit.
		tvAward.setText(setTextColor(award, award.indexOf("：") + 1, award.length(), getResources().getColor(R.color.personal_money))); //赏金金色
		
		tvDesc.setText(answers.description);
		showDescription(tvDesc);
		
		ivShowMenu.setVisibility(View.GONE);
		
		// Each status sets the right button text and the header labels; EDITING only changes the
		// button, and any other status leaves the layout defaults.
		if ("INPROGRESS".equals(answers.status)) { //问题正在进行中
			btnDetailRight.setText("查看已选"+"(" + answers.satisfaceNum+")"); //查看已经选中回答的人
			ivShowMenu.setVisibility(View.VISIBLE);
			tvAnswersListTip.setText("回答列表");
			tvAnswersListTip.setTextColor(getResources().getColor(R.color.unread));  //未读
			tvComplete.setText("已参与人数：" + answers.answerNum + "人"); 
			tvComplete.setTextColor(getResources().getColor(R.color.dark_textcolor));
			
		} else if("CLOSED".equals(answers.status)) { //已完成
			
			if("PUBLIC".equals(answers.showType)) {
				tvComplete.setText("公开问答");
				tvComplete.setTextColor(getResources().getColor(R.color.nodataTip));
			} else if("PAY".equals(answers.showType)) {
				tvComplete.setText("付费可见");
				tvComplete.setTextColor(getResources().getColor(R.color.personal_money));
			} else if("PRIVATE".equals(answers.showType)) {
				tvComplete.setTextColor(Color.parseColor("#1fb6ff"));
				tvComplete.setText("私密问答");
			}
			
			tvCompleteFinished.setVisibility(View.VISIBLE);
			tvCompleteFinished.setText("已参与人数：" + answers.answerNum + "人"); 
			tvAnswersListTip.setText("满意回答");
			tvAnswersListTip.setTextColor(getResources().getColor(R.color.personal_money));
			ivInstructions.setVisibility(View.VISIBLE);
			
			btnDetailRight.setText("查看未采纳回答");
		} else if("EDITING".equals(answers.status)) { //待付款
			btnDetailRight.setText("付款");
		} else if("BANNED".equals(answers.status)) {
			tvComplete.setTextColor(getResources().getColor(R.color.dark_textcolor));
			tvComplete.setText("已参与人数：" + answers.answerNum + "人"); 
			ivShowMenu.setVisibility(View.VISIBLE);
			tvAnswersListTip.setText("回答列表");
			tvAnswersListTip.setTextColor(getResources().getColor(R.color.unread));  //未读
			btnDetailRight.setText("查看已选"+"(" +answers.satisfaceNum +")"); //查看已经选中回答的人
		}
		
		// The additions adapter is created only once, the first time additions exist; after that
		// its data is replaced and notified.
		if(addDescAdapter == null) {
			if(answers.additions != null) {
				addDescLine.setVisibility(View.VISIBLE);
				addDescAdapter = new AddDescAdapter(PAnswersInprogressOrFinshedActivity.this, answers.additions);
				headerListView.setAdapter(addDescAdapter);
			} else {
				addDescLine.setVisibility(View.GONE);
			}
		} else {
			addDescAdapter.setAdditions(answers.additions);
			addDescAdapter.notifyDataSetChanged();
		}
		
		// Whether the list tip and list area are visible is decided only when the adapter is first
		// created; on later calls the adapter is kept and only notified.
		if(answersAdapter == null) { //回答列表适配器
			if(usersAnswers == null || usersAnswers.size() == 0) { //如果没有回答
				tvAnswersListTip.setVisibility(View.GONE);
				llAnswersList.setVisibility(View.GONE);
			} else {
				tvAnswersListTip.setVisibility(View.VISIBLE);
				llAnswersList.setVisibility(View.VISIBLE);
			}
			// In-progress and banned questions get the adapter in its default mode; all other
			// statuses get "ADOPTED".
			if("INPROGRESS".equals(answers.status) || "BANNED".equals(answers.status)) { //进行中
				answersAdapter = new AnswersAdapter(PAnswersInprogressOrFinshedActivity.this, usersAnswers, null, null, askingId);
			} else {  //已完成
				answersAdapter = new AnswersAdapter(PAnswersInprogressOrFinshedActivity.this, usersAnswers, "ADOPTED", null, askingId);
			}
			
			listDetail.setAdapter(answersAdapter);
		} else {
			answersAdapter.notifyDataSetChanged();
		}
		
		// The listener is set again on every render; flag true adds one to the satisfied count and
		// false takes one away, and the button text is updated to match.
		answersAdapter.setOnItemClickLitener(new AnswersAdapter.OnItemClickLitener() {
			@Override
			public void onItemClick(boolean flag) {
				if(flag) { //+1
					answers.satisfaceNum++;
					btnDetailRight.setText("查看已选"+"(" +answers.satisfaceNum +")"); //查看已经选中回答的人
				} else { //-1
					answers.satisfaceNum--;
					btnDetailRight.setText("查看已选"+"(" +answers.satisfaceNum +")"); //查看已经选中回答的人
				}
			}
		});
		
		// Cleared only after rendering, so onLoadMore can ask for the next window once this reply
		// has been shown.
		loadingMore = false;
	}
	
	private void showDescription(final TextView textView) {
		// The text is set first and measured in a posted Runnable, because getLineCount returns 0
		// until the view has been laid out.
		textView.setText(answers.description);
		textView.post(new Runnable() {
			
			@Override
			public void run() {
				LogUtils.logInfo("lineCount--> " + textView.getLineCount());
				
				descLineCount = textView.getLineCount();
				// With no pictures, more than 6 lines are cut to 6 and the toggle is shown; with
				// pictures, more than 3 lines are cut to 3.
				if(answers.pics == null || answers.pics.length==0) {
					if(descLineCount > 6) {
						tvDesc.setText(answers.description);
						tvDesc.setMaxLines(6);
						tvDesc.setEllipsize(TruncateAt.END);
						tvShowDesc.setVisibility(View.VISIBLE);
					} else {
						tvDesc.setMaxLines(Integer.MAX_VALUE);
						tvDesc.setText(answers.description);
						tvDesc.setEllipsize(TruncateAt.END);
					}
				} else {
					if(descLineCount > 3) {
						tvShowDesc.setVisibility(View.VISIBLE);
						tvDesc.setText(answers.description);
						tvDesc.setMaxLines(3);
					} else {
						tvDesc.setText(answers.description);
					}
				}	
				
				// The picture grid is built only on the first measurement. With 5 pictures it
				// shows the first three and the toggle; with 2 pictures and 2 lines the toggle is
				// hidden.
				if(stepsAdapter == null) {
					if(answers.pics != null) {
						String[] steps = new String[3];
						if(answers.pics.length > 3) { //大于三个图片时只显示三个,其他布局显示隐藏
							steps[0] = answers.pics[0];
							steps[1] = answers.pics[1];
							steps[2] = answers.pics[2];
							tvShowDesc.setVisibility(View.VISIBLE);
							stepsAdapter = new OnLineSetpsAdapter(PAnswersInprogressOrFinshedActivity.this, steps, "OK");
						} else {
							if(descLineCount < 3) {
								tvShowDesc.setVisibility(View.GONE);
							}
							stepsAdapter = new OnLineSetpsAdapter(PAnswersInprogressOrFinshedActivity.this, answers.pics, "OK");
						}
						
						gridPics.setAdapter(stepsAdapter);
					}
				} else {
					stepsAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	private void loadAnswers() {
		// The state parameter is "COMMITTED" for in-progress or banned questions and "ADOPTED" for
		// finished or closed ones. Any other status, such as EDITING, skips the request and
		// renders directly.
		String apiUrl = "/publishers/askings/" + askingId + "/answers";
		String state = null;
		if("INPROGRESS".equals(answers.status) || "BANNED".equals(answers.status)) { //进行中
			state = "COMMITTED";
		} else if(answers.status.equals("FINISHED") || answers.status.equals("CLOSED")) { //已完成
			state = "ADOPTED";
			start = 0;
			stop = PROGRESS_FULL;
		} else { //填充参数
			fillAnswerDetails();
			mSVProgressHUD.dismiss();
			return;
		}
	
		//根据网络请求参数，封装对象
		getData(apiUrl, state, new DataBackCallback() {
			
			@Override
			public void onDataBackListener(String succResult, int code) {
				if(!TextUtils.isEmpty(succResult)) {
					Gson gson = new Gson();
					List<APUsersAnswers> answer = null;
					try {
						answer = gson.fromJson(succResult, new TypeToken<List<APUsersAnswers>>(){}.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					
					if(answer != null) {
						usersAnswers.addAll(answer);
					}
					
				} else {
					// An empty reply moves stop back so the next onLoadMore asks for the same
					// window again; for example start 10 and stop 20 become stop 10, and the next
					// load computes 10..20 again.
					stop -= 10;
				}

				// Load-more is switched off on a 404, or when the first page (stop 10) holds fewer
				// than 10 answers; for example a first page of 7 switches it off. Otherwise it is
				// switched on.
				if("INPROGRESS".equals(answers.status) || "BANNED".equals(answers.status)) {
					if(code == 404) { //没有数据
						listDetail.setPullLoadEnable(false);
					} else if(stop == 10 && usersAnswers != null && usersAnswers.size() < 10) {
						listDetail.setPullLoadEnable(false);
					} else {
						listDetail.setPullLoadEnable(true);
					}
				}
				
				// Rendering runs after every reply, including failures, so loadingMore and the HUD
				// are always reset.
				fillAnswerDetails();
				listDetail.stopLoadMore();
				mSVProgressHUD.dismiss();
				
			}
		});
	}
	
	
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		// Moves the window forward by ten; for example start 0 and stop 10 become start 10 and
		// stop 20.
		if(!loadingMore) {
			mSVProgressHUD.showWithStatus("请稍候...");
			loadingMore = true;
			start = stop;
			stop += 10;
		loadAnswers();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
		
		// Positions are adjusted for the header; a tap on the header gives -1 and is ignored.
		int position = itemPosition - listDetail.getHeaderViewsCount();
		LogUtils.logInfo("position--> " + position);
		if(position != -1) {
			// The adapter's list is taken so that the detail screen sees any changes to satisfied
			// flags made in the list.
			usersAnswers = answersAdapter.getApUsersAnswers();
			LogUtils.logInfo("onitem  size --> " + usersAnswers.size());
			Intent intent = new Intent(PAnswersInprogressOrFinshedActivity.this, PAnswersDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("APUsersAnswers", (Serializable)usersAnswers);
			intent.putExtra("askingId", askingId);
			intent.putExtras(bundle);
			//问题状态
			if(!answers.status.equals("INPROGRESS") && !"BANNED".equals(answers.status)) {
				intent.putExtra("status", "ADOPTED");
			}
			if("CLOSED".equals(answers.status)) {
				intent.putExtra("isAddAsking", true);
			}
			//点击item的position
			intent.putExtra("currentPosition", position);
			
			// The publisher id comes from users, or else from getUsers; if both are null, the
			// detail screen does not open.
			if(users == null) {
				if(getUsers(this) == null) {
					ToastUtils.showMessage(this, "数据有误，请稍候重试！");
					return ;
				} else {
					intent.putExtra("publisherId", getUsers(this).id); //提问者ID
				}
			} else {
				intent.putExtra("publisherId",users.id); //提问者ID
			}
			//公开级别
			intent.putExtra("ShowType", answers.showType);
			startActivityForResult(intent, 6);
			
			// Runs after the detail screen is started, clearing the local "has addition" mark so
			// the marker disappears from the row.
			if("YES".equals(usersAnswers.get(position).isAddition)) {  //有补充
				usersAnswers.get(position).isAddition = "NO";
				answersAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The user and the share link are recomputed on every click. A null user is replaced by an
		// empty Users, so the link is still built.
		users = getUsers(this);
		if(users == null) {
			users = new Users();
		}
		// The redirect parameter is already percent-encoded and carries askingId joined to
		// users.id, followed by answers.status.
		String authorzeUrl = "https%3A%2F%2Fshare.example%2Fwechat%2Fsnsapi%2Faskings%3FshareId%3D" + askingId+users.id+ "%26status%3D"+answers.status;
		String url = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WECHAT_MP_APP_ID&redirect_uri=" + authorzeUrl + "&response_type=code&scope=snsapi_userinfo&state=userInfo#wechat_redirect";

		switch (v.getId()) {
		// The share entry opens the bottom share panel.
		case R.id.tv_selUsers:
			shareView.show();
			break;
		case R.id.btn_cancel:  //暂停提问弹出框
			// The pause dialog opens with request 6, and a result of 7 sends this screen to the
			// paused-question screen.
			btnCancel.setClickable(false);
			Intent intent = new Intent(this, DialogActivity.class);
			intent.putExtra("type", "ASKING");
			intent.putExtra("dialogType", "CANCEL");
			intent.putExtra("askingId", askingId);
			startActivityForResult(intent, 6);
			break;
		case R.id.iv_show_menu:
			// A second tap while the popup is showing does nothing; the arrow icon flips here and
			// is restored by the popup's dismiss listener.
			if(menuPopup != null && menuPopup.isShowing()) {
				return;
			}
			showMenu(-370, -23);
			ivShowMenu.setImageDrawable(getResources().getDrawable(R.drawable.answers_hidden));
			break;
		case R.id.btn_add_desc:
			// Once 10 additions exist, no more are allowed and the button stays clickable.
			if(answers.additions != null && answers.additions.size() >= 10) {
				ToastUtils.showMessage(this, "最多可追加10次补充描述");
				break;
			}
			btnAddDesc.setClickable(false);
			Intent addDescIntent = new Intent(this, PAnswersActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("APAnswers", answers);
			addDescIntent.putExtras(bundle);
			addDescIntent.putExtra("type", "addDesc");
			addDescIntent.putExtra("askingId", askingId);
			startActivityForResult(addDescIntent, 5);
			break;
		case R.id.iv_close:
			shareView.dismiss();
			break;
		case R.id.tv_wx_haoyou :
			
			// Paused questions cannot be shared, and the same check guards the timeline share and
			// the copy-link action.
			if("CANCELING".equals(answers.status)) {
				ToastUtils.showMessage(this, "该问题已被暂停");
				break;
			}
			if(isWeixinAvilible()) {
				api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
				// 初始化一个WXWebpageObject对象
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = url;
				// 用WXWebpageObject对象初始化一个WXMediaMessage对象
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = answers.title;
				msg.description = answers.description;
				Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
				
				// The app icon is encoded as PNG bytes for the WeChat thumbnail.
				msg.thumbData = BitmapUtils.toPngBytes(thumb, true);
				// 构造一个Req
		        SendMessageToWX.Req req = new SendMessageToWX.Req();
		        req.transaction = "webpager";
		        req.message = msg;
		        // WXSceneSession sends the page to a single chat; the timeline branch below
		        // differs only in its scene.
		        req.scene = SendMessageToWX.Req.WXSceneSession;

		        // 调用api接口发送数据到微信
		        api.sendReq(req);
			} else {
				ToastUtils.showMessage(this, "未检测到微信");
			}
			break;
       case R.id.tv_wx_pengyouquan :
    	   if("CANCELING".equals(answers.status)) {
    		   ToastUtils.showMessage(this, "该问题已被暂停");
				break;
   			}
    	   if(isWeixinAvilible()) {
				api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
				// 初始化一个WXWebpageObject对象
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = url;
				// 用WXWebpageObject对象初始化一个WXMediaMessage对象
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = answers.title;
				msg.description = answers.description;
				Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
				msg.thumbData = BitmapUtils.toPngBytes(thumb, true);
				
				// 构造一个Req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "webpager";
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                
                // 调用api接口发送数据到微信
                api.sendReq(req);
               
			} else {
				ToastUtils.showMessage(this, "未检测到微信");
			}
			break;
       case R.id.tv_guanzhu :
    	   
    	   // A null isFollow means not followed, and YES means followed; any other value does
    	   // nothing. Only a 204 reply changes the icon and state and sets result 4 with the new
    	   // follow flag for the caller.
    	   if(answers.isFollow == null) { //如果没有被关注
    		   setFollows(null, askingId, true, new DataBackCallback() {
				
				@Override
				public void onDataBackListener(String succResult, int code) {
					if(code == 204) { //关注成功
						
						Drawable drawable= getResources().getDrawable(R.drawable.yiguanzhu);
						drawable.setBounds(0, 0, (int)getResources().getDimension(R.dimen.x60),(int) getResources().getDimension(R.dimen.x47));
						tvGuanzhu.setCompoundDrawables(null, drawable, null, null); 
						answers.isFollow = "YES";
						Intent intent = new Intent();
						intent.putExtra("isFollow", "YES");
						setResult(4, intent);
						ToastUtils.showMessage(PAnswersInprogressOrFinshedActivity.this, "关注成功");
					}
				}
			});
    		} else if("YES".equals(answers.isFollow)) { 
    			setFollows(null, askingId, false, new DataBackCallback() {
    				
    				@Override
    				public void onDataBackListener(String succResult, int code) {
    					if(code == 204) {
    						Drawable drawable= getResources().getDrawable(R.drawable.guanzhu);
    						drawable.setBounds(0, 0, (int)getResources().getDimension(R.dimen.x60),(int) getResources().getDimension(R.dimen.x47));
    						tvGuanzhu.setCompoundDrawables(null, drawable, null, null); 
    						answers.isFollow = null;
    						Intent intent = new Intent();
    						intent.putExtra("isFollow", "NO");
    						setResult(4, intent);
    	    				ToastUtils.showMessage(PAnswersInprogressOrFinshedActivity.this, "取消关注成功");
    					}
    					
    				}
    			});
    		}
           break;
       case R.id.tv_copy_url :
    	   if("CANCELING".equals(answers.status)) {
			   ToastUtils.showMessage(this, "该问题已被暂停");
				break;
			}
    	   // API levels above 10 use the content ClipboardManager; older ones use the text
    	   // clipboard. Both then open the copy-confirmation dialog.
    	   if (Build.VERSION.SDK_INT > 10) { //粘贴到剪切板
	    	   ClipboardManager mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
	    	   ClipData mClipData = ClipData.newPlainText(null, url);
	    	   mClipboardManager.setPrimaryClip(mClipData);
    	   } else {
    		   android.text.ClipboardManager mClipboardManager = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    		   mClipboardManager.setText(url);
		   }
    	   Intent intent1 = new Intent(this, DialogActivity.class);
    	   intent1.putExtra("type", "ASKING");
    	   intent1.putExtra("dialogType", "COPY_URL");
    	   startActivity(intent1);
			break;
		}
	}
	
	
	/**
	 * 展开菜单
	 */
	private void showMenu(int x, int y) {
		// The popup and its two buttons are built only on the first call. Focusable,
		// outside-touchable and a background drawable together let a tap outside close it.
		if(menuPopup == null) {
			View answersFooter = getLayoutInflater().inflate(R.layout.answers_item_footer, null, false);
	    	btnAddDesc = (Button) answersFooter.findViewById(R.id.btn_add_desc);
	     	btnCancel = (Button) answersFooter.findViewById(R.id.btn_cancel);
	     	btnAddDesc.setOnClickListener(this);
	     	btnCancel.setOnClickListener(this);
	     	
			menuPopup = new PopupWindow(answersFooter);
			menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			menuPopup.setWidth((int)getResources().getDimension(R.dimen.x220));
			menuPopup.setFocusable(true);
			menuPopup.setOutsideTouchable(true);
			menuPopup.setBackgroundDrawable(new BitmapDrawable());
		}
		
    	// The pause button is shown only when isCancel is "YES"; showing it again also makes it
    	// clickable.
    	if ("YES".equals(answers.isCancel)) { //未被暂停过
	    	btnCancel.setClickable(true);
	    	btnCancel.setVisibility(View.VISIBLE);
    	} else {
    		btnCancel.setVisibility(View.GONE);
    	}
    	
    	menuPopup.showAsDropDown(ivShowMenu, x, y);
    	// Restores the menu arrow icon whenever the popup closes, whether by an outside tap or by
    	// a button.
    	menuPopup.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				ivShowMenu.setImageDrawable(getResources().getDrawable(R.drawable.answers_show));
			}
		});
	}
	
	
}
