/*
 * Drives the ways a session ends through Robolectric: saving settings, manual logout with and
 * without unassigning beds, inactivity re-login, session expiry, Wi-Fi loss and exit. Each test
 * starts from setUp's fresh StandInServer, a hosted push service and a login screen for device
 * 5001. tearDown hands the push service and the server back to Screens.resetAppAndClose. Tests log
 * in through openList or logIn, then read the server's sessions and beds from its /state text to
 * check what the app told it. Timed paths move the main looper's clock with secondsPass and
 * minutesPass rather than sleeping.
 */
package com.torvevik.alert.activities;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.R;
import com.torvevik.alert.Screens;
import com.torvevik.alert.StandInServer;
import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.entity.SystemSettings;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.util.DataManager;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, logout, the automatic logouts and exit, against the stand-in alert server. */
@RunWith(RobolectricTestRunner.class)
public class SessionEndTest
{
	/**
	 * Replaced in every setUp; tests post settings and expiries to it and read /state from it to
	 * check what the app sent.
	 */
	private StandInServer server;
	private ServiceController<TorvevikPushClientService> push;
	/**
	 * The screen every logIn goes through; tests that log in a second time pause and resume it
	 * first.
	 */
	private ActivityController<LoginActivity> login;

	@Before
	public void setUp() throws Exception
	{
		server = Screens.resetAppAndStartStandIn();
		push = Screens.hostPushService();
		// 5001 is the device number that the sessions() results expect as "device=5001".
		login = Screens.loginScreen(server, 5001);
	}

	@After
	public void tearDown()
	{
		Screens.resetAppAndClose(push, server);
	}

	/** Logs in on the login screen and opens the alert list it starts. */
	private ActivityController<AlertHistoryActivity> openList(String user, String password)
	{
		// The list counts as ready once the static alertHistoryView has an adapter, so callers
		// only touch alerts after the first load has set one.
		ActivityController<AlertHistoryActivity> list = Screens.alertList(login.get(), user, password);
		Screens.waitFor(() -> AlertHistoryActivity.alertHistoryView.getAdapter() != null);
		return list;
	}

	private AlertHistoryActivity logIn(String user, String password)
	{
		return openList(user, password).get();
	}

	/**
	 * Waits for a dialog holding a view with this id, and asserts the view is shown before
	 * clicking, so a button hidden in the layout fails the test instead of being clicked unseen.
	 */
	private static void click(int id)
	{
		Screens.waitFor(() -> Screens.dialogWith(id) != null);
		View button = Screens.dialogWith(id).findViewById(id);
		assertTrue("a user can see it", button.isShown());
		button.performClick();
	}

	/**
	 * If waitFor gives up with an AssertionError, assertEquals repeats the check so the failure
	 * message shows both the expected and the actual latest alert text.
	 */
	private static void assertAlert(String expected)
	{
		try
		{
			Screens.waitFor(() -> expected.equals(Screens.latestAlert()));
		}
		catch (AssertionError timedOut)
		{
			assertEquals(expected, Screens.latestAlert());
		}
	}

	/**
	 * Clicks a button of the newest AlertDialog, such as BUTTON_POSITIVE, then idles the main
	 * looper so work posted by the click runs before the caller asserts.
	 */
	private static void clickAlertButton(int which)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only the main looper's virtual clock moves, so tasks due within these seconds run without
	 * the test waiting in real time.
	 */
	private static void secondsPass(int seconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Adds one second past the whole minutes so a task due at exactly that time has run; 1 minute
	 * becomes 61 seconds.
	 */
	private static void minutesPass(int minutes)
	{
		secondsPass(minutes * 60 + 1);
	}

	/**
	 * Keeps each "session " line of /state from its "user=" part on and joins them with no
	 * separator, so one session reads "user=nurse1 device=5001" and no session gives "".
	 */
	private String sessions() throws Exception
	{
		StringBuilder found = new StringBuilder();
		for (String line : server.get("/state").split("\n"))
			if (line.startsWith("session "))
				found.append(line.substring(line.indexOf("user=")));
		return found.toString();
	}

	/**
	 * The menu button only asks for AlertHistoryMenu; the activity is built here from the intent
	 * the list started.
	 */
	private AlertHistoryMenu openMenu(AlertHistoryActivity list)
	{
		list.menu.performClick();
		return Robolectric.buildActivity(AlertHistoryMenu.class, Screens.nextStarted(list)).setup().get();
	}

	@Test
	@Config(shadows = Screens.BackCallsFinish.class)
	public void settingsShowTheValuesChangeThemAndThePasswordAndRefreshTheList() throws Exception
	{
		AlertHistoryActivity list = logIn("nurse1", "Passw0rd!");
		list.startActivityForResult(new Intent(list, SystemSettingActivity.class), 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class, open).setup().get();
		// A fresh nurse1 login shows 720, "Never" and 10; these are read before anything is
		// changed.
		assertEquals("720", settings.txtDownloadAlrtTime.getText().toString());
		assertEquals("Never", settings.autologout.getSelectedItem());
		assertEquals("10", settings.deletionDay.getSelectedItem());

		Screens.type(settings, R.id.txbOldPassword, "Passw0rd!");
		Screens.type(settings, R.id.txbNewPassword, "Changed1!");
		Screens.type(settings, R.id.txbConfirmPassword, "Changed1!");
		settings.findViewById(R.id.btnSavePassword).performClick();
		assertAlert(settings.getString(R.string.screen_system_setting_03));

		settings.txtDownloadAlrtTime.setText("20");
		// Autologout position 2 saves a logoutTime of 10 and deletion position 3 saves 3 days, as
		// asserted after the save.
		settings.autologout.setSelection(2);
		settings.deletionDay.setSelection(3);
		settings.onBackPressed();
		assertAlert("Do you want to save all changes?");
		clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		assertEquals(10, TorvevikAlertApplication.settings.logoutTime);
		assertEquals(3, TorvevikAlertApplication.settings.dataDeletionDays);

		// the refresh code reloads the list with the alerts of the last 20 minutes only
		shadowOf(list).receiveResult(open, shadowOf(settings).getResultCode(), null);
		Screens.waitFor(() -> AlertHistoryActivity.alertHistoryView.getAdapter() != null
				&& AlertHistoryActivity.alertHistoryView.getAdapter().getCount() == 1);

		// Logging in again with the changed password leaves one session line for nurse1 on 5001,
		// so the first login's session is not counted twice.
		login.pause().resume();
		logIn("nurse1", "Changed1!");
		assertEquals("user=nurse1 device=5001", sessions());
	}

	@Test
	@Config(shadows = Screens.BackCallsFinish.class)
	public void settingsSentByTheServerSaveWithOneChange() throws Exception
	{
		AlertHistoryActivity list = logIn("nurse2", "Passw0rd!");
		list.startActivityForResult(new Intent(list, SystemSettingActivity.class), 0);
		SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// Only this one field changes; the save must still pass and put 45 into the shared
		// settings.
		settings.txtAlertRefreshTime.setText("45");
		settings.onBackPressed();
		clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		assertEquals(45, TorvevikAlertApplication.settings.alertListRefreshTime);
	}

	@Test
	@Config(shadows = Screens.BackCallsFinish.class)
	public void settingsRefuseAValueOutOfRangeAndAWrongOldPassword()
	{
		// Built with no login or list, so only the screen's own checks run: a lead space of 5 is
		// refused with message 04 and the screen stays open.
		SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
		settings.txtLeadSpace.setText("5");
		settings.onBackPressed();
		clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertAlert(settings.getString(R.string.screen_system_setting_04));
		assertFalse(settings.isFinishing());

		// "guess" is not nurse's old password, so the change is refused with message 01 even
		// though the new and confirmed passwords match.
		Screens.type(settings, R.id.txbOldPassword, "guess");
		Screens.type(settings, R.id.txbNewPassword, "Changed1!");
		Screens.type(settings, R.id.txbConfirmPassword, "Changed1!");
		settings.findViewById(R.id.btnSavePassword).performClick();
		assertAlert(settings.getString(R.string.screen_system_setting_01));
	}

	@Test
	@Config(shadows = Screens.BackCallsFinish.class)
	public void settingsRefuseATypedValueThatIsNoNumber()
	{
		SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
		// "5x" is not a number, so the save shows message 08 rather than the range message 04, and
		// the screen stays open.
		settings.txtAlertRefreshTime.setText("5x");
		settings.onBackPressed();
		clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertAlert(settings.getString(R.string.screen_system_setting_08));
		assertFalse(settings.isFinishing());
	}

	@Test
	public void logoutAsksToUnassignFirstThenEndsTheSession() throws Exception
	{
		// With unassignOnLogout the logout first asks about beds; yes to both dialogs returns to
		// login, ends the session and sets bed 1003's primary value on the server to 0.
		server.post("/settings?unassignOnLogout=true");
		AlertHistoryMenu menu = openMenu(logIn("nurse1", "Passw0rd!"));
		menu.findViewById(R.id.llLogOut).performClick();
		click(R.id.btnLogoutUnassignAllBedsYes);
		click(R.id.btnLogoutYes);
		assertEquals(LoginActivity.class.getName(), Screens.nextStarted(menu).getComponent().getClassName());
		assertEquals("", sessions());
		assertTrue(server.get("/state").contains("bed 1003 ICU-03 primary=0 "));

		// when the server no longer asks, the next user's logout keeps their beds
		server.post("/settings?unassignOnLogout=false");
		login.pause().resume();
		menu = openMenu(logIn("nurse3", "Passw0rd!"));
		menu.findViewById(R.id.llLogOut).performClick();
		// Only the logout dialog appears now; waitForTasks lets the logout call reach the server
		// before /state is read, and bed 1004 keeps primary=42.
		click(R.id.btnLogoutYes);
		Screens.nextStarted(menu);
		Screens.waitForTasks();
		assertEquals("", sessions());
		assertTrue(server.get("/state").contains("bed 1004 ICU-04 primary=42 "));
	}

	@Test
	public void demoUserLogsOut()
	{
		// The demo account is checked only by its empty sessionId and the return to the login
		// screen, not against server sessions.
		AlertHistoryMenu menu = openMenu(logIn("demo", "demo"));
		menu.findViewById(R.id.llLogOut).performClick();
		click(R.id.btnLogoutYes);
		assertEquals(LoginActivity.class.getName(), Screens.nextStarted(menu).getComponent().getClassName());
		assertEquals("", TorvevikAlertApplication.loginUser.sessionId);
	}

	@Test
	public void inactivityAsksToLogInAgainAndOtherCredentialsChangeTheUser() throws Exception
	{
		// With autoLogoutMinutes=1, one idle minute of looper time brings the re-login dialog,
		// found by its password field and filled with the current user.
		server.post("/settings?autoLogoutMinutes=1");
		AlertHistoryActivity list = logIn("nurse1", "Passw0rd!");
		minutesPass(1);
		android.app.Dialog again = Screens.dialogWith(R.id.txtPassword);
		assertEquals("nurse1", ((TextView) again.findViewById(R.id.txtUserId)).getText().toString());
		((TextView) again.findViewById(R.id.txtPassword)).setText("Passw0rd!");
		again.findViewById(R.id.btnLogin).performClick();
		// The same user's password closes the dialog and keeps the list open.
		assertFalse(again.isShowing());

		minutesPass(1);
		// Other credentials in the second dialog finish the list; its result and intent are passed
		// to the login screen by hand, which then starts a new list and leaves only nurse2's
		// session on the server.
		android.app.Dialog other = Screens.dialogWith(R.id.txtPassword);
		((TextView) other.findViewById(R.id.txtUserId)).setText("nurse2");
		((TextView) other.findViewById(R.id.txtPassword)).setText("Passw0rd!");
		other.findViewById(R.id.btnLogin).performClick();
		Screens.waitFor(list::isFinishing);
		shadowOf(login.get()).receiveResult(new Intent(login.get(), AlertHistoryActivity.class), shadowOf(list).getResultCode(),
				shadowOf(list).getResultIntent());
		assertEquals(AlertHistoryActivity.class.getName(), Screens.nextStarted(login.get()).getComponent().getClassName());
		assertEquals("user=nurse2 device=5001", sessions());
	}

	@Test
	public void inactivityCountsFromTheLastTouchAfterAnotherScreen() throws Exception
	{
		// Timeline: 30 s stopped, 20 s, a touch, 20 s, then 41 s. At the null check 70 s have
		// passed since login, 40 since resume and 20 since the touch, so the minute did not run
		// from login; the last step makes 61 s since the touch.
		server.post("/settings?autoLogoutMinutes=1");
		ActivityController<AlertHistoryActivity> list = openList("nurse1", "Passw0rd!");
		list.pause().stop(); // the menu is open for half a minute
		secondsPass(30);
		list.restart().start().resume();
		secondsPass(20);
		list.get().onUserInteraction();
		secondsPass(20);
		assertNull(Screens.dialogWith(R.id.txtPassword));
		secondsPass(41);
		assertTrue(Screens.dialogWith(R.id.txtPassword).isShowing());
	}

	@Test
	public void reLoginDialogShowsAgainWhenTheUserComesBackToTheApp() throws Exception
	{
		server.post("/settings?autoLogoutMinutes=1");
		ActivityController<AlertHistoryActivity> list = openList("nurse1", "Passw0rd!");
		// The dialog shown before the app is left must be found again after the list restarts.
		minutesPass(1);
		assertTrue(Screens.dialogWith(R.id.txtPassword).isShowing());
		list.pause().stop(); // the user leaves the app, and comes back
		list.restart().start().resume();
		assertNotNull(Screens.dialogWith(R.id.txtPassword));
	}

	@Test
	public void exitFromTheReLoginDialogLogsOutAndEndsTheApp() throws Exception
	{
		server.post("/settings?autoLogoutMinutes=1");
		AlertHistoryActivity list = logIn("nurse1", "Passw0rd!");
		minutesPass(1);
		// Cancel in the re-login dialog asks to exit; OK finishes the list and ends its server
		// session, and handing that result to the login screen makes exitStatus give -1.
		click(R.id.btnCancel);
		assertAlert(list.getString(R.string.app_information_alert_001));
		clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		Screens.waitFor(list::isFinishing);
		assertEquals("", sessions());
		assertEquals(Integer.valueOf(-1), Screens.exitStatus(() -> shadowOf(login.get()).receiveResult(
				new Intent(login.get(), AlertHistoryActivity.class), shadowOf(list).getResultCode(), null)));
	}

	@Test
	public void expiredSessionReturnsToLoginAndTheNextSessionStaysAndLogsOut() throws Exception
	{
		AlertHistoryActivity list = logIn("nurse1", "Passw0rd!");
		// The server expires the session without the app knowing; the next server call, made by
		// the "All" filter, shows the expiry message and OK finishes the list.
		server.post("/expire?user=nurse1");
		list.radioAll.performClick();
		assertAlert("User session has expired");
		clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());

		login.pause().resume();
		AlertHistoryActivity[] next = { null };
		// exitStatus gives null here: logging in again after an expiry must not end the app, and
		// the new list stays open and logs out normally.
		assertNull(Screens.exitStatus(() -> next[0] = logIn("nurse1", "Passw0rd!")));
		assertFalse(next[0].isFinishing());
		AlertHistoryMenu menu = openMenu(next[0]);
		menu.findViewById(R.id.llLogOut).performClick();
		click(R.id.btnLogoutYes);
		Screens.nextStarted(menu);
		assertEquals("", sessions());
	}

	@Test
	public void expiredSessionFoundByTheUnacknowledgedAlertDownloadLogsOut() throws Exception
	{
		ActivityController<AlertHistoryActivity> list = openList("nurse1", "Passw0rd!");
		// an alert's detail covers the list, whose own refresh pauses; the reminders' download goes on
		ListView rows = list.get().findViewById(R.id.listAlertHistory);
		// Clicking row 0 opens AlertDetailActivity; pausing the list then leaves only the
		// unacknowledged-alert download to meet the expiry.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Robolectric.buildActivity(AlertDetailActivity.class, Screens.nextStarted(list.get())).setup();
		list.pause();
		Screens.waitForTasks();
		server.post("/expire?user=nurse1");
		// isLogout is a static flag on AlertHistoryActivity that turns true once that download
		// sees the expired session.
		Screens.waitFor(() -> AlertHistoryActivity.isLogout);
		assertAlert("User session has expired");
	}

	@Test
	public void wifiLossLogsOutAfterItsTimeInEachSession() throws Exception
	{
		server.post("/settings?noWifiLogoutMinutes=1");
		NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
				NetworkInfo.State.DISCONNECTED);
		// Two rounds show the Wi-Fi timer works again after a logout: each broadcasts a
		// DISCONNECTED Wi-Fi NetworkInfo, and after one minute the list starts login and
		// waitForTasks lets the logout reach the server.
		for (int session = 1; session <= 2; session++)
		{
			AlertHistoryActivity list = logIn("nurse1", "Passw0rd!");
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
			minutesPass(1);
			assertEquals(LoginActivity.class.getName(), Screens.nextStarted(list).getComponent().getClassName());
			Screens.waitForTasks();
			assertEquals("", sessions());
		}
	}

	@Test
	@Config(shadows = Screens.BackCallsFinish.class)
	public void backOnTheLoginScreenAsksThenExitSavesConfigAndStopsThePushService()
	{
		logIn("nurse1", "Passw0rd!");
		login.pause().resume();
		// Set in memory only, so reading 3 back after exit shows the exit saved the settings.
		TorvevikAlertApplication.settings.dataDeletionDays = 3;
		login.get().onBackPressed();
		click(R.id.btnExitNo);
		assertFalse(login.get().isFinishing());

		login.get().onBackPressed();
		// Yes exits with -1, stops TorvevikPushClientService and leaves cleanUpThread null.
		assertEquals(Integer.valueOf(-1), Screens.exitStatus(() -> click(R.id.btnExitYes)));
		assertEquals(new ComponentName(login.get(), TorvevikPushClientService.class),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
		assertNull(TorvevikAlertApplication.cleanUpThread);
		// A new SystemSettings drops the in-memory 3, so the assertion passes only if
		// getSystemSetting loads the saved value.
		TorvevikAlertApplication.settings = new SystemSettings();
		new DataManager(login.get()).getSystemSetting();
		assertEquals(3, TorvevikAlertApplication.settings.dataDeletionDays);
	}
}
