/*
 * Covers the smaller features around browsing: daily sign-in, price sorting, rankings and the game
 * centre, question search, the novice task, the talent test, full-screen task images, banner
 * targets, and the help and about pages. Most tests begin with start(), which registers a new
 * user, keeps its token in a field and launches main logged in. Tasks come from
 * BrowseTest.publish, and rows are found with BrowseTest.row and texts. Screens are followed
 * through Launcher.settle() and Launcher.top(). Intents, popups and dialogs that are not
 * activities are read through Robolectric's shadows.
 */
package cn.tm.browse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.AnswersDetailActivity;
import cn.tm.taskmall.activity.BaseQuestionActivity;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.ExecutorLabelActivity;
import cn.tm.taskmall.activity.ExecutorTestActivity;
import cn.tm.taskmall.activity.InnerHTMLActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.NoviceTaskActivity;
import cn.tm.taskmall.activity.QuestionNumberActivity;
import cn.tm.taskmall.activity.RankActivity;
import cn.tm.taskmall.activity.SearchActivity;
import cn.tm.taskmall.activity.ZoomActivity;
import cn.tm.taskmall.base.BasePager;
import cn.tm.taskmall.base.HomePage;
import cn.tm.taskmall.page.OnLineBoostPage;
import cn.tm.taskmall.page.ReceiveQuestionPage;
import cn.tm.taskmall.view.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 签到、排行、搜索问题、新手任务、才能测试、游戏中心、轮播图、帮助与关于、大图、价格排序 */
@RunWith(RobolectricTestRunner.class)
public class SideJobsTest {

	@Test
	public void dailySignInOnceADay() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.tv_sign_in).performClick();
		// The sign-in button opens an activity whose intent type is SignIn. Its confirm button
		// sits in a plain Dialog, which is found through ShadowDialog.
		Activity dialog = Launcher.settle();
		assertEquals("SignIn", dialog.getIntent().getStringExtra("type"));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_enter).performClick();
		Activity reward = Launcher.settle();
		assertEquals(DialogActivity.class, reward.getClass());
		assertEquals("SignInSuccess", reward.getIntent().getStringExtra("type"));
		// The first sign-in of the day awards 5 points, passed in the intent.
		assertEquals(5, reward.getIntent().getIntExtra("point", 0));
	}

	@Test
	public void signInHiddenWhenAlreadySignedInToday() throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		// Signing in through the backend with the new user's token before launch makes main hide
		// the sign-in button.
		TestData.call("POST", "/accounts/points", "", TestData.newUser(phone, "abc123"));
		MainActivity main = (MainActivity) TestData.startLoggedIn(phone, "abc123");
		assertEquals(View.GONE, main.findViewById(R.id.tv_sign_in).getVisibility());
		assertEquals(2, main.homeRefreshState);
	}

	@Test
	public void onlineBoostsSortByPrice() throws Exception {
		String mark = "价格" + System.nanoTime() % 10000;
		// The high-price task is published first and the low-price one second. The later,
		// low-price task heads the default order.
		BrowseTest.publish("onlineboosts", mark + "高", "OB01", "500000");
		BrowseTest.publish("onlineboosts", mark + "低", "OB01", "100");
		MainActivity main = start();
		main.findViewById(R.id.rl_onreviews).performClick();
		Launcher.settle();
		OnLineBoostPage page = (OnLineBoostPage) main.getContentFragment().getReceiveTab().pages.get(8);
		assertEquals(mark + "低", page.boosts.get(0).title);
		page.headerSortText.performClick();
		// The sort menu is a popup window, reached through the application shadow's latest popup.
		ListView sorts = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_menu);
		// Row 1 of the popup is the high-to-low price option.
		sorts.getAdapter().getView(1, null, sorts).findViewById(R.id.pop_rb).performClick();
		Launcher.settle();
		assertEquals("价格由高到低", page.headerSortText.getText().toString());
		assertEquals(mark + "高", page.boosts.get(0).title);
	}

	@Test
	public void weeklyRankingsAndGameCentre() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.btn_rank).performClick();
		Activity rank = Launcher.settle();
		assertEquals(RankActivity.class, rank.getClass());
		ListView list = (ListView) rank.findViewById(R.id.list);
		// The ranking list must have an adapter with at least one row.
		assertTrue(list.getAdapter() != null && list.getAdapter().getCount() > 0);
		rank.finish();
		Launcher.settle();
		main.findViewById(R.id.rb_my).performClick();
		Launcher.settle();
		main.findViewById(R.id.tv_game).performClick();
		Launcher.settle();
		// The game centre is refused with a toast on the test device.
		assertEquals("当前设备不支持", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchQuestionsShowsResultsAndHistory() throws Exception {
		String title = "搜索问答" + System.nanoTime() % 10000;
		BrowseTest.publish("askings", title);
		MainActivity main = start();
		main.findViewById(R.id.rl_answers).performClick();
		Launcher.settle();
		main.getContentFragment().getReceiveTab().searchButton.performClick();
		Activity search = Launcher.settle();
		assertEquals(SearchActivity.class, search.getClass());
		((EditText) search.findViewById(R.id.et_keys)).setText(title);
		search.findViewById(R.id.btn_search).performClick();
		Launcher.settle();
		ListView results = (ListView) search.findViewById(R.id.lv_deatil);
		int pos = BrowseTest.row(results, title);
		assertTrue(pos >= 0);
		// The search term is also recorded in the history view.
		assertTrue(BrowseTest.texts(search.findViewById(R.id.history)).contains(title));
		results.performItemClick(results.getAdapter().getView(pos, null, results), pos, 0);
		assertEquals(AnswersDetailActivity.class, Launcher.settle().getClass());
	}

	/** 没填关键词就搜索：提示“请输入关键词”，“请稍候...”不再挡住页面 */
	@Test
	public void searchWithoutKeywordLeavesTheScreenUsable() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.rl_answers).performClick();
		Launcher.settle();
		main.getContentFragment().getReceiveTab().searchButton.performClick();
		Activity search = Launcher.settle();
		search.findViewById(R.id.btn_search).performClick();
		Launcher.settle();
		assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());
		// The wait dialog, identified by its text, was created for the search but must be
		// dismissed once the missing keyword is reported.
		Dialog hud = ShadowDialog.getLatestDialog();
		assertTrue(BrowseTest.texts(hud.getWindow().getDecorView()).contains("请稍候..."));
		assertFalse(hud.isShowing());
	}

	@Test
	public void noviceTaskAnswersSubmitsAndPaysTheAward() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.tv_novice_task).performClick();
		Activity label = Launcher.settle();
		assertEquals(ExecutorLabelActivity.class, label.getClass());
		label.findViewById(R.id.btn_partin).performClick();
		Activity questions = Launcher.settle();
		assertEquals(QuestionNumberActivity.class, questions.getClass());
		// 两道单选题：各选一项，下一题；答完最后一题即提交
		for (int q = 0; q < 2; q++) {
			ListView list = (ListView) questions.findViewById(R.id.lv_list);
			list.getAdapter().getView(2, null, list).findViewById(R.id.rb).performClick();
			questions.findViewById(R.id.btn_next).performClick();
			Launcher.settle();
		}
		// After the last answer, the novice result screen is on top with an award of 100, and both
		// earlier screens are finishing.
		Activity novice = Launcher.top();
		assertEquals(NoviceTaskActivity.class, novice.getClass());
		assertEquals(100, novice.getIntent().getIntExtra("award", 0));
		assertTrue(label.isFinishing() && questions.isFinishing());
		// The backend confirms the payout using the token saved by start(): the account status is
		// NORMAL and the balance is 100.
		JsonObject me = TestData.json(TestData.call("GET", "/users", "", token));
		assertEquals("NORMAL", me.get("status").getAsString());
		assertEquals(100, me.get("remainingMoney").getAsInt());
		novice.findViewById(R.id.btn_jump_my).performClick();
		// The jump button returns to the same main activity, on page 3.
		assertEquals(main, Launcher.settle());
		assertEquals(3, main.getContentFragment().viewPager.getCurrentItem());
	}

	@Test
	public void noviceTaskChecksTheChoiceAndResumesWhereLeft() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.tv_novice_task).performClick();
		Activity label = Launcher.settle();
		label.findViewById(R.id.btn_partin).performClick();
		Activity questions = Launcher.settle();
		// Next without a choice is refused with a toast and no navigation.
		questions.findViewById(R.id.btn_next).performClick();
		assertEquals("请选/填符合您的选项", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) questions.findViewById(R.id.lv_list);
		// Answers the first question and moves on, then backs out, which must return to the label
		// screen.
		list.getAdapter().getView(1, null, list).findViewById(R.id.rb).performClick();
		questions.findViewById(R.id.btn_next).performClick();
		Launcher.settle();
		questions.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(label, Launcher.settle());
		// The label screen now offers to continue. Continuing opens the question screen at
		// question 2 instead of the first.
		assertEquals("继续参与", ((Button) label.findViewById(R.id.btn_partin)).getText().toString());
		label.findViewById(R.id.btn_partin).performClick();
		Activity again = Launcher.settle();
		assertEquals(QuestionNumberActivity.class, again.getClass());
		assertTrue(Launcher.texts(again).contains("第02题"));
	}

	@Test
	public void talentTestFromTheSideMenuGivesATitle() throws Exception {
		MainActivity main = start();
		main.getContentFragment().getHomeTab().menuButton.performClick();
		Launcher.settle();
		ListView menu = (ListView) main.getLeftMenuFragment().getView().findViewById(R.id.lv_list);
		// Position 7 of the opened side menu starts the talent test.
		menu.performItemClick(menu.getChildAt(7), 7, 7);
		Activity test = Launcher.settle();
		assertEquals(ExecutorTestActivity.class, test.getClass());
		test.findViewById(R.id.btn_partin).performClick();
		Activity questions = Launcher.settle();
		assertEquals(BaseQuestionActivity.class, questions.getClass());
		// 三道题答对两道：四个、H2O、上海
		for (int pick : new int[] { 1, 0, 0 }) {
			ListView list = (ListView) questions.findViewById(R.id.lv_list);
			// Option rows are offset by one, so a pick of 1 clicks row 2.
			list.getAdapter().getView(pick + 1, null, list).findViewById(R.id.rb).performClick();
			questions.findViewById(R.id.btn_next).performClick();
			Launcher.settle();
		}
		// Finishing the test closes the question, test and main screens together. The result
		// activity then reports two right answers and the award.
		assertTrue(questions.isFinishing() && test.isFinishing() && main.isFinishing());
		Activity dialog = Launcher.top();
		assertEquals("talent", dialog.getIntent().getStringExtra("type"));
		assertTrue(dialog.getIntent().getStringExtra("desc").startsWith("答对2道题，获得 0.20 元奖励。"));
		// A new MainActivity sits second from the top of Launcher.screens, under the result
		// activity, showing home page 11 as its content.
		MainActivity again = (MainActivity) Launcher.screens.get(Launcher.screens.size() - 2).get();
		BasePager home = again.getContentFragment().getHomeTab();
		assertTrue(home.contentLayout.getChildAt(0) == home.pages.get(11).rootView);
		// The failure message lists every rendered text so a missing title shows what was there
		// instead.
		assertTrue(Launcher.texts(again).toString(), Launcher.texts(again).contains("语言宗湿"));
	}

	@Test
	public void taskImagesOpenFullScreen() throws Exception {
		Launcher.startBackend();
		String title = "大图跑腿" + System.nanoTime() % 10000;
		// Both image URLs point at the test backend.
		String[] pics = { Launcher.backend.baseUrl() + "/images/labels/one.png", Launcher.backend.baseUrl() + "/images/labels/two.png" };
		String publisher = TestData.newUser(TestData.newPhone(), "abc123");
		TestData.fund(publisher, 100000);
		long now = System.currentTimeMillis();
		// The errand is created directly, not through BrowseTest.publish, so it can carry the two
		// URLs as a JSON pics array. It is then paid so it appears in the errand list on page 9.
		String id = TestData.json(TestData.call("POST", "/publishers/errands", TestData.form("title", title, "description", "看图", "award", "100",
				"sampleNum", "1", "contact", "13900000000", "startTime", "" + now, "stopTime", "" + (now + 86400000L), "startLocation", "起点", "stopLocation", "终点",
				"startAdcode", "110000", "stopAdcode", "110000", "pics", new Gson().toJson(pics)), publisher)).get("id").getAsString();
		TestData.call("POST", "/publishers/errands/payments", TestData.form("errandId", id), publisher);
		MainActivity main = start();
		main.findViewById(R.id.rl_errands).performClick();
		Launcher.settle();
		ListView list = ((ReceiveQuestionPage) main.getContentFragment().getReceiveTab().pages.get(9)).questionList;
		int pos = BrowseTest.row(list, title);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		Activity detail = Launcher.settle();
		GridView grid = (GridView) detail.findViewById(R.id.gv_img);
		assertEquals(2, grid.getAdapter().getCount());
		// Tapping the second image opens the zoom screen full-screen at index 1, shown as 2/2.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Activity zoom = Launcher.settle();
		assertEquals(ZoomActivity.class, zoom.getClass());
		assertTrue((zoom.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ViewPager pager = (ViewPager) zoom.findViewById(R.id.vp_imgs);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/2", ((TextView) zoom.findViewById(R.id.indicator)).getText().toString());
		PhotoView photo = (PhotoView) pager.getChildAt(0);
		// The pager's first child must hold a loaded bitmap.
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);
		// 轻点大图关闭
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point form a single tap. The tap closes the
		// zoom screen and returns to the detail.
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		assertEquals(detail, Launcher.settle());
	}

	@Test
	public void bannersOpenTheirPageTheBrowserOrTheAppStore() throws Exception {
		MainActivity main = start();
		ViewPager banners = ((HomePage) main.getContentFragment().getHomeTab()).slidePager;
		// 翻过每一张轮播图，再逐张点击，记下打开的页面
		for (int i = 0; i < 4; i++) {
			banners.setCurrentItem(banners.getCurrentItem() + 1, false);
		}
		List<String> opened = new ArrayList<>();
		Intent inner = null;
		for (int i = 0; i < banners.getChildCount(); i++) {
			banners.getChildAt(i).performClick();
			Intent next = shadowOf(main.getApplication()).getNextStartedActivity();
			// An explicit intent opens an in-app page and is recorded by its url extra. An
			// implicit one is recorded as its action and data, such as a browser or market link.
			opened.add(next.getComponent() != null ? next.getStringExtra("url") : next.getAction() + " " + next.getData());
			// Keeps the last explicit intent so it can be launched afterwards.
			inner = next.getComponent() != null ? next : inner;
		}
		assertTrue(opened.toString(), opened.contains(Launcher.backend.baseUrl() + "/slides/SL01.html"));
		assertTrue(opened.toString(), opened.contains(Intent.ACTION_VIEW + " " + Launcher.backend.baseUrl() + "/slides/SL04.html"));
		assertTrue(opened.toString(), opened.contains(Intent.ACTION_VIEW + " market://details?id=com.example.partner"));
		// Launches that intent for real to check it opens the in-app HTML page.
		Launcher.open(inner);
		assertEquals(InnerHTMLActivity.class, Launcher.settle().getClass());
	}

	@Test
	public void aboutAndHelpPagesFromTheSideMenu() throws Exception {
		MainActivity main = start();
		BasePager home = main.getContentFragment().getHomeTab();
		ListView menu = (ListView) main.getLeftMenuFragment().getView().findViewById(R.id.lv_list);
		String[] urls = { "#/app_user_help", "#/app_about_us" };
		for (int i = 0; i < 2; i++) {
			// Positions 5 and 6 are help and about. Each replaces the home content with a web view
			// whose last loaded URL ends in the matching fragment.
			menu.performItemClick(menu.getChildAt(5 + i), 5 + i, 5 + i);
			Launcher.settle();
			WebView web = (WebView) home.contentLayout.getChildAt(0).findViewById(R.id.web);
			assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(urls[i]));
		}
		// The title follows the last page opened.
		assertEquals("关于我们", home.titleView.getText().toString());
	}

	/**
	 * Set by start() to the new user's token, and read by the novice-task test to query that
	 * account.
	 */
	private String token;

	/**
	 * Registers a new user with a fresh phone, keeps its token and launches main logged in as that
	 * user.
	 */
	private MainActivity start() throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		token = TestData.newUser(phone, "abc123");
		return (MainActivity) TestData.startLoggedIn(phone, "abc123");
	}
}
