/*
 * Runs a form screen for creating one resource project. It collects a title, description, validity
 * period, region, company scale, offered and sought type tags, "we are good at" services and two
 * image sets, plus which contacts to make public. The intent supplies APResources, ResourceProject
 * and ResourcesTypes, and the tag grids mark their choices in isSelected flags on those shared
 * type lists. Images are uploaded one at a time through an image token, with usingProjectPics
 * deciding which grid takes each new address. validateForm gathers and checks the input before
 * submitProject posts it to the save or publish endpoint, and the project is handed back to the
 * caller once the result dialog reports back.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LocationUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APResources;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.LocationAmap;
import cn.tm.taskmall.entity.ResourceProject;
import cn.tm.taskmall.entity.ResourcesTypes;
import cn.tm.taskmall.view.ListViewToScrollView;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.OptionsPickerView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;
import cn.tm.taskmall.view.TimePickerView;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;
import cn.tm.taskmall.view.adapter.ScreeningAdapter;
import cn.tm.taskmall.view.adapter.ServiceAdapter;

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

/**
 * Extends the base menu-detail screen. createContentView finds and caches the widgets and builds
 * the service dialog, onViewsReady fills them from the intent extras and wires the listeners, and
 * onClick handles the buttons of both the form and the dialog.
 */
public class GroupProjectActivity extends BaseMenuDetailActivity implements View.OnClickListener {

	//保存按钮
	private Button saveButton;
	//保存并发布按钮
	private Button publishButton;
	//我们提供
	private EditText provideEdit;
	//提供类型
	private MyGridView typeGrid;
	//活动标题
	private EditText titleEdit;
	//活动简介
	private EditText descriptionEdit;
	//产品/服务图片
	private MyGridView imageGrid;
	//我们擅长
	private MyGridView serviceGrid;
	//一直有效
	private RadioButton neverRadio;
	//起始时间、结束时间布局
	private LinearLayout startTimeLayout,stopTimeLayout;
	//起始时间提示、结束时间提示
	private TextView startTimeTip,stopTimeTip;
	//起始时间、结束时间显示
	private TextView startTimeText,stopTimeText;
	//城市选择器
	private OptionsPickerView cityPicker;
	/**
	 * Index i in provinceNames lines up with index i in cityNames, so the picker's second column
	 * for province i is cityNames.get(i); a province with no children gets an empty list.
	 */
	private ArrayList<String> provinceNames = new ArrayList<String>();
	private ArrayList<ArrayList<String>> cityNames = new ArrayList<ArrayList<String>>();
	/**
	 * Map each place name to its adcode. cityCodes also holds childless provinces under their own
	 * name, so a leaf province resolves too; a repeated name keeps the last code put.
	 */
	private Map<String, String> provinceCodes,cityCodes;
	private List<LocationAmap> locations;
	private String province,city;
	/**
	 * -1 means no match was found for the preset province or city.
	 */
	private int provinceIndex = -1, cityIndex = -1;
	/**
	 * Region code sent as the adcode parameter; validateForm rejects the form while it is empty.
	 */
	private String adcode;

	private ResourceProject project;
	private OptionsPickerView scalePicker;
	private TextView locationText,scaleText;
	/**
	 * Code from companySizeToCode for the chosen scale option; the scale parameter is left out of
	 * the request while this is empty.
	 */
	private String scale;
	//选中的联系方式位置
	private List<Integer> selectedContactIndexes;
	/**
	 * Tracks the "always valid" state by hand so that a second tap can clear the RadioButton,
	 * which a plain RadioButton click cannot do.
	 */
	private boolean neverChecked;
	/**
	 * Ids of the ticked "seek resource" tags, rebuilt by every validateForm call.
	 */
	private List<String> demandIds;
	//选中的联系方式
	private List<APResources.Contact> selectedContacts;
	/**
	 * Scratch list that rebuilds the image array after each successful upload.
	 */
	private List<String> uploadedPics = new ArrayList<String>();
	/**
	 * selectedServices holds the confirmed "we are good at" tags; selectedSupply is refilled from
	 * the supply grid during validation.
	 */
	private List<ResourcesTypes.Types> selectedServices,selectedSupply;
	private TextView descriptionTip;
	private GridView adeptGrid;
	private ServiceAdapter serviceAdapter;
	private SuspensionView suspensionView;
	private int clickedPosition;
	private OnLineSetpsAdapter picAdapter;
	private ResourcesTypes resourceTypes;
	private ScreeningAdapter adeptAdapter;
	private ScreeningAdapter supplyAdapter;
	private OnLineSetpsAdapter resourcePicAdapter;
	private APResources resources;
	/**
	 * Routes the next upload result: true means imageGrid and resources.pics, false means
	 * seekImageGrid and project.resourcePics.
	 */
	private boolean usingProjectPics;
	/**
	 * Tells the single shared time picker whether a chosen date fills the stop field (true) or the
	 * start field (false).
	 */
	private boolean pickingStopTime;
	private TimePickerView timePicker;
	private List<ResourcesTypes.Types> supplyTypes;
	private ContactAdapter contactAdapter;
	private ScreeningAdapter contactTypeAdapter;
	private MyGridView seekTypeGrid;
	private MyGridView seekImageGrid;
	private EditText resourceDetailEdit;
	private ListViewToScrollView contactList;


	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_group_project,null);
		provideEdit = (EditText)view.findViewById(R.id.et_provide); //我们提供
		typeGrid = (MyGridView)view.findViewById(R.id.gv_type);
		
		// The industry and description rows and their divider lines are hidden on this screen.
		view.findViewById(R.id.ll_industry).setVisibility(View.GONE);//行业
		view.findViewById(R.id.industry_line).setVisibility(View.GONE);//行业线
		view.findViewById(R.id.ll_description).setVisibility(View.GONE);//活动简洁
		view.findViewById(R.id.desc_line).setVisibility(View.GONE);//活动简洁线
		
		((TextView)view.findViewById(R.id.tv_type_tip)).setText("我们擅长");
		serviceGrid = (MyGridView)view.findViewById(R.id.gv_service);//我们擅长
		imageGrid = (MyGridView)view.findViewById(R.id.gv_img);
		saveButton = (Button)view.findViewById(R.id.btn_project_save);
		publishButton = (Button)view.findViewById(R.id.btn_project_save_publisher);
		titleEdit = (EditText)view.findViewById(R.id.et_title);//活动主题
		descriptionEdit = (EditText)view.findViewById(R.id.et_project_description);//活动简介
		neverRadio = (RadioButton)view.findViewById(R.id.rb_never);//一直有效
		startTimeLayout = (LinearLayout)view.findViewById(R.id.ll_start_time); //活动时间
		startTimeTip = (TextView)view.findViewById(R.id.tv_start_time_tip);//活动时间tip
		startTimeText = (TextView)view.findViewById(R.id.tv_start_time);
		stopTimeLayout = (LinearLayout)view.findViewById(R.id.ll_stop_time);
		stopTimeTip = (TextView)view.findViewById(R.id.tv_stop_time_tip);
		stopTimeText = (TextView)view.findViewById(R.id.tv_stop_time);
		locationText = (TextView)view.findViewById(R.id.tv_location);//项目地点
		scaleText = (TextView)view.findViewById(R.id.tv_scale);
		descriptionTip = (TextView)view.findViewById(R.id.tv_description_tip);
		seekTypeGrid = (MyGridView)view.findViewById(R.id.gv_seek_type);
		resourceDetailEdit = (EditText)view.findViewById(R.id.et_resources_deatil);//资源详情
		seekImageGrid = (MyGridView)view.findViewById(R.id.gv_seek_img);
		contactList = (ListViewToScrollView)view.findViewById(R.id.lv_public_contact);
		
		// Creates the progress HUD only if the base class has not already set one.
		if(mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(GroupProjectActivity.this);
		}
		
		// Builds the content of the slide-up service dialog; its close, cancel and confirm views
		// all go to this activity's onClick.
		View svView = View.inflate(this, R.layout.service_dialog, null);
		TextView title = (TextView) svView.findViewById(R.id.tv_title);
		title.setText("我们擅长");
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		svView.findViewById(R.id.ll_close).setOnClickListener(this);
		adeptGrid = (GridView) svView.findViewById(R.id.gv_service);
		svView.findViewById(R.id.tv_cancel).setOnClickListener(this);
		svView.findViewById(R.id.tv_enter).setOnClickListener(this);
		if(suspensionView == null) {
			suspensionView = new SuspensionView(GroupProjectActivity.this, svView, 
					SuspensionView.AnimDirectionType.DOWN2TOP, SVProgressHUD.SVProgressHUDMaskType.Black);
		}

		// These lists are created once here so later code can clear and add to them without null
		// checks.
		if(selectedServices == null) {
			selectedServices = new ArrayList<ResourcesTypes.Types>();
		}

		if(selectedSupply== null) { //选择的"我们提供"类型
			selectedSupply = new ArrayList<ResourcesTypes.Types>();
		}

		if(supplyTypes == null) {
			supplyTypes = new ArrayList<ResourcesTypes.Types>();
		}	

		if(selectedContactIndexes== null) {
			selectedContactIndexes = new ArrayList<Integer>();
		}	

		return view;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText("当前活动"); //标题
		Intent intent = getIntent();
		// Missing APResources or ResourceProject extras are replaced by empty objects.
		// ResourcesTypes gets no default, and bindAdapters reads it directly, so the caller must
		// supply it.
		resources = (APResources)intent.getSerializableExtra("APResources");
		resourceTypes = (ResourcesTypes)intent.getSerializableExtra("ResourcesTypes");
		project = (ResourceProject)intent.getSerializableExtra("ResourceProject");

		if(resources == null) {
			resources = new APResources();
		}
		
		if(project == null) {
			project = new ResourceProject();
		}

		// Turns each team member other than the current user into a PHONE contact that belongs to
		// MEMBER and appends it to resources.contacts, so ContactAdapter lists members next to the
		// resource's own contacts. When users or its id is empty, no member is added.
		if(resources.members != null) {
			for(int i = 0;i < resources.members.size();i++) {
				//跳过当前用户
				if(users != null && !TextUtils.isEmpty(users.id) && !users.id.equals(resources.members.get(i).id)) {
					APResources.Contact contact = resources.new Contact();//实例化Contact
					contact.id = resources.members.get(i).id; //将信息复制给Contact
					contact.contact = resources.members.get(i).username;
					contact.contactName = resources.members.get(i).name;
					contact.type = "PHONE"; //绑定手机号 代号
					contact.belongs = "MEMBER";
					// The contact list is created on the first member added.
					if(resources.contacts == null) {
						resources.contacts = new ArrayList<APResources.Contact>();
						resources.contacts.add(contact);
					} else {
						resources.contacts.add(contact);
					}
				}
			}
		} 
		
		// Refreshes users; submitProject later reads its resourceId and authStatus.
		users = getUsers(this);
		// Also builds the city picker once the lists are filled.
		loadCities();

		setupScalePicker();

		// One picker serves both date fields; pickingStopTime picks the target.
		if(timePicker == null) {
			timePicker = new TimePickerView(this, TimePickerView.Type.ALL);
		}
		timePicker.setCancelable(true);
		timePicker.setCyclic(true);
		timePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {

			@Override
			public void onTimeSelect(Date date) {
				// For the start field, a date at or after an existing stop is rejected; for
				// example, with a stop of 10:00, a start of 10:00 fails the <= test. With no stop
				// chosen yet, any start is accepted.
				if(!pickingStopTime) {
					if(!TextUtils.isEmpty(stopTimeText.getText().toString()) && stopDate.getTime() <= date.getTime()) {
						ToastUtils.showMessage(GroupProjectActivity.this, "起始时间不能大于结束时间");
					} else {
						startDate = date;
						startTimeText.setText(getTime(date));
						// The dark tip colour marks the field as filled.
						startTimeTip.setTextColor(getResources().getColor(R.color.dark_textcolor));
					}
				} else {
					// For the stop field, a start must exist first, and the stop must be strictly
					// later than the start.
					if(TextUtils.isEmpty(startTimeText.getText().toString())) {
						ToastUtils.showMessage(GroupProjectActivity.this, "请先选择起始时间");
					} else if(startDate.getTime() >= date.getTime()) {
						ToastUtils.showMessage(GroupProjectActivity.this, "结束时间不能小于起始时间");
					} else {
						stopDate = date;
						stopTimeText.setText(getTime(date));
						stopTimeTip.setTextColor(getResources().getColor(R.color.dark_textcolor));
					}
				}
			}
		});



		startTimeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(GroupProjectActivity.this);
				pickingStopTime = false;
				// The picker opens on the current start, or on now if none has been chosen.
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
				KeyboardUtils.hideKeyboard(GroupProjectActivity.this);
				if(stopDate == null) {
					// With no stop yet, the picker starts three days ahead: now plus 3 ×
					// 86,400,000 ms.
					timePicker.setTime(new Date(System.currentTimeMillis() + 3 * DateUtils.DAY_IN_MILLIS));
				} else {
					timePicker.setTime(stopDate);
				}
				// The flag is set before show() so the select listener knows which field the date
				// fills.
				pickingStopTime = true;
				timePicker.show();
			}
		});

		// Runs after resources and project have been made non-null, since bindAdapters reads both.
		bindAdapters();//初始化适配器

		scaleText.setOnClickListener(this);

		publishButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		neverRadio.setOnClickListener(this);

		// count is how many more images may be added. For example, with 4 pictures and a tap on
		// position 4, count becomes 5; with 9 pictures, a tap at position 9 or beyond shows the
		// limit toast and returns. A tap on an existing picture opens ZoomActivity with the whole
		// array and its index.
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LogUtils.logInfo("item-->" + position);
				usingProjectPics = true;
				clickedPosition = position;
				// Reads the current addresses back from the adapter so the limit counts images
				// already uploaded.
				resources.pics = picAdapter.getOnlineSteps();
				int count = 9;
				if(resources.pics != null) {
					if(position >= resources.pics.length) {
						if(resources.pics.length < 9) {
							count = 9 - resources.pics.length;
						} else {
							ToastUtils.showMessage(GroupProjectActivity.this, "最多上传9张图片");
							return;
						}
					}
				}

				if(resources.pics == null) {
					// The action sheet theme is applied just before the sheet is shown.
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" }, count);
				} else if(position == resources.pics.length) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" }, count);
				} else {
					Intent intent = new Intent(GroupProjectActivity.this, ZoomActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("uri", resources.pics);
					intent.putExtra("position", position);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		// Same flow as the image grid, but for the resource pictures stored in
		// project.resourcePics; clearing usingProjectPics sends the upload result to this grid.
		seekImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				usingProjectPics = false;
				clickedPosition = position;
				project.resourcePics= resourcePicAdapter.getOnlineSteps();
				int count = 9;
				if(project.resourcePics!= null) {
					if(position >= project.resourcePics.length) {
						if(project.resourcePics.length < 9) {
							count = 9 - project.resourcePics.length;
						} else {
							ToastUtils.showMessage(GroupProjectActivity.this, "最多上传9张图片");
							return;
						}
					}
				}

				if(project.resourcePics == null) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" }, count);
				} else if(position == project.resourcePics.length) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" }, count);
				} else {
					Intent intent = new Intent(GroupProjectActivity.this, ZoomActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("uri", project.resourcePics);
					intent.putExtra("position", position);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		serviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the last two cells act: the last clears every chosen service, and the
				// second to last opens the dialog. With getCount() of 5, position 4 clears and
				// position 3 opens.
				if(position == serviceAdapter.getCount() - 1) {
					selectedServices.clear();
					serviceAdapter.setData(null);
					serviceAdapter.notifyDataSetChanged();
				} else if(position == serviceAdapter.getCount() - 2) {
					if(suspensionView != null) {
						// Re-syncs the dialog ticks with the services shown before the dialog
						// appears.
						refreshSelectedServices();
						suspensionView.show();
					}
				}
			}
		});
	}


	/**
	 * Creates each adapter on first call, or refreshes it on a later call. It also copies the
	 * saved supply and service choices into isSelected flags on the shared ResourcesTypes lists,
	 * so the grids open with those tags ticked.
	 */
	private void bindAdapters() {
		descriptionTip.setVisibility(View.GONE); //隐藏简介提示
		// The "we provide" field is prefilled from resources.title.
		provideEdit.setText(resources.title);//我们提供

		if(serviceAdapter == null) {
			serviceAdapter = new ServiceAdapter(GroupProjectActivity.this, resources.service);
			serviceGrid.setAdapter(serviceAdapter);
		} else {
			serviceAdapter.notifyDataSetChanged();
		}

		if(picAdapter == null) {
			picAdapter = new OnLineSetpsAdapter(GroupProjectActivity.this, resources.pics, null);
			imageGrid.setAdapter(picAdapter);
		} else {
			picAdapter.setOnLineSteps(resources.pics);
			picAdapter.notifyDataSetChanged();
		}
		
		if(resourcePicAdapter == null) {
			resourcePicAdapter = new OnLineSetpsAdapter(GroupProjectActivity.this, project.resourcePics,null);
			seekImageGrid.setAdapter(resourcePicAdapter);
		} else {
			resourcePicAdapter.setOnLineSteps(project.resourcePics);
			resourcePicAdapter.notifyDataSetChanged();
		}

		// For each saved supply id, marks the first SUPPLY_DEMAND entry with the same id as
		// selected.
		if(resources.supply != null) {
			for(int i = 0;i < resources.supply.size(); i++) {
				for(int j = 0; j < resourceTypes.SUPPLY_DEMAND.size();j++) {
					if(resources.supply.get(i).id.equals(resourceTypes.SUPPLY_DEMAND.get(j).id)) {
						resourceTypes.SUPPLY_DEMAND.get(j).isSelected = true;
						break;
					}
				}
			}
		}

		// Saved services are also added to selectedServices, so validation passes without
		// reopening the dialog.
		if(resources.service != null) {
			for(int i = 0; i < resources.service.size(); i++) {
				for(int j = 0; j < resourceTypes.ADEPT.size(); j++) {
					if(resources.service.get(i).id.equals(resourceTypes.ADEPT.get(j).id)) {
						selectedServices.add(resourceTypes.ADEPT.get(j));
						resourceTypes.ADEPT.get(j).isSelected = true;
						break;
					}
				}
			}
		}

		// supplyTypes gets fresh, unticked copies of the SUPPLY_DEMAND entries. This gives the
		// "seek resource" grid its own selection flags, apart from the supply grid that shares the
		// original objects.
		for(int i = 0;i < resourceTypes.SUPPLY_DEMAND.size();i++) {
			ResourcesTypes.Types type = resourceTypes.new Types();
			type.name = resourceTypes.SUPPLY_DEMAND.get(i).name;
			type.id = resourceTypes.SUPPLY_DEMAND.get(i).id;
			type.isSelected = false;
			supplyTypes.add(type);
		}

		if(supplyAdapter == null) {
			supplyAdapter = new ScreeningAdapter(GroupProjectActivity.this, resourceTypes.SUPPLY_DEMAND);
			typeGrid.setAdapter(supplyAdapter);
		} else {
			supplyAdapter.setData(resourceTypes.SUPPLY_DEMAND);
			supplyAdapter.notifyDataSetChanged();
		}
		
		if(contactTypeAdapter == null) {
			contactTypeAdapter = new ScreeningAdapter(GroupProjectActivity.this, supplyTypes);
			seekTypeGrid.setAdapter(contactTypeAdapter);
		} else {
			contactTypeAdapter.setData(supplyTypes);
			contactTypeAdapter.notifyDataSetChanged();
		}

		if(supplyAdapter == null) {
			supplyAdapter = new ScreeningAdapter(GroupProjectActivity.this, resourceTypes.SUPPLY_DEMAND);
			typeGrid.setAdapter(supplyAdapter);
		} else {
			supplyAdapter.setData(resourceTypes.SUPPLY_DEMAND);
			supplyAdapter.notifyDataSetChanged();
		}

		// The dialog grid shares the ADEPT objects, so ticking there changes the ADEPT flags
		// directly.
		if(adeptAdapter == null) {
			adeptAdapter = new ScreeningAdapter(GroupProjectActivity.this, resourceTypes.ADEPT);
			adeptGrid.setAdapter(adeptAdapter);
		} else {
			adeptAdapter.notifyDataSetChanged();
		}
		
		// The contact list reads resources.contacts on each bind, including the member contacts
		// added earlier.
		if(contactAdapter == null) {
			contactAdapter = new ContactAdapter();
			contactList.setAdapter(contactAdapter);
		} else {
			contactAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Lists resources.contacts with one checkbox per row. Ticks are stored as row positions in
	 * selectedContactIndexes, which validateForm maps back to contacts; getItem and getItemId are
	 * not used for lookup.
	 */
	class ContactAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// An absent contact list shows as zero rows.
			return resources.contacts == null ? 0 : resources.contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null) {
				convertView = View.inflate(GroupProjectActivity.this, R.layout.item_select_contact, null);
				viewHolder = new ViewHolder();
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_contact_name);
				viewHolder.typeText = (TextView) convertView.findViewById(R.id.tv_contact_type);
				viewHolder.contactEdit = (EditText) convertView.findViewById(R.id.et_contact);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_check);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Rows are rebound on every call, and the click listener is replaced with one that
			// carries this row's current position.
			viewHolder.nameText.setText(resources.contacts.get(position).contactName);
			viewHolder.typeText.setText(contactTypeName(resources.contacts.get(position).type));
			viewHolder.contactEdit.setText(resources.contacts.get(position).contact);
			viewHolder.checkBox.setOnClickListener(new ContactCheckListener(viewHolder,position));
			return convertView;
		}
		
		
		/**
		 * Maps a contact type code to its display label. Any other code, or null, gives an empty
		 * string, because each equals call is made on the literal.
		 */
		private String contactTypeName(String type) {
			String typeString = "";
			if("QQ".equals(type)) {
				typeString = "QQ";
			} else if("WX".equals(type)) {
				typeString = "微信号";
			} else if("PHONE".equals(type)) {
				typeString = "手机号";
			} else if("TELEPHONE".equals(type)) {
				typeString = "电话号码";
			} else if("EMAIL".equals(type)) {
				typeString = "邮箱";
			}
			return typeString;
		}
		
		/**
		 * Cached on the row view through setTag so that recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView nameText,typeText;
			EditText contactEdit;
			CheckBox checkBox;
		}
		
		class ContactCheckListener implements View.OnClickListener {
			private ViewHolder holder;
			private int position;
			
			
			public ContactCheckListener(ViewHolder holder, int position) {
				this.holder = holder;
				this.position = position;
			}
			
			/**
			 * isChecked already reflects the state after the click. An unticked row removes the
			 * first entry equal to its position, and a ticked row appends its position. For
			 * example, ticking rows 2 and then 0 gives [2, 0]; unticking 2 then leaves [0].
			 */
			@Override
			public void onClick(View v) {
				if(!holder.checkBox.isChecked()) {
					// The index is searched for first because List.remove(int) removes by index,
					// not by value.
					int index = -1;
					for(int i = 0;i < selectedContactIndexes.size();i++) {
						if(selectedContactIndexes.get(i).intValue() == position) {
							index = i;
							break;
						}
					}
					
					if(index != -1) { //等于-1的时候 之前没有加过这个对象
						selectedContactIndexes.remove(index);
					} 
				} else {
					selectedContactIndexes.add(Integer.valueOf(position));
				}
			}
		}
		
	}



	// 加载城市列表
	private void loadCities() {
		locations = LocationUtils.loadAreaList(this);
		provinceCodes = new HashMap<String, String>();
		cityCodes = new HashMap<String, String>();
		// Walks every province from the area list. Child cities fill that province's name list and
		// cityCodes; a childless province maps its own name instead.
		for(int i = 0;i < locations.size();i++) {
			ArrayList<String> temp = new ArrayList<String>();
			provinceNames.add(locations.get(i).name);
			provinceCodes.put(locations.get(i).name, locations.get(i).adcode);
			if(locations.get(i).children.size() > 0) { 
				for(int j = 0; j < locations.get(i).children.size();j++) {
					temp.add(locations.get(i).children.get(j).name);
					cityCodes.put(locations.get(i).children.get(j).name, locations.get(i).children.get(j).adcode);
				}
			} else {
				cityCodes.put(locations.get(i).name, locations.get(i).adcode);
			}
			// An empty list is still added, so cityNames stays aligned with provinceNames by
			// index.
			cityNames.add(temp);
		}
		setupCityPicker();
	}


	// 设置城市选择，并关联地址数据
	private void setupCityPicker() {
		cityPicker = new OptionsPickerView(this);
		cityPicker.setCancelable(true);
		// 二级联动效果    
		cityPicker.setPicker(provinceNames, cityNames,true);    
		cityPicker.setTitle("选择城市");
		cityPicker.setCyclic(false,false,false);  
	
		// Preselects the stored province and city. If the city is found, adcode comes from it;
		// otherwise the first city's code is used. Any exception in this block is dropped, so the
		// listeners below are still attached.
		try {
			//设置联动
			if(!TextUtils.isEmpty(province)) {
				for(int i = 0; i < provinceNames.size(); i++) {
					if(province.equals(provinceNames.get(i))) {
						provinceIndex = i;
						break;
					}
				}
			}
			
			if(!TextUtils.isEmpty(city) && provinceIndex != -1) {
				for(int i = 0; i < cityNames.get(provinceIndex).size(); i++) {
					if(city.equals(cityNames.get(provinceIndex).get(i))) {
						adcode = cityCodes.get(city);
						cityIndex = i;
						break;
					}
				}
				locationText.setText(province + city);

				if(cityIndex == -1) {
					adcode = cityCodes.get(cityNames.get(provinceIndex).get(0));
				} else {
					adcode = cityCodes.get(cityNames.get(provinceIndex).get(cityIndex));
				}

				cityPicker.setSelectOptions(provinceIndex, cityIndex);
			} else {
				// With only a province known, its first city is shown and its code taken.
				if(provinceIndex != -1) {
					locationText.setText(province + cityNames.get(provinceIndex).get(0));
					cityPicker.setSelectOptions(provinceIndex, 0);
					adcode = cityCodes.get(cityNames.get(provinceIndex).get(0));
				}
			}
			 
		} catch (Exception e) {
			
		} 

		// A province with cities gives the label province+city and the city's code. An empty city
		// name instead sets a fixed code for the "全国" (nationwide) or "线上" (online) entries. A
		// province without cities takes its own code from cityCodes, filled by loadCities.
		cityPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				String str;
				if(cityNames.get(options1) != null && cityNames.get(options1).size() > 0) {
					str = provinceNames.get(options1) + cityNames.get(options1).get(option2);
					if(TextUtils.isEmpty(cityNames.get(options1).get(option2))) {
						if("全国".equals(provinceNames.get(options1))) {
							adcode = "000000";
						} else if("线上".equals(provinceNames.get(options1))) {
							adcode = "000001";
						}
					} else {
						adcode = cityCodes.get(cityNames.get(options1).get(option2));
					}
				} else {
					str = provinceNames.get(options1);
					adcode = cityCodes.get(str);
				}
				locationText.setText(str);
			}
		});

		locationText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Hides the soft keyboard before the picker opens.
				KeyboardUtils.hideKeyboard(GroupProjectActivity.this);
				cityPicker.show();
			}
		});
	}

	// 设置公司规模选择器
	private void setupScalePicker() {
		// The picker is built only once, but its listener is reattached on each call.
		if (scalePicker == null) {
			scalePicker = new OptionsPickerView(this);
			scalePicker.setPicker(getCompanySizeOptions());
			scalePicker.setCyclic(false);
			scalePicker.setCancelable(true);
		}
		scalePicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// scale keeps the code for the request, while the text view shows the option
				// label.
				ArrayList<String> options = getCompanySizeOptions();
				scale = companySizeToCode(options.get(options1));
				scaleText.setText(options.get(options1));
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Request 8 returns a "select_result" list of paths. Upload starts at pathIndex, and
		// handleUploadedImage carries on through the rest of the list.
		if(requestCode == 8) {
			if (data != null && resultCode == RESULT_OK) {
				mUploadImgPath = data.getStringArrayListExtra("select_result");
				if(mUploadImgPath != null && mUploadImgPath.size() > 0) {
					uploadImage(mUploadImgPath.get(pathIndex));
				}
			}
		} else if(requestCode == 7 && resultCode == RESULT_OK) {
			// Request 7 uploads the photo file temp_photo.png from external storage, if that file
			// exists.
			if(hasSdcard()) {
				tempFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.png");
				if(tempFile.exists()) {
					LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
					uploadImage(tempFile.getPath());
				}
			} else {
				ToastUtils.showMessage(this, "未找到存储卡，无法存储照片！");
			}
		} else if(resultCode == 1 && requestCode == 4) {
			Intent pintent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("ResourceProject", project);
			pintent.putExtras(bundle);
			setResult(3, pintent);
			finish(this);
		}
		// The base class gets every result, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void uploadImage(final String imagePath) {
		// The HUD is shown only when not already up, so chained uploads share one status.
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("正在上传图片...");
		}
		try {
			// Gets an upload token first; a non-200 reply just closes the HUD.
			getImageToken(null, new BaseActivity.DataBackCallback() {
				@Override
				public void onDataBackListener(String msg, int statusCode) {
					if(statusCode == 200) {
						handleUploadedImage(msg, imagePath);
					} else {
						mSVProgressHUD.dismiss();
					}
				}
			});
		} catch (Exception e) {
			// On an exception, the camera temp file is deleted.
			if(tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	protected void handleUploadedImage(String msg, String imagePath) {
		Gson gson = new Gson();
		Images images = null;
		// If parsing fails, images stays null and is still passed to upload.
		try {
			images = gson.fromJson(msg, Images.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		upload(images, imagePath, ".jpg", new BaseActivity.DataBackCallback() {
			@Override
			public void onDataBackListener(String msg, int statusCode) {
				// An empty msg means the upload failed; otherwise msg is the new picture address.
				if(!msg.equals("")) {
					// Rebuilds the target array as the existing addresses plus the new one. For
					// example, 2 existing plus the new address gives a 3-element array, which
					// replaces resources.pics or project.resourcePics and refreshes that adapter.
					uploadedPics.clear();
					String[] pics;
					if(!usingProjectPics) {
						pics = resourcePicAdapter.getOnlineSteps();
					} else {
						pics = picAdapter.getOnlineSteps();
					}
					
					if(pics != null) {
						for(int i = 0; i < pics.length; i++) {
							uploadedPics.add(pics[i]);
						}
					}
					
					uploadedPics.add(msg);
					String[] finalPics = new String[uploadedPics.size()];
					for(int i = 0; i < uploadedPics.size(); i++) {
						finalPics[i] = uploadedPics.get(i);
					}
					
					if(usingProjectPics) {
						resources.pics = finalPics;
						picAdapter.setOnLineSteps(resources.pics);
						picAdapter.notifyDataSetChanged();
					} else {
						project.resourcePics = finalPics;
						resourcePicAdapter.setOnLineSteps(project.resourcePics);
						resourcePicAdapter.notifyDataSetChanged();
					}
					
					// Uploads the next path while any remain. With 3 paths, indexes 0, 1 and 2
					// upload in turn, and the success toast and HUD dismissal come after index 2.
					if (pathIndex < mUploadImgPath.size() - 1) {
						pathIndex++;
						uploadImage(mUploadImgPath.get(pathIndex));
					} else {
						ToastUtils.showMessage(GroupProjectActivity.this, "图片上传成功");
						if(mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismiss();
						}
					}
				} else {
					ToastUtils.showMessage(GroupProjectActivity.this, "图片上传失败");
					if(mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
						mSVProgressHUD.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Clears every ADEPT flag, then ticks only the entries whose ids appear in serviceAdapter's
	 * data. Ticks left by a cancelled dialog are dropped this way before it opens again.
	 */
	private void refreshSelectedServices() {
		for(int i = 0; i < resourceTypes.ADEPT.size(); i++) { //擅长最外侧标签
			if(resourceTypes.ADEPT.get(i).isSelected) {
				resourceTypes.ADEPT.get(i).isSelected = false;//将擅长最外侧标签全部初始化为False
			}
		}

		if(serviceAdapter.getData() != null) {
			for(int i = 0;i < serviceAdapter.getData().size();i++) {//周围能看见擅长 最外侧标签数组
				for(int j = 0; j < resourceTypes.ADEPT.size();j++) {//擅长的数组
					if(serviceAdapter.getData().get(i).id.equals(resourceTypes.ADEPT.get(j).id)){//如果周围能看见的和擅长的 相同 则擅长最外侧的标签数组 那条设为 true
						resourceTypes.ADEPT.get(j).isSelected = true;
						break;
					}
				}
			}
		}
		// A new adapter is set on the dialog grid, which rebinds it from the updated flags.
		adeptAdapter = null;
		adeptAdapter = new ScreeningAdapter(GroupProjectActivity.this, resourceTypes.ADEPT);
		adeptGrid.setAdapter(adeptAdapter);
	}
	
	//验证填写的信息
	private boolean validateForm() {
		// First rebuilds demandIds, selectedSupply and selectedContacts from the adapters, since
		// submitProject relies on them. It then checks the fields in order and toasts only the
		// first failure; handled turns true only when every check passes.
		boolean handled = false;
		//选中的寻求资源类型
		if(demandIds == null) {
			demandIds = new ArrayList<String>();
		} else {
			demandIds.clear();
		}
		
		// Any break DataHandler skips the remaining checks and returns false.
		DataHandler : {
			for(int i = 0; i < contactTypeAdapter.getData().size(); i++) {
				if(contactTypeAdapter.getData().get(i).isSelected) {
					demandIds.add(contactTypeAdapter.getData().get(i).id);
				}
			}
			
			selectedSupply.clear();

			for(int i = 0;i < supplyAdapter.getData().size();i++) {
				if(supplyAdapter.getData().get(i).isSelected)
					selectedSupply.add(supplyAdapter.getData().get(i));
			}
			
			if(selectedContacts == null) {
				selectedContacts = new ArrayList<APResources.Contact>();
			} else {
				selectedContacts.clear();
			}
			
			// Contacts are resolved in tick order from the stored row positions.
			for(int i = 0; i < selectedContactIndexes.size(); i++) {
				selectedContacts.add(resources.contacts.get(selectedContactIndexes.get(i).intValue()));
			}
			
			if(TextUtils.isEmpty(titleEdit.getText().toString())) { //活动主题
				ToastUtils.showMessage(this, "活动主题不能为空");
				break DataHandler;
			} else if(!TextUtils.isEmpty(titleEdit.getText().toString()) && isContains(titleEdit.getText().toString())) {
				ToastUtils.showMessage(this, "活动主题中不能包含\" ' \\符号");
				break DataHandler;
			}

			if(TextUtils.isEmpty(descriptionEdit.getText().toString())) { //活动简介
				ToastUtils.showMessage(this, "活动简介不能为空");
				break DataHandler;
			} else if(!TextUtils.isEmpty(descriptionEdit.getText().toString()) && isContains(descriptionEdit.getText().toString())) {
				ToastUtils.showMessage(this, "活动简介中不能包含\" ' \\符号");
				break DataHandler;
			}

			// When "always valid" is on, both dates may be empty.
			if(!neverRadio.isChecked() && TextUtils.isEmpty(startTimeText.getText().toString())) { //起始时间
				ToastUtils.showMessage(this, "起始时间不能为空");
				break DataHandler;
			}

			if(!neverRadio.isChecked() && TextUtils.isEmpty(stopTimeText.getText().toString())) { //结束时间
				ToastUtils.showMessage(this, "结束时间不能为空");
				break DataHandler;
			}

			if(TextUtils.isEmpty(adcode)) { //地区
				ToastUtils.showMessage(this, "地区不能为空");
				break DataHandler;
			}

			if(TextUtils.isEmpty(provideEdit.getText().toString())) { //我们提供
				ToastUtils.showMessage(this, "我们提供不能为空");
				break DataHandler;
			} else if(!TextUtils.isEmpty(provideEdit.getText().toString()) && isContains(provideEdit.getText().toString())) {
				ToastUtils.showMessage(this, "我们提供中不能包含\" ' \\符号");
				break DataHandler;
			}


			if(selectedSupply.size() == 0) { //类型
				ToastUtils.showMessage(this, "请选择提供类型");
				break DataHandler;
			}

			// selectedServices is not rebuilt here; it comes from bindAdapters or from confirming
			// the dialog.
			if(selectedServices.size() == 0) { //我们擅长
				ToastUtils.showMessage(this, "请选择我们擅长");
				break DataHandler;
			}

			if(demandIds.size() == 0) {//寻求资源
				ToastUtils.showMessage(this, "请选择寻求资源");
				break DataHandler;
			}
			
			if(TextUtils.isEmpty(resourceDetailEdit.getText().toString())) {//资源详情
				ToastUtils.showMessage(this, "资源详情不能为空");
				break DataHandler;
			} else if(!TextUtils.isEmpty(resourceDetailEdit.getText().toString()) && isContains(resourceDetailEdit.getText().toString())) {
				ToastUtils.showMessage(this, "资源详情中不能包含\" ' \\符号");
				break DataHandler;
			}

			if(selectedContacts.size() == 0) {
				ToastUtils.showMessage(this, "请选择公开的联系方式");
				break DataHandler;
			}

			handled = true;
		}
		return handled;
	}

	/**
	 * isSave picks the save endpoint or the publish endpoint. The form is turned into string
	 * parameters, with lists sent as Gson JSON arrays, and the values are copied into project so
	 * it can be returned to the caller afterwards.
	 */
	private void submitProject(final boolean isSave) {
		Gson gson = new Gson();
		String method;
		// The HUD is dismissed in the callback for every status.
		mSVProgressHUD.showWithStatus("请稍候...");
		if(isSave) {
			method = "/publishers/resources/projects/saves";
		} else {
			method = "/publishers/resources/projects";
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("resourceId", users.resourceId == null ? "" : users.resourceId);
		params.put("title", titleEdit.getText().toString()); //活动主题
		project.title = titleEdit.getText().toString();

		if(!TextUtils.isEmpty(descriptionEdit.getText().toString())) { //活动简介
			String description = descriptionEdit.getText().toString();
			project.description = description;
			// Each line separator becomes the two characters backslash and n: in the replacement
			// string, "\\\\" yields one literal backslash.
			params.put("description", description.replaceAll(System.getProperty("line.separator"), "\\\\n"));
		}

		// "Always valid" sends the current time as startTime and no stopTime; otherwise both times
		// are parsed from the displayed text.
		if(neverRadio.isChecked()) { //起始时间
			params.put("startTime", String.valueOf(TimeUtils.currentMillis()));
			project.startTime = TimeUtils.currentMillis();
		} else {
			params.put("startTime", String.valueOf(StringToLong(startTimeText.getText().toString())));
			params.put("stopTime", String.valueOf(StringToLong(stopTimeText.getText().toString())));
			project.startTime = StringToLong(startTimeText.getText().toString());
			project.stopTime = StringToLong(stopTimeText.getText().toString());
		}

		params.put("adcode", adcode);

		if(!TextUtils.isEmpty(scale)) {
			params.put("scale", scale); //公司规模
			project.scale = scale;
		}

		if(demandIds.size() > 0) { //寻求资源
			String[] demands = new String[demandIds.size()];
			for(int i = 0; i < demandIds.size(); i++) {
				demands[i] = demandIds.get(i);
			}
			params.put("demand", gson.toJson(demands));
		}

		if(!TextUtils.isEmpty(resourceDetailEdit.getText().toString())) {//资源详情
			params.put("content", resourceDetailEdit.getText().toString().replaceAll(System.getProperty("line.separator"), "\\\\n"));
		}

		if(resourcePicAdapter != null) {
			project.resourcePics = resourcePicAdapter.getOnlineSteps();
			if(project.resourcePics != null && project.resourcePics.length > 0) {
				params.put("pics", gson.toJson(project.resourcePics));//资源照片
			}
		}
		
		// Selected contacts are split by owner: MEMBER contacts go into memberContacts and all
		// others into contacts. Each parameter is sent only when its list is non-empty.
		if(selectedContacts.size() > 0) {
			List<APResources.Contact> contacts = new ArrayList<APResources.Contact>();
			List<APResources.Contact> memberContacts = new ArrayList<APResources.Contact>();
			for(int i = 0; i < selectedContacts.size(); i++) {
				if("MEMBER".equals(selectedContacts.get(i).belongs)) {
					memberContacts.add(selectedContacts.get(i));
				} else {
					contacts.add(selectedContacts.get(i));
				}
			}
			if(contacts.size() > 0) {
				params.put("contacts", gson.toJson(contacts));
			}
			
			if(memberContacts.size() > 0) {
				params.put("memberContacts", gson.toJson(memberContacts));
			} 
		}

		if(!TextUtils.isEmpty(provideEdit.getText().toString())) { //我们提供
			params.put("resourceTitle", provideEdit.getText().toString());
			resources.title = titleEdit.getText().toString();
		}

		// Only the ids of the selected entries are sent, as a JSON array.
		if(selectedSupply.size() > 0) { //类型
			String[] supplys = new String[selectedSupply.size()];
			for(int i = 0; i < selectedSupply.size(); i++) {
				supplys[i] = selectedSupply.get(i).id;
			}
			params.put("supply", gson.toJson(supplys)); 
		}

		if(selectedServices.size() > 0) { //我们擅长
			String[] adepts = new String[selectedServices.size()];
			for(int i = 0; i < selectedServices.size(); i++) {
				adepts[i] = selectedServices.get(i).id;
			}
			params.put("service", gson.toJson(adepts)); 
		}

		if(picAdapter != null) { //我们提供图片
			resources.pics = picAdapter.getOnlineSteps();
			if(resources.pics != null && resources.pics.length > 0) {
				params.put("resourcePics", gson.toJson(resources.pics));
			}
		}

		postResultData(method, params, new BaseActivity.DataBackCallback() {
			@Override
			public void onDataBackListener(String msg, int statusCode) {
				// On 200, the returned id goes to project.id, and the dialog is opened with
				// request 4. Saving marks the project EDITING. A publish by an unverified user
				// gets a message saying it is stored until verification passes. If the reply has
				// no "id", getString throws JSONException and no dialog opens.
				if(statusCode == 200) {
					try {
						JSONObject json = new JSONObject(msg);
						String id = json.getString("id");
						if(id != null) {
							project.id = id;
						}
						Intent intent = new Intent(GroupProjectActivity.this, DialogActivity.class);
						intent.putExtra("type", "RESOURCES");
						if("SUCCESS".equals(users.authStatus)) {
							if(isSave) {
								project.status = "EDITING";
								intent.putExtra("dialogType", "SAVE_SUCCESS");
								intent.putExtra("desc", "您的资源已经保存成功！\n您可在我的资源中查看");
							} else {
								intent.putExtra("dialogType", "PUBLISHER_SUCCESS");
								intent.putExtra("desc", "您的资源已经发布成功！");
							}
						} else {
							if(isSave) {
								project.status = "EDITING";
								intent.putExtra("dialogType", "SAVE_SUCCESS");
								intent.putExtra("desc", "您的资源已经保存成功！\n您可在我的资源中查看");
							} else {
								intent.putExtra("dialogType", "PUBLISHER_SUCCESS");
								intent.putExtra("desc", "您的资源已经保存，认证通过后将会直接发布至资源库");
							}
						}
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
		case R.id.rb_never: //一直有效
			// Flips the stored state and applies it, letting a second tap uncheck the radio.
			neverChecked = !neverChecked;
			neverRadio.setChecked(neverChecked);
			
			// Checking clears and disables both date fields and dims their tips. Unchecking only
			// re-enables the fields.
			if (neverRadio.isChecked()) {
				startTimeText.setEnabled(false);
				stopTimeText.setEnabled(false);
				startTimeText.setText("");
				stopTimeText.setText("");
				startTimeTip.setTextColor(getResources().getColor(R.color.shallow));
				stopTimeTip.setTextColor(getResources().getColor(R.color.shallow));
			} else {
				startTimeText.setEnabled(true);
				stopTimeText.setEnabled(true);
			}
			break;
		case R.id.tv_scale:
			if (scalePicker != null) {
				scalePicker.show();
			}
			break;
			
		case R.id.btn_project_save://保存
			// Both buttons submit only after validateForm passes, because submitProject relies on
			// the lists it fills.
			if(validateForm()) {
				submitProject(true);
			}
			break;
			
		case R.id.btn_project_save_publisher://保存发布
			if(validateForm()) {
				submitProject(false);
			}
			break;
		// Dismisses without copying ticks; refreshSelectedServices resets them on the next open.
		case R.id.tv_cancel:
		case R.id.ll_close:
			suspensionView.dismiss();
			break;

		case R.id.tv_enter:
			// Collects the ticked dialog entries into selectedServices and shows them in the
			// services grid.
			selectedServices.clear();
			for(int i = 0; i < adeptAdapter.getData().size(); i++) {
				if(adeptAdapter.getData().get(i).isSelected) {
					selectedServices.add(adeptAdapter.getData().get(i));
				}
			}
			serviceAdapter.setData(selectedServices);
			serviceAdapter.notifyDataSetChanged();
			suspensionView.dismiss();
			break;
		}
	}
}
