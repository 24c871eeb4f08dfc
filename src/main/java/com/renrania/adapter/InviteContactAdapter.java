/*
 * Shows contacts in a list with a checkbox on each row, keeps the selection by contact id, and
 * narrows the rows by a search text. setDataList stores one list as both the shown list and the
 * unfiltered source. The filter reads the source on a worker thread, and publishResults swaps the
 * shown list. selectMap is keyed by contactId rather than by position, so a selection survives
 * filtering. Photos come from ContactPhotoLoader, which pause, resume and destory drive; once
 * destory has cleared every reference, the adapter must not be used again.
 */
package com.renrania.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrania.activity.R;
import com.renrania.contacts.ContactItem;
import com.renrania.tools.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InviteContactAdapter extends BaseAdapter implements Filterable{
	static class ViewHolder{
		CheckBox cb_invitefragment_state;
		ImageView img_invitefragment_head;
		TextView txt_invitefragment_name,txt_invitefragment_phone;
	}
	
	private LayoutInflater mInflater;
	private ArrayList<ContactItem> dataList;
	/**
	 * dataList is what the rows draw from, and each published filter result replaces it; oldList
	 * is the full list given to setDataList and the source every filter searches.
	 */
	private ArrayList<ContactItem> oldList;
	/**
	 * The chosen contacts, keyed by contactId; getView checks a row exactly when its contact's id
	 * is a key here.
	 */
	private HashMap<Long, ContactItem> selectMap;
	private  ContactPhotoLoader loader;
	private Filter contactFilter;
	
	
	public InviteContactAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
		loader=new ContactPhotoLoader(context,R.drawable.default_head);
		selectMap =new HashMap<Long, ContactItem>();
	}

	public void setDataList(ArrayList<ContactItem> datas){
		this.dataList = datas;
		// Both fields point at the same list object, so until a filter publishes, the shown list
		// and the source are one list.
		this.oldList = datas;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Gives zero rows both before setDataList and after destory.
		return dataList == null ? 0 : dataList.size();
	}

	public void destory(){
		this.dataList = null;
		this.oldList = null;
		this.selectMap = null;
		
		this.loader.stop();
		this.loader = null;
		this.mInflater = null;
	}
	
	public void resume(){
		this.loader.resume();
	}
	
	public void pause(){
		this.loader.pause();
	}
	
	@Override
	public Object getItem(int position) {
		
		int count = this.getCount();
		// An out-of-range position, including any position when the list is empty, gives null
		// instead of throwing.
		return position >= 0 && count > 0 && position < count ? dataList .get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/*
	 * 选择 取消选中
	 * */
	public void toggleChecked(long contactId,int position){

		// The contact id alone decides whether this selects or deselects; position only picks the
		// item to store, and it indexes the shown, possibly filtered, list, so it must be the
		// row's position in that list.
		if(selectMap.containsKey(contactId)){
			selectMap.remove(contactId);
		}else{
			selectMap.put(contactId, dataList .get(position));
		}
		// Redraws so every visible checkbox reads selectMap again.
		notifyDataSetChanged();
	}

	/*
	 * 获取已选中的所有通讯录
	 * */
	public Map<Long, ContactItem> getSelectMap(){
		// Hands out the live map, so anything the caller removes from it is unchecked on the next
		// redraw.
		return selectMap;
	}


	/**
	 * 获取已选中个数
	 **/
	public int getSelectedCount(){
		return selectMap.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();				
			convertView = mInflater.inflate(R.layout.item_invitefragment, null);
			holder.cb_invitefragment_state = (CheckBox) convertView.findViewById(R.id.cb_invitefragment_state);
			holder.img_invitefragment_head = (ImageView) convertView.findViewById(R.id.img_invitefragment_head);
			holder.txt_invitefragment_name = (TextView) convertView.findViewById(R.id.txt_invitefragment_name);
			holder.txt_invitefragment_phone = (TextView) convertView.findViewById(R.id.txt_invitefragment_phone);

			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();	

		}	

		ContactItem contactItem = dataList.get(position);
		holder.txt_invitefragment_name.setText(contactItem.name);
		holder.txt_invitefragment_phone.setText(contactItem.phoneNum);
		// Both states are set because a recycled row still carries the check state of the contact
		// it showed before.
		if(selectMap.containsKey(contactItem.contactId)){
			holder.cb_invitefragment_state.setChecked(true);
		}else {
			holder.cb_invitefragment_state.setChecked(false);
		}
		// Resets to the default head before the asynchronous load, so a recycled row does not show
		// the previous contact's photo meanwhile.
		holder.img_invitefragment_head.setImageResource(R.drawable.default_head);
		loader.loadPhoto(holder.img_invitefragment_head, contactItem.photoId);

		return convertView;
	}


	@Override
	public Filter getFilter() {
		// Built on first request and reused afterward.
		if (contactFilter == null) {
			contactFilter = new ContactFilter();
		}
		return contactFilter;
	}

	private final Object LOCK = new Object();  
	class ContactFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			//如果 关键字 为空 则表示不过滤 返回 原数据
			if (prefix == null || prefix.length() == 0) {
				synchronized (LOCK) {
					// An empty text publishes the source list itself, not a copy, so dataList and
					// oldList become the same object again.
					results.values = oldList;
					results.count = oldList.size();
				}
			}
			else {
				//进行过滤
				String preFixString = prefix.toString().toLowerCase();

				ArrayList<ContactItem> values = oldList; 
				final int count = values.size();

				final ArrayList<ContactItem> newValues = new ArrayList<ContactItem>(count);

				for (int i = 0; i < count; i++) {
					final ContactItem item = values.get(i);
					final String name = item.name.toLowerCase();
					final String phone = item.phoneNum;

					if (name.indexOf(preFixString) > -1 || phone.indexOf(preFixString) > -1) {
						newValues.add(item);
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			dataList = (ArrayList<ContactItem>) results.values;

			// With no matches the adapter reports itself invalidated instead of changed.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
