/*
 * Shows a title and plays one video whose address arrives in the starting intent. getIntents
 * builds an explicit intent, and the caller adds the "title" and "playUrl" string extras before
 * starting it.
 */
package com.renrania.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * 播放视频：显示"title"，在VideoView里播放"playUrl"(网络地址或者本地文件)。
 */
public class VideoPlayActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.txt_video_title)).setText(intent.getStringExtra("title"));
		VideoView video_play = (VideoView) findViewById(R.id.video_play);
		video_play.setMediaController(new MediaController(this));
		video_play.setVideoURI(Uri.parse(intent.getStringExtra("playUrl")));
		// start only requests playback, and the VideoView begins once the source is prepared; the
		// MediaController gives the user pause and seek controls.
		video_play.start();
	}

	public static Intent getIntents(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, VideoPlayActivity.class);
		return intent;
	}
}
