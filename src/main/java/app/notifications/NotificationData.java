/*
 * A mutable holder for one notification's fields. It is created empty and filled through its
 * setters, and each getter returns the stored field as it is. setIconData keeps the caller's array
 * reference, so later writes to that array show through getIconData.
 */
package app.notifications;

class NotificationData
{
	/**
	 * Only groupChat is set explicitly. The other fields start at Java defaults: unreadCount and timestamp at
	 * 0, the strings and iconData at null, and pinned at false.
	 */
	private int unreadCount, groupChat = 0;
	private long timestamp;
	private String key, packageName, subtitle, title, ticker;
	private boolean pinned;
	private byte[] iconData;

	/**
	 * The constructor is package-private, so only code in app.notifications can create an
	 * instance, and it sets nothing beyond the field defaults.
	 */
	NotificationData()
	{

	}

	public int getUnreadCount()
	{
		return unreadCount;
	}

	public String getKey()
	{
		return key;
	}

	public int getGroupChat()
	{
		return groupChat;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public byte[] getIconData()
	{
		return iconData;
	}

	public String getPackageName()
	{
		return packageName;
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

	public boolean isPinned()
	{
		return pinned;
	}

	public void setUnreadCount(int unreadCount)
	{
		this.unreadCount = unreadCount;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public void setGroupChat(int groupChat)
	{
		this.groupChat = groupChat;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setPinned(boolean pinned)
	{
		this.pinned = pinned;
	}

	/**
	 * The reference is stored without a copy, so the caller and this object share one array.
	 */
	public void setIconData(byte[] iconData)
	{
		this.iconData = iconData;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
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
