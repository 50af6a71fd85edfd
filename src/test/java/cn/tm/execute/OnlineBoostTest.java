/*
 * Robolectric tests of stepped online tasks. publish creates a two-step task under a new publisher
 * (step 1 asks for a screenshot, step 2 for text) and then posts to it. start gets an executor,
 * and the tests open the task, accept it, and submit each step on the steps screen, finding pages
 * with page. They cover filtering by task type, leaving and resuming an e-commerce task, and a
 * credit requirement the executor fails. Submissions are verified through the procedures endpoint,
 * and stored pictures through Launcher.backend.
 */
package cn.tm.execute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.OnLineSetpsActivity;
import cn.tm.taskmall.activity.OnReviewsDetailActivity;

import static cn.tm.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnlineBoostTest {
	@Test
	public void filterByTypeAcceptAndSubmitEachStep() throws Exception {
		String id = publish("onlineboosts", "点赞任务", "OB02");
		publish("onlineboosts", "下载任务", "OB01");
		Activity main = start();
		click(main.findViewById(R.id.rl_onreviews));
		ListView list = list(main.getWindow().getDecorView());
		// find returns the row index, or -1 if absent; before filtering, the download task is
		// listed.
		assertTrue(find(list, "下载任务") > 0);
		// 类型在横向滑动的列表里：滑到“关注点赞”再点
		android.support.v7.widget.RecyclerView types = null;
		// The type strip is a RecyclerView inside the list's second child; the loop keeps the last
		// one it finds.
		for (View rv : all(list.getChildAt(1), android.support.v7.widget.RecyclerView.class))
			types = (android.support.v7.widget.RecyclerView) rv;
		// Settling after the scroll lets the strip lay out the item; otherwise it would not be
		// among the TextViews scanned next.
		types.scrollToPosition(2);
		Launcher.settle();
		for (View type : all(types, TextView.class))
			if ("关注点赞".equals(((TextView) type).getText().toString()))
				click(type);
		list = list(main.getWindow().getDecorView());
		// After filtering, the OB01 task is gone from the list.
		assertEquals(-1, find(list, "下载任务"));
		tap(list, "点赞任务");
		Activity detail = Launcher.top();
		assertEquals(OnReviewsDetailActivity.class, detail.getClass());
		click(detail.findViewById(R.id.btn_receive));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		Activity steps = Launcher.top();
		assertEquals(OnLineSetpsActivity.class, steps.getClass());
		// Step pages are labelled step/total; 1/2 is the screenshot step defined in publish's
		// procedures.
		View page = page(steps, "1/2");
		addImages((AdapterView<?>) page.findViewById(R.id.gv_uploadimg), 1);
		assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
		click(page.findViewById(R.id.btn_commit));
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		page = page(steps, "2/2");
		((EditText) page.findViewById(R.id.et_commit_text)).setText("写了好评");
		click(page.findViewById(R.id.btn_commit));
		// Both procedures must now be COMMITTED for this executor; entry 0 holds step 1's picture
		// and entry 1 holds step 2's text.
		JsonArray done = JsonParser.parseString(TestData.call("GET", "/executors/onlineboosts/" + id + "/procedures?status=INPROGRESS", null, executor)).getAsJsonArray();
		for (JsonElement e : done)
			assertEquals("COMMITTED", e.getAsJsonObject().getAsJsonObject("status").get("status").getAsString());
		String pic = done.get(0).getAsJsonObject().getAsJsonObject("status").getAsJsonArray("commitPic").get(0).getAsString();
		// Removing the scheme, host and leading slash gives the storage key, which must exist.
		assertNotNull(Launcher.backend.storedObject(pic.substring(pic.indexOf('/', pic.indexOf("//") + 2) + 1)));
		assertEquals("写了好评", done.get(1).getAsJsonObject().getAsJsonObject("status").get("commitText").getAsString());
	}

	@Test
	public void ecommerceShowsCodeAndContinuesWhereLeft() throws Exception {
		String id = publish("ecommerces", "网店收藏", "");
		start();
		Activity detail = openFromMain(R.id.rl_electricity, "网店收藏");
		assertEquals("电商任务", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
		click(detail.findViewById(R.id.btn_receive));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		Activity steps = Launcher.top();
		View page = page(steps, "1/2");
		click(page.findViewById(R.id.btn_commit));
		// Step 1 refuses a commit that has no picture.
		assertEquals("请至少上传一张图片", ShadowToast.getTextOfLatestToast());
		addImages((AdapterView<?>) page.findViewById(R.id.gv_uploadimg), 2);
		click(page.findViewById(R.id.btn_commit));
		page = page(steps, "2/2");
		click(page.findViewById(R.id.btn_commit));
		// Step 2 refuses empty text.
		assertEquals("输入信息不能为空", ShadowToast.getTextOfLatestToast());
		// 先回到详情：显示任务码，再“继续任务”回到步骤
		steps.finish();
		// Finishing the steps screen returns to detail, which now shows the task code and offers
		// to continue the task.
		assertEquals(detail, Launcher.settle());
		String code = TestData.json(TestData.call("GET", "/executors/ecommerces/" + id + "?status=INPROGRESS", null, executor)).get("code").getAsString();
		assertTrue(Launcher.texts(detail).contains("任务码：" + code));
		assertEquals("继续任务", ((TextView) detail.findViewById(R.id.btn_receive)).getText().toString());
		click(detail.findViewById(R.id.btn_receive));
		steps = Launcher.top();
		// The resumed steps screen is moved forward with the next-page arrow so that step 2's page
		// can be found.
		click(steps.findViewById(R.id.iv_nextpager));
		page = page(steps, "2/2");
		((EditText) page.findViewById(R.id.et_commit_text)).setText("已收藏");
		click(page.findViewById(R.id.btn_commit));
		JsonArray done = JsonParser.parseString(TestData.call("GET", "/executors/ecommerces/" + id + "/procedures?status=INPROGRESS", null, executor)).getAsJsonArray();
		// The two pictures added before leaving were kept with step 1.
		assertEquals(2, done.get(0).getAsJsonObject().getAsJsonObject("status").getAsJsonArray("commitPic").size());
		assertEquals("已收藏", done.get(1).getAsJsonObject().getAsJsonObject("status").get("commitText").getAsString());
	}

	@Test
	public void lowCreditCannotAccept() throws Exception {
		// publish reads credit, so it must be set before the task is created; a requirement of 150
		// is refused.
		credit = 150;
		publish("onlineboosts", "点赞任务", "OB02");
		start();
		Activity detail = openFromMain(R.id.rl_onreviews, "点赞任务");
		click(detail.findViewById(R.id.btn_receive));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("信用度过低，无法参与", ShadowToast.getTextOfLatestToast());
		// The refusal keeps the detail screen on top.
		assertEquals(detail, Launcher.top());
	}

	private String executor;
	/**
	 * The credit requirement sent with each published task; it is 0 unless a test sets it first.
	 */
	private int credit;

	/** 发布者建好并付款的线上任务：第 1 步交截图，第 2 步交文字 */
	private String publish(String kind, String title, String typeId) throws Exception {
		String pub = newPublisher(TestData.newPhone());
		String procedures = "[{\"step\":\"1\",\"comment\":\"下载并截图\",\"commitPic\":\"YES\",\"commitText\":\"NO\"},"
				+ "{\"step\":\"2\",\"comment\":\"写评论\",\"commitPic\":\"NO\",\"commitText\":\"YES\"}]";
		String id = TestData.json(TestData.call("POST", "/publishers/" + kind, TestData.form("title", title, "description", "按步骤做", "sampleNum", "3",
				"award", "400", "stopTime", String.valueOf(System.currentTimeMillis() + 86400000L), "procedures", procedures, "credit", String.valueOf(credit))
				+ (typeId.isEmpty() ? "" : "&typeId=" + typeId), pub)).get("id").getAsString();
		// A second, empty-body POST on the created task's path happens before the id is returned.
		TestData.call("POST", "/publishers/" + kind + "/" + id, "", pub);
		return id;
	}

	private Activity start() throws Exception {
		executor = executor();
		return Launcher.top();
	}

	/** 步骤页里显示“n/共几步”的那一页 */
	private static View page(Activity steps, String count) {
		ViewPager pager = steps.findViewById(R.id.vp_list);
		// Only pages the ViewPager has built are its children, so the wanted page must be the
		// current one or next to it; each page is matched on its tv_count text, such as 2/2.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (count.equals(((TextView) pager.getChildAt(i).findViewById(R.id.tv_count)).getText().toString()))
				return pager.getChildAt(i);
		throw new AssertionError("没有第 " + count + " 页");
	}
}
