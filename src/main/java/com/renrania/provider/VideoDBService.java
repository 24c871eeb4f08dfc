/*
 * Stores and reads video records in the videos table of the SQLite database reached through the
 * DBHelper instance. Both write methods copy the same five fields of a Videos object into
 * ContentValues, and both reads map every column back into new Videos objects. The write methods
 * catch any exception and return 0, while the two queries let database errors reach the caller.
 */
package com.renrania.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrania.entity.Videos;

import java.util.ArrayList;

public class VideoDBService {

	/**
	 * Obtained through DBHelper.getInstance rather than constructed here; every method asks it for
	 * a database on each call.
	 */
	private DBHelper helper;
	
	public VideoDBService(Context c) {
		helper = DBHelper.getInstance(c);
	}
	
	/**
	 * 保存视频
	 * @param video
	 */
	public Long addVideos(Videos video){
		// Stays 0 when an exception is caught; SQLiteDatabase.insert itself returns the new row
		// id, or -1 when the insert fails without throwing.
		long result=0;
		try{
			SQLiteDatabase db=helper.getWritableDatabase();
			ContentValues values=new ContentValues();
			values.put(DBHelper.FIELD_VIDEOS_COVERIMG,video.coverImg);
			values.put(DBHelper.FIELD_VIDEOS_DATE, video.date);
			values.put(DBHelper.FIELD_VIDEOS_FILENAME, video.fileName);
			values.put(DBHelper.FIELD_VIDEOS_SUBJECTPARTID, video.subjectPartId);
			values.put(DBHelper.FIELD_VIDEOS_TITLE, video.title);
		
			result = db.insert(DBHelper.TABLE_VIDEOS, null, values);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * 更新视频
	 * @param video
	 * @return
	 */
	public int updateVideo(Videos video){
		// Number of rows changed; it is 0 both when no row has video.id and when an exception is
		// caught, so callers cannot tell these apart.
		int result=0;
		try{
			SQLiteDatabase db=helper.getWritableDatabase();
			ContentValues values=new ContentValues();
			values.put(DBHelper.FIELD_VIDEOS_COVERIMG,video.coverImg);
			values.put(DBHelper.FIELD_VIDEOS_DATE, video.date);
			values.put(DBHelper.FIELD_VIDEOS_FILENAME, video.fileName);
			values.put(DBHelper.FIELD_VIDEOS_SUBJECTPARTID, video.subjectPartId);
			values.put(DBHelper.FIELD_VIDEOS_TITLE, video.title);
		
			// Matches on id only, and all five other columns are overwritten, so null fields of
			// video are written as SQL NULL.
			result=db.update(DBHelper.TABLE_VIDEOS, values, DBHelper.FIELD_VIDEOS_ID+"=?",new String[]{video.id+""});
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 按照科目部件ID查找对应的视频列表
	 * @param subjectPartId
	 * @return
	 */
	public ArrayList<Videos> getVideosPageListBySubjectPartId(int pageSize, int currentPage,int subjectPartId){
		ArrayList<Videos> list=new ArrayList<Videos>();
		
		SQLiteDatabase db=helper.getReadableDatabase();
		StringBuilder sb=new StringBuilder();
		sb.append("select * from ").append(DBHelper.TABLE_VIDEOS);
		sb.append(" where ").append(DBHelper.FIELD_VIDEOS_SUBJECTPARTID).append("=?");
		sb.append(" limit ?,? ");
		
		// currentPage counts from 1: the offset is (currentPage-1)*pageSize, so pageSize 10 and
		// currentPage 3 bind offset 20 and limit 10, returning rows 21 to 30; with no ORDER BY the
		// row order is whatever SQLite returns.
		Cursor cursor=db.rawQuery(sb.toString(), new String[]{subjectPartId+"",(currentPage-1)*pageSize+"",pageSize+""});
		if(cursor!=null){
			// Column indexes are looked up once before the loop instead of once per row.
			int index_id=cursor.getColumnIndex(DBHelper.FIELD_VIDEOS_ID);
			int index_coverImg=cursor.getColumnIndex(DBHelper.FIELD_VIDEOS_COVERIMG);
			int index_date=cursor.getColumnIndex(DBHelper.FIELD_VIDEOS_DATE);
			int index_fileName=cursor.getColumnIndex(DBHelper.FIELD_VIDEOS_FILENAME);
			int index_subjectPartId=cursor.getColumnIndex(DBHelper.FIELD_VIDEOS_SUBJECTPARTID);
			int index_title=cursor.getColumnIndex(DBHelper.FIELD_VIDEOS_TITLE);
		
			while(cursor.moveToNext()){
				Videos video=new Videos();
				video.id=cursor.getLong(index_id);
				video.coverImg=cursor.getString(index_coverImg);
				video.date=cursor.getString(index_date);
				video.fileName=cursor.getString(index_fileName);
				video.subjectPartId=cursor.getLong(index_subjectPartId);
				video.title=cursor.getString(index_title);
				
				list.add(video);
			}
			
			cursor.close();
		}
		// Empty, not null, when no video belongs to the subject part or the page lies past the
		// last row.
		return list;
	}
	
	/**
	 * 按照视频ID获取视频对象
	 * @param videoId
	 * @return
	 */
	public Videos getVideosById(int videoId){
		// Returned as null when no row has this id.
		Videos video=null;
		
		SQLiteDatabase db=helper.getReadableDatabase();
		StringBuilder sb=new StringBuilder();
		sb.append("select * from ").append(DBHelper.TABLE_VIDEOS);
		sb.append(" where ").append(DBHelper.FIELD_VIDEOS_ID).append("=?");
		
		Cursor cursor=db.rawQuery(sb.toString(), new String[]{videoId+""});
		if(cursor!=null){
			int index_id=cursor.getColumnIndex(DBHelper.FIELD_VIDEOS_ID);
			int index_coverImg=cursor.getColumnIndex(DBHelper.FIELD_VIDEOS_COVERIMG);
			int index_date=cursor.getColumnIndex(DBHelper.FIELD_VIDEOS_DATE);
			int index_fileName=cursor.getColumnIndex(DBHelper.FIELD_VIDEOS_FILENAME);
			int index_subjectPartId=cursor.getColumnIndex(DBHelper.FIELD_VIDEOS_SUBJECTPARTID);
			int index_title=cursor.getColumnIndex(DBHelper.FIELD_VIDEOS_TITLE);
		
			// Only the first row is read, if there is one.
			if(cursor.moveToNext()){
				video=new Videos();
				video.id=cursor.getLong(index_id);
				video.coverImg=cursor.getString(index_coverImg);
				video.date=cursor.getString(index_date);
				video.fileName=cursor.getString(index_fileName);
				video.subjectPartId=cursor.getLong(index_subjectPartId);
				video.title=cursor.getString(index_title);
			}
			
			cursor.close();
		}
		return video;
	}
	
}
