/*
 * Both compress paths decode through decode, which subsamples and scales the source to fit the
 * given box. They then encode JPEG bytes in memory and hand them to write, which logs an
 * IOException and reports it as false. A null bitmap from decode stops the chain early with null
 * or false.
 */
package cc.zuv.android.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图片压缩与读取, 输出为JPEG; 失败时返回null/false
 */
public class ImageUtils {

	private final static Logger logger = LoggerFactory.getLogger(ImageUtils.class.getSimpleName());

	/**
	 * 缩到maxWidth x maxHeight之内, 再降低质量直到不超过maxBytes, 写入dstPath并返回它
	 */
	public static String compressMaxsize(String srcPath, String dstPath, int maxWidth, int maxHeight, int maxBytes) {
		Bitmap bitmap = decode(srcPath, maxWidth, maxHeight);
		return bitmap == null ? null : compressMaxsize(bitmap, dstPath, maxBytes);
	}

	/**
	 * 降低质量(90起, 每次10, 最低10)直到不超过maxBytes, 写入dstPath并返回它
	 */
	public static String compressMaxsize(Bitmap bitmap, String dstPath, int maxBytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Each pass re-encodes from the bitmap at quality 90, 80 and so on down to 10, for at most
		// nine encodings; if quality 10 still exceeds maxBytes, those bytes are written anyway.
		while (out.size() > maxBytes && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return write(out.toByteArray(), dstPath) ? dstPath : null;
	}

	/**
	 * 缩到最长边不超过maxSide, 按quality写入dstPath
	 */
	public static boolean compressQuality(String srcPath, String dstPath, int maxSide, int quality) {
		Bitmap bitmap = decode(srcPath, maxSide, maxSide);
		if (bitmap == null) {
			return false;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return write(out.toByteArray(), dstPath);
	}

	/**
	 * 读取图片, 最长边不超过maxSize
	 */
	public static Bitmap getBitmap(String path, float maxSize) {
		// maxSize is truncated, so 1023.9 allows 1023 pixels.
		return decode(path, (int) maxSize, (int) maxSize);
	}

	private static Bitmap decode(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			logger.warn("not an image : " + path);
			return null;
		}
		int sample = 1;
		// Doubles the sample while halving would still leave a side at or above its limit.
		// Example: 4000x3000 into an 800x800 box stops at sample 4, giving 1000x750.
		while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		// Continuing that example, scale = min(1, 0.8, 1.07) = 0.8 gives 800x600; scale never
		// exceeds 1, so small images are not enlarged.
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		if (scale < 1f) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		}
		return bitmap;
	}

	private static boolean write(byte[] data, String dstPath) {
		// Creates or overwrites dstPath.
		try (FileOutputStream fos = new FileOutputStream(dstPath)) {
			fos.write(data);
			return true;
		} catch (IOException e) {
			logger.error("write " + dstPath + " : " + e.getMessage(), e);
			return false;
		}
	}

}
