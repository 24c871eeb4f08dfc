/*
 * Stores, edits, pages through and wipes rows of the star trace table through the DBHelper
 * instance obtained in the constructor. Add and update copy the same four text fields (address,
 * city, content and date-time) into ContentValues, and update matches the row by its id. The
 * reader maps each cursor row back into a StarTrace. The write methods print and swallow
 * exceptions and hand back their default result instead.
 */
package com.renrania.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.renrania.entity.StarTrace;

import java.util.ArrayList;

public class StarTraceDBService {
	private DBHelper helper;
	public StarTraceDBService(Context context){
		helper  = DBHelper.getInstance(context);
	}
	/**
	 * Returns the new row id from SQLiteDatabase.insert, -1 if the insert fails without throwing,
	 * or 0 if an exception is caught; st.id is not written, so any id it holds is ignored.
	 */
	public long addStarTrace(StarTrace st){
		long result = 0;
		try{
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues val = new ContentValues();
			val.put(DBHelper.FIELD_STARTRACE_ADDRESS, st.address);
			val.put(DBHelper.FIELD_STARTRACE_CITY, st.city);
			val.put(DBHelper.FIELD_STARTRACE_CONTENT, st.content);
			val.put(DBHelper.FIELD_STARTRACE_DATETIME, st.dateTime);
			result = db.insert(DBHelper.TABLE_STARTRACE, null,val);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	public int updateStartrace(StarTrace st){
		int result = 0;
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues val = new ContentValues();
			val.put(DBHelper.FIELD_STARTRACE_ADDRESS, st.address);
			val.put(DBHelper.FIELD_STARTRACE_CITY, st.city);
			val.put(DBHelper.FIELD_STARTRACE_CONTENT, st.content);
			val.put(DBHelper.FIELD_STARTRACE_DATETIME, st.dateTime);
			// Matches on st.id, so an id that is not stored updates nothing and 0 rows are
			// reported.
			result = db.update(DBHelper.TABLE_STARTRACE, val, DBHelper.FIELD_STARTRACE_ID+"=?", new String[]{st.id+""});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	public ArrayList<StarTrace> getStartracePageList(int pageCount,int page){
		ArrayList<StarTrace> list = new ArrayList<StarTrace>();
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(DBHelper.TABLE_STARTRACE).append(" order by ").append(DBHelper.FIELD_STARTRACE_ID).append(" desc");
		sql.append(" limit ?,?");
		// Pages are 1-based: the offset is (page-1)*pageCount, so pageCount 10 and page 3 skip 20
		// rows and return up to 10, highest id first.
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{((page-1)*pageCount)+"",pageCount+""});
		if(cursor!=null){
			int index_id = cursor.getColumnIndex(DBHelper.FIELD_STARTRACE_ID);
			int index_address = cursor.getColumnIndex(DBHelper.FIELD_STARTRACE_ADDRESS);
			int index_city = cursor.getColumnIndex(DBHelper.FIELD_STARTRACE_CITY);
			int index_content = cursor.getColumnIndex(DBHelper.FIELD_STARTRACE_CONTENT);
			int index_datetime = cursor.getColumnIndex(DBHelper.FIELD_STARTRACE_DATETIME);
			while(cursor.moveToNext()){
				StarTrace st = new StarTrace();
				st.id = cursor.getLong(index_id);
				st.address = cursor.getString(index_address);
				st.city = cursor.getString(index_city);
				st.content = cursor.getString(index_content);
				st.dateTime = cursor.getString(index_datetime);
				list.add(st);
			}
			cursor.close();
		}
		return list;
	}
	public void clearStarTrace(){
		SQLiteDatabase db = helper.getWritableDatabase();
		try{
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ").append(DBHelper.TABLE_STARTRACE);
			// If execSQL throws an SQLException, setTransactionSuccessful is skipped and
			// endTransaction in finally rolls the delete back; opening the database sits before
			// the try, so a failure there reaches the caller.
			db.beginTransaction();
			db.execSQL(sql.toString());
			db.setTransactionSuccessful();
		}catch (SQLException e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}
}
