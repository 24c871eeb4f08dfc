/*
 * Collects feedback text and an optional second field, posts them to the server on a worker
 * thread, and closes the screen as soon as the post is queued. The submit button stays disabled
 * and gray until the feedback field holds text. A reply whose result is 1 makes the handler show a
 * confirmation toast. onDestroy shuts the executor down and removes pending success messages.
 */
package com.renrania.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renrania.tools.AppConstants;
import com.renrania.tools.ServerTools;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 意见反馈界面
 */
public class FeedbackActivity extends BaseActivity
		implements
			View.OnClickListener {
	/**
	 * Single-thread executor made in initParams and shut down in onDestroy.
	 */
	private ExecutorService executorService;

	private Handler handler;

	/**
	 * The only code the handler acts on.
	 */
	private static final int FLAG_MSG_SUCCESS = 1101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback);

		initParams();
		initUI();
		initData();
	}

	public static Intent getIntents(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, FeedbackActivity.class);

		return intent;
	}

	private void initParams() {
		this.executorService = Executors.newSingleThreadExecutor();
		// Made in onCreate on the main thread, so it runs there and can show the toast.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FLAG_MSG_SUCCESS:
					Toast.makeText(FeedbackActivity.this, R.string.ok_feedback,
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}

		};
	}

	private void initData() {

	}

	/**
	 * 初始化界面控件
	 */
	private void initUI() {
		// 反馈提交按钮
		final TextView txt_feedback_submit = (TextView) this
				.findViewById(R.id.txt_feedback_submit);
		// Disabled at start because the feedback field starts empty.
		txt_feedback_submit.setEnabled(false);
		txt_feedback_submit.setTextColor(getResources().getColor(R.color.gray));

		EditText edit_feedback_content = (EditText) this
				.findViewById(R.id.edit_feedback_content);
		edit_feedback_content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any text enables the button, spaces included; a single space gives length 1 and
				// is also sent, since feedbackServer only rejects the empty string.
				if (s.length() > 0) {
					txt_feedback_submit.setEnabled(true);
					txt_feedback_submit.setTextColor(getResources().getColor(
							R.color.white));
				} else {
					txt_feedback_submit.setEnabled(false);
					txt_feedback_submit.setTextColor(getResources().getColor(
							R.color.gray));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		txt_feedback_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.txt_feedback_submit:
				this.feedbackServer();
				break;
			default :
				break;
		}
	}

	private void feedbackServer() {
		EditText edit_feedback_content = (EditText) this
				.findViewById(R.id.edit_feedback_content);
		EditText edit_feedback_im = (EditText) this
				.findViewById(R.id.edit_feedback_im);

		final String content = edit_feedback_content.getText().toString();
		final String im = edit_feedback_im.getText().toString();

		if (content != null && !content.equals("")) {
			// Used only as a Runnable: the executor calls its run() on the pool thread and the
			// Thread itself is never started.
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

						// The second field is sent under the key "title", the feedback text under
						// "content".
						BasicNameValuePair titleParams = new BasicNameValuePair(
								"title", im);
						BasicNameValuePair contentParams = new BasicNameValuePair(
								"content", content);

						params.add(titleParams);
						params.add(contentParams);
						
						String baseUrl = AppConstants.BaseUrl_App + AppConstants.Url_Support;
						String url = baseUrl + "feedback";
						JSONObject jsonRoot = ServerTools.doPost(params, url);

						// 请求成功
						if (jsonRoot != null
								&& jsonRoot.getInt("result") == 1) {
							handler.sendEmptyMessage(FLAG_MSG_SUCCESS);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			// The post is queued and the activity finishes at once, without waiting for the reply.
			executorService.execute(t);
			this.finish();
		} else {
			// Empty feedback shows an error on the field and keeps the screen open.
			edit_feedback_content
					.setError(getString(R.string.please_input_feedback));
		}
	}

	@Override
	protected void onDestroy() {

		if (executorService != null) {
			// shutdown stops new tasks but lets an already queued post run.
			this.executorService.shutdown();
			executorService = null;
		}

		if (handler != null) {
			handler.removeMessages(FLAG_MSG_SUCCESS);
		}
		super.onDestroy();
	}

}
