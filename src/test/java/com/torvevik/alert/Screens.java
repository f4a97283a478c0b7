package com.torvevik.alert;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torvevik.alert.activities.AlertHistoryActivity;
import com.torvevik.alert.activities.LoginActivity;
import com.torvevik.alert.activities.PopupActivity;
import com.torvevik.alert.entity.LoginInfo;
import com.torvevik.alert.entity.SystemSettings;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.services.TorvevikPushClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the app keeps its state in static fields, which outlive one test in Robolectric's
 * sandbox, so each test starts from fresh settings; background work is waited for on the main
 * looper.
 */
public final class Screens
{
	private Screens()
	{
	}

	public static void resetApp()
	{
		// A live session's worker threads are kept in static fields and would outlive the test;
		// one working on with the test's screens calls the server and points the app's static
		// data folder (DataManager.systemDir) at that test's folder. Each is stopped and ended.
		if (AlertHistoryActivity.mythread != null)
			AlertHistoryActivity.mythread.setStop();
		if (LoginActivity.wifiThread != null)
			LoginActivity.wifiThread.setStop(true);
		if (AlertHistoryActivity.refreshAlertListThread != null)
			AlertHistoryActivity.refreshAlertListThread.setStop(true);
		if (AlertHistoryActivity.reminderThread != null)
			AlertHistoryActivity.reminderThread.setStop(true);
		if (AlertHistoryActivity.refreshNetworkThread != null)
			AlertHistoryActivity.refreshNetworkThread.setStop(true);
		if (AlertHistoryActivity.refreshUnAckAlertListThread != null)
			AlertHistoryActivity.refreshUnAckAlertListThread.setStop(true);
		end(AlertHistoryActivity.mythread);
		end(LoginActivity.wifiThread);
		end(AlertHistoryActivity.refreshAlertListThread);
		end(AlertHistoryActivity.reminderThread);
		end(AlertHistoryActivity.refreshNetworkThread);
		end(AlertHistoryActivity.refreshUnAckAlertListThread);
		AlertHistoryActivity.mythread = null;
		LoginActivity.wifiThread = null;
		AlertHistoryActivity.refreshAlertListThread = null;
		AlertHistoryActivity.reminderThread = null;
		AlertHistoryActivity.refreshNetworkThread = null;
		AlertHistoryActivity.refreshUnAckAlertListThread = null;
		// a login (or another task those threads started) still running would start a log uploader
		// after this reset: the AsyncTasks executed so far end first (execute runs them in turn)
		java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		try
		{
			assertTrue("a task of the test before still runs", drained.await(60, java.util.concurrent.TimeUnit.SECONDS));
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
		TorvevikAlertApplication.settings = new SystemSettings();
		TorvevikAlertApplication.loginUser = new LoginInfo();
		TorvevikAlertApplication.demoData = null;
		TorvevikAlertApplication.alertList = null;
		TorvevikAlertApplication.allAlertList = null;
		TorvevikAlertApplication.allAlertListGlobal = null;
		PopupActivity.isNewAlert = false;
		PopupActivity.remiderText = "";
		PopupActivity.reminderAlert = null;
		AlertHistoryActivity.statusCheck = true;
		AlertHistoryActivity.isLogout = false;
		AlertHistoryActivity.showPatientHistory = false;
		// the log uploader and the Wi-Fi loss receiver and timer are process-wide as well
		WSClient.isUploadThreadStarted = true;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof WSClient.UploadLogThread)
				end(thread);
		WSClient.uploadLogThread = null;
		WSClient.isUploadThreadStarted = false;
		AlertHistoryActivity.wifiReceiver = null;
		AlertHistoryActivity.autoLogoutTimer = null;
	}

	/** Ends a thread the test left running, its stop flag set, cutting its sleep short. */
	private static void end(Thread thread)
	{
		if (thread == null)
			return;
		thread.interrupt();
		try
		{
			thread.join(30000);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
		assertTrue(thread.getName() + " outlived the reset", !thread.isAlive());
	}

	/** Runs the main looper until the condition holds, letting AsyncTasks finish. */
	public static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** The newest showing dialog that holds a view with this id (android.R.id.message for alerts). */
	public static Dialog dialogWith(int id)
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null)
				return shown.get(i);
		return null;
	}

	/** Waits for a showing dialog with a view of this id and returns that view's text. */
	public static String dialogText(int id)
	{
		waitFor(() -> dialogWith(id) != null);
		return ((TextView) dialogWith(id).findViewById(id)).getText().toString();
	}

	/** Waits until the activity asks to start another one, and returns that intent. */
	public static Intent nextStarted(Activity activity)
	{
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	public static void type(Activity activity, int id, String text)
	{
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * The host's part of the push service: the system creates it for the app's bindService, and
	 * hands its binder to the app's connection.
	 */
	public static ServiceController<TorvevikPushClientService> hostPushService()
	{
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<TorvevikPushClientService> push = Robolectric.buildService(TorvevikPushClientService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TorvevikPushClientService.class),
				push.get().onBind(new Intent()));
		return push;
	}

	/**
	 * Draws the activity's window as the screen shows it and writes it to target/<name>.png (the
	 * test class needs @GraphicsMode(NATIVE) for real pixels).
	 */
	public static Bitmap picture(Activity activity, String name)
	{
		waitFor(() -> true);
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png"))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return picture;
	}

	/**
	 * Runs a step that may end the app with System.exit, which would end the test JVM: the exit is
	 * refused (a SecurityException thrown from System.exit) and its status returned, or null when
	 * the step asked for no exit.
	 */
	public static Integer exitStatus(Runnable step)
	{
		Integer[] status = { null };
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(java.security.Permission permission)
			{
			}

			@Override
			public void checkExit(int code)
			{
				status[0] = code;
				throw new SecurityException("System.exit(" + code + ") refused in a test");
			}
		});
		try
		{
			step.run();
		}
		catch (SecurityException e)
		{
			if (status[0] == null)
				throw e;
		}
		finally
		{
			System.setSecurityManager(null);
		}
		return status[0];
	}

	/** The message of the newest alert dialog (MessageHandler's messages, the save prompt). */
	public static String latestAlert()
	{
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Waits until the AsyncTasks executed so far have finished, onPostExecute included (execute runs them in turn). */
	public static void waitForTasks()
	{
		boolean[] done = { false };
		new android.os.AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... none)
			{
				return null;
			}

			@Override
			protected void onPostExecute(Void none)
			{
				done[0] = true;
			}
		}.execute();
		waitFor(() -> done[0]);
	}

	/**
	 * Back as Android does it: Activity.onBackPressed ends in the activity's own finish() (or, for
	 * the task's root, leaves it running); Robolectric's shadow finishes the activity directly.
	 */
	@org.robolectric.annotation.Implements(Activity.class)
	public static class BackCallsFinish extends org.robolectric.shadows.ShadowActivity
	{
		@org.robolectric.annotation.RealObject
		private Activity activity;

		@org.robolectric.annotation.Implementation
		protected void onBackPressed()
		{
			activity.finish();
		}
	}

	/** Before a test on the stand-in: the app as freshly started, and a stand-in of the test's own. */
	public static StandInServer resetAppAndStartStandIn() throws Exception
	{
		resetApp();
		return new StandInServer();
	}

	/** After a test: the app reset, then the push service and the stand-in the test started (null: none) closed. */
	public static void resetAppAndClose(ServiceController<TorvevikPushClientService> push, StandInServer server)
	{
		resetApp();
		if (push != null)
			stopPushService(push);
		if (server != null)
			server.close();
	}

	/**
	 * Ends the push service as the end of its process would: destroyed, and its polling thread,
	 * which finishes its poll first, ended before the next test's stand-in starts.
	 */
	public static void stopPushService(ServiceController<TorvevikPushClientService> push)
	{
		Thread polling = push.get().listeningThread;
		push.destroy();
		if (polling == null)
			return;
		polling.interrupt();
		try
		{
			polling.join(20000);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/** The login screen as the launcher starts it, on a device registered on the stand-in with this number. */
	public static ActivityController<LoginActivity> loginScreen(StandInServer server, int device)
	{
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		TorvevikAlertApplication.settings.ipAddress = server.address();
		TorvevikAlertApplication.settings.deviceID = device;
		return login;
	}

	/** Types the user and password on the login screen and clicks Login. */
	public static void logIn(LoginActivity login, String user, String password)
	{
		type(login, R.id.txtUserId, user);
		type(login, R.id.txtPassword, password);
		login.findViewById(R.id.btnLogin).performClick();
	}

	/** Logs in on the login screen and opens the alert list the login asked for. */
	public static ActivityController<AlertHistoryActivity> alertList(LoginActivity login, String user, String password)
	{
		logIn(login, user, password);
		return Robolectric.buildActivity(AlertHistoryActivity.class, nextStarted(login)).setup();
	}

	/** The demo user logs in on the login screen as the launcher starts it, and opens the alert list. */
	public static ActivityController<AlertHistoryActivity> demoAlertList()
	{
		return alertList(Robolectric.buildActivity(LoginActivity.class).setup().get(), "demo", "demo");
	}
}
