/*
 * Settings screen built from a preference XML, where clicks on known keys open other screens or
 * start an update check. The check shows a progress dialog and runs AppTools.checkUpdate on a
 * single-thread executor. The reply goes to a main-thread handler, which either opens the returned
 * address in a viewer or toasts the server's message. Cancelling the dialog shuts the executor
 * down with interrupts, and checkUpdate builds a new one on the next click; onDestroy does the
 * same shutdown and clears the handler.
 */
package com.renrania.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renrania.tools.AppConstants;
import com.renrania.tools.AppTools;
import com.renrania.tools.FileTools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SettingActivity extends SherlockPreferenceActivity implements
		Preference.OnPreferenceClickListener {

	private ProgressDialog proDialog;
	private ExecutorService executorService;
	/**
	 * Handler codes: 1100 carries the new version's address and 1101 carries a text to show.
	 */
	private static final int FLAG_MSG_CHECKUPDATE_ISNES = 1100;
	private static final int FLAG_MSG_CHECKUPDATE_ISNOTNEWS = 1101;
	private Handler handler;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.preference_setting);
		initParams();
		initUI();
	}

	public static Intent getIntents(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, SettingActivity.class);
		return intent;
	}

	/**
	 * Returns true for the five keys handled here and false for any other key, telling the
	 * framework whether the click was consumed.
	 */
	public boolean onPreferenceClick(Preference preference) {
		boolean flag = true;
		String key = preference.getKey();
		if (key.equals("accountinfo")) {
			Intent accountIntent = UserinfoActivity.getIntents(this);
			startActivity(accountIntent);
		} else if (key.equals("set_fontsize")) {
			// For this key the activity's private preferences are only read and the result
			// discarded; the click still counts as handled.
			getPreferences(MODE_PRIVATE);
		} else if (key.equals("about")) {
			Intent aboutIntent = AboutActivity.getIntents(this);
			startActivity(aboutIntent);
		} else if (key.equals("feedback")) {
			Intent fbIntent = FeedbackActivity.getIntents(this);
			startActivity(fbIntent);
		} else if (key.equals("checkUpdate")) {
			checkUpdate();
		} else {
			flag = false;
		}
		return flag;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:// 点击应用程序图标时关闭当前界面。
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
    }
	}

	private void initParams() {
		executorService = Executors.newSingleThreadExecutor();
		// Handler built on the main thread; both cases dismiss proDialog, which checkUpdate always
		// sets before the worker can send.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FLAG_MSG_CHECKUPDATE_ISNES:
					proDialog.dismiss();
					Intent intent = new Intent();
					/* 打开新版本的下载地址 */
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(msg.obj.toString());
					intent.setData(content_url);
					// Opens the address in whatever app handles ACTION_VIEW for that URI.
					startActivity(intent);
					break;
				case FLAG_MSG_CHECKUPDATE_ISNOTNEWS:
					proDialog.dismiss();
					Toast.makeText(SettingActivity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void initUI() {
		Preference editAccountinfo = findPreference("accountinfo");
		ListPreference set_fontsize = (ListPreference) findPreference("set_fontsize");
		Preference about = findPreference("about");
		Preference feedback = findPreference("feedback");
		// findPreference returns null for a key missing from the XML, so each of these keys must
		// exist in preference_setting.
		Preference checkUpdate = findPreference("checkUpdate");
		editAccountinfo.setOnPreferenceClickListener(this);
		set_fontsize.setOnPreferenceClickListener(this);
		about.setOnPreferenceClickListener(this);
		feedback.setOnPreferenceClickListener(this);
		checkUpdate.setOnPreferenceClickListener(this);
	}

	private void clearCache() {
		ProgressDialog pro = new ProgressDialog(this);
		pro.setMessage(this.getString(R.string.clearing));
		pro.setCancelable(false);
		pro.show();
		FileTools.deleteDirectory(FileTools.SDCARDPATH + AppConstants.CacheDir);
		pro.dismiss();
		Toast.makeText(this, R.string.cleared, Toast.LENGTH_SHORT).show();
	}

	private void checkUpdate() {
		// 取消上次检查后线程池已关闭，需要重新创建
		if (executorService == null || executorService.isShutdown()) {
			executorService = Executors.newSingleThreadExecutor();
		}
		// A new dialog is made for each check; cancelling it with back interrupts the running
		// check through shutdownNow.
		proDialog = new ProgressDialog(SettingActivity.this);
		proDialog.setMessage(this.getString(R.string.checking_update));
		proDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				// Reads the field, so it shuts down whichever executor is current when the user
				// cancels.
				executorService.shutdownNow();
			}
		});
		proDialog.show();
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// The reply is JSON with a boolean "result": true brings a "url" to open, and
					// false brings a "msg" to toast; a null reply toasts load_dis.
					JSONObject root = AppTools.checkUpdate(SettingActivity.this);

					if (root != null) {
						boolean result = root.getBoolean("result");
						if (result) {
							String url = root.getString("url");
							Message msg = new Message();
							msg.what = FLAG_MSG_CHECKUPDATE_ISNES;
							msg.obj = url;
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = FLAG_MSG_CHECKUPDATE_ISNOTNEWS;
							msg.obj = root.getString("msg");
							handler.sendMessage(msg);
						}
					} else {
						Message msg = new Message();
						msg.what = FLAG_MSG_CHECKUPDATE_ISNOTNEWS;
						msg.obj = getString(R.string.load_dis);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// The Thread's run() executes on the worker; the Thread itself is never started.
		executorService.execute(t);
	}

	public void onDestroy() {
		if (executorService != null) {
			// shutdownNow interrupts a check that is still running and drops any queued one.
			executorService.shutdownNow();
			executorService = null;
		}
		if (handler != null) {
			handler.removeMessages(FLAG_MSG_CHECKUPDATE_ISNES);
			handler.removeMessages(FLAG_MSG_CHECKUPDATE_ISNOTNEWS);
			handler = null;
		}
		super.onDestroy();
	}
}
