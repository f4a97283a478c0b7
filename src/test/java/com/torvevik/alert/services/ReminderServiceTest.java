package com.torvevik.alert.services;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.widget.TextView;

import com.torvevik.alert.R;
import com.torvevik.alert.Screens;
import com.torvevik.alert.StandInServer;
import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.activities.AlertHistoryActivity;
import com.torvevik.alert.activities.PopupActivity;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.AlertSetting;
import com.torvevik.alert.util.torveVikLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Reminders for alerts left unacknowledged. */
@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		Screens.resetApp();
	}

	@After
	public void tearDown()
	{
		Screens.resetApp();
	}

	@Test
	public void remindersDueTogetherEachShowTheirOwnAlert() throws Exception
	{
		try (StandInServer server = new StandInServer())
		{
			server.post("/raise?bed=ICU-04&level=1");
			server.post("/raise?bed=CARD-02&level=1");
			Screens.alertList(Screens.loginScreen(server, 5001).get(), "nurse3", "Passw0rd!");
			// level 1 reminds after 15 s on the stand-in; each popup opens in turn
			List<Intent> popups = new ArrayList<>();
			Screens.waitFor(() -> {
				for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
					if (PopupActivity.class.getName().equals(next.getComponent().getClassName()))
						popups.add(next);
				return popups.size() == 2;
			});
			List<String> beds = new ArrayList<>();
			for (Intent popup : popups)
				beds.add(((TextView) Robolectric.buildActivity(PopupActivity.class, popup).setup().get().findViewById(R.id.txtBedValue)).getText().toString());
			Collections.sort(beds);
			assertEquals(List.of("CARD-02", "ICU-04"), beds);
		}
	}

	private static AlertInfo alert(int id)
	{
		AlertInfo alert = new AlertInfo();
		alert.alertId = id;
		alert.alertLevel = 1;
		alert.time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
		return alert;
	}

	private List<Intent> reminders()
	{
		List<Intent> sent = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ("com.torvevik.alert.REMINDER_ALERT".equals(intent.getAction()))
				sent.add(intent);
		return sent;
	}

	/** A live session whose level 1 alerts remind every second, five times at most. */
	private void levelOneRemindsEverySecond()
	{
		TorvevikAlertApplication.torvevikLogger = torveVikLogger.getLoggerInstance(app);
		TorvevikAlertApplication.loginUser.sessionId = "live";
		AlertSetting levelOne = new AlertSetting();
		levelOne.remindertimeInterval = 1;
		levelOne.reminderCount = 5;
		TorvevikAlertApplication.settings.alertSetting = new ArrayList<>(List.of(levelOne));
	}

	@Test
	public void eachDueAlertGetsOneReminderAndAcknowledgedOnesNone() throws Exception
	{
		levelOneRemindsEverySecond();
		AlertInfo due = alert(1);
		AlertInfo acknowledged = alert(2);
		AlertInfo alsoAcknowledged = alert(3);
		// acknowledged here, still unacknowledged in the server's last list
		TorvevikAlertApplication.acknowledgedAlertList = new ArrayList<>(List.of(acknowledged, alsoAcknowledged));
		TorvevikAlertApplication.allAlertList = new ArrayList<>(List.of(due, acknowledged, alsoAcknowledged));
		ReminderService.totalRemindersGenerated = 0;

		ReminderService service = new ReminderService(app);
		service.start();
		// the first pass (after 5 s) takes the alerts in, the second (after 10 s) reminds
		Screens.waitFor(() -> !reminders().isEmpty());
		Thread.sleep(1000);
		service.setStop(true);
		assertEquals(1, reminders().size());
		// the system writes a broadcast, its alert and the alert's patient included, into a parcel
		reminders().get(0).writeToParcel(Parcel.obtain(), 0);
		assertEquals(1, due.currentReminderCount);
		assertEquals(0, acknowledged.currentReminderCount + alsoAcknowledged.currentReminderCount);
	}

	@Test
	public void alertPastTheTimeLimitIsDroppedAndTheNextStillGetsItsReminderInThatPass() throws Exception
	{
		levelOneRemindsEverySecond();
		AlertInfo old = alert(8001);
		old.time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 60 * 60 * 1000));
		AlertInfo due = alert(8002);
		TorvevikAlertApplication.acknowledgedAlertList = new ArrayList<>();
		TorvevikAlertApplication.allAlertList = new ArrayList<>(List.of(old, due));
		AlertHistoryActivity.ackBedsList = "";
		ReminderService.totalRemindersGenerated = 0;

		ReminderService service = new ReminderService(app);
		service.start();
		// the second pass drops the hour-old alert (past the 5 minute limit, its id then goes to the server) ...
		Screens.waitFor(() -> "8001".equals(AlertHistoryActivity.ackBedsList));
		Thread.sleep(1000);
		service.setStop(true);
		// ... and reminds the one after it then, not a pass (5 s) later
		assertEquals(1, due.currentReminderCount);
	}
}
