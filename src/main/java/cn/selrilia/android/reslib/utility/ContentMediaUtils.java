/*
 * Turns a Uri picked from a content provider into a file path. The scheme picks the route: file
 * Uris return their path directly, and other non-content schemes give null. Document Uris are
 * split by authority, and any other content Uri is queried for its data column through
 * getDataColumn. Both query routes share that method, which turns any failure into null.
 */
package cn.selrilia.android.reslib.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 选取的文件 Uri 转为本地路径.
 */
public class ContentMediaUtils {

	/**
	 * file Uri 取其路径; content Uri 查询其 _data 列 (外部存储文档转为 "/sdcard" 下的路径,
	 * 媒体文档按其 id 查询媒体库). 无法得到时返回 null.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) return null;

		if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
			return null;
		}

		if (DocumentsContract.isDocumentUri(context, uri)) {
			// A document id has the form type:rest, so "image:42" gives split[0] "image" and
			// split[1] "42"; an id without a colon gives one element and returns null.
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if (split.length < 2) return null;
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				// Only the primary volume is mapped to a path; any other volume returns null.
				return "primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
			}
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				Uri contentUri;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				} else {
					return null;
				}
				// The second part of a media document id is the row id in that media table, passed
				// as a bound argument rather than joined into the selection string.
				return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[] { split[1] });
			}
			return null;
		}

		return getDataColumn(context, uri, null, null);
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		// try-with-resources closes the cursor on every return; a null cursor from query is
		// checked before use.
		try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws when the column is absent, and the catch below
				// turns that into null, as it does for other runtime errors from query.
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (RuntimeException e) {
			// 提供者不支持 _data 列
		}
		return null;
	}
}
