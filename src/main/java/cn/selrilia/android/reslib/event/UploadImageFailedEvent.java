/*
 * Its only declared member is a getter for description.
 */
package cn.selrilia.android.reslib.event;

/**
 * 图片上传失败.
 */
public class UploadImageFailedEvent {

	private String description;

	public String getDescription() {
		return description;
	}
}
