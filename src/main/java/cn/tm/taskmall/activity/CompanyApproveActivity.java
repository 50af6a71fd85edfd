/*
 * Shows and submits a company verification form with company name, contact person, a list of typed
 * contact methods, a province and city, a street address and up to nine license pictures. The form
 * model comes from the intent extra, or is a new empty one. applyAuthStatus reads the stored
 * user's authStatus to decide which fields are editable and what the two buttons do, and it runs
 * again after each successful submit. Pictures go from the grid click to the camera or album
 * result, then through uploadImage and onImageUploaded, which append each returned URL and chain
 * to the next path. The location picker sets adcode, and validateForm must pass before a POST (no
 * resourceId yet) or a PUT (existing resourceId) is sent.
 */
package cn.tm.taskmall.activity;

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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class callbacks build the content in createContentView and fill it in onViewsReady. The
 * activity is also the click listener for both action buttons.
 */
public class CompanyApproveActivity extends BaseMenuDetailActivity implements View.OnClickListener {

    private ListViewToScrollView contactList;
    private Button leftButton;
    private Button rightButton;
    private TextView pendingView;
    private LinearLayout reasonLayout;
    private TextView reasonView;
    private TextView reasonTipView;
    private TextView detailLocationView;
    private TextView locationView;
    private EditText companyTitleEdit;
    private EditText contactNameEdit;
    private EditText detailLocationEdit;
    /**
     * Form model shared with the picture adapter and the contact adapter. It is edited in place
     * and passed on to the publisher screen.
     */
    private APResources resources;
    private MyGridView picGrid;

    private OnLineSetpsAdapter picAdapter;
    /**
     * Grid position of the last picture tap.
     */
    private int clickedPosition;
    /**
     * Parallel to cityNames: entry i of one list and entry i of the other describe the same
     * province.
     */
    private ArrayList<String> provinceNames = new ArrayList<>();
    private ArrayList<ArrayList<String>> cityNames = new ArrayList<>();
    private String province;
    private String city;
    private OptionsPickerView cityPicker;
    private List<LocationAmap> areaList;
    /**
     * Both code maps are keyed by display name, so when two areas share a name, the code put last
     * wins.
     */
    private Map<String, String> provinceCodes;
    private Map<String, String> cityCodes;
    /**
     * Area code sent with the form. It is set from the saved location or by the picker, and
     * validateForm refuses to submit while it is empty.
     */
    private String adcode;
    /**
     * -1 means the saved province or city was not found in the picker lists.
     */
    private int provinceIndex = -1;
    private int cityIndex = -1;
    private OptionsPickerView typePicker;
    /**
     * Scratch list, rebuilt on each successful upload to grow the picture array by one.
     */
    private List<String> uploadedPics = new ArrayList<>();
    private ContactAdapter contactAdapter;

    @Override
    public View createContentView() {
        // Each view is looked up once here; applyAuthStatus and the pickers use these fields
        // afterwards.
        View view = View.inflate(this, R.layout.activity_company_approve, null);
        companyTitleEdit = (EditText) view.findViewById(R.id.et_company_title);
        contactNameEdit = (EditText) view.findViewById(R.id.et_contact_name);
        contactList = (ListViewToScrollView) view.findViewById(R.id.lv_contact);
        locationView = (TextView) view.findViewById(R.id.tv_location);
        detailLocationEdit = (EditText) view.findViewById(R.id.et_deatil_location);
        picGrid = (MyGridView) view.findViewById(R.id.gv);
        leftButton = (Button) view.findViewById(R.id.btn_resources_left);
        rightButton = (Button) view.findViewById(R.id.btn_resources_right);
        pendingView = (TextView) view.findViewById(R.id.tv_pending);
        reasonLayout = (LinearLayout) view.findViewById(R.id.ll_reason);
        reasonView = (TextView) view.findViewById(R.id.tv_reason);
        reasonTipView = (TextView) view.findViewById(R.id.tv_reason_tip);
        detailLocationView = (TextView) view.findViewById(R.id.tv_deatil_location);
        // The HUD is created only if the base class has not already set one up.
        if (mSVProgressHUD == null)
            mSVProgressHUD = new SVProgressHUD(this);
        return view;
    }

    @Override
    public void onViewsReady() {
        super.onViewsReady();
        titleView.setText("企业认证");
        // A missing extra falls back to an empty model, so later reads of resources fields never
        // hit a null model.
        resources = (APResources) getIntent().getSerializableExtra("APResources");
        if (resources == null)
            resources = new APResources();

        // Province and city are copied before loadAreaData, because setupCityPicker matches these
        // names against the picker lists.
        province = resources.province;
        city = resources.city;
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        // applyAuthStatus writes the dotted location text first; loadAreaData can then overwrite
        // it with the preselected province and city.
        applyAuthStatus();
        loadAreaData();
        picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.logInfo("item-->" + position);
                clickedPosition = position;
                // Refreshes authPics from the adapter, so the count below includes pictures
                // uploaded since the last tap.
                resources.authPics = picAdapter.getOnlineSteps();
                int selectMaxImageCount = 9;
                // A tap past the last picture is the add cell, and it limits the album pick to the
                // free slots. With 6 pictures selectMaxImageCount becomes 9 - 6 = 3; with 9
                // pictures the tap is refused with a toast.
                if (resources.authPics != null && position >= resources.authPics.length) {
                    if (resources.authPics.length >= 9) {
                        ToastUtils.showMessage(CompanyApproveActivity.this, "最多上传9张图片");
                        return;
                    } else {
                        selectMaxImageCount = 9 - resources.authPics.length;
                    }
                }
                // With no pictures yet, any tap opens the take-photo or choose-from-album sheet
                // with the full limit of 9.
                if (resources.authPics == null) {
                    setTheme(R.style.ActionSheetStyleIOS7);
                    showActionSheet(new String[]{"拍照", "从相册选取"}, selectMaxImageCount);
                } else {
                    // Only the cell right after the last picture opens the sheet. A lower position
                    // opens the zoom screen with all picture URIs and the tapped index.
                    if (position == resources.authPics.length) {
                        setTheme(R.style.ActionSheetStyleIOS7);
                        showActionSheet(new String[]{"拍照", "从相册选取"}, selectMaxImageCount);
                    } else {
                        Intent intent = new Intent(CompanyApproveActivity.this, ZoomActivity.class);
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

    /**
     * Reloads the user and sets the form mode from authStatus. An empty status leaves the form as
     * an editable draft, while PENDING, BANNED, FAILURE and SUCCESS lock the fields and change the
     * button labels. After that the method copies resources into the views and refreshes both
     * adapters. A non-empty status outside those four changes no button text and keeps the fields
     * editable.
     */
    private void applyAuthStatus() {
        users = getUsers(this);
        // picStatus stays null unless the status is one of the four known values; the picture
        // adapter receives it as its mode.
        String picStatus = null;
        reasonLayout.setVisibility(View.GONE);
        if (TextUtils.isEmpty(users.authStatus)) {
            leftButton.setVisibility(View.GONE);
            rightButton.setText("提交");
        } else if ("PENDING".equals(users.authStatus) || "BANNED".equals(users.authStatus)) {
            pendingView.setVisibility(View.VISIBLE);
            picStatus = "OK";
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText("去资源库看看");
            rightButton.setText("立即完善信息");
            rightButton.setTextColor(getResources().getColor(R.color.write));
            rightButton.setBackgroundResource(R.drawable.btn_enabled_selector);
        } else if ("FAILURE".equals(users.authStatus)) {
            picStatus = "OK";
            reasonLayout.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.GONE);
            rightButton.setText("编辑");
            // FAILURE shows the rejection reason carried in resources.reason.
            reasonView.setText(resources.reason);
        } else if ("SUCCESS".equals(users.authStatus)) {
            picStatus = "OK";
            leftButton.setVisibility(View.GONE);
            rightButton.setText("发布我的资源");
            reasonView.setText("恭喜您，认证成功！");
            reasonLayout.setVisibility(View.VISIBLE);
            reasonTipView.setVisibility(View.GONE);
            reasonView.setTextColor(getResources().getColor(R.color.nodataTip));
        }
        // Locked mode removes the arrow and disables location taps. It shows the address in a
        // plain TextView, because the disabled EditText is hidden.
        if ("PENDING".equals(users.authStatus) || "FAILURE".equals(users.authStatus) || "SUCCESS".equals(users.authStatus) || "BANNED".equals(users.authStatus)) {
            locationView.setCompoundDrawables(null, null, null, null);
            locationView.setEnabled(false);
            companyTitleEdit.setEnabled(false);
            contactNameEdit.setEnabled(false);
            detailLocationEdit.setEnabled(false);
            detailLocationEdit.setVisibility(View.INVISIBLE);
            detailLocationView.setVisibility(View.VISIBLE);
            // setBackground exists from API 16; older devices need setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                companyTitleEdit.setBackground(null);
                contactNameEdit.setBackground(null);
                detailLocationEdit.setBackground(null);
            } else {
                companyTitleEdit.setBackgroundDrawable(null);
                contactNameEdit.setBackgroundDrawable(null);
                detailLocationEdit.setBackgroundDrawable(null);
            }
        } else {
            detailLocationEdit.setVisibility(View.VISIBLE);
            detailLocationView.setVisibility(View.GONE);
            Drawable drawable = getResources().getDrawable(R.drawable.go);
            // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
            // to its minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            locationView.setCompoundDrawables(null, null, drawable, null);
            locationView.setEnabled(true);
            companyTitleEdit.setEnabled(true);
            contactNameEdit.setEnabled(true);
            detailLocationEdit.setEnabled(true);
            if (Build.VERSION.SDK_INT >= 16) {
                companyTitleEdit.setBackground(getResources().getDrawable(R.drawable.edittext_bg_normal));
                contactNameEdit.setBackground(getResources().getDrawable(R.drawable.edittext_bg_normal));
                detailLocationEdit.setBackground(getResources().getDrawable(R.drawable.edittext_bg_normal));
            } else {
                companyTitleEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_normal));
                contactNameEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_normal));
                detailLocationEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_normal));
            }

        }
        // Joins province and city with a dot. Province A and city B give "A.B", and a city with no
        // province gives ".B".
        String location = "";
        if (!TextUtils.isEmpty(resources.province)) {
            location = resources.province;
        }
        if (!TextUtils.isEmpty(resources.city)) {
            location = location + "." + resources.city;
        }
        locationView.setText(location);
        companyTitleEdit.setText(resources.name);
        contactNameEdit.setText(resources.contactName);
        detailLocationEdit.setText(resources.address);
        detailLocationView.setText(resources.address);
        // The first call creates the adapters; later calls reuse them, so a status change after a
        // submit or an edit redraws in place.
        if (picAdapter == null) {
            picAdapter = new OnLineSetpsAdapter(this, resources.authPics, picStatus);
            picGrid.setAdapter(picAdapter);
        } else {
            picAdapter.setOnLineSteps(resources.authPics);
            picAdapter.setStatus(picStatus);
            picAdapter.notifyDataSetChanged();
        }
        if (contactAdapter == null) {
            contactAdapter = new ContactAdapter();
            contactList.setAdapter(contactAdapter);
        } else {
            contactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 8 returns the chosen paths under "select_result". Request 7 relies on the camera
        // having written temp_photo.png to external storage, and uploads it when the camera
        // returns RESULT_OK and that file exists.
        if (requestCode == 8) {
            // Only the path at pathIndex is uploaded here; onImageUploaded advances pathIndex
            // through the remaining selected paths.
            if (data != null && resultCode == RESULT_OK) {
                mUploadImgPath = data.getStringArrayListExtra("select_result");
                if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
                    uploadImage(mUploadImgPath.get(pathIndex));
                }
            }
        } else if (requestCode == 7 && resultCode == RESULT_OK) {
            if (hasSdcard()) {
                tempFile = new File(Environment.getExternalStorageDirectory(),
                        "temp_photo.png");
                if (tempFile.exists()) {
                    LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
                    uploadImage(tempFile.getPath());
                }
            } else {
                ToastUtils.showMessage(CompanyApproveActivity.this, "未找到存储卡，无法存储照片！");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the HUD once for a whole chain; it is skipped while already showing. Then it requests
     * an upload token and hands the token JSON to onImageUploaded on status 200. Any other status
     * dismisses the HUD and ends the chain.
     */
    private void uploadImage(final String imagePath) {
        //显示进度条
        if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
            mSVProgressHUD.showWithStatus("正在上传图片...");
        }
        try {
            getImageToken(null, new DataBackCallback() {

                @Override
                public void onDataBackListener(String jsonData, int status) {
                    if (status == 200) {
                        onImageUploaded(jsonData, imagePath);
                    } else {
                        mSVProgressHUD.dismiss();
                    }

                }
            });
        } catch (Exception e) {
            // When the token request throws, only the camera temp file is deleted; album files are
            // not touched.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Turns the token JSON into Images and uploads the file. A parse failure is only printed, and
     * upload is still called with a null image.
     */
    protected void onImageUploaded(String jsonData, final String imagePath) {
        Gson gson = new Gson();
        Images image = null;
        try {
            image = gson.fromJson(jsonData, Images.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        // Uploads with a .jpg suffix. The callback's jsonData is taken as the new picture's URL,
        // and an empty string counts as a failed upload.
        upload(image, imagePath, ".jpg", new DataBackCallback() {

            @Override
            public void onDataBackListener(String jsonData, int status) {
                if (!jsonData.equals("")) {
                    // Rebuilds the picture array from the adapter's current list plus the new URL.
                    // Two existing pictures give a three-element array with the new URL last.
                    uploadedPics.clear();
                    String[] pics = picAdapter.getOnlineSteps();
                    if (pics != null) {
                        for (int i = 0; i < pics.length; i++) {
                            uploadedPics.add(pics[i]);
                        }
                    }
                    uploadedPics.add(jsonData);
                    String[] newPics = new String[uploadedPics.size()];
                    for (int i = 0; i < uploadedPics.size(); i++) {
                        newPics[i] = uploadedPics.get(i);
                    }
                    resources.authPics = newPics;
                    picAdapter.setOnLineSteps(resources.authPics);
                    picAdapter.notifyDataSetChanged();
                    // Chains to the next selected path until the last index. With 3 paths,
                    // pathIndex goes 0, 1, 2, and the success toast and HUD dismissal come only
                    // after the third upload.
                    if (pathIndex < mUploadImgPath.size() - 1) {
                        pathIndex++;
                        uploadImage(mUploadImgPath.get(pathIndex));
                    } else {
                        ToastUtils.showMessage(CompanyApproveActivity.this, "图片上传成功");
                        if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                            mSVProgressHUD.dismiss();
                        }
                    }
                } else {
                    // A failed upload stops the chain here; paths after this one are not tried.
                    ToastUtils.showMessage(CompanyApproveActivity.this, "图片上传失败");
                    if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                        mSVProgressHUD.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Builds the picker data from the area list. For each area it adds the area's name to
     * provinceNames and the names of its children to a new cityNames entry, and it fills both code
     * maps by name. An area with no children gets an empty city list, and its own code goes into
     * cityCodes under its name, so the picker can look it up by province name.
     */
    private void loadAreaData() {
        areaList = LocationUtils.loadAreaList(this);
        provinceCodes = new HashMap<>();
        cityCodes = new HashMap<>();
        for (int i = 0; i < areaList.size(); i++) {
            ArrayList<String> cities = new ArrayList<String>();
            provinceNames.add(areaList.get(i).name);
            provinceCodes.put(areaList.get(i).name, areaList.get(i).adcode);
            if (areaList.get(i).children.size() > 0) {
                for (int j = 0; j < areaList.get(i).children.size(); j++) {
                    cities.add(areaList.get(i).children.get(j).name);
                    cityCodes.put(areaList.get(i).children.get(j).name, areaList.get(i).children.get(j).adcode);
                }
            } else {
                cityCodes.put(areaList.get(i).name, areaList.get(i).adcode);
            }
            cityNames.add(cities);
        }
        // Drops the first area from both lists together so their indices stay aligned; both code
        // maps still hold it. The area list must hold at least one entry, or remove(0) throws.
        provinceNames.remove(0);
        cityNames.remove(0);
        setupCityPicker();
    }

    /**
     * Configures the two-level picker and preselects it from the saved province and city. It also
     * sets adcode and the location text, and wires the picker result and the location view's
     * click.
     */
    private void setupCityPicker() {
        cityPicker = new OptionsPickerView(CompanyApproveActivity.this);
        cityPicker.setCancelable(true);
        cityPicker.setPicker(provinceNames, cityNames, true);
        cityPicker.setTitle("选择城市");
        cityPicker.setCyclic(false, false, false);
        // Exceptions are swallowed, and adcode and the indices keep whatever was set before the
        // throw.
        try {
            // Linear search by name; provinceIndex stays -1 when the saved province is not in the
            // list, and none of the branches below then runs.
            if (!TextUtils.isEmpty(province)) {
                for (int i = 0; i < provinceNames.size(); i++) {
                    if (province.equals(provinceNames.get(i))) {
                        provinceIndex = i;
                        break;
                    }
                }
            }
            // When the saved city is not found, cityIndex stays -1 and adcode falls back to the
            // first city of that province.
            if (!TextUtils.isEmpty(city) && provinceIndex != -1) {
                for (int i = 0; i < cityNames.get(provinceIndex).size(); i++) {
                    if (city.equals(cityNames.get(provinceIndex).get(i))) {
                        adcode = cityCodes.get(city);
                        cityIndex = i;
                        break;
                    }
                }
                // Province and city are joined here with no separator, unlike the dotted text
                // written by applyAuthStatus.
                locationView.setText(province + city);
                if (cityIndex == -1) {
                    adcode = cityCodes.get(cityNames.get(provinceIndex).get(0));
                } else {
                    adcode = cityCodes.get(cityNames.get(provinceIndex).get(cityIndex));
                }
                cityPicker.setSelectOptions(provinceIndex, cityIndex);

            } else if (provinceIndex != -1 && cityNames.get(provinceIndex).isEmpty()) {
                // 没有下级城市的省（全国、线上）：地区码按省名取
                locationView.setText(province);
                adcode = cityCodes.get(province);
            } else if (provinceIndex != -1) {
                locationView.setText(province + cityNames.get(provinceIndex).get(0));
                cityPicker.setSelectOptions(provinceIndex, 0);
                adcode = cityCodes.get(cityNames.get(provinceIndex).get(0));
            }
        } catch (Exception e) {
        }

        cityPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int option3) {
                String tx = "";
                if ((cityNames.get(options1) != null && cityNames.get(options1).size() > 0)) {
                    tx = provinceNames.get(options1) + cityNames.get(options1).get(option2);
                    // An empty city name under the 全国 or 线上 provinces gets a fixed code instead of
                    // a map lookup; under any other province adcode keeps its previous value.
                    if (TextUtils.isEmpty(cityNames.get(options1).get(option2))) {
                        if ("全国".equals(provinceNames.get(options1)))
                            adcode = "000000";
                        else if ("线上".equals(provinceNames.get(options1)))
                            adcode = "000001";
                    } else
                        adcode = cityCodes.get(cityNames.get(options1).get(option2));
                    resources.city = cityNames.get(options1).get(option2);
                } else {
                    tx = provinceNames.get(options1);
                    adcode = cityCodes.get(tx);
                }
                resources.province = provinceNames.get(options1);
                locationView.setText(tx);
            }
        });
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(CompanyApproveActivity.this);
                cityPicker.show();
            }
        });
    }

    /**
     * Checks the fields in a fixed order and toasts only the first failure. Text rejected by
     * isContains gets a toast naming the quote and backslash characters. Contacts must be
     * non-empty, adcode must be set, and at least one picture must be uploaded.
     */
    private boolean validateForm() {
        if (TextUtils.isEmpty(companyTitleEdit.getText().toString())) {
            ToastUtils.showMessage(CompanyApproveActivity.this, "企业名不能为空");
            return false;
        } else if (isContains(companyTitleEdit.getText().toString())) {
            ToastUtils.showMessage(CompanyApproveActivity.this, "企业名不能包含\" ' \\符号");
            return false;
        } else if (TextUtils.isEmpty(contactNameEdit.getText().toString())) {
            ToastUtils.showMessage(CompanyApproveActivity.this, "联系人不能为空");
            return false;
        } else if (isContains(contactNameEdit.getText().toString())) {
            ToastUtils.showMessage(CompanyApproveActivity.this, "联系人不能包含\" ' \\符号");
            return false;
        } else if (resources.contacts == null || resources.contacts.size() == 0) {
            ToastUtils.showMessage(CompanyApproveActivity.this, "联系方式不能为空");
            return false;
        } else if (TextUtils.isEmpty(adcode)) {
            ToastUtils.showMessage(CompanyApproveActivity.this, "请选择公司地址");
            return false;
        } else if (TextUtils.isEmpty(detailLocationEdit.getText().toString())) {
            ToastUtils.showMessage(CompanyApproveActivity.this, "详细地址不能为空");
            return false;
        } else if (isContains(detailLocationEdit.getText().toString())) {
            ToastUtils.showMessage(CompanyApproveActivity.this, "详细地址不能包含\" ' \\符号");
            return false;
        } else if (resources.authPics == null || resources.authPics.length == 0) {
            ToastUtils.showMessage(CompanyApproveActivity.this, "请上传营业执照图片");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends a new COMPANY application as a POST. Contacts and authPics go as JSON strings, and
     * resources takes the typed texts before the reply arrives. On status 200, the returned id is
     * stored on the user with status PENDING, and the form is redrawn locked. A reply without an
     * id throws JSONException, which is only printed.
     */
    private void submitNewAuth() {
        mSVProgressHUD.showWithStatus("请稍候...");
        Gson gson = new Gson();
        Map<String, String> params = new HashMap<>();
        params.put("type", "COMPANY");
        params.put("name", companyTitleEdit.getText().toString());
        params.put("contactName", contactNameEdit.getText().toString());
        params.put("contacts", gson.toJson(resources.contacts));
        params.put("adcode", adcode);
        if (!TextUtils.isEmpty(detailLocationEdit.getText().toString()))
            params.put("address", detailLocationEdit.getText().toString());
        params.put("authPics", gson.toJson(resources.authPics));
        resources.name = companyTitleEdit.getText().toString();
        resources.contactName = contactNameEdit.getText().toString();
        resources.address = detailLocationEdit.getText().toString();
        postResultData("/publishers/resources", params, new DataBackCallback() {
            @Override
            public void onDataBackListener(String jsonData, int status) {
                //成功
                if (status == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        String resourceId = jsonObject.getString("id");
                        if (resourceId != null) {
                            users.resourceId = resourceId;
                            users.authStatus = "PENDING";
                            users.authType = "COMPANY";
                            setUsers(users);
                            applyAuthStatus();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // onClick disabled the button before sending; it is re-enabled and the HUD
                // dismissed whatever the status.
                rightButton.setEnabled(true);
                mSVProgressHUD.dismiss();
            }
        });
    }

    /**
     * Sends the same fields as submitNewAuth plus resourceId, as a PUT for a user who already has
     * a resource; a null resourceId is sent as an empty string. On status 200 it marks the user
     * PENDING, saves it and redraws the form locked.
     */
    private void submitAuthUpdate() {
        mSVProgressHUD.showWithStatus("请稍候...");
        Gson gson = new Gson();
        Map<String, String> params = new HashMap<>();
        params.put("resourceId", users.resourceId == null ? "" : users.resourceId);
        params.put("type", "COMPANY");
        params.put("name", companyTitleEdit.getText().toString());
        params.put("contactName", contactNameEdit.getText().toString());
        params.put("contacts", gson.toJson(resources.contacts));
        params.put("adcode", adcode);
        if (!TextUtils.isEmpty(detailLocationEdit.getText().toString()))
            params.put("address", detailLocationEdit.getText().toString());
        params.put("authPics", gson.toJson(resources.authPics));
        resources.name = companyTitleEdit.getText().toString();
        resources.contactName = contactNameEdit.getText().toString();
        resources.address = detailLocationEdit.getText().toString();
        putResultData("/publishers/resources", params, new DataBackCallback() {

            @Override
            public void onDataBackListener(String jsonData, int status) {
                if (status == 200) {
                    ToastUtils.showMessage(CompanyApproveActivity.this, "提交成功");
                    users.authStatus = "PENDING";
                    users.authType = "COMPANY";
                    setUsers(users);
                    applyAuthStatus();
                }
                rightButton.setEnabled(true);
                mSVProgressHUD.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_resources_left:
                // The left button sets the jumpResourcePager preference, returns result code 1 and
                // closes the screen.
                PreferencesUtils.putBoolean(this, "jumpResourcePager", true);
                setResult(1);
                finish(this);
                break;
            case R.id.btn_resources_right:
                // An empty status means the form is editable. The form is validated, and the
                // button is disabled until the request's callback runs. Then a POST goes out when
                // no resource id exists yet, otherwise a PUT.
                if (TextUtils.isEmpty(users.authStatus)) {
                    if (validateForm()) {
                        rightButton.setEnabled(false);
                        if (users.resourceId == null) {
                            submitNewAuth();
                        } else {
                            submitAuthUpdate();
                        }
                    }
                } else if ("PENDING".equals(users.authStatus) || "SUCCESS".equals(users.authStatus)
                        || "BANNED".equals(users.authStatus)) {
                    // Locked statuses open the publisher resource screen with the current model
                    // and close this one.
                    Intent intent = new Intent(CompanyApproveActivity.this, CompanyPublisherResourceActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("APResources", resources);
                    intent.putExtras(mBundle);
                    startActivity(intent);

                    finish(CompanyApproveActivity.this);
                } else if ("FAILURE".equals(users.authStatus)) {
                    // FAILURE switches to editing: the in-memory status is cleared before the
                    // redraw, and the button is then restyled to read 再次提交.
                    users.authStatus = null;
                    reasonLayout.setVisibility(View.GONE);
                    applyAuthStatus();
                    rightButton.setText("再次提交");
                    rightButton.setTextColor(getResources().getColor(R.color.personal_money));
                    rightButton.setBackgroundResource(R.drawable.btn_resource);
                }
                break;
        }
    }

    /**
     * Lists resources.contacts. While authStatus is empty it adds one trailing entry row for
     * typing a new contact; getView draws that row editable with an add icon and the others
     * read-only with a delete icon. With any status set, every row is read-only and no icon shows.
     */
    class ContactAdapter extends BaseAdapter {

        /**
         * Row tag of the last touched contact field, or -1 when none. Together with flag, it tells
         * ContactTextWatcher whether typed text may replace or extend the last contact.
         */
        private Integer editPosition = -1;
        /**
         * Set by a finger-up on a field, or when the entry row is drawn while editPosition is set.
         * It is cleared whenever a read-only row is drawn.
         */
        private boolean flag;

        @Override
        public Object getItem(int position) {
            return getContact(position);
        }

        @Override
        public int getCount() {
            // In edit mode there are contacts + 1 rows, so 2 contacts give 3 rows and no contacts
            // give 1; locked mode shows only the contacts.
            if (TextUtils.isEmpty(users.authStatus)) {
                return resources.contacts == null ? 1 : resources.contacts.size() + 1;
            } else {
                return resources.contacts == null ? 0 : resources.contacts.size();
            }
        }

        /**
         * The entry row's position equals contacts.size(), so it maps to the last contact:
         * position 2 with 2 contacts returns index 1. With no contacts it returns null.
         */
        public APResources.Contact getContact(int position) {
            int key = position;
            if (TextUtils.isEmpty(users.authStatus)) {
                if (resources.contacts != null && resources.contacts.size() > 0) {
                    if (position == resources.contacts.size()) {
                        key = position - 1;
                    }
                }
            }
            return resources.contacts == null ? null : resources.contacts.get(key);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ContactViewHolder contactViewHolder;
            if (convertView == null) {
                convertView = View.inflate(CompanyApproveActivity.this, R.layout.item_contact, null);
                contactViewHolder = new ContactViewHolder();
                contactViewHolder.typeView = (TextView) convertView.findViewById(R.id.tv_contact_type);
                contactViewHolder.contactView = (EditText) convertView.findViewById(R.id.et_contact);
                contactViewHolder.deleteView = (ImageView) convertView.findViewById(R.id.iv_del);
                // The tag holds the row position and is refreshed on reuse, so the touch listener,
                // attached once per view, always reads the row it now shows.
                contactViewHolder.contactView.setTag(position);
                contactViewHolder.contactView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // On finger up, records which row's field is being edited; returning false
                        // lets the EditText still handle the touch.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            editPosition = (Integer) v.getTag();
                            flag = true;
                        }
                        return false;
                    }
                });
                convertView.setTag(contactViewHolder);
            } else {
                contactViewHolder = (ContactViewHolder) convertView.getTag();
                contactViewHolder.contactView.setTag(position);
            }
            final APResources.Contact contact = getContact(position);
            if (TextUtils.isEmpty(users.authStatus)) {
                contactViewHolder.deleteView.setVisibility(View.VISIBLE);
                // Entry row: the position after the last contact, or the only row when there are
                // no contacts.
                if (resources.contacts != null && position == resources.contacts.size()
                        || resources.contacts == null) {

                    contactViewHolder.typeView.setBackgroundResource(R.drawable.contact_type);
                    contactViewHolder.typeView.setOnClickListener(new TypeClickListener(contactViewHolder));
                    contactViewHolder.deleteView.setImageResource(R.drawable.contact_add);
                    if (Build.VERSION.SDK_INT >= 16) {
                        contactViewHolder.contactView.setBackground(getResources().getDrawable(R.drawable.edittext_bg_normal));
                    } else {
                        contactViewHolder.contactView.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_normal));
                    }
                    // The entry field is emptied on every redraw, so a finished contact does not
                    // stay in it.
                    contactViewHolder.contactView.setText("");
                    contactViewHolder.contactView.setHint("请输入联系方式");
                    contactViewHolder.typeView.setEnabled(true);
                    contactViewHolder.contactView.setEnabled(true);
                    contactViewHolder.deleteView.setOnClickListener(new ContactActionListener(contactViewHolder, "ADD", position));
                    // Keeps the watcher active across redraws once a field has been touched and
                    // not yet committed.
                    if (editPosition != -1) {
                        flag = true;
                    }
                    // A new watcher is attached to the field each time the entry row is drawn.
                    contactViewHolder.contactView.addTextChangedListener(new ContactTextWatcher(contactViewHolder));
                } else {
                    contactViewHolder.typeView.setOnClickListener(null);
                    if (Build.VERSION.SDK_INT >= 16) {
                        contactViewHolder.typeView.setBackground(null);
                        contactViewHolder.contactView.setBackground(null);
                    } else {
                        contactViewHolder.typeView.setBackgroundDrawable(null);
                        contactViewHolder.contactView.setBackgroundDrawable(null);
                    }
                    contactViewHolder.typeView.setEnabled(false);
                    contactViewHolder.contactView.setEnabled(false);
                    // Clearing flag before setText keeps the watcher from treating the displayed
                    // text as typing when contacts already exist.
                    flag = false;
                    contactViewHolder.deleteView.setImageResource(R.drawable.contact_del);
                    contactViewHolder.typeView.setText(toTypeLabel(contact.type));
                    contactViewHolder.contactView.setText(contact.contact);
                    contactViewHolder.deleteView.setOnClickListener(new ContactActionListener(contactViewHolder, "DEL", position));
                }
            } else {
                // Locked rows also clear flag before their text is set, for the same reason as
                // read-only edit rows.
                flag = false;
                contactViewHolder.deleteView.setVisibility(View.GONE);
                contactViewHolder.typeView.setOnClickListener(null);
                if (Build.VERSION.SDK_INT >= 16) {
                    contactViewHolder.typeView.setBackground(null);
                    contactViewHolder.contactView.setBackground(null);
                } else {
                    contactViewHolder.typeView.setBackgroundDrawable(null);
                    contactViewHolder.contactView.setBackgroundDrawable(null);
                }
                contactViewHolder.typeView.setEnabled(false);
                contactViewHolder.contactView.setEnabled(false);
                contactViewHolder.typeView.setText(toTypeLabel(contact.type));
                contactViewHolder.contactView.setText(contact.contact);
            }
            return convertView;
        }

        /**
         * Maps a picker label to the code sent to the server. Unknown labels, including a type
         * never chosen, give an empty string.
         */
        private String toTypeCode(String text) {
            String type = "";
            if ("QQ".equals(text))
                type = "QQ";
            else if ("微信号".equals(text))
                type = "WX";
            else if ("手机号".equals(text))
                type = "PHONE";
            else if ("电话号码".equals(text))
                type = "TELEPHONE";
            else if ("邮箱".equals(text))
                type = "EMAIL";
            return type;
        }

        /**
         * Inverse of toTypeCode, used to display stored contacts; unknown codes show as an empty
         * label.
         */
        private String toTypeLabel(String code) {
            String type = "";
            if ("QQ".equals(code))
                type = "QQ";
            else if ("WX".equals(code))
                type = "微信号";
            else if ("PHONE".equals(code))
                type = "手机号";
            else if ("TELEPHONE".equals(code))
                type = "电话号码";
            else if ("EMAIL".equals(code))
                type = "邮箱";
            return type;
        }

        /**
         * Opens the type picker bound to the row whose type label was tapped.
         */
        class TypeClickListener implements View.OnClickListener {

            private ContactViewHolder holder;

            public TypeClickListener(ContactViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(CompanyApproveActivity.this);
                showTypePicker(holder);
            }
        }

        /**
         * DEL removes the contact at the row's position and sets the list to null when it empties,
         * so getCount and validateForm see no contacts. ADD only requires text in the field and
         * resets editPosition. The contact was already appended by ContactTextWatcher while
         * typing, so resetting editPosition keeps the next typing from replacing it. Both actions
         * redraw the list.
         */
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
                if ("DEL".equals(action)) {
                    resources.contacts.remove(position);
                    if (resources.contacts.size() == 0)
                        resources.contacts = null;
                } else {
                    KeyboardUtils.hideKeyboard(CompanyApproveActivity.this);
                    if (TextUtils.isEmpty(holder.contactView.getText().toString())) {
                        ToastUtils.showMessage(CompanyApproveActivity.this, "请填写联系方式");
                    } else {
                        editPosition = -1;
                    }
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Keeps the last contact in step with the entry row while typing. When there are no
         * contacts, non-empty text creates the list. Otherwise, if editPosition is set and flag is
         * on, the last contact is replaced when editPosition is its index, and the new contact is
         * appended when it is not. Example: with contacts [A] and editPosition 1, typing 1 appends
         * to give [A, 1]; typing 2 then replaces it to give [A, 12].
         */
        class ContactTextWatcher implements TextWatcher {
            private ContactViewHolder holder;

            public ContactTextWatcher(ContactViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s)) {
                    // Text rejected by isContains only shows a toast; the contact list keeps its
                    // previous value.
                    if (isContains(s.toString())) {
                        ToastUtils.showMessage(CompanyApproveActivity.this, "联系方式不能包含\\ \" '符号");
                    } else {
                        APResources.Contact mContact = resources.new Contact();
                        mContact.contact = s.toString();
                        // The type is taken from the row's label when the text changes, so a label
                        // still unset gives an empty type code.
                        mContact.type = toTypeCode(holder.typeView.getText().toString());
                        if (resources.contacts == null) {
                            resources.contacts = new ArrayList<APResources.Contact>();
                            resources.contacts.add(mContact);
                        } else {
                            if (editPosition != -1 && flag) {
                                int editP = editPosition;
                                if (resources.contacts != null && editP == resources.contacts.size() - 1) {
                                    resources.contacts.remove(editP);
                                }
                                resources.contacts.add(mContact);
                            }
                        }
                    }
                } else {
                    // Clearing the field removes the last contact under the same editPosition and
                    // flag checks. With [A, 12] and editPosition 1, the list goes back to [A].
                    if (editPosition != -1 && flag) {
                        int editP = editPosition;
                        if (resources.contacts != null && editP == resources.contacts.size() - 1) {
                            resources.contacts.remove(editP);
                        }
                    }
                }
            }
        }

        /**
         * The picker is built once and reused, but its listener is replaced on every call so the
         * choice goes to the row that opened it. A new type also rewrites the type of the contact
         * being typed, when that contact is the last one and the field has text.
         */
        private void showTypePicker(final ContactViewHolder holder) {
            if (typePicker == null) {
                typePicker = new OptionsPickerView(CompanyApproveActivity.this);
                typePicker.setPicker(getContactTypes());
                typePicker.setCyclic(false);
                typePicker.setCancelable(true);
            }
            typePicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3) {
                    holder.typeView.setText(getContactTypes().get(options1));
                    if (editPosition != -1 && flag && resources.contacts != null
                            && editPosition == resources.contacts.size() - 1
                            && !TextUtils.isEmpty(holder.contactView.getText())) {
                        resources.contacts.get(editPosition).type = toTypeCode(holder.typeView.getText().toString());
                    }
                }
            });

            typePicker.show();
        }

        /**
         * Views of one contact row, cached in the row's tag for reuse.
         */
        class ContactViewHolder {
            TextView typeView;
            EditText contactView;
            ImageView deleteView;
        }

    }

    /**
     * Labels in picker order. Each must match a label in toTypeCode, because the chosen label is
     * turned back into a code there.
     */
    private ArrayList<String> getContactTypes() {
        ArrayList<String> contactTypes = new ArrayList<>();
        contactTypes.add("手机号");
        contactTypes.add("电话号码");
        contactTypes.add("邮箱");
        contactTypes.add("微信号");
        contactTypes.add("QQ");
        return contactTypes;
    }
}
