/*
 * Declares an empty constructor and an init method that does nothing.
 */
package cn.selrilia.android.hardware.video;

/**
 * 视频
 * 
 * 
 */
public class ZuvVideo {

	public ZuvVideo() {
	}

	public void init() {
	}
}
