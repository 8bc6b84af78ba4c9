/*
 * Records one voice clip with VoiceRecorder and returns its file path to the page that opened it.
 * The lifecycle hooks set the layout, look up the views, attach the shared click listener, and in
 * rend create the recorder with a Handler that receives volume levels. So voiceRecorder exists
 * only once rend has run, and both the listener and _destroy depend on that. A click on the record
 * image starts recording into the voice cache directory, or stops it through action_exec_stop when
 * a recording is running.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.VoiceRecorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 录一段声音: 点一下开始, 再点一下结束, 把录音文件的路径作为 "audiopath" 交回打开它的页面.
 * 不录或录音无效就关闭, 不交回路径.
 */
public class CResourceSoundRecordActivity extends CBaseCommonActivity {

	private static final Logger logger = LoggerFactory.getLogger(CResourceSoundRecordActivity.class.getSimpleName());

	/**
	 * Six images, indexed by the scaled level computed in the Handler.
	 */
	private static final int[] MIC_IMGS = { R.mipmap.icon_chat_record1, R.mipmap.icon_chat_record2, R.mipmap.icon_chat_record3,
			R.mipmap.icon_chat_record4, R.mipmap.icon_chat_record5, R.mipmap.icon_chat_record6 };

	private TitleBar _titlebar_;
	private ImageView iv_record_level;
	private ImageView iv_record;
	private TextView tv_record_hint;
	private VoiceRecorder voiceRecorder;

	/** 录音音量 0..13, 换成话筒图片 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Levels above 13 are capped and then scaled onto six images: 0 gives index 0, 7 gives
			// 42/14 = 3, 13 gives 78/14 = 5.
			iv_record_level.setImageResource(MIC_IMGS[Math.min(msg.what, 13) * MIC_IMGS.length / 14]);
		}
	};

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_resource_soundrecord);
	}

	@Override
	public void find() {
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		iv_record_level = (ImageView) getView(R.id.iv_record_level);
		iv_record = (ImageView) getView(R.id.iv_record);
		tv_record_hint = (TextView) getView(R.id.tv_record_hint);
	}

	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(onClickListener);
		iv_record.setOnClickListener(onClickListener);
	}

	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		_titlebar_.setTitleText(R.string.resource_sound_record);
		// The recorder reports its volume through handler, so the level image updates while
		// recording.
		voiceRecorder = new VoiceRecorder(handler);
	}

	@Override
	public void post() {
	}

	@Override
	public void _destroy() {
		super._destroy();
		// A recording still running when the page closes is discarded, not kept.
		if (voiceRecorder.isRecording()) {
			voiceRecorder.discardRecording();
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_left_btn:
				finish();
				break;
			case R.id.iv_record:
				if (voiceRecorder.isRecording()) {
					action_exec_stop();
				} else {
					// The file name is the current millisecond time plus ".amr", placed under the
					// storage path /cache/voice.
					String path = voiceRecorder.startRecoder(mapp.getStoragePath("/cache/voice"), System.currentTimeMillis() + ".amr");
					logger.debug("record to " + path);
					tv_record_hint.setText(R.string.resource_sound_recording);
					iv_record_level.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	/** 停止录音: 有效就交回路径并关闭, 太短或无效则提示, 可以重录 */
	private void action_exec_stop() {
		// The returned length decides below whether the take is kept.
		int length = voiceRecorder.stopRecorder();
		iv_record_level.setVisibility(View.INVISIBLE);
		tv_record_hint.setText(R.string.resource_sound_record_start);
		// Only a positive length other than 401 counts as a valid take. 0, negatives and 401 keep
		// the page open for another try.
		if (length > 0 && length != 401) {
			Intent data = new Intent();
			// The path comes from the recorder's own file object.
			data.putExtra("audiopath", voiceRecorder.getRecorderFile().getAbsolutePath());
			// The opening page reads RESULT_OK with the audiopath extra. Leaving by the title
			// button finishes without setResult, so that page sees RESULT_CANCELED.
			setResult(RESULT_OK, data);
			finish();
		} else {
			toast("录音时间太短");
		}
	}
}
