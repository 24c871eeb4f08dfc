/*
 * Splash screen that picks a responding server before opening the main screen. A background task
 * fetches a list of base URLs and launches one probe per entry, two seconds apart, each requesting
 * start-page data. The first probe to get JSON back stores its URL in AppConstants.BaseUrl_App and
 * sets isSuccess, which stops further probes. Once the list has been walked, or if fetching it
 * failed, WelHandler starts AsyncDataService and MainActivity and finishes this activity.
 */
package com.renrania.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renrania.receiver.IRefreshIndexs;
import com.renrania.receiver.IRefreshNews;
import com.renrania.service.AsyncDataService;
import com.renrania.tools.AppConstants;
import com.renrania.tools.ServerTools;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends Activity
        implements IRefreshIndexs, IRefreshNews {
    private Context context;
    private WelHandler handler;
    /**
     * Shared by the list task and every probe; once it is true, no new probe starts and later
     * answers leave BaseUrl_App alone.
     */
    private boolean isSuccess = false;
    private ExecutorService executorService;

    private static final int FLAG_MSG_INIT_SUCCESS = 1105;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        initParams();
        initData();
    }

    private void initData(){
        Thread initT = new Thread() {
            @Override
            public void run() {
                try {
                    JSONArray root = ServerTools.doGetReturnJsonArray("http://app.videoapp.example/system/getServerList");
                    if(root != null){
                        for(int i = 0; i < root.length() ; i ++){
                            final String eachObj = root.getString(i);
                            // After a success the loop still walks the remaining entries but skips
                            // them without sleeping.
                            if(!isSuccess){
                                try{
                                    Thread testT = new Thread(){
                                        @Override
                                        public void run() {
                                          try {
                                              JSONObject json = ServerTools.doGet(eachObj
                                                      + AppConstants.Url_News
                                                      + "getStartPageData?page=1");
                                              if(json != null){
                                                  // Checked again here, so a probe that answers after
                                                  // another has already won doesn't overwrite
                                                  // BaseUrl_App.
                                                  if(!isSuccess){
                                                      AppConstants.BaseUrl_App = eachObj;
                                                      isSuccess = true;
                                                  }
                                              }
                                          }catch (Exception e){
                                              e.printStackTrace();
                                          }
                                        }
                                    };
                                    testT.setPriority(Thread.MAX_PRIORITY);
                                    executorService.execute(testT);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }finally {
                                    // Follows every launched probe, giving it two seconds before
                                    // the next server is tried. For example, if the first of three
                                    // servers answers at once, only one probe runs and the main
                                    // screen opens about two seconds in.
                                    Thread.sleep(2000);
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // 无论服务器列表是否取到，主界面只打开一次
                    if(handler != null){
                        // Sent from finally, so the main screen opens even when no server
                        // answered; in that case this code leaves BaseUrl_App unchanged.
                        handler.sendEmptyMessage(FLAG_MSG_INIT_SUCCESS);
                    }
                }
                }
        };
        initT.setPriority(Thread.MAX_PRIORITY);
        executorService.execute(initT);
    }


    private void initParams(){
        context = this;
        // 服务器探测与取列表的任务同时运行
        executorService = Executors.newCachedThreadPool();
        // Created on the main thread in onCreate, so INIT_SUCCESS is handled there.
        handler = new WelHandler(WelcomeActivity.this);
    }

    private void startDataService(){
        Intent intent = new Intent();
        intent.setClass(context,AsyncDataService.class);
        startService(intent);
    }

    private void stopDataService(){

    }


    @Override
    public void refreshNews(Intent intent) {

    }

    @Override
    public void refreshIndexs(Intent intent) {

    }

    @Override
    protected void onDestroy() {
        stopDataService();
        // shutdownNow interrupts the list task's sleep and any running probes. Removing the
        // pending INIT_SUCCESS keeps a queued message from opening the main screen after this
        // activity is gone.
        executorService.shutdownNow();
        if(handler != null){
            handler.removeMessages(FLAG_MSG_INIT_SUCCESS);
            handler = null;
        }
        context = null;
        super.onDestroy();
    }


    static class WelHandler extends Handler{
        /**
         * Weak, so a queued message doesn't keep a destroyed activity reachable.
         */
        private final WeakReference<WelcomeActivity> activity;


        WelHandler(WelcomeActivity ac){
            activity = new WeakReference<WelcomeActivity>(ac);
        }

        @Override
        public void handleMessage(Message msg) {
            WelcomeActivity welActivity = activity.get();
            switch (msg.what){
                case FLAG_MSG_INIT_SUCCESS:{
                    // The data service starts before MainActivity opens, and finish() removes the
                    // splash from the back stack so Back doesn't return to it.
                    welActivity.startDataService();
                    Intent goMainIntent = MainActivity.getIntents(welActivity);
                    welActivity.startActivity(goMainIntent);
                    welActivity.finish();
                    break;
                }
            }
            super.handleMessage(msg);
        }
    }


}
