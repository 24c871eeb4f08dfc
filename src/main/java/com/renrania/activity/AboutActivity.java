/*
 * Shows the app's version on the about screen, read through AppTools and formatted with the
 * version_name string, and getIntents builds an explicit intent that opens it.
 */
package com.renrania.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.renrania.tools.AppTools;

public class AboutActivity extends BaseActivity {
	private Context mContext ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about);
		// initParams must run before initData, because initData reads mContext to look up the
		// version name.
		initParams();
		initUI();
		initData() ;
	}
	
	public static Intent getIntents(Context context){
		Intent intent = new Intent();
		intent.setClass(context, AboutActivity.class);
		return intent ;
	}
	
	private void initParams(){
		this.mContext=this ;
		
	}
	
	private void initUI(){
		
	}
	
	private void initData(){
		TextView txt_about_version = (TextView) this.findViewById(R.id.txt_about_version) ;
		txt_about_version.setText(this.getString(R.string.version_name, AppTools.getVersionName(mContext)));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
