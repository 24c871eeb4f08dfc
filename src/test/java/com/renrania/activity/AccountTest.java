/*
 * Drives the account screens under Robolectric against a running server. Each test checks what the
 * screens show and also what the server and the local users database hold afterwards. post,
 * serverUser and freshUser reach the server directly through ServerTools.doPost on
 * AppConstants.BaseUrl_App, so that field must point at the server when they run. New
 * registrations use names built from System.nanoTime, so repeated runs do not clash. Results of
 * started activities are handed back with receiveResult, and network work is awaited with waitFor.
 */
package com.renrania.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrania.entity.Users;
import com.renrania.provider.UsersDBService;
import com.renrania.tools.AppConstants;
import com.renrania.tools.FileTools;
import com.renrania.tools.ServerTools;
import com.renrania.tools.ShareSetting;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, login, account screen, user info with password and avatar. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

	/**
	 * Registration must close with RESULT_OK, and the server must then accept the new login.
	 * Passing that result back must close the login screen. Registering the same name again must
	 * show reg_deaded and leave the screen open.
	 */
	@Test
	public void registerStoresUserAndClosesLogin() throws Exception {
		LoginActivity login = openLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
		login.findViewById(R.id.txt_login_reg).performClick();
		Intent regIntent = nextStarted(login);
		String name = "u" + System.nanoTime();
		RegUserActivity reg = fillRegister(regIntent, name, "a@mail.example", "secret1", "secret1");
		waitFor("registered", reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertNotNull(serverUser(name, "secret1"));
		shadowOf(login).receiveResult(regIntent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());

		// Uses the same name with a different mail and password, so only the name can clash.
		RegUserActivity taken = fillRegister(regIntent, name, "b@mail.example", "secret2", "secret2");
		waitFor("failure toast", () -> taken.getString(R.string.reg_deaded).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(taken.isFinishing());
	}

	/**
	 * Row i of forms goes with fields[i] and errors[i], and each form breaks one rule. E.g. row 3
	 * has a five-character password and expects please_input_pwd_notlenght on the password field.
	 */
	@Test
	public void registerFieldErrorsSendNothing() throws Exception {
		Intent intent = RegUserActivity.getIntents(context());
		String[][] forms = { { "", "m", "secret1", "secret1" }, { "n", "", "secret1", "secret1" },
				{ "n", "m", "", "secret1" }, { "n", "m", "12345", "12345" }, { "n", "m", "secret1", "" },
				{ "n", "m", "secret1", "secret9" } };
		int[] fields = { R.id.edit_reg_username, R.id.edit_reg_email, R.id.edit_reg_pwd, R.id.edit_reg_pwd,
				R.id.edit_reg_repwd, R.id.edit_reg_repwd };
		int[] errors = { R.string.please_input_account, R.string.please_input_email, R.string.please_input_pwd,
				R.string.please_input_pwd_notlenght, R.string.please_input_repwd, R.string.please_input_pwd_not_equals };
		RegUserActivity reg = null;
		for (int i = 0; i < forms.length; i++) {
			String[] f = forms[i];
			reg = fillRegister(intent, f[0], f[1], f[2], f[3]);
			assertEquals(reg.getString(errors[i]), String.valueOf(((EditText) reg.findViewById(fields[i])).getError()));
		}
		// After the last case, the confirmation field that did not match is expected to be empty.
		assertEquals("", ((EditText) reg.findViewById(R.id.edit_reg_repwd)).getText().toString());
		// No dialog of any kind opened during the six invalid attempts.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * Goes from the cheapest failure to success. Empty fields open no dialog, and a wrong password
	 * leaves the stored user id at 0. An unreachable server gives load_dis and closes the dialog.
	 * The real login stores id 2 and fills the slide menu header.
	 */
	@Test
	public void loginStoresUserAndRefreshesMenuHeader() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = openLogin(main);
		login(login, "", "");
		assertNull(ShadowDialog.getLatestDialog());
		login(login, "lina", "wrong1");
		waitFor("wrong password toast",
				() -> login.getString(R.string.user_andr_pwd_isdieaed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ShareSetting.getCurrentUserId(context()));
		// Nothing listens on port 1, so the request fails; useServer() is called before the real
		// login.
		AppConstants.BaseUrl_App = "http://app.appsite.example:1"; // server down
		login(login, "lina", "123456");
		waitFor("failure toast", () -> login.getString(R.string.load_dis).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		useServer();

		login(login, "lina", "123456");
		waitFor("login", login::isFinishing);
		// That user is expected to have id 2 on the test server.
		assertEquals(2, ShareSetting.getCurrentUserId(context()));
		main.toggle();
		View header = menu(main).getView();
		waitFor("menu header", () -> texts(header).contains("lina") && texts(header).contains("lina@mail.example"));
		waitForAvatar((ImageView) header.findViewById(R.id.img_list_account_head));
	}

	/**
	 * Logged in as a fixed user, the account page must show the name, mail and avatar, plus at
	 * least three recommended users. Logging out must empty the page, and logging back in through
	 * its prompt must fill it again.
	 */
	@Test
	public void accountShowsUserAndRecommendsAndLogsOut() throws Exception {
		MainActivity main = loggedIn("zhangwei", "123456");
		AccountFragment account = openAccount(main);
		View view = account.getView();
		waitFor("name and mail", () -> texts(view).contains("zhangwei") && texts(view).contains("zhangwei@mail.example"));
		waitForAvatar((ImageView) view.findViewById(R.id.img_layout_account_head));
		ListView users = (ListView) view.findViewById(R.id.list_accountinfo_likeuser);
		waitFor("recommended users", () -> rows(users) >= 3 && texts(users).contains("lina"));
		// Row 1 is checked so that an avatar inside a list row is also seen to load, not just the
		// page header.
		waitForAvatar((ImageView) users.getChildAt(1).findViewById(R.id.img_likeuser_head));

		view.findViewById(R.id.txt_accountinfo_ck).performClick();
		// Logout takes effect at once, with no wait: the id is 0 and the nickname is blank.
		assertEquals(0, ShareSetting.getCurrentUserId(context()));
		assertEquals("", ((TextView) view.findViewById(R.id.txt_layout_account_nickname)).getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.rlayout_account_nologin).getVisibility());
		View header = menu(main).getView();
		waitFor("menu prompt", () -> header.findViewById(R.id.txt_list_account_emptyprompt).getVisibility() == View.VISIBLE);
		view.findViewById(R.id.rlayout_account_nologin).performClick();
		Intent started = nextStarted(main);
		LoginActivity login = launch(started);
		login(login, "zhangwei", "123456");
		waitFor("login", login::isFinishing);
		// The login result goes to MainActivity, which is expected to refresh the account fragment
		// already on screen.
		shadowOf(main).receiveResult(started, shadowOf(login).getResultCode(), null);
		assertEquals("zhangwei", ((TextView) view.findViewById(R.id.txt_layout_account_nickname)).getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.rlayout_account_nologin).getVisibility());
	}

	/**
	 * Each of the four top rows opens its editor. The new value must then show in the list, bring
	 * the success toast and reach the server. Afterwards the local database must hold all four
	 * values, and a password change must reach both the server and the database.
	 */
	@Test
	public void userInfoEditsProfileAndPassword() throws Exception {
		String name = freshUser();
		long id = serverUser(name, "secret1").getLong("id");
		UserinfoActivity info = openUserinfo(loggedIn(name, "secret1"));
		ListView top = (ListView) info.findViewById(R.id.list_userinfo_top);
		assertTrue(texts(top).containsAll(Arrays.asList(name + "@mail.example", "男")));

		// each row's editor, its value shown, saved and sent
		String[] keys = { "nickName", "mail", "sex", "summary" };
		String[] values = { "小明", "new@mail.example", "女", "天天向上" };
		// The server is expected to store the sex 女 as "0", while the list shows the text.
		String[] sent = { "小明", "new@mail.example", "0", "天天向上" };
		for (int row = 0; row < 4; row++) {
			top.performItemClick(top.getChildAt(row), row, 0);
			Intent started = nextStarted(info);
			Activity editor = launch(started);
			// Row 2 is a choice list: item 1 is picked and back closes the editor, which must
			// still return the choice.
			if (row == 2) {
				ListView list = (ListView) editor.findViewById(R.id.list_uplist_content);
				list.performItemClick(list.getChildAt(1), 1, 0);
				editor.onBackPressed();
			} else {
				// Row 3 (summary) uses the multi-line editor, which has its own input and button
				// ids.
				int input = row == 3 ? R.id.edit_up_mulitext_input : R.id.edit_uptext_input;
				type(editor, input, values[row]);
				editor.findViewById(row == 3 ? R.id.txt_up_mulitext_sure : R.id.txt_uptext_sure).performClick();
			}
			assertTrue(editor.isFinishing());
			giveBack(info, started, editor);
			String key = keys[row], value = values[row], server = sent[row];
			waitFor(key + " shown", () -> texts(top).contains(value));
			assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
			assertEquals(server, serverUser(name, "secret1").optString(key));
		}
		Users saved = new UsersDBService(context()).getUserById(id);
		assertEquals("小明|new@mail.example|0|天天向上", saved.nickName + "|" + saved.mail + "|" + saved.sex + "|" + saved.summary);

		info.findViewById(R.id.layout_userinfo_pwd).performClick();
		Intent started = nextStarted(info);
		UpdatePwdActivity pwd = launch(started);
		type(pwd, R.id.edit_up_oldpwd, "secret1");
		type(pwd, R.id.edit_up_pwd, "secret2");
		pwd.findViewById(R.id.txt_up_sure).performClick();
		assertTrue(pwd.isFinishing());
		giveBack(info, started, pwd);
		waitFor("password toast", () -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(serverUser(name, "secret2"));
		// The local copy of the password is updated along with the server's.
		assertEquals("secret2", new UsersDBService(context()).getUserById(id).pwd);
	}

	/**
	 * The oldPwd extra gives the screen the password to compare against. Each form runs on a fresh
	 * screen and must leave it open with the listed error; e.g. secret9 gives oldpwd_error on the
	 * old-password field.
	 */
	@Test
	public void passwordChecks() throws Exception {
		Intent intent = UpdatePwdActivity.getIntents(context()).putExtra("oldPwd", "secret1");
		String[][] forms = { { "", "" }, { "12345", "" }, { "secret9", "secret2" }, { "secret1", "" }, { "secret1", "12345" } };
		int[] fields = { R.id.edit_up_oldpwd, R.id.edit_up_oldpwd, R.id.edit_up_oldpwd, R.id.edit_up_pwd, R.id.edit_up_pwd };
		int[] errors = { R.string.input_current_pwd, R.string.please_input_pwd_notlenght, R.string.oldpwd_error,
				R.string.please_input_pwd, R.string.please_input_pwd_notlenght };
		for (int i = 0; i < forms.length; i++) {
			UpdatePwdActivity pwd = launch(intent);
			type(pwd, R.id.edit_up_oldpwd, forms[i][0]);
			type(pwd, R.id.edit_up_pwd, forms[i][1]);
			pwd.findViewById(R.id.txt_up_sure).performClick();
			assertEquals(pwd.getString(errors[i]), String.valueOf(((EditText) pwd.findViewById(fields[i])).getError()));
			assertFalse(pwd.isFinishing());
		}
	}

	/**
	 * The camera's picture must lead to a crop request for 220 px output. The cropped bitmap must
	 * show at once and be uploaded under a name starting with img_. That name must also be in the
	 * local database, and the file kept on the SD card must match the bytes the server serves. On
	 * the album path, the picked address must pass to the next started activity.
	 */
	@Test
	public void avatarFromCameraIsCroppedSavedAndUploaded() throws Exception {
		String name = freshUser();
		UserinfoActivity info = openUserinfo(loggedIn(name, "secret1"));
		info.findViewById(R.id.layout_userinfo_head).performClick();
		// Item 0 of the picker is the camera; item 1, used further down, is the album.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(1001, camera.requestCode);
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// The camera returns its picture as a Bitmap in the data extra.
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(1002, crop.requestCode);
		assertEquals(220, crop.intent.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createBitmap(220, 220, Bitmap.Config.ARGB_8888);
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// The shown bitmap must be the same Bitmap instance, so the cropped picture is shown
		// unchanged.
		assertEquals(cropped, ((BitmapDrawable) ((ImageView) info.findViewById(R.id.img_userinfo_head)).getDrawable()).getBitmap());
		waitFor("upload toast", () -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
		String avator = serverUser(name, "secret1").getString("avator");
		assertTrue(avator.startsWith("img_"));
		assertEquals(avator, new UsersDBService(context()).getUserById(serverUser(name, "secret1").getLong("id")).avator);
		byte[] saved = Files.readAllBytes(new File(FileTools.SDCARDPATH + ".Renrania/users/" + avator).toPath());
		// The served avatar must match the file kept on the SD card byte for byte.
		try (InputStream served = new URL(AppConstants.URL_USERS_HEAD + avator).openStream()) {
			assertArrayEquals(saved, served.readAllBytes());
		}

		// the album gives a picture address, which goes to the crop screen
		info.findViewById(R.id.layout_userinfo_head).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		ShadowActivity.IntentForResult album = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, album.intent.getAction());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		shadowOf(info).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(picture, shadowOf(info).getNextStartedActivityForResult().intent.getData());
	}

	// ------------------------------------------------------------ helpers

	private static AccountFragment openAccount(MainActivity main) throws Exception {
		// Menu item 0 opens the account page, and idling the main looper lets the fragment
		// transaction run before the fragment is looked up.
		menu(main).getListView().performItemClick(null, 0, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (AccountFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static UserinfoActivity openUserinfo(MainActivity main) throws Exception {
		AccountFragment account = openAccount(main);
		// The settings icon starts UserinfoActivity, which is then launched from that intent.
		account.getView().findViewById(R.id.img_account_setting).performClick();
		return launch(nextStarted(main));
	}

	/** Hands the editor's result back to the caller, as the host does when the editor closes. */
	private static void giveBack(Activity caller, Intent started, Activity editor) {
		shadowOf(caller).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/** Waits until the image shows a loaded picture instead of the default head. */
	private static void waitForAvatar(ImageView image) throws Exception {
		// Drawables loaded from the same resource share one ConstantState, so an identity check
		// tells the placeholder apart from a loaded picture.
		Drawable.ConstantState placeholder = context().getResources().getDrawable(R.drawable.default_head).getConstantState();
		waitFor("avatar", () -> image.getDrawable() != null && image.getDrawable().getConstantState() != placeholder);
	}

	/** Registers a new user on the server (mail name@mail.example, password secret1). */
	private static String freshUser() throws Exception {
		String name = "u" + System.nanoTime();
		post("/user/register", "mail", name + "@mail.example", "username", name, "pwd", "secret1");
		return name;
	}

	/** The server's record of the user, or null when the password does not match. */
	private static JSONObject serverUser(String name, String pwd) throws Exception {
		// E.g. a wrong password gives an empty result array and so null.
		JSONArray result = post("/user/login", "username", name, "pwd", pwd).getJSONArray("result");
		return result.length() == 0 ? null : result.getJSONObject(0);
	}

	private static JSONObject post(String path, String... pairs) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// pairs alternates names and values, so its length must be even; e.g. ("username", "a",
		// "pwd", "b") gives two pairs.
		for (int i = 0; i < pairs.length; i += 2) params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		return ServerTools.doPost(params, AppConstants.BaseUrl_App + path);
	}
}
