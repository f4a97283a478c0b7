/*
 * Tests forwarding and shift handover with the app logged in as one user, while the test itself
 * acts as a second device by calling the StandInServer's SOAP methods and its push polling
 * endpoint directly. In a typical flow, otherDevice logs the second user in and returns its
 * session id, and logIn brings the app to the alert list. Then ask walks from the menu to the user
 * list and confirms, and pushTo reads what the server queued for the other device. The test
 * answers with a SOAP accept or decline and checks the popup the app starts. Results are read from
 * popup texts, AlertHistoryActivity.isLogout and lines of the server's /state dump.
 */
package com.torvevik.alert.activities;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.R;
import com.torvevik.alert.Screens;
import com.torvevik.alert.StandInServer;
import com.torvevik.alert.entity.ForwardUserInfo;
import com.torvevik.alert.services.TorvevikPushClientService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Forwarding and shift handover between two users, each on a device of their own, on one stand-in
 * server. The app keeps its session in static fields, so in a test it is one user's device; the
 * test plays the other user's device with the SOAP and push requests that user's app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardHandoverTest
{
	/**
	 * Started fresh in setUp for each test and closed in tearDown, so settings posted by one test
	 * do not reach the next.
	 */
	private StandInServer server;
	/**
	 * Stays null unless logIn was asked to start push, which is why tearDown checks it before
	 * stopping the service.
	 */
	private ServiceController<TorvevikPushClientService> push;

	@Before
	public void setUp() throws Exception
	{
		server = Screens.resetAppAndStartStandIn();
	}

	@After
	public void tearDown()
	{
		if (push != null)
			Screens.stopPushService(push);
		Screens.resetApp();
		server.close();
	}

	/** The app logs in on this device, its push service running or not, and shows the alert list. */
	private AlertHistoryActivity logIn(String user, int device, boolean withPush)
	{
		if (withPush)
			push = Screens.hostPushService();
		// The demo user logs in with its own name as the password; every other user uses the
		// shared test password.
		return Screens.alertList(Screens.loginScreen(server, device).get(), user, user.equals("demo") ? user : "Passw0rd!").get();
	}

	/** Menu → the item with this id; answers the screen it opens. */
	private static <T extends Activity> T open(AlertHistoryActivity alerts, int item, Class<T> screen)
	{
		alerts.findViewById(R.id.ibMenu).performClick();
		// The menu tap only records an intent, so the menu activity is built from it and the
		// chosen item's screen is built the same way.
		AlertHistoryMenu menu = Robolectric.buildActivity(AlertHistoryMenu.class, Screens.nextStarted(alerts)).setup().get();
		menu.findViewById(item).performClick();
		return Robolectric.buildActivity(screen, Screens.nextStarted(menu)).setup().get();
	}

	/** Menu → Forwarding or Shift Handover, taps the user's row, then Forward / Handover and Yes. */
	private static <T extends MainActivity> T ask(AlertHistoryActivity alerts, Class<T> screen, String name)
	{
		boolean forward = screen == ForwardListActivity.class;
		T shown = open(alerts, forward ? R.id.llForwarding : R.id.llShiftHandover, screen);
		ListView users = shown.findViewById(forward ? R.id.lvForward : R.id.lvShiftHandover);
		// Waits until every adapter item has a laid-out child, because the tapped row's view is
		// needed below for the tick check.
		Screens.waitFor(() -> users.getAdapter() != null && users.getChildCount() == users.getAdapter().getCount() && users.getChildCount() > 0);
		int row = 0;
		// There is no end check, so the named user must be in the list.
		while (!((ForwardUserInfo) users.getAdapter().getItem(row)).forwardUserName.equals(name))
			row++;
		View tapped = users.getChildAt(row);
		// Three taps select the user, clear the selection and select it again. An odd count leaves
		// the row ticked, which the next two lines confirm along with the visible action button.
		for (int tap = 0; tap < 3; tap++) // picks, drops and picks the user again
			users.performItemClick(tapped, row, row);
		assertEquals(View.VISIBLE, tapped.findViewById(forward ? R.id.ivForwardChecked : R.id.ivHandoverChecked).getVisibility());
		assertEquals(View.VISIBLE, shown.findViewById(forward ? R.id.btnForward : R.id.btnHandover).getVisibility());
		askAgain(shown);
		return shown;
	}

	/** Forward / Handover and Yes on the screen's selected user; waits until the reply is handled. */
	private static void askAgain(MainActivity screen)
	{
		boolean forward = screen instanceof ForwardListActivity;
		screen.findViewById(forward ? R.id.btnForward : R.id.btnHandover).performClick();
		click(forward ? R.id.btnforwardCofirmYes : R.id.btnhandoverCofirmYes);
		// Waiting for the screen's progress dialog to close means the server's reply to Yes has
		// been handled before the test continues.
		Screens.waitFor(() -> !screen.progressDialog.isShowing());
	}

	private static void click(int id)
	{
		// The confirmation dialog may not exist yet right after the button click, so it is looked
		// up again once present.
		Screens.waitFor(() -> Screens.dialogWith(id) != null);
		Screens.dialogWith(id).findViewById(id).performClick();
	}

	/** The popup the app started next, as shown. */
	private static <T extends Activity> T popup(Activity from, Class<T> screen)
	{
		return Robolectric.buildActivity(screen, Screens.nextStarted(from)).setup().get();
	}

	private static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString().trim();
	}

	/** The other user's device logs in over SOAP; answers its session id. */
	private String otherDevice(String user, int device) throws Exception
	{
		// The non-greedy group takes the content of the first SessionID element in the SOAP reply.
		Matcher id = Pattern.compile("<SessionID>(.*?)</SessionID>")
				.matcher(server.soap("AuthenticateMobileUser", "UserName", user, "Password", "Passw0rd!", "DeviceNumber", "" + device));
		assertTrue(id.find());
		return id.group(1);
	}

	/** The next push message to the device, as its push service polls for it. */
	private String pushTo(int device) throws Exception
	{
		String message = "";
		// Polls up to ten times and stops at the first non-empty reply. If all ten are empty, an
		// empty string is returned.
		for (int i = 0; i < 10 && message.isEmpty(); i++)
			message = server.post("/TorvevikPushServer/PushServer.ashx?op=2&DeviceUniqueID=" + device);
		return message;
	}

	@Test
	public void forwardAcceptedOnTheOtherDeviceLogsTheForwarderOut() throws Exception
	{
		String bob = otherDevice("nurse2", 5002);
		AlertHistoryActivity alerts = logIn("nurse1", 5001, true);
		ask(alerts, ForwardListActivity.class, "Bob Ray");
		// The app's request reaches the other device as a REQUEST push carrying the requester's
		// user id, 40.
		assertTrue(pushTo(5002).contains("$TASK=REQUEST$NOTIFICATIONCOUNT=1$USERID=40|$MESSAGE= Ann Lee wants to forward"));
		// The other device accepts and then records the forwarding from 40 to 41, as two separate
		// SOAP calls.
		server.soap("SendForwardingRequest", "sessionId", bob, "ToUserId", "40", "task", "Accept");
		server.soap("UpdateForwardingDetails", "SessionId", bob, "UserId", "40", "Forwardings", "41");

		ForwardPopupActivity accepted = popup(alerts, ForwardPopupActivity.class);
		assertEquals("bob ray has accepted your forwarding request", text(accepted, R.id.lblMessage));
		accepted.findViewById(R.id.btnView).performClick();
		// Accepting logs the forwarder out. The server's state then drops the session, while the
		// recorded forwarding remains.
		assertTrue(AlertHistoryActivity.isLogout);
		Screens.waitFor(() -> !state().contains("user=nurse1"));
		assertTrue(state().contains("forward nurse1 -> 41"));
	}

	@Test
	public void forwardRequestIsAcceptedOnTheTargetsDevice() throws Exception
	{
		AlertHistoryActivity alerts = logIn("nurse2", 5002, true);
		String ann = otherDevice("nurse1", 5001);
		server.soap("SendForwardingRequest", "sessionId", ann, "ToUserId", "41", "task", "REQUEST");

		ForwardConfirmationPopup asked = popup(alerts, ForwardConfirmationPopup.class);
		assertEquals("ann lee wants to forward the alarms to you", text(asked, R.id.forwardConfirmMessage));
		asked.findViewById(R.id.btnforwardCofirmYes).performClick();
		Screens.waitFor(asked::isFinishing);
		assertTrue(state().contains("forward nurse1 -> 41"));
		assertTrue(pushTo(5001).contains("$TASK=ACCEPT$NOTIFICATIONCOUNT=1$USERID=41|$MESSAGE= Bob Ray has accepted"));
	}

	@Test
	public void firstOfTwoForwardRequestsAnswersItsOwnRequester() throws Exception
	{
		AlertHistoryActivity alerts = logIn("nurse2", 5002, true);
		server.soap("SendForwardingRequest", "sessionId", otherDevice("nurse1", 5001), "ToUserId", "41", "task", "REQUEST");
		ForwardConfirmationPopup first = popup(alerts, ForwardConfirmationPopup.class);
		// A second request arrives before the first is answered. Yes on the first popup must
		// forward only the first requester.
		server.soap("SendForwardingRequest", "sessionId", otherDevice("nurse3", 5003), "ToUserId", "41", "task", "REQUEST");
		ForwardConfirmationPopup second = popup(alerts, ForwardConfirmationPopup.class);
		assertEquals("cora moss wants to forward the alarms to you", text(second, R.id.forwardConfirmMessage));

		first.findViewById(R.id.btnforwardCofirmYes).performClick();
		Screens.waitFor(first::isFinishing);
		assertTrue(state().contains("forward nurse1 -> 41"));
		assertFalse(state().contains("forward nurse3"));
	}

	@Test
	public void forwardAcceptThatFailsSaysSoAndStays() throws Exception
	{
		AlertHistoryActivity alerts = logIn("nurse2", 5002, true);
		server.soap("SendForwardingRequest", "sessionId", otherDevice("nurse1", 5001), "ToUserId", "41", "task", "REQUEST");
		ForwardConfirmationPopup asked = popup(alerts, ForwardConfirmationPopup.class);
		server.close(); // the answer to Yes is neither SUCCESS nor TIMEOUT

		asked.findViewById(R.id.btnforwardCofirmYes).performClick();
		// The failure is shown in a message dialog, and the confirmation popup stays open.
		assertEquals("Forwarding has been failed", Screens.dialogText(R.id.txtMessage));
		assertFalse(asked.isFinishing());
	}

	@Test
	public void forwardDeclinedThenTimedOut() throws Exception
	{
		// A short forwarding timeout lets the unanswered second request below time out within the
		// test.
		server.post("/settings?forwardTimeout=3");
		String bob = otherDevice("nurse2", 5002);
		AlertHistoryActivity alerts = logIn("nurse1", 5001, true);
		ForwardListActivity forward = ask(alerts, ForwardListActivity.class, "Bob Ray");
		// Reads the request push sent to the other device without checking it.
		pushTo(5002);
		server.soap("SendForwardingRequest", "sessionId", bob, "ToUserId", "40", "task", "Decline");
		ForwardPopupActivity declined = popup(alerts, ForwardPopupActivity.class);
		assertEquals("bob ray has declined your forwarding request", text(declined, R.id.lblMessage));
		declined.findViewById(R.id.btnView).performClick();

		// The request is sent again and never answered, so the timeout popup is started from the
		// forward screen rather than the alert list.
		askAgain(forward);
		ForwardPopupActivity timedOut = popup(forward, ForwardPopupActivity.class);
		assertEquals("bob ray did not respond to the forwarding request", text(timedOut, R.id.lblMessage));
		timedOut.findViewById(R.id.btnView).performClick();
		// After the timeout the user stays logged in, the Forward button is still offered, and the
		// server records no forwarding.
		assertFalse(AlertHistoryActivity.isLogout);
		assertEquals(View.VISIBLE, forward.findViewById(R.id.btnForward).getVisibility());
		assertFalse(state().contains("forward nurse1"));
	}

	@Test
	public void forwardingSwitchedOffByTheServerGivesItsMessage() throws Exception
	{
		server.post("/settings?forwarding=false");
		AlertHistoryActivity alerts = logIn("nurse1", 5001, false);
		alerts.findViewById(R.id.ibMenu).performClick();
		AlertHistoryMenu menu = Robolectric.buildActivity(AlertHistoryMenu.class, Screens.nextStarted(alerts)).setup().get();
		menu.findViewById(R.id.llForwarding).performClick();
		assertEquals(menu.getString(R.string.forwarding_disabled), Screens.dialogText(R.id.txtMessage));
	}

	@Test
	public void nobodyElseOnlineGivesItsMessageAndOkLeaves()
	{
		AlertHistoryActivity alerts = logIn("nurse1", 5001, false);
		ForwardListActivity forward = open(alerts, R.id.llForwarding, ForwardListActivity.class);
		// The text is trimmed here before comparing; the handover message below is compared as it
		// is.
		assertEquals(forward.getString(R.string.no_online_users_available), Screens.dialogText(R.id.txtMessage).trim());
		click(R.id.messageOk);
		assertTrue(forward.isFinishing());

		ShiftHandoverActivity handover = open(alerts, R.id.llShiftHandover, ShiftHandoverActivity.class);
		assertEquals(handover.getString(R.string.no_online_users_available), Screens.dialogText(R.id.txtMessage));
		click(R.id.messageOk);
		assertTrue(handover.isFinishing());
	}

	@Test
	public void loginWhileForwardedCancelsTheForwardingAndGoesIn() throws Exception
	{
		// A forwarding from user 40 is recorded through the other device's session before the app
		// logs in.
		server.soap("UpdateForwardingDetails", "SessionId", otherDevice("nurse2", 5002), "UserId", "40", "Forwardings", "41");
		LoginActivity login = Screens.loginScreen(server, 5001).get();
		Screens.logIn(login, "nurse1", "Passw0rd!");
		assertEquals(login.getString(R.string.login_screen_forward_confirmation), Screens.dialogText(R.id.forwardedConfirmMessage));
		click(R.id.btnforwardedCofirmYes);
		// After Yes, the login screen goes on to the alert list. The server drops the forwarding
		// and tells the other device by push.
		assertEquals(AlertHistoryActivity.class.getName(), Screens.nextStarted(login).getComponent().getClassName());
		assertFalse(state().contains("forward nurse1"));
		assertTrue(pushTo(5002).contains("Ann Lee has taken back the alarms forwarded to you"));
	}

	@Test
	public void handoverAcceptedSeenByPollingLogsTheUserOut() throws Exception
	{
		server.post("/settings?forwardTimeout=3");
		String bob = otherDevice("nurse2", 5002);
		// Logged in without the push service, so the acceptance reaches the app through its own
		// polling, and the popup is started from the handover screen.
		AlertHistoryActivity alerts = logIn("nurse1", 5001, false);
		ShiftHandoverActivity handover = ask(alerts, ShiftHandoverActivity.class, "Bob Ray");
		assertTrue(pushTo(5002).contains("$TASK=HANDOVER_REQUEST$NOTIFICATIONCOUNT=1$USERID=40|$MESSAGE= Ann Lee wants to hand"));
		server.soap("ProcessRequest", "sessionId", bob, "ToUserId", "40", "task", "HANDOVER_ACCEPT");

		ShiftHandoverPopupActivity accepted = popup(handover, ShiftHandoverPopupActivity.class);
		assertEquals("Request Accepted", text(accepted, R.id.lblMessage));
		accepted.findViewById(R.id.btnView).performClick();
		assertTrue(AlertHistoryActivity.isLogout);
		Screens.waitFor(() -> !state().contains("user=nurse1"));
		// The bed's primary user moves from 40 to 41 once the handover is accepted.
		assertTrue(state().contains("bed 1003 ICU-03 primary=41"));
	}

	@Test
	public void handoverAcceptedAfterTheUserIsTappedAgainStillLogsOut() throws Exception
	{
		server.post("/settings?forwardTimeout=3");
		String bob = otherDevice("nurse2", 5002);
		AlertHistoryActivity alerts = logIn("nurse1", 5001, false);
		ShiftHandoverActivity handover = ask(alerts, ShiftHandoverActivity.class, "Bob Ray");
		ListView users = handover.findViewById(R.id.lvShiftHandover);
		// The only online user is row 0. Tapping it again while the request is pending must not
		// stop the later acceptance from logging the user out.
		users.performItemClick(users.getChildAt(0), 0, 0); // Bob, the only one online, tapped again while waiting
		server.soap("ProcessRequest", "sessionId", bob, "ToUserId", "40", "task", "HANDOVER_ACCEPT");

		ShiftHandoverPopupActivity accepted = popup(handover, ShiftHandoverPopupActivity.class);
		assertEquals("Request Accepted", text(accepted, R.id.lblMessage));
		accepted.findViewById(R.id.btnView).performClick();
		assertTrue(AlertHistoryActivity.isLogout);
	}

	@Test
	public void handoverRequestIsAcceptedOnTheTargetsDevice() throws Exception
	{
		AlertHistoryActivity alerts = logIn("nurse2", 5002, true);
		server.soap("ProcessRequest", "sessionId", otherDevice("nurse1", 5001), "ToUserId", "41", "task", "HANDOVER_REQUEST");

		ShiftHandoverConfirmationPopup asked = popup(alerts, ShiftHandoverConfirmationPopup.class);
		assertEquals("ann lee wants to hand the shift over to you", text(asked, R.id.handoverConfirmMessage));
		asked.findViewById(R.id.btnhandoverCofirmYes).performClick();
		Screens.waitFor(asked::isFinishing);
		assertTrue(state().contains("bed 1003 ICU-03 primary=41"));
		assertTrue(pushTo(5001).contains("$TASK=HANDOVER_ACCEPT$NOTIFICATIONCOUNT=1$USERID=41|$MESSAGE= Bob Ray has accepted"));
	}

	@Test
	public void handoverDeclinedThenTimedOut() throws Exception
	{
		server.post("/settings?forwardTimeout=3");
		String bob = otherDevice("nurse2", 5002);
		AlertHistoryActivity alerts = logIn("nurse1", 5001, true);
		ShiftHandoverActivity handover = ask(alerts, ShiftHandoverActivity.class, "Bob Ray");
		pushTo(5002);
		server.soap("ProcessRequest", "sessionId", bob, "ToUserId", "40", "task", "HANDOVER_DECLINE");
		ShiftHandoverPopupActivity declined = popup(alerts, ShiftHandoverPopupActivity.class);
		assertEquals("bob ray has declined your handover request", text(declined, R.id.lblMessage));
		declined.findViewById(R.id.btnView).performClick();

		askAgain(handover);
		ShiftHandoverPopupActivity timedOut = popup(handover, ShiftHandoverPopupActivity.class);
		assertEquals("Bob Ray did not respond to the handover request", text(timedOut, R.id.lblMessage));
		timedOut.findViewById(R.id.btnView).performClick();
		assertFalse(AlertHistoryActivity.isLogout);
		assertEquals(View.VISIBLE, handover.findViewById(R.id.btnHandover).getVisibility());
		// The bed's primary user stays 40 after the decline and the timeout.
		assertTrue(state().contains("bed 1003 ICU-03 primary=40"));
	}

	@Test
	public void demoUserForwardsAndHandsOver()
	{
		// No other device acts here: the demo flow reports acceptance of both requests on its own,
		// as message dialogs.
		AlertHistoryActivity alerts = logIn("demo", 5001, false);
		ask(alerts, ForwardListActivity.class, "Steven Anderson");
		assertEquals("Steven Anderson has accepted the forwarding request", Screens.dialogText(R.id.txtMessage));
		ask(alerts, ShiftHandoverActivity.class, "Mark Lewis");
		assertEquals("Mark Lewis has accepted the handover", Screens.dialogText(R.id.txtMessage));
	}

	private String state()
	{
		try
		{
			// Exceptions are rethrown as AssertionError, so the lambdas passed to waitFor can call
			// this without a throws clause.
			return server.get("/state");
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
