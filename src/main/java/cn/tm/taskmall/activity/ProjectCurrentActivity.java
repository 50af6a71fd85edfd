/*
 * Shows the details of a project posted by a company or a club, along with the poster's card. The
 * project and card come from the Intent extras "ResourceProject" and "APResources".
 * createContentView inflates the layout and caches the views. onViewsReady reads the extras, picks
 * the wording by project type, wires the picture grids to ZoomActivity and then calls bindData,
 * which fills every field. Clicks can toggle following through a POST, open a chat after a
 * notification lookup, or leave through the card. ContactAdapter lists project.contacts, and the
 * contact block is shown only to users whose authStatus is "SUCCESS".
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.PermissionUtils;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APResources;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.ResourceProject;
import cn.tm.taskmall.view.ListViewToScrollView;
import cn.tm.taskmall.view.MultipleTextViewGroup;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>最新项目详情页面</p>
 */
public class ProjectCurrentActivity extends BaseMenuDetailActivity implements View.OnClickListener{
	
	private TextView projectTitleView;
	private TextView descriptionView;
	private TextView dateView;
	private TextView locationView;
	private TextView scaleView;
	private TextView provideView;
	private TextView typeView;
	private TextView industryView;
	private MultipleTextViewGroup typeGroup;
	private TextView serviceDescView;
	private MyGridView resourceGrid;
	private MultipleTextViewGroup seekTypeGroup;
	private TextView seekDescView;
	private MyGridView seekGrid;
	/**
	 * The project being shown. It is replaced by an empty ResourceProject when the extra is
	 * absent, and toggleFollow rewrites its isFollow after a successful request.
	 */
	private ResourceProject project;
	private TextView contactNameView;
	private ListViewToScrollView contactListView;
	private TextView cardTitleView;
	private TextView cardLocationView;
	private TextView cardIndustryView;
	private TextView cardTypeView;
	private TextView cardProvideView;
	private TextView cardProvideDescView;
	/**
	 * Created the first time bindData finds resource pictures, and reused after that by swapping
	 * its data.
	 */
	private OnLineSetpsAdapter resourceStepsAdapter;
	private ContactAdapter contactAdapter;
	private TextView authView;
	private LinearLayout contactLayout;
	/**
	 * The poster's card data, taken as-is from the "APResources" extra. bindData reads it for the
	 * card, the club contact name and the club scale.
	 */
	private cn.tm.taskmall.entity.APResources apResources;
	private ImageView headImage;
	private TextView cardIndustryTipView;
	private TextView cardServiceTipView;
	private TextView titleTipView;
	private TextView descTipView;
	private LinearLayout industryLayout;
	private LinearLayout scaleLayout;
	private TextView serviceTipView;
	/**
	 * Same lazy pattern as resourceStepsAdapter, but for the scene pictures in project.pics.
	 */
	private OnLineSetpsAdapter seekStepsAdapter;
	/**
	 * Read from the "jumpLibs" extra (default false). It decides whether a card click opens
	 * ResourceLibsActivity before this page finishes.
	 */
	private boolean jumpToLibs;
	private int clickedPosition;

	/**
	 * Inflates activity_current_project and caches each view that bindData writes. The card views
	 * are looked up from ll_card rather than the root because ids such as tv_title, tv_location,
	 * tv_industry and tv_service_tip occur both in the card and in the main layout.
	 */
	@Override
	public View createContentView() {
		// 初始化内容部分
		View view = View.inflate(ProjectCurrentActivity.this, R.layout.activity_current_project, null);
		projectTitleView = (TextView) view.findViewById(R.id.tv_title);
		descriptionView = (TextView) view.findViewById(R.id.tv_description);
		dateView = (TextView) view.findViewById(R.id.tv_date);
		locationView = (TextView) view.findViewById(R.id.tv_location);
		scaleView = (TextView) view.findViewById(R.id.tv_scale);
		provideView = (TextView) view.findViewById(R.id.tv_provide);
		typeView = (TextView) view.findViewById(R.id.tv_type);
		industryView = (TextView) view.findViewById(R.id.tv_industry);
		typeGroup = (MultipleTextViewGroup) view.findViewById(R.id.mg_type);
		serviceDescView = (TextView) view.findViewById(R.id.tv_service_description);
		resourceGrid = (MyGridView) view.findViewById(R.id.gv_img);
		seekTypeGroup = (MultipleTextViewGroup) view.findViewById(R.id.mg_seek_type);
		seekDescView = (TextView) view.findViewById(R.id.tv_seek_desc);
		seekGrid = (MyGridView) view.findViewById(R.id.gv_seek_img);
		contactNameView = (TextView) view.findViewById(R.id.tv_contact_name);
		contactListView = (ListViewToScrollView) view.findViewById(R.id.lv_contact);
		authView = (TextView) view.findViewById(R.id.tv_auth);
		contactLayout = (LinearLayout) view.findViewById(R.id.ll_contact);
		scaleLayout = (LinearLayout) view.findViewById(R.id.ll_scale);
		//设置提示词
		serviceTipView = (TextView) view.findViewById(R.id.tv_service_tip);
		//名片信息
		View cardView = view.findViewById(R.id.ll_card);
		cardView.setOnClickListener(this);
		cardTitleView = (TextView) cardView.findViewById(R.id.tv_title);
		cardLocationView = (TextView) cardView.findViewById(R.id.tv_location);
		// The card's refresh control has no use on this page, so it is hidden.
		cardView.findViewById(R.id.tv_refresh).setVisibility(View.GONE);
		cardIndustryView = (TextView) cardView.findViewById(R.id.tv_industry);
		cardIndustryTipView = (TextView) cardView.findViewById(R.id.tv_industry_tip);
		cardTypeView = (TextView) cardView.findViewById(R.id.tv_type);
		cardProvideView = (TextView) cardView.findViewById(R.id.tv_provide);
		cardProvideDescView = (TextView) cardView.findViewById(R.id.tv_provide_desc);
		headImage = (ImageView) cardView.findViewById(R.id.iv_headimg);
		cardServiceTipView = (TextView) cardView.findViewById(R.id.tv_service_tip);
		//可变提示词
		titleTipView = (TextView) view.findViewById(R.id.tv_title_tip);
		descTipView = (TextView) view.findViewById(R.id.tv_desc_tip);
		industryLayout = (LinearLayout) view.findViewById(R.id.ll_industry);
		// The HUD is created only once, then shown by the chat lookup in onClick and dismissed
		// there or in onResume.
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
		return view;
	}
	
	/**
	 * Reads the extras before anything is bound. Any project type other than "COMPANY", including
	 * a missing one, counts as a club: the title and tip texts are reworded and the industry row
	 * is hidden.
	 */
	@Override
	public void onViewsReady() {
		super.onViewsReady();
		users = getUsers(this);
		Intent intent = getIntent();
		project = (ResourceProject) intent.getSerializableExtra("ResourceProject");
		apResources = (APResources) intent.getSerializableExtra("APResources");
		jumpToLibs = intent.getBooleanExtra("jumpLibs", false);
		// Falling back to an empty project keeps bindData from dereferencing null. Its null and
		// zero fields then take the empty branches, such as "长期有效" for a stopTime of 0.
		if (project == null) {
			project = new ResourceProject();
		}
		if ("COMPANY".equals(project.type)) {
			this.titleView.setText("企业最新项目");
		} else {
			this.titleView.setText("社团最新活动");
			//修改提示词
			titleTipView.setText("活动主题");
			descTipView.setText("活动简介");
			serviceTipView.setText("我们擅长");
			cardServiceTipView.setText("我们擅长");
			industryLayout.setVisibility(View.GONE);
		}
		resourceMenu.setVisibility(View.VISIBLE);
		resourceFollowIcon.setVisibility(View.VISIBLE);
		resourceFollowIcon.setOnClickListener(this);
		znxIcon.setOnClickListener(this);
		// Tapping a scene picture stores the index and opens ZoomActivity with the whole
		// project.pics array under "uri", plus the tapped position.
		seekGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickedPosition = position;
				Intent intent = new Intent(ProjectCurrentActivity.this, ZoomActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("uri", project.pics);
				intent.putExtra("position", position);
				intent.putExtras(bundle);
				startActivity(intent);
						
			}
				});
		// Same as the scene grid, but passes project.resourcePics so the zoom view pages through
		// the resource pictures.
		resourceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ProjectCurrentActivity.this, ZoomActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("uri", project.resourcePics);
				intent.putExtra("position", position);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		// Runs last, after the extras are read and the listeners are wired, because it reads
		// project and apResources.
		bindData();
	}
	
	/**
	 * Dismisses a HUD that is still showing from the chat lookup when the page comes back to the
	 * front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
			mSVProgressHUD.dismiss();
		}
	}
	
	/**
	 * Fills the project section from project, then the card from apResources, and finally sets the
	 * contact visibility and the follow icon. The adapter branches let a repeated call update the
	 * existing lists instead of creating new adapters.
	 */
	private void bindData() {
		projectTitleView.setText(project.title);
		descriptionView.setText(project.description);
		// A stopTime of 0 marks a project that never expires. Otherwise both timestamps go through
		// the base longToDate, and only the text before the first space is kept, so the range
		// shows dates without times.
		if (project.stopTime != 0) {//非长期有效
		String startDate = DateUtils.substring(longToDate(project.startTime), 0, longToDate(project.startTime).indexOf(" "));
		String stopDate = DateUtils.substring(longToDate(project.stopTime), 0, longToDate(project.stopTime).indexOf(" "));
		dateView.setText(startDate + "- " + stopDate);
		} else {
			dateView.setText("长期有效");
		}
		// Province and city are joined with ".". Province "A" with city "B" gives "A.B", an empty
		// province gives ".B", and both empty leave the text blank.
		String location = "";
		if (!TextUtils.isEmpty(project.province)) {
			location = project.province;
		}
		if (!TextUtils.isEmpty(project.city)) {
			location = location + "." + project.city;
		}
		locationView.setText(location);
		//承接类型
		if (!TextUtils.isEmpty(project.scale)) {//社团没有承接类型
			scaleLayout.setVisibility(View.VISIBLE);
			scaleView.setText(codeToCompanySize(project.scale));
		} else {
			scaleLayout.setVisibility(View.GONE);
		}
		//期望服务商提供
		provideView.setText(project.resourceTitle);
		// Each supply name is followed by two tabs, including the last one. A null list leaves the
		// text empty.
		String type = "";
		if (project.supply != null) {
			for (int i = 0; i < project.supply.size(); i++) {
				type = type + project.supply.get(i).name + "\t\t";
			}
		}
		typeView.setText(type);
		String industry = "";
		if (project.industry != null) {
			for (int i = 0; i < project.industry.size(); i++) {
				industry = industry + project.industry.get(i).name + "\t\t";
			}
		}
		industryView.setText(industry);
		// The tag group is filled only when the list exists. With a null list it keeps whatever it
		// already showed.
		if (project.service != null) {
			List<String> strs = new ArrayList<String>();
			for (int i = 0; i < project.service.size(); i++) {
				strs.add(project.service.get(i).name);
			}
			typeGroup.setTextViews(strs);
		}
		if (!TextUtils.isEmpty(project.resourceDescription)) {
			serviceDescView.setVisibility(View.VISIBLE);
			serviceDescView.setText(project.resourceDescription);
		} else {
			serviceDescView.setVisibility(View.GONE);
		}
		// On the first call the adapter is created only when pictures exist, and otherwise the
		// grid is hidden. If it stays null, a later call goes through the creation branch again
		// instead of the update branch.
		if (resourceStepsAdapter == null) {
			if (project.resourcePics != null && project.resourcePics.length > 0) {
				resourceGrid.setVisibility(View.VISIBLE);
				resourceStepsAdapter = new OnLineSetpsAdapter(this, project.resourcePics, "OK");
				resourceGrid.setAdapter(resourceStepsAdapter);
			} else {
				resourceGrid.setVisibility(View.GONE);
			}
		} else {
			resourceStepsAdapter.setOnLineSteps(project.resourcePics);
			resourceStepsAdapter.notifyDataSetChanged();
		}
		//场景照片
		if (seekStepsAdapter == null) {
			if (project.pics != null && project.pics.length > 0) {
				seekGrid.setVisibility(View.VISIBLE);
				seekStepsAdapter = new OnLineSetpsAdapter(this, project.pics, "OK");
				seekGrid.setAdapter(seekStepsAdapter);
			} else {
				seekGrid.setVisibility(View.GONE);
			}
		} else {
			seekStepsAdapter.setOnLineSteps(project.pics);
			seekStepsAdapter.notifyDataSetChanged();
		}
		//期望服务商提供
		if (project.demand != null) {
			List<String> demand = new ArrayList<String>();
			for (int i = 0; i < project.demand.size(); i++) {
				demand.add(project.demand.get(i).name);
			}
			seekTypeGroup.setTextViews(demand);
		}
		if (!TextUtils.isEmpty(project.content)) {
			seekDescView.setVisibility(View.VISIBLE);
			seekDescView.setText(project.content);
		} else {
			seekDescView.setVisibility(View.GONE);
		}
		//信息发布人
		if (project != null && "COMPANY".equals(project.type)) {
			contactNameView.setText(project.position);
		} else {
			contactNameView.setText(apResources.contactName);
		}
		// The adapter reads project.contacts directly, so a later call only needs
		// notifyDataSetChanged.
		if (contactAdapter == null) {
			contactAdapter = new ContactAdapter();
			contactListView.setAdapter(contactAdapter);
		} else {
			contactAdapter.notifyDataSetChanged();
		}
		//添加名片
		cardTitleView.setText(apResources.name);
		String cardlocation = "";
		if (!TextUtils.isEmpty(apResources.province)) {
			cardlocation = apResources.province;
		}
		if (!TextUtils.isEmpty(apResources.city)) {
			cardlocation = cardlocation + "." + apResources.city;
		}
		//判断是企业还是社团
		if (!("COMPANY".equals(apResources.type))) {
			if (apResources.school != null && apResources.school.name != null) {
				cardlocation = cardlocation + "." + apResources.school.name;
			}
		}
		cardLocationView.setText(cardlocation);
		//判断是企业还是社团
		if ("COMPANY".equals(project.type)) {
			String cardindustry = "";
			if (apResources.industry != null) {
				for (int i = 0; i < apResources.industry.size(); i++) {
					cardindustry = cardindustry + apResources.industry.get(i).name + "\t\t";
				}
			}
			cardIndustryView.setText(cardindustry);
		} else {
			cardIndustryTipView.setText("社团人数");
			cardIndustryView.setText(getScaleOptions().get(Integer.parseInt(apResources.scale.substring(1)) - 1));
		}
		String cardType = "";
		if (apResources.supply != null) {
			for (int i = 0; i < apResources.supply.size(); i++) {
				cardType = cardType + apResources.supply.get(i).name + "\t\t";
			}
		}
		cardTypeView.setText(cardType);
		String cardProvide = "";
		if (apResources.service != null) {
			for (int i = 0; i < apResources.service.size(); i++) {
				cardProvide = cardProvide + apResources.service.get(i).name + "\t\t";
			}
		}
		cardProvideView.setText(cardProvide);
		cardProvideDescView.setText(apResources.title);
		// The xUtils BitmapUtils loads the portrait URL into the head image and falls back to
		// head_portrait if loading fails. With no portrait the image is left untouched.
		if (!TextUtils.isEmpty(apResources.portrait)) {
			com.lidroid.xutils.BitmapUtils mBitmapUtils = new com.lidroid.xutils.BitmapUtils(this);
			mBitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
			mBitmapUtils.display(headImage, apResources.portrait);
		}
		//判断是否需要显示联系方式
		if (users != null && "SUCCESS".equals(users.authStatus)) {
			authView.setVisibility(View.GONE);
			this.contactLayout.setVisibility(View.VISIBLE);
		} else {
			authView.setVisibility(View.VISIBLE);
			this.contactLayout.setVisibility(View.GONE);
			if ("COMPANY".equals(project.type)) {
				authView.setText("仅认证用户可查看联系方式，若您尚未通过认证，可通过站内信联系企业");
			} else {
				authView.setText("仅认证用户可查看联系方式，若您尚未通过认证，可通过站内信联系社团");
			}
		}
		// The icon shows the followed drawable only when isFollow is exactly "YES"; any other
		// value shows "not followed".
		if ("YES".equals(project.isFollow)) {
			resourceFollowIcon.setImageDrawable(getResources().getDrawable(R.drawable.yiguanzhu));
		} else {
			resourceFollowIcon.setImageDrawable(getResources().getDrawable(R.drawable.guanzhu));
		}
	}
	
	/**
	 * Builds a new list on each call. Entry i matches the scale number i + 1 used in bindData,
	 * with six ranges in all.
	 */
	private ArrayList<String> getScaleOptions() {
		ArrayList<String> scaleOptions = new ArrayList<String>();
		scaleOptions.add("3-9人");
		scaleOptions.add("10-19人");
		scaleOptions.add("20-49人");
		scaleOptions.add("50-99人");
		scaleOptions.add("100-199人");
		scaleOptions.add("200人以上");
		return scaleOptions;
	}
	
	/**
	 * Sends the opposite of the current follow state: "false" when isFollow is "YES", and "true"
	 * otherwise.
	 */
	private void toggleFollow() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("projectId", project.id);
		if ("YES".equals(project.isFollow)) {
			params.put("follow", String.valueOf(false));
		} else {
			params.put("follow", String.valueOf(true));
		}
		postResultData("/executors/resources/projects/follows", params, new BaseActivity.DataBackCallback() {
			
			@Override
			public void onDataBackListener(String result, int statusCode) {
				// Only a 204 reply flips the local state, the icon and the toast, so a failed
				// request leaves the page unchanged.
				if(statusCode == 204){//这个是联网成功的标志，具体请参阅相应接口
					if ("YES".equals(project.isFollow)) {
						project.isFollow = "NO";
						resourceFollowIcon.setImageDrawable(getResources().getDrawable(R.drawable.guanzhu));
						ToastUtils.showMessage(ProjectCurrentActivity.this, "取消关注项目成功");
					} else {
						project.isFollow = "YES";
						resourceFollowIcon.setImageDrawable(getResources().getDrawable(R.drawable.yiguanzhu));
						ToastUtils.showMessage(ProjectCurrentActivity.this, "关注项目成功");
					}
				}
				// The result is set on every reply, with result code 2 and the current isFollow,
				// so the caller receives the state the page actually ended in.
				Intent intent = new Intent();
				intent.putExtra("isFollow", project.isFollow);
				setResult(2, intent);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_resource_follow:
			//关注资源
			toggleFollow();
			break;

		case R.id.iv_znx:
			//站内信
			mSVProgressHUD.showWithStatus("请稍候...");
			getNotifications(project.resourceId, new DataBackCallback() {
				
				@Override
				public void onDataBackListener(String result, int statusCode) {
					if (statusCode == 200) {
						ChatUsersInfo info = parseChatUsersInfoData(result);
						Intent intent = new Intent(ProjectCurrentActivity.this, ChatActivity.class);
						intent.putExtra("uid", project.resourceId);
						Bundle bundle = new Bundle();
						bundle.putSerializable("chatInfo", info);
						intent.putExtras(bundle);
						LogUtils.logDebug("uid ---> " + project.resourceId);
						startActivity(intent);
					}
					mSVProgressHUD.dismiss();
				}
			});
			break;
		case R.id.ll_card:
			//跳到名片界面
			if (jumpToLibs) {
				Intent intent = new Intent(this, ResourceLibsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("APResources", apResources);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			this.finish(this);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Backs the contact list with project.contacts, reading the field on every call. A null list
	 * gives zero rows.
	 */
	class ContactAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getContact(position);
		}

		@Override
		public int getCount() {
			return project.contacts == null ? 0 : project.contacts.size();
		}
		
		/**
		 * When the user's authStatus is empty and the position equals the list size, the index is
		 * moved back by one. With 3 contacts, position 3 reads index 2; in every other case the
		 * position is used unchanged.
		 */
		public APResources.Contact getContact(int position) {
			int index = position;
			if (TextUtils.isEmpty(users.authStatus)) {
				if (project.contacts != null) {
					if (position == project.contacts.size()) {
						index = position - 1;
					} 
				} 
			}
			return project.contacts == null ? null : project.contacts.get(index);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Uses the ViewHolder pattern with recycled rows. Because rows are reused, the non-phone
		 * branch must clear the click listener and restore the colour, or a recycled phone row
		 * would keep dialling.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(ProjectCurrentActivity.this, R.layout.item_publisher_contact, null);
				holder = new ViewHolder();
				holder.typeView = (TextView) convertView.findViewById(R.id.tv_contact_type);
				holder.contactView = (TextView) convertView.findViewById(R.id.tv_contact);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final APResources.Contact contact = getContact(position);
			holder.typeView.setText(getContactTypeLabel(contact.type));
			holder.contactView.setText(contact.contact);
			if ("PHONE".equals(contact.type)) {
				//跳转拨打电话
				holder.contactView.setTextColor(getResources().getColor(R.color.nodataTip));
				holder.contactView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						try {
				    		// The call intent starts only when the permission helper returns true.
				    		// Any exception from launching it is printed and swallowed, so a
				    		// failed call does not close the page.
				    		if (PermissionUtils.requestPermission(ProjectCurrentActivity.this, "android.permission.CALL_PHONE")) {
				    			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contact.contact));
				        		startActivity(intent);
				    		}
				    		
				        } catch (Exception e) {
				        	e.printStackTrace();
				        }
					}
				});
			} else {
				holder.contactView.setOnClickListener(null);
				holder.contactView.setTextColor(getResources().getColor(R.color.dark_textcolor));
			}
			return convertView;
		}
		
		class ViewHolder {
			TextView typeView;
			TextView contactView;
		}
		
		/**
		 * Maps the five known contact type codes to display labels. Unknown or null types give an
		 * empty label.
		 */
		private String getContactTypeLabel(String type) {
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
	}
	
}
