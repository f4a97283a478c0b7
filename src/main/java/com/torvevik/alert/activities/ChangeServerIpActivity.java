/*
 * Lets the user edit the server host, port and SSL flag kept in the shared
 * TorvevikAlertApplication.settings, then returns to the login screen. onCreate builds the views
 * with initUI, fills them from settings with initParams, and then wires the listeners. On Save,
 * the port is validated. If anything changed, the new "host:port" is written into settings. When a
 * device ID is set, the server is also pinged on a background task, and the new values are kept
 * and persisted through DataManager only if the reply is "ping"; otherwise the previous values are
 * restored. The SSL checkbox writes settings.ssl as soon as it is toggled, so Cancel, Back and a
 * failed ping put oldSsl back.
 */
package com.torvevik.alert.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.util.DataManager;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.ProgressDialogManager;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is responsible for changing server Ip address
 * it has two options 1) Save, allow user to change the server ipaddress
 * 						2) cancel, allow user to cancel the server ipaddress changes
 * 
 */
public class ChangeServerIpActivity extends Activity {
	/**
	 * Host text as first shown, without its port; Save compares the typed host against it.
	 */
	private String oldIp = "";
	private String newIpAddress = "";
	/**
	 * Holds the string returned by doPingToserver; only "ping", compared ignoring case, counts as
	 * a successful connection.
	 */
	private String isPingSuccessfull = "";
	/**
	 * SSL setting when the screen opened; restored wherever the edit is abandoned, because the
	 * checkbox listener changes settings.ssl immediately.
	 */
	private boolean oldSsl = false;
	private boolean isConfirmed = false;
	/**
	 * Handed to WSClient together with the progress dialog for the connection check.
	 */
	private MessageHandler messageHandler =new MessageHandler(ChangeServerIpActivity.this);
	private EditText ipAddress=null;
	private EditText port=null;
	private LinearLayout changeServerIp=null;
	private CheckBox useSSL=null;
	/**
	 * Static, so shared by every instance of this activity; holds the settings address and port
	 * taken just before a ping so a failed ping can restore them.
	 */
	private static String oldIpAddress="";
	private static String oldPortNumber="";
	private Dialog messageDialog=null;
	private int newPort=0;
	/**
	 * Set by validatePort, forced false on a non-numeric port and true on an empty one; read by
	 * the Save handler after parsing.
	 */
	private boolean validPort=false;
	private Dialog masterPwdDialog = null;

	/**
	 * Created in onCreateDialog, so it stays null until
	 * showDialog(TorvevikConstants.dialog.progressDialog) first runs.
	 */
	protected ProgressDialogManager progressDialog = null;	

	/**
	 * requestWindowFeature must come before setContentView, or Android throws; any failure here is
	 * only logged when a logger exists.
	 */
	public void initUI() {
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_change_server_ip);

			changeServerIp=(LinearLayout)findViewById(R.id.llChangeServerIp);
			ipAddress=((EditText)findViewById(R.id.txtServerIp));
			port=((EditText)findViewById(R.id.txtPort));
			useSSL=((CheckBox)findViewById(R.id.chkbxSsl));

			// Debug logging is skipped in demo mode.
			if (!TorvevikAlertApplication.settings.isDemo && TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Changing IP Address","LoginActivity","showChangeIpDialog()");
			}

		} catch (Exception exception) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while displaying change server screen",							
						"ChangeServerIpActivity", "initUI()", exception);
			}
		}
	}


	/**
	 * Needs the views found by initUI, so it must run after it; exceptions are swallowed, which
	 * can leave fields empty.
	 */
	public void initParams() {
		try {
			// settings.ipAddress holds "host:port" and portNumber the bare port; the fields show
			// them apart without changing the settings.
			String host=TorvevikAlertApplication.settings.ipAddress;
			if(host.indexOf(':')!=-1){
				TorvevikAlertApplication.settings.portNumber=host.substring(host.indexOf(":")+1);
				host=host.substring(0, host.indexOf(":"));
			}

			ipAddress.setText(host);
			port.setText(TorvevikAlertApplication.settings.portNumber);
			useSSL.setChecked(TorvevikAlertApplication.settings.ssl);

			// The drawable is set here because setChecked above runs before the change listener is
			// attached in onCreate.
			if(TorvevikAlertApplication.settings.ssl )
				useSSL.setButtonDrawable(R.drawable.show_password_checked);
			else 
				useSSL.setButtonDrawable(R.drawable.show_password_unchecked);

			// oldIp is the host field without its port, oldSsl the SSL setting shown. Save compares
			// against them and the stored port to decide whether a connection check is needed.
			this.oldIp = ""
					+ ((EditText) findViewById(R.id.txtServerIp)).getText();
			oldSsl=TorvevikAlertApplication.settings.ssl;

			// Built here but, in this class, only ever dismissed in closeActivity and finish.
			masterPwdDialog = new Dialog(this);
			masterPwdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			masterPwdDialog.setContentView(R.layout.dialog_master_password);

		} catch (Exception exception) {
		}
	}

	/**
	 * Order matters: views, then their values, then listeners, so that filling the fields does not
	 * trigger the listeners. The single empty catch means a failure part way through leaves the
	 * screen partly wired.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			this.initUI();
			this.initParams();
			
			// Tapping the background drops the highlight and cursor of both fields and restores
			// their hints; it does not move focus.
			changeServerIp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ipAddress.setHint("Enter Server Name or IP");
					ipAddress.setBackgroundResource(R.color.transparent);
					ipAddress.setCursorVisible(false);

					port.setHint("Enter Port");
					port.setBackgroundResource(R.color.transparent);
					port.setCursorVisible(false);
				}
			});

			// Shows the cursor and highlight only while the host field has focus; the hint is
			// hidden during editing.
			ipAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						ipAddress.setCursorVisible(true);
						ipAddress.setHint("");
						ipAddress.setBackgroundResource(R.drawable.highligh_field);
					}else {
						ipAddress.setCursorVisible(false);
						ipAddress.setHint("Enter Server Name or IP");
						ipAddress.setBackgroundResource(R.color.transparent);
					}
				}
			});

			port.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						port.setCursorVisible(true);
						port.setHint("");
						port.setBackgroundResource(R.drawable.highligh_field);
					}else {
						port.setCursorVisible(false);
						port.setHint("Enter Port");
						port.setBackgroundResource(R.color.transparent);
					}
				}
			});

			// Each toggle updates settings.ssl immediately, not only on Save.
			useSSL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						useSSL.setButtonDrawable(R.drawable.show_password_checked);
						TorvevikAlertApplication.settings.ssl=true;
					}else{
						useSSL.setButtonDrawable(R.drawable.show_password_unchecked);
						TorvevikAlertApplication.settings.ssl=false;
					}
				}
			});
			
			Button changeServerSave = (Button) this.findViewById(R.id.btnChangeServerSave);
			changeServerSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// The host is taken untrimmed while the port is trimmed, so " 8080 " is
						// read as "8080".
						newIpAddress = ""+ ((EditText)findViewById(R.id.txtServerIp)).getText();
						String portValue=""+ ((EditText)findViewById(R.id.txtPort)).getText();

						portValue=portValue.trim();

						// An empty port counts as valid. Examples: "" gives true, "443" gives
						// true, "70000" gives false via validatePort, and "abc" gives false.
						if(portValue.isEmpty() || portValue.length()==0){
							validPort=true;
						}else{
							// A non-numeric port counts as invalid.
							try {
								newPort=Integer.parseInt(portValue);
								validatePort(newPort);
							} catch (NumberFormatException numberFormatException) {
								validPort=false;
							}
						}

						// With an unchanged host, port and SSL there is no ping and settings are not
						// rewritten here. The login screen is reopened only when the host is
						// non-empty and the port is valid.
						if (oldIp.equals(newIpAddress) && portValue.equals(TorvevikAlertApplication.settings.portNumber)
								&& oldSsl == useSSL.isChecked()) {
							// Here nothing changed, so the only remaining checks are a non-empty
							// host and a valid port.
							if (!newIpAddress.equalsIgnoreCase("") && validPort) {
								/**
								 * creating an intent for returning to LoginActivity with new server IP setting 
								 * and clearing other activities in activity stack
								 */
								Intent loginIntent = new Intent(
										ChangeServerIpActivity.this,
										LoginActivity.class);
								// finish runs before startActivity and, being overridden,
								// dismisses this screen's dialogs. CLEAR_TOP removes activities
								// above an existing LoginActivity; NO_HISTORY keeps the new login
								// screen off the back stack once left.
								ChangeServerIpActivity.this.finish();
								
								// Clearing activities from stack, which are above LoginActivity
								loginIntent
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								loginIntent
										.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								loginIntent
										.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

								startActivity(loginIntent);

							} else {
								// When both are wrong, only the host message appears.
								if (newIpAddress.equals("")) {
									showMessageDialog("Enter Server Name or IP");

								} else if(!validPort){
									showMessageDialog("Invalid Port");
								}

							}  
						}else  {
							boolean valid = true;
							// Checks run in order (empty host, then bad port), and the first
							// failure shows its message and stops the save.
							if (newIpAddress.equals("")) {
								showMessageDialog("Enter Server Name or IP");
							}else if(!validPort){
								showMessageDialog("Invalid Port");
							}else if (!valid) {
								showMessageDialog("Invalid Server Name or IP");
							}else {
								//Checking if user logged in or not
								if(TorvevikAlertApplication.settings.deviceID!=0){
									// The current settings are copied before being overwritten,
									// because the ping's failure branch restores them from these
									// fields.
									oldIpAddress=""+TorvevikAlertApplication.settings.ipAddress;
									oldPortNumber=""+TorvevikAlertApplication.settings.portNumber;
									TorvevikAlertApplication.settings.ipAddress=""+((EditText)findViewById(R.id.txtServerIp)).getText().toString();
									TorvevikAlertApplication.settings.portNumber=""+((EditText)findViewById(R.id.txtPort)).getText().toString();
									TorvevikAlertApplication.settings.ipAddress=TorvevikAlertApplication.settings.ipAddress+":"+TorvevikAlertApplication.settings.portNumber;
									new AsyncTask<Void, Void, String>() {

										@Override
										protected void onPreExecute() {
											// Dialog dialog.progressDialog maps to onCreateDialog, which assigns
											// progressDialog. The message is set only after
											// showDialog so that field exists.
											showDialog(TorvevikConstants.dialog.progressDialog);
											progressDialog.setMessage("Checking connection...");
											super.onPreExecute();

										}

										@Override
										protected String doInBackground(Void... arg0) {

											// Runs off the UI thread and passes the progress
											// dialog and message handler to the client. Unlike
											// other log calls, this one does not check the logger
											// for null.
											WSClient client= new WSClient(ChangeServerIpActivity.this); 
											isPingSuccessfull=client.doPingToserver(progressDialog,messageHandler,"ping");
											TorvevikAlertApplication.torvevikLogger.writeDebugLog("Connection with new server="+isPingSuccessfull,"ChangeServerIpActivity","onCreate()");
											return isPingSuccessfull;
										}

										@Override
										protected void onPostExecute(String result) {
											super.onPostExecute(result);

											// Dismisses only a showing dialog; dismissDialog keeps
											// the managed dialog for reuse.
											if(progressDialog!=null && progressDialog.isShowing()){
												dismissDialog(TorvevikConstants.dialog.progressDialog);
											}
											// On success, the whole settings object is saved
											// through DataManager before returning to login.
											if(isPingSuccessfull.equalsIgnoreCase("ping")){
												isConfirmed=false;
												(new DataManager(ChangeServerIpActivity.this)).saveSystemSettings();

												Intent loginIntent =new Intent(
														ChangeServerIpActivity.this,
														LoginActivity.class);
												ChangeServerIpActivity.this.finish();

												// Clearing activities from stack, which are above LoginActivity
												loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												loginIntent
												.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
												loginIntent
												.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

												startActivity(loginIntent);

											}else {
												TorvevikAlertApplication.torvevikLogger.writeDebugLog(
														"Connection with new Server:"+TorvevikAlertApplication.settings.ipAddress+" failed", "LoginActivity","showChangeIpDialog()");

												// Restores the "host:port" address, port and SSL
												// saved before the attempt.
												TorvevikAlertApplication.settings.ipAddress=oldIpAddress;
												TorvevikAlertApplication.settings.portNumber=oldPortNumber;
												TorvevikAlertApplication.settings.ssl=oldSsl;
												((EditText)findViewById(R.id.txtServerIp)).setText(""+TorvevikAlertApplication.settings.ipAddress.replaceAll(":.*", ""));
												showMessageDialog("Server connection failed");
												((CheckBox)findViewById(R.id.chkbxSsl)).setChecked(TorvevikAlertApplication.settings.ssl);
											}
										}

									}.execute(new Void[] { null, null });								 
								}else {   
									/*
									 * If user is not logged in
									 * The new IP settings are saved 
									 * and user is navigated to LoginActivity
									 */
									TorvevikAlertApplication.settings.ipAddress=""+((EditText)findViewById(R.id.txtServerIp)).getText().toString();
									// Without a device ID there is no connection check, and no
									// DataManager save is called in this branch; SSL comes from
									// the checkbox.
									TorvevikAlertApplication.settings.portNumber=""+((EditText)findViewById(R.id.txtPort)).getText().toString();
									TorvevikAlertApplication.settings.ssl=((CheckBox)findViewById(R.id.chkbxSsl)).isChecked();
									TorvevikAlertApplication.settings.ipAddress=TorvevikAlertApplication.settings.ipAddress+":"+TorvevikAlertApplication.settings.portNumber;
									/**
									 * If new ip is saved the dialog is closed
									 */
									ChangeServerIpActivity.this.closeActivity();
								}
								
							}
						}
					} catch (Exception exception) {
						// Any exception in the save flow is only logged, leaving whatever settings
						// were already assigned.
						Log.e("Error", "Error while saving server IP address "+ exception);
					}

				}
			});
			

			Button changeServerCancel = (Button) this.findViewById(R.id.btnChangeServerCancel);
			changeServerCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((EditText)findViewById(R.id.txtServerIp)).setText(""+TorvevikAlertApplication.settings.ipAddress);
					// Undoes any SSL toggle; host and port settings are not changed by Cancel.
					TorvevikAlertApplication.settings.ssl=oldSsl;
					ChangeServerIpActivity.this.closeActivity();
				}
			});

		} catch (Exception exception) {
		}

	}

	@Override
	public void onBackPressed() {
		// Back also discards an SSL toggle, for the same reason as Cancel.
		TorvevikAlertApplication.settings.ssl=oldSsl;
		super.onBackPressed();
	}

	/**
	 * To validate ipaddress 
	 * @param ip
	 * @return boolean(valid ip or not)
	 */
	public boolean validateServerIp(String ip) {

		// Each group accepts 0–255: one or two digits optionally led by 0 or 1, 200–249, or
		// 250–255.
		String IPADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
		        + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
		        + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
		        + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

		String ipAddress=""+ip;
		try{

			int count=0;
			for(int i=0;i<ipAddress.length();i++){
				if(ipAddress.contains(".")){
					count++;
					ipAddress=ipAddress.substring(ipAddress.indexOf('.')+1);
				}
			}

			if(count==3){
				Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);

				Matcher matcher = pattern.matcher(ip);

				// Logs only in demo mode, the reverse of the check in initUI.
				if (TorvevikAlertApplication.settings.isDemo && TorvevikAlertApplication.torvevikLogger != null) {
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("Validating IP Address="+ip,"LoginActivity","validateServerIp()");
				}
				return matcher.matches();  
			}
		}catch(Exception exception){

		}
		return false;
	}

	/**
	 * To validate port 
	 * @param port
	 */
	public void validatePort(int port) {
		try {

			// Accepts 1 to 65535; 0 and 65536 are rejected.
			if(port > 0 && port < 65536){
				validPort=true;
			}else{
				validPort=false;
			}

		} catch (Exception exception) {

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (menu != null) {
			// Clearing on every prepare removes the items inflated in onCreateOptionsMenu before
			// the menu is shown.
			menu.clear();
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		try {
			//Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.change_server_ip, menu);	

		} catch (Exception exception) {
		}
		return true;
	}

	/**
	 * Progress Dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// Only the progress dialog ID is handled; any other ID, or a failure while building it,
		// yields null.
		switch (id) {
		case TorvevikConstants.dialog.progressDialog:
			try{
				progressDialog = new ProgressDialogManager(this);
				progressDialog.setMessage("");
				return progressDialog;
			}catch(Exception exception){
				// do nothing
			}
		}
		return null;

	}
	/**
	 * To close the activity
	 */
	public void closeActivity(){
		// Releases the same dialogs as finish, which it then calls, so the checks run twice. A
		// dialog that exists but is not showing keeps its reference.
		try {
			if(progressDialog!=null){
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog=null;
				}
			}
			if(messageDialog!=null){
				if(messageDialog.isShowing()){
					messageDialog.dismiss();
					messageDialog=null;
				}
			}
			if(masterPwdDialog!=null){
				if(masterPwdDialog.isShowing()){
					masterPwdDialog.dismiss();
					masterPwdDialog=null;
				}
			}
			// MessageHandler.dlg is static and shared, so a showing dialog opened through the
			// handler is closed here too.
			if(MessageHandler.dlg!=null){
				if(MessageHandler.dlg.isShowing()){
					MessageHandler.dlg.dismiss();
					MessageHandler.dlg=null;
				}
			}

		} catch (Exception exception) {
			Log.e("Error", "Exception while closing ChangeServerIP "+ exception);
		}
		this.finish();
	}

	/**
	 * Finish
	 */
	@Override
	public void finish(){
		// Dialogs are dismissed before super.finish so none stays attached to the closing window.
		try {
			if(progressDialog!=null){
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog=null;
				}
			}
			if(messageDialog!=null){
				if(messageDialog.isShowing()){
					messageDialog.dismiss();
					messageDialog=null;
				}
			}
			if(masterPwdDialog!=null){
				if(masterPwdDialog.isShowing()){
					masterPwdDialog.dismiss();
					masterPwdDialog=null;
				}
			}
			if(MessageHandler.dlg!=null){
				if(MessageHandler.dlg.isShowing()){
					MessageHandler.dlg.dismiss();
					MessageHandler.dlg=null;
				}
			}

		} catch (Exception exception) {
			if(exception!=null){
				Log.e("Error", "Exception while finishing ChangeServerIP "+ exception.toString());
			}

		}

		super.finish();
	}

	/**
	 * show message Dialog box of with message 
	 * @param msg
	 */
	public void showMessageDialog(String msg){

		try {
			// Any showing message dialog is replaced, so at most one is visible at a time.
			if(messageDialog!=null){
				if(messageDialog.isShowing()){
					messageDialog.dismiss();
					messageDialog=null;
				}
			}
			messageDialog=new Dialog(ChangeServerIpActivity.this);
			messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			messageDialog.setContentView(R.layout.dialog_change_server_message);
			TextView messageText=null;
			messageText = (TextView) messageDialog.findViewById(R.id.txtMessage);
			messageText.setText(""+msg);


			((Button) messageDialog.findViewById(R.id.messageOk)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// OK resets both fields from the stored settings: the host without its port.
					messageDialog.dismiss();

					((EditText)findViewById(R.id.txtServerIp)).setText(""+TorvevikAlertApplication.settings.ipAddress.replaceAll(":.*", ""));
					((EditText)findViewById(R.id.txtPort)).setText(""+TorvevikAlertApplication.settings.portNumber.replaceAll(":", ""));
				}
			});
			// Showing a dialog on an activity that is finishing would fail, so it is skipped.
			if (!isFinishing()) {
				messageDialog.show();
			}
		} catch (Exception exception) {
			Log.e("Error", "Error occured while showing change server message ChangeServerIpActivity:showMessageDialog() "+ exception);
		}
	}

}
