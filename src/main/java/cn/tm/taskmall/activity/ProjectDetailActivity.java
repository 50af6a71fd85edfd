/*
 * Shows one resource project, either a COMPANY project or an activity, as read-only text and,
 * after the left button is tapped, as an editable form that is checked and sent back to the
 * server. The editing flag and the shared project object drive the page: bindProjectViews redraws
 * every section from them whenever the mode changes or a server call succeeds. The submit, publish
 * and status calls write their outcome into project and return it through setResult. onViewsReady
 * uses the views and sheets built in createContentView and seeds location, scale and contact state
 * before the first bind, while dictionaries arrive later from the server.
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APResources;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.LocationAmap;
import cn.tm.taskmall.entity.ResourceProject;
import cn.tm.taskmall.entity.ResourcesTypes;
import cn.tm.taskmall.entity.Users;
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

/**
 * 描述：项目详情
 */
public class ProjectDetailActivity extends BaseMenuDetailActivity implements View.OnClickListener {
    /**
     * Most views below come in pairs, a TextView for reading and an EditText or selection grid for
     * editing, and bindProjectViews flips between the two sides of each pair according to editing.
     */
    private TextView titleText;
    private EditText titleEdit;
    private EditText projectDescEdit;
    private EditText contentEdit;
    private TextView projectDescText;
    private TextView contentText;
    private TextView dateText;
    private RadioButton neverRadio;
    private TextView locationText;
    private TextView scaleText;
    private TextView seekTypeText;
    private MyGridView seekTypeGrid;
    private MyGridView seekImgGrid;
    private TextView startTimeTipText;
    private TextView startTimeText;
    private TextView stopTimeTipText;
    private TextView stopTimeText;
    private ListViewToScrollView contactListView;
    private LinearLayout dateLayout;
    private Button leftButton;
    private Button rightButton;

    /**
     * Labels, separator lines and containers whose visibility bindProjectViews and
     * updateIndustryLayout switch; the title and description tips change wording with project.type
     * in onViewsReady.
     */
    private TextView titleTipText;
    private TextView descTipText;
    private LinearLayout buttonLayout;
    private TextView imgTipText;
    private TextView scaleTipText;
    private LinearLayout imgLayout;
    private LinearLayout scaleLayout;
    private View scaleLine;
    private View imgLine;

    /**
     * Views of the section describing what the publisher offers: the offered title, supply types,
     * up to three industries, services, a description, images and a job position.
     */
    private TextView resourceImgTip;
    private TextView resourceImgHint;
    private EditText provideEdit; // 我们提供
    private MyGridView typeGrid;
    private TextView industry1Text;
    private TextView industry2Text;
    private TextView industry3Text;
    private MyGridView serviceGrid;
    private EditText descEdit;
    private MyGridView imgGrid;
    private TextView provideText; // 我们提供-浏览
    private TextView typeText;
    private LinearLayout industryLayout;
    private LinearLayout industryContentLayout;
    private TextView industryContentText;
    private TextView serviceText;
    private TextView descText;
    private TextView industryTipText;
    private LinearLayout resourceImgLayout;
    private View resourceLine1;
    private View resourceLine2;
    private View industryLine;
    private View resourceLine4;
    private View descLine;
    private LinearLayout descLayout;
    private TextView descriptionTipText;
    private TextView imgOptionTipText;
    private TextView typeTipText;
    private LinearLayout positionLayout;
    private TextView positionText; // 职位
    private EditText positionEdit;
    private View positionLine;

    /**
     * Services picked in the service sheet. They are the dictionary Types objects themselves, so
     * their isSelected flags are the same ones the sheet's checkboxes show; submitProject sends
     * their ids as the service array.
     */
    private List<ResourcesTypes.Types> selectedServices;
    /**
     * Which image grid received the last tap: false for seekImgGrid and project.pics, true for
     * imgGrid and project.resourcePics. onImageUploaded reads it to decide which array a newly
     * uploaded image joins.
     */
    private boolean resourceImgMode;
    /**
     * One id per industry slot. Null or an empty string means the slot is unset; checkForm demands
     * at least one set slot for COMPANY projects, and submitProject sends only the set ones.
     */
    private String industry1Id;
    private String industry2Id;
    private String industry3Id;

    /**
     * The record on screen, taken from the intent or freshly created when none was passed. Form
     * values are copied into it on submit and it is handed back to the caller in the result
     * intent.
     */
    private ResourceProject project;
    /**
     * False shows the read-only layout and true the form; each change is followed by
     * bindProjectViews, and ContactAdapter reads it live to choose between all contacts and the
     * chosen ones.
     */
    private boolean editing;

    /**
     * Rebuilt by checkForm from the adapters and read by submitProject, so submitProject relies on
     * checkForm having run just before it.
     */
    private List<String> selectedDemandIds;
    private List<APResources.Contact> selectedContacts;
    /**
     * Positions in project.allContacts of the contacts marked public. Checkbox clicks add and
     * remove entries, and bindProjectViews turns them back into project.contacts. Example:
     * allContacts [A, B, C] with B and then C checked gives [1, 2].
     */
    private List<Integer> selectedContactIndices;
    private ContactAdapter contactAdapter;

    /**
     * Kept by hand because the rb_never handler sets the radio state itself; flipping this flag is
     * what lets a second tap clear the button, which a RadioButton does not do on its own.
     */
    private boolean neverChecked;
    /**
     * Confirmation sheet used both for ending and for publishing; tv_enter tells it apart from
     * serviceDialog by which of the two is showing.
     */
    private SuspensionView statusDialog;
    private SuspensionView serviceDialog;
    private TextView serviceDialogTitle;
    private TextView dialogTitleText;
    private GridView serviceDialogGrid;
    private TextView dialogContentText;
    private ServiceAdapter serviceAdapter;
    private List<ResourcesTypes.Types> selectedSupplies;
    private int selectedImageIndex;
    /**
     * Name-to-adcode lookups filled by loadAreas. Cities are keyed by their own name in
     * cityAdcodes, and a province with no cities is also filed there under its own name so a
     * lookup by province name works.
     */
    private Map<String, String> provinceAdcodes;
    private Map<String, String> cityAdcodes;
    /**
     * Area code sent on submit; null or empty counts as no area chosen, and checkForm stops with
     * the "请选择地区" toast.
     */
    private String adcode;
    /**
     * Parallel lists for the city picker: cityNames.get(i) holds the city names of
     * provinceNames.get(i) and is an empty list when that province has no children.
     */
    private ArrayList<String> provinceNames = new ArrayList<>();
    private ArrayList<ArrayList<String>> cityNames = new ArrayList<>();
    private String savedProvince;
    /**
     * -1 means the saved province or city was not found in the area list; initCityPicker branches
     * on this.
     */
    private int provinceIndex = -1;
    private int cityIndex = -1;
    private String savedCity;
    private OptionsPickerView cityPicker;
    private List<LocationAmap> areas;
    private TimePickerView timePicker;
    /**
     * Company-size code, seeded from project.scale and replaced by the scale picker; submitProject
     * sends it only when non-empty.
     */
    private String scale;
    private OptionsPickerView scalePicker;

    private OnLineSetpsAdapter imgAdapter;
    private ScreeningAdapter demandAdapter;
    private ResourcesTypes resourceTypes;
    private ScreeningAdapter supplyAdapter;
    private List<ResourcesTypes.Types> supplyTypes;
    /**
     * One TimePickerView serves both time fields; this flag, set just before show, tells
     * onTimeSelect which field the chosen date goes to.
     */
    private boolean pickingStopTime;
    private ScreeningAdapter serviceScreenAdapter;
    /**
     * Slot 1, 2 or 3 that the next industry picker selection writes to; set by the industry click
     * cases in onClick.
     */
    private int industryIndex;
    private OptionsPickerView industryPicker;
    /**
     * Scratch list used by onImageUploaded to append one address to a fixed-length array; it is
     * cleared before each use.
     */
    private List<String> onlineStepList = new ArrayList<>();
    private OnLineSetpsAdapter resourceImgAdapter;

    /**
     * 创建内容
     */
    @Override
    public View createContentView() {
        // Builds the page and two bottom sheets up front. Both sheets route ll_close, tv_cancel
        // and tv_enter to this activity's onClick with the same ids, so onClick separates them by
        // which sheet isShowing.
        View login_view = View.inflate(this, R.layout.activity_project_detail, null);
        titleText = (TextView) login_view.findViewById(R.id.tv_title);
        titleEdit = (EditText) login_view.findViewById(R.id.et_title);
        projectDescEdit = (EditText) login_view.findViewById(R.id.et_project_description);
        contentEdit = (EditText) login_view.findViewById(R.id.et_content);
        projectDescText = (TextView) login_view.findViewById(R.id.tv_project_description);
        contentText = (TextView) login_view.findViewById(R.id.tv_content);
        dateText = (TextView) login_view.findViewById(R.id.tv_date);
        neverRadio = (RadioButton) login_view.findViewById(R.id.rb_never);
        locationText = (TextView) login_view.findViewById(R.id.tv_location);
        scaleText = (TextView) login_view.findViewById(R.id.tv_scale);
        seekTypeText = (TextView) login_view.findViewById(R.id.tv_seek_type);
        seekTypeGrid = (MyGridView) login_view.findViewById(R.id.gv_seek_type);
        seekImgGrid = (MyGridView) login_view.findViewById(R.id.gv_seek_img);
        startTimeTipText = (TextView) login_view.findViewById(R.id.tv_start_time_tip);
        startTimeText = (TextView) login_view.findViewById(R.id.tv_start_time);
        stopTimeTipText = (TextView) login_view.findViewById(R.id.tv_stop_time_tip);
        stopTimeText = (TextView) login_view.findViewById(R.id.tv_stop_time);
        contactListView = (ListViewToScrollView) login_view.findViewById(R.id.lv_public_contact);
        dateLayout = (LinearLayout) login_view.findViewById(R.id.ll_date);
        leftButton = (Button) login_view.findViewById(R.id.btn_resources_left);
        rightButton = (Button) login_view.findViewById(R.id.btn_resources_right);

        titleTipText = (TextView) login_view.findViewById(R.id.tv_title_tip);
        descTipText = (TextView) login_view.findViewById(R.id.tv_desc_tip);
        buttonLayout = (LinearLayout) login_view.findViewById(R.id.ll_btn);
        imgTipText = (TextView) login_view.findViewById(R.id.tv_img_tip);
        scaleTipText = (TextView) login_view.findViewById(R.id.tv_scale_tip);
        imgLayout = (LinearLayout) login_view.findViewById(R.id.ll_img);
        scaleLayout = (LinearLayout) login_view.findViewById(R.id.ll_scale);
        scaleLine = login_view.findViewById(R.id.scale_line);
        imgLine = login_view.findViewById(R.id.img_line);

        resourceImgTip = (TextView) login_view.findViewById(R.id.resource_img_tip);
        provideEdit = (EditText) login_view.findViewById(R.id.et_provide);
        typeGrid = (MyGridView) login_view.findViewById(R.id.gv_type);
        industry1Text = (TextView) login_view.findViewById(R.id.tv_industry1);
        industry2Text = (TextView) login_view.findViewById(R.id.tv_industry2);
        industry3Text = (TextView) login_view.findViewById(R.id.tv_industry3);
        serviceGrid = (MyGridView) login_view.findViewById(R.id.gv_service);
        descEdit = (EditText) login_view.findViewById(R.id.et_description);
        imgGrid = (MyGridView) login_view.findViewById(R.id.gv_img);
        provideText = (TextView) login_view.findViewById(R.id.tv_provide);
        typeText = (TextView) login_view.findViewById(R.id.tv_type);
        industryLayout = (LinearLayout) login_view.findViewById(R.id.ll_industry);
        industryContentLayout = (LinearLayout) login_view.findViewById(R.id.ll_industry_content);
        industryContentText = (TextView) login_view.findViewById(R.id.tv_industry_content);
        serviceText = (TextView) login_view.findViewById(R.id.tv_service);
        descText = (TextView) login_view.findViewById(R.id.tv_description);
        industryTipText = (TextView) login_view.findViewById(R.id.tv_industry_tip);
        resourceImgLayout = (LinearLayout) login_view.findViewById(R.id.ll_resource_img);
        resourceLine1 = login_view.findViewById(R.id.resoucre_line1);
        resourceLine2 = login_view.findViewById(R.id.resoucre_line2);
        industryLine = login_view.findViewById(R.id.industry_line);
        resourceLine4 = login_view.findViewById(R.id.resoucre_line4);
        descLine = login_view.findViewById(R.id.desc_line);
        descLayout = (LinearLayout) login_view.findViewById(R.id.ll_description);
        descriptionTipText = (TextView) login_view.findViewById(R.id.tv_description_tip);
        imgOptionTipText = (TextView) login_view.findViewById(R.id.tv_img_option_tip);
        typeTipText = (TextView) login_view.findViewById(R.id.tv_type_tip);
        resourceImgHint = (TextView) login_view.findViewById(R.id.tv_resource_img_tip);
        positionLayout = (LinearLayout) login_view.findViewById(R.id.ll_position);
        positionText = (TextView) login_view.findViewById(R.id.tv_position);
        positionEdit = (EditText) login_view.findViewById(R.id.et_position);
        positionLine = login_view.findViewById(R.id.position_line);

        // Confirmation sheet; its title and message are filled in onClick just before it is shown,
        // so they start empty here.
        View dialog_view = View.inflate(this, R.layout.standupanddown_dialog, null);
        dialogTitleText = (TextView) dialog_view.findViewById(R.id.tv_title);
        dialogTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dialog_view.findViewById(R.id.ll_close).setOnClickListener(this);
        dialogContentText = (TextView) dialog_view.findViewById(R.id.tv_content);
        dialog_view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        dialog_view.findViewById(R.id.tv_enter).setOnClickListener(this);
        if(statusDialog == null) {
            statusDialog = new SuspensionView(this, dialog_view, SuspensionView.AnimDirectionType.DOWN2TOP, SVProgressHUD.SVProgressHUDMaskType.Black);
        }

        View serviceView = View.inflate(this, R.layout.service_dialog, null);
        serviceDialogTitle = (TextView) serviceView.findViewById(R.id.tv_title);
        // This title is replaced in onViewsReady by the label that matches project.type.
        serviceDialogTitle.setText("提供服务");
        serviceDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        serviceView.findViewById(R.id.ll_close).setOnClickListener(this);
        serviceDialogGrid = (GridView) serviceView.findViewById(R.id.gv_service);
        serviceView.findViewById(R.id.tv_cancel).setOnClickListener(this);
        serviceView.findViewById(R.id.tv_enter).setOnClickListener(this);
        if(serviceDialog == null) {
            serviceDialog = new SuspensionView(this, serviceView, SuspensionView.AnimDirectionType.DOWN2TOP, SVProgressHUD.SVProgressHUDMaskType.Black);
        }
        // Created here because loadResourceTypes, called early in onViewsReady, shows it at once.
        if(mSVProgressHUD == null) {
            mSVProgressHUD = new SVProgressHUD(this);
        }
        return login_view;
    }

    /**
     * Reads the project and the team resources from the intent, merges team members into the
     * contact list, restores saved selections, starts the dictionary request, builds the pickers
     * and wires every listener. It uses views found in createContentView, so it must run after it.
     */
    @Override
    public void onViewsReady() {
        super.onViewsReady();
        // A blank Users is used when none is stored, so later reads such as users.id and
        // users.authenticator do not hit null.
        users = getUsers(this);
        if(users == null) {
            users = new Users();
        }
        Intent intent = getIntent();
        project = (ResourceProject) intent.getSerializableExtra("ResourceProject");
        APResources resources = (APResources) intent.getSerializableExtra("APResources");
        if(project == null) {
            project = new ResourceProject();
        }
        // COMPANY gets project wording; every other type, null included, gets activity wording and
        // the "我们擅长" sheet title.
        if("COMPANY".equals(project.type)) {
            titleView.setText("项目详情");
            titleTipText.setText("项目主题");
            descTipText.setText("项目简介");
            serviceDialogTitle.setText("提供服务");
        } else {
            titleView.setText("活动详情");
            titleTipText.setText("活动主题");
            descTipText.setText("活动简介");
            serviceDialogTitle.setText("我们擅长");
        }
        // Each list is created only when absent, so lists already filled are kept if this method
        // runs again.
        if(selectedContactIndices == null) {
            selectedContactIndices = new ArrayList<>();
        }
        if(supplyTypes == null) {
            supplyTypes = new ArrayList<>();
        }
        if(selectedServices == null) {
            selectedServices = new ArrayList<>();
        }
        if(selectedSupplies == null) {
            selectedSupplies = new ArrayList<>();
        }


        // Each team member other than the current user becomes a PHONE contact with belongs set to
        // MEMBER, using the member's username as the contact value. If users.id is empty, no
        // member is added. submitProject later splits on belongs to send these as memberContacts.
        if (resources.members != null) {
            for (int i = 0; i < resources.members.size(); i++) {
                if (null != users && !TextUtils.isEmpty(users.id) && !users.id.equals(resources.members.get(i).id)) {
                    APResources.Contact contact = resources.new Contact();
                    contact.id = resources.members.get(i).id;
                    contact.contact = resources.members.get(i).username;
                    contact.contactName = resources.members.get(i).name;
                    contact.type = "PHONE";
                    contact.belongs = "MEMBER";
                    if (project.allContacts == null) {
                        project.allContacts = new ArrayList<>();
                        project.allContacts.add(contact);
                    } else {
                        project.allContacts.add(contact);
                    }
                }
            }
        }
        // Maps each saved contact to its index in allContacts by id, taking the first match.
        // Example: contacts [B] and allContacts [A, B, C] give index 1. A saved contact whose id
        // matches nothing is left out of the selection.
        if(project.contacts != null) {
            for(int i=0;i<project.contacts.size();i++) {
                for(int j=0;j<project.allContacts.size();j++) {
                    if(project.contacts.get(i).id.equals(project.allContacts.get(j).id)) {
                        selectedContactIndices.add(j);
                        break;
                    }
                }
            }
        }
        // Users whose authenticator is "NO" get neither action button, so they can only read the
        // page.
        if("NO".equals(users.authenticator)) {
            buttonLayout.setVisibility(View.GONE);
        }

        // initCityPicker, reached through loadAreas, reads savedProvince and savedCity, so these
        // must be set before loadAreas runs.
        savedProvince = project.province;
        savedCity = project.city;
        scale = project.scale;

        // The dictionary request is asynchronous, so the first bindProjectViews runs before the
        // demand, supply and service sheet grids have data; the callback fills them later.
        // bindProjectViews also runs after loadAreas and overwrites the location text written
        // there.
        loadResourceTypes();
        loadAreas();
        bindProjectViews();
        initScalePicker();
        if(timePicker == null) {
            timePicker = new TimePickerView(this, TimePickerView.Type.ALL);
        }
        timePicker.setCancelable(true);
        timePicker.setCyclic(true);
        // Both time fields share this listener; the chosen date goes to the field named by
        // pickingStopTime and the field's tip turns dark once set.
        timePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date) {
                if(!pickingStopTime) {
                    // A start date is taken when no stop time is shown yet or the stop date is
                    // strictly later. Example: with a stop time of 10:00, picking 10:00 or 11:00
                    // is refused with a toast and picking 09:00 is accepted.
                    if(TextUtils.isEmpty(stopTimeText.getText().toString()) || stopDate.getTime() > date.getTime()) {
                        startDate = date;
                        startTimeText.setText(getTime(date));
                        startTimeTipText.setTextColor(getResources().getColor(R.color.dark_textcolor));
                    } else {
                        ToastUtils.showMessage(ProjectDetailActivity.this, "起始时间不能大于结束时间");
                    }
                } else {
                    // A stop date needs a start time already shown and must be strictly after
                    // startDate; an equal time is refused.
                    if (TextUtils.isEmpty(startTimeText.getText().toString())) {
                        ToastUtils.showMessage(ProjectDetailActivity.this, "请先选择开始时间");
                    } else if (startDate.getTime() < date.getTime()) {
                        stopDate = date;
                        stopTimeText.setText(getTime(date));
                        stopTimeTipText.setTextColor(getResources().getColor(R.color.dark_textcolor));
                    } else {
                        ToastUtils.showMessage(ProjectDetailActivity.this, "结束时间不能小于开始时间");
                    }
                }
            }
        });

        startTimeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(ProjectDetailActivity.this);
                // Set before show so the listener routes the result to the start field.
                pickingStopTime = false;
                if(startDate == null) {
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
                KeyboardUtils.hideKeyboard(ProjectDetailActivity.this);
                if(stopDate == null) {
                    // Without a saved stop date the picker opens three days ahead: 3 * 24 * 60 *
                    // 60 * 1000 is 259,200,000 ms, which still fits in an int before being added
                    // to the long clock value.
                    timePicker.setTime(new Date(System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000));
                } else {
                    timePicker.setTime(stopDate);
                }
                pickingStopTime = true;
                timePicker.show();
            }
        });

        serviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the last two cells react: the last clears every chosen service, the one
                // before it opens the service sheet, and taps on the service cells themselves do
                // nothing.
                if(position == serviceAdapter.getCount() - 1) {
                    selectedServices.clear();
                    serviceAdapter.setData(null);
                    serviceAdapter.notifyDataSetChanged();
                    // Clears isSelected on the SERVICE items and rebinds the sheet grid to SERVICE
                    // for COMPANY or ADEPT otherwise, so the sheet redraws from the current flags.
                    for(int i=0;i<resourceTypes.SERVICE.size();i++) {
                        resourceTypes.SERVICE.get(i).isSelected = false;
                    }
                    if(serviceScreenAdapter != null) {
                        if("COMPANY".equals(project.type)) {
                            serviceScreenAdapter.setData(resourceTypes.SERVICE);
                        } else {
                            serviceScreenAdapter.setData(resourceTypes.ADEPT);
                        }
                        serviceScreenAdapter.notifyDataSetChanged();
                    }
                } else if(position == serviceAdapter.getCount() - 2) {
                    if(serviceDialog != null) {
                        serviceDialog.show();
                    }
                }
            }
        });

        seekImgGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.logInfo("item-->" + position);
                // This grid edits project.pics; the flag tells onImageUploaded where the uploaded
                // image goes, and the adapter's array is read first so the count below is current.
                resourceImgMode = false;
                selectedImageIndex = position;
                project.pics = imgAdapter.getOnlineSteps();

                // Caps the total at 9 pictures. Tapping at or past the end with 6 pictures allows
                // 3 more to be chosen; with 9 already present a toast is shown and nothing opens.
                int maxSelect = 9;
                if (project.pics != null && position >= project.pics.length) {
                    if (project.pics.length >= 9) {
                        ToastUtils.showMessage(ProjectDetailActivity.this, "最多上传9张图片");
                        return;
                    }
                    maxSelect = 9 - project.pics.length;
                }

                // With no pictures, or a tap on the cell right after the last picture, the photo
                // action sheet opens. Tapping an existing picture opens ZoomActivity with the
                // whole array and the tapped position.
                if (project.pics == null) {
                    setTheme(R.style.ActionSheetStyleIOS7);
                    showActionSheet(new String[]{"拍照", "从相册选取"}, maxSelect);
                } else if (position == project.pics.length) {
                    setTheme(R.style.ActionSheetStyleIOS7);
                    showActionSheet(new String[]{"拍照", "从相册选取"}, maxSelect);
                } else {
                    Intent intent = new Intent(
                            ProjectDetailActivity.this,
                            ZoomActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("uri", project.pics);
                    intent.putExtra("position", position);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        imgGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.logInfo("item-->" + position);
                // Same flow as the project grid, but for project.resourcePics and
                // resourceImgAdapter.
                resourceImgMode = true;
                selectedImageIndex = position;
                project.resourcePics = resourceImgAdapter.getOnlineSteps();

                int maxSelect = 9;
                // Same 9-picture cap as the project grid, counted on the resource pictures only.
                if (project.resourcePics != null && position >= project.resourcePics.length) {
                    if (project.resourcePics.length >= 9) {
                        ToastUtils.showMessage(ProjectDetailActivity.this, "最多上传9张图片");
                        return;
                    }
                    maxSelect = 9 - project.resourcePics.length;
                }

                if (project.resourcePics == null) {
                    setTheme(R.style.ActionSheetStyleIOS7);
                    showActionSheet(new String[]{"拍照", "从相册选取"}, maxSelect);
                } else if (position == project.resourcePics.length) {
                    setTheme(R.style.ActionSheetStyleIOS7);
                    showActionSheet(new String[]{"拍照", "从相册选取"}, maxSelect);
                } else {
                    Intent intent = new Intent(
                            ProjectDetailActivity.this,
                            ZoomActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("uri", project.resourcePics);
                    intent.putExtra("position", position);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        // The remaining clickable views all go to this activity's onClick, which dispatches by
        // view id.
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        scaleText.setOnClickListener(this);
        neverRadio.setOnClickListener(this);
        industry1Text.setOnClickListener(this);
        industry2Text.setOnClickListener(this);
        industry3Text.setOnClickListener(this);
    }

    /**
     * 绑定view的显示效果
     */
    private void bindProjectViews() {
        // Two layouts share these views: editing shows inputs, selection grids and hints, disables
        // the right button and turns the left button into "提交"; otherwise texts replace inputs,
        // the left button reads "编辑" and the right button offers ending or publishing by status.
        if(editing) {
            resourceImgTip.setVisibility(View.VISIBLE);
            resourceImgHint.setVisibility(View.VISIBLE);
            descriptionTipText.setVisibility(View.VISIBLE);
            imgOptionTipText.setVisibility(View.VISIBLE);
            positionEdit.setVisibility(View.VISIBLE);
            positionText.setVisibility(View.GONE);
            industryTipText.setVisibility(View.VISIBLE);
            descText.setVisibility(View.GONE);
            provideText.setVisibility(View.GONE);
            serviceText.setVisibility(View.GONE);
            typeText.setVisibility(View.GONE);
            typeGrid.setVisibility(View.VISIBLE);
            serviceGrid.setVisibility(View.VISIBLE);
            industryContentText.setVisibility(View.GONE);
            industryContentLayout.setVisibility(View.VISIBLE);
            descEdit.setVisibility(View.VISIBLE);
            descText.setVisibility(View.GONE);
            provideEdit.setVisibility(View.VISIBLE);
            scaleTipText.setVisibility(View.VISIBLE);
            imgTipText.setVisibility(View.VISIBLE);
            rightButton.setEnabled(false);
            rightButton.setBackgroundResource(R.drawable.btn_answers_false);
            rightButton.setTextColor(getResources().getColor(R.color.light_textcolor));
            leftButton.setBackgroundResource(R.drawable.btn_enabled_selector);
            leftButton.setTextColor(getResources().getColor(R.color.write));
            leftButton.setText("提交");
            neverRadio.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
            titleEdit.setVisibility(View.VISIBLE);
            projectDescText.setVisibility(View.GONE);
            projectDescEdit.setVisibility(View.VISIBLE);
            dateText.setVisibility(View.GONE);
            dateLayout.setVisibility(View.VISIBLE);
            // setCompoundDrawables draws with the bounds the drawable already has, so they are set
            // to its minimum size first; with empty bounds the arrow would be drawn at zero size.
            Drawable drawable = getResources().getDrawable(R.drawable.go);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            locationText.setCompoundDrawables(null, null, drawable, null);
            locationText.setEnabled(true);
            scaleText.setCompoundDrawables(null, null, drawable, null);
            scaleText.setEnabled(true);
            seekTypeText.setVisibility(View.GONE);
            seekTypeGrid.setVisibility(View.VISIBLE);
            contentEdit.setVisibility(View.VISIBLE);
            contentText.setVisibility(View.GONE);
            // Editing passes a null status to the image adapters and viewing passes "OK", matching
            // the status argument used when they are created further down.
            if(imgAdapter != null) {
                imgAdapter.setStatus(null);
            }
            if(resourceImgAdapter != null) {
                resourceImgAdapter.setStatus(null);
            }
        } else {
            resourceImgTip.setVisibility(View.INVISIBLE);
            resourceImgHint.setVisibility(View.INVISIBLE);
            positionEdit.setVisibility(View.GONE);
            positionText.setVisibility(View.VISIBLE);
            descriptionTipText.setVisibility(View.GONE);
            imgOptionTipText.setVisibility(View.GONE);
            industryTipText.setVisibility(View.GONE);
            descText.setVisibility(View.VISIBLE);
            provideText.setVisibility(View.VISIBLE);
            serviceText.setVisibility(View.VISIBLE);
            typeText.setVisibility(View.VISIBLE);
            typeGrid.setVisibility(View.GONE);
            serviceGrid.setVisibility(View.GONE);
            industryContentText.setVisibility(View.VISIBLE);
            industryContentLayout.setVisibility(View.GONE);
            descEdit.setVisibility(View.GONE);
            provideEdit.setVisibility(View.GONE);
            scaleTipText.setVisibility(View.GONE);
            imgTipText.setVisibility(View.GONE);
            // INPROGRESS offers ending, worded by type in a muted style; any other status offers
            // "发布上架" in the enabled style.
            if("INPROGRESS".equals(project.status)) {
                if("COMPANY".equals(project.type)) {
                    rightButton.setText("结束项目");
                } else {
                    rightButton.setText("结束活动");
                }
                rightButton.setBackgroundResource(R.drawable.btn_resource);
                rightButton.setTextColor(getResources().getColor(R.color.personal_money));
            } else {
                rightButton.setText("发布上架");
                rightButton.setBackgroundResource(R.drawable.btn_enabled_selector);
                rightButton.setTextColor(getResources().getColor(R.color.write));
            }
            rightButton.setEnabled(true);
            leftButton.setBackgroundResource(R.drawable.btn_answers_cancel_selector);
            leftButton.setTextColor(getResources().getColor(R.color.general));
            leftButton.setText("编辑");
            neverRadio.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            titleEdit.setVisibility(View.GONE);
            projectDescText.setVisibility(View.VISIBLE);
            projectDescEdit.setVisibility(View.GONE);
            dateText.setVisibility(View.VISIBLE);
            dateLayout.setVisibility(View.GONE);
            // A stopTime of 0 means the project never expires, so the radio is checked and "长期有效"
            // is shown. Otherwise the range keeps only the part of each longToDate text before its
            // first space, while the full texts go to the time fields.
            if (project.stopTime != 0) {
                String startTime = DateUtils.substring(longToDate(project.startTime), 0, longToDate(project.startTime).indexOf(" "));
                String stopTime = DateUtils.substring(longToDate(project.stopTime), 0, longToDate(project.stopTime).indexOf(" "));
                dateText.setText(startTime + "- " + stopTime);
                startTimeText.setText(longToDate(project.startTime));
                stopTimeText.setText(longToDate(project.stopTime));
            } else {
                neverRadio.setChecked(true);
                dateText.setText("长期有效");
            }
            locationText.setCompoundDrawables(null, null, null, null);
            locationText.setEnabled(false);
            scaleText.setCompoundDrawables(null, null, null, null);
            scaleText.setEnabled(false);
            // Names are joined with two tabs after each one, the last included, and shown as the
            // read-only demand line.
            String demand = "";
            if(project.demand != null) {
                for(int i=0;i<project.demand.size();i++) {
                    demand += project.demand.get(i).name + "\t" + "\t";
                }
            }
            seekTypeText.setVisibility(View.VISIBLE);
            seekTypeGrid.setVisibility(View.GONE);
            contentEdit.setVisibility(View.GONE);
            contentText.setVisibility(View.VISIBLE);
            seekTypeText.setText(demand);
            // On leaving edit mode the adapter's current pictures are copied to project.pics; with
            // none left the adapter is dropped and the grid cleared so the block further down
            // hides the section.
            if (imgAdapter != null) {
                project.pics = imgAdapter.getOnlineSteps();
                if (project.pics != null && project.pics.length != 0) {
                    imgAdapter.setStatus("OK");
                } else {
                    imgAdapter = null;
                    seekImgGrid.setAdapter(null);
                }
            }
            // Same for resource pictures; a dropped adapter lets the block further down hide the
            // resource picture section.
            if(resourceImgAdapter != null) {
                project.resourcePics = resourceImgAdapter.getOnlineSteps();
                if(project.resourcePics != null && project.resourcePics.length != 0) {
                    resourceImgAdapter.setStatus("OK");
                } else {
                    resourceImgAdapter = null;
                }
            }
        }
        // Separator lines follow editing only; the type check below may hide two of them again for
        // activities.
        updateIndustryLayout();
        provideEdit.setText(project.resourceTitle);
        provideText.setText(project.resourceTitle);
        String supply = "";
        if(project.supply != null) {
            for(int i=0;i<project.supply.size();i++) {
                supply += project.supply.get(i).name + "\t" + "\t";
            }
        }
        typeText.setText(supply);
        String service = "";
        if(project.service != null) {
            for(int i=0;i<project.service.size();i++) {
                service += project.service.get(i).name + "\t" + "\t";
            }
        }
        serviceText.setText(service);
        // The adapter is built once over project.service and later binds only refresh it.
        // Confirming the service sheet swaps its data to selectedServices.
        if(serviceAdapter == null) {
            serviceAdapter = new ServiceAdapter(this, project.service);
            serviceGrid.setAdapter(serviceAdapter);
        } else {
            serviceAdapter.notifyDataSetChanged();
        }
        // Only COMPANY projects show industries. Each bind resets the three slots to "请选择" and
        // fills them from the first three entries of project.industry, while every entry appears
        // in the read-only summary. Example: industries [X, Y, Z, W] fill the slots with X, Y, Z
        // and the summary lists all four.
        if("COMPANY".equals(project.type)) {
            typeTipText.setText("提供服务");
            if(editing) {
                industryLine.setVisibility(View.VISIBLE);
                resourceLine4.setVisibility(View.VISIBLE);
            }
            industryLayout.setVisibility(View.VISIBLE);

            String industry = "";
            industry1Text.setText("请选择");
            industry2Text.setText("请选择");
            industry3Text.setText("请选择");
            if(project.industry != null) {
                for(int i=0;i<project.industry.size();i++) {
                    industry += project.industry.get(i).name + "\t" + "\t";
                    if(i == 0) {
                        industry1Id = project.industry.get(i).id;
                        industry1Text.setText(project.industry.get(i).name);
                    } else if(i == 1) {
                        industry2Id = project.industry.get(i).id;
                        industry2Text.setText(project.industry.get(i).name);
                    } else if(i == 2) {
                        industry3Id = project.industry.get(i).id;
                        industry3Text.setText(project.industry.get(i).name);
                    }
                }
            }
            industryContentText.setText(industry);
        } else {
            // For activities the industry separators are hidden again after updateIndustryLayout
            // showed them.
            if(editing) {
                industryLine.setVisibility(View.GONE);
                resourceLine4.setVisibility(View.GONE);
            }
            typeTipText.setText("我们擅长");
            industryLayout.setVisibility(View.GONE);
        }
        // A saved description is always shown. With none, the section appears only while editing a
        // COMPANY project.
        if(!TextUtils.isEmpty(project.resourceDescription)) {
            descLayout.setVisibility(View.VISIBLE);
            descText.setText(project.resourceDescription);
            descEdit.setText(project.resourceDescription);
        } else {
            if(editing) {
                if ("COMPANY".equals(project.type)) {
                    descLayout.setVisibility(View.VISIBLE);
                } else {
                    descLayout.setVisibility(View.GONE);
                }
            } else {
                descLayout.setVisibility(View.GONE);
            }
        }
        // First creation decides the mode: saved pictures get a display adapter, editing with none
        // gets an editable empty adapter, and viewing with none hides the section. Once built,
        // later binds only push project.resourcePics into it.
        if(resourceImgAdapter == null) {
            if (project.resourcePics != null && project.resourcePics.length > 0) {
                resourceImgLayout.setVisibility(View.VISIBLE);
                resourceImgAdapter = new OnLineSetpsAdapter(ProjectDetailActivity.this, project.resourcePics, "OK");
                imgGrid.setAdapter(resourceImgAdapter);
            } else {
                if(editing) {
                    resourceImgLayout.setVisibility(View.VISIBLE);
                    resourceImgAdapter = new OnLineSetpsAdapter(ProjectDetailActivity.this, project.resourcePics, null);
                    imgGrid.setAdapter(resourceImgAdapter);
                } else {
                    resourceImgLayout.setVisibility(View.GONE);
                }
            }

        } else {
            resourceImgAdapter.setOnLineSteps(project.resourcePics);
            resourceImgAdapter.notifyDataSetChanged();
        }
        contentText.setText(project.content);
        contentEdit.setText(project.content);
        titleText.setText(project.title);
        titleEdit.setText(project.title);
        projectDescEdit.setText(project.description);
        projectDescText.setText(project.description);
        // Location text is the province, then "." and the city. Example: province "P" and city "C"
        // give "P.C"; a city with no province gives ".C". This replaces the text initCityPicker
        // set, which has no dot.
        String location = "";
        if (!TextUtils.isEmpty(project.province)) {
            location = project.province;
        }
        if (!TextUtils.isEmpty(project.city)) {
            location += "." + project.city;
        }
        locationText.setText(location);
        // The scale row shows when a scale is saved or the form is open; an open form without a
        // scale shows "请选择", and reading without a scale hides the row and its line.
        scaleLayout.setVisibility(View.VISIBLE);
        scaleLine.setVisibility(View.VISIBLE);
        if(!TextUtils.isEmpty(project.scale) || editing) {
            if(!TextUtils.isEmpty(project.scale) || !editing) {
                scaleText.setText(codeToCompanySize(project.scale));
            } else {
                scaleText.setText("请选择");
            }

        } else {
            scaleLayout.setVisibility(View.GONE);
            scaleLine.setVisibility(View.GONE);
        }

        // The position row appears only for COMPANY projects, while editing or when a position is
        // saved.
        if("COMPANY".equals(project.type)) {
            if(!TextUtils.isEmpty(project.position) || editing) {
                positionLayout.setVisibility(View.VISIBLE);
                positionLine.setVisibility(View.VISIBLE);
                positionEdit.setText(project.position);
                positionText.setText(project.position);
            } else {
                positionLine.setVisibility(View.GONE);
                positionLayout.setVisibility(View.GONE);
            }
        } else {
            positionLine.setVisibility(View.GONE);
            positionLayout.setVisibility(View.GONE);
        }
        // Mirrors the resource picture logic for project.pics; on first creation setAdapter runs
        // in every branch, so a hidden section gets a null adapter.
        if (imgAdapter == null) {
            if (project.pics != null && project.pics.length > 0) {
                imgLayout.setVisibility(View.VISIBLE);
                imgLine.setVisibility(View.VISIBLE);
                imgAdapter = new OnLineSetpsAdapter(ProjectDetailActivity.this, project.pics, "OK");
            } else {
                if(editing) {
                    imgLayout.setVisibility(View.VISIBLE);
                    imgLine.setVisibility(View.VISIBLE);
                    imgAdapter = new OnLineSetpsAdapter(ProjectDetailActivity.this, project.pics, null);
                } else {
                    imgLayout.setVisibility(View.GONE);
                    imgLine.setVisibility(View.GONE);
                }
            }
            seekImgGrid.setAdapter(imgAdapter);
        } else {
            imgAdapter.setOnLineSteps(project.pics);
            imgAdapter.notifyDataSetChanged();
        }
        // project.contacts is rebuilt from the indices on every bind, so after a bind it mirrors
        // the checkbox selection. Example: indices [2, 0] give [allContacts[2], allContacts[0]] in
        // that order.
        if(selectedContactIndices != null) {
            List<APResources.Contact> contacts = new ArrayList<>();
            for(int i=0;i<selectedContactIndices.size();i++) {
                contacts.add(project.allContacts.get(selectedContactIndices.get(i)));
            }
            if (project.contacts == null) {
                project.contacts = new ArrayList<>();
            } else {
                project.contacts.clear();
            }
            project.contacts.addAll(contacts);
        }
        // Built once; it reads editing on each call, so a refresh is enough to switch between all
        // contacts and the chosen ones.
        if(contactAdapter == null) {
            contactAdapter = new ContactAdapter();
            contactListView.setAdapter(contactAdapter);
        } else {
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The picker and its options are built once, and the listener is set on each call. A selection
     * turns the chosen label into a code with companySizeToCode and shows the label itself.
     */
    private void initScalePicker() {
        if(scalePicker == null) {
            scalePicker = new OptionsPickerView(this);
            scalePicker.setPicker(getCompanySizeOptions());
            scalePicker.setCyclic(false);
            scalePicker.setCancelable(true);
        }
        scalePicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                ArrayList<String> scales = getCompanySizeOptions();
                scale = companySizeToCode(scales.get(options1));
                scaleText.setText(scales.get(options1));
            }
        });
    }

    /**
     * Shows the resource section's separator lines only while editing.
     */
    private void updateIndustryLayout() {
        if(editing) {
            resourceLine1.setVisibility(View.VISIBLE);
            resourceLine2.setVisibility(View.VISIBLE);
            industryLine.setVisibility(View.VISIBLE);
            resourceLine4.setVisibility(View.VISIBLE);
            descLine.setVisibility(View.VISIBLE);
        } else {
            resourceLine1.setVisibility(View.GONE);
            resourceLine2.setVisibility(View.GONE);
            industryLine.setVisibility(View.GONE);
            resourceLine4.setVisibility(View.GONE);
            descLine.setVisibility(View.GONE);
        }
    }

    /**
     * 加载到areas数据
     */
    private void loadAreas() {
        // Builds the picker data from the local area list in one pass. Example: province P with
        // cities C1 and C2 adds P to provinceNames, [C1, C2] to cityNames and both city codes to
        // cityAdcodes; a province with no cities adds an empty list and files its own code under
        // its name.
        areas = LocationUtils.loadAreaList(this);
        provinceAdcodes = new HashMap<String, String>();
        cityAdcodes = new HashMap<String, String>();
        for(int i=0;i<areas.size();i++) {
            ArrayList<String> list = new ArrayList<>();
            provinceNames.add(areas.get(i).name);
            provinceAdcodes.put(areas.get(i).name, areas.get(i).adcode);
            if(areas.get(i).children.size() > 0) {
                for(int j=0;j<areas.get(i).children.size();j++) {
                    list.add(areas.get(i).children.get(j).name);
                    cityAdcodes.put(areas.get(i).children.get(j).name, areas.get(i).children.get(j).adcode);
                }
            } else {
                cityAdcodes.put(areas.get(i).name, areas.get(i).adcode);
            }
            cityNames.add(list);
        }
        // The city picker is built only after the lists are complete because setPicker receives
        // them.
        initCityPicker();
    }

    private void initCityPicker() {
        // A new picker is created on every call, replacing any earlier one.
        cityPicker = new OptionsPickerView(this);
        cityPicker.setCancelable(true);
        cityPicker.setPicker(provinceNames, cityNames, true);
        cityPicker.setTitle("选择城市");
        cityPicker.setCyclic(false, false, false);

        // Restores the saved location into the picker, the location text and adcode. Any exception
        // here is swallowed, leaving whatever was set so far.
        try {
            if(!TextUtils.isEmpty(savedProvince)) {
                for (int i = 0; i < provinceNames.size(); i++) {
                    if (savedProvince.equals(provinceNames.get(i))) {
                        provinceIndex = i;
                        break;
                    }
                }
            }

            // With a saved city under a found province, adcode comes from the matching city, or
            // from the province's first city when the saved one is missing. Example: cities [C1,
            // C2] and saved city C3 give the adcode of C1.
            if(!TextUtils.isEmpty(savedCity) && provinceIndex != -1) {
                for (int j = 0; j < cityNames.get(provinceIndex).size(); j++) {
                    if (savedCity.equals(cityNames.get(provinceIndex).get(j))) {
                        adcode = cityAdcodes.get(savedCity);
                        cityIndex = j;
                        break;
                    }
                }
                locationText.setText(savedProvince + savedCity);
                if(cityIndex == -1) {
                    adcode = cityAdcodes.get(cityNames.get(provinceIndex).get(0));
                } else {
                    adcode = cityAdcodes.get(cityNames.get(provinceIndex).get(cityIndex));
                }

                cityPicker.setSelectOptions(provinceIndex, cityIndex);
            } else if (provinceIndex != -1 && cityNames.get(provinceIndex).isEmpty()) {
                // 没有下级城市的省（全国、线上）：地区码按省名取
                locationText.setText(savedProvince);
                adcode = cityAdcodes.get(savedProvince);
            } else if(provinceIndex != -1) {
                locationText.setText(savedProvince + cityNames.get(provinceIndex).get(0));
                cityPicker.setSelectOptions(provinceIndex, 0);
                adcode = cityAdcodes.get(cityNames.get(provinceIndex).get(0));
            }
        } catch (Exception e) {
        }

        cityPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // The picker reports province and city indices. For a province with cities the
                // text is province plus city with no separator and project.city is updated; an
                // empty city name under the two named provinces sets a fixed code. For a province
                // without cities the code is looked up by province name and project.city is left
                // unchanged.
                String cityValue;
                if (cityNames.get(options1) != null && cityNames.get(options1).size() > 0) {
                    cityValue = provinceNames.get(options1) + cityNames.get(options1).get(option2);
                    if (TextUtils.isEmpty(cityNames.get(options1).get(option2))) {
                        if ("全国".equals(provinceNames.get(options1))) {
                            adcode = "000000";
                        } else if ("线上".equals(provinceNames.get(options1))) {
                            adcode = "000001";
                        }
                    } else {
                        adcode = cityAdcodes.get(cityNames.get(options1).get(option2));
                    }
                    project.city = cityNames.get(options1).get(option2);
                } else {
                    cityValue = provinceNames.get(options1);
                    adcode = cityAdcodes.get(cityValue);
                }
                project.province = provinceNames.get(options1);
                locationText.setText(cityValue);
            }
        });
        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(ProjectDetailActivity.this);
                cityPicker.show();
            }
        });
    }

    private void loadResourceTypes() {
        // Asks for four dictionaries in one request; the type parameter is the JSON array string
        // ["SUPPLY_DEMAND","INDUSTRY","SERVICE","ADEPT"].
        Map<String, String> params = new HashMap<>();
        final Gson gson = new Gson();
        params.put("type", gson.toJson(new String[]{"SUPPLY_DEMAND", "INDUSTRY", "SERVICE", "ADEPT"}));
        mSVProgressHUD.showWithStatus("请稍候...");
        getResultData("/publishers/resources/dictionaries", params, new DataBackCallback() {

            @Override
            public void onDataBackListener(String result, int statusCode) {
                // Only a 200 response is parsed, and the progress HUD is dismissed whatever the
                // outcome. A parse failure leaves resourceTypes as it was, and a null value skips
                // every grid.
                if (statusCode == 200) {
                    try {
                        resourceTypes = gson.fromJson(result, ResourcesTypes.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    if (resourceTypes != null) {
                        // Marks each saved demand in SUPPLY_DEMAND by id so the seek grid opens
                        // with those items checked.
                        if(project.demand != null) {
                            for(int i=0;i<project.demand.size();i++) {
                                for(int j=0;j<resourceTypes.SUPPLY_DEMAND.size();j++) {
                                    if(project.demand.get(i).id.equals(resourceTypes.SUPPLY_DEMAND.get(j).id)) {
                                        resourceTypes.SUPPLY_DEMAND.get(j).isSelected = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (demandAdapter == null) {
                            demandAdapter = new ScreeningAdapter(ProjectDetailActivity.this, resourceTypes.SUPPLY_DEMAND);
                            seekTypeGrid.setAdapter(demandAdapter);
                        } else {
                            demandAdapter.setData(resourceTypes.SUPPLY_DEMAND);
                            demandAdapter.notifyDataSetChanged();
                        }
                        // Supply choices use copies of the SUPPLY_DEMAND entries so their
                        // isSelected flags stay separate from the demand grid, which is built on
                        // the dictionary objects themselves.
                        for(int i=0;i<resourceTypes.SUPPLY_DEMAND.size();i++) {
                            ResourcesTypes.Types types = resourceTypes.new Types();
                            types.name = resourceTypes.SUPPLY_DEMAND.get(i).name;
                            types.id = resourceTypes.SUPPLY_DEMAND.get(i).id;
                            types.isSelected = false;
                            supplyTypes.add(types);
                        }
                        // Saved supplies are marked on the copies by id, first match only.
                        if(project.supply != null) {
                            for(int i=0;i<project.supply.size();i++) {
                                for(int j=0;j<supplyTypes.size();j++) {
                                    if(project.supply.get(i).id.equals(supplyTypes.get(j).id)) {
                                        supplyTypes.get(j).isSelected = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if(supplyAdapter == null) {
                            supplyAdapter = new ScreeningAdapter(ProjectDetailActivity.this, supplyTypes);
                            typeGrid.setAdapter(supplyAdapter);
                        } else {
                            supplyAdapter.setData(supplyTypes);
                            supplyAdapter.notifyDataSetChanged();
                        }
                        // COMPANY projects take services from SERVICE, others from ADEPT. Matched
                        // entries go straight into selectedServices, so the service cells and the
                        // sheet checkboxes share the same objects.
                        if("COMPANY".equals(project.type)) {
                            if(project.service != null) {
                                for(int i=0;i<project.service.size();i++) {
                                    for(int j=0;j<resourceTypes.SERVICE.size();j++) {
                                        if(project.service.get(i).id.equals(resourceTypes.SERVICE.get(j).id)) {
                                            selectedServices.add(resourceTypes.SERVICE.get(j));
                                            resourceTypes.SERVICE.get(j).isSelected = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if(serviceScreenAdapter == null) {
                                serviceScreenAdapter = new ScreeningAdapter(ProjectDetailActivity.this, resourceTypes.SERVICE);
                                serviceDialogGrid.setAdapter(serviceScreenAdapter);
                            } else {
                                serviceScreenAdapter.notifyDataSetChanged();
                            }
                        } else {
                            if(project.service != null) {
                                for(int i=0;i<project.service.size();i++) {
                                    for(int j=0;j<resourceTypes.ADEPT.size();j++) {
                                        if(project.service.get(i).id.equals(resourceTypes.ADEPT.get(j).id)) {
                                            selectedServices.add(resourceTypes.ADEPT.get(j));
                                            resourceTypes.ADEPT.get(j).isSelected = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if(serviceScreenAdapter == null) {
                                serviceScreenAdapter = new ScreeningAdapter(ProjectDetailActivity.this, resourceTypes.ADEPT);
                                serviceDialogGrid.setAdapter(serviceScreenAdapter);
                            } else {
                                serviceScreenAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                mSVProgressHUD.dismiss();
            }
        });
    }

    /**
     * Collects the current demand, contact and supply selections, then checks fields in a fixed
     * order and stops at the first failure with a toast. project.demand is replaced by the checked
     * demand items even when a later check fails.
     */
    private boolean checkForm() {
        boolean checking = false;
        if(selectedDemandIds == null) {
            selectedDemandIds = new ArrayList<>();
        } else {
            selectedDemandIds.clear();
        }
        if(project.demand == null) {
            project.demand = new ArrayList<>();
        } else {
            project.demand.clear();
        }
        // With no dictionary loaded, no demand or supply is gathered, so the checks below fail.
        for(int i=0;demandAdapter != null && i<demandAdapter.getData().size();i++) {
            if(demandAdapter.getData().get(i).isSelected) {
                selectedDemandIds.add(demandAdapter.getData().get(i).id);
                project.demand.add(demandAdapter.getData().get(i));
            }
        }
        if(selectedContacts == null) {
            selectedContacts = new ArrayList<>();
        } else {
            selectedContacts.clear();
        }
        // Indices are resolved against project.allContacts in the order the contacts were checked.
        for(int i=0;i<selectedContactIndices.size();i++) {
            selectedContacts.add(project.allContacts.get(selectedContactIndices.get(i)));
        }
        selectedSupplies.clear();
        for(int i=0;supplyAdapter != null && i<supplyAdapter.getData().size();i++) {
            if(supplyAdapter.getData().get(i).isSelected) {
                selectedSupplies.add(supplyAdapter.getData().get(i));
            }
        }

        // The checks run in this order: title, project description, both times unless never-expire
        // is set, area, demand, content, contacts, offered title, supply, industry for COMPANY,
        // services, position for COMPANY. Text that isContains reports is refused with the symbol
        // message.
        if(TextUtils.isEmpty(titleEdit.getText().toString())) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "项目主题不能为空");
            checking = false;
        } else if(!TextUtils.isEmpty(titleEdit.getText().toString()) && isContains(titleEdit.getText().toString())) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "项目主题中不能包含\" ' \\符号");
            checking = false;
        } else if(TextUtils.isEmpty(projectDescEdit.getText().toString())) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "项目简介不能为空");
            checking = false;
        } else if(!TextUtils.isEmpty(projectDescEdit.getText().toString()) && isContains(projectDescEdit.getText().toString())) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "项目简介中不能包含\" ' \\符号");
            checking = false;
        } else if(!neverRadio.isChecked() && TextUtils.isEmpty(startTimeText.getText().toString())) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "起始时间不能为空");
            checking = false;
        } else if(!neverRadio.isChecked() && TextUtils.isEmpty(stopTimeText.getText().toString())) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "结束时间不能为空");
            checking = false;
        } else if(TextUtils.isEmpty(adcode)) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "请选择地区");
            checking = false;
        } else if(selectedDemandIds.size() == 0) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "请选择寻求资源");
            checking = false;
        } else if(TextUtils.isEmpty(contentEdit.getText().toString())) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "资源详情不能为空");
            checking = false;
        } else if(!TextUtils.isEmpty(contentEdit.getText().toString()) && isContains(contentEdit.getText().toString())) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "资源详情中不能包含\" ' \\符号");
            checking = false;
        } else if(selectedContacts.size() == 0) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "请选择公开的联系方式");
            checking = false;
        } else if(TextUtils.isEmpty(provideEdit.getText().toString())) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "请输入我们提供");
            checking = false;
        } else if(isContains(provideEdit.getText().toString())) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "我们提供中不能包含\" ' \\符号");
            checking = false;
        } else if(selectedSupplies.size() == 0) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "请选择提供类型");
            checking = false;
        } else if(TextUtils.isEmpty(industry1Id) && TextUtils.isEmpty(industry2Id) && TextUtils.isEmpty(industry3Id) && "COMPANY".equals(project.type)) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "请至少选择一个所属行业");
            checking = false;
        } else if(selectedServices.size() == 0) {
            if("COMPANY".equals(project.type)) {
                ToastUtils.showMessage(ProjectDetailActivity.this, "请选择提供服务");
            } else {
                ToastUtils.showMessage(ProjectDetailActivity.this, "请选择我们提供");
            }
            checking = false;
        } else if(TextUtils.isEmpty(positionEdit.getText().toString()) && "COMPANY".equals(project.type)) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "职位不能为空");
            checking = false;
        } else {
            checking = true;
        }

        // After the field checks pass, every entry of project.contacts needs a non-empty value,
        // and PHONE values must pass RegexUtils.isValidPhone.
        if(checking) {
            if (project.contacts == null) {
                ToastUtils.showMessage(ProjectDetailActivity.this, "联系方式不能为空");
                return false;
            }

            for (int i = 0; i < project.contacts.size(); i++) {
                if (TextUtils.isEmpty(project.contacts.get(i).contact)) {
                    ToastUtils.showMessage(ProjectDetailActivity.this, "联系方式不能为空");
                    return false;
                } else if ("PHONE".equals(project.contacts.get(i).type)) {
                    if (!RegexUtils.isValidPhone(project.contacts.get(i).contact)) {
                        ToastUtils.showMessage(ProjectDetailActivity.this, "手机号不正确");
                        return false;
                    }
                }
            }
        }
        return checking;
    }

    private void submitProject() {
        // Builds the PUT parameters from the form and copies the same values into project so the
        // result intent carries the edited record. It reads the selection lists filled by
        // checkForm.
        Map<String, String> params = new HashMap<>();
        final Gson gson = new Gson();
        params.put("resourceId", project.resourceId == null ? "" : project.resourceId);
        params.put("projectId", project.id);
        params.put("type", project.type == null ? "" : project.type);
        params.put("title", titleEdit.getText().toString());
        project.title = titleEdit.getText().toString();
        if(!TextUtils.isEmpty(projectDescEdit.getText().toString()) && !isContains(projectDescEdit.getText().toString())) {
            project.description = projectDescEdit.getText().toString();
            // Line breaks are sent as a backslash followed by n: the source literal "\\\\n" is \\n
            // as a replacement, which yields those two characters. Example: "a", a line break, "b"
            // is sent as a\nb with a real backslash.
            params.put("description", projectDescEdit.getText().toString().replaceAll(System.getProperty("line.separator"), "\\\\n"));
        }
        // Never-expire sends the current time as startTime and no stopTime, and stores stopTime 0,
        // which bindProjectViews shows as "长期有效".
        if (neverRadio.isChecked()) {
            params.put("startTime", String.valueOf(TimeUtils.currentMillis()));
            project.startTime = TimeUtils.currentMillis();
            project.stopTime = 0;
        } else {
            project.startTime = StringToLong(startTimeText.getText().toString());
            project.stopTime = StringToLong(stopTimeText.getText().toString());
            params.put("startTime", String.valueOf(StringToLong(startTimeText.getText().toString())));
            params.put("stopTime", String.valueOf(StringToLong(stopTimeText.getText().toString())));
        }
        params.put("adcode", adcode);
        if(!TextUtils.isEmpty(scale)) {
            params.put("scale", scale);
            project.scale = scale;
        }
        // Demand ids go as a JSON array string, for example ["d1","d2"].
        if (selectedDemandIds.size() > 0) {
            String[] ds = new String[selectedDemandIds.size()];
            for (int i = 0; i < selectedDemandIds.size(); i++) {
                ds[i] = selectedDemandIds.get(i);
            }
            params.put("demand", gson.toJson(ds));
        }
        if (!TextUtils.isEmpty(contentEdit.getText().toString())) {
            project.content = contentEdit.getText().toString();
            params.put("content", contentEdit.getText().toString().replaceAll(System.getProperty("line.separator"), "\\\\n"));
        }
        if (project.pics != null && project.pics.length > 0) {
            params.put("pics", gson.toJson(project.pics));
        }
        if(!TextUtils.isEmpty(positionEdit.getText().toString())) {
            params.put("position", positionEdit.getText().toString());
            project.position = positionEdit.getText().toString();
        }
        // Selected contacts are split by belongs: MEMBER entries go as memberContacts and the rest
        // as contacts; an empty group is not sent at all.
        if(selectedContacts.size() > 0) {
            List<APResources.Contact> contacts = new ArrayList<APResources.Contact>();
            List<APResources.Contact> members = new ArrayList<APResources.Contact>();
            for (int i = 0; i < selectedContacts.size(); i++) {
                if ("MEMBER".equals(selectedContacts.get(i).belongs)) {
                    members.add(selectedContacts.get(i));
                } else {
                    contacts.add(selectedContacts.get(i));
                }
            }
            if (contacts.size() > 0) {
                params.put("contacts", gson.toJson(contacts));
            }
            if (members.size() > 0) {
                params.put("memberContacts", gson.toJson(members));
            }
        }
        // status is sent unchanged; only publishProject and changeProjectStatus change it.
        params.put("status", project.status);
        params.put("resourceTitle", provideEdit.getText().toString());
        project.resourceTitle = provideEdit.getText().toString();
        // Supply and service ids are always sent as JSON arrays; checkForm has already required
        // both to be non-empty.
        String[] supplyIds = new String[selectedSupplies.size()];
        String[] serviceIds = new String[selectedServices.size()];
        for(int i=0;i<selectedSupplies.size();i++) {
            supplyIds[i] = selectedSupplies.get(i).id;
        }
        for(int i=0;i<selectedServices.size();i++) {
            serviceIds[i] = selectedServices.get(i).id;
        }
        if(project.supply != null) {
            project.supply.clear();
            project.supply.addAll(selectedSupplies);
        } else {
            project.supply = new ArrayList<>();
            project.supply.addAll(selectedSupplies);
        }
        params.put("supply", gson.toJson(supplyIds));

        // Only set industry slots are sent, in slot order. Example: slots "", "i2", "i3" send
        // ["i2","i3"]. project.industry is refilled with the matching dictionary entries, so
        // without a loaded dictionary it ends empty while the ids are still sent.
        if("COMPANY".equals(project.type)) {
            List<String> industryList = new ArrayList<>();
            if(!TextUtils.isEmpty(industry1Id)) {
                industryList.add(industry1Id);
            }
            if(!TextUtils.isEmpty(industry2Id)) {
                industryList.add(industry2Id);
            }
            if(!TextUtils.isEmpty(industry3Id)) {
                industryList.add(industry3Id);
            }
            String[] industryIds = new String[industryList.size()];
            if(project.industry != null) {
                project.industry.clear();
            } else {
                project.industry = new ArrayList<>();
            }
            for(int i=0;i<industryList.size();i++) {
                industryIds[i] = industryList.get(i);
                if(resourceTypes != null) {
                    if(resourceTypes.INDUSTRY != null) {
                        for(int j=0;j<resourceTypes.INDUSTRY.size();j++) {
                            if(industryList.get(i).equals(resourceTypes.INDUSTRY.get(j).id)) {
                                project.industry.add(resourceTypes.INDUSTRY.get(j));
                            }
                        }
                    }
                }
            }
            params.put("industry", gson.toJson(industryIds));
        }
        if(project.service != null) {
            project.service.clear();
            project.service.addAll(selectedServices);
        } else {
            project.service = new ArrayList<>();
            project.service.addAll(selectedServices);
        }
        params.put("service", gson.toJson(serviceIds));
        // resourceDescription is sent only when non-empty and accepted by isContains. Text with a
        // forbidden symbol stops the submission with a toast.
        if(!TextUtils.isEmpty(descEdit.getText().toString()) && !isContains(descEdit.getText().toString())) {
            project.resourceDescription = descEdit.getText().toString();
            params.put("resourceDescription", descEdit.getText().toString().replaceAll(System.getProperty("line.separator"), "\\\\n"));
        } else if(isContains(descEdit.getText().toString())) {
            ToastUtils.showMessage(ProjectDetailActivity.this, "描述中不能包含\" ' \\符号");
            return;
        }
        project.resourceDescription = descEdit.getText().toString();
        if (project.resourcePics != null && project.resourcePics.length > 0) {
            params.put("resourcePics", gson.toJson(project.resourcePics));
        }

        mSVProgressHUD.showWithStatus("请稍候...");
        // On 204 the edited project goes back with result code 1 and isProject, and the page
        // returns to read-only mode. Any other status leaves the form open with its input.
        putResultData("/publishers/resources/projects", params, new DataBackCallback() {

            @Override
            public void onDataBackListener(String result, int statusCode) {
                if(statusCode == 204) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ResourceProject", project);
                    intent.putExtras(bundle);
                    intent.putExtra("isProject", true);
                    setResult(1, intent);
                    ToastUtils.showMessage(ProjectDetailActivity.this, "提交成功");
                    editing = false;
                    bindProjectViews();
                }
                mSVProgressHUD.dismiss();
            }
        });
    }

    private void publishProject() {
        // Publishes with only projectId; on 204 the project becomes INPROGRESS locally, goes back
        // with result code 1 and the page rebinds read-only.
        Map<String, String> params = new HashMap<>();
        params.put("projectId", project.id);
        mSVProgressHUD.showWithStatus("请稍候...");
        postResultData("/publishers/resources/projects/publishes", params, new DataBackCallback() {

            @Override
            public void onDataBackListener(String result, int statusCode) {
                if (statusCode == 204) {
                    ToastUtils.showMessage(ProjectDetailActivity.this, "上架成功");
                    project.status = "INPROGRESS";
                    editing = false;
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ResourceProject", project);
                    intent.putExtras(bundle);
                    intent.putExtra("isProject", true);
                    setResult(1, intent);
                    bindProjectViews();
                }
                mSVProgressHUD.dismiss();
            }
        });
    }

    private void changeProjectStatus() {
        // Sends the from and to statuses: INPROGRESS goes to CLOSED and CLOSED back to INPROGRESS.
        // Any other status sends neither key.
        Map<String, String> params = new HashMap<>();
        params.put("resourceId", project.resourceId == null ? "" : project.resourceId);
        params.put("projectId", project.id);
        if("INPROGRESS".equals(project.status)) {
            params.put("from", "INPROGRESS");
            params.put("to", "CLOSED");
        } else if("CLOSED".equals(project.status)) {
            params.put("from", "CLOSED");
            params.put("to", "INPROGRESS");
        }
        if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
            mSVProgressHUD.showWithStatus("请稍候...");
        }

        putResultData("/publishers/resources/projects/status", params, new DataBackCallback() {

            @Override
            public void onDataBackListener(String result, int statusCode) {
                // The HUD is closed before the outcome is handled, whatever the status code.
                if(mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                    mSVProgressHUD.dismissImmediately();
                }
                // Closing returns result code 2 with delete set and calls createWaitingView;
                // reopening only toasts. Both cases rebind the page read-only.
                if(statusCode == 204) {
                    if("INPROGRESS".equals(project.status)) {
                        project.status = "CLOSED";
                        Intent intent = new Intent();
                        intent.putExtra("delete", true);
                        setResult(2, intent);
                        createWaitingView("操作成功");
                    } else if("CLOSED".equals(project.status)) {
                        ToastUtils.showMessage(ProjectDetailActivity.this, "上架成功");
                        project.status = "INPROGRESS";
                    }
                    editing = false;
                    bindProjectViews();
                }
            }
        });
    }

    /**
     * Gallery results carry a list of paths and upload starts with the one at pathIndex, the rest
     * chained by onImageUploaded. A camera result is read from the fixed temp file on external
     * storage, and a missing card only toasts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 8: 相册选择返回, 7: 拍照返回
        if(requestCode == 8) {
            if((data != null) && (resultCode == Activity.RESULT_OK)) {
                mUploadImgPath = data.getStringArrayListExtra("select_result");
                if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
                    uploadImage(mUploadImgPath.get(pathIndex));
                }
            }
        } else if(requestCode == 7) {
            if (hasSdcard()) {
                tempFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.png");
                if (tempFile.exists()) {
                    Uri uri = Uri.fromFile(tempFile);
                    LogUtils.logDebug("拍照" + uri);
                    uploadImage(tempFile.getPath());
                }
            } else {
                ToastUtils.showMessage(this, "未找到存储卡，无法存储照片！");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each upload first asks for an image token; a 200 response hands the token text and path to
     * onImageUploaded, and anything else just dismisses the HUD. If the request throws, the camera
     * temp file is deleted.
     */
    private void uploadImage(final String imagePath) {
        if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
            mSVProgressHUD.showWithStatus("正在上传图片...");
        }
        try {
            getImageToken(null, new DataBackCallback() {

                @Override
                public void onDataBackListener(String result, int statusCode) {
                    if(statusCode == 200) {
                        onImageUploaded(result, imagePath);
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
     * Parses the token response into Images and uploads the file as .jpg. A non-empty result is
     * taken as the new image address and appended; an empty result toasts a failure and stops the
     * chain.
     */
    protected void onImageUploaded(String result, final String imagePath) {
        Gson gson = new Gson();
        Images images = null;
        try {
            images = gson.fromJson(result, Images.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        upload(images, imagePath, ".jpg", new DataBackCallback() {
            @Override
            public void onDataBackListener(String result, int statusCode) {
                if(!result.equals("")) {
                    // Arrays have fixed length, so the current array is copied into the list, the
                    // new entry added and a new array built. Example: [a, b] plus c becomes [a, b,
                    // c] and is stored in project.pics or project.resourcePics by resourceImgMode.
                    onlineStepList.clear();
                    String[] onlineSteps;
                    if (!resourceImgMode) {
                        onlineSteps = imgAdapter.getOnlineSteps();
                    } else {
                        onlineSteps = resourceImgAdapter.getOnlineSteps();
                    }
                    if (onlineSteps != null) {
                        for (int i = 0; i < onlineSteps.length; i++) {
                            onlineStepList.add(onlineSteps[i]);
                        }
                    }
                    onlineStepList.add(result);
                    String[] steps = new String[onlineStepList.size()];
                    for (int i = 0; i < onlineStepList.size(); i++) {
                        steps[i] = onlineStepList.get(i);
                    }
                    if (!resourceImgMode) {
                        project.pics = steps;
                        imgAdapter.setOnLineSteps(project.pics);
                        imgAdapter.notifyDataSetChanged();
                    } else {
                        project.resourcePics = steps;
                        resourceImgAdapter.setOnLineSteps(project.resourcePics);
                        resourceImgAdapter.notifyDataSetChanged();
                    }
                    // Gallery uploads run one after another: with three paths and pathIndex 0,
                    // paths 0, 1 and 2 upload in turn and only the last shows "图片上传成功".
                    if(pathIndex < mUploadImgPath.size() - 1) {
                        pathIndex += 1;
                        uploadImage(mUploadImgPath.get(pathIndex));
                    } else {
                        ToastUtils.showMessage(ProjectDetailActivity.this, "图片上传成功");
                        if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                            mSVProgressHUD.dismiss();
                        }
                    }
                } else {
                    ToastUtils.showMessage(ProjectDetailActivity.this, "图片上传失败");
                    if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                        mSVProgressHUD.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the options on each call so they reflect the dictionary as loaded by then. Option 0
     * is "请选择" and clears the slot to an empty string; option n picks INDUSTRY entry n - 1.
     * Example: option 3 stores the id of INDUSTRY.get(2). The slot is read from industryIndex when
     * an option is chosen.
     */
    private void showIndustryPicker(final TextView industryText) {
        if(industryPicker == null) {
            industryPicker = new OptionsPickerView(this);
        }
        industryPicker.setPicker(getIndustryNames());
        industryPicker.setCyclic(false);
        industryPicker.setCancelable(true);
        industryPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                industryText.setText(getIndustryNames().get(options1));
                if(options1 != 0) {
                    if(industryIndex == 1) {
                        industry1Id = resourceTypes.INDUSTRY.get(options1 - 1).id;
                    } else if(industryIndex == 2) {
                        industry2Id = resourceTypes.INDUSTRY.get(options1 - 1).id;
                    } else if(industryIndex == 3) {
                        industry3Id = resourceTypes.INDUSTRY.get(options1 - 1).id;
                    }
                } else {
                    if(industryIndex == 1) {
                        industry1Id = "";
                    } else if(industryIndex == 2) {
                        industry2Id = "";
                    } else if(industryIndex == 3) {
                        industry3Id = "";
                    }
                }
            }
        });
    }

    /**
     * Starts with "请选择" so picker positions are one ahead of INDUSTRY; with no dictionary only
     * that entry is offered.
     */
    private ArrayList<String> getIndustryNames() {
        ArrayList<String> names = new ArrayList<>();
        names.add("请选择");
        if(resourceTypes != null) {
            for(int i=0;i<resourceTypes.INDUSTRY.size();i++) {
                names.add(resourceTypes.INDUSTRY.get(i).name);
            }
        }
        return names;
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks from the page and from both sheets, which share the ids tv_cancel,
        // tv_enter and ll_close.
        switch (v.getId()) {
            case R.id.btn_resources_left:
                // The left button first switches to edit mode; in edit mode it validates and
                // submits, staying in the form when checkForm fails.
                if(!editing) {
                    editing = true;
                    bindProjectViews();
                } else {
                    if (checkForm()) {
                        submitProject();
                    }
                }
                break;
            case R.id.btn_resources_right:
                // The right button asks to confirm ending an INPROGRESS project or publishing an
                // EDITING one; any other status opens nothing.
                if("INPROGRESS".equals(project.status)) {
                    if("COMPANY".equals(project.type)) {
                        dialogTitleText.setText("结束项目");
                        dialogContentText.setText("您确定要结束该项目吗？\n结束后将转移至项目经历中显示。");
                    } else {
                        dialogTitleText.setText("结束活动");
                        dialogContentText.setText("您确定要结束该活动吗？\n结束后将转移至活动经历中显示。");
                    }
                    statusDialog.show();
                } else if("EDITING".equals(project.status)) {
                    if("COMPANY".equals(project.type)) {
                        dialogTitleText.setText("上架项目");
                        dialogContentText.setText("您确定要上架该项目吗？");
                    } else {
                        dialogTitleText.setText("上架活动");
                        dialogContentText.setText("您确定要上架该活动吗？");
                    }
                    statusDialog.show();
                }
                break;
            case R.id.rb_never:
                // Turning never-expire on disables and clears both time texts; checkForm then
                // skips the time checks and submitProject sends the current time.
                neverChecked = !neverChecked;
                neverRadio.setChecked(neverChecked);
                if(neverRadio.isChecked()) {
                    startTimeText.setEnabled(false);
                    stopTimeText.setEnabled(false);
                    startTimeText.setText("");
                    stopTimeText.setText("");
                    startTimeTipText.setTextColor(getResources().getColor(R.color.shallow));
                    stopTimeTipText.setTextColor(getResources().getColor(R.color.shallow));
                } else {
                    startTimeText.setEnabled(true);
                    stopTimeText.setEnabled(true);
                }
                break;
            case R.id.tv_scale:
                if(scalePicker != null) {
                    scalePicker.show();
                }
                break;
            case R.id.tv_cancel:
            case R.id.ll_close:
                if(statusDialog != null && statusDialog.isShowing()) {
                    statusDialog.dismiss();
                }
                if(serviceDialog != null && serviceDialog.isShowing()) {
                    serviceDialog.dismiss();
                }
                break;
            // The picker is prepared before industryIndex is set; this works because the listener
            // reads industryIndex only when an option is chosen.
            case R.id.tv_industry1:
                showIndustryPicker(industry1Text);
                industryIndex = 1;
                if(industryPicker != null) {
                    industryPicker.show();
                }
                break;
            case R.id.tv_industry2:
                showIndustryPicker(industry2Text);
                industryIndex = 2;
                if(industryPicker != null) {
                    industryPicker.show();
                }
                break;
            case R.id.tv_industry3:
                showIndustryPicker(industry3Text);
                industryIndex = 3;
                if(industryPicker != null) {
                    industryPicker.show();
                }
                break;
            // With the confirmation sheet open, INPROGRESS and CLOSED go to changeProjectStatus
            // and every other status to publishProject. With the service sheet open, every checked
            // item in the sheet becomes the new service selection.
            case R.id.tv_enter:
                if(statusDialog != null && statusDialog.isShowing()) {
                    statusDialog.dismiss();
                    if("INPROGRESS".equals(project.status) || "CLOSED".equals(project.status)) {
                        changeProjectStatus();
                    } else {
                        publishProject();
                    }
                } else if(serviceDialog != null && serviceDialog.isShowing()) {
                    // The selection is rebuilt from the sheet's flags rather than edited, so
                    // unchecked items drop out and order follows the sheet.
                    selectedServices.clear();
                    if (serviceScreenAdapter != null) {
                        for (int i = 0; i < serviceScreenAdapter.getData().size(); i++) {
                            if (serviceScreenAdapter.getData().get(i).isSelected) {
                                selectedServices.add(serviceScreenAdapter.getData().get(i));
                            }
                        }
                    }
                    serviceAdapter.setData(selectedServices);
                    serviceAdapter.notifyDataSetChanged();
                    serviceDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lists all contacts with checkboxes while editing and only the chosen contacts otherwise;
     * each call reads editing, so the row count follows a mode change after notifyDataSetChanged.
     */
    class ContactAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getContact(position);
        }

        @Override
        public int getCount() {
            if(editing) {
                return project.allContacts != null ? project.allContacts.size() : 0;
            }
            return project.contacts != null ? project.contacts.size() : 0;
        }

        public APResources.Contact getContact(int position) {
            // The position must be within the list that getCount used for the current mode.
            return editing ? project.allContacts.get(position) : project.contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ContactHolder holder;
            // Rows are recycled through the holder, so every field, the checkbox state and its
            // listener are set again on each call.
            if(convertView == null) {
                convertView = View.inflate(ProjectDetailActivity.this, R.layout.item_select_contact, null);
                holder = new ContactHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_contact_name);
                holder.typeText = (TextView) convertView.findViewById(R.id.tv_contact_type);
                holder.contactEdit = (EditText) convertView.findViewById(R.id.et_contact);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_check);
                convertView.setTag(holder);
            } else {
                holder = (ContactHolder) convertView.getTag();
            }
            APResources.Contact contact = getContact(position);
            holder.nameText.setText(contact.contactName);
            holder.typeText.setText(getContactTypeLabel(contact.type));
            holder.contactEdit.setText(contact.contact);

            if(editing) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(false);
                // The checkbox is checked only when its position is in selectedContactIndices;
                // each Integer is unboxed for the comparison with the int position.
                for(int i=0;i<selectedContactIndices.size();i++) {
                    if(selectedContactIndices.get(i) == position) {
                        holder.checkBox.setChecked(true);
                        break;
                    }
                }
                holder.checkBox.setOnClickListener(new CheckClickListener(holder, position));
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setOnClickListener(null);
            }

            return convertView;
        }

        /**
         * Unknown or null types give an empty label.
         */
        private String getContactTypeLabel(String type) {
            String label = "";
            if("QQ".equals(type)) {
                label = "QQ";
            } else if("WX".equals(type)) {
                label = "微信号";
            } else if("PHONE".equals(type)) {
                label = "手机号";
            } else if("TELEPHONE".equals(type)) {
                label = "电话号码";
            } else if("EMAIL".equals(type)) {
                label = "邮箱";
            }
            return label;
        }

        class ContactHolder {
            TextView nameText;
            TextView typeText;
            EditText contactEdit;
            CheckBox checkBox;
        }

        class CheckClickListener implements View.OnClickListener {

            private ContactHolder holder;
            private int position;

            public CheckClickListener(ContactHolder mHolder, int position) {
                this.holder = mHolder;
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // The checkbox has already toggled when onClick runs, so unchecked means remove
                // and checked means add. The index is searched first because List.remove(int)
                // removes by position, not by value.
                if(!holder.checkBox.isChecked()) {
                    int index = -1;
                    for(int i=0;i<selectedContactIndices.size();i++) {
                        if(selectedContactIndices.get(i) == position) {
                            index = i;
                            break;
                        }
                    }
                    if(index != -1) {
                        selectedContactIndices.remove(index);
                    }
                } else {
                    selectedContactIndices.add(position);
                }
            }
        }
    }

}
