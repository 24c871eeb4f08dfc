/*
 * Shows settings as name/value rows drawn from two parallel arrays: the names fix the row count,
 * and each row takes its value from the same index. setData replaces only the values and redraws,
 * so the names stay fixed once the adapter is built.
 */
package com.renrania.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrania.activity.R;

/**
 * 我的设置列表
 *	@ClassName:  SettingNVAdapter   
 */
public class SettingNVAdapter extends BaseAdapter {
	/**
	 * The empty defaults are always replaced by the constructor's arguments.
	 */
	private String[] nameArray=new String[]{};
	private String[] valueArray=new String[]{};
	private LayoutInflater mInflater;

	public SettingNVAdapter(String[] list1,String[] list2,Context context){
		this.nameArray=list1;
		this.valueArray=list2;
		this.mInflater = LayoutInflater.from(context);
	}

	public void setData(String[] list2){
		this.valueArray=list2;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The row count comes from the names alone.
		return nameArray.length;
	}

	@Override
	public Object getItem(int position) {
		// A position past the end gives null; the item is the row's name, not its value.
		return (position>=nameArray.length)?null:nameArray[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any exception while filling a row is printed, and the view is returned as far as it got.
		try{
			ViewHolder holder;
			if (convertView == null) {
				holder=new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_setting_nv, null);
				holder.txt_setting_name = (TextView)convertView.findViewById(R.id.txt_setting_name);
				holder.txt_setting_value=(TextView)convertView.findViewById(R.id.txt_setting_value);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.txt_setting_name.setText(nameArray[position]);
			holder.txt_setting_value.setText(valueArray[position]);
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder{
		TextView txt_setting_name,txt_setting_value;
	}

}
