/*
 * Supplies a ViewPager with one fragment per class given to setFragmentData, using the activity's
 * support fragment manager. Each TabInfo holds a class and, once built, its fragment. getItem
 * creates the fragment with Fragment.instantiate on the first request and returns the same
 * instance after that. getCurrentFragment asks getItem for the pager's current index, so it
 * returns that cached instance, building one if none exists yet.
 */
package com.renrania.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

/**
 * 继承  FragmentPagerAdapter  适配 多个fragment 的 viewpager（整版滚动）
 * @ClassName:  ViewFragmentPagerAdapter
 */
public class ViewFragmentPagerAdapter extends FragmentPagerAdapter {

    private final Context mContext;
    private final ViewPager mViewPager;
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

    static final class TabInfo {
        private final Class<?> clss;
        private final int currIndex;
        /**
         * Null until getItem first builds this tab's fragment.
         */
        private Fragment fragment;

        TabInfo(int _index,Class<?> _class) {
            this.currIndex = _index;
            this.clss = _class;
        }
    }

    public ViewFragmentPagerAdapter(FragmentActivity activity,ViewPager pager){
        super(activity.getSupportFragmentManager());
        this.mContext = activity;
        this.mViewPager = pager;
    }

    public void setFragmentData(Class<?>[]  argArray){
        // Tabs are appended, never replaced: two calls with two classes each give four pages; a
        // null array adds nothing.
        if (argArray != null) {
            for(int i = 0;i < argArray.length;i++){
                TabInfo tabInfo = new TabInfo(i, argArray[i]);
                mTabs.add(tabInfo);
            }
        }

        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every page has an empty title.
        return "";
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = mTabs.get(position);
        Fragment fragment;
        if (info.fragment != null){
            fragment = info.fragment;
        }else{
            // The fragment is built from its class name with no arguments, then cached so later
            // calls return the same instance.
            fragment = Fragment.instantiate(mContext, info.clss.getName());
            info.fragment = fragment;
        }

        return fragment;
    }

    public Fragment getCurrentFragment(){
        int index = mViewPager.getCurrentItem();
        return getItem(index);
    }
}
