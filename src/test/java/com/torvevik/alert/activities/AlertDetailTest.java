/*
 * Tests an alert's detail screen against a fresh StandInServer per test, with nurse1 logged in as
 * device 5001 and the alert list already open. detailOf finds a bed's row in that list, taps it
 * and builds the detail screen from the intent the tap started. state reads the server's own
 * record of an alert from /state, so each test can check both what the screen shows and what
 * reached the server: acknowledgement, escalation to the next level, and escalation to the
 * physician.
 */
package com.torvevik.alert.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.R;
import com.torvevik.alert.Screens;
import com.torvevik.alert.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An alert's detail, acknowledgement and escalation, for a live user on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlertDetailTest
{
	/**
	 * A new server process per test, closed in tearDown; state reads its /state page.
	 */
	private StandInServer server;
	/**
	 * Built in setUp; detailOf taps its rows, and the acknowledge test reads its rows back after
	 * the change.
	 */
	private AlertHistoryActivity history;

	@Before
	public void setUp() throws Exception
	{
		// The reset comes first, so static fields and threads left by the previous test cannot
		// reach this test's server.
		server = Screens.resetAppAndStartStandIn();
		history = Screens.alertList(Screens.loginScreen(server, 5001).get(), "nurse1", "Passw0rd!").get();
	}

	@After
	public void tearDown()
	{
		// No push service is hosted in these tests, so only the server is closed.
		Screens.resetAppAndClose(null, server);
	}

	/** Taps the row of that bed and opens the detail screen it asks for. */
	private AlertDetailActivity detailOf(String bed)
	{
		ListView list = history.findViewById(R.id.listAlertHistory);
		// Three rows are what nurse1's list is expected to hold; tapping before the fetch lands
		// would search an empty adapter.
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		int row = 0;
		// Rows are scanned from the top, so row ends as the position of the first item whose bed
		// matches.
		while (!bed.equals(((com.torvevik.alert.entity.AlertInfo) list.getAdapter().getItem(row)).patient.bedName))
			row++;
		// A fresh row view is built for that position, and the position is passed as the id as
		// well.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Intent detail = Screens.nextStarted(history);
		assertEquals(AlertDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen is built from the captured intent, so whatever the list put in it
		// reaches the screen.
		return Robolectric.buildActivity(AlertDetailActivity.class, detail).setup().get();
	}

	private String state(int alertId) throws Exception
	{
		// The trailing space in the prefix keeps alert 7005 from matching a line for alert 70050.
		for (String line : server.get("/state").split("\n"))
			if (line.startsWith("alert " + alertId + " "))
				return line;
		// An empty answer makes every contains check false, so a waitFor on it keeps polling until
		// it times out.
		return "";
	}

	private static String text(android.app.Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsTheAlertAndAcknowledgeReachesServerAndList() throws Exception
	{
		AlertDetailActivity detail = detailOf("CARD-02");
		assertTrue(text(detail, R.id.lblReasonDetial).contains("Lead Off"));
		assertTrue(text(detail, R.id.lblPatientNameDetail).contains("Omar Said"));
		assertTrue(text(detail, R.id.lblBedNoDetail).contains("CARD-02"));
		// Acknowledge is clicked only once the server's line for 7005 reads received at mobile; a
		// failed request counts as not yet.
		Screens.waitFor(() -> {
			try { return state(7005).contains("status=RECEIVED AT MOBILE"); } catch (Exception e) { return false; }
		});

		detail.findViewById(R.id.btnAckWaveform).performClick();
		// The button hides as soon as it is clicked, before the server has answered.
		assertEquals(View.GONE, detail.findViewById(R.id.btnAckWaveform).getVisibility());
		Screens.waitFor(() -> {
			try { return state(7005).contains("status=ALERT ACKNOWLEDGED"); } catch (Exception e) { return false; }
		});
		ListView list = history.findViewById(R.id.listAlertHistory);
		// Passes only when the CARD-02 row is found and its status reads Acknowledged; with no
		// such row the wait goes on.
		Screens.waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++)
			{
				View row = list.getAdapter().getView(i, null, list);
				if ("CARD-02".equals(((TextView) row.findViewById(R.id.lblBedValue)).getText().toString()))
					return "Acknowledged".equals(((TextView) row.findViewById(R.id.lblStatus)).getText().toString());
			}
			return false;
		});
	}

	@Test
	public void escalatingToTheNextLevelTwiceIsRefusedTheSecondTime() throws Exception
	{
		AlertDetailActivity detail = detailOf("ICU-01");
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btnEscalate).getVisibility());
		detail.findViewById(R.id.btnEscalate).performClick();
		Intent escalate = Screens.nextStarted(detail);
		EscalateActivity screen = Robolectric.buildActivity(EscalateActivity.class, escalate).setup().get();
		screen.findViewById(R.id.btnEscalateOk).performClick();
		// The first escalation is accepted with screen_alert_detail_03, and the server's line for
		// 7001 then holds escalated=true.
		assertEquals(screen.getString(R.string.screen_alert_detail_03), Screens.dialogText(R.id.txtMessage));
		assertTrue(state(7001).contains("escalated=true"));

		// A second screen from the same intent sends the same escalation again.
		EscalateActivity again = Robolectric.buildActivity(EscalateActivity.class, escalate).setup().get();
		again.findViewById(R.id.btnEscalateOk).performClick();
		// dialogText returns the newest showing dialog, so the wait is for its text to differ from
		// the first answer.
		Screens.waitFor(() -> !screen.getString(R.string.screen_alert_detail_03).equals(Screens.dialogText(R.id.txtMessage)));
		assertEquals("Alarm already escalated by server", Screens.dialogText(R.id.txtMessage));
	}

	@Test
	public void escalatingToThePhysicianTwiceGivesItsMessage() throws Exception
	{
		// Called only to open ICU-01's detail; the escalate screen below is built without its
		// intent.
		detailOf("ICU-01");
		EscalateActivity screen = Robolectric.buildActivity(EscalateActivity.class).setup().get();
		// Choosing the physician row before OK makes the server record physician=50 for alert
		// 7001.
		screen.findViewById(R.id.rlPhysician).performClick();
		screen.findViewById(R.id.btnEscalateOk).performClick();
		assertEquals(screen.getString(R.string.screen_alert_detail_03), Screens.dialogText(R.id.txtMessage));
		assertTrue(state(7001).contains("physician=50"));

		// The same screen's OK again; this time the answer is screen_alert_detail_01.
		screen.findViewById(R.id.btnEscalateOk).performClick();
		Screens.waitFor(() -> !screen.getString(R.string.screen_alert_detail_03).equals(Screens.dialogText(R.id.txtMessage)));
		assertEquals(screen.getString(R.string.screen_alert_detail_01), Screens.dialogText(R.id.txtMessage));
	}
}
