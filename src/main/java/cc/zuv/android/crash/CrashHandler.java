package cc.zuv.android.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 未捕获异常: 把崩溃报告写入crashDir, 通知监听者, 再交给原来的处理者
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final Logger logger = LoggerFactory.getLogger(CrashHandler.class.getSimpleName());

	private static final CrashHandler handler = new CrashHandler();

	private Context _context_;
	private String crashDir;
	private CrashCollectListener listener;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler instance() {
		return handler;
	}

	public void initial(Context context, String crashDir, CrashCollectListener listener) {
		this._context_ = context;
		this.crashDir = crashDir;
		this.listener = listener;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			defaultHandler = current;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		logger.error("uncaught exception in " + thread.getName(), ex);
		String path = write(thread, ex);
		if (path != null && listener != null) {
			listener.notifyLogger(path);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private String write(Thread thread, Throwable ex) {
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		File file = new File(crashDir, "crash-" + time + ".log");
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
			writer.println("time=" + time);
			try {
				PackageInfo info = _context_.getPackageManager().getPackageInfo(_context_.getPackageName(), 0);
				writer.println("package=" + info.packageName + ", version=" + info.versionName + "(" + info.versionCode + ")");
			} catch (PackageManager.NameNotFoundException e) {
				writer.println("package=" + _context_.getPackageName());
			}
			writer.println("device=" + Build.MANUFACTURER + " " + Build.MODEL + ", android=" + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
			writer.println("thread=" + thread.getName());
			ex.printStackTrace(writer);
		} catch (IOException e) {
			logger.error("crash file write error : " + file, e);
			return null;
		}
		return file.getAbsolutePath();
	}
}
