package cn.selrilia.android.reslib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the device's media store, which Robolectric lacks: pictures put in a camera folder where a device
 * keeps them (/storage/emulated/0/DCIM) are indexed in a table that MediaStore image queries read.
 */
public final class CameraRoll extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, date_added INTEGER, mime_type TEXT, _size INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		return db.query("images", projection, selection, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	/** The media scanner's call (a camera's file output goes through it): indexes the file and answers its uri. */
	@Override
	public Bundle call(String method, String path, Bundle extras) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, path);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		return out;
	}

	/** Takes count pictures (PNG, one colour each) into a new camera folder, newest last, and returns their paths. */
	public static List<String> take(int count) throws Exception {
		Robolectric.setupContentProvider(CameraRoll.class, MediaStore.AUTHORITY);
		File folder = new File("/storage/emulated/0/DCIM/" + UUID.randomUUID());
		folder.mkdirs();
		folder.deleteOnExit();
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int p = 0; p < 64 * 64; p++) img.setRGB(p % 64, p / 64, 0x30A0E0 + i * 0x302010);
			File file = new File(folder, "IMG_" + i + ".png");
			ImageIO.write(img, "png", file);
			file.deleteOnExit();
			new File(folder, "m_" + file.getName()).deleteOnExit(); // the copy the app compresses to
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, file.getPath());
			values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
			values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000 + i);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			values.put(MediaStore.Images.Media.SIZE, file.length());
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			paths.add(file.getPath());
		}
		return paths;
	}
}
