/*
 * Covers the executor's "my participation" screen. Tasks and the executor's involvement are set up
 * directly on the backend: an errand enrolment, a saved (not published) answer, or a full
 * select-and-confirm by the publisher. Then a fresh executor logs in and navigates from the "my"
 * tab. The checks cover opening a listed errand, deleting a draft answer from the asking category
 * through two dialogs, and finding a finished errand on the finished tab.
 */
package cn.tm.execute;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.ErrandsDetailActivity;
import cn.tm.taskmall.activity.MyParticipationActivity;

import static cn.tm.Screens.*;
import static cn.tm.execute.Steps.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ParticipationTest {

	@Test
	public void listOpenAndDeleteAskingDraft() throws Exception {
		// Both titles are unique per run so rows can be matched by text among items left by other
		// tests.
		String errand = "送文件" + System.nanoTime(), asking = "花不开" + System.nanoTime();
		String eid = publish("errands", "contact", "13800000000", "award", "600", "title", errand, "description", "送到三楼");
		String aid = publish("askings", "award", "500", "title", asking, "description", "怎么办", "typeId", "AT01", "isAnonymity", "NO");
		String phone = TestData.newPhone();
		String token = TestData.newUser(phone, "abc123");
		TestData.call("POST", "/executors/errands/enrolls", TestData.form("errandId", eid, "description", "我去"), token);
		// Posting to saves rather than publishes leaves the answer as a draft (EDITING), which is
		// the row the test later deletes.
		TestData.call("POST", "/executors/askings/" + aid + "/saves", TestData.form("answer", "多晒太阳"), token);
		Activity main = TestData.startLoggedIn(phone, "abc123");

		click(find(main, R.id.rb_my));
		Activity mine = click(find(main, R.id.btn_participation));
		assertEquals(MyParticipationActivity.class, mine.getClass());
		// tap picks the row whose text contains the errand title and returns the activity it
		// opens.
		assertEquals(ErrandsDetailActivity.class, tap(find(mine, R.id.lv_detail), errand).getClass());
		Launcher.top().finish();
		// The errand detail is finished and settled so that the participation screen is back on
		// top before its buttons are used.
		Launcher.settle();

		// 换到问答：未完成里是草稿，删掉它
		click(find(mine, R.id.btn_right));
		// The category is changed through the dialog opened by the right button.
		tapDialog("问答");
		ListView list = find(mine, R.id.lv_detail);
		// The loop has no upper bound and ends only at the break, so it relies on the draft row
		// being present in the adapter.
		for (int i = 0; ; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).toString().contains(asking)) {
				click(row.findViewById(R.id.iv_del));
				break;
			}
		}
		tapDialog("确认");
		assertSame(mine, Launcher.top());
		// The participation screen must still be on top after confirming, with a success toast.
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// 草稿没了：替身答 404
		assertThrows(IllegalStateException.class, () -> TestData.call("GET", "/executors/askings?status=EDITING&start=0&stop=10", null, token));
	}

	/** 跑腿做完（发布者选中并确认）后，我的参与点已完成能看到它 */
	@Test
	public void finishedTabListsFinishedTask() throws Exception {
		String errand = "搬书" + System.nanoTime();
		String eid = publish("errands", "contact", "13800000000", "award", "600", "title", errand, "description", "搬到五楼");
		String phone = TestData.newPhone();
		String token = TestData.newUser(phone, "abc123");
		TestData.call("POST", "/executors/errands/enrolls", TestData.form("errandId", eid, "description", "我去"), token);
		// The publisher selects and then confirms the executor, which moves the errand to the
		// finished state shown on the finished tab.
		TestData.call("POST", "/publishers/errands/selected/users", TestData.form("errandId", eid, "uid", uid(token)), pubToken);
		TestData.call("POST", "/publishers/errands/confirms", TestData.form("errandId", eid), pubToken);
		Activity main = TestData.startLoggedIn(phone, "abc123");
		click(find(main, R.id.rb_my));
		Activity mine = click(find(main, R.id.btn_participation));
		click(find(mine, R.id.rb_finished));
		ListView list = list(mine.getWindow().getDecorView());
		// list may return null when no ListView is found, hence the combined check; find on a list
		// gives the row index, or a negative one if absent.
		assertTrue(list != null && find(list, errand) >= 0);
	}
}
