package app.notifications;

import model.NotificationInfo;

public class TimedNotification implements Comparable
{
	private NotificationInfo notification;
	private long timestamp;
	
	public TimedNotification(NotificationInfo nota)
	{
		try
		{ 
			this.notification = nota;
			this.timestamp = nota.getTimestamp();
		}
		catch (Exception e)
		{			
			e.printStackTrace();
		}
	}
	
	public NotificationInfo getNotification() 
	{
		return this.notification;
	}

	@Override
	public int compareTo(Object obj) 
	{
		int result = 0;
		
		try
		{ 
			result = Long.valueOf(this.timestamp).compareTo(((TimedNotification)obj).timestamp);
		}
		catch (Exception e) 
		{			
			e.printStackTrace();
		}
		
		return result;
	}
	
	
}
