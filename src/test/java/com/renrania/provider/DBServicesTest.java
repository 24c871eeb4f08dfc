/*
 * Writes a record through each table's database service, changes it, and checks that the service
 * reads the change back. It also checks the picture loader's file cache, which makes fixed-size
 * thumbnails and fetches a missing cover again once it exists, and that deleting the cache
 * directory removes its files. A second test starts many threads that store the same news together
 * and checks that only one row results.
 */
package com.renrania.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.renrania.activity.AppTestSupport;
import com.renrania.contacts.ContactAccessor;
import com.renrania.entity.Categorys;
import com.renrania.entity.Comments;
import com.renrania.entity.Feedback;
import com.renrania.entity.Indexs;
import com.renrania.entity.News;
import com.renrania.entity.NewsImage;
import com.renrania.entity.NewsImageCategory;
import com.renrania.entity.StarTrace;
import com.renrania.entity.SubjectPart;
import com.renrania.entity.Subjects;
import com.renrania.entity.Users;
import com.renrania.entity.Videos;
import com.renrania.tools.AppConstants;
import com.renrania.tools.FileTools;
import com.renrania.tools.MulitiThreadNewsImgLoader;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

/** Every table's service, and the picture cache, read back what they write. */
@RunWith(RobolectricTestRunner.class)
public class DBServicesTest extends AppTestSupport {

	@Test
	public void localStoreReadsBackWhatItWrites() throws Exception {
		Context c = context();
		Categorys cat = new Categorys();
		cat.name = "本地";
		cat.sort = 2L;
		CategoryDBService categories = new CategoryDBService(c);
		// The id returned by the add is put on the object, so the update after it targets that
		// row.
		cat.id = categories.addCategory(cat);
		cat.name = "国内";
		categories.updateCategory(cat);
		assertEquals("国内", categories.getCategorysList().get(0).name);

		Users author = new Users();
		author.serverId = 7L;
		author.userName = "lina";
		author.nickName = "丽娜";
		new UsersDBService(c).addUsers(author);
		// The lookup by 7 finds the user stored with server id 7.
		assertEquals("丽娜", new UsersDBService(c).getUserById(7).nickName);
		Comments comment = new Comments();
		comment.newsId = 5L;
		comment.content = "好";
		comment.user = author;
		CommentDBService comments = new CommentDBService(c);
		comment.id = comments.addComment(comment);
		comment.content = "很好";
		assertEquals(1, comments.updateComment(comment));
		// A comment read back carries its author's user name, so the comment and user rows are
		// joined.
		assertEquals("lina", comments.getCommentsByNewsId(5).get(0).user.userName);
		assertEquals("很好", comments.getCommentsByUserId(7).get(0).content);

		Feedback fb = new Feedback();
		fb.title = "qq";
		fb.content = "意见";
		long fbId = new FeedbackDBService(c).addFeedback(fb);
		// The feedback is checked in the raw table, by the id that the add returned.
		Cursor row = DBHelper.getInstance(c).getReadableDatabase().query(DBHelper.TABLE_FEEDBACK, null,
				DBHelper.FIELD_FEEDBACK_ID + "=?", new String[] { fbId + "" }, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("意见", row.getString(row.getColumnIndex(DBHelper.FIELD_FEEDBACK_CONTENT)));
		row.close();

		NewsImageCategory set = new NewsImageCategory();
		set.name = "春景";
		set.subjectPartId = 3L;
		NewsImageCategoryDBService sets = new NewsImageCategoryDBService(c);
		sets.addNewsImageCategory(set);
		// The same set is added twice and only the second row is renamed, so the two pages of size
		// one show one name each.
		set.id = sets.addNewsImageCategory(set);
		set.name = "夏景";
		sets.updateNewsImageCategory(set);
		assertEquals("夏景", sets.getNewsImageCategoryPageList(1, 1).get(0).name);
		// The renamed row, the one added later, comes on page 1, and the earlier row on page 2.
		assertEquals("春景", sets.getNewsImageCategoryPageList(2, 1).get(0).name);

		NewsImage pic = new NewsImage();
		pic.cid = 9L;
		pic.fileName = "a.jpg";
		NewsImageDBService pics = new NewsImageDBService(c);
		pic.id = pics.addNewsImage(pic);
		pic.description = "湖边";
		pics.updateNewsImage(pic);
		assertEquals("湖边", pics.getNewsImageListByCid(9).get(0).description);

		StarTrace trace = new StarTrace();
		trace.city = "杭州";
		trace.dateTime = "2025-05-01 10:00:00";
		StarTraceDBService traces = new StarTraceDBService(c);
		trace.id = traces.addStarTrace(trace);
		trace.city = "上海";
		traces.updateStartrace(trace);
		// The arguments are a page size of 10 and page 1.
		assertEquals("上海", traces.getStartracePageList(10, 1).get(0).city);
		traces.clearStarTrace();
		assertTrue(traces.getStartracePageList(10, 1).isEmpty());

		Subjects subject = new Subjects();
		subject.title = "专题";
		SubjectDBService subjects = new SubjectDBService(c);
		subjects.addSubject(subject);
		assertEquals("专题", subjects.getSubjectPageData(10, 1).get(0).title);
		subjects.clearSubjects();
		assertTrue(subjects.getSubjectPageData(10, 1).isEmpty());

		SubjectPart part = new SubjectPart();
		part.subjectId = 4L;
		part.newsIdList = 12L;
		SubjectPartDBService parts = new SubjectPartDBService(c);
		part.id = parts.addSubjectPart(part);
		part.title = "栏目";
		parts.updateSubjectPart(part);
		assertEquals("栏目", parts.getSubjectPartBySubjectId(4).get(0).title);
		// newsIdList is unboxed so that assertEquals compares two long values.
		assertEquals(12L, (long) parts.getSubjectPartsList().get(0).newsIdList);

		Videos video = new Videos();
		video.subjectPartId = 6L;
		video.title = "片头";
		VideoDBService videos = new VideoDBService(c);
		video.id = videos.addVideos(video);
		video.fileName = "v.mp4";
		videos.updateVideo(video);
		assertEquals("v.mp4", videos.getVideosPageListBySubjectPartId(10, 1, 6).get(0).fileName);
		assertEquals("片头", videos.getVideosById(video.id.intValue()).title);

		// A slide names its news by nid, whatever the news row's id; storing news leaves no cursor open.
		News top = new News();
		top.id = 1L;
		top.nid = 60L;
		top.title = "头条";
		// The close-guard error count is taken before the add, so a cursor the add left open would
		// raise it.
		int open = ShadowCloseGuard.getErrors().size();
		new NewsDBService(c).addNews(top);
		assertEquals(open, ShadowCloseGuard.getErrors().size());
		Indexs slide = new Indexs();
		slide.news = top;
		IndexDBService slides = new IndexDBService(c);
		slides.addIndex(slide);
		// The slide is read back with its news filled in from the news row.
		assertEquals("头条", slides.getIndexsWithNewsList().get(0).news.title);

		assertNotNull(ContactAccessor.getInstance());

		// The picture cache: a cached cover comes back as a thumbnail, and the cache is deleted.
		FileTools.saveBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), "cover.png");
		News news = new News();
		// The cover path ends in the same file name as the cached picture, so the loader finds it
		// in the cache.
		news.coverImg = "upload/cover.png";
		final Drawable[] got = new Drawable[1];
		MulitiThreadNewsImgLoader loader = new MulitiThreadNewsImgLoader(50, 80, context());
		loader.loadDrawable(news, d -> got[0] = d);
		waitFor("thumbnail", () -> got[0] != null);
		// The 400 by 300 cached bitmap comes back 80 wide and 50 high, the sizes the loader was
		// built with.
		assertEquals(80, ((BitmapDrawable) got[0]).getBitmap().getWidth());
		assertEquals(50, ((BitmapDrawable) got[0]).getBitmap().getHeight());
		// A cover the server lacks comes back empty, and is fetched again once it is there.
		useEmptyServer();
		News later = new News();
		later.coverImg = AppConstants.BaseUrl_App + "/userdata/upload/small/later.png";
		got[0] = null;
		loader.loadDrawable(later, d -> got[0] = d);
		// A cover the server lacks still reaches the callback with a drawable instead of never
		// calling it.
		waitFor("empty cover", () -> got[0] != null);
		FileTools.saveBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), "later.png");
		got[0] = null;
		// When the picture is not returned at once, loadDrawable returns null and later delivers
		// it to the callback.
		assertNull(loader.loadDrawable(later, d -> got[0] = d));
		waitFor("cover", () -> ((BitmapDrawable) got[0]).getBitmap() != null);
		FileTools.deleteDirectory(FileTools.SDCARDPATH + AppConstants.CacheDir);
		// Deleting the cache directory also removes the picture folder under it.
		assertFalse(new File(FileTools.SDCARDPATH + AppConstants.CacheDirPic, "cover.png").exists());
	}

	@Test
	public void oneNewsAddedFromManyThreadsAtOnceIsStoredOnce() throws Exception {
		// The background sync's slider and news-page tasks store the same top news at once.
		CountDownLatch start = new CountDownLatch(1);
		// Eight threads are enough for the same add to overlap.
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				News news = new News();
				news.nid = 77L;
				news.title = "地铁";
				try {
					// Every thread waits on the latch, so all of them start their add together
					// when it opens.
					start.await();
				} catch (InterruptedException e) {
					return;
				}
				new NewsDBService(context()).addNews(news);
			});
			threads[i].start();
		}
		start.countDown();
		// All threads are joined, so every add has finished before the table is counted.
		for (Thread thread : threads) {
			thread.join();
		}
		Cursor rows = DBHelper.getInstance(context()).getReadableDatabase().rawQuery("select count(*) from "
				+ DBHelper.TABLE_NEWS + " where " + DBHelper.FIELD_NEWS_NID + "=?", new String[] { "77" });
		assertTrue(rows.moveToFirst());
		// The count of rows with nid 77 has to be exactly one.
		assertEquals(1, rows.getInt(0));
		rows.close();
	}
}
