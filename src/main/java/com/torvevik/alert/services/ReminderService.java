/*
 * Runs as a background thread that, every five seconds while not stopped or paused, reads
 * TorvevikAlertApplication.allAlertList and keeps a private reminder list in step with it.
 * checkAndUpdateReminder drops alerts that have left the incoming list or are silenced or
 * cancelled, adds new ones stamped with the current time, sorts by level, then broadcasts a
 * reminder for each alert whose interval has passed, within per-level settings, an age cutoff and
 * a global count limit. State is shared through static fields of TorvevikAlertApplication and
 * AlertHistoryActivity, such as ackBedsList and acknowledgedAlertList, and through the static
 * reminder counter. setStop ends the loop and setPause suspends the work.
 */
package com.torvevik.alert.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.activities.AlertHistoryActivity;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.AlertSetting;
import com.torvevik.alert.util.TorvevikAlertUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * This thread fires reminders for the unread alerts, according to the
 * reminder settings.
 */
public class ReminderService extends Thread {

    /**
     * Volatile so that a value written by setStop on another thread is seen by the run loop, which
     * checks it once per pass.
     */
    private volatile boolean isStop = false;

    /**
     * While true, each pass of run skips both the sleep and the reminder check.
     */
    private volatile boolean isPause = false;

    /**
     * Null until the first non-empty alert list arrives; it then holds the same AlertInfo objects
     * taken from that list, so the reminder time and count updates below change those shared
     * objects.
     */
    private ArrayList<AlertInfo> reminderList = null;
    /**
     * Receiver of the reminder broadcasts; only the one-argument constructor sets it.
     */
    private Context ctx = null;

    /**
     * Static, so every instance shares it, and nothing in this class resets it; each broadcast
     * adds one, and once it reaches settings.reminderAlertLimit the check in
     * checkAndUpdateReminder removes alerts instead of reminding.
     */
    public static int totalRemindersGenerated = 0;

    /**
     * Constructor.
     */
    public ReminderService() {
        // Gives the thread the name "ReminderThread".
        super("ReminderThread");
    }

    /**
     * Only stores the context; the thread keeps the default name from Thread.
     */
    public ReminderService(Context ctx1) {
        this.ctx = ctx1;
    }

    public void setStop(boolean is_stop) {
        TorvevikAlertApplication.torvevikLogger.writeDebugLog("ReminderService stopped="
                + is_stop, "ReminderService", "setStop()");
        // The loop sees this at its next check, so a five-second sleep already under way finishes
        // first.
        isStop = is_stop;
    }

    public void setPause(boolean is_pause) {
        TorvevikAlertApplication.torvevikLogger.writeDebugLog("ReminderService paused="
                + is_pause, "ReminderService", "setPause()");
        isPause = is_pause;
    }

    /**
     * Adds an alert id to AlertHistoryActivity.ackBedsList, the comma-separated ids sent to the
     * server, unless that exact id is already there. A shorter id that only appears inside a
     * longer one is not taken as present.
     */
    private static void addToAckBedsList(int alertId) {
        // Worked example: with the list "12,3", id 1 is appended to give "12,3,1" because ",12,3,"
        // has no ",1,", while id 3 leaves it unchanged because ",3," is found.
        if (AlertHistoryActivity.ackBedsList.equalsIgnoreCase("")) {
            AlertHistoryActivity.ackBedsList = Integer.valueOf(alertId).toString();
        } else if (!("," + AlertHistoryActivity.ackBedsList + ",").contains("," + alertId + ",")) {
            AlertHistoryActivity.ackBedsList = AlertHistoryActivity.ackBedsList + ","
                    + Integer.valueOf(alertId).toString();
        }
    }

    /**
     * Matches by alertId, not by object, so a fresh object with a known id is treated as present
     * and the tracked one keeps its reminder time and count.
     */
    private synchronized boolean isAlreadyAdded(AlertInfo alert) {
        for (AlertInfo reminderInfo : reminderList) {
            if (reminderInfo.alertId == alert.alertId)
                return true;
        }

        return false;
    }

    /**
     * Returns true when the alert's id is absent from the incoming list, and also when either
     * argument is null; false only when some entry has the same id.
     */
    private synchronized boolean checkIsRead(AlertInfo alert,
                                             ArrayList<AlertInfo> alertInfoList) {
        if (null != alertInfoList && null != alert) {
            for (AlertInfo alertInfo : alertInfoList) {
                if (alertInfo.alertId == alert.alertId)
                    return false;
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Checks if incoming Reminder list is present in current Reminder list, if
     * yes then updates values else add to list.
     */
    private synchronized void checkAndUpdateReminder(ArrayList<AlertInfo> alertList) {
        // A null or empty incoming list leaves the tracked reminders exactly as they were instead
        // of clearing them.
        if (null == alertList || alertList.size() <= 0)
            return;

        // Updates the new Reminder list
        synchronized (alertList) {
            // First real call: build the list from scratch, with no pruning needed.
            if (null == this.reminderList) {
                this.reminderList = new ArrayList<AlertInfo>();

                for (AlertInfo alertInfo : alertList) {
                    // Silenced or cancelled alerts are not tracked; their ids go to ackBedsList
                    // instead.
                    if (null != AlertHistoryActivity.silencedOrCancelledAlarms
                            && AlertHistoryActivity.silencedOrCancelledAlarms
                            .size() > 0
                            && AlertHistoryActivity.silencedOrCancelledAlarms
                            .contains(alertInfo.alertId)) {
                        if (null != AlertHistoryActivity.silencedOrCancelledAlarms
                                && AlertHistoryActivity.silencedOrCancelledAlarms
                                .size() > 0
                                && AlertHistoryActivity.silencedOrCancelledAlarms
                                .contains(alertInfo.alertId)) {
                            addToAckBedsList(alertInfo.alertId);
                        }
                    } else {
                        // Stamping with the current time means the first reminder comes one full
                        // interval after the alert is first seen, not after its own time.
                        alertInfo.currentReminderTime = System.currentTimeMillis();
                        this.reminderList.add(alertInfo);
                    }
                }

            } else {
                synchronized (reminderList) {
                    ArrayList<AlertInfo> reminderTobeDeletedList = new ArrayList<AlertInfo>();
                    // Removals are collected first and applied afterwards, since removing from
                    // reminderList inside this for-each would make its iterator throw
                    // ConcurrentModificationException.
                    for (AlertInfo alert : this.reminderList) {
                        if (checkIsRead(alert, alertList)) {
                            reminderTobeDeletedList.add(alert);
                        }
                        if (null != AlertHistoryActivity.silencedOrCancelledAlarms
                                && AlertHistoryActivity.silencedOrCancelledAlarms
                                .size() > 0
                                && AlertHistoryActivity.silencedOrCancelledAlarms
                                .contains(alert.alertId)) {
                            // An alert can be both gone from the incoming list and silenced; this
                            // check keeps it from being queued for removal twice.
                            if (!reminderTobeDeletedList.contains(alert)) {
                                reminderTobeDeletedList.add(alert);
                            }
                            addToAckBedsList(alert.alertId);
                        }

                    }
                    // Removes the Reminder alerts which do not match alertIds
                    // from Alert list
                    for (AlertInfo deletealert : reminderTobeDeletedList) {
                        this.reminderList.remove(deletealert);
                    }

                    // Removes acknowledged alerts which are no longer in the
                    // alert list
                    ArrayList<AlertInfo> deleteReminder = new ArrayList<AlertInfo>();
                    // Prunes acknowledged alerts whose ids are no longer in the incoming list, so
                    // the acknowledgement check below only sees live alerts.
                    for (int i = 0; i < TorvevikAlertApplication.acknowledgedAlertList
                            .size(); i++) {
                        AlertInfo alert = TorvevikAlertApplication.acknowledgedAlertList
                                .get(i);
                        if (checkIsRead(alert, alertList)) {
                            deleteReminder.add(alert);
                        }
                    }
                    for (int i = 0; i < deleteReminder.size(); i++) {
                        AlertInfo deletealert = deleteReminder.get(i);
                        TorvevikAlertApplication.acknowledgedAlertList
                                .remove(deletealert);
                    }


                    // Appends incoming alerts not yet tracked; tracked ones keep their existing
                    // reminder time and count.
                    for (AlertInfo alertInfo : alertList) {
                        if (!isAlreadyAdded(alertInfo)) {
                            alertInfo.currentReminderTime = System
                                    .currentTimeMillis();
                            this.reminderList.add(alertInfo);
                        }
                    }
                }
            }

            synchronized (reminderList) {
                // Sorts the reminders by alert level, highest first

                AlertLevelComparator comp = new AlertLevelComparator();
                // Highest level first, so when the global limit is nearly used up the higher-level
                // alerts get the remaining broadcasts.
                Collections.sort(reminderList, comp);

            }

            synchronized (reminderList) {
                // Checks the ReminderTime for each alert, fires the broadcast
                // for the Reminder Alerts and removes the reminder alerts
                // beyond the limits
                if (reminderList != null) {

                    Date alertDate = null;
                    for (int i = 0; i < this.reminderList.size(); i++) {
                        AlertInfo alertInfo = this.reminderList.get(i);

                        AlertSetting alertSetting = null;
                        // The global settings list is indexed by level minus one, so level 1 uses
                        // index 0; unit-level settings apply only when enabled and the patient has
                        // a unit, with unitId -1 falling back to the global entry.
                        if (!TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel) {
                            alertSetting = TorvevikAlertApplication.settings.alertSetting
                                    .get(alertInfo.alertLevel - 1);
                        } else {
                            if (alertInfo.patient.unitId == -1) {
                                alertSetting = TorvevikAlertApplication.settings.alertSetting
                                        .get(alertInfo.alertLevel - 1);
                            } else {
                                alertSetting = TorvevikAlertUtils.getUnitAlertSetting(
                                        alertInfo.patient.unitId,
                                        alertInfo.alertLevel);
                            }
                        }

                        // A zero interval or zero count turns reminders off for that setting; such
                        // alerts stay in the list untouched.
                        if (alertSetting.remindertimeInterval != 0
                                && alertSetting.reminderCount != 0) {
                            // Once the count reaches reminderCount this guard skips the alert on
                            // every later pass, though it stays tracked.
                            if (alertInfo.currentReminderCount < alertSetting.reminderCount) {
                                // The interval is in seconds and the reminder time in
                                // milliseconds; for an interval of 60 and a reminder time T, it
                                // fires once the clock reaches T + 60000.
                                if (System.currentTimeMillis() >= alertSetting.remindertimeInterval * 1000
                                        + alertInfo.currentReminderTime) {
                                    // alertInfo.time must match this pattern; an unparseable value
                                    // is logged and the alert skipped for this pass but kept, so
                                    // it is tried again next pass.
                                    String datePattern = "MM/dd/yyyy HH:mm:ss";
                                    SimpleDateFormat sdf = new SimpleDateFormat(
                                            datePattern);
                                    try {
                                        alertDate = sdf.parse(alertInfo.time);

                                    } catch (ParseException e) {
                                        TorvevikAlertApplication.torvevikLogger
                                                .writeErrorLog("Parsing Exception",
                                                        "ReminderService",
                                                        "checkAndUpdateReminder()", e);
                                        continue;
                                    }

                                    // Cutoff is now minus reminderAlertTimeLimit minutes: with a
                                    // limit of 30 at 10:00 the cutoff is 9:30, so an alert from
                                    // 9:45 can be reminded and one from 9:15 is removed.
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(new Date());
                                    cal.add(Calendar.MINUTE,
                                            TorvevikAlertApplication.settings.reminderAlertTimeLimit * -1);
                                    Date systemDate = null;

                                    systemDate = cal.getTime();

                                    if (alertDate.compareTo(systemDate) > 0
                                            && (totalRemindersGenerated < TorvevikAlertApplication.settings.reminderAlertLimit)) {
                                        // With no session nothing is sent and nothing changes, so
                                        // the alert is tried again on the next pass.
                                        if (!TorvevikAlertApplication.loginUser.sessionId
                                                .equalsIgnoreCase("")) {
                                            // When some acknowledgements exist, an alert whose id
                                            // matches one is skipped but kept; with none, the else
                                            // branch below broadcasts directly.
                                            if (TorvevikAlertApplication.acknowledgedAlertList
                                                    .size() > 0) {
                                                boolean isAcknowledged = false;
                                                for (int q = 0; q < TorvevikAlertApplication.acknowledgedAlertList
                                                        .size(); q++) {


                                                    if (alertInfo.alertId == TorvevikAlertApplication.acknowledgedAlertList
                                                            .get(q).alertId) {
                                                        isAcknowledged = true;
                                                        break;
                                                    }
                                                }
                                                if (!isAcknowledged) {
                                                    Log.d("Remi",
                                                            "Reminder Generated for alertId:"
                                                                    + alertInfo.alertId);

                                                    // Resetting the time spaces the next reminder one
                                                    // interval from now, and the count moves toward
                                                    // reminderCount.
                                                    alertInfo.currentReminderTime = System
                                                            .currentTimeMillis();
                                                    alertInfo.currentReminderCount++;
                                                    Intent reminderIntent = new Intent(
                                                            "com.torvevik.alert.REMINDER_ALERT");
                                                    // Receivers of this action read the alert back from
                                                    // the "reminderAlert" extra.
                                                    reminderIntent.putExtra("reminderAlert", alertInfo);


                                                    this.ctx.sendBroadcast(reminderIntent);
                                                    totalRemindersGenerated++;
                                                    Log.d("Remi",
                                                            "ID:" + alertInfo.alertId
                                                                    + " RemindersGeneratedCount:"
                                                                    + totalRemindersGenerated);

                                                    try {
                                                        // Spaces successive broadcasts apart; the wait
                                                        // happens while this service, the incoming list and
                                                        // reminderList are all locked, and an interrupt is
                                                        // ignored.
                                                        Thread.sleep(110);
                                                    } catch (Exception ex) {
                                                    }

                                                }
                                            } else {

                                                Log.d("Remi",
                                                        "Reminder Generated2 for alertId:"
                                                                + alertInfo.alertId);


                                                alertInfo.currentReminderTime = System
                                                        .currentTimeMillis();
                                                alertInfo.currentReminderCount++;
                                                Intent reminderIntent = new Intent(
                                                        "com.torvevik.alert.REMINDER_ALERT");
                                                reminderIntent.putExtra("reminderAlert", alertInfo);

                                                this.ctx.sendBroadcast(reminderIntent);

                                                totalRemindersGenerated++;
                                                Log.d("Remi",
                                                        "ID:" + alertInfo.alertId
                                                                + " RemindersGeneratedCount:"
                                                                + totalRemindersGenerated);
                                                try {
                                                    Thread.sleep(110);
                                                } catch (Exception ex) {
                                                }
                                            }
                                            // Because of the count guard above, this is true only
                                            // just after the last allowed reminder is sent, so it
                                            // runs once per alert; the id is appended without the
                                            // duplicate check that addToAckBedsList makes.
                                            if (alertInfo.currentReminderCount == alertSetting.reminderCount) {
                                                if (AlertHistoryActivity.ackBedsList
                                                        .equalsIgnoreCase("")) {
                                                    AlertHistoryActivity.ackBedsList = Integer
                                                            .valueOf(
                                                                    alertInfo.alertId)
                                                            .toString();
                                                } else {
                                                    AlertHistoryActivity.ackBedsList = AlertHistoryActivity.ackBedsList
                                                            + ","
                                                            + Integer
                                                            .valueOf(
                                                                    alertInfo.alertId)
                                                            .toString();
                                                }
                                            }
                                        }
                                    } else {
                                        // Reached when the alert is older than the cutoff or the
                                        // global limit is used up: the id is acknowledged and the
                                        // alert dropped from tracking.
                                        Log.d("Remi",
                                                "Not showing reminders for alertId="
                                                        + alertInfo.alertId
                                                        + " generated at "
                                                        + alertInfo.time
                                                        + " having level "
                                                        + alertInfo.alertLevel
                                                        + " SystemDate="
                                                        + systemDate
                                                        + " ReminderGeneratedCount="
                                                        + totalRemindersGenerated);
                                        addToAckBedsList(alertInfo.alertId);
                                        // Decrementing i keeps the loop on the element that shifts
                                        // into the removed slot; removing at i = 2 sets i to 1,
                                        // and the loop increment brings it back to 2.
                                        this.reminderList.remove(i--);
                                    }
                                }
                            }
                        }
                    }

                }
            }

        }
    }

    /**
     * Thread keeps running till it is stopped. Generates the Reminders when it
     * is time for these to fire.
     */
    @Override
    public void run() {
        // Outer catch ends the thread on anything escaping the loop; the inner catch below logs
        // and lets the next pass run.
        try {

            TorvevikAlertApplication.torvevikLogger.writeInfoLog(
                    "Reminder service is running", "ReminderService", "run()");
            while (!isStop) {
                try {
                    if (!isPause) {
                        // The thread checks the alert list once every five seconds.
                        int sleepTime = 5;
                        try {
                            TorvevikAlertApplication.torvevikLogger
                                    .writeDebugLog("Reminder service thread sleeping for "
                                                    + sleepTime + " seconds",
                                            "ReminderService", "run()");
                            // An interrupted sleep is swallowed, so the check just runs early.
                            Thread.sleep(sleepTime * 1000);

                        } catch (Exception e2) {

                        }
                        ArrayList<AlertInfo> alertList = null;

                        Log.d("PatientHistory",
                                "Reminder Service: AlertList="
                                        + TorvevikAlertApplication.allAlertList);
                        // Takes the shared list object itself rather than a copy;
                        // checkAndUpdateReminder locks this same object while it works.
                        alertList = TorvevikAlertApplication.allAlertList;

                        if (alertList != null) {

                            TorvevikAlertApplication.torvevikLogger.writeDebugLog
                                    ("Reminder list NOT empty",
                                            "ReminderService", "run()");
                            // Debug logging only: one line per incoming alert with its id, time,
                            // level and status.
                            for (AlertInfo alert : alertList) {
                                Log.d("Remi",
                                        "ID" + alert.alertId + " Time:"
                                                + alert.time + " Level:"
                                                + alert.alertLevel + " Status:"
                                                + alert.alertStatus);
                            }
                            Log.d("Remi", "Alert list count=" + alertList.size()
                                    + " calling CheckAndUpdateReminder()");

                            // Called only for a non-null list; an empty one returns at once
                            // inside.
                            this.checkAndUpdateReminder(alertList);
                        }

                    }
                } catch (Exception e) {
                    TorvevikAlertApplication.torvevikLogger.writeErrorLog(
                            "Exception in reminder thread...1", "ReminderThread",
                            "run()", e);
                }

            }

        } catch (Exception e) {
            TorvevikAlertApplication.torvevikLogger.writeErrorLog(
                    "Exception in reminder thread...2", "ReminderThread",
                    "run()", e);
        }
    }

    /**
     * Orders alerts by alert level, highest first.
     */
    @SuppressWarnings({"unchecked", "hiding"})
    private class AlertLevelComparator implements Comparator {

        // The raw Comparator forces the casts below, so anything but AlertInfo in the list would
        // throw ClassCastException during the sort.
        @Override
        public int compare(Object o1, Object o2) {
            AlertInfo a1 = (AlertInfo) o1;
            AlertInfo a2 = (AlertInfo) o2;

            int val1 = a1.alertLevel;
            int val2 = a2.alertLevel;

            // Negative when o1 has the higher level, so higher levels sort first; for levels 1 and
            // 3, compare(1, 3) gives 2 and the level-3 alert goes ahead.
            return (val2 - val1);
        }
    }
}
