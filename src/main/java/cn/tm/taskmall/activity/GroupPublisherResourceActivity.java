/*
 * Lets the signed-in user edit their group's resource profile, filled from the APResources passed
 * in the intent. onViewsReady fills the views and calls requestDictionaries, which loads the
 * selectable supply and ADEPT types. That request then starts a chain of paged loads of related
 * projects, draft projects and past experiences. Head and gallery pictures share one flow: action
 * sheet, optional crop, token request, upload, with pickingPics deciding whether the URL becomes
 * the portrait or is added to pics. Commit validates input, syncs selections and members into
 * resources and sends them with a PUT. Child screens report back through onActivityResult request
 * codes 1, 2 and 4.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupPublisherResourceActivity extends BaseMenuDetailActivity implements View.OnClickListener {

	private TextView companyTitle;
	private TextView contactName;
	private ListViewToScrollView contactList;
	private TextView location;
	private TextView schoolName;
	private TextView memberCountView;
	private EditText provideEdit;
	private MyGridView  typeGrid;
	private MyGridView serviceGrid;
	private MyGridView imageGrid;
	private ListViewToScrollView memberList;
	private ListViewToScrollView recentProjectList;
	private Button recentProjectButton;
	private ListViewToScrollView pastProjectList;
	private Button pastProjectButton;
	private Button commitButton;
	private APResources resources;

	private ResourcesTypes resourceTypes;
	private ContactAdapter contactAdapter;
	private ScreeningAdapter supplyAdapter;
	private ServiceAdapter serviceAdapter;
	private SuspensionView suspensionView;
	private GridView dialogServiceGrid;
	private ScreeningAdapter dialogServiceAdapter;
	private OnLineSetpsAdapter picsAdapter;
	private int clickedPicIndex;
	/**
	 * Rebuilt on every gallery upload from the adapter's current URLs plus the new one, so after
	 * each upload it holds the same entries as resources.pics.
	 */
	private List<String> uploadedPics = new ArrayList<String>();// 上传的图片,累加上传结果

	/**
	 * ADEPT entries the user has confirmed; they are sent as "service" ids on commit and copied
	 * into resources.service by syncMembersToResource.
	 */
	private List<ResourcesTypes.Types> selectedServices;
	/**
	 * Filled by checkInput from the supply grid's isSelected flags just before commit; it is empty
	 * until then.
	 */
	private List<ResourcesTypes.Types> selectedSupplies;

	private MembersAdapter memberAdapter;
	/**
	 * Members of the resource with the current user filtered out; syncMembersToResource puts the
	 * user back at index 0 before anything is sent.
	 */
	private List<APResources.Members> members;
	private ProjectAdapter recentProjectAdapter;
	private ProjectAdapter pastProjectAdapter;
	private List<ResourceProject> recentProjects;
	private List<ResourceProject> pastProjects;
	/**
	 * Row last tapped in either project list; onActivityResult with request code 4 uses it to
	 * replace or remove that row, so it must still match the list the detail screen was opened
	 * from.
	 */
	private int clickedProjectIndex;
	private ImageView headImage;
	/**
	 * True while the image flow fills the gallery, false while it sets the head portrait; both
	 * onActivityResult and the upload callback branch on it.
	 */
	private boolean pickingPics;
	private ImageView deleteImage;
	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.publisher_group_resources, null);
		companyTitle = (TextView) view.findViewById(R.id.tv_company_title);
		contactName =  (TextView) view.findViewById(R.id.tv_contact_name);
		contactList = (ListViewToScrollView) view.findViewById(R.id.lv_contact);
		location = (TextView) view.findViewById(R.id.tv_location);
		schoolName = (TextView) view.findViewById(R.id.tv_school_name);
		memberCountView = (TextView) view.findViewById(R.id.tv_num);
		provideEdit = (EditText) view.findViewById(R.id.et_provide);
		typeGrid = (MyGridView) view.findViewById(R.id.gv_type);
		// Industry and description sections of the shared layout are hidden for a group; the head
		// portrait section below is shown instead.
		view.findViewById(R.id.ll_industry).setVisibility(View.GONE);
		view.findViewById(R.id.industry_line).setVisibility(View.GONE);
		view.findViewById(R.id.ll_description).setVisibility(View.GONE);
		view.findViewById(R.id.desc_line).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.tv_type_tip)).setText("我们擅长");
		serviceGrid = (MyGridView) view.findViewById(R.id.gv_service);
		imageGrid  = (MyGridView) view.findViewById(R.id.gv_img);
		memberList = (ListViewToScrollView) view.findViewById(R.id.lv_member);
		recentProjectList = (ListViewToScrollView) view.findViewById(R.id.lv_recent_project);
		recentProjectButton = (Button) view.findViewById(R.id.btn_recent_project);
		pastProjectList = (ListViewToScrollView) view.findViewById(R.id.lv_past_project);
		pastProjectButton = (Button) view.findViewById(R.id.btn_past_project);
		commitButton = (Button) view.findViewById(R.id.btn_commit);
		
		view.findViewById(R.id.ll_head).setVisibility(View.VISIBLE);
		view.findViewById(R.id.head_line).setVisibility(View.VISIBLE);
		headImage = (ImageView)view.findViewById(R.id.iv_head);
		deleteImage = (ImageView) view.findViewById(R.id.iv_del);
		if(mSVProgressHUD == null){
			mSVProgressHUD = new SVProgressHUD(this);
		}
		
		// Bottom sheet for picking the "我们擅长" services; close and cancel only dismiss it, while
		// enter copies the ticked items into selectedServices in onClick.
		View dialogView = View.inflate(this, R.layout.service_dialog, null);
		TextView title = (TextView) dialogView.findViewById(R.id.tv_title);
		title.setText("我们擅长");
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		dialogView.findViewById(R.id.ll_close).setOnClickListener(this);
		dialogServiceGrid = (GridView) dialogView.findViewById(R.id.gv_service);
		View cancel = dialogView.findViewById(R.id.tv_cancel);
		cancel.setOnClickListener(this);
		View enter = dialogView.findViewById(R.id.tv_enter);
		enter.setOnClickListener(this);
		if(suspensionView == null){
			suspensionView = new SuspensionView(this, dialogView, SuspensionView.AnimDirectionType.DOWN2TOP, SVProgressHUD.SVProgressHUDMaskType.Black);
		}
		
		// The lists are created only when null, so selections survive a repeated call to this
		// method.
		if(selectedServices == null){
			selectedServices = new ArrayList<ResourcesTypes.Types>();
		}
		if(selectedSupplies == null){
			selectedSupplies = new ArrayList<ResourcesTypes.Types>();
		}
		if(mSVProgressHUD == null){
			mSVProgressHUD = new SVProgressHUD(this);
		}
		return view;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		users = getUsers(this);
		titleView.setText("我的社团");
		// With no extra, an empty APResources is used, so refreshViews and commit still have an
		// object to read and write.
		resources = (APResources) getIntent().getSerializableExtra("APResources");
		if(resources == null){
			resources = new APResources();
		}
		if (pastProjects == null) {
			pastProjects = new ArrayList<ResourceProject>();
		}
		if (recentProjects == null) {
			recentProjects = new ArrayList<ResourceProject>();
		}
		if (resources.members != null) {
			if (members == null) {
				members = new ArrayList<APResources.Members>();
			} else {
				members.clear();
			}
			for (int i = 0; i < resources.members.size(); i++) {// 剔除自己
				if (!users.id.equals(resources.members.get(i).id)) {
					members.add(resources.members.get(i));
				}
			}
		}
		//当已经存在头像时,如果服务端没有返回用户的头像,则去提交已有头像
		if(!TextUtils.isEmpty(users.portrait) && !TextUtils.isEmpty(resources.portrait) && users.portrait.equals(resources.portrait)){
			// When the resource portrait is the same URL as the user's own portrait, it is
			// cleared, so refreshViews shows the empty head slot and commitResource sends no
			// portrait.
			resources.portrait = null;
		}
		// The dictionary request is asynchronous, so refreshViews first draws only the data from
		// the intent; the type grids and project lists fill in later from callbacks.
		requestDictionaries();
		refreshViews();
		commitButton.setOnClickListener(this);
		pastProjectButton.setOnClickListener(this);
		recentProjectButton.setOnClickListener(this);
		headImage.setOnClickListener(this);
		deleteImage.setOnClickListener(this);
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				LogUtils.logInfo("item-->"+position);
				clickedPicIndex = position;
				pickingPics = true;
				// Reads the adapter's URLs first so the limit counts pictures uploaded since the
				// last commit. Example: 4 pictures and a tap on position 4 (the cell after the
				// last picture) allows 5 more picks; with 9 pictures, a tap on position 9 only
				// shows the limit toast.
				resources.pics = picsAdapter.getOnlineSteps() ;
				int maxValue = 9;
				if(resources.pics != null && position >= resources.pics.length){
					if (resources.pics.length >= maxValue) {
						ToastUtils.showMessage(GroupPublisherResourceActivity.this,"最多上传" + maxValue+ "张图片");
						return;
					}
					maxValue = 9 - resources.pics.length;
				}
				// With no pictures the sheet keeps the full limit of 9; a tap on an existing
				// picture opens the zoom screen at that index instead.
				if (resources.pics == null
						|| position == resources.pics.length) {
					setTheme(R.style.ActionSheetStyleIOS7);
					showActionSheet(new String[] { "拍照", "从相册选取" },maxValue);
				}else {//点击放大
					Intent intent = new Intent(GroupPublisherResourceActivity.this,ZoomActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("uri", resources.pics);
					intent.putExtra("position", position);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		serviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The last two cells act as buttons: the last one clears every chosen service, and
				// the one before it resets the dialog's ticks to the current choice and opens the
				// sheet.
				if (position == serviceAdapter.getCount() - 1) {
					selectedServices.clear();
					serviceAdapter.setData(null);
					serviceAdapter.notifyDataSetChanged();
				}else if ( position == serviceAdapter.getCount() - 2) {
					if (suspensionView != null) {
						resetServiceFilter();
						suspensionView.show();
					}
				}
			}
		});

		recentProjectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				clickedProjectIndex = position;// 标记项目id
				// The status is passed so that a draft ("EDITING") project is requested with that
				// status; past experiences go to the other endpoint without one.
				requestProjectDetail(recentProjects.get(position).id, true,recentProjects.get(position).status);
			}
		});
		pastProjectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				clickedProjectIndex = position;// 标记项目id
				requestProjectDetail(pastProjects.get(position).id, false, null);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the user on every resume so that later handlers (authStatus, resourceId, id)
		// use current values after child screens return.
		users = getUsers(this);
	}

	/**
	 * Each adapter is created on the first call and only refreshed on later calls. The service
	 * adapter keeps the list it was created with, while the picture and project adapters are
	 * handed the current arrays again.
	 */
	private void refreshViews() {
		companyTitle.setText(resources.name);
		contactName.setText(resources.contactName);
		if(contactAdapter == null){
			contactAdapter = new ContactAdapter();
			contactList.setAdapter(contactAdapter);
		}else{
			contactAdapter.notifyDataSetChanged();
		}
		// Builds "province.city": for example, province A and city B give "A.B", and a city alone
		// gives ".B".
		String province = "";
		String city = "";
		if (!TextUtils.isEmpty(resources.province))
			province = resources.province;
		if (!TextUtils.isEmpty(resources.city))
			city = "." + resources.city;
		location.setText(province + city);
		if (resources.school != null) {
			schoolName.setText(resources.school.name);
		}
		memberCountView.setText(scaleLabel(resources.scale));
		//标题
		provideEdit.setText(resources.title);
		// A portrait URL removes the placeholder background and loads the image, falling back to
		// head_portrait if loading fails; without one only the delete icon is hidden.
		if(!TextUtils.isEmpty(resources.portrait)){
			deleteImage.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= 16) {
				headImage.setBackground(null);
			} else {
				headImage.setBackgroundDrawable(null);
			}
			BitmapUtils bitmapUtils = new BitmapUtils(this);
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
			bitmapUtils.display(headImage, resources.portrait);
		}else{
			deleteImage.setVisibility(View.GONE);
		}
		//我们擅长
		if(serviceAdapter == null){
			serviceAdapter = new ServiceAdapter(this, resources.service);
			serviceGrid.setAdapter(serviceAdapter);
		}else{
			serviceAdapter.notifyDataSetChanged();
		}
		
		if(picsAdapter == null){
			picsAdapter = new OnLineSetpsAdapter(this, resources.pics, null);
			imageGrid.setAdapter(picsAdapter);
		}else{
			picsAdapter.setOnLineSteps(resources.pics);
			picsAdapter.notifyDataSetChanged();
			
		}
		if(memberAdapter == null){
			memberAdapter = new MembersAdapter(this, members);
			memberList.setAdapter(memberAdapter);
		}else{
			memberAdapter.notifyDataSetChanged();
		}

		if(pastProjectAdapter == null){
			pastProjectAdapter = new ProjectAdapter(this, pastProjects,true);
			pastProjectList.setAdapter(pastProjectAdapter);
		}else{
			pastProjectAdapter.setResourceProjects(pastProjects);
			pastProjectAdapter.notifyDataSetChanged();
		}
		if(recentProjectAdapter == null){
			recentProjectAdapter = new ProjectAdapter(this, recentProjects,true);
			recentProjectList.setAdapter(recentProjectAdapter);
		}else{
			recentProjectAdapter.setResourceProjects(recentProjects);
			recentProjectAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Maps the scale codes S1 to S6 to headcount ranges; a null or unknown code gives an empty
	 * label.
	 */
	private String scaleLabel(String scale) {
		String label = "";
		if ("S1".equals(scale)) {
			label = "3-9人";
		} else if ("S2".equals(scale)) {
			label = "10-19人";
		} else if ("S3".equals(scale)) {
			label = "20-49人";
		} else if ("S4".equals(scale)) {
			label = "50-99人";
		} else if ("S5".equals(scale)) {
			label = "100-199人";
		} else if ("S6".equals(scale)) {
			label = "200人以上";
		}
		return label;
	}
	
	/**
	 * Reads supplyAdapter, which exists only after the dictionary request has succeeded.
	 */
	private boolean checkInput() {
		selectedSupplies.clear();
		for (int j = 0; j < supplyAdapter.getData().size(); j++) {
			if (supplyAdapter.getData().get(j).isSelected) {
				selectedSupplies.add(supplyAdapter.getData().get(j));
			}
		}
		if(serviceAdapter!=null && serviceAdapter.getData()!=null){
			// The service grid's data replaces selectedServices only when the grid has data, so
			// the list kept from the dictionary or dialog is checked otherwise.
			selectedServices = serviceAdapter.getData();
		}
		// Checks run in order and the first failure shows its toast and returns false, so the user
		// sees one message per tap.
		if (TextUtils.isEmpty(provideEdit.getText().toString())) {
			ToastUtils.showMessage(this, "我们提供不能为空");
			return false;
		}
		else if (isContains(provideEdit.getText().toString())) {
			ToastUtils.showMessage(this, "我们提供中不能包含\" ' \\符号");
			return false;
		}
		if (selectedSupplies.size() == 0) {
			ToastUtils.showMessage(this, "请选择提供类型");
			return false;
		}
		if (selectedServices.size() == 0) {
			ToastUtils.showMessage(this, "请选择我们擅长");
			return false;
		}
		return true;
	}

	private void requestDictionaries() {
		Map<String, String> params = new HashMap<String, String>();
		Gson gson = new Gson();
		String[] types = { 
				"SUPPLY_DEMAND", //意向资源类型
				"ADEPT"  //擅长资源
		};
		// Both dictionary types are sent in one request as a JSON array under "type".
		params.put("type", gson.toJson(types));
		// This HUD is not dismissed in this callback; it stays up until the project-loading chain
		// started below finishes.
		mSVProgressHUD.showWithStatus("请稍候...");
		getResultData("/publishers/resources/dictionaries",params,new DataBackCallback() {
			
			@Override
			public void onDataBackListener(String result, int statusCode) {
				if(statusCode == 200){
					try{
						resourceTypes = gson.fromJson(result, ResourcesTypes.class);
					}catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					// Marks each dictionary item whose id matches a saved supply, so the supply
					// grid opens with the saved choices ticked.
					if (resources.supply != null) {// 用资源详情设置选中项
						for (int j = 0; j < resources.supply.size(); j++) {
							for (int k = 0; k < resourceTypes.SUPPLY_DEMAND.size(); k++) {
								if (resources.supply.get(j).id.equals(resourceTypes.SUPPLY_DEMAND.get(k).id)) {
									resourceTypes.SUPPLY_DEMAND.get(k).isSelected = true;
									break;
								}
							}
						}
					}
					// Matching ADEPT items are both ticked and added to selectedServices, so an
					// unchanged profile can be committed without opening the dialog.
					if (resources.service != null) {// 用资源详情设置选中项
						for (int j = 0; j < resources.service.size(); j++) {
							for (int k = 0; k < resourceTypes.ADEPT.size(); k++) {
								if (resources.service.get(j).id.equals(resourceTypes.ADEPT.get(k).id)) {
									selectedServices.add(resourceTypes.ADEPT.get(k));
									resourceTypes.ADEPT.get(k).isSelected = true;
									break;
								}
							}
						}
					}	
					if(supplyAdapter == null){
						supplyAdapter = new ScreeningAdapter(GroupPublisherResourceActivity.this, resourceTypes.SUPPLY_DEMAND);
						typeGrid.setAdapter(supplyAdapter);
					}else{
						supplyAdapter.setData(resourceTypes.SUPPLY_DEMAND);
						supplyAdapter.notifyDataSetChanged();
					}
					if(dialogServiceAdapter == null){
						dialogServiceAdapter = new ScreeningAdapter(GroupPublisherResourceActivity.this, resourceTypes.ADEPT);
						dialogServiceGrid.setAdapter(dialogServiceAdapter);
					}else{
						dialogServiceAdapter.notifyDataSetChanged();
					}
				}
				// Runs on every status, starting the chain that loads published projects, then
				// drafts, then past experiences.
				loadProjects(true, null);
			}
			
		});
		
	}
	
	/**
	 * Does nothing when id is null, and in that case shows no HUD. On status 200 it opens the
	 * project or experience detail screen with request code 4, which onActivityResult reads for
	 * edit or delete. The HUD is dismissed on any status.
	 */
	private void requestProjectDetail(final String id,final boolean isProject, String status){
		Map<String, String> params = new HashMap<String, String>();
		String url;
		if(id != null){
			if(isProject){
				url = "/publishers/resources/projects/info";
				params.put("projectId", id);
				if("EDITING".equals(status))
					params.put("status", status);
			}else{
				params.put("experienceId", id);
				url = "/publishers/resources/experiences/info";
			}
			mSVProgressHUD.showWithStatus("请稍候...");
			getResultData(url, params, new DataBackCallback() {
				
				@Override
				public void onDataBackListener(String result, int statusCode) {
					if(statusCode == 200){
						Gson gson = new Gson();
						ResourceProject project=null;
						try{
							project = gson.fromJson(result, ResourceProject.class);
						}catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
						Intent intent;
						if(isProject){
							intent = new Intent(GroupPublisherResourceActivity.this,ProjectDetailActivity.class);
						}else{
							intent = new Intent(GroupPublisherResourceActivity.this,ProjectExperienceDeatilActivity.class);
						}
						Bundle bundle = new Bundle();
						bundle.putSerializable("ResourceProject", project);
						bundle.putSerializable("APResources", resources);
						intent.putExtras(bundle);
						intent.putExtra("type", users.authType);
						intent.putExtra("isEdit", true);
						startActivityForResult(intent, 4);
					}
					mSVProgressHUD.dismiss();
				}
			});
		}
		
		
	}
	//合作项目
	private void loadProjects(final boolean recent, String status) {
		String uri;
		if(recent)
			uri = "/publishers/resources/releated/projects";
		else
			uri = "/publishers/resources/experiences";
		Map<String, String> params = new HashMap<String, String>();
		// An absent resourceId is sent as an empty string rather than leaving the key out.
		params.put("resourceId", users.resourceId==null?"":users.resourceId);
		if(!TextUtils.isEmpty(status))
			params.put("status",status);
		params.put("start", String.valueOf(start));
		params.put("stop", String.valueOf(stop));
		getResultData(uri,params,new DataBackCallback() {

			@Override
			public void onDataBackListener(String result, int statusCode) {
				List<ResourceProject> list = null;
				if(statusCode == 200){
					Gson gson = new Gson();
					try {
						list = gson.fromJson(result, new TypeToken<List<ResourceProject>>() {}.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					if (recentProjects == null) {
						recentProjects = new ArrayList<ResourceProject>();
					}
					if (pastProjects == null) {
						pastProjects = new ArrayList<ResourceProject>();
					}
					if(list != null ){
						if(recent){
							// Drafts load after published projects, so recentProjects ends with
							// the drafts; onActivityResult keeps that order by adding new drafts
							// at the end.
							recentProjects.addAll(list);
						}else{
							pastProjects.addAll(list);
						}
						start = stop;
						stop += 10;
						loadProjects(recent, status);
						return;
					}
				}else if(statusCode == 404){
					start = 0;
					stop = 10;
					// A 404 on the past-experience phase matches neither branch and falls through
					// to redraw the lists and end the chain.
					if(recent && TextUtils.isEmpty(status)){
						loadProjects(true, "EDITING");
						return;
					}else if(recent && !TextUtils.isEmpty(status)){
						loadProjects(false, null);
						return;
					}
				}
				if(recentProjectAdapter!=null){
					recentProjectAdapter.setResourceProjects(recentProjects);
					recentProjectAdapter.notifyDataSetChanged();
				}
				if(pastProjectAdapter!=null){
					pastProjectAdapter.setResourceProjects(pastProjects);
					pastProjectAdapter.notifyDataSetChanged();
				}
				mSVProgressHUD.dismiss();
			}
			
		});
		
	}
	
	/**
	 * Ids are sent as JSON string arrays in selection order; for example, two chosen supplies give
	 * a two-element array under "supply". Pictures, portrait and members are added only when
	 * non-empty, so a cleared portrait is simply left out of the request.
	 */
	private void commitResource() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("resourceId", users.resourceId==null?"":users.resourceId);
		params.put("title", provideEdit.getText().toString());
		Gson gson = new Gson();
		String[] supplyIds = new String[selectedSupplies.size()];
		String[] serviceIds = new String[selectedServices.size()];
		for (int i = 0; i < selectedSupplies.size(); i++) {
			supplyIds[i] = selectedSupplies.get(i).id;
		}
		for (int i = 0; i < selectedServices.size(); i++) {
			serviceIds[i] = selectedServices.get(i).id;
		}
		params.put("supply", gson.toJson(supplyIds));
		params.put("service", gson.toJson(serviceIds));
		if(picsAdapter!=null){
			resources.pics = picsAdapter.getOnlineSteps();
			if(resources.pics != null && resources.pics.length > 0)
				params.put("pics", gson.toJson(resources.pics));
		}
		if(!TextUtils.isEmpty(resources.portrait)){
			params.put("portrait", resources.portrait);
		}
		// Must run before members are serialized, because it writes the reordered list back into
		// resources.members.
		syncMembersToResource();
		if(resources.members!=null && resources.members.size()>0){
			params.put("members", gson.toJson(resources.members));
		}
		
		mSVProgressHUD.showWithStatus("请稍候...");
		putResultData("/publishers/resources", params,new DataBackCallback() {
			
			@Override
			public void onDataBackListener(String result, int statusCode) {
				if(statusCode == 200){
					// A verified account gets a confirmation dialog under request code 1, and its
					// result code 1 leads to the resource screen in onActivityResult. Other
					// accounts just close this screen.
					if("SUCCESS".equals(users.authStatus)){// 审核成功的账号修改
						Intent intent = new Intent(GroupPublisherResourceActivity.this, DialogActivity.class);
						intent.putExtra("type", "RESOURCES");
						intent.putExtra("dialogType", "SUCCESS");
						startActivityForResult(intent, 1);
					}else{
						finish(GroupPublisherResourceActivity.this);
					}
				}
				mSVProgressHUD.dismiss();
			}
		});
		
	}
	
	/**
	 * 将修改同步到当前资源
	 */
	private void syncMembersToResource() {
		resources.title = provideEdit.getText().toString();
		resources.service = selectedServices;
		if(resources.members != null && resources.members.size()>0){
			members = memberAdapter.getMembers();
			for (int i = 0; i < resources.members.size(); i++) {
				if (users.id.equals(resources.members.get(i).id)) {
					if (members!=null && members.size()>0 && users.id.equals(members.get(0).id)) {
						members.remove(0);
					}
					members.add(0, resources.members.get(i));
				}
			}
			resources.members.clear();
			resources.members.addAll(members);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery result: pathIndex selects which chosen path to use; the portrait flow crops the
		// image first, while the gallery flow uploads the file as it is.
		if (requestCode == 8) {
			if (data != null && resultCode == RESULT_OK) {
				mUploadImgPath = data.getStringArrayListExtra("select_result");
				if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
					if(!pickingPics)
						crop(Uri.fromFile(new File(mUploadImgPath.get(pathIndex))));
					else
						uploadImage(mUploadImgPath.get(pathIndex));
				} 
			}
		} else if (requestCode == 7) {
			// Camera result: the photo is read from temp_photo.png in external storage and routed
			// the same way as a gallery pick.
			if (hasSdcard()) {
				tempFile = new File(Environment.getExternalStorageDirectory(),
						"temp_photo.png");
				if (tempFile.exists()) {
					LogUtils.logDebug("拍照"+Uri.fromFile(tempFile));
					if(!pickingPics)
						crop(Uri.fromFile(tempFile));
					else
						uploadImage(tempFile.getPath());
				}
			}else{
				ToastUtils.showMessage(GroupPublisherResourceActivity.this, "未找到存储卡，无法存储照片！");
			}
		} else if (requestCode == 9) {
			LogUtils.logDebug("结果");
			// Crop result: the returned bitmap is saved and tempFile is uploaded; on any exception
			// the temp file is deleted instead.
			try {
				bitmap = data.getParcelableExtra("data");
				saveBitmap(bitmap);
				uploadImage(tempFile.getPath());// 上传图片
			} catch (Exception e) {
				if(tempFile!=null){
					if (tempFile.exists())
						tempFile.delete();
				}
			}
		} 
		else if(requestCode == 1 && resultCode == 3){//recent add

			if(data!=null){
				ResourceProject resproject = (ResourceProject) data.getSerializableExtra("ResourceProject");
				if("EDITING".equals(resproject.status))//草稿
					recentProjects.add(resproject);
				else
					recentProjects.add(0,resproject);
				
				recentProjectAdapter.setResourceProjects(recentProjects);
				recentProjectAdapter.notifyDataSetChanged();
			}
			
		}
		else if(requestCode == 2 && resultCode == 1){//add
			if(data!=null){
				ResourceProject resproject = (ResourceProject) data.getSerializableExtra("ResourceProject");
				// New past experiences are placed first in the list.
				pastProjects.add(0,resproject);
				pastProjectAdapter.setResourceProjects(pastProjects);
				pastProjectAdapter.notifyDataSetChanged();
			}
		}else if(requestCode == 4 && resultCode == 1){//编辑成功
			if(data!=null){
				// The isProject extra says which list clickedProjectIndex refers to; the row there
				// is replaced with the edited project.
				boolean isRecent = data.getBooleanExtra("isProject", false);
				ResourceProject resourceProject = (ResourceProject) data.getSerializableExtra("ResourceProject");
				if(isRecent){
					recentProjects.set(clickedProjectIndex, resourceProject);
					recentProjectAdapter.setResourceProjects(recentProjects);
					recentProjectAdapter.notifyDataSetChanged();
				}else{
					pastProjects.set(clickedProjectIndex, resourceProject);
					pastProjectAdapter.setResourceProjects(pastProjects);
					pastProjectAdapter.notifyDataSetChanged();
				}
			}
		}else if(requestCode == 4 && resultCode == 2){//delete
			if(data != null){
				boolean delete = data.getBooleanExtra("delete", false);
				if(delete){
					// Removal always applies to recentProjects, using the index recorded when the
					// row was tapped.
					recentProjects.remove(clickedProjectIndex);
					if(recentProjectAdapter != null){
						recentProjectAdapter.setResourceProjects(recentProjects);
						recentProjectAdapter.notifyDataSetChanged();
					}
				}
			}
		}else if(requestCode == 1 && resultCode == 1){//发布成功
			startActivity(new Intent(this, PCompanyResourceActivity.class));
			finish(this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The HUD is shown only if it is not already up, so uploading several pictures in a row keeps
	 * one HUD. A failed token request dismisses it, and an exception thrown while starting the
	 * request deletes the temp file.
	 */
	private void uploadImage(final String path) {
		if(mSVProgressHUD!=null && !mSVProgressHUD.isShowing())
			mSVProgressHUD.showWithStatus("正在上传图片...");
		try {
			getImageToken(null, new DataBackCallback() {

				@Override
				public void onDataBackListener(String data, int statusCode) {
					if (statusCode == 200) {
						uploadImageWithToken(data, path);
					}else{
						mSVProgressHUD.dismiss();
					}
				}
			});
			
		} catch (Exception e) {
			if(tempFile!=null){
				if (tempFile.exists()) 
					tempFile.delete();
			}
		}
	}

	/**
	 * 上传图片第二步:根据token上传图片
	 * 
	 * @param path
	 * @param remoteToken
	 */
	protected void uploadImageWithToken(String remoteToken, final String path) {
		Gson gson = new Gson();
		Images img=null;
		try{
			img = gson.fromJson(remoteToken, Images.class);
		}catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// Any non-empty data is taken as the uploaded image's URL; an empty result stops the chain
		// and leaves the remaining chosen paths unsent.
		upload(img, path, ".jpg",new DataBackCallback() {

			@Override
			public void onDataBackListener(String data, int statusCode) {
				if (!TextUtils.isEmpty(data)) {
					if(!pickingPics){
						resources.portrait = data;
						if(Build.VERSION.SDK_INT >= 16)
							headImage.setBackground(null);
						else
							headImage.setBackgroundDrawable(null);
						
						BitmapUtils bitmapUtils = new BitmapUtils(GroupPublisherResourceActivity.this);
						bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
						bitmapUtils.display(headImage, resources.portrait);
						deleteImage.setVisibility(View.VISIBLE);
					}else{
						// Gallery mode: the new URL is added after the adapter's current URLs. For
						// example, 3 existing pictures and one upload give a 4-element pics array.
						uploadedPics.clear();
						String[] array = picsAdapter.getOnlineSteps();
						if(array!=null){
							for (int i = 0; i < array.length; i++) {//将已有的缓存
								uploadedPics.add(array[i]);
							}
						}
						uploadedPics.add(data);
						String[] choseImages = new String[uploadedPics.size()];
						
						for (int i = 0; i < uploadedPics.size(); i++) {
							String pic = uploadedPics.get(i);
							choseImages[i] = pic;
						}
						resources.pics = choseImages; 
						picsAdapter.setOnLineSteps(resources.pics);
						picsAdapter.notifyDataSetChanged();
					}
					// Uploads are sequential: with three chosen images pathIndex goes 0, 1, 2,
					// each starting the next upload from this callback, and only the last one
					// shows the success toast.
					if (pathIndex < mUploadImgPath.size() - 1) {// 一次循环上传所有选中的图片
						pathIndex++;
						uploadImage(mUploadImgPath.get(pathIndex));
					} else {
						ToastUtils.showMessage(GroupPublisherResourceActivity.this, "图片上传成功");
						if (mSVProgressHUD != null && mSVProgressHUD.isShowing())
							mSVProgressHUD.dismiss();
					}
				} else {
					ToastUtils.showMessage(GroupPublisherResourceActivity.this, "图片上传失败");
					if (mSVProgressHUD != null && mSVProgressHUD.isShowing())
						mSVProgressHUD.dismiss();
				}

			}

		});
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
		case R.id.ll_close:
			suspensionView.dismiss();
			break;
		case R.id.btn_past_project:// 添加过往经历
			startActivityForResult(new Intent(this, ProjectExperienceActivity.class), 2);
			break;
		case R.id.tv_enter:// 我们擅长
			// The confirmed choice is rebuilt from the dialog's isSelected flags, so items
			// unticked in the dialog are dropped.
			selectedServices.clear();
			for (int j = 0; j < dialogServiceAdapter.getData().size(); j++) {
				if (dialogServiceAdapter.getData().get(j).isSelected) {
					selectedServices.add(dialogServiceAdapter.getData().get(j));
				}
			}
			serviceAdapter.setData(selectedServices);
			serviceAdapter.notifyDataSetChanged();
			suspensionView.dismiss();
			break;
		case R.id.iv_head:
			// With no portrait, the action sheet allows one image and pickingPics is set to false
			// so the upload sets the portrait; with a portrait, the image opens in the zoom screen
			// as a one-element array.
			if(TextUtils.isEmpty(resources.portrait)){
				pickingPics = false;
				setTheme(R.style.ActionSheetStyleIOS7);
				showActionSheet(new String[] { "拍照", "从相册选取" }, 1);
			}else{
				Intent intent = new Intent(this,ZoomActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("uri", new String[]{resources.portrait});
				intent.putExtra("position", 0);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.iv_del:
			// Clearing the portrait here means commitResource leaves it out of the request; the
			// add_image background turns the view back into the pick button.
			resources.portrait = null;
			deleteImage.setVisibility(View.GONE);
			headImage.setImageDrawable(null);
			if (Build.VERSION.SDK_INT >= 16) {
				headImage.setBackground(getResources().getDrawable(R.drawable.add_image));
			} else {
				headImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_image));
			}
			break;
		case R.id.btn_commit:
			if (checkInput()) {
				//提交操作
				commitResource();
			}
			break;
		case R.id.btn_recent_project:// 添加项目经历
			// Syncs first so GroupProjectActivity receives the current title, services and members
			// along with the loaded types.
			syncMembersToResource();
			Intent intent = new Intent(this,GroupProjectActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("APResources", resources);
			bundle.putSerializable("ResourcesTypes", resourceTypes);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			break;
		}
	}

	// 恢复选中的擅长
	private void resetServiceFilter() {
		for (int i = 0; i < resourceTypes.ADEPT.size(); i++) {
			if (resourceTypes.ADEPT.get(i).isSelected) {
				resourceTypes.ADEPT.get(i).isSelected = false;
			}
		}

		if (serviceAdapter.getData() != null) {
			for (int j = 0; j < serviceAdapter.getData().size(); j++) {
				for (int k = 0; k < resourceTypes.ADEPT.size(); k++) {
					if (serviceAdapter.getData().get(j).id.equals(resourceTypes.ADEPT.get(k).id)) {
						resourceTypes.ADEPT.get(k).isSelected = true;
						break;
					}
				}
			}
		}
		dialogServiceAdapter = null;
		dialogServiceAdapter = new ScreeningAdapter(this, resourceTypes.ADEPT);
		dialogServiceGrid.setAdapter(dialogServiceAdapter);

	}
	
	/**
	 * Lists resources.contacts and reads the live field on every call, so contacts replaced in
	 * resources show after the next notify.
	 */
	class ContactAdapter extends BaseAdapter{
		@Override
		public Object getItem(int position) {
			return getContact(position);
		}

		@Override
		public int getCount() {
			return resources.contacts == null ? 0 : resources.contacts.size();
		}
		
		public APResources.Contact getContact(int position){
			int index = position;
			// A position equal to the list size maps to the last contact, but only while the
			// user's authStatus is empty; for example, with 3 contacts, position 3 reads index 2.
			if(TextUtils.isEmpty(users.authStatus) && resources.contacts!=null && position == resources.contacts.size()){
				index = position - 1;
			}
			return resources.contacts == null ? null : resources.contacts.get(index); 
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ContactHolder holder;
			if(convertView == null){
				convertView = View.inflate(GroupPublisherResourceActivity.this,R.layout.item_publisher_contact, null);
				holder = new ContactHolder();
				holder.typeView = (TextView) convertView.findViewById(R.id.tv_contact_type);
				holder.contactView = (TextView) convertView.findViewById(R.id.tv_contact);
				convertView.setTag(holder);
			}else{
				holder = (ContactHolder) convertView.getTag();
			}
			APResources.Contact cont = getContact(position);
			holder.typeView.setText(contactTypeLabel(cont.type));
			holder.contactView.setText(cont.contact);
			return convertView;
		}
		
		/**
		 * Maps contact type codes to display labels; an unknown or null code gives an empty label.
		 */
		private String contactTypeLabel(String type) {
			String label = "";
			if ("QQ".equals(type)) {
				label = "QQ";
			} else if ("WX".equals(type)) {
				label = "微信号";
			} else if ("PHONE".equals(type)) {
				label = "手机号";
			} else if ("TELEPHONE".equals(type)) {
				label = "电话号码";
			} else if ("EMAIL".equals(type)) {
				label = "邮箱";
			}
			return label;
		}

		/**
		 * Keeps the two text views of a recycled row so getView does not look them up again.
		 */
		class ContactHolder{
			TextView typeView;
			TextView contactView;
		}
	}
}
