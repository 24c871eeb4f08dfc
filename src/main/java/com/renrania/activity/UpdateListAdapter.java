/*
 * Backs a list with a string array, one row per string, and remembers one selected string. Rows
 * equal to that string show the selection image, and all others hide it. setCurrentValues changes
 * the selection and redraws through notifyDataSetChanged. destory drops the inflater, the
 * selection and the array.
 */
package com.renrania.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class UpdateListAdapter extends BaseAdapter{

	private String[] valueArray = new String[0];
	private String currentValues;
	private LayoutInflater mInflater;
	
	public UpdateListAdapter(String[] vals, Context cxt){
		valueArray = vals;
		mInflater = LayoutInflater.from(cxt);
	}
	
	@Override
	public int getCount() {
		return valueArray.length;
	}

	@Override
	public Object getItem(int posi) {
		// Positions past the end give null instead of throwing; for example, with three values,
		// position 3 returns null.
		return posi >= valueArray.length ? null : valueArray[posi];
	}
	
	public void destory(){
		mInflater = null;
		currentValues = null;
		valueArray = null;
	}
	
	public void setCurrentValues(String val){
		currentValues = val;
		notifyDataSetChanged();
	}
	
	public String getCurrentValue(){
		return currentValues;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
		ViewHolder holder;
		// A new row is inflated and its two views are looked up once and stored in the tag;
		// recycled rows reuse that holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_uplist, null);

			holder.txt_uplist_value = (TextView)convertView
					.findViewById(R.id.txt_setting_name);
			holder.img_uplist_selected = (ImageView)convertView
					.findViewById(R.id.img_uplist_selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String val = valueArray[position];
		holder.txt_uplist_value.setText(val);
		// Matching is by string equality, so if the array holds the same string twice, both rows
		// show the image.
		if(currentValues != null && currentValues.equals(val)){
			holder.img_uplist_selected.setVisibility(View.VISIBLE);
		}else{
			holder.img_uplist_selected.setVisibility(View.GONE);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		TextView txt_uplist_value;
		ImageView img_uplist_selected;
	}
}
