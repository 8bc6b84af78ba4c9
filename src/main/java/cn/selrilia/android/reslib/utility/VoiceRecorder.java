/*
 * Records microphone audio to an AMR-NB file. While recording, a background thread samples the
 * input level every 100 ms and posts it to a Handler. stopRecorder and discardRecording end a
 * recording, keeping or deleting the file. They share the recorder field and the is_recording flag
 * with the sampling thread.
 */
package cn.selrilia.android.reslib.utility;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceRecorder
{
	private static final Logger logger = LoggerFactory.getLogger(VoiceRecorder.class);
	/**
	 * Static, so the Handler passed to the most recently constructed instance receives the levels
	 * of every instance.
	 */
	private static Handler handler;
	/**
	 * Volatile so that the sampling thread sees a stop made on another thread.
	 */
	private volatile boolean is_recording = false;
	private MediaRecorder recorder;
	private File file;
	private long start_time;
	private long end_time;

	public VoiceRecorder(Handler handler)
	{
		VoiceRecorder.handler = handler;
	}
	
	/**
	 * Releases any recorder left over from an earlier start before creating a new one.
	 */
	private void initRecorder()
	{
		if(recorder != null)
		{
			recorder.release();
			recorder = null;
		}
		recorder = new MediaRecorder();
	}
	
	public String startRecoder(String filepath, String filename)
	{
		initRecorder();
		try
		{
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);//设置音源
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setAudioChannels(1);//设置单声道
			recorder.setAudioSamplingRate(8000);
			recorder.setAudioEncodingBitRate(64);
			file = new File(filepath + File.separator + filename);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			is_recording = true;
			recorder.start();
		}
		catch (IOException e)
		{
			logger.error(e.getMessage(), e);
			// When prepare fails, the file stays null or unwritten and the caller receives an
			// empty string.
			recorder.release();
			recorder = null;
			return "";
		}
		new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				while(is_recording)
				{
					int level;
					// Locks the same monitor as stopRecorder and discardRecording, so recorder
					// cannot be released between the null check and getMaxAmplitude.
					synchronized (VoiceRecorder.this)
					{
						if (!is_recording || recorder == null)
						{
							break;
						}
						// Scales the peak amplitude to a level from 0 to 13; for example, 16384 ×
						// 13 / 32767 gives 6.
						level = recorder.getMaxAmplitude() * 13 / 0x7FFF;//13个等级
					}
					Message msg = Message.obtain();
					msg.what = level;
					handler.sendMessage(msg);
					SystemClock.sleep(100);
				}
			}
		}).start();
		start_time = System.currentTimeMillis();
		logger.debug("开始录音到文件：" + file.getAbsolutePath());
		return file != null ? file.getAbsolutePath() : "";
	}
	
	
	/**
	 * 取消录制
	 */
	public synchronized void discardRecording()
	{
		if (recorder != null)
		{
			is_recording = false;
			try
			{
				recorder.stop();
			}
			catch (RuntimeException e)
			{
				logger.error(e.getMessage(), e);
			}
			recorder.release();
			recorder = null;
			if (file != null && file.exists() && file.isFile())
			{
				file.delete();
			}
		}
	}
	
	
	/**
	 * 停止录制
	 * @return 录制时长（秒）；未在录制返回0，录音文件无效返回401
	 */
	public synchronized int stopRecorder()
	{
		int length = 401;
		if(recorder != null)
		{
			is_recording = false;
			boolean stopped = true;
			try
			{
				recorder.stop();
			}
			catch (RuntimeException e)
			{
				logger.error(e.getMessage(), e);
				stopped = false;
			}
			recorder.release();
			recorder = null;
			if (file != null && file.exists() && file.isFile())
			{
				if (!stopped || file.length() == 0)
				{
					file.delete();
				}
				else
				{
					// Counts whole seconds and truncates, so 2999 ms gives 2. A stop that failed,
					// an empty file or a missing file keeps 401.
					length = (int) ((System.currentTimeMillis() - start_time) / 1000);
					logger.debug("语音录制结束，录制时长：" + length + "秒");
				}
			}
		}
		else
		{
			length = 0;
		}
		return length;
	}
	
	
	public boolean isRecording()
	{
		return is_recording;
	}
	
	public File getRecorderFile()
	{
		return file;
	}
}
