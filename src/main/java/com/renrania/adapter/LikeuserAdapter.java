/*
 * Lists users with an avatar and a display name. setDataList copies the given users into the
 * adapter's own list, so later additions or removals in the caller's list do not reach the rows
 * until setDataList runs again. getView shows the nickname when one is set and the user name
 * otherwise, and hands the avatar to AsyncImageLoader, which is built with the default head as
 * placeholder and the user-head base address.
 */
package com.renrania.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrania.activity.R;
import com.renrania.entity.Users;
import com.renrania.tools.AppConstants;
import com.renrania.tools.AsyncImageLoader;
import com.renrania.tools.AsyncImageLoader.IFinishedAnimCallback;

import java.util.ArrayList;

public class LikeuserAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Users> dataList;
	private AsyncImageLoader loader;

	public LikeuserAdapter(Context context){
		mInflater = LayoutInflater.from(context);
		dataList =new ArrayList<Users>();
		loader=new AsyncImageLoader(context, R.drawable.default_head, AppConstants.URL_USERS_HEAD);
	}
	public void setDataList(ArrayList<Users> datas){
		// A null argument just empties the list.
		dataList.clear();
		if (datas !=null)
			dataList.addAll(datas);
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows expose no item and every id is 0, so click handlers have to work from the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder=new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_likeuser, null);
			holder=new ViewHolder();
			holder.img_likeuser_head=(ImageView) convertView.findViewById(R.id.img_likeuser_head);
			holder.txt_likeuser_email=(TextView)convertView.findViewById(R.id.txt_likeuser_email);
			holder.txt_likeuser_name=(TextView)convertView.findViewById(R.id.txt_likeuser_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Users users=dataList.get(position);
		// A null or empty nickname falls back to userName.
		if (users.nickName!=null && !users.nickName.equals(""))
			holder.txt_likeuser_name.setText(users.nickName);
		else
			holder.txt_likeuser_name.setText(users.userName);
		// Resets to the default head first, so a recycled row does not keep the previous user's
		// avatar while the new one loads.
		holder.img_likeuser_head.setImageResource(R.drawable.default_head);
		// The callback is empty; nothing happens after the avatar arrives.
		loader.loadPhoto(holder.img_likeuser_head, users.avator, new IFinishedAnimCallback() {
			@Override
			public void finishedLoaded(ImageView imgView) {
			}
		});
		return convertView;
	}
	static class ViewHolder{
		ImageView img_likeuser_head;
		TextView txt_likeuser_name,txt_likeuser_email;
	}
}
