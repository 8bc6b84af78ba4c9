/*
 * Loads local image files into ImageViews off the main thread. loadImage checks the shared LRU
 * cache first. On a miss it queues a task on a fixed pool that decodes a downsampled bitmap,
 * caches it and posts it back to the main looper, where the view's tag decides whether the bitmap
 * is still wanted. One instance is shared across the process, so all callers use the first
 * caller's thread count and order.
 */
package cn.selrilia.android.reslib.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 本地图片加载: 按控件大小缩小解码, 结果存于内存 LRU 缓存 (最多占可用内存的 1/8).
 * Type 为排队中的加载的执行顺序: LIFO 先加载最后请求的图片 (即当前可见的格子).
 */
public class ImageLoader {

	public enum Type {
		LIFO
	}

	private static ImageLoader instance;

	/**
	 * Keyed by file path; sizeOf counts bytes, so the maxMemory/8 limit is a byte budget.
	 */
	private final LruCache<String, Bitmap> lrucache;
	private final ExecutorService pool;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private ImageLoader(int threadCount, final Type type) {
		lrucache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		// ThreadPoolExecutor enqueues through offer and its workers take from the head, so
		// offerFirst makes the newest request run next.
		LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<Runnable>() {
			@Override
			public boolean offer(Runnable task) {
				return type == Type.LIFO ? offerFirst(task) : offerLast(task);
			}
		};
		// Core and max sizes are equal and the queue is unbounded, so extra tasks wait in the
		// queue instead of starting new threads.
		pool = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, queue);
	}

	/**
	 * 第一次调用时按参数建立, 以后返回同一个实例.
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (instance == null) {
			instance = new ImageLoader(threadCount, type);
		}
		return instance;
	}

	/**
	 * 把 path 的图片显示到 imageView. 控件被复用给别的路径时, 迟到的结果不再显示.
	 */
	public void loadImage(final String path, final ImageView imageView) {
		// The tag is set before the cache check, so a pending task for an earlier path sees the
		// mismatch and leaves this view alone.
		imageView.setTag(path);
		Bitmap cached = lrucache.get(path);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Width is 0 before the view is laid out, so a third of the screen width is used as the
		// target until then.
		final int reqsize = imageView.getWidth() > 0 ? imageView.getWidth() : imageView.getResources().getDisplayMetrics().widthPixels / 3;
		pool.execute(() -> {
			final Bitmap bitmap = decode(path, reqsize);
			// A file that cannot be decoded is neither cached nor shown.
			if (bitmap == null) return;
			lrucache.put(path, bitmap);
			handler.post(() -> {
				if (path.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
			});
		});
	}

	public void clearLruCache() {
		lrucache.evictAll();
	}

	private static Bitmap decode(String path, int reqsize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample doubles while the shorter side would still be at least reqsize after halving.
		// A 4000x3000 file with reqsize 360 stops at 8 (3000/8 = 375, 3000/16 = 187), so it
		// decodes to about 500x375.
		while (reqsize > 0 && Math.min(options.outWidth, options.outHeight) / (sample * 2) >= reqsize) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
