/*
 * Wraps a DocumentFile together with its last-modified time so that collections can sort files by
 * that time, oldest first. The time is read once in the constructor, so later changes to the file
 * do not affect the order.
 */
package app.notifications;

import androidx.documentfile.provider.DocumentFile;

public class TimedNotification implements Comparable
{
	private DocumentFile file;
	private long timestamp;
	
	public TimedNotification(DocumentFile nota)
	{
		try
		{ 
			this.file = nota;
			// DocumentFile.lastModified returns 0 when the time is unknown, which places such
			// files first.
			this.timestamp = nota.lastModified();
		}
		catch (Exception e)
		{			
			e.printStackTrace();
		}
	}
	
	public DocumentFile getFile() 
	{
		return this.file;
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
