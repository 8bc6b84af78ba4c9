/*
 * Hashes text or file contents with a named MessageDigest algorithm. Failures are logged and yield
 * null, which getHexString passes through unchanged.
 */
package cc.zuv.digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 摘要工具, 结果为小写十六进制
 */
public class DigestCoder {
	private static final Logger logger = LoggerFactory.getLogger(DigestCoder.class.getSimpleName());

	/**
	 * 文本(UTF-8)的摘要, 算法不存在时返回null
	 */
	public static String getDigestStr(String algorithm, String text) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			// Encoding as UTF-8 makes the digest independent of the platform charset.
			return getHexString(md.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			logger.error("digest algorithm : " + algorithm, e);
			return null;
		}
	}

	/**
	 * 文件的摘要, 读取失败时返回null
	 */
	public static byte[] FileDigest(String algorithm, File file) {
		// Reads in 8 KB chunks, so a large file is never held whole in memory; the stream closes
		// on every path.
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
			return md.digest();
		} catch (IOException | NoSuchAlgorithmException e) {
			logger.error("file digest : " + file, e);
			return null;
		}
	}

	public static String getHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking after the shift strips sign extension: byte 0xAF (-81) >> 4 is -6, and & 0xf
			// gives 10, written as 'a'; the low nibble gives 'f'.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
