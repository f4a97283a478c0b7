/*
 * Shows the hospital beds with their primary and secondary nurses, and lets the logged-in nurse
 * pick beds and send the new assignments to the web service. DownloadBedListTask fetches the beds
 * into the static bedList and the list adapter. The first non-empty load starts DownloadUnitTask,
 * whose unit dialog sets unitId and reloads the beds for that unit. Taps on a row's primary name
 * or secondary area collect BedInfo objects in selectedBedswithPositions. Save turns those into
 * comma-separated ID and position strings for UpdateBedAssignmentTask. Every task uses the shared
 * progressDialog and messageHandler, and finish and CloseActivity dismiss the open dialogs, clear
 * the picks and unregister the Wi-Fi receiver.
 */
package com.torvevik.alert.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.BedInfo;
import com.torvevik.alert.entity.UnitInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.network.WSException;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Uses progressDialog, messageHandler, closeActivity and the dialog-id form of showDialog from
 * MainActivity and Activity; the showDialog(String) overload below shows a plain message instead.
 */
public class BedAssignmentSecondaryActivity extends MainActivity implements
		OnItemClickListener {

	/**
	 * Static, so it outlives this activity instance: onCreate reuses it when it is non-null, each
	 * non-empty download replaces it, and the demo branch of UpdateBedAssignmentTask edits its
	 * entries in place.
	 */
	public static ArrayList<BedInfo> bedList = null;
	/**
	 * Holds the bed whose secondary area was tapped most recently, set just before
	 * SecondaryNurseSelectionActivity is started with request code 9191.
	 */
	public static BedInfo secondaryBed = null;
	BedAssignListAdapter bedAssignAdapter;
	public ListView bedAssignList;
	public ArrayList<UnitInfo> unitList = null;
	ListView list;
	SpinnerListAdapter spinnerAdapter;
	int position = 0;
	/**
	 * Built by Save as comma-terminated lists, e.g. "12,15," for the bed IDs and "-1,2," for the
	 * positions, one entry per picked bed in the same order.
	 */
	public String selectedBedIDs = "";
	public String selectedBedPositions = "";
	/**
	 * Comma-joined bed numbers with no trailing comma. Save appends to it without clearing it
	 * first; it is reset only after a successful update.
	 */
	public String selectBedName = "";
	public ArrayList<BedInfo> selectedBed = new ArrayList<BedInfo>();
	BedInfo selectedBedCheck = null;
	/**
	 * Empty until a unit is tapped in the unit dialog; every bed-list download passes the current
	 * value.
	 */
	public String unitId = "";

	// Incoming Receiver object
	private IncomingReceiver wifiReceiver = null;
	ImageView myImgView = null;
	/**
	 * Row index of the nurse chosen in the nurse dialog; 100 is the value written back whenever no
	 * row is chosen, and NurseListAdapter highlights the row whose index equals it.
	 */
	public int secondarySelectedNurse = 100;
	public int secondarySelectedNursePosition = -1;
	/**
	 * Beds picked in this session: position 0 marks a primary pick, row+1 or -1 marks a secondary
	 * pick. The field is set to null when the secondary picker opens and in finish, and Save
	 * treats null like an empty list.
	 */
	public ArrayList<BedInfo> selectedBedswithPositions = null;
	/**
	 * Both tasks are created up front so the cancel-and-replace code always finds an instance. An
	 * AsyncTask can be executed only once, so each run builds a new one.
	 */
	public UpdateBedAssignmentTask updateBedAssignmentTask = new UpdateBedAssignmentTask();
	public DownloadBedListTask downloadBedListTask = new DownloadBedListTask();

	public Button unAssignAllSecondary = null;
	public Button save = null;
	public Dialog messageDialog = null;
	public Dialog unassignAllDialog = null;
	/**
	 * Once true, OK on any message dialog closes the screen through CloseActivity.
	 */
	public boolean isNoBedAvailable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity to receive the message handler's invalid-session and
		// network-error callbacks.
		messageHandler.setInvalidSessionListener(this);
		messageHandler.setNetworkErrorListener(this);

		selectedBedswithPositions = new ArrayList<BedInfo>();
		// Must run before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.screen_bed_assignment_list_sec);
		TorvevikAlertApplication.torvevikLogger.writeDebugLog(
				"Bed Assignment Secondary started",
				"BedAssignmentSecondaryActivity", "onCreate()");

		// Starts with no unit so the first download is not filtered by a unit.
		unitId = "";

		if (!TorvevikAlertApplication.settings.isDemo) {
			if (!TorvevikAlertUtils.isReceiverThreadStarted()) {

				Intent pushServiceIntent = new Intent(getApplicationContext(),
						TorvevikPushClientService.class);

				// A null result means no service was started, so the same start request is sent
				// once more.
				if (startService(pushServiceIntent) == null)
					startService(pushServiceIntent);

				try {
					// The push service binder may still be null here; setStatus is a remote call,
					// so a RemoteException is logged and the screen carries on.
					if (TorvevikAlertApplication.iTorvevikPushClientService != null) {
						TorvevikAlertApplication.iTorvevikPushClientService
								.setStatus("online");
					}
				} catch (RemoteException e) {
					TorvevikAlertApplication.torvevikLogger.writeErrorLog(
							"Exception in Push Client Service",
							"BedAssignmentSecondaryActivity", "onCreate()", e);
					e.printStackTrace();
				}
			}
		}

		// Register receiver for WIFI ON/OFF
		if (!TorvevikAlertApplication.settings.isDemo) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.torvevik.alert.WiFiON");
			filter.addAction("com.torvevik.alert.WiFiOFF");

			wifiReceiver = new IncomingReceiver();
			// Registered with the app's own broadcast permission, so only senders that hold it can
			// deliver the Wi-Fi actions.
			registerReceiver(wifiReceiver, filter, TorvevikConstants.OWN_BROADCAST_PERMISSION, null);
		}

		bedAssignList = (ListView) findViewById(R.id.bed_assign_list);

		// An empty adapter is attached at once so the list is never without one while the download
		// runs.
		bedAssignAdapter = new BedAssignListAdapter(new ArrayList<BedInfo>());
		bedAssignList.setAdapter(bedAssignAdapter);

		// onResume calls callWebService as well, and that call cancels any download already
		// running, so both branches still end in a fresh download.
		if (bedList == null) {
			TorvevikAlertApplication.torvevikLogger
					.writeDebugLog("Bed list is empty calling web service",
							"BedAssignmentSecondaryActivity", "onCreate()");
			callWebService();
		} else
			bedAssignList.setAdapter(new BedAssignListAdapter(bedList));

		// When secondary nurses are supported, whole-row clicks are turned off and taps go only to
		// the per-row listeners set in BedAssignListAdapter.
		if (TorvevikAlertApplication.settings.isSecondaryNurseSupported) {
			bedAssignList.setOnItemClickListener(null);
			bedAssignList.setClickable(false);
		} else
			bedAssignList.setOnItemClickListener(this);

		// Clears any network-error state left by an earlier screen before this screen's requests
		// run.
		TorvevikAlertApplication.settings.isNetworkError = false;

		unAssignAllSecondary = (Button) findViewById(R.id.btnUnassignSecondary);
		unAssignAllSecondary.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Nothing is sent here; only the Yes button of the confirmation dialog starts
				// UnassignTask.
				showDialogForConfirmation("Please confirm unassigning all secondary assignments");

			}
		});
		Button bedChange = (Button) findViewById(R.id.ibMenu);
		bedChange.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				closeActivity();

			}
		});

		save = (Button) findViewById(R.id.btnSave);
		save.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// A null list and an empty list both give the same prompt; only a non-empty list
				// builds and sends the update.
				if (selectedBedswithPositions == null)
					showDialog("Please select bed for assignment");

				else if (selectedBedswithPositions != null
						&& selectedBedswithPositions.size() == 0)
					showDialog("Please select bed for assignment");

				else if (selectedBedswithPositions != null
						&& selectedBedswithPositions.size() != 0) {
					// Worked example: beds 12 and 15 are picked, bed 12's primary nurse is the
					// user and bed 15 holds position 2; the loop builds "12,15," and "-1,2,". The
					// primaryNurseID of each bed is parsed with Integer.parseInt, so a non-numeric
					// ID throws here.
					selectedBedIDs = "";
					selectedBedPositions = "";
					for (int i = 0; i < selectedBedswithPositions.size(); i++) {
						selectedBedIDs = selectedBedIDs
								+ selectedBedswithPositions.get(i).bedID + ",";
						String id = selectedBedswithPositions.get(i).primaryNurseID;
						int ii = Integer.parseInt(id);
						// When the user is already the bed's primary nurse, -1 is sent instead of
						// the stored position.
						if (ii == TorvevikAlertApplication.loginUser.userID)
							selectedBedPositions = selectedBedPositions + "-1"
									+ ",";
						else
							selectedBedPositions = selectedBedPositions
									+ selectedBedswithPositions.get(i).position
									+ ",";
						if (selectBedName.equalsIgnoreCase(""))
							selectBedName = selectedBedswithPositions.get(i).bedNumber;
						else
							selectBedName = selectBedName
									+ ","
									+ selectedBedswithPositions.get(i).bedNumber;
					}
					TorvevikAlertApplication.torvevikLogger
							.writeInfoLog(
									"Updating bed assignments for Beds:"
											+ selectedBedIDs,
									"BedAssignmentSecondaryActivity",
									"onCreate()");

					// Cancels a still-running update before a new one starts, so a second Save tap
					// replaces the first request.
					if (updateBedAssignmentTask != null) {
						updateBedAssignmentTask.cancel(true);
						updateBedAssignmentTask = null;
					}

					updateBedAssignmentTask = new UpdateBedAssignmentTask();

					// The two null arguments fill the Void varargs, and doInBackground ignores
					// them.
					updateBedAssignmentTask.execute(null, null);
				}

			}
		});
	}

	/**
	 * Cancels the running download and starts a new one. A cancelled AsyncTask does not get
	 * onPostExecute, so only the newest download fills the list.
	 */
	public void callWebService() {

		if (downloadBedListTask != null) {
			downloadBedListTask.cancel(true);
			downloadBedListTask = null;
		}

		downloadBedListTask = new DownloadBedListTask();

		downloadBedListTask.execute(null, null);
	}

	public void showDialogForConfirmation(String message) {
		// Kept in a field so finish and CloseActivity can dismiss it if it is still open.
		unassignAllDialog = new Dialog(BedAssignmentSecondaryActivity.this);
		unassignAllDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		unassignAllDialog.setContentView(R.layout.dialog_unassign_all_secondary);
		TextView tvMessage = (TextView) unassignAllDialog
				.findViewById(R.id.UnassignAllConfirmMessage);
		tvMessage.setText("" + message);

		Button btnNo = (Button) unassignAllDialog
				.findViewById(R.id.btnUnassignAllNo);
		btnNo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				unassignAllDialog.dismiss();
			}
		});

		Button btnYes = (Button) unassignAllDialog
				.findViewById(R.id.btnUnassignAllYes);
		btnYes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				unassignAllDialog.dismiss();
				TorvevikAlertApplication.torvevikLogger.writeInfoLog(
						"Unassigning all beds",
						"BedAssignmentSecondaryActivity",
						"showDialogForConfirmation()");

				UnassignTask task = new UnassignTask();

				task.execute(null, null);
			}
		});

		// Not shown while the activity is finishing, because a dialog window can't be added for an
		// activity that is going away.
		if (!isFinishing())
			unassignAllDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The switch tests resultCode, not requestCode. Code result.popToAlertHistory is passed on to this activity's
		// caller. 9191 reloads the bed list and then also runs the default handling.
		switch (resultCode) {
		case TorvevikConstants.result.popToAlertHistory:
			setResult(TorvevikConstants.result.popToAlertHistory);
			finish();
			break;
		case 9191:
			callWebService();
			Log.d("SecNurse", "calling web service");
			// falls through to the default handling
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clears the menu before the parent prepares it, so no items from an earlier call stay
		// behind.
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	// to display the list of units and get choice from it
	public void showSelection(String title) {
		final Dialog dialog = new Dialog(BedAssignmentSecondaryActivity.this);

		dialog.setTitle(title);
		dialog.setContentView(R.layout.dialog_unit_sec);

		Button Ok = (Button) dialog.findViewById(R.id.btn_Ok);
		Button Cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		ListView list = (ListView) dialog.findViewById(android.R.id.list);

		final UnitListAdapter unitListAdapter = new UnitListAdapter(unitList);
		list.setAdapter(unitListAdapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> list, View view,
					int position, long id) {
				for (int i = 0; i < unitList.size(); i++)
					unitList.get(i).selected = false;

				unitList.get(position).selected = true;
				unitId = unitList.get(position).unitId;
				list.invalidate();
				unitListAdapter.notifyDataSetChanged();
			}
		});

		Ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				callWebService();
			}
		});
		Cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void showUnitSelection() {

		final CharSequence[] items = { "CCU", "ICU", "EU" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Unit")
				.setCancelable(false)
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (bedList.size() > 3 && bedList.size() != 4) {
					bedList.remove(bedList.get(1));
					bedList.remove(bedList.get(2));
					bedList.remove(bedList.get(3));
					bedList.remove(bedList.get(4));

				}
				bedAssignList.invalidateViews();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showNurseSelection(String title, final BedInfo bed) {
		// Lists the bed's secondaryNurseNames. When the user is already the bed's primary nurse,
		// rows can't be checked, and any tap only dismisses the dialog with a message.
		final Dialog dialog = new Dialog(BedAssignmentSecondaryActivity.this);

		dialog.setTitle(title);
		dialog.setContentView(R.layout.nurse_dialog_sec);

		Button Ok = (Button) dialog.findViewById(R.id.btn_Ok);

		final NurseListAdapter nurseListAdapter = new NurseListAdapter(
				bed.secondaryNurseNames, bed);
		list = (ListView) dialog.findViewById(android.R.id.list);

		list.setAdapter(nurseListAdapter);
		if (bed.isPrimaryNurseAssigned)
			list.setChoiceMode(ListView.CHOICE_MODE_NONE);
		else
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> list, View view,
					int position, long id) {
				// The stored position is row+1, so position - 1 recovers the row. Example: row 2
				// was chosen earlier, so bed.position is 3 and secondarySelectedNurse becomes 2,
				// and tapping row 2 again takes the deselect branch.
				if (bed.isSecondarySelected)
					secondarySelectedNurse = bed.position - 1;

				if (bed.isPrimaryNurseAssigned) {
					dialog.dismiss();
					showDialog("You are already primary for this bed");
				} else if (bed.isPrimarySelected) {
					dialog.dismiss();
					showDialog("You are already selected primary to assign for this bed");
				} else if (secondarySelectedNurse == position) {
					bed.isSecondarySelected = false;
					for (int i = 0; i < selectedBedswithPositions.size(); i++) {
						if (selectedBedswithPositions.get(i).bedNumber
								.equalsIgnoreCase(bed.bedNumber))
							selectedBedswithPositions.remove(i);
					}
					secondarySelectedNurse = 100;
				} else {
					// A new pick stores row+1 as the position; a row whose text is "Unassign"
					// stores -1 instead, and that value is sent to the server as is.
					bed.isSecondarySelected = true;
					bed.position = position + 1;
					// With nothing picked yet, the bed is added straight away.
					if (selectedBedswithPositions.size() == 0) {
						if (bed.secondaryNurseNames.get(position).toString()
								.equalsIgnoreCase("Unassign")) {
							bed.position = -1;
							selectedBedswithPositions.add(bed);
						} else
							selectedBedswithPositions.add(bed);
					} else {
						for (int i = 0; i < selectedBedswithPositions.size(); i++) {
							if (!selectedBedswithPositions.get(i).bedNumber
									.equalsIgnoreCase(bed.bedNumber)) {

								if (bed.secondaryNurseNames.get(position)
										.toString()
										.equalsIgnoreCase("Unassign"))
									bed.position = -1;
								selectedBedswithPositions.add(bed);
							}
						}
					}

					secondarySelectedNurse = position;
				}
				nurseListAdapter.notifyDataSetChanged();
			}
		});

		Ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// OK keeps the picks made in the dialog and only resets the marker, so the next
				// dialog highlights a row only through the bed's own stored position.
				secondarySelectedNurse = 100;
				dialog.dismiss();

			}
		});

		dialog.show();
	}

	/**
	 * Runs from a dialog button. If WSClient reports a network, server or bed-assignment network
	 * error, only the dialogs close. Any other case is treated as the end of the session: the
	 * logout menu id is set as the result and the screen closes.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		if (WSClient.isNetworkError || WSClient.isServerError
				|| WSClient.isBedAssignmentNetworkError) {
			dialog.dismiss();
		}

		else {
			dialog.dismiss();
			setResult(R.id.common_menu_logout);
			closeActivity();
		}
	}

	/* private class to show the beds with their nurses */
	private class BedAssignListAdapter extends ArrayAdapter<BedInfo> {

		/**
		 * These row views are reassigned on every getView call. The click listeners capture the
		 * final bedInfo, not these fields.
		 */
		private LinearLayout row = null;
		private LinearLayout secondaryNurseLayout = null;
		private TextView roomNumber = null;
		private TextView primaryNurseName = null;

		public BedAssignListAdapter(ArrayList<BedInfo> items) {
			super(BedAssignmentSecondaryActivity.this,
					R.layout.bed_assign_list_row_sec, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final BedInfo bedInfo = getItem(position);

			// A fresh row is inflated on every call and convertView is not reused, so each row
			// starts from the layout's defaults and gets new listeners.
			View view = getLayoutInflater().inflate(
					R.layout.bed_assign_list_row_sec, null);
			row = (LinearLayout) view
					.findViewById(R.id.llBedAssignmentSecondary);
			roomNumber = (TextView) view.findViewById(R.id.txtRoomValue);
			primaryNurseName = (TextView) view
					.findViewById(R.id.txtPrimaryNurse);
			secondaryNurseLayout = (LinearLayout) view
					.findViewById(R.id.llSecondary);

			roomNumber.setText(bedInfo.bedNumber);

			// An empty or null primary name is replaced by placeholder text that is then hidden;
			// INVISIBLE keeps the row's layout space.
			if (bedInfo.primaryNurseName == null
					|| bedInfo.primaryNurseName.equalsIgnoreCase("")) {
				primaryNurseName.setText("Demo Nurse");
				primaryNurseName.setVisibility(View.INVISIBLE);
			} else
				primaryNurseName.setText(bedInfo.primaryNurseName);

			// The first flag that is true in this order picks the background: primary assigned,
			// secondary assigned, forwarded primary, forwarded secondary; a row with none of them
			// is white.
			if (bedInfo.isPrimaryNurseAssigned){
				row.setBackgroundColor(Color.parseColor("#EC9333"));
			}
			else if (bedInfo.isSecondaryNurseAssigned){
				row.setBackgroundColor(Color.parseColor("#44A1CA"));
			}
			/** Background colours for forwarded beds. */
			else if (bedInfo.isForwardedPrimary) {
				row.setBackgroundColor(Color.parseColor("#f5b978"));
			}
			else if (bedInfo.isForwardedSecondary) {
				row.setBackgroundColor(Color.parseColor("#a4dff9"));
			}
			else
				row.setBackgroundColor(Color.WHITE);

			// A tap on the primary name toggles a primary pick for this bed. It is refused if the
			// bed already has, or has a pending pick for, a secondary assignment.
			primaryNurseName.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					TorvevikAlertApplication.torvevikLogger.writeDebugLog(
							"Changing Primary Assignment for Bed:"
									+ bedInfo.bedID, "BedAssignListAdapter",
							"getView()");

					if (bedInfo.isSecondaryNurseAssigned)
						showDialog("You are already secondary for this bed");

					else if (bedInfo.isSecondarySelected)
						showDialog("You have already selected secondary for this bed");

					else if (!bedInfo.isPrimarySelected) {
						// v is the name TextView itself, and findViewById on a view returns that
						// view when its own id matches. The highlight depends on whether the bed's
						// primary nurse is the user, and parseInt throws on a non-numeric ID.
						if (Integer.parseInt(bedInfo.primaryNurseID) == TorvevikAlertApplication.loginUser.userID)
							((TextView) v.findViewById(R.id.txtPrimaryNurse))
									.setBackgroundColor(Color.RED);
						else
							((TextView) v.findViewById(R.id.txtPrimaryNurse))
									.setBackgroundColor(Color.GREEN);
						bedInfo.isPrimarySelected = true;
						// Position 0 marks a primary pick in the shared list.
						bedInfo.position = 0;
						// The list can be null after the secondary area was tapped or after
						// finish, so it is recreated before the bed is added.
						if (selectedBedswithPositions != null)
							selectedBedswithPositions.add(bedInfo);
						else {
							selectedBedswithPositions = new ArrayList<BedInfo>();
							selectedBedswithPositions.add(bedInfo);
						}
					} else {
						// Deselecting restores the row's normal name background and removes the
						// bed from the list by object identity, not by bed number.
						if (Integer.parseInt(bedInfo.primaryNurseID) == TorvevikAlertApplication.loginUser.userID)
							((TextView) v.findViewById(R.id.txtPrimaryNurse))
									.setBackgroundColor(Color
											.parseColor("#ec9333"));
						else
							((TextView) v.findViewById(R.id.txtPrimaryNurse))
									.setBackgroundColor(Color.WHITE);

						if (selectedBedswithPositions != null
								&& selectedBedswithPositions.size() > 0) {
							for (int i = 0; i < selectedBedswithPositions
									.size(); i++) {
								if (selectedBedswithPositions.get(i) == bedInfo)
									selectedBedswithPositions.remove(i);
							}
						}

						bedInfo.isPrimarySelected = false;
					}

				}
			});

			// A tap on the secondary area is refused when the user is, or has picked to become,
			// the primary nurse. Otherwise every pending pick is dropped, the bed is handed over
			// through secondaryBed, and the picker activity starts with request 9191; its matching
			// result triggers a reload in onActivityResult.
			secondaryNurseLayout.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					if (bedInfo.isPrimaryNurseAssigned)
						showDialog("You are already primary for this bed");

					else if (bedInfo.isPrimarySelected)
						showDialog("You are already selected primary to assign for this bed");

					else {
						selectedBedswithPositions = null;
						Intent secondaryNurse = new Intent(
								BedAssignmentSecondaryActivity.this,
								SecondaryNurseSelectionActivity.class);
						secondaryBed = bedInfo;
						startActivityForResult(secondaryNurse, 9191);
					}
				}
			});

			return view;
		}
	}

	// Task to get the bed list from the web service
	private class DownloadBedListTask extends
			AsyncTask<Void, Void, ArrayList<BedInfo>> {

		@Override
		protected void onPreExecute() {
			// progressDialog is used right after showDialog(dialog.progressDialog), so that dialog id must have
			// created it.
			showDialog(TorvevikConstants.dialog.progressDialog);
			progressDialog.setMessage("Loading bed list...");
			super.onPreExecute();
		}

		/**
		 * Runs off the UI thread. The progress dialog and message handler are passed into
		 * WSClient, and unitId is read from the field at the moment of the call.
		 */
		@Override
		protected ArrayList<BedInfo> doInBackground(Void... params) {
			TorvevikAlertApplication.torvevikLogger.writeDebugLog(
					"Calling GetBedAssignmentList", "DownloadBedListTask", "");
			WSClient wsClient = new WSClient(
					BedAssignmentSecondaryActivity.this);

			ArrayList<BedInfo> bedAssignList = wsClient
					.doGetBedAssignmentList(progressDialog, messageHandler,
							unitId);

			return bedAssignList;
		}

		@Override
		protected void onPostExecute(final ArrayList<BedInfo> result) {

			// If the user cancelled the progress dialog, the flag is reset so the next task starts
			// clean, and the dialog is closed directly.
			if (progressDialog != null && progressDialog.isCancel) {
				progressDialog.isCancel = false;

				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}

			if (progressDialog != null && progressDialog.isShowing())
				dismissDialog(TorvevikConstants.dialog.progressDialog);

			// Only a non-empty result replaces the static bedList and the adapter; the old list
			// stays in place otherwise.
			if (result != null && result.size() > 0) {
				bedList = result;
				bedAssignList.setAdapter(new BedAssignListAdapter(bedList));
				// The unit picker opens after the first list, when no other download is using the
				// shared progress dialog; its OK reloads the beds of the chosen unit.
				if (unitList == null)
					new DownloadUnitTask().execute(null, null);
			} else {
				// A null or empty result sets the flag, so OK on the message that follows closes
				// the screen.
				isNoBedAvailable = true;
				showDialog(""
						+ BedAssignmentSecondaryActivity.this.getResources()
								.getString(R.string.no_bed_available));
			}
		}
	}

	// Task to get the unit list from the web service
	private class DownloadUnitTask extends
			AsyncTask<Void, Void, ArrayList<UnitInfo>> {

		@Override
		protected void onPreExecute() {
			showDialog(TorvevikConstants.dialog.progressDialog);
			progressDialog.setMessage("Loading unit list...");
			super.onPreExecute();
		}

		@Override
		protected ArrayList<UnitInfo> doInBackground(Void... params) {
			TorvevikAlertApplication.torvevikLogger.writeDebugLog(
					"Calling GetUnitList", "DownloadUnitTask",
					"doInBackground()");
			WSClient wsClient = new WSClient(
					BedAssignmentSecondaryActivity.this);

			ArrayList<UnitInfo> unitList = wsClient.doGetUnitList(
					progressDialog, messageHandler);

			return unitList;
		}

		@Override
		protected void onPostExecute(final ArrayList<UnitInfo> result) {
			// A cancelled progress dialog during the unit download closes the whole screen instead
			// of showing the picker.
			if (progressDialog.isCancel && progressDialog != null) {
				progressDialog.isCancel = false;
				closeActivity();
			} else {

				if (progressDialog != null && progressDialog.isShowing())
					dismissDialog(TorvevikConstants.dialog.progressDialog);

				// A non-null result opens the unit dialog even when the list is empty.
				if (result != null) {
					unitList = result;
					showSelection("Select Unit");
				}
			}
		}

	}

	/**
	 * Class for incoming broadcast intent from the android device
	 */
	public class IncomingReceiver extends BroadcastReceiver {

		// Called when the BroadcastReceiver gets an Intent it's registered to
		// receive.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.torvevik.alert.WiFiON")) {
			} else if (intent.getAction().equals("com.torvevik.alert.WiFiOFF")) {
			}
		}
	}

	/**
	 * Shows one bed's nurse names. A row is highlighted when it matches the dialog's current
	 * choice or the bed's stored secondary position.
	 */
	private class NurseListAdapter extends ArrayAdapter<String> {
		BedInfo rowBed = null;

		public NurseListAdapter(ArrayList<String> items, BedInfo bed) {
			super(BedAssignmentSecondaryActivity.this,
					R.layout.nurse_list_row_sec, items);
			rowBed = bed;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String nurseInfo = getItem(position);

			View view = getLayoutInflater().inflate(R.layout.nurse_list_row_sec,
					null);
			TextView unitName = (TextView) view.findViewById(R.id.lblBedColumn);
			unitName.setText(nurseInfo.toString());

			// A name that is a single space is shown as the logged-in user's full name when that
			// row is highlighted.
			if (secondarySelectedNurse == position) {
				if (nurseInfo.equalsIgnoreCase(" "))
					unitName.setText(TorvevikAlertApplication.loginUser
							.getUserFullName());
				unitName.setBackgroundColor(Color.rgb(0, 100, 0));
			} else {
				unitName.setBackgroundColor(Color.parseColor("#8F8F8F"));
				unitName.setTextColor(Color.BLACK);
			}
			// Example: bed.position 3 highlights row 2. A stored position of -1 highlights the row
			// whose text reads "Unassign", because that pick stores no row number.
			if (rowBed.isSecondarySelected
					&& rowBed.position - 1 == position) {
				if (nurseInfo.equalsIgnoreCase(" "))
					unitName.setText(TorvevikAlertApplication.loginUser
							.getUserFullName());
				unitName.setBackgroundColor(Color.rgb(0, 100, 0));
			} else if (rowBed.isSecondarySelected && rowBed.position == -1
					&& unitName.getText().toString().equalsIgnoreCase("Unassign"))
				unitName.setBackgroundColor(Color.rgb(0, 100, 0));
			return view;
		}
	}

	private class SpinnerListAdapter extends ArrayAdapter<String> {

		public SpinnerListAdapter(ArrayList<String> items) {
			super(BedAssignmentSecondaryActivity.this,
					R.layout.spinner_unit_list_row, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String unitInfo = getItem(position);

			View view = getLayoutInflater().inflate(
					R.layout.spinner_unit_list_row, null);
			TextView unitName = (TextView) view.findViewById(R.id.unitlistrow);
			unitName.setText(unitInfo);

			return view;
		}
	}

	private class UnitListAdapter extends ArrayAdapter<UnitInfo> {

		public UnitListAdapter(ArrayList<UnitInfo> items) {
			super(BedAssignmentSecondaryActivity.this,
					R.layout.unit_list_row_sec, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UnitInfo unitInfo = getItem(position);

			View view = getLayoutInflater().inflate(R.layout.unit_list_row_sec,
					null);
			TextView unitName = (TextView) view.findViewById(R.id.lblBedColumn);
			unitName.setText(unitInfo.unitName);

			ImageView selectedMark = (ImageView) view
					.findViewById(R.id.checkImageView1);

			// The check-mark image follows the unit's selected flag, which the unit dialog sets
			// for exactly one unit per tap.
			if (unitInfo.selected)
				selectedMark.setImageResource(R.drawable.selectedmark);
			else
				selectedMark.setImageResource(R.drawable.selectedmark_black);

			return view;
		}
	}

	/*
	 * This inner class updates the bed assignments through the web service and reports the result.
	 */

	private class UpdateBedAssignmentTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(TorvevikConstants.dialog.progressDialog);
			progressDialog.setMessage("Changing assignment...");
		}

		@Override
		protected String doInBackground(Void... params) {

			TorvevikAlertApplication.torvevikLogger.writeDebugLog(
					"Updating Bed Assignments selectedBedIDs="
							+ selectedBedIDs + " BedPositions="
							+ selectedBedPositions,
					"UpdateBedAssignmentTask", "doInBackground()");
			WSClient wsClient = new WSClient(
					BedAssignmentSecondaryActivity.this);

			// Sends the comma-terminated ID and position strings built by Save and returns the
			// server's reply text.
			String retVal = wsClient.doUpdateBedAssignmentSecondary(
					progressDialog, messageHandler, selectedBedIDs,
					selectedBedPositions);

			return retVal;
		}

		@Override
		protected void onPostExecute(String result) {

			if (progressDialog != null && progressDialog.isShowing())
				dismissDialog(TorvevikConstants.dialog.progressDialog);

			super.onPostExecute(result);

			// The match is case-sensitive and may appear anywhere in the reply; any reply without
			// "SUCCESS" takes the failure branch.
			if (result.indexOf("SUCCESS") > -1) {
				selectBedName = selectBedName.substring(0,
						selectBedName.length());
				String[] tokens = selectBedName.split(",");

				ArrayList<String> beds = new ArrayList<String>();
				// With more than one bed name, duplicates are removed through a HashSet, so
				// "A1,B2,A1" becomes two names. The rebuilt string follows the set's iteration
				// order, not the order the beds were picked.
				if (tokens.length > 1) {
					for (int i = 0; i < tokens.length; i++) {
						beds.add(tokens[i]);
						Log.d("BedId", "Tokens=" + tokens[i]);
					}
					Set<String> set = new HashSet<String>(beds);
					beds.clear();

					beds = new ArrayList<String>(set);

					selectBedName = "";

					for (int i = 0; i < beds.size(); i++) {
						Log.d("BedId", "abc[" + i + "]=" + beds.get(i).toString());

						if (selectBedName.equalsIgnoreCase(""))
							selectBedName = selectBedName
									+ beds.get(i).toString();
						else
							selectBedName = selectBedName + ","
									+ beds.get(i).toString();

					}
					selectBedName = selectBedName.substring(0,
							selectBedName.length());
				}

				Log.d("BedId", "SelectBedName=" + selectBedName);
				showDialog("You have been successfully assigned to selected beds");

				// In a demo session nothing reaches a server, so each primary pick is applied to
				// the local bedList with a fixed demo name and nurse ID "1".
				if (TorvevikAlertApplication.loginUser.sessionId
						.equalsIgnoreCase("demo")) {
					for (int k = 0; k < bedList.size(); k++) {
						if (bedList.get(k).isPrimarySelected) {
							bedList.get(k).primaryNurseName = "Marshal Snow";
							bedList.get(k).primaryNurseID = "1";
							bedList.get(k).isPrimarySelected = false;
						}
					}
				}

				selectBedName = "";

				// Clears the picks and redraws the rows so their pick highlights go away.
				selectedBedswithPositions.clear();
				bedAssignList.invalidateViews();

				// When bed assignment is compulsory, a success moves the user on to the alert
				// history and closes this screen. Otherwise the bed list is downloaded again to
				// show the new assignments.
				if (TorvevikAlertApplication.settings.isBedAssignmentCompulsory) {
					if (downloadBedListTask != null) {
						downloadBedListTask.cancel(true);
						downloadBedListTask = null;
					}
					Intent alertHistoryIntent = new Intent(
							BedAssignmentSecondaryActivity.this,
							AlertHistoryActivity.class);
					alertHistoryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(alertHistoryIntent);
					closeActivity();

				} else {
					if (downloadBedListTask != null) {
						downloadBedListTask.cancel(true);
						downloadBedListTask = null;
					}

					downloadBedListTask = new DownloadBedListTask();
					downloadBedListTask.execute(null, null);
				}

				selectedBed = null;

			} else {

				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Failed to update bed assignments isServerError="
								+ WSClient.isServerError + " isNetworkError="
								+ WSClient.isNetworkError,
						"UpdateBedAssignmentTask", "onPostExcecute()");

				// No failure message is shown when WSClient reports a server error or when this
				// task was cancelled.
				if (!WSClient.isServerError && !isCancelled())
					showDialog("Failed to update bed assignment details");
			}

			if (progressDialog != null && progressDialog.isCancel
					&& progressDialog.isShowing())
				progressDialog.dismiss();

		}
	}

	/*
	 * This inner class unassigns all secondary beds of the logged-in nurse through the web service.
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
			// Starts as the current selectBedName, so if the web call throws, that string is what
			// onPostExecute receives. Each exception is only logged here.
			String retVal = selectBedName;
			try {
				WSClient wsClient = new WSClient(
						BedAssignmentSecondaryActivity.this);

				retVal = wsClient.unassignAllSecondary(progressDialog,
						messageHandler);

			} catch (WSException e) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Parsing exception while unassigning All secondary beds",
						"UnassignTask", "doInBackground()", e);
				e.printStackTrace();
			} catch (IOException e) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"IO exception while unassigning All secondary beds",
						"UnassignTask", "doInBackground()", e);
				e.printStackTrace();
			} catch (Exception e) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Exception while unassigning All secondary beds",
						"UnassignTask", "doInBackground()", e);
				e.printStackTrace();
			}

			return retVal;
		}

		@Override
		protected void onPostExecute(String result) {

			// Nothing is reported if the user cancelled the progress dialog.
			if (progressDialog == null || !progressDialog.isCancel) {
				if (progressDialog != null && progressDialog.isShowing())
					dismissDialog(TorvevikConstants.dialog.progressDialog);

				// Only "Success" and "Failed" (any case) produce a message; any other reply is
				// ignored. A success also reloads the bed list.
				if (result.equalsIgnoreCase("Success")) {
					showDialog("You have been successfully unassigned from all secondary");
					TorvevikAlertApplication.torvevikLogger
							.writeDebugLog("Bed Unassigned successfully",
									"UnassignTask", "onPostExecute()");
					callWebService();
				} else if (result.equalsIgnoreCase("Failed")) {
					TorvevikAlertApplication.torvevikLogger
							.writeDebugLog(
									"Bed Unassigned failed isNetworkError="
											+ WSClient.isNetworkError,
									"UnassignTask", "onPostExecute()");
					showDialog("No secondary beds assigned");
				}
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		try {

			// The logout flag is static and is cleared before use. finish is called first, the
			// login screen is then started with CLEAR_TOP, notifications are closed, and
			// System.exit(0) ends the process, so the reload below is never reached on that path.
			if (AlertHistoryActivity.isLogout) {
				TorvevikAlertApplication.torvevikLogger
						.writeDebugLog("User session expired, logging out",
								"BedAssignmentSecondaryActivity", "onResume()");
				AlertHistoryActivity.isLogout = false;
				finish();
				Intent intent = new Intent(this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				AlertHistoryActivity.closeNotoficationManager();
				System.exit(0);
			}

			// Every resume reloads the bed list, including the first resume after onCreate.
			callWebService();

		} catch (Exception e) {
			if (e != null)
				Log.e("Error",
						"Exception while closing AlertHistoryMenu activity "
								+ e.toString());
		}
		// Called after the try block so it runs even when the block throws; Android requires the
		// super call in onResume.
		super.onResume();
	}

	/**
	 * Does the same cleanup as finish but also sets result code 1110, then calls super.finish
	 * directly, bypassing this class's finish override. The OK button of the no-beds message calls
	 * it.
	 */
	public void CloseActivity() {
		try {

			// The receiver is nulled after unregistering, so a later finish or onDestroy does not
			// unregister it a second time, which Android rejects with an exception.
			if (wifiReceiver != null) {
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}

			if (messageDialog != null && messageDialog.isShowing())
				messageDialog.dismiss();

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing())
				MessageHandler.dlg.dismiss();

			if (unassignAllDialog != null && unassignAllDialog.isShowing())
				unassignAllDialog.dismiss();

			selectedBedIDs = "";
			selectedBedPositions = "";
			selectedBedswithPositions = null;

			TorvevikAlertApplication.torvevikLogger.writeDebugLog(
					"Closing Bed Assignment", "BedAssignmentSecondaryActivity",
					"CloseActivity()");

			// Callers of this activity receive 1110 only when it closes through this method.
			setResult(1110);

		} catch (Exception e) {
			if (e != null)
				Log.e("Error", " Exception while closing bed assignment activity");
		}

		super.finish();
	}

	@Override
	public void onDestroy() {
		// Unregisters only if finish or CloseActivity has not already done so.
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		try {
			if (messageDialog != null && messageDialog.isShowing())
				messageDialog.dismiss();

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing())
				MessageHandler.dlg.dismiss();

			if (unassignAllDialog != null && unassignAllDialog.isShowing())
				unassignAllDialog.dismiss();

			selectedBedIDs = "";
			selectedBedPositions = "";
			selectedBedswithPositions = null;

			if (wifiReceiver != null) {
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}

		} catch (Exception e) {
			if (e != null)
				Log.e("Error", " Exception while finishing bed assignment activity");
		}
		super.finish();
	}

	/**
	 * At most one message dialog is open at a time: an open one is dismissed and replaced by the
	 * new message.
	 */
	public void showDialog(String message) {

		if (messageDialog != null && messageDialog.isShowing()) {
			messageDialog.dismiss();
			messageDialog = null;
		}

		messageDialog = new Dialog(BedAssignmentSecondaryActivity.this);
		messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		messageDialog.setContentView(R.layout.dialog_bed_assignment_message);
		TextView tvMessage = (TextView) messageDialog
				.findViewById(R.id.txtMessage);
		tvMessage.setText("" + message);

		Button btnOk = (Button) messageDialog.findViewById(R.id.messageOk);
		btnOk.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				messageDialog.dismiss();
				// After a failed or empty bed download, acknowledging any message closes the
				// screen.
				if (isNoBedAvailable)
					CloseActivity();
			}
		});

		if (!isFinishing())
			messageDialog.show();
	}

}
