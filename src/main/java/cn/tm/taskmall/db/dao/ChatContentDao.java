/*
 * Reads and writes chat messages in chat.db through ChatDbHelper. Each method opens the database,
 * does its work and closes it, so no connection is kept between calls. Writes run inside a
 * transaction. Messages are grouped by chat_id. findChatId finds a chat_id from two user ids, and
 * queryContents pages backward through one chat by addTime, up to ten rows per call.
 */
package cn.tm.taskmall.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.tm.taskmall.db.ChatDbHelper;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.entity.NotificationChatContent;

import java.util.ArrayList;
import java.util.List;

public class ChatContentDao {
	
	private ChatDbHelper dbHelper;

	public ChatContentDao(Context context) {
		// Version 1 matches a helper whose onUpgrade is empty, so the file is created once and
		// never migrated.
		dbHelper = new ChatDbHelper(context, "chat.db", null, 1);
	}

	/**
	 * 插入消息内容
	 * @param content
	 * @param chatId
	 */
	public void insertContent(NotificationChatContent content ,String chatId){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		
		// SQLiteDatabase.insert returns -1 instead of throwing when _id already exists; that
		// result is ignored, so a duplicate message is silently not stored.
		db.insert("chatContent", null, buildValues(content, chatId));
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		
	}

	/**
	 * 插入多条消息内容
	 * @param contents
	 * @param chatId
	 */
	public void insertContents(List<NotificationChatContent> contents ,String chatId){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		// All inserts share one transaction and commit together; a duplicate _id in the list is
		// skipped without undoing the others.
		for (NotificationChatContent content : contents) {
			db.insert("chatContent", null, buildValues(content, chatId));
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 删除指定id的会话
	 * @param chatId
	 * @return
	 */
	public boolean deleteByChatId(String chatId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		
		// SQLite matches table names without regard to case, so "chatcontent" refers to
		// chatContent; the method returns true when at least one row was removed.
		int result = db.delete("chatcontent", "chat_id=?", new String[] {chatId});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		
		return result != 0;
	}

	/**
	 * 更新消息内容
	 * @param content
	 * @param chatId
	 * @return
	 */
	public boolean updateContent(NotificationChatContent content, String chatId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		
		// Rows are matched by content.id, and every column, including chat_id, is rewritten; the
		// method returns false if no row has that id.
		int result = db.update("chatContent", buildValues(content, chatId), "_id=?", new String[] {content.id});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		
		return result != 0;
	}


	/**
	 * 根据消息内容设置contentValues
	 * @param content
	 * @param chatId
	 * @return
	 */
	private ContentValues buildValues(NotificationChatContent content, String chatId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("_id", content.id);
		contentValues.put("chat_id", chatId);
		contentValues.put("to_id", content.to);
		contentValues.put("from_id", content.from);
		contentValues.put("content", content.content);
		contentValues.put("addTime", content.addTime);
		contentValues.put("toPortrait", content.toPortrait);
		return contentValues;
	}

	/**
	 * 根据两人的ID 查询出会话关系
	 * @param toId
	 * @param fromId
	 * @return
	 */
	public String findChatId(String toId, String fromId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select chat_id from chatContent where to_id = ? and from_id = ? " +
				"limit 1 ", new String[]{toId, fromId});
		// The pair is first looked up as to/from and then swapped, so a chat is found whichever
		// side sent the stored messages; the result is null when neither direction matches.
		String chatId = null;
		if(cursor.moveToNext()){
			chatId = cursor.getString(cursor.getColumnIndex("chat_id"));
		}else{
			cursor = db.rawQuery("select chat_id from chatContent where to_id = ? and from_id = ? " +
					"limit 1 ", new String[]{fromId, toId});
			if(cursor.moveToNext()){
				chatId = cursor.getString(cursor.getColumnIndex("chat_id"));
			}
		}

		return chatId;
	}

	/**
	 * 分页查询聊天内容(每次最多10条, 按时间倒序)
	 * @param passCount 只查询早于此时间的记录, 为0时取当前时间
	 * @param chatId 聊天 ID
	 * @return
	 */
	public List<NotificationChatContent> queryContents(long passCount, String chatId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<NotificationChatContent> contents = new ArrayList<NotificationChatContent>();

		// A passCount of 0 means the first page, counted back from the current time.
		if(passCount == 0){
			passCount = TimeUtils.currentMillis();
		}

		LogUtils.logDebug("sql", String.valueOf(passCount));

		// addtime is a text column compared with a text parameter, so the order is lexical, which
		// equals numeric order for millisecond values with the same number of digits. Passing the
		// smallest addTime of one page as passCount fetches the next older page.
		Cursor cursor = db.rawQuery("select * from chatContent where addtime < ? and chat_id = ? order by addtime desc " +
				"limit 10 ", new String[]{String.valueOf(passCount), chatId});
		
		while(cursor.moveToNext()){
			NotificationChatContent ncc = new NotificationChatContent();
			ncc.id = cursor.getString(cursor.getColumnIndex("_id"));
			ncc.from = cursor.getString(cursor.getColumnIndex("from_id"));
			ncc.to = cursor.getString(cursor.getColumnIndex("to_id"));
			ncc.content = cursor.getString(cursor.getColumnIndex("content"));
			ncc.toPortrait = cursor.getString(cursor.getColumnIndex("toPortrait"));
			// A null addTime becomes 0; a stored value that is not a number would make
			// Long.parseLong throw.
			ncc.addTime = (cursor.getString(cursor.getColumnIndex("addTime")) != null) ? Long.parseLong(cursor.getString(cursor.getColumnIndex("addTime"))) : 0;
			contents.add(ncc);
		}

		cursor.close();
		db.close();
		return contents;
	}
}
