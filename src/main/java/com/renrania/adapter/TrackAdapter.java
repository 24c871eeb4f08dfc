/*
 * Lists trace entries grouped by day. Each row shows an address and content, and the first row of
 * a day also shows its date and an underline. The day is the dateTime text before its first space.
 * setDataList copies the entries into the adapter's list, notifies at once and starts a background
 * thread that rebuilds alphaIndexer. The rows draw without waiting for that map.
 */
package com.renrania.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrania.activity.R;
import com.renrania.entity.StarTrace;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 痕迹 列表适配器
 */
public class TrackAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Owned by the adapter: setDataList clears and refills it, and the list object is never
     * replaced.
     */
    private ArrayList<StarTrace> dataList;
    /**
     * Maps each day key (the dateTime text before its first space) to the first position with that
     * day. Rows 0 to 2 on one day map that key to 0. Read it while holding its lock.
     */
    public HashMap<String, Integer> alphaIndexer;//所有 日期=data 的MAP

    public TrackAdapter(Context context){
        mInflater = LayoutInflater.from(context);
        dataList=new ArrayList<StarTrace>();
        alphaIndexer = new HashMap<String, Integer>();
    }

    public ArrayList<StarTrace> getDataList(){
        return dataList;
    }

    public void setDataList(ArrayList<StarTrace> datas){
        try {
            // The list changes and the index is built under the index's lock, so a build never
            // reads a list that is being replaced, and the last build sees the newest list.
            synchronized (alphaIndexer) {
                this.dataList.clear();
                if (datas !=null)
                    this.dataList.addAll(datas);
            }

            // Each call starts a new thread; because the build holds the lock throughout, a reader
            // that takes the lock sees either the previous map or the complete new one.
            new Thread(){
                @Override
                public void run() {
                    synchronized (alphaIndexer) {
                        alphaIndexer.clear();
                        for (int i = 0; i < dataList.size(); i++) {
                            String date =dataList.get(i).dateTime;
                            // A null or empty dateTime is used unchanged as its own key.
                            if (date != null && !date.equals("")) {
                                date = date.substring(0, date.indexOf(" "));
                            }
                            // Only the first position of each day is kept, e.g. days d1, d1, d2
                            // give d1→0 and d2→2.
                            if (!alphaIndexer.containsKey(date)) {
                                alphaIndexer.put(date, i);
                            }
                        }
                    }
                };
            }.start();

            // Notifies without waiting for the index thread.
            notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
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
            convertView = mInflater.inflate(R.layout.item_trackfragment, null);
            holder.img_trackfragment_line = convertView.findViewById(R.id.img_trackfragment_line);
            holder.txt_item_trace_datetime = (TextView)convertView.findViewById(R.id.txt_item_trace_datetime);
            holder.txt_item_trace_address = (TextView)convertView.findViewById(R.id.txt_item_trace_address);
            holder.txt_item_trace_title = (TextView)convertView.findViewById(R.id.txt_item_trace_title);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        StarTrace starTrace = dataList.get(position);
        holder.txt_item_trace_address.setText(starTrace.address);
        holder.txt_item_trace_title.setText(starTrace.content);

        // The day of this row is compared with the day of the row before it; row 0 compares
        // against an empty string, so it shows its date unless its own day text is empty.
        String currDateTime = starTrace.dateTime.substring(0, starTrace.dateTime.indexOf(" "));
        String prveDateTime = "";
        if ((position-1) >=0){
            prveDateTime = dataList.get(position - 1).dateTime;
            prveDateTime =prveDateTime.substring(0, prveDateTime.indexOf(" "));
        }

        //如果当期 日期 != 上一个日期 现实日期
        if (!currDateTime.equals(prveDateTime)) {
            // Both branches set the date and the underline, because a recycled row keeps whichever
            // visibility it had for its last entry.
            holder.txt_item_trace_datetime.setVisibility(View.VISIBLE);
            holder.txt_item_trace_datetime.setText(currDateTime);
            holder.img_trackfragment_line.setVisibility(View.VISIBLE);
        } else {
            holder.txt_item_trace_datetime.setVisibility(View.GONE);
            holder.img_trackfragment_line.setVisibility(View.GONE);
        }

        return convertView;
    }

    final class ViewHolder{
        TextView txt_item_trace_datetime;//时间
        TextView txt_item_trace_address;//地址
        TextView txt_item_trace_title;//标题
        View img_trackfragment_line;//日期下面的划线
    }
}
