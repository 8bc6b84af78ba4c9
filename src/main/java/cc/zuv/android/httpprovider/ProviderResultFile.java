package cc.zuv.android.httpprovider;

import java.io.File;

/**
 * 记住所上传或下载的本地文件的结果.
 */
public class ProviderResultFile extends ProviderResult {

	private transient File file;

	public void file(File file) {
		this.file = file;
	}

	public File file() {
		return file;
	}
}
