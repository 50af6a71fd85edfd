/*
 * Shows and edits a resource card, an APResources object taken from the launching intent, in three
 * sections: resource details, contact details and the member list. Each section has a mode flag
 * (editingResource, editingContact, managingMembers) and an update method that rebuilds
 * visibility, text and adapters from that flag and from apResources. Click handlers either flip a
 * flag and call the matching update method, or validate and PUT to "/publishers/resources" before
 * flipping it back. onViewsReady starts the dictionary request that fills resourcesTypes, builds
 * the region pickers and renders all three sections. Picked images arrive through onActivityResult
 * and flow through uploadImage and onImageUploaded; member changes are returned to the caller with
 * setResult(1, ...) carrying the updated object under "APResources".
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LocationUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APResources;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.LocationAmap;
import cn.tm.taskmall.entity.ResourcesTypes;
import cn.tm.taskmall.view.ListViewToScrollView;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.OptionsPickerView;
import cn.tm.taskmall.view.OptionsPickerView.OnOptionsSelectListener;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;
import cn.tm.taskmall.view.adapter.MembersManagerAdapter;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;
import cn.tm.taskmall.view.adapter.ScreeningAdapter;
import cn.tm.taskmall.view.adapter.ServiceAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourcesCardActivity extends BaseMenuDetailActivity implements
		OnClickListener {

	private TextView tvTitle, tvEditResource, tvLocationTip, tvLocation, tvIndustryTip, tvIndustry1, tvIndustry2, tvIndustry3, tvType,
			tvProvideTip, tvProvide, tvProvideDesc, tvDescription, tvResourceImgTip, tvContactName, tvEditContact, tvMemberNum, tvTransfer, tvAdd, tvManage, tvServiceDialogTitle,
			tvGroupScale, tvImgOptionTip, tvDescriptionTip, tvServiceTip, tvIndustryContent;

	private EditText etProvide, etDescription, etContactName, etMemberPhone,
			etMemberName;

	private MyGridView gvType, gvImg, gvService;

	private ListViewToScrollView lvContact, lvMember;

	private ListView lvManager;

	/**
	 * Mode flags read by the update methods. uploadingPics decides where an uploaded image lands:
	 * true appends it to the picture grid (set by a grid tap), false makes it the card portrait
	 * (set by a tap on the head image).
	 */
	private boolean editingResource, // 该参数是控制一级资源卡容器属性的变量
			editingContact,
			managingMembers, // 管理功能
			uploadingPics;

	private View resourceLine1, resourceLine2, resourceLine3, resourceLine4, resourceLine5, resourceLine6, resourceLine7, contactLine;

	private GridView gvServiceDialog;

	/**
	 * industryPicker is shared by the three industry slots; industryIndex tells its listener which
	 * slot a selection writes to.
	 */
	private OptionsPickerView<String> industryPicker, cityPicker, scalePicker, contactTypePicker;

	private SuspensionView serviceDialog, managerDialog, addMemberDialog;

	/**
	 * memberAdapter lists apResources.members on the card; transferAdapter lists transferMembers
	 * inside the manager dialog.
	 */
	private MembersManagerAdapter memberAdapter, transferAdapter;

	private ServiceAdapter serviceAdapter;

	/**
	 * supplyAdapter backs gvType with the SUPPLY_DEMAND dictionary; serviceScreeningAdapter backs
	 * the service dialog grid and is rebuilt by refreshServiceDialog.
	 */
	private ScreeningAdapter supplyAdapter, serviceScreeningAdapter;

	private APResources apResources;

	/**
	 * Holds the current picture URLs; its getOnlineSteps result is copied back into
	 * apResources.pics before pictures are counted or saved. Status null makes it editable and
	 * "OK" makes it display-only, and it is set to null in view mode when no pictures remain.
	 */
	private OnLineSetpsAdapter picsAdapter;

	/**
	 * Stays null until the dictionary request returns 200 and parses; the pickers, validation and
	 * save steps dereference it.
	 */
	private ResourcesTypes resourcesTypes;

	private LinearLayout llProvide, llService, llDesc, llImg, llIndustryContent, llGroupScale,
			llIndustry;

	/**
	 * Scratch list used by onImageUploaded to append one URL to the pics array.
	 */
	private List<String> picList = new ArrayList<String>();

	/**
	 * selectedServices shares its Types objects with the dictionary lists, so their isSelected
	 * flags stay in step. validateResource replaces it with serviceAdapter's data list;
	 * selectedSupplies is rebuilt from the supply grid on each validation.
	 */
	private List<ResourcesTypes.Types> selectedServices, selectedSupplies;

	/**
	 * Copies of the members other than the current user, so ticking isSelected in the transfer
	 * dialog does not touch the card's member list.
	 */
	private List<APResources.Members> transferMembers; // 可转移管理员的成员列表

	/**
	 * industryId1 to industryId3 hold dictionary ids for the three industry slots, where "" means
	 * the slot was cleared. transferUid and transferUsername hold the one member picked in the
	 * transfer dialog. scaleCode has the form "S" plus a label index, and adcode is the region
	 * code sent when saving.
	 */
	private String industryId1, industryId2, industryId3, transferUid, transferUsername, scaleCode, selectedProvince, selectedCity, adcode;

	/**
	 * industryIndex is 1, 2 or 3, matching the industry slot tapped last.
	 */
	private int picIndex, // 记录资源卡修改的图片下标
			industryIndex;

	/**
	 * Maps province name to region code.
	 */
	private Map<String, String> provinceAdcodes;

	/**
	 * Maps city name to region code; a province that has no child cities is also entered here
	 * under its own name, so a lookup by province name works.
	 */
	private Map<String, String> cityAdcodes;

	/**
	 * Region tree loaded by LocationUtils; each entry has a name, an adcode and its child areas.
	 */
	private List<LocationAmap> areas;

	/**
	 * Parallel to cities: cities.get(i) holds the child city names of provinces.get(i) and may be
	 * empty.
	 */
	private ArrayList<String> provinces = new ArrayList<String>();

	private ArrayList<ArrayList<String>> cities = new ArrayList<ArrayList<String>>();

	/**
	 * Positions of the card's stored province and city within provinces and cities, found by
	 * initCityPicker.
	 */
	private int provinceIndex = -1, // -1表示未找到对应省份
			cityIndex = -1; // -1表示未找到对应城市

	/**
	 * Created on the first updateContactView; later calls only refresh it.
	 */
	private ContactAdapter contactAdapter;

	private ImageView ivHeadImg;

	/**
	 * Inflates the main layout and the three dialog layouts, binds every view field and wraps each
	 * dialog in a SuspensionView created only once. All three dialogs reuse the ids ll_close,
	 * tv_cancel and tv_enter, so onClick tells them apart by which dialog is currently showing.
	 */
	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_resource_card, null);

		tvTitle = (TextView) view.findViewById(R.id.tv_title);

		tvEditResource = (TextView) view.findViewById(R.id.tv_edit_resource);
		tvLocationTip = (TextView) view.findViewById(R.id.tv_location_tip);
		tvLocation = (TextView) view.findViewById(R.id.tv_location);
		tvIndustryTip = (TextView) view.findViewById(R.id.tv_industry_tip);
		tvIndustry1 = (TextView) view.findViewById(R.id.tv_industry1);
		tvIndustry2 = (TextView) view.findViewById(R.id.tv_industry2);
		tvIndustry3 = (TextView) view.findViewById(R.id.tv_industry3);
		tvType = (TextView) view.findViewById(R.id.tv_type);
		gvType = (MyGridView) view.findViewById(R.id.gv_type);
		tvProvideTip = (TextView) view.findViewById(R.id.tv_provide_tip);
		etProvide = (EditText) view.findViewById(R.id.et_provide);
		tvProvide = (TextView) view.findViewById(R.id.tv_provide);
		tvProvideDesc = (TextView) view.findViewById(R.id.tv_provide_desc);
		etDescription = (EditText) view.findViewById(R.id.et_description);
		tvDescription = (TextView) view.findViewById(R.id.tv_description);
		tvResourceImgTip = (TextView) view.findViewById(R.id.resource_img_tip);
		gvImg = (MyGridView) view.findViewById(R.id.gv_img);
		gvService = (MyGridView) view.findViewById(R.id.gv_service);
		llProvide = (LinearLayout) view.findViewById(R.id.ll_provide);
		llService = (LinearLayout) view.findViewById(R.id.ll_service);
		llDesc = (LinearLayout) view.findViewById(R.id.ll_desc);
		llIndustryContent = (LinearLayout) view.findViewById(R.id.ll_industry_content);
		tvIndustryContent = (TextView) view.findViewById(R.id.tv_industry_content);
		ivHeadImg = (ImageView) view.findViewById(R.id.iv_headimg);
		tvImgOptionTip = (TextView) view.findViewById(R.id.tv_img_option_tip);
		tvDescriptionTip = (TextView) view.findViewById(R.id.tv_description_tip);
		llImg = (LinearLayout) view.findViewById(R.id.ll_img);
		tvServiceTip = (TextView) view.findViewById(R.id.tv_service_tip);

		// Separator lines that are shown only while the resource section is in edit mode.
		resourceLine1 = view.findViewById(R.id.resoucre_line1);
		resourceLine2 = view.findViewById(R.id.resoucre_line2);
		resourceLine3 = view.findViewById(R.id.resoucre_line3);
		resourceLine4 = view.findViewById(R.id.resoucre_line4);
		resourceLine5 = view.findViewById(R.id.resoucre_line5);
		resourceLine6 = view.findViewById(R.id.resoucre_line6);
		resourceLine7 = view.findViewById(R.id.resoucre_line7);

		llGroupScale = (LinearLayout) view.findViewById(R.id.ll_group_scale);
		llIndustry = (LinearLayout) view.findViewById(R.id.ll_industry);
		tvGroupScale = (TextView) view.findViewById(R.id.tv_group_scale);

		// 一级资源卡添加所提供服务对话框
		View serviceDialogView = View.inflate(this, R.layout.service_dialog,
				null);

		// The text of this title is set later in onViewsReady, depending on the card type.
		tvServiceDialogTitle = (TextView) serviceDialogView.findViewById(R.id.tv_title);
		tvServiceDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Close, cancel and confirm in the service dialog all go to this activity's onClick.
		serviceDialogView.findViewById(R.id.ll_close).setOnClickListener(this);
		gvServiceDialog = (GridView) serviceDialogView.findViewById(R.id.gv_service);
		serviceDialogView.findViewById(R.id.tv_cancel).setOnClickListener(this);
		serviceDialogView.findViewById(R.id.tv_enter).setOnClickListener(this);

		// 一级资源卡联系人
		tvContactName = (TextView) view.findViewById(R.id.tv_contact_name);
		etContactName = (EditText) view.findViewById(R.id.et_contact_name);
		tvEditContact = (TextView) view.findViewById(R.id.tv_edit_contact);
		contactLine = view.findViewById(R.id.contact_line);
		lvContact = (ListViewToScrollView) view.findViewById(R.id.lv_contact);

		// 一级资源卡管理组织架构
		tvMemberNum = (TextView) view.findViewById(R.id.tv_num);
		tvTransfer = (TextView) view.findViewById(R.id.tv_transfer);
		tvAdd = (TextView) view.findViewById(R.id.tv_add);
		tvManage = (TextView) view.findViewById(R.id.tv_manage);
		lvMember = (ListViewToScrollView) view.findViewById(R.id.lv_member);

		// 转移管理员权限对话框
		View managerDialogView = View
				.inflate(this, R.layout.manager_dialog, null);
		// The transfer dialog lists transferMembers through lvManager, and a row tap selects a
		// single member.
		TextView tvManagerTitle = (TextView) managerDialogView
				.findViewById(R.id.tv_title);
		tvManagerTitle.setText("将管理员权限转移给：");
		tvManagerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		managerDialogView.findViewById(R.id.ll_close).setOnClickListener(this);
		lvManager = (ListView) managerDialogView.findViewById(R.id.lv_manager);
		managerDialogView.findViewById(R.id.tv_cancel).setOnClickListener(this);
		managerDialogView.findViewById(R.id.tv_enter).setOnClickListener(this);

		// 添加成员对话框
		View addMemberDialogView = View.inflate(this, R.layout.add_member_dialog, null);
		TextView tvAddMemTitle = (TextView) addMemberDialogView.findViewById(R.id.tv_title);
		tvAddMemTitle.setText("添加成员");
		tvAddMemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		addMemberDialogView.findViewById(R.id.ll_close).setOnClickListener(this);
		etMemberPhone = (EditText) addMemberDialogView.findViewById(R.id.et_contact);
		etMemberName = (EditText) addMemberDialogView
				.findViewById(R.id.et_contact_name);

		TextView tvCancel = (TextView) addMemberDialogView.findViewById(R.id.tv_cancel);
		tvCancel.setText("取消");
		tvCancel.setOnClickListener(this);

		TextView tvEnter = (TextView) addMemberDialogView.findViewById(R.id.tv_enter);
		tvEnter.setText("确定");
		tvEnter.setOnClickListener(this);

		// Each dialog is created once; the show and dismiss calls in onClick rely on these fields
		// being non-null.
		if (serviceDialog == null) {
			serviceDialog = new SuspensionView(this, serviceDialogView,
					SuspensionView.AnimDirectionType.DOWN2TOP,
					SVProgressHUD.SVProgressHUDMaskType.Black);
		}
		if (managerDialog == null) {
			managerDialog = new SuspensionView(this, managerDialogView,
					SuspensionView.AnimDirectionType.DOWN2TOP,
					SVProgressHUD.SVProgressHUDMaskType.Black);
		}

		if (addMemberDialog == null) {
			addMemberDialog = new SuspensionView(this, addMemberDialogView,
					SuspensionView.AnimDirectionType.DOWN2TOP,
					SVProgressHUD.SVProgressHUDMaskType.Black);
		}

		// The HUD must exist before onViewsReady, because loadDictionaries shows it right away.
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}

		// Both selection lists must exist before the dictionary callback appends to them.
		if (selectedServices == null) {
			selectedServices = new ArrayList<ResourcesTypes.Types>();
		}
		if (selectedSupplies == null) {
			selectedSupplies = new ArrayList<ResourcesTypes.Types>();
		}
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}

		return view;
	}

	/**
	 * Dispatches on request code: 8 gallery pick, 7 camera, 9 crop, 3 member added, 2 admin
	 * transferred, 4 member removed. For 8 and 7, a portrait change (uploadingPics false) goes
	 * through crop, while grid pictures are uploaded directly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The gallery returns its paths under "select_result"; only the path at pathIndex is
		// handled here, and onImageUploaded chains through the rest.
		if (requestCode == 8) { // 相册选择之后的回调
			if (data != null) {
				if (resultCode == Activity.RESULT_OK) {
					mUploadImgPath = data
							.getStringArrayListExtra("select_result");
					if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
						// Portrait images are cropped first, and the crop result comes back with
						// request code 9.
						if (!uploadingPics) {
							crop(Uri.fromFile(new File(mUploadImgPath
									.get(pathIndex))));
						} else {
							uploadImage(mUploadImgPath.get(pathIndex));
						}
					}
				}
			}

		} else if (requestCode == 7) { // 相机拍照之后的回调
			// The camera writes to the fixed file temp_photo.png in external storage, so the file
			// is rebuilt here and checked for existence.
			if (hasSdcard()) {
				tempFile = new File(Environment.getExternalStorageDirectory(),
						"temp_photo.png");
				if (tempFile.exists()) {
					LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
					if (!uploadingPics) {
						crop(Uri.fromFile(tempFile));
					} else {
						uploadImage(tempFile.getPath());
					}

				}
			} else {
				ToastUtils.showMessage(this, "未找到存储卡，无法存储照片！");
			}
		} else if (requestCode == 9) { // 裁剪之后的回调
			LogUtils.logDebug("结果");
			try {
				// The crop returns the bitmap in the "data" extra; it is written out by saveBitmap
				// and uploaded from tempFile. If data is null or anything else fails, the temp
				// file is deleted and nothing is uploaded.
				bitmap = (Bitmap) (data.getParcelableExtra("data"));
				saveBitmap(bitmap);
				uploadImage(tempFile.getPath());

			} catch (Exception e) {
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
			}
		} else if (requestCode == 3 && resultCode == 1) { // 添加成员后更新数据
			// The new member was already added to both adapters' lists in onClick, so this only
			// refreshes them and returns the updated card to the caller.
			if (data != null) {
				memberAdapter.notifyDataSetChanged();
				transferAdapter.notifyDataSetChanged();
				Intent resultIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("APResources", apResources);
				resultIntent.putExtras(bundle);
				setResult(1, resultIntent);
			}
		} else if (requestCode == 2 && resultCode == 1) { // 转移管理员之后更新用户信息

			// After a transfer, the current user is no longer the authenticator: the edit controls
			// are hidden and the new admin's uid from the result is stored.
			users.authenticator = "NO";
			setUsers(users);
			if ("NO".equals(users.authenticator)) {
				tvEditResource.setVisibility(View.GONE);
				tvEditContact.setVisibility(View.GONE);
				tvManage.setVisibility(View.GONE);
				if (data != null) {
					String newAdminUid = data.getStringExtra("uid");
					if (!TextUtils.isEmpty(newAdminUid)) {
						apResources.uid = newAdminUid;
					}
				}

				// The new admin is moved to the top and all three sections drop back to view mode.
				moveAdminToFront();
				editingResource = false;
				managingMembers = false;
				editingContact = false;
				updateResourceView();
				updateContactView();
				updateMemberView();
			}
		} else if (requestCode == 4 && resultCode == 1) { // 移除成员之后更新数据
			if (data != null) {
				// The removal index points into apResources.members; -1 means the result carried
				// no position and nothing is removed.
				int removePosition = data.getIntExtra("position", -1);
				if (removePosition != -1) {
					apResources.members.remove(removePosition);
					memberAdapter.setMembers(apResources.members);
					memberAdapter.setManager(managingMembers);
					memberAdapter.notifyDataSetChanged();
					// Scrolls the member list to its last row after the removal.
					lvMember.setSelection(memberAdapter.getCount());
					Intent resultIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("APResources", apResources);
					resultIntent.putExtras(bundle);
					setResult(1, resultIntent);
				}
			}
		}
		// The base class receives every result after the local handling above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Loads the card and the current user, builds the transfer candidates and sets texts by card
	 * type. It then wires all listeners, starts the dictionary request, builds the region and
	 * scale pickers and renders the three sections.
	 */
	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText("我的资源");

		// Without an "APResources" extra, an empty card is used.
		apResources = (APResources) getIntent().getSerializableExtra("APResources");
		if (apResources == null) {
			apResources = new APResources();
		}
		if (transferMembers == null) {
			transferMembers = new ArrayList<APResources.Members>();
		}

		users = getUsers(this);
		// Builds transfer candidates by skipping the current user and copying the remaining
		// members. For example, with members [A, B, C] and the current user C, the dialog shows
		// copies of A and B with isSelected false. Nothing is added when users is null or its id
		// is empty.
		for (int i = 0; i < apResources.members.size(); i++) {
			if (users != null) {
				if (TextUtils.isEmpty(users.id)) {
					continue;
				}
				if (users.id.equals(apResources.members.get(i).id)) {
					continue;
				}
				APResources.Members mBean = apResources.new Members();

				mBean.portrait = apResources.members.get(i).portrait;
				mBean.isSelected = false;
				mBean.id = apResources.members.get(i).id;
				mBean.name = apResources.members.get(i).name;
				mBean.username = apResources.members.get(i).username;

				transferMembers.add(mBean);
			}
		}

		// moveAdminToFront reads apResources.uid, so the member list shows the admin first from
		// the first render.
		moveAdminToFront();

		// A GROUP card labels the service section "我们擅长"; any other type keeps the "提供服务" dialog
		// title.
		if ("GROUP".equals(apResources.type)) {
			tvServiceTip.setText("我们擅长");
			tvServiceDialogTitle.setText("我们擅长");
		} else {
			tvServiceDialogTitle.setText("提供服务");
		}

		// Users whose authenticator is "NO" get no edit, contact-edit or manage buttons.
		if ("NO".equals(users.authenticator)) {
			tvEditResource.setVisibility(View.GONE);
			tvEditContact.setVisibility(View.GONE);
			tvManage.setVisibility(View.GONE);
		}

		// initCityPicker reads selectedProvince and selectedCity to preselect the location, so
		// they must be set before initRegions.
		selectedProvince = apResources.province;
		selectedCity = apResources.city;
		scaleCode = apResources.scale;

		tvEditResource.setOnClickListener(this);
		tvEditContact.setOnClickListener(this);
		tvManage.setOnClickListener(this);
		tvTransfer.setOnClickListener(this);
		tvAdd.setOnClickListener(this);
		tvIndustry1.setOnClickListener(this);
		tvIndustry2.setOnClickListener(this);
		tvIndustry3.setOnClickListener(this);
		tvGroupScale.setOnClickListener(this);
		ivHeadImg.setOnClickListener(this);

		// A tap on a picture opens ZoomActivity on it; a tap on the cell just past the last
		// picture opens the camera/gallery sheet. The second argument of showActionSheet is how
		// many images may still be added out of 9; for example, with 6 pictures a tap at position
		// 6 allows 3.
		gvImg.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LogUtils.logInfo("item-->" + position);
				uploadingPics = true;
				picIndex = position;
				// The adapter holds the newest list, including uploads not yet saved, so the card
				// is synced from it before counting.
				apResources.pics = picsAdapter.getOnlineSteps();
				int count = 9;
				if (apResources.pics != null && position >= apResources.pics.length) {
					if(apResources.pics.length >= 9) {
						ToastUtils.showMessage(ResourcesCardActivity.this, "最多上传9张图片");
						return;
					}
					count = 9 - apResources.pics.length;
				}
				if (apResources.pics == null) {
					setTheme(R.style.ActionSheetStyleIOS7);
					String[] items = { "拍照", "从相册选取" };
					showActionSheet(items, count);
				} else if (position == apResources.pics.length) {
					setTheme(R.style.ActionSheetStyleIOS7);
					String[] items = { "拍照", "从相册选取" };
					showActionSheet(items, count);
				} else {
					Intent intent = new Intent(ResourcesCardActivity.this,
							ZoomActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("uri", apResources.pics);
					intent.putExtra("position", position);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		// The last two cells of the service grid act as controls: the last one clears all chosen
		// services, and the one before it opens the service dialog.
		gvService.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == serviceAdapter.getCount() - 1) {//一级资源卡服务清空已选项目
					selectedServices.clear();
					serviceAdapter.setData(null);
					serviceAdapter.notifyDataSetChanged();
				} else if ((position == serviceAdapter.getCount() - 2)
						&& serviceDialog != null) { //一级资源卡服务编辑
					// The dialog's checkmarks are reset from the services currently shown before
					// it opens.
					refreshServiceDialog();
					serviceDialog.show();
				}

			}
		});

		// Single-choice selection in the transfer dialog. Tapping the selected row clears the
		// choice and transferUid; tapping another row clears every flag, selects that row and
		// records its id and username.
		lvManager.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (transferMembers.get(position).isSelected) { // 取消选中后
					transferMembers.get(position).isSelected = false; // 设置为取消选中
					transferUid = null;
					transferUsername = null;
					transferAdapter.setMembers(transferMembers);
					transferAdapter.notifyDataSetChanged();
				} else {
					for (int i = 0; i < transferMembers.size(); i++) {
						transferMembers.get(i).isSelected = false;
					}
					transferMembers.get(position).isSelected = true;
					transferUid = transferMembers.get(position).id; // 将要转移人员ID
					transferUsername = transferMembers.get(position).username; // 将要转移人员电话号码
					transferAdapter.setMembers(transferMembers);
					transferAdapter.notifyDataSetChanged();
				}
				
			}
		});

		// The dictionary request is asynchronous, so the industry and service views are filled
		// again when it returns. The calls after it render from apResources alone.
		loadDictionaries();

		initRegions();

		updateResourceView();

		updateContactView();

		updateMemberView();

		initScalePicker();
	}

	/**
	 * Moves the member whose id equals apResources.uid to index 0 and leaves the order of the rest
	 * intact; for example [B, A, C] with admin A becomes [A, B, C]. If no member matches, the list
	 * is unchanged. apResources.uid must be non-null whenever members is non-null, since equals is
	 * called on it.
	 */
	private void moveAdminToFront() {
		if (apResources.members != null) { // 把管理员拿到最前面
			APResources.Members mBean = null;
			int position = -1;
			for (int j = 0; j < apResources.members.size(); j++) {
				if (apResources.uid.equals(apResources.members.get(j).id)) {
					mBean = apResources.members.get(j);
					position = j;
					break;
				}
			}
			if (position != -1) {
				apResources.members.remove(position);
				apResources.members.add(0, mBean);
			}
		}
	};

	/**
	 * Rebuilds the resource section from editingResource and apResources: edit mode shows input
	 * fields, picker arrows and bordered industry boxes, while view mode shows joined text. The
	 * shared tail sets location, portrait, scale, the description row, the picture grid and the
	 * service grid.
	 */
	private void updateResourceView() {
		// Layout follows the user's authType: COMPANY shows the industry row, and anything else
		// shows the group-scale row and hides the location tip.
		if ("COMPANY".equals(users.authType)) { // 公司
			llGroupScale.setVisibility(View.GONE);
			llIndustry.setVisibility(View.VISIBLE);
		} else { // 社团
			llGroupScale.setVisibility(View.VISIBLE);
			llIndustry.setVisibility(View.GONE);
			tvLocationTip.setText("学校地址");
			tvLocationTip.setVisibility(View.GONE);
		}

		// One LayoutParams object is edited and applied to all three industry views, so they
		// always share height and margins.
		LayoutParams params = (LayoutParams) tvIndustry1.getLayoutParams();

		// Edit mode: loads the stored title and description into the edit fields, and the picture
		// adapter is put into editable status.
		if (editingResource) {
			ivHeadImg.setClickable(true);
			llIndustryContent.setVisibility(View.VISIBLE);
			tvIndustryContent.setVisibility(View.GONE);
			llImg.setVisibility(View.VISIBLE);
			tvImgOptionTip.setVisibility(View.VISIBLE);
			tvDescriptionTip.setVisibility(View.VISIBLE);
			tvResourceImgTip.setVisibility(View.VISIBLE);
			tvIndustry1.setEnabled(true);
			tvIndustry2.setEnabled(true);
			tvIndustry3.setEnabled(true);
			tvGroupScale.setEnabled(true);
			if (TextUtils.isEmpty(apResources.scale)) {
				tvGroupScale.setText("请选择");
			}
			tvEditResource.setText("保存");
			tvEditResource.setTextColor(getResources().getColor(R.color.personal_money));

			resourceLine1.setVisibility(View.VISIBLE);
			resourceLine2.setVisibility(View.VISIBLE);
			resourceLine3.setVisibility(View.VISIBLE);
			resourceLine4.setVisibility(View.VISIBLE);
			resourceLine5.setVisibility(View.VISIBLE);
			resourceLine6.setVisibility(View.VISIBLE);
			resourceLine7.setVisibility(View.VISIBLE);
			tvIndustryTip.setVisibility(View.VISIBLE);
			tvProvide.setVisibility(View.GONE);
			tvProvideDesc.setVisibility(View.GONE);
			tvType.setVisibility(View.GONE);
			gvType.setVisibility(View.VISIBLE);
			tvIndustry1.setVisibility(View.VISIBLE);
			tvIndustry2.setVisibility(View.VISIBLE);
			tvIndustry3.setVisibility(View.VISIBLE);

			// The arrow drawable needs explicit bounds, because setCompoundDrawables draws nothing
			// without them.
			Drawable rightDrawable = getResources().getDrawable(R.drawable.go);
			rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(),
					rightDrawable.getMinimumHeight());
			if ("COMPANY".equals(users.authType)) {
				tvLocationTip.setVisibility(View.VISIBLE);
				tvLocation.setEnabled(true);
				tvLocation.setCompoundDrawables(null, null, rightDrawable, null);
				tvLocation.setPadding(
						(int) getResources().getDimension(R.dimen.x15), 0, 0, 0);
			}

			tvGroupScale.setCompoundDrawables(null, null, rightDrawable, null);

			// In edit mode the industry views become fixed-height boxes; view mode switches them
			// back to wrap content.
			params.height = (int) getResources().getDimension(R.dimen.x45);
			params.setMargins((int) getResources().getDimension(R.dimen.x15),
					0, 0, 0);

			tvIndustry1.setLayoutParams(params);
			tvIndustry2.setLayoutParams(params);
			tvIndustry3.setLayoutParams(params);

			tvIndustry1.setPadding((int) getResources().getDimension(R.dimen.x10), 0, 0,
					0);
			tvIndustry2.setPadding(
					(int) getResources().getDimension(R.dimen.x10), 0, 0, 0);
			tvIndustry3.setPadding((int) getResources().getDimension(R.dimen.x10), 0, 0,
					0);

			tvIndustry1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tvIndustry2.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tvIndustry3.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT < 16) {
				tvIndustry1.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.contact_type));
				tvIndustry2.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.contact_type));
				tvIndustry3.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.contact_type));

			} else {
				tvIndustry1.setBackground(getResources().getDrawable(
						R.drawable.contact_type));
				tvIndustry2.setBackground(getResources().getDrawable(
						R.drawable.contact_type));
				tvIndustry3.setBackground(getResources().getDrawable(
						R.drawable.contact_type));
			}
			etDescription.setVisibility(View.VISIBLE);
			etProvide.setVisibility(View.VISIBLE);
			llService.setVisibility(View.VISIBLE);
			tvDescription.setVisibility(View.GONE);

			if (picsAdapter != null) {
				picsAdapter.setStatus(null);
			} else {
				picsAdapter = new OnLineSetpsAdapter(this, apResources.pics, null);
				gvImg.setAdapter(picsAdapter);
			}

			etDescription.setText(apResources.description);
			etProvide.setText(apResources.title);
		} else {

			// View mode: read-only texts are filled from apResources, and the industry slots stay
			// invisible unless a matching industry exists.
			ivHeadImg.setClickable(false);
			llIndustryContent.setVisibility(View.GONE);
			tvIndustryContent.setVisibility(View.VISIBLE);
			tvImgOptionTip.setVisibility(View.GONE);
			tvDescriptionTip.setVisibility(View.GONE);
			tvResourceImgTip.setVisibility(View.INVISIBLE);
			tvIndustry1.setEnabled(false);
			tvIndustry2.setEnabled(false);
			tvIndustry3.setEnabled(false);
			tvLocation.setEnabled(false);
			tvGroupScale.setEnabled(false);
			tvEditResource.setText("编辑");
			tvEditResource.setTextColor(getResources().getColor(R.color.nodataTip));

			resourceLine1.setVisibility(View.GONE);
			resourceLine2.setVisibility(View.GONE);
			resourceLine3.setVisibility(View.GONE);
			resourceLine4.setVisibility(View.GONE);
			resourceLine5.setVisibility(View.GONE);
			resourceLine6.setVisibility(View.GONE);
			resourceLine7.setVisibility(View.GONE);
			tvLocationTip.setVisibility(View.GONE);
			tvIndustryTip.setVisibility(View.GONE);
			tvProvide.setVisibility(View.VISIBLE);
			tvProvideDesc.setVisibility(View.VISIBLE);
			tvDescription.setVisibility(View.VISIBLE);
			gvType.setVisibility(View.GONE);
			tvType.setVisibility(View.VISIBLE);

			params.height = LayoutParams.WRAP_CONTENT;
			params.setMargins((int) getResources().getDimension(R.dimen.x15),
					0, 0, 0);

			tvIndustry1.setLayoutParams(params);
			tvIndustry2.setLayoutParams(params);
			tvIndustry3.setLayoutParams(params);

			tvIndustry1.setPadding(0, 0, 0, 0);
			tvIndustry2.setPadding(0, 0, 0, 0);
			tvIndustry3.setPadding(0, 0, 0, 0);

			tvIndustry1.setGravity(Gravity.LEFT);
			tvIndustry2.setGravity(Gravity.LEFT);
			tvIndustry3.setGravity(Gravity.LEFT);

			// Industry slots are hidden first and then shown one by one for each stored industry,
			// at most three.
			tvIndustry1.setVisibility(View.INVISIBLE);
			tvIndustry2.setVisibility(View.INVISIBLE);
			tvIndustry3.setVisibility(View.INVISIBLE);

			tvLocation.setCompoundDrawables(null, null, null, null);
			tvGroupScale.setCompoundDrawables(null, null, null, null);
			tvLocation.setPadding(0, 0, 0, 0);
			if (android.os.Build.VERSION.SDK_INT < 16) {
				tvIndustry1.setBackgroundDrawable(null);
				tvIndustry2.setBackgroundDrawable(null);
				tvIndustry3.setBackgroundDrawable(null);

			} else {
				tvIndustry1.setBackground(null);
				tvIndustry2.setBackground(null);
				tvIndustry3.setBackground(null);
			}

			etDescription.setVisibility(View.GONE);
			etProvide.setVisibility(View.GONE);
			llService.setVisibility(View.GONE);

			tvTitle.setText(apResources.name);
			String industry = "";
			if (apResources.industry != null) {
				for (int i = 0; i < apResources.industry.size(); i++) {
					// Names are joined with two tabs each; for example industries X and Y give
					// "X\t\tY\t\t" in tvIndustryContent.
					industry += apResources.industry.get(i).name + "\t\t";
					if (i == 0) {
						tvIndustry1.setText(apResources.industry.get(i).name);
						tvIndustry1.setVisibility(View.VISIBLE);
					} else if (i == 1) {
						tvIndustry2.setVisibility(View.VISIBLE);
						tvIndustry2.setText(apResources.industry.get(i).name);
					} else if (i == 2) {
						tvIndustry3.setVisibility(View.VISIBLE);
						tvIndustry3.setText(apResources.industry.get(i).name);
					}
				}
				tvIndustryContent.setText(industry);
			}

			String supply = "";
			if (apResources.supply != null) {
				for (int i = 0; i < apResources.supply.size(); i++) {
					supply += apResources.supply.get(i).name + "\t\t";
				}
			}
			tvType.setText(supply);

			String service = "";
			if (apResources.service != null) {
				for (int i = 0; i < apResources.service.size(); i++) {
					service += apResources.service.get(i).name + "\t\t";
				}
			}
			tvProvide.setText(service);
			tvProvideDesc.setText(apResources.title);
			tvDescription.setText(apResources.description);

			// On leaving edit mode, pictures are taken from the adapter. With none left, the
			// adapter is dropped so the block below hides the picture row.
			if (picsAdapter != null) {
				apResources.pics = picsAdapter.getOnlineSteps();
				if (apResources.pics == null || apResources.pics.length == 0) {
					gvImg.setAdapter(null);
					picsAdapter = null;
				} else {
					picsAdapter.setStatus("OK");
				}
			}
		}

		// Builds "province.city", adding ".school" for a GROUP card with a school name; for
		// example P, C and S give "P.C.S". This runs after initCityPicker, so it replaces the
		// undotted text set there.
		String location = "";
		if (!TextUtils.isEmpty(apResources.province)) {
			location = apResources.province;
		}
		if (!TextUtils.isEmpty(apResources.city)) {
			location += "." + apResources.city;
		}
		if ("GROUP".equals(apResources.type) && apResources.school != null
				&& !TextUtils.isEmpty(apResources.school.name)) {
			location += "." + apResources.school.name;
		}

		tvLocation.setText(location);

		// The portrait is loaded through the xUtils BitmapUtils, with head_portrait shown if
		// loading fails.
		if (!TextUtils.isEmpty(apResources.portrait)) {
			com.lidroid.xutils.BitmapUtils headImage = new com.lidroid.xutils.BitmapUtils(
					this);
			headImage.configDefaultLoadFailedImage(R.drawable.head_portrait);
			headImage.display(ivHeadImg, apResources.portrait);
		}

		// The stored scale code is turned back into its label, so "S3" shows "20-49人".
		if (!TextUtils.isEmpty(apResources.scale)) {
			tvGroupScale.setText(scaleLabelOf(apResources.scale));
		}

		// The description row is hidden when the text is empty in view mode, and for GROUP users
		// in both modes.
		if ((TextUtils.isEmpty(apResources.description) && !editingResource)
				|| "GROUP".equals(users.authType)) {
			llDesc.setVisibility(View.GONE);
			resourceLine6.setVisibility(View.GONE);
		} else {
			llDesc.setVisibility(View.VISIBLE);
		}

		// The picture adapter is created in display mode only when pictures exist; otherwise the
		// current adapter is refreshed with apResources.pics.
		if (picsAdapter == null) {
			if (apResources.pics != null && apResources.pics.length > 0) {
				llImg.setVisibility(View.VISIBLE);
				picsAdapter = new OnLineSetpsAdapter(this, apResources.pics, "OK");
				gvImg.setAdapter(picsAdapter);
			} else {
				llImg.setVisibility(View.GONE);
			}
		} else {
			picsAdapter.setOnLineSteps(apResources.pics);
			picsAdapter.notifyDataSetChanged();
		}

		// The service adapter is built once on apResources.service and only refreshed afterwards,
		// so later changes must go through setData.
		if (serviceAdapter == null) {
			serviceAdapter = new ServiceAdapter(this, apResources.service);
			gvService.setAdapter(serviceAdapter);
		} else {
			serviceAdapter.notifyDataSetChanged();
		}

	};

	/**
	 * Resets the service dialog's checkmarks to match the services currently in the grid, then
	 * rebuilds its adapter. COMPANY cards use the SERVICE dictionary and all others use ADEPT.
	 * resourcesTypes must already be loaded.
	 */
	private void refreshServiceDialog() {
		List<ResourcesTypes.Types> dictionary = "COMPANY".equals(apResources.type) ? resourcesTypes.SERVICE
				: resourcesTypes.ADEPT;
		for (int i = 0; i < dictionary.size(); i++) {
			if (dictionary.get(i).isSelected) {
				dictionary.get(i).isSelected = false;
			}
		}
		// Matching is by id; for example, grid services with ids 2 and 5 tick exactly those two
		// dictionary entries.
		if (serviceAdapter.getData() != null) {
			for (int i = 0; i < serviceAdapter.getData().size(); i++) {
				for (int j = 0; j < dictionary.size(); j++) {
					if (serviceAdapter.getData().get(i).id.equals(dictionary.get(j).id)) {
						dictionary.get(j).isSelected = true;
						break;
					}
				}
			}
		}

		// A fresh adapter replaces the initial SERVICE one created in the dictionary callback, so
		// GROUP cards show ADEPT here.
		serviceScreeningAdapter = null;
		serviceScreeningAdapter = new ScreeningAdapter(this,
				"COMPANY".equals(apResources.type) ? resourcesTypes.SERVICE : resourcesTypes.ADEPT);
		gvServiceDialog.setAdapter(serviceScreeningAdapter);
	};

	/**
	 * Toggles the contact name between an EditText filled from apResources.contactName and a plain
	 * TextView. The contact list adapter is created once and refreshed after that, and it reads
	 * editingContact itself to add or drop the input row.
	 */
	private void updateContactView() {
		if (editingContact) { // 可编辑状态
			contactLine.setVisibility(View.VISIBLE);
			tvEditContact.setText("保存");
			tvEditContact.setTextColor(getResources().getColor(R.color.personal_money));
			etContactName.setVisibility(View.VISIBLE);
			tvContactName.setVisibility(View.GONE);
			etContactName.setText(apResources.contactName);
		} else { // 不可编辑状态
			contactLine.setVisibility(View.GONE);
			etContactName.setVisibility(View.GONE);
			tvContactName.setVisibility(View.VISIBLE);
			tvEditContact.setText("编辑");
			tvEditContact.setTextColor(getResources().getColor(R.color.nodataTip));
			tvContactName.setText(apResources.contactName);
		}

		// ContactAdapter reads apResources.contacts directly, so notifying it is enough to show
		// changes.
		if (contactAdapter == null) {
			contactAdapter = new ContactAdapter();
			lvContact.setAdapter(contactAdapter);
		} else {
			contactAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Updates the member count label and the manage controls. memberAdapter gets the manage flag
	 * and admin uid on every call, while transferAdapter is always shown with manager false.
	 */
	private void updateMemberView() {
		if (apResources.members != null) {
			tvMemberNum.setText("管理组织架构(" + apResources.members.size() + ")人");
		} else {
			tvMemberNum.setText("管理组织架构(0)人");
		}
		if (managingMembers) {
			tvTransfer.setVisibility(View.VISIBLE);
			tvAdd.setVisibility(View.VISIBLE);
			tvManage.setTextColor(getResources().getColor(R.color.dark_textcolor));
		} else {
			tvTransfer.setVisibility(View.GONE);
			tvAdd.setVisibility(View.GONE);
			tvManage.setTextColor(getResources().getColor(R.color.nodataTip));
		}

		// The same adapter instance is reused; only its manage flag and uid change.
		if (memberAdapter == null) {
			memberAdapter = new MembersManagerAdapter(this, apResources.members, managingMembers, false,
					apResources.uid);
			lvMember.setAdapter(memberAdapter);
		} else {
			memberAdapter.setManager(managingMembers);
			memberAdapter.setUid(apResources.uid);
			memberAdapter.notifyDataSetChanged();
		}

		// transferAdapter is rebound to transferMembers each time, since rows may have been
		// appended by an add-member request.
		if (transferAdapter == null) {
			transferAdapter = new MembersManagerAdapter(this, transferMembers, false, true, apResources.uid);
			lvManager.setAdapter(transferAdapter);
		} else {
			transferAdapter.setMembers(transferMembers);
			transferAdapter.setManager(false);
			transferAdapter.notifyDataSetChanged();
		}

	};

	/**
	 * Fills the shared industry picker with the current labels and binds its listener to the
	 * tapped view. Index 0 ("请选择") clears the slot chosen by industryIndex to ""; index n stores
	 * the id of INDUSTRY.get(n - 1). For example, picking item 3 stores INDUSTRY.get(2).id.
	 */
	private void showIndustryPicker(final TextView industryView) {
		if (industryPicker == null) {
			industryPicker = new OptionsPickerView<String>(this);
		}
		// The labels are rebuilt on each open, so they follow the dictionary once it arrives.
		industryPicker.setPicker(industryLabels());

		industryPicker.setCyclic(false);
		// 点击空白处可退出
		industryPicker.setCancelable(true);
		// 监听确定选择按钮
		industryPicker.setOnoptionsSelectListener(new OnOptionsSelectListener() {

			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// industryIndex is read when the choice is confirmed; onClick sets it right after
				// this method and before the picker is shown.
				industryView.setText(industryLabels().get(options1));

				if (options1 != 0) {
					if (industryIndex == 1) {
						industryId1 = resourcesTypes.INDUSTRY.get(options1 - 1).id;
					} else if (industryIndex == 2) {
						industryId2 = resourcesTypes.INDUSTRY.get(options1 - 1).id;
					} else if (industryIndex == 3) {
						industryId3 = resourcesTypes.INDUSTRY.get(options1 - 1).id;
					}
				} else {
					if (industryIndex == 1) {
						industryId1 = "";
					} else if (industryIndex == 2) {
						industryId2 = "";
					} else if (industryIndex == 3) {
						industryId3 = "";
					}
				}
			}
		});
	}

	/**
	 * The list always starts with the "请选择" placeholder, followed by the INDUSTRY names when the
	 * dictionary is loaded, so label n maps to INDUSTRY entry n - 1.
	 */
	private ArrayList<String> industryLabels() {
		ArrayList<String> options1Items = new ArrayList<String>();
		options1Items.add("请选择");
		if (resourcesTypes != null) {
			for (int j = 0; j < resourcesTypes.INDUSTRY.size(); j++) {
				options1Items.add(resourcesTypes.INDUSTRY.get(j).name);
			}
		}
		return options1Items;
	}
	
	/**
	 * Builds the parallel provinces and cities lists and both name-to-code maps from the area
	 * list, then drops the first area from both lists (the maps keep it). The lists are fields
	 * that are appended to, so a second call would add a second copy.
	 */
	private void initRegions() {

		areas = LocationUtils.loadAreaList(this);

		provinceAdcodes = new HashMap<String, String>();
		cityAdcodes = new HashMap<String, String>();

		// Each area adds one province and one city list, possibly empty, so the indices of the two
		// lists stay aligned.
		for (int i = 0; i < areas.size(); i++) {
			// 子区域
			final ArrayList<String> CityList = new ArrayList<String>();
			provinces.add(areas.get(i).name);
			provinceAdcodes.put(areas.get(i).name, areas.get(i).adcode);
			// Areas without children map their own name to their code, which is what the picker
			// uses for a province with no cities.
			if (areas.get(i).children.size() > 0) {
				for (int j = 0; j < areas.get(i).children.size(); j++) {
					CityList.add(areas.get(i).children.get(j).name);
					cityAdcodes.put(areas.get(i).children.get(j).name,
							areas.get(i).children.get(j).adcode);
				}
			} else {
				cityAdcodes.put(areas.get(i).name, areas.get(i).adcode);
			}
			cities.add(CityList);
		}
		// Both lists lose index 0 together, which keeps them aligned.
		provinces.remove(0);
		cities.remove(0);

		// The city picker is built from the finished lists.
		initCityPicker();
	}

	/**
	 * Creates the two-level province/city picker, preselects the card's stored location, sets
	 * adcode from it, and installs the listener that writes the picked place into apResources.
	 */
	private void initCityPicker() {
		cityPicker = new OptionsPickerView<String>(this);
		cityPicker.setCancelable(true);
		cityPicker.setPicker(provinces, cities, true);
		cityPicker.setTitle("选择城市");
		cityPicker.setCyclic(false, false, false);

		// If a province name is not found, provinceIndex stays -1 and adcode stays unset. Any
		// exception in this lookup keeps whatever was set before it.
		try {
			if (!TextUtils.isEmpty(selectedProvince)) {
				for (int i = 0; i < provinces.size(); i++) {
					if (selectedProvince.equals(provinces.get(i))) {
						provinceIndex = i;
						break;
					}
				}
			}

			// For example, a province at index 4 whose city list has the stored city at index 2
			// gives cityIndex 2, adcode from that city name, and the picker preset to (4, 2).
			if (!TextUtils.isEmpty(selectedCity) && provinceIndex != -1) {
				for (int i = 0; i < cities.get(provinceIndex).size(); i++) {
					if (selectedCity.equals(cities.get(provinceIndex).get(i))) {
						adcode = cityAdcodes.get(selectedCity);
						cityIndex = i;
						break;
					}
				}
				tvLocation.setText(selectedProvince + selectedCity);
				// If the stored city is not in the list, adcode falls back to the province's first
				// city.
				if (cityIndex == -1) {
					adcode = cityAdcodes.get(cities.get(provinceIndex).get(0));
				} else {
					adcode = cityAdcodes.get(cities.get(provinceIndex).get(cityIndex));

				}
				cityPicker.setSelectOptions(provinceIndex, cityIndex);
			} else if (provinceIndex != -1 && cities.get(provinceIndex).isEmpty()) {
				// 没有下级城市的省（全国、线上）：地区码按省名取
				tvLocation.setText(selectedProvince);
				// Provinces with no child cities get their code through the province-name entry
				// added in initRegions.
				adcode = cityAdcodes.get(selectedProvince);
			} else if (provinceIndex != -1) {
				tvLocation.setText(selectedProvince + cities.get(provinceIndex).get(0));
				cityPicker.setSelectOptions(provinceIndex, 0);
				adcode = cityAdcodes.get(cities.get(provinceIndex).get(0));

			}
		} catch (Exception e) {

		}

		// options1 indexes provinces and options2 indexes that province's cities. A province with
		// cities gives "province+city" text and that city's code, and writes both names into
		// apResources. A province without cities gives only the province name and its own code,
		// and apResources.city keeps its previous value.
		cityPicker.setOnoptionsSelectListener(new OnOptionsSelectListener() {

			public void onOptionsSelect(int options1, int options2, int options3) {
				String city = "";
				if (cities.get(options1) != null
						&& cities.get(options1).size() > 0) {
					city = provinces.get(options1) + cities.get(options1).get(options2);
					// An empty city name is mapped to a fixed code for the two provinces named
					// here.
					if (TextUtils.isEmpty(cities.get(options1).get(options2))) {
						if ("全国".equals(provinces.get(options1))) {
							adcode = "000000";
						} else if ("线上".equals(provinces.get(options1))) {
							adcode = "000001";
						}
					} else {
						adcode = cityAdcodes.get(cities.get(options1).get(options2));
					}

					apResources.city = cities.get(options1).get(options2);
				} else {

					city = provinces.get(options1);
					adcode = cityAdcodes.get(city);
				}
				apResources.province = provinces.get(options1);
				tvLocation.setText(city);
			}
		});

		// The keyboard is hidden first, so it does not cover the picker.
		tvLocation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(ResourcesCardActivity.this);
				cityPicker.show();
			}
		});
	}

	/**
	 * Builds the scale picker once; each confirmation turns the chosen label into scaleCode and
	 * shows the label.
	 */
	private void initScalePicker() {
		if (scalePicker == null) {
			scalePicker = new OptionsPickerView<String>(this);
			scalePicker.setPicker(scaleLabels());
			// 设置是否循环滚动
			scalePicker.setCyclic(false);
			// 点击空白处可退出
			scalePicker.setCancelable(true);
		}
		// 监听确定选择按钮
		scalePicker.setOnoptionsSelectListener(new OnOptionsSelectListener() {

			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// Picking the placeholder at index 0 yields an empty scaleCode, which
				// validateResource rejects for GROUP cards.
				ArrayList<String> items = scaleLabels();
				scaleCode = scaleCodeOf(items.get(options1));
				tvGroupScale.setText(items.get(options1));
			}
		});
	}

	/**
	 * Index order defines the scale codes: position n (1 to 6) is code "S" plus n.
	 */
	private ArrayList<String> scaleLabels() {
		ArrayList<String> items = new ArrayList<String>();
		items.add("请选择");
		items.add("3-9人");
		items.add("10-19人");
		items.add("20-49人");
		items.add("50-99人");
		items.add("100-199人");
		items.add("200人以上");
		return items;
	}

	/**
	 * Searches from index 1, so the placeholder and unknown labels return ""; for example "20-49人"
	 * is found at index 3 and gives "S3".
	 */
	private String scaleCodeOf(String label) {
		String code = "";
		ArrayList<String> items = scaleLabels();
		for (int j = 1; j < items.size(); j++) {
			if (items.get(j).equals(label)) {
				code = "S" + j;
				break;
			}
		}
		return code;
	}

	/**
	 * Inverse of scaleCodeOf: "S5" becomes index 5, which is "100-199人". A non-numeric suffix is
	 * logged, and a null code or an index past 6 is caught; both return "". "S0" gives the "请选择"
	 * placeholder.
	 */
	private String scaleLabelOf(String code) {
		String label = "";
		try {
			int index = Integer.parseInt(code.substring(1));
			label = scaleLabels().get(index);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			
		}
		return label;
	}

	/**
	 * Requests the four dictionaries in one call. On 200 it parses them into resourcesTypes and
	 * marks the card's supply, service and industry entries as selected. It fills industryId1 to
	 * industryId3, selectedServices and the industry texts, then binds the supply and service
	 * dialog adapters. The HUD is dismissed whatever the response code.
	 */
	private void loadDictionaries() {
		Map<String, String> params = new HashMap<String, String>();
		final Gson gson = new Gson();
		// The server expects the wanted dictionary names as a JSON array string in the "type"
		// parameter.
		params.put(
				"type",
				gson.toJson(new String[] { "SUPPLY_DEMAND", "INDUSTRY",
						"SERVICE", "ADEPT" }));
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		getResultData("/publishers/resources/dictionaries", params,
				new DataBackCallback() {

					@Override
					public void onDataBackListener(String jsonData, int code) {
						// If parsing throws, resourcesTypes keeps its previous value, and the
						// loops below read it.
						if (code == 200) {

							try {
								resourcesTypes = gson.fromJson(jsonData,
										ResourcesTypes.class);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}

							// The slots are reset to the placeholder first, so slots without a
							// stored industry keep showing "请选择".
							tvIndustry1.setText("请选择");
							tvIndustry2.setText("请选择");
							tvIndustry3.setText("请选择");

							// The matching is by id, and flags are set on the dictionary objects
							// that the supply grid displays, so stored supplies appear pre-ticked.
							if (apResources.supply != null) {
								for (int i = 0; i < apResources.supply.size(); i++) {
									for (int j = 0; j < resourcesTypes.SUPPLY_DEMAND.size(); j++) {
										if (apResources.supply.get(i).id
												.equals(resourcesTypes.SUPPLY_DEMAND.get(j).id)) {
											resourcesTypes.SUPPLY_DEMAND.get(j).isSelected = true; // 提供资源已选项目直接显示
											break;
										}
									}
								}
							}
							// COMPANY cards match stored services against SERVICE and all others
							// against ADEPT; the matched dictionary objects themselves go into
							// selectedServices.
							if (apResources.service != null) {
								if ("COMPANY".equals(apResources.type)) {
									for (int i = 0; i < apResources.service.size(); i++) {
										for (int j = 0; j < resourcesTypes.SERVICE.size(); j++) {
											if (apResources.service
													.get(i).id.equals(resourcesTypes.SERVICE
													.get(j).id)) {
												selectedServices.add(resourcesTypes.SERVICE.get(j)); // 提供服务已选项目直接显示
												resourcesTypes.SERVICE.get(j).isSelected = true;
												break;
											}
										}
									}
								} else {
									for (int i = 0; i < apResources.service.size(); i++) {
										for (int j = 0; j < resourcesTypes.ADEPT.size(); j++) {
											if (apResources.service.get(i).id
													.equals(resourcesTypes.ADEPT.get(j).id)) {
												selectedServices.add(resourcesTypes.ADEPT.get(j)); // 我们擅长已选项目直接显示
												resourcesTypes.ADEPT.get(j).isSelected = true;
												break;
											}
										}
									}
								}

							}

							// Only the first three stored industries fill slots; an industry id
							// missing from the dictionary leaves its slot empty.
							if (apResources.industry != null) { // 行业
								for (int i = 0; i < apResources.industry.size(); i++) {
									for (int j = 0; j < resourcesTypes.INDUSTRY.size(); j++) {
										if (apResources.industry.get(i).id
												.equals(resourcesTypes.INDUSTRY.get(j).id)) {
											if (i == 0) {
												industryId1 = resourcesTypes.INDUSTRY.get(j).id;
												tvIndustry1.setText(apResources.industry.get(i).name);
											} else if (i == 1) {
												industryId2 = resourcesTypes.INDUSTRY.get(j).id;
												tvIndustry2.setText(apResources.industry
														.get(i).name);
											} else if (i == 2) {
												industryId3 = resourcesTypes.INDUSTRY.get(j).id;
												tvIndustry3.setText(apResources.industry.get(i).name);
											}
											break;
										}
									}
								}
							}

							// A second dictionary load reuses the supply adapter with the new
							// data.
							if (supplyAdapter == null) {
								supplyAdapter = new ScreeningAdapter(
										ResourcesCardActivity.this,
										resourcesTypes.SUPPLY_DEMAND);
								gvType.setAdapter(supplyAdapter);
							} else {
								supplyAdapter.setData(resourcesTypes.SUPPLY_DEMAND);
								supplyAdapter.notifyDataSetChanged();
							}

							// The first binding always uses SERVICE; refreshServiceDialog swaps in
							// the type-specific list before the dialog opens.
							if (serviceScreeningAdapter == null) {
								serviceScreeningAdapter = new ScreeningAdapter(
										ResourcesCardActivity.this,
										resourcesTypes.SERVICE);
								gvServiceDialog.setAdapter(serviceScreeningAdapter);
							} else {
								serviceScreeningAdapter.notifyDataSetChanged();
							}
						}
						// The HUD is dismissed for every response code, including failures.
						if (mSVProgressHUD != null
								&& mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismiss();
						}
					}
				});

	}

	/**
	 * Handles all buttons of the card and its three dialogs. Dialog buttons share ids, so each
	 * case checks which dialog is showing, in the order service, manager, add member.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The portrait allows a single image, and uploadingPics false sends the upload result to
		// apResources.portrait.
		case R.id.iv_headimg: // 更换头像
			uploadingPics = false;
			setTheme(R.style.ActionSheetStyleIOS7);
			String[] items = { "拍照", "从相册选取" };
			showActionSheet(items, 1);
			break;
		case R.id.tv_cancel: // 关闭服务、转移管理员或添加成员对话框
		case R.id.ll_close:

			// Only the first showing dialog is closed. Closing the transfer dialog also clears its
			// selection and transferUid.
			if (serviceDialog != null && serviceDialog.isShowing()) {
				serviceDialog.dismiss();
			} else if (managerDialog != null && managerDialog.isShowing()) {
				for (int i = 0; i < transferMembers.size(); i++) {
					transferMembers.get(i).isSelected = false;
				}
				transferUid = null;
				transferUsername = null;
				transferAdapter.setMembers(transferMembers);
				transferAdapter.notifyDataSetChanged();
				managerDialog.dismiss();
			} else if (addMemberDialog != null && addMemberDialog.isShowing()) {
				addMemberDialog.dismiss();
			}
			break;
		case R.id.tv_edit_resource: // 编辑或保存资源卡
			// The first tap enters edit mode. A later tap validates and saves, and edit mode ends
			// only when the save returns 200.
			if (!editingResource) {
				editingResource = true;
				updateResourceView();
			} else {
				if (validateResource()) {
					saveResource();
				}

			}

			break;
		case R.id.tv_group_scale: // 社团人数
			if (scalePicker != null) {
				scalePicker.show();
			}
			break;
		// The picker is filled before industryIndex is set; the index is read only when a choice
		// is confirmed.
		case R.id.tv_industry1: // 行业
			showIndustryPicker(tvIndustry1);
			industryIndex = 1;
			if (industryPicker != null) {
				industryPicker.show();
			}
			break;
		case R.id.tv_industry2: // 行业
			showIndustryPicker(tvIndustry2);
			industryIndex = 2;
			if (industryPicker != null) {
				industryPicker.show();
			}
			break;
		case R.id.tv_industry3: // 行业
			showIndustryPicker(tvIndustry3);
			industryIndex = 3;
			if (industryPicker != null) {
				industryPicker.show();
			}
			break;
		case R.id.tv_edit_contact: // 编辑或保存联系人
			if (!editingContact) {
				editingContact = true;
				updateContactView();
			} else {
				if (validateContact()) {
					saveContact();
				}

			}
			break;
		// The transfer list is rebound before showing, so members added since the last open
		// appear.
		case R.id.tv_transfer: // 转移管理员
			if (managerDialog != null) {
				transferAdapter.setMembers(transferMembers);
				transferAdapter.notifyDataSetChanged();
				managerDialog.show();
			}
			break;
		case R.id.tv_add: // 添加成员
			if (addMemberDialog != null && !addMemberDialog.isShowing()) {
				etMemberName.setText("");
				etMemberPhone.setText("");
				addMemberDialog.show();
			}
			break;
		case R.id.tv_manage: // 管理组织架构
			// Toggles member management; updateMemberView shows or hides the transfer and add
			// buttons.
			if (!managingMembers) {
				managingMembers = true;
				updateMemberView();
			} else {
				managingMembers = false;
				updateMemberView();
			}
			break;
		// Confirm button shared by the three dialogs; the branch taken depends on which dialog is
		// showing.
		case R.id.tv_enter:
			if (serviceDialog != null && serviceDialog.isShowing()) { // 一级资源卡服务栏添加服务
				// The ticked dictionary entries become the service list, and the same list
				// instance is handed to serviceAdapter.
				selectedServices.clear();

				for (int i = 0; i < serviceScreeningAdapter.getData().size(); i++) {

					if (serviceScreeningAdapter.getData().get(i).isSelected) {
						selectedServices.add(serviceScreeningAdapter.getData().get(i));
					}
				}

				serviceAdapter.setData(selectedServices);
				serviceAdapter.notifyDataSetChanged();
				serviceDialog.dismiss();
			} else if (managerDialog != null && managerDialog.isShowing()) { // 转移管理员权限
				// A transfer needs a selected member. DialogActivity confirms it and returns with
				// request code 2, handled in onActivityResult.
				if (TextUtils.isEmpty(transferUid)) {
					ToastUtils.showMessage(this, "请选择转移成员");
					return;
				}
				// The isProject flag is sent only when the user's authType is COMPANY.
				Intent intent = new Intent(this, DialogActivity.class);
				intent.putExtra("type", "RESOURCES");
				intent.putExtra("dialogType", "TRANSFER_ADMIN");
				intent.putExtra("toUid", transferUid);
				if ("COMPANY".equals(users.authType)) {
					intent.putExtra("isProject", true);
				}
				intent.putExtra("contact", transferUsername);
				startActivityForResult(intent, 2);
				managerDialog.dismiss();
			} else if (addMemberDialog != null && addMemberDialog.isShowing()) { // 添加成员
				// Checks the name and phone in order: non-empty name, no characters rejected by
				// isContains, non-empty phone, no rejected characters, then
				// RegexUtils.isValidPhone. The first failure shows its message and the dialog
				// stays open.
				KeyboardUtils.hideKeyboard(this);
				final String phone = etMemberPhone.getText().toString().trim(); // 添加成员的手机号
				final String contactName = etMemberName.getText().toString().trim();

				if (TextUtils.isEmpty(contactName)) {
					ToastUtils.showMessage(this, "请输入姓名");
					return;
				}

				if (isContains(contactName)) {
					ToastUtils.showMessage(this, "姓名不能包含\\ \" '符号");
					return;
				}

				if (TextUtils.isEmpty(phone)) {
					ToastUtils.showMessage(this, "请输入添加成员的手机号");
					return;
				}

				if(isContains(phone)) {
					ToastUtils.showMessage(this, "手机号不正确");
					return;
				}

				// A valid phone first goes to the checks endpoint; only a 204 reply leads to the
				// POST that creates the member.
				if (RegexUtils.isValidPhone(phone)) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("username", phone);
					addMemberDialog.dismiss();
					if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
						mSVProgressHUD.showWithStatus("请稍候...");
					}
					getResultData("/publishers/resources/members/checks",
							params, new DataBackCallback() {

								@Override
								public void onDataBackListener(String jsonData,
										int code) {
									// On 204 the member is created; any other code just hides the
									// HUD.
									if (code == 204) { // 添加成员校验成功
										Map<String, String> params = new HashMap<String, String>();
										params.put("name", contactName);
										params.put("username", phone);
										postResultData(
												"/publishers/resources/members",
												params, new DataBackCallback() {

													@Override
													public void onDataBackListener(
															String jsonData,
															int code) {

														// DialogActivity opens with request code 3 whatever
														// the POST code; isScuccess and the contact details
														// are set only on 200.
														Intent intent = new Intent(
																ResourcesCardActivity.this,
																DialogActivity.class);
														intent.putExtra(
																"type",
																"RESOURCES");
														intent.putExtra(
																"dialogType",
																"ADD_MEMBER");

														if (code == 200) {
															String id = null;
															String portrait = null;

															// id and portrait come from the reply JSON. If
															// parsing fails they stay null, and the member is
															// still added in the finally block.
															try {
																JSONObject jsonObj = new JSONObject(
																		jsonData);
																id = jsonObj
																		.getString("id");
																portrait = jsonObj
																		.getString("portrait");
															} catch (JSONException e) {
																e.printStackTrace();
															} finally {

																intent.putExtra(
																		"contactName",
																		contactName);
																intent.putExtra(
																		"contact",
																		phone);
																intent.putExtra(
																		"isScuccess",
																		true);

																// The same bean is appended to both members and
																// transferMembers, so the new member can also be
																// picked for transfer.
																APResources.Members mBean = apResources.new Members();
																mBean.username = phone;
																mBean.name = contactName;
																mBean.id = id;
																mBean.portrait = portrait;
																
																if(apResources.contacts == null) {
																	apResources.contacts = new ArrayList<APResources.Contact>();
																}
																apResources.members.add(mBean);
																
																memberAdapter.setMembers(apResources.members);
																memberAdapter.setManager(managingMembers);

																transferMembers.add(mBean);

																transferAdapter.setMembers(transferMembers);
															}

														}
														if (mSVProgressHUD != null
																&& mSVProgressHUD
																		.isShowing()) {
															mSVProgressHUD
																	.dismiss();
														}
														startActivityForResult(
																intent, 3);
													}
												});
									} else { // 添加成员校验失败
										// The check failed: only the HUD is hidden, and no message
										// is shown.
										if (mSVProgressHUD != null
												&& mSVProgressHUD.isShowing()) {
											mSVProgressHUD.dismiss();
										}
									}
								}
							});

				} else {
					ToastUtils.showMessage(this, "请填写正确手机号");
				}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Collects the ticked supplies and the current services, then checks in order: title present
	 * and free of rejected characters, at least one supply, at least one industry for COMPANY
	 * cards, at least one service, an adcode, and a scale for GROUP cards. The first failure shows
	 * its message and returns false.
	 */
	private boolean validateResource() {
		// supplyAdapter exists only after the dictionary request succeeded.
		selectedSupplies.clear();
		for (int i = 0; i < supplyAdapter.getData().size(); i++) {
			if (supplyAdapter.getData().get(i).isSelected) {
				selectedSupplies.add(supplyAdapter.getData().get(i));
			}
		}

		// selectedServices becomes the adapter's own list, so saveResource sends exactly what the
		// grid shows.
		if (serviceAdapter != null) {
			selectedServices = serviceAdapter.getData();
		}
		if (selectedServices == null) {
			selectedServices = new ArrayList<ResourcesTypes.Types>();
		}
		if (TextUtils.isEmpty(etProvide.getText().toString())) {
			ToastUtils.showMessage(this, "我们提供不能为空");
			return false;
		}
		
		if(isContains(etProvide.getText().toString())) {
			ToastUtils.showMessage(this, "我们提供中不能包含\" ' \\符号");
			return false;
		}

		if (selectedSupplies.size() == 0) {
			ToastUtils.showMessage(this, "请选择提供类型");
			return false;
		}

		// An industry counts as chosen when any of the three slot ids is non-empty.
		if ("COMPANY".equals(apResources.type)) { // 行业
			if (TextUtils.isEmpty(industryId1) && TextUtils.isEmpty(industryId2)
					&& TextUtils.isEmpty(industryId3)) {
				ToastUtils.showMessage(this, "请至少选择一个所属行业");
				return false;
			}

		}
		if (selectedServices.size() == 0) {
			if ("GROUP".equals(apResources.type)) {
				ToastUtils.showMessage(this, "请选择我们擅长");
			} else {
				ToastUtils.showMessage(this, "请选择提供服务");
			}
			return false;
		}

		// adcode is set by initCityPicker or the city picker; without it the save is refused.
		if (TextUtils.isEmpty(adcode)) { // 地址
			if ("COMPANY".equals(apResources.type)) {
				ToastUtils.showMessage(this, "请选择公司地址");
			} else {
				ToastUtils.showMessage(this, "请选择学校地址");
			}
			return false;
		}

		if (TextUtils.isEmpty(scaleCode)) {
			if ("GROUP".equals(apResources.type)) { // 社团人数
				ToastUtils.showMessage(this, "请选择社团人数");
				return false;
			}
		}
		return true;
	}

	/**
	 * Requires a contact name free of rejected characters and at least one stored contact.
	 */
	private boolean validateContact() {
		if (TextUtils.isEmpty(etContactName.getText().toString())) {
			ToastUtils.showMessage(this, "联系人不能为空");
			return false;
		}
		if (isContains(etContactName.getText().toString())) {
			ToastUtils.showMessage(this, "联系人中不能包含\" ' \\符号");
			return false;
		}
		// Contacts are added through ContactTextWatcher, so a typed entry counts here even before
		// the add button is pressed.
		if (apResources.contacts == null || apResources.contacts.size() == 0) {
			ToastUtils.showMessage(this, "联系方式不能为空");
			return false;
		}
		return true;
	}

	/**
	 * 保存资源卡信息
	 */
	private void saveResource() {
		// The resource id comes from the logged-in user; null is sent as "".
		Map<String, String> params = new HashMap<String, String>();

		params.put("resourceId",
				users.resourceId == null ? "" : users.resourceId); // 填写一级资源卡ID
		params.put("title", etProvide.getText().toString());
		apResources.title = etProvide.getText().toString();
		Gson gson = new Gson();
		String[] pIds = null;
		String[] iIds = null;

		String[] sIds = null;

		// The request arrays hold ids only, in the order of the selected lists.
		pIds = new String[selectedSupplies.size()];
		sIds = new String[selectedServices.size()];

		for (int i = 0; i < selectedSupplies.size(); i++) {
			pIds[i] = selectedSupplies.get(i).id;
		}

		for (int i = 0; i < selectedServices.size(); i++) {
			sIds[i] = selectedServices.get(i).id;
		}

		// Empty slots are skipped, so slots 1 and 3 filled give a two-element array.
		List<String> industryIds = new ArrayList<String>();
		if (!TextUtils.isEmpty(industryId1)) {
			industryIds.add(industryId1);
		}
		if (!TextUtils.isEmpty(industryId2)) {
			industryIds.add(industryId2);
		}
		if (!TextUtils.isEmpty(industryId3)) {
			industryIds.add(industryId3);
		}

		iIds = new String[industryIds.size()];
		for (int i = 0; i < industryIds.size(); i++) {
			iIds[i] = industryIds.get(i);
		}

		// apResources.industry is rebuilt from dictionary entries in slot order, which keeps the
		// view-mode text in step with what was sent.
		if (apResources.industry == null) {
			apResources.industry = new ArrayList<ResourcesTypes.Types>();
		} else {
			apResources.industry.clear();
		}

		for (int i = 0; i < iIds.length; i++) {
			for (int j = 0; j < resourcesTypes.INDUSTRY.size(); j++) {
				if (iIds[i].equals(resourcesTypes.INDUSTRY.get(j).id)) {
					apResources.industry.add(resourcesTypes.INDUSTRY.get(j));
				}
			}
		}

		// The card's supply list is replaced in place with the ticked entries.
		if (apResources.supply == null) {
			apResources.supply = new ArrayList<ResourcesTypes.Types>();
		} else {
			apResources.supply.clear();
		}
		apResources.supply.addAll(selectedSupplies);
		// The card's service list becomes the adapter's own data list.
		if(serviceAdapter != null) {
			apResources.service = serviceAdapter.getData();
		} 
		params.put("supply", gson.toJson(pIds));
		if ("COMPANY".equals(apResources.type)) {
			params.put("industry", gson.toJson(iIds));
		}
		params.put("service", gson.toJson(sIds));
		params.put("adcode", adcode);

		// A description is sent only when it is non-empty and passes isContains. Text that fails
		// shows a message, the save goes on without the description, and apResources.description
		// still takes the raw text.
		if (!TextUtils.isEmpty(etDescription.getText().toString()) && !isContains(etDescription.getText().toString())) {
			String desc = etDescription.getText().toString();
			apResources.description = desc;
			// In a replaceAll replacement, the Java literal "\\\\n" is backslash-backslash-n,
			// which yields a literal backslash followed by n; so "a", line separator, "b" is sent
			// as a\nb with two visible characters in place of the break.
			desc = desc.replaceAll(System.getProperty("line.separator"), "\\\\n");
			params.put("description", desc);
		} else if(isContains(etDescription.getText().toString())){
			ToastUtils.showMessage(this, "描述中不能包含\" ' \\符号");
		}

		// The card keeps the unescaped text, so view mode shows real line breaks.
		apResources.description = etDescription.getText().toString();

		// Pictures are sent as a JSON array of URLs, and only when there is at least one.
		if (apResources.pics != null && apResources.pics.length > 0) {
			params.put("pics", gson.toJson(apResources.pics));
		}

		// Scale is sent and stored only for GROUP cards.
		if (!TextUtils.isEmpty(scaleCode) && "GROUP".equals(apResources.type)) {
			params.put("scale", scaleCode);
			apResources.scale = scaleCode;
		}

		if (!TextUtils.isEmpty(apResources.portrait)) {
			params.put("portrait", apResources.portrait);
		}
		// On 200 the card is returned to the caller and edit mode ends; the HUD is dismissed for
		// every code.
		mSVProgressHUD.showWithStatus("请稍候...");
		putResultData("/publishers/resources", params,
				new DataBackCallback() {

					@Override
					public void onDataBackListener(String jsonData, int code) {
						if (code == 200) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putSerializable("APResources", apResources);
							intent.putExtras(bundle);
							setResult(1, intent);
							ToastUtils.showMessage(
									ResourcesCardActivity.this, "保存成功");
							editingResource = false;
							updateResourceView();
						}
						mSVProgressHUD.dismiss();
					}
				});
	}

	/**
	 * 保存联系人
	 */
	private void saveContact() {
		// Saves the contact name and the whole contacts list as JSON. Unlike saveResource, no
		// result is set for the caller.
		Map<String, String> params = new HashMap<String, String>();

		params.put("resourceId",
				users.resourceId == null ? "" : users.resourceId); // 填写一级资源卡ID
		params.put("contactName", etContactName.getText().toString());

		apResources.contactName = etContactName.getText().toString();

		Gson gson = new Gson();

		// Gson serializes every stored contact with its type code and value.
		params.put("contacts", gson.toJson(apResources.contacts));

		mSVProgressHUD.showWithStatus("请稍候...");
		putResultData("/publishers/resources", params,
				new DataBackCallback() {

					@Override
					public void onDataBackListener(String jsonData, int code) {
						// Only a 200 reply leaves contact edit mode; otherwise the form stays open
						// for another try.
						if (code == 200) {
							ToastUtils.showMessage(
									ResourcesCardActivity.this, "保存成功");
							editingContact = false;
							updateContactView();
						}
						mSVProgressHUD.dismiss();
					}
				});
	}

	/**
	 * Gets an upload token from getImageToken and passes it on to onImageUploaded together with
	 * the local path. A non-200 reply only hides the HUD.
	 */
	private void uploadImage(final String path) {
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("正在上传图片...");
		}
		try {
			// If this call throws, the temporary camera or crop file is deleted.
			getImageToken(null, new DataBackCallback() {
				@Override
				public void onDataBackListener(String jsonData, int code) {
					if (code == 200) {

						onImageUploaded(jsonData, path);

					} else {
						mSVProgressHUD.dismiss();
					}
				}
			});
		} catch (Exception e) {
			if (tempFile != null && tempFile.exists()) { // 删除拍照编辑上传图片之后所生成的照片
				tempFile.delete();
			}
		}
	}

	/**
	 * Parses the upload token and uploads the file as ".jpg". A non-empty reply string is stored
	 * as an image URL, and the next selected gallery path is uploaded after it.
	 */
	protected void onImageUploaded(String jsonData, final String path) {
		Gson gson = new Gson();
		Images mImages = null;
		try {
			// A parse failure leaves mImages null, and it is still passed to upload.
			mImages = gson.fromJson(jsonData, Images.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// The callback either grows the picture list or replaces the portrait, depending on
		// uploadingPics.
		upload(mImages, path, ".jpg", new DataBackCallback() {
			@Override
			public void onDataBackListener(String jsonData, int code) {
				// An empty reply counts as a failed upload.
				if (!TextUtils.isEmpty(jsonData)) {
					if (uploadingPics) {
						// Rebuilds the array with the new URL appended; for example [a, b] plus c
						// becomes [a, b, c].
						picList.clear();
						String[] pics = picsAdapter.getOnlineSteps();
						if (pics != null) {
							for (int j = 0; j < pics.length; j++) {
								picList.add(pics[j]);
							}
						}
						picList.add(jsonData);
						pics = new String[picList.size()];
						for (int j = 0; j < picList.size(); j++) {
							pics[j] = picList.get(j);
						}
						apResources.pics = pics;
						picsAdapter.setOnLineSteps(apResources.pics);
						picsAdapter.notifyDataSetChanged();
					} else {
						// The new portrait is shown at once; it reaches the server only with the
						// next saveResource.
						apResources.portrait = jsonData;
						com.lidroid.xutils.BitmapUtils headImage = new com.lidroid.xutils.BitmapUtils(
								ResourcesCardActivity.this);
						headImage.configDefaultLoadFailedImage(R.drawable.head_portrait);
						headImage.display(ivHeadImg, apResources.portrait);
					}

					// Uploads run one at a time through mUploadImgPath; with three paths and
					// pathIndex 0, the uploads run at 0, 1 and 2, and the success message appears
					// after the last one.
					if (pathIndex < mUploadImgPath.size() - 1) {
						pathIndex++;
						uploadImage(mUploadImgPath.get(pathIndex));
					} else {
						ToastUtils.showMessage(
								ResourcesCardActivity.this, "图片上传成功");
						if (mSVProgressHUD != null
								&& mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismiss();
						}
					}
				} else {
					// On failure the HUD is dismissed and the rest of the chain stops.
					if (mSVProgressHUD != null
							&& mSVProgressHUD.isShowing()) {
						mSVProgressHUD.dismiss();
					}
					ToastUtils
							.showMessage(
									ResourcesCardActivity.this,
									"图片上传失败");
					if (mSVProgressHUD != null
							&& mSVProgressHUD.isShowing()) {
						mSVProgressHUD.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Lists apResources.contacts as read-only rows. While editingContact is true it adds one
	 * trailing input row, where a contact type is picked and a value typed; ContactTextWatcher
	 * writes the typed value into the list as the user types.
	 */
	class ContactAdapter extends BaseAdapter {
		/**
		 * Position of the row the user last touched (taken from the EditText tag); -1 means no
		 * entry is in progress.
		 */
		private Integer clickedPosition = -1;
		/**
		 * True while the input row is bound after a touch; ContactTextWatcher writes to the list
		 * only when this is true.
		 */
		private boolean editing;

		/**
		 * For example, two contacts give 3 rows in edit mode and 2 in view mode; with no list
		 * there is 1 row or 0.
		 */
		@Override
		public int getCount() {
			if (editingContact) {
				if (apResources.contacts == null) {
					return 1;
				}
				return apResources.contacts.size() + 1;
			} else {
				if (apResources.contacts == null) {
					return 0;
				}
				return apResources.contacts.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return getContact(position);
		}

		/**
		 * In edit mode the input row's position (equal to the list size) maps to the last contact;
		 * it returns null when the list is empty or missing.
		 */
		public APResources.Contact getContact(int position) {
			APResources.Contact contact = null;
			if (editingContact && apResources.contacts != null
					&& position == apResources.contacts.size()) {
				position -= 1;
				if (apResources.contacts.size() == 0) {
					return contact;
				}
			}
			if (apResources.contacts != null) {
				contact = apResources.contacts.get(position);
			}

			return contact;
		}

		/**
		 * Rows have no stable ids.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Uses a view holder. The EditText tag is set to the row position on every bind, so the
		 * shared touch listener reads the current row even when views are reused.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ContactViewHolder holder = null;

			if (convertView == null) {
				convertView = View.inflate(ResourcesCardActivity.this,
						R.layout.item_contact, null);

				holder = new ContactViewHolder();
				holder.typeView = (TextView) convertView
						.findViewById(R.id.tv_contact_type);
				holder.contactEdit = (EditText) convertView
						.findViewById(R.id.et_contact);
				holder.deleteButton = (ImageView) convertView
						.findViewById(R.id.iv_del);
				holder.contactEdit.setTag(Integer.valueOf(position));
				// The listener returns false, so the EditText still handles the touch for focus
				// and cursor.
				holder.contactEdit.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							clickedPosition = (Integer) v.getTag();
							editingContact = true;
						}
						return false;
					}
				});

				convertView.setTag(holder);
			} else {
				holder = (ContactViewHolder) convertView.getTag();
				// A reused view gets its position tag updated here; its other listeners are reset
				// below.
				holder.contactEdit.setTag(Integer.valueOf(position));
			}

			// For the input row this is the last stored contact or null, and only the read-only
			// branch uses it.
			APResources.Contact contact = getContact(position);
			// The input row is the one at position == size, or the only row when there is no list.
			if ((apResources.contacts != null && position == apResources.contacts.size())
					|| apResources.contacts == null) { // 可添加状态或当前数据为空时的状态
				if (editingContact) {
					holder.deleteButton.setVisibility(View.VISIBLE);
				}
				holder.typeView.setBackgroundResource(R.drawable.contact_type);
				holder.typeView
						.setOnClickListener(new ContactTypeClickListener(holder));
				holder.deleteButton.setImageResource(R.drawable.contact_add);

				if (android.os.Build.VERSION.SDK_INT < 16) {
					holder.contactEdit.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.edittext_bg_normal));
				} else {
					holder.contactEdit.setBackground(getResources()
							.getDrawable(R.drawable.edittext_bg_normal));
				}

				holder.contactEdit.setText("");
				holder.contactEdit.setHint("请输入联系方式");

				holder.typeView.setEnabled(true);
				holder.contactEdit.setEnabled(true);

				// 添加联系人
				holder.deleteButton
						.setOnClickListener(new ContactActionClickListener(
								holder, "ADD", position));
				// A touch on a row before this bind marks the input row as active for the watcher.
				if (clickedPosition != -1) {
					editing = true;
				}
				// The watcher turns typed text into a contact with the type currently shown in
				// typeView.
				holder.contactEdit.addTextChangedListener(new ContactTextWatcher(
						holder)); // 添加联系方式（选择类型）

			} else { // 输入框不可编辑状态
				// Read-only rows: borders and click handlers are removed, and the button deletes
				// this row's contact.
				if (editingContact) {
					holder.deleteButton.setVisibility(View.VISIBLE);
				}
				holder.typeView.setOnClickListener(null);

				if (android.os.Build.VERSION.SDK_INT < 16) {
					holder.typeView.setBackgroundDrawable(null);
					holder.contactEdit.setBackgroundDrawable(null);
				} else {
					holder.typeView.setBackground(null);
					holder.contactEdit.setBackground(null);
				}

				holder.typeView.setEnabled(false);
				holder.contactEdit.setEnabled(false);
				holder.deleteButton.setImageResource(R.drawable.contact_del);
				editing = false;
				// contact is non-null here, since position is below the list size.
				holder.typeView.setText(contactTypeToLabel(contact.type));
				holder.contactEdit.setText(contact.contact);
				// 移除联系人
				holder.deleteButton
						.setOnClickListener(new ContactActionClickListener(
								holder, "DEL", position));
			}
			// Outside edit mode no row shows the add or delete button.
			if (!editingContact) {
				holder.deleteButton.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Maps the type labels shown in the picker to the codes stored in Contact.type; an unknown
		 * label gives "".
		 */
		private String contactTypeToCode(String contactType) {
			String code = "";
			if ("电话号码".equals(contactType)) {
				code = "TELEPHONE";
			} else if ("手机号".equals(contactType)) {
				code = "PHONE";
			} else if ("微信号".equals(contactType)) {
				code = "WX";
			} else if ("QQ".equals(contactType)) {
				code = "QQ";
			} else if ("邮箱".equals(contactType)) {
				code = "EMAIL";
			}
			return code;
		}

		/**
		 * Inverse of contactTypeToCode; for example "WX" shows "微信号" and an unknown code shows "".
		 */
		private String contactTypeToLabel(String contactType) {
			String label = "";
			if ("QQ".equals(contactType)) {
				label = "QQ";
			} else if ("WX".equals(contactType)) {
				label = "微信号";
			} else if ("PHONE".equals(contactType)) {
				label = "手机号";
			} else if ("TELEPHONE".equals(contactType)) {
				label = "电话号码";
			} else if ("EMAIL".equals(contactType)) {
				label = "邮箱";
			}
			return label;
		}

		/**
		 * The picker is built once, but its listener is rebound on each open, so the choice goes
		 * to the row that opened it.
		 */
		private void showContactTypePicker(final ContactViewHolder holder) {
			if (contactTypePicker == null) {
				contactTypePicker = new OptionsPickerView<String>(ResourcesCardActivity.this);
				// The label order here sets the option index that the listener maps back to text.
				contactTypePicker.setPicker(contactTypeLabels());
				// 设置是否循环滚动
				contactTypePicker.setCyclic(false);
				// 点击空白处可退出
				contactTypePicker.setCancelable(true);
			}
			// 监听确定选择按钮
			contactTypePicker.setOnoptionsSelectListener(new OnOptionsSelectListener() {

				@Override
				public void onOptionsSelect(int options1, int option2,
						int options3) {
					// The picked label is only shown in the row; ContactTextWatcher reads it on
					// the next text change.
					ArrayList<String> options1Items = contactTypeLabels();
					holder.typeView.setText(options1Items.get(options1));
				}
			});
			contactTypePicker.show();
		}
		
		/**
		 * The same five labels that contactTypeToCode recognises.
		 */
		private ArrayList<String> contactTypeLabels() {
			ArrayList<String> options1Items = new ArrayList<String>();
			options1Items.add("手机号");
			options1Items.add("电话号码");
			options1Items.add("邮箱");
			options1Items.add("微信号");
			options1Items.add("QQ");
			return options1Items;
		}

		/**
		 * Caches the three views of a contact row.
		 */
		class ContactViewHolder {
			TextView typeView;
			EditText contactEdit;
			ImageView deleteButton;
		}

		/**
		 * Handles the row button with the action fixed at bind time: "DEL" removes the contact at
		 * the bound position, and "ADD" ends the current entry.
		 */
		class ContactActionClickListener implements OnClickListener {
			private ContactViewHolder holder;
			private String action;
			private int position;

			public ContactActionClickListener(ContactViewHolder holder,
					String action, int position) {
				this.holder = holder;
				this.action = action;
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				// position is the row index from the last bind, which matches the list index of a
				// read-only row.
				if ("DEL".equals(action)) { // 移除当前联系人
					apResources.contacts.remove(position);
				} else { // 增加联系人
					KeyboardUtils.hideKeyboard(ResourcesCardActivity.this);
					if (TextUtils.isEmpty(holder.contactEdit.getText()
							.toString())) {
						ToastUtils.showMessage(
								ResourcesCardActivity.this, "联系方式不能为空");
					} else {
						// Clearing clickedPosition stops the watcher from replacing the last
						// contact, so the typed entry stays; the refresh below clears the input
						// row.
						clickedPosition = -1;
					}
				}
				// Refreshing rebinds the rows, so a finished entry shows as a read-only row.
				notifyDataSetChanged();
			}
		}

		/**
		 * Hides the keyboard and opens the type picker for the row this listener was created for.
		 */
		class ContactTypeClickListener implements OnClickListener {
			private ContactViewHolder holder;

			public ContactTypeClickListener(ContactViewHolder holder) {
				this.holder = holder;
			}

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(ResourcesCardActivity.this);

				showContactTypePicker(holder);
			}
		}

		/**
		 * Keeps the trailing draft contact in step with the input row's text.
		 */
		class ContactTextWatcher implements TextWatcher {
			private ContactViewHolder holder;

			public ContactTextWatcher(ContactViewHolder holder) {
				this.holder = holder;
			}

			/**
			 * Non-empty text without rejected characters becomes a contact. With an active row
			 * (clickedPosition set and editing true), the last contact is removed when it sits at
			 * that index and the new one is appended. For example, with [X] and the input row at
			 * 1: typing "1" gives [X, "1"], and "12" then replaces it, giving [X, "12"].
			 */
			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(s)) {
					if(isContains(s.toString())) {
						ToastUtils.showMessage(ResourcesCardActivity.this, "联系方式不能包含\\ \" '符号");
						return;
					}
					// The type code comes from the label in the row; with no type picked the code
					// is "".
					APResources.Contact contact = apResources.new Contact();
					contact.contact = s.toString();
					contact.type = contactTypeToCode(holder.typeView
							.getText().toString());
					// With no list yet, the first keystroke creates it holding this contact.
					if (apResources.contacts == null) {
						apResources.contacts = new ArrayList<APResources.Contact>();
						apResources.contacts.add(contact);
					} else {
						// Changes go into the list only when a row was touched and the input row
						// is active.
						if(clickedPosition != -1 && editing) {
							int position = clickedPosition;
							if(apResources.contacts != null && position == apResources.contacts.size() - 1) {
								apResources.contacts.remove(position);
							}
							apResources.contacts.add(contact);
						}
					}
				} else {
					// Emptying the text removes the draft at the active index, so a half-typed
					// contact does not remain.
					if(clickedPosition != -1 && editing) {
						int position = clickedPosition;
						if(apResources.contacts != null && position == apResources.contacts.size() - 1) {
							apResources.contacts.remove(position);
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}
		}
	}

}
