/*
 * Stores entries for an index list in SQLite, each holding a picture URI, sort value and title
 * plus the nid of the news item it points to. Entries are added, rewritten by their id, or wiped
 * all at once by clearIndex. They are read back by joining with the news table on that nid, so
 * each Indexs carries a filled News. All methods share the DBHelper obtained in the constructor.
 */
package com.renrania.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrania.entity.Indexs;
import com.renrania.entity.News;

import java.util.ArrayList;

public class IndexDBService {
	private DBHelper helper;

	public IndexDBService(Context context) {
		helper = DBHelper.getInstance(context);
	}

	/**
	 * Returns the new row id, -1 if SQLite rejects the insert, or 0 when an exception such as one
	 * from a null item.news is caught and printed.
	 */
	public long addIndex(Indexs item) {
		long id = 0;
		try {

			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues val = new ContentValues();
			// Stores the news item's nid as the reference, which getIndexsWithNewsList joins on.
			val.put(DBHelper.FIELD_INDEX_NEWID, item.news.nid);
			val.put(DBHelper.FIELD_INDEX_PICURL, item.picUri);
			val.put(DBHelper.FIELD_INDEX_SORT, item.sort);
			val.put(DBHelper.FIELD_INDEX_TITLE, item.title);

			id = db.insert(DBHelper.TABLE_INDEX, null, val);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Overwrites all four stored columns of the rows whose id equals item.id and returns how many
	 * rows changed. The result is 0 when no row has that id or when an exception was caught.
	 */
	public int updateIndex(Indexs item) {
		int result = 0;
		try {

			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues val = new ContentValues();
			val.put(DBHelper.FIELD_INDEX_NEWID, item.news.nid);
			val.put(DBHelper.FIELD_INDEX_PICURL, item.picUri);
			val.put(DBHelper.FIELD_INDEX_SORT, item.sort);
			val.put(DBHelper.FIELD_INDEX_TITLE, item.title);

			result = db.update(
					DBHelper.TABLE_INDEX,
					val,
					new StringBuilder(DBHelper.FIELD_INDEX_ID).append("=?")
							.toString(), new String[] { "" + item.id });

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Deletes every row of the index table in one transaction. If execSQL throws, the transaction
	 * ends without being marked successful, so nothing is removed, and the error is only printed.
	 */
	public void clearIndex() {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ").append(DBHelper.TABLE_INDEX);
			db.beginTransaction();
			db.execSQL(sql.toString());
			db.setTransactionSuccessful();
		} catch (Exception e) {			
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

	}
	
	/**
	 * Builds one Indexs per index row whose news id matches a news row's nid; index entries
	 * without a stored news row are omitted. The sort value is copied into each item, but the
	 * query has no ORDER BY, so the list is not ordered by it. There is no try block, so query
	 * errors reach the caller. An empty result gives an empty list.
	 */
	public ArrayList<Indexs> getIndexsWithNewsList() {
		ArrayList<Indexs> datas = new ArrayList<Indexs>();
		SQLiteDatabase db = helper.getReadableDatabase();
		
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(DBHelper.TABLE_INDEX);
		sql.append(",").append(DBHelper.TABLE_NEWS);
		// The join columns are qualified with the full table names, not aliases, so both sides of
		// the equality are unambiguous.
		sql.append(" where ").append(DBHelper.TABLE_NEWS).append(".").append(DBHelper.FIELD_NEWS_NID).append("=").append(DBHelper.TABLE_INDEX).append(".").append(DBHelper.FIELD_INDEX_NEWID);
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if(cursor != null){
			// Column positions are looked up once and reused for each row in the loop.
			int index_indexs_id = cursor.getColumnIndex(DBHelper.FIELD_INDEX_ID);
			int index_indexs_picUlr = cursor.getColumnIndex(DBHelper.FIELD_INDEX_PICURL);
			int index_indexs_sort = cursor.getColumnIndex(DBHelper.FIELD_INDEX_SORT);
			int index_indexs_title = cursor.getColumnIndex(DBHelper.FIELD_INDEX_TITLE);
			
			int index_news_adminId = cursor.getColumnIndex(DBHelper.FIELD_NEWS_ADMINID);
			int index_news_id = cursor.getColumnIndex(DBHelper.FIELD_NEWS_ID);
			int index_news_nid = cursor.getColumnIndex(DBHelper.FIELD_NEWS_NID);
			int index_news_author = cursor.getColumnIndex(DBHelper.FIELD_NEWS_AUTHOR);
			int index_news_cid = cursor.getColumnIndex(DBHelper.FIELD_NEWS_CID);
			int index_news_commentCount = cursor.getColumnIndex(DBHelper.FIELD_NEWS_COMMENTCOUNT);
			int index_news_content = cursor.getColumnIndex(DBHelper.FIELD_NEWS_CONTENT);
			int index_news_count = cursor.getColumnIndex(DBHelper.FIELD_NEWS_COUNT);
			int index_news_coverImg = cursor.getColumnIndex(DBHelper.FIELD_NEWS_COVERIMG);
			int index_news_dateTime = cursor.getColumnIndex(DBHelper.FIELD_NEWS_DATATIME);
			int index_news_down = cursor.getColumnIndex(DBHelper.FIELD_NEWS_DOWN);
			int index_news_heatrate = cursor.getColumnIndex(DBHelper.FIELD_NEWS_HEATRATE);
			int index_news_imagecategoryId = cursor.getColumnIndex(DBHelper.FIELD_NEWS_IMAGECATEGORYID);
			int index_news_keyword = cursor.getColumnIndex(DBHelper.FIELD_NEWS_KEYWORD);
			int index_news_status = cursor.getColumnIndex(DBHelper.FIELD_NEWS_STATUS);
			int index_news_subjectId = cursor.getColumnIndex(DBHelper.FIELD_NEWS_SUBJECTID);
			int index_news_summary = cursor.getColumnIndex(DBHelper.FIELD_NEWS_SUMMARY);
			int index_news_title = cursor.getColumnIndex(DBHelper.FIELD_NEWS_TITLE);
			int index_news_type = cursor.getColumnIndex(DBHelper.FIELD_NEWS_TYPE);
			int index_news_up = cursor.getColumnIndex(DBHelper.FIELD_NEWS_UP);
			int index_news_videoId = cursor.getColumnIndex(DBHelper.FIELD_NEWS_VIDEOID);
			
			while(cursor.moveToNext()){
				Indexs indexs =new Indexs();
				indexs.id=cursor.getLong(index_indexs_id);
				indexs.picUri=cursor.getString(index_indexs_picUlr);
				indexs.sort=cursor.getLong(index_indexs_sort);
				indexs.title=cursor.getString(index_indexs_title);
				
				News news = new News();
				news.adminId = cursor.getLong(index_news_adminId);
				news.author = cursor.getString(index_news_author);
				news.nid = cursor.getLong(index_news_nid);
				news.cid = cursor.getLong(index_news_cid);
				news.commentCount = cursor.getLong(index_news_commentCount);
				news.content = cursor.getString(index_news_content);
				news.count = cursor.getLong(index_news_count);
				news.coverImg = cursor.getString(index_news_coverImg);
				news.dataTime = cursor.getString(index_news_dateTime);
				news.down = cursor.getLong(index_news_down);
				news.heatrate = cursor.getLong(index_news_heatrate);
				news.id = cursor.getLong(index_news_id);
				news.nid = cursor.getLong(index_news_nid);
				news.imageCategoryId = cursor.getLong(index_news_imagecategoryId);
				news.keyword = cursor.getString(index_news_keyword);
				news.status = cursor.getLong(index_news_status);
				news.subjectId = cursor.getLong(index_news_subjectId);
				news.summary = cursor.getString(index_news_summary);
				news.title = cursor.getString(index_news_title);
				news.type = cursor.getLong(index_news_type);
				news.up = cursor.getLong(index_news_up);
				news.videoId = cursor.getLong(index_news_videoId);
				
				// Each entry gets its own News built from its joined row, so two entries pointing
				// at one nid hold separate objects.
				indexs.news = news;
				
				datas.add(indexs);
				
			}
			// The cursor is closed only after the loop has read every row.
			cursor.close();
		}
		
		return datas;
	}

}
