/*
 * Publishes an "other" type task: the user fills in a title, contact, reward and description, adds
 * step pictures through a grid, and the form is posted to /publishers/others. Pictures are
 * uploaded one at a time before submitting. A tap on the add cell opens an action sheet, and the
 * camera or album result arrives in onActivityResult. uploadImage and then uploadWithToken fetch
 * an upload token, send the file and append the returned string to apOther.pics, which both the
 * grid adapter and the submit payload use. A successful publish passes the new task id and the
 * reward in cents to PayTaskActivity and closes this screen.
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.APOther;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.MyGridView;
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

public class PublisherOtherActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    
    // 标题
    private TextView titleView;
    // 返回按钮
    private RelativeLayout menuLayout;
    // 任务标题
    private EditText titleEdit;
    // 联系方式
    private EditText phoneEdit;
    // 报酬
    private EditText awardEdit;
    // 任务描述
    private EditText descriptionEdit;
    // 发布按钮
    private Button releaseButton;
    // 步骤图片
    private MyGridView imageGrid;
    // 图片适配器
    private OnLineSetpsAdapter stepsAdapter;
    /**
     * Holds the task being built. Its pics array is what the grid shows and what goes out as the
     * pics field; each upload assigns a new array to it instead of editing the old one.
     */
    private APOther apOther;
    private int selectedPosition;
    /**
     * Scratch list used only in the upload callback to rebuild the picture array; it is cleared
     * before each rebuild, so no entries carry over between uploads.
     */
    private List<String> uploadedPaths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    // 初始化控件
    private void initViews() {
        setContentView(R.layout.publisher_other);
        View headerView = findViewById(R.id.header);
        titleView = (TextView) headerView.findViewById(R.id.tv_title);
        menuLayout = (RelativeLayout) headerView.findViewById(R.id.btn_menu);
        titleEdit = (EditText) findViewById(R.id.et_title);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        awardEdit = (EditText) findViewById(R.id.et_award);
        descriptionEdit = (EditText) findViewById(R.id.et_discription);
        releaseButton = (Button) findViewById(R.id.btn_release);
        imageGrid = (MyGridView) findViewById(R.id.gv_img);
        // The progress overlay is an inherited field and may already exist, so it is only created
        // when missing; the upload methods show and dismiss this one instance.
        if (mSVProgressHUD == null) {
            mSVProgressHUD = new SVProgressHUD(this);
        }
    }

    // 初始化监听器
    private void initData() {
        DataApplication mApp = (DataApplication) this.getApplication();
        // The contact field is prefilled with the current user's username when there is one;
        // otherwise it stays empty and validateInput refuses to submit until the user types it.
        users = mApp.getCurrentUser();
        if (users != null) {
            phoneEdit.setText(users.username);
        }
        titleView.setText(getResources().getString(R.string.other));
        if (apOther == null) {
            apOther = new APOther();
        }
        // The adapter gets apOther.pics when it is created; later pictures reach it through
        // setOnLineSteps in the upload callback.
        if (stepsAdapter == null) {
            stepsAdapter = new OnLineSetpsAdapter(this, apOther.pics, null);
            imageGrid.setAdapter(stepsAdapter);
        }
        imageGrid.setOnItemClickListener(this);
        menuLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                PublisherOtherActivity.this.finish(PublisherOtherActivity.this);
            }
        });
        // 发布
        releaseButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(PublisherOtherActivity.this);
                submit();
            }
        });
        // 报酬
        awardEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Limits the reward to two decimal places. When RegexUtils.isValidDecimal rejects
                // the text and more than two digits follow the point, the text is cut to two, e.g.
                // "12.345" becomes "12.34", and the cursor moves to the end. Text that starts with
                // a point, such as ".5", is cleared. setText fires this watcher again, so the
                // shortened text is checked once more.
                String value = s.toString().trim();
                boolean m = RegexUtils.isValidDecimal(value);
                if (!m) {
                    int index = value.indexOf(".");
                    if (index != -1) {
                        if (value.substring(index + 1).length() > 2) { // 如果"."后面的位数超过2位
                            String newText = value.substring(0, index + 3);
                            awardEdit.setText(value.substring(0, index + 3));
                            // 对已经输入的金额进行重新定位光标
                            awardEdit.setSelection(newText.length());
                        }
                    }
                    if (index == 0) {
                        awardEdit.setText("");
                    }
                }
            }
        });
    }

    // 验证用户输入
    public boolean validateInput() {
        // Checks title, contact, reward and description in that order and shows a toast only for
        // the first empty one. The first three are trimmed, so whitespace alone counts as empty;
        // the description is not trimmed, so spaces alone pass.
        boolean value = false;
        String title = titleEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String award = awardEdit.getText().toString().trim();
        String description = descriptionEdit.getText().toString();
        if (!title.equals("") && title != null) {
            if (!phone.equals("") && phone != null) {
                if (award != null && !award.equals("")) {
                    if (description == null || description.equals("")) {
                        ToastUtils.showMessage(this, "任务描述不能为空");
                    } else {
                        value = true;
                    }
                } else {
                    ToastUtils.showMessage(this, "报酬不能为空");
                }
            } else {
                ToastUtils.showMessage(this, "联系方式不能为空");
            }
        } else {
            ToastUtils.showMessage(this, "标题不能为空");
        }
        return value;
    }

    // 提交
    private void submit() {
        if (validateInput()) {
            String phone = phoneEdit.getText().toString().trim();
            // Contact, title and description are each refused if they contain a backslash, double
            // quote or single quote. The reward format and the 1 yuan minimum are checked between
            // the contact check and the title check.
            boolean haveSpecialCharacter = phone.contains("\\")
                    || phone.contains("\"") || phone.contains("'");
            if (!haveSpecialCharacter) {
                boolean m = RegexUtils.isValidDecimal(awardEdit.getText()
                        .toString().trim());
                if (!m) {
                    ToastUtils.showMessage(this, "请输入正确的报酬");
                    return;
                }
                String token = getToken();
                HttpRequester httpRequester = new HttpRequester();
                Map<String, String> map = new HashMap<String, String>();
                // The reward is scaled by 100 with DecimalMath.multiply2 and cast to int, which
                // drops any fraction. The limit of 100 is therefore 1 yuan: 0.99 gives 99 and is
                // refused, while 1.00 gives 100 and passes.
                final int awardCents = (int) DecimalMath.multiply2(Double
                        .parseDouble(awardEdit.getText().toString().trim()), 100.0);
                if (awardCents < 100) {
                    ToastUtils.showMessage(this, "任务报酬不能低于1元");
                } else {
                    // The title is sent as typed, while the contact is sent trimmed.
                    String title = titleEdit.getText().toString();
                    haveSpecialCharacter = title.contains("\\")
                            || title.contains("\"") || title.contains("'");
                    if (!haveSpecialCharacter) {
                        map.put("contact", phoneEdit.getText().toString().trim());
                        map.put("award", String.valueOf(awardCents));
                        map.put("title", title);
                        String desc = descriptionEdit.getText().toString();
                        String lineSeparator = System
                                .getProperty("line.separator");
                        haveSpecialCharacter = desc.contains("\\") || desc.contains("\"") || desc.contains("'");
                        if(!haveSpecialCharacter){
                            // Each line separator, used here as a regular expression, becomes a
                            // backslash followed by n, so the description is sent as one line:
                            // "a", newline, "b" is sent as a, backslash, n, b.
                            String resultInfo = desc.replaceAll(lineSeparator, "\\\\n");
                            LogUtils.logError("resultInfo", resultInfo);
                            map.put("description", resultInfo);
                            // The pics field is left out when no picture has been uploaded;
                            // otherwise it holds a JSON array of the uploaded strings.
                            if (apOther.pics != null && apOther.pics.length > 0) {
                                map.put("pics", new Gson().toJson(apOther.pics));
                            }
                            
                            // The button stays disabled during the request to block repeated taps.
                            // The callback re-enables it at the end for every response except a
                            // 403 with code 2, which returns early.
                            releaseButton.setEnabled(false);
                            releaseButton.setText("正在提交，请稍候...");
                            httpRequester.postRequest(this, "/publishers/others", map, token, new HttpRequester.ResultCallback() {
                                @Override
                                public void onBackListener(String returnStr, int statusCode) {
                                    if (statusCode == 200) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(returnStr);
                                            // The new task id and the reward in cents go to
                                            // PayTaskActivity with request code 3, and this screen
                                            // is finished right after.
                                            String id = jsonObject.getString("id");
                                            
                                            Intent intent = new Intent();
                                            intent.putExtra("taskId", id);
                                            intent.putExtra("type", "OTHER");
                                            intent.putExtra("taskTitle", titleEdit.getText().toString());
                                            intent.putExtra("payMoney", awardCents);
                                            intent.putExtra("title", getResources().getString(R.string.other));
                                            intent.setClass(PublisherOtherActivity.this, PayTaskActivity.class);
                                            startActivityForResult(intent, 3);
                                            finish(PublisherOtherActivity.this);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (statusCode == 403) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(returnStr);
                                            int code = jsonObject.getInt("code");
                                            // Code 2 starts a fresh login; on success the new
                                            // token is stored and submit runs from the start, so
                                            // the form is read and validated again.
                                            if (code == 2) {
                                                LoginHelper.login(PublisherOtherActivity.this, false, null, null, new LoginHelper.LoginListener() {
                                                    @Override
                                                    public void onLoginListener(String token, int requestCode) {
                                                        if (requestCode == 200) {
                                                            setToken(token);
                                                            submit();
                                                        }
                                                    }
                                                }); // switch to login interface
                                                return;
                                            } else if (code == 3) {
                                                String msg = jsonObject.getString("msg");
                                                ToastUtils.showMessage(PublisherOtherActivity.this, msg);
                                            }
                                        } catch (JSONException e) {
                                            ToastUtils.showMessage(PublisherOtherActivity.this, getResources().getString(R.string.dialog_error));
                                        }
                                    } else if (statusCode == 500) {
                                        ToastUtils.showMessage(PublisherOtherActivity.this, getResources().getString(R.string.dialog_error));
                                    } else if (statusCode == 0) {
                                        ToastUtils.showMessage(PublisherOtherActivity.this, getResources().getString(R.string.dialog_net_tip));
                                    }
                                    releaseButton.setEnabled(true);
                                    releaseButton.setText("发布");
                                }
                            });                       
                        
                        }else{
                            ToastUtils.showMessage(this, "描述中不能包含\" ' \\ 符号");
                        }
                    }else{
                        ToastUtils.showMessage(this, "标题中不能包含\" ' \\ 符号");
                    }
                }
            }else{
                ToastUtils.showMessage(this, "联系方式中不能包含\" ' \\ 符号");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the publish button whenever the screen returns, e.g. after the login opened for
        // a 403 code 2, which leaves it disabled.
        releaseButton.setEnabled(true);
        releaseButton.setText("发布");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;
        // The adapter's list is read back because uploads update it. A position at or past its end
        // is the add cell. Each such tap allows 9 minus the pictures present, e.g. 4 pictures
        // leave 5, and 9 or more stops it with a toast.
        this.apOther.pics = stepsAdapter.getOnlineSteps();
        int totalCount = 9;
        if (apOther.pics != null && position >= apOther.pics.length) {
            if (apOther.pics.length >= 9) {
                ToastUtils.showMessage(this, "最多上传5张图片");
                return;
            }
            totalCount = 9 - apOther.pics.length;
        }
        // With no picture list, any tap opens the camera/album sheet with all 9 slots. Otherwise
        // the cell just past the last picture opens it with the remaining count, and every other
        // position opens ZoomActivity with the whole array and the tapped index.
        if (apOther.pics == null) {
            setTheme(R.style.ActionSheetStyleIOS7);
            showActionSheet(new String[] { "拍照", "从相册选取" }, totalCount);
        } else {
            if (position == apOther.pics.length) {
                setTheme(R.style.ActionSheetStyleIOS7);
                showActionSheet(new String[] { "拍照", "从相册选取" }, totalCount);
            } else {
                Intent intent = new Intent(this, ZoomActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("uri", this.apOther.pics);
                intent.putExtra("position", position);
                intent.putExtras(bundle);
                this.startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 returns the selected album paths. Only the entry at the inherited
        // pathIndex is uploaded here, and uploadWithToken then starts each following one.
        if (requestCode == 8) {// 相册返回
            if (data != null && resultCode == Activity.RESULT_OK) {
                mUploadImgPath = data.getStringArrayListExtra("select_result");
                if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
                    uploadImage(mUploadImgPath.get(pathIndex));
                }
            }
        } else if (requestCode == 7 && resultCode == Activity.RESULT_OK) { // 拍照图像传递
            // The camera result is not read from data. The photo is taken from temp_photo.png in
            // the external storage root and is uploaded only if that file exists.
            if (hasSdcard()) {
                tempFile = new File(Environment.getExternalStorageDirectory(),
                        "temp_photo.png");
                if (tempFile.exists()) {
                    LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
                    uploadImage(tempFile.getPath());
                }
            } else {
                ToastUtils.showMessage(this, "未找到存储卡，无法存储照片！");
            }
        }
    }

    /**
     * Shows the overlay only when it is not already visible, so a chain of uploads keeps one
     * overlay. It then requests an upload token: status 200 passes the reply to uploadWithToken,
     * and any other status dismisses the overlay.
     */
    private void uploadImage(final String path) {
        if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
            mSVProgressHUD.showWithStatus("正在上传图片...");
        }
        try {
            LogUtils.logDebug("本地地址--->  " + path);
            getImageToken(null, new DataBackCallback() {
                @Override
                public void onDataBackListener(String jsonstr, int returnCode) {
                    if (returnCode == 200) {
                        uploadWithToken(jsonstr, path);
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
     * Parses the token reply into Images; if the JSON is malformed, the error is only printed and
     * upload receives null. The file is always sent with a .jpg suffix.
     */
    protected void uploadWithToken(String token, final String path) {
        Gson gson = new Gson();
        Images _image = null;
        try {
            _image = gson.fromJson(token, Images.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        upload(_image, path, ".jpg", new DataBackCallback() {
            @Override
            public void onDataBackListener(String jsonstr, int returnCode) {
                // A non-empty reply is the stored picture's string and is appended to the
                // adapter's current pictures. For example, two pictures plus this one make a new
                // array of three, which becomes apOther.pics and is given back to the adapter. An
                // empty reply counts as failure and ends the chain.
                if (!jsonstr.equals("")) {
                    uploadedPaths.clear();
                    String[] pics = stepsAdapter.getOnlineSteps();
                    if (pics != null) {
                        for (int i = 0; i < pics.length; i++) {
                            uploadedPaths.add(pics[i]);
                        }
                    }
                    uploadedPaths.add(jsonstr);
                    String[] paths = new String[uploadedPaths.size()];
                    for (int i = 0; i < uploadedPaths.size(); i++) {
                        paths[i] = uploadedPaths.get(i);
                    }
                    apOther.pics = paths;
                    stepsAdapter.setOnLineSteps(apOther.pics);
                    stepsAdapter.notifyDataSetChanged();
                    // While album paths remain, pathIndex advances and the next upload starts from
                    // this callback, so files go strictly one after another; after the last one, a
                    // success toast is shown.
                    if (pathIndex < mUploadImgPath.size() - 1) {
                        pathIndex = pathIndex + 1;
                        uploadImage(mUploadImgPath.get(pathIndex));
                    } else {
                        ToastUtils.showMessage(PublisherOtherActivity.this, "图片上传成功");
                        if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                            mSVProgressHUD.dismiss();
                        }
                    }
                } else {
                    ToastUtils.showMessage(PublisherOtherActivity.this, "图片上传失败");
                    if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                        mSVProgressHUD.dismiss();
                    }
                }
            }
        });
    }

}
