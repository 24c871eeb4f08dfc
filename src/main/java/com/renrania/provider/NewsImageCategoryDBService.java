/*
 * Inserts, updates and pages through rows of the news image category table using the helper from
 * DBHelper.getInstance. Each method asks the helper for the database per call and catches every
 * exception, returning 0 or an empty list in that case.
 */
package com.renrania.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrania.entity.NewsImageCategory;

import java.util.ArrayList;

/**
 * NewsImageCategoryDBService
 * 
 * @describe 定义获取新闻图集类型数据库服务
 * @package com.renrania.provider
 * 
 */
public class NewsImageCategoryDBService {

	/**
	 * Obtained from DBHelper.getInstance. No lock is taken on it here, unlike
	 * NewsDBService.addNews.
	 */
	private DBHelper helper;

	public NewsImageCategoryDBService(Context context) {
		helper = DBHelper.getInstance(context);
	}
	
	/**
	 * 添加新闻图集类型实体
	 * @param imgCategory 新闻图集类型实体
	 */
	public Long addNewsImageCategory(NewsImageCategory imgCategory){
		// 0 after a caught exception; otherwise the row id from insert, or -1 on failure. There is
		// no existence check, so adding the same category twice stores two rows.
		long result=0;
		try{
			SQLiteDatabase db=helper.getWritableDatabase();
			ContentValues val=new ContentValues();
			val.put(DBHelper.FIELD_NEWSIMAGECATEGORY_DATETIME, imgCategory.dateTime);
			val.put(DBHelper.FIELD_NEWSIMAGECATEGORY_MAINIMGID, imgCategory.mainImgId);
			val.put(DBHelper.FIELD_NEWSIMAGECATEGORY_NAME, imgCategory.name);
			val.put(DBHelper.FIELD_NEWSIMAGECATEGORY_PICURL, imgCategory.picUrl);
			// The entity's subjectPartId is written to, and read back from, the SUBJECTID column.
			val.put(DBHelper.FIELD_NEWSIMAGECATEGORY_SUBJECTID, imgCategory.subjectPartId);
			result=db.insert(DBHelper.TABLE_NEWSIMAGECATEGORY, null, val);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 更新新闻图集类型实体
	 * @param category 新闻图集类型实体
	 */
	public int updateNewsImageCategory(NewsImageCategory category){
		// Matches on the local id and returns the number of rows changed: 0 when none match or an
		// exception is caught.
		int result=0;
		try{
			SQLiteDatabase db=helper.getWritableDatabase();
			ContentValues val=new ContentValues();
			val.put(DBHelper.FIELD_NEWSIMAGECATEGORY_DATETIME, category.dateTime);
			val.put(DBHelper.FIELD_NEWSIMAGECATEGORY_MAINIMGID, category.mainImgId);
			val.put(DBHelper.FIELD_NEWSIMAGECATEGORY_NAME, category.name);
			val.put(DBHelper.FIELD_NEWSIMAGECATEGORY_PICURL, category.picUrl);
			val.put(DBHelper.FIELD_NEWSIMAGECATEGORY_SUBJECTID, category.subjectPartId);
			result=db.update(DBHelper.TABLE_NEWSIMAGECATEGORY, val,DBHelper.FIELD_NEWSIMAGECATEGORY_ID+"=?",new String[]{ category.id+"" });
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取新闻图集类型实体实体集合
	 * @param page 页码
	 * @param pageCount 每页数据条数
	 * @return 新闻图集类型实体集合
	 */
	public ArrayList<NewsImageCategory> getNewsImageCategoryPageList(int page,int pageCount){
		// Takes page before pageCount, the reverse of the order in NewsDBService.getNewsPageList.
		// For example, page 2 with pageCount 10 binds offset "10" and limit "10", giving the 11th
		// to 20th rows by descending id. The list is returned empty when no row falls in the page
		// or an exception is caught.
		ArrayList<NewsImageCategory> list=new ArrayList<NewsImageCategory>();
		try{
			SQLiteDatabase db=helper.getReadableDatabase();
			StringBuilder sql=new StringBuilder();
			sql.append("select * from ").append(DBHelper.TABLE_NEWSIMAGECATEGORY);
			sql.append(" order by ").append(DBHelper.FIELD_NEWSIMAGECATEGORY_ID).append(" desc ");
			sql.append(" limit ?,? ");
			Cursor cursor=db.rawQuery(sql.toString(),new String[]{ (page-1)*pageCount+"",pageCount+"" });
			if(cursor!=null){
				int index_id=cursor.getColumnIndex(DBHelper.FIELD_NEWSIMAGECATEGORY_ID);
				int index_datetime=cursor.getColumnIndex(DBHelper.FIELD_NEWSIMAGECATEGORY_DATETIME);
				int index_mainImgId=cursor.getColumnIndex(DBHelper.FIELD_NEWSIMAGECATEGORY_MAINIMGID);
				int index_name=cursor.getColumnIndex(DBHelper.FIELD_NEWSIMAGECATEGORY_NAME);
				int index_picUrl=cursor.getColumnIndex(DBHelper.FIELD_NEWSIMAGECATEGORY_PICURL);
				int index_subjectId=cursor.getColumnIndex(DBHelper.FIELD_NEWSIMAGECATEGORY_SUBJECTID);
				while(cursor.moveToNext()){
					NewsImageCategory category=new NewsImageCategory();
					category.id=cursor.getLong(index_id);
					category.dateTime=cursor.getString(index_datetime);
					category.mainImgId=cursor.getLong(index_mainImgId);
					category.name=cursor.getString(index_name);
					category.picUrl=cursor.getString(index_picUrl);
					category.subjectPartId=cursor.getLong(index_subjectId);
					list.add(category);
				}
				cursor.close();
				return list;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}
	
}
