/*
 * Drives the app's launch the way a device would. It starts the welcome screen, waits for the
 * main-screen intent that screen fires, creates the data service it asked for, then launches the
 * main screen from that intent and waits until the home list has rows. It then lets the main
 * looper settle, prints every visible text, and renders the window's decor view into a bitmap
 * written out as a PNG file.
 */
package com.renrania.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README: mvn -B test -Dtest=AppStart): launches WelcomeActivity and follows the
 * app to MainActivity with the news loaded, doing only the host's part, then prints the titles on
 * screen and saves a picture of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

	@Test
	public void start() throws Exception {
		// the host's part: its first graphics call comes from the main thread, before the app's threads
		BitmapFactory.decodeResource(context().getResources(), R.drawable.ic_launcher);
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// The lambda writes into a one-slot array because a lambda can only capture effectively
		// final locals; next[0] is read once the wait returns.
		waitFor("the main screen", () -> (next[0] = nextStarted(welcome)) != null);
		Intent service = shadowOf(context()).getNextStartedService();
		// Robolectric never creates a started service by itself, so the service intent the welcome
		// screen queued is used to build it; only create() is called.
		Robolectric.buildService(com.renrania.service.AsyncDataService.class, service).create();
		MainActivity main = launch(next[0]);
		final ContentFragment home = (ContentFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		waitFor("the news", () -> rows(home.listview.getRefreshableView()) > 0);
		// The second's pause gives worker threads time to post their last results, and the idle
		// then runs them, so the printed texts and picture include them.
		Thread.sleep(1000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View screen = main.getWindow().getDecorView();
		for (String text : texts(screen)) {
			System.out.println(text);
		}
		// The bitmap takes the decor view's laid-out size; in NATIVE graphics mode draw() produces
		// real pixels, and PNG ignores the quality argument.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved as target/start-screen.png");
	}
}
