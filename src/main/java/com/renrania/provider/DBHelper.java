/*
 * Defines the local SQLite schema as string constants and builds it the first time the database
 * file is opened. SQLiteOpenHelper calls onCreate when no database exists yet, and onCreate passes
 * each table to create, which makes an autoincrement integer key plus the listed typed columns.
 * Tables refer to each other only through plain INTEGER columns with no foreign key constraints,
 * so consistency rests on the code that writes them. Callers get the one helper through
 * getInstance and open databases from it.
 */
package com.renrania.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DBHelper
 * 
 * @describe 本地数据库：13 张表的表名、字段名与建表，全应用共用一个实例
 * @package com.renrania.provider
 * 
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper creates this file in the app's database folder on the first
	 * getReadableDatabase or getWritableDatabase call, not in the constructor.
	 */
	private static final String DB_NAME = "renrania.db";
	/**
	 * This number is written into the file when the file is created. onCreate runs only for a new
	 * file, so changing onCreate alone does not alter databases already created at this version.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Column names carry their table's name as a prefix, so they stay unique when the services
	 * join two tables with "select *" and read the columns back by name.
	 */
	// 新闻
	public static final String TABLE_NEWS = "news";
	/**
	 * news_id is the local key that SQLite assigns on insert; rows in indexs and favorite point at
	 * news_nid instead.
	 */
	public static final String FIELD_NEWS_ID = "news_id";
	public static final String FIELD_NEWS_NID = "news_nid";
	public static final String FIELD_NEWS_ADMINID = "news_adminid";
	public static final String FIELD_NEWS_AUTHOR = "news_author";
	public static final String FIELD_NEWS_CID = "news_cid";
	public static final String FIELD_NEWS_COMMENTCOUNT = "news_commentcount";
	public static final String FIELD_NEWS_CONTENT = "news_content";
	public static final String FIELD_NEWS_COUNT = "news_count";
	public static final String FIELD_NEWS_COVERIMG = "news_coverimg";
	/**
	 * Dates are kept as TEXT, so ordering by them is string ordering and matches time order only
	 * when every value uses the same fixed-width format.
	 */
	public static final String FIELD_NEWS_DATATIME = "news_datatime";
	public static final String FIELD_NEWS_DOWN = "news_down";
	public static final String FIELD_NEWS_HEATRATE = "news_heatrate";
	public static final String FIELD_NEWS_IMAGECATEGORYID = "news_imagecategoryid";
	public static final String FIELD_NEWS_KEYWORD = "news_keyword";
	public static final String FIELD_NEWS_STATUS = "news_status";
	public static final String FIELD_NEWS_SUBJECTID = "news_subjectid";
	public static final String FIELD_NEWS_SUMMARY = "news_summary";
	public static final String FIELD_NEWS_TITLE = "news_title";
	public static final String FIELD_NEWS_TYPE = "news_type";
	public static final String FIELD_NEWS_UP = "news_up";
	public static final String FIELD_NEWS_VIDEOID = "news_videoid";

	// 轮播图（"index" 是 SQL 关键字，表名用 indexs）
	public static final String TABLE_INDEX = "indexs";
	/**
	 * The column prefix is the table name "indexs", not the constant name.
	 */
	public static final String FIELD_INDEX_ID = "indexs_id";
	/**
	 * The constant drops the S of "newsid", but the column is indexs_newsid; code must use the
	 * constant rather than retype the name.
	 */
	public static final String FIELD_INDEX_NEWID = "indexs_newsid";
	public static final String FIELD_INDEX_PICURL = "indexs_picurl";
	public static final String FIELD_INDEX_SORT = "indexs_sort";
	public static final String FIELD_INDEX_TITLE = "indexs_title";

	// 收藏
	public static final String TABLE_FAVORITE = "favorite";
	public static final String FIELD_FAVORITE_ID = "favorite_id";
	public static final String FIELD_FAVORITE_NEWSID = "favorite_newsid";
	public static final String FIELD_FAVORITE_USERID = "favorite_userid";

	// 用户（uid 为服务器 id）
	public static final String TABLE_USERS = "users";
	public static final String FIELD_USERS_ID = "users_id";
	public static final String FIELD_USERS_UID = "users_uid";
	public static final String FIELD_USERS_USERNAME = "users_username";
	public static final String FIELD_USERS_NICKNAME = "users_nickname";
	public static final String FIELD_USERS_PWD = "users_pwd";
	public static final String FIELD_USERS_MAIL = "users_mail";
	public static final String FIELD_USERS_AVATOR = "users_avator";
	public static final String FIELD_USERS_AVATOR_LOCAL = "users_avator_local";
	public static final String FIELD_USERS_REGDATE = "users_regdate";
	public static final String FIELD_USERS_SEX = "users_sex";
	public static final String FIELD_USERS_LEVEL = "users_level";
	public static final String FIELD_USERS_TYPE = "users_type";
	public static final String FIELD_USERS_SUMMARY = "users_summary";

	// 评论
	public static final String TABLE_COMMENT = "comment";
	public static final String FIELD_COMMENT_ID = "comment_id";
	/**
	 * This constant has the same spelling gap as FIELD_INDEX_NEWID: the column is comment_newsid.
	 */
	public static final String FIELD_COMMENT_NEWID = "comment_newsid";
	public static final String FIELD_COMMENT_USERID = "comment_userid";
	public static final String FIELD_COMMENT_CONTENT = "comment_content";
	public static final String FIELD_COMMENT_DATATIME = "comment_datatime";
	/**
	 * SQLite has no boolean type, so flags like this are stored as INTEGER values.
	 */
	public static final String FIELD_COMMENT_ALLOW = "comment_allow";

	// 分类
	public static final String TABLE_CATEGORY = "category";
	public static final String FIELD_CATEGORY_ID = "category_id";
	public static final String FIELD_CATEGORY_NAME = "category_name";
	public static final String FIELD_CATEGORY_COVERIMG = "category_coverimg";
	/**
	 * Sort columns are plain integers with no uniqueness, so two rows may share a position.
	 */
	public static final String FIELD_CATEGORY_SORT = "category_sort";

	// 意见反馈
	public static final String TABLE_FEEDBACK = "feedback";
	public static final String FIELD_FEEDBACK_ID = "feedback_id";
	public static final String FIELD_FEEDBACK_TITLE = "feedback_title";
	public static final String FIELD_FEEDBACK_CONTENT = "feedback_content";
	public static final String FIELD_FEEDBACK_DATATIME = "feedback_datatime";

	// 图集
	public static final String TABLE_NEWSIMAGECATEGORY = "newsimagecategory";
	public static final String FIELD_NEWSIMAGECATEGORY_ID = "newsimagecategory_id";
	public static final String FIELD_NEWSIMAGECATEGORY_NAME = "newsimagecategory_name";
	public static final String FIELD_NEWSIMAGECATEGORY_DATETIME = "newsimagecategory_datetime";
	public static final String FIELD_NEWSIMAGECATEGORY_PICURL = "newsimagecategory_picurl";
	public static final String FIELD_NEWSIMAGECATEGORY_MAINIMGID = "newsimagecategory_mainimgid";
	public static final String FIELD_NEWSIMAGECATEGORY_SUBJECTID = "newsimagecategory_subjectid";

	// 图集图片
	public static final String TABLE_NEWSIMAGE = "newsimage";
	public static final String FIELD_NEWSIMAGE_ID = "newsimage_id";
	public static final String FIELD_NEWSIMAGE_CID = "newsimage_cid";
	public static final String FIELD_NEWSIMAGE_DESCRIPTION = "newsimage_description";
	public static final String FIELD_NEWSIMAGE_FILENAME = "newsimage_filename";
	public static final String FIELD_NEWSIMAGE_SORT = "newsimage_sort";

	// 足迹
	public static final String TABLE_STARTRACE = "startrace";
	public static final String FIELD_STARTRACE_ID = "startrace_id";
	public static final String FIELD_STARTRACE_ADDRESS = "startrace_address";
	public static final String FIELD_STARTRACE_CITY = "startrace_city";
	public static final String FIELD_STARTRACE_CONTENT = "startrace_content";
	public static final String FIELD_STARTRACE_DATETIME = "startrace_datetime";

	// 专题
	public static final String TABLE_SUBJECT = "subject";
	public static final String FIELD_SUBJECT_ID = "subject_id";
	public static final String FIELD_SUBJECT_TITLE = "subject_title";
	public static final String FIELD_SUBJECT_DATE = "subject_date";
	public static final String FIELD_SUBJECT_IMAGE = "subject_image";

	// 专题栏目
	public static final String TABLE_SUBJECTPART = "subjectpart";
	public static final String FIELD_SUBJECTPART_ID = "subjectpart_id";
	public static final String FIELD_SUBJECTPART_SUBJECTID = "subjectpart_subjectid";
	public static final String FIELD_SUBJECTPART_TITLE = "subjectpart_title";
	public static final String FIELD_SUBJECTPART_TYPE = "subjectpart_type";
	public static final String FIELD_SUBJECTPART_SORT = "subjectpart_sort";
	public static final String FIELD_SUBJECTPART_NEWSIDLIST = "subjectpart_newsidlist";

	// 视频
	public static final String TABLE_VIDEOS = "videos";
	public static final String FIELD_VIDEOS_ID = "videos_id";
	public static final String FIELD_VIDEOS_SUBJECTPARTID = "videos_subjectpartid";
	public static final String FIELD_VIDEOS_TITLE = "videos_title";
	public static final String FIELD_VIDEOS_DATE = "videos_date";
	public static final String FIELD_VIDEOS_FILENAME = "videos_filename";
	public static final String FIELD_VIDEOS_COVERIMG = "videos_coverimg";

	/**
	 * getInstance creates this once per process and never releases it, so every caller shares one
	 * helper and the database it keeps open.
	 */
	private static DBHelper instance;

	/**
	 * The constructor is private so that getInstance is the only way to build a helper.
	 */
	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * 获取共用实例
	 */
	public static synchronized DBHelper getInstance(Context context) {
		// The lock on getInstance keeps two threads from building two helpers for the same file.
		if (instance == null) {
			// Holding the application context means the static instance does not keep whichever
			// Activity asked first.
			instance = new DBHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * SQLiteOpenHelper runs this once, inside a transaction, when the file has just been created;
	 * if any statement throws, none of the tables are kept and the next open tries again.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 新闻表：nid 为服务器 id，唯一由 NewsDBService.addNews 保证
		create(db, TABLE_NEWS, FIELD_NEWS_ID, FIELD_NEWS_NID + " INTEGER",
				FIELD_NEWS_ADMINID + " INTEGER", FIELD_NEWS_AUTHOR + " TEXT",
				FIELD_NEWS_CID + " INTEGER", FIELD_NEWS_COMMENTCOUNT + " INTEGER",
				FIELD_NEWS_CONTENT + " TEXT", FIELD_NEWS_COUNT + " INTEGER",
				FIELD_NEWS_COVERIMG + " TEXT", FIELD_NEWS_DATATIME + " TEXT",
				FIELD_NEWS_DOWN + " INTEGER", FIELD_NEWS_HEATRATE + " INTEGER",
				FIELD_NEWS_IMAGECATEGORYID + " INTEGER", FIELD_NEWS_KEYWORD + " TEXT",
				FIELD_NEWS_STATUS + " INTEGER", FIELD_NEWS_SUBJECTID + " INTEGER",
				FIELD_NEWS_SUMMARY + " TEXT", FIELD_NEWS_TITLE + " TEXT",
				FIELD_NEWS_TYPE + " INTEGER", FIELD_NEWS_UP + " INTEGER",
				FIELD_NEWS_VIDEOID + " INTEGER");
		// 轮播图：newsid 与新闻表的 nid 关联
		create(db, TABLE_INDEX, FIELD_INDEX_ID, FIELD_INDEX_NEWID + " INTEGER",
				FIELD_INDEX_PICURL + " TEXT", FIELD_INDEX_SORT + " INTEGER",
				FIELD_INDEX_TITLE + " TEXT");
		// 收藏：newsid 与新闻表的 nid 关联，userid 为用户的服务器 id
		create(db, TABLE_FAVORITE, FIELD_FAVORITE_ID, FIELD_FAVORITE_NEWSID + " INTEGER",
				FIELD_FAVORITE_USERID + " INTEGER");
		// Every create call passes the key column separately; the varargs list holds only the
		// remaining columns, each with its type.
		create(db, TABLE_USERS, FIELD_USERS_ID, FIELD_USERS_UID + " INTEGER",
				FIELD_USERS_USERNAME + " TEXT", FIELD_USERS_NICKNAME + " TEXT",
				FIELD_USERS_PWD + " TEXT", FIELD_USERS_MAIL + " TEXT",
				FIELD_USERS_AVATOR + " TEXT", FIELD_USERS_AVATOR_LOCAL + " TEXT",
				FIELD_USERS_REGDATE + " TEXT", FIELD_USERS_SEX + " INTEGER",
				FIELD_USERS_LEVEL + " INTEGER", FIELD_USERS_TYPE + " INTEGER",
				FIELD_USERS_SUMMARY + " TEXT");
		// 评论：userid 与用户表的 uid 关联
		create(db, TABLE_COMMENT, FIELD_COMMENT_ID, FIELD_COMMENT_NEWID + " INTEGER",
				FIELD_COMMENT_USERID + " INTEGER", FIELD_COMMENT_CONTENT + " TEXT",
				FIELD_COMMENT_DATATIME + " TEXT", FIELD_COMMENT_ALLOW + " INTEGER");
		// category_sort is an INTEGER, so ordering by it is numeric rather than textual.
		create(db, TABLE_CATEGORY, FIELD_CATEGORY_ID, FIELD_CATEGORY_NAME + " TEXT",
				FIELD_CATEGORY_COVERIMG + " TEXT", FIELD_CATEGORY_SORT + " INTEGER");
		create(db, TABLE_FEEDBACK, FIELD_FEEDBACK_ID, FIELD_FEEDBACK_TITLE + " TEXT",
				FIELD_FEEDBACK_CONTENT + " TEXT", FIELD_FEEDBACK_DATATIME + " TEXT");
		create(db, TABLE_NEWSIMAGECATEGORY, FIELD_NEWSIMAGECATEGORY_ID,
				FIELD_NEWSIMAGECATEGORY_NAME + " TEXT", FIELD_NEWSIMAGECATEGORY_DATETIME + " TEXT",
				FIELD_NEWSIMAGECATEGORY_PICURL + " TEXT",
				FIELD_NEWSIMAGECATEGORY_MAINIMGID + " INTEGER",
				FIELD_NEWSIMAGECATEGORY_SUBJECTID + " INTEGER");
		create(db, TABLE_NEWSIMAGE, FIELD_NEWSIMAGE_ID, FIELD_NEWSIMAGE_CID + " INTEGER",
				FIELD_NEWSIMAGE_DESCRIPTION + " TEXT", FIELD_NEWSIMAGE_FILENAME + " TEXT",
				FIELD_NEWSIMAGE_SORT + " INTEGER");
		create(db, TABLE_STARTRACE, FIELD_STARTRACE_ID, FIELD_STARTRACE_ADDRESS + " TEXT",
				FIELD_STARTRACE_CITY + " TEXT", FIELD_STARTRACE_CONTENT + " TEXT",
				FIELD_STARTRACE_DATETIME + " TEXT");
		create(db, TABLE_SUBJECT, FIELD_SUBJECT_ID, FIELD_SUBJECT_TITLE + " TEXT",
				FIELD_SUBJECT_DATE + " TEXT", FIELD_SUBJECT_IMAGE + " TEXT");
		// subjectpart_type is TEXT, while the other type columns (news_type, users_type) are
		// INTEGER.
		create(db, TABLE_SUBJECTPART, FIELD_SUBJECTPART_ID,
				FIELD_SUBJECTPART_SUBJECTID + " INTEGER", FIELD_SUBJECTPART_TITLE + " TEXT",
				FIELD_SUBJECTPART_TYPE + " TEXT", FIELD_SUBJECTPART_SORT + " INTEGER",
				FIELD_SUBJECTPART_NEWSIDLIST + " INTEGER");
		// videos_subjectpartid ties a video to a subjectpart row by an INTEGER, and no constraint
		// checks that the row exists.
		create(db, TABLE_VIDEOS, FIELD_VIDEOS_ID, FIELD_VIDEOS_SUBJECTPARTID + " INTEGER",
				FIELD_VIDEOS_TITLE + " TEXT", FIELD_VIDEOS_DATE + " TEXT",
				FIELD_VIDEOS_FILENAME + " TEXT", FIELD_VIDEOS_COVERIMG + " TEXT");
	}

	/**
	 * This runs only when DB_VERSION is above the version stored in the file; at version 1 it is
	 * never reached.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 建表：第一列为自增主键，其余为"字段名 类型"
	 */
	private void create(SQLiteDatabase db, String table, String idField, String... columns) {
		// Example: create(db, "category", "category_id", "category_name TEXT") builds "create
		// table if not exists category(category_id INTEGER PRIMARY KEY AUTOINCREMENT,category_name
		// TEXT)".
		StringBuilder sql = new StringBuilder();
		// "if not exists" makes a second run over an existing table a no-op instead of an error,
		// and it leaves that table's columns as they were.
		sql.append("create table if not exists ").append(table).append("(");
		// AUTOINCREMENT never reuses the key of a deleted row, at the cost of SQLite keeping a
		// counter in sqlite_sequence.
		sql.append(idField).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String column : columns) {
			// Names and types are joined into the SQL text unquoted, so each entry must be a valid
			// "name TYPE" pair built from the constants; an entry with no type gives the column no
			// declared type.
			sql.append(",").append(column);
		}
		sql.append(")");
		// execSQL runs one statement and throws SQLException on a syntax error, which aborts
		// onCreate.
		db.execSQL(sql.toString());
	}
}
