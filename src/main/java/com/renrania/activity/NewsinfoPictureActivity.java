/*
 * Shows the images of one news picture group, chosen by the "cid" intent extra, in a swipeable
 * pager, and lets the user share or save the image on screen. onCreate sets up state, then the
 * pager, then queues a server request on a single-thread executor. The result comes back as a
 * handler message on the main thread, which hands the list to the adapter. The page-change
 * listener keeps currentPosition up to date, and the share and save menu actions read it to pick
 * the image. Saving runs on the same executor, so it waits behind a pending load, and reports its
 * outcome as a toast.
 */
package com.renrania.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renrania.adapter.PicinfoAdapter;
import com.renrania.entity.FormatterTools;
import com.renrania.entity.NewsImage;
import com.renrania.tools.AppConstants;
import com.renrania.tools.FileTools;
import com.renrania.tools.MessageFlags;
import com.renrania.tools.ServerTools;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsinfoPictureActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes for this activity's handler only. The save task also uses
	 * FLAG_MSG_DOWNLOAD_SUCCESS (downloaded), FLAG_MSG_DOWNLOAD_FAIL (failed) and
	 * FLAG_MSG_DOWNLOAD_EXISTS (already exists).
	 */
	private static final int FLAG_MSG_LOAD_DISS = 1100;
	private static final int FLAG_MSG_LOAD_SUCCESS = 1101;

	private boolean isAnim;

	private Context mContext;

	private LayoutInflater mInflater;

	private ViewPager vp_newinfo_pic_content;

	private PicinfoAdapter picAdapter;

	private ArrayList<NewsImage> dataList;

	/**
	 * Index of the page in view; starts at 0 and changes only on page selection, so it can point
	 * past the end while dataList is still empty.
	 */
	private int currentPosition;

	/**
	 * One worker, so the load and every save run one at a time in the order they were queued.
	 */
	private ExecutorService executorService;

	/**
	 * Main-thread handler that turns background results into UI updates and toasts; onDestroy sets
	 * it to null.
	 */
	private Handler handler;

	/**
	 * Group id, sent as the "cid" form field of the image request.
	 */
	private long cid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsinfo_pic);
		// Order matters: initParams creates the executor and handler that initData's task uses,
		// and initUI finds the pager that initData attaches the adapter to.
		initParams();
		initUI();
		initData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_picinfo, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.shared:
			try {
				// With no images loaded this get throws and the catch below swallows it, so
				// sharing then does nothing.
				NewsImage img = dataList.get(currentPosition);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// The shared text is the image description followed directly by a link built from
				// the news folder and the image's file name.
				sendIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder().append(img.description)
						.append("http://admin.newsapp.example/userdata/").append(AppConstants.Url_News).append(img.fileName).toString());
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, this.getResources().getText(R.string.share_to)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.save:
			executorService.execute(new Runnable() {

				@Override
				public void run() {
					try {
						NewsImage img = dataList.get(currentPosition);
						// The local copy uses the same file name as on the server, so this check
						// finds an image saved earlier.
						File file = new File(FileTools.SDCARDPATH + AppConstants.CacheDirPic + img.fileName);
						// An image already on disk is not downloaded again; the user is told with
						// FLAG_MSG_DOWNLOAD_EXISTS instead.
						if (!file.exists()) {
							Bitmap bitmap = FileTools.getHttpBitmap("http://admin.newsapp.example/userdata//news/" + img.fileName);
							FileTools.saveBitmap(bitmap, img.fileName);
							Message msg = new Message();
							msg.what = MessageFlags.FLAG_MSG_DOWNLOAD_SUCCESS;
							msg.obj = getString(R.string.downloaded, img.fileName);
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = MessageFlags.FLAG_MSG_DOWNLOAD_EXISTS;
							msg.obj = getString(R.string.isexists, img.fileName);
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						// Any failure lands here, including an empty list or a failed download or
						// save, and is reported as a failed download.
						e.printStackTrace();
						Message msg = new Message();
						msg.what = MessageFlags.FLAG_MSG_DOWNLOAD_FAIL;
						msg.obj = getString(R.string.download_fial);
						// After onDestroy the handler is gone (so a send above throws too) and the result is
						// dropped.
						if (handler != null) {
							handler.sendMessage(msg);
						}
					}
				}

			});
			break;
		}
		// The super result is returned for the two handled items as well as for any other item.
		return super.onOptionsItemSelected(item);
	}

	private void initParams() {
		mContext = this;
		isAnim = false;
		currentPosition = 0;
		dataList = new ArrayList<NewsImage>();
		executorService = Executors.newSingleThreadExecutor();
		mInflater = LayoutInflater.from(mContext);
		// Extras must be present; a missing "cid" reads as 0.
		cid = getIntent().getExtras().getLong("cid");
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FLAG_MSG_LOAD_DISS:
					Toast.makeText(mContext, R.string.load_dis, Toast.LENGTH_SHORT).show();
					break;
				case FLAG_MSG_LOAD_SUCCESS:
					// The loaded list replaces dataList as a whole, and share and save then index
					// into it with currentPosition.
					dataList = (ArrayList<NewsImage>) msg.obj;
					if (picAdapter != null) {
						picAdapter.setDataList(dataList);
					}
					break;
				case MessageFlags.FLAG_MSG_DOWNLOAD_SUCCESS:
					Toast.makeText(NewsinfoPictureActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case MessageFlags.FLAG_MSG_DOWNLOAD_FAIL:
					Toast.makeText(NewsinfoPictureActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case MessageFlags.FLAG_MSG_DOWNLOAD_EXISTS:
					Toast.makeText(NewsinfoPictureActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void initUI() {
		vp_newinfo_pic_content = (ViewPager) findViewById(R.id.vp_newinfo_pic_content);
		vp_newinfo_pic_content.setOnClickListener(this);
		vp_newinfo_pic_content.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
			}
		});
	}

	private void initData() {
		picAdapter = new PicinfoAdapter(mContext);
		vp_newinfo_pic_content.setAdapter(picAdapter);
		// Only its run method is used: the executor calls it on its worker thread, and this Thread
		// is never started.
		Thread t = new Thread() {
			public void run() {
				try {
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					// The id is sent as its decimal text, for example 42 becomes "42".
					params.add(new BasicNameValuePair("cid", new StringBuilder().append(cid).toString()));
					JSONObject obj = ServerTools.doPost(params, new StringBuilder().append(AppConstants.BaseUrl_App)
							.append(AppConstants.Url_News).append("getImageClubByID").toString());
					// An empty result sends nothing, so the pager stays empty with no toast; a
					// null response or one that is not the expected JSON shows load_dis.
					if (obj != null) {
						JSONArray array = obj.getJSONArray("result");
						ArrayList<NewsImage> list = FormatterTools.formartNewsImage(array);
						if (list.size() > 0) {
							Message msg = new Message();
							msg.obj = list;
							msg.what = FLAG_MSG_LOAD_SUCCESS;
							handler.sendMessage(msg);
						}
					} else {
						handler.sendEmptyMessage(FLAG_MSG_LOAD_DISS);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (handler != null) {
						handler.sendEmptyMessage(FLAG_MSG_LOAD_DISS);
					}
				}
			}
		};
		executorService.execute(t);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	protected void onDestroy() {
		if (executorService != null) {
			// shutdown lets a queued or running task finish but accepts no new ones; those tasks
			// then meet the null handler.
			executorService.shutdown();
			executorService = null;
		}
		if (handler != null) {
			handler.removeMessages(FLAG_MSG_LOAD_DISS);
			handler.removeMessages(FLAG_MSG_LOAD_SUCCESS);
			handler.removeMessages(MessageFlags.FLAG_MSG_DOWNLOAD_EXISTS);
			handler.removeMessages(MessageFlags.FLAG_MSG_DOWNLOAD_FAIL);
			handler.removeMessages(MessageFlags.FLAG_MSG_DOWNLOAD_SUCCESS);
			handler = null;
		}
		dataList.clear();
		mInflater = null;
		mContext = null;
		super.onDestroy();
	}

}
