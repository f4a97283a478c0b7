/*
 * Logs the user out on a background thread. It stops the alert history worker, then ends the
 * session through WSClient unless the stored message already reports an expired session.
 * Afterwards it clears the session id and the unassign-all flag. A manual logout shows a
 * non-cancelable progress dialog and hands it and a MessageHandler to WSClient; an automatic
 * logout shows no dialog and passes nulls.
 */
package com.torvevik.alert.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.activities.AlertHistoryActivity;
import com.torvevik.alert.activities.AlertHistoryMenu;
import com.torvevik.alert.network.WSClient;

public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

	private ProgressDialogManager progressDialog;
	private MessageHandler messageHandler;
	private Context ctx;
	private boolean autoLogout = false;
	
	public LogoutTask(Context context,boolean autologout) 
	{

		try 
		{
			ctx = context;
			autoLogout = autologout;
			messageHandler = new MessageHandler(ctx);
			progressDialog = new ProgressDialogManager(ctx);
			progressDialog.setMessage("Logging out.....");
		}
		catch (Exception e) 
		{
		}
	}

	@Override
	protected void onPreExecute() {
		try 
		{
			super.onPreExecute();
			
			if(!autoLogout)
			{
				progressDialog.show();
				progressDialog.setCancelEnabled(false);
			}
		}
		catch(Exception e)
		{}
	}

	@Override
	public Boolean doInBackground(Void... name) 
	{
		Boolean result = false;
		
		try
		{
			if(AlertHistoryActivity.mythread!=null)
			{
				AlertHistoryActivity.mythread.setStop();
				// Clearing the static reference makes a later logout skip this step.
				AlertHistoryActivity.mythread = null;
			} 
		}
		catch(Exception e)
		{
			if(e!=null)
			Log.e("Error", "Exception in stoping demo pop up or reminder thread while logging out "+e.toString()); 
		}
		 
		try	 
		{
			
			if(!TorvevikAlertApplication.settings.isDemo)
			{
				if(TorvevikAlertApplication.torvevikLogger!=null)
					TorvevikAlertApplication.torvevikLogger.writeInfoLog("Loggin out of the application", "LogoutTask", "doInBackground()");
			}
			// An expired-session message skips the server call and treats the logout as succeeded.
			if(TorvevikAlertApplication.message.equalsIgnoreCase("User session has expired")){
				result=true;
			}else if(autoLogout)
			{
				result = new WSClient(ctx).doLogoutUserSession(null, null);
			}
			else
			{
				result = new WSClient(ctx).doLogoutUserSession(progressDialog, messageHandler);
			}
		}
		catch(Exception e)
		{
			Log.e("Error", "Exception while loggin out from Logout Thread");
			// Any failure during the call also returns true, so the result reports success even
			// when the request threw.
			result=true;
		}
		
		return result;
	}

	/**
	 * The session id and the unassign answer are cleared whatever the result was.
	 */
	@Override
	protected void onPostExecute(Boolean result) 
	{
		try
		{
			if(progressDialog!=null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
				this.progressDialog = null;
			}
			
			
			// reset the session id, and the unassign answer, which the unassign popup sets for its own logout only
			TorvevikAlertApplication.loginUser.sessionId = "";
			AlertHistoryMenu.isUnassignedAllBeds = false;
		}
		catch(Exception e)
		{}
		
	}

}
