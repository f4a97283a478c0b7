/*
 * Tests bed assignment, the patient list and history, and patient devices, each against a fresh
 * StandInServer or against the demo login. setUp resets the app and clears the static bed choices
 * the assignment screens keep; logIn then logs a user in and returns the intent of the screen the
 * login started, which the test builds itself. The screens are reached through the alert list's
 * menu (fromMenu) or by explicit intents (byIntent). row lays a list out and finds a row by its
 * text, click taps a view in the newest dialog, settled waits out progress dialogs, and state
 * checks that the server's /state page holds a given bed line.
 */
package com.torvevik.alert.activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.R;
import com.torvevik.alert.Screens;
import com.torvevik.alert.StandInServer;
import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.PatientInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.network.WSParser;
import com.torvevik.alert.util.ProgressDialogManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Beds and patients: bed assignment (menu, compulsory, primary), patient list and history, patient devices. */
@RunWith(RobolectricTestRunner.class)
public class BedsAndPatientsTest
{
	/**
	 * Stays null in the demo tests; resetAppAndClose then skips closing it.
	 */
	private StandInServer server;

	@Before
	public void setUp()
	{
		// resetApp does not touch these screens' static choices, so they are cleared here as well.
		Screens.resetApp();
		// choices a screen keeps in static fields, cleared as its closing does
		BedAssignmentSecondaryActivityNew.bedMap = null;
		BedAssignmentSecondaryActivityNew.bedGroupMap = null;
		BedAssignmentSecondaryActivityNew.bedGroupList = null;
		BedAssignmentSecondaryActivity.bedList = null;
	}

	@After
	public void tearDown()
	{
		Screens.resetAppAndClose(null, server);
	}

	/** Logs in (demo, or a seeded user on a fresh stand-in as device 5001) and returns the screen login started. */
	private Intent logIn(String user) throws Exception
	{
		// The demo user logs in without a server, with the password equal to the user name; any
		// other user gets a new server and device 5001.
		LoginActivity login;
		if (user.startsWith("demo"))
			login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		else
		{
			server = new StandInServer();
			login = Screens.loginScreen(server, 5001).get();
		}
		Screens.logIn(login, user, user.startsWith("demo") ? user : "Passw0rd!");
		// The intent is returned unbuilt: nurse1 is sent to the alert list, nurse5 to the
		// compulsory bed assignment.
		return Screens.nextStarted(login);
	}

	/** From the alert list, Menu and then one of its entries; returns the screen the entry started. */
	private static Intent fromMenu(AlertHistoryActivity alerts, int entry)
	{
		// The menu is built from the intent the list started; the returned intent is the entry's
		// next screen, not yet built.
		alerts.findViewById(R.id.ibMenu).performClick();
		AlertHistoryMenu menu = Robolectric.buildActivity(AlertHistoryMenu.class, Screens.nextStarted(alerts)).setup().get();
		menu.findViewById(entry).performClick();
		return Screens.nextStarted(menu);
	}

	/** From the alert list, Menu and then Bed Assignment; returns that screen once its beds are listed. */
	private static BedAssignmentSecondaryActivityNew bedAssignment(AlertHistoryActivity alerts)
	{
		BedAssignmentSecondaryActivityNew screen = Robolectric.buildActivity(BedAssignmentSecondaryActivityNew.class,
				fromMenu(alerts, R.id.llBedAssignment)).setup().get();
		ExpandableListView groups = screen.findViewById(R.id.bed_assign_list);
		// The screen's beds are listed once its expandable adapter is set.
		Screens.waitFor(() -> groups.getExpandableListAdapter() != null);
		return screen;
	}

	/** The row of a laid-out list whose view of this id shows this text. */
	private static View row(ViewGroup list, int id, String text)
	{
		// The looper is idled once so pending adapter changes land, then the list is laid out 480
		// by 4000 pixels so its rows exist as children; a row laid out past that height is not
		// searched.
		Screens.waitFor(() -> true);
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView t = list.getChildAt(i).findViewById(id);
			if (t != null && text.contentEquals(t.getText()))
				return list.getChildAt(i);
		}
		// Fails the test when no laid-out row shows the text.
		throw new AssertionError("no row " + text);
	}

	/** An explicit intent for a screen, as the host starts a declared activity. */
	private static Intent byIntent(Class<?> screen)
	{
		// An intent with no extras but those the test adds, unlike one a screen of the app builds.
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	private static void click(int id)
	{
		// Finds the newest showing dialog that holds the id and taps that view in it.
		Screens.dialogWith(id).findViewById(id).performClick();
	}

	/** Waits until no progress dialog shows: the screen's downloads are done, as a user waits for them. */
	private static void settled()
	{
		// Clicking before the downloads end would act on a list that is then rebuilt.
		Screens.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialogManager && d.isShowing()));
	}

	private static List<String> beds(ListView alerts)
	{
		List<String> beds = new ArrayList<>();
		for (int i = 0; alerts.getAdapter() != null && i < alerts.getAdapter().getCount(); i++)
			beds.add(((AlertInfo) alerts.getAdapter().getItem(i)).patient.bedName);
		return beds;
	}

	private boolean state(String line) throws Exception
	{
		// The newline makes the text match up to the end of a line on the server's /state page.
		return server.get("/state").contains(line + "\n");
	}

	@Test
	public void menuBedAssignmentChangesTheUsersBedsAndTheAlertListFollows() throws Exception
	{
		Intent next = logIn("nurse1");
		// Set before the list is built so its refresh timer picks up the faster value.
		TorvevikAlertApplication.settings.alertListRefreshTime = 1;
		AlertHistoryActivity alerts = Robolectric.buildActivity(AlertHistoryActivity.class, next).setup().get();
		ListView alertList = alerts.findViewById(R.id.listAlertHistory);
		// ICU-03 is waited for first, so the later wait sees the list change after the save.
		Screens.waitFor(() -> beds(alertList).contains("ICU-03"));
		BedAssignmentSecondaryActivityNew screen = bedAssignment(alerts);
		ExpandableListView groups = screen.findViewById(R.id.bed_assign_list);
		groups.expandGroup(0);
		// In group 0, tapping ICU-04's primary cell makes nurse1 its primary (primary=40 after the
		// save).
		row(groups, R.id.txtBedNumber, "ICU-04").findViewById(R.id.txtBedRowPrimary).performClick();
		groups.collapseGroup(0);
		groups.expandGroup(2); // Ungrouped
		// Group 2 holds ungrouped beds; tapping ICU-03's primary cell removes nurse1, and the
		// server line then reads primary=0.
		row(groups, R.id.txtBedNumber, "ICU-03").findViewById(R.id.txtBedRowPrimary).performClick();
		screen.findViewById(R.id.btnSave).performClick();
		assertEquals("You have been successfully assigned to selected beds", Screens.dialogText(R.id.txtMessage));
		assertTrue(state("bed 1004 ICU-04 primary=40 secondary=[0, 0]") && state("bed 1003 ICU-03 primary=0 secondary=[0, 0]"));

		// The message is closed and the reload waited out before unassigning all secondary beds,
		// which frees CARD-02's slot.
		click(R.id.messageOk);
		settled();
		screen.findViewById(R.id.btnUnassignSecondary).performClick();
		click(R.id.btnUnassignAllYes);
		assertEquals("You have been successfully unassigned from all secondary", Screens.dialogText(R.id.txtMessage));
		assertTrue(state("bed 2002 CARD-02 primary=42 secondary=[0, 0]"));

		// The list, on its own timer, is left with the two beds nurse1 is still primary on.
		Screens.waitFor(() -> beds(alertList).equals(List.of("ICU-01", "ICU-04")));
	}

	@Test
	public void secondarySlotIsTakenMovedAndGivenUp() throws Exception
	{
		AlertHistoryActivity alerts = Robolectric.buildActivity(AlertHistoryActivity.class, logIn("nurse1")).setup().get();
		BedAssignmentSecondaryActivityNew screen = bedAssignment(alerts);
		ExpandableListView groups = screen.findViewById(R.id.bed_assign_list);
		// Group 1 holds CARD-02.
		groups.expandGroup(1);
		// CARD-02: nurse1 holds slot 1 of 2
		for (int[] tapAndState : new int[][] { { R.id.llSecondaryNurse2, 0, 40 }, { R.id.llSecondaryNurse2, 0, 0 } })
		{
			// Each pass is {slot tapped, expected slot 1, expected slot 2}: tapping slot 2 moves
			// nurse1 from [40, 0] to [0, 40], and tapping it again gives it up, [0, 0].
			row(groups, R.id.txtBedNumber, "CARD-02").findViewById(R.id.txtBedRowSecondary).performClick();
			SecondaryNurseSelectionActivity slots = Robolectric.buildActivity(SecondaryNurseSelectionActivity.class,
					Screens.nextStarted(screen)).setup().get();
			assertEquals("CARD-02", ((TextView) slots.findViewById(R.id.txtRoomNumber)).getText().toString());
			slots.findViewById(tapAndState[0]).performClick();
			slots.findViewById(R.id.btnSave).performClick();
			assertEquals("You have successfully changed the assignment", Screens.dialogText(R.id.txtMessage));
			click(R.id.messageOk);
			// Closing the message finishes the slot screen.
			assertTrue(slots.isFinishing());
			assertTrue(state("bed 2002 CARD-02 primary=42 secondary=[" + tapAndState[1] + ", " + tapAndState[2] + "]"));
		}
	}

	@Test
	public void groupIsAssignedAndUnassignedAsSecondary() throws Exception
	{
		AlertHistoryActivity alerts = Robolectric.buildActivity(AlertHistoryActivity.class, logIn("nurse1")).setup().get();
		BedAssignmentSecondaryActivityNew screen = bedAssignment(alerts);
		ExpandableListView groups = screen.findViewById(R.id.bed_assign_list);
		View cardio = row(groups, R.id.txtBedGroupLabel, "Cardio Ward");
		cardio.findViewById(R.id.ivAssign).performClick();
		// Two taps on the same group's assign icon cancel each other, so the save has nothing and
		// is refused with a message.
		cardio.findViewById(R.id.ivAssign).performClick(); // a second tap takes the choice back
		screen.findViewById(R.id.btnSave).performClick();
		assertEquals("Please select bed or bed group for assignment", Screens.dialogText(R.id.txtMessage));
		click(R.id.messageOk);

		cardio.findViewById(R.id.ivAssign).performClick();
		screen.findViewById(R.id.btnSave).performClick();
		assertEquals("You have been successfully assigned to selected beds", Screens.dialogText(R.id.txtMessage));
		// The group save gives CARD-01 nurse1 in slot 1 while CARD-03 stays at [0, 0].
		assertTrue(state("bed 2001 CARD-01 primary=0 secondary=[40, 0]") && state("bed 2003 CARD-03 primary=0 secondary=[0, 0]"));
		click(R.id.messageOk);

		settled();
		// The row is found again after the reload, as the list has been rebuilt; its de-assign
		// icon and a save free CARD-01 again.
		row(groups, R.id.txtBedGroupLabel, "Cardio Ward").findViewById(R.id.ivDeAssign).performClick();
		screen.findViewById(R.id.btnSave).performClick();
		assertEquals("You have been successfully assigned to selected beds", Screens.dialogText(R.id.txtMessage));
		assertTrue(state("bed 2001 CARD-01 primary=0 secondary=[0, 0]") && state("bed 2002 CARD-02 primary=42 secondary=[0, 0]"));
	}

	@Test
	public void compulsoryAssignmentAfterLoginThenTheAlertList() throws Exception
	{
		Intent next = logIn("nurse5");
		// nurse5 must assign beds before the alert list is started.
		assertEquals(BedAssignmentSecondaryActivity.class.getName(), next.getComponent().getClassName());
		BedAssignmentSecondaryActivity screen = Robolectric.buildActivity(BedAssignmentSecondaryActivity.class, next).setup().get();
		ListView beds = screen.findViewById(R.id.bed_assign_list);
		Screens.waitFor(() -> Screens.dialogWith(R.id.btn_Ok) != null);
		// The unit chooser is the dialog holding btn_Ok; Cardiology sits at position 1 of its
		// list.
		ListView units = Screens.dialogWith(R.id.btn_Ok).findViewById(android.R.id.list);
		units.performItemClick(row(units, R.id.lblBedColumn, "Cardiology"), 1, 1);
		click(R.id.btn_Ok);
		// The Cardiology unit is expected to hold three beds.
		Screens.waitFor(() -> beds.getAdapter().getCount() == 3);

		row(beds, R.id.txtRoomValue, "CARD-01").findViewById(R.id.llSecondary).performClick();
		SecondaryNurseSelectionActivity slots = Robolectric.buildActivity(SecondaryNurseSelectionActivity.class,
				Screens.nextStarted(screen)).setup().get();
		assertEquals("CARD-01", ((TextView) slots.findViewById(R.id.txtRoomNumber)).getText().toString());
		slots.findViewById(R.id.llSecondaryNurse1).performClick();
		slots.findViewById(R.id.btnSave).performClick();
		assertEquals("You have successfully changed the assignment", Screens.dialogText(R.id.txtMessage));
		// Slot 1 of CARD-01 goes to nurse5, whom the server records as 44.
		assertTrue(state("bed 2001 CARD-01 primary=0 secondary=[44, 0]"));
		click(R.id.messageOk);

		screen.findViewById(R.id.btnUnassignSecondary).performClick();
		click(R.id.btnUnassignAllYes);
		assertEquals("You have been successfully unassigned from all secondary", Screens.dialogText(R.id.txtMessage));
		assertTrue(state("bed 2001 CARD-01 primary=0 secondary=[0, 0]"));
		click(R.id.messageOk);

		settled();
		// Tapping CARD-02's primary cell and saving makes nurse5 its primary in place of 42,
		// leaves slot 1 at 40, starts the alert list and finishes this screen.
		row(beds, R.id.txtRoomValue, "CARD-02").findViewById(R.id.txtPrimaryNurse).performClick();
		screen.findViewById(R.id.btnSave).performClick();
		assertEquals(AlertHistoryActivity.class.getName(), Screens.nextStarted(screen).getComponent().getClassName());
		assertTrue(screen.isFinishing() && state("bed 2002 CARD-02 primary=44 secondary=[40, 0]"));
	}

	@Test
	public void primaryAssignmentStartedByIntentSavesAndCloses() throws Exception
	{
		logIn("nurse1");
		// Opened by an explicit intent after the login, with the started alert list never built.
		BedAssignmentActivity screen = Robolectric.buildActivity(BedAssignmentActivity.class, byIntent(BedAssignmentActivity.class)).setup().get();
		ListView beds = screen.findViewById(R.id.bed_assign_list);
		Screens.waitFor(() -> Screens.dialogWith(R.id.btn_Ok) != null);
		ListView units = Screens.dialogWith(R.id.btn_Ok).findViewById(android.R.id.list);
		// ICU sits at position 0 of the unit chooser and holds four beds; ICU-02 is at position 1
		// of the bed list.
		units.performItemClick(row(units, R.id.lblBedColumn, "ICU"), 0, 0);
		click(R.id.btn_Ok);
		Screens.waitFor(() -> beds.getAdapter().getCount() == 4);
		beds.performItemClick(row(beds, R.id.lblBedColumn, "ICU-02"), 1, 1);
		screen.findViewById(R.id.save_btn).performClick();
		// This answer comes in a standard alert dialog, so its text is read from
		// android.R.id.message.
		Screens.waitFor(() -> "You have successfully assigned ICU-02 bed's".equals(Screens.dialogText(android.R.id.message)));
		// ICU-01's line is checked too: the save leaves it as it was.
		assertTrue(state("bed 1002 ICU-02 primary=40 secondary=[0, 0]") && state("bed 1001 ICU-01 primary=40 secondary=[41, 0]"));
		// back_btn finishes the screen.
		screen.findViewById(R.id.back_btn).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void patientListFollowsTheServerAndOpensTheBedsAlarms() throws Exception
	{
		AlertHistoryActivity alerts = Robolectric.buildActivity(AlertHistoryActivity.class, logIn("nurse1")).setup().get();
		// Set after the alert list is built, so it reaches the patient list's refresh.
		TorvevikAlertApplication.settings.alertListRefreshTime = 1;
		ActivityController<PatientBedListActivity> controller = Robolectric.buildActivity(PatientBedListActivity.class,
				fromMenu(alerts, R.id.llPatientList)).setup();
		ListView patients = controller.get().findViewById(R.id.lvPatientlist);
		Screens.waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() == 3);
		// nurse1 holds a secondary slot of CARD-02, and its row shows that role.
		assertEquals("Secondary", ((TextView) row(patients, R.id.lblBedValue, "CARD-02").findViewById(R.id.lblRole)).getText().toString());
		// the user takes a slot of ICU-04 elsewhere: the shown list follows
		new WSClient(controller.get()).doUpdateBedAssignmentSecondary(null, null, "1004", "2");
		Screens.waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() == 4);
		assertEquals("Lina Ortiz", ((TextView) row(patients, R.id.lblBedValue, "ICU-04").findViewById(R.id.lblPatientName)).getText().toString());

		patients.performItemClick(row(patients, R.id.lblBedValue, "ICU-04"), 2, 2);
		// Paused as it is when the next screen opens, before that screen is built from its intent.
		controller.pause();
		AlertHistoryActivity history = Robolectric.buildActivity(AlertHistoryActivity.class, Screens.nextStarted(controller.get())).setup().get();
		// Opened from a patient row, the alert list shows a patient's history: only ICU-04's
		// alarms, and Menu finishes it.
		assertEquals("Patient History", ((TextView) history.findViewById(R.id.lblTitle)).getText().toString());
		ListView alarms = history.findViewById(R.id.listAlertHistory);
		Screens.waitFor(() -> beds(alarms).equals(List.of("ICU-04")));
		history.findViewById(R.id.ibMenu).performClick();
		assertTrue(history.isFinishing());
	}

	@Test
	public void demoPatientListOpensTheBedsAlarms() throws Exception
	{
		AlertHistoryActivity alerts = Robolectric.buildActivity(AlertHistoryActivity.class, logIn("demo")).setup().get();
		ActivityController<PatientBedListActivity> controller = Robolectric.buildActivity(PatientBedListActivity.class,
				fromMenu(alerts, R.id.llPatientList)).setup();
		ListView patients = controller.get().findViewById(R.id.lvPatientlist);
		// The demo data holds ten patients; bed 1003, at position 3, is expected to have four
		// alarms.
		Screens.waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() == 10);
		patients.performItemClick(row(patients, R.id.lblBedValue, "1003"), 3, 3);
		controller.pause();
		AlertHistoryActivity history = Robolectric.buildActivity(AlertHistoryActivity.class, Screens.nextStarted(controller.get())).setup().get();
		ListView alarms = history.findViewById(R.id.listAlertHistory);
		Screens.waitFor(() -> beds(alarms).size() == 4 && beds(alarms).stream().allMatch("1003"::equals));
	}

	@Test
	public void patientHistoryStartedByIntentListsTheBedsAlarms() throws Exception
	{
		logIn("nurse1");
		// Twelve raised alerts plus the one seeded for ICU-01 make the 13 expected below, all on
		// one page.
		for (int i = 0; i < 12; i++)
			server.post("/raise?bed=ICU-01&level=2&reason=HR%20High");
		PatientHistoryActivity screen = Robolectric.buildActivity(PatientHistoryActivity.class,
				byIntent(PatientHistoryActivity.class).putExtra("BedName", "ICU-01")).setup().get();
		// The screen's progress dialog shows right after setup, owned by this screen, before the
		// list is filled.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialogManager && ShadowDialog.getLatestDialog().getOwnerActivity() == screen);
		ListView alarms = screen.findViewById(R.id.lvPatientHistory);
		Screens.waitFor(() -> alarms.getAdapter() != null);
		assertEquals(13, alarms.getAdapter().getCount());
		// The counter text ends with a space.
		assertEquals("1 - 13 of 13 ", ((TextView) screen.findViewById(R.id.txtAlertCounter)).getText().toString());
		for (int i = 0; i < 13; i++)
			assertEquals("ICU-01", ((AlertInfo) alarms.getAdapter().getItem(i)).patient.bedName);
		// The selection only moves the first visible row once the list is measured and laid out,
		// 480 by 400 pixels.
		alarms.setSelection(10); // scrolled down
		alarms.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		alarms.layout(0, 0, 480, 400);
		assertTrue(alarms.getFirstVisiblePosition() > 0);
	}

	@Test
	public void demoPatientDevicesShowEachDevicesEcg() throws Exception
	{
		logIn("demo");
		PatientDeviceListActivity screen = Robolectric.buildActivity(PatientDeviceListActivity.class, byIntent(PatientDeviceListActivity.class)).setup().get();
		ListView devices = screen.findViewById(R.id.list);
		// Each pair is a demo device's row label and the heart rate its ECG stream is expected to
		// report; Device 1 is at position 0, Device 2 at position 1.
		for (String[] deviceAndRate : new String[][] { { "Device 1", "72" }, { "Device 2", "120" } })
		{
			int position = deviceAndRate[0].equals("Device 1") ? 0 : 1;
			devices.performItemClick(row(devices, R.id.lblFirstColumn, deviceAndRate[0]), position, position);
			EcgWaveformActivity ecg = Robolectric.buildActivity(EcgWaveformActivity.class, Screens.nextStarted(screen)).setup().get();
			// The stream is a static field, so a wait on its index past 100 tells the screen has
			// read enough samples to hold the rate.
			Screens.waitFor(() -> EcgWaveformActivity.stream.lastModifiedIndex > 100);
			assertEquals(deviceAndRate[1], EcgWaveformActivity.stream.hr);
			// Menu closes the ECG screen before the next device is tapped.
			ecg.findViewById(R.id.ibMenu).performClick();
		}
	}

	@Test
	public void patientListKeepsOnlyTheUsersRoles() throws Exception
	{
		// A bed list answer built by hand, with no server: one row per role, the last with an
		// empty Role element instead of a value.
		SoapObject rows = new SoapObject("", "BedPatients");
		for (String role : new String[] { "p", "S", "fp", "fs", "x", "" })
			rows.addProperty("BedPatientInfo", new SoapObject("", "BedPatientInfo").addProperty("PatientName", new SoapPrimitive("", "", "Pat " + role))
					.addProperty("BedName", new SoapPrimitive("", "", "B-" + role)).addProperty("UnitName", new SoapPrimitive("", "", "ICU"))
					.addProperty("Role", role.isEmpty() ? new SoapObject("", "Role") : new SoapPrimitive("", "", role)));
		SoapObject result = new SoapObject("", "GetBedPatientListResult").addProperty("BedPatients", rows)
				.addProperty("StreamStartUrl", new SoapPrimitive("", "", "/start")).addProperty("StreamStopUrl", new SoapPrimitive("", "", "/stop"))
				.addProperty("IsLiveStreamEnabled", new SoapPrimitive("", "", "false"));
		List<String> kept = new ArrayList<>();
		for (PatientInfo patient : new WSParser().parsePatientBedList(new SoapObject("", "GetBedPatientListResponse").addProperty("GetBedPatientListResult", result)))
			kept.add(patient.bedName);
		// The parser keeps the rows with roles p, S, fp and fs in their order, and drops x and the
		// empty role.
		assertEquals(List.of("B-p", "B-S", "B-fp", "B-fs"), kept);
	}
}
