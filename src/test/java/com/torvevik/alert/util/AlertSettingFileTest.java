/*
 * Writes a two-level AlertSetting XML file into the app's private directory and has a new
 * DataManager read it. It then checks the shared TorvevikAlertApplication.settings: the file's
 * Version, followed by each level's colour, ringtone ids and reminder values in document order.
 * Screens.resetApp and a fresh logger are set up before the file is written and read.
 */
package com.torvevik.alert.util;

import android.app.Application;
import android.graphics.Color;

import com.torvevik.alert.R;
import com.torvevik.alert.Screens;
import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.entity.AlertSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/** The rules that turn the AlertSetting file into each level's colour, tones and reminders. */
@RunWith(RobolectricTestRunner.class)
public class AlertSettingFileTest
{
	@Test
	public void levelsTakeTheirColourTonesAndRemindersInOrder() throws Exception
	{
		Screens.resetApp();
		Application app = RuntimeEnvironment.getApplication();
		TorvevikAlertApplication.torvevikLogger = torveVikLogger.getLoggerInstance(app);
		// The second level carries the fallback cases: a colour string that cannot be parsed, a
		// ringtone that is not known, and a dayringtone.
		Files.writeString(new File(app.getDir("TorvevikAlert", 0), DataManager.alertFileName).toPath(),
				"<AlertSettings Version=\"7\">"
				+ "<AlertLevel color=\"#00FF00\" ringtone=\"Alert2.mp3\" nightringtone=\"None\" NotificationReminderInterval=\"30\" NotificationReminderCount=\"2\"/>"
				+ "<AlertLevel color=\"not a colour\" ringtone=\"Unknown_Tone.mp3\" dayringtone=\"High_Alert.wav\"/>"
				+ "</AlertSettings>");
		new DataManager(app).getAlertSetting();

		assertEquals(7, TorvevikAlertApplication.settings.alertXMLVersion);
		AlertSetting one = TorvevikAlertApplication.settings.alertSetting.get(0);
		assertEquals(Color.GREEN, one.alertColor);
		// The expected ids show how tone names map to resources: "Alert2.mp3" becomes alertalert2
		// and "High_Alert.wav" becomes alerthigh_alert.
		assertEquals(R.raw.alertalert2, one.alertRingToneId);
		// A nightringtone of "None" is expected to give id 0.
		assertEquals(0, one.nightRingToneId);
		assertEquals(30, one.remindertimeInterval);
		assertEquals(2, one.reminderCount);
		AlertSetting two = TorvevikAlertApplication.settings.alertSetting.get(1);
		assertEquals(Color.GREEN, two.alertColor); // a colour that can't be read falls back to green
		// An unknown ringtone name is expected to give 0, not an error.
		assertEquals(0, two.alertRingToneId);
		assertEquals(R.raw.alerthigh_alert, two.dayRingToneId);
	}
}
