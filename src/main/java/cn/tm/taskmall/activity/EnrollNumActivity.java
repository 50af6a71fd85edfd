/*
 * Lists the users who enrolled in a publisher's task and lets the publisher pick one of them to
 * take the order. The initial list, the task id and the task type (ERRAND or OTHER) arrive as
 * intent extras. The type picks the title, the endpoints and the id key of every request.
 * Pull-to-refresh and load-more page through the server list in windows of ten, using the start
 * and stop bounds inherited from the base class. A row's choose button toggles the selection, and
 * the enter button confirms it in a slide-up dialog. Confirming posts the choice and finishes with
 * result code 1 carrying the uid, while tapping a row instead fetches chat info for that user and
 * opens ChatActivity.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.EnrollUsers;
import cn.tm.taskmall.view.CircleImageView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;
import cn.tm.taskmall.view.XListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报名人数
 */
public class EnrollNumActivity extends BaseMenuDetailActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, XListView.IXListViewListener {

    private XListView listView;
    private Button enterButton;
    /**
     * Starts as the list passed in by the caller and may be null. loadUsers clears or extends this
     * same list, and the adapter reads it directly, so every change must be followed by
     * notifyDataSetChanged.
     */
    private List<EnrollUsers> users;
    private String taskId;
    private SuspensionView confirmDialog;
    private TextView contentText;
    private UserAdapter adapter;

    /**
     * Index into users of the row whose choose button is on, or -1 for none. The enter button will
     * not open the dialog while it is -1.
     */
    private int selectedPosition = -1;
    /**
     * Set when the server accepts a choice; while true, every row's choose button is disabled.
     * Only onRefresh clears it.
     */
    private boolean selectionDone;
    /**
     * Position of the last tapped row, with the list's header views subtracted.
     */
    private int clickedPosition;
    private String type;

    @Override
    public View createContentView() {
        View mContentView = View.inflate(this, R.layout.activity_enrollnum, null);

        listView = (XListView) mContentView.findViewById(R.id.lv_deatil);
        enterButton = (Button) mContentView.findViewById(R.id.btn_enter);

        View dialogView = View.inflate(this, R.layout.standupanddown_dialog, null);
        TextView title = (TextView) dialogView.findViewById(R.id.tv_title);
        title.setText("提示");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dialogView.findViewById(R.id.ll_close).setOnClickListener(this);
        contentText = (TextView) dialogView.findViewById(R.id.tv_content);
        TextView cancel = (TextView) dialogView.findViewById(R.id.tv_cancel);
        cancel.setOnClickListener(this);
        TextView enter = (TextView) dialogView.findViewById(R.id.tv_enter);
        enter.setOnClickListener(this);

        // The confirm dialog is built only once. Its close, cancel and enter views all route to
        // onClick in this class.
        if (confirmDialog == null) {
            confirmDialog = new SuspensionView(this, dialogView,
                    SuspensionView.AnimDirectionType.DOWN2TOP, SVProgressHUD.SVProgressHUDMaskType.Black);
        }

        if (mSVProgressHUD == null) {
            mSVProgressHUD = new SVProgressHUD(this);
        }

        return mContentView;
    }

    @Override
    public void onViewsReady() {
        super.onViewsReady();
        enterButton.setOnClickListener(this);

        Intent intent = getIntent();
        // Unchecked cast of the serializable extra. If the extra is absent, users stays null,
        // which getCount treats as an empty list.
        users = (List<EnrollUsers>) intent.getSerializableExtra("EnrollUsers");
        taskId = intent.getStringExtra("taskId");
        type = intent.getStringExtra("type");
        // Any type other than ERRAND or OTHER keeps the default title and later makes both
        // selectUser and loadUsers return without sending a request.
        if ("ERRAND".equals(type)) {
            titleView.setText(getResources().getString(R.string.errands));
        } else if ("OTHER".equals(type)) {
            titleView.setText(getResources().getString(R.string.other));
        }
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);
        listView.setOnItemClickListener(this);
        // The adapter may already exist if loadUsers ran first, in which case only a redraw is
        // needed.
        if (adapter == null) {
            adapter = new UserAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_close:
            case R.id.tv_cancel:
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                }
                break;
            case R.id.btn_enter:
                if (confirmDialog != null && !confirmDialog.isShowing()) {
                    // The dialog names the chosen user, so the publisher confirms by nickname
                    // rather than by row.
                    if (selectedPosition != -1) {
                        contentText.setText("确认选择" + users.get(selectedPosition).nickname + "用户做为此任务的接单者吗？");
                        confirmDialog.show();
                    } else {
                        ToastUtils.showMessage(this, "请选择一位作为接单者");
                    }
                }
                break;
            case R.id.tv_enter:
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    // Relies on selectedPosition still pointing at the row named in the dialog,
                    // which the btn_enter case checked before showing it.
                    selectUser(users.get(selectedPosition).uid);
                    confirmDialog.dismiss();
                }
                break;
        }

    }

    private void selectUser(final String uid) {
        // The progress overlay is shown before the type check, so the unknown-type branch below
        // has to dismiss it again before returning.
        if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
            mSVProgressHUD.showWithStatus("请稍候...");
        }
        String url = null;
        if ("ERRAND".equals(type)) {
            url = "/publishers/errands/selected/users";
        } else if ("OTHER".equals(type)) {
            url = "/publishers/others/selected/users";
        } else {
            if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                mSVProgressHUD.dismiss();
            }
            return;
        }

        Map<String, String> map = new HashMap<>();
        if ("ERRAND".equals(type)) {
            // The id key sent with the uid differs by type: errandId or otherId.
            map.put("errandId", taskId);
        } else if ("OTHER".equals(type)){
            map.put("otherId", taskId);
        }
        map.put("uid", uid);
        postResultData(url, map, new BaseActivity.DataBackCallback() {
            @Override
            public void onDataBackListener(String value, int statusCode) {
                // Only 204 counts as success. It hands the uid back to the caller under result
                // code 1 and marks the selection as done before finishing. Any other status just
                // hides the progress overlay and keeps the screen open.
                if (statusCode == 204) {
                    Intent intent = new Intent();
                    intent.putExtra("uid", uid);
                    setResult(1, intent);
                    selectionDone = true;
                    finish(EnrollNumActivity.this);
                }
                if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                    mSVProgressHUD.dismiss();
                }
            }
        });
    }

    private void loadUsers() {
        if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
            mSVProgressHUD.showWithStatus("请稍候...");
        }
        String url = null;
        if ("ERRAND".equals(type)) {
            url = "/publishers/errands/users";
        } else if ("OTHER".equals(type)) {
            url = "/publishers/others/users";
        } else {
            if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                mSVProgressHUD.dismiss();
            }
            return;
        }

        Map<String, String> map = new HashMap<>();
        if ("ERRAND".equals(type)) {
            map.put("errandId", taskId);
        } else if ("OTHER".equals(type)){
            map.put("otherId", taskId);
        }
        map.put("start", String.valueOf(start));
        map.put("stop", String.valueOf(stop));
        getResultData(url, map, new BaseActivity.DataBackCallback() {
            @Override
            public void onDataBackListener(String value, int statusCode) {
                // A refresh (start 0) empties the list before the response is examined, so the new
                // page replaces the old rows instead of being appended. This happens whatever the
                // status code is.
                if (start.intValue() == 0) {
                    if (users != null) {
                        users.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        listView.setFootTextView(getResources().getString(R.string.xlistview_footer_hint_normal));
                    }
                }
                stopListRefresh(listView);
                if (statusCode == 200) {
                    Gson gson = new Gson();
                    List<EnrollUsers> date = null;
                    try {
                        // The body is parsed as a JSON array of EnrollUsers. A syntax error leaves
                        // date null, so nothing is appended but the list is still redrawn.
                        date = gson.fromJson(value, new TypeToken<List<EnrollUsers>>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    if (users == null) {
                        users = new ArrayList<>();
                    }
                    if (date != null) {
                        users.addAll(date);
                    }
                    if (adapter == null) {
                        adapter = new UserAdapter();
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else if (statusCode == 404) {
                    listView.setFootTextView(getResources().getString(R.string.xlistview_footer_hint_nodata));
                    // A 404 marks the end of the data. stop is rolled back by one page so the next
                    // load-more asks for the same window again: after start 10, stop 20 fails,
                    // stop becomes 10 and onLoadMore sends start 10, stop 20 once more.
                    stop = stop.intValue() - 10;
                }

                if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                    mSVProgressHUD.dismiss();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Resets paging to the first window of ten (start 0, stop 10) and clears the selection,
        // because row indexes will refer to a freshly loaded list.
        start = 0;
        stop = 10;
        listView.setRefreshTime("");
        selectedPosition = -1;
        selectionDone = false;
        loadUsers();
    }

    @Override
    public void onLoadMore() {
        // The next window begins where the last one ended: start 0, stop 10 becomes start 10, stop
        // 20.
        start = stop;
        stop = stop.intValue() + 10;
        loadUsers();
    }

    class UserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list shows as zero rows, so the screen works before any data arrives.
            return users == null ? 0 : users.size();
        }

        @Override
        public EnrollUsers getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(EnrollNumActivity.this, R.layout.item_enroll, null);
                holder = new ViewHolder();
                holder.portrait = (CircleImageView) convertView.findViewById(R.id.iv_portrait);
                holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
                holder.description = (TextView) convertView.findViewById(R.id.tv_description);
                holder.date = (TextView) convertView.findViewById(R.id.tv_date);
                holder.chooseButton = (Button) convertView.findViewById(R.id.btn_choose);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            EnrollUsers user = getItem(position);
            // Rows without a portrait URL, or whose image fails to load, fall back to the default
            // head_portrait drawable.
            if (!TextUtils.isEmpty(user.portrait)) {
                BitmapUtils bitmapUtils = new BitmapUtils(EnrollNumActivity.this);
                bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
                bitmapUtils.display(holder.portrait, user.portrait);
            } else {
                holder.portrait.setImageDrawable(getResources().getDrawable(R.drawable.head_portrait));
            }
            holder.nickname.setText(user.nickname);
            holder.description.setText(user.description);
            String date = longToDate(user.addTime);
            // Keeps only the text before the first space of the formatted add time, so the row
            // shows the date without the time of day.
            date = DateUtils.substring(date, 0, date.indexOf(" "));
            holder.date.setText(date);
            // Rows are recycled, so both branches must set text, colour and background; otherwise
            // a reused view could keep the selected look.
            if (selectedPosition == position) {
                holder.chooseButton.setText("已选择");
                holder.chooseButton.setTextColor(getResources().getColor(R.color.write));
                // setBackground exists only from API 16; older versions use setBackgroundDrawable
                // instead.
                if (Build.VERSION.SDK_INT >= 16) {
                    holder.chooseButton.setBackground(getResources().getDrawable(R.drawable.btn_enroll_selected));
                } else {
                    holder.chooseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_enroll_selected));
                }
            } else {
                holder.chooseButton.setTextColor(getResources().getColor(R.color.general));
                holder.chooseButton.setText("选择");
                if (Build.VERSION.SDK_INT >= 16) {
                    holder.chooseButton.setBackground(getResources().getDrawable(R.drawable.btn_solid_bind));
                } else {
                    holder.chooseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_solid_bind));
                }
            }

            // Listeners are reset on every bind because recycled views carry over whatever
            // listener the previous row set.
            if (selectionDone) {
                //已经选取
                holder.chooseButton.setOnClickListener(null);
                holder.chooseButton.setEnabled(false);
            } else {
                holder.chooseButton.setEnabled(true);
                holder.chooseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the selected row's button clears the selection, and tapping
                        // another row moves it. The full redraw turns off the button of the
                        // previously selected row.
                        if (selectedPosition != position) {
                            selectedPosition = position;
                        } else {
                            selectedPosition = -1;
                        }
                        notifyDataSetChanged();
                    }
                });
            }
            return convertView;
        }

        class ViewHolder {
            CircleImageView portrait;
            TextView nickname;
            TextView description;
            TextView date;
            Button chooseButton;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's header views count as positions, so they are subtracted to get an index into
        // users. The first header gives -1 and is ignored.
        clickedPosition = position - listView.getHeaderViewsCount();
        if (clickedPosition != -1) {
            final String uid;
            // An index past the end of users throws here and is caught, so such taps do nothing.
            try {
                uid = users.get(clickedPosition).uid;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
                mSVProgressHUD.showWithStatus("请稍候...");
            }
            getNotifications(uid, new BaseActivity.DataBackCallback() {
                @Override
                public void onDataBackListener(String value, int statusCode) {
                    // Only a 200 response opens the chat. The body is parsed into ChatUsersInfo
                    // and passed as a serializable extra.
                    if (statusCode == 200) {
                        ChatUsersInfo chat = parseChatUsersInfoData(value);
                        Intent intent = new Intent(EnrollNumActivity.this, ChatActivity.class);
                        // The uid read at tap time is used, so the chat opens for the tapped row.
                        intent.putExtra("uid", uid);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("chatInfo", chat);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
                        mSVProgressHUD.dismiss();
                    }
                }
            });
        }
    }
}
