/*
 * Robolectric tests of the resources tab against the started backend. Helpers seed a publisher's
 * company resource, project and experience through direct API calls, then log in a fresh user who
 * drives the real list, search box, filter dialog and follow buttons. Each step that loads data is
 * followed by Launcher.settle(), and the Activity it returns is treated as the screen now on top.
 * Names carry System.nanoTime() so rows from this run can be told apart from data other tests
 * leave in the shared backend.
 */
package cn.tm.resource;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.Screens;
import cn.tm.TestData;
import cn.tm.taskmall.activity.ExperienceActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.ProjectCurrentActivity;
import cn.tm.taskmall.activity.ResourceLibsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourceBrowseTest {
	/** 另一个用户认证了企业并发布了项目和经历 */
	private String company(String name, String title) throws Exception {
		// This starts the backend, so a test must call company() before resourcesTab() or any
		// other TestData call. A new phone gives a new publisher each time, and the returned token
		// is that publisher's.
		Launcher.startBackend();
		String token = TestData.newUser(TestData.newPhone(), "abc123");
		TestData.call("POST", "/publishers/resources", TestData.form("type", "COMPANY", "name", name, "contactName", "张三",
				"contacts", "[{\"type\":\"PHONE\",\"content\":\"13900000000\"}]", "adcode", "110101", "address", "一号", "authPics", "[\"http://x/a.png\"]",
				"supply", "[\"SD01\"]", "industry", "[\"IN01\"]"), token);
		TestData.call("POST", "/publishers/resources/projects", TestData.form("title", title, "description", "项目说明"), token);
		TestData.call("POST", "/publishers/resources/experiences", TestData.form("title", name + "经历", "content", "经历内容"), token);
		return token;
	}

	/**
	 * Logs in a second, unrelated user, so the tab lists only what the server serves. It does not
	 * start the backend itself.
	 */
	private Activity resourcesTab() throws Exception {
		String phone = TestData.newPhone();
		TestData.newUser(phone, "abc123");
		Activity main = TestData.startLoggedIn(phone, "abc123");
		main.findViewById(R.id.rb_resources).performClick();
		return Launcher.settle();
	}

	/** 列表各行（不含头尾）的文字 */
	private static List<String> rows(Activity main) {
		// Rows are read by asking the adapter for fresh views rather than the ListView's children,
		// so rows off screen count too. Positions run from the header count to count minus
		// footers: 1 header, 1 footer and count 4 give positions 1 and 2. A row that is a bare
		// TextView gives its own text, any other its tv_tasktitle.
		ListView list = (ListView) tab(main, R.id.lv_deatil);
		List<String> out = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			out.add(v instanceof TextView ? ((TextView) v).getText().toString() : String.valueOf(((TextView) v.findViewById(R.id.tv_tasktitle)).getText()));
		}
		return out;
	}

	/** 点列表的第 index 行（最新的在最前） */
	private static Activity tapRow(Activity a, int id, int index) throws Exception {
		// On MainActivity the id is looked up only inside the resources page, since other pages
		// may hold the same id. pos skips headers so index 0 is the first data row, and the item
		// id passed is always 0.
		ListView list = (ListView) (a instanceof MainActivity ? tab(a, id) : a.findViewById(id));
		int pos = list.getHeaderViewsCount() + index;
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		return Launcher.settle();
	}

	@Test
	public void browseAndFollowResourceAndProject() throws Exception {
		String name = "浏览企业" + System.nanoTime();
		company(name, "浏览项目");
		Activity main = resourcesTab();
		// The newest resource must come first, so the company just created heads the list.
		assertEquals(name, rows(main).get(0));
		Activity libs = tapRow(main, R.id.lv_deatil, 0);
		assertEquals(ResourceLibsActivity.class, libs.getClass());
		assertTrue(Launcher.texts(libs).contains(name));
		libs.findViewById(R.id.iv_resource_follow).performClick();
		Launcher.settle();
		assertEquals("关注资源成功", ShadowToast.getTextOfLatestToast());
		Activity project = tapRow(libs, R.id.lv_libs, 0);
		assertEquals(ProjectCurrentActivity.class, project.getClass());
		assertTrue(Launcher.texts(project).contains("浏览项目"));
		project.findViewById(R.id.iv_resource_follow).performClick();
		Launcher.settle();
		assertEquals("关注项目成功", ShadowToast.getTextOfLatestToast());
		project.onBackPressed();
		libs = Launcher.settle();
		libs.findViewById(R.id.btn_experience).performClick();
		Activity exp = Launcher.settle();
		assertEquals(ExperienceActivity.class, exp.getClass());
		assertTrue(Launcher.texts(exp).contains(name + "经历"));
	}

	@Test
	public void unfollowCompanyFromMyFollows() throws Exception {
		String name = "关注企业" + System.nanoTime();
		String owner = company(name, "关注项目");
		String phone = TestData.newPhone(), token = TestData.newUser(phone, "abc123");
		// The id comes from the owner's view of its resource, and the follow is made through the
		// API, so the UI only has to undo it.
		String id = TestData.json(TestData.call("GET", "/publishers/resources", null, owner)).get("id").getAsString();
		TestData.call("POST", "/executors/resources/follows", TestData.form("resourceId", id, "follow", "true"), token);
		Activity main = TestData.startLoggedIn(phone, "abc123");
		main.findViewById(R.id.rb_my).performClick();
		Launcher.settle();
		main.findViewById(R.id.btn_follow).performClick();
		ListView follows = (ListView) Launcher.settle().findViewById(R.id.lv_detail);
		Screens.row(follows, name).findViewById(R.id.iv_follow).performClick();
		Launcher.settle();
		assertEquals("取消关注资源成功", ShadowToast.getTextOfLatestToast());
		// Once the only follow is removed, the follows query is expected to fail, so TestData.call
		// throws instead of returning an empty list.
		assertThrows(IllegalStateException.class, () -> TestData.call("GET", "/executors/resources/follows", null, token));
	}

	@Test
	public void secondSearchShowsOnlyItsOwnResult() throws Exception {
		String first = "先搜企业" + System.nanoTime(), second = "再搜企业" + System.nanoTime();
		company(first, "先搜项目");
		company(second, "再搜项目");
		Activity main = resourcesTab();
		// Taken from the search box's parent, because the title bar has another btn_search. The
		// same reference is kept for both searches.
		View search = ((View) tab(main, R.id.et_content).getParent()).findViewById(R.id.btn_search);
		((EditText) tab(main, R.id.et_content)).setText(first);
		search.performClick();
		Launcher.settle();
		assertEquals(Arrays.asList(first), rows(main));
		// 换个关键字再搜：只剩新结果
		((EditText) tab(main, R.id.et_content)).setText(second);
		search.performClick();
		Launcher.settle();
		// Exactly one row shows the second search replaced the first result instead of appending
		// to it.
		assertEquals(Arrays.asList(second), rows(main));
	}

	/** 资源页里的视图 */
	private static View tab(Activity main, int id) {
		// Works only on MainActivity, since the cast fails otherwise, and looks only inside the
		// resources page's rootView.
		return ((MainActivity) main).getContentFragment().getResourcesTab().rootView.findViewById(id);
	}

	@Test
	public void searchFilterAndOpenNewProject() throws Exception {
		String name = "搜索企业" + System.nanoTime();
		company(name, "搜索项目");
		company("别的企业" + System.nanoTime(), "别的项目");
		Activity main = resourcesTab();
		((EditText) tab(main, R.id.et_content)).setText(name);
		// 标题栏里也有 btn_search：点搜索框旁边的
		((View) tab(main, R.id.et_content).getParent()).findViewById(R.id.btn_search).performClick();
		Launcher.settle();
		assertEquals(Arrays.asList(name), rows(main));
		// 筛选"场地"：这个企业只提供"资金"，一条也没有
		tab(main, R.id.tv_screening).performClick();
		Launcher.settle();
		// The latest dialog is the filter dialog tv_screening just opened, and item 1 of its type
		// grid is the option being selected.
		GridView supply = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv_resources_type);
		supply.getAdapter().getView(1, null, supply).findViewById(R.id.rb_type).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_finished).performClick();
		Launcher.settle();
		assertEquals(Arrays.asList(), rows(main));
		// 最新项目，关键字仍是企业名
		tab(main, R.id.tv_screening).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_reset).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_finished).performClick();
		// 等重置后的查询回来，否则它可能晚于项目查询到达而盖掉列表
		Launcher.settle();
		tab(main, R.id.rb_new_project).performClick();
		Launcher.settle();
		assertEquals(Arrays.asList("搜索项目"), rows(main));
		Activity project = tapRow(main, R.id.lv_deatil, 0);
		assertEquals(ProjectCurrentActivity.class, project.getClass());
		assertTrue(Launcher.texts(project).contains(name));
	}
}
