package app.notifications;

import androidx.documentfile.provider.DocumentFile;

public class TimedNotification implements Comparable
{
	private DocumentFile notification;
	private long timestamp;
	
	public TimedNotification(DocumentFile nota)
	{
		try
		{ 
			this.notification = nota;
			this.timestamp = nota.lastModified();
		}
		catch (Exception e)
		{			
			e.printStackTrace();
		}
	}
	
	public DocumentFile getNotification() 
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
