/*
 * Hosts a side menu and a content pane in one layout, with the menu frame hidden until it is
 * toggled. On first creation it places MenuFragment and ContentFragment. switchContent swaps the
 * content fragment and hides the menu, while toggle and the action bar home button flip the menu's
 * visibility; all of them use menuFrame, which onCreate sets.
 */
package com.renrania.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;

/**
 * 主界面：左边是侧边栏菜单(MenuFragment)，右边是内容(先显示ContentFragment)。
 * 菜单行切换内容并收起菜单；当前行或者ActionBar的home按钮显示/隐藏菜单。
 */
public class MainActivity extends BaseActivity {
	private View menuFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		menuFrame = findViewById(R.id.menu_frame);
		// After a restart the fragment manager restores both fragments itself, so adding them
		// again would stack duplicates.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.menu_frame, new MenuFragment())
					.replace(R.id.content_frame, new ContentFragment()).commit();
		}
		// Runs on every creation, so the menu also starts hidden after a rotation.
		menuFrame.setVisibility(View.GONE);
	}

	public static Intent getIntents(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		return intent;
	}

	/**
	 * 用新的Fragment替换内容并收起菜单
	 */
	public void switchContent(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		menuFrame.setVisibility(View.GONE);
	}

	/**
	 * 显示或隐藏侧边栏菜单
	 */
	public void toggle() {
		menuFrame.setVisibility(menuFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
