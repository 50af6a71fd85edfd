/*
 * Shows one project or activity experience record and lets the user edit and save it, including
 * its title, start and stop time, region, description and up to nine pictures. createContentView
 * binds the views. onViewsReady then reads the intent extras, adapts labels and visibility, builds
 * the province/city picker and wires the pickers and the image grid. updateEditState switches the
 * UI between viewing and editing and refreshes every field from the shared resourceProject.
 * Pictures chosen or taken come back through onActivityResult and are uploaded one by one, with a
 * token fetched first, and appended to resourceProject.pics. The edit button validates the form,
 * submits it, and on a 204 response returns the updated record to the caller.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LocationUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.LocationAmap;
import cn.tm.taskmall.entity.ResourceProject;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.OptionsPickerView;
import cn.tm.taskmall.view.OptionsPickerView.OnOptionsSelectListener;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.TimePickerView;
import cn.tm.taskmall.view.TimePickerView.Type;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 项目经历
 */

public class ProjectExperienceDeatilActivity extends BaseMenuDetailActivity
		implements OnClickListener {

	private TextView projectTitleView, dateTipView, titleTipView, descriptionTipView,
			resourceImageTipView, imageTipView;
	private EditText titleEdit;
	private TextView startTimeView, stopTimeView;
	private TextView descriptionView, locationView;
	private EditText descriptionEdit;
	private Button editButton;
	/**
	 * isEditing is the live editable/readonly state, flipped by the edit button and cleared after
	 * a successful save; isEditMode comes from the "isEdit" extra and decides whether the button
	 * row and separate stop-time row exist at all.
	 */
	private boolean isEditing;
	private boolean isEditMode;

	private OptionsPickerView cityPicker;
	/**
	 * Parallel lists: index i of cityNamesByProvince holds the city names of provinceNames.get(i),
	 * and a province without children gets an empty list there.
	 */
	private ArrayList<String> provinceNames = new ArrayList<String>();
	private ArrayList<ArrayList<String>> cityNamesByProvince = new ArrayList<ArrayList<String>>();
	private List<LocationAmap> locations;
	/**
	 * Both maps are keyed by display name, so a repeated name keeps only the last adcode put for
	 * it.
	 */
	private Map<String, String> provinceAdcodes, cityAdcodes;
	/**
	 * selectedAdcode is the region value submitted; while it is empty, isInputValid refuses to
	 * save.
	 */
	private String initialProvince, initialCity, selectedAdcode;
	private int selectedProvinceIndex = -1, selectedCityIndex = -1;

	private ResourceProject resourceProject;
	private OnLineSetpsAdapter stepsAdapter;
	private int selectedImageIndex;
	private MyGridView imageGrid;
	/**
	 * Scratch list rebuilt from the adapter's pictures on every successful upload before being
	 * copied back into a String array.
	 */
	private List<String> uploadedPics = new ArrayList<String>();

	private TimePickerView timePicker;
	/**
	 * Tells the single shared timePicker callback whether the chosen date belongs to the start or
	 * the stop field.
	 */
	private boolean isSelectingStopTime;

	private LinearLayout buttonLayout, stopTimeLayout, imageLayout;
	/**
	 * Separator views hidden in display mode so the readonly layout collapses.
	 */
	private View divider1, divider2, divider3, divider4, divider5;

	@Override
	public View createContentView() {
		View contentView = View.inflate(this,
				R.layout.activity_project_experience_deatil, null);
		projectTitleView = (TextView) contentView.findViewById(R.id.tv_title);
		titleEdit = (EditText) contentView.findViewById(R.id.et_title);
		startTimeView = (TextView) contentView.findViewById(R.id.tv_start_time);
		stopTimeView = (TextView) contentView.findViewById(R.id.tv_stop_time);
		descriptionEdit = (EditText) contentView
				.findViewById(R.id.et_description);
		descriptionView = (TextView) contentView
				.findViewById(R.id.tv_description);
		locationView = (TextView) contentView.findViewById(R.id.tv_location);
		imageGrid = (MyGridView) contentView.findViewById(R.id.gv_img);
		editButton = (Button) contentView.findViewById(R.id.btn_edit);
		buttonLayout = (LinearLayout) contentView.findViewById(R.id.ll_btn);
		titleTipView = (TextView) contentView.findViewById(R.id.tv_title_tip);
		dateTipView = (TextView) contentView.findViewById(R.id.tv_date_tip);
		descriptionTipView = (TextView) contentView
				.findViewById(R.id.tv_desc_tip);
		resourceImageTipView = (TextView) contentView
				.findViewById(R.id.resource_img_tip);
		imageTipView = (TextView) contentView.findViewById(R.id.tv_img_tip);
		stopTimeLayout = (LinearLayout) contentView
				.findViewById(R.id.ll_stop_time);
		imageLayout = (LinearLayout) contentView.findViewById(R.id.ll_img);
		divider1 = contentView.findViewById(R.id.line1);
		divider2 = contentView.findViewById(R.id.line2);
		divider3 = contentView.findViewById(R.id.line3);
		divider4 = contentView.findViewById(R.id.line4);
		divider5 = contentView.findViewById(R.id.line5);
		// The progress HUD is created only if none exists yet and is reused by uploads and saving.
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
		return contentView;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		Intent intent = getIntent();
		// The record may be absent, for example when adding a new one; it is replaced by an empty
		// ResourceProject further down, after the picture check has hidden the image section.
		resourceProject = (ResourceProject) intent
				.getSerializableExtra("ResourceProject");
		String type = intent.getStringExtra("type");
		isEditMode = intent.getBooleanExtra("isEdit", false);
		// Any type other than "COMPANY", including a missing one, switches the labels to activity
		// wording.
		if ("COMPANY".equals(type)) {
			titleView.setText("项目经历");
		} else {
			titleView.setText("活动经历");
			titleTipView.setText("活动主题");
			descriptionTipView.setText("活动简介");
			resourceImageTipView.setText("活动图片");
		}

		if (resourceProject == null || resourceProject.pics == null
				|| resourceProject.pics.length == 0) {
			imageLayout.setVisibility(View.GONE);
		}

		if (isEditMode) {// 编辑模式
			buttonLayout.setVisibility(View.VISIBLE);
		} else {// 展示模式
			// In display mode the two dates share one row: updateEditState writes "start - stop"
			// into startTimeView and the stop row is hidden.
			dateTipView.setText("有效时间");
			stopTimeLayout.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.GONE);
			divider1.setVisibility(View.GONE);
			divider2.setVisibility(View.GONE);
			divider3.setVisibility(View.GONE);
			divider4.setVisibility(View.GONE);
			divider5.setVisibility(View.GONE);
		}

		// Must run before initialProvince/initialCity are read and before updateEditState, both of
		// which dereference resourceProject.
		if (resourceProject == null) {
			resourceProject = new ResourceProject();
		}

		initialProvince = resourceProject.province;
		initialCity = resourceProject.city;

		// loadAreaData runs first so selectedAdcode is preset from the record's province and city;
		// updateEditState then overwrites the location text with its own "province.city" format.
		loadAreaData();
		updateEditState();

		// One picker serves both date fields; isSelectingStopTime decides where the result goes.
		if (timePicker == null) {
			timePicker = new TimePickerView(ProjectExperienceDeatilActivity.this, Type.ALL);
		}
		timePicker.setCancelable(true);
		timePicker.setCyclic(true);
		timePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date) {
				// Start selection is rejected when a stop time is already shown and is not later
				// than the chosen date, e.g. stop 10:00 and start 10:00 is refused because equal
				// times count as invalid.
				if (!isSelectingStopTime) {
					if (!TextUtils.isEmpty(stopTimeView.getText().toString())
							&& stopDate.getTime() <= date.getTime()) {
						ToastUtils.showMessage(
								ProjectExperienceDeatilActivity.this,
								"起始时间不能大于结束时间");
					} else {
						startDate = date;
						startTimeView.setText(getTime(date));
					}
				} else {
					// Stop selection needs a start first and must be strictly later than
					// startDate.
					if (TextUtils.isEmpty(startTimeView.getText().toString())) {
						ToastUtils.showMessage(
								ProjectExperienceDeatilActivity.this,
								"请先选择起始时间");
					} else if (startDate.getTime() >= date.getTime()) {
						ToastUtils.showMessage(
								ProjectExperienceDeatilActivity.this,
								"结束时间不能小于起始时间");
					} else {
						stopDate = date;
						stopTimeView.setText(getTime(date));
					}
				}
			}
		});
		startTimeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				KeyboardUtils.hideKeyboard(ProjectExperienceDeatilActivity.this);
				isSelectingStopTime = false;
				// With no start chosen yet the picker opens at the current time.
				if (startDate == null) {
					timePicker.setTime(new Date());
				} else {
					timePicker.setTime(startDate);
				}
				timePicker.show();
			}
		});
		stopTimeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				KeyboardUtils.hideKeyboard(ProjectExperienceDeatilActivity.this);
				if (stopDate == null) {
					// The default stop is three days ahead: 3*24*60*60*1000 = 259,200,000 ms,
					// which still fits in an int.
					timePicker.setTime(new Date(System.currentTimeMillis()
							+ 3 * 24 * 60 * 60 * 1000));
				} else {
					timePicker.setTime(stopDate);
				}
				// The flag is set before show() so the callback routes the date to the stop field.
				isSelectingStopTime = true;
				timePicker.show();
			}
		});
		imageGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LogUtils.logInfo("item-->" + position);
				selectedImageIndex = position;
				// Reload the picture list from the adapter because uploads may have changed it
				// since the record was loaded.
				resourceProject.pics = stepsAdapter.getOnlineSteps();
				// count is how many more pictures may be picked: with 4 pictures, tapping past
				// them gives 9 - 4 = 5, and at 9 pictures the tap is refused.
				int count = 9;
				if (resourceProject.pics != null
						&& position >= resourceProject.pics.length) {
					if (resourceProject.pics.length >= 9) {
						ToastUtils.showMessage(
								ProjectExperienceDeatilActivity.this,
								"最多上传9张图片");
						return;
					} else {
						count = 9 - resourceProject.pics.length;
					}
				}
				if (resourceProject.pics == null) {
					// The action-sheet theme is applied to the activity before the sheet is shown.
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" }, count);
				} else if (position == resourceProject.pics.length) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" }, count);
				} else {
					// ZoomActivity receives the whole picture array plus the tapped index.
					Intent intent = new Intent(
							ProjectExperienceDeatilActivity.this,
							ZoomActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("uri", resourceProject.pics);
					intent.putExtra("position", position);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		editButton.setOnClickListener(this);
	}

	/**
	 * Applies isEditing to the whole form: editing shows input fields, go-arrows and enabled
	 * pickers, while viewing shows plain text and disables them. Afterwards both modes copy title,
	 * description and location from resourceProject, and the image adapter is created, refreshed
	 * or dropped.
	 */
	private void updateEditState() {
		if (isEditing) {// 编辑模式
			imageTipView.setVisibility(View.VISIBLE);
			editButton.setText("保存");
			editButton.setBackgroundResource(R.drawable.btn_resource);
			editButton.setTextColor(getResources().getColor(
					R.color.personal_money));

			// While editing, the full text from longToDate is shown so that StringToLong can read
			// it back when saving.
			startTimeView.setText(longToDate(resourceProject.startTime));
			stopTimeView.setText(longToDate(resourceProject.stopTime));
			projectTitleView.setVisibility(View.GONE);
			titleEdit.setVisibility(View.VISIBLE);
			descriptionEdit.setVisibility(View.VISIBLE);
			descriptionView.setVisibility(View.GONE);
			Drawable myDrawable = getResources().getDrawable(R.drawable.go);
			myDrawable.setBounds(0, 0, myDrawable.getMinimumWidth(),
					myDrawable.getMinimumHeight());
			locationView.setCompoundDrawables(null, null, myDrawable, null);
			startTimeView.setCompoundDrawables(null, null, myDrawable, null);
			stopTimeView.setCompoundDrawables(null, null, myDrawable, null);
			locationView.setEnabled(true);
			startTimeView.setEnabled(true);
			stopTimeView.setEnabled(true);

			if (stepsAdapter != null) {
				stepsAdapter.setStatus(null);
			}
		} else {// 展示模式
			imageTipView.setVisibility(View.GONE);
			editButton.setText("编辑");
			editButton.setBackgroundResource(R.drawable.btn_enabled_selector);
			editButton.setTextColor(getResources().getColor(R.color.write));
			locationView.setEnabled(false);
			startTimeView.setEnabled(false);
			stopTimeView.setEnabled(false);

			// Viewing keeps only the text before the first space of the formatted time, i.e. the
			// date part without the clock part.
			String start = DateUtils.substring(
					longToDate(resourceProject.startTime), 0, longToDate(
							resourceProject.startTime).indexOf(" "));
			String stop = DateUtils.substring(
					longToDate(resourceProject.stopTime), 0, longToDate(
							resourceProject.stopTime).indexOf(" "));
			// Edit mode keeps separate start and stop rows; display mode merges both into
			// startTimeView because the stop row is hidden.
			if (isEditMode) {
				startTimeView.setText(start);
				stopTimeView.setText(stop);
			} else {
				startTimeView.setText(start + " - " + stop);
			}
			locationView.setCompoundDrawables(null, null, null, null);
			startTimeView.setCompoundDrawables(null, null, null, null);
			stopTimeView.setCompoundDrawables(null, null, null, null);
			projectTitleView.setVisibility(View.VISIBLE);
			titleEdit.setVisibility(View.GONE);
			descriptionEdit.setVisibility(View.GONE);
			descriptionView.setVisibility(View.VISIBLE);

			// On leaving editing the adapter's current pictures become the record's; with none
			// left the adapter is dropped and the grid emptied, so the block below hides the image
			// section.
			if (stepsAdapter != null) {
				resourceProject.pics = stepsAdapter.getOnlineSteps();
				if (resourceProject.pics == null
						|| resourceProject.pics.length == 0) {
					stepsAdapter = null;
					imageGrid.setAdapter(stepsAdapter);
				} else {
					stepsAdapter.setStatus("OK");
				}
			}
		}

		projectTitleView.setText(resourceProject.title);
		titleEdit.setText(resourceProject.title);
		descriptionEdit.setText(resourceProject.description);
		descriptionView.setText(resourceProject.description);
		// Location text joins province and city with a dot, e.g. "A" and "B" give "A.B"; with only
		// a city it becomes ".B".
		String location = "";
		if (!TextUtils.isEmpty(resourceProject.province)) {
			location = resourceProject.province;
		}
		if (!TextUtils.isEmpty(resourceProject.city)) {
			location = location + "." + resourceProject.city;
		}
		locationView.setText(location);

		// An adapter is built only when there are pictures, or in editing so an empty grid can
		// accept new ones; otherwise the image section is hidden and the grid gets a null adapter.
		if (stepsAdapter == null) {
			if (resourceProject.pics != null && resourceProject.pics.length > 0) {
				imageLayout.setVisibility(View.VISIBLE);
				stepsAdapter = new OnLineSetpsAdapter(this, resourceProject.pics,
						"OK");
			} else if (isEditing) {
				imageLayout.setVisibility(View.VISIBLE);
				stepsAdapter = new OnLineSetpsAdapter(this, resourceProject.pics,
						null);
			} else {
				imageLayout.setVisibility(View.GONE);
			}
			imageGrid.setAdapter(stepsAdapter);
		} else {
			// An existing adapter just receives the current array and redraws.
			stepsAdapter.setOnLineSteps(resourceProject.pics);
			stepsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the picker's parallel province and city lists plus the name-to-adcode maps from
	 * LocationUtils, then configures the picker.
	 */
	private void loadAreaData() {
		locations = LocationUtils
				.loadAreaList(ProjectExperienceDeatilActivity.this);
		ArrayList<String> cities;
		provinceAdcodes = new HashMap<String, String>();
		cityAdcodes = new HashMap<String, String>();
		for (int i = 0; i < locations.size(); i++) {// 遍历省
			cities = new ArrayList<String>();
			provinceNames.add(locations.get(i).name);
			provinceAdcodes.put(locations.get(i).name,
					locations.get(i).adcode);
			if (locations.get(i).children.size() > 0) {
				for (int j = 0; j < locations.get(i).children.size(); j++) {// 遍历省下面的市
					cities.add(locations.get(i).children.get(j).name);
					cityAdcodes.put(locations.get(i).children.get(j).name,
							locations.get(i).children.get(j).adcode);
				}
			} else {
				// A province with no cities stores its own adcode in cityAdcodes under its name,
				// so later lookups by province name work through the same map.
				cityAdcodes.put(locations.get(i).name,
						locations.get(i).adcode);
			}
			cityNamesByProvince.add(cities);
		}
		initCityPicker();
	}

	/**
	 * Configures the two-level region picker, preselects the record's province and city, derives
	 * the initial selectedAdcode, and hooks the picker to locationView. An exception while
	 * preselecting keeps whatever indices and adcode were set so far, and the listeners are still
	 * attached.
	 */
	private void initCityPicker() {
		cityPicker = new OptionsPickerView(ProjectExperienceDeatilActivity.this);
		cityPicker.setCancelable(true);
		cityPicker.setPicker(provinceNames, cityNamesByProvince, true);
		cityPicker.setTitle("选择城市");
		cityPicker.setCyclic(false, false, false);
		/** 设置初始位置 */
		try {
			// Linear search by name; if the province is not found, the index stays -1, no branch
			// below runs and selectedAdcode stays unset.
			if (!TextUtils.isEmpty(initialProvince)) {
				for (int i = 0; i < provinceNames.size(); i++) {
					if (initialProvince.equals(provinceNames.get(i))) {
						selectedProvinceIndex = i;
						break;
					}
				}
			}
			// With a city given, its adcode is used when found in that province, otherwise the
			// first city's adcode is used.
			if (!TextUtils.isEmpty(initialCity)
					&& selectedProvinceIndex != -1) {
				for (int i = 0; i < cityNamesByProvince.get(
						selectedProvinceIndex).size(); i++) {
					if (initialCity.equals(cityNamesByProvince.get(
							selectedProvinceIndex).get(i))) {
						selectedAdcode = cityAdcodes.get(initialCity);
						selectedCityIndex = i;
						break;
					}
				}
				locationView.setText(initialProvince + initialCity);
				if (selectedCityIndex == -1) {
					selectedAdcode = cityAdcodes.get(cityNamesByProvince.get(
							selectedProvinceIndex).get(0));
				} else {
					selectedAdcode = cityAdcodes.get(cityNamesByProvince.get(
							selectedProvinceIndex).get(selectedCityIndex));
				}
				cityPicker.setSelectOptions(selectedProvinceIndex,
						selectedCityIndex);
			} else if (selectedProvinceIndex != -1
					&& cityNamesByProvince.get(selectedProvinceIndex).isEmpty()) {
				// 没有下级城市的省（全国、线上）：地区码按省名取
				locationView.setText(initialProvince);
				selectedAdcode = cityAdcodes.get(initialProvince);
			} else if (selectedProvinceIndex != -1) {
				locationView.setText(initialProvince
						+ cityNamesByProvince.get(selectedProvinceIndex)
								.get(0));
				cityPicker.setSelectOptions(selectedProvinceIndex, 0);
				selectedAdcode = cityAdcodes.get(cityNamesByProvince.get(
						selectedProvinceIndex).get(0));
			}
		} catch (Exception e) {
		}
		// Builds the location text and adcode from the chosen indices, updates the record's
		// province and, where cities exist, its city.
		cityPicker.setOnoptionsSelectListener(new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int province_position, int city_position, int conunty_position) {
				String location;
				if (cityNamesByProvince.get(province_position).size() > 0) {
					location = provinceNames.get(province_position)
							+ cityNamesByProvince
									.get(province_position).get(city_position);
					// An empty city name falls back to fixed adcodes for the "全国" and "线上"
					// provinces; any other province keeps the previous adcode in that case.
					if (TextUtils
							.isEmpty(cityNamesByProvince.get(
									province_position).get(city_position))) {
						if ("全国".equals(provinceNames.get(province_position))) {
							selectedAdcode = "000000";
						} else if ("线上".equals(provinceNames
								.get(province_position))) {
							selectedAdcode = "000001";
						}
					} else {
						selectedAdcode = cityAdcodes.get(cityNamesByProvince
								.get(province_position).get(city_position));
					}
					resourceProject.city = cityNamesByProvince
							.get(province_position).get(city_position);
				} else {
					// Provinces without cities take the adcode stored under the province name by
					// loadAreaData.
					location = provinceNames.get(province_position);
					selectedAdcode = cityAdcodes.get(location);
				}
				resourceProject.province = provinceNames
						.get(province_position);
				locationView.setText(location);
			}
		});
		locationView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(ProjectExperienceDeatilActivity.this);
				cityPicker.show();
			}
		});
	}

	/**
	 * Request 8 carries a list of image paths under "select_result" and starts the sequential
	 * upload at pathIndex; request 7 looks for the fixed temp_photo.png in external storage and
	 * uploads it if present. The superclass handler runs in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 8) {
			if (data != null && resultCode == RESULT_OK) {
				mUploadImgPath = data
						.getStringArrayListExtra("select_result");
				if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
					uploadImage(mUploadImgPath.get(pathIndex));
				}
			}
		} else if (requestCode == 7) {
			if (hasSdcard()) {
				tempFile = new File(Environment.getExternalStorageDirectory(),
						"temp_photo.png");
				if (tempFile.exists()) {
					LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
					uploadImage(tempFile.getPath());
				}
			} else {
				ToastUtils.showMessage(
						ProjectExperienceDeatilActivity.this,
						"未找到存储卡，无法存储照片！");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the HUD unless it is already up, so a chain of uploads keeps one spinner. It then
	 * fetches an upload token and passes it with the path to uploadWithToken. Any status other
	 * than 200 hides the HUD and ends the chain, and an exception deletes the temp photo.
	 */
	private void uploadImage(final String imagePath) {
		if (mSVProgressHUD != null) {
			if (!mSVProgressHUD.isShowing()) {
				mSVProgressHUD.showWithStatus("正在上传图片...");
			}
		}
		try {
			getImageToken(null,
					new BaseActivity.DataBackCallback() {
						@Override
						public void onDataBackListener(String data, int status) {
							if (status == 200) {
								uploadWithToken(data, imagePath);
							} else {
								mSVProgressHUD.dismiss();
							}
						}
					});
		} catch (Exception e) {
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Parses the token JSON into Images, which stays null if parsing fails, and uploads the file
	 * with a ".jpg" suffix. A non-empty result is a stored picture reference appended to the
	 * adapter's current list, after which the next pending path is uploaded. For example, with
	 * three paths and pathIndex 0, uploads run for 0, 1 and 2, and the success toast appears after
	 * 2.
	 */
	protected void uploadWithToken(String data, final String imagePath) {
		Gson gson = new Gson();
		Images imgKey = null;
		try {
			imgKey = gson.fromJson(data, Images.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		upload(imgKey, imagePath, ".jpg",
				new BaseActivity.DataBackCallback() {
					@Override
					public void onDataBackListener(String result, int status) {
						if (!result.equals("")) {
							uploadedPics.clear();
							String[] pics = stepsAdapter.getOnlineSteps();
							if (pics != null) {
								for (int i = 0; i < pics.length; i++) {
									uploadedPics.add(pics[i]);
								}
							}
							uploadedPics.add(result);
							// Copied into an array because resourceProject.pics and the adapter
							// take String[].
							String[] gpics = new String[uploadedPics.size()];
							for (int i = 0; i < uploadedPics.size(); i++) {
								gpics[i] = uploadedPics.get(i);
							}
							resourceProject.pics = gpics;
							stepsAdapter
									.setOnLineSteps(resourceProject.pics);
							stepsAdapter.notifyDataSetChanged();

							if (pathIndex < mUploadImgPath.size() - 1) {
								pathIndex++;
								uploadImage(mUploadImgPath.get(pathIndex));
							} else {
								ToastUtils.showMessage(
										ProjectExperienceDeatilActivity.this,
										"图片上传成功");
								if (mSVProgressHUD != null) {
									if (mSVProgressHUD.isShowing()) {
										mSVProgressHUD.dismiss();
									}
								}
							}
						} else {
							ToastUtils.showMessage(
									ProjectExperienceDeatilActivity.this,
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
	 * Checks run in a fixed order and only the first failure is reported by toast. Times are
	 * checked on the displayed text and the region on selectedAdcode, and isContains guards title
	 * and description against the quote and backslash characters named in the messages.
	 */
	private boolean isInputValid() {
		boolean isValid = false;
		if (TextUtils.isEmpty(titleEdit.getText().toString())) {
			ToastUtils.showMessage(ProjectExperienceDeatilActivity.this,
					"项目主题不能为空");
		} else if (!TextUtils.isEmpty(titleEdit.getText().toString())
				&& isContains(titleEdit.getText().toString())) {
			ToastUtils.showMessage(ProjectExperienceDeatilActivity.this,
					"项目主题中不能包含\" ' \\符号");
		} else if (TextUtils.isEmpty(descriptionEdit.getText().toString())) {
			ToastUtils.showMessage(ProjectExperienceDeatilActivity.this,
					"项目简介不能为空");
		} else if (!TextUtils.isEmpty(descriptionEdit.getText().toString())
				&& isContains(descriptionEdit.getText().toString())) {
			ToastUtils.showMessage(ProjectExperienceDeatilActivity.this,
					"项目简介中不能包含\" ' \\符号");
		} else if (TextUtils.isEmpty(startTimeView.getText().toString())) {
			ToastUtils.showMessage(ProjectExperienceDeatilActivity.this,
					"起始时间不能为空");
		} else if (TextUtils.isEmpty(stopTimeView.getText().toString())) {
			ToastUtils.showMessage(ProjectExperienceDeatilActivity.this,
					"结束时间不能为空");
		} else if (TextUtils.isEmpty(selectedAdcode)) {
			ToastUtils.showMessage(ProjectExperienceDeatilActivity.this,
					"请选择地区");
		} else {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Sends the form to the experiences endpoint. The local record is updated from the inputs
	 * before the reply arrives, whatever the outcome.
	 */
	private void submitProject() {
		mSVProgressHUD.showWithStatus("请稍候...");
		Map<String, String> params = new HashMap<String, String>();
		// A missing resourceId is sent as an empty string.
		params.put("resourceId",
				users.resourceId == null ? "" : users.resourceId);
		params.put("experienceId", resourceProject.id);
		params.put("title", titleEdit.getText().toString());
		params.put("startTime",
				String.valueOf(StringToLong(startTimeView.getText().toString())));
		params.put("stopTime",
				String.valueOf(StringToLong(stopTimeView.getText().toString())));
		params.put("adcode", selectedAdcode);
		// Each line separator is replaced by a backslash followed by n, so a two-line text is sent
		// as one line containing a literal "\n".
		params.put("description", descriptionEdit.getText().toString()
				.replaceAll(System.getProperty("line.separator"), "\\\\n"));
		// Pictures go as a JSON array and only when there is at least one.
		if (resourceProject.pics != null && resourceProject.pics.length > 0) {
			params.put("pics", new Gson().toJson(resourceProject.pics));
		}

		resourceProject.title = titleEdit.getText().toString();
		resourceProject.description = descriptionEdit.getText()
				.toString();
		resourceProject.startTime = StringToLong(startTimeView
				.getText().toString());
		resourceProject.stopTime = StringToLong(stopTimeView
				.getText().toString());

		putResultData("/publishers/resources/experiences", params,
				new BaseActivity.DataBackCallback() {
					@Override
					public void onDataBackListener(String data, int status) {
						// Only 204 counts as success: the caller gets the updated record with
						// result code 1 and the form returns to viewing. The HUD is dismissed for
						// every status.
						if (status == 204) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putSerializable("ResourceProject",
									resourceProject);
							intent.putExtras(bundle);
							setResult(1, intent);

							ToastUtils.showMessage(
									ProjectExperienceDeatilActivity.this, "保存成功");
							isEditing = false;
							updateEditState();
						}
						mSVProgressHUD.dismiss();
					}
				});
	}

	/**
	 * The first press enters editing; while editing, each press validates and submits, and the
	 * form stays editable until a save succeeds.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_edit:
			if (!isEditing) {
				isEditing = true;
				updateEditState();
			} else if (isInputValid()) {
				submitProject();
			}
			break;
		default:
			break;
		}
	}
}
