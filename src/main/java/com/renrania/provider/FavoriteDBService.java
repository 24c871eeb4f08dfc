/*
 * Keeps a local list of favorited news items in SQLite, each favorite row pointing at a news row
 * by its nid and optionally carrying a user's server id. Adds go through isExistsFav first, so a
 * news id that is already stored is not inserted again. Deletes work either by the favorite row's
 * id or by news id, inside a transaction. The two readers join the favorite table with the news
 * table on that nid and rebuild a Favorites holding a filled News for each matching pair. All
 * methods share the one DBHelper obtained in the constructor.
 */
package com.renrania.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.renrania.entity.Favorites;
import com.renrania.entity.News;

import java.util.ArrayList;

public class FavoriteDBService {

	/**
	 * Source of the readable and writable databases used by every method, set once in the
	 * constructor from DBHelper.getInstance.
	 */
	private DBHelper helper;

	public FavoriteDBService(Context context) {
		helper = DBHelper.getInstance(context);
	}

	/**
	 * Returns the row id from insert, -1 if SQLite rejects the row, or 0 when the news id is
	 * already favorited or an exception is caught, since id starts at 0 and the catch leaves it
	 * there. The result is boxed to Long but is never null.
	 */
	public Long addFavorite(Favorites fav) {
		long id = 0;
		try {
			// The duplicate check compares only the news id, so the same news saved for a
			// different user is still treated as present and skipped.
			if (!isExistsFav(fav)) {
				SQLiteDatabase db = helper.getWritableDatabase();
				ContentValues val = new ContentValues();
				val.put(DBHelper.FIELD_FAVORITE_NEWSID, fav.news.nid);
				// Without a user, the user-id column is left out of the insert and gets whatever
				// default the table defines.
				if (fav.user != null) {
					val.put(DBHelper.FIELD_FAVORITE_USERID, fav.user.serverId);
				}
				id = db.insert(DBHelper.TABLE_FAVORITE, null, val);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Counts favorite rows whose news id equals news_fav.news.nid and returns true for a count of
	 * one or more; two stored rows for nid 7 give num 2 and true. The user is not compared. Unlike
	 * addFavorite, this method has no try block, so database errors reach the caller.
	 */
	public boolean isExistsFav(Favorites news_fav) {
		boolean flag = false;
		int num = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select count(*) from ").append(DBHelper.TABLE_FAVORITE);
		sql.append(" where ").append(DBHelper.FIELD_FAVORITE_NEWSID)
				.append("=?");
		// The nid is converted to text because rawQuery takes String selection arguments.
		Cursor cursor = db.rawQuery(sql.toString(), new String[] { ""
				+ news_fav.news.nid });
		if (cursor != null && cursor.moveToNext()) {
			num = cursor.getInt(0);
		}
		// The cursor is closed whether or not a row was read, before the count is examined.
		if (cursor != null) {
			cursor.close();
		}
		if (num > 0) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Deletes the favorite whose id column matches. If execSQL throws, setTransactionSuccessful is
	 * skipped and endTransaction in finally rolls the delete back; the exception is only printed.
	 * An id with no row deletes nothing and raises no error.
	 */
	public void delFavorite(long id) {
		// Opened outside the try so that finally always has a database on which to end the
		// transaction; a failure to open reaches the caller.
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ").append(DBHelper.TABLE_FAVORITE);
			sql.append(" where ").append(DBHelper.FIELD_FAVORITE_ID).append("=?");
			db.beginTransaction();
			db.execSQL(sql.toString(), new Object[] { id });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

	}
	
	/**
	 * Removes every favorite row for the given news id, regardless of user. Only SQLException is
	 * caught here, so any other runtime exception ends the transaction in finally without
	 * committing and then propagates.
	 */
	public void delFavoriteFromNid(long nid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ").append(DBHelper.TABLE_FAVORITE);
			sql.append(" where ").append(DBHelper.FIELD_FAVORITE_NEWSID).append("=?");
			db.beginTransaction();
			db.execSQL(sql.toString(), new Object[] { nid });
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Returns one Favorites per favorite row that has a matching news row, using an implicit inner
	 * join on favorite news id equals news nid; favorites whose news row is absent are left out.
	 * There is no ORDER BY, so rows come back in whatever order SQLite yields. Any exception is
	 * printed and the list built so far, possibly empty, is returned.
	 */
	public ArrayList<Favorites> getFavorites(){
		ArrayList<Favorites> datas = new ArrayList<Favorites>();
		try{
			SQLiteDatabase db = helper.getReadableDatabase();
			StringBuilder sql=new StringBuilder();
			sql.append("select * from ").append(DBHelper.TABLE_FAVORITE);
			// The aliases a and b let the where clause qualify the two join columns.
			sql.append(" a,").append(DBHelper.TABLE_NEWS).append(" b");
			sql.append(" where  a.").append(DBHelper.FIELD_FAVORITE_NEWSID).append("=b.");
			sql.append(DBHelper.FIELD_NEWS_NID);
			Cursor cursor = db.rawQuery(sql.toString(), null);
			if (cursor != null) {
				// Column positions are resolved once before the loop and reused for every row.
				int index_fav_id = cursor
						.getColumnIndex(DBHelper.FIELD_FAVORITE_ID);
				int index_fav_newsId = cursor
						.getColumnIndex(DBHelper.FIELD_FAVORITE_NEWSID);
				int index_fav_userId = cursor
						.getColumnIndex(DBHelper.FIELD_FAVORITE_USERID);

				int index_news_adminId = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_ADMINID);
				int index_news_id = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_ID);
				int index_news_nid = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_NID);
				int index_news_author = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_AUTHOR);
				int index_news_cid = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_CID);
				int index_news_commentCount = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_COMMENTCOUNT);
				int index_news_content = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_CONTENT);
				int index_news_count = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_COUNT);
				int index_news_coverImg = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_COVERIMG);
				int index_news_dateTime = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_DATATIME);
				int index_news_down = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_DOWN);
				int index_news_heatrate = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_HEATRATE);
				int index_news_imagecategoryId = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_IMAGECATEGORYID);
				int index_news_keyword = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_KEYWORD);
				int index_news_status = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_STATUS);
				int index_news_subjectId = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_SUBJECTID);
				int index_news_summary = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_SUMMARY);
				int index_news_title = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_TITLE);
				int index_news_type = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_TYPE);
				int index_news_up = cursor.getColumnIndex(DBHelper.FIELD_NEWS_UP);
				int index_news_videoId = cursor
						.getColumnIndex(DBHelper.FIELD_NEWS_VIDEOID);

				while (cursor.moveToNext()) {
					// Only the favorite id and its news are filled in; the user is not assigned
					// here.
					Favorites fav = new Favorites();
					fav.id = cursor.getLong(index_fav_id);

					News news = new News();
					news.adminId = cursor.getLong(index_news_adminId);
					news.author = cursor.getString(index_news_author);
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
					news.imageCategoryId = cursor
							.getLong(index_news_imagecategoryId);
					news.keyword = cursor.getString(index_news_keyword);
					news.status = cursor.getLong(index_news_status);
					news.subjectId = cursor.getLong(index_news_subjectId);
					news.summary = cursor.getString(index_news_summary);
					news.title = cursor.getString(index_news_title);
					news.type = cursor.getLong(index_news_type);
					news.up = cursor.getLong(index_news_up);
					news.videoId = cursor.getLong(index_news_videoId);

					fav.news = news;
					datas.add(fav);
				}
				cursor.close();
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		return datas;
	}
	
	/**
	 * Looks up the favorite for one news id using the same join as getFavorites, and returns null
	 * when no row matches. There is no try block, so query errors propagate to the caller.
	 */
	public Favorites getFavoritesByNid(long nid){
		Favorites fav = null;
		SQLiteDatabase db=helper.getReadableDatabase();
		StringBuilder sql=new StringBuilder();
		sql.append("select * from ").append(DBHelper.TABLE_FAVORITE).append(" a ,").append(DBHelper.TABLE_NEWS).append(" b ");	
		sql.append(" where b.").append(DBHelper.FIELD_NEWS_NID).append("=").append("a.").append(DBHelper.FIELD_FAVORITE_NEWSID);
		// Narrows the joined rows to the requested nid, which is bound as a string argument.
		sql.append(" and ").append(DBHelper.FIELD_FAVORITE_NEWSID).append("=?");
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{nid+""});
		if(cursor != null){
			int index_fav_id = cursor.getColumnIndex(DBHelper.FIELD_FAVORITE_ID);
			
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
			
			// On a fresh cursor, moveToNext moves to the first row, so this branch reads at most
			// one match even if several exist.
			if(cursor.moveToNext()){
				fav = new Favorites();
				fav.id = cursor.getLong(index_fav_id);
				
				News news = new News();
				news.adminId = cursor.getLong(index_news_adminId);
				news.author = cursor.getString(index_news_author);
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
				
				fav.news = news;
			}
			// Closed after reading, whether or not a row was found.
			cursor.close();
		}
		return fav;
	}
	
}
