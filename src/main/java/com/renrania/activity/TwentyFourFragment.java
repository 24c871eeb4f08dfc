/*
 * Lists hot news for a day, week or month period fetched from the server, and opens an article
 * when a row is tapped. onCreateView runs initParams, initUI and initData in that order: the first
 * creates the two-thread executor and the handler that the later steps use, and initData queues an
 * index job alongside loadServerData. The worker posts FINISHED, NODATA or ERROR to the handler,
 * which updates the adapter and the loading views on the main thread. onDestroyView shuts the
 * executor down and nulls the handler.
 */
package com.renrania.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrania.adapter.TwentyAdapter;
import com.renrania.entity.FormatterTools;
import com.renrania.entity.News;
import com.renrania.provider.IndexDBService;
import com.renrania.provider.NewsDBService;
import com.renrania.receiver.IRefreshIndexs;
import com.renrania.tools.AppConstants;
import com.renrania.tools.ServerTools;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwentyFourFragment extends Fragment implements View.OnClickListener,
		IRefreshIndexs {

	private View contentView;
	private Handler handler;
	private Context mContext;
	private ExecutorService executorService;
	private int currentState;
	/**
	 * Period codes for loadServerData: DAY requests getHotNews, WEEK getWeekHotNews and MONTH
	 * getMonthHotNews.
	 */
	public static final int STATE_DAY = 1;
	public static final int STATE_WEEK = 2;
	public static final int STATE_MONTH = 3;
	private LayoutInflater mInflater;
	private ListView list_twentyfour_content;
	private NewsDBService newsService;
	private IndexDBService indexService;
	private int page;
	private TwentyAdapter newsAdapter;
	private static final int FLAG_MSG_LOAD_FINISHED = 1101;
	private static final int FLAG_MSG_LOAD_NODATA = 1100;
	private static final int FLAG_MSG_LOAD_ERROR = 1107;
	private static final String TAG = TwentyFourFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.twentyfour, null);
		initParams(view);
		initUI(view);
		initData();
		return view;
	}

	/**
	 * currentState is set to STATE_DAY in initParams and assigned nowhere else in this class.
	 */
	public int getCurrentState() {
		return currentState;
	}

	/**
	 * Parses the "json" string extra and passes its "result" array to
	 * FormatterTools.formartIndexs. A null intent does nothing, and a missing or malformed extra
	 * is printed and ignored.
	 */
	@Override
	public void refreshIndexs(Intent intent) {
		if (intent != null) {
			try {
				JSONObject object = new JSONObject(
						intent.getStringExtra("json"));
				JSONArray resultArray = object.getJSONArray("result");
				FormatterTools.formartIndexs(resultArray);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hides the loading animation and shows the error text; the loading area itself stays on
	 * screen.
	 */
	private void loadError() {
		ImageView img_loading_anim = (ImageView) contentView
				.findViewById(R.id.img_loading_anim);
		TextView txt_loading_text = (TextView) contentView
				.findViewById(R.id.txt_loading_text);
		img_loading_anim.setVisibility(View.GONE);
		txt_loading_text.setText(R.string.load_data_error);
	}

	private void initParams(View view) {
		mContext = getActivity();
		page = 1;
		currentState = STATE_DAY;
		// Two threads, so the index job and the server load from initData can run at the same
		// time.
		executorService = Executors.newFixedThreadPool(2);
		newsService = new NewsDBService(mContext);
		mInflater = LayoutInflater.from(mContext);
		indexService = new IndexDBService(mContext);
		contentView = view;
		// Created during onCreateView, so it handles messages on the main thread. FINISHED hides
		// the loading area and hands the list to the adapter, while NODATA leaves the area up with
		// the no-data text.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case FLAG_MSG_LOAD_FINISHED:
						contentView.findViewById(R.id.layout_loading_content)
								.setVisibility(View.GONE);
						ArrayList<News> loadList = (ArrayList<News>) msg.obj;
						if (newsAdapter != null)
							newsAdapter.setDataList(loadList);
						break;
					case FLAG_MSG_LOAD_ERROR:
						loadError();
						break;
					case FLAG_MSG_LOAD_NODATA:
						View img_loading_anim = contentView
								.findViewById(R.id.img_loading_anim);
						TextView txt_loading_text = (TextView) contentView
								.findViewById(R.id.txt_loading_text);
						txt_loading_text.setText(R.string.no_data);
						img_loading_anim.setVisibility(View.GONE);
					}
					super.handleMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}

	/**
	 * Builds the URL from the state, posts with no parameters and reports through handler. A state
	 * other than the three codes falls back to getHotNews. A null response gives ERROR, an empty
	 * or null parsed list gives NODATA, and an exception gives ERROR unless onDestroyView has
	 * already nulled handler.
	 */
	public void loadServerData(final int state) {
		// The Thread is never started itself; the executor only calls its run method.
		Thread t = new Thread() {
			public void run() {
				try {
					String method = "getHotNews";
					switch (state) {
					case STATE_DAY:
						method = "getHotNews";
						break;
					case STATE_MONTH:
						method = "getMonthHotNews";
						break;
					case STATE_WEEK:
						method = "getWeekHotNews";
						break;
					}
					String url = AppConstants.BaseUrl_App + AppConstants.Url_News
							+ method;
					JSONObject root = ServerTools.doPost(null, url);
					if (root != null) {
						JSONArray array = root.getJSONArray("result");
						ArrayList<News> list = FormatterTools
								.formatNews(array);
						if (list != null && list.size() > 0) {
							Message msg = new Message();
							msg.obj = list;
							msg.what = FLAG_MSG_LOAD_FINISHED;
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(FLAG_MSG_LOAD_NODATA);
						}
					} else {
						handler.sendEmptyMessage(FLAG_MSG_LOAD_ERROR);
					}
				} catch (Exception e) {
					if(handler != null){
						handler.sendEmptyMessage(FLAG_MSG_LOAD_ERROR);
					}
				}
			};
		};
		executorService.execute(t);
	}

	private void initUI(View view) {
		ImageView img_loading_anim = (ImageView) contentView
				.findViewById(R.id.img_loading_anim);
		img_loading_anim.setBackgroundResource(R.anim.anim_loading);
		AnimationDrawable anim = (AnimationDrawable) img_loading_anim
				.getBackground();
		anim.start();
		list_twentyfour_content = (ListView) view.findViewById(R.id.list_twentyfour_content);
		list_twentyfour_content
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The news id is read as a Long from the tag on the row's picture view; a
						// row without that view or tag does nothing when tapped.
						View imgView = view.findViewById(R.id.img_item_twenty_pic);
						if (imgView != null) {
							Object obj = imgView.getTag();
							if (obj != null) {
								long nid = (Long) obj;
								Intent intent = new Intent();
								intent.setClass(mContext,
										NewsInfoActivity.class);
								intent.putExtra("nid", nid);
								startActivity(intent);
							}
						}
					}
				});
	}

	private void initData() {
		newsAdapter = new TwentyAdapter(mContext);
		list_twentyfour_content.setAdapter(newsAdapter);
		// Runs on the executor alongside the server load; its errors are printed and do not affect
		// the list.
		Thread indexThread = new Thread() {
			public void run() {
				try {
					indexService.getIndexsWithNewsList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		};
		executorService.execute(indexThread);
		loadServerData(currentState);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// shutdownNow interrupts running loads. handler is then nulled, so a worker that is still
		// finishing has no target, and its catch checks for null before posting.
		if (executorService != null) {
			executorService.shutdownNow();
			executorService = null;
		}
		if (handler != null) {
			handler.removeMessages(FLAG_MSG_LOAD_FINISHED);
			handler.removeMessages(FLAG_MSG_LOAD_NODATA);
			handler.removeMessages(FLAG_MSG_LOAD_ERROR);
			handler = null;
		}
		if (newsAdapter != null) {
			newsAdapter.destory();
			newsAdapter = null;
		}
		mInflater = null;
		indexService = null;
		newsService = null;
		mContext = null;
		super.onDestroyView();
	}
}
