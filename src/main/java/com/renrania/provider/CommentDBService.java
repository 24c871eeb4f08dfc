/*
 * Stores and reads comments in the comment table through the shared DBHelper. Writes save the
 * comment's fields plus the author's server id, not the local user id, in the comment's user
 * column, and updates target the row with the comment's id. Both readers join comments to the
 * users table where that user column equals the user's uid column, then build a Comments with a
 * nested Users for each row, so a comment whose author has no users row is not returned.
 * Exceptions are caught and printed, leaving 0 or the rows gathered so far as the result.
 */
package com.renrania.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrania.entity.Comments;
import com.renrania.entity.Users;

import java.util.ArrayList;

/**
 * 评论数据库管理模块
 */
public class CommentDBService {
	private DBHelper helper;

	public CommentDBService(Context context) {
		helper = DBHelper.getInstance(context);
	}

	/**
	 * 添加评论到本地，用户取评论者的服务器id
	 */
	public long addComment(Comments comments) {
		// Remains 0 if anything throws, for example when comments.user is null; otherwise it holds
		// SQLite's insert result, the new row id or -1 on failure.
		long result = 0l;
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues val = new ContentValues();
			val.put(DBHelper.FIELD_COMMENT_ALLOW, comments.allow);
			val.put(DBHelper.FIELD_COMMENT_CONTENT, comments.content);
			val.put(DBHelper.FIELD_COMMENT_DATATIME, comments.dataTime);
			val.put(DBHelper.FIELD_COMMENT_NEWID, comments.newsId);
			// The author is linked by serverId, the same value both readers match against the
			// users table's uid column.
			val.put(DBHelper.FIELD_COMMENT_USERID, comments.user.serverId);

			result = db.insert(DBHelper.TABLE_COMMENT, null, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 根据评论id更新评论
	 */
	public int updateComment(Comments comments) {
		// Holds the number of rows changed; 0 means no comment has this id or the update threw.
		int result = 0;
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues val = new ContentValues();
			val.put(DBHelper.FIELD_COMMENT_ALLOW, comments.allow);
			val.put(DBHelper.FIELD_COMMENT_CONTENT, comments.content);
			val.put(DBHelper.FIELD_COMMENT_DATATIME, comments.dataTime);
			val.put(DBHelper.FIELD_COMMENT_NEWID, comments.newsId);
			val.put(DBHelper.FIELD_COMMENT_USERID, comments.user.serverId);

			// All five columns are rewritten from the passed object, not only the changed ones, so
			// the object should be fully filled before calling.
			result = db.update(DBHelper.TABLE_COMMENT, val,
					DBHelper.FIELD_COMMENT_ID + "=?", new String[] { comments.id + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 根据资讯id获取评论列表
	 */
	public ArrayList<Comments> getCommentsByNewsId(long newsId) {
		ArrayList<Comments> list = new ArrayList<Comments>();
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			StringBuilder sql = new StringBuilder();
			// Implicit join of comments (a) and users (b): a comment whose user column is 42 is
			// paired with the user whose uid is 42, and comments with no matching user drop out.
			sql.append("select * from ").append(DBHelper.TABLE_COMMENT)
					.append(" a,").append(DBHelper.TABLE_USERS).append(" b ");
			sql.append(" where ").append("a.").append(DBHelper.FIELD_COMMENT_USERID)
					.append("=b.").append(DBHelper.FIELD_USERS_UID);
			sql.append(" and ");
			// The news id column is unqualified, so it resolves to the comment table only while
			// the users table has no column of the same name.
			sql.append(DBHelper.FIELD_COMMENT_NEWID).append("=?");

			// newsId is bound as a string argument, so 7 is passed as "7" rather than being
			// spliced into the SQL text.
			Cursor cursor = db.rawQuery(sql.toString(),
					new String[] { newsId + "" });

			if (cursor != null) {
				// Each index is resolved once by name before the loop; comment columns and user
				// columns are read from the same joined row.
				int index_id = cursor.getColumnIndex(DBHelper.FIELD_COMMENT_ID);
				int index_allow = cursor.getColumnIndex(DBHelper.FIELD_COMMENT_ALLOW);
				int index_content = cursor.getColumnIndex(DBHelper.FIELD_COMMENT_CONTENT);
				int index_dateTime = cursor.getColumnIndex(DBHelper.FIELD_COMMENT_DATATIME);
				int index_newId = cursor.getColumnIndex(DBHelper.FIELD_COMMENT_NEWID);
				
				int index_user_avator = cursor.getColumnIndex(DBHelper.FIELD_USERS_AVATOR);
				int index_user_avator_local = cursor.getColumnIndex(DBHelper.FIELD_USERS_AVATOR_LOCAL);
				int index_user_id = cursor.getColumnIndex(DBHelper.FIELD_USERS_ID);
				int index_user_level = cursor.getColumnIndex(DBHelper.FIELD_USERS_LEVEL);
				int index_user_mail = cursor.getColumnIndex(DBHelper.FIELD_USERS_MAIL);
				int index_user_name = cursor.getColumnIndex(DBHelper.FIELD_USERS_USERNAME);
				int index_user_nickname = cursor.getColumnIndex(DBHelper.FIELD_USERS_NICKNAME);
				
				int index_user_pwd = cursor.getColumnIndex(DBHelper.FIELD_USERS_PWD);
				int index_user_regDate = cursor.getColumnIndex(DBHelper.FIELD_USERS_REGDATE);
				int index_user_sex = cursor.getColumnIndex(DBHelper.FIELD_USERS_SEX);
				int index_user_summary = cursor.getColumnIndex(DBHelper.FIELD_USERS_SUMMARY);
				int index_user_type = cursor.getColumnIndex(DBHelper.FIELD_USERS_TYPE);
				int index_user_uid = cursor.getColumnIndex(DBHelper.FIELD_USERS_UID);
				while (cursor.moveToNext()) {
					Comments comment = new Comments();
					comment.id = cursor.getLong(index_id);
					comment.allow = cursor.getLong(index_allow);
					comment.content = cursor.getString(index_content);
					comment.dataTime = cursor.getString(index_dateTime);
					comment.newsId = cursor.getLong(index_newId);
					
					// A new Users is built for each row, so two comments by the same author carry
					// separate objects with the same values.
					Users user = new Users();
					user.avator = cursor.getString(index_user_avator);
					user.id = cursor.getLong(index_user_id);
					user.level = cursor.getLong(index_user_level);
					user.mail = cursor.getString(index_user_mail);
					user.pwd = cursor.getString(index_user_pwd);
					user.regDate = cursor.getString(index_user_regDate);
					user.sex = cursor.getLong(index_user_sex);
					user.summary = cursor.getString(index_user_summary);
					user.type = cursor.getLong(index_user_type);
					user.userName = cursor.getString(index_user_name);
					// serverId comes from the uid column, the same value the comment row stores
					// for its author.
					user.serverId = cursor.getLong(index_user_uid);
					user.avatorLocal = cursor.getString(index_user_avator_local);
					user.nickName = cursor.getString(index_user_nickname);
					
					comment.user = user;
					list.add(comment);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Empty when no comment matches; if an exception interrupts the loop, the comments read
		// before it are returned.
		return list;
	}

	/**
	 * 根据用户ID获得用户的所有评论
	 */
	public ArrayList<Comments> getCommentsByUserId(long userId) {
		ArrayList<Comments> list = new ArrayList<Comments>();
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			StringBuilder sql = new StringBuilder();
			sql.append("select * from ").append(DBHelper.TABLE_COMMENT)
							.append(" a,").append(DBHelper.TABLE_USERS).append(" b ");
			sql.append(" where ").append("a.").append(DBHelper.FIELD_COMMENT_USERID)
							.append("=b.").append(DBHelper.FIELD_USERS_UID);
			sql.append(" and ");
			// Filters on the comment's user column, so userId must be the author's server id (the
			// uid), not the local users id.
			sql.append(DBHelper.FIELD_COMMENT_USERID).append("=?");

			Cursor cursor = db.rawQuery(sql.toString(),
					new String[] { userId + "" });

			if (cursor != null) {
				// Index lookup and row mapping mirror getCommentsByNewsId; only the filter column
				// differs.
				int index_id = cursor
						.getColumnIndex(DBHelper.FIELD_COMMENT_ID);
				int index_allow = cursor
						.getColumnIndex(DBHelper.FIELD_COMMENT_ALLOW);
				int index_content = cursor
						.getColumnIndex(DBHelper.FIELD_COMMENT_CONTENT);
				int index_dateTime = cursor
						.getColumnIndex(DBHelper.FIELD_COMMENT_DATATIME);
				int index_newId = cursor
						.getColumnIndex(DBHelper.FIELD_COMMENT_NEWID);
				
				int index_user_avator = cursor.getColumnIndex(DBHelper.FIELD_USERS_AVATOR);
				int index_user_avator_local = cursor.getColumnIndex(DBHelper.FIELD_USERS_AVATOR_LOCAL);
				int index_user_id = cursor.getColumnIndex(DBHelper.FIELD_USERS_ID);
				int index_user_level = cursor.getColumnIndex(DBHelper.FIELD_USERS_LEVEL);
				int index_user_mail = cursor.getColumnIndex(DBHelper.FIELD_USERS_MAIL);
				int index_user_name = cursor.getColumnIndex(DBHelper.FIELD_USERS_USERNAME);
				int index_user_nickname = cursor.getColumnIndex(DBHelper.FIELD_USERS_NICKNAME);
				
				int index_user_pwd = cursor.getColumnIndex(DBHelper.FIELD_USERS_PWD);
				int index_user_regDate = cursor.getColumnIndex(DBHelper.FIELD_USERS_REGDATE);
				int index_user_sex = cursor.getColumnIndex(DBHelper.FIELD_USERS_SEX);
				int index_user_summary = cursor.getColumnIndex(DBHelper.FIELD_USERS_SUMMARY);
				int index_user_type = cursor.getColumnIndex(DBHelper.FIELD_USERS_TYPE);
				int index_user_uid = cursor.getColumnIndex(DBHelper.FIELD_USERS_UID);
				while (cursor.moveToNext()) {
					Comments comment = new Comments();
					comment.id = cursor.getLong(index_id);
					comment.allow = cursor.getLong(index_allow);
					comment.content = cursor.getString(index_content);
					comment.dataTime = cursor.getString(index_dateTime);
					comment.newsId = cursor.getLong(index_newId);
					
					Users user = new Users();
					user.avator = cursor.getString(index_user_avator);
					user.id = cursor.getLong(index_user_id);
					user.level = cursor.getLong(index_user_level);
					user.mail = cursor.getString(index_user_mail);
					user.pwd = cursor.getString(index_user_pwd);
					user.regDate = cursor.getString(index_user_regDate);
					user.avatorLocal = cursor.getString(index_user_avator_local);
					user.sex = cursor.getLong(index_user_sex);
					user.summary = cursor.getString(index_user_summary);
					user.type = cursor.getLong(index_user_type);
					user.userName = cursor.getString(index_user_name);
					user.serverId = cursor.getLong(index_user_uid);
					user.nickName = cursor.getString(index_user_nickname);
					
					comment.user = user;
					list.add(comment);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Same result rules as the news-id query: an empty list when the user has no comments or
		// no users row.
		return list;
	}
}
