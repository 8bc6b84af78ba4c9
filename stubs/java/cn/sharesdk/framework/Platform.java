/*
 * Stand-in for ShareSDK's Platform: a third-party platform (WeChat, QQ, Weibo...) for sign-in and
 * sharing. Its services are not rebuilt: this stand-in reaches no platform app, so it behaves as a
 * device without the app: the client is not valid and authorizing reports an error to the listener.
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
	 * Whether the platform's app can be used on this device: never, through this stand-in.
	 */
	public boolean isClientValid()
	{
		return false;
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

	public void authorize()
	{
		if (listener != null)
		{
			listener.onError(this, ACTION_AUTHORIZING, new IllegalStateException(name + " 客户端未安装"));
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
