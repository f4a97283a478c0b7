/*
 * Checks the connection to the server on a background thread and reports the result to the user.
 * The constructor builds the message handler and the spinner dialog. onPreExecute shows the dialog
 * only when asked to. doInBackground calls WSClient.doPingToserver and returns its string, and
 * onPostExecute dismisses the dialog and branches on that string. When the task runs without a
 * dialog, only the "Error" outcome shows a message to the user.
 */
package com.torvevik.alert.util;

import android.content.Context;
import android.os.AsyncTask;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.network.WSClient;

public class PingServerTask extends AsyncTask<Void, Void, String>
{

	private Context ctx;
	private MessageHandler messageHandler;
	private Boolean showProgressDialog = false;	// use to show the progressing dialog
	private ProgressDialogManager progressDialog;
	
	private long time1 = 0;	// start time of the ping call
	private long time2 = 0;
	
	public PingServerTask(Context ctx, Boolean showProgressDialog)
	{
		this.ctx = ctx;
		this.showProgressDialog = showProgressDialog;
		
		messageHandler = new MessageHandler(ctx);
		progressDialog = new ProgressDialogManager(ctx);
		
		progressDialog.setMessage("Checking connection...");
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		
		// check if progress dialog has to be show or not
		if(showProgressDialog)
		{
			progressDialog.show();
		}
	}

	@Override
	protected String doInBackground(Void... arg0) 
	{
		// The start time is recorded before the log call, so the time spent logging is counted as
		// part of the ping.
		time1 = System.currentTimeMillis();
		TorvevikAlertApplication.torvevikLogger.writeInfoLog("Calling PingToServer web service", "PingServerTask", "doInBackground()");
		
		String result = "";
		
		// check if progress dialog has to be show or not
		if(showProgressDialog)
		{
			WSClient client = new WSClient(ctx);

			// The client receives the dialog, the handler and the "ping" argument; the silent
			// branch below differs only by passing null for the dialog.
			result = client.doPingToserver(progressDialog, messageHandler, "ping");
		}
		else
		{
			WSClient client = new WSClient(ctx);
			
			result = client.doPingToserver(null, messageHandler, "ping");
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(String result) 
	{
		// check if progress dialog has to be show or not
		if(showProgressDialog & progressDialog!=null)
		{
			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
		
		// The match ignores case, so a reply of "PING" also counts as success and, with a dialog,
		// shows the success message.
		if(result.equalsIgnoreCase("ping"))
		{
			TorvevikAlertApplication.torvevikLogger.writeInfoLog("Ping to server: successful", "PingServerTask", "onPostExecute()");
			
			if(showProgressDialog)
			{
				messageHandler.showMessage("Connection to Server  Successful");
			}
		}
		
		else if(result.equalsIgnoreCase("Error"))
		{
			TorvevikAlertApplication.torvevikLogger.writeInfoLog("Ping to Server: Unsuccessful", "PingServerTask",
					"onPostExecute()");
			// This message is shown whether or not a progress dialog was requested.
			messageHandler.showMessage("Unable to connect to server. Check server IP address.");
		}
		else
		{
			TorvevikAlertApplication.torvevikLogger.writeInfoLog("Ping to Server: Unsuccessful", "PingServerTask", 
					"onPostExecute()");
			
			if(showProgressDialog)
			{
				messageHandler.showMessage("Server is not Connected");
			}
		}
	}
}
