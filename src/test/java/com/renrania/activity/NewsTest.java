/*
 * Exercises the news detail screen end to end against the test server: opening a story from the
 * home list, sharing it, and jumping to its comments, picture and related stories. It also covers
 * load errors, favourites kept locally and on the server, posting comments, and the side menu's
 * favourites list. Each test launches screens through the support class's helpers and waits on the
 * screen's own state, because loading and server calls finish in the background. Tests that change
 * the server address restore it with useServer before continuing.
 */
package com.renrania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renrania.entity.News;
import com.renrania.entity.Users;
import com.renrania.provider.FavoriteDBService;
import com.renrania.provider.UsersDBService;
import com.renrania.service.AsyncDataService;
import com.renrania.tools.AppConstants;
import com.renrania.tools.ServerTools;
import com.renrania.tools.ShareSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** News detail, comments, favourites and sharing. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppTestSupport {

	@Test
	public void newsDetailFromHomeRow() throws Exception {
		// The background sync service is started first, and the test waits for its finished flag,
		// so the home list has stored news to show.
		Robolectric.buildService(AsyncDataService.class).create();
		waitFor("sync", () -> ShareSetting.getIsNewsAsyncFinished(context()));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView home = ((ContentFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame))
				.listview.getRefreshableView();
		// The home list must hold ten rows before a row can be tapped.
		waitFor("home", () -> rows(home) == 10);
		// Position 1 is tapped together with child 1, so the item clicked and the view passed to
		// the click are the same row.
		home.performItemClick(home.getChildAt(1), 1, 0);
		NewsInfoActivity info = launch(nextStarted(main));
		ListView remend = (ListView) info.findViewById(R.id.list_newsinfo_remend);
		ListView discuss = (ListView) info.findViewById(R.id.list_newsinfo_discuss);
		ImageView cover = (ImageView) info.findViewById(R.id.img_newsinfo_coverImg);
		// Besides the three related stories and at least three comments, the cover and the first
		// commenter's avatar must be downloaded pictures rather than placeholders, so the screen
		// is fully loaded before anything is asserted.
		waitFor("news", () -> rows(remend) == 3 && rows(discuss) >= 3 && loaded(cover)
				&& loaded(discuss.getChildAt(0).findViewById(R.id.img_item_discuss_head)));
		// The second related story is kept so that its title and summary can be checked, and so
		// that tapping it later can be matched by nid.
		News other = (News) remend.getItemAtPosition(1);
		// All texts under the window are collected into one string, so each expected piece only
		// has to occur somewhere on the screen.
		String shown = texts(info.getWindow().getDecorView()).toString();
		for (String s : new String[] { "城市地铁新线路今日开通试运营", "作者：本报记者 王明", "2025-05-30 20:00:00",
				"相关工作进展顺利", "zhangwei", "周末去坐一坐。", other.title, other.summary })
			assertTrue(s, shown.contains(s));
		// With three related rows, a list taller than two rows shows that the list's height was
		// set for its rows and not left at one or two.
		assertTrue(remend.getLayoutParams().height > remend.getChildAt(0).getHeight() * 2);

		// One activity that takes plain-text sends is registered with the package manager, so the
		// share dialog should offer exactly one choice.
		shadowOf(info.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.chat", "com.chat.Send"));
		shadowOf(info.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.chat", "com.chat.Send"),
				intentFilter(Intent.ACTION_SEND, "text/plain"));
		info.findViewById(R.id.img_newsinfo_share).performClick();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, share.getListView().getAdapter().getCount());
		shadowOf(share).clickOnItem(0);
		Intent sent = nextStarted(info);
		assertEquals("com.chat.Send", sent.getComponent().getClassName());
		// The shared text is the story's title, then a space, then a second text that ends in a
		// full stop.
		assertEquals("城市地铁新线路今日开通试运营 城市地铁新线路今日开通试运营。", sent.getStringExtra(Intent.EXTRA_TEXT));

		info.findViewById(R.id.img_newsinfo_comment).performClick();
		// The opened story has nid 25, so the comment button has to pass that same nid on to the
		// comment screen.
		assertStarted(info, CommentActivity.class, "nid", 25);
		cover.performClick();
		assertStarted(info, NewsinfoPictureActivity.class, "cid", 1);
		remend.performItemClick(remend.getChildAt(1), 1, 0);
		assertStarted(info, NewsInfoActivity.class, "nid", other.nid);
		// Opening a related story starts a new detail screen and finishes this one, so detail
		// screens do not pile up.
		assertTrue(info.isFinishing());
	}

	@Test
	public void newsFromServerOrLocalDatabaseAndMissingShowsError() throws Exception {
		String title = "夏季用电高峰来临 电力部门做好保障";
		// No story has nid 999, so the loading area has to end by showing the load-failure text.
		NewsInfoActivity missing = launch(NewsInfoActivity.getIntents(context()).putExtra("nid", 999L));
		waitFor("load error", () -> texts(missing.findViewById(R.id.layout_loading_content)).contains(missing.getString(R.string.load_dis)));
		missing.findViewById(R.id.img_newsinfo_fav).performClick();
		// A favourite tap on a story that never loaded shows no toast at all.
		assertNull(ShadowToast.getTextOfLatestToast());
		// A local socket on a free port stands in for a server whose reply is a 200 status with an
		// HTML body, so the screen has to handle a body that is not JSON.
		try (java.net.ServerSocket odd = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("app.appsite.example"))) {
			new Thread(() -> { // a server whose replies are not JSON
				try {
					while (true) try (java.net.Socket s = odd.accept()) {
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\n<html>".getBytes());
						// The request is read until the client closes, so the connection stays
						// open until the app has read the short reply.
						while (s.getInputStream().read() != -1) {}
					}
				} catch (java.io.IOException closed) {}
			}).start();
			// Every later request goes to that socket until useServer resets the address.
			AppConstants.BaseUrl_App = "http://app.appsite.example:" + odd.getLocalPort();
			NewsInfoActivity garbled = launch(NewsInfoActivity.getIntents(context()).putExtra("nid", 998L));
			waitFor("load error on a reply that is not JSON", () -> texts(garbled.findViewById(R.id.layout_loading_content)).contains(garbled.getString(R.string.load_dis)));
		}
		useServer();
		NewsInfoActivity info = openNews(3);
		assertTrue(texts(info.getWindow().getDecorView()).contains(title));
		info.findViewById(R.id.img_newsinfo_fav).performClick(); // stores the news here
		// The server now returns nothing, so the story can only come from the copy the favourite
		// tap stored.
		useEmptyServer();
		assertTrue(texts(openNews(3).getWindow().getDecorView()).contains(title));
	}

	@Test
	public void favouriteOnAndOffWithAndWithoutUser() throws Exception {
		FavoriteDBService favs = new FavoriteDBService(context());
		NewsInfoActivity info = openNews(5);
		View fav = info.findViewById(R.id.img_newsinfo_fav);
		storeUnknownUser(); // dofav answers 0
		fav.performClick();
		// The test also waits for the button to be clickable again, so the refused request has
		// fully ended before the local store is checked.
		waitFor("refused", () -> info.getString(R.string.fav_fail).equals(ShadowToast.getTextOfLatestToast()) && fav.isClickable());
		assertNull(favs.getFavoritesByNid(5));
		// With no stored user, a favourite is kept only locally: the toast comes at once and
		// nothing waits on a server.
		new UsersDBService(context()).clearData();
		fav.performClick();
		assertEquals(info.getString(R.string.fav_success), ShadowToast.getTextOfLatestToast());
		assertNotNull(favs.getFavoritesByNid(5));
		// The icon switches between ic_menu_fav when saved and ic_collect when not, as the two
		// states below show.
		assertEquals(R.drawable.ic_menu_fav, icon(fav));
		fav.performClick();
		assertEquals(info.getString(R.string.fav_cancle_f), ShadowToast.getTextOfLatestToast());
		assertNull(favs.getFavoritesByNid(5));
		assertEquals(R.drawable.ic_collect, icon(fav));

		signIn();
		long user = ShareSetting.getCurrentUserId(context());
		fav.performClick();
		waitFor("saved", () -> info.getString(R.string.fav_success).equals(ShadowToast.getTextOfLatestToast()) && fav.isClickable());
		// The server answers 2 for an existing favourite, so the signed-in tap reached the server.
		assertEquals(2, doFav(user, 5));
		tapOffline(fav);
		assertNotNull(favs.getFavoritesByNid(5)); // not removed on the server, so kept here
		ShadowToast.reset();
		fav.performClick();
		// Only a removal the server accepts deletes the local row.
		waitFor("removed", () -> info.getString(R.string.fav_cancle_f).equals(ShadowToast.getTextOfLatestToast()) && fav.isClickable());
		assertNull(favs.getFavoritesByNid(5));
		tapOffline(fav);
		assertNull(favs.getFavoritesByNid(5));
		// The 1 means the earlier signed-in removal did reach the server, since the favourite was
		// missing there.
		assertEquals(1, doFav(user, 5)); // saved on the server again, not here
		ShadowToast.reset();
		fav.performClick();
		// A tap on a story the server already holds still ends with the success toast.
		waitFor("already saved", () -> info.getString(R.string.fav_success).equals(ShadowToast.getTextOfLatestToast()));
		// A new screen for the same story starts with the saved icon.
		assertEquals(R.drawable.ic_menu_fav, icon(openNews(5).findViewById(R.id.img_newsinfo_fav)));
	}

	@Test
	public void commentsListAndPost() throws Exception {
		NewsInfoActivity info = openNews(22);
		info.findViewById(R.id.img_newsinfo_comment).performClick();
		CommentActivity comments = launch(nextStarted(info));
		ListView list = (ListView) comments.findViewById(R.id.list_comment_discuss);
		waitFor("comments", () -> texts(list).contains("新车很安静，坐着舒服。") && texts(list).contains("lina"));
		int before = rows(list);
		signIn();
		// The nano time makes the text unique, so the new row can be told from comments the server
		// kept from earlier runs.
		String text = "好消息 " + System.nanoTime();
		EditText input = (EditText) comments.findViewById(R.id.edit_newsinfo_input);
		input.setText(text);
		InputMethodManager keyboard = (InputMethodManager) comments.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is shown so that hiding it after sending can be checked.
		keyboard.showSoftInput(input, 0);
		comments.findViewById(R.id.img_newsinfo_send).performClick();
		// The list gets exactly one more row, and that row holds the text that was posted.
		waitFor("posted", () -> rows(list) == before + 1 && texts(list).contains(text));
		assertEquals("", input.getText().toString());
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void commentRefusedWithoutTextOrUserAndFailureToast() throws Exception {
		// Story 7 has no comments, so the no-data text appears once loading ends.
		CommentActivity comments = launch(new Intent(context(), CommentActivity.class).putExtra("nid", 7L));
		TextView noData = (TextView) comments.findViewById(R.id.txt_comment_nodata);
		waitFor("no data", () -> noData.isShown());
		EditText input = (EditText) comments.findViewById(R.id.edit_newsinfo_input);
		View send = comments.findViewById(R.id.img_newsinfo_send);
		send.performClick();
		// An empty comment sets an error on the input, and the send button stays clickable, so no
		// request was started.
		assertEquals(comments.getString(R.string.please_input_answer), input.getError().toString());
		assertTrue(send.isClickable());
		input.setText("不错");
		send.performClick();
		// With text but no signed-in user, sending opens the login screen.
		assertEquals(LoginActivity.class.getName(), nextStarted(comments).getComponent().getClassName());
		storeUnknownUser(); // doComment answers 0
		send.performClick();
		waitFor("failure toast", () -> comments.getString(R.string.comment_fail).equals(ShadowToast.getTextOfLatestToast()));
		// A failed post leaves the typed text in place so it can be sent again.
		assertEquals("不错", input.getText().toString());
		List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();
		// Crashes on background threads are collected here, so a failure that would end the app
		// shows up in the final assert.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e)); // the host ends the app for these
		AppConstants.BaseUrl_App = "http://app.appsite.example:1"; // no server answers there
		for (int i = 0; i < 2; i++) { // the second post runs after the first one's reload
			ShadowToast.reset();
			send.performClick();
			waitFor("failure toast offline", () -> comments.getString(R.string.comment_fail).equals(ShadowToast.getTextOfLatestToast()));
		}
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Comparing with the empty list's text makes the assert message list any crash that was
		// recorded.
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void favouritesFromSideMenu() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuFragment menu = (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		// Position 5 of the side menu loads the favourites fragment, as the cast below shows.
		menu.getListView().performItemClick(null, 5, 0);
		// The main looper is run until idle so the fragment swap is done before the content frame
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		FavoriteFragment favs = (FavoriteFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitFor("no data", () -> texts(favs.getView()).contains(main.getString(R.string.no_data)));

		openNews(9).findViewById(R.id.img_newsinfo_fav).performClick();
		PullToRefreshListView ptr = (PullToRefreshListView) favs.getView().findViewById(R.id.list_fav_content);
		ListView list = ptr.getRefreshableView();
		pull(ptr, false);
		// Child 0 is not a data row here, so one favourite means a child count above one, and the
		// row is child 1.
		waitFor("favourite", () -> rows(list) == 1 && list.getChildCount() > 1);
		View row = list.getChildAt(1);
		assertTrue(texts(row).containsAll(Arrays.asList("城市绿道全线贯通 全长四十公里", "城市绿道全线贯通 全长四十公里。")));
		waitFor("cover", () -> loaded(row.findViewById(R.id.img_fav_img)));
		list.performItemClick(row, 1, 0);
		assertStarted(main, NewsInfoActivity.class, "nid", 9);
		pull(ptr, true);
		// Pulling up with only one favourite stored has to end the refresh without adding or
		// losing rows.
		waitFor("pull up done", () -> !ptr.isRefreshing() && rows(list) == 1);
		openNews(9).findViewById(R.id.img_newsinfo_fav).performClick(); // removes it
		pull(ptr, false);
		// After the favourite is removed, a pull down empties the list and the no-data text shows
		// again.
		waitFor("no data again", () -> rows(list) == 0 && texts(favs.getView()).contains(main.getString(R.string.no_data)));
	}

	// ---------------------------------------------------------------- helpers

	/** Taps the favourite button while no server answers: the refusal shows and the button works again. */
	private void tapOffline(View fav) throws Exception {
		// Port 1 is used because no server answers there, so the favourite request fails.
		AppConstants.BaseUrl_App = "http://app.appsite.example:1"; // no server answers there
		ShadowToast.reset();
		fav.performClick();
		waitFor("refused offline", () -> context().getString(R.string.fav_fail).equals(ShadowToast.getTextOfLatestToast()) && fav.isClickable());
		// The test server is restored, so later steps reach a server again.
		useServer();
	}

	private static int icon(View image) {
		// The resource id the icon's drawable was created from is returned, so the icon can be
		// compared with R.drawable values.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static NewsInfoActivity openNews(long nid) throws Exception {
		NewsInfoActivity info = launch(NewsInfoActivity.getIntents(context()).putExtra("nid", nid));
		// The loading area is GONE once the story is on screen.
		waitFor("news " + nid, () -> info.findViewById(R.id.layout_loading_content).getVisibility() == View.GONE);
		return info;
	}

	/** The image shows a downloaded picture, not its placeholder resource. */
	private static boolean loaded(View image) {
		android.graphics.drawable.Drawable d = ((ImageView) image).getDrawable();
		// A created-from id of -1 means the bitmap came from no resource, so it was downloaded.
		return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() == -1;
	}

	private static void assertStarted(android.app.Activity from, Class<?> type, String extra, long value) {
		Intent next = nextStarted(from);
		assertEquals(type.getName(), next.getComponent().getClassName());
		// When the extra is missing, -1 is returned, and the assert fails for any expected value
		// other than -1.
		assertEquals(value, next.getLongExtra(extra, -1));
	}

	private static android.content.IntentFilter intentFilter(String action, String type) throws Exception {
		android.content.IntentFilter filter = new android.content.IntentFilter(action);
		// CATEGORY_DEFAULT is added because implicit intents started from an activity only resolve
		// to activities that declare it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		return filter;
	}

	/** A stored user that the server does not know. */
	private static void storeUnknownUser() {
		Users ghost = new Users();
		// Only the server id is set, and the server knows no user with that id, so the server
		// refuses favourites and comments for this user.
		ghost.serverId = 99999L;
		new UsersDBService(context()).addUsers(ghost);
	}

	/** Saves the favourite on the server: 1 when new, 2 when it was there. */
	private static int doFav(long user, long nid) throws Exception {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("userID", user + ""));
		p.add(new BasicNameValuePair("newsID", nid + ""));
		// The request goes straight through ServerTools, skipping the screen, and the reply's
		// result field is returned.
		return ServerTools.doPost(p, AppConstants.BaseUrl_App + "/news/dofav").getInt("result");
	}
}
