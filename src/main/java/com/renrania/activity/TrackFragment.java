/*
 * Shows a paged list of trace entries fetched from the server, with a clock overlay that follows
 * the list's scrollbar and shows the date and time of the entry at the scroll position.
 * onCreateView finds the views and builds the calendars and handler. onActivityCreated then
 * creates the adapter and a one-thread executor and queues the first page load. The worker thread
 * parses the JSON and sends a message to TFHandler, which is the only way loaded data reaches the
 * adapter and the loading views on the main thread. ExtendedListView callbacks move the clock and,
 * through computeAni, turn its hands on from the angles kept in lastTime.
 */
package com.renrania.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.renrania.adapter.TrackAdapter;
import com.renrania.entity.FormatterTools;
import com.renrania.entity.StarTrace;
import com.renrania.tools.AppConstants;
import com.renrania.tools.ServerTools;
import com.renrania.view.ExtendedListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackFragment extends SherlockFragment implements
		ExtendedListView.OnPositionChangedListener {

	private TextView datestr;

	private FrameLayout clockLayout;

	private View layout_loading_content;

	private ImageView img_loading_anim;

	private TextView txt_loading_text;

	private ExtendedListView list_track_content;

	private Handler handler;

	private View contentView;

	private TrackAdapter trackAdapter;

	private ExecutorService executorService;

	private View clock;

	/**
	 * Message codes the load task posts to TFHandler: no entries, a parsed list, and a failed
	 * request.
	 */
	private static final int FLAG_MSG_LOAD_TRACK_NODATA = 1100;

	private static final int FLAG_MSG_LOAD_TRACK_SUCCESS = 1101;

	private static final int FLAG_MSG_LOAD_TRACK_ERROR = 1102;

	/**
	 * Page number sent as the page query parameter; set to 1 before the first load.
	 */
	private int page;

	private boolean inAnim;
	private boolean outAnim;

 	private Calendar todayCal;
 	private Calendar yesterdayCal;
	private int stepDay = -30;
	/**
	 * mDay, mMonth and mYear hold today's date, and mYday, mYmonth and mYYear hold yesterday's,
	 * with months 1-based to match StarTrace; onPositionChanged compares each entry against them
	 * to choose its label.
	 */
	private int mDay;
	private int mMonth;
	private int mYear;
	private int mYday;
	private int mYmonth;
	private int mYYear;

	private Date startDate;

	/**
	 * Minute and hour hand angles in degrees from the last animation, both 0 at start; each new
	 * animation begins from these so the hands turn on from where they stopped.
	 */
	private float[] lastTime = new float[] { 0, 0 };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		page = 1;
		startDate = new Date();
		// A single thread, so page loads run one at a time in the order they are submitted. One left
		// by an earlier view of this fragment is shut down first.
		if (executorService != null)
			executorService.shutdownNow();
		executorService = Executors.newFixedThreadPool(1);
		// The adapter is set before the load is queued, so a SUCCESS message finds it already in
		// place.
		trackAdapter = new TrackAdapter(getActivity());
		list_track_content.setAdapter(trackAdapter);
		loadData(page);
	}

	/**
	 * Applies load results on the thread whose Looper it was created on, which is the main thread
	 * since initParams runs in onCreateView. It holds the fragment weakly so queued messages don't
	 * keep it alive.
	 */
	static class TFHandler extends Handler {

		private final WeakReference<TrackFragment> wf;

		TFHandler(TrackFragment tf) {
			wf = new WeakReference<TrackFragment>(tf);
		}

		@Override
		public void handleMessage(Message msg) {
			TrackFragment fragment = wf.get();
			// An exception in any branch is printed and the rest of that message's handling is
			// skipped.
			try {
				switch (msg.what) {
				case FLAG_MSG_LOAD_TRACK_NODATA:
					// NODATA shows the text carried in obj and hides the whole loading area,
					// leaving the list as it was.
					Toast.makeText(fragment.getActivity(), msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
					fragment.layout_loading_content.setVisibility(View.GONE);
					break;
				case FLAG_MSG_LOAD_TRACK_SUCCESS:
					if (fragment.trackAdapter != null) {
						fragment.trackAdapter.setDataList((ArrayList<StarTrace>) msg.obj);
						fragment.layout_loading_content.setVisibility(View.GONE);
					}
					break;
				// ERROR keeps the loading area visible but hides the animation and swaps in the
				// load failure text.
				case FLAG_MSG_LOAD_TRACK_ERROR:
					fragment.img_loading_anim.setVisibility(View.GONE);
					fragment.txt_loading_text.setText(R.string.load_dis);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Runs on the executor thread and reaches views only through handler messages. A null response
	 * or an exception posts ERROR, and an empty "result" array posts NODATA.
	 */
	private void loadData(final int page) {
		executorService.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Example: page 2 requests BaseUrl_App + Url_News + "getStartPageData?page=2".
					String url = AppConstants.BaseUrl_App + AppConstants.Url_News
							+ "getStartPageData?page=" + page;
					JSONObject root = ServerTools.doGet(url);
					if (root != null) {
						JSONArray array = root.getJSONArray("result");
						Message msg = new Message();
						if (array.length() > 0) {
							ArrayList<StarTrace> newList = FormatterTools
									.formartTrace(array);
							msg.what = TrackFragment.FLAG_MSG_LOAD_TRACK_SUCCESS;
							msg.obj = newList;
						} else {
							msg.what = TrackFragment.FLAG_MSG_LOAD_TRACK_NODATA;
							// getString needs the fragment attached to an activity, so the text is
							// read only then; otherwise obj stays null.
							if (isAdded())
								msg.obj = getString(R.string.no_data);
						}
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(TrackFragment.FLAG_MSG_LOAD_TRACK_ERROR);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(TrackFragment.FLAG_MSG_LOAD_TRACK_ERROR);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.layout_trackfragment, null);
		initParams();
		initUI();
		return contentView;
	}

	private void initParams() {
		inAnim = false;
		outAnim = false;
		todayCal = Calendar.getInstance();
		// 日
		mDay = todayCal.get(Calendar.DAY_OF_MONTH);
		// 月
		mMonth = todayCal.get(Calendar.MONTH) + 1;
		// 年
		mYear = todayCal.get(Calendar.YEAR);
		// 昨日
		yesterdayCal = todayCal;
		// yesterdayCal refers to the same Calendar object as todayCal, so this add also moves
		// todayCal back a day; today's fields must be read before it. On the first of a month,
		// mYday becomes the last day of the previous month and mYmonth drops by one.
		yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);
		// 昨日
		mYday = yesterdayCal.get(Calendar.DAY_OF_MONTH);
		// 昨月
		mYmonth = yesterdayCal.get(Calendar.MONTH) + 1;
		// 昨年
		mYYear = yesterdayCal.get(Calendar.YEAR);
		// Created here on the main thread, so its messages are handled there; it must exist before
		// onActivityCreated queues the load.
		handler = new TFHandler(this);
	}

	private void initUI() {
		datestr = (TextView) contentView.findViewById(R.id.clock_digital_date);
		clockLayout = (FrameLayout) contentView.findViewById(R.id.clock);
		txt_loading_text = (TextView) contentView
				.findViewById(R.id.txt_loading_text);
		layout_loading_content = contentView
				.findViewById(R.id.layout_loading_content);
		img_loading_anim = (ImageView) contentView
				.findViewById(R.id.img_loading_anim);
		img_loading_anim.setBackgroundResource(R.anim.anim_loading);
		AnimationDrawable anim = (AnimationDrawable) img_loading_anim
				.getBackground();
		// The frame animation runs until a result message hides the loading area or the error
		// message hides the image.
		anim.start();
		list_track_content = (ExtendedListView) contentView
				.findViewById(R.id.list_track_content);
		list_track_content.setOnPositionChangedListener(this);
		list_track_content.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The clock overlay is made visible once the user drags or flings the list;
				// onScollPositionChanged then keeps it beside the scrollbar.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					clockLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});
	}

	/**
	 * Called by ExtendedListView with the adapter position beside the scrollbar panel. Positions
	 * past the loaded list, including every position while the list is empty, are ignored.
	 */
	@Override
	public void onPositionChanged(ExtendedListView listView, int position,
			View scrollBarPanel) {
		ArrayList<StarTrace> list = trackAdapter.getDataList();
		if (position < list.size()) {
			StarTrace trace = list.get(position);
			int hour = trace.hour;
			int month = trace.month;
			int day = trace.day;
			int year = trace.year;
			int minute = trace.minute;
			
			// Entries from today or yesterday get a word label; others get month and day, e.g.
			// month 5, day 12 gives 5月12日.
			if (mYear == year && month == mMonth && day == mDay) {
				datestr.setText(R.string.today);
			} else if (mYYear == year && month == mYmonth && day == mYday) {
				datestr.setText(R.string.yesterday);
			} else {
				datestr.setText(month + "月" + day + "日");
			}
			// Only the minute is zero-padded: hour 9, minute 5 shows 9:05, and hour 14, minute 30
			// shows 14:30.
			String tmpstr = hour + ":" + (minute < 10 ? "0" + minute : minute);
			((TextView) contentView.findViewById(R.id.clock_digital_time))
					.setText(tmpstr);

			// Index 0 turns the minute hand and index 1 the hour hand, each from its previous
			// angle.
			RotateAnimation[] tmp = computeAni(minute, hour);

			ImageView minView = (ImageView) contentView
					.findViewById(R.id.clock_face_minute);
			minView.startAnimation(tmp[0]);

			ImageView hourView = (ImageView) contentView
					.findViewById(R.id.clock_face_hour);
			hourView.setImageResource(R.drawable.clock_hour_rotatable);
			hourView.startAnimation(tmp[1]);

		}
	}

	/**
	 * Converts to degrees, the unit RotateAnimation takes: 6 per minute (360/60) and 30 per hour
	 * (360/12). The hour angle ignores the minutes, so 9:05 gives 30 and 270; hour 15 gives 450,
	 * which is drawn the same as 90.
	 */
	private float[] computMinAndHour(int currentMinute, int currentHour) {
		// 将分钟、小时换算为角度
		float minuteRadian = 6.0f * currentMinute;
		float hourRadian = 30.0f * currentHour;
		float[] rtn = { minuteRadian, hourRadian };

		return rtn;
	}

	/**
	 * Both animations pivot on the view centre, last 800 ms and hold their end angle through
	 * setFillAfter. lastTime is updated as each one is built, so the next call starts where this
	 * one ends; e.g. minute 5 then minute 15 turns the hand from 30 to 90 degrees.
	 */
	private RotateAnimation[] computeAni(int min, int hour) {
		RotateAnimation[] rtnAni = new RotateAnimation[2];
		// 当前时钟位置
		float[] timef = computMinAndHour(min, hour);

		// 旋转动画：分钟
		RotateAnimation ra = new RotateAnimation(lastTime[0], timef[0],
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		ra.setFillAfter(true);
		ra.setFillBefore(true);
		ra.setDuration(800);
		rtnAni[0] = ra;
		lastTime[0] = timef[0];

		// 旋转动画：时钟
		RotateAnimation ra2 = new RotateAnimation(lastTime[1], timef[1],
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		ra2.setFillAfter(true);
		ra2.setFillBefore(true);
		ra2.setDuration(800);
		rtnAni[1] = ra2;

		lastTime[1] = timef[1];
		return rtnAni;
	}

	/**
	 * Moves the clock overlay down by top pixels so it tracks the scrollbar panel; the cast needs
	 * the overlay's parent to give it margin layout params.
	 */
	@Override
	public void onScollPositionChanged(View scrollBarPanel, int top) {

		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) clockLayout
				.getLayoutParams();
		layoutParams.setMargins(0, top, 0, 0);
		clockLayout.setLayoutParams(layoutParams);
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts a load in progress and drops any still queued.
		if (executorService != null) {
			executorService.shutdownNow();
			executorService = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Pending result messages are removed before the views they touch are released below.
		if (handler != null) {
			handler.removeMessages(FLAG_MSG_LOAD_TRACK_SUCCESS);
			handler.removeMessages(FLAG_MSG_LOAD_TRACK_ERROR);
			handler.removeMessages(FLAG_MSG_LOAD_TRACK_NODATA);
		}
		img_loading_anim = null;
		txt_loading_text = null;
		layout_loading_content = null;
		list_track_content = null;
		contentView = null;
		super.onDestroyView();
	}

}
