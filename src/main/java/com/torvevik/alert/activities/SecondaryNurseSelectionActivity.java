/*
 * Lets the logged-in nurse take, move or release a secondary-nurse slot (positions 1 to 5) on a
 * bed picked in an earlier bed-assignment screen, which passes the bed in through static fields.
 * onCreate binds the views, reads the bed, paints the slots with refreshScreen and wires the
 * clicks. Each slot click runs onLevelClick, which only repaints texts and colours and tracks the
 * pending choice in bedPosition. Save reads the choice back from the slot labels through
 * getBedPosition, writes it into the shared bed group list and sends it to the server in
 * UpdateBedAssignmentTask. The static bed, isBedUpdated and the message dialog tie these steps
 * together, and closeActivity and finish both set the static bed back to null.
 */
package com.torvevik.alert.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.BedInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.ArrayList;

public class SecondaryNurseSelectionActivity extends MainActivity{

	/**
	 * Shared as a static field: initParams fills it, and closeActivity and finish set it back to
	 * null, so it holds a bed only while this screen is open.
	 */
	public static BedInfo bed=null;
	/**
	 * Starts as a task that has not run; Save cancels whatever is held here and creates a fresh
	 * one, because an AsyncTask instance can be executed only once.
	 */
	private UpdateBedAssignmentTask updateBedAssignmentTask=new UpdateBedAssignmentTask();
	
	private RelativeLayout llNurse1=null,llNurse2=null,llNurse3=null,llNurse4=null,llNurse5=null;
	private TextView nurse1=null,nurse2=null,nurse3=null,nurse4=null,nurse5=null;
	private ImageView nurseImage1=null,nurseImage2=null,nurseImage3=null,nurseImage4=null,nurseImage5=null;
	/**
	 * First and last name joined by one space; slots are matched against this string, ignoring
	 * case, rather than by user ID.
	 */
	private String userFullName="";
	/**
	 * bedPosition is the pending 1-based slot, or -1 for a pending release; originalPosition is
	 * the slot refreshScreen found holding the user, and stays -2 when the user holds none, so any
	 * real choice differs from it.
	 */
	private int bedPosition=-2,originalPosition=-2;
	private Dialog secondaryNurseSelectionDialog =null;
	private Button cancel=null,save=null;
	/**
	 * Indexes into BedAssignmentSecondaryActivityNew.bedGroupList, read from the intent extras; -1
	 * when an extra is missing.
	 */
	private int groupIndex=-1,bedIndex=-1;
	/**
	 * Set after a successful server update or after the primary-selection notice; the message
	 * dialog's OK button closes the screen only when this is set, and finish copies the position
	 * onto the bed only then.
	 */
	private boolean isBedUpdated=false;
	private Intent pushServiceIntent=null;
	
	/**
	 * Outside demo mode, and only when the receiver thread is not running, starts the push client
	 * service and then marks the bound service online. startService returns null when no matching
	 * service is found, and in that case the start is tried once more. setStatus goes through the
	 * service's remote interface, which is why RemoteException is caught on its own.
	 */
	public void checkPushService()
	{
		try
		{
			if(!TorvevikAlertApplication.settings.isDemo&&!TorvevikAlertUtils.isReceiverThreadStarted()){
				pushServiceIntent = new Intent(getApplicationContext(),TorvevikPushClientService.class);
				if (null == startService(pushServiceIntent)) {
					startService(pushServiceIntent);
				}
				if(TorvevikAlertApplication.iTorvevikPushClientService!=null){
					TorvevikAlertApplication.iTorvevikPushClientService
					.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
				}
			}
		}
		catch(RemoteException remoteEx)
		{
			if(TorvevikAlertApplication.torvevikLogger!=null){
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("RemoteException in " +
						"while starting Client Service", "SecondaryNurseSelectionActivity", 
						"checkPushService()", remoteEx);
			}
		}catch(Exception exc)
		{
			if(TorvevikAlertApplication.torvevikLogger!=null){
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in " +
						"Push Client Service", "SecondaryNurseSelectionActivity", 
						"checkPushService()", exc);
			}
		}
	}
	/**
	 * Looks up the five slot rows, their name labels and profile images, the two buttons and the
	 * room label. It must run after setContentView and before initParams, which writes roomNumber.
	 */
	public void intiUI()
	{
		try{
			nurse1=(TextView)findViewById(R.id.txtSecondaryNurseName1);
			nurse2=(TextView)findViewById(R.id.txtSecondaryNurseName2);
			nurse3=(TextView)findViewById(R.id.txtSecondaryNurseName3);
			nurse4=(TextView)findViewById(R.id.txtSecondaryNurseName4);
			nurse5=(TextView)findViewById(R.id.txtSecondaryNurseName5);
			
			nurseImage1=(ImageView)findViewById(R.id.ivUserProfile1);
			nurseImage2=(ImageView)findViewById(R.id.ivUserProfile2);
			nurseImage3=(ImageView)findViewById(R.id.ivUserProfile3);
			nurseImage4=(ImageView)findViewById(R.id.ivUserProfile4);
			nurseImage5=(ImageView)findViewById(R.id.ivUserProfile5);
			
			llNurse1=(RelativeLayout)findViewById(R.id.llSecondaryNurse1);
			llNurse2=(RelativeLayout)findViewById(R.id.llSecondaryNurse2);
			llNurse3=(RelativeLayout)findViewById(R.id.llSecondaryNurse3);
			llNurse4=(RelativeLayout)findViewById(R.id.llSecondaryNurse4);
			llNurse5=(RelativeLayout)findViewById(R.id.llSecondaryNurse5);
			
			save=(Button)findViewById(R.id.btnSave);
			cancel=(Button)findViewById(R.id.btnCancel);
			roomNumber=(TextView)findViewById(R.id.txtRoomNumber);
	    }catch(Exception ex)
	    {
	    		if(TorvevikAlertApplication.torvevikLogger!=null){
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while initiating UI", 
						"SecondaryNurseSelectionActivity", "initUI()", ex);
		    }
	    }
	}
	private TextView roomNumber=null;
	/**
	 * Reads the group and bed indexes from the intent and picks the bed: the newer assignment
	 * screen's selectedBedInfo wins over the older screen's secondaryBed, and if neither is set
	 * closeActivity finishes the screen.
	 */
	public void initParams()
	{
		try{
			
			groupIndex=getIntent().getIntExtra("GroupIndex", -1);
			bedIndex=getIntent().getIntExtra("BedIndex", -1);
			Log.d("SSN","GroupIndex="+groupIndex+" BedIndex="+bedIndex);
			userFullName=TorvevikAlertApplication.loginUser.userFirstName+" "+TorvevikAlertApplication.loginUser.userLastName;
			if(BedAssignmentSecondaryActivityNew.selectedBedInfo!=null)
				bed=BedAssignmentSecondaryActivityNew.selectedBedInfo;
			else if(BedAssignmentSecondaryActivity.secondaryBed!=null)
				bed=BedAssignmentSecondaryActivity.secondaryBed;
			else
				closeActivity();
			// bedPosition starts at the bed's stored position, so getBedPosition reads the slot
			// labels unless that stored position is -1.
			bedPosition=bed.position;
			roomNumber.setText(""+bed.bedNumber);
			
			// Demo mode always offers all five slots; otherwise the count comes from settings.
			// There are only five slot views.
			if(TorvevikAlertApplication.settings.isDemo)
			{
				TorvevikAlertApplication.settings.maxSecondaryNurseSupported=5;
			}
		}catch(Exception ex)
		{
			if(TorvevikAlertApplication.torvevikLogger!=null){
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while initiating UI", 
						"SecondaryNurseSelectionActivity", "initParams()", ex);
			}
		}
	}
	/**
	 * The order of steps matters: views must be bound before initParams writes the room number,
	 * and refreshScreen needs both the bed and the views and sets originalPosition, which Save
	 * compares against. An exception in any step is logged and leaves the screen only partly set
	 * up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.screen_secondary_nurse_selection);
			messageHandler.setInvalidSessionListener(this);
			messageHandler.setNetworkErrorListener(this);
			
			if(TorvevikAlertApplication.torvevikLogger!=null){
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Showing secondary nurse selection", 
						"SecondaryNurseSelectionActivity", "onCreate()");
			}
			checkPushService();
			intiUI();
			initParams();
			// Rows pass a 0-based index to onLevelClick, while positions stored on the bed are
			// 1-based, so row index n stands for position n+1.
			llNurse1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onLevelClick(0);
				}
			});

			llNurse2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onLevelClick(1);
				}
			});

			llNurse3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onLevelClick(2);
				}
			});

			llNurse4.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onLevelClick(3);
				}
			});

			llNurse5.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onLevelClick(4);
				}
			});

			refreshScreen();
			
			// Save computes the chosen position. Only when it is non-zero and differs from the
			// starting slot does it update the local data and start the server call; otherwise it
			// shows "No change in assignment".
			save.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						bedPosition=getBedPosition();

						// 0 means no label shows the user and the bed had no secondary assignment;
						// a value equal to originalPosition means the user ended where they
						// started. Example: the user starts in slot 2 and moves to slot 4,
						// getBedPosition returns 4, and since 4 != 2 the update runs.
						if(bedPosition!=0&&originalPosition!=bedPosition)
						{
 							bed.position=bedPosition;

							// The shared group list is changed here, before the server answers, so
							// the list the previous screen shows already holds the new choice.
							if (BedAssignmentSecondaryActivityNew.bedGroupList != null) 
							{
								// -1 is a release: the entry loses its secondary assignment but
								// stays marked as selected.
								if(bedPosition==-1)
								{
									BedAssignmentSecondaryActivityNew.bedGroupList.get(groupIndex).
											bedList.get(bedIndex).position=-1;
									BedAssignmentSecondaryActivityNew.bedGroupList.get(groupIndex).
											bedList.get(bedIndex).isSecondaryNurseAssigned=false;
									BedAssignmentSecondaryActivityNew.bedGroupList.get(groupIndex).
											bedList.get(bedIndex).isSecondarySelected=true;

								}
								else
								{
									BedAssignmentSecondaryActivityNew.bedGroupList.get(groupIndex).
											bedList.get(bedIndex).position=bed.position;
									BedAssignmentSecondaryActivityNew.bedGroupList.get(groupIndex).
											bedList.get(bedIndex).isSecondaryNurseAssigned=true;
									BedAssignmentSecondaryActivityNew.bedGroupList.get(groupIndex).
											bedList.get(bedIndex).isSecondarySelected=true;
								}
								
								// updateStringCollection gets the pipe-separated ID and name
								// strings, the new position and the user's name. A result of
								// exactly two strings (updated IDs, updated names) is applied;
								// anything else is treated as a failure and shown to the user.
								TorvevikAlertUtils alertUtils=new TorvevikAlertUtils();
								String[] names= alertUtils.updateStringCollection(
										BedAssignmentSecondaryActivityNew.bedGroupList.get(groupIndex).
										bedList.get(bedIndex).secondaryNurseIDCollection, 
										BedAssignmentSecondaryActivityNew.bedGroupList.get(groupIndex).
										bedList.get(bedIndex).secondaryNurseNameCollection, 
										bedPosition, userFullName);
								if(names!=null&&names.length==2)
								{
									BedAssignmentSecondaryActivityNew.bedGroupList.get(groupIndex).
									bedList.get(bedIndex).secondaryNurseIDCollection=names[0]+"";
									BedAssignmentSecondaryActivityNew.bedGroupList.get(groupIndex).
									bedList.get(bedIndex).secondaryNurseNameCollection=names[1]+"";
									
									// The pipe is escaped because split takes a regex. Each array
									// must hold at least maxSecondaryNurseSupported entries, and
									// String.split drops trailing empty entries, so a short array
									// raises an exception that the catch around this handler logs.
									String[] ids=names[0].split("\\|");
									String[] new_names=names[1].split("\\|");
									ArrayList<String> nursenames=new ArrayList<String>();
									
									// Rebuilds the display names slot by slot: a slot whose ID
									// equals the logged-in user's ID shows the user's own full
									// name, and the others keep the returned name. Example: with
									// user ID 12 and IDs "7|12|3|9|4", the second entry becomes
									// the user's name.
									for(int n=0;n<TorvevikAlertApplication.settings.maxSecondaryNurseSupported;n++)
									{
										if(ids[n].trim().equalsIgnoreCase(TorvevikAlertApplication.loginUser.userID+""))
										{
											nursenames.add(TorvevikAlertApplication.loginUser.userFirstName+" "+
													TorvevikAlertApplication.loginUser.userLastName);
										}
										else
											nursenames.add(new_names[n]+"");
									}
									
									BedAssignmentSecondaryActivityNew.bedGroupList.get(groupIndex).
									bedList.get(bedIndex).secondaryNurseNames=nursenames;
								}
								else
								{
									if(TorvevikAlertApplication.torvevikLogger!=null)
										TorvevikAlertApplication.torvevikLogger.writeErrorLog( 
												"Exception while updating bed group collection ", 
												"SecondaryNurseSelectinActivity", "onCreate():onSave()");
									isBedUpdated=false;
									showDialog("Failed to update secondary assignment");
								}
							}
	
							// An earlier request that is still running is cancelled first; a
							// cancelled AsyncTask reports through onCancelled instead of
							// onPostExecute, so only the new request shows a result.
							if(updateBedAssignmentTask!=null)
							{
								updateBedAssignmentTask.cancel(true);
								updateBedAssignmentTask=null;
							}
							updateBedAssignmentTask=new UpdateBedAssignmentTask();
							// doInBackground ignores its arguments and reads bed directly.
							updateBedAssignmentTask.execute(new Void[]{null,null});
						}
						else
						{
							isBedUpdated = false;
							showDialog("No change in assignment");
						}
					}catch(Exception ex)
					{
						if(TorvevikAlertApplication.torvevikLogger!=null){
							TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while saving assignments", 
									"SecondaryNurseSelectionActivity", "onCreate():saveClick()", ex);
						}
					}
				}
			});
			
			// Cancel clears the previous screen's secondary-selection flag and leaves without
			// saving.
			cancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BedAssignmentSecondaryActivityNew.isSecondarySelected=false;
					closeActivity();
				}
			});
		}
		catch(Exception ex)
		{
			if(TorvevikAlertApplication.torvevikLogger!=null){
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while display secondary nurse assignments", 
						"SecondaryNurseSelectionActivity", "onCreate()", ex);
			}
		}
	}

	
	
	/***
	 * Updates the UI before displaying
	 */
	public void refreshScreen() {
		// The placeholder layout is replaced in every case; loop indexes above 4 fall through to
		// default because only five slots exist.
		RelativeLayout rl = new RelativeLayout(this);
		// Each slot gets one of three looks. The user's own slot gets the unassign icon, white
		// text and green, and sets originalPosition to its 1-based number. Another nurse's slot
		// gets the profile icon, grey text and black. An empty name hides the icon.
		// bed.secondaryNurseNames needs an entry for every slot shown.
		for (int n = 0; n < TorvevikAlertApplication.settings.maxSecondaryNurseSupported; n++) {
			switch (n) {
			case 0:
				rl = llNurse1;
				nurse1.setText(""+bed.secondaryNurseNames.get(0).toString());
				if (bed.secondaryNurseNames.get(0).toString().equalsIgnoreCase(""+userFullName)) {
					nurseImage1.setBackgroundResource(R.drawable.image_unassign);
					nurse1.setTextColor(Color.WHITE);
					// If the user's name appears in several slots, the last one wins, because
					// later cases overwrite originalPosition.
					originalPosition=1;
					rl.setBackgroundColor(Color.GREEN);
				} else if(!bed.secondaryNurseNames.get(0).toString().equalsIgnoreCase("")) {
					nurseImage1.setBackgroundResource(R.drawable.ic_profile);
					nurse1.setTextColor(Color.GRAY);
					rl.setBackgroundColor(Color.BLACK);
				}
				else{
					nurseImage1.setVisibility(View.INVISIBLE);
					rl.setBackgroundColor(Color.BLACK);
				}
				break;
			case 1:
				rl = llNurse2;
				nurse2.setText(""+bed.secondaryNurseNames.get(1).toString());
				if (bed.secondaryNurseNames.get(1).toString().equalsIgnoreCase(""+userFullName)) {
					nurseImage2.setBackgroundResource(R.drawable.image_unassign);
					nurse2.setTextColor(Color.WHITE);
					originalPosition=2;
					rl.setBackgroundColor(Color.GREEN);
				} else if(!bed.secondaryNurseNames.get(1).toString().equalsIgnoreCase("")) {
					nurseImage2.setBackgroundResource(R.drawable.ic_profile);
					nurse2.setTextColor(Color.GRAY);
					rl.setBackgroundColor(Color.BLACK);
				}
				else{
					nurseImage2.setVisibility(View.INVISIBLE);
					rl.setBackgroundColor(Color.BLACK);
				}
				break;
			case 2:
				rl = llNurse3;
				nurse3.setText(""+bed.secondaryNurseNames.get(2).toString());
				if (bed.secondaryNurseNames.get(2).toString().equalsIgnoreCase(""+userFullName)) {
					nurseImage3.setBackgroundResource(R.drawable.image_unassign);
					nurse3.setTextColor(Color.WHITE);
					originalPosition=3;
					rl.setBackgroundColor(Color.GREEN);
				} else if(!bed.secondaryNurseNames.get(2).toString().equalsIgnoreCase("")) {
					nurseImage3.setBackgroundResource(R.drawable.ic_profile);
					nurse3.setTextColor(Color.GRAY);
					rl.setBackgroundColor(Color.BLACK);
				}
				else{
					nurseImage3.setVisibility(View.INVISIBLE);
					rl.setBackgroundColor(Color.BLACK);
				}
				break;
			case 3:
				rl = llNurse4;
				nurse4.setText(""+bed.secondaryNurseNames.get(3).toString());
				if (bed.secondaryNurseNames.get(3).toString().equalsIgnoreCase(""+userFullName)) {
					nurseImage4.setBackgroundResource(R.drawable.image_unassign);
					nurse4.setTextColor(Color.WHITE);
					originalPosition=4;
					rl.setBackgroundColor(Color.GREEN);
				} else if(!bed.secondaryNurseNames.get(3).toString().equalsIgnoreCase("")) {
					nurseImage4.setBackgroundResource(R.drawable.ic_profile);
					nurse4.setTextColor(Color.GRAY);
					rl.setBackgroundColor(Color.BLACK);
				}
				else{
					nurseImage4.setVisibility(View.INVISIBLE);
					rl.setBackgroundColor(Color.BLACK);
				}
				
				break;
			case 4:
				rl = llNurse5;
				nurse5.setText(""+bed.secondaryNurseNames.get(4).toString());
				if (bed.secondaryNurseNames.get(4).toString().equalsIgnoreCase(""+userFullName)) {
					nurseImage5.setBackgroundResource(R.drawable.image_unassign);
					nurse5.setTextColor(Color.WHITE);
					originalPosition=5;
					rl.setBackgroundColor(Color.GREEN);
				} else if(!bed.secondaryNurseNames.get(4).toString().equalsIgnoreCase("")) {
					nurseImage5.setBackgroundResource(R.drawable.ic_profile);
					nurse5.setTextColor(Color.GRAY);
					rl.setBackgroundColor(Color.BLACK);
				}
				else{
					nurseImage5.setVisibility(View.INVISIBLE);
					rl.setBackgroundColor(Color.BLACK);
				}
				break;
			default:
				break;
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}	
	
	/**
	 * Clearing the menu every time it is prepared keeps this screen free of menu items.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		 menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	
	/**
	 * Dismisses any open dialogs, then drops the static bed and the newer screen's selectedBedInfo
	 * so that a later opening starts from a fresh selection. It still finishes if this cleanup
	 * throws.
	 */
	@Override
	public void closeActivity() {
		try{
			
			if(secondaryNurseSelectionDialog!=null&&secondaryNurseSelectionDialog.isShowing())
				secondaryNurseSelectionDialog.dismiss();
			if(progressDialog!=null&&progressDialog.isShowing())
				progressDialog.dismiss();
			if(MessageHandler.dlg!=null&&MessageHandler.dlg.isShowing())
				MessageHandler.dlg.dismiss();
			
			bed=null;
			BedAssignmentSecondaryActivityNew.selectedBedInfo=null;
		}
		catch(Exception ex)
		{
			if(ex!=null)
				Log.e("Error", "Error occured while closing Secondary Nurse Selection screen "+ex.toString());
			
		}
		finish();
	}
	
	
	/**
	 * Repeats the dialog dismissals so that a finish not started by closeActivity also leaves no
	 * dialog attached to the closing window. The result code 9191 is set whether or not anything
	 * was saved.
	 */
	@Override
	public void finish() {
		try {
			if(secondaryNurseSelectionDialog!=null&&secondaryNurseSelectionDialog.isShowing())
				secondaryNurseSelectionDialog.dismiss();
			if(progressDialog!=null&&progressDialog.isShowing())
				progressDialog.dismiss();
			if(MessageHandler.dlg!=null&&MessageHandler.dlg.isShowing())
				MessageHandler.dlg.dismiss();
			
			// A changed position is copied onto the shared BedInfo after a completed update,
			// before the reference is dropped.
			if (isBedUpdated && bedPosition != 0 && originalPosition != bedPosition) {
				bed.position = bedPosition;
				bed.isSecondarySelected = true;
			}
			
			bed=null;
			isBedUpdated=false;
			setResult(9191);
			
		} catch (Exception ex) {
			if (ex != null)
				Log.e("Error", " Error occured while finishing Secondary Nurse Selection screen "
						+ ex.getMessage());
		}
		super.finish();
	}
	
	/***
	 * Shows a message dialog with the given text
	 */
	public void showDialog(final String message)
	{
		// Only one message dialog exists at a time: a showing one is dismissed and replaced by a
		// new one built from dialog_secondary_nurse_message.
		try
		{
			
			if(secondaryNurseSelectionDialog!=null&&secondaryNurseSelectionDialog.isShowing())
			{
				secondaryNurseSelectionDialog.dismiss();
				secondaryNurseSelectionDialog=null;
			}
			secondaryNurseSelectionDialog=new Dialog(this);
			secondaryNurseSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			secondaryNurseSelectionDialog.setContentView(R.layout.dialog_secondary_nurse_message);
			
			TextView msg=(TextView)secondaryNurseSelectionDialog.findViewById(R.id.txtMessage);
			msg.setText(""+message);
			
			Button messageOk=(Button)secondaryNurseSelectionDialog.findViewById(R.id.messageOk);
			messageOk.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					secondaryNurseSelectionDialog.dismiss();
					// After a successful update or the primary-selection notice, OK closes the
					// screen; after a failure or a network error the screen stays open so the user
					// can try again.
					if(!WSClient.isNetworkError)
					{
						if(isBedUpdated)
		 					closeActivity();
					}
				}
			});
			// Showing a dialog on an activity that is finishing can fail with a window-token
			// error, so the dialog is shown only while the activity is alive.
			if(!isFinishing())
				secondaryNurseSelectionDialog.show();
			}catch(Exception ex)
			{
				if(TorvevikAlertApplication.torvevikLogger!=null){
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while displaying message", 
							"SecondaryNurseSelectionActivity", "showMessage()", ex);
				}
			}
		}
	
	
	
	/**
	 * Handles a tap on slot arg (0-based) by repainting rows and setting bedPosition; nothing is
	 * saved until Save. If the user is already primary for this bed, a notice is shown instead,
	 * and isBedUpdated is set so that its OK button closes the screen.
	 */
	public void onLevelClick(int arg) {
		try {
			if (bed.isPrimarySelected)
			{
				isBedUpdated=true;
				showDialog("You are already selected primary to assign for this bed");
			}
			else {
				// The tapped slot must be one of the offered ones, and the bed must carry a name
				// list.
				if (TorvevikAlertApplication.settings.maxSecondaryNurseSupported > arg 
						&& bed != null && bed.secondaryNurseNames != null
						&& bed.secondaryNurseNames.size() >= arg ) {
					TextView t = new TextView(getApplicationContext());
					RelativeLayout rl = new RelativeLayout(this);
					boolean flag=false;
					switch (arg) {
					case 0:
						t = nurse1;
						rl = llNurse1;
						break;
					case 1:
						t = nurse2;
						rl = llNurse2;
						break;
					case 2:
						t = nurse3;
						rl = llNurse3;
						break;
					case 3:
						t = nurse4;
						rl = llNurse4;
						break;
					case 4:
						t = nurse5;
						rl = llNurse5;
						break;

					default:
						break;
					}
					// Tap on the slot the user held when the screen opened. The first tap marks a
					// release (red, bedPosition -1); the next tap restores the green slot and the
					// bed's stored position. Every other row is repainted from the bed data.
					// Example: the user in slot 3 taps it, the row turns red and Save sends -1.
					if(bed.secondaryNurseNames.get(arg).toString().equalsIgnoreCase(""+userFullName) )
					{
						if(t.getText().toString().equalsIgnoreCase(""+userFullName)&&bedPosition!=-1)
						{
							bedPosition=-1;
							rl.setBackgroundColor(Color.RED);
							t.setBackgroundColor(Color.RED);
						}
						else
						{
							t.setText(""+userFullName);  
							t.setTextColor(Color.WHITE);
							bedPosition=bed.position;
							rl.setBackgroundColor(Color.GREEN);
							t.setBackgroundColor(Color.GREEN);
						}
						
					TextView t2=new TextView(getApplicationContext());
					for(int n=0;n<TorvevikAlertApplication.settings.maxSecondaryNurseSupported;n++)
					{	
						if(n!=arg)
						{
							switch(n)
							{
							case 0:
								t2=nurse1;
								rl = llNurse1;
								break;
								
							case 1:
								t2 = nurse2;
								rl = llNurse2;
								break;
								
							case 2:
								t2 = nurse3;
								rl = llNurse3;
								break;
								
							case 3:
							 	t2 = nurse4;
								rl = llNurse4;
								break;
								
							case 4:
								t2 = nurse5;
								rl = llNurse5;
								break;
								
							default:
								break;
							}
							t2.setText(""+bed.secondaryNurseNames.get(n).toString());  
							t2.setTextColor(Color.WHITE);
							rl.setBackgroundColor(Color.BLACK);
							t2.setBackgroundColor(Color.BLACK);
						}
					}
				}
				else
				{
					// Tap on any other slot: every row is visited, and the tapped row toggles
					// between showing the user's name (a move to arg+1) and its own name (undoing
					// that move).
					if(!bed.secondaryNurseNames.get(arg).toString().equalsIgnoreCase(""+userFullName))
					{
						TextView t1=new TextView(getApplicationContext());
						RelativeLayout rl1=new RelativeLayout(this);
						
						for(int n=0;n<TorvevikAlertApplication.settings.maxSecondaryNurseSupported;n++)
						{
							switch(n)
							{
							case 0:
								t1 = nurse1;
								rl1 = llNurse1;
								break;
							case 1:
								t1 = nurse2;
								rl1 = llNurse2;
								break;
							case 2:
								t1 = nurse3;
								rl1 = llNurse3;
								break;
							case 3:
								t1 = nurse4;
								rl1 = llNurse4;
								break;
							case 4:
								t1 = nurse5;
								rl1 = llNurse5;
								break;
							default:
								break;
							}
							
							if(n==arg)
							{
								// Second tap on a row that already shows the user undoes the move.
								// bedPosition returns to originalPosition, and if the bed has an
								// assignment, the user's original slot is repainted green and
								// bed.position is set to its 1-based number; flag records that
								// repaint.
								if(t1.getText().toString().equalsIgnoreCase(""+userFullName))
								{
									t1.setText(""+bed.secondaryNurseNames.get(n).toString());
									t1.setTextColor(Color.WHITE);
									rl1.setBackgroundColor(Color.BLACK);
									t1.setBackgroundColor(Color.BLACK);
									bedPosition=originalPosition;
									
									if(bed.isSecondaryNurseAssigned)
									{
										for(int j=0;j<TorvevikAlertApplication.settings.maxSecondaryNurseSupported;j++)
										{
											if(arg!=j&&bed.secondaryNurseNames.get(j).toString().equalsIgnoreCase(""+userFullName))
											{
												bed.position=j+1;
												flag=true;
												switch(j)
												{
												
												case 0:
													nurse1.setText(""+bed.secondaryNurseNames.get(0).toString());
													nurse1.setTextColor(Color.WHITE);
													nurse1.setBackgroundColor(Color.GREEN);
													llNurse1.setBackgroundColor(Color.GREEN);
												break;
												case 1:
													nurse2.setText(""+bed.secondaryNurseNames.get(1).toString());
													nurse2.setTextColor(Color.WHITE);
													nurse2.setBackgroundColor(Color.GREEN);
													llNurse2.setBackgroundColor(Color.GREEN);
													break;
												case 2:
													nurse3.setText(""+bed.secondaryNurseNames.get(2).toString());
													nurse3.setTextColor(Color.WHITE);
													nurse3.setBackgroundColor(Color.GREEN);
													llNurse3.setBackgroundColor(Color.GREEN);
													break;
												case 3:
													nurse4.setText(""+bed.secondaryNurseNames.get(3).toString());
													nurse4.setTextColor(Color.WHITE);
													nurse4.setBackgroundColor(Color.GREEN);
													llNurse4.setBackgroundColor(Color.GREEN);
													break;
												case 4:
													nurse5.setText(""+bed.secondaryNurseNames.get(4).toString());
													nurse5.setTextColor(Color.WHITE);
													nurse5.setBackgroundColor(Color.GREEN);
													llNurse5.setBackgroundColor(Color.GREEN);
													break;
												default:
													break;
												}
											}
										}
									}
								}
								else
								{
									// First tap shows the user here and blanks the user's original
									// slot. Example: the user in slot 2 taps slot 4 (arg 3), so
									// bedPosition becomes 4, slot 4 shows the user on green, and
									// slot 2 turns blank and black; getBedPosition then finds the
									// name only in slot 4.
									t1.setText(""+userFullName);
									rl1.setBackgroundColor(Color.GREEN);
									t1.setBackgroundColor(Color.GREEN);
									t1.setTextColor(Color.WHITE);
									bedPosition=arg+1;
									for(int j=0;j<TorvevikAlertApplication.settings.maxSecondaryNurseSupported;j++)
									{
										if(arg!=j&&bed.secondaryNurseNames.get(j).toString().equalsIgnoreCase(""+userFullName))
										{
											switch(j)
											{
											case 0:
												nurse1.setText("");
												llNurse1.setBackgroundColor(Color.BLACK);
												break;
											case 1:
												nurse2.setText("");
												llNurse2.setBackgroundColor(Color.BLACK);
												break;
											case 2:
												nurse3.setText("");
												llNurse3.setBackgroundColor(Color.BLACK);
												break;
											case 3:
												nurse4.setText("");
												 llNurse4.setBackgroundColor(Color.BLACK);
												break;
											case 4:
												nurse5.setText("");
												llNurse5.setBackgroundColor(Color.BLACK);
												break;
											default:
												break;
											}
																					
										}
									}
								}
							}
							else
							{
								// The user's original slot, reached as a row that was not tapped:
								// bedPosition is set to the tapped slot, and its background turns
								// black unless the undo branch has just repainted it, in which
								// case flag is used up instead.
								if(n!=arg&&bed.secondaryNurseNames.get(n).toString().equalsIgnoreCase(""+userFullName))
								{
									bedPosition=arg+1;
									if(!flag&&t1.getText().toString().equalsIgnoreCase(""+userFullName))
									{
										bedPosition=arg+1;
										t1.setBackgroundColor(Color.BLACK);
										rl1.setBackgroundColor(Color.BLACK);
									}
									if(flag)
										flag=false;
								}
								else
								{
									// Any other row is reset to the name held in the bed data.
									t1.setText(""+bed.secondaryNurseNames.get(n).toString());
									t1.setTextColor(Color.WHITE);
									t1.setBackgroundColor(Color.BLACK);
									rl1.setBackgroundColor(Color.BLACK);
								}
							}
						}
					}
				}
				}
			}
		}catch(Exception ex)
		{
			if(TorvevikAlertApplication.torvevikLogger!=null){
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while selection of secondary levels", 
						"SecondaryNurseSelectionActivity", "onLevelClick()", ex);
			}
		}
		
	}
	
	
	/***
	 * Returns the position for the bed corresponding to the selected nurse
	 */
	public int getBedPosition() {
		// Reads the choice back from the labels: the first slot whose text equals the user's name,
		// as 1 to 5. A pending release (bedPosition -1) returns -1 without reading them. When no
		// label matches, a bed with a secondary assignment gives -1 and one without gives 0, which
		// Save treats as no change.
		int pos = -1;
		Log.d("testbed","Content="+nurse1.getText().toString());
		if (bedPosition != -1) {
			if(nurse1.getText().toString().equalsIgnoreCase(""+userFullName))
				pos=1;
			else if(nurse2.getText().toString().equalsIgnoreCase(""+userFullName))
				pos=2;
			else if(nurse3.getText().toString().equalsIgnoreCase(""+userFullName))
				pos=3;
			else if(nurse4.getText().toString().equalsIgnoreCase(""+userFullName))
				pos=4;
			else if(nurse5.getText().toString().equalsIgnoreCase(""+userFullName))
				pos=5;
				else if (bed.isSecondaryNurseAssigned) {
	
					if(nurse1.getText().toString().equalsIgnoreCase(""+userFullName))
						pos=1;
					else if(nurse2.getText().toString().equalsIgnoreCase(""+userFullName))
						pos=2;
					else if(nurse3.getText().toString().equalsIgnoreCase(""+userFullName))
						pos=3;
					else if(nurse4.getText().toString().equalsIgnoreCase(""+userFullName))
						pos=4;
					else if(nurse5.getText().toString().equalsIgnoreCase(""+userFullName))
						pos=5;
					
				} else {
					pos = 0;
				}
			}

		return pos;
	}
	
	
	/**
	 * Task to update secondary bed assignment
	 */
	private class UpdateBedAssignmentTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * Runs on the UI thread before the request and shows the progress dialog inherited from
		 * MainActivity.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Dialog dialog.progressDialog must leave progressDialog set, since the next line uses it.
			showDialog(TorvevikConstants.dialog.progressDialog);
			progressDialog.setMessage("Changing assignment...");
		}

		/**
		 * Runs off the UI thread and sends the bed ID together with the position Save has just set
		 * on bed, passing along the inherited progress dialog and message handler; the returned
		 * string decides the outcome in onPostExecute.
		 */
		@Override
		protected String doInBackground(Void... arg0) {
			
			if (TorvevikAlertApplication.torvevikLogger != null){
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Updating secondary nurse assignment for Bed="+bed.bedNumber+" Positions="+bed.position ,
										"SecondaryNurseSelectionActivity:UpdateBedAssignmentTask", 
										"doInBackground()");
			}
							
			return new WSClient(SecondaryNurseSelectionActivity.this).doUpdateSecondaryBedAssignment(progressDialog,messageHandler,bed.bedID,bed.position);
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			try {
				
				if (progressDialog != null && progressDialog.isShowing())
					dismissDialog(TorvevikConstants.dialog.progressDialog);
				
				super.onPostExecute(result);
				// Only SUCCESS, compared ignoring case, counts as a change. It clears
				// isSecondarySelected on the bed and sets isBedUpdated so that the message's OK
				// button closes the screen.
				if (result.equalsIgnoreCase("SUCCESS")) {
					bed.isSecondarySelected=false;
					isBedUpdated=true;
					showDialog("You have successfully changed the assignment");
				} else {
					isBedUpdated=false;
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Failed to update bed assignments " +
							"isServerError="+WSClient.isServerError+" isNetworkError="+WSClient.isNetworkError,
							"SecondaryNurseSelectionActivity:UpdateBedAssignmentTask", 
							"onPostExcecute()");
					
					// When WSClient flags a server error, or this task was cancelled, no failure
					// message is shown from here.
					if (!WSClient.isServerError&&isCancelled()==false)
					{
						isBedUpdated=false;
						showDialog("Failed to update assignment");
					}
				}
				if(progressDialog!=null&&progressDialog.isCancel&&progressDialog.isShowing())
					progressDialog.dismiss();
			}
			
			catch(Exception exc)
			{
				if(TorvevikAlertApplication.torvevikLogger!=null){
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured whilte updating secondary bed assignment", 
							"SecondaryNurseSelectionActivity:UpdateBedAssignmentTask", "onPostExecute()", exc);
				}
			}
			
		}
	}
	
	
	
}
