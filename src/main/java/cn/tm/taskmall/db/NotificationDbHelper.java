/*
 * Defines the notification table that caches notifications per user, one row per notification _id.
 * onCreate builds the table on a fresh database. onUpgrade renames the old table, creates a new
 * one with the same columns and drops the renamed copy without copying any rows, so an upgrade
 * leaves the cache empty. The two column lists must stay identical, because NotificationDao writes
 * every column by name.
 */
package cn.tm.taskmall.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.tm.taskmall.util.LogUtils;

public class NotificationDbHelper extends SQLiteOpenHelper{

	public NotificationDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// unreadQuantity is the only integer column; every other column, including the times, is
		// stored as text.
		db.execSQL("create table notification (_id varchar(32) primary key not null,"
				+ "uid varchar(32),"
				+ "type varchar(20),"
				+ "to_id varchar(32),"
				+ "title varchar(45),"
				+ "content varchar(200),"
				+ "notificationType varchar(10),"
				+ "taskType varchar(20), "
				+ "taskIdentity varchar(20), "
				+ "taskStatus varchar(20), "
				+ "taskId varchar(32),"
				+ "url varchar(100),"
				+ "androidUrl varchar(100),"
				+ "androidStoreUrl varchar(100),"
				+ "status varchar(10),"
				+ "addTime varchar(20),"
				+ "uid1 varchar(32), "
				+ "nickname1 varchar(45),"
				+ "portrait1 varchar(200),"
				+ "uid2 varchar(32), "
				+ "nickname2 varchar(45), "
				+ "portrait2 varchar(200), "
				+ "updateTime varchar(100),"
				+ "unreadQuantity integer,"
				+ "public_time varchar(100),"
				+ "isExpire varchar(5),"
				+ "expireTime varchar(100),"
				+ "userType1 varchar(100), "
				+ "userType2 varchar(100))");
		LogUtils.logDebug("创建数据库成功");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.logDebug("升级数据库");
		// Renaming first frees the name notification so the following create statement does not
		// fail on an existing table.
		db.execSQL("alter TABLE notification RENAME to _temp_notification");
		db.execSQL("create table notification (_id varchar(32) primary key not null,"
				+ "uid varchar(32),"
				+ "type varchar(20),"
				+ "to_id varchar(32),"
				+ "title varchar(45),"
				+ "content varchar(200),"
				+ "notificationType varchar(10),"
				+ "taskType varchar(20), "
				+ "taskIdentity varchar(20), "
				+ "taskStatus varchar(20), "
				+ "taskId varchar(32),"
				+ "url varchar(100),"
				+ "androidUrl varchar(100),"
				+ "androidStoreUrl varchar(100),"
				+ "status varchar(10),"
				+ "addTime varchar(20),"
				+ "uid1 varchar(32), "
				+ "nickname1 varchar(45),"
				+ "portrait1 varchar(200),"
				+ "uid2 varchar(32), "
				+ "nickname2 varchar(45), "
				+ "portrait2 varchar(200), "
				+ "updateTime varchar(100),"
				+ "unreadQuantity integer,"
				+ "public_time varchar(100),"
				+ "isExpire varchar(5),"
				+ "expireTime varchar(100), "
				+ "userType1 varchar(100), "
				+ "userType2 varchar(100))");
		// No rows are copied from the renamed table before it is dropped, so the new table starts
		// empty.
		db.execSQL("drop TABLE _temp_notification");
	}

}
