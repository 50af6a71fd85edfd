/*
 * Builds the form for publishing an errand with a title, contact, reward, start and stop address
 * and city, description and up to nine photos. After checks it posts the form to
 * /publishers/errands and then hands over to PayTaskActivity. onCreate loads the layout and wires
 * listeners. City data from LocationUtils feeds one OptionsPickerView, and the complete flag
 * points that picker at either the start or the stop city. Map picks come back through
 * onActivityResult under request codes 1 and 2, and camera and album picks under 7 and 8; photos
 * then upload one after another through a token request, with the returned URLs kept in
 * errand.pics and shown by picAdapter. submit reads the fields, adcodes, coordinates and
 * errand.pics, and on a 403 with code 2 it logs in again and calls itself once more.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LocationUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APErrands;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.LocationAmap;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.OptionsPickerView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the two map buttons and the publish button, and as the item
 * listener for the photo grid; the header and city layouts use anonymous listeners instead.
 */
public class PublisherErrandActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private String city;
	private OptionsPickerView cityPicker;// 城市选择器
	/**
	 * Selects which end the shared city picker edits: false when the start city layout opened it,
	 * true for the stop city layout; onOptionsSelect reads it to decide which fields to update.
	 */
	private boolean complete;
	private MyGridView gridImages;// 图片gridView
	/** 当前操作的图片位置 */
	private int selectedPosition;
	private OnLineSetpsAdapter picAdapter;// 图片上传adapter
	/**
	 * Holds the uploaded photo URLs in pics; it is created in initListeners before the adapter is
	 * built from errand.pics, and submit serializes pics into the request.
	 */
	private APErrands errand;
	// 起点城市
	private TextView startCitis;
	// 终点城市
	private TextView stopCitis;
	private LinearLayout startCitiesLayout;
	// 选择终点城市
	private LinearLayout stopCitiesLayout;

	private TextView titleView;
	private RelativeLayout btnTitle;
	private EditText errandTitleEdit;
	private EditText errandContactEdit;
	// 悬赏金额
	private EditText errandAwardEdit;
	// 起点位置标签
	private TextView btnStartLocate;
	// 起点位置
	private EditText errandStartLocationEdit;
	// 终点位置
	private TextView btnStopLocate;
	private EditText errandStopLocationEdit;
	// 任务描述
	private EditText errandDescriptionEdit;
	// 发布任务按钮
	private Button releaseButton;
	/**
	 * Coordinates returned by the map screen as strings; each stays null until a map pick fills
	 * it, and submit sends only the non-null ones.
	 */
	private String startLongitude;
	private String startLatitude;
	private String stopLongitude;
	private String stopLatitude;
	private Map<String, String> provinceCodeMap;
	@SuppressWarnings("rawtypes")
	private List<LocationAmap> GlobalList;
	/**
	 * Name-to-adcode lookup filled in initCityData; besides every city name it holds the name of
	 * each province without cities, so such a province can be looked up by its own name.
	 */
	private Map<String, String> cityCodeMap;
	/**
	 * Area codes sent as startAdcode and stopAdcode; submit refuses to post while either is null,
	 * and they are set from the saved province and city or from the picker.
	 */
	private String startAdcode;
	private String stopAdcode;
	private String province;
	private String tag = "PublisherErrandActivity";
	/**
	 * Picker positions remembered per end so the picker reopens on the last choice; they index
	 * provinceList and citieslist after initCityData has dropped their first two entries.
	 */
	private int startProvince = 0;
	private int startCities = 0;
	private int stopProvince = 0;
	private int stopCities = 0;

	/** 省级option */
	private ArrayList<String> provinceList = new ArrayList<String>();
	/** 市级option */
	private ArrayList<ArrayList<String>> citieslist = new ArrayList<ArrayList<String>>();
	/** 已上传到服务器中的图片地址 */
	private List<String> uploadImgAddress = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run first because initListeners and initCityPicker use the views it looks
		// up.
		initViews();
		initListeners();
	}

	/** 初始化有关变量 */
	private void initViews() {
		setContentView(R.layout.publisher_errand);

		View headerView = findViewById(R.id.header);
		titleView = (TextView) headerView.findViewById(R.id.tv_title);
		btnTitle = (RelativeLayout) headerView.findViewById(R.id.btn_menu);

		errandTitleEdit = (EditText) findViewById(R.id.et_title);
		errandContactEdit = (EditText) findViewById(R.id.et_phone);
		errandAwardEdit = (EditText) findViewById(R.id.et_award);
		btnStartLocate = (TextView) findViewById(R.id.tv_startlocation);
		errandStartLocationEdit = (EditText) findViewById(R.id.et_startlocation);
		btnStopLocate = (TextView) findViewById(R.id.tv_stoplocation);
		errandStopLocationEdit = (EditText) findViewById(R.id.et_stoplocation);
		errandDescriptionEdit = (EditText) findViewById(R.id.et_discription);
		releaseButton = (Button) findViewById(R.id.btn_release);
		gridImages = (MyGridView) findViewById(R.id.gv_img);
		startCitiesLayout = (LinearLayout) findViewById(R.id.ll_startcities);
		stopCitiesLayout = (LinearLayout) findViewById(R.id.ll_stopcities);
		startCitis = (TextView) findViewById(R.id.tv_startcities);
		stopCitis = (TextView) findViewById(R.id.tv_stopcities);
		// mSVProgressHUD is inherited; it is created here once and then shown and dismissed by the
		// image upload chain.
		if (null == mSVProgressHUD) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
	}

	private void initListeners() {
		// users is inherited; when a user is present their username prefills the contact field,
		// otherwise it starts empty.
		users = ((DataApplication) getApplication()).getCurrentUser();

		if (users != null) {
			errandContactEdit.setText(users.username);
		}
		titleView.setText(getResources().getString(R.string.errands));

		btnTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish(PublisherErrandActivity.this);
			}
		});

		// 初始化城市数据
		province = PreferencesUtils.getString(this, "province", "");
		// Both default to empty strings, which initCityPicker treats as nothing saved, so they
		// must be read before it runs.
		city = PreferencesUtils.getString(this, "city", "");
		// errand must exist before the adapter is built, because the adapter receives errand.pics.
		if (errand == null) {
			errand = new APErrands();
		}
		// initCityData fills the lists before initCityPicker hands them to the picker and searches
		// them for the saved names.
		initCityData();
		initCityPicker();

		if (picAdapter == null) {
			picAdapter = new OnLineSetpsAdapter(this, errand.pics, null);
			gridImages.setAdapter(picAdapter);
		}
		errandAwardEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Cuts input with more than two decimals down to two, for example 3.456 becomes
				// 3.45 with the cursor at the end; input whose dot comes first, such as .5, is
				// cleared.
				String num = s.toString().trim();
				if (!RegexUtils.isValidDecimal(num)) {
					int indexPot = num.indexOf(".");
					if (indexPot != -1 && num.substring(indexPot + 1).length() > 2) {
						String numSub = num.substring(0, indexPot + 3);
						// setText fires this watcher again, but the new text has exactly two
						// decimals, so the truncation branch does not repeat.
						errandAwardEdit.setText(num.substring(0, indexPot + 3));
						errandAwardEdit.setSelection(numSub.length());
					}

					if (indexPot == 0) {
						errandAwardEdit.setText("");
					}
				}
			}
		});
		btnStartLocate.setOnClickListener(this);
		btnStopLocate.setOnClickListener(this);
		releaseButton.setOnClickListener(this);
		// 添加Item点击事件监听器
		gridImages.setOnItemClickListener(this);
	}

	@SuppressWarnings("rawtypes")
	private void initCityData() {
		// Each top-level LocationAmap adds one name to provinceList and one list of its child city
		// names to citieslist, so index i of both lists refers to the same province.
		GlobalList = LocationUtils.loadAreaList(this);
		provinceCodeMap = new HashMap<String, String>();
		cityCodeMap = new HashMap<String, String>();
		for (int i = 0; i < GlobalList.size(); i++) {
			// 遍历省级
			ArrayList<String> temp = new ArrayList<String>();
			provinceList.add(GlobalList.get(i).name);
			provinceCodeMap
					.put(GlobalList.get(i).name, GlobalList.get(i).adcode);
			if (GlobalList.get(i).children.size() > 0) {
				for (int j = 0; j < GlobalList.get(i).children.size(); j++) {
					// 添加市名
					temp.add(GlobalList.get(i).children.get(j).name);
					cityCodeMap.put(GlobalList.get(i).children.get(j).name,
							GlobalList.get(i).children.get(j).adcode);
				}
			} else {
				// A province without children gets an empty city list and is stored here under its
				// own name, which onOptionsSelect relies on when it looks up the province name
				// alone.
				cityCodeMap.put(GlobalList.get(i).name,
						GlobalList.get(i).adcode);
			}
			citieslist.add(temp);
		}
		// 移除列表的前两项
		provinceList.remove(0);
		// Both lists lose their first two entries in the same order so they stay aligned; the two
		// code maps built above still contain those entries.
		citieslist.remove(0);
		provinceList.remove(0);
		citieslist.remove(0);
	}

	private void initCityPicker() {
		// 城市选择器
		cityPicker = new OptionsPickerView<String>(this);
		cityPicker.setCancelable(true);
		// provinceList and citieslist become the picker's linked columns, so options1 indexes
		// provinceList and option2 indexes citieslist.get(options1).
		cityPicker.setPicker(provinceList, citieslist, true);// 添加数据
		cityPicker.setTitle("选择城市");
		cityPicker.setCyclic(false, false, false);
		// 根据保存的省市初始化选择位置
		try {
			// Start and stop both begin at the saved province and city; if a saved name is not
			// found, its index keeps its earlier value, 0 at first.
			if (!province.equals("")) {
				// 获取省份集合中省份存储的位置
				for (int i = 0; i < provinceList.size(); i++) {
					if (province.equals(provinceList.get(i))) {
						startProvince = i;
						stopProvince = i;
						break;
					}
				}
			}
			if (!city.equals("")) {
				// 获取城市集合中城市存储的位置
				for (int i = 0; i < citieslist.get(startProvince).size(); i++) {
					if (city.equals(citieslist.get(startProvince).get(i))) {
						// For example, with the saved province at index 3 and the city at index 2
						// of its list, both ends select 3 and 2 and both adcodes come from the
						// name at that position.
						startAdcode = cityCodeMap.get(city);
						startCities = i;
						stopCities = i;
						break;
					}
				}
				startCitis.setText(province + city);
				stopCitis.setText(province + city);
				cityPicker.setSelectOptions(startProvince, startCities);
				startAdcode = cityCodeMap.get(citieslist.get(startProvince)
						.get(startCities));
				stopAdcode = cityCodeMap.get(citieslist.get(stopProvince).get(
						stopCities));
			} else if (!province.equals("")) {
				// 当城市名字为空时设置省名为默认城市
				startCitis.setText(province
						+ citieslist.get(startProvince).get(0));
				// With only a province saved, only the start end shows that province's first city
				// and gets its adcode; stopAdcode stays null until a stop city is picked.
				startAdcode = cityCodeMap.get(citieslist.get(startProvince).get(
						0));
			}
		} catch (Exception e) {
			// 忽略初始化失败
		}
		// 设置选择的地址处理逻辑
		cityPicker
				.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

					@Override
					public void onOptionsSelect(int options1, int option2,
							int options3) {
						// 返回的分别是三个级别的选中位置
						String tx = "";
						// tx is the shown choice: province plus city when the province has cities,
						// otherwise the province name alone, which matches the key kept for such
						// provinces in cityCodeMap.
						if (citieslist.get(options1).size() > 0) {
							tx = provinceList.get(options1)
									+ citieslist.get(options1).get(option2);// 显示内容
						} else {
							tx = provinceList.get(options1);
						}
						// The same selection logic serves either end; complete decides whether the
						// start or the stop indices, text and adcode are updated.
						if (!complete) {
							startProvince = options1;
							startCities = option2;
							startCitis.setText(tx);
							if (citieslist.get(options1) != null
									&& citieslist.get(options1).size() > 0) {
								// An empty city name gets a fixed code only under 全国 or 线上; under
								// any other province the adcode keeps its previous value.
								if (TextUtils.isEmpty(citieslist.get(options1)
										.get(option2))) {
									// 二级城市为空时按全国或线上设置编号
									if ("全国".equals(provinceList.get(options1))) {
										startAdcode = "000000";
									} else if ("线上".equals(provinceList
											.get(options1))) {
										startAdcode = "000001";
									}
								} else {
									startAdcode = cityCodeMap
											.get(citieslist.get(options1).get(
													option2));
								}
							} else {
								// The province has no cities, so tx is just its name and is looked
								// up directly.
								startAdcode = cityCodeMap.get(tx);
							}
							LogUtils.logDebug("cityId", "startCityId-->"
									+ startAdcode);
						} else if (complete) {
							stopProvince = options1;
							stopCities = option2;
							stopCitis.setText(tx);
							if (citieslist.get(options1) != null
									&& citieslist.get(options1).size() > 0) {
								if (TextUtils.isEmpty(citieslist.get(options1)
										.get(option2))) {
									// 二级城市为空时按全国或线上设置编号
									if ("全国".equals(provinceList.get(options1))) {
										stopAdcode = "000000";
									} else if ("线上".equals(provinceList
											.get(options1))) {
										stopAdcode = "000001";
									}
								} else {
									stopAdcode = cityCodeMap
											.get(citieslist.get(options1).get(
													option2));
								}
							} else {
								stopAdcode = cityCodeMap.get(tx);
							}
							LogUtils.logDebug("cityId", "stopCityId-->"
									+ stopAdcode);
						}
					}
				});
		startCitiesLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 隐藏键盘
				KeyboardUtils.hideKeyboard(PublisherErrandActivity.this);
				// Without a saved city the picker opens on the first city of the start province;
				// otherwise it reopens on the remembered start position.
				if (city.equals("")) {
					if (startProvince != -1) {
						cityPicker.setSelectOptions(startProvince, 0);
					}
				} else {
					cityPicker.setSelectOptions(startProvince, startCities);
				}
				// complete must be set before show so the selection callback updates the start
				// fields.
				complete = false;
				cityPicker.show();
			}
		});
		stopCitiesLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 隐藏键盘
				KeyboardUtils.hideKeyboard(PublisherErrandActivity.this);
				cityPicker.setSelectOptions(stopProvince, stopCities);
				// Set to true so the next selection updates the stop fields; the picker reopens on
				// the remembered stop position.
				complete = true;
				cityPicker.show();
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_startlocation:
			// Both map buttons open the same map screen; request codes 1 and 2 tell
			// onActivityResult which address and coordinates to fill.
			Intent startIntent = new Intent(this, BasicMapActivity.class);
			startActivityForResult(startIntent, 1);
			break;
		case R.id.tv_stoplocation:
			Intent stopIntent = new Intent(this, BasicMapActivity.class);
			startActivityForResult(stopIntent, 2);
			break;
		case R.id.btn_release:
			KeyboardUtils.hideKeyboard(this);
			submit();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 8 is the album result: select_result holds local paths, and uploading begins at the
		// inherited pathIndex; uploadImageAndRecord walks through the rest of the list.
		if (requestCode == 8) {
			if (null != data && resultCode == RESULT_OK) {
				mUploadImgPath = data
						.getStringArrayListExtra("select_result");
				if (null != mUploadImgPath && mUploadImgPath.size() > 0) {
					String oldPath = mUploadImgPath.get(pathIndex);
					uploadLocalImage(oldPath);
				}
			}
		} else if (requestCode == 7) {
			// 从相机返回的数据
			if (hasSdcard()) {
				// The camera result carries no path; the photo is read back from the fixed file
				// temp_photo.png in external storage and uploaded only if that file exists.
				tempFile = new File(Environment.getExternalStorageDirectory(),
						"temp_photo.png");
				if (tempFile.exists()) {
					LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
					uploadLocalImage(tempFile.getPath());
				}
			} else {
				ToastUtils.showMessage(this, "未找到存储卡，无法存储照片！");
			}
		} else if (data != null) {
			String title = data.getStringExtra("title");
			String latitude = data.getStringExtra("latitude");
			String longitude = data.getStringExtra("longitude");
			// The map screen must answer with result code 1, not RESULT_OK; any other code leaves
			// the address and coordinates unchanged.
			if (requestCode == 1 && resultCode == 1) {
				errandStartLocationEdit.setText(title);
				startLatitude = latitude;
				startLongitude = longitude;
			} else if (requestCode == 2 && resultCode == 1) {
				errandStopLocationEdit.setText(title);
				stopLatitude = latitude;
				stopLongitude = longitude;
			}
		}
	}

	private void uploadLocalImage(final String path) {
		// The progress dialog is shown once per batch; later images in the chain find it already
		// showing and leave it as it is.
		if (null != mSVProgressHUD && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("正在上传图片...");
		}
		try {
			LogUtils.logDebug("本地地址--->  " + path);
			// A token is requested first; only a 200 answer moves on to the upload itself, and any
			// other status closes the dialog and ends the chain.
			getImageToken(null, new DataBackCallback() {

				@Override
				public void onDataBackListener(String result, int statusCode) {
					if (statusCode == 200) {
						uploadImageAndRecord(result, path);
					} else {
						mSVProgressHUD.dismiss();
					}
				}
			});
		} catch (Exception e) {
			// If starting the token request throws, the camera temp file is deleted when it
			// exists.
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	protected void uploadImageAndRecord(String uploadImgToken,
			final String localPath) {
		Gson gson = new Gson();
		Images token = null;
		try {
			// A parse failure is only printed; token then stays null and upload is still called
			// with it.
			token = gson.fromJson(uploadImgToken, Images.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		upload(token, localPath, ".jpg", new DataBackCallback() {

			@Override
			public void onDataBackListener(String result, int statusCode) {
				// An empty result marks a failed upload, which stops the chain and closes the
				// dialog; images already added stay in errand.pics.
				if (!result.equals("")) {
					// The list is rebuilt from the adapter's current URLs plus the new one, so it
					// mirrors the grid; two shown URLs plus the new one give a three-element
					// errand.pics.
					uploadImgAddress.clear();
					// 获取可操作的图片数组
					String[] urls = picAdapter.getOnlineSteps();
					if (urls != null) {
						for (int i = 0; i < urls.length; i++) {
							uploadImgAddress.add(urls[i]);
						}
					}
					// 添加上传成功的地址
					uploadImgAddress.add(result);

					// 将本地的集合转为String数组
					String[] onLineUrls = new String[uploadImgAddress.size()];
					for (int i = 0; i < uploadImgAddress.size(); i++) {
						onLineUrls[i] = uploadImgAddress.get(i);
					}
					// 将本地的图片转换为网络的图片
					errand.pics = onLineUrls;
					// 更新适配器
					picAdapter.setOnLineSteps(errand.pics);
					picAdapter.notifyDataSetChanged();

					// Uploads run one at a time, and each success moves pathIndex forward and
					// starts the next path; with three paths and pathIndex at 0, indices 0, 1 and
					// 2 upload, and then success is reported.
					if (pathIndex < mUploadImgPath.size() - 1) {
						pathIndex++;
						uploadLocalImage(mUploadImgPath.get(pathIndex));
					} else {
						ToastUtils.showMessage(PublisherErrandActivity.this,
								"图片上传成功");
						if (null != mSVProgressHUD && mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismiss();
						}
					}
				} else {
					ToastUtils.showMessage(PublisherErrandActivity.this,
							"图片上传失败");
					if (null != mSVProgressHUD && mSVProgressHUD.isShowing()) {
						mSVProgressHUD.dismiss();
					}
				}
			}
		});
	}

	/**
	 * 验证输入的数据
	 */
	public boolean validateInput() {
		String errandTitle = errandTitleEdit.getText().toString().trim();
		String errandContact = errandContactEdit.getText().toString().trim();
		String errandAward = errandAwardEdit.getText().toString().trim();
		// Title, contact and reward are trimmed, but the addresses and description are not, so a
		// value of only spaces passes for those three fields.
		String errandStartLocation = errandStartLocationEdit.getText()
				.toString();
		String errandStopLocation = errandStopLocationEdit.getText().toString();
		String errandDescription = errandDescriptionEdit.getText().toString();
		// Checks run in form order and only the first empty field is reported; the method returns
		// true only when all six fields have text.
		boolean isTru = false;
		if (errandTitle.equals("") || errandTitle == null) {
			ToastUtils.showMessage(PublisherErrandActivity.this, "标题不能为空");
		} else if (errandContact.equals("") || errandContact == null) {
			ToastUtils.showMessage(PublisherErrandActivity.this, "联系方式不能为空");
		} else if (errandAward == null || errandAward.equals("")) {
			ToastUtils.showMessage(PublisherErrandActivity.this, "报酬不能为空");
		} else if (errandStartLocation == null
				|| errandStartLocation.equals("")) {
			ToastUtils.showMessage(PublisherErrandActivity.this, "起点地址不能为空");
		} else if (errandStopLocation == null || errandStopLocation.equals("")) {
			ToastUtils.showMessage(PublisherErrandActivity.this, "终点地址不能为空");
		} else if (errandDescription == null || errandDescription.equals("")) {
			ToastUtils.showMessage(PublisherErrandActivity.this, "任务描述不能为空");
		} else {
			isTru = true;
		}

		return isTru;
	}

	/**
	 * 项目发布处理
	 */
	private void submit() {
		if (validateInput()) {
			String errandContact = errandContactEdit.getText().toString()
					.trim();
			// Contact, title, both addresses and description are each rejected if they contain a
			// backslash, double quote or single quote; contact is checked inline and the rest
			// through isContains, in that order.
			if (errandContact.contains("\\") || errandContact.contains("\"")
					|| errandContact.contains("'")) {
				// 包含敏感字符不能提交
				ToastUtils.showMessage(PublisherErrandActivity.this,
						"联系方式中不能包含\" ' \\ 符号");
			} else {
				// The reward must pass the same RegexUtils check the text watcher uses, so
				// parseDouble below only sees text that passed it.
				if (!RegexUtils.isValidDecimal(errandAwardEdit.getText()
						.toString().trim())) {
					ToastUtils.showMessage(PublisherErrandActivity.this,
							"请输入正确的任务报酬");
				} else {
					HttpRequester requester = new HttpRequester();
					String token = getToken();
					Map<String, String> map = new HashMap<String, String>();
					// The reward is sent in hundredths and truncated to int: 12.5 becomes 1250,
					// and 0.99 becomes 99, which fails the minimum of 100 that the toast gives as
					// 1 yuan.
					int award = (int) DecimalMath.multiply2(
							Double.parseDouble(errandAwardEdit.getText()
									.toString().trim()), 100.0);
					if (award < 100) {
						ToastUtils.showMessage(PublisherErrandActivity.this,
								"任务报酬不能低于1元");
					} else {
						String errandTitle = errandTitleEdit.getText()
								.toString();
						if (isContains(errandTitle)) {
							// 包含敏感字符不能提交
							ToastUtils.showMessage(
									PublisherErrandActivity.this,
									"标题中不能包含\" ' \\ 符号");
						} else {
							String errandStartLocation = errandStartLocationEdit
									.getText().toString();
							if (isContains(errandStartLocation)) {
								// 包含敏感字符不能提交
								ToastUtils.showMessage(
										PublisherErrandActivity.this,
										"起始地址中不能包含\" ' \\ 符号");
							} else {
								String errandStopLocation = errandStopLocationEdit
										.getText().toString();
								if (isContains(errandStopLocation)) {
									// 包含敏感字符不能提交
									ToastUtils.showMessage(
											PublisherErrandActivity.this,
											"终点地址中不能包含\" ' \\ 符号");
								} else {
									// 提交数据;
									map.put("contact",
											errandContactEdit.getText()
													.toString());
									// award goes as its hundredths value in decimal form, such as
									// 1250; contact above is sent as typed, untrimmed, although
									// the checks used the trimmed text.
									map.put("award", String.valueOf(award));
									map.put("title", errandTitle);
									String errandDescription = errandDescriptionEdit
											.getText().toString();
									if (isContains(errandDescription)) {
										// 包含敏感字符不能提交
										ToastUtils
												.showMessage(
														PublisherErrandActivity.this,
														"描述中不能包含\" ' \\ 符号");
									} else {
										// 处理换行符
										String lineSeparator = System
												.getProperty("line.separator");
										// In the source this is backslash, backslash, n, which
										// replaceAll turns into a literal backslash followed by n;
										// each line separator in the description and both
										// addresses becomes those two characters.
										String escapedNewline = "\\\\n";
										errandDescription = errandDescription
												.replaceAll(lineSeparator,
														escapedNewline);
										errandStartLocation = errandStartLocation
												.replaceAll(lineSeparator,
														escapedNewline);
										errandStopLocation = errandStopLocation
												.replaceAll(lineSeparator,
														escapedNewline);

										map.put("description",
												errandDescription);
										map.put("startLocation",
												errandStartLocation);
										// The adcodes are checked only after the text fields; a
										// missing one shows a toast and nothing is posted.
										if (startAdcode == null) {
											ToastUtils
													.showMessage(
															PublisherErrandActivity.this,
															"请选择任务起点活动城市");
										} else {
											map.put("startAdcode", startAdcode);
											if (stopAdcode == null) {
												ToastUtils
														.showMessage(
																PublisherErrandActivity.this,
																"请选择任务终点活动城市");
											} else {
												map.put("stopAdcode",
														stopAdcode);
												// 输出起终点编号
												LogUtils.logInfo(startAdcode
														+ "-----"
														+ stopAdcode);
												// Coordinates are optional: they are added only when
												// a map pick supplied them, so a typed address goes
												// without them.
												if (null != startLatitude) {
													map.put("startLatitude",
															startLatitude);
												}
												if (null != startLongitude) {
													map.put("startLongitude",
															startLongitude);
												}

												map.put("stopLocation",
														errandStopLocation);
												if (null != stopLatitude) {
													map.put("stopLatitude",
															stopLatitude);
												}
												if (null != stopLongitude) {
													map.put("stopLongitude",
															stopLongitude);
												}
												if (null != errand.pics
														&& errand.pics.length > 0) {
													// Photo URLs go as one JSON array string under pics,
													// such as ["u1","u2"]; the key is left out when no
													// image was uploaded.
													map.put("pics", new Gson()
															.toJson(errand.pics));
												}
												// The button stays disabled during the request; the
												// callback enables it again on every path except the
												// re-login retry, and onResume also resets it.
												releaseButton.setEnabled(false);
												releaseButton
														.setText("正在提交，请稍候...");
												// A final copy of award is needed for use inside the
												// anonymous callback.
												final int myAward = award;
												requester
														.postRequest(
																this,
																"/publishers/errands",
																map,
																token,
																new HttpRequester.ResultCallback() {

																	@Override
																	public void onBackListener(
																			String paramString,
																			int paramInt) {
																		if (paramInt == 200) {
																			try {
																				LogUtils.logError(
																								tag,
																								"发布成功");
																				// On 200 the response must hold an id; if it does,
																				// the id and the reward in hundredths go to
																				// PayTaskActivity and this activity finishes, and if
																				// it does not, the exception is printed and the
																				// button reset.
																				JSONObject obj = new JSONObject(
																						paramString);
																				String taskId = obj
																						.getString("id");
																				Intent intent = new Intent();
																				intent.putExtra(
																								"taskId",
																								taskId);
																				intent.putExtra(
																								"type",
																								"ERRAND");
																				intent.putExtra(
																								"taskTitle",
																								errandTitleEdit
																										.getText()
																										.toString());
																				intent.putExtra(
																								"payMoney",
																								myAward);
																				intent.putExtra(
																								"title",
																								getResources()
																										.getString(
																												R.string.errands));
																				intent.setClass(
																								PublisherErrandActivity.this,
																								PayTaskActivity.class);
																				startActivityForResult(
																								intent,
																								3);
																				finish(PublisherErrandActivity.this);
																			} catch (JSONException e) {
																				e.printStackTrace();
																			}
																		} else if (paramInt == 403) {
																			// code为2时重新登录后再次提交
																			try {
																				JSONObject obj = new JSONObject(
																						paramString);
																				int code = obj
																						.getInt("code");
																				// Code 2 starts a login; on success the new token is
																				// stored and submit runs again from the start,
																				// re-reading every field, while the return skips the
																				// button reset below.
																				if (code == 2) {
																					LoginHelper
																							.login(PublisherErrandActivity.this,
																									false,
																									null,
																									null,
																									new LoginHelper.LoginListener() {

																										@Override
																										public void onLoginListener(
																												String paramString,
																												int paramInt) {
																											if (paramInt == 200) {
																												setToken(paramString);
																												submit();
																											}
																										}
																									});
																					return;
																				} else if (code == 3) {
																					String msg = obj
																							.getString("msg");
																					ToastUtils
																							.showMessage(
																									PublisherErrandActivity.this,
																									msg);
																				}
																			} catch (JSONException e) {
																				ToastUtils
																						.showMessage(
																								PublisherErrandActivity.this,
																								getResources()
																										.getString(
																												R.string.dialog_error));
																			}
																		} else if (paramInt == 500) { // 服务器的意外错误
																			ToastUtils
																					.showMessage(
																							PublisherErrandActivity.this,
																							getResources()
																									.getString(
																											R.string.dialog_error));
																		} else if (paramInt == 0) { // 网络异常
																			ToastUtils
																					.showMessage(
																							PublisherErrandActivity.this,
																							getResources()
																									.getString(
																											R.string.dialog_net_tip));
																		}
																		releaseButton
																				.setEnabled(true);
																		releaseButton
																				.setText("发布");
																	}

																});
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the button whenever the screen comes back, for example after a re-login that
		// ended without another request.
		releaseButton.setEnabled(true);
		releaseButton.setText("发布");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Nine images is the cap: tapping the add tile with nine images shows a toast and stops;
		// otherwise the limit is 9 minus the current count, so 4 images leave 5.
		int selectCount = 9;
		selectedPosition = position;
		// 获取可操作的图片数组
		errand.pics = picAdapter.getOnlineSteps();
		if (null != errand.pics && position >= errand.pics.length) {
			if (errand.pics.length >= 9) {
				ToastUtils.showMessage(this, "最多上传5张图片");
				return;
			} else {
				selectCount = 9 - errand.pics.length;
			}

		}

		// With no images yet, or on the tile right after the last image, the action sheet offers
		// camera or album and receives selectCount.
		if (null == errand.pics) {
			setTheme(R.style.ActionSheetStyleIOS7);
			showActionSheet(new String[] { "拍照", "从相册选取" }, selectCount);
		} else if (position == errand.pics.length) {
			setTheme(R.style.ActionSheetStyleIOS7);
			showActionSheet(new String[] { "拍照", "从相册选取" }, selectCount);
		} else {
			// Tapping an existing image opens ZoomActivity with the whole URL array and the tapped
			// index.
			Intent intent = new Intent(this, ZoomActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("uri", errand.pics);
			intent.putExtra("position", position);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
}
