/*
 * Adds, pages through and clears rows of the subject table via the DBHelper instance fetched in
 * the constructor. addSubject writes the date, image and title and returns the insert result,
 * while getSubjectPageData maps each row to a Subjects object.
 */
package com.renrania.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrania.entity.Subjects;

import java.util.ArrayList;

public class SubjectDBService {
	private DBHelper helper;
	public SubjectDBService(Context context){
		helper = DBHelper.getInstance(context);
	}
	public long addSubject(Subjects sub){
		long result = 0;
		// Opened before the try, so a failure to get the database is thrown to the caller; only
		// errors while building or inserting the row leave 0.
		SQLiteDatabase db = helper.getWritableDatabase();
		try{
			ContentValues val = new ContentValues();
			val.put(DBHelper.FIELD_SUBJECT_DATE, sub.date);
			val.put(DBHelper.FIELD_SUBJECT_IMAGE, sub.image);
			val.put(DBHelper.FIELD_SUBJECT_TITLE, sub.title);
			result=db.insert(DBHelper.TABLE_SUBJECT, null, val);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	public void clearSubjects(){
		SQLiteDatabase db  = helper.getWritableDatabase();
		try{
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ").append(DBHelper.TABLE_SUBJECT);
			// If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls the
			// delete back, leaving the table as it was.
			db.beginTransaction();
			db.execSQL(sql.toString());
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}
	public ArrayList<Subjects> getSubjectPageData(int pageCount,int page){
		ArrayList<Subjects> list = new ArrayList<Subjects>();
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(DBHelper.TABLE_SUBJECT);
		// There is no ORDER BY, so the row order across pages is whatever SQLite yields; page 2
		// with pageCount 5 binds offset 5 and limit 5.
		sql.append(" limit ?,? ");
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{((page-1)*pageCount)+"",pageCount+""});
		if(cursor!=null){
			int index_id = cursor.getColumnIndex(DBHelper.FIELD_SUBJECT_ID);
			int index_date = cursor.getColumnIndex(DBHelper.FIELD_SUBJECT_DATE);
			int index_title = cursor.getColumnIndex(DBHelper.FIELD_SUBJECT_TITLE);
			int index_image = cursor.getColumnIndex(DBHelper.FIELD_SUBJECT_IMAGE);
			while(cursor.moveToNext()){
				Subjects sub = new Subjects();
				sub.date = cursor.getString(index_date);
				sub.id = cursor.getLong(index_id);
				sub.image = cursor.getString(index_image);
				sub.title = cursor.getString(index_title);
				list.add(sub);
			}
			cursor.close();
		}
		return list;
	}
}
