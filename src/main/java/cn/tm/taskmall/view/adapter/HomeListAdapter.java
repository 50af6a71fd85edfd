/*
 * Renders a ranking list whose elements are Rankings.PublishRank, IncomeRank, MoneyRank or
 * InviteRank, chosen at bind time by runtime type. Money ranks show the money value passed through
 * DecimalMath.divideToString with a 元 suffix, and invite ranks show a count with 人. A span colours
 * all but the suffix, and the 1-based rank number gets a special colour for the first three rows.
 * Tapping an avatar disables it and requests /notifications/users for that uid. A 200 reply opens
 * ChatActivity with the parsed ChatUsersInfo, and a 403 with code 2 logs in again and retries.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.BaseActivity;
import cn.tm.taskmall.activity.ChatActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.Rankings;
import cn.tm.taskmall.view.CircleImageView;

import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeListAdapter<T> extends BaseAdapter {
    private Context mContext;
    private List<T> mRankings;
    private BitmapUtils utils;
    /**
     * Shared by all rows: each myListener writes the avatar it was built with into this field, so
     * it holds the most recently bound row's avatar.
     */
    private ImageView imageView;

    public HomeListAdapter(Context context, List<T> datas) {
        mContext = context;
        mRankings = datas;
    }

    @Override
    public int getCount() {
        // The list must be non-null, because size is called directly.
        return mRankings.size();
    }

    @Override
    public Object getItem(int position) {
        // Every position returns null; getView reads mRankings itself.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Verbose log of every bind; it runs for each row scrolled into view.
        Log.v("HomeListAdapter", "getView:" + position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.home_item_detail, null);
            holder = new ViewHolder();
            holder.num = (TextView) convertView.findViewById(R.id.tv_num);
            holder.head = (CircleImageView) convertView.findViewById(R.id.iv_head);
            holder.nickName = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.money = (TextView) convertView.findViewById(R.id.tv_money);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // One BitmapUtils is created on the first bind and reused. The failure image is configured
        // in the else branch, so it applies from the second bind on.
        if (utils == null){
            utils = new BitmapUtils(mContext);
        }else {
            utils.configDefaultLoadFailedImage(R.drawable.head_portrait);
        }
        // An element of none of the four types leaves the recycled row's previous texts and click
        // listener in place.
        if (mRankings.get(position) instanceof Rankings.PublishRank) {
            Rankings.PublishRank publishRank = (Rankings.PublishRank) mRankings.get(position);
            holder.money.setText(DecimalMath.divideToString(publishRank.money, 100.0, 2) + "元");
            holder.nickName.setText(publishRank.username);
            if (publishRank.portrait != null) {
                utils.display(holder.head, publishRank.portrait);
            } else {
                holder.head.setImageDrawable(mContext.getResources().getDrawable(R.drawable.head_portrait));
            }
            holder.head.setOnClickListener(new myListener(holder.head, publishRank.uid));
        } else if (mRankings.get(position) instanceof Rankings.IncomeRank) {
            Rankings.IncomeRank incomeRank = (Rankings.IncomeRank) mRankings.get(position);
            holder.money.setText(DecimalMath.divideToString(incomeRank.money, 100.0, 2) + "元");
            holder.nickName.setText(incomeRank.username);
            if (incomeRank.portrait != null) {
                utils.display(holder.head, incomeRank.portrait);
            } else {
                holder.head.setImageDrawable(mContext.getResources().getDrawable(R.drawable.head_portrait));
            }
            holder.head.setOnClickListener(new myListener(holder.head,incomeRank.uid));
        } else if (mRankings.get(position) instanceof Rankings.MoneyRank) {
            Rankings.MoneyRank moneyRank = (Rankings.MoneyRank) mRankings.get(position);
            holder.money.setText(DecimalMath.divideToString(moneyRank.money, 100.0, 2) + "元");
            holder.nickName.setText(moneyRank.username);
            if (moneyRank.portrait != null) {
                utils.display(holder.head, moneyRank.portrait);
            } else {
                holder.head.setImageDrawable(mContext.getResources().getDrawable(R.drawable.head_portrait));
            }
            holder.head.setOnClickListener(new myListener(holder.head,moneyRank.uid));
        } else if (mRankings.get(position) instanceof Rankings.InviteRank) {
            Rankings.InviteRank inviteRank = (Rankings.InviteRank) mRankings.get(position);
            // Invite ranks show a head count instead of money, so the same money TextView ends in
            // 人 here.
            holder.money.setText(inviteRank.inviteNum + "人");
            holder.nickName.setText(inviteRank.username);
            if (inviteRank.portrait != null) {
                utils.display(holder.head, inviteRank.portrait);
            } else {
                holder.head.setImageDrawable(mContext.getResources().getDrawable(R.drawable.head_portrait));
            }
            holder.head.setOnClickListener(new myListener(holder.head,inviteRank.uid));
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(holder.money.getText().toString());
        ForegroundColorSpan redSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.personal_money));
        // The span ends one character short so the trailing unit stays in the default colour: "5人"
        // has length 2, so only index 0, the "5", turns red.
        builder.setSpan(redSpan, 0, holder.money.getText().toString().length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.money.setText(builder);
        // Row 0 shows "1", and rows 0 to 2 get home_list_1 to home_list_3. Every other row is
        // reset to light_textcolor, which also clears colours left on recycled rows.
        holder.num.setText(String.valueOf(position + 1));
        if (position == 0) {
            holder.num.setTextColor(mContext.getResources().getColor(R.color.home_list_1));
        } else if (position == 1) {
            holder.num.setTextColor(mContext.getResources().getColor(R.color.home_list_2));
        } else if (position == 2) {
            holder.num.setTextColor(mContext.getResources().getColor(R.color.home_list_3));
        } else {
            holder.num.setTextColor(mContext.getResources().getColor(R.color.light_textcolor));
        }
        return convertView;
    }

    /**
     * Keeps the uid per listener, while the image view goes into the adapter-wide field, so
     * onClick and the request callback both act on that shared field.
     */
    class myListener implements View.OnClickListener{
        private String uid;

        public myListener(ImageView imageView,String uid){
            HomeListAdapter.this.imageView  = imageView;
            this.uid = uid;
        }
        public void onClick(View v){
            // Clicks are blocked until a reply arrives; the callback re-enables them at its end.
            HomeListAdapter.this.imageView.setClickable(false);
            getNotifications(uid);
        }
    }
    public class ViewHolder {
        public CircleImageView head;
        public TextView num, nickName, money;
    }

    /**
     * Only swaps the reference; notifyDataSetChanged must follow for rows to refresh.
     */
    public void setData(List<T> list) {
        mRankings = list;
    }
    public void getNotifications(final String id) {
        Map<String, String> map = new HashMap<>();
        map.put("toUid", id);

        String token = PreferencesUtils.getString(mContext, "token", "");

        new HttpRequester().getRequest(mContext, "/notifications/users", map, token,
                new HttpRequester.ResultCallback() {
                    @Override
                    public void onBackListener(String result, int statusCode) {
                        // A 200 body is parsed as ChatUsersInfo and passed as a serializable extra
                        // with the uid, which ChatActivity receives.
                        if (statusCode == 200) {
                            final ChatUsersInfo info = new Gson().fromJson(result,ChatUsersInfo.class);

                            Intent it = new Intent(mContext, ChatActivity.class);
                            it.putExtra("uid", id);
                            Bundle b = new Bundle();
                            b.putSerializable("chatInfo",info);
                            it.putExtras(b);
                            LogUtils.logDebug("uid ---> " + id);
                            mContext.startActivity(it);
                        } else if (statusCode == 403) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int codes = jsonObject.getInt("code");
                                if (codes == 2) {
                                    // On a 200 login the new data is stored, through
                                    // MainActivity.saveLoginData when the context is a
                                    // MainActivity or otherwise BaseActivity.setToken. The same id
                                    // is then requested again.
                                    LoginHelper.login(mContext, false, null, null, new LoginHelper.LoginListener() {

                                        @Override
                                        public void onLoginListener(String data, int status) {
                                            if (status == 200) {
                                                if (mContext instanceof  MainActivity){
                                                    ((MainActivity)mContext).saveLoginData(data);
                                                }else if (mContext instanceof  BaseActivity){
                                                    ((BaseActivity)mContext).setToken(data);
                                                }
                                                getNotifications(id);
                                            }
                                        }
                                    });
                                    // Skips the re-enable below, so the avatar stays disabled
                                    // until the retried request's own callback re-enables it.
                                    return;
                                } else if (codes == 3) {
                                    String msg = jsonObject.getString("msg");
                                    ToastUtils.showMessage(mContext, msg);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showMessage(mContext, mContext.getResources().getString(R.string.dialog_error));
                            }

                        } else if (statusCode == 500) {
                            ToastUtils.showMessage(mContext, mContext.getResources().getString(R.string.dialog_error));
                        } else if (statusCode == 0) {
                            // Status 0 is treated as no network. Other unlisted codes show nothing
                            // but still re-enable the avatar.
                            ToastUtils.showMessage(mContext, mContext.getResources().getString(R.string.dialog_net_tip));
                        }
                        imageView.setClickable(true);
                    }
                });

    }

}
