/*
 * Creates the chatContent table in the chat database the first time it is opened. Each row is one
 * message, keyed by _id and grouped by chat_id. onUpgrade does nothing, so a version change keeps
 * the existing schema and rows.
 */
package cn.tm.taskmall.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.tm.taskmall.util.LogUtils;

public class ChatDbHelper extends SQLiteOpenHelper{

	public ChatDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table chatContent (_id varchar(32) primary key not null,"
				+ "chat_id varchar(32),"
				+ "from_id varchar(32), "
				+ "to_id varchar(32),"
				+ "content varchar(200),"
				+ "addTime varchar(200),"
				+ "toPortrait varchar(200))");
		LogUtils.logDebug("聊天内容数据库创建成功");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
