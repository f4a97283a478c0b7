/*
 * Checks what happens when an alert reaches a logged-in device. popupAfterLiveAlert starts the
 * push service, logs nurse1 in through a StandInServer, asks the server to raise a level-2 alert
 * on bed ICU-01, and returns the intent the app then starts. It also fills list, history and
 * raisedId, so tests read those only after calling it. tearDown passes push and server to
 * Screens.resetAppAndClose, and the demo test leaves both null. Tests build PopupActivity from the
 * returned intent and check its colour, label, tone, notification and buttons.
 */
package com.torvevik.alert.activities;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.TextView;

import com.torvevik.alert.R;
import com.torvevik.alert.Screens;
import com.torvevik.alert.StandInServer;
import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.provider.AlertToneContentProvider;
import com.torvevik.alert.services.TorvevikPushClientService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new alert reaching the device: popup, tone, notification, and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class NewAlertTest
{
	/**
	 * Robolectric's application, used for started-activity checks, the content resolver and the
	 * notification service.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private ServiceController<TorvevikPushClientService> push;

	@Before
	public void setUp() throws Exception
	{
		Screens.resetApp();
		// the host's media player plays whatever it is given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@After
	public void tearDown()
	{
		Screens.resetAppAndClose(push, server);
	}

	private Intent popupAfterLiveAlert() throws Exception
	{
		server = new StandInServer();
		push = Screens.hostPushService();
		list = Screens.alertList(Screens.loginScreen(server, 5001).get(), "nurse1", "Passw0rd!");
		history = list.get();
		// The server answers with the raised alert's id as text. It is parsed so it can be counted
		// in silencedOrCancelledAlarms later.
		raisedId = Integer.parseInt(server.post("/raise?bed=ICU-01&level=2&reason=Apnea"));
		// Waits until an activity start is queued. getNextStartedActivity then takes that intent
		// off the queue.
		Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	private ActivityController<AlertHistoryActivity> list;
	private AlertHistoryActivity history;
	private int raisedId;

	@Test
	public void liveAlertPopsUpWithLevelColourToneAndNotificationAndViewOpensItsDetail() throws Exception
	{
		Intent popupIntent = popupAfterLiveAlert();
		assertEquals(PopupActivity.class.getName(), popupIntent.getComponent().getClassName());
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup().get();
		// Index 1 of alertSetting holds level 2's settings. The popup's background and its "Alarm
		// Level 2" label must both match it.
		int levelTwo = TorvevikAlertApplication.settings.alertSetting.get(1).alertColor;
		assertEquals(0xFFFF8C00, levelTwo);
		assertEquals(levelTwo, ((ColorDrawable) popup.findViewById(R.id.llAlertNumber).getBackground()).getColor());
		assertEquals("Alarm Level 2", ((TextView) popup.findViewById(R.id.txtAlertNumber)).getText().toString());

		// level 2's tone is played through the tone provider, which serves it
		Uri tone = Uri.withAppendedPath(AlertToneContentProvider.CONTENT_URI, "" + R.raw.alertalert2);
		assertEquals(DataSource.toDataSource(app, tone), shadowOf(history.player).getDataSource());
		assertNotNull(app.getContentResolver().openAssetFileDescriptor(tone, "r"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is posted for the alert.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		popup.findViewById(R.id.btnView).performClick();
		Intent detailIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		AlertDetailActivity detail = Robolectric.buildActivity(AlertDetailActivity.class, detailIntent).setup().get();
		// The detail screen loads its alert asynchronously into the static
		// AlertDetailActivity.alert, so the test waits for it. The null check covers the time
		// before it is set.
		Screens.waitFor(() -> "ICU-01".equals(AlertDetailActivity.alert == null ? null : AlertDetailActivity.alert.patient.bedName));
		assertEquals("Apnea", AlertDetailActivity.alert.alertReason);
	}

	@Test
	public void viewWithTheDetailScreenOffOpensTheListBeforeAnyReminder() throws Exception
	{
		Intent popupIntent = popupAfterLiveAlert();
		// The option is turned off before the popup is built. View then starts
		// AlertHistoryActivity and the popup finishes.
		TorvevikAlertApplication.settings.showAlertDetailOnNewAlert = false;
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup().get();
		popup.findViewById(R.id.btnView).performClick();
		assertEquals(AlertHistoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(popup.isFinishing());
	}

	@Test
	public void cancelClosesThePopup() throws Exception
	{
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, popupAfterLiveAlert()).setup().get();
		popup.findViewById(R.id.btnCancel).performClick();
		assertTrue(popup.isFinishing());
	}

	@Test
	public void alertSilencedAfterTheScreenTurnedIsTakenByTheNewListThatPlayedNoTone() throws Exception
	{
		popupAfterLiveAlert();
		// the screen turns: the list is made anew, and its receiver has played no alert tone
		list.recreate();
		int before = AlertHistoryActivity.silencedOrCancelledAlarms == null ? 0
				: Collections.frequency(AlertHistoryActivity.silencedOrCancelledAlarms, raisedId);
		server.post("/silence?alert=" + raisedId);
		Screens.waitFor(() -> AlertHistoryActivity.silencedOrCancelledAlarms != null
				&& Collections.frequency(AlertHistoryActivity.silencedOrCancelledAlarms, raisedId) > before);
	}

	@Test
	public void demoSessionRaisesAPopup()
	{
		Screens.demoAlertList();
		// mythread is static and is started by hand here.
		AlertHistoryActivity.mythread.start(); // its starter would, 30 s after the list shows
		Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent popupIntent = shadowOf(app).getNextStartedActivity();
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup().get();
		// The demo popup must carry background 0xFFFF0000, not the level-2 colour checked for the
		// live alert.
		assertEquals(0xFFFF0000, ((ColorDrawable) popup.findViewById(R.id.llAlertNumber).getBackground()).getColor());
	}
}
