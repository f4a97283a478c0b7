/*
 * Tests the alert list a logged-in user sees, against a fresh StandInServer per test with the app
 * registered as device 5001. alertList logs a seeded user in with the shared password and opens
 * the list the login started; beds reads the bed name of every item the list's adapter holds, in
 * order. The tests check a row's fields and colour, a new alert fetched by the list's own timer,
 * the unread filter, paging over more than one page, and the message for a user with no alarms.
 */
package com.torvevik.alert.activities;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.R;
import com.torvevik.alert.Screens;
import com.torvevik.alert.StandInServer;
import com.torvevik.alert.entity.AlertInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The alert list of a live user on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlertListTest
{
	/**
	 * One server process per test, started in setUp and closed in tearDown.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception
	{
		server = Screens.resetAppAndStartStandIn();
	}

	@After
	public void tearDown()
	{
		Screens.resetAppAndClose(null, server);
	}

	private AlertHistoryActivity alertList(String user)
	{
		// All seeded users share this password; only the user name differs between tests.
		return Screens.alertList(Screens.loginScreen(server, 5001).get(), user, "Passw0rd!").get();
	}

	private static List<String> beds(AlertHistoryActivity history)
	{
		ListView list = history.findViewById(R.id.listAlertHistory);
		List<String> beds = new ArrayList<>();
		// An adapter not yet set reads as an empty list, so size checks in a waitFor keep polling
		// instead of failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			beds.add(((AlertInfo) list.getAdapter().getItem(i)).patient.bedName);
		return beds;
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowLevelBedPatientTimeAndStatusAndFollowTheServer() throws Exception
	{
		AlertHistoryActivity history = alertList("nurse1");
		Screens.waitFor(() -> beds(history).size() == 3);
		assertEquals("Ann L", text(history.getWindow().getDecorView(), R.id.lblUserName));
		ListView list = history.findViewById(R.id.listAlertHistory);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("John Smith", text(row, R.id.lblPatientName));
		assertEquals("ICU-01", text(row, R.id.lblBedValue));
		assertEquals("New", text(row, R.id.lblStatus));
		assertTrue(text(row, R.id.lblTime).length() > 0);
		// The first row's time cell is expected to be opaque red, 0xFFFF0000.
		assertEquals(0xFFFF0000, ((ColorDrawable) row.findViewById(R.id.timeLayout).getBackground()).getColor());

		// The app is not told of the new alert; the list's refresh timer must fetch it, and the
		// newest row comes first.
		server.post("/raise?bed=ICU-03&level=2");
		Screens.waitFor(() -> beds(history).size() == 4); // the list's own timer fetched it
		assertEquals("ICU-03", beds(history).get(0));
	}

	@Test
	public void unreadShowsOnlyUnreadAlerts()
	{
		AlertHistoryActivity history = alertList("nurse1");
		Screens.waitFor(() -> beds(history).size() == 3);
		history.findViewById(R.id.btnUnread).performClick();
		// Of the three alerts, two are unread, and their order is kept.
		Screens.waitFor(() -> beds(history).size() == 2);
		assertEquals(List.of("ICU-01", "CARD-02"), beds(history));
		history.findViewById(R.id.btnAll).performClick();
		Screens.waitFor(() -> beds(history).size() == 3);
	}

	@Test
	public void nextAndPreviousPageThroughTheAlerts() throws Exception
	{
		// Twenty raised alerts plus the three seeded ones give 23: a first page of 1 - 20, then 21
		// - 23 with three rows.
		for (int i = 0; i < 20; i++)
			server.post("/raise?bed=ICU-03&level=3");
		AlertHistoryActivity history = alertList("nurse1");
		Screens.waitFor(() -> text(history.getWindow().getDecorView(), R.id.txtAlertCounter).startsWith("1 - 20 of 23"));
		history.findViewById(R.id.btnNext).performClick();
		Screens.waitFor(() -> text(history.getWindow().getDecorView(), R.id.txtAlertCounter).startsWith("21 - 23 of 23"));
		// Rows 1 and 2 of the last page, the seeded CARD-02 alert and then a raised ICU-03 alert.
		assertEquals(List.of("CARD-02", "ICU-03"), beds(history).subList(1, 3));
		history.findViewById(R.id.btnPrevious).performClick();
		Screens.waitFor(() -> text(history.getWindow().getDecorView(), R.id.txtAlertCounter).startsWith("1 - 20 of 23"));
	}

	@Test
	public void userWithoutAlarmsIsToldSo()
	{
		// doc1 has no alarms: the counter and the message dialog both start with
		// screen_alert_history_01.
		AlertHistoryActivity history = alertList("doc1");
		String none = history.getString(R.string.screen_alert_history_01);
		Screens.waitFor(() -> text(history.getWindow().getDecorView(), R.id.txtAlertCounter).startsWith(none));
		assertTrue(Screens.dialogText(R.id.txtMessage).startsWith(none));
	}
}
