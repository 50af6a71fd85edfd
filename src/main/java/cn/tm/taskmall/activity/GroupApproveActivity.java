/*
 * Runs the group authentication form: the user fills in a group name, a contact person, contact
 * methods, a province and city, a school, a group size and uploaded pictures, then sends them to
 * "/publishers/resources" by POST for a first submission or by PUT when a resource id already
 * exists. The form state lives in an APResources object taken from the intent and in the inherited
 * users record, whose authStatus decides whether fields are editable or read-only. Choosing a
 * region sets an adcode, which loadSchools sends to the server before the school picker is
 * rebuilt. Pictures go through a chain of image token, upload and append that walks the selected
 * paths one at a time. Contact rows are edited in place by the inner ContactAdapter, which writes
 * straight into resources.contacts.
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LocationUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APResources;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.LocationAmap;
import cn.tm.taskmall.view.ListViewToScrollView;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.OptionsPickerView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupApproveActivity extends BaseMenuDetailActivity implements View.OnClickListener{

	private EditText groupTitleInput;
	private EditText contactNameInput;
	private ListViewToScrollView contactListView;
	private TextView locationText;
	private TextView schoolNameText;
	private TextView scaleText;
	private MyGridView authPicsGrid;
	private Button leftButton;
	private Button rightButton;
	/**
	 * Form model shared by every step: filled from the intent, edited by the pickers, the picture
	 * upload and the contact rows, and handed on to GroupPublisherResourceActivity.
	 */
	private APResources resources;
	private TextView pendingText;
	private LinearLayout reasonLayout;
	private TextView reasonText;
	private TextView reasonTipText;
	
	private OnLineSetpsAdapter authPicsAdapter;
	private ContactAdapter contactListAdapter;
	private OptionsPickerView cityPicker;
	private OptionsPickerView contactTypePicker;
	private OptionsPickerView scalePicker;
	private OptionsPickerView schoolPicker;
	private List<LocationAmap> regions;
	private ArrayList<String> provinceNames = new ArrayList<String>();
	private ArrayList<ArrayList<String>> cityNames = new ArrayList<ArrayList<String>>();
	/**
	 * Maps a province name to its adcode; filled in loadRegions.
	 */
	private Map<String, String> adcodeMap;
	/**
	 * Maps a city name to its adcode, and also maps a province that has no cities to its own
	 * adcode, so both kinds of choice can be resolved by one lookup.
	 */
	private Map<String, String> cityAdcodeMap;
	/**
	 * Index into provinceNames for the saved province, or -1 when it is not found;
	 * selectedCityIndex does the same within that province's city list.
	 */
	private int selectedProvinceIndex = -1;
	private int selectedCityIndex = -1;
	private String province;
	private String city;
	/**
	 * Region code of the current choice; validateInput needs it to be non-empty, and loadSchools
	 * does nothing while it is empty.
	 */
	private String adcode;
	/**
	 * Size code "S1" to "S6" as produced by getScaleCode, not the label shown to the user.
	 */
	private String scale;
	private String schoolId;
	/**
	 * Schools returned for the current adcode; null until the first successful load, and cleared
	 * on a 404 reply.
	 */
	private List<APResources.School> schools;
	/**
	 * Scratch list rebuilt on every successful upload to turn the adapter's array plus the new URL
	 * into a fresh array.
	 */
	private List<String> uploadedPics = new ArrayList<String>();
	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_group_approve, null);
		groupTitleInput = (EditText) view.findViewById(R.id.et_group_title);
		contactNameInput = (EditText) view.findViewById(R.id.et_contact_name);
		contactListView = (ListViewToScrollView) view.findViewById(R.id.lv_contact);
		locationText = (TextView) view.findViewById(R.id.tv_location);
		schoolNameText = (TextView) view.findViewById(R.id.tv_school_name);
		scaleText = (TextView) view.findViewById(R.id.tv_num);
		authPicsGrid = (MyGridView) view.findViewById(R.id.gv);
		leftButton = (Button) view.findViewById(R.id.btn_resources_left);
		rightButton = (Button) view.findViewById(R.id.btn_resources_right);
		pendingText = (TextView) view.findViewById(R.id.tv_pending);
		reasonLayout = (LinearLayout) view.findViewById(R.id.ll_reason);
		reasonText = (TextView) view.findViewById(R.id.tv_reason);
		reasonTipText = (TextView) view.findViewById(R.id.tv_reason_tip);
		// The progress view is created here because the pickers and upload callbacks call it
		// without creating it first.
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(GroupApproveActivity.this);
		}
		return view;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText("社团认证");
		// Missing extras fall back to an empty APResources, so every later read of resources can
		// assume it is non-null even though its fields may be null.
		resources = (APResources) getIntent().getSerializableExtra("APResources");
		if (resources == null) resources = new APResources();
		province = resources.province;
		city = resources.city;
		scale = resources.scale;
		if (resources.school != null) schoolId = resources.school.id;
		rightButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		schoolNameText.setOnClickListener(this);
		scaleText.setOnClickListener(this);
		// refreshView fills locationText from resources with a "." separator; loadRegions then
		// calls initCityPicker, which may overwrite that text with the province and city joined
		// directly.
		refreshView();
		initScalePicker();
		loadRegions();
		authPicsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LogUtils.logInfo("item-->" + position);
				resources.authPics = authPicsAdapter.getOnlineSteps();
				// Nine pictures at most. For example, with 3 pictures already present a tap on the
				// add cell at position 3 lets the action sheet pick up to 9 - 3 = 6 more.
				int picSum = 9;
				if (resources.authPics != null && position >= resources.authPics.length) {
					if(resources.authPics.length >= 9){
						ToastUtils.showMessage(GroupApproveActivity.this, "最多上传9张图片");
						return;
					}else{
						picSum = 9 - resources.authPics.length;
					}
				}
				// With no pictures yet, any tap opens the action sheet. Otherwise the cell just
				// past the last picture is the add cell, and a tap on an existing picture opens
				// ZoomActivity with the whole array and the tapped index.
				if(resources.authPics == null){
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" }, picSum);
				}else{
					if (position == resources.authPics.length) {
						setTheme(R.style.ActionSheetStyleIOS7);
						showActionSheet(new String[] { "拍照", "从相册选取" }, picSum);
					} else {
						Intent intent = new Intent(GroupApproveActivity.this, ZoomActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("uri", resources.authPics);
						intent.putExtra("position", position);
						intent.putExtras(bundle);
						startActivity(intent);
	
					}
				}
			
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 8 returns a list of chosen file paths under "select_result". Upload starts
		// at pathIndex, and uploadImage then advances through the rest of the list.
		if (requestCode == 8) {
			if (data != null) {
				if (resultCode == Activity.RESULT_OK) {
					mUploadImgPath = data.getStringArrayListExtra("select_result");
					if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
						uploadPicture(mUploadImgPath.get(pathIndex));
					}
				}
			}
		} else if(requestCode == 7 && resultCode == Activity.RESULT_OK){
			if (hasSdcard()) {
				tempFile = new File(Environment.getExternalStorageDirectory(),"temp_photo.png");
				if(tempFile.exists()){
					LogUtils.logDebug("拍照"+Uri.fromFile(tempFile));
					uploadPicture(tempFile.getPath());
				}
			} else {
				ToastUtils.showMessage(GroupApproveActivity.this,"未找到存储卡，无法存储照片！");
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Redraws the whole form from users.authStatus and resources. An empty status gives an
	 * editable form with a single submit button. PENDING and BANNED show the pending notice and
	 * two buttons, FAILURE shows the rejection reason with an edit button, and SUCCESS shows a
	 * success message with a publish button.
	 */
	private void refreshView() {
		users = getUsers(this);
		String status = null;
		reasonLayout.setVisibility(View.GONE);
		if (TextUtils.isEmpty(users.authStatus)) {
			leftButton.setVisibility(View.GONE);
			rightButton.setText("提交");
		} else {
			if ("PENDING".equals(users.authStatus) || "BANNED".equals(users.authStatus)) {
				pendingText.setVisibility(View.VISIBLE);
				// Each non-empty known status passes "OK" to the picture adapter; an empty or
				// unknown status leaves it null.
				status = "OK";
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setText("去资源库看看");
				rightButton.setText("立即完善信息");
				rightButton.setTextColor(getResources().getColor(R.color.write));
				rightButton.setBackgroundResource(R.drawable.btn_enabled_selector);
			} else if ("FAILURE".equals(users.authStatus)) {
				status = "OK";
				reasonLayout.setVisibility(View.VISIBLE);
				leftButton.setVisibility(View.GONE);
				rightButton.setText("编辑");
				reasonText.setText(resources.reason);
			} else if("SUCCESS".equals(users.authStatus)){
				status = "OK";
				leftButton.setVisibility(View.GONE);
				rightButton.setText("发布我的资源");
				reasonText.setText("恭喜您，认证成功！");
				reasonLayout.setVisibility(View.VISIBLE);
				reasonTipText.setVisibility(View.GONE);
				reasonText.setTextColor(getResources().getColor(R.color.nodataTip));
			}
		}
		
		// Any status other than the four known ones, including empty, makes the text fields and
		// pickers editable and shows the arrow icon; the four known statuses lock them and remove
		// the icon.
		if (!"PENDING".equals(users.authStatus) && !"FAILURE".equals(users.authStatus) && !"SUCCESS".equals(users.authStatus) && !"BANNED".equals(users.authStatus)) {
			Drawable drawable = getResources().getDrawable(R.drawable.go);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			locationText.setCompoundDrawables(null, null, drawable, null);
			schoolNameText.setCompoundDrawables(null, null, drawable, null);
			scaleText.setCompoundDrawables(null, null, drawable, null);
			locationText.setEnabled(true);
			groupTitleInput.setEnabled(true);
			contactNameInput.setEnabled(true);
			schoolNameText.setEnabled(true);
			scaleText.setEnabled(true);
			// setBackground needs API level 16; older devices use the deprecated
			// setBackgroundDrawable instead.
			if (Build.VERSION.SDK_INT >= 16) {
				groupTitleInput.setBackground(getResources().getDrawable(R.drawable.edittext_bg_normal));
				contactNameInput.setBackground(getResources().getDrawable(R.drawable.edittext_bg_normal));
			} else {
				groupTitleInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_normal));
				contactNameInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_normal));
			}
		} else {
			locationText.setCompoundDrawables(null, null, null, null);
			schoolNameText.setCompoundDrawables(null, null, null, null);
			scaleText.setCompoundDrawables(null, null, null, null);
			locationText.setEnabled(false);
			groupTitleInput.setEnabled(false);
			contactNameInput.setEnabled(false);
			schoolNameText.setEnabled(false);
			scaleText.setEnabled(false);
			if (Build.VERSION.SDK_INT >= 16) {
				groupTitleInput.setBackground(null);
				contactNameInput.setBackground(null);
			} else {
				groupTitleInput.setBackgroundDrawable(null);
				contactNameInput.setBackgroundDrawable(null);
			}
		}
		
		// Builds "province.city" when both are set. A blank province with a city set gives
		// ".city", and a blank city gives just the province.
		String location = "";
		if (!TextUtils.isEmpty(resources.province)) location = resources.province;
		if (!TextUtils.isEmpty(resources.city)) location += "."+resources.city;
		locationText.setText(location);
		groupTitleInput.setText(resources.name);
		contactNameInput.setText(resources.contactName);
		if (resources.school != null) {
			schoolNameText.setText(resources.school.name);
		}
		scaleText.setText(getScaleLabel(resources.scale));
		// The adapters are created on the first call only; later calls push new data and notify
		// them, because this method runs again after each submit and after an edit begins.
		if (authPicsAdapter == null) {
			authPicsAdapter = new OnLineSetpsAdapter(this, resources.authPics, status);
			authPicsGrid.setAdapter(authPicsAdapter);
		} else {
			authPicsAdapter.setOnLineSteps(resources.authPics);
			authPicsAdapter.setStatus(status);
			authPicsAdapter.notifyDataSetChanged();
		}
		
		if (contactListAdapter == null) {
			contactListAdapter = new ContactAdapter();
			contactListView.setAdapter(contactListAdapter);
		} else {
			contactListAdapter.notifyDataSetChanged();
		}
		
	}
	/**
	 * Uploads one local file. It first asks for an image token, then calls uploadImage with the
	 * token reply. A non-200 token reply hides the progress view and ends the chain for this
	 * batch.
	 */
	private void uploadPicture(String path) {
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("正在上传图片...");
		}
		try {
			getImageToken(null,new BaseActivity.DataBackCallback() {
						@Override
						public void onDataBackListener(String result,int statusCode) {
							if (statusCode == 200) {
								uploadImage(result, path);
							}else{
								mSVProgressHUD.dismiss();
							}
						}
					});
		} catch (Exception e) {
			// An exception while requesting the token removes the camera temp file if one exists,
			// so a later camera result cannot pick up a stale photo.
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Parses the token reply into Images and uploads the file as ".jpg". A parse failure leaves
	 * images null and still calls upload. An empty reply string counts as a failed upload.
	 */
	protected void uploadImage(String data, String path) {
		Gson gson = new Gson();
		Images images = null;
		try {
			images = gson.fromJson(data, Images.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		upload(images, path, ".jpg", new BaseActivity.DataBackCallback() {

			@Override
			public void onDataBackListener(String data, int statusCode) {
				if (!data.equals("")) {
					// The new picture list is rebuilt from the adapter's current array rather than
					// from resources.authPics, so pictures already shown are kept in order. For
					// example, 2 existing URLs plus the new one give an array of 3.
					uploadedPics.clear();
					if(authPicsAdapter.getOnlineSteps()!=null)
						for (int i=0; i<authPicsAdapter.getOnlineSteps().length; i++) {
							uploadedPics.add(authPicsAdapter.getOnlineSteps()[i]);
						}
					uploadedPics.add(data);
					String[] authPics = new String[uploadedPics.size()];
					for (int i=0; i<uploadedPics.size(); i++) {
						authPics[i] = uploadedPics.get(i);
					}
					resources.authPics = authPics;
					authPicsAdapter.setOnLineSteps(resources.authPics);
					authPicsAdapter.notifyDataSetChanged();
					
					// Moves through the chosen paths one at a time. With 3 paths, pathIndex goes 0
					// to 1 to 2, and the success toast appears only after index 2 is stored; each
					// upload starts only after the previous one returns.
					if(pathIndex < mUploadImgPath.size()-1){
						pathIndex++;
						uploadPicture(mUploadImgPath.get(pathIndex));
					}else{
						ToastUtils.showMessage(GroupApproveActivity.this, "图片上传成功");
						if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismiss();
						}
					}
					
				} else {
					ToastUtils.showMessage(GroupApproveActivity.this, "图片上传失败");
					if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
						mSVProgressHUD.dismiss();
					}
				}
			}
		});
	}

	/**
	 * 加载城市信息
	 */
	private void loadRegions() {
		// Builds two parallel lists for the picker: provinceNames[i] and cityNames[i] hold the
		// same region. A region with no children gets an empty city list and is keyed by its own
		// name in cityAdcodeMap.
		regions = LocationUtils.loadAreaList(this);
		adcodeMap = new HashMap<String, String>();
		cityAdcodeMap = new HashMap<String, String>();
		for (int i = 0; i < regions.size(); i++) {
			ArrayList<String> cityName = new ArrayList<String>();
			provinceNames.add(regions.get(i).name);
			adcodeMap.put(regions.get(i).name, regions.get(i).adcode);
			if(regions.get(i).children.size() > 0){
				for (int j = 0; j < regions.get(i).children.size(); j++) {
					cityName.add(regions.get(i).children.get(j).name);
					cityAdcodeMap.put(regions.get(i).children.get(j).name, regions.get(i).children.get(j).adcode);
				}
			}else{
				cityAdcodeMap.put(regions.get(i).name, regions.get(i).adcode);
			}
			cityNames.add(cityName);
		}
		// The first two entries are removed from both lists together, so the two lists stay
		// aligned; picker indices then no longer match indices into regions.
		provinceNames.remove(0);
		cityNames.remove(0);
		provinceNames.remove(0);
		cityNames.remove(0);
		initCityPicker();

	}

	/**
	 * Sets up the two-level city picker and tries to restore the saved province and city into the
	 * label, the adcode and the picker selection. Any exception thrown while restoring is
	 * swallowed, leaving the label and adcode as they were.
	 */
	private void initCityPicker() {
		if (cityPicker == null) {
			cityPicker = new OptionsPickerView(this);
		}
		cityPicker.setCancelable(true);
		cityPicker.setPicker(provinceNames, cityNames, true);
		cityPicker.setTitle("选择城市");
		cityPicker.setCyclic(false, false, false);
		try {
			if (!province.equals("")) {
				for (int i = 0; i < provinceNames.size(); i++) {
					if (province.equals(provinceNames.get(i))) {
						selectedProvinceIndex = i;
						break;
					}
				}
			}
			// A province with an empty city list takes its adcode straight from its own name,
			// which loadRegions stored in cityAdcodeMap.
			if (selectedProvinceIndex != -1 && cityNames.get(selectedProvinceIndex).isEmpty()) {
				// 没有下级城市的省（全国、线上）：地区码按省名取
				locationText.setText(province);
				adcode = cityAdcodeMap.get(province);
			} else if (!city.equals("") && selectedProvinceIndex != -1) {
				for (int i = 0; i < cityNames.get(selectedProvinceIndex).size(); i++) {
					if (city.equals(cityNames.get(selectedProvinceIndex).get(i))) {
						adcode = cityAdcodeMap.get(city);
						selectedCityIndex = i;
						break;
					}
				}
				locationText.setText(province + city);
				// When the saved city is not found in the province, the adcode falls back to the
				// province's first city.
				if (selectedCityIndex == -1) {
					adcode = cityAdcodeMap.get(cityNames.get(selectedProvinceIndex).get(0));
				} else {
					adcode = cityAdcodeMap.get(cityNames.get(selectedProvinceIndex).get(selectedCityIndex));
				}
				cityPicker.setSelectOptions(selectedProvinceIndex, selectedCityIndex);
			} else  if (selectedProvinceIndex != -1){
				locationText.setText(province + cityNames.get(selectedProvinceIndex).get(0));
				cityPicker.setSelectOptions(selectedProvinceIndex, 0);
				adcode = cityAdcodeMap.get(cityNames.get(selectedProvinceIndex).get(0));
			}
		} catch (Exception e) {
		}
		cityPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			
			@Override
			public void onOptionsSelect(int options1, int options2, int options3) {
				String location = "";
				// options2 is used only when the chosen province has cities. An empty city name
				// under "全国" or "线上" sets the fixed codes "000000" or "000001"; any other empty
				// city name leaves adcode unchanged.
				if (cityNames.get(options1) != null && cityNames.get(options1).size() > 0) {
					location = provinceNames.get(options1)+cityNames.get(options1).get(options2);
					if(TextUtils.isEmpty(cityNames.get(options1).get(options2))){
						if("全国".equals(provinceNames.get(options1))){
							adcode = "000000";
						}else if("线上".equals(provinceNames.get(options1))){
							adcode = "000001";
						}
					}else{
						adcode = cityAdcodeMap.get(cityNames.get(options1).get(options2));
					}
					resources.city = cityNames.get(options1).get(options2);
				} else {
					location = provinceNames.get(options1);
					adcode = cityAdcodeMap.get(location);
				}
				resources.province = provinceNames.get(options1);
				locationText.setText(location);
				// A new region invalidates the school choice, so both the label and schoolId are
				// cleared before schools are reloaded for the new adcode.
				schoolNameText.setText("");
				schoolId = "";
				loadSchools();
			}
		});
		locationText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(GroupApproveActivity.this);
				cityPicker.show();
			}
		});
	}
	
	/**
	 * Builds the size picker once; its listener is set on each call.
	 */
	private void initScalePicker() {
		if (scalePicker == null) {
			scalePicker = new OptionsPickerView(this);
			scalePicker.setPicker(getScaleOptions());
			scalePicker.setCyclic(false);
			scalePicker.setCancelable(true);
		}
		scalePicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
					public void onOptionsSelect(int options1, int option2,
							int options3) {
						ArrayList<String> scaleOptions = getScaleOptions();
						// Index 0 is the "请选择" placeholder, so choosing it changes the label but
						// keeps the previous scale code. For example, index 3 is "20-49人", which
						// maps to "S3".
						if (options1 > 0)
							scale = getScaleCode(scaleOptions.get(options1));
						scaleText.setText(scaleOptions.get(options1));
					}
				});
	}
	
	/**
	 * Rebuilt after every school load so the picker lists the current schools. The chosen index is
	 * assumed to line up with schools, because getSchoolNames adds names in the same order.
	 */
	private void initSchoolPicker() {
		if (schoolPicker == null) {
			schoolPicker = new OptionsPickerView(this);
		}
		schoolPicker.setPicker(getSchoolNames());
		schoolPicker.setCyclic(false);
		schoolPicker.setCancelable(true);
		schoolPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
					public void onOptionsSelect(int options1, int option2,
							int options3) {
						if (schools != null && schools.size() > 0) {
							schoolId = schools.get(options1).id;
							schoolNameText.setText(getSchoolNames().get(options1));
						}
					}
				});
	}
	
	/**
	 * Turns a size label into its code; any other label, including the placeholder, gives "".
	 * getScaleLabel below is its exact inverse.
	 */
	private String getScaleCode(String scaleLabel) {
		String scale = "";
		if ("3-9人".equals(scaleLabel)) scale = "S1";
		else if ("10-19人".equals(scaleLabel)) scale = "S2";
		else if ("20-49人".equals(scaleLabel)) scale = "S3";
		else if ("50-99人".equals(scaleLabel)) scale = "S4";
		else if ("100-199人".equals(scaleLabel)) scale = "S5";
		else if ("200人以上".equals(scaleLabel)) scale = "S6";
		return scale;
	}
	
	private String getScaleLabel(String scaleCode) {
		String scale = "";
		if ("S1".equals(scaleCode)) scale = "3-9人";
		else if ("S2".equals(scaleCode)) scale = "10-19人";
		else if ("S3".equals(scaleCode)) scale = "20-49人";
		else if ("S4".equals(scaleCode)) scale = "50-99人";
		else if ("S5".equals(scaleCode)) scale = "100-199人";
		else if ("S6".equals(scaleCode)) scale = "200人以上";
		return scale;
	}
	
	private ArrayList<String> getScaleOptions() {
		ArrayList<String> options = new ArrayList<String>();
		options.add("请选择");
		options.add("3-9人");
		options.add("10-19人");
		options.add("20-49人");
		options.add("50-99人");
		options.add("100-199人");
		options.add("200人以上");
		return options;
	}
	
	/**
	 * Checks the fields in a fixed order and shows a toast only for the first one that fails,
	 * returning true only when every check passes. Names and contact persons are refused when
	 * isContains reports a match; the toast text names the characters refused.
	 */
	private boolean validateInput() {
		if (TextUtils.isEmpty(groupTitleInput.getText().toString())) {
			ToastUtils.showMessage(this, "社团名不能为空");
		} else if(isContains(groupTitleInput.getText().toString())){			
			ToastUtils.showMessage(this, "社团名不能包含\" ' \\符号");
		}else if (TextUtils.isEmpty(contactNameInput.getText().toString())) {
			ToastUtils.showMessage(this, "联系人不能为空");
		}else if(isContains(contactNameInput.getText().toString())){			
			ToastUtils.showMessage(this, "联系人不能包含\" ' \\符号");
		}else if (resources.contacts == null || resources.contacts.size() == 0) {
			ToastUtils.showMessage(this, "联系方式不能为空");
		} else if (TextUtils.isEmpty(adcode)) {
			ToastUtils.showMessage(this, "请选择学校地址");
		} else if (TextUtils.isEmpty(schoolId)) {
			ToastUtils.showMessage(this, "请选择学校名称");
		} else if (TextUtils.isEmpty(scale)) {
			ToastUtils.showMessage(this, "请选择社团人数");
		} else if (resources.authPics == null || resources.authPics.length == 0) {
			ToastUtils.showMessage(this, "请上传学生证图片");
		} else {
			return true;
		}
		return false;
	}
	
	private ArrayList<String> getSchoolNames() {
		ArrayList<String> schoolNames = new ArrayList<String>();
		if (schools != null) {
			for (int i=0; i<schools.size(); i++) {
				schoolNames.add(schools.get(i).name);
			}
		}
		return schoolNames;
	}
	
	/**
	 * Requests the schools for the current adcode, and does nothing at all when adcode is empty.
	 * The five listed codes are queried at "PROVINCE" level and every other code at "CITY" level.
	 */
	private void loadSchools() {
		Map<String, String> params = new HashMap<String, String>();
		if (!TextUtils.isEmpty(adcode)) {
			if ("000001".equals(adcode) || "000000".equals(adcode)
					|| "710000".equals(adcode) || "810000".equals(adcode)
					|| "820000".equals(adcode)) {
				params.put("level", "PROVINCE");
			} else {
				params.put("level", "CITY");
			}
			params.put("adcode", adcode);
			mSVProgressHUD.showWithStatus("加载中...");
			getResultData("/publishers/resources/schools", params, new BaseActivity.DataBackCallback() {
				
				@Override
				public void onDataBackListener(String data, int statusCode) {
					if (statusCode == 200) {
						Gson gson = new Gson();
						try {
							// A parse failure leaves schools as it was, so the picker shows the
							// previous list; a 404 empties it instead, so the school label reports
							// that the area has no schools.
							schools = gson.fromJson(data, new TypeToken<List<APResources.School>>(){}.getType());
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}	
					} else if(statusCode == 404){
						if (schools != null) schools.clear();
					}
					initSchoolPicker();
					mSVProgressHUD.dismiss();
				}
			});
		}
	}
	
	/**
	 * First submission by POST. The same values are copied back into resources, so the object
	 * later passed to GroupPublisherResourceActivity matches what was sent.
	 */
	private void submitAuth() {
		mSVProgressHUD.showWithStatus("请稍候...");
		Gson gson = new Gson();
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "GROUP");
		params.put("name", groupTitleInput.getText().toString());
		params.put("contactName", contactNameInput.getText().toString());
		params.put("contacts", gson.toJson(resources.contacts));
		params.put("adcode", adcode);
		params.put("schoolId", schoolId);
		params.put("scale", scale);
		params.put("authPics", gson.toJson(resources.authPics));
		resources.name = groupTitleInput.getText().toString();
		resources.contactName = contactNameInput.getText().toString();
		APResources.School school = resources.new School();
		school.name = schoolNameText.getText().toString();
		school.id = schoolId;
		resources.school = school;
		resources.scale = scale;
		postResultData("/publishers/resources", params, new BaseActivity.DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int statusCode) {
				// Only a 200 reply carrying an "id" stores the resource id and marks the user
				// PENDING locally. Any other outcome leaves the form editable, and the button is
				// re-enabled either way.
				if (statusCode == 200) {
					try {
						JSONObject jsonObject = new JSONObject(data);
						String id = jsonObject.getString("id");
						if (id != null) {
							users.resourceId = id;
							users.authStatus = "PENDING";
							users.authType = "GROUP";
							setUsers(users);
							refreshView();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				rightButton.setEnabled(true);
				mSVProgressHUD.dismiss();
			}
		});
	}
	
	/**
	 * Resubmission by PUT with the stored resourceId, or an empty string when none is stored. It
	 * otherwise sends the same fields as submitAuth; on 200 it marks the user PENDING without
	 * reading the reply body.
	 */
	private void updateAuth() {
		mSVProgressHUD.showWithStatus("请稍候...");
		Gson gson = new Gson();
		Map<String, String> params = new HashMap<String, String>();
		params.put("resourceId", users.resourceId == null ? "" : users.resourceId);
		params.put("type", "GROUP");
		params.put("name", groupTitleInput.getText().toString());
		params.put("contactName", contactNameInput.getText().toString());
		params.put("contacts", gson.toJson(resources.contacts));
		params.put("adcode", adcode);
		params.put("schoolId", schoolId);
		params.put("scale", scale);
		params.put("authPics", gson.toJson(resources.authPics));
		resources.name = groupTitleInput.getText().toString();
		resources.contactName = contactNameInput.getText().toString();
		APResources.School school = resources.new School();
		school.name = schoolNameText.getText().toString();
		school.id = schoolId;
		resources.school = school;
		resources.scale = scale;
		putResultData("/publishers/resources", params, new BaseActivity.DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int statusCode) {
				if (statusCode == 200) {
					ToastUtils.showMessage(GroupApproveActivity.this, "提交成功");
					users.authStatus = "PENDING";
					users.authType = "GROUP";
					setUsers(users);
					refreshView();
				}
				rightButton.setEnabled(true);
				mSVProgressHUD.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The school list comes only from loadSchools, so it is empty until a region with schools
		// has been chosen.
		case R.id.tv_school_name:
			if (schools == null || schools.size() == 0) {
				ToastUtils.showMessage(this, "该地区暂无学校数据");
				return;
			}
			if (schoolPicker != null) {
				schoolPicker.show();
			}
			break;
		case R.id.tv_num:
			if (scalePicker != null) {
				scalePicker.show();
			}
			break;
		case R.id.btn_resources_left:
			// Sets a preference flag and result code 1 before closing; both are read outside this
			// class.
			PreferencesUtils.putBoolean(this, "jumpResourcePager", true);
			setResult(1);
			finish(this);
			break;
		case R.id.btn_resources_right:
			// With an empty status, a valid form disables the button until the request returns.
			// That stops double submission, and the choice between POST and PUT depends only on
			// whether resourceId is set.
			if (TextUtils.isEmpty(users.authStatus)) {
				if (validateInput()) {
					rightButton.setEnabled(false);
					if (users.resourceId == null) {						
						submitAuth();
					} else {
						updateAuth();
					}
				}
			} else if("PENDING".equals(users.authStatus) || "SUCCESS".equals(users.authStatus) || "BANNED".equals(users.authStatus)){
				Intent intent = new Intent(this, GroupPublisherResourceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("APResources", resources);
				intent.putExtras(bundle);
				startActivity(intent);
				finish(this);
			}else if("FAILURE".equals(users.authStatus)){
				// Clearing the status in memory only (setUsers is not called) lets refreshView
				// take the editable path. The button text and style are set after refreshView
				// because refreshView sets "提交" for an empty status.
				users.authStatus = null;
				reasonLayout.setVisibility(View.GONE);
				loadSchools();
				refreshView();
				rightButton.setText("再次提交");
				rightButton.setTextColor(getResources().getColor(R.color.personal_money));
				rightButton.setBackgroundResource(R.drawable.btn_resource);
			}
			break;
		}
	}

	/**
	 * Lists contact rows. In edit mode there is one extra blank row at the end for a new entry, so
	 * getCount returns contacts + 1, or 1 when the list is null; read-only mode shows only the
	 * stored contacts.
	 */
	class ContactAdapter extends BaseAdapter {
		
		/**
		 * Row position of the contact input last tapped (recorded on finger up), or -1 once an
		 * entry has been confirmed with the add button. Together with touched, it tells
		 * ContactTextWatcher whether typing should replace the last stored contact.
		 */
		private Integer touchedPosition = -1;
		private boolean touched;
		
		@Override
		public int getCount() {
			int sum = 0;
			if (TextUtils.isEmpty(users.authStatus)) {
				if (resources.contacts == null) {
					sum = 1;
				} else {
					sum = resources.contacts.size() + 1;
				}
			} else {
				if (resources.contacts == null) {
					sum = 0;
				} else {
					sum = resources.contacts.size();
				}
			}
			return sum;
		}

		@Override
		public Object getItem(int position) {
			return getContact(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * For the blank row, whose position equals contacts.size(), this returns the last stored
		 * contact rather than running past the end. It returns null when there are no contacts at
		 * all.
		 */
		public APResources.Contact getContact(int position) {
			int index = position;
			if (TextUtils.isEmpty(users.authStatus)) {
				if (resources.contacts != null && resources.contacts.size() > 0
						&& position == resources.contacts.size()) {
					index = position - 1;
				}
			}
			return resources.contacts == null ? null : resources.contacts.get(index);
		}

		@Override
		public View getView( final int position, View convertView, ViewGroup parent) {
			ContactViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(GroupApproveActivity.this, R.layout.item_contact, null);
				holder = new ContactViewHolder();
				holder.typeView = (TextView) convertView.findViewById(R.id.tv_contact_type);
				holder.contactInput = (EditText) convertView.findViewById(R.id.et_contact);
				holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_del);
				// The tag holds the row position and is reset whenever a view is reused, so the
				// touch listener records the row currently shown rather than the row the view was
				// first created for.
				holder.contactInput.setTag(position);
				holder.contactInput.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							touchedPosition = (Integer) v.getTag();
							touched = true;
						}
						return false;
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ContactViewHolder) convertView.getTag();
				holder.contactInput.setTag(position);
			}
			APResources.Contact contact = getContact(position);
			if (TextUtils.isEmpty(users.authStatus)) {
				holder.deleteIcon.setVisibility(View.VISIBLE);
				// The blank row is the one at position contacts.size(), or the only row when the
				// list is null. It gets an editable input, a type chooser, an add icon and a text
				// watcher, while stored rows are locked and show a delete icon.
				if ((resources.contacts != null && position == resources.contacts.size())
						|| resources.contacts == null) {
					holder.typeView.setBackgroundResource(R.drawable.contact_type);
					holder.typeView.setOnClickListener(new ContactTypeClickListener(holder));
					holder.deleteIcon.setImageResource(R.drawable.contact_add);
					if (Build.VERSION.SDK_INT >= 16) {
						holder.contactInput.setBackground(getResources().getDrawable(R.drawable.edittext_bg_normal));
					} else {
						holder.contactInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_normal));
					}
					holder.contactInput.setText("");
					holder.contactInput.setHint("请输入联系方式");
					holder.typeView.setEnabled(true);
					holder.contactInput.setEnabled(true);
					holder.deleteIcon.setOnClickListener(new ContactActionListener(holder, "ADD", position));
					// Typing in the blank row after a tap counts as touched, so the watcher keeps
					// overwriting the same last entry instead of appending a new one for each
					// character.
					if (touchedPosition != -1) {
						touched = true;
					}
					holder.contactInput.addTextChangedListener(new ContactTextWatcher(holder));
				} else {
					holder.typeView.setOnClickListener(null);
					if (Build.VERSION.SDK_INT >= 16) {
						holder.typeView.setBackground(null);
						holder.contactInput.setBackground(null);
					}  else {
						holder.typeView.setBackgroundDrawable(null);
						holder.contactInput.setBackgroundDrawable(null);
					}
					holder.typeView.setEnabled(false);
					holder.contactInput.setEnabled(false);
					holder.deleteIcon.setImageResource(R.drawable.contact_del);
					// Drawing a stored row clears touched, so a redraw stops further typing from
					// replacing entries until the blank row is tapped again.
					touched = false;
					holder.typeView.setText(contactTypeToLabel(contact.type));
					holder.contactInput.setText(contact.contact);	
					holder.deleteIcon.setOnClickListener(new ContactActionListener(holder, "DEL", position));
				}
			} else {
				holder.deleteIcon.setVisibility(View.GONE);
				holder.typeView.setOnClickListener(null);
				if (Build.VERSION.SDK_INT >= 16) {
					holder.typeView.setBackground(null);
					holder.contactInput.setBackground(null);
				} else {
					holder.typeView.setBackgroundDrawable(null);
					holder.contactInput.setBackgroundDrawable(null);
				}
				holder.typeView.setEnabled(false);
				holder.contactInput.setEnabled(false);
				touched = false;
				holder.typeView.setText(contactTypeToLabel(contact.type));
				holder.contactInput.setText(contact.contact);
			}
			return convertView;
		}
		class ContactViewHolder {
			TextView typeView;
			EditText contactInput;
			ImageView deleteIcon;
		}
		
		/**
		 * Turns a label from getContactTypeOptions into a code; any other label, such as an empty
		 * type, gives "". contactTypeToLabel is the inverse.
		 */
		private String contactTypeToCode(String label) {
			String type = "";
			if ("QQ".equals(label)) type = "QQ";
			else if ("微信号".equals(label)) type = "WX";
			else if ("手机号".equals(label)) type = "PHONE";
			else if ("电话号码".equals(label)) type = "TELEPHONE";
			else if ("邮箱".equals(label)) type = "EMAIL";
			return type;
		}
		
		private String contactTypeToLabel(String type) {
			String label = "";
			if ("QQ".equals(type)) label = "QQ";
			else if ("WX".equals(type)) label = "微信号";
			else if ("PHONE".equals(type)) label = "手机号";
			else if ("TELEPHONE".equals(type)) label = "电话号码";
			else if ("EMAIL".equals(type)) label = "邮箱";
			return label;
		}
		
		class ContactTypeClickListener implements View.OnClickListener {

			private ContactViewHolder holder;
			
			public ContactTypeClickListener(ContactViewHolder holder) {
				this.holder = holder;
			}

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(GroupApproveActivity.this);
				showContactTypePicker(holder);
			}
			
		}
		
		class ContactActionListener implements View.OnClickListener {

			private ContactViewHolder holder;
			private String action;
			private int position;
			
			public ContactActionListener(ContactViewHolder holder, String action, int position) {
				this.holder = holder;
				this.action = action;
				this.position = position;
			}
			@Override
			public void onClick(View v) {
				// Deletion removes by the position captured when the row was drawn. An emptied
				// list is set to null so that validateInput and getCount treat it as having no
				// contacts.
				if ("DEL".equals(action)) {
					resources.contacts.remove(position);
					if (resources.contacts.size() == 0) {
						resources.contacts = null;
					}
				} else {
					KeyboardUtils.hideKeyboard(GroupApproveActivity.this);
					// Adding does not store anything itself, because the watcher already stored
					// the text. Clearing touchedPosition makes the next blank row append a new
					// contact instead of replacing this one.
					if (TextUtils.isEmpty(holder.contactInput.getText().toString())) {
						ToastUtils.showMessage(GroupApproveActivity.this, "请填写联系方式");
					} else {
						touchedPosition = -1;
					}
				}
				notifyDataSetChanged();
			}
			
		}
		class ContactTextWatcher implements TextWatcher {

			private ContactViewHolder holder;
			
			public ContactTextWatcher(ContactViewHolder holder) {
				this.holder = holder;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(s)) {
					if(isContains(s.toString())){
						ToastUtils.showMessage(GroupApproveActivity.this, "联系方式不能包含\\ \" '符号");
						return;
					}
					APResources.Contact contact = resources.new Contact();
					contact.contact = s.toString();
					// The type is read from the row's label at the moment the text changes, so a
					// type picked after typing is stored only when the text next changes.
					contact.type = contactTypeToCode(holder.typeView.getText().toString());
					if (resources.contacts == null) {
						resources.contacts = new ArrayList<APResources.Contact>();
						resources.contacts.add(contact);
					} else if (touchedPosition != -1 && touched) {
						int position = touchedPosition;
						if (resources.contacts != null && position == resources.contacts.size() - 1) {
							resources.contacts.remove(position);
						}
						resources.contacts.add(contact);
					}
				} else if (touchedPosition != -1 && touched) {
					int position = touchedPosition;
					if (resources.contacts != null && position == resources.contacts.size() - 1) {
						resources.contacts.remove(position);
					}
				}
			}
			
		}
		
		/**
		 * The picker is built once and shared by all rows; its listener is replaced on each call
		 * so the chosen label goes to the row that was tapped.
		 */
		private void showContactTypePicker(final ContactViewHolder holder) {
			if (contactTypePicker == null) {
				contactTypePicker = new OptionsPickerView(GroupApproveActivity.this);
				contactTypePicker.setPicker(getContactTypeOptions());
				contactTypePicker.setCyclic(false);
				contactTypePicker.setCancelable(true);
			}
			contactTypePicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
						public void onOptionsSelect(int options1, int option2,
								int options3) {
							holder.typeView.setText(getContactTypeOptions().get(
									options1));
							
						}
					});
			contactTypePicker.show();
		}
		
		private ArrayList<String> getContactTypeOptions() {
			ArrayList<String> options = new ArrayList<String>();
			options.add("手机号");
			options.add("电话号码");
			options.add("邮箱");
			options.add("微信号");
			options.add("QQ");
			return options;
		}
	}
}
