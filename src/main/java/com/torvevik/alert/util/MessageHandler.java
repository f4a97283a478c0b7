/*
 * Shows messages as alert dialogs on the thread that owns this Handler: showMessage posts the text
 * and handleMessage builds a dialog with an Ok button. The dialog is stored in the static dlg and
 * shown unless settings.isNetworkError is set. The resource-id overload also records the text in
 * TorvevikAlertApplication.message; when WSClient reports a network error, it sets the flags that
 * keep the dialog open and resets Wi-Fi. Every handled message starts a Timer that dismisses dlg
 * once keepNetworkErrorDialog is false, and a network error also plays a beep at full music
 * volume.
 */
package com.torvevik.alert.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.activities.AlertHistoryActivity;
import com.torvevik.alert.network.WSClient;

import java.util.Timer;
import java.util.TimerTask;

public final class MessageHandler extends Handler implements MediaPlayer.OnCompletionListener {
	private Context ctx;
	private OnClickListener onClickListener;
	/**
	 * Static, so each message replaces it, and the Timers of earlier messages then act on the
	 * newest dialog.
	 */
	public static AlertDialog dlg = null;
	private Uri path;
	
	
	public MessageHandler(Context context) {
		this.ctx = context;
	}

	public void showMessage(String message) {
		try 
		{
			// Unlike the resource-id overload, this leaves TorvevikAlertApplication.message and
			// the network-error flags untouched.
			Message msg = new Message();
			msg.obj = message;
			sendMessage(msg);
		} 
		catch (Exception e) 
		{
		}
	}

	public void showMessage(int messageResId) {

		final Message msg = new Message();

		try 
		{
			msg.obj = ctx.getResources().getString(messageResId);
			
			// A network error sets keepNetworkErrorDialog. The timer in handleMessage keeps the dialog open until
			// that flag is cleared.
			if(WSClient.isNetworkError == true)
			{
				TorvevikAlertApplication.keepNetworkErrorDialog = true;
				TorvevikAlertApplication.networkErrorPopupVisible  = true;
				new DataManager(ctx).resetWiFi();
			}
			
			// Recorded for other code to compare against; LogoutTask checks it for the
			// expired-session text.
			TorvevikAlertApplication.message = msg.obj.toString();
			sendMessage(msg);
			
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Both setters write the same field, so whichever runs last decides the Ok action for
	 * app_error_004 and network errors alike.
	 */
	public void setInvalidSessionListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	
	public void setNetworkErrorListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	@Override
	public void handleMessage(Message msg)
	{
		
		AlertDialog.Builder errorDialog = new AlertDialog.Builder(ctx)
				.setMessage(msg.obj.toString());

			// The stored listener handles the app_error_004 text only when one is set, and any
			// network error uses it too; every other message gets an Ok that just dismisses.
			if (msg.obj.toString().equals(ctx.getResources().getString(R.string.app_error_004))
					&& onClickListener != null)
			{	
				errorDialog.setPositiveButton("Ok", onClickListener);
			} 
			else if(WSClient.isNetworkError ==true)
			{
				errorDialog.setPositiveButton("Ok", onClickListener);
			}
			else 
			{
				errorDialog.setPositiveButton("Ok",new AlertDialog.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface arg0,int arg1)
					{
						arg0.dismiss();
					}
				});
			}
			try {
				 dlg =  errorDialog.create();	
				
				if(WSClient.isNetworkError ==true)
				{
					// The beep starts before the dialog is shown, and plays even when
					// settings.isNetworkError suppresses the dialog.
					myRingCtone();
				}
				 try {

				  
				  // The new dialog is stored in dlg whether or not it is shown, so the Timer can
				  // still dismiss it.
				  if (dlg!=null && !dlg.isShowing()) 
				  {
					  if(!TorvevikAlertApplication.settings.isNetworkError)
					   dlg.show(); 
				  } 
				  else
				  {
					  Log.d("MessageHandler", "MessageHandler: AlertDialog is already showing ");
				  }
				  
				
				 } 
				 catch (Exception e) 
				 {
					 Log.e("alertDialog", " is: "+e.toString());
				 } 
				
				/**
				 * Periodically checks the message flag and dismisses the dialog once it is cleared.
				 */
				
				 final Timer timer = new Timer();
				 TimerTask task = new TimerTask() {
					
					@Override
					public void run() {
						
						if(!TorvevikAlertApplication.keepNetworkErrorDialog)
						{
						    // Cancelled from inside its own task, so no runs follow this one.
						    timer.cancel();
						    TorvevikAlertApplication.settings.isNetworkErrorPopUpVisible = false;
							TorvevikAlertApplication.networkErrorPopupVisible  = false;
							
							 if(dlg!=null && dlg.isShowing())
							 {
								 dlg.dismiss();
								
							 }
						}
						
					}
				};
				
				// First check after 3000 ms, then every 1000 ms on the Timer's own thread. Once
				// keepNetworkErrorDialog is false, the task cancels its Timer and dismisses the dialog. Each handled
				// message starts its own Timer.
				timer.scheduleAtFixedRate(task, 3000, 1000);
				
				
				
				
				
			} 
			catch (Exception e) 
			{
				// Reached only if creating the dialog or starting the Timer throws; failures in
				// show are caught and logged just above.
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in handling message", "MessageHandler", "handleMessage()",e);
			}
		
	
		
	}
	

	 /**
	  * Plays the beep5 raw resource once after raising the music stream to its maximum volume,
	  * when AlertHistoryActivity holds an AudioManager.
	  */
	 public void myRingCtone()
	    {
	    	path = Uri.parse("android.resource://com.torvevik.alert/raw/beep5");
	    	MediaPlayer mediaPlayer = MediaPlayer.create(ctx, path);
			
	    	try 
			{
				if(AlertHistoryActivity.audioManager!=null){
				// sets the music stream to its maximum volume
				AlertHistoryActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, AlertHistoryActivity.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
				}
				mediaPlayer.start();
				
				// Registered after start; this handler's onCompletion then releases the player.
				mediaPlayer.setOnCompletionListener(this);
				
			} catch (Exception e) {

				if(e!=null)
				Log.e("Error", "Exception while playing error ring tone in message handler "+e.toString()); 

			}
	    }

	
	    public void onCompletion(MediaPlayer mp) 
		{
			try 
			{
				// Frees the player created in myRingCtone, since nothing else keeps a reference to
				// it.
				mp.release();
			} 
			catch(IllegalStateException e)
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IllegalState Exception while playing ringtone", "MessageHandler", "onCompletion()", e);
			}
			catch (Exception e)
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while playing ringtone", "MessageHandler", "onCompletion()", e);
			}
		}

	
}
