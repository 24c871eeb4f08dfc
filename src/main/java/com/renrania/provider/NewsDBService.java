/*
 * Stores and reads News rows in the local news table through the helper returned by
 * DBHelper.getInstance. Writes go through addNews, which inserts only when no row has the same
 * nid, and updateNews, which rewrites a row chosen by its local id. Reads return pages of rows
 * with the highest ids first, or the single row for one nid. Each method asks the helper for the
 * database on every call rather than caching it. After destory has run, any further call on the
 * same instance throws NullPointerException.
 */
package com.renrania.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrania.entity.News;

import java.util.ArrayList;

/**
 * NewsDBService
 * 
 * @describe 定义新闻数据库服务
 * @package com.renrania.provider
 * 
 */
public class NewsDBService {

	/**
	 * Obtained from DBHelper.getInstance. addNews synchronizes on this object, so its check and
	 * insert are serialized only against other code that locks the same instance.
	 */
	private DBHelper helper;
	public NewsDBService(Context context) {
		helper=DBHelper.getInstance(context);
	}

	/**
	 * 清除新闻表数据
	 */
	public void clearNews(){
		// Removes every row but leaves the table in place. Because no nid exists afterwards, later
		// addNews calls insert each news item again.
		StringBuilder sql=new StringBuilder();
		sql.append("delete from ").append(DBHelper.TABLE_NEWS);
		SQLiteDatabase db=helper.getWritableDatabase();
		db.execSQL(sql.toString());
	}
	
	/**
	 * 检测新闻是否存在
	 * @param news 新闻类
	 * @return 是否存在
	 */
	public boolean isExistsNews(News news){
		boolean result=false;
		// This method has no try/catch, so a database error reaches the caller; inside addNews
		// such an error is caught there.
		SQLiteDatabase db=helper.getReadableDatabase();
		StringBuilder sql=new StringBuilder();
		sql.append("select count(*) from ").append(DBHelper.TABLE_NEWS);
		sql.append(" where ").append(DBHelper.FIELD_NEWS_NID).append("=?");
		// count(*) always produces exactly one row, so the result is true when one or more rows
		// match. The nid is bound as text, so nid 1024 is passed as "1024".
		Cursor cursor=db.rawQuery(sql.toString(), new String[]{ news.nid+"" });
		if(cursor!=null){
			if(cursor.moveToNext()){
				int count=cursor.getInt(0);
				result=(count>0);
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * 新增新闻表数据
	 * @param news 对象
	 * @return 生成ID
	 */
	public Long addNews(News news){
		// Stays 0 when the nid already exists or an exception is caught. Otherwise it holds the
		// value from db.insert: the new row id, or -1 when the insert fails.
		long result=0;
		try{
			// Duplicates are detected by nid only. The check and the insert hold the one shared
			// DBHelper, so two threads can't both insert one nid. An existing row is left
			// unchanged; updateNews refreshes it.
			synchronized(helper){
				if(!isExistsNews(news)){//不存在
					SQLiteDatabase db=helper.getWritableDatabase();
					// The local id is not put here; the row id returned by insert identifies the
					// new row. The twenty fields listed match those written by updateNews and read
					// by both getters, so a new column must be added in all of these places.
					ContentValues val=new ContentValues();
					val.put(DBHelper.FIELD_NEWS_ADMINID, news.adminId);
					val.put(DBHelper.FIELD_NEWS_NID, news.nid);
					val.put(DBHelper.FIELD_NEWS_AUTHOR, news.author);
					val.put(DBHelper.FIELD_NEWS_CID, news.cid);
					val.put(DBHelper.FIELD_NEWS_COMMENTCOUNT, news.commentCount);
					val.put(DBHelper.FIELD_NEWS_CONTENT, news.content);
					val.put(DBHelper.FIELD_NEWS_COUNT, news.count);
					val.put(DBHelper.FIELD_NEWS_COVERIMG, news.coverImg);
					val.put(DBHelper.FIELD_NEWS_DATATIME, news.dataTime);
					val.put(DBHelper.FIELD_NEWS_DOWN, news.down);
					val.put(DBHelper.FIELD_NEWS_HEATRATE, news.heatrate);
					val.put(DBHelper.FIELD_NEWS_IMAGECATEGORYID, news.imageCategoryId);
					val.put(DBHelper.FIELD_NEWS_KEYWORD, news.keyword);
					val.put(DBHelper.FIELD_NEWS_STATUS, news.status);
					val.put(DBHelper.FIELD_NEWS_SUBJECTID, news.subjectId);
					val.put(DBHelper.FIELD_NEWS_SUMMARY, news.summary);
					val.put(DBHelper.FIELD_NEWS_TITLE, news.title);
					val.put(DBHelper.FIELD_NEWS_TYPE, news.type);
					val.put(DBHelper.FIELD_NEWS_UP, news.up);
					val.put(DBHelper.FIELD_NEWS_VIDEOID, news.videoId);
					result=db.insert(DBHelper.TABLE_NEWS, null, val);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 修改新闻表数据
	 * @param news 对象
	 * @return 影响结果集
	 */
	public int updateNews(News news){
		// Rows are matched on the local id column, not on nid, so news.id must come from a row
		// read back by getNewsPageList or getNewsByNid. The nid column itself is rewritten as
		// well. The result is the number of rows changed: 0 when no id matches or an exception is
		// caught.
		int result=0;
		try{
			SQLiteDatabase db=helper.getWritableDatabase();
			ContentValues val=new ContentValues();
			val.put(DBHelper.FIELD_NEWS_ADMINID, news.adminId);
			val.put(DBHelper.FIELD_NEWS_NID, news.nid);
			val.put(DBHelper.FIELD_NEWS_AUTHOR, news.author);
			val.put(DBHelper.FIELD_NEWS_CID, news.cid);
			val.put(DBHelper.FIELD_NEWS_COMMENTCOUNT, news.commentCount);
			val.put(DBHelper.FIELD_NEWS_CONTENT, news.content);
			val.put(DBHelper.FIELD_NEWS_COUNT, news.count);
			val.put(DBHelper.FIELD_NEWS_COVERIMG, news.coverImg);
			val.put(DBHelper.FIELD_NEWS_DATATIME, news.dataTime);
			val.put(DBHelper.FIELD_NEWS_DOWN, news.down);
			val.put(DBHelper.FIELD_NEWS_HEATRATE, news.heatrate);
			val.put(DBHelper.FIELD_NEWS_IMAGECATEGORYID, news.imageCategoryId);
			val.put(DBHelper.FIELD_NEWS_KEYWORD, news.keyword);
			val.put(DBHelper.FIELD_NEWS_STATUS, news.status);
			val.put(DBHelper.FIELD_NEWS_SUBJECTID, news.subjectId);
			val.put(DBHelper.FIELD_NEWS_SUMMARY, news.summary);
			val.put(DBHelper.FIELD_NEWS_TITLE, news.title);
			val.put(DBHelper.FIELD_NEWS_TYPE, news.type);
			val.put(DBHelper.FIELD_NEWS_UP, news.up);
			val.put(DBHelper.FIELD_NEWS_VIDEOID, news.videoId);
			result=db.update(DBHelper.TABLE_NEWS, val, DBHelper.FIELD_NEWS_ID+"=?", new String[]{ news.id+"" });
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取本地新闻集合
	 * @param pageCount 每页条数
	 * @param page 页码
	 * @return 新闻集合
	 */
	public ArrayList<News> getNewsPageList(int pageCount,int page){
		// Returned empty, never null, when no row falls in the page or an exception is caught.
		ArrayList<News> list=new ArrayList<News>();
		try{
			SQLiteDatabase db=helper.getReadableDatabase();
			StringBuilder sql=new StringBuilder();
			sql.append("select * from ").append(DBHelper.TABLE_NEWS);
			sql.append(" order by ").append(DBHelper.FIELD_NEWS_ID).append(" desc ");
			sql.append(" limit ").append("?,?");
			// Pages are counted from 1, and the offset is (page-1)*pageCount. For example,
			// pageCount 20 and page 3 bind offset "40" and limit "20", which returns the 41st to
			// 60th rows in descending id order.
			Cursor cursor=db.rawQuery(sql.toString(),new String[]{ (page-1)*pageCount+"",pageCount+"" });
			if(cursor!=null){
				// Column positions are looked up once per cursor and reused for every row, instead
				// of being resolved by name inside the loop.
				int index_id=cursor.getColumnIndex(DBHelper.FIELD_NEWS_ID);
				int index_nid=cursor.getColumnIndex(DBHelper.FIELD_NEWS_NID);
				int index_adminId=cursor.getColumnIndex(DBHelper.FIELD_NEWS_ADMINID);
				int index_author=cursor.getColumnIndex(DBHelper.FIELD_NEWS_AUTHOR);
				int index_cid=cursor.getColumnIndex(DBHelper.FIELD_NEWS_CID);
				int index_commentCount=cursor.getColumnIndex(DBHelper.FIELD_NEWS_COMMENTCOUNT);
				int index_conetent=cursor.getColumnIndex(DBHelper.FIELD_NEWS_CONTENT);
				int index_count=cursor.getColumnIndex(DBHelper.FIELD_NEWS_COUNT);
				int index_coverImg=cursor.getColumnIndex(DBHelper.FIELD_NEWS_COVERIMG);
				int index_dataTime=cursor.getColumnIndex(DBHelper.FIELD_NEWS_DATATIME);
				int index_down=cursor.getColumnIndex(DBHelper.FIELD_NEWS_DOWN);
				int index_heatrate=cursor.getColumnIndex(DBHelper.FIELD_NEWS_HEATRATE);
				int index_imagecategory=cursor.getColumnIndex(DBHelper.FIELD_NEWS_IMAGECATEGORYID);
				int index_keyword=cursor.getColumnIndex(DBHelper.FIELD_NEWS_KEYWORD);
				int index_status=cursor.getColumnIndex(DBHelper.FIELD_NEWS_STATUS);
				int index_subjectid=cursor.getColumnIndex(DBHelper.FIELD_NEWS_SUBJECTID);
				int index_summary=cursor.getColumnIndex(DBHelper.FIELD_NEWS_SUMMARY);
				int index_title=cursor.getColumnIndex(DBHelper.FIELD_NEWS_TITLE);
				int index_type=cursor.getColumnIndex(DBHelper.FIELD_NEWS_TYPE);
				int index_up=cursor.getColumnIndex(DBHelper.FIELD_NEWS_UP);
				int index_videoId=cursor.getColumnIndex(DBHelper.FIELD_NEWS_VIDEOID);
				while(cursor.moveToNext()){
					News news=new News();
					news.id=cursor.getLong(index_id);
					news.nid=cursor.getLong(index_nid);
					news.adminId=cursor.getLong(index_adminId);
					news.author=cursor.getString(index_author);
					news.cid=cursor.getLong(index_cid);
					news.commentCount=cursor.getLong(index_commentCount);
					news.content=cursor.getString(index_conetent);
					news.count=cursor.getLong(index_count);
					news.coverImg=cursor.getString(index_coverImg);
					news.dataTime=cursor.getString(index_dataTime);
					news.down=cursor.getLong(index_down);
					news.heatrate=cursor.getLong(index_heatrate);
					news.imageCategoryId=cursor.getLong(index_imagecategory);
					news.keyword=cursor.getString(index_keyword);
					news.status=cursor.getLong(index_status);
					news.subjectId=cursor.getLong(index_subjectid);
					news.summary=cursor.getString(index_summary);
					news.title=cursor.getString(index_title);
					news.type=cursor.getLong(index_type);
					news.up=cursor.getLong(index_up);
					news.videoId=cursor.getLong(index_videoId);
					list.add(news);
				}
				cursor.close();
				return list;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 通过nid获取实体对象
	 * @param nid 新闻 nid
	 * @return 新闻对象
	 */
	public News getNewsByNid(long nid){
		// Stays null when no row has this nid.
		News news=null;
		SQLiteDatabase db=helper.getReadableDatabase();
		StringBuilder sql=new StringBuilder();
		sql.append("select * from ").append(DBHelper.TABLE_NEWS);
		sql.append(" where ").append(DBHelper.FIELD_NEWS_NID).append("=?");
		// Unlike getNewsPageList, this method has no try/catch, so a database error reaches the
		// caller.
		Cursor cursor=db.rawQuery(sql.toString(), new String[]{ nid+"" });
		if(cursor!=null){
			int index_id=cursor.getColumnIndex(DBHelper.FIELD_NEWS_ID);
			int index_nid=cursor.getColumnIndex(DBHelper.FIELD_NEWS_NID);
			int index_adminId=cursor.getColumnIndex(DBHelper.FIELD_NEWS_ADMINID);
			int index_author=cursor.getColumnIndex(DBHelper.FIELD_NEWS_AUTHOR);
			int index_cid=cursor.getColumnIndex(DBHelper.FIELD_NEWS_CID);
			int index_commentCount=cursor.getColumnIndex(DBHelper.FIELD_NEWS_COMMENTCOUNT);
			int index_conetent=cursor.getColumnIndex(DBHelper.FIELD_NEWS_CONTENT);
			int index_count=cursor.getColumnIndex(DBHelper.FIELD_NEWS_COUNT);
			int index_coverImg=cursor.getColumnIndex(DBHelper.FIELD_NEWS_COVERIMG);
			int index_dataTime=cursor.getColumnIndex(DBHelper.FIELD_NEWS_DATATIME);
			int index_down=cursor.getColumnIndex(DBHelper.FIELD_NEWS_DOWN);
			int index_heatrate=cursor.getColumnIndex(DBHelper.FIELD_NEWS_HEATRATE);
			int index_imagecategory=cursor.getColumnIndex(DBHelper.FIELD_NEWS_IMAGECATEGORYID);
			int index_keyword=cursor.getColumnIndex(DBHelper.FIELD_NEWS_KEYWORD);
			int index_status=cursor.getColumnIndex(DBHelper.FIELD_NEWS_STATUS);
			int index_subjectid=cursor.getColumnIndex(DBHelper.FIELD_NEWS_SUBJECTID);
			int index_summary=cursor.getColumnIndex(DBHelper.FIELD_NEWS_SUMMARY);
			int index_title=cursor.getColumnIndex(DBHelper.FIELD_NEWS_TITLE);
			int index_type=cursor.getColumnIndex(DBHelper.FIELD_NEWS_TYPE);
			int index_up=cursor.getColumnIndex(DBHelper.FIELD_NEWS_UP);
			int index_videoId=cursor.getColumnIndex(DBHelper.FIELD_NEWS_VIDEOID);
			// Only the first row is read. addNews refuses a second row for the same nid, so at
			// most one row is expected here.
			if(cursor.moveToNext()){
				news=new News();
				news.id=cursor.getLong(index_id);
				news.nid=cursor.getLong(index_nid);
				news.adminId=cursor.getLong(index_adminId);
				news.author=cursor.getString(index_author);
				news.cid=cursor.getLong(index_cid);
				news.commentCount=cursor.getLong(index_commentCount);
				news.content=cursor.getString(index_conetent);
				news.count=cursor.getLong(index_count);
				news.coverImg=cursor.getString(index_coverImg);
				news.dataTime=cursor.getString(index_dataTime);
				news.down=cursor.getLong(index_down);
				news.heatrate=cursor.getLong(index_heatrate);
				news.imageCategoryId=cursor.getLong(index_imagecategory);
				news.keyword=cursor.getString(index_keyword);
				news.status=cursor.getLong(index_status);
				news.subjectId=cursor.getLong(index_subjectid);
				news.summary=cursor.getString(index_summary);
				news.title=cursor.getString(index_title);
				news.type=cursor.getLong(index_type);
				news.up=cursor.getLong(index_up);
				news.videoId=cursor.getLong(index_videoId);
			}
			cursor.close();
		}
		return news;
	}
	
	public void destory(){
		// Only drops this instance's reference; nothing is closed here. Any later call on this
		// service throws NullPointerException.
		helper=null;
	}
}
