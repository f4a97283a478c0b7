/*
 * Lets the user pick which leads to show and returns that choice to the calling activity. The
 * caller passes every lead name in the "leadNames" extra and the current choice as a
 * colon-separated "leadsToDisplay" string. onCreate splits that string into leadsToShow, which the
 * adapter, the row tap handler and finish all read, and which the tap handler changes. Tapping a
 * row toggles its name in leadsToShow and its look, and finish rebuilds a colon-separated string
 * and returns it as result.leadSelection. Outside demo mode, a receiver switches the status dot on
 * Wi-Fi on and off broadcasts.
 */
package com.torvevik.alert.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.ArrayList;

public class LeadSelectionActivity extends MainActivity implements AdapterView.OnItemClickListener {

	public ListView leadList = null;
	public boolean isLogout = false;
	private ImageButton back = null;
	/**
	 * Colon-separated lead string as received from the caller; it is null when the extra is
	 * absent.
	 */
	public String leadsToDisplay = "";
	public boolean checkOneSelected = false;
	public boolean checkTwoSelected = false;
	public LeadListAdapter leadAdapter = null;
	private String rowLeadName = "";
	/**
	 * Names currently marked as shown; the row tap handler, the adapter's getView and finish all
	 * work on this one list.
	 */
	public ArrayList<String> leadsToShow = new ArrayList<String>();
	/**
	 * Starts empty, so the copy loop below adds nothing when leadsToDisplay is null or has no
	 * colon.
	 */
	public String[] leadArray = new String[0];
	private String[] leadNames;
	/**
	 * Null in demo mode, where no receiver is registered; finish and onDestroy check it before
	 * unregistering.
	 */
	private IncomingReceiver receiver = null;
	private IntentFilter filter = null;
	public ImageView imgStatus = null;

	/**
	 * Acquires references to the View elements that this Activity will use
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_lead_selection);
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Showing Lead selection ", "LeadSelectionActivity", "onCreate()");

		((TextView) findViewById(R.id.lblUserName)).setText(TorvevikAlertApplication.loginUser.getUserFullName());
		leadList = (ListView) findViewById(R.id.listleadselection);
		imgStatus = (ImageView) findViewById(R.id.imgStatus);
		// The dot starts green and changes only when a Wi-Fi broadcast arrives.
		imgStatus.setImageResource(R.drawable.green_dot);

		if (!TorvevikAlertApplication.settings.isDemo) {
			/** Registring WiFi on/off received intents */
			filter = new IntentFilter();
			filter.addAction("com.torvevik.alert.WiFiON");
			filter.addAction("com.torvevik.alert.WiFiOFF");
			receiver = new IncomingReceiver();
			// Registered with the app's own broadcast permission, so only senders that hold it
			// reach this receiver.
			registerReceiver(receiver, filter, TorvevikConstants.OWN_BROADCAST_PERMISSION, null);
		}

		// getExtras() must be non-null and must carry leadNames, since both the adapter and finish
		// index into this array.
		leadNames = getIntent().getExtras().getStringArray("leadNames");
		leadsToDisplay = getIntent().getStringExtra("leadsToDisplay");
		// A string with no colon is ignored and leadArray stays empty. For ":All:I:II:", split
		// yields "", "All", "I" and "II" because trailing empty strings are dropped, and all four
		// go into leadsToShow.
		if (leadsToDisplay != null && leadsToDisplay.contains(":")) {
			leadArray = leadsToDisplay.split(":");
		}

		Log.d("leads", "Lead Selection ON create() leadsToDisplay=" + leadsToDisplay);

		for (int i = 0; i < leadArray.length; i++) {
			leadsToShow.add(leadArray[i]);
		}
		leadAdapter = new LeadListAdapter(leadNames);
		leadList.setAdapter(leadAdapter);
		leadList.setFadingEdgeLength(0);
		leadList.setOnItemClickListener(this);
		// Toggles the tapped lead. A shown name is greyed, its check mark is hidden and one copy
		// is removed from leadsToShow; any other name turns white, gets the check mark and is
		// added.
		leadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The name is read back from the row's text, which getView set from
				// leads[position].
				rowLeadName = ((TextView) view.findViewById(R.id.txtLeadName)).getText().toString();

				Log.d("lead", "Selected Lead Name=" + rowLeadName);

				if (leadsToShow.contains("" + rowLeadName)) {
					((TextView) view.findViewById(R.id.txtLeadName)).setTextColor(Color.GRAY);
					((ImageView) view.findViewById(R.id.chkbx)).setVisibility(View.GONE);
					leadsToShow.remove(leadsToShow.indexOf("" + rowLeadName));
				} else {
					((TextView) view.findViewById(R.id.txtLeadName)).setTextColor(Color.WHITE);
					((ImageView) view.findViewById(R.id.chkbx)).setVisibility(View.VISIBLE);
					leadsToShow.add("" + rowLeadName);
				}
				leadList.invalidate();
			}
		});

		back = (ImageButton) findViewById(R.id.ibMenu);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Back goes through the overridden finish, so the current selection is still
				// returned to the caller.
				finish();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	}

	@Override
	public void finish() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
			MessageHandler.dlg.dismiss();
		}

		if (receiver != null) {
			// Clearing the field keeps onDestroy from unregistering the same receiver a second
			// time.
			unregisterReceiver(receiver);
			receiver = null;
		}
		
		EcgWaveformActivity.isCaliperOn = false;

		String selectedLeads = ":All:";
		for (int i = 0; i < leadNames.length; i++) {
			if (leadsToShow.contains("" + leadNames[i])) {
				selectedLeads = selectedLeads + leadNames[i] + ":";
			}
		}

		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Exiting from Lead selection selectedLeads=" + selectedLeads, "LeadSelectionActivity", "finish()");

		Intent data = new Intent();

		data.putExtra("leadsToDisplay", selectedLeads);

		// On logout no result is set here, so the caller does not get result.leadSelection with a lead list.
		if (!isLogout)
			setResult(TorvevikConstants.result.leadSelection, data);

		super.finish();
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// A pending logout clears the shared flags, closes this screen, opens the login screen
		// with the no-history, single-top and clear-top flags, and ends the process. System.exit
		// does not return, so super.onResume runs only when no logout is pending.
		if (AlertHistoryActivity.isLogout) {
			TorvevikAlertApplication.torvevikLogger.writeInfoLog("User session expired, logging out", "LeadSelectionActivity", "onResume()");
			AlertHistoryActivity.isLogout = false;
			AlertHistoryActivity.isSessionExpired = false;
			AlertHistoryActivity.closeNotoficationManager();

			finish();
			Intent loginAccountIntent = new Intent(LeadSelectionActivity.this, LoginActivity.class);
			loginAccountIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			loginAccountIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			loginAccountIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(loginAccountIntent);
			System.exit(0);
		}
		super.onResume();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeItem(R.id.common_menu_logout);
		menu.removeItem(R.id.common_menu_exit);
		// Clearing the whole menu leaves this screen with no options at all.
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Adapter showing the lead names and marking the selected ones
	 * 
	 */
	public class LeadListAdapter extends ArrayAdapter<String> {

		/**
		 * The same array that is passed to the ArrayAdapter; getView reads names from it by
		 * position.
		 */
		private String[] leads;

		public LeadListAdapter(String[] leadNames) {
			super(LeadSelectionActivity.this, R.layout.lead_list_row, leadNames);
			leads = leadNames;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = getLayoutInflater();
			// A fresh row is inflated on every call, so its colour and check mark are set from
			// scratch each time.
			View row = inflater.inflate(R.layout.lead_list_row, null);

			((TextView) row.findViewById(R.id.txtLeadName)).setText("" + leads[position]);

			// When leadsToShow is empty the loop body never runs, and the row keeps the layout's
			// default colour and check mark. Otherwise the first pass decides the look, because
			// contains checks the whole list.
			for (int j = 0; leadsToShow.size() > j; j++) {
				if (leadsToShow.contains(leads[position])) {
					((TextView) row.findViewById(R.id.txtLeadName)).setTextColor(Color.WHITE);
					((ImageView) row.findViewById(R.id.chkbx)).setVisibility(View.VISIBLE);
					break;
				} else {
					((TextView) row.findViewById(R.id.txtLeadName)).setTextColor(Color.GRAY);
					((ImageView) row.findViewById(R.id.chkbx)).setVisibility(View.GONE);
				}
			}
			return row;
		}
	}

	/**
	 * Class to receive WiFi on, off broadcasted intents
	 * 
	 */

	public class IncomingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			TorvevikAlertApplication.torvevikLogger.writeDebugLog("WiFi status changed", "AlertDetailActivity", "onReceive()");

			// Any other action leaves the dot unchanged.
			if (intent.getAction().equals("com.torvevik.alert.WiFiON")) {
				imgStatus.setImageResource(R.drawable.green_dot);
			} else if (intent.getAction().equals("com.torvevik.alert.WiFiOFF")) {
				imgStatus.setImageResource(R.drawable.red_dot);
			}
		}
	}
}
