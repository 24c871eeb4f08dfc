/*
 * Shows the stored favorites in a pull-to-refresh list, reading them on a single worker thread and
 * handing each result back to the main thread through FFHandler. onCreateView inflates the layout,
 * builds the handler and looks up the views in initUI. onActivityCreated then builds the service,
 * executor and adapter and asks for page 1, which relies on the list view found in initUI. A pull
 * from the top asks for page 1 and a pull from the end asks for the next page. onDestroyView drops
 * pending results and clears the view fields, and onDestroy stops the executor and releases the
 * adapter.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renrania.adapter.FavAdapter;
import com.renrania.entity.Favorites;
import com.renrania.provider.FavoriteDBService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FavoriteFragment extends SherlockFragment {
	/**
	 * Message codes for FFHandler. FLAG_MSG_LOAD_NODATA, FLAG_MSG_LOAD_SUCCESS and
	 * FLAG_MSG_ADD_SUCCESS are acted on there, and the others fall through.
	 */
	static final int FLAG_MSG_LOAD_NODATA = 1100;
	static final int FLAG_MSG_LOAD_SUCCESS = 1101;
	static final int FLAG_MSG_LOAD_ERROR = 1102;

	static final int FLAG_MSG_ADD_NODATA = 1103;
	static final int FLAG_MSG_ADD_SUCCESS = 1104;
	
	/**
	 * Root of the inflated layout; initUI finds every child view through it.
	 */
	private View contentView;

	private FavoriteDBService favService;

	/**
	 * Only a pull from the end raises it; a pull from the top reloads page 1 without resetting it.
	 * For example, two pulls from the end ask for 2 then 3, a top pull then asks for 1, and page
	 * stays 3.
	 */
	private int page;

	private PullToRefreshListView list_fav_content;
	private View layout_loading_content;
	private TextView txt_loading_text;
	private ImageView img_loading_anim;

	/** 耗时操作线程池 */
	private ExecutorService executorService;

	/**
	 * Built in onCreateView with no looper argument, so it belongs to the main thread; the worker
	 * posts results to it.
	 */
	private Handler handler;

	private FavAdapter favAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reset each time the activity is created, so a remade view starts at page 1 again.
		page = 1;

		favService = new FavoriteDBService(getActivity());

		// With a single thread, loads run one at a time in request order, so results are posted in
		// the order they were asked for. A view made again keeps the executor it had.
		if (executorService == null)
			executorService = Executors.newFixedThreadPool(1);

		favAdapter = new FavAdapter(getActivity(), favService);
		list_fav_content.setAdapter(favAdapter);

		// 第一次进行页面,加载第一页的数据.
		loadFavoriteData(page);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent; the returned view is attached by the fragment manager.
		contentView = inflater.inflate(R.layout.layout_favoritefragment, null);

		handler = new FFHandler(this);

		initUI();

		return contentView;
	}

	/**
	 * Runs on the worker thread. page only chooses the message code: 1 gives FLAG_MSG_LOAD_SUCCESS
	 * and any other value gives FLAG_MSG_ADD_SUCCESS. A null or empty list always gives
	 * FLAG_MSG_LOAD_NODATA. The service is taken when the load is asked for, as onDestroyView
	 * clears the field before a queued load may run.
	 */
	private void loadFavoriteData(final int page) {
		final FavoriteDBService service = favService;
		executorService.execute(new Runnable() {

			@Override
			public void run() {
				// The whole list is read whatever page was asked for.
				ArrayList<Favorites> list = service.getFavorites();

				Message msg = new Message();

				if (list != null && list.size() > 0) {
					msg.obj = list;
					// 判断数据类型
					if (page == 1) {
						msg.what = FLAG_MSG_LOAD_SUCCESS;
					} else {
						msg.what = FLAG_MSG_ADD_SUCCESS;
					}
				} else {
					// getString needs the fragment to be attached; when it is not, obj is left
					// unset.
					if (isAdded())
						msg.obj = getString(R.string.no_data);
					msg.what = FLAG_MSG_LOAD_NODATA;
				}
				// Queues the message on the main thread, where FFHandler handles it.
				handler.sendMessage(msg);
			}
		});
	}

	private void initUI() {
		this.list_fav_content = (PullToRefreshListView) this.contentView
				.findViewById(R.id.list_fav_content);
		this.layout_loading_content = this.contentView
				.findViewById(R.id.layout_loading_content);
		this.txt_loading_text = (TextView) this.contentView
				.findViewById(R.id.txt_loading_text);
		this.img_loading_anim = (ImageView) this.contentView
				.findViewById(R.id.img_loading_anim);
		// The spinner runs until a result hides it, either alone on no data or with the whole
		// loading panel on success.
		this.img_loading_anim.setBackgroundResource(R.anim.anim_loading);
		AnimationDrawable anim = (AnimationDrawable) this.img_loading_anim
				.getBackground();
		anim.start();

		// 平滑滚动视图监听事件
		this.list_fav_content
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// Time of this refresh, shown as the last-updated label of the pulled
						// view.
						String label = DateUtils.formatDateTime(
								getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						switch (list_fav_content.getCurrentMode()) {
						// 滚动到底部
						case PULL_FROM_END:
						// A manual-only refresh is treated like a pull from the end and moves to
						// the next page.
						case MANUAL_REFRESH_ONLY:
							// 读取下一页的数据.
							loadFavoriteData(++page);
							break;
						// 滚动到顶部
						default:
							loadFavoriteData(1);
							break;
						}
					}
				});

		this.list_fav_content
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
							// The title view's tag holds the news id; a tag that is not a number
							// makes Long.valueOf throw, which the catch below swallows, so the
							// click opens nothing.
							Object obj = view.findViewById(R.id.txt_fav_title)
									.getTag();
							if (obj != null) {
								Long nid = Long.valueOf(obj.toString());
								Intent intent = NewsInfoActivity
										.getIntents(getActivity());
								intent.putExtra("nid", nid);
								startActivity(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onDestroyView() {
		// Loads already queued keep the service they took when they were asked for.
		this.favService = null;

		if (this.handler != null) {
			// Every message code is removed so that no queued result reaches views that are being
			// torn down.
			this.handler.removeMessages(FLAG_MSG_ADD_NODATA);
			this.handler.removeMessages(FLAG_MSG_ADD_SUCCESS);
			
			this.handler.removeMessages(FLAG_MSG_LOAD_NODATA);
			this.handler.removeMessages(FLAG_MSG_LOAD_ERROR);
			this.handler.removeMessages(FLAG_MSG_LOAD_SUCCESS);
		}

		// FFHandler tests this field, so clearing it makes results that arrive later be dropped.
		this.list_fav_content = null;
		this.img_loading_anim = null;
		this.txt_loading_text = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (this.executorService != null) {
			// shutdownNow interrupts a running load and discards queued ones.
			this.executorService.shutdownNow();
			this.executorService = null;
		}

		if (this.favAdapter != null) {
			this.favAdapter.destory();
			this.favAdapter = null;
		}

		this.favService = null;
		super.onDestroy();
	}

	static class FFHandler extends Handler {

		/**
		 * Weak so that a pending message does not keep the fragment alive.
		 */
		final WeakReference<FavoriteFragment> fragmentRef;

		public FFHandler(FavoriteFragment fragment) {
			super();
			this.fragmentRef = new WeakReference<FavoriteFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			FavoriteFragment fragment = fragmentRef.get();
			// A result that arrives after onDestroyView finds no views and is dropped.
			if (fragment == null || fragment.list_fav_content == null)
				return;
			switch (msg.what) {
			case FLAG_MSG_LOAD_NODATA:
				// No data empties the adapter and shows the loading panel with the message text
				// instead of the spinner.
				fragment.favAdapter.setDataList(null);
				fragment.layout_loading_content.setVisibility(View.VISIBLE);
				fragment.img_loading_anim.setVisibility(View.GONE);
				fragment.txt_loading_text.setText(msg.obj.toString());
				fragment.list_fav_content.onRefreshComplete();
				break;
			// Both codes replace the adapter's data with the new list; they differ only in which
			// page asked.
			case FLAG_MSG_ADD_SUCCESS:
			case FLAG_MSG_LOAD_SUCCESS:
				// The adapter is null once onDestroy has run.
				if (fragment.favAdapter != null) {
					fragment.favAdapter
							.setDataList((ArrayList<Favorites>) msg.obj);
					fragment.layout_loading_content.setVisibility(View.GONE);
					fragment.list_fav_content.onRefreshComplete();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

}
