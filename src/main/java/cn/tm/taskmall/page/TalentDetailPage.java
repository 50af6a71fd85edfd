/*
 * Shows the talent title held by the current user, with its description and picture, and announces
 * a newly awarded title. setup reads the logged-in user and, if there is none, opens the executor
 * test screen. If the user has no title yet, the title, award and answer count come from the
 * activity's launch intent, are stored on the user and reported through DialogActivity. The start
 * button reloads the main content fragment.
 */
package cn.tm.taskmall.page;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.ExecutorTestActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.base.BasePage;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.util.DecimalMath;

public class TalentDetailPage extends BasePage {

	private Users currentUser;
	private MainActivity mainActivity;
	private TextView titleText,descText;
	private ImageView talentBadge,titleImage;
	private Button startButton;
	
	/**
	 * Pictures in the same order as the title branches in setup, index 0 to 6.
	 */
	private int[] talentImages = new int[] {
		R.drawable.talent_01, R.drawable.talent_02, R.drawable.talent_03, R.drawable.talent_04,
		R.drawable.talent_05, R.drawable.talent_06, R.drawable.talent_07,
	};
	
	public TalentDetailPage(Activity activity) {
		super(activity);
	}

	@Override
	public View createView() {
		// activity must be a MainActivity; the cast throws otherwise.
		mainActivity = (MainActivity)activity;
		currentUser = ((DataApplication) activity.getApplication()).getCurrentUser();
		View view = View.inflate(activity, R.layout.talent_detail, null);
		titleText = (TextView)view.findViewById(R.id.tv_oftitle);
		descText = (TextView)view.findViewById(R.id.tv_discription);
		titleImage = (ImageView)view.findViewById(R.id.iv_titleImage);
		startButton = (Button) view.findViewById(R.id.btn_start);
		talentBadge = (ImageView) view.findViewById(R.id.iv);
		return view;
	}
	
	@Override
	public void setup() {
		super.setup();
		// Read again here so a login or title change made since createView is seen.
		currentUser = ((DataApplication) activity.getApplication()).getCurrentUser();
		String desc = "";
		Intent intent = activity.getIntent();
		if (currentUser != null) {
			int award = -1, correctQuesNum = -1;
			String title = null;
			// Intent extras are read only when the user has no stored title; otherwise title stays
			// null and no dialog is shown.
			if (currentUser.title == null) {
				Intent i = activity.getIntent();
				award = i.getIntExtra("award", -1);
				title = i.getStringExtra("title");
				correctQuesNum = i.getIntExtra("correctQuesNum", -1);
			}
			if (title != null) {	// 获取称号成功
				if (currentUser != null) {
					currentUser.title = title;
				}
				//前往Dialogactivity
				Intent intent2 = new Intent(activity, DialogActivity.class);
				intent2.putExtra("type", "talent");
				// With an openid and an award the dialog reports the count and the award. Without
				// an openid it adds a prompt to bind WeChat, or shows only that prompt when award
				// is -1. With an openid but no award, no dialog starts.
				if (currentUser.openid != null && award != -1) {
					// award goes to DecimalMath.divideToString with 100.0 and 2 to build the
					// amount text.
					intent2.putExtra("desc", "答对" + correctQuesNum + "道题，获得 " + DecimalMath.divideToString(award, 100.0, 2) + " 元奖励。");
					activity.startActivity(intent2);
				} else if (currentUser.openid == null) {
					if (award != -1) {
						intent2.putExtra("desc", "答对" + correctQuesNum + "道题，获得 " + DecimalMath.divideToString(award, 100.0, 2) + " 元奖励。绑定微信立即提现，提现以微信支付发放。");
						} else {
							intent2.putExtra("desc", "绑定微信立即提现，提现以微信支付发放。");
						}
					activity.startActivity(intent2);
				}
			}
			
			// Each of the seven known titles picks its string resource and picture, and only the
			// first also reveals talentBadge. An unknown title leaves desc empty and the picture
			// unchanged.
			if (currentUser.title != null) {	// 显示称号样式
				titleText.setText(currentUser.title);
				if(currentUser.title.equals("外星间谍")){
					desc= mainActivity.getResources().getString(R.string.alien);
					titleImage.setBackgroundResource(talentImages[0]);
					talentBadge.setVisibility(View.VISIBLE);
				}else if(currentUser.title.equals("幸运之星")){
					desc = mainActivity.getResources().getString(R.string.luck);
					titleImage.setBackgroundResource(talentImages[1]);
				}else if(currentUser.title.equals("语言宗湿")){
					desc = mainActivity.getResources().getString(R.string.language);
					titleImage.setBackgroundResource(talentImages[2]);
				}else if(currentUser.title.equals("全能保姆")){
					desc =mainActivity.getResources().getString(R.string.nanny);
					titleImage.setBackgroundResource(talentImages[3]);
				}else if(currentUser.title.equals("人肉搜索引擎")){
					desc = mainActivity.getResources().getString(R.string.serach);
					titleImage.setBackgroundResource(talentImages[4]);
				}else if(currentUser.title.equals("美帝卧底")){
					desc = mainActivity.getResources().getString(R.string.undercover);
					titleImage.setBackgroundResource(talentImages[5]);
				}else if(currentUser.title.equals("数学小公举")){
					desc = mainActivity.getResources().getString(R.string.mathematics);
					titleImage.setBackgroundResource(talentImages[6]);
				}
				descText.setText(desc);
			}
			
		}else{
			//用户为空时前往测试页
			intent = new Intent();
			intent.setClass(activity, ExecutorTestActivity.class);
			activity.startActivity(intent);
			
		}

		// Re-runs loadData of the main content fragment.
		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)activity).getContentFragment().loadData();
			}
		});
		
	}

}
