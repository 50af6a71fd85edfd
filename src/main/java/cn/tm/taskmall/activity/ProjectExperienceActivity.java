/*
 * Lets the user fill in and submit one project or activity experience: a title, a description, a
 * start and stop time, a region, and up to nine pictures. onViewsReady sets the labels for the
 * account type, loads the region data and builds the time and city pickers. Picture uploads run
 * one at a time. Each one fetches a token and then uploads, appending the returned URL to
 * resourceProject.pics and the grid adapter. On commit the input is checked and posted to
 * "/publishers/resources/experiences". A 200 reply opens a dialog with request code 4, and when
 * that dialog returns result 1 the filled resourceProject goes back to the caller. The adcode
 * field is written by the city picker and read by checkInput and submitProject.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LocationUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.LocationAmap;
import cn.tm.taskmall.entity.ResourceProject;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.OptionsPickerView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.TimePickerView;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectExperienceActivity extends BaseMenuDetailActivity implements View.OnClickListener {

	private EditText titleEdit;// 项目主题
	private EditText descriptionEdit;// 项目简介
	private TextView startTimeText;// 项目开始时间
	private TextView stopTimeText;// 项目结束时间
	private TextView locationText;// 项目地区
	private MyGridView picGrid;// 项目图片
	private Button commitButton;

	private OptionsPickerView cityPicker;// 城市选择器
	private Map<String, String> provinceAdcodes;

	/**
	 * Maps a city name to its adcode; a province without cities is stored here under its own name,
	 * so a lookup by province name works for it.
	 */
	private Map<String, String> cityAdcodes;
	private ArrayList<String> provinceNames = new ArrayList<String>();

	/**
	 * Parallel to provinceNames: entry i holds the city names of province i, or an empty list when
	 * that province has no cities.
	 */
	private ArrayList<ArrayList<String>> cityNames = new ArrayList<ArrayList<String>>();
	private List<LocationAmap> areaList;
	private String province;
	private String city;
	/**
	 * -1 means the saved province or city was not found; these indexes only drive the picker's
	 * preselection.
	 */
	private int provinceIndex = -1;
	private int cityIndex = -1;
	/**
	 * Region code sent on submit; while empty, checkInput refuses to submit.
	 */
	private String adcode;

	private TimePickerView timePicker;// 时间选择器

	private boolean isSelectingStopTime;// 正在选择的是否是结束时间

	private int clickedPicIndex;

	private OnLineSetpsAdapter picAdapter;
	/**
	 * Scratch list, rebuilt after each successful upload from the adapter's URLs plus the new one.
	 */
	private List<String> uploadedPicUrls = new ArrayList<String>();

	/**
	 * Holds the edited values; it is created empty in onViewsReady when null and returned to the
	 * caller after the success dialog.
	 */
	private ResourceProject resourceProject;

	private TextView titleTipText;
	private TextView descTipText;
	private TextView projectTipText;

	@Override
	public View createContentView() {
		View mContentView = View.inflate(this,
				R.layout.activity_project_experience, null);
		titleEdit = (EditText) mContentView.findViewById(R.id.et_title);
		descriptionEdit = (EditText) mContentView
				.findViewById(R.id.et_project_description);
		startTimeText = (TextView) mContentView.findViewById(R.id.tv_start_time);
		stopTimeText = (TextView) mContentView.findViewById(R.id.tv_stop_time);
		locationText = (TextView) mContentView.findViewById(R.id.tv_location);
		picGrid = (MyGridView) mContentView.findViewById(R.id.gv_project_img);
		commitButton = (Button) mContentView
				.findViewById(R.id.btn_project_commit);
		titleTipText = (TextView) mContentView.findViewById(R.id.tv_title_tip);
		descTipText = (TextView) mContentView.findViewById(R.id.tv_desc_tip);
		projectTipText = (TextView) mContentView
				.findViewById(R.id.tv_project_tip);
		// Created here so that uploadImage and submitProject find a HUD; submitProject calls it
		// without a null check.
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
		return mContentView;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		users = getUsers(ProjectExperienceActivity.this);
		// "COMPANY" accounts get project wording, all others activity wording; the title chosen
		// here is later quoted in the success dialog text.
		if ("COMPANY".equals(users.authType)) {
			titleTipText.setText("项目主题");
			descTipText.setText("项目简介");
			projectTipText.setText("项目图片");
			titleView.setText("项目经历");
		} else {
			titleTipText.setText("活动主题");
			descTipText.setText("活动简介");
			projectTipText.setText("活动图片");
			titleView.setText("活动经历");
		}
		if (resourceProject == null) {
			resourceProject = new ResourceProject();
		}
		// Copied before initAreaData because initCityPicker reads province and city to preselect
		// the picker and fill the region label.
		province = resourceProject.province;
		city = resourceProject.city;
		initAreaData();
		commitButton.setOnClickListener(ProjectExperienceActivity.this);
		// 时间选择器
		if (timePicker == null) {
			timePicker = new TimePickerView(ProjectExperienceActivity.this,
					TimePickerView.Type.ALL);
		}
		timePicker.setCancelable(true);
		// 设置是否循环滚动
		timePicker.setCyclic(true);
		timePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {

			@Override
			public void onTimeSelect(Date date) {
				// Once a stop time exists, a start time is accepted only if it is strictly
				// earlier; with a stop time of 10:00, picking 10:00 as the start is rejected
				// because the check uses <=.
				if (!isSelectingStopTime) {// 选择的是开始时间
					if (!TextUtils.isEmpty(stopTimeText.getText().toString())
							&& stopDate.getTime() <= date.getTime()) {
						ToastUtils.showMessage(ProjectExperienceActivity.this,
								"起始时间不能大于结束时间");
					} else {
						startDate = date;
						startTimeText.setText(getTime(date));
					}

				} else {
					// A stop time needs a start time first, and it must be strictly later than
					// that start.
					if (TextUtils.isEmpty(startTimeText.getText().toString())) {
						ToastUtils.showMessage(ProjectExperienceActivity.this,
								"请先选择开始时间");
					} else {
						if (startDate.getTime() >= date.getTime()) {
							ToastUtils.showMessage(
									ProjectExperienceActivity.this, "结束时间不能小于开始时间");
						} else {
							stopDate = date;
							stopTimeText.setText(getTime(date));
						}
					}
				}
			}
		});
		startTimeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(ProjectExperienceActivity.this);
				isSelectingStopTime = false;
				if (startDate == null) {
					timePicker.setTime(new Date());
				} else {
					timePicker.setTime(startDate);
				}
				timePicker.show();
			}

		});
		stopTimeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(ProjectExperienceActivity.this);
				// 3 days is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms added to now.
				if (stopDate == null) {
					timePicker.setTime(new Date(System.currentTimeMillis()
							+ 3L * 24 * 60 * 60 * 1000));// 默认结束时间为当前时间3天后
				} else {
					timePicker.setTime(stopDate);
				}
				// The flag is set before show() so that the shared listener writes the stop field.
				isSelectingStopTime = true;
				timePicker.show();
			}

		});
		picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickedPicIndex = position;
				// Re-reads the list from the adapter so that pictures uploaded since the last sync
				// are counted.
				resourceProject.pics = picAdapter.getOnlineSteps();
				// How many more pictures may be picked: with 4 pictures, tapping position 4 gives
				// 9 − 4 = 5; with no pictures the limit stays 9.
				int selectLimit = 9;
				if (resourceProject.pics != null
						&& position >= resourceProject.pics.length) {
					if (resourceProject.pics.length >= 9) {
						ToastUtils.showMessage(ProjectExperienceActivity.this,
								"最多上传9张图片");
						return;
					}
					selectLimit = 9 - resourceProject.pics.length;// 图片合计上传数量为9
				}
				if (resourceProject.pics == null) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" },
							selectLimit);
				} else if (position == resourceProject.pics.length) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" },
							selectLimit);
				} else {// 点击的已有图片
					// Tapping an existing picture opens ZoomActivity with the whole URL array and
					// the tapped index.
					Intent intent = new Intent(
							ProjectExperienceActivity.this,
							ZoomActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("uri", resourceProject.pics);
					intent.putExtra("position", position);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}

		});
		// The adapter is created only once; later calls swap its data and refresh it.
		if (picAdapter == null) {
			picAdapter = new OnLineSetpsAdapter(ProjectExperienceActivity.this,
					resourceProject.pics, null);
			picGrid.setAdapter(picAdapter);
		} else {
			picAdapter.setOnLineSteps(resourceProject.pics);
			picAdapter.notifyDataSetChanged();
		}

	}

	private void initAreaData() {
		// Builds the province names, the parallel city lists and the adcode map in a single pass,
		// then builds the picker from them.
		areaList = LocationUtils.loadAreaList(ProjectExperienceActivity.this);
		provinceAdcodes = new HashMap<String, String>();
		cityAdcodes = new HashMap<String, String>();
		for (int i = 0; i < areaList.size(); i++) {// 遍历省份
			ArrayList<String> province = new ArrayList<String>();
			provinceNames.add(areaList.get(i).name);
			provinceAdcodes.put(areaList.get(i).name, areaList.get(i).adcode);
			if (areaList.get(i).children.size() > 0) {
				for (int c = 0; c < areaList.get(i).children.size(); c++) {// 遍历该省份的所有城市
					province.add(areaList.get(i).children.get(c).name);
					cityAdcodes.put(areaList.get(i).children.get(c).name,
							areaList.get(i).children.get(c).adcode);
				}
			} else {// 只有一级数据项
				cityAdcodes.put(areaList.get(i).name, areaList.get(i).adcode);
			}
			cityNames.add(province);
		}
		initCityPicker();
	}

	private void initCityPicker() {
		cityPicker = new OptionsPickerView<String>(
				ProjectExperienceActivity.this);
		cityPicker.setCancelable(true);
		// 设置选择器数据
		cityPicker.setPicker(provinceNames, cityNames, true);
		cityPicker.setTitle("选择城市");
		// 设置是否循环滚动
		cityPicker.setCyclic(false, false, false);
		// Any exception here leaves the picker without a preselection.
		try {
			// 设置选中的省份位置
			if (!TextUtils.isEmpty(province)) {
				for (int i = 0; i < provinceNames.size(); i++) {
					if (province.equals(provinceNames.get(i))) {
						provinceIndex = i;
						break;
					}
				}
			}

			// 设置选中的城市
			if (!TextUtils.isEmpty(city) && provinceIndex != -1) {
				// When the saved city is not in the province's list, cityIndex stays -1 and adcode
				// falls back to the first city. For example, with the province at index 3 and the
				// city not found, adcode becomes the code of cityNames[3][0] while the label still
				// shows the saved names.
				for (int j = 0; j < cityNames.get(provinceIndex).size(); j++) {
					if (city.equals(cityNames.get(provinceIndex).get(j))) {
						adcode = cityAdcodes.get(city);
						cityIndex = j;
						break;
					}
				}
				locationText.setText(province + city);
				if (cityIndex == -1) {
					adcode = cityAdcodes.get(cityNames.get(provinceIndex).get(0));
				} else {
					adcode = cityAdcodes.get(cityNames.get(provinceIndex).get(
							cityIndex));
				}
				cityPicker.setSelectOptions(provinceIndex, cityIndex);
			} else if (provinceIndex != -1 && cityNames.get(provinceIndex).isEmpty()) {
				// 没有下级城市的省（全国、线上）：地区码按省名取
				locationText.setText(province);
				adcode = cityAdcodes.get(province);
			} else if (provinceIndex != -1) {// 无城市，只选省份
				locationText
						.setText(province + cityNames.get(provinceIndex).get(0));
				cityPicker.setSelectOptions(provinceIndex, 0);
				adcode = cityAdcodes.get(cityNames.get(provinceIndex).get(0));
			}
		} catch (Exception e) {

		}

		cityPicker
				.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

					@Override
					public void onOptionsSelect(int options1, int option2,
							int options3) {
						// options1 indexes the province and option2 the city. The label joins the
						// province and city names. City entries with empty names take fixed codes
						// for the two named provinces. A province with no cities uses its own
						// adcode and leaves resourceProject.city unchanged.
						String city = "";
						if (cityNames.get(options1) != null
								&& cityNames.get(options1).size() > 0) {
							city = provinceNames.get(options1)
									+ cityNames.get(options1).get(option2);
							if (TextUtils.isEmpty(cityNames.get(options1).get(
									option2))) {// 无地市下级选项
								if ("全国".equals(provinceNames.get(options1))) {
									adcode = "000000";
								} else if ("线上".equals(provinceNames
										.get(options1))) {
									adcode = "000001";
								}
							} else {
								adcode = cityAdcodes.get(cityNames.get(options1)
										.get(option2));
							}
							resourceProject.city = cityNames.get(options1)
									.get(option2);// 市
						} else {
							city = provinceNames.get(options1);
							adcode = cityAdcodes.get(city);
						}
						resourceProject.province = provinceNames.get(options1);// 省份
						locationText.setText(city);
					}
				});

		locationText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(ProjectExperienceActivity.this);
				cityPicker.show();
			}
		});
	}

	// 选取图片及提交结果回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		// Album result: the chosen paths go to mUploadImgPath, and uploading starts at pathIndex;
		// onImageUploaded continues the chain.
		if (requestCode == 8) {// 从相册选取
			if (result != null && resultCode == RESULT_OK) {
				mUploadImgPath = result
						.getStringArrayListExtra("select_result");
				if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
					uploadImage(mUploadImgPath.get(pathIndex));
				}
			}
		} else if (requestCode == 7) {// 用系统相机拍摄照片
			// Camera result: the photo is expected at temp_photo.png on external storage; a
			// cancelled shot deletes that file.
			if (hasSdcard()) {
				tempFile = new File(Environment.getExternalStorageDirectory(),
						"temp_photo.png");
				if (tempFile.exists() && resultCode == RESULT_OK) {
					LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
					uploadImage(tempFile.getPath());
				} else if (tempFile.exists()) {
					tempFile.delete();
				}
			} else {
				ToastUtils.showMessage(ProjectExperienceActivity.this,
						"未找到存储卡，无法存储照片！");
			}
		} else if (resultCode == 1 && requestCode == 4) {
			// Result 1 from the success dialog started by submitProject passes the edited
			// resourceProject back under "ResourceProject" with result 1 and closes this screen.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("ResourceProject", resourceProject);
			intent.putExtras(bundle);
			setResult(1, intent);
			finish(ProjectExperienceActivity.this);
		}
		super.onActivityResult(requestCode, resultCode, result);
	}

	/**
	 * Shows the HUD only when it is not already showing, so a chain of uploads keeps one HUD. A
	 * 200 token reply goes to onImageUploaded; any other code ends the chain by dismissing the
	 * HUD.
	 */
	private void uploadImage(final String path) {
		if (mSVProgressHUD != null) {
			if (!mSVProgressHUD.isShowing()) {
				mSVProgressHUD.showWithStatus("正在上传图片...");
			}
		}
		try {
			getImageToken(null, new DataBackCallback() {

				@Override
				public void onDataBackListener(String data, int code) {
					if (code == 200) {
						onImageUploaded(data, path);
					} else {
						mSVProgressHUD.dismiss();
					}
				}
			});

		} catch (Exception e) {
			// If the token request throws, the temporary camera file is removed.
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}

	}

	/**
	 * Parses the token reply as Images (null on bad JSON) and uploads the file with a ".jpg"
	 * suffix; a non-empty result is the new picture URL.
	 */
	protected void onImageUploaded(String result, String path) {
		Gson gson = new Gson();
		Images images;
		try {
			images = gson.fromJson(result, Images.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			images = null;
		}
		upload(images, path, ".jpg", new DataBackCallback() {

			@Override
			public void onDataBackListener(String resultdata, int code) {
				if (!resultdata.equals("")) {
					// New URLs are appended after the existing ones; with 2 pictures already
					// shown, the result is a 3-element array.
					uploadedPicUrls.clear();
					String[] oriPics = picAdapter.getOnlineSteps();
					if (oriPics != null) {
						for (int i = 0; i < oriPics.length; i++) {
							uploadedPicUrls.add(oriPics[i]);
						}
					}
					uploadedPicUrls.add(resultdata);
					String[] urls = new String[uploadedPicUrls.size()];
					for (int j = 0; j < uploadedPicUrls.size(); j++) {
						urls[j] = uploadedPicUrls.get(j);
					}
					resourceProject.pics = urls;
					picAdapter.setOnLineSteps(resourceProject.pics);
					picAdapter.notifyDataSetChanged();
					// While paths remain, pathIndex advances and the next upload starts under the
					// same HUD; only the last one shows the success toast.
					if (pathIndex < mUploadImgPath.size() - 1) {
						pathIndex++;
						uploadImage(mUploadImgPath.get(pathIndex));
					} else {
						ToastUtils.showMessage(ProjectExperienceActivity.this,
								"图片上传成功");
						if (mSVProgressHUD != null) {
							if (mSVProgressHUD.isShowing()) {
								mSVProgressHUD.dismiss();
							}
						}
					}
				} else {
					// A failed upload stops the whole chain, so any remaining selected paths are
					// not uploaded.
					ToastUtils.showMessage(ProjectExperienceActivity.this,
							"图片上传失败");
					if (mSVProgressHUD != null) {
						if (mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismiss();
						}
					}
				}

			}
		});
	}

	/**
	 * Checks run in order: title, title characters via isContains, start time, stop time, adcode,
	 * description, then description characters; the first failure shows a toast and returns false.
	 */
	private boolean checkInput() {
		if (TextUtils.isEmpty(titleEdit.getText().toString())) {
			ToastUtils.showMessage(ProjectExperienceActivity.this, "项目主题不能为空");
			return false;
		}
		if (!TextUtils.isEmpty(titleEdit.getText().toString())
				&& isContains(titleEdit.getText().toString())) {
			ToastUtils.showMessage(ProjectExperienceActivity.this,
					"项目主题中不能包含\" ' \\符号");
			return false;
		}

		if (TextUtils.isEmpty(startTimeText.getText().toString())) {
			ToastUtils.showMessage(ProjectExperienceActivity.this, "起始时间不能为空");
			return false;
		}
		if (TextUtils.isEmpty(stopTimeText.getText().toString())) {
			ToastUtils.showMessage(ProjectExperienceActivity.this, "结束时间不能为空");
			return false;
		}
		if (TextUtils.isEmpty(adcode)) {
			ToastUtils.showMessage(ProjectExperienceActivity.this, "地区不能为空");
			return false;
		}
		if (TextUtils.isEmpty(descriptionEdit.getText().toString())) {
			ToastUtils.showMessage(ProjectExperienceActivity.this, "项目简介不能为空");
			return false;
		}
		if (!TextUtils.isEmpty(descriptionEdit.getText().toString())
				&& isContains(descriptionEdit.getText().toString())) {
			ToastUtils.showMessage(ProjectExperienceActivity.this,
					"项目简介中不能包含\" ' \\符号");
			return false;
		}
		return true;
	}

	private void submitProject() {
		mSVProgressHUD.showWithStatus("请稍候...");
		// Times are sent as the StringToLong value of the displayed text. "pics" is added only
		// when at least one picture exists.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("resourceId",
				users.resourceId == null ? "" : users.resourceId);
		parameters.put("title", titleEdit.getText().toString());
		parameters.put("startTime",
				String.valueOf(StringToLong(startTimeText.getText().toString())));
		parameters.put("stopTime",
				String.valueOf(StringToLong(stopTimeText.getText().toString())));
		parameters.put("adcode", adcode);
		String description = descriptionEdit.getText().toString();
		// The replacement "\\\\n" reaches replaceAll as \\n, which writes a literal backslash
		// followed by n in place of each line separator.
		description = description.replaceAll(
				System.getProperty("line.separator"), "\\\\n");
		parameters.put("description", description);
		if (resourceProject.pics != null && resourceProject.pics.length > 0) {
			parameters.put("pics", new Gson().toJson(resourceProject.pics));
		}
		// resourceProject is filled before the request so that it is ready to return once the
		// dialog closes.
		resourceProject.title = titleEdit.getText().toString();
		resourceProject.description = description;
		resourceProject.startTime = StringToLong(startTimeText.getText()
				.toString());
		resourceProject.stopTime = StringToLong(stopTimeText.getText()
				.toString());
		postResultData("/publishers/resources/experiences", parameters,
				new DataBackCallback() {

					@Override
					public void onDataBackListener(String resultdata, int code) {
						if (code == 200) {// 提交成功
							try {
								JSONObject jsonObject = new JSONObject(
										resultdata);
								// getString throws JSONException when "id" is absent; the dialog
								// is then skipped, but the HUD is still dismissed below.
								String id = jsonObject.getString("id");
								if (id != null) {
									resourceProject.id = id;
								}
								Intent intent = new Intent(
										ProjectExperienceActivity.this,
										DialogActivity.class);
								intent.putExtra("type", "RESOURCES");
								intent.putExtra("dialogType",
										"RPOJECT_COMMIT_SUCCESS");
								intent.putExtra("desc",
										"您填写的" + titleView.getText().toString()
												+ "已成功提交");
								// Request code 4 links this dialog's result to the branch in
								// onActivityResult that returns the data.
								startActivityForResult(intent, 4);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
						mSVProgressHUD.dismiss();
					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_project_commit:
			KeyboardUtils.hideKeyboard(ProjectExperienceActivity.this);
			if (checkInput()) {
				submitProject();
			}
			break;
		default:
			break;
		}
	}

}
