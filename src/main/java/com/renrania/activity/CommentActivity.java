/*
 * Shows the comments of one news item, whose id arrives as the long extra "nid", and lets a
 * logged-in user post a new one. Network work runs on a single-thread executor, and results come
 * back as message codes to a handler on the main thread, which fills the list adapter or resets
 * the input field. A post runs in senderComment, and its task queues loadDiscuss so the reload
 * starts only after the post has finished. onCreate must call initParams before initUI and
 * initData, since both use the executor, handler and context it sets up; onDestroy tears these
 * down again.
 */
package com.renrania.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.renrania.adapter.DiscussAdapter;
import com.renrania.entity.Comments;
import com.renrania.entity.FormatterTools;
import com.renrania.entity.Users;
import com.renrania.provider.UsersDBService;
import com.renrania.tools.AppConstants;
import com.renrania.tools.AppTools;
import com.renrania.tools.ServerTools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity implements View.OnClickListener {

	private Context mContext;
	/**
	 * News id sent as the newsID field of both requests; it is 0 when the intent carries no "nid"
	 * extra.
	 */
	private long nid;
	private ExecutorService executorService;
	private UsersDBService userService;
	private DiscussAdapter discussAdapter;
	private ListView list_comment_discuss;
	/**
	 * Request code passed when the login screen is opened for a guest who taps send.
	 */
	private static final int REQUEST_LOGIN = 111;
	/** 加载消息 **/
	private Handler handler;
	/**
	 * Message codes sent from worker tasks to the handler; each of them is also removed from the
	 * queue in onDestroy.
	 */
	private static final int FLAG_MSG_LOAD_NODATA = 1100;
	private static final int FLAG_MSG_LOAD_DIS = 1101;
	private static final int FLAG_MSG_ADD_DISCUSS = 1102;
	private static final int FLAG_MSG_ADD_FAIL = 1103;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		initParams();
		initUI();
		initData();

	}

	private void initParams() {
		this.mContext = this;
		// A single thread runs tasks one at a time in the order given, so the reload a post queues
		// always runs after that post.
		this.executorService = Executors.newSingleThreadExecutor();
		this.userService = new UsersDBService(mContext);
		this.nid = getIntent().getLongExtra("nid", 0);
		// Created on the main thread during onCreate, so handleMessage runs there and may touch
		// views.
		this.handler = new Handler() {

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Sent after the server accepted a post. The fresh list itself comes later, from
				// the reload the post task queues.
				case FLAG_MSG_ADD_DISCUSS:
					findViewById(R.id.txt_comment_nodata).setVisibility(View.GONE);
					findViewById(R.id.img_newsinfo_send).setClickable(true);
					EditText edit_newsinfo_input = (EditText) findViewById(R.id.edit_newsinfo_input);
					AppTools.closeInputManager(CommentActivity.this, edit_newsinfo_input.getWindowToken());
					edit_newsinfo_input.getText().clear();
					if (discussAdapter != null) {
						discussAdapter.setDataList((ArrayList<Comments>) msg.obj);
					}
					break;
				// The reload found at least one comment, and that list replaces the adapter's
				// data.
				case FLAG_MSG_LOAD_DIS:
					if (discussAdapter != null) {
						discussAdapter.setDataList((ArrayList<Comments>) msg.obj);
					}
					break;
				// The reload found a null or empty list; rows already in the adapter stay as they
				// were.
				case FLAG_MSG_LOAD_NODATA:
					findViewById(R.id.txt_comment_nodata).setVisibility(View.VISIBLE);
					break;
				// Turns the send button back on after a failed post. It then falls into default,
				// which only breaks. The toast takes the activity itself, as mContext is null once
				// the screen is destroyed while a post still runs.
				case FLAG_MSG_ADD_FAIL:
					findViewById(R.id.img_newsinfo_send).setClickable(true);
					Toast.makeText(CommentActivity.this, R.string.comment_fail, Toast.LENGTH_SHORT).show();
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void initUI() {
		View img_newsinfo_send = findViewById(R.id.img_newsinfo_send);
		list_comment_discuss = (ListView) findViewById(R.id.list_comment_discuss);

		img_newsinfo_send.setOnClickListener(this);
	}

	private void initData() {
		discussAdapter = new DiscussAdapter(mContext);
		list_comment_discuss.setAdapter(discussAdapter);
		loadDiscuss();
	}

	/**
	 * The Thread is only used as a Runnable. The executor runs it and it is never started itself.
	 * A null or empty list shows the no-data text, and a failed request or a JSON error is only
	 * logged. Once the screen is destroyed the executor is gone, so a post still running reloads
	 * nothing.
	 */
	private void loadDiscuss() {
		Thread t = new Thread() {

			@Override
			public void run() {
				try {
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					// The id is sent as text, e.g. nid 42 becomes "42".
					param.add(new BasicNameValuePair("newsID", nid + ""));
					JSONObject root = ServerTools.doPost(param, AppConstants.BaseUrl_App + AppConstants.Url_News
					        + "getCommentListByNewsID");
					// A null response makes this line throw, so the catch below logs it and no
					// message is sent.
					JSONArray array = root.getJSONArray("result");
					ArrayList<Comments> comList = FormatterTools.formartComments(array);
					if (comList != null && comList.size() > 0) {
						Message disMsg = new Message();
						disMsg.what = FLAG_MSG_LOAD_DIS;
						disMsg.obj = comList;
						handler.sendMessage(disMsg);
					} else {
						handler.sendEmptyMessage(FLAG_MSG_LOAD_NODATA);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		// Copied to a local so the null check and the execute call use the same executor even if
		// onDestroy clears the field in between.
		ExecutorService executor = executorService;
		if (executor != null && !executor.isShutdown()) {
			executor.execute(t);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_newsinfo_send:
			senderComment();
			break;
		default:
			break;
		}
	}

	private void senderComment() {
		// Turned off first so a second tap cannot send a duplicate. The posting handler messages,
		// the login branch and the empty-text branch turn it back on.
		findViewById(R.id.img_newsinfo_send).setClickable(false);
		final EditText edit_newsinfo_input = (EditText) findViewById(R.id.edit_newsinfo_input);
		final String input = edit_newsinfo_input.getText().toString();
		// getText().toString() does not return null, so only an empty input takes the error
		// branch; text of spaces alone is still posted.
		if (input != null && !input.equals("")) {
			// A stored user counts as logged in; without one, the login screen opens and nothing
			// is sent.
			final Users user = userService.getUsers();
			if (user != null) {
				Thread t = new Thread() {

					@Override
					public void run() {
						try {
							List<NameValuePair> param = new ArrayList<NameValuePair>();
							NameValuePair user_id = new BasicNameValuePair("userID", user.serverId + "");
							NameValuePair nameValuePairsArt = new BasicNameValuePair("newsID", nid + "");
							NameValuePair content = new BasicNameValuePair("content", input);
							param.add(user_id);
							param.add(nameValuePairsArt);
							param.add(content);
							JSONObject root = ServerTools.doPost(param, AppConstants.BaseUrl_App + AppConstants.Url_News + "doComment");
							// Any non-zero result counts as success; a result of 0 and a null
							// response both send FLAG_MSG_ADD_FAIL.
							if (root != null) {
								int result = root.getInt("result");
								if (result != 0) {
									handler.sendEmptyMessage(FLAG_MSG_ADD_DISCUSS);
								} else {
									handler.sendEmptyMessage(FLAG_MSG_ADD_FAIL);
								}
							} else {
								handler.sendEmptyMessage(FLAG_MSG_ADD_FAIL);
							}
							// This runs on the executor's own thread, so the reload task queues
							// behind this one and starts once the post returns, whether it
							// succeeded or not.
							loadDiscuss();
						} catch (Exception e) {
							e.printStackTrace();
							// An exception still turns send back on through the fail message, but
							// skips the reload.
							handler.sendEmptyMessage(FLAG_MSG_ADD_FAIL);
						}
					}

				};
				executorService.execute(t);
			} else {
				findViewById(R.id.img_newsinfo_send).setClickable(true);
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivityForResult(intent, REQUEST_LOGIN);
			}
		} else {
			findViewById(R.id.img_newsinfo_send).setClickable(true);
			// Shows the prompt on the field itself instead of sending anything.
			edit_newsinfo_input.setError(getString(R.string.please_input_answer));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_LOGIN:

				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		if (this.executorService != null) {
			// shutdownNow interrupts a running request and drops queued ones; clearing the field
			// makes loadDiscuss skip any later call.
			this.executorService.shutdownNow();
			this.executorService = null;
		}
		if (this.handler != null) {
			// Drops queued messages so handleMessage does not touch the views of a destroyed
			// screen.
			handler.removeMessages(FLAG_MSG_ADD_DISCUSS);
			handler.removeMessages(FLAG_MSG_ADD_FAIL);
			handler.removeMessages(FLAG_MSG_LOAD_DIS);
			handler.removeMessages(FLAG_MSG_LOAD_NODATA);
		}
		this.userService = null;
		this.mContext = null;
		super.onDestroy();
	}
}
