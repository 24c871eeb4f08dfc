/*
 * Lists the apps from AppTools.getShareApps in a dialog, each row showing the app's icon and name,
 * and sends the given text to the one chosen. The same apps list feeds both the adapter and the
 * click handler, so the clicked index picks the matching Appinfo.
 */
package com.renrania.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renrania.enums.Appinfo;
import com.renrania.tools.AppTools;

import java.util.List;

/**
 * 分享对话框：列出能接收纯文本的应用，选中的应用收到分享的文字
 */
public class ShareDialog {

	private AlertDialog dialog;

	public ShareDialog(final Activity activity, int titleRes, final String text) {
		final List<Appinfo> apps = AppTools.getShareApps(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(titleRes);
		// The icon is 32 dp, so at density 2 it is 64 px with 21 px of padding before the name.
		final int iconSize = (int) (32 * activity.getResources().getDisplayMetrics().density);
		// Each row is the dialog's own item layout with the app's icon on its left.
		ArrayAdapter<Appinfo> adapter = new ArrayAdapter<Appinfo>(activity,
				android.R.layout.select_dialog_item, android.R.id.text1, apps) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				Appinfo app = getItem(position);
				// Replaces the adapter's default text, which would come from Appinfo's toString.
				row.setText(app.appName);
				Drawable icon = app.appIcon;
				// setCompoundDrawables draws nothing unless the bounds are set first.
				icon.setBounds(0, 0, iconSize, iconSize);
				row.setCompoundDrawables(icon, null, null, null);
				row.setCompoundDrawablePadding(iconSize / 3);
				return row;
			}
		};
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				Appinfo app = apps.get(which);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				// An explicit component skips the system chooser and opens that activity directly.
				intent.setComponent(new ComponentName(app.packageName, app.className));
				activity.startActivity(intent);
			}
		});
		dialog = builder.create();
	}

	public void show() {
		dialog.show();
	}
}
