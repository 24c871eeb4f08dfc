/*
 * Collects the current password and a new one, checks them when the confirm button is tapped, and
 * returns the new one as the result. Two text watchers enable the button and colour it black only
 * while both fields hold at least six characters; otherwise it is gray and disabled. On a tap, the
 * checks run in a fixed order, and the first failure puts an error on its field. If all checks
 * pass, the result is set and the activity finishes.
 */
package com.renrania.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Returns the new password under "value" with RESULT_OK. The caller passes the current one as
 * "oldPwd" so the old password is compared locally.
 */
public class UpdatePwdActivity extends BaseActivity {

	private String mOldPwd;
	private int mResultCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_up_pwd);
		initParams();
		initUI();
		initData();
	}

	private void initParams() {
		// If "oldPwd" is absent, mOldPwd is null, and equals is false for any typed text, so every
		// tap stops at the mismatch check.
		mOldPwd = getIntent().getStringExtra("oldPwd");
		mResultCode = getIntent().getIntExtra("resultCode", 0);
		String title = getIntent().getStringExtra("title");
		setTitle(title);
	}

	public static Intent getIntents(Context cxt) {
		Intent i = new Intent();
		i.setClass(cxt, UpdatePwdActivity.class);
		return i;
	}

	private void initUI() {
		final EditText edit_up_oldpwd = (EditText) findViewById(R.id.edit_up_oldpwd);
		final EditText edit_up_pwd = (EditText) findViewById(R.id.edit_up_pwd);
		final TextView txt_up_sure = (TextView) findViewById(R.id.txt_up_sure);
		txt_up_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String old = edit_up_oldpwd.getText().toString();
				String pwd = edit_up_pwd.getText().toString();
				// The order decides which message appears. For example, an old entry of "abc" gets
				// the length error before it is ever compared with mOldPwd. The same length
				// message is used for both fields.
				if (old == null || old.equals("")) {
					edit_up_oldpwd.setError(getString(R.string.input_current_pwd));
				} else if (old != null && old.length() < 6) {
					edit_up_oldpwd.setError(getString(R.string.please_input_pwd_notlenght));
				}else if (old != null && !old.equals(mOldPwd)) {
					edit_up_oldpwd.setError(getString(R.string.oldpwd_error));
				}else if (pwd == null || pwd.equals("")) {
					edit_up_pwd.setError(getString(R.string.please_input_pwd));
				} else if (pwd != null && pwd.length() < 6) {
					edit_up_pwd.setError(getString(R.string.please_input_pwd_notlenght));
				} else {
					Intent i = new Intent();
					i.putExtra("value", pwd);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});
		edit_up_oldpwd.addTextChangedListener(new TextWatcher() {

			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String pwd = edit_up_pwd.getText().toString();
				// length > 5 means at least six characters, the same limit the tap checks with <
				// 6. For example, "12345" leaves the button gray, while "123456" turns it black
				// once the other field also has six or more.
				if (s != null && s.length() > 5 && pwd != null && pwd.length() > 5) {
					txt_up_sure.setTextColor(getResources().getColor(R.color.black));
					txt_up_sure.setEnabled(true);
				} else {
					txt_up_sure.setTextColor(getResources().getColor(R.color.gray));
					txt_up_sure.setEnabled(false);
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
		// This watcher mirrors the first one and reads the other field, so an edit to either field
		// re-evaluates the button state from both.
		edit_up_pwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String oldPwd = edit_up_oldpwd.getText().toString();
				if (s != null && s.length() > 5 && oldPwd != null && oldPwd.length() > 5) {
					txt_up_sure.setTextColor(getResources().getColor(R.color.black));
					txt_up_sure.setEnabled(true);
				} else {
					txt_up_sure.setTextColor(getResources().getColor(R.color.gray));
					txt_up_sure.setEnabled(false);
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
	}

	private void initData() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
