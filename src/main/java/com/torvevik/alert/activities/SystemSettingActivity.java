/*
 * Lets the logged-in user edit the values held in TorvevikAlertApplication.settings and change
 * their password, on three tabs built in onCreate. Fields are filled from settings in onCreate and
 * the two spinners are positioned in onStart. Settings are written only by saveOptions, reached
 * from the Save button of the askToSave dialog that the finish override shows on Back; saveOptions
 * parses and range-checks the fields, stores each value as it passes and closes with a result, or
 * shows a message for the first value that fails. The password tab checks the entries against
 * loginUser's policy, then runs WSClient.doUpdatePassword in an AsyncTask behind the progress
 * dialog. onResume sends the app back to LoginActivity and exits the process when
 * AlertHistoryActivity.isLogout is set.
 */
package com.torvevik.alert.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.network.WSException;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.ProgressDialogManager;
import com.torvevik.alert.util.TorvevikConstants;

/**
 * This Activity will contains UI to retrieve System Setting value from the user.
 */
public class SystemSettingActivity extends MainActivity {

    // Drop Down handler
    public Spinner autologout;
    /**
     * Both adapters are loaded from string-array resources; onStart finds an entry by its string
     * with getPosition, and saveOptions parses the selected entry back to an int.
     */
    public ArrayAdapter<CharSequence> ddAutoLogoutDays;
    public Spinner deletionDay;
    public ArrayAdapter<CharSequence> ddDataDeletionDays;

    /**
     * Stays null until the first showDialog(dialog.progressDialog) runs onCreateDialog, which
     * creates and assigns it.
     */
    protected ProgressDialogManager progressDialog;
    protected MessageHandler messageHandler = new MessageHandler(this);

    //Textbox
    public EditText txtDownloadAlrtTime = null;
    public EditText txtNetworkRefreshTime = null;
    public EditText txtAlertRefreshTime = null;
    public EditText txtScrollingFactor = null;
    public EditText txtCursorVelocity = null;
    public EditText txtLeadSpace = null;
    public EditText txtSSID = null;

    /**
     * Initializes the Activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView, and setFeatureInt can only set
        // its layout after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.screen_system_setting);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.screen_title);
        TextView lblTitle = (TextView) getWindow().findViewById(R.id.lblTitle);
        lblTitle.setText(getTitle());
        TextView lblUserName = (TextView) getWindow().findViewById(R.id.lblUserName);
        lblUserName.setText(TorvevikAlertApplication.loginUser.getUserFullName());

        // code to customize tab
        TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
        // A TabHost found by findViewById needs setup() before addTab, or adding a tab fails.
        tabHost.setup();

        final LayoutInflater inflator = LayoutInflater.from(this);
        // Inflating with attachToRoot true puts each tab layout under the tab content view, so
        // setContent can find its scroll view id there and findViewById below reaches fields on
        // tabs that are not shown.
        inflator.inflate(R.layout.tab_general, tabHost.getTabContentView(), true);
        tabHost.addTab(tabHost.newTabSpec("General")
                .setIndicator("General")
                .setContent(R.id.ScrollTabGeneral));            

        inflator.inflate(R.layout.tab_storage, tabHost.getTabContentView(), true);
        tabHost.addTab(tabHost.newTabSpec("storage")
                .setIndicator("storage")
                .setContent(R.id.ScrollStorageTab));
        
        inflator.inflate(R.layout.screen_change_password, tabHost.getTabContentView(), true);
        tabHost.addTab(tabHost.newTabSpec("changepassword")
                 .setIndicator("Change Password")
                 .setContent(R.id.ScrollChangePassword));        

        tabHost.setCurrentTab(0);
        
        
        //Editbox
        txtDownloadAlrtTime = (EditText) findViewById(R.id.txtdownlaodAlertTime);
        txtScrollingFactor = (EditText) findViewById(R.id.txtScrollFactor);
        txtCursorVelocity = (EditText) findViewById(R.id.txtCursorVelocity);
        txtNetworkRefreshTime = (EditText) findViewById(R.id.txtNetwokRefreshTime);
        txtAlertRefreshTime = (EditText) findViewById(R.id.txtAlertRefreshTime);
        txtLeadSpace = (EditText) findViewById(R.id.txtLeadSpace);
        txtSSID = (EditText) findViewById(R.id.editSSID);

        // Numeric settings are shown as their decimal text; saveOptions parses the text back when
        // the user saves.
        txtSSID.setText(TorvevikAlertApplication.settings.preferredSSID);
        txtDownloadAlrtTime.setText(TorvevikAlertApplication.settings.downloadMin + "");
        txtScrollingFactor.setText(TorvevikAlertApplication.settings.scrollFactor + "");
        txtCursorVelocity.setText(TorvevikAlertApplication.settings.cursorVelocity + "");
        txtNetworkRefreshTime.setText(TorvevikAlertApplication.settings.networkRefreshTime + "");
        txtAlertRefreshTime.setText(TorvevikAlertApplication.settings.alertListRefreshTime + "");
        txtLeadSpace.setText(TorvevikAlertApplication.settings.leadSpace + "");


        //DropDown
        // Setup autologout Dropdown
        autologout = (Spinner) findViewById(R.id.dropDownAutoLogoutTime);
        ddAutoLogoutDays = ArrayAdapter.createFromResource(this, R.array.ddAutoLogoutTime,
                android.R.layout.simple_spinner_item);
        ddAutoLogoutDays.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        autologout.setAdapter(ddAutoLogoutDays);

        // Setup Data Deletion days Dropdown
        deletionDay = (Spinner) findViewById(R.id.dropDownDataStorageTime);
        ddDataDeletionDays = ArrayAdapter.createFromResource(this, R.array.ddDataDeletoinDay,
                android.R.layout.simple_spinner_item);
        ddDataDeletionDays.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        deletionDay.setAdapter(ddDataDeletionDays);

        // Setup Change Password screen
        StringBuffer message = new StringBuffer(
                "Password length must be at least " + TorvevikAlertApplication.loginUser.minLength
                        + " characters");

        // Builds the policy hint. For example with minLength 8 and capital plus numeric required:
        // " with one or more", " capital", then " and numeric" and " character", giving "...at
        // least 8 characters with one or more capital and numeric character"; all three kinds give
        // "capital, numeric and special character", and numeric plus special give "numeric and
        // special character".
        if (TorvevikAlertApplication.loginUser.isCapitalChar
                || TorvevikAlertApplication.loginUser.isNumberChar
                || TorvevikAlertApplication.loginUser.isSpecialChar) {
            message.append(" with one or more");
            if (TorvevikAlertApplication.loginUser.isCapitalChar) {
                message.append(" capital");
            }

            if (TorvevikAlertApplication.loginUser.isNumberChar
                    && !TorvevikAlertApplication.loginUser.isCapitalChar) {
                message.append(" numeric");
            } else if (TorvevikAlertApplication.loginUser.isNumberChar
                    && TorvevikAlertApplication.loginUser.isSpecialChar) {
                message.append(", numeric");
            } else if (TorvevikAlertApplication.loginUser.isNumberChar) {
                message.append(" and numeric");
            }

            if (TorvevikAlertApplication.loginUser.isSpecialChar
                    && !TorvevikAlertApplication.loginUser.isCapitalChar
                    && !TorvevikAlertApplication.loginUser.isNumberChar) {
                message.append(" special");
            } else if (TorvevikAlertApplication.loginUser.isSpecialChar) {
                message.append(" and special");
            }

            message.append(" character");
        }

        TextView lblChangePassword = (TextView) findViewById(R.id.lblChangePassword);
        lblChangePassword.setText(message);

        // Makes the row fill the table width; the height follows its content.
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        TableRow rowChangePassword = (TableRow) findViewById(R.id.rowChangePassword);
        rowChangePassword.setLayoutParams(params);

        Button btnSavePassword = (Button) findViewById(R.id.btnSavePassword);

        btnSavePassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final String newPassword = ((EditText) findViewById(R.id.txbNewPassword))
                        .getText()
                        .toString();
                String confirmPassword = ((EditText) findViewById(R.id.txbConfirmPassword))
                        .getText()
                        .toString();
                String oldPassword = ((EditText) findViewById(R.id.txbOldPassword)).getText()
                        .toString();

                // Checks run in this order and only the first failure is shown. The old password
                // is compared with the copy cached in loginUser, with no service call.
                if (newPassword.equals("") || confirmPassword.equals("") || oldPassword.equals("")) {
                    messageHandler.showMessage(R.string.screen_login_03);
                } else if (!TorvevikAlertApplication.loginUser.password.equals(oldPassword)) {
                    messageHandler.showMessage(R.string.screen_system_setting_01);
                } else if (TorvevikAlertApplication.loginUser.password.equals(newPassword)) {
                    messageHandler.showMessage(R.string.screen_system_setting_02);
                } else if (!newPassword.equals(confirmPassword)) {
                    messageHandler.showMessage(R.string.screen_login_07);
                } else if (newPassword.length() < TorvevikAlertApplication.loginUser.minLength) {
                    // For example a 6-character password under minLength 8 shows screen_login_06
                    // followed by "8 characters.".
                    messageHandler.showMessage(getString(R.string.screen_login_06)
                            + TorvevikAlertApplication.loginUser.minLength + " characters.");
                } else // perform WS call for password change
                {
                    // check for different patterns from password policy

                    try {
                        boolean useCaptial = false;
                        boolean useNumeric = false;
                        boolean useSpecial = false;
                        // Only these eight characters count as special; any other punctuation
                        // leaves useSpecial false.
                        char[] charSpecialArray = { '!', '@', '#', '$', '%', '^', '&', '*' };
                        char[] charNewPassword = newPassword.toCharArray();

                        // check which required character kinds occur in the password
                        for (int i = 0; i < charNewPassword.length; i++) {

                            if (TorvevikAlertApplication.loginUser.isCapitalChar
                                    && (charNewPassword[i] >= 'A')
                                    && (charNewPassword[i] <= 'Z')) {

                                useCaptial = true;
                            }

                            if (TorvevikAlertApplication.loginUser.isNumberChar
                                    && (charNewPassword[i] >= '0')
                                    && (charNewPassword[i] <= '9')) {

                                useNumeric = true;
                            }

                            if (TorvevikAlertApplication.loginUser.isSpecialChar) {
                                for (int j = 0; j < charSpecialArray.length; j++) {
                                    if (charNewPassword[i] == charSpecialArray[j]) {
                                        useSpecial = true;
                                    }
                                }
                            }

                        }

                        // Only the first missing kind is reported. The exception is caught below,
                        // written to the error log and its message is shown to the user.
                        if (TorvevikAlertApplication.loginUser.isCapitalChar && (!useCaptial)) {
                            throw new Exception(
                                    "New password should have at least one capital character.");
                        } else if (TorvevikAlertApplication.loginUser.isNumberChar && (!useNumeric)) {
                            throw new Exception(
                                    "New password should have at least one numeric character.");
                        } else if (TorvevikAlertApplication.loginUser.isSpecialChar && (!useSpecial)) {
                            throw new Exception(
                                    "New password should have at least one special character.");
                        }

                        // Demo handling
                        if (TorvevikAlertApplication.loginUser.userName.equalsIgnoreCase("demo")) {
                            return;
                        }

                        // onPreExecute and onPostExecute run on the UI thread and doInBackground
                        // on a worker thread; newPassword is final so the task can capture it.
                        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                            // Tells a WSException apart from a false result; after an exception
                            // onPostExecute shows no message, and the error is only logged.
                            private boolean isException = false;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                // The first showDialog(dialog.progressDialog) runs onCreateDialog, which assigns
                                // progressDialog; setMessage on the next line depends on that.
                                // Later calls reuse the same dialog.
                                showDialog(TorvevikConstants.dialog.progressDialog);
                                progressDialog.setMessage("Updating password...");
                            }

                            @Override
                            public Boolean doInBackground(Void... args) {
                                boolean retVal = false;
                                try {
                                    // The client receives the progress dialog and the message
                                    // handler along with the new password.
                                    retVal = new WSClient(SystemSettingActivity.this)
                                            .doUpdatePassword(progressDialog, messageHandler,
                                                    newPassword);
                                } catch (WSException e) {
                                    isException = true;
                                    TorvevikAlertApplication.torvevikLogger.writeErrorLog(
                                            "WSException in Password update service call",
                                            "SystemSettingActivity", "onCreate()", e);
                                }
                                return retVal;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // Dismissed on every outcome, before the result is checked.
                                dismissDialog(TorvevikConstants.dialog.progressDialog);

                                if (!isException) {
                                    if (result) {
                                        messageHandler.showMessage(R.string.screen_system_setting_03);
                                        // Updating the cached copy only on success makes the next
                                        // old-password check compare against the new password.
                                        TorvevikAlertApplication.loginUser.password = newPassword;
                                        ((EditText) findViewById(R.id.txbNewPassword)).setText("");
                                        ((EditText) findViewById(R.id.txbConfirmPassword))
                                                .setText("");
                                        ((EditText) findViewById(R.id.txbOldPassword)).setText("");
                                    } else {
                                        messageHandler.showMessage(R.string.app_error_003);
                                    }
                                }
                            }
                        };

                        // Returns at once; the outcome arrives later in onPostExecute on the UI
                        // thread.
                        task.execute();

                    } catch (Exception e) {
                        TorvevikAlertApplication.torvevikLogger
                                .writeErrorLog("Exception while updating password",
                                        "SystemSettingActivity", "onCreate()", e);
                        messageHandler.showMessage(e.getMessage());
                    }
                }
            }
        });
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {

        // ShiftHandoverPopupActivity sets this flag when a handover is accepted; clearing it first
        // means it acts once. System.exit ends the process, so super.onResume is not reached on
        // this path.
        if (AlertHistoryActivity.isLogout) {
            AlertHistoryActivity.isLogout = false;
            finish();

            // Call login screen so that application can return to login screen
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // Stop all threads and return to login activity
            AlertHistoryActivity.closeNotoficationManager();
            System.exit(0);
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        // onStart runs after onCreate and again each time the activity returns from being stopped,
        // so the spinners are reset to the stored settings each time.
        super.onStart();
        // Set Data
        if (TorvevikAlertApplication.settings.logoutTime == 0) {
            // A stored 0 selects the first entry, matching saveOptions, which stores 0 when the
            // selected entry does not parse as an int. Other values are matched by their decimal
            // text; with no matching entry getPosition returns -1.
            autologout
                    .setSelection(ddAutoLogoutDays.getPosition(getResources().getStringArray(
                            R.array.ddAutoLogoutTime)[0]));
        } else {
            autologout.setSelection(ddAutoLogoutDays.getPosition(""
                    + TorvevikAlertApplication.settings.logoutTime));
        }

        deletionDay.setSelection(ddDataDeletionDays
                .getPosition(TorvevikAlertApplication.settings.dataDeletionDays + ""));
    }

    @Override
    protected void closeActivity() {
        // logoutDialog is dismissed before the window closes; super.finish is called directly so
        // this class's finish override, and its save prompt, is skipped.
        if (logoutDialog != null) {
            logoutDialog.dismiss();
        }
        super.finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // showDialog keeps created dialogs per id, so each case here runs once for the life of the
        // activity.
        switch (id) {
            case TorvevikConstants.dialog.progressDialog:
                // Assigns the field that the password AsyncTask updates and passes to WSClient.
                progressDialog = new ProgressDialogManager(this);
                progressDialog.setMessage("");
                dialog = progressDialog;
                break;

            case TorvevikConstants.dialog.askToSave:
                dialog = new AlertDialog.Builder(this)
                        .setMessage("Do you want to save all changes?")
                        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // saveOptions closes the screen only when every value passes;
                                // otherwise the dialog closes, a message is shown and the screen
                                // stays open with the edits.
                                saveOptions();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Discards the edits and closes without saving.
                                closeActivity();
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Whitespace is trimmed first: " 15 " gives 15, while "1.5", a field of only spaces or a
     * number too large for an int gives -1.
     */
    private static int parseSetting(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    protected void saveOptions() {

        // An empty field becomes 0. Of the checks below, only downloadMin accepts 0. Non-empty
        // text that does not parse as an int becomes -1, which fails every check below.
        int downloadMin = 0;
        int scrollingFactor = 0;
        int cursorVelocity = 0;
        int networkRefreshTime = 0;
        int refreshAlertListTime = 0;
        int leadSpace = 0;

        // An empty field maps to 0, which passes only the downloadMin check; the other fields then
        // fail their lower bounds.
        if (txtDownloadAlrtTime.getText().toString().equalsIgnoreCase("")) {
            downloadMin = 0;
        } else {
            downloadMin = parseSetting(txtDownloadAlrtTime.getText().toString());
        }
        if (txtScrollingFactor.getText().toString().equalsIgnoreCase("")) {
            scrollingFactor = 0;
        } else {
            scrollingFactor = parseSetting(txtScrollingFactor.getText().toString());
        }
        if (txtCursorVelocity.getText().toString().equalsIgnoreCase("")) {
            cursorVelocity = 0;
        } else {
            cursorVelocity = parseSetting(txtCursorVelocity.getText().toString());
        }
        if (txtNetworkRefreshTime.getText().toString().equalsIgnoreCase("")) {
            networkRefreshTime = 0;
        } else {
            networkRefreshTime = parseSetting(txtNetworkRefreshTime.getText().toString());
        }
        if (txtAlertRefreshTime.getText().toString().equalsIgnoreCase("")) {
            refreshAlertListTime = 0;
        } else {
            refreshAlertListTime = parseSetting(txtAlertRefreshTime.getText().toString());
        }
        if (txtLeadSpace.getText().toString().equalsIgnoreCase("")) {
            leadSpace = 0;
        } else {
            leadSpace = parseSetting(txtLeadSpace.getText().toString());
        }

        // The SSID, logout time and deletion days are stored before any range check, so they stay
        // changed in settings even when a later check fails and the screen stays open.
        TorvevikAlertApplication.settings.preferredSSID = txtSSID.getText().toString();

        try {
            TorvevikAlertApplication.settings.logoutTime = Integer.parseInt(autologout
                    .getSelectedItem()
                    .toString());
        } catch (Exception e) {
            TorvevikAlertApplication.settings.logoutTime = 0;
        }

        // Parsed with no catch, so an entry that is not an int throws NumberFormatException out of
        // saveOptions.
        TorvevikAlertApplication.settings.dataDeletionDays = Integer.parseInt(deletionDay
                .getSelectedItem()
                .toString());

        // each value is stored as soon as it passes its check
        if (downloadMin >= 0 && downloadMin <= 720) {
            TorvevikAlertApplication.settings.downloadMin = downloadMin;
            if (refreshAlertListTime > 0 && refreshAlertListTime <= 600) {
                TorvevikAlertApplication.settings.alertListRefreshTime = refreshAlertListTime;
                if (networkRefreshTime > 0 && networkRefreshTime <= 180) {
                    TorvevikAlertApplication.settings.networkRefreshTime = networkRefreshTime;
                    if (scrollingFactor >= 1 && scrollingFactor <= 99) {
                        TorvevikAlertApplication.settings.scrollFactor = scrollingFactor;
                        if (cursorVelocity >= 1 && cursorVelocity <= 99) {
                            TorvevikAlertApplication.settings.cursorVelocity = cursorVelocity;
                            if (leadSpace >= 10 && leadSpace <= 200) {
                                TorvevikAlertApplication.settings.leadSpace = leadSpace;
                                // setResult comes before closeActivity because the result is
                                // delivered when the activity finishes.
                                setResult(R.id.screen_alert_history_menu_refresh);
                                closeActivity();
                            } else {
                                messageHandler.showMessage(R.string.screen_system_setting_04);
                            }
                        } else {
                            messageHandler.showMessage(R.string.screen_system_setting_05);
                        }
                    } else {
                        messageHandler.showMessage(R.string.screen_system_setting_06);
                    }
                } else {
                    messageHandler.showMessage(R.string.screen_system_setting_07);
                }
            } else {
                messageHandler.showMessage(R.string.screen_system_setting_08);
            }
        } else {
            messageHandler.showMessage(R.string.screen_system_setting_09);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes any items already in the menu before the superclass fills it.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Method will call when user will click back button on phone. popup will
     * ask user to save data
     */
    @Override
    public void finish() {
        // With a logout dialog present the screen closes without asking. Otherwise Back opens the
        // save prompt (dialog.askToSave).
        if (logoutDialog != null) {
            // closeActivity calls super.finish directly, so this override is not entered again;
            // the askToSave dialog only closes the screen through saveOptions or Cancel.
            closeActivity();
        } else {
            showDialog(TorvevikConstants.dialog.askToSave);
        }
    }
}
