/*
 * Wraps log4j, configured through LogConfigurator, for the app. A single shared instance is
 * created lazily, and log4j writes into one of two files in a private app directory. The write
 * methods are synchronized and put the method name in front of each message. getLoggerInstance
 * creates the instance and the directory once, then on every call reconfigures log4j from the app
 * settings and makes sure the file and an appending FileWriter exist. The nested task sends one
 * log message to the server unless demo mode is on.
 */
package com.torvevik.alert.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.network.WSClient;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@TargetApi(8)
public class torveVikLogger 
{
	public static torveVikLogger mLogger = null;

	private static Context mContext;
	
	public static String TAG = "torveVikLogger";
	
	private static String logFileName = "TorvevikAlertLogOne";

	public static File alertLogFile = null;

	private static File systemDir = null;

	public static FileWriter out = null;
	
	public torveVikLogger(Context context)
	{
		mContext = context;
	}
	
	public Logger logger = null;
	public String dateAndTime = "";

	/**
	 * Method used to get the instance of the logger class. 
	 * 
	 * @return torveVikLogger
	 */
	public synchronized static torveVikLogger getLoggerInstance(Context context) 
	{
		if (null == mLogger)
		{
			mLogger = new torveVikLogger(context);
			
			if(systemDir == null)
			{
				// This must follow the constructor call, because getDir uses mContext, which the
				// constructor has just set.
				systemDir = mContext.getDir("TorvevikAlert", Context.MODE_PRIVATE);
				
			} 
			else 
			{
				// Reached only when systemDir was already set while the instance was null; the
				// directory is recreated if it is missing, and whether it exists is logged.
				if (!systemDir.exists())
					systemDir.mkdir();
				if (systemDir.exists())
					Log.d("login", "yes");
				else
					Log.d("login", "no");
			}
		}
		// These run on every call, not just the first, so each lookup reconfigures log4j. The
		// writer is opened only once.
		configure(TorvevikAlertApplication.settings.debug);
		checkIfFileExist();
		return mLogger;
	}

	/**
	 * Method to configure logger.
	 * 
	 * @param level
	 */
	public synchronized static void configure(String level) 
	{
		try	
		{
			final LogConfigurator logConfigurator = new LogConfigurator();
			if(TorvevikAlertApplication.settings.logOneSelected)
			{
				logFileName = "TorvevikAlertLogOne";
			}
			else
			{
				logFileName = "TorvevikAlertLogTwo";
			}
			
			// The path is rebuilt on each call, so changing logOneSelected and calling configure
			// again sends log4j output to the other file.
			logConfigurator.setFileName(systemDir+ File.separator+ logFileName);
			
			// The checks are separate ifs, and an empty string means INFO; a string that matches
			// none of them, such as "WARN", sets no root level here.
			if (level.equalsIgnoreCase("")|| level.equalsIgnoreCase("INFO")) 
			{
				logConfigurator.setRootLevel(Level.INFO);
			}
			if (level.equalsIgnoreCase("ERROR")) 
			{
				logConfigurator.setRootLevel(Level.ERROR);
			}
			if (level.equalsIgnoreCase("DEBUG")) 
			{
				logConfigurator.setRootLevel(Level.DEBUG);
			}
			
			// The pattern includes the device and user only when deviceID is non-zero and userID
			// is not -1.
			if(TorvevikAlertApplication.settings.deviceID!=0 && TorvevikAlertApplication.loginUser.userID != -1)
			{
				// Example: with deviceID 7 and user name U, writeInfoLog("Calling",
				// "PingServerTask", "doInBackground()") writes a line like "<timestamp>,
				// [Android], 7, U, [INFO], PingServerTask:doInBackground() Calling".
				logConfigurator.setFilePattern("%d{dd-MM-yyyy HH:mm:ss}, [Android], "+TorvevikAlertApplication.settings.deviceID +", "+ TorvevikAlertApplication.loginUser.userName +", [%p], %c:%m %n");
			}
			else
			{
				logConfigurator.setFilePattern("%d{dd-MM-yyyy HH:mm:ss}, [Android], [%p], %c:%m %n");
			}
			logConfigurator.configure();

		} 
		catch (Exception e) 
		{
			
			// Failures are reported only to logcat, and the caller gets no signal.
			Log.e(TAG, "configure() Error is " + Log.getStackTraceString(e));
		}
	}

	/**
	 * Error log
	 * 
	 * @param msg
	 * @param className
	 * @param methodName
	 */
	public synchronized void writeErrorLog(String msg, String className, String methodName)
	{
		try {
			// The logger is looked up by the className argument, which becomes %c in the pattern;
			// the field is overwritten on every call.
			logger = Logger.getLogger(className);
			
			msg = methodName+ " "+ msg;
			logger.error(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Error log
	 * 
	 * @param msg
	 * @param className
	 * @param methodName
	 */
	public synchronized void writeErrorLog(String msg, String className, String methodName,Exception e)
	{
		try {
			logger = Logger.getLogger(className);
			
			if(e != null)
			{
				// With an exception, its message is appended after the text, for example "send()
				// failed timeout".
				msg = methodName+ " "+ msg+ " "+e.getMessage();
			}
			else
			{
				msg = methodName+ " "+ msg;
			}
			logger.error(msg);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Information log
	 * 
	 * @param msg
	 * @param className
	 * @param methodName
	 */
	public synchronized void writeInfoLog(String msg, String className, String methodName) 
	{
		try {
			logger = Logger.getLogger(className);

			msg = methodName+ " "+ msg;

			logger.info(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Debug log
	 * 
	 * @param msg
	 * @param className
	 * @param methodName
	 */
	public synchronized void writeDebugLog(String msg, String className, String methodName) 
	{
		try {
			logger = Logger.getLogger(className);

			msg = methodName + " " + msg;
			logger.debug(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to set log level
	 * 
	 * @param level
	 */
	public synchronized void setLogLevel(String level) 
	{
		// Since configure also rereads the file choice and the pattern from settings, changing the
		// level applies those settings again too.
		configure(level);
	}
	
	/**
	 * Creates the log file if it does not exist and opens a writer appending to it.
	 */
	public static synchronized void checkIfFileExist()
	{
		try 
		{
			if (alertLogFile == null) 
			{
				// The File is built only once, from the logFileName current at that time; later
				// changes to logFileName do not change it.
				alertLogFile = new File(systemDir, logFileName);
			}

			if (!alertLogFile.exists()) 
			{
				alertLogFile.createNewFile();
			} else {
				Log.e(TAG, "Error in creation of logfile");
			}
		} catch (Exception e) {
			Log.e(TAG,
					"Exception in Logger : " + Log.getStackTraceString(e));
		}

		try {
			// The writer is opened once in append mode, so existing content in the file is kept.
			if (out == null)
				out = new FileWriter(alertLogFile, true);
		} catch (IOException e) {
			Log.e(TAG, "Exception in Logger : " + Log.getStackTraceString(e));
		} catch (Exception e) {
			Log.e(TAG, "Exception in Logger : " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * AsyncTask to upload the handheld logs to the server
	 */
	public class uploadLogsTask extends AsyncTask<String, Void, Boolean>
	{
		private String logMessage = "";
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... logMsg) 
		{
			boolean result = false;
			// In demo mode, the network is skipped and success is reported.
			if(!TorvevikAlertApplication.settings.isDemo)
			{
				try 
				{
					WSClient client = new WSClient(mContext);
					// Only the first argument is uploaded; any others are ignored.
					if(client.doSaveHandheldLogs(logMsg[0]))
					{
						result = true;
					}
					else
					{
						result = false;
						// A rejected upload keeps the original message in logMessage; an exception
						// stores a description there instead and leaves result false.
						logMessage = "" + logMsg[0];
					}
				} 
				catch(Exception e)
				{
					logMessage = "Exception uploading logs"+e.getMessage();
				}
			}
			else
			{
				result = true;
			}
			
			return result;
		}

		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
		}

	}
}
