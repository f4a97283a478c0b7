/*
 * The signed-in user's account data: credentials and session, locale and time zone, screen size,
 * password rule flags and names; getUserFullName builds the display name, reading demo mode and
 * the logged-in user from the application's static fields.
 */
package com.torvevik.alert.entity;

import com.torvevik.alert.TorvevikAlertApplication;

import java.io.Serializable;

public class LoginInfo implements Serializable {

	public String userName;
	public String sessionId;
	public String password;
	public String isAuthenticated;
	public String userLocale;
	public String userTimeZone;
	public String userMobileNumber;
	public String hospitalName;

	public int screenHeight;
	public int screenWidth;

	public int mobileTypeId, userID, employeeID, hospitalID, minLength;
	public boolean isPasswordExpired;
	public boolean isSpecialChar, isCapitalChar, isNumberChar, isTempPassword;
	public boolean isAutoLogout;

	public String userFirstName, userLastName;
	public boolean isAlertSettingsAtUnitLevel,isSetAsForward;

	public LoginInfo() {
		userName = "";
		sessionId = "";
		password = "";
		isAuthenticated = "";
		userLocale = "";
		userTimeZone = "";
		userMobileNumber = "";
		hospitalName = "";
		screenHeight = -1;
		screenWidth = -1;

		mobileTypeId = -1;
		userID = -1;
		employeeID = -1;
		hospitalID = -1;
		minLength = -1;
		isPasswordExpired = false;
		isSpecialChar = false;
		isCapitalChar = false;
		isNumberChar = false;
		isTempPassword = false;
		isAutoLogout = false;

		userFirstName = "";
		userLastName = "";
		isAlertSettingsAtUnitLevel = true;
		isSetAsForward=false;
	}

	/**
	 * Outside demo mode it joins the first name with the initial of the last name, skipping any
	 * part that is empty or the text "[]": first "Sam", last "Reed" gives "Sam R"; first "[]",
	 * last "Reed" gives "Reed"; both empty gives "". In demo mode it ignores this object's names
	 * and returns a fixed name for either of the two demo user names, or "" for any other.
	 */
	public String getUserFullName() {
		String userName = "";
		if (!TorvevikAlertApplication.settings.isDemo) {
			if (!userFirstName.equals("") && !userFirstName.equals("[]")) {
				userName += userFirstName;
				if (!userLastName.equals("") && !userLastName.equals("[]")) {
					userName += " " + userLastName.charAt(0);
				}

			} else if (!userLastName.equals("") && !userLastName.equals("[]")) {
				userName += userLastName;

			}
		} else {
			if (TorvevikAlertApplication.loginUser.userName
					.equalsIgnoreCase("demo")) {
				userName = "Alex T";
			} else if (TorvevikAlertApplication.loginUser.userName
					.equalsIgnoreCase("demoPhysician")) {
				userName = "P, Demo";
			}
		}
		return userName;
	}

}
