/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's HyphenateException: the checked exception
 * EMMessage's attribute getters declare, thrown when the attribute is missing or of another type.
 */
package com.hyphenate.exceptions;

public class HyphenateException extends Exception
{
	public HyphenateException(String message)
	{
		super(message);
	}
}
