/*
 * Tests the settings screen opened from the side menu: its rows, the font size shared with the
 * news screen, the update check, feedback and the about page. It also drives screens and views
 * that no menu reaches: the older account screen, the hot-news ranking fragment, the slider
 * adapters and the calendar view. openSettings and tap are the common entry points, and each
 * returns the screen or intent the step opened. Server-backed steps wait on the screen's own
 * state, and the test server's stub records feedback so that what was sent can be read back.
 */
package com.renrania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renrania.adapter.ContentHeadAdapter;
import com.renrania.adapter.FlipperAdapter;
import com.renrania.adapter.ViewFragmentPagerAdapter;
import com.renrania.entity.Indexs;
import com.renrania.entity.News;
import com.renrania.tools.AppConstants;
import com.renrania.tools.ServerTools;
import com.renrania.view.CalendarLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, feedback, about, update check, and the parts no screen reaches. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

	/** The settings screen as the side menu's settings row opens it. */
	private static SettingActivity openSettings() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuFragment menu = (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		// Position 7 of the side menu opens the settings screen.
		menu.getListView().performItemClick(null, 7, 0);
		return launch(nextStarted(main));
	}

	/** Taps the settings row: 0 account, 1 font size, 2 about, 3 feedback, 4 check update. */
	private static Intent tap(SettingActivity settings, int row) {
		// A row that opens a dialog starts no activity, so the intent returned for such a row is
		// not used.
		settings.getListView().performItemClick(null, row, 0);
		return nextStarted(settings);
	}

	@Test
	public void settingsRowsOpenTheirScreens() throws Exception {
		SettingActivity settings = openSettings();
		assertEquals(UserinfoActivity.class.getName(), tap(settings, 0).getComponent().getClassName());
		// Row 1 opens a dialog rather than a screen.
		tap(settings, 1);
		ListView sizes = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The dialog offers four sizes, and the second of them is labelled 中.
		assertEquals(4, sizes.getAdapter().getCount());
		assertEquals("中", sizes.getAdapter().getItem(1).toString());
		assertEquals(AboutActivity.class.getName(), tap(settings, 2).getComponent().getClassName());
		assertEquals(FeedbackActivity.class.getName(), tap(settings, 3).getComponent().getClassName());
		// The home item of the action bar finishes the settings screen.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void fontSizeFromSettingsShowsOnNewsAndNewsPickIsStored() throws Exception {
		tap(openSettings(), 1);
		AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
		sizes.getListView().performItemClick(null, 2, 2); // 大
		sizes.dismiss(); // the host runs the dismiss that the list posted to the dialog's window
		NewsInfoActivity info = launch(NewsInfoActivity.getIntents(context()).putExtra("nid", 3L));
		TextView text = (TextView) info.findViewById(R.id.txt_newsinfo_content);
		waitFor("news", () -> text.getText().length() > 0);
		// The size picked in settings is applied to the story text as 18 sp.
		assertEquals(sp(18), text.getTextSize(), 0.01);
		info.findViewById(R.id.img_newsinfo_font).performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// The news screen's own picker starts checked at the size that settings stored.
		assertEquals(2, pick.getListView().getCheckedItemPosition());
		shadowOf(pick).clickOnItem(0); // 小
		// Picking the smallest size changes the open story's text to 14 sp straight away.
		assertEquals(sp(14), text.getTextSize(), 0.01);
		tap(openSettings(), 1);
		// The pick made on the news screen is stored, so the settings dialog shows it checked when
		// it is opened next.
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	private static float sp(int size) {
		// The sp size is turned into pixels with the display metrics, matching the pixel value
		// that getTextSize returns.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context().getResources().getDisplayMetrics());
	}

	@Test
	public void updateCheckOpensNewVersionElseShowsMessage() throws Exception {
		final SettingActivity settings = openSettings();
		final Intent[] open = new Intent[1];
		// Row 4 runs the update check, which answers after a server round trip.
		settings.getListView().performItemClick(null, 4, 0);
		// The started intent is captured inside the wait, because it only exists once the check
		// has finished.
		waitFor("download page", () -> (open[0] = nextStarted(settings)) != null);
		assertEquals(Intent.ACTION_VIEW, open[0].getAction());
		assertEquals("http://www.appsite.example/download/app.apk", open[0].getDataString());
		// The host now has the server's latest version installed.
		PackageInfo installed = shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName());
		// Once the installed version code is 2, the same row only shows the up-to-date toast.
		installed.versionCode = 2;
		settings.getListView().performItemClick(null, 4, 0);
		waitFor("no update message", () -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// No download page is started when the app is already current.
		assertEquals(null, nextStarted(settings));
	}

	@Test
	public void feedbackSendsTypedTextAndThanks() throws Exception {
		FeedbackActivity feedback = launch(tap(openSettings(), 3));
		TextView send = (TextView) feedback.findViewById(R.id.txt_feedback_submit);
		EditText content = (EditText) feedback.findViewById(R.id.edit_feedback_content);
		assertFalse(send.isEnabled());
		// Until content is typed, the send text is disabled and gray.
		assertEquals(feedback.getResources().getColor(R.color.gray), send.getCurrentTextColor());
		send.performClick(); // the check behind the greyed-out button
		// A click on the disabled send still runs the content check, which sets an error and keeps
		// the screen open.
		assertEquals(feedback.getString(R.string.please_input_feedback), content.getError().toString());
		assertFalse(feedback.isFinishing());
		// The nano time keeps this feedback apart from feedback the stub received in earlier runs.
		String text = "反馈" + System.nanoTime();
		content.setText(text);
		((EditText) feedback.findViewById(R.id.edit_feedback_im)).setText("qq 12345");
		assertTrue(send.isEnabled());
		// Typed content enables send and turns its text white.
		assertEquals(feedback.getResources().getColor(R.color.white), send.getCurrentTextColor());
		send.performClick();
		// The screen finishes as soon as send is pressed, and the thanks toast comes after that.
		assertTrue(feedback.isFinishing());
		waitFor("thanks", () -> feedback.getString(R.string.ok_feedback).equals(ShadowToast.getTextOfLatestToast()));
		org.json.JSONArray sent = stubserver.StubServer.feedbackReceived();
		// The last feedback the stub received holds the typed content, and the contact field is
		// sent as its title.
		assertEquals(text, sent.getJSONObject(sent.length() - 1).getString("content"));
		assertEquals("qq 12345", sent.getJSONObject(sent.length() - 1).getString("title"));
	}

	@Test
	public void aboutShowsManifestVersion() throws Exception {
		AboutActivity about = launch(tap(openSettings(), 2));
		// The version text is the manifest's version name after a fixed label.
		assertEquals("版本号：1.0", ((TextView) about.findViewById(R.id.txt_about_version)).getText().toString());
	}

	@Test
	public void accountBackLogsInThenShowsUserAndRecommended() throws Exception {
		final AccountActivityback account = Robolectric.buildActivity(AccountActivityback.class).setup().get();
		// With no signed-in user, the account screen opens the login screen as soon as it is
		// created.
		Intent login = nextStarted(account);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		String name = "acc" + System.nanoTime();
		ArrayList<NameValuePair> reg = new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("mail", name + "@mail.example"),
				new BasicNameValuePair("username", name), new BasicNameValuePair("pwd", "secret")));
		// A fresh user is registered straight on the server, and the nano time keeps the name
		// unused.
		assertEquals(1, ServerTools.doPost(reg, AppConstants.BaseUrl_App + "/user/register").getInt("result"));
		final LoginActivity loginScreen = launch(login);
		((EditText) loginScreen.findViewById(R.id.edit_logins_account)).setText(name);
		((EditText) loginScreen.findViewById(R.id.edit_logins_pwd)).setText("secret");
		loginScreen.findViewById(R.id.txt_login_login).performClick();
		waitFor("login", () -> loginScreen.isFinishing());
		final ImageView head = (ImageView) account.findViewById(R.id.img_layout_account_head);
		// The placeholder is kept so that a downloaded avatar can be told apart from it by
		// identity.
		final Drawable placeholder = head.getDrawable();
		// The login's OK result is handed back to the account screen, which fills in the user's
		// name, mail and avatar.
		shadowOf(account).receiveResult(login, Activity.RESULT_OK, null);
		assertEquals(name, ((TextView) account.findViewById(R.id.txt_layout_account_nickname)).getText().toString());
		assertEquals(name + "@mail.example", ((TextView) account.findViewById(R.id.txt_layout_account_email)).getText().toString());
		final ListView liked = (ListView) account.findViewById(R.id.list_accountinfo_likeuser);
		// The avatar and the list of at least three recommended users both arrive after loading
		// finishes.
		waitFor("avatar and recommended users", () -> head.getDrawable() != placeholder && rows(liked) >= 3);
	}

	@Test
	public void hotNewsRankedByHeatOverDayWeekMonth() throws Exception {
		// The fragment runs inside a bare activity, using the app's pager adapter with a single
		// page.
		final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ViewPager pager = new ViewPager(host);
		pager.setId(R.id.content_frame);
		host.setContentView(pager);
		ViewFragmentPagerAdapter pages = new ViewFragmentPagerAdapter(host, pager);
		pager.setAdapter(pages);
		pages.setFragmentData(new Class<?>[] { TwentyFourFragment.class });
		waitFor("page", () -> pages.getCurrentFragment().getView() != null);
		TwentyFourFragment hot = (TwentyFourFragment) pages.getCurrentFragment();
		final ListView list = (ListView) host.findViewById(R.id.list_twentyfour_content);
		// The day range lists four stories, and all four rows must have views.
		waitFor("day", () -> rows(list) == 4 && list.getChildCount() == 4);
		// The picture's tag holds the row's nid, as the later click on the row tagged 1 opens nid
		// 1.
		assertEquals(24L, list.getChildAt(0).findViewById(R.id.img_item_twenty_pic).getTag());
		hot.loadServerData(TwentyFourFragment.STATE_WEEK);
		// The week range has ten rows, with nid 21 first.
		waitFor("week", () -> rows(list) == 10 && list.getChildAt(0).findViewById(R.id.img_item_twenty_pic).getTag().equals(21L));
		hot.loadServerData(TwentyFourFragment.STATE_MONTH);
		waitFor("month", () -> list.getChildAt(1).findViewById(R.id.img_item_twenty_pic).getTag().equals(1L));
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent open = nextStarted(host);
		assertEquals(NewsInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1L, open.getLongExtra("nid", 0));
		// With an empty server, the day range shows the no-data text in the loading area.
		useEmptyServer();
		hot.loadServerData(TwentyFourFragment.STATE_DAY);
		final TextView loading = (TextView) host.findViewById(R.id.txt_loading_text);
		waitFor("no data", () -> host.getString(R.string.no_data).equals(loading.getText().toString()));

		// The slider adapters no screen uses, shown as a host would.
		ArrayList<Indexs> slides = new ArrayList<Indexs>();
		// Two slides are built, each with a title, a picture name and a news nid of 1 or 2.
		for (long i = 1; i <= 2; i++) {
			Indexs slide = new Indexs();
			slide.title = "标题" + i;
			slide.picUri = "s" + i + ".jpg";
			slide.news = new News();
			slide.news.nid = i;
			slides.add(slide);
		}
		ViewPager heads = new ViewPager(host);
		ContentHeadAdapter headAdapter = new ContentHeadAdapter(host);
		headAdapter.stop(); // the host's pause and resume
		headAdapter.start();
		headAdapter.setDataList(slides);
		heads.setAdapter(headAdapter);
		ListView flips = new ListView(host);
		flips.setAdapter(new FlipperAdapter(host, slides));
		LinearLayout both = new LinearLayout(host);
		both.setOrientation(LinearLayout.VERTICAL);
		// Both views get a fixed height, so both are laid out in the vertical layout.
		both.addView(heads, new LinearLayout.LayoutParams(-1, 200));
		both.addView(flips, new LinearLayout.LayoutParams(-1, 200));
		host.setContentView(both);
		// The pager has both slide pages attached, and the list shows both titles in order.
		waitFor("slides", () -> heads.getChildCount() == 2 && texts(flips).equals(Arrays.asList("标题1", "标题2")));
		heads.getChildAt(0).performClick();
		// Tapping a slide page opens a story with a positive nid.
		assertTrue(nextStarted(host).getLongExtra("nid", 0) > 0);
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void calendarShowsLunarDaysAndSolarTerms() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CalendarLayout calendar = new CalendarLayout(host);
		host.setContentView(calendar);
		assertEquals(1, calendar.getChildCount());
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.FEBRUARY, 4);
		calendar.setDate(day.getTime());
		TextView month = (TextView) calendar.findViewById(R.id.monthText);
		// The month is shown as a Chinese numeral.
		assertEquals("二", month.getText().toString());
		assertEquals("2024年", ((TextView) calendar.findViewById(R.id.yearText)).getText().toString());
		List<String> cells = drawn(calendar.findViewById(R.id.calendarView));
		// 2024-02-04 立春, 02-10 春节 (初一), 02-19 雨水, 02-24 十五.
		assertEquals("立春", cells.get(cells.indexOf("4") + 1));
		assertEquals("初一", cells.get(cells.indexOf("10") + 1));
		assertEquals("雨水", cells.get(cells.indexOf("19") + 1));
		assertEquals("十五", cells.get(cells.indexOf("24") + 1));
		// The right arrow moves one month on, and the grid is redrawn.
		calendar.findViewById(R.id.monthRight).performClick();
		assertEquals("三", month.getText().toString());
		cells = drawn(calendar.findViewById(R.id.calendarView));
		assertEquals("惊蛰", cells.get(cells.indexOf("5") + 1));
		assertEquals("春分", cells.get(cells.indexOf("20") + 1));
		calendar.findViewById(R.id.monthLeft).performClick();
		// Two steps back from the third month reach the first.
		calendar.findViewById(R.id.monthLeft).performClick();
		assertEquals("一", month.getText().toString());
	}

	/** The texts a view draws, in order. */
	private static List<String> drawn(android.view.View view) {
		final List<String> texts = new ArrayList<String>();
		// A Canvas subclass backed by a 700 by 700 bitmap records every string passed to
		// drawText(String, float, float, Paint), and only that overload.
		view.draw(new Canvas(Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}
}
