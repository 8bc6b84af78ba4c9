/*
 * Input checks: an 11-character string beginning with 1 counts as a phone number, and a password
 * must be 6 to 16 characters long, inclusive.
 */
package cn.selrilia.android.reslib.utility;

import cn.selrilia.android.reslib.MainerConfig;

public class PatternUtils implements MainerConfig
{
	private static int	PASSWORD_MIN_LENGHT	= 6;
	private static int	PASSWORD_MAX_LENGHT	= 16;

	public static boolean isPhoneNum(String phonenum)
	{
		return (phonenum != null && phonenum.trim().length() == 11 && phonenum.startsWith("1"));
	}

	/**
	 * For example, 12345678901 becomes 123****8901; input that fails isPhoneNum gives null.
	 */
	public static String getMaskPhoneNum(String phonenum)
	{
		return isPhoneNum(phonenum) ? phonenum.substring(0, 3) + "****" + phonenum.substring(7)
				: null;
	}

	public static boolean isValidPassword(String password)
	{
		return (password != null && password.length() >= PASSWORD_MIN_LENGHT && password.length() <= PASSWORD_MAX_LENGHT);
	}
}
