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
import cn.tm.taskmall.db.ChatDbHelper;
import cn.tm.taskmall.db.NotificationDbHelper;
import cn.tm.taskmall.db.dao.NotificationDao;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.Notification;
import cn.tm.taskmall.entity.NotificationChatContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 消息中心：列出本地保存的系统通知（notification.db）和私信会话（chat.db 中每个会话的最后一条），
 * 按时间倒序。点通知打开 SystemNotificationActivity，点会话打开 ChatActivity。
 * 带 "unreadNum" 启动，返回结果码 10 和剩余的未读数 "unreadNum"。
 */
public class NotificationActivity extends BaseMenuDetailActivity {

	private ListView listView;
	private TextView emptyText;
	private MessageAdapter adapter;
	/**
	 * 列表项：Notification 为系统通知，NotificationChatContent 为会话的最后一条私信
	 */
	private List<Object> items = new ArrayList<Object>();
	private int unreadNum;

	@Override
	public View createContentView() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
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
		unreadNum = getIntent().getIntExtra("unreadNum", 0);
		answerUnreadNum();

		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = items.get(position);
				if (item instanceof Notification) {
					openNotification((Notification) item);
				} else {
					openChat(peerOf((NotificationChatContent) item));
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		users = getUsers(this);
		items.clear();
		if (users != null) {
			items.addAll(loadNotifications(users.id));
			items.addAll(loadChats(users.id));
			Collections.sort(items, new Comparator<Object>() {
				@Override
				public int compare(Object lhs, Object rhs) {
					long l = timeOf(lhs), r = timeOf(rhs);
					return l == r ? 0 : (l < r ? 1 : -1);
				}
			});
		}
		adapter.notifyDataSetChanged();
		emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * 结果码10，数据中带剩余未读数；每次未读数变化都重新设置，无论从哪里关闭界面都能带回。
	 */
	private void answerUnreadNum() {
		Intent data = new Intent();
		data.putExtra("unreadNum", unreadNum);
		setResult(10, data);
	}

	/**
	 * 打开系统通知；未读的标记为已读并减少未读数。
	 */
	private void openNotification(Notification notification) {
		if (!"READ".equals(notification.status)) {
			notification.status = "READ";
			new NotificationDao(this).updateNotification(notification, users.id);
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
		mSVProgressHUD.showWithStatus("请稍候...");
		getNotifications(uid, new DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int code) {
				mSVProgressHUD.dismiss();
				if (code == 200) {
					ChatUsersInfo info = parseChatUsersInfoData(data);
					if (info == null) {
						return;
					}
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
			n.isExpire = "1".equals(c.getString(c.getColumnIndex("isExpire")))
					|| "true".equals(c.getString(c.getColumnIndex("isExpire")));
			n.userType1 = c.getString(c.getColumnIndex("userType1"));
			n.userType2 = c.getString(c.getColumnIndex("userType2"));
			list.add(n);
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * 与当前用户有关的私信，每个会话只取最后一条
	 */
	private List<NotificationChatContent> loadChats(String uid) {
		List<NotificationChatContent> list = new ArrayList<NotificationChatContent>();
		// 版本号须与 ChatContentDao 一致
		SQLiteDatabase db = new ChatDbHelper(this, "chat.db", null, 1).getReadableDatabase();
		Cursor c = db.rawQuery("select * from chatContent where from_id = ? or to_id = ? order by cast(addTime as integer) desc",
				new String[] { uid, uid });
		Set<String> chatIds = new HashSet<String>();
		while (c.moveToNext()) {
			String chatId = c.getString(c.getColumnIndex("chat_id"));
			if (chatId == null || !chatIds.add(chatId)) {
				continue;
			}
			NotificationChatContent ncc = new NotificationChatContent();
			ncc.id = c.getString(c.getColumnIndex("_id"));
			ncc.from = c.getString(c.getColumnIndex("from_id"));
			ncc.to = c.getString(c.getColumnIndex("to_id"));
			ncc.content = c.getString(c.getColumnIndex("content"));
			ncc.toPortrait = c.getString(c.getColumnIndex("toPortrait"));
			ncc.addTime = c.getLong(c.getColumnIndex("addTime"));
			list.add(ncc);
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * 会话的对方：发送者是自己时取接收者
	 */
	private String peerOf(NotificationChatContent chat) {
		return users.id.equals(chat.from) ? chat.to : chat.from;
	}

	private long timeOf(Object item) {
		return item instanceof Notification ? ((Notification) item).addTime
				: ((NotificationChatContent) item).addTime;
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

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
			Object item = items.get(position);
			if (item instanceof Notification) {
				Notification n = (Notification) item;
				boolean unread = !"READ".equals(n.status);
				holder.title.setText((unread ? "【未读】" : "") + "系统通知：" + (n.title == null ? "" : n.title));
				holder.title.setTextColor(getResources().getColor(unread ? R.color.unread : R.color.dark_black));
				holder.content.setText(n.content);
				holder.date.setText(longToDate(n.addTime));
			} else {
				NotificationChatContent chat = (NotificationChatContent) item;
				holder.title.setText("私信");
				holder.title.setTextColor(getResources().getColor(R.color.dark_black));
				holder.content.setText(chat.content);
				holder.date.setText(longToDate(chat.addTime));
			}
			return convertView;
		}
	}

	static class ViewHolder {
		TextView title;
		TextView content;
		TextView date;
	}
}
