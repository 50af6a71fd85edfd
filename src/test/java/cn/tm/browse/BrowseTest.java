/*
 * Exercises browsing as a logged-in executor or a guest: bottom tabs, the side menu, leaving with
 * a double back press, home tiles that open each task list, home picks, banners, list filters,
 * paging and pull-to-refresh. publish creates and pays for tasks with one funded publisher account
 * held in a static field. Each test adds a number from System.nanoTime() to its titles so it can
 * find its own rows among tasks left by other tests. row and texts search list rows by the text
 * they render, and pull fakes a downward drag. SideJobsTest reuses publish, row and texts.
 */
package cn.tm.browse;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.AnswersDetailActivity;
import cn.tm.taskmall.activity.ErrandsDetailActivity;
import cn.tm.taskmall.activity.FamousDetailActivity;
import cn.tm.taskmall.activity.GuessDetailActivity;
import cn.tm.taskmall.activity.LoginActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.OnReviewsDetailActivity;
import cn.tm.taskmall.activity.OtherDetailActivity;
import cn.tm.taskmall.activity.QuestionnaireDetailActivity;
import cn.tm.taskmall.base.BasePager;
import cn.tm.taskmall.entity.OnLineBoosts;
import cn.tm.taskmall.page.OnLineBoostPage;
import cn.tm.taskmall.fragment.MainFragment;
import cn.tm.taskmall.page.ReceiveQuestionPage;
import cn.tm.taskmall.page.InquiryListFragment;
import cn.tm.taskmall.util.PreferencesUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** 主页、侧边菜单和按类型浏览任务 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * Created and funded on the first publish call, then reused by later calls in the same JVM.
	 */
	private static String publisher;

	@Test
	public void tabsSideMenuAndBackTwiceToLeave() throws Exception {
		MainActivity main = startExecutor();
		MainFragment content = main.getContentFragment();
		int[] tabs = { R.id.rb_release, R.id.rb_receive, R.id.rb_my, R.id.rb_resources, R.id.rb_home };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			Launcher.settle();
			// Each tab selects the page one past the previous one: rb_release gives 1, rb_receive
			// 2, rb_my 3, rb_resources 4, and rb_home wraps to 0.
			assertEquals((i + 1) % 5, content.viewPager.getCurrentItem());
		}
		content.getHomeTab().menuButton.performClick();
		Launcher.settle();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		ListView menu = (ListView) main.getLeftMenuFragment().getView().findViewById(R.id.lv_list);
		// The logged-in side menu has nine rows.
		assertEquals(9, menu.getAdapter().getCount());
		// 用户帮助
		menu.performItemClick(menu.getChildAt(5), 5, 5);
		Launcher.settle();
		assertEquals("用户帮助", content.getHomeTab().titleView.getText().toString());
		main.findViewById(R.id.rb_release).performClick();
		Launcher.settle();
		// The first back press only shows a toast and leaves the activity running.
		back(main);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
		// 第二次返回结束全部页面并退出进程：拦下退出，看页面都已结束
		SecurityManager none = System.getSecurityManager();
		// Installs a manager that allows every permission but turns System.exit into a
		// SecurityException carrying the status. This lets the second back press be observed
		// without ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			back(main);
			fail("应退出程序");
		} catch (SecurityException exit) {
			// The exit status must be 0.
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(none);
		}
		// Every page was finished before the exit call was intercepted.
		assertTrue(main.isFinishing());
	}

	/** 游客在侧边菜单点“立即登录”，打开登录页 */
	@Test
	public void guestLogsInFromTheSideMenu() throws Exception {
		Launcher.startBackend();
		// With the guide marked as seen and no stored login, the launch opens main as a guest.
		PreferencesUtils.putBoolean(RuntimeEnvironment.getApplication(), "is_user_guide_showed", true);
		MainActivity main = (MainActivity) Launcher.launch();
		main.getContentFragment().getHomeTab().menuButton.performClick();
		Launcher.settle();
		ListView menu = (ListView) main.getLeftMenuFragment().getView().findViewById(R.id.lv_list);
		// For a guest, the last row, position 8, is the login entry. Its view is built with
		// getView and not taken from the laid-out children.
		assertEquals("立即登录", menu.getAdapter().getItem(8));
		menu.performItemClick(menu.getAdapter().getView(8, null, menu), 8, 8);
		assertEquals(LoginActivity.class, Launcher.settle().getClass());
	}

	@Test
	public void tilesOpenEachTaskListAndATapOpensTheDetail() throws Exception {
		// The five arrays run in parallel. Kind i is opened by tiles[i], listed on receive-tab
		// page pages[i], and opens details[i]. onlineboosts and ecommerces share one detail
		// screen.
		String[] kinds = { "inquiries", "comprehensions", "offlineboosts", "onlineboosts", "ecommerces", "errands", "others", "askings" };
		int[] tiles = { R.id.rl_question, R.id.rl_guess, R.id.rl_famous, R.id.rl_onreviews, R.id.rl_electricity, R.id.rl_errands, R.id.rl_other,
				R.id.rl_answers };
		int[] pages = { 5, 6, 7, 8, 12, 9, 10, 13 };
		Class<?>[] details = { QuestionnaireDetailActivity.class, GuessDetailActivity.class, FamousDetailActivity.class,
				OnReviewsDetailActivity.class, OnReviewsDetailActivity.class, ErrandsDetailActivity.class, OtherDetailActivity.class,
				AnswersDetailActivity.class };
		String[] titles = new String[kinds.length];
		for (int i = 0; i < kinds.length; i++) {
			// The nanoTime suffix keeps titles published by other tests from matching.
			titles[i] = "浏览" + kinds[i] + System.nanoTime() % 10000;
			publish(kinds[i], titles[i]);
		}
		MainActivity main = startExecutor();
		for (int i = 0; i < kinds.length; i++) {
			// Each pass starts again from the home tab, which holds the tiles.
			main.getContentFragment().radioGroup.check(R.id.rb_home);
			Launcher.settle();
			main.findViewById(tiles[i]).performClick();
			Launcher.settle();
			BasePager receive = main.getContentFragment().getReceiveTab();
			// A tile switches to the receive tab, page 2, and selects that kind's list.
			assertEquals(2, main.getContentFragment().viewPager.getCurrentItem());
			ReceiveQuestionPage page = (ReceiveQuestionPage) receive.pages.get(pages[i]);
			ListView list = page.questionList;
			int pos = row(list, titles[i]);
			assertTrue(kinds[i], pos >= 0);
			list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
			Activity detail = Launcher.settle();
			assertEquals(kinds[i], details[i], detail.getClass());
			// Closing the detail returns to main for the next kind.
			detail.finish();
			Launcher.settle();
		}
	}

	@Test
	public void homePicksOpenTheTask() throws Exception {
		String title = "首页精选" + System.nanoTime() % 10000;
		publish("errands", title);
		MainActivity main = startExecutor();
		BasePager home = main.getContentFragment().getHomeTab();
		// The newly paid errand must appear in the home picks list.
		ListView picks = (ListView) home.contentLayout.findViewById(R.id.list);
		int pos = row(picks, title);
		assertTrue(pos >= 0);
		picks.performItemClick(picks.getAdapter().getView(pos, null, picks), pos, 0);
		Activity detail = Launcher.settle();
		assertEquals(ErrandsDetailActivity.class, detail.getClass());
		assertTrue(Launcher.texts(detail).contains(title));
	}

	@Test
	public void homeBannersDrawOnlyWhatTheFontShows() throws Exception {
		startExecutor();
		// 主页把轮播图下载到这里再显示；标题是中文：字体显示不了中文时图上不画字（不画成方框）
		java.io.File[] pics = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "taskmall/image").listFiles();
		// canDisplayUpTo returns -1 only when the font can render the whole string. So chinese is
		// true exactly when the banner titles can be drawn.
		boolean chinese = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 36).canDisplayUpTo("欢迎使用新手指南任务攻略合作应用") == -1;
		// Four banner images are expected in the download folder.
		assertEquals(4, pics.length);
		for (java.io.File f : pics) {
			java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(f);
			boolean text = false;
			for (int x = 0; x < img.getWidth(); x++)
				for (int y = 0; y < img.getHeight(); y++)
					text |= (img.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF;
			// Each picture must carry white text exactly when the font can draw Chinese, and none
			// otherwise.
			assertEquals(f.getName(), chinese, text);
		}
	}

	@Test
	public void taskDetailsNameTheCitiesOfTheAdcodes() throws Exception {
		String famous = "地点" + System.nanoTime() % 10000, errand = "起止" + System.nanoTime() % 10000;
		// Both tasks use adcode 110000, which the detail screens must name as the city in the
		// expected text.
		publish("offlineboosts", famous);
		publish("errands", errand);
		MainActivity main = startExecutor();
		ListView picks = (ListView) main.getContentFragment().getHomeTab().contentLayout.findViewById(R.id.list);
		int pos = row(picks, famous);
		picks.performItemClick(picks.getAdapter().getView(pos, null, picks), pos, 0);
		assertTrue(Launcher.texts(Launcher.settle()).contains("任务地点：北京市"));
		// Launcher.top() is the detail opened above. Finishing it returns to main so the same
		// picks list can be searched again.
		Launcher.top().finish();
		Launcher.settle();
		pos = row(picks, errand);
		picks.performItemClick(picks.getAdapter().getView(pos, null, picks), pos, 0);
		// The errand detail names the city of both its start and its stop adcode.
		assertTrue(Launcher.texts(Launcher.settle()).containsAll(java.util.Arrays.asList("起始地：北京市", "目的地：北京市")));
	}

	@Test
	public void listFiltersPullToRefreshAndLoadMore() throws Exception {
		String mark = "筛选" + System.nanoTime() % 10000;
		// One OB02 task is published first, then 23 OB01 tasks numbered 0 to 22, so 24 marked
		// tasks in all.
		publish("onlineboosts", mark + "关注", "OB02");
		for (int i = 0; i < 23; i++) {
			publish("onlineboosts", mark + i, "OB01");
		}
		MainActivity main = startExecutor();
		main.findViewById(R.id.rl_onreviews).performClick();
		Launcher.settle();
		OnLineBoostPage page = (OnLineBoostPage) main.getContentFragment().getReceiveTab().pages.get(8);
		// 首屏一页，点“查看更多”再取一页
		assertEquals(10, page.boosts.size());
		// The list is newest first with ten rows per page. The first page runs from mark+22 down
		// to mark+13, so index 0 is mark+22.
		assertEquals(mark + "22", page.boosts.get(0).title);
		ListView list = page.questionList;
		// The last adapter row is the load-more footer.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals("查看更多", ((android.widget.TextView) footer).getText().toString());
		footer.performClick();
		Launcher.settle();
		assertEquals(20, page.boosts.size());
		// The second page appends mark+12 down to mark+3, so index 10 is mark+12.
		assertEquals(mark + "12", page.boosts.get(10).title);
		// 下拉刷新回到第一页
		pull(page.questionList);
		// Refreshing replaces the list with the first page again instead of appending to it.
		assertEquals(10, page.boosts.size());
		// 类型筛选
		// 类型条：0 全部，1 OB01，2 OB02
		android.support.v7.widget.RecyclerView.Adapter types = page.headerTypeList.getAdapter();
		// Creates and binds a type-bar item directly, without laying out the RecyclerView.
		// Position 2 is the OB02 type.
		android.support.v7.widget.RecyclerView.ViewHolder holder = types.createViewHolder(page.headerTypeList, 0);
		types.bindViewHolder(holder, 2);
		android.widget.TextView type = (android.widget.TextView) holder.itemView.findViewById(R.id.item_rb);
		assertEquals("关注点赞", type.getText().toString());
		type.performClick();
		Launcher.settle();
		// Under the OB02 filter, the marked OB02 task comes first and no marked OB01 task remains.
		assertEquals(mark + "关注", page.boosts.get(0).title);
		for (OnLineBoosts b : page.boosts) {
			assertTrue(!b.title.startsWith(mark) || b.title.equals(mark + "关注"));
		}
	}

	@Test
	public void pullToRefreshShowsEachQuestionnaireOnce() throws Exception {
		String title = "刷新问卷" + System.nanoTime() % 10000;
		publish("inquiries", title);
		MainActivity main = startExecutor();
		main.findViewById(R.id.rl_question).performClick();
		Launcher.settle();
		InquiryListFragment page = (InquiryListFragment) main.getContentFragment().getReceiveTab().pages.get(5);
		// Titles are copied before the refresh so a repeated or reordered row shows up in the
		// comparison.
		java.util.List<String> before = new java.util.ArrayList<>();
		page.inquiries.forEach(q -> before.add(q.title));
		assertTrue(before.contains("常识达人测试") && before.contains(title));
		pull(page.questionList);
		java.util.List<String> after = new java.util.ArrayList<>();
		page.inquiries.forEach(q -> after.add(q.title));
		// The same titles in the same order means the refresh did not add a second copy of any
		// questionnaire.
		assertEquals(before, after);
	}

	/**
	 * Fakes a pull-to-refresh: a touch down at y 100, a move to y 600, and a release. It then
	 * settles so the refresh finishes before the caller checks the list.
	 */
	private static void pull(ListView list) throws Exception {
		long t = android.os.SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 600, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
		Launcher.settle();
	}

	/** 列表里显示这段文字的一行，没有则 -1 */
	static int row(ListView list, String text) {
		// Builds each row fresh with a null convertView, so rows that are not laid out are
		// searched too. Matching is by substring and the first hit wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v != null && texts(v).stream().anyMatch(t -> t.contains(text))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Collects every TextView's trimmed text depth-first, the view itself before its children.
	 * Buttons and edit fields are TextViews, so their text counts as well.
	 */
	static java.util.List<String> texts(View v) {
		java.util.List<String> out = new java.util.ArrayList<>();
		if (v instanceof android.widget.TextView) {
			out.add(((android.widget.TextView) v).getText().toString().trim());
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/**
	 * Sends a full back key press, down then up, and lets the result settle.
	 */
	private static void back(Activity a) throws Exception {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Launcher.settle();
	}

	/**
	 * Registers a fresh user on the backend and launches already logged in, so each test gets a
	 * new account on the main screen.
	 */
	private static MainActivity startExecutor() throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		TestData.newUser(phone, "abc123");
		return (MainActivity) TestData.startLoggedIn(phone, "abc123");
	}

	/** 发布者在替身上发布并支付一个任务 */
	static String publish(String kind, String title) throws Exception {
		// Defaults the type to OB01.
		return publish(kind, title, "OB01");
	}

	static String publish(String kind, String title, String boostType) throws Exception {
		// Defaults the award to "100".
		return publish(kind, title, boostType, "100");
	}

	static String publish(String kind, String title, String boostType, String award) throws Exception {
		// The backend is started first so the publisher and task can be created before any
		// activity launches.
		Launcher.startBackend();
		if (publisher == null) {
			publisher = TestData.newUser(TestData.newPhone(), "abc123");
			TestData.fund(publisher, 100000000);
		}
		// Tasks stop seven days from now, so they are still open while the test runs.
		String stop = String.valueOf(System.currentTimeMillis() + 7 * 86400000L);
		// One form carries the fields for every kind. Only typeId varies: AT01 for askings and
		// boostType for everything else.
		String form = TestData.form("title", title, "description", "说明" + title, "award", award, "sampleNum", "20", "contact", "13900000000",
				"stopTime", stop, "startTime", String.valueOf(System.currentTimeMillis()), "answer", "北京", "typeId", "askings".equals(kind) ? "AT01" : boostType,
				"isAnonymity", "NO", "startLocation", "起点", "stopLocation", "终点", "startAdcode", "110000", "stopAdcode", "110000", "adcode", "110000",
				"location", "北京", "receiveMethod", "ONLINE", "procedures", "[{\"step\":1,\"description\":\"打开\",\"commitText\":\"YES\",\"commitPic\":\"NO\"}]");
		// Questionnaires are created through their titles endpoint and every other kind at
		// /publishers/<kind>. Both reply with the new id.
		String id = TestData.json(TestData.call("POST", "inquiries".equals(kind) ? "/publishers/inquiries/titles" : "/publishers/" + kind, form, publisher))
				.get("id").getAsString();
		if ("inquiries".equals(kind)) {
			// A questionnaire also gets one radio question, then a PUT of its sample count and
			// award, before payment.
			TestData.call("POST", "/publishers/inquiries/" + id + "/all/questions", TestData.form("questions",
					"[{\"question\":\"喜欢吗\",\"type\":\"RADIO\",\"options\":[{\"option\":\"喜欢\"},{\"option\":\"不喜欢\"}]}]"), publisher);
			TestData.call("PUT", "/publishers/inquiries/" + id, TestData.form("sampleNum", "20", "award", "100"), publisher);
		}
		// Payment takes three forms. Errands and others post their id to a payments endpoint,
		// askings pay at a path carrying the id, and the rest post to /publishers/<kind>/<id>.
		if ("errands".equals(kind) || "others".equals(kind)) {
			TestData.call("POST", "/publishers/" + kind + "/payments", TestData.form("errands".equals(kind) ? "errandId" : "otherId", id), publisher);
		} else if ("askings".equals(kind)) {
			TestData.call("POST", "/publishers/askings/" + id + "/payments", "", publisher);
		} else {
			TestData.call("POST", "/publishers/" + kind + "/" + id, "", publisher);
		}
		return id;
	}
}
