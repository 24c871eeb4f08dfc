/*
 * Edits a single text value: the field starts from the "value" extra, and the edited text is
 * returned under "value" with RESULT_OK when the user confirms. The confirm button is greyed and
 * disabled while the field is empty. Confirming an empty field shows an error on the field instead
 * of finishing.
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

public class UpdateInputTextActivity extends BaseActivity implements
		View.OnClickListener {

	private int mResultCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uptext);
		initParams();
		initUI();
		initData();
	}

	/**
	 * Explicit intent with no extras; the caller adds "title", "value" and "resultCode" as needed.
	 */
	public static android.content.Intent getIntents(Context context) {
		android.content.Intent intent = new android.content.Intent();
		intent.setClass(context, UpdateInputTextActivity.class);
		return intent;
	}

	private void initParams() {
		Intent intent = getIntent();
		mResultCode = intent.getIntExtra("resultCode", 0);
		String title = intent.getStringExtra("title");
		setTitle(title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_uptext_sure:
			EditText edit_uptext_input = (EditText) findViewById(R.id.edit_uptext_input);
			String val = edit_uptext_input.getText().toString();
			// Needed alongside the watcher: the button's state is not set until the first edit, so
			// an empty field can still be confirmed and is rejected here with an error.
			if (val != null && !val.equals("")) {
				android.content.Intent data = new android.content.Intent();
				data.putExtra("value", val);
				this.setResult(RESULT_OK, data);
				finish();
			} else {
				edit_uptext_input.setError(getString(R.string.please_input_notnull));
			}
			break;
		default:
			break;
		}
	}

	private void initUI() {
		EditText edit_uptext_input = (EditText) findViewById(R.id.edit_uptext_input);
		final TextView txt_uptext_sure = (TextView) findViewById(R.id.txt_uptext_sure);
		txt_uptext_sure.setOnClickListener(this);
		
		Intent intent = getIntent();
		String oldValue = intent.getStringExtra("value");

		// The old value is set before the watcher is attached, so it does not change the button;
		// the button's state until the first edit comes from the layout.
		edit_uptext_input.setText(oldValue);
		

		edit_uptext_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each edit sets the button again: enabled and white when there is text, disabled
				// and gray when the field is empty.
				if (s == null || s.length() == 0) {
					txt_uptext_sure.setEnabled(false);
					txt_uptext_sure.setTextColor(getResources().getColor(
							R.color.gray));
				} else {
					txt_uptext_sure.setEnabled(true);
					txt_uptext_sure.setTextColor(getResources().getColor(
							R.color.white));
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
