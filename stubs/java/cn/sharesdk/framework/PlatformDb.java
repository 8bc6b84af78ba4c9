/*
 * Stand-in for ShareSDK's PlatformDb: the account a platform holds once authorized (user id, name,
 * icon and other fields by key). This stand-in authorizes no account, so it stays empty.
 */
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

public class PlatformDb
{
	private final Map<String, String> fields = new HashMap<>();

	PlatformDb()
	{
	}

	public String get(String key)
	{
		return fields.get(key);
	}

	public String getUserId()
	{
		return get("userID");
	}

	public String getUserName()
	{
		return get("nickname");
	}

	public String getUserIcon()
	{
		return get("icon");
	}

	boolean isEmpty()
	{
		return fields.isEmpty();
	}

	void clear()
	{
		fields.clear();
	}
}
