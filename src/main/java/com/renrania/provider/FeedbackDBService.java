/*
 * Inserts one feedback record (content, date-time text and title) into the feedback table and
 * returns the new row id, -1 if SQLite rejects the insert, or 0 after a caught and printed
 * exception.
 */
package com.renrania.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renrania.entity.Feedback;

public class FeedbackDBService {

	private DBHelper helper;

	public FeedbackDBService(Context context) {
		helper = DBHelper.getInstance(context);
	}

	public Long addFeedback(Feedback item) {
		long id = 0;
		try {

			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues val = new ContentValues();
			val.put(DBHelper.FIELD_FEEDBACK_CONTENT, item.content);
			val.put(DBHelper.FIELD_FEEDBACK_DATATIME, item.dataTime);
			val.put(DBHelper.FIELD_FEEDBACK_TITLE, item.title);

			id = db.insert(DBHelper.TABLE_FEEDBACK, null, val);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return id;
	}
}
