/*
 * Stand-in for ShareSDK's Platform: a third-party platform (WeChat, QQ, Weibo...) for sign-in and
 * sharing. Its services are not rebuilt: this stand-in reaches no platform app. As a plain sign-in
 * stand-in the client counts as valid, and authorizing completes at once with one account of this
 * platform for this install (see ShareSDK.install).
 */
package cn.sharesdk.framework;

public abstract class Platform
{
	static final int ACTION_AUTHORIZING = 1;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	protected Platform(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public PlatformDb getDb()
	{
		return db;
	}

	/**
	 * Whether the platform's app can be used on this device: always, through this stand-in.
	 */
	public boolean isClientValid()
	{
		return true;
	}

	public boolean isAuthValid()
	{
		return !db.isEmpty();
	}

	public void removeAccount(boolean removecookie)
	{
		db.clear();
	}

	/**
	 * Without the platform's app there is no single sign-on to turn off or on.
	 */
	public void SSOSetting(boolean disable)
	{
	}

	public void setPlatformActionListener(PlatformActionListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Fills the account: user id and name from the install's id, an icon named after the platform,
	 * and for Wechat a "unionid"; then tells the listener.
	 */
	public void authorize()
	{
		String install = ShareSDK.install();
		db.put("userID", name.toLowerCase() + "_" + install);
		db.put("nickname", name + "用户" + install.substring(0, 4));
		db.put("icon", name.toLowerCase() + ".png");
		if ("Wechat".equals(name))
		{
			db.put("unionid", "union_" + install);
		}
		if (listener != null)
		{
			listener.onComplete(this, ACTION_AUTHORIZING, new java.util.HashMap<String, Object>(db.fields()));
		}
	}

	/**
	 * What a share sends to a platform, as a ShareContentCustomizeCallback may change it.
	 */
	public static class ShareParams
	{
		private String text;
		private String imageurl;

		public void setText(String text)
		{
			this.text = text;
		}

		public void setImageUrl(String imageurl)
		{
			this.imageurl = imageurl;
		}
	}
}
