/*
 * Edits a company's resource profile and submits it. The form loads supply, industry and service
 * dictionaries from the server and marks the entries the incoming APResources already has. The
 * same request chain then pages in related projects and past experiences. Submitting checks the
 * form, turns the chosen ids into JSON arrays and sends everything through putResultData. Head and
 * gallery images come back through onActivityResult and are uploaded one by one after a token
 * request; pickingSteps decides whether each upload fills the picture grid or the head portrait.
 * Shared state includes resource, resourcesTypes, selectedServices, the three industry ids and the
 * inherited start/stop paging window.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APResources;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.ResourceProject;
import cn.tm.taskmall.entity.ResourcesTypes;
import cn.tm.taskmall.view.ListViewToScrollView;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.OptionsPickerView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;
import cn.tm.taskmall.view.adapter.MembersAdapter;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;
import cn.tm.taskmall.view.adapter.ProjectAdapter;
import cn.tm.taskmall.view.adapter.ScreeningAdapter;
import cn.tm.taskmall.view.adapter.ServiceAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 企业资源发布页面
 */
public class CompanyPublisherResourceActivity extends BaseMenuDetailActivity
		implements OnClickListener {

	private TextView contactNameView;
	
	private ListViewToScrollView contactList;
	
	private TextView locationView;
	
	private TextView detailAddressView;
	
	private EditText provideEdit;
	
	private MyGridView typeGrid;

	private TextView industry1View;
	
	private TextView industry2View;
	
	private TextView industry3View;

	private MyGridView serviceGrid;

	private EditText descriptionEdit;

	private MyGridView imgGrid;
	
	private ListViewToScrollView memberList;

	// 企业名称
	private TextView companyTitle;
	
	private ImageView deleteImage;
	
	private ImageView headImage;

	private Button recentProjectButton;

	private ListViewToScrollView recentProjectList;
	
	private Button pastProjectButton;

	private ListViewToScrollView pastProjectList;

	private Button commitButton;
	
	// 资源数据
	private APResources resource;

	/**
	 * Copy of resource.members without the logged-in user's own entry; fillResourceFromForm puts
	 * that entry back at the front before submission.
	 */
	private List<APResources.Members> members;
	
	// 类型
	private ResourcesTypes resourcesTypes;

	/**
	 * An empty string here means the placeholder option was picked; submitResource and
	 * fillResourceFromForm skip empty ids.
	 */
	private String industry1Id;// 第一个行业的id

	private String industry2Id;// 第二个行业的id

	private String industry3Id;// 第三个行业的id

	/**
	 * One picker shared by all three industry fields; industryIndex tells its listener which id to
	 * write.
	 */
	private OptionsPickerView industryPicker;
	
	/**
	 * Built only after the dictionary response arrives, so it stays null until then and
	 * validateForm then finds no selected types.
	 */
	private ScreeningAdapter supplyAdapter;

	/**
	 * Shows the chosen services; the grid's click handler treats its last two positions as actions
	 * rather than services.
	 */
	private ServiceAdapter serviceAdapter;
	
	/**
	 * Backs the service dialog's grid over resourcesTypes.SERVICE, whose isSelected flags record
	 * the dialog's ticks.
	 */
	private ScreeningAdapter serviceScreeningAdapter;

	private GridView serviceDialogGrid;

	private SuspensionView serviceDialog;
	
	private List<ResourcesTypes.Types> selectedServices;
	
	/**
	 * Rebuilt from the supply adapter's isSelected flags on every validateForm call and read by
	 * submitResource.
	 */
	private List<ResourcesTypes.Types> selectedTypes;
	
	// 最近项目列表
	private List<ResourceProject> recentProjects;
	
	private ProjectAdapter recentProjectAdapter;
	
	// 过往经验列表
	private List<ResourceProject> pastProjects;
	
	private ProjectAdapter pastProjectAdapter;
	
	/**
	 * Position tapped in the recent or past list; request code 4 results replace or remove the
	 * entry at this index.
	 */
	private int selectedProjectIndex;
	
	private ContactAdapter contactAdapter;
	
	private MembersAdapter membersAdapter;
	
	//上传图片
	private List<String> onlineStepPaths = new ArrayList<String>();
	
	private OnLineSetpsAdapter onlineStepsAdapter;
	
	// true为上传流程图片
	private boolean pickingSteps;
	
	//点击的第几张图片
	private int clickedPosition;
	
	//当前选择的是第几个行业
	private int industryIndex;
	
	//加载页面
	@Override
	public View createContentView() {
		// Binds every form view and builds the service dialog once; the selection lists are
		// created here so later callbacks can add to them without null checks.
		View contentView = View.inflate(this, R.layout.publisher_resources,
				null);
		companyTitle = (TextView) contentView.findViewById(R.id.tv_company_title);
		contactNameView = (TextView) contentView.findViewById(R.id.tv_contact_name);
		contactList = (ListViewToScrollView) contentView.findViewById(R.id.lv_contact);
		locationView = (TextView) contentView.findViewById(R.id.tv_location);
		detailAddressView = (TextView) contentView.findViewById(R.id.tv_detail_address);
		provideEdit = (EditText) contentView.findViewById(R.id.et_provide);
		typeGrid = (MyGridView) contentView.findViewById(R.id.gv_type);
		industry1View = (TextView) contentView.findViewById(R.id.tv_industry1);
		industry2View = (TextView) contentView.findViewById(R.id.tv_industry2);
		industry3View = (TextView) contentView.findViewById(R.id.tv_industry3);
		serviceGrid = (MyGridView) contentView.findViewById(R.id.gv_service);
		descriptionEdit = (EditText) contentView.findViewById(R.id.et_description);
		imgGrid = (MyGridView) contentView.findViewById(R.id.gv_img);
		memberList = (ListViewToScrollView) contentView.findViewById(R.id.lv_member);
		recentProjectList = (ListViewToScrollView) contentView.findViewById(R.id.lv_recent_project);
		recentProjectButton = (Button) contentView.findViewById(R.id.btn_recent_project);
		pastProjectList = (ListViewToScrollView) contentView.findViewById(R.id.lv_past_project);
		pastProjectButton = (Button) contentView.findViewById(R.id.btn_past_project);
		commitButton = (Button) contentView.findViewById(R.id.btn_commit);
		if( mSVProgressHUD == null ){
			mSVProgressHUD = new SVProgressHUD(this);
		}
		// The shared layout is reused for a company, so the head-image caption is set here.
		TextView ht = (TextView) contentView.findViewById(R.id.tv_headimg_tip);
		ht.setText("企业头像");
		headImage = (ImageView) contentView.findViewById(R.id.iv_head);
		deleteImage = (ImageView) contentView.findViewById(R.id.iv_del);
		
		// The head-image row is made visible here because this screen shows a company portrait.
		contentView.findViewById(R.id.ll_head).setVisibility(View.VISIBLE);
		contentView.findViewById(R.id.head_line).setVisibility(View.VISIBLE);
		
		// 选择服务对话框
		View view = View.inflate(this, R.layout.service_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		title.setText("提供服务");
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		view.findViewById(R.id.ll_close).setOnClickListener(this);
		serviceDialogGrid = (GridView) view.findViewById(R.id.gv_service);
		view.findViewById(R.id.tv_cancel).setOnClickListener(this);
		view.findViewById(R.id.tv_enter).setOnClickListener(this);
		
		// The dialog is created only once, so a second createContentView call keeps the existing
		// SuspensionView.
		if( serviceDialog == null ) {
			serviceDialog = new SuspensionView(this, view,
					SuspensionView.AnimDirectionType.DOWN2TOP,
					SVProgressHUD.SVProgressHUDMaskType.Black);
		}
		if( selectedServices == null ) {
			selectedServices = new ArrayList<ResourcesTypes.Types>();
		}
		if( selectedTypes == null ) {
			selectedTypes = new ArrayList<ResourcesTypes.Types>();
		}
		if( mSVProgressHUD == null ) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
		return contentView;
	}

	//初始化
	@Override
	public void onViewsReady() {
		// Wires data and listeners after the views exist; it needs createContentView to have run,
		// since it uses the views and lists created there.
		super.onViewsReady();
		
		titleView.setText("我的企业");
		users = this.getUsers(this);

		// Without an incoming resource an empty APResources is used, so every field starts null.
		resource = (APResources) getIntent().getSerializableExtra("APResources");
		if (resource == null) {
			resource = new APResources();
		}
		if (recentProjects == null) {
			recentProjects = new ArrayList<ResourceProject>();
		}
		
		if (pastProjects == null) {
			pastProjects = new ArrayList<ResourceProject>();
		}
		
		// Filters out the current user; e.g. members [A, U, B] with users.id equal to U's id gives
		// [A, B]. It needs users.id to be non-null.
		if ( resource.members != null ) {
			if ( members == null ) {
				members = new ArrayList<APResources.Members>();
			} else {
				members.clear();
			}
			for (int i = 0; i < resource.members.size(); i++) {
				if( !users.id.equals(resource.members.get(i).id) ) {
					members.add(resource.members.get(i));
				}
			}
		}
		
		 // When the resource portrait equals the user's own portrait it is dropped, so the user's
		 // picture is not shown or sent as the company head.
		 if(!TextUtils.isEmpty(users.portrait) && !TextUtils.isEmpty(resource.portrait) && 
				 users.portrait.equals(resource.portrait)){
			 resource.portrait = null;
		}
		// The dictionary request also starts the project paging chain from its callback;
		// refreshViews fills the form from resource without waiting for it.
		loadDictionaries();
		
		refreshViews();
		
		// 最近项目和经验的分页
		start = 0;
		stop = 10;
		commitButton.setOnClickListener(this);
		pastProjectButton.setOnClickListener(this);
		recentProjectButton.setOnClickListener(this);
		industry1View.setOnClickListener(this);
		industry2View.setOnClickListener(this);
		industry3View.setOnClickListener(this);
		headImage.setOnClickListener(this);
		deleteImage.setOnClickListener(this);
		imgGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long itemId) {
				LogUtils.logInfo("item-->"+position);
				pickingSteps = true;
				clickedPosition = position;
				// Takes the adapter's current pictures first, so the limit check below counts
				// uploads done since the last refresh.
				resource.pics = onlineStepsAdapter.getOnlineSteps();
				// Number of images the picker may still return; e.g. 4 pictures and a tap on the
				// add cell at position 4 gives 9 - 4 = 5, while 9 pictures shows the limit toast.
				int selectImgSize = 9;
				if (resource.pics != null) {
					if (position >= resource.pics.length) {
						if (resource.pics.length >= 9) {
							ToastUtils.showMessage(CompanyPublisherResourceActivity.this, "最多上传9张图片");
							return;
						} else {
							selectImgSize = selectImgSize-resource.pics.length;
						}
					}
				}
				// No pictures yet, or a tap on the cell right after the last picture, opens the
				// camera/album sheet; a tap on an existing picture opens ZoomActivity at that
				// position with the whole array.
				if (resource.pics == null) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照",
							"从相册选取" },selectImgSize);
				} else {
					if (position == resource.pics.length) {
						setTheme(R.style.ActionSheetStyleIOS7);
						showActionSheet(new String[] { "拍照",
								"从相册选取" },selectImgSize);
					} else {
						Intent intent = new Intent(
								CompanyPublisherResourceActivity.this, ZoomActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("uri", resource.pics);
						intent.putExtra("position", position);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			}
		});
		
		// 提供服务：最后一项清空，倒数第二项打开选择对话框
		serviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
				// The last cell clears both the selection list and the grid; the one before it
				// rebuilds the dialog's ticks from the grid and opens it.
				if( (position == serviceAdapter.getCount() - 1) ) {
					selectedServices.clear();
					serviceAdapter.setData(null);
					serviceAdapter.notifyDataSetChanged();
				} else if( (position == serviceAdapter.getCount() - 2) && serviceDialog!= null) {
					resetServiceSelection();
					serviceDialog.show();
				}
			}
		});
		
		// 最近项目列表
		recentProjectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
				selectedProjectIndex = position;
				// Recent projects pass their status so editing drafts are fetched with it; past
				// experiences need no status.
				loadProjectDetail(recentProjects.get(position).id, true, recentProjects.get(position).status);
			}
		});
		
		// 过往项目或经验
		pastProjectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
				selectedProjectIndex = position;
				loadProjectDetail(pastProjects.get(position).id, false, null);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloads users each time the screen returns to the foreground, so auth status and ids
		// reflect changes made on other screens.
		users = this.getUsers(this);
	}
	
	/**
	 * Copies resource into the views and creates each adapter on first call, then only notifies on
	 * later calls.
	 */
	private void refreshViews() {
		companyTitle.setText(resource.name);
		contactNameView.setText(resource.contactName);
		
		if (contactAdapter == null) {
			contactAdapter = new ContactAdapter();
			contactList.setAdapter(contactAdapter);
		} else {
			contactAdapter.notifyDataSetChanged();
		}
		
		// Joins province and city with a dot; e.g. province "A" and city "B" give "A.B", and city
		// alone gives ".B".
		String location = "";
		if (!TextUtils.isEmpty(resource.province)) {
			location = resource.province;
		}
		if (!TextUtils.isEmpty(resource.city)) {
			location += "." + resource.city;
		}
		locationView.setText(location);
		detailAddressView.setText(resource.address);
		
		provideEdit.setText(resource.title);
		
		descriptionEdit.setText(resource.description);

		// With a portrait the placeholder background is removed and the image loaded, with
		// head_portrait shown if loading fails; otherwise the delete icon is hidden.
		if (!TextUtils.isEmpty(resource.portrait)) {
			deleteImage.setVisibility(View.VISIBLE);
			// setBackground exists only from API 16, so older devices use the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				headImage.setBackground(null);
			} else
				headImage.setBackgroundDrawable(null);

			BitmapUtils bu = new BitmapUtils(this);
			bu.configDefaultLoadFailedImage(R.drawable.head_portrait);
			bu.display(headImage, resource.portrait);
		} else {
			deleteImage.setVisibility(View.GONE);
		}
		
		if (serviceAdapter == null) {
			serviceAdapter = new ServiceAdapter(this, resource.service);
			serviceGrid.setAdapter(serviceAdapter);
		} else {
			serviceAdapter.notifyDataSetChanged();
		}
		if (onlineStepsAdapter == null) {
			onlineStepsAdapter = new OnLineSetpsAdapter(
					CompanyPublisherResourceActivity.this, resource.pics,null);
			imgGrid.setAdapter(onlineStepsAdapter);
		} else {
			// Later calls give the adapter the current resource.pics before refreshing.
			onlineStepsAdapter.setOnLineSteps(resource.pics);
			onlineStepsAdapter.notifyDataSetChanged();
		}
		if (membersAdapter == null) {
			membersAdapter = new MembersAdapter(this, members);
			memberList.setAdapter(membersAdapter);
		} else {
			membersAdapter.notifyDataSetChanged();
		}
		
		if ( recentProjectAdapter == null ) {
			// Both project adapters start with no data; loadProjects hands them their lists when
			// the paging chain ends.
			recentProjectAdapter = new ProjectAdapter(this, null, true);
			recentProjectList.setAdapter(recentProjectAdapter);
		} else {
			recentProjectAdapter.notifyDataSetChanged();
		}
		
		if ( pastProjectAdapter == null ) {
			pastProjectAdapter = new ProjectAdapter(this, null, true);
			pastProjectList.setAdapter(pastProjectAdapter);
		} else {
			pastProjectAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 选择行业
	 * 
	 * @param industryView
	 *            文本框
	 */
	private void showIndustryPicker(final TextView industryView) {
		// The picker is reused, but its options and listener are set again on every call so the
		// listener captures the field being edited.
		if (industryPicker == null) {
			industryPicker = new OptionsPickerView<String>(this);
		}
		industryPicker.setPicker(getIndustryOptions());
		// 设置是否循环滚动
		industryPicker.setCyclic(false);
		// 设置是否能取消
		industryPicker.setCancelable(true);
		// 监听确定选择按钮
		industryPicker
				.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
					@Override
					public void onOptionsSelect(int options1, int option2,
							int options3) {
						// Option 0 is the placeholder, so dictionary entries are offset by one;
						// e.g. options1 = 3 maps to INDUSTRY index 2, and option 0 stores an empty
						// id.
						industryView.setText(getIndustryOptions().get(options1));
						if (options1 != 0) {
							if (industryIndex == 1) {
								industry1Id = resourcesTypes.INDUSTRY.get(
										options1 - 1).id;
							} else if (industryIndex == 2) {
								industry2Id = resourcesTypes.INDUSTRY.get(
										options1 - 1).id;
							} else if (industryIndex == 3) {
								industry3Id = resourcesTypes.INDUSTRY.get(
										options1 - 1).id;
							}
						} else {
							if (industryIndex == 1) {
								industry1Id = "";
							} else if (industryIndex == 2) {
								industry2Id = "";
							} else if (industryIndex == 3) {
								industry3Id = "";
							}
						}
					}
				});
	}

	private ArrayList<String> getIndustryOptions() {
		// Without loaded dictionaries the list holds only the placeholder.
		ArrayList<String> list = new ArrayList<String>();
		list.add("请选择");
		if (resourcesTypes != null) {

			for (int i = 0; i < resourcesTypes.INDUSTRY.size(); i++) {
				list.add(resourcesTypes.INDUSTRY.get(i).name);
			}
		}
		return list;
	}

	/**
	 * 验证表单是否设置好
	 * 
	 * @return
	 */
	private boolean validateForm() {
		// Checks run in order and only the first failure shows a toast; the result is true only
		// when every check passes.
		boolean flag = false;
		selectedTypes.clear();
		if (supplyAdapter != null && supplyAdapter.getData() != null) {
			for(int i = 0; i < supplyAdapter.getData().size(); i++) {
				if (supplyAdapter.getData().get(i).isSelected) {
					selectedTypes.add(supplyAdapter.getData().get(i));
				}
			}
		}
		if (serviceAdapter != null && serviceAdapter.getData() != null) {
			// selectedServices becomes the grid adapter's own list, when it has one, which may
			// differ from the list created in createContentView.
			selectedServices = serviceAdapter.getData();
		}
		// isContains is checked on the title; the toast names the quote and backslash symbols.
		if (TextUtils.isEmpty(provideEdit.getText().toString())) {
			ToastUtils.showMessage(this, "请输入我们提供");
		} else if(isContains(provideEdit.getText().toString())){
			ToastUtils.showMessage(this, "我们提供中不能包含\" ' \\符号");
		}else if(selectedTypes.size()== 0) {
			ToastUtils.showMessage(this, "请选择提供类型");
		} else if (TextUtils.isEmpty(industry1Id)&&TextUtils.isEmpty(industry2Id)&&TextUtils.isEmpty(industry3Id)) {
			ToastUtils.showMessage(this, "请至少选择一个所属行业");
		}else if(selectedServices.size() == 0) {
			ToastUtils.showMessage(this, "请选择提供服务");
		}  else {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 查询字典数据
	 */
	private void loadDictionaries() {
		// The server receives the three dictionary names as a JSON array in the "type" parameter.
		Map<String, String> map = new HashMap<String, String>();
		final Gson gson = new Gson();
		map.put("type", gson.toJson(new String[] { "SUPPLY_DEMAND", "INDUSTRY", "SERVICE" }));

		// 加载中提示
		mSVProgressHUD.showWithStatus("请稍候...");
		getResultData("/publishers/resources/dictionaries", map, new DataBackCallback() {

			@Override
			public void onDataBackListener(String data, int statusCode) {
				// On any other status the marking and adapter steps are skipped, but loadProjects
				// still runs so the progress overlay is dismissed at the end of the chain.
				if (statusCode == 200) {
					try {
						resourcesTypes = gson.fromJson(data, ResourcesTypes.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					industry1View.setText("请选择");
					industry2View.setText("请选择");
					industry3View.setText("请选择");
					
					// 标记已选择的提供类型
					if (resource.supply != null) {
						for(int i = 0; i < resource.supply.size(); i++) {
							for (int k = 0; k < resourcesTypes.SUPPLY_DEMAND.size(); k++) {
								if (resource.supply.get(i).id.equals(resourcesTypes.SUPPLY_DEMAND.get(k).id)) {
									resourcesTypes.SUPPLY_DEMAND.get(k).isSelected = true;
									break;
								}
							}
						}
					}
					// Matching services are also added to selectedServices, which validateForm
					// replaces with the grid's own list when that list exists.
					if (resource.service != null) {
						for(int i = 0; i < resource.service.size(); i++) {
							for(int k = 0; k < resourcesTypes.SERVICE.size(); k++) {
								if (resource.service.get(i).id.equals(resourcesTypes.SERVICE.get(k).id)) {
									selectedServices.add(resourcesTypes.SERVICE.get(k));
									resourcesTypes.SERVICE.get(k).isSelected = true;
									break;
								}
							}
						}
					}

					// The entry's position in resource.industry picks the slot, and only positions
					// 0 to 2 are used; e.g. [unknown, Y] leaves slot 1 as the placeholder and puts
					// Y in slot 2.
					if (resource.industry != null) {
						for(int i = 0; i < resource.industry.size(); i++) {
							for(int k = 0; k < resourcesTypes.INDUSTRY.size(); k++) {
								if (resource.industry.get(i).id.equals(resourcesTypes.INDUSTRY.get(k).id)) {
									if( i == 0 ) {
										industry1Id = resource.industry.get(i).id;
										industry1View.setText(resource.industry.get(i).name);
									} else if( i == 1 ) {
										industry2Id = resource.industry.get(i).id;
										industry2View.setText(resource.industry.get(i).name);
									} else if( i == 2 ) {
										industry3Id = resource.industry.get(i).id;
										industry3View.setText(resource.industry.get(i).name);
									}
									break;
								}
							}
						}
					}
					
					// On later responses the existing adapter is given the new list instead of
					// being replaced.
					if( supplyAdapter == null ) {
						supplyAdapter = new ScreeningAdapter(CompanyPublisherResourceActivity.this, resourcesTypes.SUPPLY_DEMAND);
						typeGrid.setAdapter(supplyAdapter);
					} else {
						supplyAdapter.setData(resourcesTypes.SUPPLY_DEMAND);
						supplyAdapter.notifyDataSetChanged();
					}
					if( serviceScreeningAdapter == null ) {
						serviceScreeningAdapter = new ScreeningAdapter(CompanyPublisherResourceActivity.this, resourcesTypes.SERVICE);
						serviceDialogGrid.setAdapter(serviceScreeningAdapter);
					} else {
						serviceScreeningAdapter.notifyDataSetChanged();
					}
				}
				// Starts paging with unfiltered recent projects; the chain continues through the
				// EDITING projects and then the past experiences.
				loadProjects(true, null);
			}
		});
	}
	
	/**
	 * 提交资源
	 */
	private void submitResource() {
		// Sends the form through putResultData; it relies on validateForm having just rebuilt
		// selectedTypes and selectedServices.
		Map<String, String> map = new HashMap<String, String>();

		// A user without a resourceId sends an empty string.
		map.put("resourceId", users.resourceId == null ? "" : users.resourceId);
		map.put("title", provideEdit.getText().toString());
		Gson gson = new Gson();
		String[] supplys = new String[selectedTypes.size()];
		String[] services = new String[selectedServices.size()];
		
		for (int k = 0; k < selectedTypes.size(); k++) {
			supplys[k] = selectedTypes.get(k).id;
		}
		for (int k = 0; k < selectedServices.size(); k++) {
			services[k] = selectedServices.get(k).id;
		}
		List<String> lst = new ArrayList<String>();
		
		// Empty slots are skipped, so the array stays dense; e.g. slots "", "a", "b" give
		// ["a","b"].
		if (!TextUtils.isEmpty(industry1Id)) {
			lst.add(industry1Id);
		}
		if (!TextUtils.isEmpty(industry2Id)) {
			lst.add(industry2Id);
		}
		if (!TextUtils.isEmpty(industry3Id)) {
			lst.add(industry3Id);
		}
		String [] inds =new String[lst.size()];
		for (int i = 0; i < lst.size(); i++) {
			inds[i] = lst.get(i);
		}
		map.put("supply", gson.toJson(supplys));
		map.put("industry", gson.toJson(inds));
		map.put("service", gson.toJson(services));
		// The description is sent only when it is non-empty and passes isContains. A forbidden
		// symbol stops the submission.
		if (!TextUtils.isEmpty(descriptionEdit.getText().toString()) && !isContains(descriptionEdit.getText().toString())) {
			// The line separator is matched as a regex and replaced by a backslash and "n", so
			// multi-line text goes out on one line.
			map.put("description", descriptionEdit.getText().toString().replaceAll(System.getProperty("line.separator"), "\\\\n"));
		} else if (isContains(descriptionEdit.getText().toString())) {
			ToastUtils.showMessage(this, "描述中不能包含\" ' \\符号");
			return;
		}
		// Pictures are sent only when at least one exists.
		if (onlineStepsAdapter != null) {
			resource.pics = onlineStepsAdapter.getOnlineSteps();
			if(resource.pics != null && resource.pics.length>0){
				map.put("pics", gson.toJson(resource.pics));
			}
			
		}
		// 头像
		if (!TextUtils.isEmpty(resource.portrait))
			map.put("portrait", resource.portrait);
		
		
		// Runs before members are serialised because it reorders resource.members with the
		// logged-in user first.
		fillResourceFromForm();
		if (resource.members != null && resource.members.size() > 0) {
			map.put("members", gson.toJson(resource.members));
		}
		// 加载中提示
		mSVProgressHUD.showWithStatus("请稍候...");
		putResultData("/publishers/resources", map, new DataBackCallback() {

			@Override
			public void onDataBackListener(String data, int statusCode) {
				if (statusCode == 200) {
					
					// Verified users see the success dialog with request code 1; others get
					// publishResource marked "YES" in the saved user and the screen closes.
					if ("SUCCESS".equals(users.authStatus)) {
						// 跳到对话框--资源发布成功
						Intent intent = new Intent(CompanyPublisherResourceActivity.this, DialogActivity.class);
						intent.putExtra("type", "RESOURCES");
						intent.putExtra("dialogType", "SUCCESS");
						startActivityForResult(intent, 1);
					} else {
						users.publishResource = "YES";
						CompanyPublisherResourceActivity.this.setUsers(users);
						finish(CompanyPublisherResourceActivity.this);
					}
				}

				// Runs for every status, so a failed save still removes the overlay.
				mSVProgressHUD.dismiss();
			}
		});
	}
	
	/**
	 * 把表单中的数据填充到resource
	 */
	private void fillResourceFromForm() {
		// Copies the form into resource so the same object can be submitted or passed to
		// CompanyProjectActivity; it needs resourcesTypes to be loaded.
		resource.title = provideEdit.getText().toString();
		
		List<String> lst = new ArrayList<String>();
		
		if (!TextUtils.isEmpty(industry1Id)) {
			lst.add(industry1Id);
		}
		if (!TextUtils.isEmpty(industry2Id)) {
			lst.add(industry2Id);
		}
		if (!TextUtils.isEmpty(industry3Id)) {
			lst.add(industry3Id);
		}
		String [] inds =new String[lst.size()];
		for (int i = 0; i < lst.size(); i++) {
			inds[i] = lst.get(i);
		}
		
		if (resource.industry == null) {
			resource.industry = new ArrayList<>();
		} else {
			resource.industry.clear();
		}
		
		// Each kept id is turned back into its full dictionary entry; ids not found in INDUSTRY
		// are dropped.
		for (int i = 0; i < inds.length; i++) {
			for (int k = 0; k < resourcesTypes.INDUSTRY.size(); k++) {
				if(inds[i].equals(resourcesTypes.INDUSTRY.get(k).id)){
					resource.industry.add(resourcesTypes.INDUSTRY.get(k));
				}
			}
			
		}
		// The resource shares the selectedServices list itself rather than a copy.
		resource.service = selectedServices;
		resource.description = descriptionEdit.getText().toString();
		
		// The user's own entry goes first; e.g. resource.members [A, U, B] and adapter members [A,
		// B] give [U, A, B]. An adapter list that already starts with U loses that first item, so
		// U is not added twice.
		if (resource.members != null && resource.members.size() > 0) {
			// 把企业联系人放最前面
			members = membersAdapter.getMembers();
			for (int i = 0; i < resource.members.size(); i++) {
				if( users.id.equals(resource.members.get(i).id) ) {
					if( members != null && members.size() > 0 ) {
						if( users.id.equals(members.get(0).id) ) {
							members.remove(0);
						}
					}
					members.add(0, resource.members.get(i));
				}
			}
			resource.members.clear();
			resource.members.addAll(members);
		}
	}
	
	/**
	 * 加载最近项目或过往经验
	 * 
	 * @param isProject 是否加载最近项目
	 * @param status 项目状态
	 */
	private void loadProjects(final boolean isProject, final String status) {
		// Recurses through pages: each 200 reply that parses to a list is appended and the next
		// window [stop, stop + 10) is requested.
		String url = isProject ? "/publishers/resources/releated/projects" : "/publishers/resources/experiences";
		Map<String, String> map = new HashMap<String, String>();
		map.put("resourceId", users.resourceId == null ? "" : users.resourceId);
		if ( !TextUtils.isEmpty(status) ) {
			map.put("status", status);
		}
		map.put("start", String.valueOf(start));
		map.put("stop", String.valueOf(stop));
		getResultData(url, map, new DataBackCallback() {
			
			@Override
			public void onDataBackListener(String data, int statusCode) {
				if( statusCode == 200 ) {
					Gson gson = new Gson();
					// ps stays null when the reply cannot be parsed; the chain then stops and the
					// adapters show what was gathered.
					List<ResourceProject> ps = null;
					try {
						Type listType = new TypeToken<List<ResourceProject>>(){}.getType();
						ps = gson.fromJson(data, listType);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					if (recentProjects == null) {
						recentProjects = new ArrayList<ResourceProject>();
					}
					if (pastProjects == null) {
						pastProjects = new ArrayList<ResourceProject>();
					}
					if( ps != null ) {
						if (isProject) {
							recentProjects.addAll(ps);
						} else {
							pastProjects.addAll(ps);
						}
						
						start = stop;
						stop += 10;
						loadProjects(isProject, status);
						return;
					}
				} else if (statusCode == 404){
					start = 0;
					stop = 10;
					if ( isProject && TextUtils.isEmpty(status) ) {
						loadProjects(true, "EDITING");
						return;
					} else if ( isProject && !TextUtils.isEmpty(status) ) {
						loadProjects(false, null);
						return;
					}
				}
				
				// Reached when the chain ends, by a final 404, a reply that parses to nothing or
				// any other status; only then are both lists shown and the overlay dismissed.
				if (recentProjectAdapter != null) {
					recentProjectAdapter.setResourceProjects(recentProjects);
					recentProjectAdapter.notifyDataSetChanged();
				}
				if (pastProjectAdapter != null) {
					pastProjectAdapter.setResourceProjects(pastProjects);
					pastProjectAdapter.notifyDataSetChanged();
				}
				mSVProgressHUD.dismiss();
			}
		});
	}
	
	/**
	 * 加载项目或经验详情
	 * 
	 * @param id
	 * @param isProject 是否为项目
	 * @param status 项目状态
	 */
	private void loadProjectDetail(String id, final boolean isProject, String status) {
		// A null id does nothing; otherwise the detail is fetched and the matching editor opens
		// with request code 4.
		if (id != null) {
			Map<String, String> map = new HashMap<String, String>();
			String url = null;
			if( isProject ) {
				url = "/publishers/resources/projects/info";
				map.put("projectId", id);
				// The status goes out only for drafts in the EDITING state.
				if("EDITING".equals(status)){map.put("status", status);}
			} else {
				map.put("experienceId", id);
				url = "/publishers/resources/experiences/info";
			}
			
			// 加载中提示
			mSVProgressHUD.showWithStatus("请稍候...");
			getResultData(url, map, new DataBackCallback() {
				
				@Override
				public void onDataBackListener(String data, int statusCode) {
					if( statusCode == 200 ) {
						Intent intent;
						Gson gson = new Gson();
						ResourceProject p = null;
						try {
							p = gson.fromJson(data, ResourceProject.class);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
						
						if( isProject ) {
							intent = new Intent(CompanyPublisherResourceActivity.this, ProjectDetailActivity.class);
						} else {
							intent = new Intent(CompanyPublisherResourceActivity.this, ProjectExperienceDeatilActivity.class);
						}
						Bundle bundle = new Bundle();
						bundle.putSerializable("ResourceProject", p);
						bundle.putSerializable("APResources", resource);
						// Both detail screens get the parsed project, the whole resource, the
						// user's authType and edit mode.
						intent.putExtra("type", users.authType);
						intent.putExtra("isEdit", true);
						intent.putExtras(bundle);
						startActivityForResult(intent, 4);
					}
					mSVProgressHUD.dismiss();
				}
			});
		}
	}
	
	/**
	 * 重置服务选择
	 */
	private void resetServiceSelection() {
		// Resets the dialog's ticks to match the grid, so choices left in a cancelled dialog are
		// dropped the next time it opens; resourcesTypes must be loaded.
		for (int i = 0; i < resourcesTypes.SERVICE.size(); i++) {
			if( resourcesTypes.SERVICE.get(i).isSelected ) {
				resourcesTypes.SERVICE.get(i).isSelected = false;
			}
		}

		// Each service shown in the grid marks the first dictionary entry with its id.
		if( serviceAdapter.getData() != null ) {
			for (int i = 0; i < serviceAdapter.getData().size(); i++) {
				for (int k = 0; k < resourcesTypes.SERVICE.size(); k++) {
					if (serviceAdapter.getData().get(i).id.equals(resourcesTypes.SERVICE.get(k).id)) {
						resourcesTypes.SERVICE.get(k).isSelected = true;
						break;
					}
				}
			}
		}

		// A new adapter is set on the grid, so it redraws from the reset flags.
		serviceScreeningAdapter = null;
		serviceScreeningAdapter = new ScreeningAdapter(this, resourcesTypes.SERVICE);
		serviceDialogGrid.setAdapter(serviceScreeningAdapter);
	}
	
	
	/**
	 * 联系人列表适配器
	 */
	class ContactAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getContact(position);
		}

		/**
		 * Sized by resource.contacts, so an empty or missing list shows no rows.
		 */
		@Override
		public int getCount() {
			return resource.contacts == null ? 0 : resource.contacts.size();
		}

		/**
		 * When authStatus is empty and position equals the list size, the index is moved back by
		 * one; e.g. size 3 and position 3 read index 2.
		 */
		public APResources.Contact getContact(int position) {
			// 没有认证
			int index = (TextUtils.isEmpty(users.authStatus) && resource.contacts != null && 
					position == resource.contacts.size()) ? position - 1 : position;
			return resource.contacts == null ? null : resource.contacts.get(index);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactHolder holder;
			if (convertView == null) {
				convertView = View.inflate(CompanyPublisherResourceActivity.this, R.layout.item_publisher_contact, null);
				holder = new ContactHolder();
				holder.typeText = (TextView) convertView.findViewById(R.id.tv_contact_type);
				holder.contactText = (TextView) convertView.findViewById(R.id.tv_contact);
				convertView.setTag(holder);
			} else {
				holder = (ContactHolder) convertView.getTag();
			}
			
			// The contact row shows a readable label for the type and the contact value.
			APResources.Contact contact = getContact(position);
			holder.typeText.setText(getContactTypeName(contact.type));
			holder.contactText.setText(contact.contact);
			
			return convertView;
		}
		
		/**
		 * Codes not listed here give an empty label.
		 */
		private String getContactTypeName(String type) {
			String r = "";
			if( "QQ".equals(type) ) {
				r = "QQ";
			} else if( "WX".equals(type) ) {
				r = "微信号";
			} else if( "PHONE".equals(type) ) {
				r = "手机号";
			} else if( "TELEPHONE".equals(type) ) {
				r = "电话号码";
			} else if( "EMAIL".equals(type) ) {
				r = "邮箱";
			}
			return r;
		}

		class ContactHolder {
			TextView typeText;

			TextView contactText;

		}
	}
	 /*
     * Activity返回值
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 8 returns the picked file paths; pathIndex, which the upload chain
		// advances, picks the path to use.
		if (requestCode == 8 && data != null && resultCode == RESULT_OK) {
			mUploadImgPath = data.getStringArrayListExtra("select_result");

			// A portrait is cropped first, while gallery pictures are uploaded as they are.
			if (!pickingSteps) {
				crop(Uri.fromFile(new File(mUploadImgPath.get(pathIndex))));
			} else {
				if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
					uploadImage(mUploadImgPath.get(pathIndex));
				}
			}

		} else if (requestCode == 7) {
			if (hasSdcard()) {
				tempFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.png");
				if (tempFile.exists()) {
					LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
					if (!pickingSteps) {
						crop(Uri.fromFile(tempFile));
					} else {
						uploadImage(tempFile.getPath());
					}

				}
			} else {
				ToastUtils.showMessage(this, "未找到存储卡，无法存储照片！");
			}

		} else if (requestCode == 9) {
			LogUtils.logDebug("结果");
			try {
				bitmap = (Bitmap) data.getParcelableExtra("data");
				saveBitmap(bitmap);
				uploadImage(tempFile.getPath());
			} catch (Exception e) {
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
			}
		} else if (requestCode == 1 && resultCode == 3) { // 新建最近项目
			if (data != null) {
				ResourceProject p = (ResourceProject) data.getSerializableExtra("ResourceProject");
				if ("EDITING".equals(p.status)) {
					recentProjects.add(p);
				} else {
					recentProjects.add(0, p);
				}
				
				recentProjectAdapter.setResourceProjects(recentProjects);
				recentProjectAdapter.notifyDataSetChanged();
			}
		} else if (requestCode == 2 && resultCode == 1) { // 新建过往经验
			if (data != null) {
				ResourceProject p = (ResourceProject) data.getSerializableExtra("ResourceProject");
				pastProjects.add(0, p);
				pastProjectAdapter.setResourceProjects(pastProjects);
				pastProjectAdapter.notifyDataSetChanged();
			}
		} else if (requestCode == 4 && resultCode == 1) { // 编辑项目或经验
			if (data != null) {
				boolean isProject = data.getBooleanExtra("isProject", false);
				ResourceProject p = (ResourceProject) data.getSerializableExtra("ResourceProject");
				
				if(isProject) {
					recentProjects.set(selectedProjectIndex, p);
					recentProjectAdapter.setResourceProjects(recentProjects);
					recentProjectAdapter.notifyDataSetChanged();
				} else {
					pastProjects.set(selectedProjectIndex, p);
					pastProjectAdapter.setResourceProjects(pastProjects);
					pastProjectAdapter.notifyDataSetChanged();
				}
			}
		} else if( requestCode == 4 && resultCode == 2 ) {
			if( data != null && data.getBooleanExtra("delete", false) ) {
				recentProjects.remove(selectedProjectIndex);
				if( recentProjectAdapter != null ) {
					recentProjectAdapter.setResourceProjects(recentProjects);
					recentProjectAdapter.notifyDataSetChanged();
				}
			}
		} else if (requestCode == 1 && resultCode ==1) {
			Intent intent = new Intent(this, PCompanyResourceActivity.class);
			startActivity(intent);
			finish(this);
		}
		// The base class always gets the result after the cases here are handled.
		super.onActivityResult(requestCode, resultCode, data);
	}
	/*
	 * 上传图片
	 */
	private void uploadImage(final String path) {

		// The overlay is shown only if it is not already up, so chained uploads keep one overlay.
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("正在上传图片...");
		}

		try {
			// A token request comes first and its reply is handed to onImageUploaded; any non-200
			// status only dismisses the overlay.
			getImageToken(null, new DataBackCallback() {

				@Override
				public void onDataBackListener(String data, int statusCode) {
					if (statusCode == 200) {
						onImageUploaded(data, path);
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
	 * 获取到图片的token后上传图片
	 * 
	 * @param data
	 * @param path
	 */
	protected void onImageUploaded(String data, final String path) {
		// Reads the token reply and uploads the file as ".jpg"; the callback's first argument
		// holds the uploaded image's address, and empty means failure.
		Images images = null;
		Gson gson = new Gson();
		try {
			images = gson.fromJson(data, Images.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		
		upload(images, path, ".jpg", new DataBackCallback() {

			@Override
			public void onDataBackListener(String portrait, int statusCode) {
				if (!TextUtils.isEmpty(portrait)) {
					// The new address is appended to the adapter's current pictures; e.g. 2
					// existing give a 3-entry array written back to resource.pics and the adapter.
					if (pickingSteps) {
						onlineStepPaths.clear();
						String[] oldPath = onlineStepsAdapter.getOnlineSteps();

						if (oldPath != null) {
							for (int i = 0; i < oldPath.length; i++) {
								onlineStepPaths.add(oldPath[i]);
							}
						}

						onlineStepPaths.add(portrait);
						String[] paths = new String[onlineStepPaths.size()];

						for (int i = 0; i < onlineStepPaths.size(); i++) {
							paths[i] = onlineStepPaths.get(i);
						}
						resource.pics = paths;
						onlineStepsAdapter.setOnLineSteps(resource.pics);
						onlineStepsAdapter.notifyDataSetChanged();
					} else {
						// Otherwise the address becomes the portrait and is shown with the delete
						// icon.
						resource.portrait = portrait;
						if (Build.VERSION.SDK_INT >= 16) {
							headImage.setBackground(null);
						} else
							headImage.setBackgroundDrawable(null);

						BitmapUtils bu = new BitmapUtils(CompanyPublisherResourceActivity.this);
						bu.configDefaultLoadFailedImage(R.drawable.head_portrait);
						bu.display(headImage, resource.portrait);
						deleteImage.setVisibility(View.VISIBLE);
					}
					// Paths upload one after another; e.g. 3 picked paths with pathIndex 0 upload
					// indexes 1 and 2 in turn, and the toast appears after the last. A failure
					// stops the chain.
					if (pathIndex < mUploadImgPath.size() - 1) {
						pathIndex++;
						uploadImage(mUploadImgPath.get(pathIndex));

					} else {
						ToastUtils.showMessage(CompanyPublisherResourceActivity.this, "图片上传成功");
						if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismiss();
						}
					}

				} else {
					ToastUtils.showMessage(CompanyPublisherResourceActivity.this, "图片上传失败");
					if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
						mSVProgressHUD.dismiss();
					}
				}
			}
		});
	}
	
	/**
	 * Handles the industry fields, the head image, submit, new project or experience and the
	 * service dialog buttons.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_industry1:
			showIndustryPicker(industry1View);
			// The index is set after building the picker but before showing it, so the listener
			// reads the right slot when the user confirms.
			industryIndex = 1;
			if (industryPicker != null) {
				industryPicker.show();
			}
			break;
		case R.id.tv_industry2:
			showIndustryPicker(industry2View);
			industryIndex = 2;
			if (industryPicker != null) {
				industryPicker.show();
			}
			break;
		case R.id.tv_industry3:
			showIndustryPicker(industry3View);
			industryIndex = 3;
			if (industryPicker != null) {
				industryPicker.show();
			}
			break;
		case R.id.iv_head:
			// An empty portrait opens the sheet limited to one image with pickingSteps false, so
			// the result is cropped and used as the portrait; an existing portrait opens
			// ZoomActivity.
			if (TextUtils.isEmpty(resource.portrait)) {
				pickingSteps = false;
				setTheme(R.style.ActionSheetStyleIOS7);
				showActionSheet(new String[]{"拍照", "从相册选取"}, 1);
			} else {
				Intent intent = new Intent(CompanyPublisherResourceActivity.this, ZoomActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("uri", new String[] { resource.portrait });
				intent.putExtra("position", 0);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.iv_del:
			// Clearing the portrait means submitResource omits it, and the add_image background
			// returns as the tap target.
			resource.portrait = null;
			deleteImage.setVisibility(View.GONE);
			headImage.setImageDrawable(null);
			if (Build.VERSION.SDK_INT >= 16) {
				headImage.setBackground(getResources().getDrawable(R.drawable.add_image));
			} else
				headImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_image));
			break;
		case R.id.btn_commit: // 提交
			if (validateForm()) {
				submitResource();
			}
			break;
		// The form is copied into resource first so CompanyProjectActivity receives the current
		// edits along with the dictionaries.
		case R.id.btn_recent_project: // 新建项目
			fillResourceFromForm();
			Intent intent;
			Bundle bundle = new Bundle();
			intent = new Intent(CompanyPublisherResourceActivity.this, CompanyProjectActivity.class);
			bundle.putSerializable("APResources", resource);
			bundle.putSerializable("ResourcesTypes", resourcesTypes);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_past_project: // 新建经验
			Intent itent;
			// Opens the experience editor with request code 2, whose result 1 adds a new past
			// entry.
			itent = new Intent(CompanyPublisherResourceActivity.this, ProjectExperienceActivity.class);
			itent.putExtra("isProject", true);
			startActivityForResult(itent, 2);
			break;
		case R.id.tv_enter:
			// The chosen services become the dialog entries whose isSelected flag is set, and the
			// grid shows that list.
			selectedServices.clear();
			for (int i = 0; i < serviceScreeningAdapter.getData().size(); i++) {
				if (serviceScreeningAdapter.getData().get(i).isSelected) {
					selectedServices.add(serviceScreeningAdapter.getData().get(i));
				}
			}
			serviceAdapter.setData(selectedServices);
			serviceAdapter.notifyDataSetChanged();
			
			serviceDialog.dismiss();
			break;
		// Closing or cancelling leaves the grid unchanged; resetServiceSelection clears the
		// dialog's ticks when it next opens.
		case R.id.tv_cancel:
		case R.id.ll_close:
			serviceDialog.dismiss();
			break;
		}
	}
	
}
