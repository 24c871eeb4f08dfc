/*
 * Starts the camera and crop activities with fixed request codes and offers small conversions
 * between streams, bytes and bitmaps. The calling activity tells the two results apart by these
 * codes in onActivityResult and hands the photo to doCropPhoto. The cropped image comes back in
 * the "data" extra.
 */
package com.renrania.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具：拍照（请求码 1001）、裁剪（请求码 1002）、字节与图片转换、网络图片
 */
public class PictureTools {

	/** 拍照的请求码（相册取图也用它，见 PhotoTaskDialog） */
	public static final int REQUEST_TASK_PHOTO = 1001;
	/** 裁剪的请求码 */
	public static final int REQUEST_CROP_PHOTO = 1002;

	/**
	 * 最近一次取图的用途，onActivityResult 里据此决定裁剪尺寸：11 头像（1:1），12 背景图（5:3）
	 */
	public static int currentType;

	/**
	 * 拍照，结果以请求码 1001 返回；不指定输出文件，相机把照片放在 "data" 中返回
	 * @param act 接收结果的 Activity
	 * @param type 用途，记入 currentType
	 */
	public static void taskCameraPhoto(Activity act, int type) {
		// currentType is static and shared, so a second request started before the first returns
		// replaces the type.
		currentType = type;
		act.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TASK_PHOTO);
	}

	/**
	 * 裁剪相机返回的图片，结果以请求码 1002 返回
	 * @param data 图片
	 * @param act 接收结果的 Activity
	 * @param bundle 裁剪参数：outputX、outputY、aspectX、aspectY
	 */
	public static void doCropPhoto(Bitmap data, Activity act, Bundle bundle) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		// The bitmap travels inside the intent, so it has to stay small, like the thumbnail the
		// camera returns in "data".
		intent.putExtra("data", data);
		startCrop(intent, act, bundle);
	}

	/**
	 * 裁剪相册返回的图片，结果以请求码 1002 返回
	 * @param uri 图片地址
	 * @param act 接收结果的 Activity
	 * @param bundle 裁剪参数：outputX、outputY、aspectX、aspectY
	 */
	public static void doCropPhoto(Uri uri, Activity act, Bundle bundle) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		startCrop(intent, act, bundle);
	}

	private static void startCrop(Intent intent, Activity act, Bundle bundle) {
		if (bundle != null) {
			// Caller parameters go in first, so the fixed crop, scale and return-data extras below
			// override any keys of the same name.
			intent.putExtras(bundle);
		}
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		// 裁剪后的图片放在 "data" 中返回
		intent.putExtra("return-data", true);
		act.startActivityForResult(intent, REQUEST_CROP_PHOTO);
	}

	/**
	 * 字节数组转图片
	 * @return 图片，数组为空或无法解码时返回 null
	 */
	public static Bitmap bytesToBitmap(byte[] bytes) {
		// An empty array gives null without decoding; the array itself must not be null.
		if (bytes.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * 读出输入流的全部字节，读完关闭流
	 */
	public static byte[] streamToByteArray(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// The stream is read 4096 bytes at a time until read returns -1, so a 10000-byte
			// stream takes three reads of data.
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			is.close();
		}
	}

	/**
	 * 下载网络图片
	 * @param url 图片地址
	 * @return 图片，失败返回 null
	 */
	public static Bitmap getBitmapFromInternetByUrl(String url) {
		return FileTools.getHttpBitmap(url);
	}
}
