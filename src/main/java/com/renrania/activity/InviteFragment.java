/*
 * Lists the phone's contacts, lets the user tick some, and opens an SMS invite addressed to the
 * ticked numbers. onCreateView inflates the layout and wires the invite button, list clicks and
 * scroll handling; onActivityCreated builds the adapter and starts a contacts query on a single
 * worker thread. IFHandler delivers the list or a failure on the main thread. A search menu item
 * filters the adapter through textWatcher, and onPause collapses it. onDestroyView removes pending
 * messages and clears view fields; onDestroy stops the executor and releases the adapter.
 */
package com.renrania.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renrania.adapter.InviteContactAdapter;
import com.renrania.contacts.ContactItem;
import com.renrania.tools.AppTools;
import com.renrania.tools.CollapsibleMenuUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InviteFragment extends SherlockFragment {
	private View contentView;

	static final int FLAG_MSG_LOAD_FAIL = 1100;
	static final int FLAG_MSG_LOAD_SUCCESS = 1101;

	private ExecutorService executorService;

	private InviteContactAdapter adapter;

	private Handler handler;

	private ListView list_invitefragment_content;

	/**
	 * Passes the full current text to the adapter's filter on every change.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			adapter.getFilter().filter(s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Kept so onPause can collapse the search view.
	 */
	private MenuItem searchMenuItem;

	private View layout_loading_content;
	private TextView txt_loading_text;
	private ImageView img_loading_anim;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A view made again keeps the executor it had.
		if (executorService == null)
			executorService = Executors.newFixedThreadPool(1);

		adapter = new InviteContactAdapter(getActivity());
		// The list view was found in onCreateView, which runs before this method.
		list_invitefragment_content.setAdapter(adapter);

		loadContactData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and no search item is added.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.layout_invitefragment, null);
		handler = new IFHandler(this);

		this.layout_loading_content = contentView
				.findViewById(R.id.layout_loading_content);
		this.txt_loading_text = (TextView) contentView
				.findViewById(R.id.txt_loading_text);
		this.img_loading_anim = (ImageView) contentView
				.findViewById(R.id.img_loading_anim);
		this.img_loading_anim.setBackgroundResource(R.anim.anim_loading);
		AnimationDrawable anim = (AnimationDrawable) this.img_loading_anim
				.getBackground();
		anim.start();

		final TextView txt_invitefragment_invite = (TextView) contentView
				.findViewById(R.id.txt_invitefragment_invite);

		txt_invitefragment_invite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (adapter.getSelectedCount() > 0) {
						Set<Map.Entry<Long, ContactItem>> set = adapter
								.getSelectMap().entrySet();
						Iterator<Map.Entry<Long, ContactItem>> iterator = set
								.iterator();

						StringBuilder phoneStr = new StringBuilder();
						// Numbers are joined with ';' and the trailing one is removed; for "111"
						// and "222" the buffer "111;222;" becomes "111;222".
						while (iterator.hasNext()) {
							phoneStr.append(iterator.next().getValue().phoneNum)
									.append(";");
						}
						if (phoneStr.length() > 1) {
							phoneStr.deleteCharAt(phoneStr.length() - 1);
						}
						// getString needs the fragment to be attached.
						if (isAdded()) {
							Intent intent = AppTools.sendMsg(
									phoneStr.toString(),
									getString(R.string.remend_friend));
							startActivity(intent);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Starts disabled because nothing is ticked yet.
		txt_invitefragment_invite.setEnabled(false);
		if (isAdded())
			txt_invitefragment_invite.setTextColor(getResources().getColor(
					R.color.gray));

		/** 好友列表 */
		list_invitefragment_content = (ListView) contentView
				.findViewById(R.id.list_invitefragment_content);
		list_invitefragment_content
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
							// The item is toggled by its contact id, and its position is passed
							// along.
							Object obj = adapter.getItem(position);
							if (obj != null) {
								ContactItem item = (ContactItem) obj;
								adapter.toggleChecked(item.contactId, position);
							}
							// After each toggle the button's enabled state and color follow the
							// number of ticked contacts.
							if (adapter.getSelectedCount() > 0) {
								txt_invitefragment_invite.setEnabled(true);
								if (isAdded())
									txt_invitefragment_invite
											.setTextColor(getResources()
													.getColor(R.color.white));
							} else {
								txt_invitefragment_invite.setEnabled(false);
								if (isAdded())
									txt_invitefragment_invite
											.setTextColor(getResources()
													.getColor(R.color.gray));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		list_invitefragment_content
				.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						switch (scrollState) {
						// Flinging pauses the adapter; any other scroll state resumes it.
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
							adapter.pause();
							break;
						default:
							adapter.resume();
							break;
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}
				});

		return contentView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// When the search view is open it is collapsed and the filter is given null.
		if (searchMenuItem != null && adapter != null
				&& searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
			adapter.getFilter().filter(null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// 添加搜索按钮
		searchMenuItem = CollapsibleMenuUtils.addSearchMenuItem(menu, false,
				this.textWatcher);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	private void loadContactData() {
		executorService.execute(new Runnable() {

			@Override
			public void run() {
				Cursor cursor = null;
				try {
					ArrayList<ContactItem> list = new ArrayList<ContactItem>();

					// Reads one row per phone number with five columns, ordered by the primary
					// sort key with localized collation; a contact with two numbers gives two
					// items with the same contactId. A detached fragment makes getActivity() null,
					// and the exception leads to the fail message.
					cursor = getActivity().getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[]{
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
									ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
									ContactsContract.CommonDataKinds.Phone.NUMBER,
									ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
									ContactsContract.CommonDataKinds.Phone.PHOTO_ID},
							null,
							null,
							ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
									+ " COLLATE LOCALIZED asc");

					// A null cursor sends no message, so the loading panel stays.
					if (cursor != null) {
						int index_contactId = cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
						int index_name = cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
						int index_number = cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						int index_sortkey = cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
						int index_photoId = cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);

						while (cursor.moveToNext()) {
							ContactItem item = new ContactItem();
							item.contactId = cursor.getLong(index_contactId);
							item.name = cursor.getString(index_name);
							item.phoneNum = cursor.getString(index_number);
							item.photoId = cursor.getLong(index_photoId);
							item.sortKey = cursor.getString(index_sortkey);
							list.add(item);
						}

						// The list is never null, so success is sent even when no rows were read.
						if (list != null) {
							Message msg = new Message();
							msg.what = FLAG_MSG_LOAD_SUCCESS;
							msg.obj = list;
							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(FLAG_MSG_LOAD_FAIL);
				} finally {
					// Closed whether the rows were all read or reading them threw.
					if (cursor != null)
						cursor.close();
				}
			}
		});
	}

	@Override
	public void onDestroy() {

		if (executorService != null) {
			// shutdownNow interrupts a query that is still running.
			executorService.shutdownNow();
			executorService = null;
		}

		if (adapter != null) {
			adapter.destory();
			adapter = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if (handler != null) {
			// Pending results are removed so that they do not reach views being cleared below.
			handler.removeMessages(FLAG_MSG_LOAD_FAIL);
			handler.removeMessages(FLAG_MSG_LOAD_SUCCESS);
		}
		list_invitefragment_content = null;
		layout_loading_content = null;
		txt_loading_text = null;
		img_loading_anim = null;
		contentView = null;
		super.onDestroyView();
	}

	static class IFHandler extends Handler {

		/**
		 * Weak so that a pending message does not keep the fragment alive.
		 */
		WeakReference<InviteFragment> wf;

		public IFHandler(InviteFragment frag) {
			this.wf = new WeakReference<InviteFragment>(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			// Any exception while handling, a missing fragment included, is printed and the
			// message is dropped.
			try {
				InviteFragment fragment = wf.get();

				switch (msg.what) {
				// Failure shows a toast and puts the failure text in the panel without the
				// spinner; the panel stays visible.
				case FLAG_MSG_LOAD_FAIL:
					// 加载通讯录失败
					Toast.makeText(fragment.getActivity(), R.string.load_dis,
							Toast.LENGTH_SHORT).show();
					fragment.img_loading_anim.setVisibility(View.GONE);
					fragment.txt_loading_text.setText(R.string.load_dis);
					break;
				case FLAG_MSG_LOAD_SUCCESS:
					// The adapter is null after onDestroy; on success the loading panel is hidden.
					if (fragment.adapter != null) {
						fragment.adapter.setDataList((ArrayList<ContactItem>) msg.obj);
						fragment.layout_loading_content.setVisibility(View.GONE);
					}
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
}
