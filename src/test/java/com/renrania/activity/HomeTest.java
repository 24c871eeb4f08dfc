/*
 * Exercises the app's launch and background sync against the HTTP server, then the home screen and
 * the side menu. Tests create activities and services directly through Robolectric, poll with
 * waitFor until results from worker threads have reached the main looper, and read the outcome
 * from views, broadcast intents, stored records and started intents. The server list that one test
 * edits is shared state on the server, so it is put back in a finally block.
 */
package com.renrania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.renrania.provider.IndexDBService;
import com.renrania.provider.NewsDBService;
import com.renrania.receiver.BroadcaseReceiverActions;
import com.renrania.service.AsyncDataService;
import com.renrania.tools.ShareSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Start, background sync, home screen, side menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

	@Test
	public void startAsksServersAndOpensMainWithService() throws Exception {
		// serverList returns the live array the server answers with, so edits here are what the
		// app receives; the first entry is saved and removed so the first launch sees an empty
		// list.
		org.json.JSONArray servers = stubserver.StubServer.serverList();
		String listed = servers.getString(0);
		servers.remove(0);
		try {
			// none listed: the main screen still opens; two listed: the first that answers is used
			startToMain();
			// The list now has two entries with the added one first, and the assertion below
			// expects the app to have chosen that first entry.
			servers.put("http://app.videoapp.example").put(listed);
			startToMain();
			assertEquals("http://app.videoapp.example", com.renrania.tools.AppConstants.BaseUrl_App);
		} finally {
			while (servers.length() > 0) servers.remove(0);
			servers.put(listed);
		}
	}

	private static void startToMain() throws Exception {
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// The poll ends as soon as the welcome screen has started any activity; that activity must
		// be the main screen, and a service must also have been started.
		waitFor("MainActivity", () -> (next[0] = nextStarted(welcome)) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		Intent service = shadowOf(context()).getNextStartedService();
		assertEquals(AsyncDataService.class.getName(), service.getComponent().getClassName());
		// The welcome activity must finish itself after starting the main screen.
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void syncStoresSliderAndFirstPage() throws Exception {
		// Only onCreate runs; the test then waits for both finished flags in shared settings,
		// which are set from worker threads.
		Robolectric.buildService(AsyncDataService.class).create();
		waitFor("sync flags", () -> ShareSetting.getIsIndexAsyncFinished(context())
				&& ShareSetting.getIsNewsAsyncFinished(context()));
		boolean indexs = false, newsSent = false;
		// Any broadcast carrying each action counts, and |= keeps a flag true once it has been
		// seen.
		for (Intent i : shadowOf(context()).getBroadcastIntents()) {
			indexs |= BroadcaseReceiverActions.Action_Refresh_Indexs_Data.equals(i.getAction());
			newsSent |= BroadcaseReceiverActions.Action_Refresh_News_Data.equals(i.getAction());
		}
		assertTrue(indexs && newsSent);
		java.util.Set<Long> slides = new java.util.HashSet<Long>();
		// A set of news ids collapses repeated slider entries, so the expected 4 means four
		// distinct news items behind the slider.
		for (com.renrania.entity.Indexs i : new IndexDBService(context()).getIndexsWithNewsList()) slides.add(i.news.nid);
		assertEquals(4, slides.size());
		NewsDBService news = new NewsDBService(context());
		assertNotNull(news.getNewsByNid(16));
		assertNotNull(news.getNewsByNid(12));
	}

	@Test
	public void homeShowsSliderAndPagesNews() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ContentFragment home = (ContentFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		final ListView list = home.listview.getRefreshableView();
		// The first page holds 10 news rows, counted without the list's header and footer.
		waitFor("first page", () -> rows(list) == 10);
		waitFor("slider", () -> texts(home.getView()).size() > 0 && home.listview != null
				&& ((com.renrania.view.CustomViewPager) home.getView().findViewById(R.id.vp_content_head))
						.getAdapter().getCount() == 4);
		assertTrue(texts(main.getWindow().getDecorView()).toString().contains("新闻"));

		// Pulling from the end loads the next page, adding 10 rows to make 20; pulling from the
		// top then reloads, dropping back to the first page's 10.
		pull(home.listview, true);
		waitFor("second page", () -> rows(list) == 20);
		pull(home.listview, false);
		waitFor("reload", () -> rows(list) == 10);

		// Clicking the third row must start the news detail screen with a positive nid extra; 0 is
		// the default returned when the extra is missing.
		list.performItemClick(list.getChildAt(2), 2, 0);
		Intent open = nextStarted(main);
		assertEquals(NewsInfoActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getLongExtra("nid", 0) > 0);
	}

	@Test
	public void homeWithoutNewsShowsNoDataAndPlaceholder() throws Exception {
		// The empty server sends no news, so the home screen must toast no_data and give the list
		// an image as its empty view.
		useEmptyServer();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ContentFragment home = (ContentFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		waitFor("no data toast", () -> main.getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(home.listview.getRefreshableView().getEmptyView() instanceof android.widget.ImageView);
	}

	@Test
	public void sideMenuSwitchesContent() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View menuFrame = main.findViewById(R.id.menu_frame);
		MenuFragment menu = (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		// With no user logged in, the account row shows its empty prompt.
		assertEquals(View.VISIBLE, menu.getView().findViewById(R.id.txt_list_account_emptyprompt).getVisibility());
		main.toggle();
		assertEquals(View.VISIBLE, menuFrame.getVisibility());
		ListView rows = menu.getListView();
		// Row 2 switches the content to pictures and closes the menu; the idle commits the queued
		// fragment transaction before the lookup.
		rows.performItemClick(null, 2, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PictureFragment);
		assertEquals(View.GONE, menuFrame.getVisibility());
		// Clicking the row whose content is already shown opens the menu again instead of
		// replacing the content.
		rows.performItemClick(null, 2, 0);
		assertEquals(View.VISIBLE, menuFrame.getVisibility());
		// Row 7 starts the settings screen and row 0 the login screen, each read back from the
		// queue of started intents.
		rows.performItemClick(null, 7, 0);
		assertEquals(SettingActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		rows.performItemClick(null, 0, 0);
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}
}
