/*
 * Shows a list of the patient's devices and opens a live ECG screen for the one the user taps. The
 * list holds two built-in devices only when the logged-in user name is "demo" in any letter case;
 * otherwise it is empty. The tapped device is passed to EcgWaveformActivity as the "device" extra.
 * Plain finish() calls are ignored, so the screen closes only by way of super.finish(). A logout
 * or exit result from the ECG screen or from the dialogs is passed back to the caller.
 */
package com.torvevik.alert.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.DeviceInfo;

import java.util.ArrayList;

/**
 * Display list of devices assigned to a patient. 
 * 
 */
public class PatientDeviceListActivity extends MainActivity implements AdapterView.OnItemClickListener {
	private ListView patientDeviceListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean isBedList = TorvevikAlertApplication.settings.isBedList;
		setContentView(R.layout.screen_patient_device_list);
		patientDeviceListView = (ListView) findViewById(R.id.list);
		ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
		
		// The check ignores case, so "Demo" also gets the demo devices. Any other user sees an
		// empty list.
		if (TorvevikAlertApplication.loginUser.userName.equalsIgnoreCase("demo")) {
			deviceList.add(getDemoDevice(0));
			deviceList.add(getDemoDevice(1));
		}
		
		patientDeviceListView.setAdapter(new PatientDeviceListAdapter(R.layout.list_row, deviceList));
		patientDeviceListView.setOnItemClickListener(this);
	}

	/**
	 * Custom adapter used in Patient Device list view.
	 * 
	 */
	private class PatientDeviceListAdapter extends ArrayAdapter<DeviceInfo> {
		PatientDeviceListAdapter(int layoutResourceId, ArrayList<DeviceInfo> list) {
			super(PatientDeviceListActivity.this, layoutResourceId, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceInfo device = getItem(position);
			View view = LayoutInflater.from(PatientDeviceListActivity.this).inflate(R.layout.list_row, null);

			TextView deviceId = (TextView) view.findViewById(R.id.lblFirstColumn);
			deviceId.setText(device.deviceId);

			// Each row's view id is set to its list position.
			view.setId(position);
			return view;
		}
	}
	
	/**
	 * Listener managing Patient Device list selection: the waveform screen shows the chosen device's ECG
	 * 
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		DeviceInfo currentDevice = (DeviceInfo)adapter.getItemAtPosition(position);
		Intent ecgLiveStreamInent = new Intent(this, EcgWaveformActivity.class);
		// Passing the DeviceInfo object as an extra requires it to be Serializable or Parcelable.
		ecgLiveStreamInent.putExtra("device", currentDevice);
		// Request code 0 is never checked; onActivityResult acts only on the result code.
		startActivityForResult(ecgLiveStreamInent, 0);
	}

	/**
	 * This method is used at runtime to return demo device for listview
	 * 
	 * @param idx -
	 *            demo device index
	 * @return demo device information for given index
	 */
	private DeviceInfo getDemoDevice(int idx) {
		// Indexes above 1 are clamped, so getDemoDevice(5) returns "Device 2". A negative index
		// matches no case and returns an empty DeviceInfo.
		if (idx > 1)
			idx = 1;

		DeviceInfo device = new DeviceInfo();
		switch (idx) {
		case 0:
			device.deviceId = "Device 1";
			device.deviceName = "Philips";
			device.ipAddress = "203.0.113.10";
			device.portNo = "2223";
			device.serialKey = "DV08Y01B0022";
			break;
		case 1:
			device.deviceId = "Device 2";
			device.deviceName = "Siemens";
			device.ipAddress = "203.0.113.10";
			device.portNo = "2223";
			device.serialKey = "DV08Y01B0035";
			break;
		}
		return device;
	}
	
	/**
	 * finish() is left empty on purpose, so calls to it, including any made by the superclass, do
	 * not close this screen.
	 */
	@Override
	public void finish() {
	}
	
	@Override
	protected void closeActivity() {
		// Bypasses the empty finish() override so that the activity really closes.
		super.finish();
	}

	/**
	 * Dialog ids are the menu item ids. Any other id returns null, so no dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog obj = null;
		switch (id) {
		case R.id.common_menu_logout: {
			obj = new AlertDialog.Builder(this).setMessage(R.string.app_information_alert_001).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The menu id becomes the result code, so the caller can tell logout from
					// exit.
					setResult(R.id.common_menu_logout);
					closeActivity();
				}
			}).setNegativeButton("No", null).create();
			dialog = obj;
			break;
		}
		case R.id.common_menu_exit: {
			obj = new AlertDialog.Builder(this).setMessage("Are you sure, You want to exit?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(R.id.common_menu_exit);
					closeActivity();
				}
			}).setNegativeButton("No", null).create();
			dialog = obj;
			break;
		}
		}
		return dialog;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled, and super is not called.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A logout or exit code from the ECG screen is passed up with the same code, and this
		// screen closes. Any other result leaves it open.
		switch (resultCode) {
		case R.id.common_menu_logout:
			setResult(R.id.common_menu_logout);
			super.finish();
			break;
		case R.id.common_menu_exit:
			setResult(R.id.common_menu_exit);
			super.finish();
			break;
		}
	}
}
