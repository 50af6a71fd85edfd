/*
 * Shows the details of one resource record, either a company or a club, passed in as an
 * "APResources" intent extra, in a header above a paged list of its related projects.
 * createContentView builds the views, and onViewsReady then fills the header through fillHeader
 * and starts paging through loadProjects, with onLoadMore moving the start/stop window. The shared
 * resources field is read by the header, the contact adapter, the follow toggle, the chat and
 * experience actions, and project navigation. The record is replaced in place when the detail
 * response arrives, and its follow flag is flipped after a successful toggle.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.PermissionUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APResources;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.ResourceProject;
import cn.tm.taskmall.view.ListViewToScrollView;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.XListView;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;
import cn.tm.taskmall.view.adapter.ProjectAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for taps on the follow icon, the chat icon and the experience button, and acts as the
 * XListView listener so pulling up at the list bottom loads the next page.
 */
public class ResourceLibsActivity extends BaseMenuDetailActivity implements View.OnClickListener,XListView.IXListViewListener{

	private TextView tvTitle;
	private TextView tvLocation;
	private TextView tvIndustry;
	private TextView tvType;
	private TextView tvProvide;
	private TextView tvProvideDesc;
	private TextView tvDescription;
	private MyGridView gvImg;
	private TextView tvContactName;
	private ListViewToScrollView lvContact;
	private XListView listView;
	private Button btnExperience;
	
	/**
	 * Image grid adapter, created on the first fillHeader call that has pictures; later calls hand
	 * it the new picture array instead of creating another.
	 */
	private OnLineSetpsAdapter setpsAdapter;
	private ProjectAdapter projectAdapter;
	private ContactAdapter contactAdapter;
	
	/**
	 * Projects accumulated across all pages loaded so far; each successful page is appended, and
	 * list taps index into this list.
	 */
	private List<ResourceProject> resourceProjects;

	private TextView tvIndustryTip;
	private View imgLine;
	private TextView tvDescTip;
	private View descLine;
	private TextView tvAuth;
	private LinearLayout llContact;
	private ImageView ivHeadImg;
	
	/**
	 * Current resource record shown by this screen, taken from the intent and replaced by the
	 * parsed detail response.
	 */
	private APResources resources;

	@Override
	public View createContentView() {
		// The header view is inflated separately and attached with addHeaderView, so list
		// positions passed to the item listener are shifted by the header count.
		View view = View.inflate(this, cn.tm.R.layout.activity_resource_libs, null);
		listView = (XListView) view.findViewById(cn.tm.R.id.lv_libs);
		btnExperience = (Button) view.findViewById(cn.tm.R.id.btn_experience);
		
		View headView = View.inflate(this, cn.tm.R.layout.activity_resource_libs_head, null);
		tvTitle = (TextView) headView.findViewById(cn.tm.R.id.tv_title);
		tvLocation = (TextView) headView.findViewById(cn.tm.R.id.tv_location);
		tvIndustry = (TextView) headView.findViewById(cn.tm.R.id.tv_industry);
		tvType = (TextView) headView.findViewById(cn.tm.R.id.tv_type);
		tvProvide = (TextView) headView.findViewById(cn.tm.R.id.tv_provide);
		tvProvideDesc = (TextView) headView.findViewById(cn.tm.R.id.tv_provide_desc);
		tvDescription = (TextView) headView.findViewById(cn.tm.R.id.tv_description);
		tvAuth = (TextView) headView.findViewById(cn.tm.R.id.tv_auth);
		
		gvImg = (MyGridView) headView.findViewById(cn.tm.R.id.gv_img);
		tvContactName = (TextView) headView.findViewById(cn.tm.R.id.tv_contact_name);
		lvContact = (ListViewToScrollView) headView.findViewById(cn.tm.R.id.lv_contact);
		llContact = (LinearLayout) headView.findViewById(cn.tm.R.id.ll_contact);
		ivHeadImg = (ImageView) headView.findViewById(cn.tm.R.id.iv_headimg);
		tvIndustryTip = (TextView) headView.findViewById(cn.tm.R.id.tv_industry_tip);
		imgLine = headView.findViewById(cn.tm.R.id.img_line);
		tvDescTip = (TextView) headView.findViewById(cn.tm.R.id.tv_desc_tip);
		descLine = headView.findViewById(cn.tm.R.id.desc_line);
		
		listView.addHeaderView(headView);
		// The progress HUD is created only once, so each request method can show and dismiss the
		// same instance.
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(ResourceLibsActivity.this);
		}
		return view;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		users = getUsers(ResourceLibsActivity.this);
		
		// Pull-to-refresh is turned off, which is why onRefresh is empty; only pull-up paging is
		// used.
		listView.setPullRefreshEnable(false);
		resourceMenu.setVisibility(View.VISIBLE);
		resourceFollowIcon.setVisibility(View.VISIBLE);
		resourceFollowIcon.setOnClickListener(this);
		znxIcon.setOnClickListener(this);
		
		// 获取传过来的值
		resources = (APResources) getIntent()
				.getSerializableExtra("APResources");
		// The first page asks for the window 0 to 10; onLoadMore then moves it forward in steps of
		// 10.
		start = 0;
		stop = 10;

		if (projectAdapter == null) {
			// The adapter starts with no data and is filled later by onProjectsLoaded.
			projectAdapter = new ProjectAdapter(ResourceLibsActivity.this,null,true);
			listView.setAdapter(projectAdapter);
		} else {
			projectAdapter.notifyDataSetChanged();
		}
		if (resources == null) {
			requestDetail();
		} else {
			// For companies, a description shows the description block; pictures alone leave the
			// layout defaults; with neither, the picture grid, description tip and divider are
			// hidden.
			if ("COMPANY".equals(resources.type)) {
				titleView.setText("企业资源库");
				// 排除无图片，无描述
				if (resources.description != null) {
					tvDescTip.setVisibility(View.VISIBLE);
					tvDescription.setVisibility(View.VISIBLE);
				} else if (resources.pics != null && resources.pics.length != 0) {

				} else {
					gvImg.setVisibility(View.GONE);
					tvDescTip.setVisibility(View.GONE);
					tvDescription.setVisibility(View.GONE);
					imgLine.setVisibility(View.GONE);
				}
			} else {
				// Clubs reuse the company layout with relabelled texts and no description; the tip
				// is made INVISIBLE rather than GONE, so it keeps its space above the picture
				// grid.
				titleView.setText("社团资源库");
				btnExperience.setText("活动经历");
				tvIndustryTip.setText("社团人数");
				tvDescription.setVisibility(View.GONE);
				if (resources.pics != null && resources.pics.length != 0) {
					tvDescTip.setVisibility(View.INVISIBLE);
					descLine.setVisibility(View.VISIBLE);
				} else {
					gvImg.setVisibility(View.GONE);
					tvDescTip.setVisibility(View.GONE);
					descLine.setVisibility(View.GONE);
				}
			}
			// 首先加载header数据
			fillHeader();
			// 根据id请求数据
			loadProjects();
		}
		// 上拉加载
		listView.setXListViewListener(this);
		//体验响应
		btnExperience.setOnClickListener(this);
		
		// Tapping a picture opens the zoom screen with the whole picture array plus the tapped
		// index, so the viewer can page between all pictures.
		gvImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ResourceLibsActivity.this,
						ZoomActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("uri", resources.pics);
				intent.putExtra("position", position);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		//项目列表
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracting the header count maps list rows onto resourceProjects; tapping the
				// single header gives -1, which is skipped.
				int resPosition=position - listView.getHeaderViewsCount();
				if (resPosition!=-1) {
					openProject(resPosition);
				}
			}
		});
	}

	/**
	 * Writes every header field from resources. It also sets the contact visibility and the follow
	 * icon from the current user and the resource, so it must run after both are loaded.
	 */
	private void fillHeader() {
		tvTitle.setText(resources.name);
		String location = "";
		// 省
		if (!TextUtils.isEmpty(resources.province)) {
			// Parts are joined with ".", so province "A", city "B" and school "C" give "A.B.C";
			// the school part is added only for non-company records.
			location = resources.province;
		}
		// 市
		if (!TextUtils.isEmpty(resources.city)) {
			location = location + "." + resources.city;
		}
		// 学校
		if (!"COMPANY".equals(resources.type)) {
			if (resources.school != null && resources.school.name != null) {
				location = location + "." + resources.school.name;
			}
		}
		tvLocation.setText(location);		
		//头像
		if (!TextUtils.isEmpty(resources.portrait)) {
			// Loads the portrait asynchronously; if loading fails, the default head image is
			// shown.
			BitmapUtils bitmapUtils=new BitmapUtils(this);
			bitmapUtils.configDefaultLoadFailedImage(cn.tm.R.drawable.head_portrait);
			bitmapUtils.display(ivHeadImg, resources.portrait);
		}
		// 行业
		if ("COMPANY".equals(resources.type)) {
			// Industry names are concatenated, each followed by two tabs, so the text ends with
			// trailing tabs.
			String industry = "";
			if (resources.industry != null) {
				for (int i = 0; i < resources.industry.size(); i++) {
					industry = industry + resources.industry.get(i).name
							+ "\t\t";
				}
			}
			tvIndustry.setText(industry);
		} else {
			try {
				// The scale string's first character is dropped, and the rest is parsed as a
				// 1-based index into getScaleOptions: a value like "x3" gives 3, index 2,
				// "20-49人". Any parse or range failure leaves the text unchanged.
				tvIndustry.setText(getScaleOptions().get(
						Integer.parseInt(resources.scale.substring(1)) - 1));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
		}
		// 零工类型
		String type = "";
		if (resources.supply != null) {
			for (int i = 0; i < resources.supply.size(); i++) {
				type = type + resources.supply.get(i).name + "\t\t";
			}
		}
		tvType.setText(type);
		// 可提供
		String provide = "";
		if (resources.service != null) {
			for (int i = 0; i < resources.service.size(); i++) {
				provide = provide + resources.service.get(i).name + "\t\t";
			}
		}
		tvProvide.setText(provide);
		// 可提供头衔
		tvProvideDesc.setText(resources.title);
		// 联系人
		tvContactName.setText(resources.contactName);
		// 资源库描述
		tvDescription.setText(resources.description);
		if (setpsAdapter == null) {
			if (resources.pics != null && resources.pics.length > 0) {
				gvImg.setVisibility(View.VISIBLE);
				setpsAdapter = new OnLineSetpsAdapter(ResourceLibsActivity.this,
						resources.pics, "OK");
				gvImg.setAdapter(setpsAdapter);
			} else {
				gvImg.setVisibility(View.GONE);
			}
		} else {
			setpsAdapter.setOnLineSteps(resources.pics);
			setpsAdapter.notifyDataSetChanged();
		}
		
		if (contactAdapter == null) {
			contactAdapter = new ContactAdapter();
			lvContact.setAdapter(contactAdapter);
		} else {
			contactAdapter.notifyDataSetChanged();
		}
		
		// Contacts are listed only when the user's authStatus is "SUCCESS"; otherwise a notice,
		// worded by resource type, replaces them.
		if (users!=null&&"SUCCESS".equals(users.authStatus)) {
			llContact.setVisibility(View.VISIBLE);
			tvAuth.setVisibility(View.GONE);
		}else {
			llContact.setVisibility(View.GONE);
			tvAuth.setVisibility(View.VISIBLE);
			if ("COMPANY".equals(resources.type)) {
				tvAuth.setText("仅认证用户可查看联系方式，若您尚未通过认证，可通过站内信联系企业");
			}else {
				tvAuth.setText("仅认证用户可查看联系方式，若您尚未通过认证，可通过站内信联系社团");
			}
		}
		
		//关注状态
		if ("YES".equals(resources.isFollow)) {
			resourceFollowIcon.setImageDrawable(getResources().getDrawable(cn.tm.R.drawable.yiguanzhu));
		}else {
			resourceFollowIcon.setImageDrawable(getResources().getDrawable(cn.tm.R.drawable.guanzhu));
		}
	}

	/**
	 * Club size labels in index order; the scale value in fillHeader selects one of these six
	 * entries by its number minus one.
	 */
	private ArrayList<String> getScaleOptions() {
		ArrayList<String> arrayList = new ArrayList<>();
		arrayList.add("3-9人");
		arrayList.add("10-19人");
		arrayList.add("20-49人");
		arrayList.add("50-99人");
		arrayList.add("100-199人");
		arrayList.add("200人以上");
		return arrayList;
	}

	/**
	 * 根据ID获取详情
	 */
	private void requestDetail() {
		// Requests the full record by id. On 200, onDetailLoaded fills the header and then loads
		// projects; on any other status, only the project list is requested.
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("resourceId", resources.id);
		mSVProgressHUD.showWithStatus("请稍候...");
		getResultData("/executors/resources/info", parms,
				new DataBackCallback() {

					@Override
					public void onDataBackListener(String result, int statusCode) {
						if (statusCode == 200) {
							// 对象填值
							onDetailLoaded(result);
						} else {
							// 加载项目列表
							loadProjects();
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dismisses a HUD still showing when returning from a screen that was started inside a
		// request callback.
		if (mSVProgressHUD!=null&&mSVProgressHUD.isShowing()) {
			mSVProgressHUD.dismiss();
		}
	}
	
	/**
	 * Requests the related projects for the current start/stop window. The HUD is shown only if it
	 * is not already up, because this method can run right after requestDetail has shown it.
	 */
	private void loadProjects() {
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("resourceId", resources.id);
		parms.put("start", String.valueOf(start));
		parms.put("stop", String.valueOf(stop));
		// 请求数据
		if (!mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		getResultData("/executors/resources/releated/projects", parms,
				new DataBackCallback() {

					@Override
					public void onDataBackListener(String result, int statusCode) {
						// 停止刷新状态
						stopListRefresh(listView);
						if (statusCode == 200) {
							listView.setPullLoadEnable(true);
							// 解析json数据
							onProjectsLoaded(result);
						} else {
							// On failure the window is pulled back so the next pull-up retries the
							// same page: after 10 to 20 fails, start is 10 and stop becomes 10;
							// onLoadMore then sets start 10, stop 20 again.
							stop -= 10;
							// 失败，如果未加载到数据，不显示提示上拉加载
							if (resourceProjects == null
									|| resourceProjects.size() == 0) {
								listView.setPullLoadEnable(false);
							} else {
								listView.setFootTextView(getResources()
										.getString(
												cn.tm.R.string.xlistview_footer_hint_nodata));
							}
						}
						mSVProgressHUD.dismiss();
					}
				});
	}
	
	/**
	 * 项目详情
	 */
	private void openProject(int position) {
		Map<String, String> parms = new HashMap<String, String>();
		// The position must already be header-adjusted, because it indexes resourceProjects
		// directly.
		parms.put("projectId", resourceProjects.get(position).id);
		mSVProgressHUD.showWithStatus("请稍候...");
		getResultData("/executors/resources/projects/info", parms,
				new DataBackCallback() {
					
					@Override
					public void onDataBackListener(String result, int statusCode) {
						if (statusCode == 200) {
							Gson gson = new Gson();
							ResourceProject resourceProject = null;
							try {
								// A parse failure leaves resourceProject null, and the detail
								// screen is still opened with that null extra.
								resourceProject = gson.fromJson(result,
										ResourceProject.class);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
							Intent intent = new Intent(ResourceLibsActivity.this,
									ProjectCurrentActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("ResourceProject", resourceProject);
							bundle.putSerializable("APResources", resources);
							intent.putExtras(bundle);
							startActivity(intent);
						}
						mSVProgressHUD.dismiss();
					}
				});
	}
	
	/**
	 * 活动经历
	 */
	private void openExperience() {
		// Fetches only the first ten experiences (0 to 10) and opens the experience screen
		// whatever the status. The list is attached only when the response parsed.
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("resourceId", resources.id);
		parms.put("start", String.valueOf(0));
		parms.put("stop", String.valueOf(10));
		// 请求数据
		mSVProgressHUD.showWithStatus("请稍候...");
		getResultData("/executors/resources/experiences", parms,
				new DataBackCallback() {

					@Override
					public void onDataBackListener(String result, int statusCode) {
						Intent intent = new Intent(ResourceLibsActivity.this,
								ExperienceActivity.class);
						if (statusCode == 200) {
							Gson gson = new Gson();
							List<ResourceProject> projects = null;
							try {
								projects = gson.fromJson(result,
										new TypeToken<List<ResourceProject>>() {
										}.getType());
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
							Bundle bundle = new Bundle();
							if (projects != null) {
								bundle.putSerializable("ResourceProjects",
										(Serializable) projects);
								intent.putExtras(bundle);
							}
						}
						intent.putExtra("type", resources.type);
						intent.putExtra("resourceId", resources.id);
						// 自己的资源：经历可添加、删除
						intent.putExtra("isDel", users != null && resources.id.equals(users.resourceId));
						startActivity(intent);
						mSVProgressHUD.dismiss();
					}
				});
	}
	
	/**
	 * 关注或取消关注资源
	 */
	private void toggleFollow() {
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("resourceId", resources.id);
		//判断当前关注状态，true 为关注，false 为取消
		if ("YES".equals(resources.isFollow)) {
			parms.put("follow", String.valueOf(false));
		}else {
			parms.put("follow", String.valueOf(true));
		}
		postResultData("/executors/resources/follows", parms, new DataBackCallback() {

			@Override
			public void onDataBackListener(String result, int statusCode) {
				// Only a 204 response flips the local flag and icon, so on failure the state stays
				// as it was.
				if (statusCode==204) {
					if ("YES".equals(resources.isFollow)) {
						resources.isFollow="NO";
						resourceFollowIcon.setImageDrawable(getResources().getDrawable(cn.tm.R.drawable.guanzhu));
						ToastUtils.showMessage(ResourceLibsActivity.this, "取消关注资源成功");
					}else {
						resources.isFollow="YES";
						resourceFollowIcon.setImageDrawable(getResources().getDrawable(cn.tm.R.drawable.yiguanzhu));
						ToastUtils.showMessage(ResourceLibsActivity.this, "关注资源成功");
					}
				}
				// The result code 2 with the current flag is set after every response, successful
				// or not, so the calling screen can sync its follow state.
				Intent i = new Intent();
				i.putExtra("isFollow", resources.isFollow);
				setResult(2, i);
			}
		});
	}
	
	/**
	 * 对象填值
	 */
	private void onDetailLoaded(String result) {
		// An empty or unparsable response keeps the previous resources value.
		if (!TextUtils.isEmpty(result)) {
			Gson gson = new Gson();
			try {
				resources = gson.fromJson(result, APResources.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		// Applies the same title and label switch as onViewsReady, but for clubs the picture grid
		// is always hidden here.
		if (resources != null && "COMPANY".equals(resources.type)) {
			titleView.setText("企业资源库");
		} else {
			titleView.setText("社团资源库");
			btnExperience.setText("活动经历");
			tvIndustryTip.setText("社团人数");
			tvDescTip.setVisibility(View.INVISIBLE);
			tvDescription.setVisibility(View.GONE);
			gvImg.setVisibility(View.GONE);
		}
		// 首先加载header数据
		fillHeader();
		// 根据id请求数据
		loadProjects();
	}
	
	private void onProjectsLoaded(String result) {
		List<ResourceProject> resourceProjects1 = null;
		Gson gson = new Gson();
		// Parsed pages are appended to the running list, not replacing it, and the whole list is
		// handed back to the adapter before refreshing.
		if (!TextUtils.isEmpty(result)) {
			try {
				resourceProjects1 = gson.fromJson(result,
						new TypeToken<List<ResourceProject>>() {
						}.getType());
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			if (resourceProjects1 != null) {
				if (resourceProjects == null) {
					resourceProjects = new ArrayList<>();
				}
				resourceProjects.addAll(resourceProjects1);
				projectAdapter.setResourceProjects(resourceProjects);
				projectAdapter.notifyDataSetChanged();
			}
		}
	}
	
	
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		// Advances the window by one page: start takes the old stop and stop grows by 10, so 0–10
		// becomes 10–20.
		start = stop;
		stop += 10;
		loadProjects();
	}

	
	/**
	 * Lists the resource's contacts, reading resources.contacts at call time, so
	 * notifyDataSetChanged after a new record shows the new contacts.
	 */
	class ContactAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return resources.contacts == null ? 0
					: resources.contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return getContact(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(ResourceLibsActivity.this,
						cn.tm.R.layout.item_publisher_contact, null);
				holder = new ViewHolder();
				holder.typeView = (TextView) convertView
						.findViewById(cn.tm.R.id.tv_contact_type);
				holder.contactView = (TextView) convertView
						.findViewById(cn.tm.R.id.tv_contact);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final APResources.Contact contact = getContact(position);
			// Each row shows a readable type label and the contact value; rows are recycled
			// through the ViewHolder tag.
			holder.typeView.setText(getContactTypeName(contact.type));
			holder.contactView.setText(contact.contact);
			//联系方式是电话，需要拨打
			if ("PHONE".equals(contact.type)) {
				// Phone numbers are highlighted and made tappable; the call is placed only after
				// the CALL_PHONE permission check passes.
				holder.contactView.setTextColor(getResources().getColor(cn.tm.R.color.nodataTip));
				holder.contactView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							if (PermissionUtils.requestPermission(ResourceLibsActivity.this, "android.permission.CALL_PHONE")) {
								Intent intent = new Intent("android.intent.action.CALL",Uri.parse("tel:" + contact.contact));  
								startActivity(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
			}else {
				// Clearing the listener matters because a recycled row may still carry a phone
				// row's call listener.
				holder.contactView.setOnClickListener(null);
				holder.contactView.setTextColor(getResources().getColor(cn.tm.R.color.dark_textcolor));
			}
			return convertView;
		}

		/**
		 * 获取联系方式
		 */
		public APResources.Contact getContact(int position) {
			// When authStatus is empty, a position equal to the list size is moved back to the
			// last contact; for example, position 3 in a 3-item list returns item 2.
			if (TextUtils.isEmpty(users.authStatus)
					&& resources.contacts != null
					&& position == resources.contacts.size()) {
				position--;
			}
			return resources.contacts == null ? null
					: resources.contacts.get(position);
		}
		
		class ViewHolder {
			TextView typeView;
			TextView contactView;
		}
		
		/**
		 * Maps contact type codes to labels; an unknown code gives an empty label.
		 */
		private String getContactTypeName(String type) {
			String typeName = "";
			if ("QQ".equals(type)) {
				typeName = "QQ";
			} else if ("WX".equals(type)) {
				typeName = "微信号";
			} else if ("PHONE".equals(type)) {
				typeName = "手机号";
			} else if ("TELEPHONE".equals(type)) {
				typeName = "电话号码";
			} else if ("EMAIL".equals(type)) {
				typeName = "邮箱";
			}
			return typeName;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case cn.tm.R.id.iv_resource_follow:
			toggleFollow();
			break;
		//站内信响应
		case cn.tm.R.id.iv_znx:
			// Fetches chat data for this resource and opens the chat with the resource id as uid;
			// the chat screen opens only on status 200, but the HUD is dismissed either way.
			mSVProgressHUD.showWithStatus("请稍候...");
			getNotifications(resources.id,new DataBackCallback() {
				
				@Override
				public void onDataBackListener(String result, int statusCode) {
					if (statusCode == 200) {
						ChatUsersInfo chatInfo = parseChatUsersInfoData(result);
						Intent intent = new Intent(ResourceLibsActivity.this,
								ChatActivity.class);
						intent.putExtra("uid", resources.id);
						Bundle bundle = new Bundle();
						bundle.putSerializable("chatInfo", chatInfo);
						intent.putExtras(bundle);
						
						LogUtils.logDebug("uid ---> "+resources.id);
						startActivity(intent);
					}
					mSVProgressHUD.dismiss();
				}
			});
			break;
		case cn.tm.R.id.btn_experience:
			openExperience();
			break;

		default:
			break;
		}
	}
	
}
