/*
 * Caches a user's notifications in notification.db. saveAll upserts a batch in one transaction.
 * updateNotification and deleteById each act on a single row, and findById only reports whether an
 * id is stored. Each method opens and closes the database itself.
 */
package cn.tm.taskmall.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.tm.taskmall.db.NotificationDbHelper;
import cn.tm.taskmall.entity.Notification;

import java.util.List;

public class NotificationDao {
	
	private NotificationDbHelper dbHelper;

	public NotificationDao(Context context) {
		// Version 2 means an existing version-1 file runs NotificationDbHelper.onUpgrade on first
		// open, which recreates the table empty.
		dbHelper = new NotificationDbHelper(context, "notification.db", null, 2);
	}

	/**
	 * 存储多条消息信息到数据库
	 * @param notifications 需要存储的消息信息集合
	 * @param uid 给当前用户发送的消息
	 */
	public void saveAll(List<Notification> notifications, String uid){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		for (Notification notification : notifications) {
			ContentValues buildValues = buildValues(notification, uid);
			
			// Each id is checked before writing, so saving a notification that is already cached
			// overwrites it instead of failing on the _id primary key.
			Cursor query = db.query("notification", new String[]{"_id"}, "_id=?", new String[]{notification.id}, null, null, null);
			if(query.moveToNext()){
				db.update("notification", buildValues, "_id=?", new String[]{notification.id});
			}else{
				db.insert("notification", null, buildValues);
			}
			query.close();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 根据消息实体类构建value对象
	 * @param notification
	 * @param uid
	 * @return
	 */
	private ContentValues buildValues(Notification notification, String uid) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("_id", notification.id);
		// The owner is taken from the uid argument, not from the notification, so saving the same
		// id for another uid moves the row to that user.
		contentValues.put("uid", uid);
		contentValues.put("type", notification.type);
		contentValues.put("to_id", notification.to);
		contentValues.put("title", notification.title);
		contentValues.put("content", notification.content);
		contentValues.put("notificationType", notification.notificationType);
		contentValues.put("taskType", notification.taskType);
		contentValues.put("taskId", notification.taskId);
		contentValues.put("taskIdentity", notification.taskIdentity);
		contentValues.put("taskStatus", notification.taskStatus);
		contentValues.put("url", notification.url);
		contentValues.put("androidUrl", notification.androidUrl);
		contentValues.put("androidStoreUrl", notification.androidStoreUrl);
		contentValues.put("status", notification.status);
		contentValues.put("addTime", notification.addTime);
		contentValues.put("uid1", notification.uid1);
		contentValues.put("nickname1", notification.nickname1);
		contentValues.put("portrait1", notification.portrait1);
		contentValues.put("uid2", notification.uid2);
		contentValues.put("nickname2", notification.nickname2);
		contentValues.put("portrait2", notification.portrait2);
		contentValues.put("updateTime", notification.updateTime);
		contentValues.put("unreadQuantity", notification.unreadQuantity);
		// The notification's time field is stored in the public_time column.
		contentValues.put("public_time", notification.time);
		contentValues.put("expireTime", notification.expireTime);
		contentValues.put("isExpire", notification.isExpire);
		contentValues.put("userType1", notification.userType1);
		contentValues.put("userType2", notification.userType2);
		return contentValues;
	}

	/**
	 * 更新消息信息到数据库
	 * @param notification
	 * @param uid
	 * @return
	 */
	public boolean updateNotification(Notification notification, String uid) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		
		// Only an existing row is changed; when the id is absent the method returns false and
		// inserts nothing.
		int result = db.update("notification", buildValues(notification, uid), "_id=?", new String[] {notification.id});
		
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		
		return result != 0;
	}

	/**
	 * 根据消息id删除数据库的信息
	 * @param id
	 * @return
	 */
	public boolean deleteById(String id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		
		int result = db.delete("notification", "_id=?", new String[] {id});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		
		return result != 0;
	}

	/**
	 * 根据消息id从数据库中查询出数据
	 * @param id
	 * @return
	 */
	public Notification findById(String id) {
		Notification notification = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Only _id is read, so the returned Notification has just its id set; null means the id is
		// not stored.
		Cursor query = db.query("notification", new String[] {"_id"}, "_id=?", new String[] {id}, null, null, null);
		
		if(query.moveToNext()){
			notification = new Notification();
			notification.id = query.getString(query.getColumnIndex("_id"));
		}
		
		query.close();
		db.close();
		
		return notification;
	}

}
