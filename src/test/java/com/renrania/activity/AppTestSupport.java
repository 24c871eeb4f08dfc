/*
 * Shared base for the Robolectric tests. Before each test it makes sure the HTTP server is running
 * and clears the app's singleton database helper; after each test it resets the app's base URL.
 * waitFor is the backbone: it keeps draining the main looper and polling a condition, so work
 * finished on worker threads can land. launch and nextStarted together play the host's part of
 * turning a started intent into a running activity, and the login, registration and pull helpers
 * build user flows on top of them.
 */
package com.renrania.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.EditText;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.time.Duration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.renrania.tools.AppConstants;

import stubserver.StubServer;

/**
 * Helpers the app's tests share: the stand-in server, waiting for the app's worker threads while
 * the main looper runs, and following the intents an activity starts, as the host would.
 */
public abstract class AppTestSupport {

	@Before
	public void startServer() throws Exception {
		StubServer.ensureRunning();
		// the host starts a new application for each test: the app's one database helper goes with the last
		java.lang.reflect.Field helper = com.renrania.provider.DBHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
	}

	/** Runs the main looper until the condition holds, at most 15 seconds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time because the app's worker threads run in real time, while
		// the main looper only advances when idled here.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling runs every task due on the main looper, so callbacks posted by worker threads
			// (results, toasts, adapter updates) run before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			Boolean ok = false;
			// A condition that throws, for example on a view or adapter not yet created, counts as
			// false and is retried.
			try {
				ok = condition.call();
			} catch (RuntimeException e) {
				// not there yet
			}
			if (Boolean.TRUE.equals(ok)) return;
			// The assertion fails only after the deadline; until then each round sleeps 50 ms,
			// giving at most about 300 polls.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** The next activity that the given one started, as the host would show it. */
	public static Intent nextStarted(Activity activity) {
		// Each call takes the intent off the shadow's queue, so a second call gives the next one,
		// or null; the waits in the tests read null as nothing started yet.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Starts the activity the intent names, as the host does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws Exception {
		// The class comes from the intent's component name, so the intent must be explicit;
		// setup() runs the activity through create, start, resume and visible.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** The texts of all shown TextViews under the view. */
	public static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		// isShown requires the view and all its ancestors to be visible, so texts in hidden panels
		// are left out; the walk is depth first in child order.
		if (view instanceof TextView && view.isShown()) {
			result.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				result.addAll(texts(group.getChildAt(i)));
			}
		}
		return result;
	}

	/** The rows of the list's own adapter, without headers and footers. */
	public static int rows(AbsListView list) {
		android.widget.Adapter adapter = list.getAdapter();
		// A list with headers or footers wraps its adapter, and the wrapper's count includes them;
		// for example, 10 news rows under one header would read 11 without unwrapping.
		if (adapter instanceof android.widget.HeaderViewListAdapter) {
			adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter == null ? 0 : adapter.getCount();
	}

	/** Drags the list down from its top, or up from its end (scrolling there first), as a finger would. */
	public static void pull(PullToRefreshBase<? extends AbsListView> view, boolean fromEnd) {
		AbsListView list = view.getRefreshableView();
		// The starting count lets a load triggered by one of the scrolling drags show up as a
		// change in rows.
		int count = list.getCount();
		for (int i = 0; i < 10; i++) {
			// From the end, the last row must be visible; from the top, the first row must be
			// visible and not scrolled partly above the list's top.
			boolean there = fromEnd ? list.getLastVisiblePosition() == list.getCount() - 1
					: list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0;
			if (there) break;
			drag(view, fromEnd ? -60 : 60);
			if (view.isRefreshing() || list.getCount() != count) return; // the scroll reached the end and pulled
		}
		// Up to ten earlier drags only scroll the list to its edge; this final drag, made from the
		// edge, is the one that pulls a refresh.
		drag(view, fromEnd ? -60 : 60);
	}

	/**
	 * Sends one gesture: down near the edge the finger moves away from, ten moves of step pixels
	 * 20 ms apart, then up; with step 60 the finger goes from y=10 to y=610.
	 */
	private static void drag(View view, float step) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Idling half a second first lets earlier scrolls and animations finish, so the gesture
		// starts from rest.
		looper.idleFor(Duration.ofMillis(500));
		float x = view.getWidth() / 2f;
		float y = step < 0 ? view.getHeight() - 10 : 10;
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			looper.idleFor(Duration.ofMillis(20));
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 240, MotionEvent.ACTION_UP, x, y + 10 * step, 0));
		// The second after release lets the pull's release animation and its refresh callback run.
		looper.idleFor(Duration.ofSeconds(1));
	}

	public static MenuFragment menu(MainActivity main) {
		return (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static RegUserActivity fillRegister(Intent intent, String name, String mail, String pwd, String repwd) throws Exception {
		RegUserActivity reg = launch(intent);
		type(reg, R.id.edit_reg_username, name);
		type(reg, R.id.edit_reg_email, mail);
		type(reg, R.id.edit_reg_pwd, pwd);
		type(reg, R.id.edit_reg_repwd, repwd);
		reg.findViewById(R.id.txt_reg_go).performClick();
		return reg;
	}

	/** The login screen, opened from the side menu's account row without a user. */
	public static LoginActivity openLogin(MainActivity main) throws Exception {
		// Row 0 is the account row; with no user it starts the login activity, which launch then
		// creates from the queued intent.
		menu(main).getListView().performItemClick(null, 0, 0);
		return launch(nextStarted(main));
	}

	public static void login(LoginActivity login, String name, String pwd) {
		type(login, R.id.edit_logins_account, name);
		type(login, R.id.edit_logins_pwd, pwd);
		login.findViewById(R.id.txt_login_login).performClick();
	}

	/** A new main screen whose user logged in through the side menu. */
	public static MainActivity loggedIn(String name, String pwd) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = openLogin(main);
		login(login, name, pwd);
		// The wait ends when the login activity calls finish, which the callers take to mean the
		// server accepted the login.
		waitFor("login", login::isFinishing);
		return main;
	}

	/** A new user, registered from the login screen and then logged in, as a user does. */
	public static void signIn() throws Exception {
		LoginActivity login = openLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
		login.findViewById(R.id.txt_login_reg).performClick();
		// nanoTime gives a name that differs from any registered in earlier runs against the same
		// server.
		String name = "n" + System.nanoTime();
		RegUserActivity reg = fillRegister(nextStarted(login), name, name + "@mail.example", "secret1", "secret1");
		waitFor("registered", reg::isFinishing);
		loggedIn(name, "secret1");
	}

	/** Points the app at a second stand-in server that has no data, on port 8080. */
	public static void useEmptyServer() throws Exception {
		// BindException means the port is already held, which is taken to be this same empty
		// server started by an earlier test in the JVM.
		try {
			StubServer.start(java.nio.file.Paths.get("src/test/resources/empty-server/data.json"), 8080);
		} catch (java.net.BindException e) {
			// started before
		}
		AppConstants.BaseUrl_App = "http://app.appsite.example:8080";
	}

	@After
	public void useServer() {
		// The base URL is a mutable static that useEmptyServer and some tests change; resetting it
		// after every test keeps those changes from reaching the next test.
		AppConstants.BaseUrl_App = "http://app.appsite.example";
	}

	public static android.app.Application context() {
		return RuntimeEnvironment.getApplication();
	}
}
