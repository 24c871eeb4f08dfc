/*
 * Manages the local users table through the DBHelper instance. It adds a user once per server id,
 * checks whether a user exists by server id or by user name, reads the first row or a matching
 * row, updates by local id or by server id, and clears the table. isLogin counts any stored row as
 * logged in, and getUsers returns whichever row the query yields first, so with several rows
 * stored only one is seen. The writers catch and print exceptions and return 0; the readers let
 * exceptions reach the caller and return false or null when nothing matches.
 */
package com.renrania.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.renrania.entity.Users;

public class UsersDBService {
	private DBHelper helper;
	public UsersDBService(Context context){
		helper = DBHelper.getInstance(context);
	}
	/**
	 * 增加用户
	 */
	public long addUsers(Users user){
		long result = 0;
		// Runs before the try, so a failure here reaches the caller. When a row already has this
		// server id, nothing is inserted and 0 is returned, so adding the same user twice keeps
		// one row. A user without a server id (a new registration) is not stored either; the
		// login stores the user with the server's id.
		boolean flag = user.serverId == null || isExistsUser(user.serverId);
		if(flag){
			return result;
		}
		// Only non-null fields are put, so the fields that are missing are left out of the insert;
		// serverId is known to be non-null here, so the uid column is always written.
		try{
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues val = new ContentValues();
			if(user.avator!=null)
				val.put(DBHelper.FIELD_USERS_AVATOR, user.avator);
			if(user.serverId!=null)
				val.put(DBHelper.FIELD_USERS_UID, user.serverId);
			if(user.level!=null)
				val.put(DBHelper.FIELD_USERS_LEVEL, user.level);
			if(user.mail!=null)
				val.put(DBHelper.FIELD_USERS_MAIL, user.mail);
			if(user.userName!=null)
				val.put(DBHelper.FIELD_USERS_USERNAME, user.userName);
			if(user.nickName!=null)
				val.put(DBHelper.FIELD_USERS_NICKNAME, user.nickName);
			if(user.pwd!=null)
				val.put(DBHelper.FIELD_USERS_PWD, user.pwd);
			if(user.regDate!=null)
				val.put(DBHelper.FIELD_USERS_REGDATE, user.regDate);
			if(user.sex!=null)
				val.put(DBHelper.FIELD_USERS_SEX, user.sex);
			if(user.summary!=null)
				val.put(DBHelper.FIELD_USERS_SUMMARY, user.summary);
			if(user.type!=null)
				val.put(DBHelper.FIELD_USERS_TYPE, user.type);
			if(user.avatorLocal!=null)
				val.put(DBHelper.FIELD_USERS_AVATOR_LOCAL, user.avatorLocal);
			// Returns the new row id, or -1 if the insert fails without throwing; a caught
			// exception leaves 0.
			result = db.insert(DBHelper.TABLE_USERS, null,val);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 判断用户是否存在
	 * @param uid 用户UID
	 */
	public boolean isExistsUser(long uid){
		boolean isExists = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		// Counts the rows whose uid column equals uid, bound as text such as "1001"; any count
		// above zero means the user exists, and a cursor with no row gives false.
		sql.append("select count(*) from ").append(DBHelper.TABLE_USERS);
		sql.append(" where ").append(DBHelper.FIELD_USERS_UID).append("=?");
		Cursor cursor  = db.rawQuery(sql.toString(), new String[]{uid+""});
		if(cursor!=null){
			if(cursor.moveToNext()){
				int count = cursor.getInt(0);
				if(count>0){
					isExists = true;
				}
			}
			cursor.close();
		}
		return isExists;
	}
	
	/**
	 * 清空用户表
	 */
	public void clearData(){
		SQLiteDatabase db = helper.getWritableDatabase();
		try{
			// The transaction starts first; if execSQL throws an SQLException,
			// setTransactionSuccessful is skipped and endTransaction in finally rolls the delete
			// back. Opening the database sits outside the try, so that failure reaches the caller.
			db.beginTransaction();
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ").append(DBHelper.TABLE_USERS);
			db.execSQL(sql.toString());
			db.setTransactionSuccessful();
		}catch (SQLException e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}
	/**
	 * 判断用户是否存在
	 */
	public boolean isExistsUser(String userName){
		boolean result = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		// This is the same count check as the uid overload, but on the user name column, with
		// userName passed as the bound argument.
		sql.append("select count(*) from ").append(DBHelper.TABLE_USERS);
		sql.append(" where ").append(DBHelper.FIELD_USERS_USERNAME).append("=?");
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{userName});
		if(cursor!=null){
			if(cursor.moveToNext()){
				if(cursor.getInt(0)>0){
					result = true;
				}
			}
			cursor.close();
		}
		return result;
	}
	/**
	 * Looks the user up by the uid (server id) column, not the local id column, and builds a Users
	 * from the first match only; returns null when no row matches.
	 */
	public Users getUserById(long id){
		Users user = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(DBHelper.TABLE_USERS);
		sql.append(" where ").append(DBHelper.FIELD_USERS_UID).append("=?");
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{id+""});
		if(cursor!=null){
			int index_id = cursor.getColumnIndex(DBHelper.FIELD_USERS_ID);
			int index_avator = cursor.getColumnIndex(DBHelper.FIELD_USERS_AVATOR);
			int index_avator_local = cursor.getColumnIndex(DBHelper.FIELD_USERS_AVATOR_LOCAL);
			int index_level = cursor.getColumnIndex(DBHelper.FIELD_USERS_LEVEL);
			int index_mail = cursor.getColumnIndex(DBHelper.FIELD_USERS_MAIL);
			int index_name = cursor.getColumnIndex(DBHelper.FIELD_USERS_USERNAME);
			int index_nickname = cursor.getColumnIndex(DBHelper.FIELD_USERS_NICKNAME);
			int index_pwd = cursor.getColumnIndex(DBHelper.FIELD_USERS_PWD);
			int index_regdate = cursor.getColumnIndex(DBHelper.FIELD_USERS_REGDATE);
			int index_sex = cursor.getColumnIndex(DBHelper.FIELD_USERS_SEX);
			int index_summary = cursor.getColumnIndex(DBHelper.FIELD_USERS_SUMMARY);
			int index_type = cursor.getColumnIndex(DBHelper.FIELD_USERS_TYPE);
			int index_uid = cursor.getColumnIndex(DBHelper.FIELD_USERS_UID);
			// Only the first row is read; both the local id and the server id come from the row,
			// so the result can be passed to either update method.
			if(cursor.moveToNext()){
				user = new Users();
				user.avator=cursor.getString(index_avator);
				user.avatorLocal = cursor.getString(index_avator_local);
				user.id = cursor.getLong(index_id);
				user.serverId = cursor.getLong(index_uid);
				user.level = cursor.getLong(index_level);
				user.mail = cursor.getString(index_mail);
				user.pwd = cursor.getString(index_pwd);
				user.regDate = cursor.getString(index_regdate);
				user.sex = cursor.getLong(index_sex);
				user.summary = cursor.getString(index_summary);
				user.type = cursor.getLong(index_level);
				user.userName = cursor.getString(index_name);
				user.nickName = cursor.getString(index_nickname);
				user.type = cursor.getLong(index_type);
			}
			cursor.close();
		}
		return user;
	}
	/**
	 * Reports true when the users table has at least one row, whichever user it is; an empty table
	 * or a cursor with no row gives false.
	 */
	public boolean isLogin(){
		boolean result = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select count(*) from ").append(DBHelper.TABLE_USERS);
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if(cursor!=null){
			if(cursor.moveToNext()&&cursor.getInt(0)>0){
				result = true;
			}
			cursor.close();
		}
		return result;
	}
	/**
	 * Returns the first row of the users table as a Users, or null when the table is empty; with
	 * no WHERE or ORDER BY, which row comes first is left to SQLite.
	 */
	public Users getUsers(){
		Users users = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(DBHelper.TABLE_USERS);
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if(cursor!=null){
			int index_id = cursor.getColumnIndex(DBHelper.FIELD_USERS_ID);
			int index_uid = cursor.getColumnIndex(DBHelper.FIELD_USERS_UID);
			int index_avator = cursor.getColumnIndex(DBHelper.FIELD_USERS_AVATOR);
			int index_avator_local = cursor.getColumnIndex(DBHelper.FIELD_USERS_AVATOR_LOCAL);
			int index_level = cursor.getColumnIndex(DBHelper.FIELD_USERS_LEVEL);
			int index_mail = cursor.getColumnIndex(DBHelper.FIELD_USERS_MAIL);
			int index_name = cursor.getColumnIndex(DBHelper.FIELD_USERS_USERNAME);
			int index_nickname = cursor.getColumnIndex(DBHelper.FIELD_USERS_NICKNAME);
			int index_pwd = cursor.getColumnIndex(DBHelper.FIELD_USERS_PWD);
			int index_regate = cursor.getColumnIndex(DBHelper.FIELD_USERS_REGDATE);
			int index_sex = cursor.getColumnIndex(DBHelper.FIELD_USERS_SEX);
			int index_summary = cursor.getColumnIndex(DBHelper.FIELD_USERS_SUMMARY);
			int index_type = cursor.getColumnIndex(DBHelper.FIELD_USERS_TYPE);
			if(cursor.moveToNext()){
				users = new Users();
				users.avator = cursor.getString(index_avator);
				users.id=cursor.getLong(index_id);
				users.serverId = cursor.getLong(index_uid);
				users.level = cursor.getLong(index_level);
				users.mail = cursor.getString(index_mail);
				users.avatorLocal = cursor.getString(index_avator_local);
				users.pwd=cursor.getString(index_pwd);
				users.regDate = cursor.getString(index_regate);
				users.sex = cursor.getLong(index_sex);
				users.summary = cursor.getString(index_summary);
				users.type=cursor.getLong(index_type);
				users.userName = cursor.getString(index_name);
				users.nickName = cursor.getString(index_nickname);
			}
			cursor.close();
		}
		return users;
	}
	/**
	 * Writes every field, null ones included, so unlike addUsers a null field sets its column to
	 * NULL; rows are matched on the local id column using user.id, and the number of changed rows
	 * is returned, 0 on error.
	 */
	public int updateUsersById(Users user){
		int result = 0;
		try{
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues val = new ContentValues();
			val.put(DBHelper.FIELD_USERS_AVATOR, user.avator);
			val.put(DBHelper.FIELD_USERS_AVATOR_LOCAL, user.avatorLocal);
			val.put(DBHelper.FIELD_USERS_UID, user.serverId);
			val.put(DBHelper.FIELD_USERS_LEVEL, user.level);
			val.put(DBHelper.FIELD_USERS_MAIL, user.mail);
			val.put(DBHelper.FIELD_USERS_USERNAME, user.userName);
			val.put(DBHelper.FIELD_USERS_NICKNAME, user.nickName);
			val.put(DBHelper.FIELD_USERS_PWD, user.pwd);
			val.put(DBHelper.FIELD_USERS_REGDATE, user.regDate);
			val.put(DBHelper.FIELD_USERS_SEX, user.sex);
			val.put(DBHelper.FIELD_USERS_SUMMARY, user.summary);
			val.put(DBHelper.FIELD_USERS_TYPE, user.type);
			result = db.update(DBHelper.TABLE_USERS, val, new StringBuilder(DBHelper.FIELD_USERS_ID).append("=?").toString(), new String[]{user.id+""});
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Does the same full overwrite as updateUsersById, but matches on the uid column with
	 * user.serverId, so it can update the stored row from an object whose local id is not known.
	 */
	public int updateUsersByUId(Users user){
		int result = 0;
		try{
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues val = new ContentValues();
			val.put(DBHelper.FIELD_USERS_AVATOR, user.avator);
			val.put(DBHelper.FIELD_USERS_AVATOR_LOCAL, user.avatorLocal);
			val.put(DBHelper.FIELD_USERS_UID, user.serverId);
			val.put(DBHelper.FIELD_USERS_LEVEL, user.level);
			val.put(DBHelper.FIELD_USERS_MAIL, user.mail);
			val.put(DBHelper.FIELD_USERS_USERNAME, user.userName);
			val.put(DBHelper.FIELD_USERS_NICKNAME, user.nickName);
			val.put(DBHelper.FIELD_USERS_PWD, user.pwd);
			val.put(DBHelper.FIELD_USERS_REGDATE, user.regDate);
			val.put(DBHelper.FIELD_USERS_SEX, user.sex);
			val.put(DBHelper.FIELD_USERS_SUMMARY, user.summary);
			val.put(DBHelper.FIELD_USERS_TYPE, user.type);
			// The uid column is also among the values, so the row keeps the same server id it was
			// matched on.
			result = db.update(DBHelper.TABLE_USERS, val, new StringBuilder(DBHelper.FIELD_USERS_UID).append("=?").toString(), new String[]{user.serverId+""});
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
