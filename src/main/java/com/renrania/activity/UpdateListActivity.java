/*
 * Shows a list of string choices passed in through the launching intent, marks the current one,
 * and hands a tapped choice back as the activity result. onCreate runs initParams, initUI and then
 * initData. The click listener set up in initUI uses the adapter field, which initData creates
 * only when a "values" array was supplied, so without that array taps do nothing. onDestroy
 * releases the adapter.
 */
package com.renrania.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.renrania.view.CornerListView;

public class UpdateListActivity extends BaseActivity {

	private CornerListView list_uplist_content;
	private UpdateListAdapter adapter;
	private int mResultCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_up_list);
		initParams();
		initUI();
		initData();
	}

	public static Intent getIntents(Context cxt) {
		Intent i = new Intent();
		i.setClass(cxt, UpdateListActivity.class);
		return i;
	}

	private void initParams() {

	}

	private void initUI() {
		list_uplist_content = (CornerListView) findViewById(R.id.list_uplist_content);
		// A tap moves the check mark to the chosen row and sets RESULT_OK with that string under
		// "value", but the activity stays open, so a later tap replaces the earlier result.
		list_uplist_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int posi,
					long id) {
				try {
					if (adapter != null) {
						Object obj =  adapter.getItem(posi);
						if (null != obj) {
							adapter.setCurrentValues(obj.toString());
							Intent i = new Intent();
							i.putExtra("value", obj.toString());
							setResult(RESULT_OK, i);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initData() {
		String title = getIntent().getStringExtra("title");
		mResultCode = getIntent().getIntExtra("resultode", 0);
		// The title is applied only when it is non-null and non-empty; otherwise the activity
		// keeps its default title.
		if (title != null && !title.equals("")) {
			setTitle(title);
		}
		String[] values = getIntent().getStringArrayExtra("values");
		String currValue = getIntent().getStringExtra("currentValue");

		if (values != null) {
			adapter = new UpdateListAdapter(values, UpdateListActivity.this);
			list_uplist_content.setAdapter(adapter);
			// A currentValue that matches none of the values marks no row, because the adapter
			// compares each row with equals.
			if (currValue != null) {
				adapter.setCurrentValues(currValue);
			}
		}

	}

	@Override
	protected void onDestroy() {
		if (adapter != null) {
			adapter.destory();
			adapter = null;
		}
		super.onDestroy();
	}
}
