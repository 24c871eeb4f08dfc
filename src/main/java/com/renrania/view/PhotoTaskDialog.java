/*
 * Builds a two-item picker dialog. The choice starts either the camera through PictureTools or the
 * gallery picker, and both are tagged with TYPE_HEAD.
 */
package com.renrania.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

import com.renrania.activity.R;
import com.renrania.tools.PictureTools;

/**
 * 选择头像：拍照或从相册选择，图片都以请求码 1001 返回到 Activity 的 onActivityResult，
 * 作为要裁剪的头像（类型 11）
 */
public class PhotoTaskDialog {

	/** 头像 **/
	private static final int TYPE_HEAD = 11;

	private AlertDialog dialog;

	public PhotoTaskDialog(final Activity activity, int titleRes) {
		// The order of this array fixes the indexes checked in onClick below.
		String[] items = new String[] { activity.getString(R.string.photo_task_camera),
				activity.getString(R.string.photo_task_album) };
		dialog = new AlertDialog.Builder(activity).setTitle(titleRes)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// Index 0 is the camera and any other index is the album. The album branch
						// stores TYPE_HEAD in PictureTools.currentType itself, since only the
						// camera call takes the type as an argument.
						if (which == 0) {
							// 拍照
							PictureTools.taskCameraPhoto(activity, TYPE_HEAD);
						} else {
							// 相册
							PictureTools.currentType = TYPE_HEAD;
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							activity.startActivityForResult(intent, PictureTools.REQUEST_TASK_PHOTO);
						}
					}
				}).create();
	}

	public void show() {
		dialog.show();
	}
}
