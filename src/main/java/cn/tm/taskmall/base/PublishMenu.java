/*
 * Builds the publish-task page inside the shared pager frame. onShow sets up the title bar, wires
 * the menu and message buttons, and inflates eight task-type entries into contentLayout. Each
 * entry leads to onClick, which picks a publisher activity by view id. If a user is logged in, it
 * starts that activity for result with request code 3; otherwise it sends the same intent to
 * LoginActivity. The user is read again from DataApplication before each decision, and onShow has
 * to run before setItemsClickable because the entry fields are only assigned there.
 */
package cn.tm.taskmall.base;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import cn.tm.R;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.LoginActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.NotificationActivity;
import cn.tm.taskmall.activity.PublisherAnswersActivity;
import cn.tm.taskmall.activity.PublisherComprehensionActivity;
import cn.tm.taskmall.activity.PublisherErrandActivity;
import cn.tm.taskmall.activity.PublisherFamousActivity;
import cn.tm.taskmall.activity.PublisherOnReviewsActivity;
import cn.tm.taskmall.activity.PublisherOtherActivity;
import cn.tm.taskmall.activity.PublisherQuestionActivity;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.util.LogUtils;

/**
 * 发布菜单页面
 */
public class PublishMenu extends BasePager implements View.OnClickListener {

	/**
	 * These entries point at the views from the latest onShow inflation, and each onShow call
	 * replaces them.
	 */
	private LinearLayout questionLayout;// 问卷调查
	private LinearLayout guessLayout;// 定位考察
	private LinearLayout famousLayout;// 名企考察
	private LinearLayout onReviewsLayout;// 线上点评
	private LinearLayout electricityLayout;// 网店助力
	private LinearLayout errandsLayout;// 跑腿传话
	private LinearLayout answersLayout;// 线上答题
	private LinearLayout otherLayout;// 其他任务
	/**
	 * This is the last user read from DataApplication, where null means nobody is logged in.
	 */
	private Users currentUser;

	public PublishMenu(Activity activity) {
		super(activity);
	}

	@Override
	public void onShow() {
		LogUtils.logInfo("初始发布任务数据....");
		// With no user, MainActivity's unread count is reset to 0, so the count later passed to
		// NotificationActivity is 0.
		currentUser = ((DataApplication) activity.getApplication()).getCurrentUser();
		if (currentUser == null) {
			((MainActivity) activity).unreadNum = 0;
		}
		titleView.setVisibility(View.VISIBLE);// 显示标题
		// The resource group and the publisher view of the shared frame are hidden, because this
		// page only uses the title and the right button.
		resourcesGroup.setVisibility(View.GONE);
		publisherView.setVisibility(View.GONE);
		rightButton.setVisibility(View.VISIBLE);// 消息中心图标
		setupBadge();
		titleView.setText("发布任务");
		rightImageButton.setBackgroundResource(R.drawable.mail_icon);
		leftButton.setBackgroundResource(R.drawable.image_2);
		// Sliding is disabled here, but the menu button below still toggles the sliding menu
		// explicitly.
		setSlidingEnabled(false);
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSlidingMenu();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtils.logDebug("打开站内信");
				// The button is disabled at once so a quick second tap cannot start two
				// activities, and the delayed runnable below re-enables it after 1000 ms.
				rightButton.setClickable(false);
				// Read again because the login state may have changed after onShow.
				currentUser = ((DataApplication) activity.getApplication()).getCurrentUser();
				if (currentUser != null) {
					Intent intent = new Intent(activity,
							NotificationActivity.class);
					intent.putExtra("unreadNum",
							((MainActivity) activity).unreadNum);
					app.setCurrentUser(currentUser);
					// Request code 5 keeps this result apart from the publish screens, which are
					// started with 3.
					activity.startActivityForResult(intent, 5);
				} else {
					Intent intent = new Intent(activity, LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				}
				// 一秒后恢复可点击，防止重复点击
				final BaseHandler handler = new BaseHandler(PublishMenu.this);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Re-enables only while the handler's pagerRef still yields the pager.
						if (handler.pagerRef.get() != null) {
							rightButton.setClickable(true);
						}
					}
				}, 1000);
			}
		});
		// A fresh view is inflated on every onShow and replaces whatever contentLayout held, so
		// the listeners are set again each time.
		View view = View.inflate(activity, R.layout.release_menu_detail, null);
		questionLayout = (LinearLayout) view.findViewById(R.id.ll_question);
		guessLayout = (LinearLayout) view.findViewById(R.id.ll_guess);
		famousLayout = (LinearLayout) view.findViewById(R.id.ll_famous);
		onReviewsLayout = (LinearLayout) view.findViewById(R.id.ll_onreviews);
		electricityLayout = (LinearLayout) view
				.findViewById(R.id.ll_electricity);
		errandsLayout = (LinearLayout) view.findViewById(R.id.ll_errands);
		answersLayout = (LinearLayout) view.findViewById(R.id.ll_answers);
		otherLayout = (LinearLayout) view.findViewById(R.id.ll_other);
		questionLayout.setOnClickListener(this);
		guessLayout.setOnClickListener(this);
		famousLayout.setOnClickListener(this);
		onReviewsLayout.setOnClickListener(this);
		electricityLayout.setOnClickListener(this);
		errandsLayout.setOnClickListener(this);
		answersLayout.setOnClickListener(this);
		otherLayout.setOnClickListener(this);
		contentLayout.removeAllViews();
		contentLayout.addView(view);
	}

	/**
	 * 设置图标是否可点击
	 * 
	 * @param clickable
	 */
	public void setItemsClickable(boolean clickable) {
		questionLayout.setClickable(clickable);
		guessLayout.setClickable(clickable);
		famousLayout.setClickable(clickable);
		onReviewsLayout.setClickable(clickable);
		electricityLayout.setClickable(clickable);
		answersLayout.setClickable(clickable);
		errandsLayout.setClickable(clickable);
		otherLayout.setClickable(clickable);
	}

	@Override
	public void onClick(View v) {
		// All entries are blocked before navigating so a second tap is ignored. They become
		// clickable again through setItemsClickable(true) or through the fresh views of the next
		// onShow.
		setItemsClickable(false);
		currentUser = ((DataApplication) activity.getApplication()).getCurrentUser();
		Intent intent = new Intent();
		switch (v.getId()) {
		// 问卷调查
		case R.id.ll_question:
			intent.setClass(activity, PublisherQuestionActivity.class);
			break;
		// 定位考察
		case R.id.ll_guess:
			intent.setClass(activity, PublisherComprehensionActivity.class);
			break;
		// 名企考察
		case R.id.ll_famous:
			intent.setClass(activity, PublisherFamousActivity.class);
			break;
		// 线上点评
		case R.id.ll_onreviews:
			intent.setClass(activity, PublisherOnReviewsActivity.class);
			break;
		// 网店助力
		case R.id.ll_electricity:
			// E-commerce reuses the online-review publisher and is told apart only by the
			// moduleType extra "ECOMMERCE".
			intent.putExtra("moduleType", "ECOMMERCE");
			intent.setClass(activity, PublisherOnReviewsActivity.class);
			break;
		// 跑腿传话
		case R.id.ll_errands:
			intent.setClass(activity, PublisherErrandActivity.class);
			break;
		// 线上答题
		case R.id.ll_answers:
			intent.setClass(activity, PublisherAnswersActivity.class);
			break;
		// 其他任务
		case R.id.ll_other:
			intent.setClass(activity, PublisherOtherActivity.class);
			break;
		// An unmatched id leaves the intent with no target class.
		default:
			break;
		}
		if (currentUser != null) {
			activity.startActivityForResult(intent, 3);
		} else {
			// Without a user, the same intent, including any moduleType extra, is retargeted to
			// LoginActivity and started without a result code.
			intent.setClass(activity, LoginActivity.class);
			activity.startActivity(intent);
		}
	}

}
