/*
 * Robolectric test of an executor complaining about an offline task. The publisher's task, its
 * payment and the executor's enrolment are all set up with TestData.call against a backend started
 * here. The executor then logs in, opens the task from their participation list, and files a
 * complaint with two pictures. The stored complaint is read back from Launcher.backend, and each
 * picture is checked to exist in storage.
 */
package cn.tm.execute;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.FamousDetailActivity;

import static cn.tm.Screens.*;
import static cn.tm.execute.Steps.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ComplaintTest {

	@Test
	public void executorComplainsWithPictures() throws Exception {
		String title = "参观车间" + System.nanoTime();
		long now = System.currentTimeMillis();
		// The backend is started first because the setup calls below talk to it before any screen
		// opens.
		Launcher.startBackend();
		String pub = TestData.newUser(TestData.newPhone(), "abc123");
		TestData.fund(pub, 10000);
		// The task runs for one day: stopTime is now plus 86400000 ms.
		String id = TestData.json(TestData.call("POST", "/publishers/offlineboosts", TestData.form("title", title, "discription", "看生产线",
				"contact", "13900000000", "sampleNum", "2", "award", "500", "receiveMethod", "短信", "adcode", "110101", "location", "北京",
				"startTime", String.valueOf(now), "stopTime", String.valueOf(now + 86400000L), "credit", "0"), pub)).get("id").getAsString();
		TestData.call("POST", "/accounts/payments", TestData.form("type", "OFFLINEBOOST", "taskId", id), pub);
		String phone = TestData.newPhone();
		String token = TestData.newUser(phone, "abc123");
		// The executor enrols through the API, so the detail screen opens in its enrolled state,
		// where the receive button reads 投 诉.
		TestData.call("POST", "/executors/offlineboosts/" + id, TestData.form("contact", "13800001111"), token);
		Activity main = TestData.startLoggedIn(phone, "abc123");

		click(find(main, R.id.rb_my));
		Activity mine = click(find(main, R.id.btn_participation));
		Activity detail = tap(find(mine, R.id.lv_detail), title);
		assertEquals(FamousDetailActivity.class, detail.getClass());
		Button receive = find(detail, R.id.btn_receive);
		assertEquals("投 诉", receive.getText().toString());
		Activity dialog = click(receive);
		assertEquals(DialogActivity.class, dialog.getClass());
		Dialog complaint = ShadowDialog.getLatestDialog();
		// An empty complaint is refused with a toast, and the same dialog stays open for the
		// second attempt.
		click(complaint.findViewById(R.id.tv_enter));
		assertEquals("投诉内容不能为空", ShadowToast.getTextOfLatestToast());

		addImages((GridView) complaint.findViewById(R.id.gv_img), 2);
		assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
		((EditText) complaint.findViewById(R.id.et_content)).setText("发布者联系不上");
		click(complaint.findViewById(R.id.tv_enter));
		// Success is shown in a dialog rather than a toast, so all shown dialogs are searched for
		// its text.
		assertSame(detail, Launcher.top());
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> texts(d.getWindow().getDecorView()).toString().contains("投诉成功")));
		List<JsonObject> got = Launcher.backend.complaints(id);
		assertEquals(1, got.size());
		JsonObject c = got.get(0);
		assertEquals("Executor", c.get("role").getAsString());
		assertEquals("OFFLINEBOOST_COMPLAINT", c.get("type").getAsString());
		assertEquals("发布者联系不上", c.get("reason").getAsString());
		// pics is stored as a JSON array inside a string field, so it has to be parsed a second
		// time.
		JsonArray pics = JsonParser.parseString(c.get("pics").getAsString()).getAsJsonArray();
		assertEquals(2, pics.size());
		for (JsonElement pic : pics) { // 图片已传到存储上
			String url = pic.getAsString();
			// The storage key is the URL path without its leading slash. The search for '/' starts
			// just past '//': with '//' at index 5 and the next '/' at index 11, the key is the
			// substring from index 12.
			assertNotNull(Launcher.backend.storedObject(url.substring(url.indexOf('/', url.indexOf("//") + 2) + 1)));
		}
	}
}
