package com.torvevik.alert.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Spinner dialog that the back key cannot close. isCancel is false while showing and true once
 * dismissed.
 */
public class ProgressDialogManager extends ProgressDialog
{

	public boolean isCancel = false;
	
	/**
	 * The Constructor to create object of the progress dialog
	 * 
	 * @param ctx
	 */
	public ProgressDialogManager(Context ctx)
	{
		super(ctx);
		
		try 
		{
			// disable cancel progress dialog from back key
			setCancelable(false);
			setProgressStyle(ProgressDialog.STYLE_SPINNER);
			setMessage("");
		}
		catch (Exception e) 
		{
			Log.e("Error","Error while showing progress dialog ProgressDialogManager:ProgressDialogManager()");
		}
	}
	
	/**
	 * The override show() to reset the isCancel flag and set the progress to zero
	 */
	@Override
	public void show() 
	{
		// Any exception from showing is swallowed, so a failed show leaves no dialog and reports
		// nothing.
		try 
		{
			isCancel = false;
			
			setProgress(0);
			super.show();
		}
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * Method used to enable or disable the cancel button 
	 * 
	 * @param enable
	 */
	public void setCancelEnabled(boolean enable)
	{
		try 
		{
			// Without a positive button, getButton yields null. The resulting exception is
			// swallowed and the call does nothing.
			getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
		}
		catch (Exception e) 
		{
		}
	}

	/* The override of dismiss()
	 * To set the isCancel property to disable the click call back from progress dialog
	 * and then dismiss the dialog
	 */
	@Override
	public void dismiss()
	{
		try 
		{
			isCancel = true;
			super.dismiss();
		}
		catch (Exception exc) 
		{
		}
	}
}
