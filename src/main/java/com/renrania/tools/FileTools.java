/*
 * Handles image files and transfers: saving bitmaps into two cache folders under external storage,
 * downloading an image, posting an avatar as a multipart form, deleting a folder tree and decoding
 * a small thumbnail. saveHead and saveBitmap share writeBitmap, and uploadHeadFile reads both the
 * file and the reply through PictureTools.streamToByteArray. The network methods block and belong
 * off the main thread.
 */
package com.renrania.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * 文件工具：SD 卡上的缓存目录（头像、图片），网络图片下载，头像上传
 */
public class FileTools {

	/** SD 卡根目录，以 "/" 结尾 */
	public static final String SDCARDPATH = Environment.getExternalStorageDirectory().getPath() + "/";

	/**
	 * 保存头像到 SDCARDPATH + AppConstants.CacheDirUser，同名文件被覆盖
	 * @param bitmap 头像
	 * @param name 文件名
	 */
	public static void saveHead(Bitmap bitmap, String name) throws IOException {
		writeBitmap(bitmap, new File(SDCARDPATH + AppConstants.CacheDirUser, name));
	}

	/**
	 * 保存图片到 SDCARDPATH + AppConstants.CacheDirPic
	 * @param bitmap 图片
	 * @param name 文件名
	 */
	public static void saveBitmap(Bitmap bitmap, String name) throws IOException {
		writeBitmap(bitmap, new File(SDCARDPATH + AppConstants.CacheDirPic, name));
	}

	/**
	 * 写图片文件：.png 存为 PNG，其余存为 JPEG
	 */
	private static void writeBitmap(Bitmap bitmap, File file) throws IOException {
		// 几个线程可能同时建目录，所以不看mkdirs的结果；目录不在时下面的写入会抛出异常
		file.getParentFile().mkdirs();
		// The format follows the extension: "a.PNG" gives PNG, while "a.jpg", "a.webp" or a name
		// with no extension gives JPEG.
		Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		// 先写临时文件再换名，别的线程不会读到写了一半的图片
		File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			// Quality 90 applies to JPEG; PNG is lossless and ignores it.
			bitmap.compress(format, 90, out);
			out.flush();
			out.close();
			// After a successful rename the temp name no longer exists, so the delete below only
			// removes a file left by a failed compress or rename.
			if (!tmp.renameTo(file)) {
				throw new IOException("cannot save " + file);
			}
		} finally {
			out.close();
			tmp.delete();
		}
	}

	/**
	 * 下载网络图片
	 * @param url 图片地址
	 * @return 图片，失败返回 null
	 */
	public static Bitmap getHttpBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			// Any status other than 200 gives null without reading the body; decodeStream may also
			// return null for data it cannot decode.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 上传头像：multipart/form-data POST，字段 id（用户服务器 id）和 file（图片）
	 * @param url 上传地址
	 * @param filePath 本地头像文件
	 * @param id 用户服务器 id
	 * @return 服务器返回的内容（JSON：result、msg），失败返回 null
	 */
	public static String uploadHeadFile(String url, String filePath, long id) {
		// A random boundary makes it unlikely that the image bytes contain the separator line.
		String boundary = "----renrania" + UUID.randomUUID().toString().replace("-", "");
		String end = "\r\n";
		File file = new File(filePath);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			try {
				// id 字段
				out.write(("--" + boundary + end
						+ "Content-Disposition: form-data; name=\"id\"" + end + end
						+ id + end).getBytes("UTF-8"));
				// file 字段
				String type = file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
				out.write(("--" + boundary + end
						+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + end
						+ "Content-Type: " + type + end + end).getBytes("UTF-8"));
				// streamToByteArray closes the FileInputStream, and the whole file is held in
				// memory before it is written.
				out.write(PictureTools.streamToByteArray(new FileInputStream(file)));
				out.write((end + "--" + boundary + "--" + end).getBytes("UTF-8"));
				out.flush();
			} finally {
				out.close();
			}

			// getResponseCode waits for the server's reply to the body written above; any status
			// other than 200 returns null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new String(PictureTools.streamToByteArray(conn.getInputStream()), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 删除目录及其下所有文件
	 * @param path 目录
	 */
	public static void deleteDirectory(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		// listFiles returns null for a plain file or an unreadable folder, and the path is then
		// deleted directly. Children go first because a folder must be empty to be deleted.
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * 读取本地图片的缩略图：先按比例缩小解码，再裁成 width x height
	 * @param imagePath 图片文件
	 * @param width 宽
	 * @param height 高
	 * @return 缩略图，文件无法解码时返回 null
	 */
	public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false;
		// Example: a 2000x1500 image for a 200x200 thumbnail gives ratios 10 and 7, so
		// inSampleSize is 7. Taking the smaller ratio keeps both decoded sides at or above the
		// target, and an image smaller than the target gives 0, which is raised to 1.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
		return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath, options), width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}
