/*
 * Checks the "my resources" screen, PCompanyResourceActivity, for a user whose company card and
 * projects are created directly through TestData.call before login. The UI is then only used to
 * read, refresh, open and close projects. myResources starts the backend, posts the card, one
 * published project and any draft titles, then logs in and goes through open, which ProjectTest
 * also uses. Lists are found with listIn and row contents are read with texts, both depth-first
 * over the view tree. Project rows start after the list's header views.
 */
package cn.tm.resource;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.PCompanyResourceActivity;
import cn.tm.taskmall.activity.ProjectDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyResourceTest {
	/** 已认证企业的用户从"我的"页打开"我的资源" */
	private Activity myResources(String name, String... drafts) throws Exception {
		// Each call starts the backend and a new phone number. The card is posted complete in one
		// request with alternating key/value arguments, 我的项目一 goes to the published-projects
		// endpoint, and each draft title goes to the saves endpoint.
		Launcher.startBackend();
		String phone = TestData.newPhone();
		String token = TestData.newUser(phone, "abc123");
		TestData.call("POST", "/publishers/resources", TestData.form("type", "COMPANY", "name", name, "contactName", "张三",
				"contacts", "[{\"type\":\"PHONE\",\"contact\":\"13900000000\"}]", "adcode", "110101", "authPics", "[\"http://x/a.png\"]"), token);
		TestData.call("POST", "/publishers/resources/projects", TestData.form("title", "我的项目一", "description", "说明"), token);
		for (String d : drafts) {
			TestData.call("POST", "/publishers/resources/projects/saves", TestData.form("title", d, "description", "说明"), token);
		}
		return open(TestData.startLoggedIn(phone, "abc123"));
	}

	/** 从"我的"页打开"我的资源" */
	static Activity open(Activity main) throws Exception {
		// Each click is settled before the next step, and the activity settle returns after the
		// second click must be the resource home.
		main.findViewById(R.id.rb_my).performClick();
		Launcher.settle();
		main.findViewById(R.id.btn_resources).performClick();
		Activity home = Launcher.settle();
		assertEquals(PCompanyResourceActivity.class, home.getClass());
		return home;
	}

	/**
	 * With no drafts the adapter holds the headers plus one row, so the project sits at
	 * getHeaderViewsCount. For example, one header gives a count of 2 with the project at position
	 * 1.
	 */
	@Test
	public void homeShowsCardAndProjectsAndRefreshes() throws Exception {
		String name = "我的企业" + System.nanoTime();
		Activity home = myResources(name);
		assertTrue(Launcher.texts(home).contains(name));
		ListView list = listIn(home.getWindow().getDecorView());
		int pos = list.getHeaderViewsCount();
		assertEquals(pos + 1, list.getAdapter().getCount());
		assertTrue(texts(list.getAdapter().getView(pos, null, list)).contains("我的项目一"));
		// tv_refresh is clicked on a freshly inflated row, so it acts only through the listener
		// that the adapter set. The toast is read after settle, once the refresh has completed.
		list.getAdapter().getView(pos, null, list).findViewById(R.id.tv_refresh).performClick();
		Launcher.settle();
		assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		Activity detail = Launcher.settle();
		assertEquals(ProjectDetailActivity.class, detail.getClass());
		assertTrue(Launcher.texts(detail).toString(), Launcher.texts(detail).contains("我的项目一"));
	}

	/**
	 * One draft besides the published project must give exactly two rows after the headers, with
	 * each title present and neither repeated as an extra row.
	 */
	@Test
	public void publishedAndDraftProjectsListedOnceEach() throws Exception {
		ListView list = listIn(myResources("草稿企业" + System.nanoTime(), "我的草稿").getWindow().getDecorView());
		List<String> shown = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			shown.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());
		assertTrue(shown.toString(), shown.contains("我的项目一") && shown.contains("我的草稿"));
	}

	@Test
	public void closeProjectFromDetail() throws Exception {
		// The right button on the project detail plus tv_enter in the newest dialog closes the
		// project.
		Activity home = myResources("结束企业" + System.nanoTime());
		ListView list = listIn(home.getWindow().getDecorView());
		int pos = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		Activity detail = Launcher.settle();
		detail.findViewById(R.id.btn_resources_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_enter).performClick();
		Launcher.settle();
		// pos equals the header count, so an adapter count equal to pos, checked below, leaves no
		// project row at all.
		detail.onBackPressed();
		assertEquals(home, Launcher.settle());
		// 结束的项目从"我的资源"的列表里移走
		assertEquals(pos, list.getAdapter().getCount());
	}

	/**
	 * Collects the text of every TextView depth-first, parents before children, including empty
	 * strings. Callers only test membership, so order and duplicates do not matter.
	 */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	/**
	 * Returns the first ListView in depth-first order, or null if there is none. On a screen with
	 * several lists, the earliest one found is used.
	 */
	static ListView listIn(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = listIn(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}
}
