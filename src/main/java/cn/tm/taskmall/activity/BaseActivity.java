/*
 * Base activity that most screens extend, bundling the shared session state, a REST request
 * pipeline, image capture and upload, and notification-driven navigation. Session data lives in
 * preferences (the token) and in the application object (the current user), and setToken, setUsers
 * and getUsers keep the two in step. Every server call goes through request, which attaches the
 * token, shows common error toasts and, on an expired token, logs in again and repeats the call
 * once before calling back. Image flows run from showActionSheet to camera, gallery or crop
 * results, then getImageToken fetches credentials that upload uses to put the file to OSS.
 * Notifications open task screens through openTask, which fetches the task detail before starting
 * the screen chosen by executorScreen or publisherScreen.
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.AComprehension;
import cn.tm.taskmall.entity.AEAnswers;
import cn.tm.taskmall.entity.AErrands;
import cn.tm.taskmall.entity.AExecutorInquiry;
import cn.tm.taskmall.entity.AFamous;
import cn.tm.taskmall.entity.AOnLineBoosts;
import cn.tm.taskmall.entity.AOther;
import cn.tm.taskmall.entity.APAnswers;
import cn.tm.taskmall.entity.APErrands;
import cn.tm.taskmall.entity.APFamous;
import cn.tm.taskmall.entity.APInquiry;
import cn.tm.taskmall.entity.APOnLineBoost;
import cn.tm.taskmall.entity.APOther;
import cn.tm.taskmall.entity.Address;
import cn.tm.taskmall.entity.AnswersCommited;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.Notification;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.ActionSheet;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有二级页面的基类：会话(token、当前用户)、网络请求(403重新登录)、图片(拍照、相册、裁剪、OSS上传)、
 * 通知跳转任务详情以及各页面共用的请求。
 */
public class BaseActivity extends Activity {
	/** 请求码：拍照 */
	private static final int REQUEST_CAMERA = 7;
	/** 请求码：相册 */
	private static final int REQUEST_GALLERY = 8;
	/** 请求码：裁剪 */
	private static final int REQUEST_CROP = 9;
	/** 拍照和裁剪后的图片文件名 */
	private static final String TEMP_PHOTO = "temp_photo.png";

	/**
	 * Created lazily by complaints when still null; dismissProgress checks for null, so subclasses
	 * need not create it.
	 */
	public SVProgressHUD mSVProgressHUD;// 加载提示，由子类创建
	/**
	 * Read from the application object in onCreate and replaced by setUsers, so it stays null
	 * while nobody is logged in.
	 */
	public Users users;// 当前登录的用户
	/**
	 * The camera option points this at the target file before capture; saveBitmap reassigns it
	 * only after a successful write.
	 */
	public File tempFile;// 拍照或裁剪后保存的图片
	/**
	 * The camera option replaces this with a new empty list, so camera and gallery selections
	 * never mix.
	 */
	public ArrayList<String> mUploadImgPath = new ArrayList<String>();// 相册选取的图片路径
	/**
	 * Reset to 0 on every action sheet choice, so an upload sequence starts from the first path.
	 */
	public int pathIndex = 0;// 正在上传的图片序号
	/**
	 * Sent by getData only when stop is also set; setting just one of the pair sends neither.
	 */
	public Integer start;// 分页开始位置
	public Integer stop;// 分页结束位置
	public Date startDate;
	public Date stopDate;
	public TextView mRight;// 标题栏右侧按钮
	public Bitmap bitmap;// 裁剪返回的图片
	public boolean isItemClicked;
	/**
	 * Filled from the display metrics in onCreate, so the values are in pixels for the current
	 * orientation.
	 */
	public int imageMaxWidth;
	public int imageMaxHeight;

	/** 点击后暂时不可点击的图片，返回页面时恢复 */
	private List<ImageView> zoomedImageViews = new ArrayList<ImageView>();
	/**
	 * Created again on every bindWeChat call and kept only as the most recent instance.
	 */
	private IWXAPI wxApi;

	/**
	 * 请求结果回调
	 */
	public interface DataBackCallback {
		/**
		 * @param data 成功(200)时为服务器返回的JSON，其它情况为""
		 * @param code HTTP状态码，0网络异常，-1无网络
		 */
		void onDataBackListener(String data, int code);
	}

	/**
	 * Adds no methods; any implementation can be passed wherever a DataBackCallback is expected.
	 */
	public interface DataBackListener extends DataBackCallback {
	}

	/**
	 * Adds no methods; same contract as DataBackCallback.
	 */
	public interface OnDataBackListener extends DataBackCallback {
	}

	/**
	 * 弱引用当前页面的Handler，页面释放后不再处理消息
	 */
	public static class WeakHandler extends Handler {
		/**
		 * Holders must call get() and check for null, because the activity may already have been
		 * collected when a message runs.
		 */
		public final WeakReference<BaseActivity> activityRef;

		public WeakHandler(BaseActivity activity) {
			activityRef = new WeakReference<BaseActivity>(activity);
		}
	}

	/**
	 * Adds nothing over WeakHandler.
	 */
	public static class SafeHandler extends WeakHandler {
		public SafeHandler(BaseActivity activity) {
			super(activity);
		}
	}

	/**
	 * Adds nothing over WeakHandler; activityRef still holds a plain BaseActivity whatever T is.
	 */
	public static class CallbackHandler<T extends BaseActivity> extends WeakHandler {
		public CallbackHandler(BaseActivity activity) {
			super(activity);
		}
	}

	/**
	 * 点击图片全屏查看
	 */
	public class ZoomClickListener implements View.OnClickListener {
		/**
		 * The view disabled on click and later re-enabled through zoomedImageViews.
		 */
		private ImageView imageView;
		/**
		 * Passed to ZoomActivity under the "uri" extra along with the starting position.
		 */
		private String[] urls;
		private int position;

		public ZoomClickListener(ImageView imageView, String[] urls, int position) {
			this.imageView = imageView;
			this.urls = urls;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// 防止重复点击，返回页面时由setImageViewClickable恢复
			imageView.setClickable(false);
			// Recorded so setImageViewClickable can re-enable it; without this the image would
			// stay unclickable.
			zoomedImageViews.add(imageView);
			Intent intent = new Intent(BaseActivity.this, ZoomActivity.class);
			intent.putExtra("uri", urls);
			intent.putExtra("position", position);
			startActivity(intent);
		}
	}

	/**
	 * Behaves exactly like ZoomClickListener.
	 */
	public class ImageClickListener extends ZoomClickListener {
		public ImageClickListener(ImageView imageView, String[] urls, int position) {
			super(imageView, urls, position);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so the stack only holds activities that have
		// not been destroyed.
		ActivityStack.getInstance().addActivity(this);
		// Snapshot of the current user; a later login elsewhere is not seen until setUsers or a
		// new onCreate.
		users = getUsers(this);
		// Pixel size of the screen.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		imageMaxWidth = metrics.widthPixels;
		imageMaxHeight = metrics.heightPixels;
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so the stack no longer lists this activity by the time
		// teardown runs.
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	// ------------------------------ 会话 ------------------------------

	/**
	 * 关闭页面(在onDestroy中从页面栈移除，调用者可以边遍历页面栈边关闭)
	 */
	public void finish(Activity activity) {
		// Works on any activity, not only this one; the stack entry goes away later in that
		// activity's onDestroy.
		activity.finish();
	}

	public String getToken() {
		// Returns null when no login has stored a token; request passes that null on to
		// HttpRequester.
		return PreferencesUtils.getString(this, "token", null);
	}

	/**
	 * 保存登录返回的token和用户信息 {"user":{...},"token":{"token":"..."}}
	 */
	public void setToken(String result) {
		// The user is stored before the token, so a response with a valid "user" but no "token"
		// still updates the current user, and then the outer catch skips saving the token.
		try {
			JSONObject jsonObject = new JSONObject(result);
			try {
				// A malformed or missing "user" object is only logged, so the token is still saved
				// from the same response.
				Users user = new Gson().fromJson(jsonObject.getJSONObject("user").toString(), Users.class);
				if (user != null) {
					setUsers(user);
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Expects the nested shape {"token":{"token":"..."}}; a flat string here throws
			// JSONException and nothing is saved.
			PreferencesUtils.putString(this, "token", jsonObject.getJSONObject("token").getString("token"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 当前登录的用户，未登录时为null
	 */
	public Users getUsers(Context context) {
		// Requires the application class to be DataApplication, otherwise the cast throws
		// ClassCastException.
		return ((DataApplication) context.getApplicationContext()).getCurrentUser();
	}

	/**
	 * Updates both the field and the application copy so that later getUsers calls from other
	 * screens agree.
	 */
	public void setUsers(Users user) {
		this.users = user;
		((DataApplication) getApplication()).setCurrentUser(user);
	}

	/**
	 * 跳转登录页面
	 */
	public void Login() {
		startActivity(new Intent(this, LoginActivity.class));
	}

	// ------------------------------ 通用工具 ------------------------------

	/**
	 * 是否包含 " ' \ 符号
	 */
	public boolean isContains(String text) {
		// The text must not be null; for example "a'b" returns true and "abc" returns false.
		return text.contains("\"") || text.contains("'") || text.contains("\\");
	}

	/**
	 * 检查手机是否有SD卡
	 */
	public boolean hasSdcard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 判断是否安装微信
	 */
	public boolean isWeixinAvilible() {
		// Scans every installed package for the WeChat package name, so the cost grows with the
		// number of installed apps.
		List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(0);
		if (packageInfos != null) {
			for (int i = 0; i < packageInfos.size(); i++) {
				if (packageInfos.get(i).packageName.equals("com.tencent.mm")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 绑定微信：发起微信授权
	 */
	public void bindWeChat() {
		if (isWeixinAvilible()) {
			SendAuth.Req req = new SendAuth.Req();
			// Asks WeChat authorization for the user-info scope; the auth result comes back
			// through the WeChat SDK and not through this method.
			req.scope = "snsapi_userinfo";
			wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
			wxApi.sendReq(req);
		} else {
			ToastUtils.showMessage(this, "未检测到微信");
		}
	}

	/**
	 * 确认后拨打电话
	 */
	public void telPhoneAlertDialog(final String phone) {
		// The dialog only confirms; nothing is dialed unless the positive button is pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_title));
		builder.setMessage("确定拨打电话：" + phone + "？");
		builder.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// ACTION_CALL places the call directly without showing the dialer, which Android
				// allows only with the CALL_PHONE permission granted.
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 恢复ZoomClickListener点击后禁用的图片
	 */
	public void setImageViewClickable() {
		// Typically run when the screen is shown again after ZoomActivity closes, re-enabling
		// every image clicked since the last call.
		for (int i = 0; i < zoomedImageViews.size(); i++) {
			zoomedImageViews.get(i).setClickable(true);
		}
		// Cleared so the same views are not re-enabled again on the next call.
		zoomedImageViews.clear();
	}

	/**
	 * 提示框(由调用者显示和关闭)
	 */
	public SuspensionView createWaitingDialogView(String msg) {
		// 20dp converted to pixels; at density 3.0 the padding is 60px on each side.
		int padding = (int) (20 * getResources().getDisplayMetrics().density);
		TextView textView = new TextView(this);
		textView.setText(msg);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(16);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(padding, padding, padding, padding);
		// ARGB black with alpha 0xCC, roughly 80% opaque, behind white centered text.
		textView.setBackgroundColor(0xCC000000);
		return new SuspensionView(this, textView, SuspensionView.AnimDirectionType.DEFAULT,
				SVProgressHUD.SVProgressHUDMaskType.Black);
	}

	/**
	 * 显示提示1.5秒后关闭当前页面
	 */
	public void createWaitingView(String msg) {
		// The view is shown at once; only the delayed runnable dismisses it.
		final SuspensionView waitingView = createWaitingDialogView(msg);
		waitingView.show();
		// A Handler built with no looper argument uses the calling thread's looper, so this must
		// be called from the main thread.
		final CallbackHandler<BaseActivity> handler = new CallbackHandler<BaseActivity>(this);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// If the activity has already been collected, the runnable does nothing: the view
				// stays and no finish happens.
				BaseActivity activity = handler.activityRef.get();
				if (activity != null) {
					waitingView.dismiss();
					finish(activity);
				}
			}
		}, 1500);
	}

	/**
	 * 设置文字中[start,end)部分的颜色
	 */
	public SpannableStringBuilder setTextColor(String text, int start, int end, int color) {
		// start and end must lie within the text length, or setSpan throws; for "abc" with start 0
		// and end 1 only "a" is colored.
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	/**
	 * 解析聊天对象信息
	 */
	public ChatUsersInfo parseChatUsersInfoData(String json) {
		// Stays null when the JSON does not match ChatUsersInfo, so callers must check for null.
		ChatUsersInfo info = null;
		try {
			info = new Gson().fromJson(json, ChatUsersInfo.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return info;
	}

	// ------------------------------ 日期 ------------------------------

	/**
	 * 毫秒转换为 yyyy/MM/dd HH:mm
	 */
	public String longToDate(long time) {
		// A new formatter is built per call and formats in the device's default time zone.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(time));
	}

	public String getTime(Date date) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);
	}

	/**
	 * yyyy/MM/dd HH:mm 转换为毫秒，格式不对时为0
	 */
	public long StringToLong(String date) {
		try {
			// The text must match the pattern exactly; on failure 0 is returned, which callers
			// cannot tell apart from the epoch.
			return new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 倒计时文字，如 1天02时03分04秒
	 */
	public String longToTime(long millis) {
		// Negative input, such as a deadline already passed, is clamped so the output is
		// "00时00分00秒".
		if (millis < 0) {
			millis = 0;
		}
		// Example: 93784000 ms gives 93784 s, so days 1, hours (93784 % 86400) / 3600 = 2, minutes
		// (93784 % 3600) / 60 = 3, seconds 4, which yields "1天02时03分04秒".
		long seconds = millis / 1000;
		long days = seconds / 86400;
		long hours = seconds % 86400 / 3600;
		long minutes = seconds % 3600 / 60;
		long secs = seconds % 60;
		String time = String.format("%02d时%02d分%02d秒", hours, minutes, secs);
		// The day part is dropped when zero, so 3661000 ms gives "01时01分01秒".
		return days > 0 ? days + "天" + time : time;
	}

	// ------------------------------ 图片 ------------------------------

	/**
	 * 底部菜单：0拍照(请求码7)，1从相册选取最多maxCount张(请求码8，结果为select_result)
	 */
	public void showActionSheet(final String[] items, final int maxCount) {
		ActionSheet menu = new ActionSheet(this);
		menu.addItems(items);
		menu.setItemClickListener(new ActionSheet.MenuItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Reset for both choices so a new batch of uploads starts from index 0.
				pathIndex = 0;
				if (position == 0) {
					mUploadImgPath = new ArrayList<String>();
					// Fixed path on external storage, shared with saveBitmap, so each capture
					// overwrites the last one.
					tempFile = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO);
					// Deleting the old file first means a file found after capture was written by
					// this capture.
					if (tempFile.exists()) {
						tempFile.delete();
					}
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Without mounted storage no output file is given, and the camera app returns
					// only a small thumbnail in the result intent.
					if (hasSdcard()) {
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
					}
					startActivityForResult(intent, REQUEST_CAMERA);
				} else if (position == 1) {
					// The selected paths come back to onActivityResult under REQUEST_GALLERY, with
					// the built-in camera entry hidden and at most maxCount images allowed.
					MultiImageSelector.create()
							.showCamera(false)
							.count(maxCount)
							.multi()
							.start(BaseActivity.this, REQUEST_GALLERY);
				}
			}
		});
		menu.setCancelableOnTouchMenuOutside(true);
		menu.showMenu();
	}

	/**
	 * 系统裁剪，结果在请求码9的"data"中
	 */
	public void crop(Uri uri) {
		// Uses the system crop intent; devices without a handler for this action will throw
		// ActivityNotFoundException.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// 1:1 aspect and a 250x250 output; return-data true puts the cropped bitmap in the
		// result's "data" extra rather than in a file.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // 关闭面部识别
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CROP);
	}

	/**
	 * 保存图片到temp_photo.png，成功后tempFile指向它
	 */
	public void saveBitmap(Bitmap bitmap) {
		// Same path as the camera target, so saving replaces any earlier capture.
		File f = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO);
		if (f.exists()) {
			f.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(f);
			// Saved as lossless PNG; the quality value 100 has no effect on PNG.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			// Only reached after the write succeeded, so on IOException tempFile keeps its
			// previous value.
			tempFile = f;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取OSS上传凭证，成功时返回Images的JSON
	 * 
	 * @param type 图片类型(ASKING_IMG、ASKING_AUDIO)，可为null
	 */
	public void getImageToken(String type, DataBackCallback callback) {
		// With a null type the request goes out with no parameters.
		Map<String, String> params = new HashMap<String, String>();
		if (type != null) {
			params.put("type", type);
		}
		getResultData("/images/oss/tokens", params, callback);
	}

	/**
	 * 上传文件到OSS，回调返回文件地址，失败时返回""
	 */
	public void upload(final Images image, String path, String suffix, final DataBackCallback callback) {
		// A null image reports failure at once and synchronously, with code 0, before any OSS
		// client is created.
		if (image == null) {
			callback.onDataBackListener("", 0);
			return;
		}
		String endpoint = image.protocol + "://" + image.endpoint;
		// Example: resourceFolder "a", fileName "b" and suffix ".png" give the key "a/b.png".
		final String objectKey = image.resourceFolder + "/" + image.fileName + suffix;
		// STS temporary credentials from getImageToken; they must still be valid when the upload
		// runs.
		OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(image.accessId,
				image.accessSecret, image.securityToken);
		OSS oss = new OSSClient(getApplicationContext(), endpoint, credentialProvider);
		PutObjectRequest put = new PutObjectRequest(image.bucket, objectKey, path);
		// These parameters make OSS call the server after a successful put, so the server learns
		// about the file.
		Map<String, String> callbackParam = new HashMap<String, String>();
		callbackParam.put("callbackUrl", image.callbackUrl);
		callbackParam.put("callbackHost", image.callbackHost);
		callbackParam.put("callbackBody", image.callbackBody);
		callbackParam.put("callbackBodyType", image.callbackBodyType);
		put.setCallbackParam(callbackParam);
		// 回调在子线程，结果转到主线程
		oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
			@Override
			public void onSuccess(PutObjectRequest request, PutObjectResult result) {
				final String url = image.protocol + "://" + image.bucket + "." + image.endpoint + "/" + objectKey;
				LogUtils.logDebug("upload-->" + url);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onDataBackListener(url, 200);
					}
				});
			}

			@Override
			public void onFailure(PutObjectRequest request, ClientException clientException,
					ServiceException serviceException) {
				// Stays 0 for client-only failures such as network errors; a service error
				// replaces it with the HTTP status from OSS.
				int code = 0;
				if (clientException != null) {// 本地异常如网络异常等
					clientException.printStackTrace();
				}
				if (serviceException != null) {// 服务异常
					code = serviceException.getStatusCode();
					LogUtils.logError("ErrorCode", serviceException.getErrorCode());
					LogUtils.logError("RawMessage", serviceException.getRawMessage());
				}
				final int status = code;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onDataBackListener("", status);
					}
				});
			}
		});
	}

	// ------------------------------ 网络请求 ------------------------------

	private static final int GET = 0;
	/**
	 * Method codes used by request; any other value falls through to GET.
	 */
	private static final int POST = 1;
	private static final int PUT = 2;
	private static final int DELETE = 3;

	/**
	 * 带token发送请求。403且code为2(token过期)时用保存的账号重新登录后重试一次；
	 * code为3时提示服务器信息。回调在200时得到返回内容，其它情况为""。
	 */
	private void request(final int method, final String url, final Map<String, String> params,
			final DataBackCallback callback, final boolean retried) {
		// Runs once per response; for every path except a re-login attempt it ends by calling the
		// caller's callback exactly once.
		HttpRequester.ResultCallback resultCallback = new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String response, final int code) {
				// A 403 body carries a business code: 1 for bad parameters, 2 for an expired
				// token, 3 for an error with a "msg" to show.
				if (code == 403) {
					try {
						JSONObject jsonObj = new JSONObject(response);
						int c = jsonObj.getInt("code");
						// 1:参数错误；2:无效token(token过期)；3:业务处理错误,
						// 如：{"code":3,"msg":"标题不能为空"}
						if (c == 2 && !retried) {
							// Logs in again with the saved account; the caller's callback is
							// deferred until this finishes.
							LoginHelper.login(BaseActivity.this, false, null, null, new LoginHelper.LoginListener() {
								@Override
								public void onLoginListener(String result, int status) {
									if (status == 200) {
										// 保存token和自己的用户信息
										setToken(result);
										// Passing true means this retry cannot start another
										// re-login.
										request(method, url, params, callback, true);
									} else if (callback != null) {
										// A failed re-login reports the original 403 code with
										// empty data.
										callback.onDataBackListener("", code);
									}
								}
							});
							// Returning here keeps the callback from firing now; the retry or the
							// failed login will call it instead.
							return;
						} else if (c == 3) {
							// After the toast it falls through, so the callback still gets "" with
							// 403.
							ToastUtils.showMessage(BaseActivity.this, jsonObj.getString("msg"));
						}
					} catch (JSONException ex) {
						// A 403 body that is not JSON or lacks "code" shows the generic error and
						// still falls through to the callback.
						ToastUtils.showMessage(BaseActivity.this, getResources().getString(R.string.dialog_error));
					}
				} else if (code == 500) {
					ToastUtils.showMessage(BaseActivity.this, getResources().getString(R.string.dialog_error));
				} else if (code == 0) {
					// Code 0 means the request never got a response; other non-200 codes such as
					// 404 or -1 get no toast here.
					ToastUtils.showMessage(BaseActivity.this, getResources().getString(R.string.dialog_net_tip));
				}
				if (callback != null) {
					// The body is passed only on 200, so a 204 success or any error reaches
					// callers as "".
					callback.onDataBackListener(code == 200 ? response : "", code);
				}
			}
		};
		HttpRequester httpRequester = new HttpRequester();
		// Read at send time, which is why the retry after setToken uses the fresh token.
		String token = getToken();
		if (method == POST) {
			httpRequester.postRequest(this, url, params, token, resultCallback);
		} else if (method == PUT) {
			httpRequester.putRequest(this, url, params, token, resultCallback);
		} else if (method == DELETE) {
			httpRequester.deleteRequest(this, url, params, token, resultCallback);
		} else {
			httpRequester.getRequest(this, url, params, token, resultCallback);
		}
	}

	/**
	 * GET with no re-login done yet; params may be null.
	 */
	public void getResultData(String url, Map<String, String> params, DataBackCallback callback) {
		request(GET, url, params, callback, false);
	}

	public void postResultData(String url, Map<String, String> params, DataBackCallback callback) {
		request(POST, url, params, callback, false);
	}

	public void putResultData(String url, Map<String, String> params, DataBackCallback callback) {
		request(PUT, url, params, callback, false);
	}

	public void deleteResultData(String url, Map<String, String> params, DataBackCallback callback) {
		request(DELETE, url, params, callback, false);
	}

	/**
	 * 支付(成功为204)
	 */
	public void Payments(String url, Map<String, String> params, DataBackCallback callback) {
		// Sends the same POST as postResultData; callers treat 204 as success.
		request(POST, url, params, callback, false);
	}

	/**
	 * GET，带状态和分页(start、stop已设置时)
	 */
	public void getData(String url, String status, DataBackCallback callback) {
		// Example: status "OPEN" with start 0 and stop 9 sends status=OPEN&start=0&stop=9; a null
		// status is omitted.
		Map<String, String> params = new HashMap<String, String>();
		if (status != null) {
			params.put("status", status);
		}
		if (start != null && stop != null) {
			params.put("start", String.valueOf(start));
			params.put("stop", String.valueOf(stop));
		}
		getResultData(url, params, callback);
	}

	/**
	 * Same request as getData.
	 */
	public void getFromDataServer(String url, String status, DataBackCallback callback) {
		getData(url, status, callback);
	}

	// ------------------------------ 注册、找回密码 ------------------------------

	/**
	 * 获取图形验证码id {"id"}
	 */
	public void getCaptchaId(DataBackCallback callback) {
		// POST with no parameters; the new id comes back in the body.
		postResultData("/captcha", null, callback);
	}

	/**
	 * 手机号是否已注册 {"exist":bool}
	 */
	public void isRegister(String phone, DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", phone);
		getResultData("/individuals/exists", params, callback);
	}

	/**
	 * 发送短信验证码
	 * 
	 * @param type REGISTER 或 FETCH_PASSWORD
	 */
	public void getSmsYZM(String phone, String captcha, String type, final DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", phone);
		params.put("captcha", captcha);
		// Reads the captcha id from preferences, sending "" when none has been stored.
		params.put("captchaId", PreferencesUtils.getString(this, "captchaId", ""));
		params.put("type", type);
		postResultData("/codes", params, new DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int code) {
				// currentMillis plus 60000 ms gives the time until which a new code may not be
				// requested.
				if (code == 204) {// 已发送：60秒内不能再次获取(注册、找回密码页面的倒计时)
					((DataApplication) getApplication()).setLastUpdateTime(TimeUtils.currentMillis() + 60000);
				}
				// Forwarded for every code, so callback must not be null.
				callback.onDataBackListener(data, code);
			}
		});
	}

	/**
	 * 校验短信验证码，通过后进入设置密码页面
	 */
	public void verification(final String phone, final String type, final String smsCode, final String inviteCode) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", phone);
		params.put("code", smsCode);
		params.put("type", type);
		getResultData("/codes", params, new DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int code) {
				// Only 204 opens the password screen, carrying everything it needs to finish
				// registration or reset.
				if (code == 204) {
					Intent intent = new Intent(BaseActivity.this, SetPasswrodActivity.class);
					intent.putExtra("username", phone);
					intent.putExtra("code", smsCode);
					intent.putExtra("type", type);
					intent.putExtra("inviteCode", inviteCode);
					startActivity(intent);
				} else if (code == 400 || code == 404) {
					ToastUtils.showMessage(BaseActivity.this, "验证码错误");
				}
			}
		});
	}

	// ------------------------------ 收货地址 ------------------------------

	public void getAddressList(DataBackCallback callback) {
		getResultData("/users/addresses", null, callback);
	}

	public void addAddress(Address address, DataBackCallback callback) {
		postResultData("/users/addresses", addressParams(address), callback);
	}

	public void updateAddress(Address address, DataBackCallback callback) {
		putResultData("/users/addresses", addressParams(address), callback);
	}

	public void delAddress(String id, DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		deleteResultData("/users/addresses", params, callback);
	}

	/**
	 * Fields that are null are left out, so an update sends only what is set and an add sends no
	 * "id" when none exists.
	 */
	private Map<String, String> addressParams(Address address) {
		Map<String, String> params = new HashMap<String, String>();
		putIfNotNull(params, "id", address.id);
		putIfNotNull(params, "receiver", address.receiver);
		putIfNotNull(params, "contact", address.contact);
		putIfNotNull(params, "province", address.province);
		putIfNotNull(params, "city", address.city);
		putIfNotNull(params, "district", address.district);
		putIfNotNull(params, "adcode", address.adcode);
		putIfNotNull(params, "addr", address.addr);
		putIfNotNull(params, "postcode", address.postcode);
		putIfNotNull(params, "isDefault", address.isDefault);
		return params;
	}

	/**
	 * Keeps optional values out of the request instead of sending them as empty or "null".
	 */
	private void putIfNotNull(Map<String, String> params, String key, String value) {
		if (value != null) {
			params.put(key, value);
		}
	}

	// ------------------------------ 签到、关注、消息 ------------------------------

	/**
	 * 签到 {num, type, skuName}
	 */
	public void signIn(DataBackCallback callback) {
		postResultData("/accounts/points", null, callback);
	}

	/**
	 * 关注的用户列表
	 */
	public void getFollows(String keyword, DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		// A null keyword sends no filter, listing all follows.
		putIfNotNull(params, "keyword", keyword);
		getResultData("/users/follows", params, callback);
	}

	/**
	 * 关注用户(toUid)，或关注/取消关注问题(askingId)
	 */
	public void setFollows(String toUid, String askingId, boolean follow, DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		putIfNotNull(params, "toUid", toUid);
		putIfNotNull(params, "askingId", askingId);
		// Always sent, as "true" or "false"; toUid or askingId picks what is being followed.
		params.put("follow", String.valueOf(follow));
		postResultData("/users/follows", params, callback);
	}

	/**
	 * 取消关注用户
	 */
	public void deleteFollows(String toUid, DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("toUid", toUid);
		deleteResultData("/users/follows", params, callback);
	}

	/**
	 * 与某用户的会话信息 ChatUsersInfo
	 */
	public void getNotifications(String toUid, DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("toUid", toUid);
		getResultData("/notifications/users", params, callback);
	}

	/**
	 * 聊天记录
	 * 
	 * @param toTime 早于此时间的记录(0不限)
	 * @param time 晚于此时间的记录(0不限)
	 */
	public void chatListIdContent(String chatListId, String type, long toTime, long time, DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("chatListId", chatListId);
		putIfNotNull(params, "type", type);
		// Both bounds are always sent, with 0 meaning no bound.
		params.put("toTime", String.valueOf(toTime));
		params.put("time", String.valueOf(time));
		getResultData("/notifications", params, callback);
	}

	/**
	 * 标记通知已读
	 */
	public void markRead(String notificationId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", notificationId);
		params.put("status", "READ");
		// A null callback is allowed because request checks for null before calling back.
		putResultData("/notifications", params, null);
	}

	// ------------------------------ 接单者测试 ------------------------------

	public void getTestQuestions(DataBackCallback callback) {
		getResultData("/executors/tests/questions", null, callback);
	}

	/**
	 * 回答一道测试题(选项序号)
	 */
	public void answer(String questionId, int index, DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		// The option index is sent as a decimal string, for example 2 becomes "2".
		params.put("answer", String.valueOf(index));
		postResultData("/executors/tests/questions/" + questionId, params, callback);
	}

	/**
	 * 提交测试 {title, award, correctQuesNum}
	 */
	public void commit(DataBackCallback callback) {
		postResultData("/executors/tests/questions", null, callback);
	}

	// ------------------------------ 发布者任务 ------------------------------

	/**
	 * 修改问卷，为null的项不修改
	 * 
	 * @param award 赏金(元)
	 */
	public void updateInquiries(String title, String description, String content, String sampleNum, String award,
			String inquiryId, DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		putIfNotNull(params, "title", title);
		putIfNotNull(params, "description", description);
		putIfNotNull(params, "content", content);
		putIfNotNull(params, "sampleNum", sampleNum);
		if (award != null) {// 以分为单位
			// Converted to an int after DecimalMath.multiply2 with 100; if that returns 1250.0 for
			// "12.5", "1250" is sent, and input that is not a number throws NumberFormatException
			// here.
			params.put("award", String.valueOf((int) DecimalMath.multiply2(Double.parseDouble(award), 100)));
		}
		putResultData("/publishers/inquiries/" + inquiryId, params, callback);
	}

	/**
	 * 在线助力(moduleType为null)或电商任务的路径
	 */
	private String boostPath(String boostId, String moduleType) {
		// Example: id "7" with moduleType "ECOMMERCE" gives "/publishers/ecommerces/7", and with
		// null gives "/publishers/onlineboosts/7".
		return (moduleType != null ? "/publishers/ecommerces/" : "/publishers/onlineboosts/") + boostId;
	}

	/**
	 * 各状态人数 OnLineQuantities
	 */
	public void getQuantities(String boostId, String moduleType, DataBackCallback callback) {
		getResultData(boostPath(boostId, moduleType) + "/quantities", null, callback);
	}

	/**
	 * 录入任务码 {successNum}
	 */
	public void enterCodes(String code, String boostId, String moduleType, DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		// A single code is wrapped as a one-item JSON array, so "A1" is sent as ["A1"].
		params.put("codes", "[\"" + code + "\"]");
		postResultData(boostPath(boostId, moduleType) + "/codes", params, callback);
	}

	public void cancelOnLineBoost(String boostId, String moduleType, DataBackCallback callback) {
		// PUT with no body to the cancels path of the boost or e-commerce task.
		putResultData(boostPath(boostId, moduleType) + "/cancels", null, callback);
	}

	public void deleteOnLineBoost(String boostId, String status, String moduleType, DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		// Status is sent only when given.
		putIfNotNull(params, "status", status);
		deleteResultData(boostPath(boostId, moduleType), params, callback);
	}

	/**
	 * 暂停问题
	 */
	public void cancelAskings(String askingId, DataBackCallback callback) {
		putResultData("/publishers/askings/" + askingId + "/cancels", null, callback);
	}

	/**
	 * 删除问题
	 * 
	 * @param delType PUBLISHERS 或 EXECUTORS
	 */
	public void delAsking(String askingId, String delType, String status, DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		putIfNotNull(params, "status", status);
		// delType must not be null; "PUBLISHERS" gives "/publishers/askings/<id>".
		deleteResultData("/" + delType.toLowerCase() + "/askings/" + askingId, params, callback);
	}

	/**
	 * 追问
	 */
	public void askingExtras(String askingId, String toUid, String publisherId, String content, String[] pics,
			String[] audios, DataBackCallback callback) {
		Gson gson = new Gson();
		Map<String, String> params = new HashMap<String, String>();
		putIfNotNull(params, "toUid", toUid);
		putIfNotNull(params, "publisherId", publisherId);
		putIfNotNull(params, "content", content);
		if (pics != null) {
			// Serialized as a JSON array, for example {"a","b"} becomes ["a","b"]; null arrays are
			// left out.
			params.put("pics", gson.toJson(pics));
		}
		if (audios != null) {
			// Audio paths go out under the singular key "audio".
			params.put("audio", gson.toJson(audios));
		}
		postResultData("/publishers/askings/" + askingId + "/extras", params, callback);
	}

	/**
	 * 取消满意的回答
	 */
	public void deleteSatisfactionsAnswers(String askingId, String uid, DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		deleteResultData("/publishers/askings/" + askingId + "/satisfactions/answers", params, callback);
	}

	/**
	 * 提醒用户
	 */
	public void reminds(String url, String uid, DataBackCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		// The caller supplies the full path, so one method serves every remind endpoint.
		postResultData(url, params, callback);
	}

	/**
	 * 商品库存
	 */
	public void getProductsStocks(String productId, DataBackCallback callback) {
		// GET with no parameters for the stock of one product.
		getResultData("/credits/products/" + productId + "/stocks", null, callback);
	}

	/**
	 * 投诉、退款、补款，完成后关闭页面(成功时结果码为1)
	 * 
	 * @param role Executor投诉，Publisher退款，""补款
	 */
	public void complaints(Map<String, String> params, final String role) {
		// Created here if the subclass has none, so the spinner can always be shown.
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
		mSVProgressHUD.showWithStatus("请稍候...");
		postResultData("/complaints", params, new DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int code) {
				mSVProgressHUD.dismiss();
				// Success is 204; the toast is skipped for the executor role.
				if (code == 204) {
					if (!"Executor".equals(role)) {
						ToastUtils.showMessage(BaseActivity.this, "提交成功，等待管理员处理");
					}
					// Result code 1 lets the caller know the submission went through.
					setResult(1);
				}
				// The page closes on every outcome, including failures.
				finish(BaseActivity.this);
			}
		});
	}

	// ------------------------------ 通知跳转任务详情 ------------------------------

	/**
	 * 任务类型对应的详情请求和页面
	 */
	private static class TaskScreen {
		final String path;// 请求路径(后接任务id)
		final Class<?> screen;// 详情页面
		/**
		 * Must be Serializable so the parsed detail can travel as an intent extra.
		 */
		final Class<? extends Serializable> entity;// 详情数据
		final String idKey;// 页面读取任务id的key
		final String dataKey;// 页面读取详情数据的key

		TaskScreen(String path, Class<?> screen, Class<? extends Serializable> entity, String idKey, String dataKey) {
			this.path = path;
			this.screen = screen;
			this.entity = entity;
			this.idKey = idKey;
			this.dataKey = dataKey;
		}
	}

	/**
	 * 接单者的任务详情
	 */
	private TaskScreen executorScreen(String taskType) {
		// Maps a notification task type to its executor-side endpoint, screen and extra keys;
		// unknown types return null and openTask then only hides the spinner.
		if ("INQUIRY".equals(taskType)) {
			return new TaskScreen("/executors/inquiries/", QuestionnaireDetailActivity.class, AExecutorInquiry.class,
					"inquiryId", "inquiry");
		} else if ("COMPREHENSION".equals(taskType)) {
			return new TaskScreen("/executors/comprehensions/", GuessDetailActivity.class, AComprehension.class,
					"comprehensionId", "mAcomprehension");
		} else if ("OFFLINEBOOST".equals(taskType)) {
			return new TaskScreen("/executors/offlineboosts/", FamousDetailActivity.class, AFamous.class, "boostId",
					"mAFamous");
		} else if ("ONLINEBOOST".equals(taskType)) {
			return new TaskScreen("/executors/onlineboosts/", OnReviewsDetailActivity.class, AOnLineBoosts.class,
					"boostId", "mAOnLineBoosts");
		} else if ("ECOMMERCE".equals(taskType)) {
			// Shares the online boost screen and entity; openTask adds moduleType to tell them
			// apart.
			return new TaskScreen("/executors/ecommerces/", OnReviewsDetailActivity.class, AOnLineBoosts.class,
					"boostId", "mAOnLineBoosts");
		} else if ("ASKING".equals(taskType)) {
			return new TaskScreen("/executors/askings/", AnswersDetailActivity.class, AEAnswers.class, "askingId",
					"AEAnswers");
		} else if ("ERRAND".equals(taskType)) {
			return new TaskScreen("/executors/errands/", ErrandsDetailActivity.class, AErrands.class, "errandId",
					"mAErrands");
		} else if ("OTHER".equals(taskType)) {
			return new TaskScreen("/executors/others/", OtherDetailActivity.class, AOther.class, "otherId", "mAOther");
		}
		return null;
	}

	/**
	 * 发布者的任务管理页面
	 */
	private TaskScreen publisherScreen(String taskType) {
		// Publisher-side mapping; it has no COMPREHENSION entry, so that type yields null.
		if ("INQUIRY".equals(taskType)) {
			return new TaskScreen("/publishers/inquiries/", PQuestionnaireDetailActivity.class, APInquiry.class,
					"taskId", "mApInquiry");
		} else if ("OFFLINEBOOST".equals(taskType)) {
			return new TaskScreen("/publishers/offlineboosts/", PFamousActivity.class, APFamous.class, "boostId",
					"mApFamous");
		} else if ("ONLINEBOOST".equals(taskType)) {
			return new TaskScreen("/publishers/onlineboosts/", POnLineBoostActivity.class, APOnLineBoost.class,
					"boostId", "mAPOnLineBoost");
		} else if ("ECOMMERCE".equals(taskType)) {
			return new TaskScreen("/publishers/ecommerces/", POnLineBoostActivity.class, APOnLineBoost.class,
					"boostId", "mAPOnLineBoost");
		} else if ("ASKING".equals(taskType)) {
			return new TaskScreen("/publishers/askings/", PAnswersInprogressOrFinshedActivity.class, APAnswers.class,
					"askingId", "APAnswers");
		} else if ("ERRAND".equals(taskType)) {
			return new TaskScreen("/publishers/errands/", PErrandsActivity.class, APErrands.class, "errandId",
					"mAPErrands");
		} else if ("OTHER".equals(taskType)) {
			return new TaskScreen("/publishers/others/", POtherActivity.class, APOther.class, "otherId", "mAPOther");
		}
		return null;
	}

	/**
	 * Safe to call when no spinner exists or it is already hidden.
	 */
	private void dismissProgress() {
		if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
			mSVProgressHUD.dismiss();
		}
	}

	/**
	 * 请求任务详情后打开对应页面
	 */
	private void openTask(final Notification notification, final TaskScreen taskScreen, final Users user) {
		// Unsupported task types end here with the spinner hidden and no screen opened.
		if (taskScreen == null) {
			dismissProgress();
			return;
		}
		// Goes through getData, so the task status and any start and stop set on this activity are
		// sent too.
		getData(taskScreen.path + notification.taskId, notification.taskStatus, new DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int code) {
				Serializable detail = null;
				// Non-200 replies arrive as "", leaving detail null.
				if (!data.equals("")) {
					try {
						detail = new Gson().fromJson(data, taskScreen.entity);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}
				// A failed or unparseable detail opens nothing; any error toast has already come
				// from request.
				if (detail == null) {
					dismissProgress();
					return;
				}
				final Intent intent = new Intent(BaseActivity.this, taskScreen.screen);
				// The id, status and detail go under the keys the target screen reads.
				intent.putExtra(taskScreen.idKey, notification.taskId);
				intent.putExtra("status", notification.taskStatus);
				intent.putExtra(taskScreen.dataKey, detail);
				// Only e-commerce tasks get moduleType, since they share a screen with online
				// boosts.
				if ("ECOMMERCE".equals(notification.taskType)) {
					intent.putExtra("moduleType", "ECOMMERCE");
				}
				// 接单者的问题(未开始或已关闭的除外)先取自己的回答
				if (detail instanceof AEAnswers && user != null && !"OPENED".equals(((AEAnswers) detail).status)
						&& !"CLOSED".equals(((AEAnswers) detail).status)) {
					// The screen opens whatever this second request returns; the answer is
					// attached only when it parses.
					getData("/executors/askings/" + notification.taskId + "/my/answers", ((AEAnswers) detail).status,
							new DataBackCallback() {
								@Override
								public void onDataBackListener(String result, int code) {
									if (!result.equals("")) {
										try {
											AnswersCommited answersCommited = new Gson().fromJson(result,
													AnswersCommited.class);
											if (answersCommited != null) {
												intent.putExtra("AnswersCommited", answersCommited);
											}
										} catch (JsonSyntaxException e) {
											e.printStackTrace();
										}
									}
									startActivity(intent);
									dismissProgress();
								}
							});
					// Returning keeps the screen from starting twice; the inner callback starts
					// it.
					return;
				}
				// Task types other than an in-progress executor question open straight away.
				startActivity(intent);
				dismissProgress();
			}
		});
	}

	/**
	 * 打开接单者的任务详情
	 */
	public void getDetail(Notification notification, Users user) {
		// Uses the executor mapping for the notification's task type.
		openTask(notification, executorScreen(notification.taskType), user);
	}

	/**
	 * 打开发布者的任务管理页面
	 */
	public void getPublisherData(Notification notification, Users user) {
		// Uses the publisher mapping; the AEAnswers branch in openTask never applies here.
		openTask(notification, publisherScreen(notification.taskType), user);
	}
}
