/*
 * Covers the side menu's picture, video, trace and invite screens and the picture and video
 * viewers. Each test builds a fresh MainActivity, opens a menu row through open (which switches
 * the content fragment), waits for pages from the server, clicks rows, and checks the resulting
 * intents, toasts and texts. One test replaces the server with a raw socket answered by hand, to
 * control when responses arrive. A local ContentProvider supplies the contacts the invite screen
 * reads.
 */
package com.renrania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.renrania.tools.AppConstants;
import com.renrania.tools.FileTools;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Pictures, picture viewers, videos, video player, trace, invite. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AppTestSupport {

	/** Opens the side menu's row in a new MainActivity and gives the content fragment. */
	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T open(MainActivity main, int row) {
		MenuFragment menu = (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		// The menu is opened before the click, as a user would; the idle afterwards commits the
		// fragment transaction the click queued, so findFragmentById returns the new fragment.
		main.toggle();
		menu.getListView().performItemClick(null, row, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return (T) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** True once the image view shows a picture of the given width rather than its placeholder. */
	private static boolean shows(View image, int width) {
		android.graphics.drawable.Drawable d = ((ImageView) image).getDrawable();
		// A placeholder is either not a BitmapDrawable or of another width, so the expected width
		// tells a loaded picture apart; the callers expect 64.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
	}

	private static PullToRefreshGridView grid(Fragment f, int id) {
		return (PullToRefreshGridView) f.getView().findViewById(id);
	}

	@Test
	public void picturesShowSetsAndOpenOne() throws Exception {
		MainActivity main = main();
		PictureFragment pictures = open(main, 2);
		final AbsListView grid = grid(pictures, R.id.grid_picture_dir).getRefreshableView();
		waitFor("sets", () -> rows(grid) == 10);
		// Both titles must appear among the shown cell texts of the first page.
		assertTrue(texts(grid).containsAll(Arrays.asList("星空银河", "梯田晨雾")));
		waitFor("cover", () -> shows(grid.getChildAt(0).findViewById(R.id.img_item_picgriddir), 64));
		// Clicking the second set must open the picture viewer with that set's cid, which is 11 in
		// the server's data.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Intent open = nextStarted(main);
		assertEquals(PictureInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(11, open.getLongExtra("cid", 0));
	}

	@Test
	public void picturesNextPageEndAndReload() throws Exception {
		PictureFragment pictures = open(main(), 2);
		final PullToRefreshGridView ptr = grid(pictures, R.id.grid_picture_dir);
		final AbsListView grid = ptr.getRefreshableView();
		waitFor("first page", () -> rows(grid) == 10);
		// No server listens on port 1, so the next-page request fails; the wait then only needs
		// the refresh to end.
		AppConstants.BaseUrl_App = "http://app.appsite.example:1"; // no server answers there
		pull(ptr, true);
		waitFor("failed page", () -> !ptr.isRefreshing());
		AppConstants.BaseUrl_App = "http://app.appsite.example";
		pull(ptr, true);
		// The retry must fetch page two and nothing more: 10 rows plus its 2 make 12, so the
		// failed attempt did not advance the page count.
		waitFor("next page, not the one after", () -> rows(grid) == 12);
		pull(ptr, true);
		// A pull past the last page ends the refresh and leaves the count at 12.
		waitFor("past the end", () -> !ptr.isRefreshing());
		assertEquals(12, rows(grid));
		// Pulling from the top reloads and drops back to the first page's 10 rows.
		pull(ptr, false);
		waitFor("reload", () -> rows(grid) == 10);
	}

	/** Leaving pictures or videos before their page comes, and a viewer whose save waits behind its list. */
	@Test
	public void leavingWhileLoadingKeepsTheAppUp() throws Exception {
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions on any thread, the app's workers included, are recorded instead of
		// propagating; the previous handler is put back in the finally block.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e); // as the host's, which ends the app
		MainActivity main = main();
		final ListView home = ((ContentFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame))
				.listview.getRefreshableView();
		waitFor("news", () -> rows(home) == 10);
		// a server that answers only when the test says so
		try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getByName("app.appsite.example"))) {
			// accept gives up after 15 seconds, so a request that never comes fails the test
			// instead of hanging it.
			slow.setSoTimeout(15000);
			AppConstants.BaseUrl_App = "http://app.appsite.example:" + slow.getLocalPort();
			open(main, 2);
			// accept returns once the picture screen has sent its request; leaving that socket
			// unanswered keeps the page loading.
			Socket pictures = slow.accept();
			open(main, 3); // the videos replace the pictures before their page comes
			// The picture answer arrives only after the videos have replaced the picture fragment,
			// so the app must take it without that fragment's views.
			answer(pictures, "{\"result\":[]}");
			Socket videos = slow.accept();
			// Another row replaces the videos the same way, before their answer is sent.
			open(main, 5);
			answer(videos, "[]");
			// Both viewers take a cid extra and request their list first; save is clicked while
			// that request is held, and the activity is destroyed before the answer arrives.
			for (Class<? extends Activity> viewer : Arrays.asList(PictureInfoActivity.class, NewsinfoPictureActivity.class)) {
				ActivityController<? extends Activity> c = Robolectric.buildActivity(viewer, new Intent().putExtra("cid", 11L)).setup();
				Socket list = slow.accept();
				shadowOf(c.get()).clickMenuItem(R.id.save); // while the list still loads
				c.pause().stop().destroy();
				answer(list, "{\"result\":[]}");
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
		assertNull("crashed: " + crash[0], crash[0]);
	}

	/** Answers a request that waited, then lets the app take the answer. */
	private static void answer(Socket request, String body) throws Exception {
		// Content-Length uses the string's length, which equals its byte count only because the
		// bodies here are ASCII.
		request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
		// Reading to end of stream blocks until the app closes its side, so the answer has been
		// consumed before this socket closes.
		while (request.getInputStream().read() != -1) {} // the app closes the connection once it has read the answer
		request.close();
		// The pause lets the app's thread post its result, and the idle runs that result on the
		// main looper.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pictureViewerPagesSharesAndSavesOnce() throws Exception {
		MainActivity main = main();
		final AbsListView grid = grid(open(main, 2), R.id.grid_picture_dir).getRefreshableView();
		// The click waits until the fifth cell shows its 64-pixel cover.
		waitFor("sets and covers", () -> shows(grid.getChildAt(4).findViewById(R.id.img_item_picgriddir), 64));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		final PictureInfoActivity viewer = launch(nextStarted(main));
		final ViewPager pager = (ViewPager) viewer.findViewById(R.id.vp_pic_info_content);
		// The first set holds three pictures.
		waitFor("pictures", () -> pager.getAdapter().getCount() == 3);
		// A ViewPager first builds only the current page and its neighbour, so only children 0 and
		// 1 are checked for loaded pictures.
		waitFor("pictures shown", () -> shows(pager.getChildAt(0).findViewById(R.id.img_picinfo_item), 64)
				&& shows(pager.getChildAt(1).findViewById(R.id.img_picinfo_item), 64));
		for (int i = 0; i < pager.getChildCount(); i++) {
			assertEquals(View.GONE, pager.getChildAt(i).findViewById(R.id.img_picinfo_loading).getVisibility());
		}
		// The caption and the position counter follow the current page, here 1/3 and then 2/3.
		assertTrue(texts(viewer.getWindow().getDecorView()).containsAll(Arrays.asList("星空银河之一", "1/3")));
		pager.setCurrentItem(1);
		assertTrue(texts(viewer.getWindow().getDecorView()).containsAll(Arrays.asList("星空银河之二", "2/3")));

		// Sharing goes through a chooser whose EXTRA_INTENT carries the send intent; its text is
		// the current picture's caption followed directly by the picture's address.
		shadowOf(viewer).clickMenuItem(R.id.shared);
		Intent chooser = nextStarted(viewer);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("星空银河之二http://admin.picshare.example/userdata//news/pic1.png", send.getStringExtra(Intent.EXTRA_TEXT));

		// The storage holds no copy of the third picture; the pager asks for it only when the main
		// looper runs next, so the save is let write it first.
		File saved = new File(FileTools.SDCARDPATH + AppConstants.CacheDirPic + "pic2.png");
		// Deleting the copy ensures the first save writes the file and toasts downloaded.
		saved.delete();
		pager.setCurrentItem(2);
		shadowOf(viewer).clickMenuItem(R.id.save);
		// At most 500 polls of 20 ms, about 10 seconds, during which the main looper is not run.
		for (int i = 0; i < 500 && saved.length() == 0; i++) Thread.sleep(20);
		waitFor("downloaded", () -> viewer.getString(R.string.downloaded, "pic2.png").equals(ShadowToast.getTextOfLatestToast()));
		// A second save finds the file present and toasts isexists instead.
		shadowOf(viewer).clickMenuItem(R.id.save);
		waitFor("exists", () -> viewer.getString(R.string.isexists, "pic2.png").equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newsCoverOpensItsPictures() throws Exception {
		MainActivity main = main();
		final ListView list = ((ContentFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame))
				.listview.getRefreshableView();
		waitFor("news", () -> rows(list) == 10);
		list.performItemClick(list.getChildAt(1), 1, 0);
		final NewsInfoActivity news = launch(nextStarted(main));
		final Intent[] next = new Intent[1];
		// The click is repeated on every poll, since a click before the news details have arrived
		// starts nothing.
		waitFor("cover opens pictures", () -> {
			news.findViewById(R.id.img_newsinfo_coverImg).performClick();
			return (next[0] = nextStarted(news)) != null;
		});
		final NewsinfoPictureActivity viewer = launch(next[0]);
		final ViewPager pager = (ViewPager) viewer.findViewById(R.id.vp_newinfo_pic_content);
		waitFor("pictures", () -> pager.getAdapter().getCount() == 3);
		pager.setCurrentItem(1);
		shadowOf(viewer).clickMenuItem(R.id.shared);
		String text = ((Intent) nextStarted(viewer).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The picture number is matched by \d, so any of the set's pictures may sit at position 1.
		assertTrue(text, text.matches(".+之二http://admin.newsapp.example/userdata//news/pic\\d.png"));
	}

	@Test
	public void videosShowNextPageAndOpenUrlOrStoredFile() throws Exception {
		MainActivity main = main();
		PullToRefreshGridView ptr = grid(open(main, 3), R.id.grid_video_content);
		final AbsListView grid = ptr.getRefreshableView();
		waitFor("videos", () -> rows(grid) == 10);
		assertTrue(texts(grid).containsAll(Arrays.asList("志愿者支教日记", "河道治理纪实")));
		waitFor("cover", () -> shows(grid.getChildAt(0).findViewById(R.id.img_item_video), 64));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent play = nextStarted(main);
		assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("志愿者支教日记", play.getStringExtra("title"));
		assertEquals("http://admin.videoapp.example/userdata/video/video12.mp4", play.getStringExtra("playUrl"));

		// An empty file at the video's cache path makes the second click play that stored file, so
		// playUrl is the local path instead of a server address.
		File stored = new File(FileTools.SDCARDPATH + AppConstants.CacheDirVideo + "video11.mp4");
		stored.getParentFile().mkdirs();
		stored.createNewFile();
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		assertEquals(stored.getPath(), nextStarted(main).getStringExtra("playUrl"));
		pull(ptr, true);
		// The next page adds 2 videos to the first 10.
		waitFor("next page", () -> rows(grid) == 12);
	}

	@Test
	public void videoPlayerPlaysTheUrl() throws Exception {
		MainActivity main = main();
		final AbsListView grid = grid(open(main, 3), R.id.grid_video_content).getRefreshableView();
		waitFor("videos", () -> rows(grid) == 10);
		grid.performItemClick(grid.getChildAt(2), 2, 0);
		VideoPlayActivity player = launch(nextStarted(main));
		assertTrue(texts(player.getWindow().getDecorView()).contains("火车站新大厅"));
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_play));
		assertEquals("http://admin.videoapp.example/userdata/video/video10.mp4", video.getVideoURIString());
		// START means the player set the URI on the VideoView and then started it.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void traceShowsDaysAndClockFollowsScroll() throws Exception {
		TrackFragment trace = open(main(), 4);
		final ListView list = (ListView) trace.getView().findViewById(R.id.list_track_content);
		waitFor("traces", () -> rows(list) == 8);
		// The day headers are computed from today's date because the list labels the two most
		// recent days by date.
		LocalDate today = LocalDate.now();
		assertEquals(Arrays.asList(today.toString(), "在朝阳公园参加公益跑活动", "朝阳公园", "抵达北京，接受粉丝接机", "首都机场",
				today.minusDays(1).toString()), texts(list).subList(0, 6));
		TextView date = (TextView) trace.getView().findViewById(R.id.clock_digital_date);
		TextView time = (TextView) trace.getView().findViewById(R.id.clock_digital_time);
		View clock = trace.getView().findViewById(R.id.clock);
		// A finger drags the list up to its end; the clock names the row beside it.
		List<String> clocks = Arrays.asList("今天 9:30", "今天 8:10", "昨天 20:00", "昨天 14:20", "5月28日 19:00",
				"5月25日 15:30", "5月20日 10:00", "5月18日 16:45");
		List<String> seen = new ArrayList<String>();
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = list.getHeight() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Eighty moves of 10 pixels drag the finger 800 pixels up; after each, the idle lets the
		// scroll listener move the clock and update its texts.
		for (int i = 1; i <= 80; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y - i * 10, 0));
			shadowOf(Looper.getMainLooper()).idle();
			String now = date.getText() + " " + time.getText();
			// The clock's top margin is its vertical position over the list, so pointToPosition
			// gives the row beside it; -1 means no row there, and it is skipped.
			int row = list.pointToPosition((int) x, ((ViewGroup.MarginLayoutParams) clock.getLayoutParams()).topMargin);
			if (row >= 0) assertEquals(clocks.get(row), now);
			if (!seen.contains(now)) seen.add(now);
		}
		assertEquals(clocks.subList(0, 7), seen); // the thumb's top never reaches the last row
		assertEquals(View.VISIBLE, clock.getVisibility());
		assertTrue(((ViewGroup.MarginLayoutParams) clock.getLayoutParams()).topMargin > 0);
	}

	@Test
	public void emptyOrNoServerGivesMessages() throws Exception {
		useEmptyServer();
		final PictureFragment pictures = open(main(), 2);
		// With an empty answer the picture screen shows the load_dis text, while the trace screen
		// hides its loading layout and toasts no_data.
		waitFor("load error text", () -> texts(pictures.getView()).contains(context().getString(R.string.load_dis)));
		final View loading = open(main(), 4).getView().findViewById(R.id.layout_loading_content);
		waitFor("no data toast", () -> loading.getVisibility() == View.GONE
				&& context().getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()));
		// With no server at all, the trace screen shows the load_dis text instead of the no-data
		// toast.
		AppConstants.BaseUrl_App = "http://app.appsite.example:1"; // no server answers there
		final TrackFragment trace = open(main(), 4);
		waitFor("trace load error text", () -> texts(trace.getView()).contains(context().getString(R.string.load_dis)));
	}

	@Test
	public void inviteFiltersTicksAndSendsSms() throws Exception {
		// The provider is registered under the contacts authority, so the invite screen's queries
		// reach Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		MainActivity main = main();
		InviteFragment invite = open(main, 6);
		final ListView list = (ListView) invite.getView().findViewById(R.id.list_invitefragment_content);
		waitFor("contacts", () -> rows(list) == 3);
		// phones is the cursor the last query returned, and the screen must have closed it after
		// reading the contacts.
		assertTrue(Contacts.phones.isClosed());
		assertTrue(texts(list).containsAll(Arrays.asList("王小明", "13800000001", "李华", "13900000002", "Emily")));
		waitFor("photo", () -> shows(list.getChildAt(0).findViewById(R.id.img_invitefragment_head), 64));
		TextView send = (TextView) invite.getView().findViewById(R.id.txt_invitefragment_invite);
		// Send stays disabled with nothing ticked; ticking the third row enables it, and ticking
		// that row again disables it.
		assertFalse(send.isEnabled());
		list.performItemClick(list.getChildAt(2), 2, 0);
		assertTrue(send.isEnabled());
		list.performItemClick(list.getChildAt(2), 2, 0);
		assertFalse(send.isEnabled());

		View bar = main.getWindow().getDecorView();
		ArrayList<View> found = new ArrayList<View>();
		// The search action is found by its content description, the platform's search_go string,
		// and clicked to expand the search field.
		bar.findViewsWithText(found, context().getString(android.R.string.search_go), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		EditText search = find(bar, EditText.class);
		// Filtering works by name text and by number prefix; ticks made on filtered rows survive
		// clearing the filter, so two contacts are ticked at the end.
		search.setText("李");
		waitFor("by name", () -> rows(list) == 1 && texts(list).contains("李华"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		search.setText("1380");
		waitFor("by number", () -> rows(list) == 1 && texts(list).contains("王小明"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		search.setText("");
		waitFor("all", () -> rows(list) == 3);
		send.performClick();
		Intent sms = nextStarted(main);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// Ticked numbers are joined with ';' in list order: the first row's number comes first
		// although it was ticked second.
		assertEquals("13800000001;13900000002", sms.getStringExtra("address"));
		assertEquals(main.getString(R.string.remend_friend), sms.getStringExtra("sms_body"));
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// Depth first in child order, returning the first shown view of the type, or null when
		// there is none.
		if (type.isInstance(v) && v.isShown()) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The phone's address book, as the host keeps it: three phones, the first with a photo. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so the test can check the cursor handed to the app; each phones query replaces
		 * it.
		 */
		static MatrixCursor phones;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any query whose path doesn't end in /phones is treated as a photo lookup with
			// args[0] as the photo id; only id 7, the first contact's, gets bytes, and other ids
			// get an empty cursor.
			if (!uri.getPath().endsWith("/phones")) {
				MatrixCursor photo = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO });
				try {
					if ("7".equals(args[0])) photo.addRow(new Object[] { Files.readAllBytes(Paths.get("stubs/userdata/news/pic1.png")) });
				} catch (java.io.IOException e) {
					throw new IllegalStateException(e);
				}
				return photo;
			}
			// Columns are contact id, name, number, sort key and photo id; the second and third
			// contacts have photo id 0.
			phones = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER,
					Phone.SORT_KEY_PRIMARY, Phone.PHOTO_ID });
			phones.addRow(new Object[] { 1L, "王小明", "13800000001", "wang xiao ming", 7L });
			phones.addRow(new Object[] { 2L, "李华", "13900000002", "li hua", 0L });
			phones.addRow(new Object[] { 3L, "Emily", "15000000003", "emily", 0L });
			return phones;
		}

		/**
		 * Returning true reports the provider as loaded; the write methods do nothing.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
