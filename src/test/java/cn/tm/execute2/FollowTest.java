package cn.tm.execute2;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.AnswersDetailActivity;
import cn.tm.taskmall.activity.AttentionActivity;
import cn.tm.taskmall.activity.ChatActivity;
import cn.tm.taskmall.activity.MyFollowActivity;

import static cn.tm.execute2.Steps.*;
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
		String nickname = TestData.json(TestData.call("GET", "/users", null, pubToken)).get("nickname").getAsString();
		Activity main = TestData.startLoggedIn(phone, "abc123");

		click(find(main, R.id.rb_my));
		Activity follows = click(find(main, R.id.btn_follow));
		assertEquals(MyFollowActivity.class, follows.getClass());
		click(find(follows, R.id.rb_answers));
		assertEquals(AnswersDetailActivity.class, clickRow(find(follows, R.id.lv_detail), asking).getClass());
		Launcher.top().finish();
		Launcher.settle();

		Activity people = click(find(follows, R.id.tv_selUsers));
		assertEquals(AttentionActivity.class, people.getClass());
		assertEquals(ChatActivity.class, clickRow(find(people, R.id.lv_sort), nickname).getClass());
	}
}
