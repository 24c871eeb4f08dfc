/*
 * Shows a paged grid of videos fetched from the server and plays the tapped one, preferring a
 * cached local file over the remote stream. onCreateView inflates the layout and wires the
 * listeners, then onActivityCreated builds a fresh adapter and queues page 1 on a single-thread
 * executor. Each load runs the HTTP request and JSON parsing off the main thread and posts one
 * result message to VFHandler. VFHandler fills or extends the adapter, and it advances page only
 * after a later page has actually arrived. onDestroyView drops queued messages and view
 * references, and onDestroy stops the executor and releases the adapter.
 */
package com.renrania.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renrania.adapter.GridVideosAdapter;
import com.renrania.entity.Videos;
import com.renrania.tools.AppConstants;
import com.renrania.tools.FileTools;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description:视频列表界面Fragment
 */
public class VideoFragment extends SherlockFragment {
    private static final String TAG = VideoFragment.class.getSimpleName();
    /**
     * Set to null in onDestroyView, and VFHandler treats null as the signal to drop results that
     * arrive late.
     */
    private View contentView; // 当前View
    /**
     * Created in onCreateView; the loader thread posts its results here so views are only touched
     * on the main thread.
     */
    private VFHandler handler;
    private GridVideosAdapter videoAdapter;

    private View   layout_loading_content;
    private ImageView img_loading_anim;
    private TextView  txt_loading_text;
    private PullToRefreshGridView grid_video_content;

    /**
     * LOAD_* codes answer page 1 and replace the list, ADD_* codes answer later pages and append,
     * and ERROR covers both a failed request and a parse failure.
     */
    static final int FLAG_MSG_LOAD_SERVER_VIDEO_NODATA = 1100;
    static final int FLAG_MSG_LOAD_SERVER_VIDEO_SUCCESS = 1101;
    static final int FLAG_MSG_ADD_SERVER_VIDEO_SUCCESS = 1102;
    static final int FLAG_MSG_ADD_SERVER_VIDEO_NODATA = 1103;
    static final int FLAG_MSG_LOAD_SERVER_VIDEO_ERROR = 1104;

    /**
     * A single thread means overlapping refreshes run one after another, in the order they were
     * requested, instead of racing.
     */
    private ExecutorService executorService;

    /**
     * Starts at 1, is raised only in VFHandler after an append succeeds, and is reset to 1 by a
     * pull from the top.
     */
    private int page;// 当前页号

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        page = 1;
        if(executorService != null) executorService.shutdownNow();
        executorService = Executors.newFixedThreadPool(1);
        if(videoAdapter != null) videoAdapter.destory();
        videoAdapter = new GridVideosAdapter(getActivity());
        grid_video_content.setAdapter(videoAdapter);
        loadVideoData(page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.layout_videofragment, null);
        // The handler holds only a weak reference, so queued result messages don't keep the
        // fragment alive.
        handler = new VFHandler(VideoFragment.this);
        initUI();
        return contentView;
}

    /**
     * 初始化UI
     */
    private void initUI(){
        grid_video_content = (PullToRefreshGridView)contentView.findViewById(R.id.grid_video_content);
        layout_loading_content = (View)contentView.findViewById(R.id.layout_loading_content);
        txt_loading_text = (TextView)contentView.findViewById(R.id.txt_loading_text);
        img_loading_anim = (ImageView)contentView.findViewById(R.id.img_loading_anim);

        // The animation stays on screen until a page arrives, or until VFHandler hides it on an
        // error or empty result.
        img_loading_anim.setBackgroundResource(R.anim.anim_loading);
        AnimationDrawable anim = (AnimationDrawable)img_loading_anim.getBackground();
        anim.start();

        grid_video_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // If position falls outside the adapter's list, the exception is caught below
                    // and the tap does nothing.
                    Videos video = videoAdapter.getDataList().get(position);
                    if(video != null){
                        // A video counts as cached when a file with the same fileName exists in
                        // the video cache directory on external storage; otherwise it streams from
                        // the server by that name.
                        File videoFile = new File(FileTools.SDCARDPATH + AppConstants.CacheDirVideo + video.fileName);
                        if(!videoFile.exists()){
                            Intent intent = VideoPlayActivity.getIntents(VideoFragment.this
                                    .getActivity());
                            intent.putExtra("title",video.title);
                            intent.putExtra("playUrl","http://admin.videoapp.example/userdata/video/"
                                    + video.fileName);
                            startActivity(intent);
                        }else{
                            Intent intent = VideoPlayActivity.getIntents(VideoFragment.this
                                    .getActivity());
                            intent.putExtra("title",video.title);
                            intent.putExtra("playUrl", FileTools.SDCARDPATH + AppConstants.CacheDirVideo
                                    + video.fileName);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        grid_video_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                //设置刷新视图上次刷新的时间
                String label = DateUtils.formatDateTime(VideoFragment.this.getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Stamps the pull header with the current date and time, so the next pull shows
                // when the list was last refreshed.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull from the end asks for page + 1 and leaves the field alone. A pull from
                // the start takes the default branch, e.g. page 4 becomes 1 and the list is
                // reloaded from scratch.
                switch(grid_video_content.getCurrentMode()){
                    case PULL_FROM_END:
                    case MANUAL_REFRESH_ONLY:  loadVideoData(page + 1);break; // page moves on when the page arrives
                    default: loadVideoData(page=1);break;
                }
            }
        });


        grid_video_content.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // Thumbnail loading in the adapter pauses during a fling and resumes on any
                    // other state, idle or touch scroll.
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        videoAdapter.pause();
                        break;
                    default:
                        videoAdapter.resume();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }

    /**
     * 加载数据
     * @param page 页号
     */
    private void loadVideoData(final int page){
        // Needs executorService, so it only works between onActivityCreated and onDestroy. The
        // captured page parameter, not the field, decides which message type is sent.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Videos> list = new ArrayList<Videos>();
                    JSONArray uJson = null;
                    HttpClient client = new DefaultHttpClient();
                    try {
                        // With 5000 ms connect and read timeouts, a dead server ends as an error
                        // message within seconds.
                        client.getParams().setParameter("http.connection.timeout", 5000);
                        client.getParams().setParameter("http.socket.timeout", 5000);
                        // The query sends an item offset of ten per page rather than the page
                        // number: page 1 sends 0, and page 3 sends (3 - 1) * 10 = 20.
                        HttpGet getMethod = new HttpGet(AppConstants.BaseUrl_App
                                + AppConstants.Url_News + "getVideoList" + "?page=" + (page - 1) * 10);
                        HttpResponse httpResponse = client.execute(getMethod);
                        // A non-200 status or a thrown request leaves uJson null, which is
                        // reported below as a load error.
                        if(httpResponse.getStatusLine().getStatusCode() == 200){
                            uJson = new JSONArray(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs in finally, so the client's connections are closed whether the
                        // request succeeded or threw.
                        if(client != null && client.getConnectionManager() != null){
                            client.getConnectionManager().shutdown();
                        }
                    }
                    if(uJson != null){
                        for(int i = 0; i < uJson.length(); i++){
                            // Every item needs id, fileName, title, date and coverImg. If a key is
                            // missing, getLong or getString throws, the outer catch reports an
                            // error, and the items parsed so far are discarded.
                            JSONObject obj = uJson.getJSONObject(i);
                            Videos vi = new Videos();
                            vi.id = obj.getLong("id");
                            vi.fileName = obj.getString("fileName");
                            vi.title = obj.getString("title");
                            vi.date = obj.getString("date");
                            vi.coverImg = obj.getString("coverImg");
                            list.add(vi);
                        }
                        if(list != null && list.size() > 0){
                            Message msg = new Message();
                            if(page == 1){
                                msg.what = FLAG_MSG_LOAD_SERVER_VIDEO_SUCCESS;
                            }else{
                                msg.what = FLAG_MSG_ADD_SERVER_VIDEO_SUCCESS;
                            }
                            msg.obj = list;
                            handler.sendMessage(msg);
                        }else{
                            // An empty array is not an error: on page 1 it means nothing to show,
                            // and on a later page it means every page has been loaded.
                            Message msg = new Message();
                            if(page == 1){
                                msg.what = FLAG_MSG_LOAD_SERVER_VIDEO_NODATA;
                                // getString needs an attached fragment, so the text is only filled
                                // in while isAdded() holds.
                                if(isAdded()) msg.obj = getString(R.string.no_data);
                            }else{
                                msg.what = FLAG_MSG_ADD_SERVER_VIDEO_NODATA;
                                if(isAdded()) msg.obj = getString(R.string.loaded_all);
                            }
                            handler.sendMessage(msg);
                        }
                    }else{
                        Message msg = new Message();
                        msg.what = FLAG_MSG_LOAD_SERVER_VIDEO_ERROR;
                        if(isAdded()) msg.obj = getString(R.string.load_dis);
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = FLAG_MSG_LOAD_SERVER_VIDEO_ERROR;
                    if(isAdded()) msg.obj = getString(R.string.load_dis);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a load that is still running and drops any queued ones.
        if(executorService != null){
            executorService.shutdownNow();
            executorService = null;
        }
        if(videoAdapter != null){
            videoAdapter.destory();
            videoAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Results posted but not yet handled are dropped here; any that arrive later are ignored
        // by VFHandler because contentView is null.
        if(handler != null){
            handler.removeMessages(FLAG_MSG_ADD_SERVER_VIDEO_SUCCESS);
            handler.removeMessages(FLAG_MSG_ADD_SERVER_VIDEO_NODATA);
            handler.removeMessages(FLAG_MSG_LOAD_SERVER_VIDEO_ERROR);
            handler.removeMessages(FLAG_MSG_LOAD_SERVER_VIDEO_NODATA);
            handler.removeMessages(FLAG_MSG_LOAD_SERVER_VIDEO_SUCCESS);
        }
        contentView = null;
        txt_loading_text = null;
        img_loading_anim = null;
        grid_video_content = null;
        super.onDestroyView();
    }


    static class VFHandler extends Handler{
        /**
         * Weak, so a message still waiting in the queue doesn't keep a destroyed fragment
         * reachable.
         */
        private final WeakReference<VideoFragment> wf;

        VFHandler(VideoFragment fg){
            wf = new WeakReference<VideoFragment>(fg);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoFragment fragment = wf.get();
            if(fragment == null || fragment.contentView == null) return; // the view is gone: nothing to show
            switch (msg.what){
                case FLAG_MSG_LOAD_SERVER_VIDEO_SUCCESS:{
                    if(null != fragment.videoAdapter){
                        fragment.videoAdapter.setDataList((ArrayList<Videos>)msg.obj);
                        fragment.layout_loading_content.setVisibility(View.GONE);
                        fragment.grid_video_content.onRefreshComplete();
                    }
                    break;
                }
                case FLAG_MSG_ADD_SERVER_VIDEO_SUCCESS:{
                    if(null != fragment.videoAdapter){
                        fragment.videoAdapter.addDataList((ArrayList<Videos>)msg.obj);
                        // Raised only here, so a failed or empty load leaves page unchanged. For
                        // example, with page 2 shown, a pull from the end calls loadVideoData(3),
                        // and this success then sets page to 3.
                        fragment.page++;
                        fragment.layout_loading_content.setVisibility(View.GONE);
                        fragment.grid_video_content.onRefreshComplete();
                    }
                    break;
                }
                case FLAG_MSG_LOAD_SERVER_VIDEO_ERROR:
                case FLAG_MSG_LOAD_SERVER_VIDEO_NODATA:
                case FLAG_MSG_ADD_SERVER_VIDEO_NODATA:{
                    // Errors and empty results share one path: the animation is hidden, the text
                    // from loadVideoData is shown in the loading area, and the pull header is
                    // closed so another pull can start.
                    fragment.img_loading_anim.setVisibility(View.GONE);
                    fragment.txt_loading_text.setText(msg.obj.toString());
                    fragment.grid_video_content.onRefreshComplete();
                    break;
                }
            }
            super.handleMessage(msg);
        }
    }
}
