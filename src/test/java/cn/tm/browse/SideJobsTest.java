package cn.tm.browse;

import android.app.Activity;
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
import cn.tm.taskmall.activity.BaseQuestionActivity;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.ExecutorLabelActivity;
import cn.tm.taskmall.activity.ExecutorTestActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.QuestionNumberActivity;
import cn.tm.taskmall.activity.RankActivity;
import cn.tm.taskmall.activity.SearchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 签到、排行、搜索问题、新手任务、才能测试、游戏中心 */
@RunWith(RobolectricTestRunner.class)
public class SideJobsTest {

	@Test
	public void dailySignInOnceADay() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.tv_sign_in).performClick();
		Activity dialog = Launcher.settle();
		assertEquals("SignIn", dialog.getIntent().getStringExtra("type"));
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_enter).performClick();
		Activity reward = Launcher.settle();
		assertEquals(DialogActivity.class, reward.getClass());
		assertEquals("SignInSuccess", reward.getIntent().getStringExtra("type"));
		assertEquals(5, reward.getIntent().getIntExtra("point", 0));
	}

	@Test
	public void weeklyRankingsAndGameCentre() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.btn_rank).performClick();
		Activity rank = Launcher.settle();
		assertEquals(RankActivity.class, rank.getClass());
		ListView list = (ListView) rank.findViewById(R.id.list);
		assertTrue(list.getAdapter() != null && list.getAdapter().getCount() > 0);
		rank.finish();
		Launcher.settle();
		main.findViewById(R.id.rb_my).performClick();
		Launcher.settle();
		main.findViewById(R.id.tv_game).performClick();
		Launcher.settle();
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
		assertTrue(BrowseTest.texts(search.findViewById(R.id.history)).contains(title));
		results.performItemClick(results.getAdapter().getView(pos, null, results), pos, 0);
		assertEquals(AnswersDetailActivity.class, Launcher.settle().getClass());
	}

	@Test
	public void noviceTaskOpensTheLabelQuestions() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.tv_novice_task).performClick();
		Activity label = Launcher.settle();
		assertEquals(ExecutorLabelActivity.class, label.getClass());
		label.findViewById(R.id.btn_partin).performClick();
		Activity questions = Launcher.settle();
		assertEquals(QuestionNumberActivity.class, questions.getClass());
	}

	@Test
	public void talentTestFromTheSideMenu() throws Exception {
		MainActivity main = start();
		main.getContentFragment().getHomeTab().menuButton.performClick();
		Launcher.settle();
		ListView menu = (ListView) main.getLeftMenuFragment().getView().findViewById(R.id.lv_list);
		menu.performItemClick(menu.getChildAt(7), 7, 7);
		Activity test = Launcher.settle();
		assertEquals(ExecutorTestActivity.class, test.getClass());
		test.findViewById(R.id.btn_partin).performClick();
		Activity questions = Launcher.settle();
		assertEquals(BaseQuestionActivity.class, questions.getClass());
	}

	private static MainActivity start() throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		TestData.newUser(phone, "abc123");
		return (MainActivity) TestData.startLoggedIn(phone, "abc123");
	}
}
