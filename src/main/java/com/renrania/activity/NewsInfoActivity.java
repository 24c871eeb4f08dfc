/*
 * Shows one news article chosen by the "nid" extra. It loads the article from the local database,
 * or from the server when there is no local copy, and then shows its title, HTML content, author,
 * date and cover bitmap. A second pool task loads recommended news from the local database and the
 * comment list from the server. Worker threads never touch views: they post message codes to the
 * one Handler made in initParams, which updates the screen on the main thread. Favoriting changes
 * the local row first and then asks the server, undoing the local change when the server refuses.
 */
package com.renrania.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrania.adapter.DiscussAdapter;
import com.renrania.adapter.NewsRemendAdapter;
import com.renrania.entity.Comments;
import com.renrania.entity.Favorites;
import com.renrania.entity.FormatterTools;
import com.renrania.entity.News;
import com.renrania.entity.Users;
import com.renrania.interfaces.IChangeFont;
import com.renrania.provider.FavoriteDBService;
import com.renrania.provider.NewsDBService;
import com.renrania.provider.UsersDBService;
import com.renrania.tools.AppConstants;
import com.renrania.tools.FileTools;
import com.renrania.tools.ServerTools;
import com.renrania.view.ListViewTools;
import com.renrania.view.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsInfoActivity extends BaseActivity implements
		View.OnClickListener, IChangeFont {

	/**
	 * Message codes that worker threads post and the handler's switch dispatches. Each value must
	 * stay distinct, and each one is also removed in onDestroy.
	 */
	private static final int FLAG_MSG_FAV_FAIL = 1100;
	private static final int FLAG_MSG_LOAD_DATA = 1101;
	private static final int FLAG_MSG_LOAD_BITMAP = 1102;
	private static final int FLAG_MSG_FAV_SUCCESS = 1103;
	private static final int FLAG_MSG_FAV_OLDED = 1104;
	private static final int FLAG_MSG_FAV_CANCLE_F = 1105;
	private static final int FLAG_MSG_LOAD_REMEND = 1106;
	private static final int FLAG_MSG_LOAD_DISCUSS = 1107;
	private static final int FLAG_MSG_LOAD_ERROR = 1110;
	/** News text sizes in sp, one for each entry of the font size setting (fontsize_values). */
	private static final int[] FONT_SIZES = { 14, 16, 18, 22 };
	/**
	 * Set to this activity in initParams and cleared in onDestroy.
	 */
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Written by the load worker and read on the main thread. It stays null until an article is
	 * found, and taps that need it do nothing until then.
	 */
	private News news = null;
	private ExecutorService executorService;
	private Handler handler;
	/**
	 * Comes from the "nid" extra and is 0 when the extra is absent. It is sent to the server as a
	 * decimal string, so 42 becomes "42".
	 */
	private long nid;
	private UsersDBService userService;
	private FavoriteDBService favService;
	private NewsDBService newsService;
	private ListView list_newsinfo_discuss;
	private ListView list_newsinfo_remend;
	private NewsRemendAdapter remendAdapter;
	private DiscussAdapter discussAdapter;
	/**
	 * Chooses what a tap on the favorite button does: true cancels the favorite and false adds
	 * one. It starts from the local row in initData.
	 */
	private boolean faved;
	@SuppressWarnings("unused")
	private float positionY;

	/**
	 * Builds an explicit intent with no extras, so the caller must add a "nid" long or the page
	 * loads id 0.
	 */
	public static Intent getIntents(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, NewsInfoActivity.class);
		return intent;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsinfo);
		// initParams must run first, because initUI and initData use the services, the handler and
		// nid that it sets.
		initParams();
		initUI();
		initData();
	}
	
	/**
	 * Hides the spinner and replaces the loading text with the failure text, while the loading
	 * layout itself stays visible.
	 */
	private void loadError(){
		ImageView img_loading_anim = (ImageView) findViewById(R.id.img_loading_anim);
		TextView txt_loading_text = (TextView) findViewById(R.id.txt_loading_text);
		img_loading_anim.setVisibility(View.GONE);
		txt_loading_text.setText(R.string.load_dis);
	}

	private void initParams() {
		mContext = this;
		faved = false;
		mInflater = LayoutInflater.from(mContext);
		// A cached pool can start a thread for each task, so the article load and the
		// recommendation/comment task run side by side.
		executorService = Executors.newCachedThreadPool();
		favService = new FavoriteDBService(mContext);
		userService = new UsersDBService(mContext);
		newsService = new NewsDBService(mContext);
		nid = getIntent().getLongExtra("nid", 0);
		// The handler is created here on the main thread during onCreate, so handleMessage always
		// runs on the main thread and may touch views.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FLAG_MSG_LOAD_ERROR:
					loadError();
					break;
				case FLAG_MSG_LOAD_DISCUSS:
					findViewById(R.id.layout_newsinfo_discuss).setVisibility(View.VISIBLE);
					// The adapter is made once and reused if comments arrive again. Both branches
					// rebind it, replace its data and then run ListViewTools on the list.
					if(discussAdapter==null){
						discussAdapter = new DiscussAdapter(NewsInfoActivity.this.mContext);
						list_newsinfo_discuss.setAdapter(discussAdapter);
						@SuppressWarnings("unchecked")
						ArrayList<Comments> newsList = (ArrayList<Comments>) msg.obj;
						discussAdapter.setDataList(newsList);
						ListViewTools.setListViewHeightBasedOnChildren(list_newsinfo_discuss);
					}else{
						list_newsinfo_discuss.setAdapter(discussAdapter);
						@SuppressWarnings("unchecked")
						ArrayList<Comments> newsList = (ArrayList<Comments>) msg.obj;
						discussAdapter.setDataList(newsList);
						ListViewTools.setListViewHeightBasedOnChildren(list_newsinfo_discuss);
					}
					break;
				case FLAG_MSG_LOAD_REMEND:
					findViewById(R.id.layout_newsinfo_remend).setVisibility(View.VISIBLE);
					// A new adapter is made for each message, and initData posts this message once
					// per activity instance.
					remendAdapter = new NewsRemendAdapter(NewsInfoActivity.this.mContext);
					list_newsinfo_remend.setAdapter(remendAdapter);
					@SuppressWarnings("unchecked")
					ArrayList<News> newsList = (ArrayList<News>) msg.obj;
					remendAdapter.setDataList(newsList);
					ListViewTools.setListViewHeightBasedOnChildren(list_newsinfo_remend);
					break;
				case FLAG_MSG_FAV_FAIL:
					Toast.makeText(mContext, R.string.fav_fail, Toast.LENGTH_SHORT)
							.show();
					// The button is re-enabled in each reply case because collectNews and
					// cancleCollectNews disable it. faved follows the local row that the worker put
					// back, set here on the UI thread so it cannot race the tap that sent the request.
					faved = favService.getFavoritesByNid(nid) != null;
					findViewById(R.id.img_newsinfo_fav).setClickable(true);
					break;
				// An "already saved" reply from the server shows the same toast and icon as a
				// fresh save.
				case FLAG_MSG_FAV_OLDED:
				case FLAG_MSG_FAV_SUCCESS:
					Toast.makeText(mContext, R.string.fav_success,
							Toast.LENGTH_SHORT)
							.show();
					ImageView img_newsinfo_fav = (ImageView) findViewById(R.id.img_newsinfo_fav);
					img_newsinfo_fav.setImageResource(R.drawable.ic_menu_fav);
					img_newsinfo_fav.setClickable(true);
					break;
				case FLAG_MSG_FAV_CANCLE_F:
					Toast.makeText(mContext, R.string.fav_cancle_f,
							Toast.LENGTH_SHORT).show();
					ImageView fav = (ImageView) findViewById(R.id.img_newsinfo_fav);
					fav.setImageResource(R.drawable.ic_collect);
					fav.setClickable(true);
					break;
				case FLAG_MSG_LOAD_BITMAP:
					Bitmap bitmap = (Bitmap) msg.obj;
					ImageView img_newsinfo_coverImg = (ImageView) findViewById(R.id.img_newsinfo_coverImg);
					img_newsinfo_coverImg.setImageBitmap(bitmap);
					break;
				case FLAG_MSG_LOAD_DATA:
					// This message is only posted after news is set, so the check only matters
					// once onDestroy has cleared news.
					if (news != null) {
						findViewById(R.id.layout_loading_content).setVisibility(View.GONE);
						TextView txt_newsinfo_content = (TextView) findViewById(R.id.txt_newsinfo_content);
						TextView txt_newsinfo_title = (TextView) findViewById(R.id.txt_newsinfo_title);
						TextView txt_newsinfo_author = (TextView) findViewById(R.id.txt_newsinfo_author);
						TextView txt_newsinfo_date = (TextView) findViewById(R.id.txt_newsinfo_date);
						txt_newsinfo_title.setText(news.title);
						txt_newsinfo_content.setText(Html
								.fromHtml(news.content));
						// The stored font size is applied each time the content is shown, so the
						// text opens at the size last chosen.
						changeSize(fontSizeIndex());
						txt_newsinfo_author.setText(getString(
								R.string.author_, news.author));
						txt_newsinfo_date.setText(news.dataTime);
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

	}

	/**
	 * sizeIndex picks from FONT_SIZES: 0 gives 14sp and 3 gives 22sp, and 2, for example, sets
	 * 18sp.
	 */
	@Override
	public void changeSize(int sizeIndex) {
		((TextView) findViewById(R.id.txt_newsinfo_content)).setTextSize(FONT_SIZES[sizeIndex]);
	}

	/**
	 * The index of the font size chosen in settings, "middle" until one is chosen.
	 */
	private int fontSizeIndex() {
		// FONT_SIZES and the fontsize_values array must list their sizes in the same order and
		// count, because the position found here is used as the FONT_SIZES index.
		String value = PreferenceManager.getDefaultSharedPreferences(this).getString("set_fontsize", "middle");
		return Arrays.asList(getResources().getStringArray(R.array.fontsize_values)).indexOf(value);
	}

	private void initUI() {
		View img_newsinfo_fav = findViewById(R.id.img_newsinfo_fav);
		View img_newsinfo_share = findViewById(R.id.img_newsinfo_share);
		View img_newsinfo_comment = findViewById(R.id.img_newsinfo_comment);
		View img_newsinfo_font = findViewById(R.id.img_newsinfo_font);
		View img_newsinfo_coverImg = findViewById(R.id.img_newsinfo_coverImg);
		list_newsinfo_discuss = (ListView) findViewById(R.id.list_newsinfo_discuss);
		list_newsinfo_remend = (ListView)findViewById(R.id.list_newsinfo_remend);
		ImageView img_loading_anim = (ImageView) findViewById(R.id.img_loading_anim);
		// The frame animation runs on the spinner's background until the loading layout is hidden
		// or loadError hides the spinner.
		img_loading_anim.setBackgroundResource(R.anim.anim_loading);
		AnimationDrawable anim = (AnimationDrawable) img_loading_anim.getBackground();
		anim.start();
		
		ScrollView scrollContent = (ScrollView)findViewById(R.id.src_newsinfo_content);
		// A tapped recommendation opens a new instance of this activity with that news id and
		// finishes this one, so Back skips the article that was left.
		list_newsinfo_remend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				News news = (News) remendAdapter.getItem(position);
				Intent intent = new Intent();
				intent.setClass(mContext, NewsInfoActivity.class);
				intent.putExtra("nid", news.nid);
				startActivity(intent);
				finish();
			}
			
		});
		img_newsinfo_coverImg.setOnClickListener(this);
		img_newsinfo_font.setOnClickListener(this);
		img_newsinfo_comment.setOnClickListener(this);
		img_newsinfo_fav.setOnClickListener(this);
		img_newsinfo_share.setOnClickListener(this);
	}

	private void initData() {
		// The favorite icon and faved come only from the local table. This is read on the main
		// thread before any loading starts.
		Favorites fav = favService.getFavoritesByNid(nid);
		if (fav != null) {
			faved = true;
			ImageView img_newsinfo_fav = (ImageView) findViewById(R.id.img_newsinfo_fav);
			img_newsinfo_fav.setImageResource(R.drawable.ic_menu_fav);
		}
		// The Thread objects given to the executor serve only as Runnables, and the pool thread
		// calls their run method.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// The local database is tried first; the server is asked only when no local
					// copy exists. A news found in neither shows the load error.
					news = newsService.getNewsByNid(nid);
					if (news == null) {
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("newsID",nid+""));
						String url = AppConstants.BaseUrl_App + AppConstants.Url_News
								+ "getNewsByID";
						JSONObject root = ServerTools.doPost(
								params, url);
						if(root!=null){
							JSONArray array = root.optJSONArray("result");
							if (array != null && array.length() > 0) {
								ArrayList<News> newsList = FormatterTools.formatNews(array);
								if (newsList.size() > 0)
									news = newsList.get(0);
							}
						}
						if (news == null) {
							handler.sendEmptyMessage(FLAG_MSG_LOAD_ERROR);
						}
					}
					if (news != null) {
						handler.sendEmptyMessage(FLAG_MSG_LOAD_DATA);
						// The text message is posted before the cover download starts, so the
						// article shows while the image is still loading. The image path is a
						// fixed prefix plus news.coverImg.
						Bitmap bitmap = FileTools.getHttpBitmap("http://admin.news.example/userdata/upload/big/"+news.coverImg);
						Message bitmapMsg = new Message();
						bitmapMsg.obj = bitmap;
						bitmapMsg.what = FLAG_MSG_LOAD_BITMAP;
						handler.sendMessage(bitmapMsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A reply that is not JSON leaves no news either.
					if (news == null && handler != null) {
						handler.sendEmptyMessage(FLAG_MSG_LOAD_ERROR);
					}
				}
			}
		};
		executorService.execute(t);
		Thread othreDataT = new Thread(){
			public void run() {
				try {
					// Recommendations come from the local news database. refreshDiscuss then runs
					// on the same pool thread, so its comment message is always posted after the
					// recommendation message.
					ArrayList<News> list = newsService.getNewsPageList(3,1);
					Message msg = new Message();
					msg.what = FLAG_MSG_LOAD_REMEND;
					msg.obj = list;
					handler.sendMessage(msg);
					refreshDiscuss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		};
		executorService.execute(othreDataT);
	}
	
	/**
	 * Runs on a worker thread. Comments are posted only when the list is non-empty, so with no
	 * comments the section stays hidden.
	 */
	private void refreshDiscuss(){
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("newsID",nid+""));
			String url = AppConstants.BaseUrl_App + AppConstants.Url_News
					+ "getCommentListByNewsID";
			JSONObject root = ServerTools.doPost(
					params, url);
			// getJSONArray throws JSONException when "result" is missing or is not an array. That
			// exception is caught below and leaves the comment section hidden.
			JSONArray array = root.getJSONArray("result");
			ArrayList<Comments> comList = FormatterTools.formartComments(array);
			if(comList!=null&&comList.size()>0){
				Message disMsg = new Message();
				disMsg.what = FLAG_MSG_LOAD_DISCUSS;
				disMsg.obj = comList;
				handler.sendMessage(disMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消收藏
	 */
	private void cancleCollectNews() {
		// The button stays disabled until the reply is handled. A handler case or the no-user
		// branch below enables it again.
		ImageView img_newsinfo_fav = (ImageView) findViewById(R.id.img_newsinfo_fav);
		img_newsinfo_fav.setClickable(false);
		// The local row is removed first. The server is only told when a user exists, and the
		// toast only appears when the server returns a non-null response. A null response stores
		// the favorite again, as collectNews removes a refused one again, and the fail message
		// sets faved back.
		favService.delFavoriteFromNid(nid);
		final Users user = userService.getUsers();
		if (user != null) {
			Thread t = new Thread() {
				public void run() {
					try {
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						BasicNameValuePair pair = new BasicNameValuePair(
								"userID", user.serverId + "");
						BasicNameValuePair pair1 = new BasicNameValuePair(
								"newsID", nid + "");
						params.add(pair);
						params.add(pair1);
						String url = AppConstants.BaseUrl_App + AppConstants.Url_News
								+ "removeFav";
						JSONObject root = ServerTools.doPost(params, url);
						if (root != null) {
							handler.sendEmptyMessage(FLAG_MSG_FAV_CANCLE_F);
						} else {
							// The favorite is put back from the current news and user, so the
							// local table again matches the server, which still holds it.
							Favorites fav = new Favorites();
							fav.news = news;
							fav.user = user;
							favService.addFavorite(fav);
							handler.sendEmptyMessage(FLAG_MSG_FAV_FAIL);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			executorService.execute(t);
		} else {
			Toast.makeText(mContext, R.string.fav_cancle_f,
					Toast.LENGTH_SHORT).show();
			img_newsinfo_fav.setImageResource(R.drawable.ic_collect);
			img_newsinfo_fav.setClickable(true);
		}
		// faved is cleared at once on the main thread, so a second tap before the reply arrives
		// goes to collectNews. The fail message corrects faved from the local table.
		faved = false;
	}

	/**
	 * 收藏
	 */
	private void collectNews() {
		// Runs only when news is loaded, because news fills the Favorites row and is also stored
		// locally. Storing it lets initData find the article offline later.
		ImageView img_newsinfo_fav = (ImageView) findViewById(R.id.img_newsinfo_fav);
		img_newsinfo_fav.setClickable(false);
		final Users user = userService.getUsers();

		Favorites fav = new Favorites();
		fav.news = news;
		fav.user = user;

		// The local favorite and the stored news are written before the server is asked, so the
		// icon and table update even without a network.
		favService.addFavorite(fav);
		newsService.addNews(news);

		if (user != null) {
			Thread t = new Thread() {
				public void run() {
					try {
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						BasicNameValuePair pair = new BasicNameValuePair(
								"userID", user.serverId + "");
						BasicNameValuePair pair1 = new BasicNameValuePair(
								"newsID", nid + "");
						params.add(pair);
						params.add(pair1);
						String url = AppConstants.BaseUrl_App + AppConstants.Url_News
								+ "dofav";
						JSONObject res = ServerTools.doPost(params, url);
						// A result of 1 means saved and 2 means already saved; both show the same
						// success state. Any other value, a missing result or a null response
						// counts as 0, a refusal.
						int resultFlag = res != null ? res.optInt("result") : 0;
						switch (resultFlag) {
						case 0:
						default:
							faved = false;
							favService.delFavoriteFromNid(nid);
							handler.sendEmptyMessage(FLAG_MSG_FAV_FAIL);
							break;
						case 1:
							handler.sendEmptyMessage(FLAG_MSG_FAV_SUCCESS);
							break;
						case 2:
							handler.sendEmptyMessage(FLAG_MSG_FAV_OLDED);
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			executorService.execute(t);
		} else {
			// With no user, the favorite is kept only locally and success is reported at once.
			Toast.makeText(mContext, R.string.fav_success, Toast.LENGTH_SHORT)
					.show();
			img_newsinfo_fav.setImageResource(R.drawable.ic_menu_fav);
			img_newsinfo_fav.setClickable(true);
		}
		// Set on the main thread straight after the request is queued. A refusal clears it again
		// through the worker and the fail message.
		faved = true;
	}

	/**
	 * Opens the comment screen for the same article and passes nid under the same "nid" key that
	 * this activity reads.
	 */
	private void showComment() {
		Intent intent = new Intent();
		intent.setClass(mContext, CommentActivity.class);
		intent.putExtra("nid",nid);
		mContext.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The five views that initUI registers all land here, and each case is picked by view id.
		switch (v.getId()) {
		case R.id.img_newsinfo_coverImg:
			// Opening the picture page, favoriting and sharing all need loaded news; taps before
			// that do nothing.
			if(news!=null){
				Intent intent = new Intent();
				intent.setClass(mContext, NewsinfoPictureActivity.class);
				intent.putExtra("cid", news.imageCategoryId);
				startActivity(intent);
			}
			break;
		case R.id.img_newsinfo_fav:
			// Cancelling is allowed even before the article loads, since it needs only nid. Adding
			// needs news for the Favorites row and the local copy.
			if (faved) {
				cancleCollectNews();
			} else if (news != null) {
				collectNews();
			}
			break;
		case R.id.img_newsinfo_share:
			if(news!=null){
				ShareDialog dialog = new ShareDialog(this,R.string.shared,news.title+" "+news.summary);
				dialog.show();
			}
			break;
		case R.id.img_newsinfo_comment:
			showComment();
			break;
		case R.id.img_newsinfo_font:
			// The pick is stored as the settings screen stores it, so both show the same size.
			new AlertDialog.Builder(this).setTitle(R.string.set_fontsize)
					.setSingleChoiceItems(R.array.fontsize_entries, fontSizeIndex(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("set_fontsize",
									getResources().getStringArray(R.array.fontsize_values)[which]).commit();
							// which is both the index into fontsize_values and into FONT_SIZES.
							// For example, picking the second entry stores fontsize_values[1] and
							// sets 16sp.
							changeSize(which);
							dialog.dismiss();
						}
					}).show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// shutdown lets tasks that are already running finish but takes no new ones.
		if (executorService != null) {
			executorService.shutdown();
			executorService = null;
		}
		// Every queued code is removed, so results that come after destruction do not reach views
		// that are no longer shown. The handler is then nulled.
		if (handler != null) {
			handler.removeMessages(FLAG_MSG_FAV_CANCLE_F);
			handler.removeMessages(FLAG_MSG_FAV_FAIL);
			handler.removeMessages(FLAG_MSG_FAV_OLDED);
			handler.removeMessages(FLAG_MSG_FAV_SUCCESS);
			handler.removeMessages(FLAG_MSG_LOAD_BITMAP);
			handler.removeMessages(FLAG_MSG_LOAD_DATA);
			handler.removeMessages(FLAG_MSG_LOAD_DISCUSS);
			handler.removeMessages(FLAG_MSG_LOAD_REMEND);
			handler.removeMessages(FLAG_MSG_LOAD_ERROR);
			handler = null;
		}
		remendAdapter = null;
		// The discuss adapter is the only one whose destory method is called, and only when a
		// comment message was ever handled.
		if(discussAdapter!=null){
			discussAdapter.destory();
			discussAdapter = null;
		}
		list_newsinfo_discuss = null;
		list_newsinfo_remend = null;
		news = null;
		userService = null;
		favService = null;
		newsService = null;
		mInflater = null;
		mContext = null;
		super.onDestroy();
	}

	

}
