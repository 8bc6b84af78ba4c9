/*
 * Stand-in for ShareSDK's PlatformDb: the account a platform holds once authorized (user id, name,
 * icon and other fields by key), filled by Platform.authorize and emptied by removeAccount.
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

	void put(String key, String value)
	{
		fields.put(key, value);
	}

	Map<String, String> fields()
	{
		return fields;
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
