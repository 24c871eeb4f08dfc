/*
 * Shows a pull-to-refresh grid of image categories loaded page by page from the server, and opens
 * a category's pictures on tap. onCreateView inflates the layout, creates the handler and wires
 * the listeners; onActivityCreated then makes the executor and adapter and loads page 1. Each load
 * runs on a one-thread pool and posts a message that PFHandler applies on the main thread: page 1
 * replaces the grid and later pages append to it. The page counter is shared: the refresh listener
 * reads it to choose which page to ask for, and the handler advances it on success. onDestroyView
 * stops the pool and drops the view, so late results are ignored.
 */
package com.renrania.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renrania.adapter.PicGridDirAdapter;
import com.renrania.entity.FormatterTools;
import com.renrania.entity.NewsImageCategory;
import com.renrania.tools.AppConstants;
import com.renrania.tools.ServerTools;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PictureFragment extends SherlockFragment {

	/**
	 * A first-page result uses the LOAD codes and a later page uses the ADD codes, while a null
	 * response or an exception uses LOAD_PIC_SERVER_ERROR whatever the page.
	 */
	static final int FLAG_MSG_LOAD_PIC_SERVER_NODATA = 1100;
	static final int FLAG_MSG_LOAD_PIC_SERVER_SUCCESS = 1101;
	static final int FLAG_MSG_ADD_SERVER_PIC_SUCCESS = 1102;
	static final int FLAG_MSG_LOAD_PIC_SERVER_ERROR = 1103;
	static final int FLAG_MSG_ADD_SERVER_PIC_NODATA = 1104;

	/**
	 * Panel holding the loading animation and text; hidden once data arrives, and left showing
	 * with a message when page 1 is empty or fails.
	 */
	private View layout_loading_content;

	@SuppressWarnings("unused")
	private static final String TAG = PictureFragment.class.getSimpleName();

	private PFHandler handler;

	private PullToRefreshGridView grid_picture_dir;

	private TextView txt_loading_text;

	private ExecutorService executorService;

	private PicGridDirAdapter gridAdapter;

	private View contentView;

	private ImageView img_loading_anim;

	/**
	 * 1-based number of the last page loaded; a pull from the end asks for the one after it.
	 */
	private int page;

	/**
	 * Holds the fragment only through a WeakReference, so queued messages do not keep it
	 * reachable; once it has been collected, handleMessage returns early.
	 */
	static class PFHandler extends Handler {

		private final WeakReference<PictureFragment> pf;

		public PFHandler(PictureFragment fragment) {
			this.pf = new WeakReference<PictureFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			PictureFragment fragment = pf.get();
			// A result that arrives after the view is gone has nothing to show.
			if (fragment == null || fragment.contentView == null) {
				return;
			}
			switch (msg.what) {
			case FLAG_MSG_LOAD_PIC_SERVER_SUCCESS:
				if (fragment.gridAdapter != null) {
					// A first page replaces whatever the grid held, which is how a pull from the
					// start refreshes the list.
					fragment.gridAdapter.setDataList((ArrayList<NewsImageCategory>) msg.obj);
				}
				fragment.layout_loading_content.setVisibility(View.GONE);
				fragment.grid_picture_dir.onRefreshComplete();
				break;
			case FLAG_MSG_LOAD_PIC_SERVER_NODATA:
				fragment.img_loading_anim.setVisibility(View.GONE);
				// The text is the string the loading task put in the message; it is filled in only
				// if the fragment was attached at that time.
				fragment.txt_loading_text.setText(msg.obj.toString());
				fragment.grid_picture_dir.onRefreshComplete();
				break;
			case FLAG_MSG_ADD_SERVER_PIC_SUCCESS:
				if (fragment.gridAdapter != null) {
					fragment.gridAdapter.addDataList((ArrayList<NewsImageCategory>) msg.obj);
				}
				// The counter moves only here, so an empty or failed later page leaves it
				// unchanged and the next pull asks for the same page again.
				fragment.page++;
				fragment.layout_loading_content.setVisibility(View.GONE);
				fragment.grid_picture_dir.onRefreshComplete();
				break;
			case FLAG_MSG_ADD_SERVER_PIC_NODATA:
				// The loaded_all text carried by this message is not shown; only the refresh
				// indicator stops.
				fragment.grid_picture_dir.onRefreshComplete();
				break;
			case FLAG_MSG_LOAD_PIC_SERVER_ERROR:
				fragment.img_loading_anim.setVisibility(View.GONE);
				fragment.txt_loading_text.setText(msg.obj.toString());
				fragment.grid_picture_dir.onRefreshComplete();
				break;
			}
			super.handleMessage(msg);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the grid and the handler already exist here.
		page = 1;
		// A new pool each time the view is built, because onDestroyView shuts the previous one
		// down.
		executorService = Executors.newFixedThreadPool(1);
		// The adapter outlives the view, since only onDestroy clears it, so when the view is
		// rebuilt the old adapter is destroyed before a new one replaces it.
		if (gridAdapter != null) {
			gridAdapter.destory();
		}
		gridAdapter = new PicGridDirAdapter(getActivity());
		grid_picture_dir.setAdapter(gridAdapter);
		loadPictureData(page);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.layout_picturefragment, null);
		handler = new PFHandler(this);
		initUI();
		return contentView;
	}

	private void initUI() {
		grid_picture_dir = (PullToRefreshGridView) contentView.findViewById(R.id.grid_picture_dir);
		txt_loading_text = (TextView) contentView.findViewById(R.id.txt_loading_text);
		layout_loading_content = contentView.findViewById(R.id.layout_loading_content);
		img_loading_anim = (ImageView) contentView.findViewById(R.id.img_loading_anim);
		img_loading_anim.setBackgroundResource(R.anim.anim_loading);
		AnimationDrawable anim = (AnimationDrawable) img_loading_anim.getBackground();
		anim.start();
		grid_picture_dir.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NewsImageCategory category = (NewsImageCategory) gridAdapter.getItem(position);
				Intent intent = PictureInfoActivity.getIntents(getActivity());
				// The category id goes to the picture screen under the "cid" key.
				intent.putExtra("cid", category.id);
				startActivity(intent);
			}
		});
		grid_picture_dir.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// Labels the pull header with the current date and time in abbreviated form.
				String time = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(time);
				// Pulling from the end, or a manual refresh, loads the next page; the counter moves
				// on only when that page arrives. Any other mode reloads page 1 and resets the counter.
				switch (grid_picture_dir.getCurrentMode()) {
				case PULL_FROM_END:
				case MANUAL_REFRESH_ONLY:
					loadPictureData(page + 1);
					break;
				default:
					loadPictureData(1);
					// Reset at once here, while a next-page load waits for its result; for
					// example, with page at 3, a pull from the start asks for offset 0 and page
					// becomes 1.
					page = 1;
					break;
				}
			}

		});
		grid_picture_dir.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The adapter is paused only while the grid is flinging and resumed on any other
				// scroll state.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					gridAdapter.pause();
					break;
				default:
					gridAdapter.resume();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	/**
	 * The parameter shadows the field, so the task uses the page number it was queued with even if
	 * the field changes meanwhile.
	 */
	private void loadPictureData(final int page) {
		executorService.execute(new Runnable() {

			@Override
			public void run() {
				try {
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					// the server takes an item offset, 10 items per page
					params.add(new BasicNameValuePair("page", new StringBuilder().append((page - 1) * 10).toString()));
					JSONObject root = ServerTools.doPost(params, new StringBuilder().append(AppConstants.BaseUrl_App)
							.append(AppConstants.Url_News).append("getImageList").toString());
					if (root != null) {
						JSONArray array = root.getJSONArray("result");
						ArrayList<NewsImageCategory> list = FormatterTools.formartNewsImageCategory(array);
						Message msg = new Message();
						// A null list is treated like an empty one.
						if (list != null && list.size() > 0) {
							if (page == 1) {
								msg.what = FLAG_MSG_LOAD_PIC_SERVER_SUCCESS;
							} else {
								msg.what = FLAG_MSG_ADD_SERVER_PIC_SUCCESS;
							}
							msg.obj = list;
						} else {
							if (page == 1) {
								msg.what = FLAG_MSG_LOAD_PIC_SERVER_NODATA;
								// getString needs an attached fragment, so a task that finishes
								// after detach sends its message with no text.
								if(isAdded()) {
									msg.obj = getString(R.string.load_dis);
								}
							} else {
								msg.what = FLAG_MSG_ADD_SERVER_PIC_NODATA;
								if(isAdded()) {
									msg.obj = getString(R.string.loaded_all);
								}
							}
						}
						handler.sendMessage(msg);
					} else {
						// A null response is reported the same way as an exception below.
						Message msg = new Message();
						msg.what = FLAG_MSG_LOAD_PIC_SERVER_ERROR;
						if(isAdded()) {
							msg.obj = getString(R.string.load_dis);
						}
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = FLAG_MSG_LOAD_PIC_SERVER_ERROR;
					if(isAdded()) {
						msg.obj = getString(R.string.load_dis);
					}
					handler.sendMessage(msg);
				}
			}

		});
	}

	@Override
	public void onDestroy() {
		// The adapter is released only here, when the fragment itself is destroyed rather than
		// when its view is torn down.
		if (gridAdapter != null) {
			gridAdapter.destory();
			gridAdapter = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if (executorService != null) {
			// shutdownNow also interrupts a running request and drops queued ones.
			executorService.shutdownNow();
			executorService = null;
		}
		if (handler != null) {
			handler.removeMessages(FLAG_MSG_ADD_SERVER_PIC_NODATA);
			handler.removeMessages(FLAG_MSG_ADD_SERVER_PIC_SUCCESS);
			handler.removeMessages(FLAG_MSG_LOAD_PIC_SERVER_ERROR);
			handler.removeMessages(FLAG_MSG_LOAD_PIC_SERVER_NODATA);
			handler.removeMessages(FLAG_MSG_LOAD_PIC_SERVER_SUCCESS);
		}
		// With contentView null, PFHandler ignores any message sent after the removals above.
		contentView = null;
		grid_picture_dir = null;
		super.onDestroyView();
	}

}
