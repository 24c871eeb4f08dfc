/*
 * Turns JSON arrays from the server into lists of entity objects, reading a fixed key set from
 * each element by position. Each method builds fresh entities and copies keys into fields,
 * sometimes under another name, such as dateTime into dataTime or password into pwd. Except
 * formartUser, which throws JSONException to its caller, they catch and print parse errors and
 * return what was built so far, so a bad element silently truncates the result.
 */
package com.renrania.entity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormatterTools {	
	
	/**
	 * 解析新闻图片
	 */
	public static ArrayList<NewsImage> formartNewsImage(JSONArray json){
		// Returns a non-null list: empty for null or empty input, and holding only the elements
		// before the first one missing a key. The id field is not set.
		ArrayList<NewsImage> li = new ArrayList<NewsImage>();		
		try {
			if (json != null && json.length()>0) {		
				for (int i=0;i<json.length();i++) {
					JSONObject jb = json.getJSONObject(i);					
					NewsImage news = new NewsImage();
					news.cid = jb.getLong("cid");
					news.description = jb.getString("description");
					news.sort = jb.getLong("sort");
					news.fileName = jb.getString("fileName");					
					li.add(news);
				}					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return li;
	}
	
	/**
	 * 解析新闻图片分类
	 */
	public static ArrayList<NewsImageCategory> formartNewsImageCategory(JSONArray json){
		// Stays null when json is null, so callers get null for a missing array but an empty list
		// for an empty one.
		ArrayList<NewsImageCategory> li = null;
		try {					
			if (json != null) {		
				li = new ArrayList<NewsImageCategory>();
				for (int i=0;i<json.length();i++) {
					JSONObject jb = json.getJSONObject(i);	
					NewsImageCategory newsImageCategory = new NewsImageCategory();						
					newsImageCategory.dateTime = jb.getString("dateTime");
					newsImageCategory.id = jb.getLong("id");
					newsImageCategory.mainImgId = jb.getLong("mainImgId");
					// The category picture comes from the fileName key, not a url key.
					newsImageCategory.picUrl = jb.getString("fileName");
					newsImageCategory.name = jb.getString("name");
					li.add(newsImageCategory);
				}									
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return li;
	}
	
	public static ArrayList<StarTrace> formartTrace(JSONArray json){
		ArrayList<StarTrace> li = new ArrayList<StarTrace>();	
		// One Calendar and formatter are reused for every element; both use the default time zone,
		// so the date fields match the string's wall-clock values.
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {					
			if (json != null) {		
				for (int i=0;i<json.length();i++) {
					JSONObject jb = json.getJSONObject(i);	
					StarTrace star = new StarTrace();							
					star.address = jb.getString("address");
					star.city = jb.getString("city");
					star.content = jb.getString("content");
					star.dateTime = jb.getString("dateTime");
					
					// A dateTime not in yyyy-MM-dd HH:mm:ss form throws ParseException, caught
					// below, ending the loop with earlier traces kept.
					c.setTime(sdf.parse(star.dateTime));
					star.year = c.get(Calendar.YEAR);
					// Calendar.MONTH counts from 0, so adding 1 makes January 1 and December 12.
					star.month = c.get(Calendar.MONTH) + 1;
					star.day = c.get(Calendar.DAY_OF_MONTH);
					star.hour = c.get(Calendar.HOUR_OF_DAY);
					star.minute = c.get(Calendar.MINUTE);
					
					li.add(star);
				}									
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return li;
	}
	
	/**
	 * Catches only JSONException; the author is built from flat keys on the same element rather
	 * than from a nested object.
	 */
	public static ArrayList<Comments> formartComments(JSONArray json){
		ArrayList<Comments> li = new ArrayList<Comments>();	
		try {					
			if (json != null) {		
				for (int i=0;i<json.length();i++) {
					JSONObject jb = json.getJSONObject(i);	
					Comments comments = new Comments();	
					comments.id = jb.getLong("id");
					comments.content = jb.getString("content");
					comments.dataTime = jb.getString("dateTime");
					
					Users users = new Users();
					if (jb.get("userId") != null){
						users.serverId = jb.getLong("userId");
					}		
					users.userName = jb.getString("userName");
					users.mail = jb.getString("mail");
					users.regDate = jb.getString("regDate");
					users.avator = jb.getString("avator");
					
					comments.user = users;
					if (jb.get("newsId") != null) {
						comments.newsId = jb.getLong("newsId");
					}
					li.add(comments);
				}									
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return li;
	}
	
	public static ArrayList<Indexs> formartIndexs(JSONArray json){
		ArrayList<Indexs> li = new ArrayList<Indexs>();	
		// With null json, length() throws NullPointerException, caught below, so the result is an
		// empty list.
		try {				
			for (int i=0;i<json.length();i++) {
				JSONObject jb = json.getJSONObject(i);	
				Indexs index = new Indexs();
				
				News news = new News();
				news.id = jb.getLong("id");
				// nid receives the same server id as id.
				news.nid = jb.getLong("id");
				news.cid = jb.getLong("cid");
				news.author = jb.getString("author");
				news.title = jb.getString("title");
				news.coverImg = jb.getString("coverImg");
				news.imageCategoryId = jb.getLong("imageCategoryId");
				news.summary = jb.getString("summary");
				news.keyword = jb.getString("keyword");
				news.content = jb.getString("content");
				news.up = jb.getLong("up");
				news.down = jb.getLong("down");
				news.status = jb.getLong("status");
				news.type = jb.getLong("type");
				news.dataTime = jb.getString("dateTime");
				news.adminId = jb.getLong("adminId");
				news.videoId = jb.getLong("videoId");
				news.subjectId = jb.getLong("subjectId");
				news.heatrate = jb.getLong("heatrate");
				news.commentCount = jb.getLong("commentCount");
				
				index.news = news;
				// The index entry mirrors the news title and cover image; its own sort and id stay
				// null.
				index.title = news.title;
				index.picUri = news.coverImg;
				
				li.add(index);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return li;
	}
	
	/**
	 * Reads only the first element and returns null for null or empty input. Since users is
	 * created before parsing, a failure midway returns a partly filled object, not null.
	 */
	public static Users formatUsers(JSONArray json){
		Users users = null;
		try {
			if (json != null && json.length() > 0) {	
				users = new Users();
				JSONObject c = json.getJSONObject(0);					
				Object id = c.get("id");		
				Object sex = c.get("sex");		
				Object obj = c.get("summary");	
								
				users.avator = c.getString("avator");
				if (id != null) {
					// id and sex are converted through toString, so a JSON number or numeric
					// string both work, e.g. 7 or "7" gives 7L.
					users.serverId = Long.valueOf(id.toString());
				}
				users.pwd = c.getString("password");
				users.mail = c.getString("mail");
				users.regDate = c.getString("regDate");
				if (sex != null) {
					users.sex = Long.valueOf(sex.toString());
				}
				if (obj != null) {
					users.summary = obj.toString();
				}
				users.userName = c.getString("userName");	
			}							
		} catch (Exception e) {
			e.printStackTrace();
		}
		return users;
	}
	
	/**
	 * Lets JSONException reach the caller, so one bad element yields no list at all.
	 */
	public static ArrayList<Users> formartUser(JSONArray json) throws JSONException{
		ArrayList<Users> li = new ArrayList<Users>();	
		if (json != null) {		
			for (int i=0;i<json.length();i++) {
				JSONObject jb = json.getJSONObject(i);	
				Users users = new Users();		
								
				Object sex = jb.get("sex");		
				Object id = jb.get("id");		
				Object obj = jb.get("summary");	
				
				users.avator = jb.getString("avator");
				users.serverId = jb.getLong("id");
				if (id != null) {
					users.serverId = Long.valueOf(id.toString());
				}
				users.pwd = jb.getString("password");
				users.mail = jb.getString("mail");
				users.regDate = jb.getString("regDate");
				if (sex != null) {
					users.sex = Long.valueOf(sex.toString());
				}
				if (obj != null) {
					users.summary = obj.toString();
				}
				users.userName = jb.getString("userName");
								
				li.add(users);
				
			}					
		}				
		return li;
	}
	
	/**
	 * Same field mapping as formartIndexs without the index wrapper; null json likewise ends in an
	 * empty list.
	 */
	public static ArrayList<News> formatNews(JSONArray json){
		ArrayList<News> li = new ArrayList<News>();	
		try {						
			for (int i=0;i<json.length();i++) {
				JSONObject jb = json.getJSONObject(i);	
				News news = new News();							
				news.id = jb.getLong("id");
				news.nid = jb.getLong("id");
				news.cid = jb.getLong("cid");
				news.author = jb.getString("author");
				news.title = jb.getString("title");
				news.coverImg = jb.getString("coverImg");
				news.imageCategoryId = jb.getLong("imageCategoryId");
				news.summary = jb.getString("summary");
				news.keyword = jb.getString("keyword");
				news.content = jb.getString("content");
				news.up = jb.getLong("up");
				news.down = jb.getLong("down");
				news.status = jb.getLong("status");
				news.type = jb.getLong("type");
				news.dataTime = jb.getString("dateTime");
				news.adminId = jb.getLong("adminId");
				news.videoId = jb.getLong("videoId");
				news.subjectId = jb.getLong("subjectId");
				news.heatrate = jb.getLong("heatrate");
				news.commentCount = jb.getLong("commentCount");
				
				li.add(news);
			}									
		} catch (Exception e) {
			e.printStackTrace();
		}
		return li;
	}
}
