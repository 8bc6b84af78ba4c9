/*
 * Null-tolerant string helpers for emptiness tests, case-insensitive equality and a clamped
 * substring.
 */
package cc.zuv.lang;

/**
 * 字符串工具, 所有方法都接受null
 */
public class StringUtils {

	public static boolean IsEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean NotEmpty(String str) {
		return !IsEmpty(str);
	}

	public static boolean NotNull(String str) {
		return str != null;
	}

	public static boolean equalsIgnoreCase(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
	}

	/**
	 * 截取[start, end), 越界时取到结尾, 不抛异常
	 */
	public static String substring(String str, int start, int end) {
		if (str == null) {
			return null;
		}
		int len = str.length();
		// Both bounds are clamped into [0, len], and end is raised to at least start. For "hello"
		// with start 3 and end 99 this gives "lo"; with start 4 and end 2 it gives "".
		int from = Math.max(0, Math.min(start, len));
		int to = Math.max(from, Math.min(end, len));
		return str.substring(from, to);
	}
}
