/*
 * Exercises the login screen and the screens it opens against a StandInServer over the network.
 * Each test gets a fresh server from Screens.resetAppAndStartStandIn, and tearDown closes it.
 * Screens.loginScreen points the app at that server with a device number. Tests then log in,
 * follow started intents into the next activity, and read TorvevikAlertApplication.settings, the
 * static settings object that several screens write directly. To prove a value was stored, a test
 * replaces settings with a blank SystemSettings and reloads it through
 * DataManager.getSystemSetting. The helper choose opens the options dialog and taps one button,
 * and bedsListed opens the alert list and collects each row's bed name in list order.
 */
package com.torvevik.alert.activities;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.R;
import com.torvevik.alert.Screens;
import com.torvevik.alert.StandInServer;
import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.SystemSettings;
import com.torvevik.alert.util.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The login screen's jobs against the stand-in alert server. */
@RunWith(RobolectricTestRunner.class)
public class LoginServerTest
{
	/**
	 * Set anew before each test and closed after it.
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
		// Null is passed because these tests start no push service.
		Screens.resetAppAndClose(null, server);
	}

	private static void choose(LoginActivity login, int option)
	{
		login.findViewById(R.id.btnOption).performClick();
		// Screens.dialogWith finds the open dialog that contains the given view id, so the
		// option's own id locates the dialog holding it.
		Screens.dialogWith(option).findViewById(option).performClick();
	}

	private static List<String> bedsListed(Intent alertList)
	{
		ListView list = Robolectric.buildActivity(AlertHistoryActivity.class, alertList).setup().get().findViewById(R.id.listAlertHistory);
		// The list loads asynchronously, so the test waits for at least one row before reading
		// every item's patient.bedName.
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		List<String> beds = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			beds.add(((AlertInfo) list.getAdapter().getItem(i)).patient.bedName);
		return beds;
	}

	@Test
	public void liveUserLandsOnAlertsOfTheirBeds()
	{
		LoginActivity login = Screens.loginScreen(server, 5001).get();
		Screens.logIn(login, "nurse1", "Passw0rd!");
		Intent next = Screens.nextStarted(login);
		assertEquals(AlertHistoryActivity.class.getName(), next.getComponent().getClassName());
		// the server's alert settings (Version 2) replaced the bundled ones (Version 1)
		TorvevikAlertApplication.settings.alertXMLVersion = 0;
		// Zeroing the version first means the 2 read back must come from getAlertSetting, not from
		// a value left over from login.
		new DataManager(login).getAlertSetting();
		assertEquals(2, TorvevikAlertApplication.settings.alertXMLVersion);
		// Only beds tied to this user appear, in the order the list shows them.
		assertEquals(List.of("ICU-01", "CARD-02", "ICU-03"), bedsListed(next));
	}

	@Test
	public void wrongPasswordGivesItsMessage()
	{
		LoginActivity login = Screens.loginScreen(server, 5001).get();
		// A refused password must give screen_login_04, not a start of the alert list.
		Screens.logIn(login, "nurse1", "wrong");
		assertEquals(login.getString(R.string.screen_login_04), Screens.dialogText(R.id.txtMessage));
	}

	@Test
	public void temporaryPasswordIsChangedThenUserGoesIn()
	{
		LoginActivity login = Screens.loginScreen(server, 5001).get();
		Screens.logIn(login, "nurse4", "Temp1234");
		// The change-password dialog appears asynchronously after the temporary login, so the test
		// waits for it. The new password is entered twice to match and then saved.
		Screens.waitFor(() -> Screens.dialogWith(R.id.txbNewPassword) != null);
		android.app.Dialog change = Screens.dialogWith(R.id.txbNewPassword);
		((EditText) change.findViewById(R.id.txbNewPassword)).setText("Fresh123");
		((EditText) change.findViewById(R.id.txbConfirmPassword)).setText("Fresh123");
		change.findViewById(R.id.btnSavePassword).performClick();
		assertEquals(AlertHistoryActivity.class.getName(), Screens.nextStarted(login).getComponent().getClassName());

		// Logging in again with the new password proves the server stored the change.
		Screens.logIn(login, "nurse4", "Fresh123");
		assertEquals(AlertHistoryActivity.class.getName(), Screens.nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void unregisteredDeviceRegistersAndThenLogsIn()
	{
		LoginActivity login = Screens.loginScreen(server, 5001).get();
		// A deviceID of 0 makes login answer with screen_login_08. Pressing OK on that message
		// starts DeviceRegistrationActivity.
		TorvevikAlertApplication.settings.deviceID = 0;
		Screens.logIn(login, "nurse1", "Passw0rd!");
		assertEquals(login.getString(R.string.screen_login_08), Screens.dialogText(R.id.txtMessage));
		Screens.dialogWith(R.id.messageOk).findViewById(R.id.messageOk).performClick();
		Intent registration = Screens.nextStarted(login);
		assertEquals(DeviceRegistrationActivity.class.getName(), registration.getComponent().getClassName());

		DeviceRegistrationActivity device = Robolectric.buildActivity(DeviceRegistrationActivity.class, registration).setup().get();
		// The server refuses the first number with screen_device_registration_02 and accepts the
		// second. Acceptance is seen when settings.deviceID becomes 5005.
		Screens.type(device, R.id.txtDeviceId, "1234");
		device.findViewById(R.id.btnRegister).performClick();
		assertEquals(device.getString(R.string.screen_device_registration_02), Screens.dialogText(R.id.txtMessage));

		Screens.type(device, R.id.txtDeviceId, "5005");
		device.findViewById(R.id.btnRegister).performClick();
		Screens.waitFor(() -> TorvevikAlertApplication.settings.deviceID == 5005);
		assertEquals(device.getString(R.string.screen_device_registration_07), Screens.dialogText(R.id.txtMessage));

		// the number was saved in Config: a fresh start reads it back
		TorvevikAlertApplication.settings = new SystemSettings();
		// Reloading into a blank SystemSettings shows the number was persisted. The login that
		// follows succeeds with it.
		new DataManager(login).getSystemSetting();
		assertEquals(5005, TorvevikAlertApplication.settings.deviceID);
		Screens.logIn(login, "nurse1", "Passw0rd!");
		assertEquals(AlertHistoryActivity.class.getName(), Screens.nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void changeServerAsksTheMasterPasswordAndSavesHostPortAndSsl()
	{
		LoginActivity login = Screens.loginScreen(server, 5001).get();
		// Change Server and its confirmation lead to MasterPasswordActivity. A wrong entry there
		// gives "Invalid Server Password", and the right one starts ChangeServerIpActivity.
		choose(login, R.id.btnChangeServer);
		Screens.dialogWith(R.id.btnChangeServerOk).findViewById(R.id.btnChangeServerOk).performClick();
		Intent master = Screens.nextStarted(login);
		assertEquals(MasterPasswordActivity.class.getName(), master.getComponent().getClassName());

		MasterPasswordActivity password = Robolectric.buildActivity(MasterPasswordActivity.class, master).setup().get();
		Screens.type(password, R.id.txtMasterPassword, "guess");
		password.findViewById(R.id.btnMasterPasswordOk).performClick();
		assertEquals("Invalid Server Password", Screens.dialogText(R.id.txtMessage));
		Screens.type(password, R.id.txtMasterPassword, "master");
		password.findViewById(R.id.btnMasterPasswordOk).performClick();
		Intent change = Screens.nextStarted(password);
		assertEquals(ChangeServerIpActivity.class.getName(), change.getComponent().getClassName());

		ChangeServerIpActivity screen = Robolectric.buildActivity(ChangeServerIpActivity.class, change).setup().get();
		assertEquals("127.0.0.1", ((TextView) screen.findViewById(R.id.txtServerIp)).getText().toString());
		assertEquals("" + server.port, ((TextView) screen.findViewById(R.id.txtPort)).getText().toString());
		CheckBox ssl = screen.findViewById(R.id.chkbxSsl);
		// Ticking the SSL box writes settings.ssl at once, before Save is pressed.
		ssl.setChecked(true);
		assertTrue(TorvevikAlertApplication.settings.ssl);
		ssl.setChecked(false);
		assertFalse(TorvevikAlertApplication.settings.ssl);
		// Only the host is retyped. Save returns to the login screen.
		Screens.type(screen, R.id.txtServerIp, "localhost");
		screen.findViewById(R.id.btnChangeServerSave).performClick();
		assertEquals(LoginActivity.class.getName(), Screens.nextStarted(screen).getComponent().getClassName());

		TorvevikAlertApplication.settings = new SystemSettings();
		new DataManager(login).getSystemSetting();
		// The stored address joins host and port with a colon, e.g. "localhost:" + server.port,
		// and SSL stays off.
		assertEquals("localhost:" + server.port, TorvevikAlertApplication.settings.ipAddress);
		assertFalse(TorvevikAlertApplication.settings.ssl);
		// The settings were just rebuilt from storage, so deviceID is set again to 5001 before
		// logging in.
		TorvevikAlertApplication.settings.deviceID = 5001;
		Screens.logIn(login, "nurse1", "Passw0rd!");
		assertEquals(AlertHistoryActivity.class.getName(), Screens.nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void changeServerSavesANewPortOnTheSameHostAndAMessageKeepsTheHost() throws Exception
	{
		// The second server is closed by try-with-resources even when an assertion fails.
		try (StandInServer other = new StandInServer())
		{
			LoginActivity login = Screens.loginScreen(server, 5001).get();
			// ChangeServerIpActivity is built directly, without the master password step. Port "0"
			// is refused with "Invalid Port".
			ChangeServerIpActivity screen = Robolectric.buildActivity(ChangeServerIpActivity.class).setup().get();
			Screens.type(screen, R.id.txtPort, "0");
			screen.findViewById(R.id.btnChangeServerSave).performClick();
			assertEquals("Invalid Port", Screens.dialogText(R.id.txtMessage));
			Screens.dialogWith(R.id.messageOk).findViewById(R.id.messageOk).performClick();
			// After OK, both fields still show the old host and port.
			assertEquals("127.0.0.1", ((TextView) screen.findViewById(R.id.txtServerIp)).getText().toString());
			assertEquals("" + server.port, ((TextView) screen.findViewById(R.id.txtPort)).getText().toString());

			// Saving a port on the same host stores other.address(). The next login reaches the
			// second server, whose /state then records user=nurse1.
			Screens.type(screen, R.id.txtPort, "" + other.port);
			screen.findViewById(R.id.btnChangeServerSave).performClick();
			assertEquals(LoginActivity.class.getName(), Screens.nextStarted(screen).getComponent().getClassName());
			assertEquals(other.address(), TorvevikAlertApplication.settings.ipAddress);
			Screens.logIn(login, "nurse1", "Passw0rd!");
			Screens.nextStarted(login);
			assertTrue(other.get("/state").contains("user=nurse1"));
		}
	}

	@Test
	public void cancelledServerChangeKeepsTheAddress()
	{
		// The returned controller is unused; the call only points the settings at the server.
		// Cancel must leave ipAddress unchanged.
		Screens.loginScreen(server, 5001);
		ChangeServerIpActivity screen = Robolectric.buildActivity(ChangeServerIpActivity.class).setup().get();
		screen.findViewById(R.id.btnChangeServerCancel).performClick();
		assertEquals(server.address(), TorvevikAlertApplication.settings.ipAddress);
	}

	@Test
	public void changeServerRefusesAPortTooLongForANumberAndCancelUndoesTheSslTick()
	{
		Screens.loginScreen(server, 5001);
		ChangeServerIpActivity screen = Robolectric.buildActivity(ChangeServerIpActivity.class).setup().get();
		// Eleven digits exceed Integer.MAX_VALUE (2147483647), so the value cannot fit an int. The
		// screen must still answer with "Invalid Port".
		Screens.type(screen, R.id.txtPort, "99999999999");
		screen.findViewById(R.id.btnChangeServerSave).performClick();
		assertEquals("Invalid Port", Screens.dialogText(R.id.txtMessage));
		Screens.dialogWith(R.id.messageOk).findViewById(R.id.messageOk).performClick();

		((CheckBox) screen.findViewById(R.id.chkbxSsl)).setChecked(true);
		screen.findViewById(R.id.btnChangeServerCancel).performClick();
		assertFalse(TorvevikAlertApplication.settings.ssl);
	}

	@Test
	public void pingAsksTheServerAfterADemoSession()
	{
		ActivityController<LoginActivity> controller = Screens.loginScreen(server, 5001);
		LoginActivity login = controller.get();
		Screens.logIn(login, "demo", "demo");
		Screens.nextStarted(login);
		// Pausing and resuming stands for returning to the login screen after the demo list. Ping
		// must then contact the real server.
		controller.pause().resume(); // the demo session ended: back on the login screen

		choose(login, R.id.btnPingServer);
		assertEquals("Connection to server successful", Screens.dialogText(R.id.pingServerMessage));
		server.close();
		// Once the server is closed, the message changes asynchronously, so the test waits for it
		// to differ before checking the failure prefix.
		choose(login, R.id.btnPingServer);
		Screens.waitFor(() -> !"Connection to server successful".equals(Screens.dialogText(R.id.pingServerMessage)));
		assertTrue(Screens.dialogText(R.id.pingServerMessage).startsWith("Connection to server failed"));
	}

	@Test
	public void aboutShowsDeviceAndVersion()
	{
		LoginActivity login = Screens.loginScreen(server, 5001).get();
		choose(login, R.id.btnAbout);
		// The About lines end with the device number given to loginScreen and with the app_version
		// string.
		assertTrue(Screens.dialogText(R.id.aboutDeviceId).endsWith(" 5001"));
		assertTrue(Screens.dialogText(R.id.aboutVersion).endsWith(" " + login.getString(R.string.app_version)));
	}

	@Test
	public void licenceLinkShowsTheTerms()
	{
		LoginActivity login = Screens.loginScreen(server, 5001).get();
		login.findViewById(R.id.tvLicenseAgreementLink).performClick();
		Intent terms = Screens.nextStarted(login);
		LicenseAgreementActivity licence = Robolectric.buildActivity(LicenseAgreementActivity.class, terms).setup().get();
		// More than 100 characters shows that the agreement text was actually loaded.
		assertTrue(((TextView) licence.findViewById(R.id.tvAgreement)).getText().length() > 100);
	}
}
