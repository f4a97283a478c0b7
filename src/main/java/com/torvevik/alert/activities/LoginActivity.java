/*
 * Drives the login screen: on creation it loads default settings, then it checks the typed
 * credentials and runs the web-service login in a background task whose result picks the next
 * screen or an error dialog. After a successful login the flow can first download alarm settings,
 * then goes to a forced password change, a forwarding prompt, bed assignment or the alert history
 * list, in that order of precedence. A WiFi watch thread, the push notification service and the
 * popup thread are started or stopped here and shared with other screens through static fields.
 * Most feedback appears in single-instance dialogs held in fields, and closeActivity tears all of
 * this down and ends the process.
 */
package com.torvevik.alert.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.AlertSetting;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.network.WSException;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.util.CaptureUncaughtException;
import com.torvevik.alert.util.DataManager;
import com.torvevik.alert.util.DemoData;
import com.torvevik.alert.util.LogoutTask;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;
import com.torvevik.alert.util.ProgressDialogManager;
import com.torvevik.alert.util.torveVikLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LoginActivity: Login Screen
 */
public class LoginActivity extends Activity implements OnCompletionListener {
    /**
     * Static flag read by other screens; initParams sets it to true on every creation, and nothing
     * in this class sets it back.
     */
    public static boolean flowFromLogin = false;
    /**
     * One WiFi watch thread per process, kept static so a new instance of this screen can stop a
     * thread that an earlier instance started. A live login creates it only when the field is
     * null; onCreate, onResume, stopWifiThread and the exit dialog stop it and clear the field, so
     * the next live login starts a fresh thread.
     */
    public static WiFiNetworkThread wifiThread = null;
    /**
     * Filled with DemoData's popup alerts when a demo user logs in; each demo login replaces the
     * list instead of adding to it.
     */
    public static ArrayList<AlertInfo> demoPopupAlertList = new ArrayList<AlertInfo>();
    /**
     * Static, and replaced each time About is chosen; a copy still showing is dismissed first.
     */
    private static Dialog aboutDialog = null;
    /**
     * Static reference to the action sheet; each showActionSheet call builds a new sheet and
     * overwrites the reference.
     */
    public static Dialog myDialog = null;
    private EditText txtUserId = null;
    private EditText txtUserPassword = null;
    /**
     * Built with this activity as its context when the instance is constructed; it is handed to
     * every WSClient call and shows the login and password-change error messages.
     */
    private MessageHandler messageHandler = new MessageHandler(this);
    /**
     * Text for the forwarding dialog: LoginTast and AlertSettingTask set it just before they call
     * showMessageDialog(), which reads it.
     */
    public String message = "";
    private AlertDialog alert = null;
    private CheckBox chkbxShowPwd = null;
    public Button btnLogin = null;
    public Button btnOptions = null;
    private LinearLayout loginScreen = null;
    /**
     * Each dialog is kept in a field so that a new one can dismiss the previous one, and so that
     * finish() and closeActivity() can dismiss whatever is still showing.
     */
    public Dialog unregisteredDialog = null;
    public Dialog forwardDialog = null;
    private Dialog messageDialog = null;
    private Dialog exitDialog = null;
    private Dialog pingServerDialog = null;
    public boolean isFromAlertHistory = false;
    public AlertSetting demoAlertSetting = null;
    /**
     * Shared by LoginTast, AlertSettingTask and the forwarding and password tasks; its isCancel
     * flag tells their onPostExecute whether the user cancelled the wait.
     */
    protected ProgressDialogManager progressDialog;
    /**
     * Set only by startPushNotificationService. onStart and closeActivity stop the service through
     * it, so while it is null onStart leaves the push service alone.
     */
    Intent pushServiceIntent;
    private TextView tvLicenseTermsLink;
    private TextView tvLicenseAgreementText;
    private ImageView ivCheckLicenseTerms;


    /**
     * Setting layout of login screen
     */
    public void initUI() {
        try {
            // setTheme and requestWindowFeature both have to run before setContentView, because
            // requestWindowFeature throws once content has been added to the window.
            setTheme(android.R.style.Theme_Black_NoTitleBar);
            // Finishing if activity is only brought to front
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.screen_login);

                // Fields below stay null on this path, so the activity is closed through
                // super.finish(), since this class's finish() only dismisses dialogs.
                if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                    try {
                        super.finish();
                        return;
                    } catch (Exception e) {
                    }
                } else {
                    // The listener setup in onCreate uses these views without null checks, so each
                    // id must exist in screen_login.
                    loginScreen = (LinearLayout) findViewById(R.id.llLoginScreen);
                    txtUserId = (EditText) findViewById(R.id.txtUserId);
                    txtUserPassword = (EditText) findViewById(R.id.txtPassword);
                    btnLogin = (Button) findViewById(R.id.btnLogin);
                    btnOptions = (Button) findViewById(R.id.btnOption);
                    chkbxShowPwd = (CheckBox) findViewById(R.id.chkbxShowPwd);
                    tvLicenseTermsLink = (TextView) findViewById(R.id.tvLicenseAgreementLink);
                    tvLicenseAgreementText = (TextView) findViewById(R.id.tvLicenseAgreementText);
                    ivCheckLicenseTerms = (ImageView) findViewById(R.id.ivCheckLicenseTerms);
                }
        } catch (Exception e) {
            Log.e("Error", "Error while showing alarm details screen");

        }
    }

    /**
     * Initialize Parameters
     */
    public void initParams() {
        try {
            flowFromLogin = true;
            // The logger is created only once per process and is kept in the application object;
            // onCreate writes to it straight after this call, so it has to exist first.
            if (TorvevikAlertApplication.torvevikLogger == null)
                TorvevikAlertApplication.torvevikLogger = torveVikLogger.getLoggerInstance(getApplicationContext());
            // Installs a process-wide handler for uncaught exceptions on any thread that has no
            // handler of its own, replacing whatever default handler was set before.
            Thread.setDefaultUncaughtExceptionHandler(CaptureUncaughtException.getInstance());
        } catch (Exception e) {
            Log.e("Error", "Error occured while displaying vitals AlertDetailsActivity:initParams()");
        }
    }


    /**
     * Starts and binds the push service only for a live, non-demo session whose receiver thread is
     * not already running. The intent is a local variable, so the pushServiceIntent field is left
     * unchanged and onStart will not stop a service started this way.
     */
    public void checkPushService() {
        try {
            if (!TorvevikAlertApplication.settings.isDemo) {
                if (!TorvevikAlertUtils.isReceiverThreadStarted()) {
                    Intent pushServiceIntent = new Intent(getApplicationContext(), TorvevikPushClientService.class);
                    startService(pushServiceIntent);
                    // The status is sent only when a binder from an earlier bind is already held;
                    // when there is none, the status call is skipped and only bindService follows.
                    if (TorvevikAlertApplication.iTorvevikPushClientService != null) {
                        TorvevikAlertApplication.iTorvevikPushClientService.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
                    }
                    getApplicationContext().bindService(pushServiceIntent, TorvevikAlertApplication.pushClientServiceConnection, Context.BIND_AUTO_CREATE);
                }
                TorvevikAlertApplication.torvevikLogger.writeInfoLog("Push Receiver has started to receive notifications", "ForwardListActivity",
                        "checkPushService()");
            }
        } catch (RemoteException e) {
            if (TorvevikAlertApplication.torvevikLogger != null)
                TorvevikAlertApplication.torvevikLogger.writeErrorLog("Remote exception checking push service",
                        "ForwardListActivity", "checkPushService()", e);
        } catch (Exception e) {
            if (TorvevikAlertApplication.torvevikLogger != null)
                TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured in checking push service",
                        "AlertHistoryActivity", "checkPushService()", e);
        }
    }

    /**
     * Starts and binds the push service for a live login and keeps the intent in a field, so that
     * onStart can unbind and stop it when the user comes back to this screen.
     */
    public void startPushNotificationService() {
        try {
            Log.d("Notification", "LoginActivity:startPushNotificationService");
            pushServiceIntent = new Intent(LoginActivity.this.getApplicationContext(), TorvevikPushClientService.class);
            // startService returns null when no matching service is found; in that case the same
            // intent is started once more before binding.
            if (startService(pushServiceIntent) == null)
                startService(pushServiceIntent);
            // The bind goes through the application context with the connection object held by the
            // application, so the binding outlives this activity instance until unbindService is
            // called with the same connection.
            getApplicationContext().bindService(pushServiceIntent, TorvevikAlertApplication.pushClientServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e("Error", "Error while starting Push Notification service LoginActivity:startPushNotificationService()");
        }
    }

    /**
     * Signals the WiFi thread through its stop flag and an interrupt, then drops the static
     * reference so the next live login builds a new thread. Does nothing when no thread is held.
     */
    public void stopWifiThread() {
        try {
            if (wifiThread != null) {
                wifiThread.setStop(true);
                wifiThread.interrupt();
                wifiThread = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the popup thread held in AlertHistoryActivity's static field and forgets it, in the
     * same way stopWifiThread handles the WiFi thread.
     */
    public void stopPopupThread() {
        try {
            if (AlertHistoryActivity.mythread != null) {
                AlertHistoryActivity.mythread.setStop();
                AlertHistoryActivity.mythread.interrupt();
                AlertHistoryActivity.mythread = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // initUI must come first because every listener below needs its views, and initParams
            // must come before the settings load because the logging calls need the logger.
            initUI();
            initParams();
            // Threads left in static fields by an earlier instance of this screen are stopped
            // here; the WiFi thread only gets its stop flag at this point, without an interrupt.
            if (wifiThread != null) {
                wifiThread.setStop(true);
                wifiThread = null;
            }
            if (AlertHistoryActivity.mythread != null) {
                AlertHistoryActivity.mythread.setStop();
                AlertHistoryActivity.mythread.interrupt();
                AlertHistoryActivity.mythread = null;
            }
            DataManager dataManager = new DataManager(getApplicationContext());
            try
            {
                // Defaults are read only when copyConfigFile returns true. Alert settings sit in
                // their own try, so an IOException here does not skip loading the system settings
                // below.
                if (dataManager.copyConfigFile("AlertSetting")) {
                    dataManager.getAlertSetting();
                    if (!TorvevikAlertApplication.settings.isDemo)
                        TorvevikAlertApplication.torvevikLogger.writeInfoLog("defualt Alert Settings Loaded", "LoginActivity",
                            "onCreate()");
                }
            }
            catch (IOException e)
            {
                if (TorvevikAlertApplication.torvevikLogger != null)
                    TorvevikAlertApplication.torvevikLogger.writeErrorLog(", Exception in loading default alert settings",
                            "LoginActivity", "onCreate()", e);

            }

            try
            {
                if (dataManager.copyConfigFile("Config")) {
                    dataManager.getSystemSetting();
                    if (!TorvevikAlertApplication.settings.isDemo)
                        TorvevikAlertApplication.torvevikLogger.writeInfoLog("defualt System Settings Loaded", "LoginActivity", "onCreate()");
                }

                // The cleanup thread belongs to the whole process. It starts only when the
                // application holds none, so recreating this screen does not start a second one;
                // closeActivity stops it and clears the field.
                if (TorvevikAlertApplication.cleanUpThread == null) {
                    TorvevikAlertApplication.torvevikLogger.writeInfoLog("Clean up thread started",
                            "LoginActivity", "onCreate()");
                    TorvevikAlertApplication.cleanUpThread = new TorvevikAlertUtils.CleanUpThread(this);
                    TorvevikAlertApplication.cleanUpThread.start();
                }

            }
            catch (IOException e)
            {
                TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in loading default system settings",
                        "LoginActivity", "onCreate()", e);
            }


            // A build whose app_version string equals demo, ignoring case, always uses device id
            // 56789 and overwrites the value loaded from the settings.
            if (getString(R.string.app_version).equalsIgnoreCase("demo")) {
                TorvevikAlertApplication.settings.deviceID = 56789;
            }
            // With any authentication type other than 1, the user id row is hidden and the field
            // is filled with the device id. The empty-field check on login then passes, and the
            // device id becomes the user name; for example, device id 1234 logs in as user "1234".
            if (TorvevikAlertApplication.settings.authenticationType != 1) {
                findViewById(R.id.lLayoutUserId).setVisibility(View.GONE);
                txtUserId.setText("" + TorvevikAlertApplication.settings.deviceID);
            }

            // Tapping the background restores both fields' hints and transparent backgrounds and
            // hides their cursors, undoing the focused look without moving focus.
            loginScreen.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        txtUserId.setHint(R.string.screen_login_txtUserId);
                        txtUserId.setBackgroundResource(R.color.transparent);
                        txtUserId.setCursorVisible(false);
                        txtUserPassword.setHint(R.string.screen_login_txtPassword);
                        txtUserPassword.setBackgroundResource(R.color.transparent);
                        txtUserPassword.setCursorVisible(false);
                    } catch (Exception e) {
                    }
                }
            });


            // onFocus change for user id
            txtUserId.setOnFocusChangeListener(new OnFocusChangeListener() {
                // On focus the hint is cleared and the field is highlighted; on losing focus the
                // hint and the transparent background come back. The password listener below does
                // the same for its own field.
                public void onFocusChange(View v, boolean hasFocus) {
                    try {
                        if (hasFocus) {
                            txtUserId.setCursorVisible(true);
                            txtUserId.setHint("");
                            txtUserId.setBackgroundResource(R.drawable.highligh_field);

                        } else {
                            txtUserId.setCursorVisible(false);
                            txtUserId.setHint(R.string.screen_login_txtUserId);
                            txtUserId.setBackgroundResource(R.color.transparent);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // onFocus change for password
            txtUserPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    try {
                        if (hasFocus) {
                            txtUserPassword.setCursorVisible(true);
                            txtUserPassword.setHint("");
                            txtUserPassword.setBackgroundResource(R.drawable.highligh_field);
                        } else {
                            txtUserPassword.setCursorVisible(false);
                            txtUserPassword.setHint(R.string.screen_login_txtPassword);
                            txtUserPassword.setBackgroundResource(R.color.transparent);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Checks run in this order: both fields empty, then user id empty, then password
            // empty, each with its own message. Only when both are filled does the login go ahead
            // as demo or live. The typed values are copied into loginUser first because LoginTast
            // reads them from there, not from the fields.
            btnLogin.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    AlertHistoryActivity.isViewUnread = false;
                    TorvevikAlertApplication.loginUser.userName = "" + txtUserId.getText().toString();
                    TorvevikAlertApplication.loginUser.password = "" + txtUserPassword.getText().toString();
                    if (txtUserId.getText().toString().equals("") && txtUserPassword.getText().toString().equals("")) {
                        showMessageDialog(getResources().getString(R.string.screen_login_01));
                    } else if (txtUserId.getText().toString().equals("")) {
                        showMessageDialog(getResources().getString(R.string.screen_login_02));
                    } else if (txtUserPassword.getText().toString().equals("")) {
                        showMessageDialog(getResources().getString(R.string.screen_login_03));
                    }
                    else if ((TorvevikAlertApplication.loginUser.userName.equalsIgnoreCase("demo"))
                            || (TorvevikAlertApplication.loginUser.userName.equalsIgnoreCase("demoPhysician"))) {
                        // The user names demo and demoPhysician, in any letter case, switch to
                        // demo mode: no push service or WiFi thread runs, a device id of 0 becomes
                        // 56789, patient names are shown, and demo popup alerts are prepared
                        // before the login task starts.
                        TorvevikAlertApplication.settings.isDemo = true;
                        stopWifiThread();
                        if (TorvevikAlertApplication.settings.deviceID == 0) {
                            TorvevikAlertApplication.settings.deviceID = 56789;
                        }
                        TorvevikAlertApplication.settings.showPatientName = true;
                        TorvevikAlertApplication.demoData = new DemoData();
                        demoPopupAlertList = TorvevikAlertApplication.demoData.demoPopupAlerts();
                        new LoginTast().execute(new Void[] { null, null });
                    } else {
                        // A live login starts the push service before the server address is
                        // checked, so the service is running even when the missing-address message
                        // appears next.
                        startPushNotificationService();
                        TorvevikAlertApplication.settings.isDemo = false;
                        TorvevikAlertApplication.torvevikLogger.writeDebugLog(", User has logged in with username="+txtUserId.getText().toString()+
                                " BuildVersion="+getApplicationContext().getString(R.string.app_version) +
                                " Alert Settings Version="+TorvevikAlertApplication.settings.alertXMLVersion,
                                "LoginActivity", "OnCreate()");
                        // An empty server address stops the login here; the address is set through
                        // Options and then Change Server.
                        if (TorvevikAlertApplication.settings.ipAddress.equalsIgnoreCase("")) {
                            showMessageDialog("Please configure Server Name or IP");
                        } else {
                            // If the existing thread has its stop flag set, the flag is cleared
                            // and that thread is reused instead of starting another.
                            if (wifiThread == null) {
                                wifiThread = new WiFiNetworkThread();
                                wifiThread.start();
                                TorvevikAlertApplication.torvevikLogger.writeInfoLog(" WiFi Thread started for live user", "LoginActivity",
                                        " onLoginButtonClick()");
                            } else if (wifiThread.isStop)
                                wifiThread.setStop(false);
                            new LoginTast().execute(new Void[] { null, null });
                        }
                    }
                }
            });
            // The Options button is hidden while the action sheet is up; each action sheet button
            // and the back key show it again.
            btnOptions.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    btnOptions.setVisibility(View.GONE);
                    showActionSheet();
                }
            });
            // When unchecked, the password is masked with PasswordTransformationMethod; when
            // checked, HideReturnsTransformationMethod is used, which shows the characters as
            // typed.
            chkbxShowPwd.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        chkbxShowPwd.setButtonDrawable(R.drawable.show_password_unchecked);
                        ((EditText) findViewById(R.id.txtPassword)).setTransformationMethod(PasswordTransformationMethod
                                .getInstance());
                    } else {
                        chkbxShowPwd.setButtonDrawable(R.drawable.show_password_checked);
                        ((EditText) findViewById(R.id.txtPassword)).setTransformationMethod(HideReturnsTransformationMethod
                                .getInstance());
                    }
                }
            });

            // The agreement screen is started with request code 0, like every other child screen
            // here; its result arrives in onActivityResult, which looks only at the result code.
            tvLicenseTermsLink.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    Intent licenseAngrimentActivity = new Intent(LoginActivity.this,LicenseAgreementActivity.class);
                    startActivityForResult(licenseAngrimentActivity, 0);

                }
            });

            // Html.fromHtml renders the u tag, so only "Click here" appears underlined.
            tvLicenseTermsLink.setText(Html.fromHtml("<u>Click here</u> to view terms and conditions."));
            tvLicenseAgreementText.setText(Html.fromHtml("I accept the Terms and Conditions"));

        } catch (Exception e) {
            Log.e("Error", "Error occured while displaying login screen "+e.getMessage());
        }
    }

    /**
     * Populating Action sheet popup for Ping Server, Change Server, About and Cancel options
     */
    public void showActionSheet() {
        try {
            // The sheet is rebuilt on every call and stored in the static myDialog, replacing the
            // reference to any earlier sheet.
            myDialog = new Dialog(LoginActivity.this, R.style.OptionsTheme);
            myDialog.setContentView(R.layout.actionsheet);
            WindowManager.LayoutParams lp = myDialog.getWindow().getAttributes();
            // dimAmount 0.7 only has an effect together with FLAG_DIM_BEHIND, which is added on
            // the next lines.
            lp.dimAmount = 0.7f;
            myDialog.getWindow().setAttributes(lp);
            myDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            Button pingServer = (Button) myDialog.findViewById(R.id.btnPingServer);
            Button changeServer = (Button) myDialog.findViewById(R.id.btnChangeServer);
            Button about = (Button) myDialog.findViewById(R.id.btnAbout);
            Button cancel = (Button) myDialog.findViewById(R.id.btnCancel);

            // Ping Server closes the sheet. If a server address is set, it runs
            // PingServerConnectionTask with that task's own progress dialog; if none is set, it
            // shows a prompt instead.
            pingServer.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    btnOptions.setVisibility(View.VISIBLE);
                    if (myDialog != null && myDialog.isShowing())
                        myDialog.dismiss();
                    TorvevikAlertApplication.torvevikLogger.writeDebugLog("Server connection checked using Ping Me option ", "LoginActivity\t",
                            "showActionSheet()");
                    if (TorvevikAlertApplication.settings.ipAddress.equalsIgnoreCase("")) {
                        showMessageDialog("Enter Server Name or IP");
                    } else {
                        new PingServerConnectionTask(LoginActivity.this, true).execute(new Void[] { null, null });
                    }
                }
            });

            changeServer.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    btnOptions.setVisibility(View.VISIBLE);
                    if (myDialog != null && myDialog.isShowing())
                        myDialog.dismiss();
                    showChangeServerWarning();
                }
            });

            // About replaces any about dialog still showing, then appends the server name, device
            // id and version after the label text that each layout view already holds.
            about.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    btnOptions.setVisibility(View.VISIBLE);
                    if (myDialog != null && myDialog.isShowing())
                        myDialog.dismiss();
                    if (aboutDialog != null && aboutDialog.isShowing()) {
                        aboutDialog.dismiss();
                        aboutDialog = null;
                    }
                    aboutDialog = new Dialog(LoginActivity.this);
                    aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    aboutDialog.setContentView(R.layout.dialog_about);

                    ((TextView) aboutDialog.findViewById(R.id.aboutServerName)).append(" "
                            + TorvevikAlertApplication.loginUser.hospitalName);
                    ((TextView) aboutDialog.findViewById(R.id.aboutDeviceId)).append(" "
                            + TorvevikAlertApplication.settings.deviceID);
                    ((TextView) aboutDialog.findViewById(R.id.aboutVersion)).append(" "
                            + getString(R.string.app_version));

                    Button ok = (Button) aboutDialog.findViewById(R.id.aboutOk);
                    ok.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            aboutDialog.dismiss();
                        }
                    });
                    aboutDialog.show();
                }
            });

            cancel.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    btnOptions.setVisibility(View.VISIBLE);
                    myDialog.dismiss();
                }
            });

            // Pressing back while the sheet is open closes it and restores the Options button;
            // returning true consumes the key, so the activity's own back handling does not run.
            myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        btnOptions.setVisibility(View.VISIBLE);
                        if (myDialog != null && myDialog.isShowing())
                            myDialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            myDialog.show();
            // Gravity is set after show(), which moves the sheet's window to the bottom of the
            // screen.
            myDialog.getWindow().setGravity(Gravity.BOTTOM);
        } catch (Exception e) {
        }

    }

    /**
     * Show Change Server Warning dialog
     */
    public void showChangeServerWarning() {
        try {
            // A new local dialog is built on every call and is not stored in a field, so finish()
            // and closeActivity() do not dismiss it.
            final Dialog changeServerDialog = new Dialog(LoginActivity.this);
            changeServerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            changeServerDialog.setContentView(R.layout.dialog_change_server);
            ((TextView) changeServerDialog.findViewById(R.id.changeServerMessage1))
                    .setText("This should be accessed by advanced users only.");
            ((TextView) changeServerDialog.findViewById(R.id.changeServerMessage2))
                    .setText("Incorrect settings can stop VAM from functioning properly.");
            ((TextView) changeServerDialog.findViewById(R.id.changeServerMessage3))
                    .setText("Please click OK to continue or Cancel to return to previous screen.");

            // Cancel
            Button cancel = (Button) changeServerDialog.findViewById(R.id.btnChangeServerCancel);
            cancel.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    changeServerDialog.dismiss();
                }
            });

            // Ok: registered devices need the master password first
            Button ok = (Button) changeServerDialog.findViewById(R.id.btnChangeServerOk);
            ok.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    changeServerDialog.dismiss();
                    // Id 0, which the unregistered-device dialog sets before registration, and
                    // 56789, the id given to demo logins, are the two values that skip the master
                    // password screen.
                    if (TorvevikAlertApplication.settings.deviceID == 0
                            || TorvevikAlertApplication.settings.deviceID == 56789) {
                        Intent changeServerIntent = new Intent(LoginActivity.this, ChangeServerIpActivity.class);
                        startActivity(changeServerIntent);
                    } else {
                        Intent masterPasswordIntent = new Intent(LoginActivity.this, MasterPasswordActivity.class);
                        startActivity(masterPasswordIntent);
                    }
                }
            });
            // isFinishing guards show() so that no window is added to an activity that is closing;
            // the same guard comes before every show in this class.
            if(!isFinishing())
                changeServerDialog.show();
        } catch (Exception e) {
            Log.e("Error", "Error while showing warning message LoginActivity:showChangeServerWarning()");
        }
    }

    /**
     * Show dialog asking whether to reset the user's previous forwarding
     */
    public void showMessageDialog() {
        try {
            if (!TorvevikAlertApplication.settings.isDemo) {
                if (TorvevikAlertApplication.torvevikLogger != null)
                    TorvevikAlertApplication.torvevikLogger.writeDebugLog("Showing Forwarding Dialog", "LoginActivity",
                            "showMessageDialog()");
            }
            // Only one forwarding dialog exists at a time: one still showing is dismissed before
            // the new one is built.
            if (forwardDialog != null && forwardDialog.isShowing()) {
                forwardDialog.dismiss();
                forwardDialog = null;
            }
            forwardDialog = new Dialog(this);
            forwardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            forwardDialog.setContentView(R.layout.dialog_forwarded_login);
            ((TextView) forwardDialog.findViewById(R.id.forwardedConfirmMessage)).setText("" + message);

            Button yes = (Button) forwardDialog.findViewById(R.id.btnforwardedCofirmYes);
            yes.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    forwardDialog.dismiss();

                    // The forwarding update runs off the UI thread. onPreExecute opens the managed
                    // progress dialog first, so progressDialog is already set when doInBackground
                    // passes it to WSClient.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected void onPreExecute() {
                            showDialog(TorvevikConstants.dialog.progressDialog);
                            progressDialog.setMessage("Forwarding...");
                        }

                        @Override
                        protected String doInBackground(Void... params) {

                            TorvevikAlertApplication.torvevikLogger.writeDebugLog("Calling UpdateForwardDetails", "LoginActivity",
                                    "showMessageDialog()");
                            String result = new WSClient(LoginActivity.this).doGetUpdateForwardDetails(progressDialog,
                                    messageHandler, "");
                            return result;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            // If the user cancelled the progress dialog, the whole application
                            // closes through closeActivity instead of continuing.
                            if ((progressDialog != null) && progressDialog.isCancel)
                                closeActivity();
                            else {
                                LoginActivity.this.dismissDialog(TorvevikConstants.dialog.progressDialog);
                                // SUCCESS clears the forwarded flag and continues to bed
                                // assignment (for live users, when it is compulsory) or else to
                                // the alert history; this is the same routing LoginTast uses for
                                // users who are not forwarded.
                                if (result.startsWith("SUCCESS")) {
                                    TorvevikAlertApplication.torvevikLogger.writeInfoLog(
                                            "User has cancelled (previous) forwarding successfully", "LoginActivity",
                                            "onPostExecute()");
                                    TorvevikAlertApplication.loginUser.isSetAsForward = false;
                                    if (!TorvevikAlertApplication.settings.isDemo && TorvevikAlertApplication.settings.isBedAssignmentCompulsory) {
                                        Intent bedIntent = new Intent(LoginActivity.this, BedAssignmentSecondaryActivity.class);
                                        startActivityForResult(bedIntent, 0);
                                    } else {
                                        Intent bedListInent = new Intent(LoginActivity.this, AlertHistoryActivity.class);
                                        startActivityForResult(bedListInent, 0);
                                    }
                                } else if (result.startsWith("ERROR:")) {
                                    TorvevikAlertApplication.torvevikLogger.writeErrorLog("UpdateForwardDetails failed with error="
                                            + result.toString(), "LoginActivity", "showMessageDialog()");
                                    // substring(6) drops the six-character ERROR: prefix, so
                                    // "ERROR:Server busy" is shown as "Server busy". A result with
                                    // neither prefix leaves the user on the login screen with no
                                    // message.
                                    result = result.substring(6);
                                    Toast.makeText(LoginActivity.this, result, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }.execute(new Void[] { null, null });
                }
            });

            Button no = (Button) forwardDialog.findViewById(R.id.btnforwardedCofirmNo);
            // No only dismisses the dialog and writes a log line; the user stays on the login
            // screen.
            no.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    forwardDialog.dismiss();
                    TorvevikAlertApplication.torvevikLogger.writeInfoLog(
                            "Forwarding has been cancelled by user. Exiting from Application.", "LoginActivity",
                            "showMessageDialog()");
                }
            });

            if(!isFinishing())
                forwardDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * On start
     */
    @Override
    protected void onStart() {
        Log.d("LoginScreen", "LoginActivity:onStart()");
        try {
            // Each time this screen becomes visible again, the session id held in loginUser is
            // wiped.
            TorvevikAlertApplication.loginUser.sessionId = "";
            // Only a push service that this instance started (pushServiceIntent set) is unbound
            // and stopped. Unbinding and stopping each have their own catch, so a failed unbind,
            // for example when nothing is bound, does not prevent the stop.
            if(pushServiceIntent != null){
                try {
                    Log.d("Notification", "Unbinding Service LoginActivity:onStart()");
                    getApplicationContext().unbindService(TorvevikAlertApplication.pushClientServiceConnection);
                } catch (Exception e) {
                }
                try {
                    Log.d("Notification", "Stoping Service LoginActivity:onStart()");
                    stopService(pushServiceIntent);
                } catch (Exception e) {}
            }
            releaseAllLocks();
        } catch (Exception e) {
            if (e != null)
                Log.e("Error", "Exception in LoginActivity:onStart() " + e.toString());
        }

        // super.onStart sits outside the try, so it runs after the clean-up even when an exception
        // was thrown.
        super.onStart();
    }

    /**
     * Authenticating user using Web service or check the logged demo user
     *
     * @param userId       User name
     * @param userPassword User password
     * @return String
     */
    private String login(String userId, String userPassword) {
        // Runs on LoginTast's background thread and returns WSClient's answer, which LoginTast
        // compares against true, false, DEVICE NOT REGISTERED, USER IS UNAUTHORISE and the empty
        // string. Any caught exception leaves the empty string, which LoginTast reports with
        // screen_login_09.
        String result = "";
        // The web service is skipped only when both id and password equal demo, ignoring case,
        // while demo mode is off; that case returns "false". For example, "Demo" and "DEMO" with
        // isDemo false fail at once, while the same pair sent after the Login button has set
        // isDemo goes to WSClient.
        if (!userId.equalsIgnoreCase("demo") || !userPassword.equalsIgnoreCase("demo")
                || TorvevikAlertApplication.settings.isDemo) {
            try {
                // Web Service call to login
                TorvevikAlertApplication.loginUser.sessionId = "";
                TorvevikAlertApplication.torvevikLogger.writeDebugLog("Calling AuthenticateMobileUser", "LoginActivity",
                        "login()");
                result = new WSClient(this).doAuthenticateMobileUser(progressDialog, messageHandler, userId,
                        userPassword, TorvevikAlertApplication.settings.deviceID,
                        TorvevikAlertApplication.settings.authenticationType);

            } catch (WSException e) {
                // Each catch dismisses the progress dialog and shows its own error message, but
                // only when the dialog exists and the user has not cancelled it.
                if (progressDialog != null && !progressDialog.isCancel) {
                    progressDialog.dismiss();
                    messageHandler.showMessage(R.string.app_error_001);
                }
                TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in parsing authentication", "LoginActivity",
                        "login", e);

            } catch (IOException e) {
                // An IOException also raises WSClient's static network-error flag before the
                // message is shown.
                WSClient.isNetworkError = true;
                if (progressDialog != null && !progressDialog.isCancel) {
                    progressDialog.dismiss();
                    messageHandler.showMessage(R.string.app_error_002);
                }
                TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception in authentication of user", "LoginActivity",
                        "login", e);

            } catch (Exception e) {
                if (progressDialog != null && !progressDialog.isCancel) {
                    progressDialog.dismiss();
                    messageHandler.showMessage(R.string.app_error_003);
                }
                TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in authentication of user", "LoginActivity",
                        "login", e);

            }
        } else {
            result = "false";
        }
        return result;
    }


    /**
     * Showing change password dialog, if the user's password is temporary or expired.
     */
    private void showChangePasswordDialog() {
        TorvevikAlertApplication.torvevikLogger.writeDebugLog("Showing Password Change Dialog", "LoginActivity",
                "ShowChangePasswordDialog()");
        final Dialog passwordDialog = new Dialog(this);
        passwordDialog.setTitle("Set new password");
        passwordDialog.setContentView(R.layout.screen_change_password);
        // The requirement text is built from the policy flags in loginUser. With minLength 8 and
        // all three flags set, it reads "Password length must be at least 8 characters with one or
        // more capital, numeric and special character"; with only the numeric flag, it ends "with
        // one or more numeric character".
        StringBuffer message = new StringBuffer("Password length must be at least "+TorvevikAlertApplication.loginUser.minLength+" characters");
        if (TorvevikAlertApplication.loginUser.isCapitalChar || TorvevikAlertApplication.loginUser.isNumberChar
                || TorvevikAlertApplication.loginUser.isSpecialChar) {
            message.append(" with one or more");

            if (TorvevikAlertApplication.loginUser.isCapitalChar)
                message.append(" capital");


            // The separators depend on which flags come before. Numeric gets ", " when both
            // capital and special are set, and " and " when it is last after capital. Special gets
            // " and " whenever capital or numeric comes before it.
            if (TorvevikAlertApplication.loginUser.isNumberChar && TorvevikAlertApplication.loginUser.isSpecialChar)
                message.append(TorvevikAlertApplication.loginUser.isCapitalChar ? ", numeric" : " numeric");
            else if (TorvevikAlertApplication.loginUser.isNumberChar)
                message.append(TorvevikAlertApplication.loginUser.isCapitalChar ? " and numeric" : " numeric");

            if (TorvevikAlertApplication.loginUser.isSpecialChar)
                message.append((TorvevikAlertApplication.loginUser.isCapitalChar
                        || TorvevikAlertApplication.loginUser.isNumberChar) ? " and special" : " special");

            message.append(" character");

        }

        ((TextView) passwordDialog.findViewById(R.id.lblChangePassword)).setText(message);
        android.widget.TableRow.LayoutParams params = new android.widget.TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TableRow) passwordDialog.findViewById(R.id.rowChangePassword)).setLayoutParams(params);

        // The old-password row is hidden; the check against the current password uses
        // loginUser.password, which was set at login.
        TableRow tableRow = (TableRow) passwordDialog.findViewById(R.id.rowOldPassword);
        tableRow.setVisibility(View.GONE);

        // Cancelling the dialog, for example with the back key, ends the session through
        // LogoutTask while the logs upload on a separate thread.
        passwordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                TorvevikAlertApplication.torvevikLogger.writeInfoLog("Password Change cancelled", "LoginActivity",
                        "ShowChangePasswordDialog()");

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        new DataManager(LoginActivity.this).uploadLogs(LoginActivity.this);
                    }
                };

                t.start();

                new LogoutTask(LoginActivity.this, false).execute();
            }
        });
        Button save = (Button) passwordDialog.findViewById(R.id.btnSavePassword);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TorvevikAlertApplication.torvevikLogger.writeDebugLog("Changing Password", "LoginActivity",
                        "ShowChangePasswordDialog()");
                String newPassword = ((EditText) passwordDialog.findViewById(R.id.txbNewPassword)).getText().toString();
                String confirmPassword = ((EditText) passwordDialog.findViewById(R.id.txbConfirmPassword)).getText()
                        .toString();
                // Checks run in order: an empty field, reuse of the current password, a
                // confirmation mismatch, the minimum length, then the character classes. The first
                // failure shows its message and stops the save.
                if (newPassword.equals("") || confirmPassword.equals("")) {
                    messageHandler.showMessage(R.string.screen_login_03);

                }
                else if(TorvevikAlertApplication.loginUser.password.equals(newPassword)) {
                    messageHandler.showMessage(R.string.screen_login_05);
                }
                else if (newPassword.equals(confirmPassword)) {
                    if (newPassword.length() >= TorvevikAlertApplication.loginUser.minLength) {

                        // Each character is tested only for the classes the policy requires: A to
                        // Z for capital, 0 to 9 for numeric, and the eight symbols in specialChar
                        // for special. Letters outside ASCII and other symbols count for none of
                        // them. For example, "Secret1!" satisfies all three classes, while
                        // "secret1?" fails both capital and special.
                        char[] newPasswordArray = newPassword.toCharArray();
                        char[] specialChar = {'!','@','#','$','%','^','&','*'};
                        boolean capitalFound = false;
                        boolean numericFound = false;
                        boolean specialCharFound = false;

                        for(int i=0; i< newPasswordArray.length;i++)
                        {
                            if(TorvevikAlertApplication.loginUser.isCapitalChar && newPasswordArray[i] >= 'A' && newPasswordArray[i] <= 'Z')
                                capitalFound = true;

                            if(TorvevikAlertApplication.loginUser.isNumberChar && newPasswordArray[i] >= '0' && newPasswordArray[i] <= '9')
                                numericFound = true;

                            if(TorvevikAlertApplication.loginUser.isSpecialChar) {
                                for(int j =0 ; j<specialChar.length ;j++)
                                {
                                    if(newPasswordArray[i] == specialChar[j])
                                        specialCharFound = true;
                                }
                            }
                        }
                        // The class checks throw plain Exceptions whose text becomes the user
                        // message in the catch below, so the first missing class is the one
                        // reported.
                        try{

                            if(TorvevikAlertApplication.loginUser.isCapitalChar && !capitalFound)
                                throw new Exception("New password should have at least one capital character");
                            if(TorvevikAlertApplication.loginUser.isNumberChar && !numericFound)
                                throw new Exception("New password should have at least one numeric character");
                            if(TorvevikAlertApplication.loginUser.isSpecialChar && !specialCharFound)
                                throw new Exception("New password should have at least one special character");



                            // Only the user name demo skips the server update and goes straight to
                            // the alert history; demoPhysician does not match here and calls
                            // UpdatePassword like a live user.
                            if (!TorvevikAlertApplication.loginUser.userName.equalsIgnoreCase("demo")) {
                                AsyncTask<Void, Void, Boolean> updatePasswordTask = new AsyncTask<Void, Void, Boolean>() {
                                    private boolean isException = false;

                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        showDialog(TorvevikConstants.dialog.progressDialog);
                                        progressDialog.setMessage("Updating password...");
                                    }

                                    public Boolean doInBackground(Void... voids) {
                                        boolean retVal = false;
                                        try {
                                            TorvevikAlertApplication.torvevikLogger.writeDebugLog("Calling UpdatePassword",
                                                    "LoginActivity", "ShowChangePasswordDialog()");
                                            // newPassword is captured from the click handler; a
                                            // WSException is logged and leaves retVal false.
                                            retVal = new WSClient(LoginActivity.this).doUpdatePassword(progressDialog, messageHandler,
                                                    newPassword);
                                        } catch (WSException e) {
                                            TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in Changing password",
                                                    "LoginActivity", "ShowChangePasswordDialog()", e);
                                        }

                                        return retVal;
                                    }

                                    protected void onPostExecute(Boolean result) {
                                        dismissDialog(TorvevikConstants.dialog.progressDialog);
                                        if (!isException) {
                                            // On success the new password replaces the one in
                                            // loginUser before the alert history opens, so later
                                            // comparisons with the current password use it. A
                                            // false result shows app_error_003 and keeps the
                                            // dialog open.
                                            if (result) {
                                                TorvevikAlertApplication.torvevikLogger.writeInfoLog(
                                                        "User has changed password successfully", "LoginActivity",
                                                        "showChangePasswordDialog()");
                                                TorvevikAlertApplication.loginUser.password = newPassword;
                                                Intent alertListInent = new Intent(LoginActivity.this, AlertHistoryActivity.class);
                                                startActivityForResult(alertListInent, 0);
                                                passwordDialog.dismiss();
                                            } else {
                                                messageHandler.showMessage(R.string.app_error_003);
                                            }
                                        }
                                    }
                                };
                                // new Void[1] passes a single null parameter, which doInBackground
                                // ignores.
                                updatePasswordTask.execute(new Void[1]);
                            } else {
                                Intent alertListInent = new Intent(LoginActivity.this, AlertHistoryActivity.class);
                                startActivityForResult(alertListInent, 0);
                                passwordDialog.dismiss();
                            }
                        }catch(Exception ex){
                            messageHandler.showMessage(ex.getMessage());
                            TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in changing password",
                                    "LoginActivity","showPasswordChangeDialog",ex);
                        }
                    } else {
                        // The too-short message adds the policy minimum: with minLength 8, the
                        // screen_login_06 text is followed by "8 characters".
                        TorvevikAlertApplication.torvevikLogger.writeDebugLog("", "LoginActivity",
                                "showPasswordChangeDialog()");
                        messageHandler.showMessage(getString(R.string.screen_login_06) + TorvevikAlertApplication.loginUser.minLength
                                + " characters");
                    }
                } else {
                    TorvevikAlertApplication.torvevikLogger.writeDebugLog("Password mis matched", "LoginActivity",
                            "showPasswordChangeDialog()");
                    messageHandler.showMessage(R.string.screen_login_07);
                }
            }
        });
        if(!isFinishing())
            passwordDialog.show();
    }


    public boolean validateServerIp(String ipAddress) {
        boolean isValid = false;
        String ip = ipAddress + "";
        int dotCount=0;
        for (int i = 0; i < ip.length(); i++) {
            if(ip.contains(".")){
                dotCount = dotCount + 1;
                ip = ip.substring(ip.indexOf(".")+1);
            }
        }

        if (dotCount == 3) {
            // Each part allows 0 to 199 with an optional leading 0 or 1, or 200 to 249, or 250 to
            // 255, so a part such as 256 fails, while a zero-padded part such as 010 passes.
            String IPADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                    + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
            Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
            Matcher matcher = pattern.matcher(ipAddress);
            TorvevikAlertApplication.torvevikLogger.writeDebugLog("IP address validation IP Address=" + ipAddress, "LoginActivity",
                    "validateServerIp()");
            isValid = matcher.matches();
        }

        return isValid;
    }

    /**
     * Dialog dialog.progressDialog is the shared managed progress dialog. The platform calls onCreateDialog once per id
     * and caches the result, so progressDialog is assigned on the first showDialog(dialog.progressDialog) and reused
     * afterwards. Any code that touches progressDialog must call showDialog(dialog.progressDialog) first, or the
     * field is still null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TorvevikConstants.dialog.progressDialog:
                progressDialog = new ProgressDialogManager(this);
                progressDialog.setMessage("");
                return progressDialog;
            default:
                // Any other id, such as the R.id.common_menu_exit id passed from finish(), returns
                // null, so no dialog is created for it.
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared each time before it would appear, so this screen shows no options
        // menu items.
        menu.clear();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches on the result code, because every child screen is started with request code 0.
        switch (resultCode) {
            // result.autoLoginUser carries stored credentials in the "UserName" and "Password" extras. An intent
            // without extras does nothing.
            case TorvevikConstants.result.autoLoginUser:
                TorvevikAlertApplication.torvevikLogger.writeInfoLog("Auto Login User called", "LoginActivity",
                        "onActivityResult()");
                if (data != null && data.getExtras() != null) {
                    txtUserId.setText(data.getStringExtra("UserName"));
                    txtUserPassword.setText(data.getStringExtra("Password"));
                    // LoginTast logs in with loginUser's values, as the Login button sets them.
                    TorvevikAlertApplication.loginUser.userName = data.getStringExtra("UserName");
                    TorvevikAlertApplication.loginUser.password = data.getStringExtra("Password");
                    new LoginTast().execute(new Void[] { null, null });
                }
                break;
            // A child screen returning common_menu_exit ends the whole application through
            // closeActivity.
            case R.id.common_menu_exit:
                TorvevikAlertApplication.torvevikLogger.writeDebugLog("Application closed ", "LoginActivity",
                        "onActivityResult()");
                closeActivity();
                break;
        }
    }

    /**
     * Dismissing open dialogs instead of finishing the activity
     */
    public void finish() {
        // Because super.finish() is not called, the default back handling and any other finish()
        // call only dismiss this screen's dialogs. closeActivity and the brought-to-front path in
        // initUI call super.finish() directly.
        Log.d("LoginScreen", "LoginActivity:finish()");
        try {
            if (forwardDialog != null && forwardDialog.isShowing()) {
                forwardDialog.dismiss();
            }
            if (aboutDialog != null && aboutDialog.isShowing()) {
                aboutDialog.dismiss();
            }
            if (exitDialog != null && exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            if (unregisteredDialog != null && unregisteredDialog.isShowing()) {
                unregisteredDialog.dismiss();
            }
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.dismiss();
            }
            if (alert != null && alert.isShowing()) {
                alert.dismiss();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
                MessageHandler.dlg.dismiss();
            }
            if (pingServerDialog != null && pingServerDialog.isShowing()) {
                pingServerDialog.dismiss();
            }

            // This id reaches the default branch of onCreateDialog, which returns null.
            showDialog(R.id.common_menu_exit);
        } catch (Exception e) {
            if (e != null)
                Log.e("Error", "Exception in login activity: onFinish() " + e.toString());
        }
    }

    /**
     * Close activity and stoping intent service and threads, like push notification service and WiFi thread.
     */
    private void closeActivity() {
        // super.finish() comes first so the activity is marked as finishing; the isFinishing
        // guards then stop any later show() from adding a window.
        super.finish();
        try {
            if (forwardDialog != null && forwardDialog.isShowing()) {
                forwardDialog.dismiss();
            }
            if (aboutDialog != null && aboutDialog.isShowing()) {
                aboutDialog.dismiss();
            }
            if (exitDialog != null && exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            if (unregisteredDialog != null && unregisteredDialog.isShowing()) {
                unregisteredDialog.dismiss();
            }
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.dismiss();
            }
            if (alert != null && alert.isShowing()) {
                alert.dismiss();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
                MessageHandler.dlg.dismiss();
            }
            if (pingServerDialog != null && pingServerDialog.isShowing()) {
                pingServerDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("Error", "Error in dismissing dialogs on Login screen");
        }
        // The cleanup thread, push service, WiFi thread and popup thread are stopped in one try,
        // so an exception at one step skips the steps after it.
        try {
            TorvevikAlertApplication.torvevikLogger.writeDebugLog("Closing Application", "LoginActivity", "CloseActivity()");
            DataManager dataManager = new DataManager(this);
            // Settings are saved before anything is stopped, so values changed during the session
            // are written before the process ends.
            dataManager.saveSystemSettings();

            if (TorvevikAlertApplication.cleanUpThread != null) {
                TorvevikAlertApplication.cleanUpThread.cleanUpStop();
                TorvevikAlertApplication.cleanUpThread = null;
            }
            if (pushServiceIntent != null){
                stopService(pushServiceIntent);
            }
            // unbindService throws IllegalArgumentException when the connection is not bound; that
            // is caught here, and again around the second unbind below.
            getApplicationContext().unbindService(TorvevikAlertApplication.pushClientServiceConnection);
            if (wifiThread != null) {
                wifiThread.setStop(true);
            }

            if (AlertHistoryActivity.mythread != null) {
                AlertHistoryActivity.mythread.setStop();
                AlertHistoryActivity.mythread = null;
            }
        } catch (Exception e) {
            Log.e("Error", "Error stopping threads while closing login screen");
        }
        WSClient.isUploadThreadStarted = true;
        try {
            getApplicationContext().unbindService(TorvevikAlertApplication.pushClientServiceConnection);
        } catch (Exception e) {
            Log.e("Error", "Error while stopping Push Service");
        }

        // System.exit ends the process, so static fields such as wifiThread start from their
        // initial values when the app is next launched.
        System.exit(-1);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returning here from the session screens stops the WiFi and popup threads, ends demo mode and
     * wipes the typed credentials. isExitPressed, when set, turns the return into a full application
     * exit.
     */
    @Override
    public void onResume() {
        try {
            TorvevikAlertApplication.settings.isDemo = false;
            // The session has ended: its pending logout and its "session expired" message end
            // with it, so they do not end the next session's list screen or skip its logout call.
            AlertHistoryActivity.isLogout = false;
            TorvevikAlertApplication.message = "";
            releaseAllLocks();
            // Threads are stopped here as well as in onCreate, because returning from the session
            // screens resumes this same instance without running onCreate.
            if (wifiThread != null) {
                wifiThread.setStop(true);
                wifiThread = null;
            }
            if (AlertHistoryActivity.mythread != null) {
                AlertHistoryActivity.mythread.setStop();
                AlertHistoryActivity.mythread.interrupt();
                AlertHistoryActivity.mythread = null;
            }
            resetLoginFields();
        } catch (Exception e) {
            if (e != null)
                Log.e("Error", "Exception in login activity: onResume() " + e.toString());
        }
        // The exit check sits outside the try, so it still runs after an exception above; the flag
        // is cleared before closeActivity ends the process.
        if (TorvevikAlertApplication.settings.isExitPressed) {
            TorvevikAlertApplication.settings.isExitPressed = false;
            closeActivity();
        }
        super.onResume();
    }

    /**
     * Empties both credential fields and puts focus back on the user id field; onResume calls it
     * so that no password is left on screen after a session.
     */
    private void resetLoginFields() {
        txtUserId.setText("");
        txtUserPassword.setText("");
        txtUserId.requestFocus();
    }

    /**
     * Show dialog which prompts message and redirect to device registration
     *
     * @param message message to show
     */
    public void showDialog(String message) {
        // Overload of Activity.showDialog that takes text instead of an id; it serves the DEVICE
        // NOT REGISTERED result, and a copy still showing is replaced.
        if (unregisteredDialog != null && unregisteredDialog.isShowing()) {
            unregisteredDialog.dismiss();
            unregisteredDialog = null;
        }
        unregisteredDialog = new Dialog(this);
        unregisteredDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        unregisteredDialog.setContentView(R.layout.dialog_unregistered_device);
        ((TextView) unregisteredDialog.findViewById(R.id.txtMessage)).setText("" + message);
        ((Button) unregisteredDialog.findViewById(R.id.messageOk)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                unregisteredDialog.dismiss();
                // Setting the device id to 0 before registration also means that a later Change
                // Server goes straight to the server screen without the master password.
                TorvevikAlertApplication.settings.deviceID = 0;
                Intent deviceRegistrationInent = new Intent(LoginActivity.this, DeviceRegistrationActivity.class);
                startActivityForResult(deviceRegistrationInent, 0);

            }
        });
        if(!isFinishing())
            unregisteredDialog.show();
    }

    @Override
    protected void onPause() {
        Log.d("LoginScreen", "LoginActivity:onPause()");
        // The managed progress dialog is dismissed while paused so its window is not left on a
        // paused activity. dismissDialog(dialog.progressDialog) is only safe after showDialog(dialog.progressDialog) has run, which
        // the null check on progressDialog ensures.
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissDialog(TorvevikConstants.dialog.progressDialog);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d("LoginScreen", "LoginActivity:onDestroy()");

        super.onDestroy();
    }

    public void showMessageDialog(String message) {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
            messageDialog = null;
        }
        messageDialog = new Dialog(this);
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        messageDialog.setContentView(R.layout.dialog_login_message);
        ((TextView) messageDialog.findViewById(R.id.txtMessage)).setText("" + message);
        ((Button) messageDialog.findViewById(R.id.messageOk)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });

        if(!isFinishing())
            messageDialog.show();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes through this class's finish(), which only dismisses
        // dialogs, so the screen stays open and the exit confirmation is built next.
        super.onBackPressed();
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (pingServerDialog != null && pingServerDialog.isShowing()) {
            pingServerDialog.dismiss();
            pingServerDialog = null;
        }
        exitDialog = new Dialog(this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.dialog_exit);

        // Cancel
        Button cancel = (Button) exitDialog.findViewById(R.id.btnExitNo);
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        // Ok confirmation for exit
        Button ok = (Button) exitDialog.findViewById(R.id.btnExitYes);
        // Yes stops the WiFi thread and ends the application through closeActivity; No only closes
        // the dialog.
        ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                exitDialog.dismiss();
                if (TorvevikAlertApplication.torvevikLogger != null)
                    TorvevikAlertApplication.torvevikLogger.writeInfoLog("Exit from application", "LoginActivity",
                            "onCreateDialog()");
                if (wifiThread != null) {
                    wifiThread.setStop(true);
                    wifiThread = null;
                }
                closeActivity();

            }
        });
        if(!isFinishing())
            exitDialog.show();
    }

    /**
     * Releases a MediaPlayer once playback has ended; an IllegalStateException from release is
     * logged separately from other errors.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        try {
            mediaPlayer.release();
        } catch (IllegalStateException e) {
            TorvevikAlertApplication.torvevikLogger.writeErrorLog("IllegalState Exception while playing ringtone", "AlertHistoryActivity", "onCompletion()", e);
        } catch (Exception e) {
            TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while playing ringtone", "AlertHistoryActivity", "onCompletion()", e);
        }
    }

    public void releaseAllLocks()
    {

    }

    /**
     * Checks the server by sending "ping" through WSClient and reports the reply in a dialog held
     * in the outer pingServerDialog field. It uses its own progress dialog and MessageHandler,
     * built in the constructor, instead of the activity's managed progress dialog.
     */
    public class PingServerConnectionTask extends AsyncTask<Void, Void, String> {

        private Context ctx;
        private MessageHandler messageHandler;
        private long time1 = 0, time2 = 0;
        private ProgressDialogManager progressDialog;
        private Boolean showProgressDialog = false;

        public PingServerConnectionTask(Context ctx, Boolean showProgress) {
            this.ctx = ctx;
            showProgressDialog = showProgress;
            messageHandler = new MessageHandler(ctx);
            // The progress dialog is always built, but it is shown and passed to WSClient only
            // when showProgress is true; otherwise WSClient receives null.
            progressDialog = new ProgressDialogManager(ctx);
            progressDialog.setMessage("Checking connection...");
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressDialog)
                progressDialog.show();
        }

        protected String doInBackground(Void... params) {
            String result;
            time1 = System.currentTimeMillis();
            TorvevikAlertApplication.torvevikLogger.writeInfoLog("Calling PingToServer web service", "PingServerTask",
                    "doInBackground()");
            if (showProgressDialog)
                result = new WSClient(ctx).doPingToserver(progressDialog, messageHandler, "ping");
            else
                result = new WSClient(ctx).doPingToserver(null, messageHandler, "ping");

            return result;
        }

        protected void onPostExecute(String result) {
            // A result dialog from an earlier ping that is still on screen is dismissed before the
            // new one replaces it.
            if (pingServerDialog != null && pingServerDialog.isShowing()) {
                pingServerDialog.dismiss();
                pingServerDialog = null;
            }
            pingServerDialog = new Dialog(LoginActivity.this);
            pingServerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pingServerDialog.setContentView(R.layout.dialog_ping_server);

            Button btnOk = (Button) pingServerDialog.findViewById(R.id.btnPingServerOk);
            btnOk.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (pingServerDialog != null && pingServerDialog.isShowing())
                        pingServerDialog.dismiss();
                }
            });
            if (progressDialog != null & showProgressDialog && progressDialog.isShowing())
                progressDialog.dismiss();
            // An echoed "ping", ignoring case, means success; "Error" gives the message asking to
            // check the server IP; any other reply gives a general failure message.
            if (result.equalsIgnoreCase("ping")) {
                TorvevikAlertApplication.torvevikLogger.writeInfoLog("Ping to server: successful", "PingServerTask",
                        "onPostExecute()");
                ((TextView) pingServerDialog.findViewById(R.id.pingServerMessage))
                        .setText("Connection to server successful");
                if(!isFinishing())
                    pingServerDialog.show();
            } else if (result.equalsIgnoreCase("Error")) {
                TorvevikAlertApplication.torvevikLogger.writeInfoLog("Ping to Server: Unsuccessful", "PingServerTask",
                        "onPostExecute()");
                ((TextView) pingServerDialog.findViewById(R.id.pingServerMessage))
                        .setText("Connection to server failed. Check server IP");
                if(!isFinishing())
                    pingServerDialog.show();
            } else {
                ((TextView) pingServerDialog.findViewById(R.id.pingServerMessage))
                        .setText("Connection to server failed");
                if(!isFinishing())
                    pingServerDialog.show();
                TorvevikAlertApplication.torvevikLogger.writeInfoLog("Ping to Server: Unsuccessful", "PingServerTask",
                        "onPostExecute()");
            }

        }

    }

    /**
     * Runs login on a background thread and turns its string result into the next step of the
     * flow.
     */
    private class LoginTast extends AsyncTask<Void, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            // This must come before setMessage, because progressDialog is only assigned inside
            // onCreateDialog(dialog.progressDialog).
            showDialog(TorvevikConstants.dialog.progressDialog);
            progressDialog.setMessage("Logging in...");
        }

        public String doInBackground(final Void... voids) {
            String retVal = "";
            retVal = login(TorvevikAlertApplication.loginUser.userName, TorvevikAlertApplication.loginUser.password);
            return retVal;
        }

        protected void onPostExecute(final String result) {
            // Nothing happens if the user cancelled the progress dialog; otherwise dismissDialog
            // runs only while the dialog is still showing.
            if(!progressDialog.isCancel) {
                if (progressDialog.isShowing())
                    dismissDialog(TorvevikConstants.dialog.progressDialog);
                // Results are compared ignoring case; a result that matches none of the cases
                // below closes the progress dialog and shows nothing.
                if (result.equalsIgnoreCase("true")) {

                    // resetting the alert list that might be set earlier
                    TorvevikAlertApplication.allAlertListGlobal = null;
                    TorvevikAlertApplication.allAlertList = null;
                    TorvevikAlertApplication.torvevikLogger = torveVikLogger.getLoggerInstance(getApplicationContext());
                    DataManager dataManager = new DataManager(LoginActivity.this);
                    dataManager.saveSystemSettings();

                    TorvevikAlertApplication.loginUser.isAutoLogout = false;
                    txtUserId.setText("");
                    txtUserPassword.setText("");
                    if (!TorvevikAlertApplication.settings.isDemo) {
                        TorvevikAlertApplication.torvevikLogger.writeInfoLog("Login Successful Username="
                                + TorvevikAlertApplication.loginUser.userName + " BuildVersion="
                                + getResources().getString(R.string.app_version) + " Connected Server="
                                + TorvevikAlertApplication.loginUser.hospitalName + " Server Time Zone="
                                + TorvevikAlertApplication.loginUser.userTimeZone, "LoginActivity:LoginTast", "onPostExecute()");

                        TorvevikAlertApplication.torvevikLogger.writeInfoLog("Handheld Date and Time settings =" + Calendar.getInstance().toString(),
                                "LoginActivity:LoginTast", "onPostExecute()");

                    }
                    // Changed alert settings are downloaded first; AlertSettingTask then makes the
                    // same routing choice as the else branch here, so password change, forwarding
                    // and bed assignment are decided after the download.
                    if (TorvevikAlertApplication.settings.isAlertsSettingsChanged) {
                        if (!TorvevikAlertApplication.settings.isDemo)
                            TorvevikAlertApplication.torvevikLogger.writeInfoLog("Alert settings are updated", "LoginTast",
                                    "onPostExecute()");
                        new AlertSettingTask().execute(new Void[] { null, null });
                    } else {
                        if (!TorvevikAlertApplication.settings.isDemo)
                            TorvevikAlertApplication.torvevikLogger.writeDebugLog("No change in alert settings", "LoginTast",
                                    "onPostExecute()");
                        // Precedence: a temporary or expired password forces the change dialog
                        // before forwarding is asked about. Bed assignment is required only for
                        // live users when isBedAssignmentCompulsory is set.
                        if (TorvevikAlertApplication.loginUser.isTempPassword || TorvevikAlertApplication.loginUser.isPasswordExpired) {
                            TorvevikAlertApplication.torvevikLogger.writeInfoLog("User password is expired or temporory",
                                    "LoginTast", "onPostExecute()");
                            showChangePasswordDialog();
                        } else if (TorvevikAlertApplication.loginUser.isSetAsForward) {
                            TorvevikAlertApplication.torvevikLogger.writeInfoLog("User is already forwarded", "LoginTast",
                                    "onPostExecute()");
                            // message is set first because showMessageDialog() reads the field.
                            message = ""+getResources().getString(R.string.login_screen_forward_confirmation);
                            showMessageDialog();
                        } else {
                            TorvevikAlertApplication.torvevikLogger.writeInfoLog("No forwarded user", "LoginTast", "onPostExecute()");
                            // Not Forwarded
                            if (!TorvevikAlertApplication.settings.isDemo && TorvevikAlertApplication.settings.isBedAssignmentCompulsory) {
                                Intent bedIntent = new Intent(LoginActivity.this, BedAssignmentSecondaryActivity.class);
                                startActivityForResult(bedIntent, 0);
                            } else {
                                Intent alertHistoryInent = new Intent(LoginActivity.this, AlertHistoryActivity.class);
                                startActivityForResult(alertHistoryInent, 0);
                            }
                        }
                    }
                } else if (result.equalsIgnoreCase("false")) {
                    // This result shows screen_login_04. The log uses the text field, which still
                    // holds the typed user id because only a successful login clears it.
                    TorvevikAlertApplication.torvevikLogger.writeDebugLog("Login Unsuccessful Username="
                            + txtUserId.getText().toString() + " IP Address=" + TorvevikAlertApplication.settings.ipAddress,
                            "LoginTast", "onPostExecute()");
                    LoginActivity.this.showMessageDialog(LoginActivity.this.getResources().getString(R.string.screen_login_04));
                } else if (result.equalsIgnoreCase("DEVICE NOT REGISTERED")) {
                    TorvevikAlertApplication.torvevikLogger.writeDebugLog("Device is not registered Username="
                            + txtUserId.getText().toString() + "  IP Address=" + TorvevikAlertApplication.settings.ipAddress,
                            "LoginTast", "onPostExecute()");
                    showDialog(getResources().getString(R.string.screen_login_08));
                } else if (result.equalsIgnoreCase("")) {
                    // login leaves the result empty when it caught an exception, so that case and
                    // an empty server answer both show screen_login_09.
                    TorvevikAlertApplication.torvevikLogger.writeDebugLog("Login Unsuccessful with result=null Username="
                            + txtUserId.getText().toString() + " DeviceId=" + TorvevikAlertApplication.settings.deviceID
                            + " IP Address=" + TorvevikAlertApplication.settings.ipAddress, "LoginTast", "onPostExecute()");
                    LoginActivity.this.showMessageDialog(LoginActivity.this.getResources().getString(R.string.screen_login_09));
                } else if (result.equalsIgnoreCase("USER IS UNAUTHORISE")) {
                    TorvevikAlertApplication.torvevikLogger.writeDebugLog("User is not uthorised with User Name="
                            + txtUserId.getText().toString() + " DeviceId=" + TorvevikAlertApplication.settings.deviceID
                            + " IP Address=" + TorvevikAlertApplication.settings.ipAddress, "LoginTast", "onPostExecute()");
                    LoginActivity.this.showMessageDialog(LoginActivity.this.getResources().getString(R.string.screen_login_10));

                }
            }
        }
    }

    /**
     * Downloads the alert level settings, then routes exactly as LoginTast does when no download
     * is needed.
     */
    public class AlertSettingTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(TorvevikConstants.dialog.progressDialog);
            progressDialog.setMessage("Loading alarm settings...");
        }

        protected String doInBackground(final Void... voids) {
            TorvevikAlertApplication.torvevikLogger.writeDebugLog(", Calling AlertLevelSettings ", "AlertSettingTask",
                    "doInBackground()");
            new WSClient(LoginActivity.this).doGetAlertLevelSettings();
            // A fixed string is returned and onPostExecute does not look at it, so the login
            // continues whatever the download did.
            return "SUCCEESS";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed only if it is showing; unlike LoginTast, there is
            // no isCancel check here, so a cancelled dialog does not stop the routing.
            if (progressDialog != null && progressDialog.isShowing())
                dismissDialog(TorvevikConstants.dialog.progressDialog);
            if (TorvevikAlertApplication.loginUser.isTempPassword || TorvevikAlertApplication.loginUser.isPasswordExpired) {
                TorvevikAlertApplication.torvevikLogger.writeInfoLog("User password is expired or temporory", "AlertSettingTask",
                        "onPostExecute()");
                showChangePasswordDialog();
            } else if (TorvevikAlertApplication.loginUser.isSetAsForward) {

                TorvevikAlertApplication.torvevikLogger.writeInfoLog("User is already forwarded", "AlertSettingTask",
                        "onPostExecute()");
                message = ""+getResources().getString(R.string.login_screen_forward_confirmation);
                showMessageDialog();
            } else {
                // Not Forwarded
                TorvevikAlertApplication.torvevikLogger.writeInfoLog("No forwarded user", "LoginTast", "onPostExecute()");
                if (!TorvevikAlertApplication.settings.isDemo && TorvevikAlertApplication.settings.isBedAssignmentCompulsory) {
                    Intent bedIntent = new Intent(LoginActivity.this, BedAssignmentSecondaryActivity.class);
                    startActivityForResult(bedIntent, 0);
                } else {
                    Intent alertHistoryInent = new Intent(LoginActivity.this, AlertHistoryActivity.class);
                    startActivityForResult(alertHistoryInent, 0);
                }
            }
        }
    }

    /**
     * Loops until its stop flag is set, checking connectivity on each pass and, for live sessions,
     * asking DataManager to join the strongest access point.
     */
    public class WiFiNetworkThread extends Thread
    {
        /**
         * volatile, so a stop set on the UI thread is seen by the loop. An interrupt alone does
         * not end the loop, because any exception inside a pass is caught and logged and the loop
         * goes on.
         */
        private volatile boolean isStop = false;
        private boolean isNetworkError = false;

        public void setStop(boolean isStop) {
            this.isStop = isStop;
        }

        public WiFiNetworkThread() {
            super("WiFiNetworkThread");
        }

        public void run() {
            try {
                 // Both system services are taken from the enclosing activity's context once,
                 // before the loop starts.
                 ConnectivityManager connectivityManager =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                while (!isStop) {
                    try {
                        isNetworkError = new DataManager(LoginActivity.this).checkNetwork(connectivityManager);
                        // Demo mode is read on every pass, so switching into demo stops the
                        // access-point changes without stopping the thread.
                        if (!TorvevikAlertApplication.settings.isDemo)
                            new DataManager(LoginActivity.this).connectToStrongestAP(wifiManager);
                    } catch (Exception e) {
                        TorvevikAlertApplication.torvevikLogger.writeErrorLog(" Exception in WiFi Network Thread",
                                "WiFiNetworkThread", "run()", e);

                    }
                }
            } catch (Exception ex) {
                TorvevikAlertApplication.torvevikLogger.writeErrorLog(
                        " Exception in WiFi Network Thread in WiFi or Connectivity Services",
                        "WiFiNetworkThread", "run()", ex);
            }
        }
    }

}
