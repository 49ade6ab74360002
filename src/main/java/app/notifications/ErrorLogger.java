/*
 * Reports an exception to Firebase Crashlytics, sending both the exception and a "tag//message"
 * line, then hands the stack trace text to writeLog. Each step has its own try, so a failure in
 * one does not stop the other or reach the caller.
 */
package app.notifications;

import android.content.Context;
import android.util.Log;

public class ErrorLogger
{
	private Context context;
	private boolean enabled = false;
	
	public ErrorLogger(Context context)
	{
		this.context = context;
	}

    public void logError(String tag,String message,Exception e)
    {
		try
		{
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(tag + "//" + message);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

		try
		{
			writeLog(tag, message, Log.getStackTraceString(e));
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
    }

	private void writeLog(String tag,String message,String e)
	{
	}
}
