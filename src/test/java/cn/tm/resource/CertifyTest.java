/*
 * Robolectric tests for certifying a publisher as a group or a company, and for completing the
 * resource card afterwards. approve() creates and logs in a user, keeps its token in the static
 * field, and opens ApproveActivity from the resources tab. fillContactAndLicence() and
 * completeCard() run the shared form steps through the dialog helpers clickText, pick and
 * takePhoto. Each test reads what the backend stored through GET /publishers/resources with that
 * token. ProjectTest reuses the static helpers pick, clickText and clickInDialog.
 */
package cn.tm.resource;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.ApproveActivity;
import cn.tm.taskmall.activity.CompanyApproveActivity;
import cn.tm.taskmall.activity.CompanyPublisherResourceActivity;
import cn.tm.taskmall.activity.GroupApproveActivity;
import cn.tm.taskmall.activity.GroupPublisherResourceActivity;
import cn.tm.taskmall.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CertifyTest {
	/** 点对话框或视图里文字为 text 的视图 */
	static boolean clickText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root.performClick();
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (clickText(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Fails with the wanted text as the message when no view in the latest dialog took the click.
	 */
	static void clickInDialog(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(text, clickText(d.getWindow().getDecorView(), text));
	}

	/** 在最新的选择器对话框里把第一个滚轮拨到 value，再点"确定" */
	static void pick(int value) {
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		firstPicker(root).setValue(value);
		clickInDialog("确定");
	}

	/**
	 * Returns the first NumberPicker in depth-first order, or null when there is none.
	 */
	private static NumberPicker firstPicker(View v) {
		if (v instanceof NumberPicker) {
			return (NumberPicker) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			NumberPicker p = firstPicker(((ViewGroup) v).getChildAt(i));
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** 像相机那样把照片写到应用给的位置并回到应用 */
	static void takePhoto(Activity a) throws Exception {
		clickInDialog("拍照");
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(out.getPath()).toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		Launcher.settle();
	}

	/**
	 * Static so the static approve() can set it. Each test reads it afterwards for its backend
	 * calls.
	 */
	static String token;

	/** 从"资源"页的"我要入驻"进入认证 */
	static Activity approve(String phone) throws Exception {
		token = TestData.newUser(phone, "abc123");
		Activity main = TestData.startLoggedIn(phone, "abc123");
		main.findViewById(R.id.rb_resources).performClick();
		Launcher.settle();
		((MainActivity) main).getContentFragment().getResourcesTab().rootView.findViewById(R.id.tv_resources_publisher).performClick();
		Activity approve = Launcher.settle();
		assertEquals(ApproveActivity.class, approve.getClass());
		return approve;
	}

	/** 填联系方式、选地区（滚轮位置 city）、拍执照照片 */
	/** 完善资源页：填"我们提供"，选第三种供需类型和第一个行业 */
	private static Activity completeCard() throws Exception {
		// The caller must already have clicked through to CompanyPublisherResourceActivity. Type
		// position 2 is stored as supply "人才", and industry pick(1) is stored as IN01, as the
		// company test asserts.
		Activity edit = Launcher.settle();
		assertEquals(CompanyPublisherResourceActivity.class, edit.getClass());
		((EditText) edit.findViewById(R.id.et_provide)).setText("软件外包");
		GridView types = (GridView) edit.findViewById(R.id.gv_type);
		// getView builds a fresh item view from the adapter and clicks its radio button. This
		// relies on the adapter wiring its own listeners rather than on the grid's displayed
		// children.
		types.getAdapter().getView(2, null, types).findViewById(R.id.rb_type).performClick();
		edit.findViewById(R.id.tv_industry1).performClick();
		pick(1);
		return edit;
	}

	/**
	 * Works on both the group and company forms. After iv_del on the first contact row, the
	 * backend is still expected to store 13800000000 as the first contact.
	 */
	static void fillContactAndLicence(Activity form, int city) throws Exception {
		View row = ((ListView) form.findViewById(R.id.lv_contact)).getChildAt(0);
		((EditText) row.findViewById(R.id.et_contact)).setText("13800000000");
		row.findViewById(R.id.iv_del).performClick();
		form.findViewById(R.id.tv_location).performClick();
		pick(city);
		// Lets work triggered by the region choice finish before the photo grid is used.
		Launcher.settle();
		GridView pics = (GridView) form.findViewById(R.id.gv);
		// Clicking grid item 0 opens the photo-source dialog that takePhoto then answers.
		pics.performItemClick(pics.getAdapter().getView(0, null, pics), 0, 0);
		takePhoto(form);
	}

	@Test
	public void certifyGroupWithSchool() throws Exception {
		Launcher.startBackend();
		Activity approve = approve(TestData.newPhone());
		approve.findViewById(R.id.ll_group).performClick();
		Activity form = Launcher.settle();
		assertEquals(GroupApproveActivity.class, form.getClass());
		((EditText) form.findViewById(R.id.et_group_title)).setText("认证社团");
		((EditText) form.findViewById(R.id.et_contact_name)).setText("王五");
		// 北京市（社团没有"全国""线上"）：学校按城市查
		fillContactAndLicence(form, 0);
		
		form.findViewById(R.id.tv_school_name).performClick();
		// School wheel 1 is stored as 清华大学, and member-count wheel 2 as scale S2, as asserted
		// below.
		pick(1);
		form.findViewById(R.id.tv_num).performClick();
		pick(2);
		form.findViewById(R.id.btn_resources_right).performClick();
		Launcher.settle();
		JsonObject card = TestData.json(TestData.call("GET", "/publishers/resources", null, token));
		assertEquals("GROUP", card.get("type").getAsString());
		assertEquals("清华大学", card.getAsJsonObject("school").get("name").getAsString());
		assertEquals("S2", card.get("scale").getAsString());
		// A second press of the same button, after certification was submitted, moves on to the
		// group resource page.
		form.findViewById(R.id.btn_resources_right).performClick();
		Activity edit = Launcher.settle();
		assertEquals(GroupPublisherResourceActivity.class, edit.getClass());
		// 填了提供和两种类型，没选擅长：提交时提示，而不是崩溃
		((EditText) edit.findViewById(R.id.et_provide)).setText("活动策划");
		GridView types = (GridView) edit.findViewById(R.id.gv_type);
		for (int i = 0; i < 2; i++) {
			types.getAdapter().getView(i, null, types).findViewById(R.id.rb_type).performClick();
		}
		edit.findViewById(R.id.btn_commit).performClick();
		assertEquals("请选择我们擅长", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void certifyCompanyThenEditResource() throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		Activity approve = approve(phone);
		approve.findViewById(R.id.ll_company).performClick();
		Activity form = Launcher.settle();
		assertEquals(CompanyApproveActivity.class, form.getClass());
		// nanoTime keeps the company name unique across tests that share one backend.
		String name = "认证企业" + System.nanoTime();
		((EditText) form.findViewById(R.id.et_company_title)).setText(name);
		((EditText) form.findViewById(R.id.et_contact_name)).setText("李四");
		fillContactAndLicence(form, 0);
		((EditText) form.findViewById(R.id.et_deatil_location)).setText("科技园");
		form.findViewById(R.id.btn_resources_right).performClick();
		Launcher.settle();
		JsonObject card = TestData.json(TestData.call("GET", "/publishers/resources", null, token));
		assertEquals(name, card.get("name").getAsString());
		assertEquals("13800000000", card.getAsJsonArray("contacts").get(0).getAsJsonObject().get("contact").getAsString());
		// Exactly one licence photo is stored, the one written by takePhoto.
		assertEquals(1, card.getAsJsonArray("authPics").size());
		// 认证已提交：完善资源
		form.findViewById(R.id.btn_resources_right).performClick();
		Activity edit = completeCard();
		GridView services = (GridView) edit.findViewById(R.id.gv_service);
		// The second-to-last service item opens the service chooser dialog. ProjectTest uses the
		// last item to clear services.
		int open = services.getAdapter().getCount() - 2;
		services.performItemClick(services.getAdapter().getView(open, null, services), open, 0);
		GridView choices = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv_service);
		choices.getAdapter().getView(0, null, choices).findViewById(R.id.rb_type).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_enter).performClick();
		// 描述里有引号：只提示，不提交
		((EditText) edit.findViewById(R.id.et_description)).setText("说\"明");
		edit.findViewById(R.id.btn_commit).performClick();
		assertEquals("描述中不能包含\" ' \\符号", ShadowToast.getTextOfLatestToast());
		// The quote is rejected before any request, so the edit page stays on top.
		assertEquals(edit, Launcher.settle());
		((EditText) edit.findViewById(R.id.et_description)).setText("说明");
		edit.findViewById(R.id.btn_commit).performClick();
		// 认证还在审核（本地 PENDING）：保存后回到认证页
		assertEquals(ApproveActivity.class, Launcher.settle().getClass());
		card = TestData.json(TestData.call("GET", "/publishers/resources", null, token));
		assertEquals("软件外包", card.get("title").getAsString());
		assertEquals("人才", card.getAsJsonArray("supply").get(0).getAsJsonObject().get("name").getAsString());
		assertEquals("IN01", card.getAsJsonArray("industry").get(0).getAsJsonObject().get("id").getAsString());
		assertEquals(1, card.getAsJsonArray("service").size());
	}

	@Test
	public void reopenedNewCompanyAsksForServicesBeforeSaving() throws Exception {
		Launcher.startBackend();
		Activity approve = approve(TestData.newPhone());
		approve.findViewById(R.id.ll_company).performClick();
		Activity form = Launcher.settle();
		((EditText) form.findViewById(R.id.et_company_title)).setText("重开企业" + System.nanoTime());
		((EditText) form.findViewById(R.id.et_contact_name)).setText("李四");
		fillContactAndLicence(form, 0);
		((EditText) form.findViewById(R.id.et_deatil_location)).setText("科技园");
		form.findViewById(R.id.btn_resources_right).performClick();
		Launcher.settle();
		// 认证已提交：回到认证页再选企业，资源卡从后台读来，再去完善资源
		form.onBackPressed();
		assertEquals(approve, Launcher.settle());
		approve.findViewById(R.id.ll_company).performClick();
		Launcher.settle().findViewById(R.id.btn_resources_right).performClick();
		Activity edit = completeCard();
		edit.findViewById(R.id.btn_commit).performClick();
		assertEquals("请选择提供服务", ShadowToast.getTextOfLatestToast());
	}
}
