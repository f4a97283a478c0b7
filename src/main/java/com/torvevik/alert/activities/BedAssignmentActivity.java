/*
 * Lists beds fetched from a web service and lets the logged-in user pick some and submit them as a
 * bed assignment. On create it registers a receiver for Wi-Fi and logout broadcasts, sets an empty
 * adapter and starts DownloadBedListTask; when that task's result is not null, it replaces the
 * adapter. On the first bed load outside demo mode, DownloadUnitTask fetches units and opens a
 * unit picker whose OK reloads the beds for the chosen unitId. Row taps toggle each BedInfo's
 * selected flag and rebuild selectedBedIDs and selectBedName from selectedBed; Save sends
 * selectedBedIDs and, on a reply containing "SUCCESS", reloads the list. The tasks and handlers
 * share the activity fields with the inherited progressDialog and messageHandler.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.BedInfo;
import com.torvevik.alert.entity.UnitInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.ArrayList;

public class BedAssignmentActivity extends MainActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Null until a bed download returns a non-null list. Row taps and the demo branch of Save
	 * index it by list position, which matches the adapter built from this same list.
	 */
	public ArrayList<BedInfo> bedList = null;
	/**
	 * Null until DownloadUnitTask returns a non-null list. While it is null, each successful bed
	 * load outside demo mode starts a unit download.
	 */
	public ArrayList<UnitInfo> unitList = null;
	
	public ListView bedAssignList;
	int position = 0;
	/**
	 * Comma-joined bedIDs of selectedBed in the order they were picked, such as "3,7,9". Save
	 * sends it as is.
	 */
	public String selectedBedIDs = "";
	/**
	 * Bed numbers of selectedBed joined with " , ", used only in the success message.
	 */
	public String selectBedName = "";
	/**
	 * Can be null, because a successful save sets it to null; the next row tap creates a new list,
	 * and Save treats null and empty the same way.
	 */
	public ArrayList<BedInfo> selectedBed = new ArrayList<BedInfo>();
	BedInfo selectedBedCheck = null;
	/**
	 * An empty string is sent with the first bed request; the unit picker replaces it as soon as a
	 * unit row is tapped.
	 */
	public String unitId = "";
	/**
	 * Registered in onCreate and unregistered and nulled in onDestroy.
	 */
	private IncomingReceiver wifiReceiver = null;
	BedAssignListAdapter bedAssignAdapter;
	ImageView imgStatus = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before any view is inflated, so it applies to the layout below.
		setTheme(android.R.style.Theme_Black_NoTitleBar);
		super.onCreate(savedInstanceState);

		messageHandler.setInvalidSessionListener(this);
		messageHandler.setNetworkErrorListener(this);

		setContentView(R.layout.screen_bed_assignment_list);
		
		imgStatus=(ImageView)findViewById(R.id.imgStatus);
		imgStatus.setImageResource(R.drawable.green_dot);
		((TextView)findViewById(R.id.lblTitle)).setText("Bed Assignment");
        ((TextView)findViewById(R.id.lblTitle)).setTextAppearance(this,R.style.style_unread_unack);
        ((TextView)findViewById(R.id.lblUserName)).setText(TorvevikAlertApplication.loginUser.getUserFullName());
        ((TextView)findViewById(R.id.lblUserName)).setTextAppearance(this,R.style.style_unread_unack);
        ((TextView)findViewById(R.id.lblUserName)).setTextColor(Color.parseColor("#FFFFFF"));
        ((TextView)findViewById(R.id.lblTitle)).setTextColor(Color.parseColor("#FFFFFF"));
		
		unitId="";
		// The first dot colour mirrors AlertHistoryActivity's static statusCheck flag; later
		// changes arrive through IncomingReceiver.
		if(AlertHistoryActivity.statusCheck){
            imgStatus.setImageResource(R.drawable.green_dot);
       }else{
           imgStatus.setImageResource(R.drawable.red_dot);
       }
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.torvevik.alert.WiFiON");
		intentFilter.addAction("com.torvevik.alert.WiFiOFF");
		intentFilter.addAction("com.torvevik.alert.Logout");
		wifiReceiver = new IncomingReceiver();
		// With a broadcast permission given, only senders that hold
		// TorvevikConstants.OWN_BROADCAST_PERMISSION can reach this receiver.
		registerReceiver(wifiReceiver, intentFilter, TorvevikConstants.OWN_BROADCAST_PERMISSION, null);
		bedAssignList = (ListView) findViewById(R.id.bed_assign_list);
		// An empty adapter gives the list something to show until DownloadBedListTask swaps in the
		// real one.
		bedAssignAdapter= new BedAssignListAdapter(new ArrayList<BedInfo>());
        bedAssignList.setAdapter(bedAssignAdapter);
        callWebService();
		bedAssignList.setOnItemClickListener(this);
		Button save = (Button) findViewById(R.id.save_btn);
		
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Both checks show the same prompt; selectedBed is null right after a successful
				// save and empty after every picked bed is deselected.
				if (selectedBed == null) {
					showDialog("Please select bed to assign");
				} else if (selectedBed != null && selectedBed.size() == 0) {
					showDialog("Please select bed to assign");
				} else {
					// Dialog dialog.progressDialog is the progress dialog that both download tasks also use. The
					// same progressDialog is handed to the client so it can update it during the
					// call.
					new AsyncTask<Void, Void, String>() {
						@Override
						protected void onPreExecute() {
							super.onPreExecute();

							showDialog(TorvevikConstants.dialog.progressDialog);
							progressDialog.setMessage("Assigning bed...");

						}

						@Override
						protected String doInBackground(Void... params) {

							TorvevikAlertApplication.torvevikLogger
									.writeInfoLog("Updating bed assignment BedIds="+selectedBedIDs,
											"BedAssignmentActivity", "onCreate()");
							WSClient client = new WSClient(
									BedAssignmentActivity.this);

							return client.doUpdateBedAssignment(
									progressDialog, messageHandler,
									selectedBedIDs);
						}

						@Override
						protected void onPostExecute(String result) {
							dismissDialog(TorvevikConstants.dialog.progressDialog);
							super.onPostExecute(result);
							// Any reply that contains the text SUCCESS anywhere counts as a
							// success.
							if (result.indexOf("SUCCESS") > -1) {
								TorvevikAlertApplication.torvevikLogger
										.writeDebugLog(
												"Bed Assignment updated successfully",
												"BedAssignmentActivity",
												"onCreate()");
								messageHandler
										.showMessage("You have successfully assigned "+selectBedName+" bed's");
								// In a demo session the picked rows are marked locally with a
								// placeholder nurse and unselected, so the list reflects the
								// change.
								if (TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
									for (int i = 0; i < bedList.size(); i++) {
										if (bedList.get(i).selected) {
											bedList.get(i).primaryNurseName = "demoNurse";
											bedList.get(i).primaryNurseID = "1";
											bedList.get(i).selected = false;
										}
									}
								}
								bedAssignList.invalidateViews();
								// Reloads the beds for the current unitId so the nurse column
								// shows the new assignment.
								new DownloadBedListTask().execute(null,null);
								selectedBed = null;
							} else {
								TorvevikAlertApplication.torvevikLogger
										.writeDebugLog(
												"Bed Assignment update failed",
												"BedAssignmentActivity",
												"onCreate()");
								// The failure message is shown only when WSClient's static
								// isServerError flag is not set.
								if (!WSClient.isServerError) {
									messageHandler
											.showMessage("Failed to update bed assignment details");
								}
							}
						}
					}.execute(null, null);
				}

			}

		});

		Button close = (Button) findViewById(R.id.back_btn);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                BedAssignmentActivity.this.closeActivity();
			}

		});
		// Replaces the listener set earlier with this activity; only this one handles row taps.
		bedAssignList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The item comes from the adapter now on the list, which was built from bedList,
				// so its index matches bedList.
				selectedBedCheck = (BedInfo) parent.getItemAtPosition(position);
				// An empty list is turned into null and then rebuilt below, so the two states lead
				// to the same path.
				if(selectedBed!=null && selectedBed.size()==0){
					selectedBed=null;
					
				}
				if (selectedBed == null) {
					selectedBed = new ArrayList<BedInfo>();
				}
				// Only the tapped index is acted on. A selected row is unselected and removed; the
				// object removed is the same one that was added, because both come from bedList.
				for (int i = 0; i < bedList.size(); i++) {
					if (i == position) {
						if (bedList.get(i).selected) {
							bedList.get(i).selected = false;
							selectedBed.remove(bedList.get(i));
						} else {
							// The row's primaryNurseID is parsed and compared with the login
							// user's ID. A bed already assigned to this user is never selected; a
							// dialog says so instead.
							if (Integer
									.parseInt(selectedBedCheck.primaryNurseID) == TorvevikAlertApplication.loginUser.userID) {

								showDialog("This patient is already assigned to you");
							} else {
								bedList.get(i).selected = true;
								selectedBed.add(bedList.get(i));
							}
						}
					}
				}
				// The strings are rebuilt from scratch on each tap. With beds 3, 7 and 9 numbered
				// A, B and C, the first two passes give "3,7," and "A , B , " and the last gives
				// "3,7,9" and "A , B , C"; a single bed gives "3" and "A". If the last bed is
				// deselected the strings keep their old values, and Save checks the size of
				// selectedBed instead.
				if (selectedBed != null) {
					if (selectedBed.size() > 0) {
						selectedBedIDs = "";
						selectBedName ="";
						for (int i = 0; i < selectedBed.size(); i++) {
							BedInfo ids = selectedBed.get(i);
							if (selectedBed.size() > 1 && i + 1 < selectedBed.size()) {
								selectedBedIDs = selectedBedIDs + ids.bedID + ",";
								selectBedName = selectBedName+ids.bedNumber+" , ";
							} else if (selectedBed.size() > 1 &&  i+1 ==selectedBed.size()) {
								selectedBedIDs = selectedBedIDs + ids.bedID;
								selectBedName = selectBedName+ids.bedNumber;
							} else if (selectedBed.size() == 1) {
								selectedBedIDs = ids.bedID + "";
								selectBedName = selectBedName + ids.bedNumber;
							}

						}
					}
				}
				// Redraws the rows so each check mark follows its bed's selected flag.
				bedAssignList.invalidateViews();
				
			}
		});

	}

	/**
	 * Starts a bed download for whatever unitId holds at that moment; onCreate and the unit
	 * picker's OK both call it.
	 */
	public void callWebService(){
		new DownloadBedListTask().execute(null, null);
	}

	/**
	 * Modal alert with a single OK button that the back key can't dismiss. It overloads the
	 * Activity showDialog(int) that the tasks use for the progress dialog.
	 */
	public void showDialog(String message) 
		{
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(message)
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			
			AlertDialog alert = builder.create();
			alert.show();
		
		}

	/**
	 * Required by the implemented interface; row taps are handled by the listener installed at the
	 * end of onCreate.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// This switches on resultCode, not requestCode. Code result.popToAlertHistory is passed up and this screen
		// finishes, so a close can chain through the stack.
		switch (resultCode) {
		case TorvevikConstants.result.popToAlertHistory:
			setResult(TorvevikConstants.result.popToAlertHistory);
			finish();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Removes all items each time the menu is about to show, before the superclass prepares
		// it.
		menu.clear();

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Single-choice unit picker. A tap marks that unit alone as selected and sets unitId at once,
	 * so Cancel after a tap still leaves the new unitId in place for the next bed reload; OK
	 * dismisses and reloads at once.
	 */
	public void showSelection() {

		final Dialog dialog = new Dialog(this);
		dialog.setTitle("Select Unit");
		dialog.setContentView(R.layout.dialog_unit);
		Button Ok = (Button) dialog.findViewById(R.id.btn_Ok);
		Button Cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		ListView list = (ListView) dialog.findViewById(android.R.id.list);
		UnitListAdapter dataAdapter = new UnitListAdapter(unitList);
		list.setAdapter(dataAdapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View view,
					int position, long id) {
				
				// Clears every unit's flag first, so the adapter draws only one check mark.
				for (int i = 0; i < unitList.size(); i++) {

					unitList.get(i).selected = false;
				}
				unitList.get(position).selected = true;
				Log.e("item clicked", String.valueOf(position));
				unitId = unitList.get(position).unitId;

			
			list.invalidate();
			}
		});
		Ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			callWebService();
			}
		});
		Cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The two conditions are exact opposites, so one branch always runs. Both dismiss and
		// close; only the no-error case sets the R.id.common_menu_logout result.
		if (!WSClient.isNetworkError && !WSClient.isServerError && !WSClient.isBedAssignmentNetworkError) 
		{
			dialog.dismiss();
			setResult(R.id.common_menu_logout);
			this.closeActivity();
		}
		else if (WSClient.isNetworkError || WSClient.isServerError || WSClient.isBedAssignmentNetworkError) 
		{
			dialog.dismiss();
			this.closeActivity();
		}
		
	}

	@Override
	public void onPause() {
	
		super.onPause();
		
	}
	@Override
	public void onResume() {
       // When AlertHistoryActivity's static logout flag is set, the flag is cleared, the login
       // screen is started on top of a cleared stack and notifications are closed. The process
       // then ends with System.exit(0), so super.onResume is never reached on that path.
       if(AlertHistoryActivity.isLogout){
			TorvevikAlertApplication.torvevikLogger.writeInfoLog("User session expired logging out", "BedAssignmentActivity", "onResume()");

			AlertHistoryActivity.isLogout=false;
			this.finish();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			AlertHistoryActivity.closeNotoficationManager();
		     System.exit(0);
       }
       super.onResume();
	}
	public void CloseActivity(){
		
		super.finish();
	}


	@Override
	protected void onDestroy() {
		// Unregistering only when the field is not null, and then nulling it, keeps a second call
		// from unregistering twice.
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		
		super.finish();
	}

	/**
	 * Loads beds for the current unitId on a worker thread while the shared progress dialog shows.
	 * A cancel on that dialog closes the screen; otherwise a null result leaves the old list and
	 * adapter in place.
	 */
	private class DownloadBedListTask extends AsyncTask<Void, Void, ArrayList<BedInfo>> {

		@Override
		protected void onPreExecute() {

			showDialog(TorvevikConstants.dialog.progressDialog);
			progressDialog.setMessage("Loading Bed list.");

			super.onPreExecute();
		}

		@Override
		protected ArrayList<BedInfo> doInBackground(Void... params) {
			TorvevikAlertApplication.torvevikLogger
					.writeDebugLog("Calling GetBedAssignmentList",
							"BedAssignmentActivity::DownloadBedListTask",
							"doInBackground()");
			WSClient wsClient = new WSClient(BedAssignmentActivity.this);
			return wsClient.doGetBedAssignmentList(
					progressDialog, messageHandler,unitId);

		}

		@Override
		protected void onPostExecute(ArrayList<BedInfo> result) {
			// A cancel during the call closes the screen, and the flag is reset so the dialog's
			// next use starts clean.
			if (progressDialog.isCancel && progressDialog != null) {
				progressDialog.isCancel = false;
				BedAssignmentActivity.this.closeActivity();
			} else {
				dismissDialog(TorvevikConstants.dialog.progressDialog);
				if (result != null) {
					bedList = result;
                    // A new adapter is built rather than refilling the old one, so rows are drawn
                    // from the new BedInfo objects and their selected flags.
                    bedAssignList.setAdapter(new BedAssignListAdapter(bedList));
                    // The unit picker opens after the first list, when no other download is using
                    // the shared progress dialog; its OK reloads the beds of the chosen unit. Demo
                    // has no unit list.
                    if (unitList == null && !TorvevikAlertApplication.settings.isDemo)
                        new DownloadUnitTask().execute(null, null);
                }
			}

		}
	}
	/**
	 * Loads the unit list the same way as the bed task. A non-null result is stored and opens the
	 * picker, and storing it stops later bed loads from fetching units again.
	 */
	private class DownloadUnitTask extends AsyncTask<Void, Void, ArrayList<UnitInfo>> {

		@Override
		protected void onPreExecute() {

			showDialog(TorvevikConstants.dialog.progressDialog);
			progressDialog.setMessage("Loading Unit list.");

			super.onPreExecute();
		}

		@Override
		protected ArrayList<UnitInfo> doInBackground(Void... params) {
			TorvevikAlertApplication.torvevikLogger
					.writeDebugLog("Calling GetUnitList",
							"BedAssignmentActivity::DownloadUnitTask",
							"doInBackground()");
			WSClient wsClient = new WSClient(BedAssignmentActivity.this);
			return wsClient.doGetUnitList(
					progressDialog, messageHandler);

		}

		@Override
		protected void onPostExecute(ArrayList<UnitInfo> result) {
			if (progressDialog.isCancel && progressDialog != null) {
				progressDialog.isCancel = false;
				BedAssignmentActivity.this.closeActivity();
			} else {
				dismissDialog(TorvevikConstants.dialog.progressDialog);
				if (result != null) {
					unitList = result;
			          showSelection();
				}
			}

		}
	}

	/**
	 * Inflates a new row on every call without reusing convertView. Each row shows the bed number,
	 * its primary nurse name, and a check mark chosen by the selected flag.
	 */
	private class BedAssignListAdapter extends ArrayAdapter<BedInfo> {
		public BedAssignListAdapter(ArrayList<BedInfo> bedList) {
			super(BedAssignmentActivity.this, R.layout.bed_assign_list_row,
					bedList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BedInfo bed = getItem(position);
			
			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(R.layout.bed_assign_list_row, null);
			
			TextView bedName = (TextView) row.findViewById(R.id.lblBedColumn);
			TextView primaryNurseName = (TextView) row.findViewById(R.id.lblNurseName);
			primaryNurseName.setText(bed.primaryNurseName);
			primaryNurseName.setTextAppearance(BedAssignmentActivity.this,R.style.style_detail_text);
			bedName.setText(bed.bedNumber);
			bedName.setTextAppearance(BedAssignmentActivity.this,R.style.style_detail_text);
			ImageView selectedMark = (ImageView) row.findViewById(R.id.checkImageView1);
			if (bed.selected) {
				selectedMark.setImageResource(R.drawable.selectedmark);
			} else {

				selectedMark.setImageResource(R.drawable.selectedmark_black);
			}
			return row;
		
		}

	}

	/**
	 * Same row pattern as the bed adapter, applied to units; the constructor parameter holds units
	 * despite its name.
	 */
	private class UnitListAdapter extends ArrayAdapter<UnitInfo> {
		public UnitListAdapter(ArrayList<UnitInfo> bedList) {
			super(BedAssignmentActivity.this, R.layout.unit_list_row,
					bedList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			UnitInfo unit = getItem(position);
			
			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(R.layout.unit_list_row, null);

			TextView unitName = (TextView) row.findViewById(R.id.lblBedColumn);
			unitName.setText(unit.unitName);
			ImageView selectedMark = (ImageView) row
					.findViewById(R.id.checkImageView1);

			if (unit.selected == true) {
				selectedMark.setImageResource(R.drawable.selectedmark);
			} else {

				selectedMark.setImageResource(R.drawable.selectedmark_black);
			}
			return row;

		}

	}
	/**
	 * Runs on the main thread because it is registered without a handler. The Wi-Fi actions swap
	 * the status dot, and a logout broadcast finishes this screen.
	 */
	public class IncomingReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.torvevik.alert.WiFiON")) {
				imgStatus.setImageResource(R.drawable.green_dot);

			} 
			else if (intent.getAction().equals("com.torvevik.alert.WiFiOFF")) {
				imgStatus.setImageResource(R.drawable.red_dot);

			}
			else if (intent.getAction().equals("com.torvevik.alert.Logout")) {
				finish();
			}
		

		}

	}
	

}
