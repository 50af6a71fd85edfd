/*
 * Publishes each kind of task through its form and pays for it, then checks as a second user that
 * the task is listed OPENED. openTile() creates and funds a publisher, switches to the release tab
 * and opens one entry tile. pick() and place() simulate wheel picks and map input, and own(),
 * row() and swipeDelete() reach views inside lists. The tall screen qualifier keeps list rows laid
 * out so that row() and swipeDelete() can find them. Each test starts a fresh publisher, and token
 * must come from the latest openTile() before backend queries.
 */
package cn.tm.publish;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.PayAnswersActivity;
import cn.tm.taskmall.activity.PayTaskActivity;
import cn.tm.taskmall.activity.PublisherAnswersActivity;
import cn.tm.taskmall.activity.PublisherBifurcateActivity;
import cn.tm.taskmall.activity.PublisherComprehensionActivity;
import cn.tm.taskmall.activity.PublisherOnLineCountActivity;
import cn.tm.taskmall.activity.PublisherOtherActivity;
import cn.tm.taskmall.activity.TopUpGuideActivity;
import cn.tm.taskmall.view.SwipeItemLayout;

import java.lang.reflect.Method;
import java.util.List;

import static cn.tm.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 屏幕足够高，列表的行都在屏幕上 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class PublishTest {
	/**
	 * Token of the publisher made by the latest openTile().
	 */
	private String token;

	/** 一个有余额的发布者登录后，在发布页点一个入口，返回打开的发布页面 */
	private Activity openTile(int cents, int tile) throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		token = TestData.newUser(phone, "abc123");
		// Zero cents skips funding, as for the static page at 946.
		if (cents > 0) {
			TestData.fund(token, cents);
		}
		Activity main = TestData.startLoggedIn(phone, "abc123");
		main.findViewById(R.id.rb_release).performClick();
		Launcher.settle();
		main.findViewById(tile).performClick();
		return Launcher.settle();
	}

	/** 支付后任务对另一个用户（执行者）开放 */
	private void assertOpenToExecutors(String kind, String title) throws Exception {
		// A freshly created user fetches the first 20 OPENED tasks of the kind, so only those 20
		// are searched for the title.
		String other = TestData.newUser(TestData.newPhone(), "abc123");
		JsonArray list = JsonParser.parseString(TestData.call("GET", "/executors/" + kind + "?status=OPENED&start=0&stop=20", null, other)).getAsJsonArray();
		boolean found = false;
		for (int i = 0; i < list.size(); i++) {
			found |= title.equals(list.get(i).getAsJsonObject().get("title").getAsString());
		}
		assertTrue(title + " not open", found);
	}

	/** 页面自己的视图：列表行里有同 id 的视图时，取视图树里最后一个 */
	private static View own(Activity a, int id) {
		// Walks the whole decor view and keeps the last view with the id in the order all()
		// returns, so a view with the same id inside a list row does not win.
		View found = null;
		for (View v : all(a.getWindow().getDecorView(), View.class)) {
			found = v.getId() == id ? v : found;
		}
		return found;
	}

	/** 像用户滚动那样在选择器的滚轮上选值（通知滚轮的监听），然后确定 */
	private static void pick(int... values) throws Exception {
		List<NumberPicker> wheels = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
		// Calls the picker's internal setter with true, so the value-change listener fires as it
		// would for a user scroll. values[i] goes to the i-th wheel; pick(2, 1) sets the first
		// wheel to 2 and the second to 1.
		Method scroll = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
		scroll.setAccessible(true);
		for (int i = 0; i < values.length; i++) {
			scroll.invoke(wheels.get(i), values[i], true);
		}
		tapDialog("确定");
	}

	/** 点 id 打开地点页面，填地点名称和经纬度后确定 */
	private static void place(Activity a, int id, String title) throws Exception {
		a.findViewById(id).performClick();
		Activity map = Launcher.settle();
		// On the location page the first three edit fields take the place name, longitude and
		// latitude, and the first button confirms.
		List<EditText> edits = all(map.getWindow().getDecorView(), EditText.class);
		edits.get(0).setText(title);
		edits.get(1).setText("116.40");
		edits.get(2).setText("39.90");
		all(map.getWindow().getDecorView(), Button.class).get(0).performClick();
		Launcher.settle();
	}

	private Activity pay(Activity payTask) throws Exception {
		assertEquals(PayTaskActivity.class, payTask.getClass());
		// With enough balance this button pays, and its text then reads 已支付 (736).
		payTask.findViewById(R.id.btn_partin).performClick();
		return Launcher.settle();
	}

	@Test
	public void publishOtherTask() throws Exception {
		Activity a = openTile(10000, R.id.ll_other);
		assertEquals(PublisherOtherActivity.class, a.getClass());
		type(a, R.id.et_title, "帮忙搬家");
		type(a, R.id.et_award, "12.5");
		type(a, R.id.et_discription, "周六上午");
		a.findViewById(R.id.btn_release).performClick();
		assertEquals("已支付", ((TextView) pay(Launcher.settle()).findViewById(R.id.btn_partin)).getText().toString());
		assertOpenToExecutors("others", "帮忙搬家");
	}

	@Test
	public void publishErrand() throws Exception {
		Activity a = openTile(10000, R.id.ll_errands);
		type(a, R.id.et_title, "取快递");
		type(a, R.id.et_award, "8");
		type(a, R.id.et_discription, "两个包裹");
		a.findViewById(R.id.ll_startcities).performClick();
		pick(2, 1);
		a.findViewById(R.id.ll_stopcities).performClick();
		pick(2, 0);
		// The start wheels set by pick(2, 1) produce the label 广东省深圳市.
		assertEquals("广东省深圳市", ((TextView) a.findViewById(R.id.tv_startcities)).getText().toString());
		place(a, R.id.tv_startlocation, "快递站");
		place(a, R.id.tv_stoplocation, "宿舍楼");
		addImages(a.findViewById(R.id.gv_img), 2);
		assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.btn_release).performClick();
		pay(Launcher.settle());
		assertOpenToExecutors("errands", "取快递");
	}

	@Test
	public void publishPaidQuestion() throws Exception {
		openTile(10000, R.id.ll_answers);
		// The answers tile first shows a notice dialog; once it is dismissed, Launcher.top() gives
		// the form underneath.
		tapDialog("朕知道了");
		Activity a = Launcher.top();
		assertEquals(PublisherAnswersActivity.class, a.getClass());
		type(a, R.id.et_title, "猫为什么怕水");
		type(a, R.id.et_award, "5");
		a.findViewById(R.id.tv_type).performClick();
		pick(1);
		a.findViewById(R.id.btn_release).performClick();
		Activity confirm = Launcher.settle();
		assertEquals(PayAnswersActivity.class, confirm.getClass());
		confirm.findViewById(R.id.btn_release).performClick();
		Launcher.settle();
		// A paid question takes two confirmations: the PayAnswersActivity button, then the 确认付款
		// dialog.
		tapDialog("确认付款");
		assertOpenToExecutors("askings", "猫为什么怕水");
	}

	@Test
	public void publishOfflineBoost() throws Exception {
		Activity a = openTile(10000, R.id.ll_famous);
		type(a, R.id.et_title, "参观工厂");
		type(a, R.id.et_sampleNum, "3");
		type(a, R.id.et_award, "10");
		type(a, R.id.et_discription, "带上身份证");
		type(a, R.id.et_receiveMethod, "到场出示");
		a.findViewById(R.id.tv_city).performClick();
		pick(3, 0);
		place(a, R.id.tv_location, "一号门");
		a.findViewById(R.id.tv_startTime).performClick();
		// Confirming the time pickers as opened keeps their default values.
		tapDialog("确定");
		a.findViewById(R.id.tv_stopTime).performClick();
		tapDialog("确定");
		addImages(a.findViewById(R.id.ll_imgurl), 1);
		assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.btn_release).performClick();
		pay(Launcher.settle());
		assertOpenToExecutors("offlineboosts", "参观工厂");
	}

	/** 线上点评或网店助力：一步要求提交图片、带示例图，结束时间取选择器默认的三天后 */
	private void publishBoost(int tile, String kind, String title) throws Exception {
		Activity a = openTile(100000, tile);
		type(a, R.id.et_title, title);
		type(a, R.id.et_sampleNum, "5");
		type(a, R.id.et_award, "2");
		type(a, R.id.et_discription, "按步骤做");
		a.findViewById(R.id.tv_stopTime).performClick();
		tapDialog("确定");
		android.widget.GridView steps = a.findViewById(R.id.gv);
		// Builds a fresh view for grid position 0 and clicks its add control to open the step
		// page.
		steps.getAdapter().getView(0, null, steps).findViewById(R.id.tv_add).performClick();
		Activity step = Launcher.settle();
		assertEquals(PublisherOnLineCountActivity.class, step.getClass());
		type(step, R.id.et_detail, "截图好评页面");
		step.findViewById(R.id.ll_img).performClick();
		addImages(step.findViewById(R.id.gv), 1);
		assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
		step.findViewById(R.id.btn_save).performClick();
		// Saving the step returns to the same form instance.
		assertEquals(a, Launcher.settle());
		a.findViewById(R.id.btn_release).performClick();
		pay(Launcher.settle());
		assertOpenToExecutors(kind, title);
	}

	@Test
	public void publishOnlineBoost() throws Exception {
		publishBoost(R.id.ll_onreviews, "onlineboosts", "给餐厅点评");
	}

	@Test
	public void publishEcommerceBoost() throws Exception {
		publishBoost(R.id.ll_electricity, "ecommerces", "网店收藏");
	}

	/** 列表里第 pos 行（屏幕上的那一行） */
	private static View row(ListView list, int pos) {
		// Converts an adapter position to a child index; with first visible position 2, position 3
		// is child 1.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** 在列表第 pos 行上左滑露出菜单，再点“删除” */
	private static void swipeDelete(ListView list, int pos) throws Exception {
		View r = row(list, pos);
		// The swipe starts 10 px inside the right edge and 5 px below the row top, moves left by
		// 30 px and then by 400 px at 20 ms steps, and releases. Each event is recycled after
		// dispatch. The row must report open before the delete button is clicked.
		float x = list.getWidth() - 10, y = r.getTop() + 5;
		long t = android.os.SystemClock.uptimeMillis();
		float[] xs = { x, x - 30, x - 400, x - 400 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < xs.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], y, 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		Launcher.settle();
		assertTrue(((SwipeItemLayout) r).isOpen());
		r.findViewById(R.id.ll_del).performClick();
		Launcher.settle();
	}

	/** 从问卷的发布入口填好标题和说明，进到题目列表 */
	private Activity questionList(String title, String description) throws Exception {
		Activity a = openTile(100000, R.id.ll_question);
		type(a, R.id.et_title, title);
		type(a, R.id.et_discription, description);
		a.findViewById(R.id.btn_enter).performClick();
		return Launcher.settle();
	}

	/** 在问题录入页加一道题：类型按钮、标题、选项（可带图），保存 */
	private static void addQuestion(Activity list, int typeId, String title, String... options) throws Exception {
		// On an empty list the data tip is the add entry; once questions exist, the page's own
		// tv_content is used instead.
		own(list, list.findViewById(R.id.tv_datatip).getVisibility() == View.VISIBLE ? R.id.tv_datatip : R.id.tv_content).performClick();
		Activity q = Launcher.settle();
		q.findViewById(typeId).performClick();
		type(q, R.id.et_title, title);
		ListView lv = q.findViewById(R.id.lv_detail);
		// Each option is added by clicking the page's add control, then typed into the new row i.
		for (int i = 0; i < options.length; i++) {
			own(q, R.id.tv_content).performClick();
			Launcher.settle();
			((EditText) row(lv, i).findViewById(R.id.ev_content)).setText(options[i]);
		}
		// A radio question gets an image on the question and on its first option. A checkbox
		// question loses its last option by swipe, e.g. 3 options become 2.
		if (typeId == R.id.rb_radio) {
			addImages(own(q, R.id.iv), 1);
			assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
			addImages(row(lv, 0).findViewById(R.id.iv), 1);
			assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
		} else if (typeId == R.id.rb_checkbox) {
			swipeDelete(lv, options.length - 1);
			assertEquals(options.length - 1, lv.getAdapter().getCount());
		}
		q.findViewById(R.id.btn_save).performClick();
		assertEquals(list, Launcher.settle());
	}

	@Test
	public void publishQuestionnaire() throws Exception {
		Activity list = questionList("饮食调查", "三分钟");
		addQuestion(list, R.id.rb_radio, "吃早饭吗", "吃", "不吃");
		addQuestion(list, R.id.rb_checkbox, "喜欢的水果", "苹果", "梨", "桃");
		addQuestion(list, R.id.rb_essay, "多余的题");
		addQuestion(list, R.id.rb_essay, "为什么");
		ListView questions = list.findViewById(R.id.lv_detail);
		// The four questions are at positions 0–3, and deleting position 2 drops 多余的题, so three
		// questions are saved.
		swipeDelete(questions, 2);
		list.findViewById(R.id.btn_next).performClick();
		Activity jumps = Launcher.settle();
		assertEquals(PublisherBifurcateActivity.class, jumps.getClass());
		// 第1题选“不吃”跳到第3题
		ListView options = row(jumps.findViewById(R.id.lv_detail), 0).findViewById(R.id.lv_options);
		// Option 1 of the first question (不吃) gets its jump target from pick(2). The backend
		// confirms that its nextQuesId equals the id of the third saved question.
		row(options, 1).findViewById(R.id.tv_bifurcate).performClick();
		pick(2);
		jumps.findViewById(R.id.btn_next).performClick();
		Activity done = Launcher.settle();
		type(done, R.id.et_sampleNum, "10");
		type(done, R.id.et_award, "1");
		done.findViewById(R.id.btn_next).performClick();
		Activity payTask = Launcher.settle();
		// The task id is read from the pay page's intent before paying and used for the questions
		// query below.
		String id = payTask.getIntent().getStringExtra("taskId");
		pay(payTask);
		assertOpenToExecutors("inquiries", "饮食调查");
		JsonArray saved = JsonParser.parseString(TestData.call("GET", "/publishers/inquiries/" + id + "/all/questions", null, token)).getAsJsonArray();
		assertEquals(3, saved.size());
		JsonObject q1 = saved.get(0).getAsJsonObject();
		assertTrue(q1.has("imgUrl") && q1.getAsJsonArray("options").get(0).getAsJsonObject().has("imgUrl"));
		assertEquals(saved.get(2).getAsJsonObject().get("id"), q1.getAsJsonArray("options").get(1).getAsJsonObject().get("nextQuesId"));
		assertEquals(2, saved.get(1).getAsJsonObject().getAsJsonArray("options").size());
	}

	/** 改过的题留在原位，按列表的顺序提交 */
	@Test
	public void editedQuestionKeepsItsPlace() throws Exception {
		Activity list = questionList("睡眠调查", "一分钟");
		addQuestion(list, R.id.rb_essay, "几点睡");
		addQuestion(list, R.id.rb_essay, "几点起");
		ListView questions = list.findViewById(R.id.lv_detail);
		// Tapping row 0 opens that question for editing; after saving, it stays first and the
		// questions are submitted in list order.
		questions.performItemClick(row(questions, 0), 0, 0);
		Activity q = Launcher.settle();
		type(q, R.id.et_title, "几点睡觉");
		q.findViewById(R.id.btn_save).performClick();
		assertEquals(list, Launcher.settle());
		list.findViewById(R.id.btn_next).performClick();
		assertEquals(PublisherBifurcateActivity.class, Launcher.settle().getClass());
		// Moving on to the jump page submits the questions; the questionnaire id comes from the
		// list page's "id" extra.
		JsonArray saved = JsonParser.parseString(TestData.call("GET", "/publishers/inquiries/" + list.getIntent().getStringExtra("id") + "/all/questions", null, token)).getAsJsonArray();
		assertEquals("几点睡觉", saved.get(0).getAsJsonObject().get("question").getAsString());
		assertEquals("几点起", saved.get(1).getAsJsonObject().get("question").getAsString());
	}

	@Test
	public void locationCheckIsStaticPage() throws Exception {
		Activity a = openTile(0, R.id.ll_guess);
		assertEquals(PublisherComprehensionActivity.class, a.getClass());
		assertTrue(Launcher.texts(a).contains("发布任务"));
		a.findViewById(R.id.btn_canback).performClick();
		assertEquals(MainActivity.class, Launcher.settle().getClass());
	}

	/** 余额不足：任务支付页和问答付款都转到充值 */
	@Test
	public void shortBalanceLeadsToTopUp() throws Exception {
		// 500 cents cannot cover a 6-yuan award, so the pay page offers 马上充值, which opens the
		// top-up guide.
		Activity a = openTile(500, R.id.ll_other);
		type(a, R.id.et_title, "修电脑");
		type(a, R.id.et_award, "6");
		type(a, R.id.et_discription, "开不了机");
		a.findViewById(R.id.btn_release).performClick();
		Activity payTask = Launcher.settle();
		assertEquals("马上充值", ((TextView) payTask.findViewById(R.id.btn_partin)).getText().toString());
		payTask.findViewById(R.id.btn_partin).performClick();
		assertEquals(TopUpGuideActivity.class, Launcher.settle().getClass());

		// A second publisher, also funded with 500 cents, gets the 点此充值 dialog on the question
		// payment, which likewise leads to the top-up guide.
		openTile(500, R.id.ll_answers);
		tapDialog("朕知道了");
		a = Launcher.top();
		type(a, R.id.et_title, "怎么修电脑");
		type(a, R.id.et_award, "6");
		a.findViewById(R.id.btn_release).performClick();
		Launcher.settle().findViewById(R.id.btn_release).performClick();
		Launcher.settle();
		tapDialog("点此充值");
		assertEquals(TopUpGuideActivity.class, Launcher.top().getClass());
	}

	/** 表单自己的检查：空字段、特殊符号、报酬过低、没选城市、没有问题，都不提交 */
	@Test
	public void formChecksStopSubmission() throws Exception {
		// Each check shows its toast and keeps the form on top: an empty title, a title containing
		// a quote, and an award of 0.5 yuan. An errand without a picked start city is refused, and
		// so is a questionnaire without a description and then one with no questions.
		Activity a = openTile(10000, R.id.ll_other);
		a.findViewById(R.id.btn_release).performClick();
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_title, "搬'家");
		type(a, R.id.et_award, "10");
		type(a, R.id.et_discription, "周六");
		a.findViewById(R.id.btn_release).performClick();
		assertEquals("标题中不能包含\" ' \\ 符号", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_title, "搬家");
		type(a, R.id.et_award, "0.5");
		a.findViewById(R.id.btn_release).performClick();
		assertEquals("任务报酬不能低于1元", ShadowToast.getTextOfLatestToast());
		assertEquals(a, Launcher.settle());

		a = openTile(10000, R.id.ll_errands);
		type(a, R.id.et_title, "取快递");
		type(a, R.id.et_award, "8");
		type(a, R.id.et_startlocation, "快递站");
		type(a, R.id.et_stoplocation, "宿舍");
		type(a, R.id.et_discription, "一个包裹");
		a.findViewById(R.id.btn_release).performClick();
		assertEquals("请选择任务起点活动城市", ShadowToast.getTextOfLatestToast());
		assertEquals(a, Launcher.settle());

		a = openTile(10000, R.id.ll_question);
		type(a, R.id.et_title, "调查");
		a.findViewById(R.id.btn_enter).performClick();
		assertEquals("描述不能为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_discription, "说明");
		a.findViewById(R.id.btn_enter).performClick();
		Activity list = Launcher.settle();
		list.findViewById(R.id.btn_next).performClick();
		assertEquals("请添加问卷项", ShadowToast.getTextOfLatestToast());
		assertEquals(list, Launcher.settle());
	}
}
