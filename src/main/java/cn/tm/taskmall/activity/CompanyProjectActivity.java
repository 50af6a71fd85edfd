/*
 * Builds a form for saving or publishing a company project together with the resource it belongs
 * to. onViewsReady reads an APResources, a ResourcesTypes and a ResourceProject from the launching
 * intent and copies the resource's fields, plus the other members as contacts, into the project.
 * fillViews then flags the matching entries in the shared ResourcesTypes lists and binds the
 * grids. Pickers for time, city, scale and industry write into fields such as startDate,
 * selectedAdcode, selectedScale and industryId1 to industryId3, and the two image grids share one
 * upload chain. Save and publish both run validateForm and then submitProject, whose result dialog
 * finishes this screen and hands the project back.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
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
 * 描述：此类描述的是：发布企业端当前项目界面
 */
public class CompanyProjectActivity extends BaseMenuDetailActivity implements View.OnClickListener {
    private LinearLayout startTimeLayout; // 项目起始时间
    private LinearLayout stopTimeLayout; // 项目结束时间
    private EditText titleEdit; // 项目主题输入框
    private TextView startTimeTipText; // 起始时间tip
    private TextView stopTimeTipText; // 结束时间tip
    private EditText projectDescriptionEdit; // 项目简介输入框
    private RadioButton neverRadio; // 无限期单选按钮
    private TextView locationText; // 所属地区所在的textview
    private TextView scaleText; // 企业规模所在的textview
    private TextView descriptionTipText; // 项目简介tip
    private TextView startTimeText; // 开始时间
    private TextView stopTimeText; // 结束时间
    private Button saveButton; // 保存按钮
    private Button publishButton; // 发布按钮
    private MyGridView seekTypeGrid; // 我们需要的gridview
    private EditText resourceDetailEdit; // 资源详情
    private MyGridView seekImageGrid; // 图片选择的gridview
    private EditText positionEdit; // 职位输入框
    private ListViewToScrollView contactListView; // 联系方式选择的listview

    private EditText provideEdit; // 我们提供
    private MyGridView typeGrid; // 类型
    private TextView industry1Text; // 行业1
    private TextView industry2Text; // 行业2
    private TextView industry3Text; // 行业3
    private MyGridView serviceGrid; // 提供服务
    private EditText descriptionEdit; // 项目描述
    private MyGridView imageGrid; // 中间选择的gridview


    // 选择图片
    private List<String> picUrls = new ArrayList<String>(); // 遍历图片
    /**
     * Set by whichever image grid was tapped last; uploadImageFile reads it to choose the target,
     * true meaning imageGrid and project.resourcePics, false meaning seekImageGrid and
     * project.pics.
     */
    private boolean editingResourcePics = false; // 是否上传的是资源图片
    private int clickedPicIndex; // 点击上传图片的位置
    private OnLineSetpsAdapter picsAdapter; // 我们需要的gridview适配器
    private ServiceAdapter serviceAdapter; // 提供服务的gridview适配器
    private OnLineSetpsAdapter resourcePicsAdapter; // 资源图片的gridview适配器

    // 提供服务的suspensionView
    private GridView serviceDialogGrid; // 服务选择弹框的gridview
    private SuspensionView serviceDialog; // 服务选择弹框
    private ScreeningAdapter serviceDialogAdapter; // 提供服务的gridview适配器
    /**
     * Filled from project.service in fillViews and rebuilt from the dialog's flagged entries on
     * confirm; submitProject sends its ids as the service parameter and copies it into
     * project.service.
     */
    private List<ResourcesTypes.Types> selectedServices; // 选中的服务项

    // 联系方式的selector
    private List<APResources.Contact> selectedContacts; // 选中的联系方式项
    /**
     * Positions in project.contacts whose checkbox is ticked, kept in tick order;
     * ContactCheckListener adds and removes entries and validateForm maps them back to contact
     * objects.
     */
    private List<Integer> selectedContactIndexes;
    private ContactAdapter contactAdapter; // 选择联系方式的listview适配器


    private ScreeningAdapter demandAdapter; // 需要的来源
    private ScreeningAdapter supplyAdapter; // 提供的详情
    private OptionsPickerView cityPicker; // 地区选择器
    /**
     * Keyed by province name; loadProvinces fills it from the area list.
     */
    private Map<String, String> provinceCodes; // 省份对应的provinceCode
    /**
     * Keyed by city name, and also by province name for provinces without children, so a lookup by
     * whatever name the picker shows yields an adcode.
     */
    private Map<String, String> cityCodes; // 市区对应的ccityCode
    private List<LocationAmap> provinces;
    /**
     * Parallel to provinceNames: entry i holds the city names of province i and is empty when that
     * province has no children.
     */
    private ArrayList<ArrayList<String>> cityNames = new ArrayList<>(); // 城市的名字
    private ArrayList<String> provinceNames = new ArrayList<>(); // 省份的名字
    /**
     * Both indexes stay at -1 when no earlier selection is found by name in initCityPicker.
     */
    private int selectedProvinceIndex = -1;
    private int selectedCityIndex = -1;
    /**
     * Written by the city picker callback or the restore step in initCityPicker; validateForm
     * refuses to continue while it is empty, and submitProject always sends it as adcode.
     */
    private String selectedAdcode; // 选择地区的adcode
    private String selectedProvince;
    private String selectedCity;

    private OptionsPickerView scalePicker; // 企业规模选择器
    /**
     * Code produced by companySizeToCode for the chosen label; submitProject sends it only when
     * non-empty, so the scale stays optional.
     */
    private String selectedScale;

    /**
     * Copies of the SUPPLY_DEMAND entries with isSelected cleared, so ticks in the "need" grid
     * stay apart from the "provide" grid, which binds the shared SUPPLY_DEMAND objects themselves.
     */
    private List<ResourcesTypes.Types> demandTypes; // 需要的资源数组
    private List<String> demandIds;// 我们需要的项目id
    private OptionsPickerView industryPicker;
    private ResourcesTypes resourceTypes;
    private TimePickerView timePicker; // 时间选择器

    /**
     * Industry ids for the three slots; an empty string means the placeholder row was picked, and
     * validateForm needs at least one of the three to be non-empty.
     */
    private String industryId1;
    private String industryId2;
    private String industryId3;
    /**
     * Which slot (1, 2 or 3) the industry picker callback writes into; onClick sets it before
     * showing the picker.
     */
    private int industryIndex;

    // 无限期选择
    private boolean neverChecked;
    private ResourceProject project;
    /**
     * Tells the single shared time picker callback whether the stop time or the start time is
     * being chosen.
     */
    private boolean pickingStopTime;


    /**
     * 描述：此方法总结的是：初始化视图
     */
    @Override
    public View createContentView() {
        // Inflates the form, looks up every view once and prepares the service dialog; the lists
        // created at the end must exist before fillViews and validateForm add to them.
        View view = View.inflate(this, R.layout.activity_company_project, null);
        provideEdit = (EditText) view.findViewById(R.id.et_provide);
        typeGrid = (MyGridView) view.findViewById(R.id.gv_type);
        industry1Text = (TextView) view.findViewById(R.id.tv_industry1);
        industry2Text = (TextView) view.findViewById(R.id.tv_industry2);
        industry3Text = (TextView) view.findViewById(R.id.tv_industry3);
        serviceGrid = (MyGridView) view.findViewById(R.id.gv_service);
        descriptionEdit = (EditText) view.findViewById(R.id.et_description);
        imageGrid = (MyGridView) view.findViewById(R.id.gv_img);
        saveButton = (Button) view.findViewById(R.id.btn_project_save);
        publishButton = (Button) view.findViewById(R.id.btn_project_save_publisher);
        titleEdit = (EditText) view.findViewById(R.id.et_title);
        projectDescriptionEdit = (EditText) view.findViewById(R.id.et_project_description);
        neverRadio = (RadioButton) view.findViewById(R.id.rb_never);
        startTimeLayout = (LinearLayout) view.findViewById(R.id.ll_start_time);
        startTimeTipText = (TextView) view.findViewById(R.id.tv_start_time_tip);
        startTimeText = (TextView) view.findViewById(R.id.tv_start_time);
        stopTimeLayout = (LinearLayout) view.findViewById(R.id.ll_stop_time);
        stopTimeTipText = (TextView) view.findViewById(R.id.tv_stop_time_tip);
        stopTimeText = (TextView) view.findViewById(R.id.tv_stop_time);
        locationText = (TextView) view.findViewById(R.id.tv_location);
        scaleText = (TextView) view.findViewById(R.id.tv_scale);
        descriptionTipText = (TextView) view.findViewById(R.id.tv_description_tip);
        seekTypeGrid = (MyGridView) view.findViewById(R.id.gv_seek_type);
        resourceDetailEdit = (EditText) view.findViewById(R.id.et_resources_deatil);
        seekImageGrid = (MyGridView) view.findViewById(R.id.gv_seek_img);
        positionEdit = (EditText) view.findViewById(R.id.et_position);
        contactListView = (ListViewToScrollView) view.findViewById(R.id.lv_public_contact);
        // mSVProgressHUD is reused when it already exists, so a second call does not replace the
        // indicator that a running upload may be showing.
        if (mSVProgressHUD == null) {
            mSVProgressHUD = new SVProgressHUD(this);
        }

        // 创建弹框的view
        View menuDialogView = View.inflate(CompanyProjectActivity.this,R.layout.service_dialog, null);
        TextView tv_title = (TextView)menuDialogView.findViewById(R.id.tv_title);
        tv_title.setText("提供服务");
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        menuDialogView.findViewById(R.id.ll_close).setOnClickListener(CompanyProjectActivity.this);
        serviceDialogGrid = (GridView) menuDialogView.findViewById(R.id.gv_service);
        menuDialogView.findViewById(R.id.tv_cancel).setOnClickListener(CompanyProjectActivity.this);
        menuDialogView.findViewById(R.id.tv_enter).setOnClickListener(CompanyProjectActivity.this);
        // Built only once, so repeated calls keep the same dialog instance.
        if (serviceDialog == null) {
            serviceDialog = new SuspensionView(CompanyProjectActivity.this, menuDialogView,
                    SuspensionView.AnimDirectionType.DOWN2TOP, SVProgressHUD.SVProgressHUDMaskType.Black);
        }
        // These collections are created only when null, so values added earlier are kept;
        // fillViews and validateForm rely on them being non-null.
        if (selectedServices == null) {
            selectedServices = new ArrayList<>();
        }
        if (selectedSupply==null){
            selectedSupply = new ArrayList<>();
        }
        if (demandTypes==null){
            demandTypes = new ArrayList<>();
        }
        if (selectedContactIndexes==null){
            selectedContactIndexes =new ArrayList<>();
        }
        return view;
    }

    /**
     * Created in createContentView and refilled by validateForm from the flagged entries of
     * supplyAdapter; submitProject sends its ids as supply.
     */
    private List<ResourcesTypes.Types> selectedSupply;


    @Override
    public void onViewsReady() {
        // Extras may be missing: resources and project fall back to empty objects, but
        // resourceTypes is not defaulted, and fillViews reads its SUPPLY_DEMAND, SERVICE and
        // INDUSTRY lists directly.
        super.onViewsReady();
        this.titleView.setText("当前项目");
        Intent intent = getIntent();
        APResources resources=(APResources) intent.getSerializableExtra("APResources");
        resourceTypes= (ResourcesTypes) intent.getSerializableExtra("ResourcesTypes");
        project = (ResourceProject) intent.getSerializableExtra("ResourceProject");
        if (resources==null){
            resources=new APResources();
        }
        if (project==null){
            project = new ResourceProject();
        }
        users = getUsers(this);
        // The resource's fields overwrite whatever the passed project held for them, so the
        // resource part of the form always starts from the APResources extra.
        project.resourceTitle=resources.title;
        project.resourcePics=resources.pics;
        project.resourceDescription=resources.description;
        project.industry=resources.industry;
        project.supply=resources.supply;
        project.service=resources.service;
        project.adept=resources.adept;
        project.contacts=resources.contacts;
        // Each member whose id differs from the current user's becomes a PHONE contact marked
        // belongs MEMBER and is appended to project.contacts. The loop adds nothing when users is
        // null or has an empty id. submitProject later sends these MEMBER contacts under their own
        // key.
        if (resources.members!=null){
            for (int i = 0; i < resources.members.size(); i++) {
                if (users!=null&&!TextUtils.isEmpty(users.id)&&!users.id.equals(resources.members.get(i).id)){
                    APResources.Contact contact = resources.new Contact();
                    contact.id=resources.members.get(i).id;
                    contact.contact=resources.members.get(i).username;
                    contact.contactName=resources.members.get(i).name;
                    contact.type="PHONE";
                    contact.belongs="MEMBER";
                    if (project.contacts ==null){
                        project.contacts=new ArrayList<>();
                        project.contacts.add(contact);
                    }else {
                        project.contacts.add(contact);
                    }
                }
            }
        }

        users = getUsers(this);
        loadProvinces();
        initScalePicker(); // 获取公司的大小
        // One time picker serves both fields; pickingStopTime, set by the click listeners below,
        // decides which field the callback updates.
        if (timePicker == null) {
            timePicker = new TimePickerView(this, TimePickerView.Type.ALL);
        }
        // 设置属性
        timePicker.setCancelable(true);
        timePicker.setCyclic(true);
        // 时间选择后回调
        timePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // A start time is refused when a stop time is shown and stopDate is not after it;
                // with stop at 10:00, picking 10:00 as start is refused because equal counts as
                // too late.
                if (!pickingStopTime) {
                    if (!TextUtils.isEmpty(stopTimeText.getText().toString()) && stopDate.getTime() <= date.getTime()) {
                        ToastUtils.showMessage(CompanyProjectActivity.this, "起始时间不能大于结束时间");
                    } else {
                        startDate = date;
                        startTimeText.setText(getTime(date));
                        startTimeTipText.setTextColor(getResources().getColor(R.color.dark_textcolor));
                    }
                } else {
                    // 判断结束时间是否 > 开始时间
                    if (TextUtils.isEmpty(startTimeText.getText().toString())) {
                        ToastUtils.showMessage(CompanyProjectActivity.this, "请先选择开始时间");
                    } else if (startDate.getTime() >= date.getTime()) {
                        ToastUtils.showMessage(CompanyProjectActivity.this, "结束时间不能小于开始时间");
                    } else {
                        stopDate = date;
                        stopTimeText.setText(getTime(date));
                        stopTimeTipText.setTextColor(getResources().getColor(R.color.dark_textcolor));

                    }
                }
            }
        });
        // 点击开始时间的时候
        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(CompanyProjectActivity.this);
                pickingStopTime = false;
                if (startDate == null) {
                    timePicker.setTime(new Date());
                } else {
                    timePicker.setTime(startDate);
                }
                timePicker.show();
            }
        });
        // 点击结束时间的时候
        stopTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(CompanyProjectActivity.this);
                if (stopDate == null) {
                    // 三天之后的时间
                    timePicker.setTime(new Date(System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000));
                } else {
                    timePicker.setTime(stopDate);
                }
                pickingStopTime = true;
                timePicker.show();
            }
        });

        // Must run after the resource fields and member contacts have been copied into project,
        // because the adapters bind those lists and arrays directly.
        fillViews();

        // 所属行业的点击事件
        industry1Text.setOnClickListener(this);
        industry2Text.setOnClickListener(this);
        industry3Text.setOnClickListener(this);
        scaleText.setOnClickListener(this);
        publishButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        neverRadio.setOnClickListener(this);
        // 图片选择
        seekImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                LogUtils.logInfo("item-->" + position);
                // Upload limit per grid is 9; tapping at or past the end with n pictures allows 9
                // - n more, so 4 pictures allow 5 and 9 pictures stop with a toast.
                int imageNumbers = 9;
                editingResourcePics = false;
                clickedPicIndex = position;
                // Re-read from the adapter so counts include pictures uploaded since the screen
                // opened.
                project.pics = picsAdapter.getOnlineSteps();
                if (project.pics != null && position >= project.pics.length) {
                    if (project.pics.length >= 9) {
                        ToastUtils.showMessage(CompanyProjectActivity.this, "最多上传9张图片");
                        return; // 图片上传满了，，不能在继续的选择图片了
                    } else {
                        // 计算张数
                        imageNumbers = 9 - project.pics.length; // 添加图片，要考虑以前是否上传过
                    }
                }
                // With no pictures, any tap opens the camera/album sheet; otherwise only the
                // position equal to the array length does, and a lower position opens ZoomActivity
                // with the whole array and the tapped index.
                if (project.pics == null) {
                    setTheme(R.style.ActionSheetStyleIOS7);
                    showActionSheet(new String[] { "拍照", "从相册选取" }, imageNumbers);
                } else {
                    if (position == project.pics.length) {
                        setTheme(R.style.ActionSheetStyleIOS7);
                        showActionSheet(new String[] { "拍照", "从相册选取" }, imageNumbers);
                    } else {
                        Intent intent = new Intent(CompanyProjectActivity.this, ZoomActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("uri", project.pics);
                        intent.putExtra("position", position);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
        });

        // Same flow as the other grid, but it targets the resource pictures and sets
        // editingResourcePics to true so the upload lands in project.resourcePics.
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                int imageNumbers = 9;
                editingResourcePics = true;
                clickedPicIndex = position;
                project.resourcePics = resourcePicsAdapter.getOnlineSteps();
                if (project.resourcePics != null && position >= project.resourcePics.length) {
                    if (project.resourcePics.length >= 9) {
                        ToastUtils.showMessage(CompanyProjectActivity.this, "最多上传9张图片");
                        return; // 图片上传满了，，不能在继续的选择图片了
                    } else {
                        // 计算张数
                        imageNumbers = 9 - project.resourcePics.length; // 添加图片，要考虑以前是否上传过
                    }
                }
                if (project.resourcePics == null) {
                    setTheme(R.style.ActionSheetStyleIOS7);
                    showActionSheet(new String[] { "拍照", "从相册选取" }, imageNumbers);
                } else {
                    if (position == project.resourcePics.length) {
                        setTheme(R.style.ActionSheetStyleIOS7);
                        showActionSheet(new String[] { "拍照", "从相册选取" }, imageNumbers);
                    } else {
                        Intent intent = new Intent(CompanyProjectActivity.this, ZoomActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("uri", project.resourcePics);
                        intent.putExtra("position", position);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }

                }
            }
        });

        // 提供服务
        serviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The last two positions act as controls: the last clears every chosen service,
                // and the one before it opens the selection dialog.
                if (position == serviceAdapter.getCount() - 1) {
                    selectedServices.clear();
                    serviceAdapter.setData(null);
                    serviceAdapter.notifyDataSetChanged();
                } else if (position == serviceAdapter.getCount() - 2) {
                    // 显示选择的弹出窗口
                    if (serviceDialog != null) {
                        // Rebuilds the dialog's flags from the services the grid shows, so ticks
                        // changed and then cancelled in the dialog, or cleared by the control
                        // above, do not reappear.
                        syncServiceSelection();
                        serviceDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Copies project values into the views and restores selections by matching ids against the
     * shared ResourcesTypes lists; each adapter is created on the first call and refreshed on
     * later ones.
     */
    private void fillViews() {
        provideEdit.setText(project.resourceTitle);
        descriptionEdit.setText(project.resourceDescription);
        // 提供服务
        if (serviceAdapter == null) {
            // Starts out showing project.service; after the dialog is confirmed, onClick swaps in
            // selectedServices.
            serviceAdapter = new ServiceAdapter(CompanyProjectActivity.this, project.service);
            serviceGrid.setAdapter(serviceAdapter);
        } else {
            serviceAdapter.notifyDataSetChanged();
        }

        if (resourcePicsAdapter == null) {
            resourcePicsAdapter = new OnLineSetpsAdapter(CompanyProjectActivity.this, project.resourcePics, null);
            imageGrid.setAdapter(resourcePicsAdapter);
        } else {
            resourcePicsAdapter.setOnLineSteps(project.resourcePics);
            resourcePicsAdapter.notifyDataSetChanged();
        }
        if (picsAdapter == null) {
            picsAdapter = new OnLineSetpsAdapter(CompanyProjectActivity.this, project.pics, null);
            seekImageGrid.setAdapter(picsAdapter);
        } else {
            picsAdapter.setOnLineSteps(project.pics);
            picsAdapter.notifyDataSetChanged();
        }
        // Reset to the placeholder first, so a slot with no matching industry still shows the
        // placeholder.
        industry1Text.setText("请选择");
        industry2Text.setText("请选择");
        industry3Text.setText("请选择");
        // Sets isSelected on the shared SUPPLY_DEMAND entries whose id matches; supplyAdapter
        // binds that same list, so these show as ticked in the "provide" grid.
        if (project.supply!=null){
            for (int i = 0; i < project.supply.size(); i++) {
                for (int j = 0; j < resourceTypes.SUPPLY_DEMAND.size(); j++) {
                    if (project.supply.get(i).id.equals(resourceTypes.SUPPLY_DEMAND.get(j).id)){
                        resourceTypes.SUPPLY_DEMAND.get(j).isSelected=true;
                        break;
                    }
                }
            }
        }
        // Matching entries of the shared SERVICE list are both flagged and added to
        // selectedServices, which validateForm requires to be non-empty.
        if (project.service!=null){
            for (int i = 0; i < project.service.size(); i++) {
                for (int j = 0; j < resourceTypes.SERVICE.size(); j++) {
                    if (project.service.get(i).id.equals(resourceTypes.SERVICE.get(j).id)){
                        selectedServices.add(resourceTypes.SERVICE.get(j));
                        resourceTypes.SERVICE.get(j).isSelected=true;
                        break;
                    }
                }
            }
        }
        // A position in project.industry picks the slot (0 to slot 1, up to 2 to slot 3), and only
        // ids found in INDUSTRY fill it; with [A, unknown, C] slots 1 and 3 fill and slot 2 keeps
        // the placeholder.
        if (project.industry!=null){
            for (int i = 0; i < project.industry.size(); i++) {
                for (int j = 0; j < resourceTypes.INDUSTRY.size(); j++) {
                    if (project.industry.get(i).id.equals(resourceTypes.INDUSTRY.get(j).id)){
                        if (i==0){
                            industryId1=project.industry.get(i).id;
                            industry1Text.setText(project.industry.get(i).name);
                        }else if (i==1){
                            industryId2=project.industry.get(i).id;
                            industry2Text.setText(project.industry.get(i).name);
                        }else if (i==2){
                            industryId3=project.industry.get(i).id;
                            industry3Text.setText(project.industry.get(i).name);
                        }
                        break;
                    }
                }
            }
        }
        // Copies rather than references, so ticking an item in the "need" grid does not flag the
        // same SUPPLY_DEMAND object used by the "provide" grid.
        for (int i = 0; i < resourceTypes.SUPPLY_DEMAND.size(); i++) {
            ResourcesTypes.Types types = resourceTypes.new Types();
            types.name=resourceTypes.SUPPLY_DEMAND.get(i).name;
            types.id=resourceTypes.SUPPLY_DEMAND.get(i).id;
            types.isSelected=false;
            demandTypes.add(types);
        }
        // 我们需要
        if (demandAdapter == null) {
            demandAdapter = new ScreeningAdapter(CompanyProjectActivity.this, demandTypes);
            seekTypeGrid.setAdapter(demandAdapter);
        } else {
            demandAdapter.setData(demandTypes);
            demandAdapter.notifyDataSetChanged();
        }

        // 我们提供
        if (supplyAdapter == null) {
            supplyAdapter = new ScreeningAdapter(CompanyProjectActivity.this, resourceTypes.SUPPLY_DEMAND);
            typeGrid.setAdapter(supplyAdapter);
        } else {
            supplyAdapter.setData(resourceTypes.SUPPLY_DEMAND);
            supplyAdapter.notifyDataSetChanged();
        }
        // 服务选择
        if (serviceDialogAdapter == null) {
            serviceDialogAdapter = new ScreeningAdapter(CompanyProjectActivity.this, resourceTypes.SERVICE);
            serviceDialogGrid.setAdapter(serviceDialogAdapter);
        } else {
            serviceDialogAdapter.notifyDataSetChanged();
        }
        // The contact list reads project.contacts directly, including the member contacts added in
        // onViewsReady.
        if (contactAdapter == null) {
            contactAdapter = new ContactAdapter();
            contactListView.setAdapter(contactAdapter);
        } else {
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 初始化省份和城市的名字以及对应的adcode
     */
    private void loadProvinces() {

        provinces = LocationUtils.loadAreaList(CompanyProjectActivity.this);
        provinceCodes = new HashMap<String, String>();
        cityCodes = new HashMap<String, String>();
        for (int i = 0; i < provinces.size(); i++) { // 添加省份的code和adcode
            ArrayList<String> name = new ArrayList<String>();
            provinceNames.add(provinces.get(i).name); // 省份的名字
            provinceCodes.put(provinces.get(i).name, provinces.get(i).adcode); // 省份的adcode
            // 如果省份下面有城市，则添加城市的adcode
            if (provinces.get(i).children.size() > 0) {
                for (int j = 0; j < provinces.get(i).children.size(); j++) {
                    name.add(provinces.get(i).children.get(j).name);
                    cityCodes.put(provinces.get(i).children.get(j).name, provinces.get(i).children.get(j).adcode);
                }
            } else { // 如果省份下面没有城市，则添加省份的adcode
                cityCodes.put(provinces.get(i).name, provinces.get(i).adcode);
            }
            // 加入该省份下的城市名字
            cityNames.add(name);

        }
        initCityPicker();
    }

    private void initCityPicker() {
        // Two-level picker: the first wheel is provinceNames and the second is the cityNames entry
        // at the same index.
        cityPicker = new OptionsPickerView<String>(CompanyProjectActivity.this);
        // 设置属性
        cityPicker.setCancelable(true);
        cityPicker.setPicker(provinceNames, cityNames, true);
        cityPicker.setTitle("选择城市");
        cityPicker.setCyclic(false, false, false);
        // Restores an earlier selection from selectedProvince and selectedCity by name; any
        // exception from these lookups, such as get(0) on a province with no cities, is caught so
        // picker setup goes on.
        try {
            if (!TextUtils.isEmpty(selectedProvince)) {
                for (int i = 0, s = provinceNames.size(); i < s; i++) {
                    if (selectedProvince.equals(provinceNames.get(i))) {
                        selectedProvinceIndex = i;
                        break;
                    }
                }
            }
            // When the city name is not found, the adcode falls back to the province's first city;
            // when only a province is known, its first city is shown and used.
            if (!TextUtils.isEmpty(selectedCity) && selectedProvinceIndex != -1) {
                for (int i = 0, s = cityNames.get(selectedProvinceIndex).size(); i < s; i++) {
                    if (selectedCity.equals(cityNames.get(selectedProvinceIndex).get(i))) {
                        selectedAdcode = cityCodes.get(selectedCity);
                        selectedCityIndex = i;
                        break;
                    }
                }
                locationText.setText(selectedProvince + selectedCity);
                if (selectedCityIndex == -1) {
                    selectedAdcode = cityCodes.get(cityNames.get(selectedProvinceIndex).get(0));
                } else {
                    selectedAdcode = cityCodes.get(cityNames.get(selectedProvinceIndex).get(selectedCityIndex));
                }
                cityPicker.setSelectOptions(selectedProvinceIndex, selectedCityIndex);
            } else if (selectedProvinceIndex != -1) {
                locationText.setText(selectedProvince + cityNames.get(selectedProvinceIndex).get(0));
                cityPicker.setSelectOptions(selectedProvinceIndex, 0);
                selectedAdcode = cityCodes.get(cityNames.get(selectedProvinceIndex).get(0));
            }
        } catch (Exception e) {
        }
        // 添加事件：选择一个城市后，把adcode保存在selectedAdcode，并记录所选的省份和城市
        cityPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // options1 indexes provinceNames and option2 the matching cityNames entry;
                // options3 is not used.
                String tx = "";
                // Provinces with cities show "province + city". An empty city name gives fixed
                // codes for two named provinces and leaves selectedAdcode unchanged for others.
                // Provinces with no cities use cityCodes keyed by the province name, as
                // loadProvinces stored it.
                if (cityNames.get(options1) != null && cityNames.get(options1).size() > 0) {
                    tx = provinceNames.get(options1) + cityNames.get(options1).get(option2);
                    if (TextUtils.isEmpty(cityNames.get(options1).get(option2))) {
                        if ("全国".equals(provinceNames.get(options1))) {
                            selectedAdcode = "000000";
                        } else if ("线上".equals(provinceNames.get(options1))) {
                            selectedAdcode = "000001";
                        }
                    } else {
                        selectedAdcode = cityCodes.get(cityNames.get(options1).get(option2));
                    }
                    // project.city is set only when the province has cities; project.province is
                    // set for every choice.
                    project.city=cityNames.get(options1).get(option2);
                } else {
                    tx = provinceNames.get(options1);
                    selectedAdcode = cityCodes.get(tx);
                }
                project.province=provinceNames.get(options1);
                locationText.setText(tx);
            }
        });

        // 城市选择
        locationText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                KeyboardUtils.hideKeyboard(CompanyProjectActivity.this);
                cityPicker.show();
            }
        });
    }

    /**
     * 描述：此方法总结的是：初始化企业规模选择器
     */
    private void initScalePicker() {
        if (scalePicker == null) {
            scalePicker = new OptionsPickerView<String>(this);
            scalePicker.setPicker(getCompanySizeOptions());
            scalePicker.setCyclic(false);
            scalePicker.setCancelable(true);
        }
        // 规模选择后回调
        scalePicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // Looks the label up again by index in a fresh getCompanySizeOptions list, then
                // stores its code for the request and shows the label.
                ArrayList<String> list = getCompanySizeOptions();
                selectedScale = companySizeToCode(list.get(options1));
                scaleText.setText(list.get(options1));
            }
        });
    }

    /**
     * 描述：此方法总结的是：处理选择图片、拍照以及发布结果的回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent mIntent) {
        if (requestCode == 8) {
            if (mIntent != null && resultCode == RESULT_OK) {
                // Only the path at pathIndex is uploaded here; uploadImageFile moves pathIndex
                // forward and starts each next upload after the previous one succeeds.
                mUploadImgPath = mIntent.getStringArrayListExtra("select_result");
                if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
                    // 上传图片
                    uploadPicture(mUploadImgPath.get(pathIndex));
                }
            }
        } else if (requestCode == 7) {
            if (hasSdcard()) {
                // Reads a fixed file name in external storage and uploads it only if it exists.
                tempFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.png"); // 获取Bitmap文件地址
                if (tempFile.exists()) { // 判断文件是否存在
                    LogUtils.logDebug("拍照" + Uri.fromFile(tempFile)); // 加载file
                    uploadPicture(tempFile.getPath());
                }
            } else {
                ToastUtils.showMessage(this, "未找到存储卡，无法存储照片！");
            }
        } else if (resultCode == 1 && requestCode == 4) {
            // Returns the project, now carrying the server id and the submitted values, to the
            // caller with result code 3 and closes this screen.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("ResourceProject", project);
            intent.putExtras(bundle);
            setResult(3, intent);
            finish(CompanyProjectActivity.this);
        }
        super.onActivityResult(requestCode, resultCode, mIntent);
    }

    /**
     * 上传图片至服务器
     * @param path
     */
    private void uploadPicture(final String path) {
        if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
            mSVProgressHUD.showWithStatus("正在上传图片...");
        }
        try {
            getImageToken(null, new BaseActivity.DataBackCallback() {
                @Override
                public void onDataBackListener(String imageToken, int state) {
                    // Only state 200 goes on to upload the file with the token; any other state
                    // just hides the indicator and stops the chain.
                    if (state == 200) {
                        uploadImageFile(imageToken, path);
                    } else {
                        mSVProgressHUD.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            // If the request throws, the camera temp file is deleted when present.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Parses the token JSON into Images, passing null on a syntax error, uploads the file, and on
     * success appends the returned URL to the grid chosen by editingResourcePics.
     */
    protected void uploadImageFile(final String imgInfo, final String imgPath) {
        Gson gson = new Gson();
        Images images;
        try {
            images = gson.fromJson(imgInfo, Images.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            images = null;
        }
        upload(images, imgPath, ".jpg", new BaseActivity.DataBackCallback() {
            @Override
            public void onDataBackListener(String imgUrl, int state) {
                // A non-empty URL counts as success; an empty one shows a failure toast, hides the
                // indicator and stops the remaining uploads.
                if (!imgUrl.equals("")) {
                    String[] picStringUrl;
                    if (picUrls.size() > 0) {
                        picUrls.clear();
                    }
                    // Rebuilds the array as existing URLs plus the new one: with [a, b] already
                    // shown and c returned, project and adapter get [a, b, c].
                    if (editingResourcePics) {
                        picStringUrl = resourcePicsAdapter.getOnlineSteps();
                    } else {
                        picStringUrl = picsAdapter.getOnlineSteps();
                    }
                    if (picStringUrl != null) {
                        for (int j = 0; j < picStringUrl.length; j++) {
                            picUrls.add(picStringUrl[j]);
                        }
                    }
                    picUrls.add(imgUrl);
                    String[] imgUrls = new String[picUrls.size()];
                    for (int i = 0; i < picUrls.size(); i++) {
                        imgUrls[i] = picUrls.get(i);
                    }
                    if (editingResourcePics) {
                        project.resourcePics = imgUrls;
                        resourcePicsAdapter.setOnLineSteps(project.resourcePics);
                        resourcePicsAdapter.notifyDataSetChanged();
                    } else {
                        project.pics = imgUrls;
                        picsAdapter.setOnLineSteps(project.pics);
                        picsAdapter.notifyDataSetChanged();
                    }
                    // Chains through mUploadImgPath: with three paths, pathIndex goes 0, 1, 2 and
                    // the success toast appears after the third upload.
                    if (pathIndex < mUploadImgPath.size() - 1) {
                        pathIndex++;
                        uploadPicture(mUploadImgPath.get(pathIndex));
                    } else {
                        ToastUtils.showMessage(CompanyProjectActivity.this, "图片上传成功");
                        if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                            mSVProgressHUD.dismiss();
                        }
                    }
                } else {
                    ToastUtils.showMessage(CompanyProjectActivity.this, "图片上传失败");
                    if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                        mSVProgressHUD.dismiss();
                    }
                }
            }
        });
    }


    /**
     * 描述：此方法总结的是：同步提供服务
     */
    private void syncServiceSelection() {
        for (int i = 0; i < resourceTypes.SERVICE.size(); i++) {
            if (resourceTypes.SERVICE.get(i).isSelected) {
                resourceTypes.SERVICE.get(i).isSelected = false;
            }
        }
        // getData can be null after the clear control passed null to setData, and then no flag is
        // set.
        if (serviceAdapter.getData()!=null){
            for (int i = 0; i < serviceAdapter.getData().size(); i++) {
                for (int j = 0; j < resourceTypes.SERVICE.size(); j++) {
                    if (serviceAdapter.getData().get(i).id.equals(resourceTypes.SERVICE.get(j).id)){
                        resourceTypes.SERVICE.get(j).isSelected=true;
                        break;
                    }
                }
            }
        }

        serviceDialogAdapter = null;
        serviceDialogAdapter = new ScreeningAdapter(CompanyProjectActivity.this,resourceTypes.SERVICE);
        serviceDialogGrid.setAdapter(serviceDialogAdapter);
    }

    /**
     * 描述：此方法总结的是：展示选择行业
     * 参数：TextView industry：目标选择的textview
     */
    private void showIndustryPicker(final TextView industry) {
        if (industryPicker == null) {
            industryPicker = new OptionsPickerView<String>(CompanyProjectActivity.this);
        }
        // 设置属性
        industryPicker.setPicker(buildIndustryNames());
        industryPicker.setCyclic(false);
        industryPicker.setCancelable(true);
        // 行业选择后回调
        industryPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                industry.setText(buildIndustryNames().get(options1));
                // Row 0 is the placeholder and clears the slot to an empty string; row k maps to
                // INDUSTRY.get(k - 1), so the third row (index 2) stores the second industry's id.
                if (options1!=0){
                    if (industryIndex==1){
                        industryId1=resourceTypes.INDUSTRY.get(options1-1).id;
                    }else if (industryIndex==2){
                        industryId2=resourceTypes.INDUSTRY.get(options1-1).id;
                    }else if (industryIndex==3){
                        industryId3=resourceTypes.INDUSTRY.get(options1-1).id;
                    }
                }else {
                    if (industryIndex==1){
                        industryId1="";
                    }else if (industryIndex==2){
                        industryId2="";
                    }else if (industryIndex==3){
                        industryId3="";
                    }
                }
            }

        });
    }

    /**
     * The placeholder row comes first, shifting every industry up by one; with no resourceTypes,
     * only the placeholder is returned.
     */
    private ArrayList<String> buildIndustryNames() {
        ArrayList<String> arrays = new ArrayList<String>();
        arrays.add("请选择");
        if (resourceTypes!=null){
            for (int i = 0; i < resourceTypes.INDUSTRY.size(); i++) {
                arrays.add(resourceTypes.INDUSTRY.get(i).name);
            }
        }
        return arrays;
    }


    /**
     * 描述：此方法总结的是：表单验证
     */
    private boolean validateForm() {
        boolean isOk = false;
        if (demandIds==null){
            demandIds=new ArrayList<>();
        }else {
            demandIds.clear();
        }
        if (project.demand==null){
            project.demand= new ArrayList<>();
        }
        // Collects the ids of ticked "need" entries into demandIds, which is rebuilt on each call,
        // and appends the entries to project.demand.
        for (int i = 0; i < demandAdapter.getData().size(); i++) {
            if (demandAdapter.getData().get(i).isSelected){
                demandIds.add(demandAdapter.getData().get(i).id);
                project.demand.add(demandAdapter.getData().get(i));
            }
        }
        selectedSupply.clear();
        for (int i = 0; i < supplyAdapter.getData().size(); i++) {
            if (supplyAdapter.getData().get(i).isSelected){
                selectedSupply.add(supplyAdapter.getData().get(i));
            }
        }
        if (selectedContacts==null){
            selectedContacts =new ArrayList<>();
        }else {
            selectedContacts.clear();
        }
        // Maps ticked positions to contact objects in tick order; a contact ticked second comes
        // second in the request.
        for (int i = 0; i < selectedContactIndexes.size(); i++) {
            selectedContacts.add(project.contacts.get(selectedContactIndexes.get(i)));
        }
        // 项目主题不能为空
        if (TextUtils.isEmpty(titleEdit.getText().toString())) {
            ToastUtils.showMessage(this, "项目主题不能为空");
        } else if (!TextUtils.isEmpty(titleEdit.getText().toString()) && isContains(titleEdit.getText().toString())) {
            ToastUtils.showMessage(this, "项目主题中不能包含\" ' \\符号");
        } else if (TextUtils.isEmpty(projectDescriptionEdit.getText().toString())) {

            ToastUtils.showMessage(this, "项目简介不能为空");
        } else if (!TextUtils.isEmpty(projectDescriptionEdit.getText().toString())
                && isContains(projectDescriptionEdit.getText().toString())) {

            ToastUtils.showMessage(this, "项目简介中不能包含\" ' \\符号");
        } else if (!neverRadio.isChecked() && TextUtils.isEmpty(startTimeText.getText().toString())) { // 请选择开始时间
            ToastUtils.showMessage(this, "起始时间不能为空");
        } else if (!neverRadio.isChecked() && TextUtils.isEmpty(stopTimeText.getText().toString())) { // 请选择结束时间
            ToastUtils.showMessage(this, "结束时间不能为空");
        } else if (TextUtils.isEmpty(selectedAdcode)) { // 请选择所属区域
            ToastUtils.showMessage(this, "请选择地区");
        } else if (TextUtils.isEmpty(provideEdit.getText().toString())) { // 我们提供
            ToastUtils.showMessage(this, "我们提供不能为空");
        } else if (!TextUtils.isEmpty(provideEdit.getText().toString()) && isContains(provideEdit.getText().toString())) {
            ToastUtils.showMessage(this, "我们提供中不能包含\" ' \\符号");
        } else if (selectedSupply.size()==0) {
            ToastUtils.showMessage(this, "请选择提供类型");
        } else if (TextUtils.isEmpty(industryId1)&&TextUtils.isEmpty(industryId2)&&TextUtils.isEmpty(industryId3)) { // 选择所属行业
            ToastUtils.showMessage(this, "请至少选择一个所属行业");
        } else if (selectedServices.size()==0) { // 选择提供服务
            ToastUtils.showMessage(this, "请选择提供服务");
        } else if (demandIds.size()==0) {
            ToastUtils.showMessage(this, "请选择寻求资源");
        } else if (TextUtils.isEmpty(resourceDetailEdit.getText().toString())) {
            ToastUtils.showMessage(this, "资源详情不能为空");
        } else if (!TextUtils.isEmpty(resourceDetailEdit.getText().toString())
                && isContains(resourceDetailEdit.getText().toString())) {
            ToastUtils.showMessage(this, "资源详情中不能包含\" ' \\符号");
        } else if (TextUtils.isEmpty(positionEdit.getText().toString())) { // 职位信息
            ToastUtils.showMessage(this, "职位不能为空");
        } else if (!TextUtils.isEmpty(positionEdit.getText().toString())
                && isContains(positionEdit.getText().toString())) {
            ToastUtils.showMessage(this, "职位中不能包含\" ' \\符号");
        } else if (selectedContacts.size()==0) { // 联系方式
            ToastUtils.showMessage(this, "请选择公开的联系方式");
        } else {
            isOk = true;
        }
        return isOk;
    }




    /**
     * 描述：此方法总结的是：提交数据保存草稿或者是发布
     * 参数：boolean isSave：是否保存为草稿
     */
    private void submitProject(final boolean isSave) {
        Gson gson = new Gson();
        mSVProgressHUD.showWithStatus("请稍候...");
        String url;
        if (isSave){
             url = "/publishers/resources/projects/saves";
        }else {
             url = "/publishers/resources/projects";
        }
        Map<String, String> params = new HashMap<String, String>();
        // An empty string is sent when the current user has no resourceId.
        params.put("resourceId", users.resourceId==null?"":users.resourceId); // 资源ID
        params.put("title", titleEdit.getText().toString()); // 项目主题
        project.title=titleEdit.getText().toString();
        if (!TextUtils.isEmpty(projectDescriptionEdit.getText().toString())) { // 项目简介
            project.description= projectDescriptionEdit.getText().toString();
            // Each line separator becomes a backslash followed by n, because the Java literal
            // "\\\\n" is a regex replacement that emits one backslash: "a" + newline + "b" becomes
            // a\nb as four characters.
            params.put("description", project.description.replaceAll(System.getProperty("line.separator"), "\\\\n"));
        }
        // With no deadline, only startTime is sent, set to the current time, and project.stopTime
        // is set to 0; otherwise both times are converted from the displayed text.
        if (neverRadio.isChecked()) {
            params.put("startTime", String.valueOf(TimeUtils.currentMillis()));
            project.startTime=TimeUtils.currentMillis();
            project.stopTime=0;
        } else {
            project.startTime=StringToLong(startTimeText.getText().toString());
            project.stopTime=StringToLong(stopTimeText.getText().toString());
            params.put("startTime", String.valueOf(StringToLong(startTimeText.getText().toString())));
            params.put("stopTime", String.valueOf(StringToLong(stopTimeText.getText().toString())));
        }
        params.put("adcode", selectedAdcode);
        if (!TextUtils.isEmpty(selectedScale)) {
            params.put("scale", selectedScale);
            project.scale=selectedScale;
        }
        // Sent as a JSON string array, for example two ticked needs give ["id1","id2"].
        if (demandIds.size()>0){
            String[] demands = new String[demandIds.size()];
            for (int i = 0; i < demandIds.size(); i++) {
                demands[i]=demandIds.get(i);
            }
            params.put("demand", gson.toJson(demands));
        }
        if (!TextUtils.isEmpty(resourceDetailEdit.getText().toString())) {
            project.content=resourceDetailEdit.getText().toString();
            params.put("content", project.content.replaceAll(System.getProperty("line.separator"), "\\\\n"));
        }
        // 上传图片资源
        if (picsAdapter != null) {
            // 我们需要的备选图片
            project.pics = picsAdapter.getOnlineSteps();
            if (project.pics != null && project.pics.length > 0) {
                params.put("pics", gson.toJson(project.pics));
            }
        }
        params.put("position", positionEdit.getText().toString());
        project.position=positionEdit.getText().toString();
        // Contacts marked belongs MEMBER go under memberContacts and all others under contacts,
        // each key added only when its group is non-empty.
        if (selectedContacts.size()>0){
            List<APResources.Contact> selectedContacts1 =new ArrayList<>();
            List<APResources.Contact> selectedContacts2 =new ArrayList<>();
            for (int i = 0; i < selectedContacts.size(); i++) {
                if ("MEMBER".equals(selectedContacts.get(i).belongs)){
                    selectedContacts2.add(selectedContacts.get(i));
                }else {
                    selectedContacts1.add(selectedContacts.get(i));
                }
            }
            if (selectedContacts1.size()>0){
                params.put("contacts", gson.toJson(selectedContacts1));
            }
            if (selectedContacts2.size()>0){
                params.put("memberContacts", gson.toJson(selectedContacts2));
            }
        }
        if (!TextUtils.isEmpty(provideEdit.getText().toString())) { // 我们提供
            params.put("resourceTitle", provideEdit.getText().toString());
            project.resourceTitle=provideEdit.getText().toString();
        }
        if (selectedSupply.size()>0){
            String[] supplys = new String[selectedSupply.size()];
            for (int i = 0; i < selectedSupply.size(); i++) {
                supplys[i]=selectedSupply.get(i).id;
            }
            params.put("supply", gson.toJson(supplys));
            project.supply=selectedSupply;
        }
        // Non-empty slots are compacted in slot order: slot 1 empty and slot 2 holding X gives
        // ["X"]. The industry parameter is always sent, even as an empty array.
        ArrayList<String> industry = new ArrayList<String>();
        if (!TextUtils.isEmpty(industryId1)) {
            industry.add(industryId1);
        }
        if (!TextUtils.isEmpty(industryId2)) {
            industry.add(industryId2);
        }
        if (!TextUtils.isEmpty(industryId3)) {
            industry.add(industryId3);
        }
        String[] industryIds = new String[industry.size()];
        for (int i = 0; i < industry.size(); i++) {
            industryIds[i]=industry.get(i);
        }
        // project.industry is rebuilt from the INDUSTRY entries whose ids were sent, so the
        // returned project carries full industry objects.
        if (project.industry==null){
            project.industry= new ArrayList<>();
        }else {
            project.industry.clear();
        }
        for (int i = 0; i < industryIds.length; i++) {
            for (int j = 0; j < resourceTypes.INDUSTRY.size(); j++) {
                if (industryIds[i].equals(resourceTypes.INDUSTRY.get(j).id)){
                    project.industry.add(resourceTypes.INDUSTRY.get(j));
                    industryIds[i]=resourceTypes.INDUSTRY.get(j).id;
                }
            }
        }
        params.put("industry", gson.toJson(industryIds));
        if (selectedServices.size()>0){
            String[] services = new String[selectedServices.size()];
            for (int i = 0; i < selectedServices.size(); i++) {
                services[i]=selectedServices.get(i).id;
            }
            params.put("service", gson.toJson(services));
            project.service=selectedServices;
        }
        if (!TextUtils.isEmpty(descriptionEdit.getText().toString())){
            project.resourceDescription=descriptionEdit.getText().toString();
            params.put("resourceDescription", project.resourceDescription.replaceAll(System.getProperty("line.separator"), "\\\\n"));
        }
        if (resourcePicsAdapter != null) {
            // 我们提供的备选图片
            project.resourcePics = resourcePicsAdapter.getOnlineSteps();
            if (project.resourcePics != null && project.resourcePics.length > 0) {
                params.put("resourcePics", gson.toJson(project.resourcePics));
            }
        }
        // On 200 the response's id is stored and DialogActivity opens with request code 4; a save
        // also marks the project EDITING. The publish message depends on whether authStatus is
        // "SUCCESS". A missing id throws JSONException, which is caught, so no dialog opens.
        postResultData(url, params, new BaseActivity.DataBackCallback() {
            @Override
            public void onDataBackListener(String response, int returnCode) {
                if (returnCode == 200) { // 成功返回
                    try {
                        JSONObject jsonObject =new JSONObject(response);
                        String id = jsonObject.getString("id");
                        if (id!=null){
                            project.id=id;
                        }
                        Intent intent = new Intent(CompanyProjectActivity.this, DialogActivity.class);
                        intent.putExtra("type","RESOURCES");
                        if ("SUCCESS".equals(users.authStatus)){
                            if (isSave){
                                project.status ="EDITING";
                                intent.putExtra("dialogType","SAVE_SUCCESS");
                                intent.putExtra("desc","您的资源已经保存成功！\n您可在我的资源中查看");
                            }else {
                                intent.putExtra("dialogType","PUBLISHER_SUCCESS");
                                intent.putExtra("desc","您的资源已经发布成功！");
                            }

                        }else {
                            if (isSave){
                                project.status ="EDITING";
                                intent.putExtra("dialogType","SAVE_SUCCESS");
                                intent.putExtra("desc","您的资源已经保存成功！\n您可在我的资源中查看");
                            }else {
                                intent.putExtra("dialogType","PUBLISHER_SUCCESS");
                                intent.putExtra("desc","您的资源已经保存，认证通过后将会直接发布至资源库");
                            }

                        }
                        startActivityForResult(intent, 4);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs for every return code, so the indicator is hidden whether or not the
                // request succeeded.
                mSVProgressHUD.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_never:
                // Turning the option on disables and clears both time fields and greys their tips;
                // clearing the text makes validation and the start-time check treat them as unset
                // until picked again.
                neverChecked = !neverChecked;
                neverRadio.setChecked(neverChecked);
                if (neverRadio.isChecked()){
                    startTimeText.setEnabled(false);
                    stopTimeText.setEnabled(false);
                    startTimeText.setText("");
                    stopTimeText.setText("");
                    startTimeTipText.setTextColor(getResources().getColor(R.color.shallow));
                    stopTimeTipText.setTextColor(getResources().getColor(R.color.shallow));
                }else {
                    startTimeText.setEnabled(true);
                    stopTimeText.setEnabled(true);
                }
                break;
            case R.id.tv_scale:
                if (scalePicker != null) {
                    scalePicker.show();
                }
                break;
            case R.id.btn_project_save:
                if (validateForm()) {
                    submitProject(true);
                }
                break;
            case R.id.btn_project_save_publisher:
                // Save and publish share the same validation; only the endpoint and the dialog
                // text differ.
                if (validateForm()) {
                    submitProject(false);
                }
                break;
            case R.id.tv_cancel:
            // Closing without confirming leaves selectedServices as it was; any flags changed in
            // the dialog are reset by syncServiceSelection before the next show.
            case R.id.ll_close:
                serviceDialog.dismiss();
                break;
            case R.id.tv_industry1:
                showIndustryPicker(industry1Text);
                // Set after showIndustryPicker but before show; the callback reads it only when
                // the user picks, so the right slot is written.
                industryIndex = 1;
                if (industryPicker != null) {
                    industryPicker.show();
                }
                break;
            case R.id.tv_industry2:
                showIndustryPicker(industry2Text);
                industryIndex = 2;
                if (industryPicker != null) {
                    industryPicker.show();
                }
                break;
            case R.id.tv_industry3:
                showIndustryPicker(industry3Text);
                industryIndex = 3;
                if (industryPicker != null) {
                    industryPicker.show();
                }
                break;
            case R.id.tv_enter:
                // Rebuilds selectedServices from every flagged entry in the dialog's list and
                // shows that list in the service grid.
                selectedServices.clear();
                for (int i = 0; i < serviceDialogAdapter.getData().size(); i++) {
                    if (serviceDialogAdapter.getData().get(i).isSelected) {
                        selectedServices.add(serviceDialogAdapter.getData().get(i));
                    }
                }
                // 当勾选后 展示已选择列表
                serviceAdapter.setData(selectedServices);
                serviceAdapter.notifyDataSetChanged();
                serviceDialog.dismiss();
                break;
            default:
                // 没事做
                break;
        }
    }

    /**
     * Shows one row per entry in project.contacts, read live from the project; getItem and
     * getItemId are not used for selection, which is tracked by position in
     * selectedContactIndexes.
     */
    class ContactAdapter extends BaseAdapter {

        public int getCount() {
            return project.contacts == null ? 0 : project.contacts.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View contentView, ViewGroup parent) {
            // Rows are recycled through the holder stored as the view tag; each bind attaches a
            // fresh checkbox listener carrying the current position.
            ContactViewHolder viewHolder = null;
            if (contentView == null) {
                contentView = View.inflate(CompanyProjectActivity.this, R.layout.item_select_contact, null);
                viewHolder = new ContactViewHolder();
                viewHolder.nameText = (TextView) contentView.findViewById(R.id.tv_contact_name);
                viewHolder.typeText = (TextView) contentView.findViewById(R.id.tv_contact_type);
                viewHolder.contactEdit = (EditText) contentView.findViewById(R.id.et_contact);
                viewHolder.checkBox = (CheckBox) contentView.findViewById(R.id.cb_check);
                contentView.setTag(viewHolder);
            } else {
                viewHolder = (ContactViewHolder) contentView.getTag();
            }
            viewHolder.nameText.setText(project.contacts.get(position).contactName);
            viewHolder.typeText.setText(contactTypeLabel(project.contacts.get(position).type));
            viewHolder.contactEdit.setText(project.contacts.get(position).contact);
            viewHolder.checkBox.setOnClickListener(new ContactCheckListener(viewHolder, position));
            return contentView;
        }

        /**
         * Maps known contact type codes to display labels; any other code, or null, gives an empty
         * string.
         */
        private String contactTypeLabel(String type) {
            String label = "";
            
            if ("QQ".equals(type)) {
                label = "QQ";
            } else if ("WX".equals(type)) {
                label = "微信号";
            } else if ("PHONE".equals(type)) {
                label = "手机号";
            }else if ("TELEPHONE".equals(type)) {
                label = "电话号码";
            } else if ("EMAIL".equals(type)) {
                label = "邮箱";
            }
            return label;
        }

        /**
         * Records which contact positions are ticked; the row's position is captured at bind time.
         */
        class ContactCheckListener implements View.OnClickListener {
            private ContactViewHolder viewHolder;
            private int position;
            public ContactCheckListener(ContactViewHolder holder,int position) {
                this.viewHolder = holder;
                this.position=position;
            }

            @Override
            public void onClick(View v) {
                // Reads the checkbox after the click has toggled it: a tick appends the position,
                // an untick removes the first matching entry.
                if (viewHolder.checkBox.isChecked()) {
                    selectedContactIndexes.add(position);
                } else {
                    int index=-1;
                    for (int i = 0; i < selectedContactIndexes.size(); i++) {
                        // The Integer from the list is unboxed because position is an int, so
                        // values are compared, not references.
                        if (selectedContactIndexes.get(i)==position){
                            index=i;
                            break;
                        }
                    }
                    if (index!=-1){
                        // index is an int, so List.remove(int) removes the entry at that slot
                        // rather than looking up an equal Integer.
                        selectedContactIndexes.remove(index);
                    }
                }

            }

        }

        /**
         * Holds the views of one contact row so recycled rows skip findViewById.
         */
        class ContactViewHolder {
            TextView nameText; // 姓名
            TextView typeText; // 联系方式类型
            EditText contactEdit; // 具体联系方式
            CheckBox checkBox; // 是否选择
        }
    }

}
