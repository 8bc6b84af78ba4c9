/*
 * Asks the Android media scanner to index one file. The constructor connects, the connect callback
 * scans the stored path as image/jpg, and scan completion disconnects, so each instance serves one
 * scan.
 */
package cn.selrilia.android.reslib.utility;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient
{
	private MediaScannerConnection _connection_;
	private String _imageurl_;

	public MediaScannerNotifier(Context context, String imageurl)
	{
		_imageurl_ = imageurl;
		_connection_ = new MediaScannerConnection(context, this);
		_connection_.connect();
	}

	@Override
	public void onMediaScannerConnected()
	{
		_connection_.scanFile(_imageurl_, "image/jpg");
	}

	@Override
	public void onScanCompleted(String path, Uri uri)
	{
		_connection_.disconnect();
	}

}
