package com.torvevik.alert.util;

/**
 * This class contains various constants used accross application
 *
 */
public final class TorvevikConstants {
/**
 * It contains log levels and debug constants. 
 *
 */
	public static final class LogLevels {
		
		// user changable global constant
		public static final int LOG_LEVEL=1;

		// log debug or not
		public static final int DEBUG_LOG=1;
	}

	/**
	 * It contains constants describing different types used
	 * in dialog
	 *
	 */
	public static final class dialog {
		/**
		 * Dialog ids (100–102) and result codes (200–202) are kept in separate ranges, so a value
		 * names only one kind of thing.
		 */
		public static final int progressDialog = 100;
		public static final int askToSave = 101;
		public static final int alert = 102;
	}
	
	/**
	 * It contains constants to be used for activity result
	 *
	 */
	public static final class result {
		public static final int popToAlertHistory = 200;
		public static final int autoLoginUser = 201;
		public static final int leadSelection = 202;
	}
	
	/**
	 * A broadcaster must hold this to reach the app's receivers for its own actions; the manifest
	 * grants it only to apps signed as this one.
	 */
	public static final String OWN_BROADCAST_PERMISSION = "com.torvevik.alert.permission.OWN_BROADCAST";

	/**
	 * It contains notification ids to be used when generating various notifications
	 *
	 */
	public static class NotificationIds
	{
		/**
		 * These must stay distinct, because posting a notification with an id already in use
		 * replaces that notification.
		 */
		public static int NEW_ALERT_ID = 987654321;
		public static int BATTERY_LOW = 121212121;
		public static int REMINDER_ALERT = 323232321;
		public static int WIFI_STATUS_ALERT_ID = 987654322;
	}
	/**
	 * It contains keywords for bed groups
	 *
	 */
	public static class BedGroup 
	{
		/**
		 * Compared case-insensitively with group names. A matching group never shows the
		 * assign/deassign controls.
		 */
		public static String UNGROUPED_BEDS = "Ungrouped";
	}
	
	public static class AutoLogOut
	{
		public static String AUTOLOGOUT = "Autologout";
	}
	
	/**
	 * It contains constants for the status of user
	 * to be used when connecting to the notification server
	 */
	public static class PushService 
	{
		/**
		 * Status values sent when connecting to the notification server.
		 */
		public static String STATUS_ONLINE = "online";
		public static String STATUS_OFFLINE = "offline";	
	}
	
}
