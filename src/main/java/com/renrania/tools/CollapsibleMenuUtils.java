/*
 * Builds a collapsible search item for an action bar menu and connects its text box to a caller's
 * listener.
 */
package com.renrania.tools;

import android.text.TextWatcher;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renrania.activity.R;

/**
 * 可折叠的 ActionBar 菜单项：搜索按钮点开后变成输入框（R.layout.collapsible_edittext），
 * 输入内容交给 TextWatcher
 */
public class CollapsibleMenuUtils {

	/**
	 * 添加搜索菜单项
	 * @param menu 菜单
	 * @param expanded 是否一开始就展开输入框
	 * @param watcher 输入框内容变化的监听
	 * @return 搜索菜单项
	 */
	public static MenuItem addSearchMenuItem(Menu menu, boolean expanded, TextWatcher watcher) {
		// The item gets no id (Menu.NONE), so callers tell it apart by the returned MenuItem
		// rather than by getItemId.
		MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, android.R.string.search_go);
		item.setIcon(android.R.drawable.ic_menu_search);
		item.setActionView(R.layout.collapsible_edittext);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		((EditText) item.getActionView()).addTextChangedListener(watcher);
		if (expanded) {
			item.expandActionView();
		}
		return item;
	}
}
