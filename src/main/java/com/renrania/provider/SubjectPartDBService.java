/*
 * Keeps the parts of subjects in the subject part table, reached through the DBHelper instance.
 * Insert and update write the same five columns (news id list, sort, subject id, title and type),
 * and update is keyed by the part's id. Two readers fill SubjectPart objects with the same column
 * mapping: one returns every row, and the other returns only rows whose subject id matches, so a
 * change to the columns has to be made in both. The writers print caught exceptions and return
 * their default result.
 */
package com.renrania.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrania.entity.SubjectPart;

import java.util.ArrayList;

public class SubjectPartDBService {
	private DBHelper helper;
	public SubjectPartDBService(Context context){
		helper = DBHelper.getInstance(context);
	}
	/**
	 * Returns the new row id, -1 when the insert fails without throwing, or 0 when an exception is
	 * caught; sp.id is not written.
	 */
	public long addSubjectPart(SubjectPart sp){
		long result = 0;
		try{
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues val = new ContentValues();
			val.put(DBHelper.FIELD_SUBJECTPART_NEWSIDLIST, sp.newsIdList);
			val.put(DBHelper.FIELD_SUBJECTPART_SORT, sp.sort);
			val.put(DBHelper.FIELD_SUBJECTPART_SUBJECTID, sp.subjectId);
			val.put(DBHelper.FIELD_SUBJECTPART_TITLE, sp.title);
			val.put(DBHelper.FIELD_SUBJECTPART_TYPE, sp.type);
			result = db.insert(DBHelper.TABLE_SUBJECTPART, null, val);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	public int updateSubjectPart(SubjectPart sp){
		int result = 0;
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues val = new ContentValues();
			val.put(DBHelper.FIELD_SUBJECTPART_NEWSIDLIST, sp.newsIdList);
			val.put(DBHelper.FIELD_SUBJECTPART_SORT, sp.sort);
			val.put(DBHelper.FIELD_SUBJECTPART_SUBJECTID, sp.subjectId);
			val.put(DBHelper.FIELD_SUBJECTPART_TITLE, sp.title);
			val.put(DBHelper.FIELD_SUBJECTPART_TYPE, sp.type);
			// The where clause is the id column plus "=?", bound to sp.id as text, so the returned
			// count is 0 when no part has that id.
			result = db.update(DBHelper.TABLE_SUBJECTPART, val, new StringBuilder(DBHelper.FIELD_SUBJECTPART_ID).append("=?").toString(), new String[]{sp.id+""});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Returns every part in the table with no filter and no ORDER BY; an empty table yields an
	 * empty list rather than null.
	 */
	public ArrayList<SubjectPart> getSubjectPartsList(){
		ArrayList<SubjectPart> list = new ArrayList<SubjectPart>();
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(DBHelper.TABLE_SUBJECTPART);
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if(cursor!=null){
			int index_id = cursor.getColumnIndex(DBHelper.FIELD_SUBJECTPART_ID);
			int index_newsIdlist = cursor.getColumnIndex(DBHelper.FIELD_SUBJECTPART_NEWSIDLIST);
			int index_sort = cursor.getColumnIndex(DBHelper.FIELD_SUBJECTPART_SORT);
			int index_subjectId = cursor.getColumnIndex(DBHelper.FIELD_SUBJECTPART_SUBJECTID);
			int index_title = cursor.getColumnIndex(DBHelper.FIELD_SUBJECTPART_TITLE);
			int index_type = cursor.getColumnIndex(DBHelper.FIELD_SUBJECTPART_TYPE);
			// Each row becomes a fresh SubjectPart; the column indexes are looked up once before
			// the loop and reused for every row.
			while(cursor.moveToNext()){
				SubjectPart sp = new SubjectPart();
				sp.id = cursor.getLong(index_id);
				sp.newsIdList = cursor.getLong(index_newsIdlist);
				sp.sort = cursor.getLong(index_sort);
				sp.subjectId = cursor.getLong(index_subjectId);
				sp.title = cursor.getString(index_title);
				sp.type = cursor.getString(index_type);
				list.add(sp);
			}
			cursor.close();
		}
		return list;
	}
	/**
	 * Selects the parts whose subject id column equals subjectId, bound as its decimal string, so
	 * 42 becomes "42"; no match gives an empty list.
	 */
	public ArrayList<SubjectPart> getSubjectPartBySubjectId(long subjectId){
		ArrayList<SubjectPart> list = new ArrayList<SubjectPart>();
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(DBHelper.TABLE_SUBJECTPART);
		sql.append(" where ").append(DBHelper.FIELD_SUBJECTPART_SUBJECTID).append("=?");
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{subjectId+""});
		if(cursor!=null){
			int index_id = cursor.getColumnIndex(DBHelper.FIELD_SUBJECTPART_ID);
			int index_newsIdlist = cursor.getColumnIndex(DBHelper.FIELD_SUBJECTPART_NEWSIDLIST);
			int index_sort = cursor.getColumnIndex(DBHelper.FIELD_SUBJECTPART_SORT);
			int index_subjectId = cursor.getColumnIndex(DBHelper.FIELD_SUBJECTPART_SUBJECTID);
			int index_title = cursor.getColumnIndex(DBHelper.FIELD_SUBJECTPART_TITLE);
			int index_type = cursor.getColumnIndex(DBHelper.FIELD_SUBJECTPART_TYPE);
			while(cursor.moveToNext()){
				SubjectPart sp = new SubjectPart();
				sp.id = cursor.getLong(index_id);
				sp.newsIdList = cursor.getLong(index_newsIdlist);
				sp.sort = cursor.getLong(index_sort);
				sp.subjectId = cursor.getLong(index_subjectId);
				sp.title = cursor.getString(index_title);
				sp.type = cursor.getString(index_type);
				list.add(sp);
			}
			cursor.close();
		}
		return list;
	}
}
