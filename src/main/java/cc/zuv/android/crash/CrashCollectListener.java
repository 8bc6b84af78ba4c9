package cc.zuv.android.crash;

/**
 * 崩溃日志写成后的通知
 */
public interface CrashCollectListener {

	void notifyLogger(String filePath);
}
