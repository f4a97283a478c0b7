/*
 * Exercises the app's background work against a StandInServer through Robolectric: pushed alerts
 * and their acknowledgement, the battery-low notification and receivers, server loss and the
 * status dot, the SSL switch, unacknowledged alerts kept offline, log upload, storage clean-up and
 * the boot receiver. setUp resets the app, starts the server and hosts the push service but leaves
 * the login screen to startApp, so tests can prepare files, settings or battery state before the
 * app starts. Some tests sleep in real time to let the push service's polls and the uploads run.
 */
package com.torvevik.alert.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.torvevik.alert.R;
import com.torvevik.alert.Screens;
import com.torvevik.alert.StandInServer;
import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.activities.AlertHistoryActivity;
import com.torvevik.alert.activities.LoginActivity;
import com.torvevik.alert.activities.PopupActivity;
import com.torvevik.alert.activities.ShiftHandoverActivity;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.receiver.BootUpReceiver;
import com.torvevik.alert.util.TorvevikConstants;
import com.torvevik.alert.util.torveVikLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push service, network supervision, battery low, log upload, storage clean-up and boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private ServiceController<TorvevikPushClientService> push;
	private ActivityController<LoginActivity> login;

	@Before
	public void setUp() throws Exception
	{
		server = Screens.resetAppAndStartStandIn();
		push = Screens.hostPushService();
	}

	@After
	public void tearDown()
	{
		Screens.resetAppAndClose(push, server);
	}

	/** Starts the app as the launcher would, on a device registered on the stand-in as 5001. */
	private void startApp()
	{
		login = Screens.loginScreen(server, 5001);
	}

	/**
	 * Uses the login screen made by startApp, which must run first; the list is returned once
	 * started.
	 */
	private AlertHistoryActivity logIn()
	{
		return Screens.alertList(login.get(), "nurse1", "Passw0rd!").get();
	}

	/** The file's text; a file deleted meanwhile reads as empty. */
	private static String read(File file)
	{
		try
		{
			return Files.readString(file.toPath());
		}
		catch (IOException e)
		{
			return "";
		}
	}

	/**
	 * Wraps the server's exception in an AssertionError, so a failing /state request fails the
	 * test and the lambdas calling this need no throws clause.
	 */
	private boolean serverState(String part)
	{
		try
		{
			return server.get("/state").contains(part);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void pushedAlertOpensThePopupAndIsAcknowledged() throws Exception
	{
		startApp();
		AlertHistoryActivity list = logIn();
		// A level 1 alert raised on the server must start PopupActivity from the list and leave an
		// "ack 5001 " entry for the device in /state.
		server.post("/raise?bed=ICU-01&level=1");
		assertEquals(PopupActivity.class.getName(), Screens.nextStarted(list).getComponent().getClassName());
		Screens.waitFor(() -> serverState("ack 5001 "));
	}

	@Test
	public void lowBatteryShowsItsNotificationAndOneReceiverEachFollowsTheBattery() throws Exception
	{
		// Sent sticky before startApp, so receivers registered later still get level 10 of scale
		// 100.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100));
		server.post("/settings?heartbeatSeconds=1");
		startApp();
		logIn();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Screens.waitFor(() -> shadowOf(notifications).getNotification(TorvevikConstants.NotificationIds.BATTERY_LOW) != null);
		Notification low = shadowOf(notifications).getNotification(TorvevikConstants.NotificationIds.BATTERY_LOW);
		assertEquals("Battery Level is low", low.tickerText.toString());

		// the push service polls every 2 s and the list checks the network every second
		Thread.sleep(6000);
		Screens.waitForTasks();
		// After 6 s of polls and checks, exactly two ACTION_BATTERY_CHANGED receivers remain, one
		// for each follower, so repeated polls add none.
		assertEquals(2, shadowOf(app).getRegisteredReceivers().stream()
				.filter(registered -> registered.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED)).count());
	}

	@Test
	public void lostServerTurnsTheDotRedWithTheNetworkErrorAndItsToneAndGreenWhenBack() throws Exception
	{
		Uri tone = Uri.parse("android.resource://com.torvevik.alert/raw/beep5");
		// A 500 ms length lets ShadowMediaPlayer prepare and start the beep5 tone; the create
		// listener collects every player so one that started can be found.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(500, 0));
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		server.post("/settings?heartbeatSeconds=1");
		startApp();
		ImageView dot = logIn().findViewById(R.id.imgStatus);
		// Closing the server makes the next heartbeat fail, which must bring the network error
		// alert, a started tone and the red dot.
		server.close();
		Screens.waitFor(() -> "Unable to connect to server. Check server IP address.".equals(Screens.latestAlert()));
		assertTrue(players.stream().anyMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED));
		Screens.waitFor(() -> shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.red_dot);
		// a screen opened meanwhile starts red as well
		ImageView handoverDot = Robolectric.buildActivity(ShiftHandoverActivity.class).setup().get().findViewById(R.id.imgStatus);
		assertEquals(R.drawable.red_dot, shadowOf(handoverDot.getDrawable()).getCreatedFromResId());

		// A new server on the same port must turn the dot green again with no restart of the app.
		server = new StandInServer(server.port);
		Screens.waitFor(() -> shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.green_dot);
	}

	@Test
	public void withSslTickedThePushChannelPollsNoMoreInClear() throws Exception
	{
		startApp();
		logIn();
		// Set on the shared settings after login; the 3 s wait lets the poll already running in
		// clear end, so the alert raised afterwards could only be fetched over SSL.
		TorvevikAlertApplication.settings.ssl = true;
		Thread.sleep(3000); // the poll under way (2 s on the stand-in) ends
		server.post("/raise?bed=ICU-01&level=1");
		Thread.sleep(5000);
		// the stand-in speaks no SSL, so the alert stays queued for the device
		assertTrue(serverState("queued 5001 SUCCESS"));
		server.close(); // ends the calls still waiting for an SSL answer
	}

	@Test
	public void unacknowledgedAlertsStayForTheRemindersWhenTheServerCannotBeReached() throws Exception
	{
		startApp();
		ActivityController<AlertHistoryActivity> list = Screens.alertList(login.get(), "nurse1", "Passw0rd!");
		// Waits until the login has filled allAlertList before the server is taken away, so an
		// empty list cannot pass the final check.
		Screens.waitFor(() -> TorvevikAlertApplication.allAlertList != null && !TorvevikAlertApplication.allAlertList.isEmpty());
		server.close();
		// the user leaves the list and comes back to it: it fetches the unacknowledged alerts again
		list.pause().stop().restart().start().resume();
		Screens.waitForTasks();
		assertFalse(TorvevikAlertApplication.allAlertList == null || TorvevikAlertApplication.allAlertList.isEmpty());
	}

	@Test
	@Config(shadows = Screens.BackCallsFinish.class)
	public void logsAreUploadedInChunksAndDeletedOnceSentByOneUploader() throws Exception
	{
		File log = new File(app.getDir("TorvevikAlert", Context.MODE_PRIVATE), "TorvevikAlertLogOne");
		try (FileWriter out = new FileWriter(log))
		{
			for (int line = 1; line <= 15; line++)
				out.write("line " + line + "\n");
		}
		startApp();
		// Back, then staying: the uploads go on
		login.get().onBackPressed();
		// No in the exit dialog keeps the app running, so the uploads begun with the login screen
		// go on.
		Screens.dialogWith(R.id.btnExitNo).findViewById(R.id.btnExitNo).performClick();
		logIn();
		// deleted once sent (the logger starts the file again with its new lines)
		Screens.waitFor(() -> !read(log).contains("line 1\n"));
		String first = null;
		for (String upload : server.get("/logs").split("--- "))
			if (upload.contains("line 1\n"))
				first = upload;
		assertTrue(first.contains("line 11\n"));
		assertFalse(first.contains("line 12\n"));
		assertTrue(server.get("/logs").contains("line 15\n"));

		// A second login must not start another uploader: the JVM holds one
		// WSClient.UploadLogThread.
		login.pause().resume();
		logIn();
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof WSClient.UploadLogThread).count());
	}

	@Test
	public void logsAreStillUploadedWhenTheLogFileToSwitchToCannotBeOpened() throws Exception
	{
		File log = new File(app.getDir("TorvevikAlert", Context.MODE_PRIVATE), "TorvevikAlertLogOne");
		Files.writeString(log.toPath(), "line 1\n");
		// a folder stands where the logger's second file goes (the logger keeps the first folder it was given)
		File folder = torveVikLogger.alertLogFile == null ? log.getParentFile() : torveVikLogger.alertLogFile.getParentFile();
		// A directory with the second log file's name makes opening that file fail; any old file
		// there is deleted first so mkdirs can create the directory.
		File second = new File(folder, "TorvevikAlertLogTwo");
		second.delete();
		assertTrue(second.mkdirs());
		try
		{
			startApp();
			logIn();
			// the uploader switches the logger to the second file, then sends the first and deletes it
			Screens.waitFor(() -> !read(log).contains("line 1\n"));
			assertTrue(server.get("/logs").contains("line 1\n"));
		}
		finally
		{
			// Removes the directory so the logger can use that name again in later tests.
			second.delete();
		}
	}

	@Test
	public void cleanUpDeletesStoredFilesOlderThanTheDeletionDays() throws Exception
	{
		File data = new File(app.getDir("TorvevikAlert", Context.MODE_PRIVATE), "Data");
		data.mkdirs();
		File old = new File(data, "ecg-old"), recent = new File(data, "ecg-recent");
		old.createNewFile();
		recent.createNewFile();
		// Files aged 11 and 9 days sit either side of the 10 deletion days the settings screen
		// shows by default, so only the older one goes.
		long day = 24 * 60 * 60 * 1000L;
		old.setLastModified(System.currentTimeMillis() - 11 * day);
		recent.setLastModified(System.currentTimeMillis() - 9 * day);
		// Any clean-up thread still set is stopped and the field cleared, so the deletion waited
		// for below comes from the one startApp runs.
		if (TorvevikAlertApplication.cleanUpThread != null)
			TorvevikAlertApplication.cleanUpThread.cleanUpStop();
		TorvevikAlertApplication.cleanUpThread = null;
		startApp();
		Screens.waitFor(() -> !old.exists());
		assertTrue(recent.exists());
	}

	@Test
	public void bootCompletedReachesTheBootReceiverWhichDoesNothing()
	{
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// The manifest resolves BOOT_COMPLETED to BootUpReceiver first; after the broadcast no
		// activity or service has been started.
		assertEquals(BootUpReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
		app.sendBroadcast(boot);
		Screens.waitForTasks();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
