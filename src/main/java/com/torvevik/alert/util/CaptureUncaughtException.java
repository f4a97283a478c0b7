/*
 * Logs the message and stack trace of an uncaught throwable at debug level, then always passes it
 * on to the handler that was the process default when the single instance was first created. This
 * way normal crash handling still runs after the log line.
 */
package com.torvevik.alert.util;

import android.util.Log;

public class CaptureUncaughtException implements Thread.UncaughtExceptionHandler { 


	private Thread.UncaughtExceptionHandler defaultUEH;
	private static CaptureUncaughtException captureUncaughtException = null;
	private static final String TAG = "VAMCrash";
	
	private CaptureUncaughtException() {
		defaultUEH =  Thread.getDefaultUncaughtExceptionHandler();
	}
	
	public static CaptureUncaughtException getInstance()
	{
		if(captureUncaughtException == null)
		{
			captureUncaughtException = new CaptureUncaughtException();
		}
		return captureUncaughtException;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		
		if (throwable != null) {
			Log.d(TAG,"In uncaughtException()\n " +throwable.getMessage()+" \nStackTrace\n"+ Log.getStackTraceString(throwable));
		}

		// Delegation happens even when throwable is null; only the log line is skipped in that
		// case.
		defaultUEH.uncaughtException(thread, throwable);
	} 


}
