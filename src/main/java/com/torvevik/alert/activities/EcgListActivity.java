/*
 * Lists the ECG recordings of the alert selected in AlertHistoryActivity and opens
 * EcgWaveformActivity for the tapped row. The list is cached on that AlertInfo's ecgList: if it is
 * already set it is shown directly. Otherwise an AsyncTask fetches it through WSClient, using the
 * progress dialog and message handler inherited from MainActivity, then stores it on the alert and
 * shows it. onResume checks the static logout flag on AlertHistoryActivity, and a
 * popToAlertHistory result is passed upward so the stacked screens close.
 */
package com.torvevik.alert.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.EcgInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.ArrayList;

public class EcgListActivity extends MainActivity implements
		AdapterView.OnItemClickListener {

	private ListView ecgListView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_ecg_list);

		ecgListView = (ListView) findViewById(R.id.listEcg);
		ecgListView.setOnItemClickListener(this);

		// selectedAlert is static and must be set before this screen starts; a null value would
		// throw at the ecgList check.
		final AlertInfo alert = AlertHistoryActivity.selectedAlert;
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("ECGList starts",
				"ECGListActivity", "onCreate()");
		// A list fetched earlier for this alert is reused without another server call.
		if (alert.ecgList != null) {
			ecgListView.setAdapter(new EcgListAdapter(alert.ecgList));
		} else {
			new AsyncTask<Void, Void, ArrayList<EcgInfo>>() {

				@Override
				protected void onPreExecute() {
					showDialog(TorvevikConstants.dialog.progressDialog);
					progressDialog.setMessage("Loading ecg list.");

				}

				@Override
				protected ArrayList<EcgInfo> doInBackground(final Void... args) {
					TorvevikAlertApplication.torvevikLogger.writeDebugLog(
							"Calling GetPatientEcgList service",
							"ECGListActivity", "onCreate()");
					return new WSClient(EcgListActivity.this)
							.doGetPatientEcgList(progressDialog,
									messageHandler, alert.patient);
				}

				@Override
				protected void onPostExecute(final ArrayList<EcgInfo> result) {
					// The screen closes only if the user cancelled the progress dialog and no list
					// came back. Otherwise a null result leaves the list empty and ecgList unset,
					// so the next visit fetches again.
					if (progressDialog != null && progressDialog.isCancel
							&& result == null) {
						closeActivity();
					} else {
						dismissDialog(TorvevikConstants.dialog.progressDialog);
						if (result != null) {
							alert.ecgList = result;
							ecgListView
									.setAdapter(new EcgListAdapter(
											alert.ecgList));
						}
					}
				}
			}.execute(null, null);
		}

	}

	@Override
	public void onResume() {
		// The flag is reset before leaving so it is acted on once. System.exit(0) ends the process
		// after LoginActivity is started, so super.onResume runs only when the flag is false.
		if (AlertHistoryActivity.isLogout) {
			TorvevikAlertApplication.torvevikLogger.writeInfoLog(
					"User session expired, Logging out", "ECGListActivity",
					"onResume()");
			AlertHistoryActivity.isLogout = false;
			finish();

			Intent loginIntent = new Intent(EcgListActivity.this,
					LoginActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);

			// Close Notification Manager
			AlertHistoryActivity.closeNotoficationManager();
			System.exit(0);
		}
		super.onResume();
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent ecgWaveformInent = new Intent(EcgListActivity.this,
				EcgWaveformActivity.class);
		ecgWaveformInent.setAction("com.torvevik.alert.ECG_SERVER");
		// Passes on the "index" extra this screen received, 0 if absent, with the tapped row as
		// ecgIndex.
		ecgWaveformInent.putExtra("index", getIntent().getIntExtra("index", 0));
		ecgWaveformInent.putExtra("ecgIndex", position);
		startActivityForResult(ecgWaveformInent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (resultCode) {
		// Code result.popToAlertHistory is handed back up with the same code, so every stacked screen closes in turn.
		case (TorvevikConstants.result.popToAlertHistory): {
			setResult(TorvevikConstants.result.popToAlertHistory);
			finish();
			break;
		}
		// Any other result goes to MainActivity's handling.
		default: {
			super.onActivityResult(requestCode, resultCode, intent);
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeItem(R.id.common_menu_logout);
		menu.removeItem(R.id.common_menu_exit);
		// The menu is empty when it is passed to MainActivity's onPrepareOptionsMenu.
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each row inflates list_row anew instead of reusing convertView, and shows the recording's
	 * date and time in the two columns.
	 */
	private class EcgListAdapter extends ArrayAdapter<EcgInfo> {

		public EcgListAdapter(ArrayList<EcgInfo> ecgList) {
			super(EcgListActivity.this, R.layout.list_row, ecgList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final EcgInfo ecgInfo = getItem(position);
			final View view = getLayoutInflater().inflate(R.layout.list_row,
					null);

			TextView lblFirstColumn = (TextView) view
					.findViewById(R.id.lblFirstColumn);
			lblFirstColumn.setText(ecgInfo.date);

			TextView lblSecondColumn = (TextView) view
					.findViewById(R.id.lblSecondColumn);
			lblSecondColumn.setText(ecgInfo.time);

			return view;
		}
	}
}
