/*
 * Lists the signed-in user's system notices and private chat sessions, and reports how many are
 * still unread. On each resume it fetches the server list and splits chats from notices. It saves
 * the notices through NotificationDao, reads every stored notice for the user back from
 * notification.db, and merges them with the chats before sorting. Taps lower the shared unreadNum
 * and immediately set the activity result again. They then open either the notice screen or, after
 * fetching session info, the chat screen. items is the only list the adapter reads, and showItems
 * replaces its contents wholesale.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.db.NotificationDbHelper;
import cn.tm.taskmall.db.dao.NotificationDao;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.Notification;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 消息中心：向服务器取当前用户的系统通知和私信会话（/notifications/lists），通知存入 notification.db，
 * 列出本地保存的通知和服务器给的会话（type 为 Chat，带未读数），按时间倒序。
 * 点通知打开 SystemNotificationActivity，点会话打开 ChatActivity。
 * 带 "unreadNum" 启动，返回结果码 10 和剩余的未读数 "unreadNum"。
 */
public class NotificationActivity extends BaseMenuDetailActivity {

	private ListView listView;
	private TextView emptyText;
	private MessageAdapter adapter;
	/**
	 * 列表项：type 为 Chat 的是私信会话（内容为最后一条私信），其它为系统通知
	 */
	private List<Notification> items = new ArrayList<Notification>();
	/**
	 * Starts from the launcher's count and is lowered locally as items are opened; this class
	 * never takes it below zero.
	 */
	private int unreadNum;

	@Override
	public View createContentView() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// emptyText sits above the list, and showItems shows it only when items is empty.
		emptyText = new TextView(this);
		emptyText.setText("暂无消息");
		emptyText.setGravity(Gravity.CENTER);
		emptyText.setTextColor(getResources().getColor(R.color.nodataTip));
		emptyText.setPadding(0, dp(40), 0, dp(40));
		layout.addView(emptyText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		listView = new ListView(this);
		layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return layout;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText("消息中心");
		// The result is set at once, so leaving without tapping anything returns the starting
		// count.
		unreadNum = getIntent().getIntExtra("unreadNum", 0);
		answerUnreadNum();

		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header views, so position indexes items directly.
				Notification item = items.get(position);
				if ("Chat".equals(item.type)) {
					// A tapped chat's whole unreadQuantity is subtracted; for example, 5 unread
					// and a chat with 3 gives 2. The item's own unreadQuantity stays unchanged
					// until onResume reloads the list.
					unreadNum = Math.max(0, unreadNum - item.unreadQuantity);
					answerUnreadNum();
					openChat(peerOf(item));
				} else {
					openNotification(item);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// users is read again on every resume. With no user, the list is cleared without sending a
		// request, so no item can be tapped and peerOf never sees a null users.
		users = getUsers(this);
		if (users == null) {
			showItems(new ArrayList<Notification>());
			return;
		}
		getResultData("/notifications/lists", null, new DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int code) {
				List<Notification> notices = new ArrayList<Notification>();
				List<Notification> chats = new ArrayList<Notification>();
				// A non-200 code or an unparsable body leaves both lists empty. The stored notices
				// are still loaded below, so the screen shows what was saved earlier.
				if (code == 200) {
					try {
						List<Notification> list = new Gson().fromJson(data, new TypeToken<List<Notification>>() {
						}.getType());
						for (Notification n : list) {
							if ("Chat".equals(n.type)) {
								chats.add(n);
							} else {
								notices.add(n);
							}
						}
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}
				// Saving comes before loading so the freshly fetched notices appear in the
				// database query right after. Chats are never stored, only shown.
				new NotificationDao(NotificationActivity.this).saveAll(notices, users.id);
				// Stored notices are appended to the chat list, so the list passed to showItems
				// mixes both kinds.
				chats.addAll(loadNotifications(users.id));
				showItems(chats);
			}
		});
	}

	/**
	 * 按时间倒序显示
	 */
	private void showItems(List<Notification> list) {
		items.clear();
		items.addAll(list);
		Collections.sort(items, new Comparator<Notification>() {
			@Override
			public int compare(Notification lhs, Notification rhs) {
				// Larger times come first; for example, with times 100 and 200, compare returns 1
				// and the item at 200 is placed ahead. Equal times return 0, and Collections.sort
				// is stable, so those keep their merged order.
				long l = timeOf(lhs), r = timeOf(rhs);
				return l == r ? 0 : (l < r ? 1 : -1);
			}
		});
		adapter.notifyDataSetChanged();
		emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * 结果码10，数据中带剩余未读数；每次未读数变化都重新设置，无论从哪里关闭界面都能带回。
	 */
	private void answerUnreadNum() {
		Intent data = new Intent();
		data.putExtra("unreadNum", unreadNum);
		// The activity keeps only the last result set, so the most recent count is the one
		// delivered when it closes.
		setResult(10, data);
	}

	/**
	 * 打开系统通知；未读的标记为已读并减少未读数。
	 */
	private void openNotification(Notification notification) {
		// Any status other than exactly READ, including null, counts as unread, which matches the
		// adapter's unread marker.
		if (!"READ".equals(notification.status)) {
			notification.status = "READ";
			// Both the local row and the server copy (through markRead) are updated. The
			// Notification in items is changed in place.
			new NotificationDao(this).updateNotification(notification, users.id);
			markRead(notification.id);
			if (unreadNum > 0) {
				unreadNum--;
			}
			answerUnreadNum();
		}
		Intent intent = new Intent(this, SystemNotificationActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("notification", notification);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 先取会话信息，200 时打开私信界面。带 adminId 的会话按管理员会话显示。
	 */
	private void openChat(final String uid) {
		// The progress dialog is shown before the request and dismissed in the callback whatever
		// the response code.
		mSVProgressHUD.showWithStatus("请稍候...");
		getNotifications(uid, new DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int code) {
				mSVProgressHUD.dismiss();
				// On a non-200 reply or unparsable info, nothing opens and no message appears,
				// though onItemClick has already lowered the unread count.
				if (code == 200) {
					ChatUsersInfo info = parseChatUsersInfoData(data);
					if (info == null) {
						return;
					}
					// When adminId is present, type and nickname are overridden before the info is
					// passed to ChatActivity.
					if (info.adminId != null) {
						info.type = "ADMIN";
						info.toNickname = "管理员";
					}
					Intent intent = new Intent(NotificationActivity.this, ChatActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("chatInfo", info);
					intent.putExtras(bundle);
					intent.putExtra("uid", uid);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 当前用户的系统通知，按添加时间倒序
	 */
	private List<Notification> loadNotifications(String uid) {
		List<Notification> list = new ArrayList<Notification>();
		// 版本号须与 NotificationDao 一致
		SQLiteDatabase db = new NotificationDbHelper(this, "notification.db", null, 2).getReadableDatabase();
		// addTime is cast to integer in SQL so the ordering is numeric: in descending order 1000
		// comes above 900, which a text comparison would reverse. showItems sorts the merged list
		// again afterwards.
		Cursor c = db.rawQuery("select * from notification where uid = ? order by cast(addTime as integer) desc",
				new String[] { uid });
		while (c.moveToNext()) {
			Notification n = new Notification();
			n.id = c.getString(c.getColumnIndex("_id"));
			n.type = c.getString(c.getColumnIndex("type"));
			n.to = c.getString(c.getColumnIndex("to_id"));
			n.title = c.getString(c.getColumnIndex("title"));
			n.content = c.getString(c.getColumnIndex("content"));
			n.notificationType = c.getString(c.getColumnIndex("notificationType"));
			n.taskType = c.getString(c.getColumnIndex("taskType"));
			n.taskId = c.getString(c.getColumnIndex("taskId"));
			n.taskIdentity = c.getString(c.getColumnIndex("taskIdentity"));
			n.taskStatus = c.getString(c.getColumnIndex("taskStatus"));
			n.url = c.getString(c.getColumnIndex("url"));
			n.androidUrl = c.getString(c.getColumnIndex("androidUrl"));
			n.androidStoreUrl = c.getString(c.getColumnIndex("androidStoreUrl"));
			n.status = c.getString(c.getColumnIndex("status"));
			n.addTime = c.getLong(c.getColumnIndex("addTime"));
			n.uid1 = c.getString(c.getColumnIndex("uid1"));
			n.nickname1 = c.getString(c.getColumnIndex("nickname1"));
			n.portrait1 = c.getString(c.getColumnIndex("portrait1"));
			n.uid2 = c.getString(c.getColumnIndex("uid2"));
			n.nickname2 = c.getString(c.getColumnIndex("nickname2"));
			n.portrait2 = c.getString(c.getColumnIndex("portrait2"));
			n.updateTime = c.getLong(c.getColumnIndex("updateTime"));
			n.unreadQuantity = c.getInt(c.getColumnIndex("unreadQuantity"));
			n.time = c.getLong(c.getColumnIndex("public_time"));
			n.expireTime = c.getLong(c.getColumnIndex("expireTime"));
			// isExpire is read as text and is true for either "1" or "true"; any other value,
			// including null, gives false.
			n.isExpire = "1".equals(c.getString(c.getColumnIndex("isExpire")))
					|| "true".equals(c.getString(c.getColumnIndex("isExpire")));
			n.userType1 = c.getString(c.getColumnIndex("userType1"));
			n.userType2 = c.getString(c.getColumnIndex("userType2"));
			list.add(n);
		}
		// Both are closed before returning; the caller keeps only the Notification objects built
		// from the rows.
		c.close();
		db.close();
		return list;
	}

	/**
	 * 会话的对方：uid1 是自己时取 uid2
	 */
	private String peerOf(Notification chat) {
		// If the user is uid1, the peer is uid2; in every other case uid1 is returned, so a chat
		// where the user is uid2 yields uid1.
		return users.id.equals(chat.uid1) ? chat.uid2 : chat.uid1;
	}

	/**
	 * 会话按最后一条私信的时间，通知按添加时间
	 */
	private long timeOf(Notification item) {
		// These are the same fields the adapter prints as each row's date, so the order matches
		// the dates shown.
		return "Chat".equals(item.type) ? item.updateTime : item.addTime;
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/**
	 * Reads items directly, with no copy, so callers must call notifyDataSetChanged after changing
	 * that list. getItemId simply returns the position.
	 */
	private class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are built in code once and reused through the ViewHolder tag. Every bound field
			// is set again on each call, so a recycled row never keeps the previous item's text or
			// color.
			if (convertView == null) {
				LinearLayout row = new LinearLayout(NotificationActivity.this);
				row.setOrientation(LinearLayout.VERTICAL);
				row.setPadding(dp(15), dp(10), dp(15), dp(10));
				holder = new ViewHolder();
				holder.title = new TextView(NotificationActivity.this);
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				holder.title.setSingleLine();
				holder.content = new TextView(NotificationActivity.this);
				holder.content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				holder.content.setTextColor(getResources().getColor(R.color.dark_textcolor));
				holder.content.setSingleLine();
				holder.content.setEllipsize(TextUtils.TruncateAt.END);
				holder.date = new TextView(NotificationActivity.this);
				holder.date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				holder.date.setTextColor(getResources().getColor(R.color.light_textcolor));
				row.addView(holder.title);
				row.addView(holder.content);
				row.addView(holder.date);
				row.setTag(holder);
				convertView = row;
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Notification n = items.get(position);
			if (!"Chat".equals(n.type)) {
				boolean unread = !"READ".equals(n.status);
				holder.title.setText((unread ? "【未读】" : "") + "系统通知：" + (n.title == null ? "" : n.title));
				holder.title.setTextColor(getResources().getColor(unread ? R.color.unread : R.color.dark_black));
				holder.content.setText(n.content);
				holder.date.setText(longToDate(n.addTime));
			} else {
				// A chat counts as unread when unreadQuantity is above zero, and the count appears
				// in the prefix; for example, 3 gives the marker with 3 in it.
				boolean unread = n.unreadQuantity > 0;
				holder.title.setText((unread ? "【" + n.unreadQuantity + "条未读】" : "") + "私信："
						+ (n.title == null ? "" : n.title));
				holder.title.setTextColor(getResources().getColor(unread ? R.color.unread : R.color.dark_black));
				holder.content.setText(n.content);
				holder.date.setText(longToDate(n.updateTime));
			}
			return convertView;
		}
	}

	/**
	 * Static, so a holder keeps no reference to the activity.
	 */
	static class ViewHolder {
		TextView title;
		TextView content;
		TextView date;
	}
}
