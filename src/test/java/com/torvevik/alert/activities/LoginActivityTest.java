/*
 * Drives the login screen and the demo screens it leads to under Robolectric, with no server
 * involved. Each test calls Screens.resetApp first. It then builds every next activity by hand
 * from the intent the previous screen started, taps views, and checks visibility, dialog text or
 * list contents. The demo logins reach the alert list, and firstDetail goes on from that list to
 * one alert's detail screen.
 */
package com.torvevik.alert.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.torvevik.alert.R;
import com.torvevik.alert.Screens;
import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.entity.AlertInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	@Before
	public void setUp()
	{
		Screens.resetApp();
	}

	@Test
	public void launcherShowsLoginScreen()
	{
		// The manifest query must find LoginActivity as the first MAIN/LAUNCHER activity in the
		// package. found.get(0) throws if nothing matches, so an empty result also fails the test.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.torvevik.alert");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		assertEquals(LoginActivity.class.getName(), found.get(0).activityInfo.name);

		// setup() takes the activity through create, start and resume before the five login
		// controls are checked for VISIBLE.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		for (int id : new int[] { R.id.txtUserId, R.id.txtPassword, R.id.btnLogin, R.id.btnOption, R.id.tvLicenseAgreementLink })
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
	}

	@Test
	public void loginScreenOnlyBroughtToFrontCloses()
	{
		// FLAG_ACTIVITY_BROUGHT_TO_FRONT marks a launch that only reorders an existing task. Given
		// that flag, the login screen must finish itself during setup.
		Intent front = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, front).setup().get();
		assertTrue(login.isFinishing());
	}

	@Test
	public void emptyUserIdGivesItsMessage()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Only the password is typed, so the user ID is empty when Login is tapped. The message
		// dialog's txtMessage must then hold screen_login_02.
		Screens.type(login, R.id.txtPassword, "secret");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(login.getString(R.string.screen_login_02), Screens.dialogText(R.id.txtMessage));
	}

	@Test
	public void demoUserReachesAlertListWithDemoAlerts()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Screens.logIn(login, "demo", "demo");
		// Robolectric records a started activity but does not launch it, so the test builds
		// AlertHistoryActivity itself from this intent.
		Intent next = Screens.nextStarted(login);
		assertEquals(AlertHistoryActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<AlertHistoryActivity> controller = Robolectric.buildActivity(AlertHistoryActivity.class, next).setup();
		ListView list = controller.get().findViewById(R.id.listAlertHistory);
		// The list fills after setup, so the test waits for rows. The demo count must be positive
		// so that two empty lists cannot pass as equal.
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		int demoAlerts = TorvevikAlertApplication.demoData.doGetAlertList().size();
		assertTrue(demoAlerts > 0);
		assertEquals(demoAlerts, list.getAdapter().getCount());
	}

	@Test
	public void demoUnreadKeepsOnlyTheUnreadAlerts()
	{
		AlertHistoryActivity history = Screens.demoAlertList().get();
		ListView list = history.findViewById(R.id.listAlertHistory);
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		int all = list.getAdapter().getCount();
		AlertInfo first = (AlertInfo) list.getAdapter().getItem(0);
		// Clicking position 0 opens the first alert. The test waits until that alert reports
		// itself read before it filters.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // read it
		Screens.waitFor(first::isRead);
		history.findViewById(R.id.btnUnread).performClick();
		// The Unread filter must drop exactly the one read alert, so 5 demo alerts, for example,
		// leave 4. Every row left must report unread.
		Screens.waitFor(() -> list.getAdapter().getCount() == all - 1);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertTrue(!((AlertInfo) list.getAdapter().getItem(i)).isRead());
	}

	/** Taps the list's first alert and opens the detail screen it asks for. */
	private static AlertDetailActivity firstDetail(AlertHistoryActivity history)
	{
		ListView list = history.findViewById(R.id.listAlertHistory);
		// The tap needs the adapter filled. The detail screen is built from the intent the history
		// screen started in answer.
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return Robolectric.buildActivity(AlertDetailActivity.class, Screens.nextStarted(history)).setup().get();
	}

	@Test
	public void demoAlertOpensAndEscalates()
	{
		AlertHistoryActivity history = Screens.demoAlertList().get();
		AlertDetailActivity detail = firstDetail(history);
		// The tap stores the chosen alert in the static AlertHistoryActivity.selectedAlert. The
		// reason label must contain that alert's alertReason.
		AlertInfo first = AlertHistoryActivity.selectedAlert;
		assertTrue(((TextView) detail.findViewById(R.id.lblReasonDetial)).getText().toString().contains(first.alertReason));

		assertEquals(View.VISIBLE, detail.findViewById(R.id.btnEscalate).getVisibility());
		detail.findViewById(R.id.btnEscalate).performClick();
		// Escalate starts EscalateActivity. Confirming there puts screen_alert_detail_03 in the
		// message dialog.
		EscalateActivity escalate = Robolectric.buildActivity(EscalateActivity.class, Screens.nextStarted(detail)).setup().get();
		escalate.findViewById(R.id.btnEscalateOk).performClick();
		assertEquals(detail.getString(R.string.screen_alert_detail_03), Screens.dialogText(R.id.txtMessage));
	}

	@Test
	public void demoPhysicianIsOfferedNoEscalation()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The demoPhysician login reaches the same list, but its detail screen must hide Escalate
		// entirely (GONE, not INVISIBLE).
		AlertDetailActivity detail = firstDetail(Screens.alertList(login, "demoPhysician", "demoPhysician").get());
		assertEquals(View.GONE, detail.findViewById(R.id.btnEscalate).getVisibility());
	}
}
