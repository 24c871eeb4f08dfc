/*
 * Keeps image rows in the news image table, each tied to a category by its cid, and reads them
 * back by that cid. Writes catch exceptions and return 0 in that case, while the read has no
 * try/catch and lets errors reach the caller.
 */
package com.renrania.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrania.entity.NewsImage;

import java.util.ArrayList;

/**
 * NewsImageDBService
 * 
 * @describe 新闻图集数据库服务，存储新闻与图片关联关系。
 * @package com.renrania.provider
 * 
 */
public class NewsImageDBService {
	
	private DBHelper helper;

	/**
	 * 初始化实例化
	 */
	public NewsImageDBService(Context context){
		helper=DBHelper.getInstance(context);
	}
	
	/**
	 * 添加关联关系实体
	 * @param newsImg 关联关系实体
	 */
	public long addNewsImage(NewsImage newsImg){
		// 0 after a caught exception; otherwise the row id from insert, or -1 on failure. Rows are
		// appended with no duplicate check.
		long result=0;
		try{
			SQLiteDatabase db=helper.getWritableDatabase();
			ContentValues val=new ContentValues();
			val.put(DBHelper.FIELD_NEWSIMAGE_CID, newsImg.cid);
			val.put(DBHelper.FIELD_NEWSIMAGE_DESCRIPTION, newsImg.description);
			val.put(DBHelper.FIELD_NEWSIMAGE_FILENAME, newsImg.fileName);
			val.put(DBHelper.FIELD_NEWSIMAGE_SORT, newsImg.sort);
			result=db.insert(DBHelper.TABLE_NEWSIMAGE, null, val);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 更新关联关系
	 * @param newsImg 关联关系实体
	 */
	public int updateNewsImage(NewsImage newsImg){
		// Matches on the local id and returns the number of rows changed: 0 when none match or an
		// exception is caught.
		int result=0;
		try{
			SQLiteDatabase db=helper.getWritableDatabase();
			ContentValues val=new ContentValues();
			val.put(DBHelper.FIELD_NEWSIMAGE_CID, newsImg.cid);
			val.put(DBHelper.FIELD_NEWSIMAGE_DESCRIPTION, newsImg.description);
			val.put(DBHelper.FIELD_NEWSIMAGE_FILENAME, newsImg.fileName);
			val.put(DBHelper.FIELD_NEWSIMAGE_SORT, newsImg.sort);
			result=db.update(DBHelper.TABLE_NEWSIMAGE, val,DBHelper.FIELD_NEWSIMAGE_ID+"=?",new String[]{ newsImg.id+"" });
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取指定CID所对应的关联关系
	 * @param cid 图片类型ID
	 * @return 关联关系集合
	 */
	public ArrayList<NewsImage> getNewsImageListByCid(int cid){
		// Returned empty when no row has this cid. The int argument is bound as its decimal text,
		// for example 7 becomes "7".
		ArrayList<NewsImage> list=new ArrayList<NewsImage>();
		SQLiteDatabase db=helper.getReadableDatabase();
		StringBuilder sql=new StringBuilder();
		sql.append("select * from ").append(DBHelper.TABLE_NEWSIMAGE);
		sql.append(" where ").append(DBHelper.FIELD_NEWSIMAGE_CID).append("=?");
		// There is no ORDER BY, so rows arrive in whatever order the query yields. The sort value
		// is only copied into each entity and is not used to order the list.
		Cursor cursor=db.rawQuery(sql.toString(),new String[]{ cid+"" });
		if(cursor!=null){
			int index_id=cursor.getColumnIndex(DBHelper.FIELD_NEWSIMAGE_ID);
			int index_cid=cursor.getColumnIndex(DBHelper.FIELD_NEWSIMAGE_CID);
			int index_description=cursor.getColumnIndex(DBHelper.FIELD_NEWSIMAGE_DESCRIPTION);
			int index_filename=cursor.getColumnIndex(DBHelper.FIELD_NEWSIMAGE_FILENAME);
			int index_sort=cursor.getColumnIndex(DBHelper.FIELD_NEWSIMAGE_SORT);
			while(cursor.moveToNext()){
				NewsImage newsImg=new NewsImage();
				newsImg.cid=cursor.getLong(index_cid);
				newsImg.description=cursor.getString(index_description);
				newsImg.fileName=cursor.getString(index_filename);
				newsImg.id=cursor.getLong(index_id);
				newsImg.sort=cursor.getLong(index_sort);
				list.add(newsImg);
			}
			cursor.close();
			return list;
		}
		return list;
	}
	
}
