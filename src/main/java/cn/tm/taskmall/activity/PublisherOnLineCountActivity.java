/*
 * Edits one step of an online task and returns it to the caller. It loads an existing step from
 * the launching intent or starts a new one, then lets the user set a link, detail text, a time
 * limit, whether the worker must submit pictures and/or text, and attached images. Image uploads
 * run one path at a time: fetch a token, upload, append the returned string to the adapter's
 * array, then move on only after that succeeds. Saving validates the input and returns the step
 * with result code 2. Deleting returns null with the same code. Every listener reads and mutates
 * the shared steps field.
 */
package cn.tm.taskmall.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.OnLineSteps;
import cn.tm.taskmall.view.ActionSheet;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: PublisherOnLineCountActivity
 * @Description: 步骤详情页
 * 
 */
public class PublisherOnLineCountActivity extends BaseActivity {

	private TextView titleText, countText, imgText, textText;
	private TextView timeText;
	private EditText urlEdit, detailEdit;
	private Button saveButton;
	private RelativeLayout menuLayout, rightLayout;
	private LinearLayout textLayout, timeLayout, imgLayout;
	/**
	 * UI checkbox state; these are turned into the commitPic/commitText "YES"/"NO" strings only
	 * when validateSteps runs on save.
	 */
	private boolean imgSelected, textSelected;
	private OnLineSteps steps = new OnLineSteps();
	private GridView gridView;
	private OnLineSetpsAdapter stepsAdapter;
	/**
	 * Rebuilt each time the duration sheet opens, so the click index always matches the list
	 * currently shown.
	 */
	private String[] durationItems;
	private View lineView;
	private int clickedPosition;
	private String type;
	/**
	 * Scratch list that is cleared and refilled after each successful upload.
	 */
	private List<String> picList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: views must exist before initData fills them, and listeners read the steps
		// object that initData sets.
		initViews();
		initData();
		initListeners();
	}

	@SuppressLint("NewApi")
	private void initViews() {
		setContentView(R.layout.publisher_onreviews_addcount);
		titleText = (TextView) findViewById(R.id.tv_title);
		mRight = (TextView) findViewById(R.id.tv_search);

		imgText = (TextView) findViewById(R.id.tv_img);
		textText = (TextView) findViewById(R.id.tv_text);
		menuLayout = (RelativeLayout) findViewById(R.id.btn_menu);
		rightLayout = (RelativeLayout) findViewById(R.id.btn_right);

		timeLayout = (LinearLayout) findViewById(R.id.ll_time);
		imgLayout = (LinearLayout) findViewById(R.id.ll_img);
		textLayout = (LinearLayout) findViewById(R.id.ll_text);

		countText = (TextView) findViewById(R.id.tv_count);
		timeText = (TextView) findViewById(R.id.tv_time);
		lineView = findViewById(R.id.line);
		urlEdit = (EditText) findViewById(R.id.et_url);
		detailEdit = (EditText) findViewById(R.id.et_detail);
		saveButton = (Button) findViewById(R.id.btn_save);
		gridView = (GridView) findViewById(R.id.gv);
		// Creates the progress HUD only if one was not already assigned.
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
	}

	@SuppressLint("NewApi")
	private void initData() {
		titleText.setText(getResources().getString(R.string.onreviews));
		Intent intent = getIntent();
		// Defaults to -1 when the extra is missing, which would display as "第 -1 步".
		int position = intent.getIntExtra("count", -1);
		steps = (OnLineSteps) intent.getSerializableExtra("OnLineSteps");
		type = intent.getStringExtra("type");

		// A null step means a new step. A non-null type marks the e-commerce variant, which starts
		// with no time limit (null duration); otherwise the default is 3600 seconds, one hour.
		if (steps == null) {
			steps = new OnLineSteps();
			if (type != null) {// 如果是电商任务
				titleText.setText(getResources().getString(R.string.electricity));
				timeText.setText("不限时");
				steps.duration = null;
			} else {
				steps.duration = 3600;
			}
		} else {
			// Only an existing step gets the delete action in the right-hand header slot.
			mRight.setText("删除");
			mRight.setBackground(null);
			rightLayout.setVisibility(View.VISIBLE);
			if (steps.url != null) {
				urlEdit.setText(steps.url);
				urlEdit.setSelection(steps.url.length());
			}

			detailEdit.setText(steps.comment);
			detailEdit.setSelection(steps.comment.length());

			if (steps.duration != null) {
				// Duration is stored in seconds and shown in whole hours, e.g. 7200 / 3600.0 gives
				// 2.0, cast to 2, shown as "2小时".
				timeText.setText((int) DecimalMath.divide2(steps.duration.intValue(), 3600.0, 1) + "小时");
			}

			// Restores the checkbox icons and flags from the stored "YES" values so that a re-save
			// keeps them.
			if (steps.commitPic.equals("YES")) {
				Drawable img = getResources().getDrawable(R.drawable.selected);
				imgSelected = true;
				img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
				imgText.setCompoundDrawables(img, null, null, null);
				imgText.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.x20));
			}
			if (steps.commitText.equals("YES")) {
				Drawable text = getResources().getDrawable(R.drawable.selected);
				textSelected = true;
				text.setBounds(0, 0, text.getMinimumWidth(), text.getMinimumHeight());
				textText.setCompoundDrawables(text, null, null, null);
				textText.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.x20));
			}
		}
		countText.setText("第 " + position + " 步");
		// From here on the adapter holds the picture list; the grid click and upload code read it
		// back via getOnlineSteps. steps.pic may be null for a new step.
		stepsAdapter = new OnLineSetpsAdapter(this, steps.pic, null);
		gridView.setAdapter(stepsAdapter);
	}

	private void initListeners() {
		timeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Applies the action-sheet theme before the sheet is built.
				setTheme(R.style.ActionSheetStyleIOS7);
				showDurationSheet();
			}
		});

		rightLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returning a null step with result code 2 tells the caller the step was removed.
				finishWithSteps(null);
				KeyboardUtils.hideKeyboard(PublisherOnLineCountActivity.this);
				finish(PublisherOnLineCountActivity.this);
			}
		});

		menuLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(PublisherOnLineCountActivity.this);
				finish(PublisherOnLineCountActivity.this);
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(PublisherOnLineCountActivity.this);
				String url = urlEdit.getText().toString();
				// The link is optional; when empty, steps.url keeps whatever value it already had.
				if (!TextUtils.isEmpty(url)) {
					if (!RegexUtils.isValidUrl(url)) {
						ToastUtils.showMessage(PublisherOnLineCountActivity.this, "请填写正确的链接地址");
						return;
					} else if (url.contains("\\") || url.contains("\"") || url.contains("\'")) {
						ToastUtils.showMessage(PublisherOnLineCountActivity.this, "任务链接中不能包含\" ' \\ 符号");
						return;
					} else {
						steps.url = url;
					}
				}

				String detail = detailEdit.getText().toString();
				boolean isValid = false;
				if (!TextUtils.isEmpty(detail)) {
					if (detail.contains("\\") || detail.contains("\"") || detail.contains("\'")) {
						ToastUtils.showMessage(PublisherOnLineCountActivity.this, "步骤详情中不能包含\" ' \\ 符号");
						return;
					} else {
						// Turns each real newline into the two characters backslash and n, so
						// "a⏎b" becomes a\nb (four characters) in the stored comment.
						detail = detail.replaceAll("\n", "\\\\n");
						steps.comment = detail;
						// Both branches call the same validator; the timed versus untimed
						// difference is handled inside validateSteps.
						if (steps.duration != null) {
							isValid = validateSteps();
						} else {// 如果是电商任务
							isValid = validateSteps();
						}
						if (isValid) {
							finishWithSteps(steps);
						}
					}
				} else {
					ToastUtils.showMessage(PublisherOnLineCountActivity.this, "步骤详情不能为空");
				}
			}

			// Maps the two checkbox flags onto "YES"/"NO". Having neither selected is rejected
			// only for a timed step (non-null duration); an untimed e-commerce step may require
			// neither.
			protected boolean validateSteps() {
				if (imgSelected || textSelected) {
					if (imgSelected && textSelected) {
						steps.commitPic = "YES";
						steps.commitText = "YES";
					} else if (imgSelected) {
						steps.commitPic = "YES";
						steps.commitText = "NO";
					} else if (textSelected) {
						steps.commitPic = "NO";
						steps.commitText = "YES";
					}
				} else {
					steps.commitPic = "NO";
					steps.commitText = "NO";
					if (steps.duration != null) {
						ToastUtils.showMessage(PublisherOnLineCountActivity.this, "提交图片和提交提交文字必须选择一项");
						return false;
					}
				}
				return true;
			}
		});

		imgLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Drawable drawable;
				if (!imgSelected) {
					drawable = getResources().getDrawable(R.drawable.selected);
					imgSelected = true;
				} else {
					drawable = getResources().getDrawable(R.drawable.select_no);
					imgSelected = false;
					// Unchecking clears both stored flags, but validateSteps recomputes them from
					// the booleans at save, so the booleans decide.
					steps.commitPic = "NO";
					steps.commitText = "NO";
				}
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				imgText.setCompoundDrawables(drawable, null, null, null);
				imgText.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.x20));
			}
		});

		textLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Drawable drawable;
				if (!textSelected) {
					drawable = getResources().getDrawable(R.drawable.selected);
					textSelected = true;
				} else {
					drawable = getResources().getDrawable(R.drawable.select_no);
					textSelected = false;
					steps.commitPic = "NO";
					steps.commitText = "NO";
				}
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				textText.setCompoundDrawables(drawable, null, null, null);
				textText.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.x20));
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LogUtils.logInfo("item-->" + position);
				clickedPosition = position;
				// Re-reads the pictures from the adapter, since uploads may have changed them
				// since the last click.
				steps.pic = stepsAdapter.getOnlineSteps();
				// smartPosition is the number of free slots passed to the picker. It stays 5 when
				// there are no pictures or an existing picture is tapped; with 3 pictures and the
				// add slot tapped it becomes 5 - 3 = 2.
				int smartPosition = 5;
				if (steps.pic != null && position >= steps.pic.length) {
					if (steps.pic.length >= 5) {
						ToastUtils.showMessage(PublisherOnLineCountActivity.this, "最多上传5张图片");
						return;
					} else {
						smartPosition = 5 - steps.pic.length;
					}
				}
				if (steps.pic == null) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" }, smartPosition);
				} else if (position == steps.pic.length) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" }, smartPosition);
				} else {
					// Opens the zoom view with the whole array plus the tapped index so the viewer
					// can page through it.
					Intent intent = new Intent(PublisherOnLineCountActivity.this, ZoomActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("uri", steps.pic);
					intent.putExtra("position", position);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

	}

	/**
	 * The parameter shadows the field, so delete can pass null while save passes the field.
	 */
	private void finishWithSteps(OnLineSteps steps) {
		Intent intent = new Intent();

		Bundle bundle = new Bundle();
		bundle.putSerializable("OnLineSteps", steps);
		intent.putExtras(bundle);

		setResult(2, intent);
		finish(this);
	}

	private void showDurationSheet() {
		ActionSheet actionSheet = new ActionSheet(this);
		if (type != null) {
			// The e-commerce list has four items, where index 3 means no limit; the normal list
			// has five, where index 3 is 24 hours.
			durationItems = new String[] { "1小时", "2小时", "3小时", "不限时" };
		} else {
			durationItems = new String[] { "1小时", "2小时", "3小时", "24小时", "48小时" };
		}
		actionSheet.addItems(durationItems);
		actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {

			@Override
			public void onItemClick(int position) {
				timeText.setText(durationItems[position]);
				switch (position) {
				case 0:
					steps.duration = 3600;
					break;
				case 1:
					steps.duration = 7200;
					break;
				case 2:
					steps.duration = 10800;
					break;
				case 3:
					// Index 3 depends on which list was shown: null (no limit) for e-commerce,
					// otherwise 24 * 3600 = 86400 seconds.
					steps.duration = type != null ? null : Integer.valueOf(24 * 3600);
					break;
				case 4:
					// 48 * 3600 = 172800 seconds; this index exists only in the normal list.
					steps.duration = 48 * 3600;
					break;
				default:
					steps.duration = null;
					break;
				}
			}
		});
		actionSheet.setCancelableOnTouchMenuOutside(true);
		actionSheet.showMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery result: the selected paths are stored in mUploadImgPath and the chain starts at
		// the inherited pathIndex.
		if (requestCode == 8) {// 相册
			if (data != null && resultCode == RESULT_OK) {
				mUploadImgPath = data.getStringArrayListExtra("select_result");
				if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
					uploadPic(mUploadImgPath.get(pathIndex));
				}
			}
		} else if (requestCode == 7) {
			if (hasSdcard()) {
				tempFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.png");
				if (tempFile.exists()) {
					LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
					uploadPic(tempFile.getPath());
				}
			} else {
				ToastUtils.showMessage(this, "未找到存储卡，无法存储照片！");
			}
		}
		// The base class still receives every result after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void uploadPic(final String path) {
		// Shows the HUD only if it is not already up, so chained uploads share one spinner until
		// the last one finishes.
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("正在上传图片...");
		}
		try {
			LogUtils.logDebug("本地地址--->  " + path);
			getImageToken(null, new DataBackCallback() {

				@Override
				public void onDataBackListener(String result, int statusCode) {
					// Only an HTTP 200 token response continues to the upload; any other status
					// hides the spinner and stops the chain.
					if (statusCode == 200) {
						uploadImageData(result, path);
					} else {
						mSVProgressHUD.dismiss();
					}
				}
			});
		} catch (Exception e) {
			// On a synchronous failure, the temporary camera file is removed.
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	protected void uploadImageData(String result, final String path) {
		Gson gson = new Gson();
		Images image = null;
		try {
			// If the JSON is malformed, image stays null and is still passed to upload.
			image = gson.fromJson(result, Images.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		upload(image, path, ".jpg", new DataBackCallback() {

			@Override
			public void onDataBackListener(String data, int statusCode) {
				// A non-empty data string is the uploaded image reference; an empty string means
				// failure. For example, adapter [a, b] plus data c gives [a, b, c].
				if (!data.equals("")) {
					picList.clear();

					String[] picArrays = stepsAdapter.getOnlineSteps();
					if (picArrays != null) {
						for (int j = 0; j < picArrays.length; j++) {
							picList.add(picArrays[j]);
						}
					}

					picList.add(data);
					String[] array = new String[picList.size()];
					for (int i = 0; i < picList.size(); i++) {
						array[i] = picList.get(i);
					}
					steps.pic = array;
					// Writes the new array to both steps and the adapter, keeping them in sync for
					// the grid click and for save.
					stepsAdapter.setOnLineSteps(steps.pic);
					stepsAdapter.notifyDataSetChanged();

					// 添加成功，才可上传下一个
					if (pathIndex < mUploadImgPath.size() - 1) {// 说明还有图片未上传
						pathIndex++;
						uploadPic(mUploadImgPath.get(pathIndex));
					} else {
						ToastUtils.showMessage(PublisherOnLineCountActivity.this, "图片上传成功");
						if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismiss();
						}
					}
				} else {
					ToastUtils.showMessage(PublisherOnLineCountActivity.this, "图片上传失败");
					if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
						mSVProgressHUD.dismiss();
					}
				}
			}
		});
	}
}
