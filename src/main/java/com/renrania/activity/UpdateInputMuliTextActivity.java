/*
 * Lets the user enter multi-line text and returns it to the calling activity under the "value"
 * extra with RESULT_OK. The caller supplies the screen title through a "title" extra, and a
 * counter shows the current length out of 30 as the text changes.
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

public class UpdateInputMuliTextActivity extends BaseActivity implements
		View.OnClickListener {
	private int mResultCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_up_muiltext);

		initParams();
		initUI();
		initData();
	}

	private void initParams() {
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		setTitle(title);
		// Defaults to 0 when the caller passes no resultCode.
		mResultCode = intent.getIntExtra("resultCode", 0);
	}

	/**
	 * Returns an intent aimed at this activity with no extras; the caller adds "title" and, if
	 * needed, "resultCode" before starting it for a result.
	 */
	public static Intent getIntents(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, UpdateInputMuliTextActivity.class);
		return intent;
	}

	private void initUI() {
		final TextView txt_up_muiltext_counttip = (TextView) findViewById(R.id.txt_up_muiltext_counttip);
		TextView txt_up_mulitext_sure = (TextView) findViewById(R.id.txt_up_mulitext_sure);
		EditText edit_up_mulitext_input = (EditText) findViewById(R.id.edit_up_mulitext_input);
		txt_up_mulitext_sure.setOnClickListener(this);
		edit_up_mulitext_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Updates on every change, e.g. 12 characters shows 12/30; before the first edit
				// the counter shows whatever the layout sets. The 30 is only displayed and is not
				// enforced here.
				if (s != null) {
					txt_up_muiltext_counttip.setText(s.length() + "/30");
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_up_mulitext_sure:
			EditText edit_up_mulitext_input = (EditText) findViewById(R.id.edit_up_mulitext_input);
			// Whatever is in the field is returned, including an empty string.
			String val = edit_up_mulitext_input.getText().toString();
			Intent data = new Intent();
			data.putExtra("value", val);
			// The result reaches the caller when this activity finishes.
			this.setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
