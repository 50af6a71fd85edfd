/*
 * Collects a survey's title and description, then either creates the survey or updates an existing
 * one, and opens PublisherListQuestionActivity to edit its questions. The launching intent may
 * supply title, discription and id extras. When an id is present, the update path runs
 * updateInquiries and then fetches the survey's questions in EDITING state. Without an id, a new
 * survey is posted and its id is taken from the reply. The submit button is unclickable while a
 * request runs; a failed response or onResume restores it.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.PubInquiryOptions;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.ToastUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublisherQuestionActivity extends BaseActivity {
    
    // 标题
    private TextView titleView;
    // 返回按钮
    private RelativeLayout menuLayout;
    // 标题
    private EditText titleEdit;
    // 描述
    private EditText descriptionEdit;
    // 提交按钮
    private Button submitButton;
    /**
     * Null means the survey does not exist yet. It is filled from the intent or from the create
     * reply, so a second submit after a successful create takes the update path.
     */
    private String inquiryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    // 初始化控件
    private void initViews() {
        setContentView(R.layout.publisher_question);
        titleView = (TextView) findViewById(R.id.tv_title);
        menuLayout = (RelativeLayout) findViewById(R.id.btn_menu);
        titleEdit = (EditText) findViewById(R.id.et_title);
        descriptionEdit = (EditText) findViewById(R.id.et_discription);
        submitButton = (Button) findViewById(R.id.btn_enter);
    }

    // 初始化监听器
    private void initData() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String description = intent.getStringExtra("discription");
        inquiryId = intent.getStringExtra("id");
        LogUtils.logDebug("id--> " + inquiryId);
        // Prefilled text gets the cursor at its end, so editing continues after the existing text.
        if (title != null) {
            titleEdit.setText(title);
            titleEdit.setSelection(title.length());
        }
        if (description != null) {
            descriptionEdit.setText(description);
            descriptionEdit.setSelection(description.length());
        }
        titleView.setText("发布问卷");
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                PublisherQuestionActivity.this.finish(PublisherQuestionActivity.this);
            }
        });
        // 提交
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: the title is not empty, the title has no backslash or
                // quotes, the description is not empty, and the description has none of them. The
                // first failure shows a toast and nothing is sent. Nothing is trimmed, so a title
                // of only spaces passes.
                String title = titleEdit.getText().toString();
                if (!title.equals("")) {
                    boolean haveSpecialCharacter = title.contains("\\")
                            || title.contains("\"") || title.contains("'");
                    if (!haveSpecialCharacter) {
                        String desc = descriptionEdit.getText().toString();
                        if (!desc.equals("")) {
                            haveSpecialCharacter = desc.contains("\\") || desc.contains("\"") || desc.contains("'");
                            if(!haveSpecialCharacter){
                                // For the update request, newline characters become a backslash
                                // followed by n. createInquiry reads the field again and sends the
                                // description without this change.
                                String resultInfo = desc.replaceAll("\n", "\\\\n");
                                // Made unclickable to stop a second request. It becomes clickable
                                // again when the update does not return 204, when creation does
                                // not return 200, or in onResume.
                                submitButton.setClickable(false);
                                if (inquiryId != null) {
                                    updateInquiries(title, resultInfo, null, null, null, inquiryId, new DataBackCallback() {
                                        @Override
                                        public void onDataBackListener(String returnStr, int code) {
                                            // Status 204 means the update succeeded; the survey's
                                            // questions are then loaded for the EDITING state and
                                            // passed to the question list screen.
                                            if (code == 204) {
                                                String url = "/publishers/inquiries/" + inquiryId + "/questions";
                                                getData(url, "EDITING", new DataBackCallback() {
                                                    @Override
                                                    public void onDataBackListener(String returnStr, int code) {
                                                        Intent intent = new Intent(PublisherQuestionActivity.this, PublisherListQuestionActivity.class);
                                                        // An empty reply, or a list that fails to parse,
                                                        // still opens the question list, only without the
                                                        // mInquiryOptions extra.
                                                        if (!returnStr.equals("")) {
                                                            Gson gson = new Gson();
                                                            List<PubInquiryOptions> lstInquiryOptions = null;
                                                            try {
                                                                lstInquiryOptions = gson.fromJson(returnStr, new TypeToken<List<PubInquiryOptions>>() {}.getType());
                                                            } catch (JsonSyntaxException e) {
                                                                e.printStackTrace();
                                                            }
                                                            if (lstInquiryOptions != null) {
                                                                intent.putExtra("mInquiryOptions", (Serializable) lstInquiryOptions);
                                                            }
                                                        } 
                                                        intent.putExtra("id", inquiryId);
                                                        intent.putExtra("taskTitle", titleEdit.getText().toString());
                                                        startActivity(intent);
                                                    }
                                                });
                                            } else {
                                                submitButton.setClickable(true);
                                            }
                                        }
                                    });
                                } else {
                                    createInquiry();
                                }
                            }else{
                                ToastUtils.showMessage(PublisherQuestionActivity.this, "描述中不能包含\" ' \\ 符号");
                            }
                        } else {
                            ToastUtils.showMessage(PublisherQuestionActivity.this, "描述不能为空");
                        }
                    }else{
                        ToastUtils.showMessage(PublisherQuestionActivity.this, "标题中不能包含\" ' \\ 符号");
                    }
                } else {
                    ToastUtils.showMessage(PublisherQuestionActivity.this, "标题不能为空");
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the submit button on return, e.g. from the question list, since that path never
        // re-enables it, or from a login started by a 403.
        submitButton.setClickable(true);
    }

    /**
     * Posts the title and description as typed to create the survey. On 200 the reply's id is kept
     * in inquiryId and passed with the title to the question list screen, and the button stays
     * unclickable.
     */
    private void createInquiry() {
        String token = getToken();
        HttpRequester httpRequester = new HttpRequester();
        Map<String, String> map = new HashMap<String, String>();
        map.put("title", titleEdit.getText().toString());
        map.put("description", descriptionEdit.getText().toString());
        LogUtils.logInfo("title----> " + map.get("title"));
        httpRequester.postRequest(this, "/publishers/inquiries/titles", map, token, new HttpRequester.ResultCallback() {
            @Override
            public void onBackListener(String returnStr, int statusCode) {
                if (statusCode == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(returnStr);
                        inquiryId = jsonObject.getString("id");
                        Intent intent = new Intent(PublisherQuestionActivity.this, PublisherListQuestionActivity.class);
                        intent.putExtra("id", inquiryId);
                        intent.putExtra("taskTitle", titleEdit.getText().toString());
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (statusCode == 403) {
                    try {
                        JSONObject jsonObject = new JSONObject(returnStr);
                        int code = jsonObject.getInt("code");
                        // Code 2 starts a login; once it returns 200, the new token is stored and
                        // the request is repeated. The early return keeps the button unclickable
                        // in the meantime. Code 3 shows the server's message.
                        if (code == 2) {
                            LoginHelper.login(PublisherQuestionActivity.this, false, null, null, new LoginHelper.LoginListener() {
                                @Override
                                public void onLoginListener(String token, int requestCode) {
                                    if (requestCode == 200) {
                                        setToken(token);
                                        createInquiry();
                                    }
                                }
                            }); // switch to login interface
                            return;
                        } else if (code == 3) {
                            String msg = jsonObject.getString("msg");
                            ToastUtils.showMessage(PublisherQuestionActivity.this, msg);
                        }
                    } catch (JSONException e) {
                        ToastUtils.showMessage(PublisherQuestionActivity.this, getResources().getString(R.string.dialog_error));
                    }
                } else if (statusCode == 500) {
                    ToastUtils.showMessage(PublisherQuestionActivity.this, getResources().getString(R.string.dialog_error));
                } else if (statusCode == 0) {
                    ToastUtils.showMessage(PublisherQuestionActivity.this, getResources().getString(R.string.dialog_net_tip));
                }
                // Any result other than 200 makes the button clickable again, including a 403 with
                // a code other than 2 and statuses that show no toast.
                if (statusCode != 200) {
                    submitButton.setClickable(true);
                }
            }
        });
    }

}
