/*
 * Robolectric tests for what a certified publisher does next: drafting and publishing projects,
 * editing the resource card, managing members and an admin transfer, and adding, editing and
 * deleting experiences. certified() starts the backend, creates a user, posts a complete resource
 * card straight to the backend and then logs in. publishForm, myResources and experiences reach
 * each screen from that main activity. card() and project() read backend state with the saved
 * token, so each UI step is checked against what was actually stored.
 */
package cn.tm.resource;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.CompanyProjectActivity;
import cn.tm.taskmall.activity.ExperienceActivity;
import cn.tm.taskmall.activity.GroupProjectActivity;
import cn.tm.taskmall.activity.GroupPublisherResourceActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.PCompanyResourceActivity;
import cn.tm.taskmall.activity.ProjectDetailActivity;
import cn.tm.taskmall.activity.ProjectExperienceActivity;
import cn.tm.taskmall.activity.ProjectExperienceDeatilActivity;
import cn.tm.taskmall.activity.ResourcesCardActivity;
import cn.tm.taskmall.entity.APResources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest {
	/**
	 * Token of the most recently created user. Each call to certified() replaces it.
	 */
	private String token;
	/**
	 * Region code used when posting the card. onlineCardSavesAgain overrides it before calling
	 * certified(). JUnit 4 creates a new instance for each test, so the override stays within that
	 * test.
	 */
	private String adcode = "110101";

	/** 已认证的用户（资源卡由测试直接建在替身上）登录，回到主页 */
	private Activity certified(String type, String service) throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		token = TestData.newUser(phone, "abc123");
		TestData.call("POST", "/publishers/resources", TestData.form("type", type, "name", "资源" + System.nanoTime(), "contactName", "张三",
				"contacts", "[{\"type\":\"PHONE\",\"contact\":\"13900000000\",\"contactName\":\"张三\"}]", "adcode", adcode,
				"authPics", "[\"http://x/a.png\"]", "title", "我们提供", "supply", "[\"SD01\"]", "industry", "[\"IN01\"]", "service", service), token);
		return TestData.startLoggedIn(phone, "abc123");
	}

	/** 从"资源"页的"我要发布"打开发布页 */
	private Activity publishForm(String type, String service) throws Exception {
		Activity main = certified(type, service);
		main.findViewById(R.id.rb_resources).performClick();
		Launcher.settle();
		((MainActivity) main).getContentFragment().getResourcesTab().rootView.findViewById(R.id.tv_resources_publisher).performClick();
		return Launcher.settle();
	}

	/** 从"我的"页打开"我的资源" */
	private Activity myResources(String type, String service) throws Exception {
		return MyResourceTest.open(certified(type, service));
	}

	private JsonObject card() throws Exception {
		return TestData.json(TestData.call("GET", "/publishers/resources", null, token));
	}

	/** 点最新对话框（DialogActivity 的提示框或页面自己的弹框）的"确定" */
	private static void enter() throws Exception {
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_enter).performClick();
		Launcher.settle();
	}

	/** 填发布页自己检查的、资源卡没有带来的项 */
	private static void fillProject(Activity form, String title) {
		((EditText) form.findViewById(R.id.et_title)).setText(title);
		((EditText) form.findViewById(R.id.et_project_description)).setText("简介");
		form.findViewById(R.id.rb_never).performClick();
		form.findViewById(R.id.tv_location).performClick();
		CertifyTest.pick(2);
		GridView seek = (GridView) form.findViewById(R.id.gv_seek_type);
		seek.getAdapter().getView(1, null, seek).findViewById(R.id.rb_type).performClick();
		((EditText) form.findViewById(R.id.et_resources_deatil)).setText("详情");
		ListView contacts = (ListView) form.findViewById(R.id.lv_public_contact);
		contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.cb_check).performClick();
	}

	/** 企业用户从"我要发布"把项目存为草稿 */
	private Activity companyDraft() throws Exception {
		Activity form = publishForm("COMPANY", "[\"SV01\"]");
		assertEquals(CompanyProjectActivity.class, form.getClass());
		fillProject(form, "企业草稿");
		// 企业的"职位"也必填：先被表单自己的检查挡住
		form.findViewById(R.id.btn_project_save).performClick();
		assertEquals("职位不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.et_position)).setText("经理");
		form.findViewById(R.id.btn_project_save).performClick();
		Launcher.settle();
		enter();
		return form;
	}

	/** 最新的一个项目（在替身上按 id 查） */
	private JsonObject project(String status) throws Exception {
		// The endpoint returns a JSON array, and TestData.json yields an object, so the array is
		// wrapped as {"a":...} first. get(0) throws when no project has that status.
		String list = TestData.call("GET", "/publishers/resources/releated/projects?resourceId=" + card().get("id").getAsString() + "&status=" + status + "&start=0&stop=10", null, token);
		return TestData.json("{\"a\":" + list + "}").getAsJsonArray("a").get(0).getAsJsonObject();
	}

	@Test
	public void companySavesDraftAndGroupPublishes() throws Exception {
		Activity form = companyDraft();
		assertTrue(form.isFinishing());
		JsonObject p = project("EDITING");
		assertEquals("企业草稿", p.get("title").getAsString());
		assertEquals("SD02", p.getAsJsonArray("demand").get(0).getAsJsonObject().get("id").getAsString());
		assertEquals("经理", p.get("position").getAsString());

		// publishForm calls certified() again, which starts the backend and a new group user, and
		// token now refers to that user.
		form = publishForm("GROUP", "[\"AD01\"]");
		assertEquals(GroupProjectActivity.class, form.getClass());
		fillProject(form, "社团活动");
		form.findViewById(R.id.btn_project_save_publisher).performClick();
		Launcher.settle();
		enter();
		p = project("INPROGRESS");
		assertEquals("社团活动", p.get("title").getAsString());
		assertEquals("AD01", p.getAsJsonArray("service").get(0).getAsJsonObject().get("id").getAsString());
	}

	@Test
	public void resourceCardContactsMembersAndTransfer() throws Exception {
		Launcher.startBackend();
		String b = TestData.newPhone(), c = TestData.newPhone();
		// b and c are registered first, because members can only be added by a registered phone
		// number.
		TestData.newUser(b, "abc123");
		TestData.newUser(c, "abc123");
		Activity home = myResources("COMPANY", "[\"SV01\"]");
		assertTrue(CertifyTest.clickText(home.getWindow().getDecorView(), "编辑资源卡"));
		Activity card = Launcher.settle();
		assertEquals(ResourcesCardActivity.class, card.getClass());
		// 资源卡：编辑、选地址、保存
		card.findViewById(R.id.tv_edit_resource).performClick();
		((EditText) card.findViewById(R.id.et_provide)).setText("新的提供");
		card.findViewById(R.id.tv_location).performClick();
		CertifyTest.pick(0);
		card.findViewById(R.id.tv_edit_resource).performClick();
		Launcher.settle();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("新的提供", card().get("title").getAsString());
		// 联系人
		card.findViewById(R.id.tv_edit_contact).performClick();
		((EditText) card.findViewById(R.id.et_contact_name)).setText("李四");
		card.findViewById(R.id.tv_edit_contact).performClick();
		Launcher.settle();
		assertEquals("李四", card().get("contactName").getAsString());
		// 按手机号添加两个成员
		card.findViewById(R.id.tv_manage).performClick();
		// Each add shows a "添加成功" dialog that must be confirmed before the next add opens its own
		// dialog.
		for (String phone : new String[] { b, c }) {
			card.findViewById(R.id.tv_add).performClick();
			Dialog add = ShadowDialog.getLatestDialog();
			((EditText) add.findViewById(R.id.et_contact_name)).setText("成员" + phone.substring(7));
			((EditText) add.findViewById(R.id.et_contact)).setText(phone);
			enter();
			assertEquals("添加成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
			enter();
		}
		// Three members: the admin plus b and c.
		assertEquals(3, card().getAsJsonArray("members").size());
		// 移除第一个成员（管理员排在最前）
		ListView members = (ListView) card.findViewById(R.id.lv_member);
		// Row 0 is the admin, so row 1 is b. After removal, b's deletion leaves the admin and c.
		members.getAdapter().getView(1, null, members).findViewById(R.id.tv_del).performClick();
		Launcher.settle();
		enter();
		assertEquals(2, card().getAsJsonArray("members").size());
		assertEquals(2, members.getAdapter().getCount());
		// 把管理员转给另一个成员
		card.findViewById(R.id.tv_transfer).performClick();
		ListView transfer = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_manager);
		// Row 1 of the manager list is picked, and the three confirmations finish the transfer.
		transfer.performItemClick(transfer.getAdapter().getView(1, null, transfer), 1, 0);
		enter();
		enter();
		enter();
		JsonObject k = card();
		String admin = null;
		// Finds the member whose id equals the card's uid, which is the admin. Since b was
		// removed, only c can have taken over.
		for (com.google.gson.JsonElement m : k.getAsJsonArray("members")) {
			admin = m.getAsJsonObject().get("id").getAsString().equals(k.get("uid").getAsString()) ? m.getAsJsonObject().get("username").getAsString() : admin;
		}
		assertEquals(c, admin);
		// The old admin can no longer edit the card.
		assertEquals(View.GONE, card.findViewById(R.id.tv_edit_resource).getVisibility());
		// 返回"我的资源"：它按结果 1 带回的资源卡刷新
		card.onBackPressed();
		assertEquals(home, Launcher.settle());
		assertTrue(Launcher.texts(home).contains("提供：新的提供"));
	}

	@Test
	public void onlineCardSavesAgain() throws Exception {
		adcode = "000001";
		Activity home = myResources("COMPANY", "[\"SV01\"]");
		assertTrue(CertifyTest.clickText(home.getWindow().getDecorView(), "编辑资源卡"));
		Activity card = Launcher.settle();
		// 地区是没有下级城市的"线上"：只改提供就保存
		card.findViewById(R.id.tv_edit_resource).performClick();
		((EditText) card.findViewById(R.id.et_provide)).setText("线上提供");
		card.findViewById(R.id.tv_edit_resource).performClick();
		Launcher.settle();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// Saving must keep the region code even though "线上" has no city below it.
		assertEquals("000001", card().get("adcode").getAsString());
	}

	@Test
	public void clearedServicesAreAskedForBeforeSaving() throws Exception {
		Activity home = myResources("COMPANY", "[\"SV01\"]");
		assertTrue(CertifyTest.clickText(home.getWindow().getDecorView(), "编辑资源卡"));
		Activity card = Launcher.settle();
		card.findViewById(R.id.tv_edit_resource).performClick();
		GridView services = (GridView) card.findViewById(R.id.gv_service);
		// The last service item clears the selection. The save is refused, and the stored service
		// stays SV01.
		int clear = services.getAdapter().getCount() - 1;
		services.performItemClick(services.getAdapter().getView(clear, null, services), clear, 0);
		card.findViewById(R.id.tv_edit_resource).performClick();
		Launcher.settle();
		assertEquals("请选择提供服务", ShadowToast.getTextOfLatestToast());
		assertEquals("SV01", card().getAsJsonArray("service").get(0).getAsJsonObject().get("id").getAsString());
	}

	/** 从"资源"页打开自己的资源（最新，排在企业列表最前），再打开它的经历 */
	private static Activity experiences(Activity main) throws Exception {
		main.findViewById(R.id.rb_resources).performClick();
		Launcher.settle();
		ListView list = (ListView) ((MainActivity) main).getContentFragment().getResourcesTab().rootView.findViewById(R.id.lv_deatil);
		// The first row after the headers is the user's own resource, because it is the newest.
		int pos = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		Launcher.settle().findViewById(R.id.btn_experience).performClick();
		return Launcher.settle();
	}

	@Test
	public void addEditAndDeleteExperience() throws Exception {
		Activity exps = experiences(certified("COMPANY", "[\"SV01\"]"));
		assertEquals(ExperienceActivity.class, exps.getClass());
		// The add/edit buttons are shown because the resource belongs to the logged-in user.
		assertEquals(View.VISIBLE, exps.findViewById(R.id.ll_btn_layout).getVisibility());
		exps.findViewById(R.id.btn_add).performClick();
		Activity form = Launcher.settle();
		assertEquals(ProjectExperienceActivity.class, form.getClass());
		((EditText) form.findViewById(R.id.et_title)).setText("一段经历");
		form.findViewById(R.id.btn_project_commit).performClick();
		assertEquals("起始时间不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.et_project_description)).setText("经历简介");
		form.findViewById(R.id.tv_start_time).performClick();
		// The date dialogs are confirmed with their preset values, which is enough to fill start
		// and stop.
		CertifyTest.clickInDialog("确定");
		form.findViewById(R.id.tv_stop_time).performClick();
		CertifyTest.clickInDialog("确定");
		form.findViewById(R.id.tv_location).performClick();
		CertifyTest.pick(2);
		form.findViewById(R.id.btn_project_commit).performClick();
		Launcher.settle();
		enter();
		assertEquals(exps, Launcher.top());
		ListView rows = (ListView) exps.findViewById(R.id.lv_experience);
		int pos = rows.getHeaderViewsCount();
		assertEquals("一段经历", ((TextView) rows.getAdapter().getView(pos, null, rows).findViewById(R.id.tv_project_title)).getText().toString());
		// 改标题
		rows.performItemClick(rows.getAdapter().getView(pos, null, rows), pos, 0);
		Activity detail = Launcher.settle();
		assertEquals(ProjectExperienceDeatilActivity.class, detail.getClass());
		detail.findViewById(R.id.btn_edit).performClick();
		((EditText) detail.findViewById(R.id.et_title)).setText("改过的经历");
		detail.findViewById(R.id.btn_edit).performClick();
		Launcher.settle();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		String id = card().get("id").getAsString();
		assertTrue(TestData.call("GET", "/publishers/resources/experiences?resourceId=" + id + "&start=0&stop=10", null, token).contains("改过的经历"));
		detail.onBackPressed();
		assertEquals(exps, Launcher.settle());
		assertEquals("改过的经历", ((TextView) rows.getAdapter().getView(pos, null, rows).findViewById(R.id.tv_project_title)).getText().toString());
		// 删除：确认框在 DialogActivity
		rows.getAdapter().getView(pos, null, rows).findViewById(R.id.iv_del).performClick();
		Launcher.settle();
		enter();
		// After deletion only header and footer rows remain, since pos equals the header count.
		// With no experiences left, the listing call is expected to throw IllegalStateException.
		assertEquals(pos + rows.getFooterViewsCount(), rows.getAdapter().getCount());
		assertThrows(IllegalStateException.class, () -> TestData.call("GET", "/publishers/resources/experiences?resourceId=" + id + "&start=0&stop=10", null, token));
	}

	@Test
	public void editAndRepublishDraft() throws Exception {
		companyDraft();
		// After the draft is saved, the top activity is the main one, from which "my resources" is
		// opened.
		Activity home = MyResourceTest.open(Launcher.top());
		ListView list = MyResourceTest.listIn(home.getWindow().getDecorView());
		int pos = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		Activity detail = Launcher.settle();
		assertEquals(ProjectDetailActivity.class, detail.getClass());
		// The left button first switches the detail page to edit mode. Later presses submit.
		detail.findViewById(R.id.btn_resources_left).performClick();
		((EditText) detail.findViewById(R.id.et_title)).setText("改过的项目");
		// 资源描述里有引号：只提示，不提交
		((EditText) detail.findViewById(R.id.et_description)).setText("说\"明");
		detail.findViewById(R.id.btn_resources_left).performClick();
		Launcher.settle();
		assertEquals("描述中不能包含\" ' \\符号", ShadowToast.getTextOfLatestToast());
		// The quote blocks the submit, so the stored draft keeps its old title.
		assertEquals("企业草稿", project("EDITING").get("title").getAsString());
		((EditText) detail.findViewById(R.id.et_description)).setText("说明");
		detail.findViewById(R.id.btn_resources_left).performClick();
		Launcher.settle();
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals("改过的项目", project("EDITING").get("title").getAsString());
		// 上架
		detail.findViewById(R.id.btn_resources_right).performClick();
		enter();
		assertEquals("上架成功", ShadowToast.getTextOfLatestToast());
		assertEquals("改过的项目", project("INPROGRESS").get("title").getAsString());
		detail.onBackPressed();
		assertEquals(home, Launcher.settle());
		assertTrue(MyResourceTest.texts(list.getAdapter().getView(pos, null, list)).contains("改过的项目"));
	}

	@Test
	public void groupCompletesResourceAndSeesSuccess() throws Exception {
		// 重新登录后是 SUCCESS 的社团用户；"我的社团"由社团认证页带着资源卡打开（CertifyTest 走过这条路）
		certified("GROUP", "[]");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupPublisherResourceActivity.class);
		intent.putExtra("APResources", new Gson().fromJson(card().toString(), APResources.class));
		Launcher.open(intent);
		Activity edit = Launcher.settle();
		assertEquals(GroupPublisherResourceActivity.class, edit.getClass());
		((EditText) edit.findViewById(R.id.et_provide)).setText("社团提供");
		edit.findViewById(R.id.btn_commit).performClick();
		assertEquals("请选择我们擅长", ShadowToast.getTextOfLatestToast());
		GridView services = (GridView) edit.findViewById(R.id.gv_service);
		int open = services.getAdapter().getCount() - 2;
		// The second-to-last item opens the chooser, where choice 1 is stored as service AD02.
		services.performItemClick(services.getAdapter().getView(open, null, services), open, 0);
		GridView choices = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv_service);
		choices.getAdapter().getView(1, null, choices).findViewById(R.id.rb_type).performClick();
		enter();
		edit.findViewById(R.id.btn_commit).performClick();
		Launcher.settle();
		assertEquals("发布成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
		enter();
		// After the success dialog is confirmed, the group's resource home page is on top.
		assertEquals(PCompanyResourceActivity.class, Launcher.top().getClass());
		JsonObject k = card();
		assertEquals("社团提供", k.get("title").getAsString());
		assertEquals("AD02", k.getAsJsonArray("service").get(0).getAsJsonObject().get("id").getAsString());
	}

	@Test
	public void onlineExperienceReopensAndSavesAgain() throws Exception {
		Activity main = certified("COMPANY", "[\"SV01\"]");
		// 地区"线上"（000001，没有下级城市）的经历
		TestData.call("POST", "/publishers/resources/experiences", TestData.form("resourceId", card().get("id").getAsString(), "title", "线上经历",
				"description", "简介", "startTime", "1500000000000", "stopTime", "1600000000000", "adcode", "000001"), token);
		ListView rows = (ListView) experiences(main).findViewById(R.id.lv_experience);
		int pos = rows.getHeaderViewsCount();
		rows.performItemClick(rows.getAdapter().getView(pos, null, rows), pos, 0);
		Activity detail = Launcher.settle();
		assertEquals("线上", ((TextView) detail.findViewById(R.id.tv_location)).getText().toString());
		detail.findViewById(R.id.btn_edit).performClick();
		// Entering edit mode and saving without changes must still succeed for that region.
		detail.findViewById(R.id.btn_edit).performClick();
		Launcher.settle();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addMemberRejectsBadOrUnregisteredPhone() throws Exception {
		Activity home = myResources("COMPANY", "[\"SV01\"]");
		CertifyTest.clickText(home.getWindow().getDecorView(), "编辑资源卡");
		Activity card = Launcher.settle();
		card.findViewById(R.id.tv_manage).performClick();
		// 号码格式不对由表单挡住；未注册的号码校验不过：都不加成员、不弹结果
		String[][] cases = { { "12345", "请填写正确手机号" }, { TestData.newPhone(), "该用户未注册" } };
		for (String[] c : cases) {
			card.findViewById(R.id.tv_add).performClick();
			Dialog add = ShadowDialog.getLatestDialog();
			((EditText) add.findViewById(R.id.et_contact_name)).setText("路人");
			((EditText) add.findViewById(R.id.et_contact)).setText(c[0]);
			enter();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(card, Launcher.top());
		// Neither attempt added a member, so the admin is still the only one on the backend and in
		// the list.
		assertEquals(1, card().getAsJsonArray("members").size());
		ListView members = (ListView) card.findViewById(R.id.lv_member);
		assertEquals(1, members.getAdapter().getCount());
	}
}
