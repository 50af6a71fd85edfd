/*
 * Robolectric tests of the executor's follow pages. Follows of an asking and of users are created
 * through the API, and then the executor logs in and opens the follow page from the My tab. The
 * first test opens a followed question and chats with a followed person. The second unfollows the
 * question from its row, jumps through the letter index of a list longer than one screen using
 * touch, and narrows the list with a search.
 */
package cn.tm.execute;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.AnswersDetailActivity;
import cn.tm.taskmall.activity.AttentionActivity;
import cn.tm.taskmall.activity.ChatActivity;
import cn.tm.taskmall.activity.MyFollowActivity;
import cn.tm.taskmall.entity.Follows;
import cn.tm.taskmall.view.SideBar;

import static cn.tm.Screens.*;
import static cn.tm.execute.Steps.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {

	@Test
	public void followedQuestionAndPeopleOpen() throws Exception {
		String asking = "鱼翻肚" + System.nanoTime();
		String aid = publish("askings", "award", "500", "title", asking, "description", "怎么办", "typeId", "AT01", "isAnonymity", "NO");
		String phone = TestData.newPhone();
		String token = TestData.newUser(phone, "abc123");
		TestData.call("POST", "/users/follows", TestData.form("askingId", aid, "follow", "true"), token);
		TestData.call("POST", "/users/follows", TestData.form("toUid", pubUid, "follow", "true"), token);
		// The publisher's nickname is the text used to find them in the people list.
		String nickname = TestData.json(TestData.call("GET", "/users", null, pubToken)).get("nickname").getAsString();
		Activity main = TestData.startLoggedIn(phone, "abc123");

		click(find(main, R.id.rb_my));
		Activity follows = click(find(main, R.id.btn_follow));
		assertEquals(MyFollowActivity.class, follows.getClass());
		click(find(follows, R.id.rb_answers));
		// rb_answers switches the follow page to followed questions.
		assertEquals(AnswersDetailActivity.class, tapContaining(find(follows, R.id.lv_detail), asking).getClass());
		Launcher.top().finish();
		Launcher.settle();

		Activity people = click(find(follows, R.id.tv_selUsers));
		assertEquals(AttentionActivity.class, people.getClass());
		assertEquals(ChatActivity.class, tap(find(people, R.id.lv_sort), nickname).getClass());
	}

	@Test
	public void unfollowQuestionLetterIndexAndSearch() throws Exception {
		String asking = "叶发黄" + System.nanoTime();
		String aid = publish("askings", "award", "500", "title", asking, "description", "怎么办", "typeId", "AT01", "isAnonymity", "NO");
		String phone = TestData.newPhone();
		String token = TestData.newUser(phone, "abc123");
		TestData.call("POST", "/users/follows", TestData.form("askingId", aid, "follow", "true"), token);
		// 二十二个不同首字母的人，列表长过一屏
		for (String name : "安白陈邓范高黄金孔李马牛欧潘秦任孙唐王谢杨张".split("")) {
			String other = TestData.newUser(TestData.newPhone(), "abc123");
			TestData.call("PUT", "/users/updates", TestData.form("nickname", name + "某"), other);
			TestData.call("POST", "/users/follows", TestData.form("toUid", uid(other), "follow", "true"), token);
		}
		Activity main = TestData.startLoggedIn(phone, "abc123");

		click(find(main, R.id.rb_my));
		Activity follows = click(find(main, R.id.btn_follow));
		click(find(follows, R.id.rb_answers));
		ListView questions = find(follows, R.id.lv_detail);
		// When headers are present the adapter counts them first, so position
		// getHeaderViewsCount() is the first followed question; the row is built directly from the
		// adapter.
		View row = questions.getAdapter().getView(questions.getHeaderViewsCount(), null, questions);
		assertTrue(texts(row).toString().contains(asking));
		click(row.findViewById(R.id.iv_follow));
		assertEquals("取消关注成功", ShadowToast.getTextOfLatestToast());
		// After unfollowing, the follows request makes TestData.call throw IllegalStateException,
		// which is how the empty list is detected.
		assertThrows(IllegalStateException.class, () -> TestData.call("GET", "/executors/askings/follows", null, token));

		Activity people = click(find(follows, R.id.tv_selUsers));
		ListView list = find(people, R.id.lv_sort);
		SideBar bar = find(people, R.id.side_bar);
		// Saved before searching so the header count can be compared afterwards.
		int headers = list.getHeaderViewsCount();
		touch(bar, 22); // W
		assertEquals("王某", ((Follows) list.getAdapter().getItem(list.getFirstVisiblePosition())).nickname);
		touch(bar, 4); // E：没有人，字母索引回到 W，列表不动
		assertEquals(22, bar.chooseIndex);
		assertEquals("王某", ((Follows) list.getAdapter().getItem(list.getFirstVisiblePosition())).nickname);

		((EditText) find(people, R.id.sv)).setText("sun");
		Launcher.settle();
		assertEquals(headers - 1, list.getHeaderViewsCount()); // 管理员不在结果里
		// One header fewer and an item count of headers plus one means exactly one person matched
		// the search.
		assertEquals(list.getHeaderViewsCount() + 1, list.getAdapter().getCount());
		assertEquals(ChatActivity.class, tap(list, "孙某").getClass());
	}

	/** 在字母索引条第 i 个字母处按下再松开 */
	private static void touch(SideBar bar, int i) throws Exception {
		// The bar's height is split into 27 equal slots, and the touch lands in the middle of slot
		// i: with a height of 540, i = 22 gives y = 22.5 * 540 / 27 = 450.
		float y = (i + 0.5f) * bar.getHeight() / 27;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		// The up event, 100 ms after the down event and at the same point, completes the tap;
		// settle then lets the list scroll.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, y, 0));
		Launcher.settle();
	}
}
