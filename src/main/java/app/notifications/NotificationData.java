package app.notifications;

/**
 * Mutable holder for one notification's fields. No setter validates its input.
 */
class NotificationData
{
	/**
	 * Only status is set explicitly. The other fields start at Java defaults: id and timestamp at
	 * 0, the strings and iconData at null, and enabled at false.
	 */
	private int id, status = 0;
	private long timestamp;
	private String text, appName, subtitle, title, ticker;
	private boolean enabled;
	private byte[] iconData;

	NotificationData()
	{

	}

	public int getId()
	{
		return id;
	}

	public String getText()
	{
		return text;
	}

	public int getStatus()
	{
		return status;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public byte[] getIconData()
	{
		return iconData;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public String getTitle()
	{
		return title;
	}

	public String getTicker()
	{
		return ticker;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * The array reference is stored as given, so later changes to that array show through
	 * getIconData.
	 */
	public void setIconData(byte[] iconData)
	{
		this.iconData = iconData;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setTicker(String ticker)
	{
		this.ticker = ticker;
	}
}
