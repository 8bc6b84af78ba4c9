/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's VoiceRecorder: records a voice message from the
 * microphone with MediaRecorder (AMR) into the app's files/voice folder, and posts the microphone
 * level (0 to 5) as the what of a message to the caller's handler every 100 ms while recording.
 */
package com.hyphenate.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder
{
	private static final String TAG = VoiceRecorder.class.getSimpleName();
	private static final int LEVELS = 6;

	private final Handler handler;
	private volatile MediaRecorder recorder;
	private File file;
	private long starttime;
	private volatile boolean recording;

	public VoiceRecorder(Handler handler)
	{
		this.handler = handler;
	}

	/**
	 * Starts a new recording (dropping one in progress) in a file named prefix + chatto + time.
	 * Returns its path, or null when the microphone can't be had.
	 */
	public String startRecording(String prefix, String chatto, Context context)
	{
		if (recording)
		{
			discardRecording();
		}
		File dir = new File(context.getFilesDir(), "voice");
		dir.mkdirs();
		file = new File(dir, prefix + chatto + System.currentTimeMillis() + ".amr");
		try
		{
			file.createNewFile();
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		}
		catch (IOException | RuntimeException e)
		{
			Log.e(TAG, "录音失败", e);
			release();
			file.delete();
			return null;
		}
		starttime = SystemClock.elapsedRealtime();
		recording = true;
		final MediaRecorder current = recorder;
		new Thread(() -> {
			try
			{
				while (recording && current == recorder)
				{
					handler.sendEmptyMessage(current.getMaxAmplitude() * LEVELS / 32768);
					Thread.sleep(100);
				}
			}
			catch (IllegalStateException | InterruptedException e)
			{
				// released meanwhile: the recording is over
			}
		}).start();
		return file.getAbsolutePath();
	}

	public boolean isRecording()
	{
		return recording;
	}

	/**
	 * Stops and keeps the recording; returns its length in whole seconds (0 when not recording).
	 */
	public int stopRecoding()
	{
		if (!recording)
		{
			return 0;
		}
		release();
		return (int) ((SystemClock.elapsedRealtime() - starttime) / 1000);
	}

	public void discardRecording()
	{
		if (recording)
		{
			release();
			file.delete();
		}
	}

	public String getVoiceFilePath()
	{
		return file != null ? file.getAbsolutePath() : null;
	}

	private void release()
	{
		recording = false;
		if (recorder != null)
		{
			try
			{
				recorder.stop();
			}
			catch (RuntimeException e)
			{
				Log.w(TAG, "录音过短", e);
			}
			recorder.release();
			recorder = null;
		}
	}
}
