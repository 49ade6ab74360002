/*
 * Plain holder for an unread count, a header id and a group chat value, starting at 0, -1 and 0,
 * with no checks on the values set.
 */
package app.notifications;

public class ListState 
{
	private int unreadCount = 0;
	private int headerId = -1;
	private int groupChat = 0;
	
	public ListState()
	{			
	}

	public int getUnreadCount() 
	{
		return this.unreadCount;
	}
	
	public int getGroupChat() 
	{
		return this.groupChat;
	}

	public int getHeaderId() 
	{
		return this.headerId;
	}

	
	public void setUnreadCount(int newUnreadCount) 
	{
		this.unreadCount = newUnreadCount;
	}
	
	public void setGroupChat(int newGroupChat) 
	{
		this.groupChat = newGroupChat;
	}

	public void setHeaderId(int newHeaderId) 
	{
		this.headerId = newHeaderId;
	}
}
