package cc.zuv.android.fileio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件读写工具
 */
public class FileIoUtil {

	/**
	 * 建目录(含上级目录), 已存在时不做什么
	 */
	public static void makeFolder(String path) {
		new File(path).mkdirs();
	}

	/**
	 * 按charset读出整个流的文本, 读完关闭流
	 */
	public static String read(InputStream in, String charset) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = input.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString(charset);
		}
	}
}
