/*
 * Drives the ECG screens under Robolectric with native graphics. Each test logs in either as the
 * built-in demo user, which needs no server, or as a live user against a StandInServer with a
 * hosted push service. The helpers chain from one screen to the next: logIn returns the alert
 * list, detailOf taps a row and builds the detail screen from the intent it started, and
 * ackAndViewWaveform taps the ack button and builds the waveform screen the same way. Much of the
 * checked state sits in static fields of the activities (AlertDetailActivity.alert,
 * EcgWaveformActivity.stream, xScale, yScale, ecgView), so every test starts and ends with an app
 * reset. Drawing is checked by collecting green trace pixels from screenshots and comparing the
 * sets before and after a scroll, rescale, lead choice or refresh.
 */
package com.torvevik.alert.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.R;
import com.torvevik.alert.Screens;
import com.torvevik.alert.StandInServer;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.DeviceInfo;
import com.torvevik.alert.entity.LeadSampleStream;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.util.DataManager;
import com.torvevik.alert.util.ProgressDialogManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ECG screens (waveform, scale, lead selection, live stream, ECG list) for the demo user and
 * for nurse1 on the stand-in server. Each job's screen is written to target/ecg-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EcgScreensTest
{
	/**
	 * Set only by logIn for non-demo users. It stays null in demo tests and in tests that never
	 * log in, and it is handed to resetAppAndClose either way.
	 */
	private StandInServer server;
	private ServiceController<TorvevikPushClientService> push;

	@Before
	public void setUp()
	{
		// Runs before each test because the activities keep session and recording data in static
		// fields that would otherwise carry over from the previous test.
		Screens.resetApp();
	}

	@After
	public void tearDown()
	{
		Screens.resetAppAndClose(push, server);
	}

	/** Logs in on the login screen (live users on the stand-in, device 5001) and opens the alert list. */
	private AlertHistoryActivity logIn(String user, String password) throws Exception
	{
		LoginActivity login;
		// A user name starting with "demo" logs in without the server, so no StandInServer or push
		// service is created and both fields stay null.
		if (user.startsWith("demo"))
			login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		else
		{
			server = new StandInServer();
			push = Screens.hostPushService();
			login = Screens.loginScreen(server, 5001).get();
		}
		AlertHistoryActivity list = Screens.alertList(login, user, password).get();
		ListView rows = list.findViewById(R.id.listAlertHistory);
		// The list fills asynchronously, and detailOf looks rows up by position, so at least one
		// row has to be present first.
		Screens.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		return list;
	}

	/** Taps the alert's row and returns its detail screen once the detail has loaded. */
	private static AlertDetailActivity detailOf(AlertHistoryActivity list, int alertId)
	{
		ListView rows = list.findViewById(R.id.listAlertHistory);
		// Scans every row rather than stopping at the first match. If no row carries the id,
		// nothing is clicked.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (((AlertInfo) rows.getAdapter().getItem(i)).alertId == alertId)
				rows.performItemClick(null, i, 0);
		// Under Robolectric the click only records the started intent, so the detail activity is
		// built by hand from that intent.
		AlertDetailActivity detail = Robolectric.buildActivity(AlertDetailActivity.class, Screens.nextStarted(list)).setup().get();
		// AlertDetailActivity.alert is static and filled by the screen's own load, so the wait
		// compares its id rather than only testing for non-null.
		Screens.waitFor(() -> AlertDetailActivity.alert != null && AlertDetailActivity.alert.alertId == alertId);
		return detail;
	}

	/** Opens the screen that the intent names, and waits until its recording is read. */
	private static EcgWaveformActivity waveform(Intent intent)
	{
		EcgWaveformActivity waveform = Robolectric.buildActivity(EcgWaveformActivity.class, intent).setup().get();
		// stream.leadsToDisplay is set once the recording has been read, so it serves as the ready
		// signal before callers read stream.hr or draw the trace.
		Screens.waitFor(() -> EcgWaveformActivity.stream.leadsToDisplay != null);
		return waveform;
	}

	/** The detail's "Ack and View Waveform" button, as the user taps it. */
	private static EcgWaveformActivity ackAndViewWaveform(AlertDetailActivity detail)
	{
		TextView button = detail.findViewById(R.id.btnAckWaveform);
		assertEquals(detail.getString(R.string.screen_alert_detail_btnViewWaveForm), button.getText().toString());
		button.performClick();
		return waveform(Screens.nextStarted(detail));
	}

	/** Where the picture shows the trace's green inside the area. */
	private static Set<Integer> trace(Bitmap picture, Rect area)
	{
		// Each green pixel is packed as y * 10000 + x, which stays unique while x is below 10000.
		// For example, x=37, y=12 becomes 120037. Sets taken from two pictures can then be
		// compared with equals.
		Set<Integer> points = new HashSet<>();
		for (int y = area.top; y < area.bottom; y++)
			for (int x = area.left; x < area.right; x++)
			{
				int c = picture.getPixel(x, y);
				// Only strongly green pixels count: green above 150 with red and blue both below
				// 100.
				if (Color.green(c) > 150 && Color.red(c) < 100 && Color.blue(c) < 100)
					points.add(y * 10000 + x);
			}
		return points;
	}

	private static Set<Integer> drawnTrace(EcgWaveformActivity waveform, String picture)
	{
		Rect area = new Rect();
		// The scan is bounded by the waveform area's global visible rectangle, so buttons and
		// labels outside it are not counted.
		waveform.findViewById(R.id.rlEcgWaveform).getGlobalVisibleRect(area);
		Set<Integer> trace = trace(Screens.picture(waveform, picture), area);
		// Failing on an empty trace here keeps the later assertNotEquals checks from passing on
		// two empty sets.
		assertFalse("no trace on " + picture, trace.isEmpty());
		return trace;
	}

	private static void touch(View view, int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and the last argument is the meta state. The
		// coordinates are relative to the view that receives the event.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void tap(View view, int x, int y)
	{
		// A down followed at once by an up at the same point, with no move in between, is what the
		// waveform area handles as a tap.
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Taps the refresh button in the waveform's bottom-right corner. */
	private static void refresh(EcgWaveformActivity waveform)
	{
		View area = waveform.findViewById(R.id.rlEcgWaveform);
		// The point 29 pixels in from the area's right and bottom edges lands on the refresh
		// button. If that button's drawn position changes, this offset has to change with it.
		tap(area, area.getWidth() - 29, area.getHeight() - 29);
	}

	@Test
	public void demoWaveformDrawsScrollsMeasuresAndRefreshes() throws Exception
	{
		AlertDetailActivity detail = detailOf(logIn("demo", "demo"), 0);
		EcgWaveformActivity waveform = ackAndViewWaveform(detail);
		assertEquals("ALERT ACKNOWLEDGED", AlertDetailActivity.alert.alertStatus);
		assertEquals("120", EcgWaveformActivity.stream.hr); // assets/File2, for an even alert id
		drawnTrace(waveform, "ecg-demo-waveform");

		View area = waveform.findViewById(R.id.rlEcgWaveform);
		int start = EcgWaveformActivity.stream.startIndex;
		// Drags 100 pixels to the left in two moves. The assertion only requires that startIndex
		// grew, meaning the view scrolled to later samples.
		touch(area, MotionEvent.ACTION_DOWN, 150, 100);
		touch(area, MotionEvent.ACTION_MOVE, 100, 100);
		touch(area, MotionEvent.ACTION_MOVE, 50, 100);
		touch(area, MotionEvent.ACTION_UP, 50, 100);
		assertTrue(EcgWaveformActivity.stream.startIndex > start);

		TextView caliper = waveform.findViewById(R.id.btnCaliper);
		assertEquals("Show\nCaliper", caliper.getText().toString());
		// A single tap toggles the caliper and swaps the label from Show to Hide.
		caliper.performClick();
		assertEquals("Hide\nCaliper", caliper.getText().toString());
		Screens.picture(waveform, "ecg-demo-caliper");

		refresh(waveform);
		// The demo refresh reloads the recording, so hr goes from 120 to 132. Both that value and
		// a freshly set leadsToDisplay are awaited before the trace is drawn.
		Screens.waitFor(() -> "132".equals(EcgWaveformActivity.stream.hr) && EcgWaveformActivity.stream.leadsToDisplay != null);
		assertTrue(((TextView) waveform.findViewById(R.id.txtLive)).getText().toString().startsWith("Updated "));
		drawnTrace(waveform, "ecg-demo-refreshed");
		assertEquals("ALERT ACKNOWLEDGED", AlertDetailActivity.alert.alertStatus); // refresh is not the escalate bar
	}

	@Test
	public void liveWaveformAcknowledgesDownloadsAndRefreshes() throws Exception
	{
		AlertDetailActivity detail = detailOf(logIn("nurse1", "Passw0rd!"), 7001);
		EcgWaveformActivity waveform = ackAndViewWaveform(detail);
		// The acknowledgement is confirmed in the server's /state line for the alert, not only on
		// screen. ackBy=40 is the logged-in user's id.
		Screens.waitFor(() -> alertState(7001).contains("status=ALERT ACKNOWLEDGED ackBy=40"));
		// stream.hr and the tvHRVal text are checked separately. Here they differ: 132 comes from
		// the recording, while 72 is what the screen shows.
		assertEquals("132", EcgWaveformActivity.stream.hr); // the alarm's recording
		// The downloaded recording is stored under "ECG_" followed by the alert id.
		assertNotNull(new DataManager(waveform).getDataFile("ECG_7001"));
		TextView heartRate = waveform.findViewById(R.id.tvHRVal);
		assertEquals("72", heartRate.getText().toString());
		drawnTrace(waveform, "ecg-live-waveform");

		// Clearing the text first means the wait below can only succeed once the refresh has
		// written the heart rate again.
		heartRate.setText("");
		refresh(waveform);
		Screens.waitFor(() -> "72".equals(EcgWaveformActivity.stream.hr) && "72".equals(heartRate.getText().toString()));
		drawnTrace(waveform, "ecg-live-refreshed");
	}

	private String alertState(int alertId)
	{
		try
		{
			// Returns the first /state line beginning with "alert <id> ", or an empty string if
			// there is none. The trailing space keeps 7001 from matching 70010. Exceptions are
			// rethrown as AssertionError, so callers, including lambdas, need no throws clause.
			for (String line : server.get("/state").split("\n"))
				if (line.startsWith("alert " + alertId + " "))
					return line;
			return "";
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void liveUsersDeviceEcgWithNoLocalRecordingStartsNoDownload() throws Exception
	{
		AlertHistoryActivity list = logIn("nurse1", "Passw0rd!");
		DeviceInfo device = new DeviceInfo();
		device.deviceId = "Device 1";
		// as the patient's device list opens it: no action, no alert
		Robolectric.buildActivity(EcgWaveformActivity.class, new Intent(list, EcgWaveformActivity.class).putExtra("device", device)).setup();
		// Background work runs first, so any download the screen started would already have shown
		// its progress dialog.
		Screens.waitForTasks();
		Dialog latest = ShadowDialog.getLatestDialog();
		// Passes when the latest dialog is not a ProgressDialogManager, or is one that is no
		// longer showing.
		assertFalse(latest instanceof ProgressDialogManager && latest.isShowing());
	}

	@Test
	public void newScaleOrLeadSetChangesTheTrace() throws Exception
	{
		EcgWaveformActivity waveform = ackAndViewWaveform(detailOf(logIn("demo", "demo"), 0));
		Set<Integer> before = drawnTrace(waveform, "ecg-scale-before");
		View scaleButton = waveform.findViewById(R.id.btnScale), leadsButton = waveform.findViewById(R.id.btnLeads);
		assertTrue(scaleButton.getGlobalVisibleRect(new Rect()) && leadsButton.getGlobalVisibleRect(new Rect()));
		// With the opening scale, a caliper 315 pixels wide reads 2000 mS. After switching to 50
		// mm/s the same width reads 1000 mS, and 63 pixels high reads 0.5 mV at 20 mm/mV.
		assertEquals("2000 mS", EcgWaveformActivity.ecgView.drawXYCaliperValues(0, 0, 315, 63)[0]);

		scaleButton.performClick();
		Intent scaleIntent = Screens.nextStarted(waveform);
		ScaleActivity scale = Robolectric.buildActivity(ScaleActivity.class, scaleIntent).setup().get();
		scale.findViewById(R.id.llX03).performClick(); // 50 mm/s
		scale.findViewById(R.id.llY02).performClick(); // 20 mm/mV
		Screens.picture(scale, "ecg-scale-screen");
		scale.findViewById(R.id.ibMenu).performClick();
		// Robolectric does not hand the result back on its own, so the scale screen's result code
		// and intent are passed to the waveform with receiveResult.
		shadowOf(waveform).receiveResult(scaleIntent, shadowOf(scale).getResultCode(), shadowOf(scale).getResultIntent());
		assertArrayEquals(new String[] { "1000 mS", "0.5 mV" }, EcgWaveformActivity.ecgView.drawXYCaliperValues(0, 0, 315, 63));
		Set<Integer> scaled = drawnTrace(waveform, "ecg-scale-after");
		assertNotEquals(before, scaled);

		leadsButton.performClick();
		Intent leadsIntent = Screens.nextStarted(waveform);
		LeadSelectionActivity leads = Robolectric.buildActivity(LeadSelectionActivity.class, leadsIntent).setup().get();
		ListView rows = leads.findViewById(R.id.listleadselection);
		// All three rows must be laid out before getChildAt can return them.
		Screens.waitFor(() -> rows.getChildCount() == 3);
		rows.performItemClick(rows.getChildAt(0), 0, 0); // lead I off
		Screens.picture(leads, "ecg-leads-screen");
		leads.findViewById(R.id.ibMenu).performClick();
		shadowOf(waveform).receiveResult(leadsIntent, shadowOf(leads).getResultCode(), shadowOf(leads).getResultIntent());
		assertEquals(":All:II:V:", EcgWaveformActivity.stream.leadsToDisplay);
		assertNotEquals(scaled, drawnTrace(waveform, "ecg-leads-after"));
	}

	@Test
	public void scaleOptionTappedAgainGoesBackToTheOpeningScale()
	{
		Robolectric.buildActivity(LoginActivity.class).setup(); // the app starts there
		// The scale screen reads the static stream and the current xScale and yScale, so they are
		// set directly instead of coming from a waveform screen.
		EcgWaveformActivity.stream = new LeadSampleStream(1);
		EcgWaveformActivity.xScale = 50;
		EcgWaveformActivity.yScale = 20;
		ScaleActivity scale = Robolectric.buildActivity(ScaleActivity.class).setup().get();
		scale.findViewById(R.id.llX02).performClick(); // 25 mm/s
		scale.findViewById(R.id.llY03).performClick(); // 25 mm/mV
		// Tapping the chosen y option a second time restores the value in place when the screen
		// opened, which is 20. The x scale keeps its new 25.
		scale.findViewById(R.id.llY03).performClick(); // 25 again: back to 20
		scale.finish();
		assertEquals(25f, EcgWaveformActivity.xScale, 0);
		assertEquals(20f, EcgWaveformActivity.yScale, 0);
	}

	@Test
	public void leadChoiceKeepsTheRecordingsLeadOrder()
	{
		Robolectric.buildActivity(LoginActivity.class).setup(); // the app starts there
		Intent intent = new Intent().putExtra("leadNames", new String[] { "I", "II", "III" }).putExtra("leadsToDisplay", ":All:II:");
		LeadSelectionActivity leads = Robolectric.buildActivity(LeadSelectionActivity.class, intent).setup().get();
		ListView rows = leads.findViewById(R.id.listleadselection);
		Screens.waitFor(() -> rows.getChildCount() == 3);
		rows.performItemClick(rows.getChildAt(2), 2, 2); // III on
		rows.performItemClick(rows.getChildAt(0), 0, 0); // I on
		rows.performItemClick(rows.getChildAt(1), 1, 1); // II off
		leads.finish();
		// 202 is the result code this screen sets when it finishes.
		assertEquals(202, shadowOf(leads).getResultCode());
		assertEquals(":All:I:III:", shadowOf(leads).getResultIntent().getStringExtra("leadsToDisplay"));
	}

	@Test
	public void leadsOpenedBeforeTheSelectionIsFilledStartWithNoneTicked()
	{
		Robolectric.buildActivity(LoginActivity.class).setup(); // the app starts there
		// the waveform's Leads button before its refresh thread filled stream.leadsToDisplay
		Intent intent = new Intent().putExtra("leadNames", new String[] { "I", "II", "III" }).putExtra("leadsToDisplay", (String) null);
		LeadSelectionActivity leads = Robolectric.buildActivity(LeadSelectionActivity.class, intent).setup().get();
		ListView rows = leads.findViewById(R.id.listleadselection);
		Screens.waitFor(() -> rows.getChildCount() == 3);
		rows.performItemClick(rows.getChildAt(1), 1, 1); // II on
		leads.finish();
		assertEquals(":All:II:", shadowOf(leads).getResultIntent().getStringExtra("leadsToDisplay"));
	}

	@Test
	public void liveStreamPlaysFromTheWaveformAndStopsOnLeaving() throws Exception
	{
		EcgWaveformActivity waveform = ackAndViewWaveform(detailOf(logIn("nurse1", "Passw0rd!"), 7001));
		View area = waveform.findViewById(R.id.rlEcgWaveform);
		Screens.picture(waveform, "ecg-live-stream-button");
		tap(area, area.getWidth() - 37, 49); // the live-stream button in the top-right corner
		ActivityController<EcgLiveStreamActivity> live = Robolectric.buildActivity(EcgLiveStreamActivity.class, Screens.nextStarted(waveform)).setup();
		View screen = live.get().getWindow().getDecorView();
		// The band runs from a tenth to 85 percent of the window height. For a window 1000 pixels
		// high, that is rows 100 to 850.
		Rect leads = new Rect(0, screen.getHeight() / 10, screen.getWidth(), screen.getHeight() * 85 / 100); // below the title, above the vitals
		Screens.waitFor(() -> !trace(Screens.picture(live.get(), "ecg-live-stream"), leads).isEmpty());
		// After some trace has appeared, two pictures are taken 500 ms apart. Unequal pixel sets
		// show the stream is moving.
		Set<Integer> first = trace(Screens.picture(live.get(), "ecg-live-stream"), leads);
		Thread.sleep(500);
		assertNotEquals(first, trace(Screens.picture(live.get(), "ecg-live-stream-later"), leads));

		live.pause().stop().destroy(); // Back
		// Leaving the screen is confirmed when no live thread named "Download Ecg File" remains.
		Screens.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Download Ecg File")));
	}

	@Test
	public void demoEcgListOpensTheTappedEcg() throws Exception
	{
		AlertDetailActivity detail = detailOf(logIn("demo", "demo"), 0);
		EcgListActivity ecgs = Robolectric.buildActivity(EcgListActivity.class, new Intent(detail, EcgListActivity.class)).setup().get();
		ListView rows = ecgs.findViewById(R.id.listEcg);
		Screens.waitFor(() -> rows.getChildCount() == 5);
		Screens.picture(ecgs, "ecg-demo-list");
		// Row index 1 is odd, so the demo opens the recording whose heart rate is 72.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		EcgWaveformActivity waveform = waveform(Screens.nextStarted(ecgs));
		assertEquals("72", EcgWaveformActivity.stream.hr); // assets/File1, for the odd row
		drawnTrace(waveform, "ecg-demo-list-waveform");
	}

	@Test
	public void liveEcgListShowsThePatientsEcgsAndOpensTheTappedOne() throws Exception
	{
		AlertDetailActivity detail = detailOf(logIn("nurse1", "Passw0rd!"), 7001);
		EcgListActivity ecgs = Robolectric.buildActivity(EcgListActivity.class, new Intent(detail, EcgListActivity.class)).setup().get();
		ListView rows = ecgs.findViewById(R.id.listEcg);
		Screens.waitFor(() -> rows.getAdapter() != null);
		assertEquals(2, rows.getAdapter().getCount()); // John Smith's two of the three
		Screens.picture(ecgs, "ecg-live-list");
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		EcgWaveformActivity waveform = waveform(Screens.nextStarted(ecgs));
		assertEquals("96", EcgWaveformActivity.stream.hr); // the rhythm strip of the second row
		drawnTrace(waveform, "ecg-live-list-waveform");
	}
}
