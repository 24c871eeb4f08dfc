/*
 * Shows the home news feed: a header of slider images above a pull-to-refresh list of category 1
 * news, loaded ten at a time. loadIndexData and loadNewsData post to the server on a one-thread
 * pool and pass parsed lists to CHHandler, which holds the fragment weakly and updates the
 * adapters on the main thread. A pull from the start reloads page 1 and replaces the rows, while a
 * pull from the end asks for the next page and appends it. onCreateView builds the views, adapters
 * and pool each time a view is made, and onDestroyView shuts the pool and releases all of them.
 */
package com.renrania.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.renrania.adapter.ContentFragmentHeadAdapter;
import com.renrania.adapter.ListNewsAdapter;
import com.renrania.entity.FormatterTools;
import com.renrania.entity.Indexs;
import com.renrania.entity.News;
import com.renrania.tools.AppConstants;
import com.renrania.tools.ServerTools;
import com.renrania.view.CustomVPHeadView;
import com.renrania.view.CustomViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContentFragment extends SherlockFragment {

	/** 加载消息 **/
	private CHHandler handler;
	/** 加载首页先读取本地 **/
	static final int FLAG_MSG_LOAD_NEWS_LOCAL_SUCCESS = 1101;
	/** 加载最新美闻数据失败 **/
	static final int FLAG_MSG_LOAD_NEWS_SERVER_FAIL = 1102;
	/** 加载最新美闻数据，没结果 **/
	static final int FLAG_MSG_LOAD_NEWS_SERVER_NODATA = 1103;
	/** 加载首页本地焦点图成功 **/
	static final int FLAG_MSG_LOAD_INDEX_LOCAL_SUCCESS = 1104;
	/** 加载服务器最新焦点图失败 **/
	static final int FLAG_MSG_LOAD_INDEX_SERVER_FAIL = 1107;
	/** 加载服务器最新焦点成功 **/
	static final int FLAG_MSG_LOAD_INDEX_SERVER_SUCCESS = 1106;
	/** 加载服务器最新焦点无结果 **/
	static final int FLAG_MSG_LOAD_INDEX_SERVER_NODATA = 1115;
	/** 加载首页最新数据成功 **/
	static final int FLAG_MSG_LOAD_NEWS_SERVER_SUCCESS = 1112;
	/** 加载更新美闻数据成功 **/
	static final int FLAG_MSG_ADD_NEWS_SERVER_SUCCESS = 1108;

	/** 加载更多本地的数据 **/
	static final int FLAG_MSG_ADD_NEWS_LOCAL_SUCCESS = 1111;
	/** 加载更多数据无结果 **/
	static final int FLAG_MSG_ADD_NEWS_SERVER_NODATA = 1110;
	/** 加载更多本地的数据无结果 **/
	static final int FLAG_MSG_ADD_NEWS_LOCAL_NODATA = 1113;
	/** 适配器 **/
	private ContentFragmentHeadAdapter headAdapter;
	/**
	 * Holds the news rows; CHHandler either replaces or appends its data, depending on the message
	 * code.
	 */
	private ListNewsAdapter newsAdapter;
	/** 头view **/
	private View headView;
	private CustomViewPager vp_content_head;
	/** 首页焦点图的头部图像主文件夹 **/
	private CustomVPHeadView rlayout_content_headimg;
	/** 首页新闻列表 **/
	PullToRefreshListView listview;
	/** 全局Context **/
	private Context mContext;

	private ExecutorService executorService;
	/**
	 * Last page asked for, counted from 1; it is reset to 1 for a new view or a pull from the
	 * start, and raised before each pull from the end.
	 */
	private int currentPage;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void initParams() {
		currentPage = 1;
		mContext = this.getActivity();
		// With one thread, the slider load that initData queues first finishes before the first
		// news load starts.
		executorService = Executors.newFixedThreadPool(1);
		// Created on the main thread during onCreateView, so messages are handled there.
		handler = new CHHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.layout_contentfragment, null);
		// initParams must run before initUI and initData, which use the context, pool and handler
		// it sets.
		initParams();
		// headView must exist before initUI, which adds it as the list header and finds the pager
		// and slider view inside it.
		headView = inflater.inflate(R.layout.layout_contentfragment_head, null);
		initUI(contentView);
		if (headAdapter != null) {
			rlayout_content_headimg.initParams(headAdapter.getDataList());
		}
		initData();
		return contentView;
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// New adapters are made for each view, because onDestroyView releases and clears the
		// previous ones.
		headAdapter = new ContentFragmentHeadAdapter(mContext);
		newsAdapter = new ListNewsAdapter(mContext);
		vp_content_head.setAdapter(headAdapter);
		listview.setAdapter(newsAdapter);
		loadIndexData();
		loadNewsData(1, false);
	}

	/**
	 * 加载首页的焦点图
	 */
	private void loadIndexData() {
		executorService.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Sent with no parameters. A null response sends no message and leaves the
					// header as it was, and any exception is only logged.
					JSONObject indexJsons = ServerTools.doPost(null, AppConstants.BaseUrl_App + AppConstants.Url_News + "getSlider");
					if (indexJsons != null) {
						JSONArray indexsJsonArray = indexJsons.getJSONArray("result");
						ArrayList<Indexs> indexDataList = FormatterTools.formartIndexs(indexsJsonArray);
						Message msg = new Message();
						msg.what = FLAG_MSG_LOAD_INDEX_SERVER_SUCCESS;
						msg.obj = indexDataList;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * newsPage counts from 1, and isAdded chooses append over replace; e.g. page 3 with isAdded
	 * true sends offset 20 and appends the result through FLAG_MSG_ADD_NEWS_SERVER_SUCCESS.
	 */
	final void loadNewsData(final int newsPage, final boolean isAdded) {
		executorService.execute(new Runnable() {

			@Override
			public void run() {
				try {
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					NameValuePair cateID = new BasicNameValuePair("categoryID", "1");
					// The page number becomes an item offset at ten per page: page 1 sends "0" and
					// page 2 sends "10".
					NameValuePair page = new BasicNameValuePair("page", (newsPage - 1) * 10 + "");
					param.add(cateID);
					param.add(page);
					JSONObject newsJsons = ServerTools.doPost(param, AppConstants.BaseUrl_App + AppConstants.Url_News
					        + "getNewsListByCateID");
					// A null response throws here and is reported through
					// FLAG_MSG_LOAD_NEWS_SERVER_FAIL in the catch below.
					JSONArray newsJsonArray = newsJsons.getJSONArray("result");
					Message msg = new Message();
					if (newsJsonArray == null || newsJsonArray.length() == 0) {
						if (isAdded) {
							msg.what = FLAG_MSG_ADD_NEWS_SERVER_NODATA;
							// isAdded() is the Fragment method, not the isAdded parameter;
							// getString needs an attached fragment, so a detached one sends no
							// text.
							if (isAdded()) {
								msg.obj = getString(R.string.loaded_all);
							}
						} else {
							msg.what = FLAG_MSG_LOAD_NEWS_SERVER_NODATA;
							if (isAdded()) {
								msg.obj = getString(R.string.no_data);
							}
						}
					} else {
						ArrayList<News> newsdatalist = FormatterTools.formatNews(newsJsonArray);
						if (isAdded) {
							msg.what = FLAG_MSG_ADD_NEWS_SERVER_SUCCESS;
						} else {
							msg.what = FLAG_MSG_LOAD_NEWS_SERVER_SUCCESS;
						}
						msg.obj = newsdatalist;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = FLAG_MSG_LOAD_NEWS_SERVER_FAIL;
					if (isAdded()) {
						msg.obj = getString(R.string.load_dis);
					}
					handler.sendMessage(msg);
				}
			}

		});

	}

	private void initUI(View contentView) {
		listview = (PullToRefreshListView) contentView.findViewById(R.id.pull_to_refresh_contentfragment);
		// Set a listener to be invoked when the list should be refreshed.
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
				        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// The current mode tells which end was pulled: the end loads the next page and
				// appends it, while any other mode starts over at page 1 and replaces the rows.
				switch (listview.getCurrentMode()) {
				case PULL_FROM_END:
				case MANUAL_REFRESH_ONLY:
					// currentPage is raised before the request, e.g. from 1 to 2, which asks for
					// offset 10.
					loadNewsData(++currentPage, true);
					break;
				case PULL_FROM_START:
				case BOTH:
				default:
					currentPage = 1;
					loadNewsData(1, false);
					break;
				}
			}
		});
		listview.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// 滚动到底部
			}
		});
		ListView actualListView = listview.getRefreshableView();
		// The header takes list position 0, so the adapter's rows start at position 1.
		actualListView.addHeaderView(headView);
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
				try {
					// The news id is read from the tag of the row's picture view; a row whose
					// picture has no tag opens nothing, and any exception is only logged.
					View imgv = view.findViewById(R.id.img_item_news_pic);
					Object obj = imgv.getTag();
					if (obj != null) {
						Intent intent = NewsInfoActivity.getIntents(getActivity());
						// Passed under "nid", the same long extra that CommentActivity reads.
						intent.putExtra("nid", Long.valueOf(obj.toString()));
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		vp_content_head = (CustomViewPager) headView.findViewById(R.id.vp_content_head);
		vp_content_head.setParentView(listview);
		this.registerForContextMenu(actualListView);
		rlayout_content_headimg = (CustomVPHeadView) headView.findViewById(R.id.rlayout_content_headimg);
	}

	@Override
	public void onDestroyView() {
		if (executorService != null) {
			// shutdown lets a task already running or queued finish, but accepts no new ones.
			executorService.shutdown();
		}
		if (handler != null) {
			// The listed codes are dropped from the queue so no pending update reaches the views
			// released below.
			handler.removeMessages(FLAG_MSG_LOAD_NEWS_LOCAL_SUCCESS);
			handler.removeMessages(FLAG_MSG_LOAD_NEWS_SERVER_FAIL);
			handler.removeMessages(FLAG_MSG_LOAD_NEWS_SERVER_SUCCESS);
			handler.removeMessages(FLAG_MSG_LOAD_NEWS_SERVER_NODATA);
			handler.removeMessages(FLAG_MSG_LOAD_INDEX_LOCAL_SUCCESS);
			handler.removeMessages(FLAG_MSG_LOAD_INDEX_SERVER_FAIL);
			handler.removeMessages(FLAG_MSG_LOAD_INDEX_SERVER_SUCCESS);
			handler.removeMessages(FLAG_MSG_LOAD_INDEX_SERVER_NODATA);
		}
		if (headAdapter != null) {
			// Each adapter's destory is called before its field is cleared, so initData builds
			// fresh ones for the next view.
			headAdapter.destory();
			headAdapter = null;
		}
		if (newsAdapter != null) {
			newsAdapter.destory();
			newsAdapter = null;
		}
		mContext = null;
		listview = null;
		vp_content_head = null;
		rlayout_content_headimg = null;
		headView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Static, and holding only a WeakReference, so a queued message does not keep the fragment
	 * alive after it is gone.
	 */
	static class CHHandler extends Handler {
		private final WeakReference<ContentFragment> currFragment;

		CHHandler(ContentFragment fragment) {
			currFragment = new WeakReference<ContentFragment>(fragment);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			try {
				// get() returns null once the fragment has been collected; any exception in the
				// switch is caught and only logged.
				final ContentFragment fragment = currFragment.get();
				switch (msg.what) {
				case FLAG_MSG_LOAD_NEWS_LOCAL_SUCCESS:
				case FLAG_MSG_LOAD_NEWS_SERVER_SUCCESS:
					// A fresh first page replaces the rows, and onRefreshComplete then ends the
					// pull state.
					if (fragment.newsAdapter != null) {
						fragment.newsAdapter.setDataList((ArrayList<News>) msg.obj);
					}
					fragment.listview.onRefreshComplete();
					break;
				case FLAG_MSG_ADD_NEWS_LOCAL_SUCCESS:
				case FLAG_MSG_ADD_NEWS_SERVER_SUCCESS:
					if (fragment.newsAdapter != null) {
						// A later page is appended after the rows already shown.
						fragment.newsAdapter.addDataList((ArrayList<News>) msg.obj);
					}
					fragment.listview.onRefreshComplete();
					break;
				case FLAG_MSG_LOAD_NEWS_SERVER_FAIL:
				case FLAG_MSG_ADD_NEWS_SERVER_NODATA:
					// Shows the text the worker put in msg.obj, such as the load_dis or loaded_all
					// string.
					Toast.makeText(fragment.mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					fragment.listview.onRefreshComplete();
					break;
				case FLAG_MSG_LOAD_NEWS_SERVER_NODATA:
					Toast.makeText(fragment.mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					// With no first page, an image filling the list becomes its empty view;
					// tapping it asks for page 1 again and shows the list as refreshing.
					ImageView img = new ImageView(fragment.mContext);
					img.setImageResource(R.drawable.default_logo);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					        FrameLayout.LayoutParams.MATCH_PARENT);
					img.setLayoutParams(params);
					img.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							fragment.loadNewsData(1, false);
							fragment.listview.setRefreshing(false);
						}

					});
					fragment.listview.setEmptyView(img);
					fragment.listview.onRefreshComplete();
					break;
				case FLAG_MSG_LOAD_INDEX_LOCAL_SUCCESS:
				case FLAG_MSG_LOAD_INDEX_SERVER_SUCCESS:
					if (fragment.headView != null) {
						CustomVPHeadView rlayout_content_headimg = (CustomVPHeadView) fragment.headView
						        .findViewById(R.id.rlayout_content_headimg);
						ArrayList<Indexs> indexDataList = (ArrayList<Indexs>) msg.obj;
						// The slider view and the pager adapter get the same list, so both show
						// the same entries.
						rlayout_content_headimg.initParams(indexDataList);
						fragment.headAdapter.setDataList(indexDataList);
					}
					break;
				case FLAG_MSG_LOAD_INDEX_SERVER_FAIL:
				case FLAG_MSG_LOAD_INDEX_SERVER_NODATA:
					Toast.makeText(fragment.mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}

	}
}
