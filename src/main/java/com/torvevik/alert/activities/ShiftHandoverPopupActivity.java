/*
 * Shows a shift-handover popup whose message comes from AlertHistoryActivity.forwardPopMsgString,
 * and keeps the screen awake while the popup is in front. onResume sets the text and then either
 * finishes at once, when the static close flag is set, or takes a dim-screen wake lock through
 * acquireFull, which also starts a one-shot Timer that releases the lock after settings.screenTime
 * seconds. onPause, finish and that timer all release through releaseFull, and all lock handling
 * synchronizes on the activity. The View button broadcasts a DELETE_ALERT action and, when
 * ShiftHandoverConfirmationPopup.task is HANDOVER_ACCEPT, sets AlertHistoryActivity.isLogout so
 * that screens reading it return to login.
 */
package com.torvevik.alert.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity will show pop up for handover request from the user.
 */
public class ShiftHandoverPopupActivity extends MainActivity {

    /**
     * Cleared in onCreate; when true at onResume the popup finishes instead of taking the wake
     * lock.
     */
    public static boolean close = false;
    public static boolean isNewAlert = false;
    public static boolean isReminderAlert = false;
    public static boolean checkReminderAlert = false;
    public static AlertInfo selectedAlert = null;
    public static String alertTime, alertColor, remiderText;
    private Button viewButton;
    private PowerManager.WakeLock mWakeLock = null;
    private Timer mTimer = null;
    public String textmsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_forward_pop_up);
        // close is static and outlives each instance, so clearing it here stops a true value left
        // from an earlier popup from closing this one on its first resume.
        close = false;

        TextView lblTitle = (TextView) this.findViewById(R.id.txtTitle);
        lblTitle.setText("Shift Handover");

        viewButton = (Button) this.findViewById(R.id.btnView);
        // This extra is only written to the debug log; the text on screen is set in onResume from
        // AlertHistoryActivity.forwardPopMsgString.
        textmsg = getIntent().getStringExtra("infomsg");

        TorvevikAlertApplication.torvevikLogger.writeDebugLog("Showing handover Pop up with message=" + textmsg, "ShiftHandoverPopupActivity", "onCreate()");

        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.torvevik.alert.DELETE_ALERT");
                if (intent != null) {
                    ShiftHandoverPopupActivity.this.sendBroadcast(intent);
                }
                // The match ignores case; SystemSettingActivity.onResume reads isLogout, clears it
                // and restarts at LoginActivity.
                if (ShiftHandoverConfirmationPopup.task.equalsIgnoreCase("HANDOVER_ACCEPT")) {
                    TorvevikAlertApplication.torvevikLogger.writeDebugLog("User has accepted handover request, logging out", "ShiftHandoverPopupActivity", "onCreate()");
                    AlertHistoryActivity.isLogout = true;
                }

                // Goes through the finish override, so the wake lock and timer are released before
                // the activity closes.
                finish();
            }
        });
    }

    private synchronized void acquireFull() {

        TorvevikAlertApplication.torvevikLogger.writeDebugLog("Power lock acquired", "ShiftHandoverPopupActivity", "acquireFull()");
        // A resume while the lock is still held creates no second lock and no second timer.
        if (mWakeLock == null) {
            PowerManager mPm = (PowerManager) getSystemService(POWER_SERVICE);
            int flags = (PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
            try {
                mWakeLock = mPm.newWakeLock(flags, "AlertHistory.full");
                // Not reference counted, so the single release in releaseFull frees it however
                // many times acquire has run.
                mWakeLock.setReferenceCounted(false);
                mWakeLock.acquire();
                Log.d("wakelock", "Power lock acquired ShiftHandoverPopupActivity:acquireFull()");
            } catch (Exception e) {
                Log.e("wakelock", "Exception while aquiring wake lock in ShiftHandoverPopupActivity.");
            }
            // Runs even when creating the lock threw, so a timer is still scheduled while
            // mWakeLock stays null; releaseFull then only cancels the timer.
            handleTimeout();
        }
    }

    public void handleTimeout() {
        final Timer timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Log.d("wakelock", "ShiftHandoverPopupActivity:handleTimeout()");
                synchronized (ShiftHandoverPopupActivity.this) {
                    // releaseFull sets mTimer to null, so a task whose timer was cancelled or
                    // replaced does not release a lock taken later.
                    if (mTimer == timer) {
                        releaseFull();
                    }
                }
                // Ends this Timer's thread after its single run.
                timer.cancel();
            }
        };

        mTimer = timer;
        // screenTime is in seconds; for example 30 gives a 30000 ms delay. A negative value makes
        // Timer.schedule throw IllegalArgumentException.
        timer.schedule(timerTask, TorvevikAlertApplication.settings.screenTime * 1000);
    }

    /**
     * Shares the activity monitor with acquireFull and the timer task; a second call does nothing
     * because each field is set to null after use.
     */
    public synchronized void releaseFull() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mWakeLock != null) {
            try {
                mWakeLock.release();
                Log.d("wakelock", "Powerlock released ShiftHandoverPopupActivity :releaseFull()");
            } catch (Exception e) {
                Log.e("Error", "Exception while releasing power lock in ShiftHandoverPopupActivitys");
            }
            mWakeLock = null;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        releaseFull();
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to the superclass, so the default Back handling of Activity.onKeyDown
        // does not run for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        try {
            TextView message = (TextView) findViewById(R.id.lblMessage);
            message.setText(AlertHistoryActivity.forwardPopMsgString);

            TorvevikAlertApplication.torvevikLogger.writeDebugLog("Showing Handover Pop up with message=" + message, "ShiftHandoverPopupActivity", "onResume()");
        } catch (NumberFormatException e) {
            TorvevikAlertApplication.torvevikLogger.writeErrorLog("NumberFormat Exception while showing handover pop up ", "ShiftHandoverPopupActivity", "onResume()", e);

        } catch (Exception e) {
            TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception showing handover pop up ", "ShiftHandoverPopupActivity", "onResume()", e);
        }
        // Checked after the text is set, so the popup either finishes now or holds the screen on
        // for screenTime seconds.
        if (close) {
            finish();
        } else {
            acquireFull();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The lock is held only while the popup is in front; the next onResume takes it again with
        // a fresh timer.
        releaseFull();
        super.onPause();
    }
}
