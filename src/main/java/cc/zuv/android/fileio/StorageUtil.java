package cc.zuv.android.fileio;

import android.os.Environment;

import java.io.File;

/**
 * 存储位置
 */
public class StorageUtil {

	public static boolean isExtExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 可用存储的根目录: 外部存储已挂载且可写时用它, 否则用 java.io.tmpdir
	 * (Android 把它设为本应用的内部缓存目录)
	 */
	public static String getAvaRoot() {
		File ext = Environment.getExternalStorageDirectory();
		if (isExtExist() && ext != null && ext.canWrite()) {
			return ext.getAbsolutePath();
		}
		return new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
	}

	/**
	 * 字节数转为可读的大小, 如 512B, 1.5KB, 23.4MB
	 */
	public static String convertStorage(long size) {
		String[] units = { "KB", "MB", "GB", "TB" };
		if (size < 1024) {
			return size + "B";
		}
		double value = size;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(java.util.Locale.US, "%.1f%s", value, units[unit]);
	}
}
