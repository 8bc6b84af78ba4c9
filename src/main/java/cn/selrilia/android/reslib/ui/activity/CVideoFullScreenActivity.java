/*
 * Plays one video full screen in landscape, starting at a position handed over by the calling
 * screen, and returns the playback state when the user leaves. rend reads the start position and
 * sets the video link. The prepared listener seeks to that position and, if the intent asks for
 * it, starts playback. The Back key packs the position and the playing state into the result,
 * stops playback and finishes.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 横屏全屏播放 "video_url", 从 "elapse_time" (毫秒) 处开始, "video_auto_play" 时接着播放.
 * 返回时把当前位置 "elapse_time" 和是否在播放 "is_playing" 交回打开它的页面.
 */
public class CVideoFullScreenActivity extends CBaseCommonActivity {

	private static final Logger logger = LoggerFactory.getLogger(CVideoFullScreenActivity.class.getSimpleName());

	private VideoView v_video;
	private int elapse_time;
	/**
	 * Set once the player is prepared. Until then the player's current position is not used.
	 */
	private boolean prepared = false;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setScreenLandscape();
		toggleFullScreen(true);
		setContentView(R.layout.activity_video_fullscreen);
	}

	@Override
	public void find() {
		v_video = (VideoView) getView(R.id.v_video);
	}

	@Override
	public void bind() {
		v_video.setMediaController(new MediaController(_container_));
		v_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				// The seek waits for onPrepared because it needs a prepared player. elapse_time
				// has been set by rend before preparation can finish, since the URI is only set in
				// rend.
				v_video.seekTo(elapse_time);
				if (getIntent().getBooleanExtra("video_auto_play", false)) {
					v_video.start();
				}
			}
		});
	}

	@Override
	public void rend() {
		// The position is in milliseconds and defaults to 0, the start of the video.
		elapse_time = getIntent().getIntExtra("elapse_time", 0);
		String url = getIntent().getStringExtra("video_url");
		logger.debug("video_url=" + url + ", elapse_time=" + elapse_time);
		if (StringUtils.NotEmpty(url)) {
			v_video.setVideoURI(Uri.parse(url));
		}
	}

	@Override
	public void post() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			// 还没准备好时位置仍是打开时的位置
			data.putExtra("elapse_time", prepared ? v_video.getCurrentPosition() : elapse_time);
			// The playing state is read before stopPlayback, because stopping would change what
			// isPlaying reports.
			data.putExtra("is_playing", v_video.isPlaying());
			setResult(RESULT_OK, data);
			v_video.stopPlayback();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
