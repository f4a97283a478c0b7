package com.torvevik.alert.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;

import com.torvevik.alert.R;
import com.torvevik.alert.Screens;
import com.torvevik.alert.TorvevikAlertApplication;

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
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.torvevik.alert");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		assertEquals(LoginActivity.class.getName(), found.get(0).activityInfo.name);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		for (int id : new int[] { R.id.txtUserId, R.id.txtPassword, R.id.btnLogin, R.id.btnOption, R.id.tvLicenseAgreementLink })
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
	}

	@Test
	public void emptyUserIdGivesItsMessage()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Screens.type(login, R.id.txtPassword, "secret");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(login.getString(R.string.screen_login_02), Screens.dialogText(R.id.txtMessage));
	}

	@Test
	public void demoUserReachesAlertListWithDemoAlerts()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Screens.type(login, R.id.txtUserId, "demo");
		Screens.type(login, R.id.txtPassword, "demo");
		login.findViewById(R.id.btnLogin).performClick();
		Intent next = Screens.nextStarted(login);
		assertEquals(AlertHistoryActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<AlertHistoryActivity> controller = Robolectric.buildActivity(AlertHistoryActivity.class, next).setup();
		ListView list = controller.get().findViewById(R.id.listAlertHistory);
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		int demoAlerts = TorvevikAlertApplication.demoData.doGetAlertList().size();
		assertTrue(demoAlerts > 0);
		assertEquals(demoAlerts, list.getAdapter().getCount());
	}
}
