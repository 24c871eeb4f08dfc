/*
 * Reads and writes the category table through the shared DBHelper instance taken from the context.
 * Inserts and updates write cover image, name and sort from a Categorys object, and updates match
 * the row by that object's id. Clearing deletes every row inside a transaction, and listing reads
 * all rows back into new Categorys objects. Each method catches and prints its own exceptions
 * instead of throwing, so callers get a default result rather than an error.
 */
package com.renrania.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrania.entity.Categorys;

import java.util.ArrayList;

public class CategoryDBService {
	private DBHelper helper;

	public CategoryDBService(Context context) {
		helper = DBHelper.getInstance(context);
	}

	/**
	 * 添加新的分类到本地
	 */
	public Long addCategory(Categorys category) {
		// Stays 0 if an exception is thrown; otherwise holds SQLite's insert result, which is the
		// new row id or -1 when the insert fails.
		Long result = 0L;
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues val = new ContentValues();
			val.put(DBHelper.FIELD_CATEGORY_COVERIMG, category.coverImg);
			val.put(DBHelper.FIELD_CATEGORY_NAME, category.name);
			val.put(DBHelper.FIELD_CATEGORY_SORT, category.sort);
			result = db.insert(DBHelper.TABLE_CATEGORY, null, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 清除本地分类
	 */
	public void clearCategory() {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ");
			sql.append(DBHelper.TABLE_CATEGORY);
			// The delete runs in a transaction; endTransaction in the finally block commits only
			// if setTransactionSuccessful was reached, and rolls back otherwise.
			db.beginTransaction();
			db.execSQL(sql.toString());
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();// 提交事务
		}

	}

	public void updateCategory(Categorys category) {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues val = new ContentValues();
			val.put(DBHelper.FIELD_CATEGORY_COVERIMG, category.coverImg);
			val.put(DBHelper.FIELD_CATEGORY_NAME, category.name);
			val.put(DBHelper.FIELD_CATEGORY_SORT, category.sort);
			// Only the row whose id equals category.id is changed; the affected-row count is
			// discarded, so an unknown id changes nothing and reports nothing.
			db.update(DBHelper.TABLE_CATEGORY, val, DBHelper.FIELD_CATEGORY_ID
					+ "=?", new String[] { category.id + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取本地分类列表
	 */
	public ArrayList<Categorys> getCategorysList() {
		ArrayList<Categorys> list = new ArrayList<Categorys>();
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			StringBuilder sql = new StringBuilder();
			sql.append("select * from ");
			sql.append(DBHelper.TABLE_CATEGORY);
			Cursor cursor = db.rawQuery(sql.toString(), null);
			if (cursor != null) {
				// Column indexes are resolved once by name before the loop, so the column order of
				// select * does not matter.
				int index_id = cursor
						.getColumnIndex(DBHelper.FIELD_CATEGORY_ID);
				int index_coverImg = cursor
						.getColumnIndex(DBHelper.FIELD_CATEGORY_COVERIMG);
				int index_name = cursor
						.getColumnIndex(DBHelper.FIELD_CATEGORY_NAME);
				int index_sort = cursor
						.getColumnIndex(DBHelper.FIELD_CATEGORY_SORT);
				while (cursor.moveToNext()) {
					Categorys category = new Categorys();
					category.coverImg = cursor.getString(index_coverImg);
					category.id = cursor.getLong(index_id);
					category.name = cursor.getString(index_name);
					category.sort = cursor.getLong(index_sort);
					list.add(category);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Empty when the table has no rows; if an exception interrupts the loop, the rows read
		// before it are returned.
		return list;
	}

}
