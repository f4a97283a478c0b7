/*
 * Shows the bed groups for a unit in an expandable list and lets the user mark beds and whole bed
 * groups for secondary assignment or unassignment, then sends those changes to the server. The
 * list is downloaded in the background into the static bedGroupList, and selections pile up in the
 * static maps bedMap and bedGroupMap through the BedInterface callbacks. Save sends the bed
 * changes first and, when they succeed, chains the group changes, then reloads the list. onCreate
 * must run initUI before initParams, because initParams may attach an adapter to bedGroupView at
 * once. finish and closeActivity null the static state so the next instance downloads afresh.
 */
package com.torvevik.alert.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.BedGroupInfo;
import com.torvevik.alert.entity.BedInfo;
import com.torvevik.alert.interfaces.BedInterface;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.util.ExpandableBedAdapter;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen for secondary bed assignment; it receives the per-bed and per-group selection callbacks
 * through BedInterface and turns them into server updates.
 */
@SuppressLint("UseSparseArrays")
public class BedAssignmentSecondaryActivityNew extends MainActivity implements OnItemClickListener,BedInterface{

	/**
	 * Found in initUI; every adapter rebuild (initParams, onResume, download result) sets its
	 * adapter, so initUI has to run first.
	 */
	private ExpandableListView bedGroupView = null;
	public static BedInfo secondaryBed = null;
	/**
	 * Set by viewSecondaryNurseSelection just before the nurse selection screen opens; nulled in
	 * finish and closeActivity.
	 */
	public static BedInfo selectedBedInfo = null;
	/**
	 * Cached bed groups kept across instances: when null, initParams downloads them, otherwise it
	 * reuses them as they are. Only a non-empty download result replaces it.
	 */
	public static ArrayList<BedGroupInfo> bedGroupList = null;
	/**
	 * Pending bed changes keyed by position id: 0 means assign, -1 means unassign, and a missing
	 * key means no change. Created lazily by the callbacks and nulled after a successful save.
	 */
	public static HashMap<Integer, Integer> bedMap = null;
	private ExpandableBedAdapter bedAdapter = null;
	/**
	 * Reset to empty in initParams and passed to the bed group download.
	 */
	private String unitId = "";
	/**
	 * Raised when the nurse selection screen opens so that the next onResume rebuilds the adapter
	 * once and then lowers it.
	 */
	public static boolean isSecondarySelected = false;
	/**
	 * This first instance is never executed: downloadBedGroupList cancels whatever is stored here
	 * and replaces it with a fresh task.
	 */
	private DownloadBedGroupListTask downloadBedGroupList = new DownloadBedGroupListTask();
	private Button unAssignAllSecondary = null;
	private Button save = null;
	private Button cancel = null;
	private Dialog messageDialog = null;
	private Dialog unassignAllDialog = null;
	/**
	 * Pending bed group changes keyed by group position: true means assign as secondary, false
	 * means unassign, and a missing key means no change.
	 */
	public static HashMap<Integer, Boolean> bedGroupMap = null;
	/**
	 * Set when the download yields no groups; while it is true, the OK button of showDialog also
	 * closes the screen.
	 */
	private boolean isNoBedAvailable = false;
	
	/**
	 * Required by OnItemClickListener; clicks on list items do nothing here.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent reIntent) {

		// Code result.popToAlertHistory from a child screen is passed on to this screen's caller and this screen
		// closes too.
		switch (resultCode) {
		case TorvevikConstants.result.popToAlertHistory:
			setResult(TorvevikConstants.result.popToAlertHistory);
			finish();// finishing activity
			break;
		default:
			super.onActivityResult(requestCode, resultCode, reIntent);
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clears every item before the parent prepares the menu, so this screen shows only what
		// the parent adds back.
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * onClick event listener for OK button of AlertDialog that will be shown in
	 * case of exception occurrence.
	 * 
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
	 *      int)
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}

		// When none of the three WSClient error flags is set, the dialog is taken to report
		// something other than a network or server problem, so the screen finishes with the logout
		// result code for its caller. On a network or server error it only dismisses, and the user
		// stays on this screen.
		if (!(WSClient.isNetworkError || WSClient.isServerError || WSClient.isBedAssignmentNetworkError)) {
			dialog.dismiss();
			setResult(R.id.common_menu_logout);
			finish();
		} else {
			dialog.dismiss();
		}
	}

	/**
	 * Method to handle pause event of the activity.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Method to handle resume event of the activity. Logs out if the session
	 * has expired and refreshes the adapter after a secondary selection.
	 */
	@Override
	public void onResume() {
		try {
			// The flag is lowered before anything else so the logout runs once. System.exit(0)
			// then ends the process, so nothing after that block runs on this path.
			if (AlertHistoryActivity.isLogout) {
				TorvevikAlertApplication.torvevikLogger.writeDebugLog(
						"User session expired, logging out",
						"BedAssignmentSecondaryActivity", "onResume()");
				AlertHistoryActivity.isLogout = false;
				AlertHistoryActivity.closeNotoficationManager();
				this.finish();
				// Move to the login page
				final Intent intent = new Intent(this, LoginActivity.class);
				// NO_HISTORY keeps the login screen off the back stack, and CLEAR_TOP with
				// SINGLE_TOP reuses any login screen already in the task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				System.exit(0);
			}

			// Returning from nurse selection: the adapter is rebuilt from bedGroupList so the new
			// secondary shows. A plain resume skips this because the flag is false.
			if (isSecondarySelected) {
				isSecondarySelected = false;
				bedAdapter = new ExpandableBedAdapter(
						BedAssignmentSecondaryActivityNew.this, bedGroupList);
				bedGroupView.setAdapter(bedAdapter);
			}

		}

		catch (Exception exc) {
			if (exc != null) {
				Log.e("Error",
						"Exception while closing AlertHistoryMenu activity "
								+ exc.getMessage());
			}
		}

		// Called after the try block, so the parent resume still runs if the logout or the refresh
		// throws.
		super.onResume();

	}

	/**
	 * Cancel and user-cancelled loads end the screen here: the same cleanup as finish plus result
	 * code 1110. super.finish() is called directly, so the override below does not repeat the
	 * cleanup.
	 */
	@Override
	public void closeActivity() {
		try {
			bedGroupList = null;
			bedGroupMap = null;
			bedMap = null;
			selectedBedInfo = null;

			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
				MessageHandler.dlg.dismiss();
			}
			if (unassignAllDialog != null && unassignAllDialog.isShowing()) {
				unassignAllDialog.dismiss();
				unassignAllDialog = null;
			}

			TorvevikAlertApplication.torvevikLogger.writeDebugLog(
					"Closing Bed Assignment",
					"BedAssignmentSecondaryActivity", "CloseActivity()");
			// Only this path sets 1110; a plain finish() leaves the result as set earlier, if it
			// was set at all.
			setResult(1110);
		} catch (Exception exc) {
			if (exc != null)
				Log.e("Error", " Exception while closing bed assignment activity " + exc.toString());
		}
		// Runs even if the cleanup threw, so the screen always closes.
		super.finish();
	}

	/**
	 * Nulls the shared static state so the next instance downloads a fresh list, and dismisses any
	 * dialog still showing before the window goes away.
	 */
	@Override
	public void finish() {
		try {
			bedGroupList = null;
			bedGroupMap = null;
			bedMap = null;
			selectedBedInfo = null;

			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
				MessageHandler.dlg.dismiss();
			}
			if (unassignAllDialog != null && unassignAllDialog.isShowing()) {
				unassignAllDialog.dismiss();
				unassignAllDialog = null;
			}
		} catch (Exception exc) {
			if (exc != null)
				Log.e("Error", " Exception while closing bed assignment activity " + exc.toString());
		}
		super.finish();
	}

	/**
	 * Replaces any open messageDialog with a new one built on the given context. OK only
	 * dismisses, and unlike showDialog it shows even while the activity is finishing.
	 */
	@Override
	public void showMessage(Context context, String message) {
		try {
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}

			messageDialog = new Dialog(context);
			messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			messageDialog.setContentView(R.layout.dialog_bed_assignment_message);

			((TextView) messageDialog.findViewById(R.id.txtMessage)).setText(""
					+ message);
			((Button) messageDialog.findViewById(R.id.messageOk))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							messageDialog.dismiss();

						}
					});
			messageDialog.show();
		} catch (Exception e) {
			if (e != null)
				Log.e("Error",
						"Error while displaying message dialog BedAssignmentSecondaryActivityNew:showMessage()"
								+ e.getMessage());
		}
	}

	/**
	 * Takes a String, so it does not clash with Activity.showDialog(int), which the tasks use for
	 * the progress dialog. Any message already showing is replaced.
	 */
	public void showDialog(String message) {
		try {
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}
			messageDialog = new Dialog(BedAssignmentSecondaryActivityNew.this);
			messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			messageDialog.setContentView(R.layout.dialog_bed_assignment_message);

			((TextView) messageDialog.findViewById(R.id.txtMessage)).setText(""
					+ message);
			((Button) messageDialog.findViewById(R.id.messageOk))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							messageDialog.dismiss();
							// After a "no bed available" message, acknowledging it leaves the
							// screen, because there is nothing to assign.
							if (isNoBedAvailable) {
							closeActivity();
							}
						}
					});
			// Avoids showing a window on an activity that is already closing.
			if (!isFinishing())
				messageDialog.show();
		} catch (Exception exc) {
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error occured while showing bed assignment message",
						"BedAssignmentActivity", "showDialog()", exc);
		}
	}

	/**
	 * This method is used to initialize the parameters
	 */
	public void initParams() {
		try {
			isNoBedAvailable = false;
			TorvevikAlertApplication.settings.isNetworkError = false;
			unitId = "";

			// A null list means no cached data; an empty but non-null list would be shown as it
			// is, without a download.
			if(bedGroupList == null)
			{
				if (TorvevikAlertApplication.torvevikLogger != null)
					TorvevikAlertApplication.torvevikLogger.writeDebugLog(
							"Bed list is empty calling web service",
							"BedAssignmentSecondaryActivity", "initParams()");
				downloadBedGroupList();
			}
			else 
			{
				bedAdapter = new ExpandableBedAdapter(
						BedAssignmentSecondaryActivityNew.this, bedGroupList);
				bedGroupView.setAdapter(bedAdapter);
			}
		} catch (Exception exc) {
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error occured while upda",
						"BedAssignmentSecondaryActivity", "initParams()");
		}
	}

	/**
	 * Checks that the push receiver is alive and starts it if needed.
	 */
	public void checkPushService() {
		Intent pushIntent = null;

		try {

			if (!TorvevikAlertApplication.settings.isDemo) {

				if (TorvevikAlertApplication.iTorvevikPushClientService != null) {

					TorvevikAlertApplication.iTorvevikPushClientService
							.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
				}

				// Starts and binds the service only when the receiver thread is not running;
				// otherwise only the status is set above.
				if (!TorvevikAlertUtils.isReceiverThreadStarted()) {

					pushIntent = new Intent(getApplicationContext(),
							TorvevikPushClientService.class);

					ComponentName name = startService(pushIntent);

					// startService returns null when the service cannot be found, and one more
					// start is then tried with the same intent.
					if (name == null) {

						startService(pushIntent);
					}

					try {

						// Sets the status again in case the service interface is available after
						// the start; any failure here is ignored.
						if (TorvevikAlertApplication.iTorvevikPushClientService != null) {

							TorvevikAlertApplication.iTorvevikPushClientService
									.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
						}

					} catch (final Exception e) {
					}

					// Binds through the application context, so the binding is tied to the
					// application rather than to this activity's lifetime.
					getApplicationContext().bindService(pushIntent,
							TorvevikAlertApplication.pushClientServiceConnection,
							Context.BIND_AUTO_CREATE);
				}

				TorvevikAlertApplication.torvevikLogger
						.writeInfoLog(
								"Push Receiver has started to receive notifications",
								"BedAssignmentSecondaryActivityNew",
								"checkPushService()");
			}

		} catch (RemoteException e) {

			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Remote exception checking push service",
						"BedAssignmentSecondaryActivityNew",
						"checkPushService()", e);

		} catch (final Exception e) {
			Log.d("Notification",
					"Error while checking Push Service BedAssignmentSecondaryActivityNew:checkPushService()");

			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error occured in checking push service",
						"BedAssignmentSecondaryActivityNew",
						"checkPushService()", e);
		}
	}

	/**
	 * This method is used to initialize the UI
	 */
	public void initUI() {
		try {
			bedGroupView = (ExpandableListView) this
					.findViewById(R.id.bed_assign_list);
			unAssignAllSecondary = (Button) findViewById(R.id.btnUnassignSecondary);
			save = (Button) findViewById(R.id.btnSave);
			cancel = (Button) findViewById(R.id.ibMenu);
		} catch (Exception e) {
			if(e != null)
				Log.e("Error", "Error in BedAssignment:initUI()"+e.getMessage());
		}
	}

	/**
	 * Activity on screen start
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the listeners are registered, the title bar is removed before
		// setContentView as Android requires, the views are found, the push service is checked,
		// and only then is the list loaded.
		super.onCreate(savedInstanceState);

		try {
			messageHandler.setInvalidSessionListener(BedAssignmentSecondaryActivityNew.this);
			messageHandler.setNetworkErrorListener(this);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.screen_bed_assignment_list_sec_new);
			if(TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Bed Assignment Secondary started", "BedAssignmentSecondaryActivity", "onCreate()");
			initUI();
			checkPushService();
			initParams();

			bedGroupView
					.setOnGroupExpandListener(new OnGroupExpandListener() {
						// Position of the group that is open now; -1 means none has been opened
						// yet.
						int previousGroup = -1;

						@Override
						public void onGroupExpand(int groupPosition) {
							try {
								// Keeps one group open at a time. Example: with group 0 open,
								// expanding group 2 collapses 0, marks _groupList entry 0 as not
								// expanded and entry 2 as expanded, and stores 2 here.
								if (groupPosition != previousGroup) {
									bedGroupView
											.collapseGroup(previousGroup);
								}
								// The expanded flags are written to the adapter's group list only
								// when that list has entries, so an empty list skips this step.
								if (ExpandableBedAdapter._groupList != null && ExpandableBedAdapter._groupList.size() > 0) {
									if(previousGroup != -1) {
										ExpandableBedAdapter._groupList
												.get(previousGroup).isExpanded = false;
									}
									ExpandableBedAdapter._groupList
											.get(groupPosition).isExpanded = true;
								
								}
								previousGroup = groupPosition;
							} catch (Exception e) {
								if(e != null)
									Log.e("Error", "Exception in expansion of bed group "+e);
							}
						}
					});

			unAssignAllSecondary.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(TorvevikAlertApplication.torvevikLogger != null)
						TorvevikAlertApplication.torvevikLogger.writeInfoLog("Unassigning all secondary", "BedAssignmentSecondaryActivity", "onCreate()");
					showDialogForConfirmation("Please confirm unassigning all secondary assignments");
				}
			});
			
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					closeActivity();
				}

			});
			
			// Bed changes take priority: with both maps filled, updateBeds runs and its task
			// chains the group update after success. Only when no bed is pending are the groups
			// sent directly, with false.
			save.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						if(bedMap != null && bedMap.size() > 0)
						{
						updateBeds();
						}
						else if(bedGroupMap != null && bedGroupMap.size() > 0)
						{
							updateBedGroups(false);
						}
						else
						{
							showDialog("Please select bed or bed group for assignment");
						}
					} catch (Exception exc) {
						if(TorvevikAlertApplication.torvevikLogger != null)
							TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while updating bed assignments ", "BedAssignmentSecondaryActivityNew", "onCreate():saveClick", exc);
					}
				}
			});
			

		} catch (Exception exc) {
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Exception while initiating bed assignment screen ",
						"BedAssignmentSecondaryActivity", "onCreate()", exc);
		}
	}

	/**
	 * This method is used to download the bed group list
	 */
	public void downloadBedGroupList() {
		try {
			if (downloadBedGroupList != null) {
				downloadBedGroupList.cancel(true);
				downloadBedGroupList = null;
			}

			downloadBedGroupList = new DownloadBedGroupListTask();
			// The two null parameters are ignored by doInBackground.
			downloadBedGroupList.execute(new Void[] { null, null });

		} catch (Exception exc) {
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger
						.writeErrorLog(
								"Error occured while downloading bed group list ",
								"BedAssignmentSecondaryActivityNew",
								"downloadBedGroupList()", exc);
		}
	}

	private class DownloadBedGroupListTask extends
			AsyncTask<Void, Void, ArrayList<BedGroupInfo>> {

		@Override
		protected void onPreExecute() {

			// Dialog dialog.progressDialog is the progress dialog that later setMessage and dismissDialog(dialog.progressDialog)
			// calls rely on; progressDialog must be non-null after this call.
			showDialog(TorvevikConstants.dialog.progressDialog);
			progressDialog.setMessage("Loading beds...");

			super.onPreExecute();
		}

		/**
		 * Downloads the bed group list from the remote server.
		 */
		@SuppressWarnings("finally")
		@Override
		protected ArrayList<BedGroupInfo> doInBackground(Void... params) {
			ArrayList<BedGroupInfo> bedGroupInfoList = null;

			try {

				if (TorvevikAlertApplication.torvevikLogger != null)
					TorvevikAlertApplication.torvevikLogger.writeDebugLog(
							"Calling GetBedAssignmentList",
							"DownloadBedListTask", "");

				final WSClient webClient = new WSClient(
						BedAssignmentSecondaryActivityNew.this);
				// The progress dialog and message handler are handed to WSClient along with
				// unitId.
				bedGroupInfoList = webClient.doGetBedGroupList(progressDialog,
						messageHandler, unitId);

			} catch (final Exception exc) {
				if (exc != null)
					Log.e("Error", "Error occured while downloading bed group list");
			} finally {
				return bedGroupInfoList;
			}
		}

		/**
		 * Dismisses the progress dialog and shows the downloaded bed groups,
		 * or a message when no bed is available.
		 */
		@Override
		protected void onPostExecute(ArrayList<BedGroupInfo> result) {
			try {
				// Code for handling cancel event from Progress bar
				if ((progressDialog != null) && (progressDialog.isCancel)) {
					progressDialog.isCancel = false;

					closeActivity();
				}

				// Dismiss progress dialog if exists
				if ((progressDialog != null) && (progressDialog.isShowing())) {
					progressDialog.dismiss();
				}

				// Falls back to dismissDialog only if the dialog is still showing after dismiss.
				if ((progressDialog != null) && (progressDialog.isShowing())) {
					dismissDialog(TorvevikConstants.dialog.progressDialog);
				}

				// A non-empty result is cached in the static list and gets a new adapter.
				if (result != null && result.size() > 0) {

					bedGroupList = result;
					bedAdapter = new ExpandableBedAdapter(
							BedAssignmentSecondaryActivityNew.this, bedGroupList);
					bedGroupView.setAdapter(bedAdapter);
					bedAdapter.notifyDataSetChanged();

				} else {
					// Both null (failed download) and empty results end up here; the flag makes
					// the message's OK button close the screen.
					isNoBedAvailable = true;
					showDialog(""
							+ getResources().getString(R.string.no_bed_available));
				}

			} catch (Exception exc) {
				if (exc != null)
					Log.e("Error", "Error occured while downloading bed group list");
			}
		}
	}

	/**
	 * Records the chosen bed and raises isSecondarySelected before starting the selection screen,
	 * so onResume refreshes the list on return. The group and bed indexes go along as extras.
	 */
	@Override
	public void viewSecondaryNurseSelection(Context context, BedInfo m_BedInfo,
			int groupIndex, int bedIndex, int oldStaffId) {
		try {
			Intent intent = new Intent(context,
				SecondaryNurseSelectionActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("GroupIndex", groupIndex);
		intent.putExtra("BedIndex", bedIndex);
		selectedBedInfo = m_BedInfo;
		isSecondarySelected = true;
		context.startActivity(intent);
		} catch (Exception e) {
			if(TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while showing secondary nurse selection screen", "BedAssignmentActivity", "viewSecondaryNurseSelection()", e);
		}
	
	}

	/**
	 * Records or withdraws an unassignment for one bed. Example: a call with 12 and true stores
	 * 12→-1; a call with 12 and false removes 12, so nothing is sent for it. The assign callback
	 * uses the same key, so the later call wins.
	 */
	@Override
	public void deassignBedFromPrimary(Context context, int positionId,
			boolean isUnassign) {

		try {
			if (bedMap == null) {
				bedMap = new HashMap<Integer, Integer>();
			}

			if (isUnassign) {
				bedMap.put(positionId, -1);
			} else {
				bedMap.remove(positionId);
			}
		} catch (Exception e) {
			if (e != null)
				Log.e("Error",
						"Error occured while deassigning bed from primary "
								+ e.getMessage());
		}

	}

	/**
	 * Records or withdraws an assignment for one bed: true stores positionId→0, false removes the
	 * key, leaving that bed unchanged.
	 */
	@Override
	public void assignBedToPrimary(Context context, int positionId,
			boolean isAssign) {

		try {
			if (bedMap == null) {
				bedMap = new HashMap<Integer, Integer>();
			}

			if (isAssign) {
				bedMap.put(positionId, 0);
			} else {
				bedMap.remove(positionId);
			}
		} catch (Exception e) {
			if (e != null)
				Log.e("Error",
						"Error occured while assigning bed from primary "
								+ e.getMessage());
		}

	}

	/**
	 * Records or withdraws a secondary assignment for a whole group: true stores positionId→true,
	 * false removes the key.
	 */
	@Override
	public void assignSecondaryToGroup(Context context, int positionId,
			boolean isAssign) {
		try {
			if (bedGroupMap == null) {
				bedGroupMap = new HashMap<Integer, Boolean>();
			}

			if (isAssign) {
				bedGroupMap.put(positionId, true);
			} else {
				bedGroupMap.remove(positionId);
			}
		} catch (Exception e) {
			if (e != null)
				Log.e("Error",
						"Error occured while assigning bed group as secondary "
								+ e.getMessage());
		}
	}

	/**
	 * Records or withdraws an unassignment for a group: true stores groupIndex→false in the same
	 * map keyed by group position, false removes the key.
	 */
	@Override
	public void deassignSecondaryFromGroup(Context context, int groupIndex,
			boolean isUnAssign) {
		try {
			if (bedGroupMap == null) {
				bedGroupMap = new HashMap<Integer, Boolean>();
			}

			if (isUnAssign) {
				bedGroupMap.put(groupIndex, false);
			} else {
				bedGroupMap.remove(groupIndex);
			}
		} catch (Exception e) {
			if (e != null)
				Log.e("Error",
						"Error occured while de assigning bed group as secondary "
								+ e.getMessage());
		}
	}

	/**
	 * This method is used to update the Bed assignment details
	 */
	public void updateBeds() {
		try {
			String selectedBedIDs = ""
					+ new TorvevikAlertUtils().getAllKeys(bedMap);
			String selectedBedPositions = ""
					+ new TorvevikAlertUtils().getAllValues(bedMap);

			if (!selectedBedIDs.equalsIgnoreCase("")
					&& !selectedBedPositions.equalsIgnoreCase("")) {
				new UpdateBedAssignmentTask().execute(selectedBedIDs,
						selectedBedPositions);
			}
		} catch (Exception e) {
			if (e != null)
				Log.e("Error",
						"Error occured while updating bed assignments in updateBeds()");
		}
	}

	/**
	 * Sends the pending bed changes; on success it either chains the group update or reloads the
	 * list.
	 */
	private class UpdateBedAssignmentTask extends
			AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(TorvevikConstants.dialog.progressDialog);
			progressDialog.setMessage("Updating assignment...");
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays "Failed" only if no value is assigned below; any exception from WSClient is
			// not caught in this method.
			String result = "Failed";

			String selectedBedIDs = params[0];
			String selectedBedPositions = params[1];
			TorvevikAlertApplication.torvevikLogger
					.writeDebugLog("Updating Bed Assignments selectedBedIDs="
							+ selectedBedIDs + " BedPositions="
							+ selectedBedPositions, "UpdateBedAssignmentTask",
							"doInBackground()");
			WSClient webClient = new WSClient(
					BedAssignmentSecondaryActivityNew.this);
			result = webClient.doUpdateBedAssignmentSecondary(progressDialog,
					messageHandler, selectedBedIDs, selectedBedPositions);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// Dismiss progress dialog if exists
			if ((progressDialog != null) && (progressDialog.isShowing())) {
				dismissDialog(TorvevikConstants.dialog.progressDialog);
			}

			super.onPostExecute(result);

			// "SUCCESS" is compared ignoring case. The bed changes have been applied, so bedMap is
			// cleared and nulled before the group step.
			if (result.equalsIgnoreCase("SUCCESS")) {
				if (bedMap != null && !bedMap.isEmpty()) {
					bedMap.clear();
					bedMap = null;
				}
				// Pending group changes are sent next with true, which makes that task report
				// success and reload even if its own call does not succeed.
				if (bedGroupMap != null && bedGroupMap.size() > 0) {
					updateBedGroups(true);

				} else {

					showDialog("You have been successfully assigned to selected beds");
					downloadBedGroupList();

				}

			} else if (result.equalsIgnoreCase("NO_CHANGE")) {
				showDialog("No assignments were changed");
			} else {
				showDialog("Failed to update bed assignment details");
			}

			// After a user cancel, the progress dialog is dismissed if it is still showing;
			// isCancel is left as it is.
			if ((progressDialog != null) && (progressDialog.isCancel)) {
				if ((progressDialog != null) && (progressDialog.isShowing())) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Sends bedGroupMap as a key string and a value string. The boolean travels to the task as the
	 * text "true" or "false", because its parameters are Strings.
	 */
	public void updateBedGroups(boolean isBedAssignmentChanged) {

		try {
			String selectedBedGroupIDs = ""
					+ new TorvevikAlertUtils().getKeys(bedGroupMap);
			String selectedBedGroupSecondary = ""
					+ new TorvevikAlertUtils().getValues(bedGroupMap);

			if (!selectedBedGroupIDs.equalsIgnoreCase("")
					&& !selectedBedGroupSecondary.equalsIgnoreCase("")) {

				new UpdateBedGroupListTask().execute(selectedBedGroupIDs,
						selectedBedGroupSecondary, isBedAssignmentChanged + "");

			}
		} catch (Exception e) {
			if (e != null)
				Log.e("Error",
						"Error occured while updating bed group assignments in updateBedGroups()");
		}

	}

	private class UpdateBedGroupListTask extends
			AsyncTask<String, Void, String> {

		/**
		 * Parsed from the third task parameter; while it is true, onPostExecute reports success
		 * whatever the server answered.
		 */
		private boolean isBedAssignmentChanged = false;

		@Override
		protected void onPreExecute() {

			showDialog(TorvevikConstants.dialog.progressDialog);
			progressDialog.setMessage("Updating bed groups...");
			super.onPreExecute();
		}

		/**
		 * Sends the bed group assignment changes to the remote server.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = "Failed";

			try {
				if (TorvevikAlertApplication.torvevikLogger != null)
					TorvevikAlertApplication.torvevikLogger
							.writeDebugLog(
									"Calling web service UpdateStaffAssignmentForBedGroup",
									"UpdateBedGroupListTask", "");

				// Reads the flag back from its text form; only a parameter containing "true" sets
				// it.
				if (params[2].contains("true")) {
					isBedAssignmentChanged = true;
				} else {
					isBedAssignmentChanged = false;
				}

				final WSClient webClient = new WSClient(
						BedAssignmentSecondaryActivityNew.this);
				result = webClient.doUpdateStaffAssignmentForBedGroup(
						progressDialog, messageHandler, params[0], params[1]);

			} catch (Exception e) {
			}
			return result;
		}

		/**
		 * Dismisses the progress dialog, shows the update result and reloads
		 * the bed group list on success.
		 */
		@Override
		protected void onPostExecute(String result) {
			try {
				// Code for handling cancel event from Progress bar
				if ((progressDialog != null) && (progressDialog.isCancel)) {
					progressDialog.isCancel = false;

					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				// Dismiss progress dialog if exists
				if ((progressDialog != null) && (progressDialog.isShowing())) {
					dismissDialog(TorvevikConstants.dialog.progressDialog);
				}

				// Example: the bed update succeeded, so this task runs with the flag true; even if
				// this call returns "Failed", the success message shows and the list reloads.
				if (result.equalsIgnoreCase("Success") || isBedAssignmentChanged) {
					isBedAssignmentChanged = false;
					// Pending group changes are cleared so a later Save does not resend them.
					if (bedGroupMap != null && !bedGroupMap.isEmpty()) {
						bedGroupMap.clear();
						bedGroupMap = null;
					}

					showDialog("You have been successfully assigned to selected beds");
					downloadBedGroupList();
				} 
				else if(result.equalsIgnoreCase("NO_CHANGE"))
				{
					showDialog("No assignments were changed");
				}else {
					showDialog("Failed to update bed assignment details");
				}

			} catch (Exception e) {
				if (e != null)
					Log.e("Error",
							"Error occured after updating bed group assignments"
									+ e.getMessage());
			}
		}
	}

	/**
	 * Asks the server to remove every secondary assignment of the user; the bed and group maps are
	 * not used.
	 */
	private class UnassignTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(TorvevikConstants.dialog.progressDialog);
			progressDialog.setMessage("Unassigning seconday beds...");
		}

		@Override
		public String doInBackground(Void... params) {
			String result = "failed";
			try {
				WSClient webClient = new WSClient(
						BedAssignmentSecondaryActivityNew.this);
				result = webClient.unassignAllSecondary(progressDialog,
						messageHandler);

			} catch (Exception e) {
				if (e != null)
					Log.e("Error", " Error while deassigning all secondary "+e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// After a user cancel, the result is ignored entirely: no dialog is dismissed, no
				// message shows, and isCancel stays set.
				if ((progressDialog != null) && (progressDialog.isCancel)) {

				} else {
					if ((progressDialog != null)
							&& (progressDialog.isShowing())) {
						dismissDialog(TorvevikConstants.dialog.progressDialog);
					}
					// On success the list is reloaded so the removed assignments disappear;
					// "NO_CHANGE" and every other result only show a message.
					if (result.equalsIgnoreCase("Success")) {

							showDialog("You have been successfully unassigned from all secondary");
							TorvevikAlertApplication.torvevikLogger
									.writeDebugLog("Bed Unassigned successfully",
											"UnassignTask",
											"onPostExecute()");
							downloadBedGroupList();

					} else if (result.equalsIgnoreCase("NO_CHANGE")) {
						showDialog("No assignments were changed");
					} else {

						TorvevikAlertApplication.torvevikLogger
								.writeDebugLog("Bed Unassigned failed isNetworkError="+WSClient.isNetworkError,
										"UnassignTask",
										"onPostExecute()");
						showDialog("Failed to update bed assignment details");
					}
				}
			} catch (Exception e) {
				if (e != null)
					Log.e("Error",
							"Error occured after de assigning all secondary "
									+ e.getMessage());
			}
		}
	}

	/**
	 * Builds a new confirmation dialog on every call. No just closes it; Yes closes it and starts
	 * UnassignTask.
	 */
	public void showDialogForConfirmation(String message) {
		try {
			unassignAllDialog = new Dialog(
					BedAssignmentSecondaryActivityNew.this);
			unassignAllDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			unassignAllDialog.setContentView(R.layout.dialog_unassign_all_secondary);
			((TextView) unassignAllDialog
					.findViewById(R.id.UnassignAllConfirmMessage))
					.setText("" + message);
			((Button) unassignAllDialog.findViewById(R.id.btnUnassignAllNo))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							unassignAllDialog.dismiss();
						}
					});
			((Button) unassignAllDialog.findViewById(R.id.btnUnassignAllYes))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							unassignAllDialog.dismiss();
							TorvevikAlertApplication.torvevikLogger
									.writeInfoLog("Unassigning all beds",
											"BedAssignmentSecondaryActivity",
											"showDialogForConfirmation()");
							new UnassignTask().execute(new Void[] {
									null, null });
						}
					});
			// Like showDialog, skips showing the window when the activity is already finishing.
			if (!isFinishing())
				unassignAllDialog.show();
		} catch (Exception exc) {
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger
						.writeErrorLog(
								"Error occured while unassigning all secondary",
								"BedAssignmentSecondaryActivityNew",
								"showDialogForConfirmation()", exc);
		}
	}

}
