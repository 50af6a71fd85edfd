/*
 * Shows one conversation with a single partner (an individual, a company or an admin) and keeps it
 * up to date. Messages live in mList, which the adapter, the send path, pull-to-refresh and the
 * polling handler all read and change on the main thread. Cached rows are loaded from
 * ChatContentDao first; the server is asked only when the cache is empty. mHandler then polls
 * every five seconds, and bindMessages merges each reply into mList and the cache. Sending adds a
 * local entry at once, then fills in the server's id and time or removes it again on failure.
 */
package cn.tm.taskmall.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.db.dao.ChatContentDao;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.PermissionUtils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.NotificationChatContent;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.view.CircleImageView;
import cn.tm.taskmall.view.PullRefresh.PullRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信界面
 */
@SuppressLint("NewApi")
public class ChatActivity extends BaseActivity {
    private TextView mTitle;
    private RelativeLayout mMenu, mRightHead;
    private List<NotificationChatContent> mList;
    private MessageAdapter mContentListViewAdapter;
    private Button mSend;
    private String mInputString;
    private String mChatListId;
    private ChatContentDao messageDao;
    private Users mMe;
    private String mToPortrait;
    private String mToUid;
    private View headAdmin;
    private View headCompany;
    private CircleImageView mCompanyPortrait;
    private TextView mCompanyTitle;
    private TextView mCompanyUrl;
    private TextView mCompanyContact;
    private CircleImageView mAdminPortrait;
    private TextView mAdminName;
    private TextView mAdminContact;
    private TextView mCompanyEmail;
    private ListView mLvContent;
    private EditText mEtContent;
    private String chatType;
    private ChatUsersInfo info;
    private ImageView mTel;
    private PullRefreshLayout mPull;
    /**
     * Gap in milliseconds before the next poll; every fetch, send or failure path re-arms message
     * 0 with this delay.
     */
    private final long tSendMessageDelay = 5000;// 消息延迟
    private TextView mCompanyDesc;
    private boolean isAuto;
    /**
     * Set in onDestroy and checked by mHandler, so a poll that was already queued does no work
     * after the screen is gone.
     */
    private boolean mDestroyed;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // Clears both the pending poll message 0 and any delayed Runnable, such as the 600 ms
        // follow-up send queued after a task message.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run first, because initData uses the views it looks up right away.
        initViews();
        initData();
    }

    // 初始化View
    private void initViews() {
        setContentView(R.layout.activity_chat);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mMenu = (RelativeLayout) findViewById(R.id.btn_menu);
        mRightHead = (RelativeLayout) findViewById(R.id.btn_right);
        // mRight is the follow icon; its background switches between the concern and not_concern
        // drawables as the follow state changes.
        mRight = (TextView) findViewById(R.id.tv_search);
        mLvContent = (ListView) findViewById(R.id.lv_detail);
        mEtContent = (EditText) findViewById(R.id.et_content);
        mSend = (Button) findViewById(R.id.btn_send);
        mPull = (PullRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        // 头部 View
        headAdmin = findViewById(R.id.ll_admin_header);
        headCompany = findViewById(R.id.ll_company);

        // 公司头部，头像，公司简介名称，公司详情
        mCompanyPortrait = (CircleImageView) headCompany.findViewById(R.id.head_portrait);
        mCompanyTitle = (TextView) headCompany.findViewById(R.id.tv_companytitle);
        mCompanyUrl = (TextView) headCompany.findViewById(R.id.tv_companyurl);
        mCompanyContact = (TextView) headCompany.findViewById(R.id.tv_companycontact);
        mCompanyDesc = (TextView) headCompany.findViewById(R.id.tv_companydesc);

        // 管理员邮箱头部，头像,人事联系
        mAdminPortrait = (CircleImageView) headAdmin.findViewById(R.id.head_portrait);
        mAdminName = (TextView) headAdmin.findViewById(R.id.tv_admin);
        mAdminContact = (TextView) headAdmin.findViewById(R.id.tv_contact);
        mCompanyEmail = (TextView) headAdmin.findViewById(R.id.tv_companyemail);
        mTel = (ImageView) headAdmin.findViewById(R.id.iv_tel);
    }

    // 初始化数据
    private void initData() {
        // Send stays disabled until the TextWatcher below sees at least one character.
        mSend.setEnabled(false);
        mRightHead.setVisibility(View.VISIBLE);
        isAuto = false;
        // mMe.id is read on the cache, send and render paths, so a current user must exist before
        // this screen opens.
        mMe = ((DataApplication) getApplication()).getCurrentUser();

        Intent intent = getIntent();
        info = (ChatUsersInfo) intent.getSerializableExtra("chatInfo");
        String chat_list_id = intent.getStringExtra("chatListId");
        mToUid = intent.getStringExtra("uid");
        LogUtils.logDebug("chat uid ---> " + mToUid);

        final BitmapUtils bitmapUtils = new BitmapUtils(this);

        // Without a chatInfo extra, chatType, the title, the headers and mToPortrait stay unset; a
        // null chatType is handled like a non-ADMIN chat everywhere below.
        if (info != null) {
            if (info.adminId != null) {
                // When the uid extra equals this fixed id and the info carries an adminId, the
                // admin's id becomes the actual recipient.
                if (mToUid != null && "00000000000000000000000000000000".equals(mToUid)) {
                    mToUid = info.adminId;
                }
            }

            // A chatListId inside chatInfo takes precedence over the separate chatListId extra.
            if (info.chatListId != null) {
                mChatListId = info.chatListId;
            } else {
                mChatListId = chat_list_id;
            }

            // 接收管理员相关信息
            chatType = info.type;
            mToPortrait = info.toPortrait;
            String nickname = info.toNickname;
            if (info.isFollow) {
                mRight.setBackground(getResources().getDrawable(R.drawable.concern));
            } else {
                mRight.setBackground(getResources().getDrawable(R.drawable.not_concern));
            }

            // INDIVIDUAL hides both headers. COMPANY with display SHOW shows the company header.
            // ADMIN shows the admin header and also hides the follow button. Any other combination
            // leaves the headers as the layout defines them.
            if ("INDIVIDUAL".equals(chatType)) {// 用户
                headAdmin.setVisibility(View.GONE);
                headCompany.setVisibility(View.GONE);
            } else {// 公司和管理员
                if ("COMPANY".equals(chatType) && "SHOW".equals(info.display)) {
                    headAdmin.setVisibility(View.GONE);
                    headCompany.setVisibility(View.VISIBLE);
                    // 首先显示联系电话和网址字段
                    if (info.toTel != null) {
                        // A missing value still shows its label, so the row reads "电话：" with
                        // nothing after it instead of disappearing.
                        mCompanyContact.setText("电话：" + info.toTel);
                    } else {
                        mCompanyContact.setText("电话：");
                    }

                    if (info.toWebsite != null) {
                        mCompanyUrl.setText("网址：" + info.toWebsite);
                    } else {
                        mCompanyUrl.setText("网址：");
                    }

                    // 顶部公司头像名称简介
                    if (info.toNickname != null) {
                        mCompanyTitle.setText(info.toNickname);
                    } else {
                        mCompanyTitle.setText("");
                    }

                    if (info.discription != null) {
                        mCompanyDesc.setText(info.discription);
                    } else {
                        mCompanyDesc.setText("");
                    }
                    // 显示头部视图
                    bitmapUtils.configDefaultLoadFailedImage(R.drawable.company_defaulthead);
                    bitmapUtils.display(mCompanyPortrait, info.toPortrait);
                } else if ("ADMIN".equals(chatType)) {
                    headAdmin.setVisibility(View.VISIBLE);
                    headCompany.setVisibility(View.GONE);
                    mRightHead.setVisibility(View.GONE);
                }
            }
            // The title is kept to one line, and long names are shortened in the middle so both
            // ends stay readable.
            mTitle.setSingleLine();
            mTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);// "..."在中间
            mTitle.setText(nickname);

        }

        // 点击聊天消息界面隐藏软键盘
        mLvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KeyboardUtils.hideKeyboard(ChatActivity.this);
            }
        });
        // 滑动消息界面隐藏软键盘
        mLvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only dragging and flinging hide the keyboard; returning to idle does not.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    KeyboardUtils.hideKeyboard(ChatActivity.this);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // 点击打电话
        mTel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // 有拨号权限时才拨打
                    if (PermissionUtils.requestPermission(ChatActivity.this, Manifest.permission.CALL_PHONE)) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        Uri data = Uri.parse("tel:" + "4000000000");
                        intent.setData(data);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the poll before closing, so no fetch starts while the screen finishes.
                mHandler.removeCallbacksAndMessages(null);
                finish(ChatActivity.this);
            }
        });

        mRightHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled until the request answers, which blocks a second follow
                // or unfollow request. Only HTTP 204 counts as success; any other code leaves
                // info.isFollow and the icon unchanged but still re-enables the button.
                mRightHead.setClickable(false);
                if (info.isFollow) {
                    deleteFollows(mToUid, new DataBackCallback() {
                        @Override
                        public void onDataBackListener(String result, int nCode) {
                            if (nCode == HttpStatus.SC_NO_CONTENT) {
                                mRight.setBackground(getResources().getDrawable(R.drawable.not_concern));
                                info.isFollow = false;
                                ToastUtils.showMessage(ChatActivity.this, "取消关注成功");
                            }

                            mRightHead.setClickable(true);
                        }
                    });
                } else {
                    setFollows(mToUid, null, false, new DataBackCallback() {
                        @Override
                        public void onDataBackListener(String result, int nCode) {
                            if (nCode == HttpStatus.SC_NO_CONTENT) {
                                mRight.setBackground(getResources().getDrawable(R.drawable.concern));
                                info.isFollow = true;
                                ToastUtils.showMessage(ChatActivity.this, "关注成功");
                            }

                            mRightHead.setClickable(true);
                        }
                    });
                }

            }
        });

        mEtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only emptiness is checked, so whitespace-only text also enables Send.
                if (editable.toString().length() > 0) {
                    mSend.setEnabled(true);
                } else {
                    mSend.setEnabled(false);
                }
            }
        });

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is kept in a field because sendMessage reads it after clearing the box,
                // and the failure callback puts it back.
                mInputString = mEtContent.getText().toString();
                if (!TextUtils.isEmpty(mInputString)) {
                    // Text containing a backslash, a double quote or a single quote is rejected
                    // with a toast and is never sent.
                    if (mInputString.contains("\\") || mInputString.contains("\"") || mInputString.contains("'")) {
                        ToastUtils.showMessage(ChatActivity.this, "标题中不能包含\" ' \\ 符号");
                    } else {
                        sendMessage();
                    }
                } else {
                    ToastUtils.showMessage(ChatActivity.this, "请输入文本");
                }
            }
        });


        mPull.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Loads older history, starting with cached rows older than the earliest loaded
                // addTime. With an empty mList, content stays null, so the spinner stops and
                // nothing is fetched.
                List<NotificationChatContent> content = null;
                if (mList.size() > 0) {
                    if ("ADMIN".equals(chatType)) {
                        // ADMIN chats are cached under the user's own id and all others under the
                        // chat list id; bindMessages and sendMessage use the same key rule.
                        content = messageDao.queryContents(
                                mList.get(0).addTime, mMe.id);
                    } else {
                        content = messageDao.queryContents(
                                mList.get(0).addTime, mChatListId);
                    }
                }
                if (null == content) {
                    mPull.setRefreshing(false);
                    return;
                }
                if (content.size() > 0) {
                    // 对获取数据进行排序
                    Collections.sort(content, new Comparator<Object>() {

                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareContents((NotificationChatContent) lhs, (NotificationChatContent) rhs);
                        }

                        public int compareContents(NotificationChatContent object1,
                                                   NotificationChatContent object2) {
                            return String.valueOf(object1.addTime).compareTo(
                                    String.valueOf(object2.addTime));
                        }
                    });

                    // Older rows go to the front. Selecting index content.size() - 1 keeps the
                    // view at the seam; for example, with 10 older rows the view goes to index 9,
                    // just above the message that was first before.
                    mList.addAll(0, content);
                    mContentListViewAdapter.notifyDataSetChanged();
                    mLvContent.setSelection(content.size() - 1);
                    mPull.setRefreshing(false);
                } else {
                    // The cache has nothing older, so the server is asked for history before the
                    // earliest loaded time (0 when the list is empty). That time is passed where
                    // the poll passes toTime, with 0 in the other slot.
                    isAuto = false;
                    long time = 0;
                    if (mList.size() > 0) {
                        time = mList.get(0).addTime;
                    }
                    chatListIdContent(mChatListId, chatType, time, 0, new DataBackCallback() {

                        @Override
                        public void onDataBackListener(String result, int nCode) {
                            // The pending poll is dropped during this fetch; bindMessages or the
                            // failure branch re-arms it, which leaves a single poll queued.
                            mHandler.removeMessages(0);
                            if (nCode == HttpStatus.SC_OK) {
                                bindMessages(result, true);
                            } else {
                                mHandler.sendEmptyMessageDelayed(0,
                                        tSendMessageDelay);
                                mPull.setRefreshing(false);
                            }
                        }
                    });
                }
            }
        });

        // The DAO must exist before the queries below; the refresh listener also uses it later.
        messageDao = new ChatContentDao(this);

        // Cache lookup tries three keys in turn: a known chat list id; for a non-ADMIN chat with a
        // target uid, the chat id found for that pair of users; for an ADMIN chat, the user's own
        // id. If none applies, mList stays null here.
        if (mChatListId != null) {
            mList = messageDao.queryContents(0, mChatListId);
        } else {
            if (mToUid != null && !"ADMIN".equals(chatType)) {// 个人
                mChatListId = messageDao.findChatId(mToUid, mMe.id);
                if (mChatListId != null) {
                    mList = messageDao.queryContents(0, mChatListId);
                }
            } else if ("ADMIN".equals(chatType)) {
                mList = messageDao.queryContents(0, mMe.id);
            }
        }

        // Both branches leave a non-null mList with the adapter attached, which the poll, send and
        // refresh paths depend on.
        if (mList == null) {
            mList = new ArrayList<NotificationChatContent>();
            if (mContentListViewAdapter == null) {
                mContentListViewAdapter = new MessageAdapter();
                mLvContent.setAdapter(mContentListViewAdapter);
            }
        } else {
            if (mContentListViewAdapter == null) {
                mContentListViewAdapter = new MessageAdapter();
                mLvContent.setAdapter(mContentListViewAdapter);
            }
        }

        // With cached rows, the list is sorted, scrolled to the newest row, and the poll starts at
        // once, fetching only messages after the last cached addTime. Otherwise the first page
        // comes from the server with both times set to 0.
        if (mList.size() > 0) {
            // 对获取数据进行排序
            Collections.sort(mList, new Comparator<Object>() {

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareContents((NotificationChatContent) lhs, (NotificationChatContent) rhs);
                }

                public int compareContents(NotificationChatContent object1, NotificationChatContent object2) {

                    return String.valueOf(object1.addTime).compareTo(String.valueOf(object2.addTime));
                }
            });
            if (mContentListViewAdapter == null) {
                mContentListViewAdapter = new MessageAdapter();
                mLvContent.setAdapter(mContentListViewAdapter);
            } else {
                mContentListViewAdapter.notifyDataSetChanged();
            }
            mLvContent.setSelection(mContentListViewAdapter.getCount() - 1);

            // Removing any queued message 0 before sending it again keeps only one poll in the
            // queue.
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessage(0);
        } else {
            chatListIdContent(mChatListId, chatType, 0, 0, new DataBackCallback() {

                @Override
                public void onDataBackListener(String result, int nCode) {

                    if (nCode == HttpStatus.SC_OK) {
                        bindMessages(result, false);
                    } else {
                        mHandler.removeMessages(0);
                        // mList can be non-empty here if a message was sent while this request was
                        // pending; only then does the retry wait the full delay instead of polling
                        // at once.
                        if (mList.size() > 0) {
                            mHandler.sendEmptyMessageDelayed(0,
                                    tSendMessageDelay);
                        } else {
                            mHandler.sendEmptyMessage(0);
                        }
                    }

                }
            });
        }

    }

    /**
     * Parses a JSON array of messages. With type true, the rows are prepended (older history, or a
     * first page into an empty list); with type false they are appended as newer messages. A parse
     * error or an empty array skips the merge but still runs the final steps.
     */
    private void bindMessages(String result, boolean type) {
        Gson gson = new Gson();
        List<NotificationChatContent> content = null;

        try {
            content = gson
                    .fromJson(
                            result,
                            new TypeToken<List<NotificationChatContent>>() {
                            }.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (content != null && content.size() > 0) {
            if (type) {
                // Prepended rows are also written to the cache under the same ADMIN-or-chat-list
                // key.
                mList.addAll(0, content);
                if ("ADMIN".equals(chatType)) {
                    messageDao.insertContents(content, mMe.id);
                } else {
                    messageDao.insertContents(content, mChatListId);
                }
            } else {
                // 删除重复数据
                if (mList.size() > 0) {
                    // The first incoming row can be the message already at the end of mList, for
                    // example the entry sendMessage just filled with the server's id. When the ids
                    // match and the cache update succeeds, the local copy takes the server's
                    // addTime and the duplicate is dropped before the rest are appended.
                    if (content.get(0).id.equals(mList.get(mList.size() - 1).id)) {
                        if (messageDao.updateContent(content.get(0), "ADMIN".equals(chatType) ? mMe.id : mChatListId)) {
                            mList.get(mList.size() - 1).addTime = content.get(0).addTime;
                            content.remove(0);
                        }
                    }
                }

                mList.addAll(content);
                if ("ADMIN".equals(chatType)) {
                    messageDao.insertContents(content, mMe.id);
                } else {
                    messageDao.insertContents(content, mChatListId);
                }
            }
            if (mContentListViewAdapter == null) {
                mContentListViewAdapter = new MessageAdapter();
                mLvContent.setAdapter(mContentListViewAdapter);
            } else {
                LogUtils.logDebug("刷新列表");
                mContentListViewAdapter.notifyDataSetChanged();
            }
            if (type) {
                // Index 9 is a fixed position; for a prepended page of ten rows, it is the last
                // new row, just above the previous first message. Appends scroll to the newest row
                // instead.
                mLvContent.setSelection(9);
            } else {
                mLvContent.setSelection(mContentListViewAdapter.getCount()
                        - 1);
            }
        }
        // These lines always run, whatever the parse result: the spinner stops and the next poll
        // is scheduled. This is what keeps the polling loop going.
        mPull.setRefreshing(false);
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, tSendMessageDelay);
    }

    private void sendMessage() {
        // The box is cleared right away; the text still lives in mInputString for sending and for
        // a restore on failure.
        mEtContent.setText("");
        String url = null;
        if ("ADMIN".equals(chatType)) {
            // Admin chats post to their own endpoint; every other chat type posts to the general
            // notifications endpoint.
            url = "/notifications/admins/chats";
        } else {
            url = "/notifications";
        }
        final long time = TimeUtils.currentMillis();
        // The token is read from preferences and is empty if missing; a 403 with code 2 below logs
        // in again and retries.
        final String token = PreferencesUtils.getString(this, "token", "");
        HttpRequester requester = new HttpRequester();
        final NotificationChatContent content = new NotificationChatContent();
        content.addTime = time;

        final Map<String, String> params = new HashMap<String, String>();
        if (mList.size() > 0) {
            // The direction is copied from the last message. If the user sent it (by id or by
            // resourceId), its from and to are reused. Otherwise they are swapped, so the reply
            // goes to that message's sender. For example, the last row from A to the user gives
            // toUid A. Only an empty list falls back to mToUid.
            if (mMe.id.equals(mList.get(mList.size() - 1).from)
                    || mList.get(mList.size() - 1).from.equals(mMe.resourceId)) {
                params.put("toUid", mList.get(mList.size() - 1).to);
                content.from = mList.get(mList.size() - 1).from;
                content.to = mList.get(mList.size() - 1).to;
            } else {
                params.put("toUid", mList.get(mList.size() - 1).from);
                content.from = mList.get(mList.size() - 1).to;
                content.to = mList.get(mList.size() - 1).from;
            }
        } else {
            if (mToUid != null) {
                params.put("toUid", mToUid);
                content.from = mMe.id;
                content.to = mToUid;
            }
        }

        // In the posted text, each line break becomes a literal backslash followed by n, because
        // the replacement "\\\\n" yields those two characters. content.content keeps the real
        // breaks for display.
        String newLine = System.getProperty("line.separator");
        // When the info carries a task title and description, the first send posts a composed task
        // message instead of the typed text. After it succeeds, those fields are cleared and the
        // typed text follows in a second send.
        if (info != null && !TextUtils.isEmpty(info.taskTitle) && !TextUtils.isEmpty(info.taskDesc)) {
            content.content = "任务标题：" + info.taskTitle + "\n任务描述：" + info.taskDesc;
            params.put("content", content.content.replaceAll(newLine, "\\\\n"));
        } else {
            content.content = mInputString;
            mInputString = mInputString.replaceAll(newLine, "\\\\n");
            params.put("content", mInputString);
        }

        // chatListId is sent only once it is known; for non-ADMIN chats, the first successful
        // reply supplies it for later sends and cache keys.
        if (!TextUtils.isEmpty(mChatListId)) {
            params.put("chatListId", mChatListId);
        }
        // The entry is shown before the request, with the local clock as its time; the response
        // later replaces its addTime and id.
        mList.add(content);
        mContentListViewAdapter.notifyDataSetChanged();
        mLvContent.setSelection(mContentListViewAdapter.getCount() - 1);

        requester.postRequest(ChatActivity.this, url, params, token, new HttpRequester.ResultCallback() {

            @Override
            public void onBackListener(String result, int nCode) {

                if (nCode != HttpStatus.SC_OK) {
                    // 发送失败，撤回消息并恢复输入内容
                    mList.remove(mList.size() - 1);
                    mEtContent.setText(mInputString);
                    mEtContent.setSelection(mInputString.length());
                    mContentListViewAdapter.notifyDataSetChanged();
                }
                mLvContent.setSelection(mContentListViewAdapter.getCount() - 1);

                if (nCode == HttpStatus.SC_OK) {
                    String chatListId = null;
                    String id = null;
                    long cTime = 0;
                    // If parsing fails, the finally block still runs with id null and cTime 0, and
                    // that entry is stored with those values.
                    try {
                        JSONObject rep = new JSONObject(result);
                        id = rep.getString("id");
                        cTime = rep.getLong("addTime");
                        if (!"ADMIN".equals(chatType)) {
                            chatListId = rep.getString("chatListId");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        LogUtils.logDebug("发送成功");
                        mList.get(mList.size() - 1).addTime = cTime;
                        mList.get(mList.size() - 1).toPortrait = mToPortrait;
                        mList.get(mList.size() - 1).id = id;
                        if (chatListId != null) {
                            mChatListId = chatListId;
                            LogUtils.logDebug("chatListId--->" + chatListId);
                            LogUtils.logDebug("mChatListId--->" + mChatListId);
                        }
                        mContentListViewAdapter.notifyDataSetChanged();
                        // The cache key follows the same ADMIN rule, using the chat list id that
                        // may just have been assigned.
                        if ("ADMIN".equals(chatType)) {
                            messageDao.insertContent(
                                    mList.get(mList.size() - 1), mMe.id);
                        } else {
                            messageDao.insertContent(
                                    mList.get(mList.size() - 1), mChatListId);
                        }

                        if (info != null && !TextUtils.isEmpty(info.taskTitle) && !TextUtils.isEmpty(info.taskDesc)) {
                            info.taskTitle = null;
                            info.taskDesc = null;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendMessage();
                                }
                            }, 600);
                            // Returning skips the poll re-arm at the end; the delayed follow-up
                            // sendMessage re-arms it itself.
                            return;
                        }
                    }
                } else if (nCode == HttpStatus.SC_FORBIDDEN) {
                    try {
                        JSONObject rep = new JSONObject(result);
                        int code = rep.getInt("code");
                        // Code 2 logs in again, stores the new token and resends; the return skips
                        // the re-arm because the resend does it. Code 3 shows the server's msg
                        // text.
                        if (code == 2) {
                            LoginHelper.login(ChatActivity.this, false, null, null, new LoginHelper.LoginListener() {

                                @Override
                                public void onLoginListener(String token, int nCode) {
                                    if (nCode == HttpStatus.SC_OK) {
                                        setToken(token);
                                        sendMessage();
                                    }
                                }
                            });
                            return;
                        } else if (code == 3) {
                            String msg = rep.getString("msg");
                            ToastUtils.showMessage(ChatActivity.this, msg);
                        }
                    } catch (JSONException e) {
                        ToastUtils.showMessage(ChatActivity.this, getResources().getString(R.string.dialog_error));
                    }
                } else if (nCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                    ToastUtils.showMessage(ChatActivity.this, getResources().getString(R.string.dialog_error));
                } else if (nCode == 0) {
                    // A code of 0 is reported as a network problem.
                    ToastUtils.showMessage(ChatActivity.this, getResources().getString(R.string.dialog_net_tip));
                }

                // Every path that does not return reschedules the poll and scrolls to the newest
                // row.
                mHandler.removeMessages(0);
                mHandler.sendEmptyMessageDelayed(0,
                        tSendMessageDelay);
                mLvContent.setSelection(mContentListViewAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Handles message 0, the poll. With rows present, it passes the newest addTime as the lower
     * bound and 0 as toTime, so only newer messages come back. With an empty list, it passes the
     * current time as toTime instead. An empty list merges the reply as the first page; otherwise
     * the reply is appended.
     */
    private final CallbackHandler mHandler = new CallbackHandler(this) {

        @Override
        public void handleMessage(Message msg) {
            // The poll is skipped once the activity reference is gone or the screen is destroyed.
            ChatActivity ac = (ChatActivity) activityRef.get();
            if (ac != null && !mDestroyed) {
                long time = 0;
                long toTime = 0;
                if (mList.size() > 0) {
                    isAuto = true;
                    time = mList.get(mList.size() - 1).addTime;
                } else {
                    toTime = TimeUtils.currentMillis();
                }
                chatListIdContent(mChatListId, chatType, toTime, time, new DataBackCallback() {

                    @Override
                    public void onDataBackListener(String result, int nCode) {
                        LogUtils.logDebug("chatListIdContent -->" + String.valueOf(nCode));
                        if (nCode == HttpStatus.SC_OK) {
                            if (mList.size() == 0) {
                                bindMessages(result, true);
                            } else if (mList.size() > 0) {
                                bindMessages(result, false);
                            }
                        } else {
                            mHandler.removeMessages(0);
                            mHandler.sendEmptyMessageDelayed(0, tSendMessageDelay);
                        }
                    }
                });
            }
        }
    };

    /**
     * Reads mList directly and keeps no copy, so every change to mList must be followed by
     * notifyDataSetChanged.
     */
    class MessageAdapter extends BaseAdapter {
        private BitmapUtils bitmapUtils;

        @Override
        public Object getItem(int position) {
            return getMessage(position);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        public NotificationChatContent getMessage(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids shift whenever older rows are prepended.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final MessageViewHolder holder;
            // Recycled rows reuse the holder stored in the tag, which skips the findViewById
            // calls.
            if (convertView == null) {
                convertView = View.inflate(ChatActivity.this, R.layout.item_content, null);
                holder = new MessageViewHolder();
                holder.leftPortrait = (CircleImageView) convertView.findViewById(R.id.portrait1);
                holder.rightPortrait = (CircleImageView) convertView.findViewById(R.id.portrait2);
                holder.myText = (TextView) convertView.findViewById(R.id.tv_my);
                holder.answerText = (TextView) convertView.findViewById(R.id.tv_answer);
                holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
                holder.answerLayout = (LinearLayout) convertView.findViewById(R.id.ll_answer);
                holder.myLayout = (LinearLayout) convertView.findViewById(R.id.ll_my);
                convertView.setTag(holder);
            } else {
                holder = (MessageViewHolder) convertView.getTag();
            }

            NotificationChatContent message = getMessage(position);

            // Fixed slices of the formatted message time and of the current time are compared to
            // pick a label: the slice from 11 when the 5–10 slices match, the slice from 5 when
            // the 0–4 slices match, and the full formatDate text otherwise. Slashes become dashes.
            String now = DateUtils.substring(longToDate(message.addTime),
                    5, 10);
            holder.dateText.setVisibility(View.VISIBLE);

            if (position != 0) {
                long betweenTime = getMessage(position).addTime
                        - getMessage(position - 1).addTime;

                // 1000 * 60 * 30 = 1,800,000 ms. A message sent 20 minutes after the previous one
                // (1,200,000 ms) hides its date; a gap of 31 minutes shows it. The first row
                // always shows a date.
                if (betweenTime < 1000 * 60 * 30) {
                    holder.dateText.setVisibility(View.GONE);
                } else {
                    LogUtils.logInfo("time--->" + String.valueOf(message.addTime));

                    if (now.equals(DateUtils.substring(longToDate(TimeUtils.currentMillis()), 5, 10))) {
                        holder.dateText.setText(DateUtils
                                .substring(longToDate(message.addTime), 11, 0)
                                .replaceAll("/", "-"));
                    } else {
                        if (DateUtils
                                .substring(longToDate(message.addTime), 0, 4)
                                .equals(DateUtils
                                        .substring(
                                                longToDate(TimeUtils.currentMillis()),
                                                0, 4))) {
                            holder.dateText
                                    .setText(
                                            DateUtils
                                                    .substring(longToDate(message.addTime), 5, 0)
                                                    .replaceAll("/", "-"));
                        } else {
                            holder.dateText.setText(
                                    DateUtils
                                            .formatDate(longToDate(message.addTime), false)
                                            .replaceAll("/", "-"));
                        }
                    }
                }

            } else {
                if (now.equals(DateUtils.substring(longToDate(TimeUtils.currentMillis()), 5, 10))) {
                    holder.dateText.setText(DateUtils
                            .substring(longToDate(message.addTime), 11, 0)
                            .replaceAll("/", "-"));
                } else {
                    if (DateUtils
                            .substring(longToDate(message.addTime), 0, 4)
                            .equals(DateUtils
                                    .substring(
                                            longToDate(TimeUtils.currentMillis()),
                                            0, 4))) {
                        holder.dateText
                                .setText(
                                        DateUtils
                                                .substring(longToDate(message.addTime), 5, 0)
                                                .replaceAll("/", "-"));
                    } else {
                        holder.dateText.setText(
                                DateUtils
                                        .formatDate(
                                                longToDate(message.addTime),
                                                false)
                                        .replaceAll("/", "-"));
                    }
                }

            }
            // One BitmapUtils is created lazily per adapter. Its failure image is set again on
            // each bind, based on chatType.
            if (bitmapUtils == null) {
                bitmapUtils = new BitmapUtils(ChatActivity.this);
            }

            if ("COMPANY".equals(chatType)) {
                bitmapUtils.configDefaultLoadFailedImage(R.drawable.company_defaulthead);
            } else if ("ADMIN".equals(chatType)) {
                bitmapUtils.configDefaultLoadFailedImage(R.drawable.admin_head);
            } else {
                bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
            }

            if (message.from != null) {
                // A row is the user's own when from is the user's id. When instead to is the
                // user's id, it is the partner's. Only when neither matches is from compared with
                // resourceId, which matches the from value sendMessage may copy from earlier rows.
                if (message.from.equals(mMe.id)
                        || mMe.id.equals(message.to)) {
                    if (message.from.equals(mMe.id)) {
                        holder.myLayout.setVisibility(View.VISIBLE);
                        holder.answerLayout.setVisibility(View.GONE);
                        holder.myText.setText(message.content);
                        holder.myText.requestLayout();
                        if (mMe.portrait != null) {
                            bitmapUtils.display(holder.leftPortrait, mMe.portrait);
                        } else {
                            holder.leftPortrait.setImageResource(R.drawable.head_portrait);
                        }

                    } else {
                        holder.myLayout.setVisibility(View.GONE);
                        holder.answerLayout.setVisibility(View.VISIBLE);
                        holder.answerText.setText(message.content);
                        holder.answerText.requestLayout();
                        // Without a partner portrait URL, the default head depends on the chat
                        // type: admin, company, or personal.
                        if (mToPortrait != null) {
                            bitmapUtils.display(holder.rightPortrait, mToPortrait);
                        } else {
                            if ("ADMIN".equals(chatType)) {
                                holder.rightPortrait.setImageResource(R.drawable.admin_head);
                            } else if ("COMPANY".equals(chatType)) {
                                holder.rightPortrait.setImageResource(R.drawable.company_defaulthead);
                            } else {
                                holder.rightPortrait.setImageResource(R.drawable.head_portrait);
                            }
                        }
                    }

                } else {
                    if (mMe.resourceId != null
                            && mMe.resourceId.equals(message.from)) {
                        holder.myLayout.setVisibility(View.VISIBLE);
                        holder.answerLayout.setVisibility(View.GONE);
                        holder.myText.setText(message.content);
                        holder.myText.requestLayout();
                        if (mMe.portrait != null) {
                            bitmapUtils.display(holder.leftPortrait, mMe.portrait);
                        } else {
                            holder.leftPortrait.setImageResource(R.drawable.head_portrait);
                        }

                    } else {
                        holder.myLayout.setVisibility(View.GONE);
                        holder.answerLayout.setVisibility(View.VISIBLE);
                        holder.answerText.setText(message.content);
                        holder.answerText.requestLayout();
                        if (mToPortrait != null) {
                            bitmapUtils.display(holder.rightPortrait, mToPortrait);
                        } else {
                            if ("ADMIN".equals(chatType)) {
                                holder.rightPortrait.setImageResource(R.drawable.admin_head);
                            } else if ("COMPANY".equals(chatType)) {
                                holder.rightPortrait.setImageResource(R.drawable.company_defaulthead);
                            } else {
                                holder.rightPortrait.setImageResource(R.drawable.head_portrait);
                            }
                        }
                    }
                }
            }

            // A new listener is attached on every bind, so it always refers to this row's text
            // view.
            holder.myText
                    .setOnLongClickListener(new MessageLongClickListener(
                            holder.myText));
            holder.answerText
                    .setOnLongClickListener(new MessageLongClickListener(
                            holder.answerText));

            return convertView;
        }

        // 长按复制消息
        class MessageLongClickListener implements View.OnLongClickListener {
            private TextView textView;

            public MessageLongClickListener(TextView textView) {
                this.textView = textView;
            }

            @Override
            public boolean onLongClick(View arg0) {
                final LayoutInflater inflater = getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.chat_dialog, null);
                final AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .create();
                TextView mCopy = (TextView) dialogView.findViewById(R.id.tv_copy);
                mCopy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Above API 10, the content ClipboardManager is used with a plain-text
                        // ClipData; older versions use the legacy text clipboard.
                        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {// 版本高于10时使用新的剪贴板接口
                            ClipboardManager clip = (ClipboardManager) ChatActivity.this
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            clip.setPrimaryClip(ClipData.newPlainText(
                                    null, textView.getText().toString()));

                        } else {
                            android.text.ClipboardManager clip = (android.text.ClipboardManager) ChatActivity.this
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            clip.setText(textView.getText().toString());
                        }
                        ToastUtils.showMessage(ChatActivity.this, "已复制");
                        dialog.dismiss();
                    }
                });

                // The zero spacing makes the custom layout fill the dialog without extra padding.
                dialog.setView(dialogView, 0, 0, 0, 0);
                dialog.show();

                // Returns false, so the long press is reported as not consumed.
                return false;
            }
        }

        /**
         * Holds one row's two portraits, two text bubbles with their containers, and the date
         * label, so recycled rows skip repeated lookups.
         */
        class MessageViewHolder {
            CircleImageView leftPortrait;
            CircleImageView rightPortrait;
            TextView myText;
            TextView answerText;
            TextView dateText;
            LinearLayout myLayout;
            LinearLayout answerLayout;
        }
    }

}
