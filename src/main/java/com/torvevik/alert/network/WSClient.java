/*
 * Wraps each SOAP operation of the alert service, plus two operations of a separate ECG service,
 * in a method that builds a ksoap2 request object, puts it in a .NET-style SOAP 1.1 envelope,
 * checks connectivity, sends it through a shared static transport and hands the reply body to
 * WSParser. Login has to come first: doAuthenticateMobileUser stores the password in the static
 * userPassword, which later calls pass to hashPassword when timestamps are enabled, and most calls
 * send TorvevikAlertApplication.loginUser.sessionId. Outcomes reach the rest of the app through
 * static flags such as isNetworkError, which screens and threads read, and through MessageHandler
 * messages shown to the user. Many methods retry I/O and other errors up to
 * settings.networkErrorRetryCount more times, while a SOAP fault ends the attempt at once. Demo
 * settings, or a session id of "demo", let most calls skip the server and return canned data.
 */
package com.torvevik.alert.network;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.activities.AlertHistoryActivity;
import com.torvevik.alert.activities.AlertHistoryMenu;
import com.torvevik.alert.activities.EcgWaveformActivity;
import com.torvevik.alert.activities.LoginActivity;
import com.torvevik.alert.activities.PopupActivity;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.AlertSetting;
import com.torvevik.alert.entity.BedGroupInfo;
import com.torvevik.alert.entity.BedInfo;
import com.torvevik.alert.entity.EcgInfo;
import com.torvevik.alert.entity.ForwardInfo;
import com.torvevik.alert.entity.ForwardUserInfo;
import com.torvevik.alert.entity.PatientInfo;
import com.torvevik.alert.entity.UnitInfo;
import com.torvevik.alert.entity.VitalInfo;
import com.torvevik.alert.util.DataManager;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.ProgressDialogManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * This class execute all the services which are
 * provided from server for Torvevik Alert Mobile
 */

public class WSClient {

	/**
	 * Serves as the namespace of every alert-service request object and as the prefix of its SOAP
	 * action, so each call's action reads WS_NAMESPACE + "/" + the operation name, for example
	 * WS_NAMESPACE + "/AuthenticateMobileUser". The two ECG methods use their own namespace string
	 * instead of this one.
	 */
	private final  String        WS_NAMESPACE     = "Torvevik.Server.AlertService";
	/**
	 * Endpoint of the alert service, built from settings.ssl and settings.ipAddress when the class
	 * loads and rebuilt by every constructor call. With ssl true the scheme is https, otherwise
	 * http; the path /TorvevikAlertService/TorveVikAlertService.asmx is the same in both cases.
	 */
	public  static String        URL              = (TorvevikAlertApplication.settings.ssl) ? ("https://" + TorvevikAlertApplication.settings.ipAddress + "/TorvevikAlertService/TorveVikAlertService.asmx") : ("http://" + TorvevikAlertApplication.settings.ipAddress + "/TorvevikAlertService/TorveVikAlertService.asmx");
	/**
	 * One transport shared by every WSClient instance and thread. The constructor replaces it, so
	 * after a settings change the next WSClient created sends all later calls, from any instance,
	 * to the new URL. Most methods switch on its debug flag and, with timestamps enabled, pass it
	 * the stored password just before the call.
	 */
	public  static WSHTTPTransportSE      androidHttpTransport   = new WSHTTPTransportSE(URL);
	/**
	 * Context of the activity that built this client; used for the connectivity checks, string
	 * resources and DataManager, and also by UploadLogThread, which reads it from the enclosing
	 * instance.
	 */
	private        Context       ctx;
	/**
	 * Read by UploadLogThread as its loop condition: the thread keeps uploading for as long as
	 * this stays false. It is volatile so that a change made on another thread is seen by the
	 * running loop.
	 */
	public  static volatile boolean isUploadThreadStarted = false;
	/**
	 * The single log upload thread. doAuthenticateMobileUser starts a new one only when this is
	 * null or the old thread is no longer alive, so repeated logins do not run two upload loops
	 * side by side.
	 */
	public  static UploadLogThread uploadLogThread   = null;
	/**
	 * Shared result flag: cleared at the start of an attempt, set true by I/O and general
	 * failures, and read by the retry loops here and by other classes. Like the flags below it is
	 * static and unsynchronized, so all instances and threads read and overwrite the same value.
	 */
	public  static boolean       isNetworkError 	  = false;
	/**
	 * Set true when one of the bed assignment updates or the master password check gets a SOAP
	 * fault; the bed assignment updates clear it again at the start of each request.
	 */
	public  static boolean       isServerError 		  = false;
	/**
	 * Per-area copies of the network flag, each cleared and set by the methods serving that area:
	 * alert list and detail, patient list, forward user list and bed assignment. doPingToserver
	 * sets all four at once after a failed ping.
	 */
	public  static boolean       isAlertNetworkError = false;
	public  static boolean       isPatientListNetworkError = false;
	public  static boolean       isForwardUserListNetworkError = false;
	public  static boolean       isBedAssignmentNetworkError = false;
	/**
	 * Reused by the demo branch of doGetAlertDetail, which overwrites its fields on every call and
	 * returns this same object, so every demo caller holds one shared instance rather than its own
	 * copy.
	 */
	public  static AlertInfo     newAlert            = new AlertInfo();
	/**
	 * Password given at the last doAuthenticateMobileUser call, kept so that later calls can pass
	 * it to hashPassword when timestamps are enabled. Calls made before any login pass the initial
	 * value instead.
	 */
	private static String        userPassword      = "" ;
	/**
	 * Set true by doGetForwardList when a fault message contains MA023. Nothing in this class sets
	 * it back to false, so it stays true until other code clears it.
	 */
	public static boolean        isAlreadyForwardedUser = false;
	
	
	/**
	 * This is the custom constructor of this class
	 * @param ctx指context of the current activity
	 */
	public WSClient(Context ctx) {
		// Besides storing the context, rebuilds the static URL and the shared transport from the
		// current settings. ctx is assigned first, so if building the URL throws, the context is
		// still stored while the previous URL and transport stay in place; the exception itself is
		// swallowed without a log entry.
		try {
			this.ctx = ctx;
			URL   = (TorvevikAlertApplication.settings.ssl) ? ("https://" + TorvevikAlertApplication.settings.ipAddress + "/TorvevikAlertService/TorveVikAlertService.asmx") : ("http://" + TorvevikAlertApplication.settings.ipAddress + "/TorvevikAlertService/TorveVikAlertService.asmx");
			androidHttpTransport  = new WSHTTPTransportSE(URL);
		} catch(Exception e) {

		}
	}
	
	/**
	 * This methods authenticate the mobile user and
	 * create a session ID
	 * 
	 * @param progressDialog 指reference of ProgressDialogManager  
	 * @param messageHandler 指reference of MessageHandler        
	 * @param userName	 指User name
	 * @param password	 指Password of a user
	 * @param deviceNumber  指device number
	 * @param authenticationType 指type of the authentication 
	 * @return              Result of the authentication
	 * @throws WSException 
	 * @throws IOException 
	 * @throws Exception   
	 */
	public String doAuthenticateMobileUser(ProgressDialogManager progressDialog, MessageHandler messageHandler, String userName, String password, int deviceNumber, int authenticationType) throws WSException, IOException, Exception {
		// Sends user name, password, device number, authentication type, alert config version and
		// app version, and returns the string that WSParser.parseAuthenticateMobileUser derives
		// from the reply, or "false". The body runs in the retry loop that most methods here
		// share: an IOException or other exception raises networkErrorCount and loops while it is
		// at most settings.networkErrorRetryCount, while success, a cancel or a fault leaves it.
		// With a retry count of 2, attempts run at counts 0, 1 and 2, and the network message
		// appears only after the third failure.
		SoapSerializationEnvelope envelope ;
		SoapObject rpc;
		String retValue = "false";
		int networkErrorCount = 0;
		do {
			try {
				// In demo mode the demo data object decides the login; no password is stored, no
				// request is sent and no log upload thread starts.
				if (TorvevikAlertApplication.settings.isDemo) {
					retValue = TorvevikAlertApplication.demoData.doAuthenticateMobileUser(userName, password);
					break;
				}
				// Cleared at the start of each attempt so that the loop condition reflects only
				// this attempt's outcome and not a flag left by an earlier call.
				isNetworkError = false;
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "AuthenticateMobileUser");
				// Saved before the request, so it is kept even when the login then fails.
				// this.userPassword names the static field, so the value is shared by all
				// instances and used by every later call that hashes.
				this.userPassword = ""+ password;
				// With timestamps enabled the transport gets the password before the call; here it
				// is the fresh one just given, while the other methods pass the saved
				// userPassword.
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(password);
				}
				// Set before the request, so the user name is recorded on the shared login user
				// even when authentication fails or is cancelled.
				TorvevikAlertApplication.loginUser.userName = userName;
				rpc.addProperty("UserName", userName);
				rpc.addProperty("Password", password);
				rpc.addProperty("DeviceNumber", deviceNumber);
				rpc.addProperty("AuthenticationType", authenticationType);
				rpc.addProperty("AlertConfigVersion", TorvevikAlertApplication.settings.alertXMLVersion);
				rpc.addProperty("AppVersion", ""+ ctx.getString(R.string.app_version));
				rpc.addProperty("Parameters", "");

				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				
				// Connectivity is checked locally before calling. With no connection the method
				// waits settings.netWorkErrorSleepInterval seconds, for example 5 becomes 5000 ms,
				// and then throws an IOException so that the retry logic treats it like a failed
				// request. In this method the wait happens on every attempt, the last one
				// included.
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				// The progress dialog is handed to the transport, and the code after the call
				// checks its isCancel flag, so a user cancel during the request ends in the
				// "false" result instead of a parsed one.
				androidHttpTransport.call(WS_NAMESPACE + "/AuthenticateMobileUser", envelope, progressDialog);
				// Runs after each call that returned, whatever the reply held; an exception thrown
				// by the call skips it. A thread that has ended is replaced, so uploading resumes
				// after a later login.
				if (uploadLogThread == null || !uploadLogThread.isAlive()) {
					uploadLogThread = new UploadLogThread();
					uploadLogThread.start();
				}
				// A cancelled dialog wins over the reply, even over a fault, so a cancelled login
				// returns "false" without showing any error message.
				if ((progressDialog != null && progressDialog.isCancel)) {
					retValue = "false";
				} else {
					// A SOAP fault arrives as the response body rather than as a thrown exception;
					// turning it into a WSException routes it to the fault handler, which ends the
					// loop without a retry.
					if (envelope.bodyIn instanceof SoapFault) {
						throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
					} else {
						// Only a body that is not a fault reaches the parser. The cast throws
						// ClassCastException if the body is some other type, and the general
						// handler then counts and retries it.
						retValue = wsp.parseAuthenticateMobileUser((SoapObject)envelope.bodyIn);
					}
				}
				// Leaves the loop after one completed exchange, successful or cancelled; only the
				// catch blocks can let the loop run again.
				break;
			} catch(WSException wsexception) {
				// A fault is not retried: clearing the flag makes the loop condition false and the
				// result stays "false". A message containing MA001 shows app_error_004 even
				// without a dialog; any other fault shows app_error_001 only while a dialog is
				// present and not cancelled.
				isNetworkError = false;
				if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doAuthenticateMobileUser", wsexception);
			} catch(IOException ioexception) {
				// The count goes up before the comparison, so the message appears on the very
				// failure that pushes the count past the limit, which is also the failure that
				// ends the loop. Earlier failures are only logged before the next attempt.
				networkErrorCount++;
				isNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) { 
						progressDialog.dismiss();
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
					}
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception networkErrorCount="+ networkErrorCount, "WSClient", "doAuthenticateMobileUser", ioexception);
			} catch(Exception exception){
				// Any other exception, a parse or cast failure included, is counted and retried
				// like a network error, but unlike an IOException it shows app_error_003 at once,
				// on each such failure, while an uncancelled dialog is present.
				networkErrorCount++;
				isNetworkError = true;
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doAuthenticateMobileUser", exception);
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return retValue;
	}
	

	/**
	 * This methods send the login user detail to server
	 * to remove secondary assignments
	 * 
	 * @param progressDialog 指reference of ProgressDialogManager
	 * @param messageHandler 指reference of MessageHandler             
	 * @return String 指Information in form of string
	 * @throws WSException 
	 * @throws IOException 
	 * @throws Exception   
	 */
	public String unassignAllSecondary(ProgressDialogManager progressDialog, MessageHandler messageHandler) throws WSException, IOException, Exception {
		// Asks the server to remove the secondary assignments of the session's user and returns
		// the string from WSParser.parseUnassignSecondary, "Success" in demo mode, or "false"
		// after a cancel or failure. It keeps the retry and message rules of
		// doAuthenticateMobileUser but sends only the session id and hashes the saved
		// userPassword.
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		String retValue = "false";
		int networkErrorCount = 0;
		do {
			try {
				// If Demo data are set to "true" in configuration file return this value as "Success"
				if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
					// equalsIgnoreCase lets a session id of "Demo" or "DEMO" take this path too. A
					// null session id throws NullPointerException here, which the general handler
					// catches, counts and retries like a network failure.
					retValue = "Success";
					break;
				}
				isNetworkError = false;
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "UnAssignSecondary");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true; 
				androidHttpTransport.call(WS_NAMESPACE + "/UnAssignSecondary", envelope, progressDialog);

				// As in the login method, a cancelled dialog yields "false" and skips both the
				// fault check and the parser.
				if ((progressDialog != null && progressDialog.isCancel)) {
					retValue = "false";
				} else {
					if (envelope.bodyIn instanceof SoapFault) {
						throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
					} 
					retValue = wsp.parseUnassignSecondary((SoapObject)envelope.bodyIn);
				}
				break;
			} catch(WSException wsexception) {
				isNetworkError = false;
				if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "unassignAllSecondary", wsexception);
			} catch(IOException ioexception) {
				networkErrorCount++;
				isNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) {
						progressDialog.dismiss();
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
					} 
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception networkErrorCount="+ networkErrorCount, "WSClient", "unassignAllSecondary", ioexception);
			} catch(Exception exception){
				networkErrorCount++;
				isNetworkError = true;
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "unassignAllSecondary", exception);
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return retValue;
	}

	
	/**
	 * This method remove a session ID whenever a user is logout
	 * from application
	 * 
	 * @param progressDialog 指reference of ProgressDialogManager
	 * @param messageHandler 指reference of MessageHandler             
	 * @return boolean 指True if the session was removed
	 */
	public boolean doLogoutUserSession(ProgressDialogManager progressDialog, MessageHandler messageHandler) {
		// Ends the session on the server and returns the boolean from
		// WSParser.parseLogoutUserSession, true in demo mode and false after any failure. Unlike
		// the other retrying methods it shows no message on any path, only dismissing the dialog,
		// and it neither declares nor throws checked exceptions. It checks torvevikLogger for null
		// before each log write, so it still runs when the logger is null.
		SoapSerializationEnvelope envelope ;
		SoapObject rpc;
		boolean retValue = false;
		int networkErrorCount = 0;
		do {
			try {
				// If Demo data are set to "true" in configuration file return this value as "true"
				if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
					// Only the demo path clears loginUser.sessionId in this method.
					retValue = true;
					TorvevikAlertApplication.loginUser.sessionId = "";
					break;
				}
				isNetworkError = false;
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "LogoutMobileUserSession");

				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				// Whether to unassign beds at logout is read from the static
				// AlertHistoryMenu.isUnassignedAllBeds at the moment of the call.
				rpc.addProperty("isToUnAssign", AlertHistoryMenu.isUnassignedAllBeds);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);

				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					// No wait before the last allowed attempt fails: with a retry count of 2 the
					// method sleeps at counts 0 and 1 but throws at once at count 2, since that
					// failure ends the loop anyway. The other methods with this check follow the
					// same rule.
					if (networkErrorCount < TorvevikAlertApplication.settings.networkErrorRetryCount) {
						Thread.sleep( TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					}
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/LogoutMobileUserSession", envelope, progressDialog); 

				// There is no cancel check here, so a reply that arrives after the user cancelled
				// is still parsed and returned.
				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				retValue = wsp.parseLogoutUserSession((SoapObject)envelope.bodyIn);
				break;
			} catch(WSException wsexception) {
				isNetworkError = false;
				if (!wsexception.getMessage().contains("MA001")) {
					if (progressDialog != null && !progressDialog.isCancel) {
						progressDialog.dismiss();
					}
				}
				if (TorvevikAlertApplication.torvevikLogger != null) {
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doLogoutUserSession", wsexception);
				}
			} catch(IOException ioexception) {
				// I/O failures of the logout are written only to the Android log, not to
				// torvevikLogger, and count towards the same retry limit.
				Log.d("logout","WSClient-->doLogoutUserSession():IOException:networkErrorCount="+ networkErrorCount);
				networkErrorCount++;
				isNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) {
						progressDialog.dismiss();
					}
				}
			} catch(Exception exception){
				networkErrorCount++;
				isNetworkError = true;
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
				}
				if (TorvevikAlertApplication.torvevikLogger != null) {
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doLogoutUserSession", exception);
				}
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return retValue;
	}

	/**
	 * This method Update Login user password
	 * 
	 * @param progressDialog 指reference of ProgressDialogManager
	 * @param messageHandler 指reference of MessageHandler 
	 * @param newPassword 指new password
	 * @return boolean 		 指True if password updated successfully
	 * @throws WSException   Throws exception of 
	 * 						WebService Class 
	 */
	public boolean doUpdatePassword(ProgressDialogManager progressDialog, MessageHandler messageHandler, String newPassword) throws WSException {
		// Makes a single attempt with no demo path: it returns true only when the first reply
		// property reads exactly "true", and turns every failure into a thrown WSException after
		// showing the matching message. I/O and general errors are rethrown as a WSException with
		// an empty message, so callers see one exception type for all failures. isNetworkError is
		// cleared at the start and set only by an I/O failure.
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		try {
			isNetworkError = false;
			rpc = new SoapObject(WS_NAMESPACE, "UpdatePassword");
			if (TorvevikAlertApplication.settings.isTimestampEnabled) {
				androidHttpTransport.hashPassword(userPassword);
			}
			// Pass a parameter for session ID
			rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
			rpc.addProperty("UserId", TorvevikAlertApplication.loginUser.userID);
			// OldPassword comes from loginUser.password, not from the userPassword saved at login,
			// so that field has to hold the current password when this is called.
			rpc.addProperty("OldPassword",TorvevikAlertApplication.loginUser.password);
			rpc.addProperty("NewPassword", newPassword);
			envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
			// Without a connection the method waits once and throws; the IOException handler then
			// shows app_error_002 and throws a WSException.
			if (!checkNetwork) {
				Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
				throw new IOException("WiFi Error");
			}
			androidHttpTransport.debug = true;
			androidHttpTransport.call(WS_NAMESPACE + "/UpdatePassword", envelope, progressDialog); 
			if (envelope.bodyIn instanceof SoapFault) {
				throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
			} else {
				// True if the server answered "true"
				return ((SoapObject)envelope.bodyIn).getProperty(0).toString().equals("true");
			}
		} catch(WSException wsexception) {
			if (wsexception.getMessage().contains("MA001")) {
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
			} else if (progressDialog != null && !progressDialog.isCancel) {					
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doUpdatePassword", wsexception);
			// The fault itself is rethrown, so the caller sees the server's message after the
			// dialog and message have already been handled here.
			throw wsexception;
		} catch(IOException ioexception) {
			isNetworkError = true;
			if (progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doUpdatePassword", ioexception);
			throw new WSException("");
		} catch(Exception exception) {
			if (progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doUpdatePassword", exception);
			throw new WSException("");
		}
	}
	

	/**
	 * This methods check connection of device with a server
	 * 
	 * @param progressDialog 指reference of ProgressDialogManager
	 * @param messageHandler 指reference of MessageHandler             
	 * @param message 		指data sent to the server  
	 * @return String 		指Information in form of string
	 */
	public String doPingToserver(ProgressDialogManager progressDialog, MessageHandler messageHandler, String message) {
		// Sends message to PingMe and returns the string from WSParser.parsePingToServer, "ping"
		// in demo mode, or "Error" after a fault or failure. Beyond checking the link it drives
		// the shared flags: each attempt clears them, except the two that a visible network error
		// popup keeps set, and each failure sets all five and tells the network refresh thread. A
		// fault containing MA001 stops the alert refresh threads and the Wi-Fi thread before
		// app_error_004 is shown.
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		String retValue;
		int networkErrorCount = 0;
		do {
			try {
				// If demo data are set to "true" return this value as "ping"
				if (TorvevikAlertApplication.settings.isDemo) {
					// Returns before any flag is touched, so a demo ping leaves every flag as it
					// was.
					return "ping";
				}
				// While the network error popup is showing, isNetworkError and isAlertNetworkError
				// stay set even when this ping succeeds; only the other three flags are cleared.
				if (!TorvevikAlertApplication.settings.isNetworkErrorPopUpVisible) {
					isNetworkError = false;
					isAlertNetworkError = false;
				}
				isPatientListNetworkError = false;
				isForwardUserListNetworkError = false;
				isBedAssignmentNetworkError = false;
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "PingMe");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("Data", message);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					if (networkErrorCount < TorvevikAlertApplication.settings.networkErrorRetryCount) {
						Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					}
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/PingMe", envelope, progressDialog); 
				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				// retValue has no initial value; every path out of the loop assigns it first,
				// either here or in one of the catch blocks, which all set "Error".
				retValue = wsp.parsePingToServer((SoapObject)envelope.bodyIn);
				break;
			} catch(WSException wsexception) {
				isNetworkError = false;
				isAlertNetworkError = false;
				retValue = "Error";
				if (wsexception.getMessage().contains("MA001")) {
					// Each background refresh thread is stopped by its flag and by interrupt, and
					// its static reference is dropped, so a second call finds null and skips it.
					// Unlike doGetAlertDetail, this path neither clears the session id nor sets
					// isLogout.
					if (AlertHistoryActivity.refreshAlertListThread != null) {
						AlertHistoryActivity.refreshAlertListThread.setStop(true);
						AlertHistoryActivity.refreshAlertListThread.interrupt();
						AlertHistoryActivity.refreshAlertListThread = null;
					}
					if (AlertHistoryActivity.refreshUnAckAlertListThread != null) {
						AlertHistoryActivity.refreshUnAckAlertListThread.setStop(true);
						AlertHistoryActivity.refreshUnAckAlertListThread.interrupt();
						AlertHistoryActivity.refreshUnAckAlertListThread = null;
					}
					if (AlertHistoryActivity.refreshNetworkThread != null) {
						AlertHistoryActivity.refreshNetworkThread.setStop(true);
						AlertHistoryActivity.refreshNetworkThread.interrupt();
						AlertHistoryActivity.refreshNetworkThread = null;
					}
					if(LoginActivity.wifiThread != null){
						LoginActivity.wifiThread.setStop(true);
						LoginActivity.wifiThread.interrupt();
						LoginActivity.wifiThread = null;
					}
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doPingToserver", wsexception);
			} catch(IOException ioexception){
				Log.d("docheck", "WSClient-->doPingServer() IOEXCEPTION Count="+ networkErrorCount + "..." + Calendar.getInstance().getTime());
				networkErrorCount++;
				// The network refresh thread is flagged on every failed attempt, not only after
				// the last one.
				if (AlertHistoryActivity.refreshNetworkThread != null) {
					AlertHistoryActivity.refreshNetworkThread.setNetworkError(true);
				}
				isNetworkError = true;
				isAlertNetworkError = true;
				isPatientListNetworkError = true;
				isForwardUserListNetworkError = true;
				isBedAssignmentNetworkError = true;
				retValue = "Error";
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) { 
						progressDialog.dismiss();
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
					}
					// With no progress dialog, as in a background ping, the final failure is
					// recorded only in the Android log besides torvevikLogger.
					if(progressDialog == null ){
						Log.d("networkerror", "WSClient-->doPingToserver(): IOException...<<NETWORK ERROR>>  isNetworkError="+isAlertNetworkError + Calendar.getInstance().getTime());
					}
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doPingToserver", ioexception);
			} catch(Exception exception){
				networkErrorCount++;
				isNetworkError = true;
				isAlertNetworkError = true;
				isPatientListNetworkError = true;
				isForwardUserListNetworkError = true;
				isBedAssignmentNetworkError = true;
				retValue = "Error";
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doPingToserver", exception);
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return retValue;
	}
	

	/**
	 * This methods register device on server ID
	 * against a session id
	 * 
	 * @param progressDialog 指reference of ProgressDialogManager
	 * @param messageHandler 指reference of MessageHandler             
	 * @param deviceID 		指id of registered device
	 * @return String 			指Information in form of string
	 */
	public String doRegisterDeviceID(ProgressDialogManager progressDialog, MessageHandler messageHandler, String deviceID) {
		// Registers the device number and returns the string from WSParser.parseRegisterDeviceID,
		// or "" after a fault or exhausted retries. It sends no session id and never calls
		// hashPassword, and it has no demo path, so demo settings still send the request.
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		String retValue = "";
		int networkErrorCount = 0;
		do {
			try {
				isNetworkError = false;
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "RegisterClientDevice");
				rpc.addProperty("DeviceNumber", deviceID);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					if (networkErrorCount < TorvevikAlertApplication.settings.networkErrorRetryCount) {
						Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					}
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/RegisterClientDevice", envelope, progressDialog); 

				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				retValue = wsp.parseRegisterDeviceID((SoapObject)envelope.bodyIn);
				break;
			} catch(WSException wsexception) {
				isNetworkError = false;
				if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WS Exception", "WSClient", "doRegisterDeviceID", wsexception);
			} catch(IOException ioexception) {
				networkErrorCount++;
				isNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) { 
						progressDialog.dismiss();
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
					}
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doRegisterDeviceID", ioexception);
			} catch(Exception exception){
				networkErrorCount++;
				isNetworkError = true;
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doRegisterDeviceID", exception);
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return retValue;
	}
	
	
	/**
	 * This methods get all the necessary details of
	 * a particular selected alert like vital values
	 * of the patient.
	 * 
	 * @param progressDialog 指reference of ProgressDialogManager
	 * @param messageHandler 指reference of MessageHandler             
	 * @param alert 			指Reference of AlertInfo
	 * @return AlertInfo 		指Reference of AlertInfo
	 */
	public AlertInfo doGetAlertDetail(ProgressDialogManager progressDialog, MessageHandler messageHandler, AlertInfo alert) {
		// Fetches the detail of one alert, or of the alert chosen by level when alert is null, and
		// returns the result of WSParser.parseAlertDetail, which also receives the passed alert;
		// null comes back after a fault or exhausted retries. Demo mode instead fills the static
		// newAlert with fixed values and returns it. A fault containing MA001 stops the refresh
		// threads, clears the session id and sets AlertHistoryActivity.isLogout before showing
		// app_error_004.
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		AlertInfo alertInfo = null;
		int networkErrorCount = 0;
		do {
			try {
				// Placed before the demo check, so these flags are cleared in demo mode too, again
				// only while the network error popup is not showing.
				if (!TorvevikAlertApplication.settings.isNetworkErrorPopUpVisible) {
					isNetworkError = false;
					isAlertNetworkError = false;
				}
				// If Demo data are set to "true"
				if (TorvevikAlertApplication.settings.isDemo) {
					// roll changes only the minute field and wraps within the hour: at 10:05,
					// rolling by -16 gives 10:49 rather than 9:49, so the demo alert time can come
					// out later than the current time.
					Calendar calender = Calendar.getInstance();
					calender.roll(Calendar.MINUTE,-16);
					newAlert.alertId		  = 111;
					newAlert.rowNumber		  = 1;
					newAlert.alertLevel		  = 1;
					newAlert.alertReason	  = "HR High";
					newAlert.patient.bedNo	  = 1;
					newAlert.patient.bedName  = "1001";
					newAlert.patient.patientName = "Ron Clark";
					newAlert.isLabSupported	  = true;
					newAlert.forwardInfo			= new ForwardInfo();
					// The generation date uses 24-hour time and the current moment, while time
					// below uses 12-hour time with AM or PM and the rolled calendar.
					SimpleDateFormat sdf 				= new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					newAlert.forwardInfo.alertGenerationDate = ""+ sdf.format(Calendar.getInstance().getTime());
					newAlert.time			  = ""+ DateFormat.format("MM/dd/yyyy hh:mm:ss aa", calender.getTime());
					newAlert.patient.unitId  = -1;
					newAlert.patient.unitName = "";
					newAlert.alertStatus = "SEND TO MOBILE";
					AlertSetting setting      = null;
					// The level's setting is taken from the global list by index alertLevel - 1,
					// so level 1 uses index 0. With settings at unit level, a unitId of -1, as set
					// just above, also uses the global list.
					if(!TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel){
						setting = TorvevikAlertApplication.settings.alertSetting.get(newAlert.alertLevel - 1);
					}else{
						if(newAlert.patient.unitId == -1)
							setting = TorvevikAlertApplication.settings.alertSetting.get(newAlert.alertLevel - 1);
						else
							setting = TorvevikAlertUtils.getUnitAlertSetting(alert.patient.unitId, alert.alertLevel);
					}
					newAlert.isAlertAcknowledgedBySomeOne = false;
					newAlert.isEscalationPossible = true;
					newAlert.isEscalatedAlert = false;
					newAlert.isAlertEscalatedBySystem = false;
					newAlert.isPrimaryReceiver = true;
					newAlert.primaryReceivers = ""+ TorvevikAlertApplication.loginUser.userFirstName +" "+ TorvevikAlertApplication.loginUser.userLastName;
					newAlert.setting = setting;
					newAlert.patient.showDemoLiveStream = true;
					newAlert.patient.streamStartUrl = "URL";
					newAlert.patient.streamStopUrl = "URL";
					newAlert.description = "TACHI";
					newAlert.alertType = "DISCUSSION";
					newAlert.ecgFileCount = 1;
					newAlert.isLiveStream = true;
					newAlert.isEcgServerEnabled = true;
					newAlert.patient.bloodPressureInfo.name =  "NBP-S/NBP-D";
					newAlert.patient.bloodPressureInfo.value =  "10/10";
					newAlert.patient.bloodPressureInfo.time =  "";

					newAlert.patient.heartRateInfo.name =  "HR";
					newAlert.patient.heartRateInfo.value =  "80";
					newAlert.patient.heartRateInfo.time =  "";
					
					newAlert.patient.spo2rInfo.name =  "SPO2R";
					newAlert.patient.spo2rInfo.value =  "10";
					newAlert.patient.spo2rInfo.time =  "";
					
					newAlert.patient.spo2Info.name =  "SPO2";
					newAlert.patient.spo2Info.value =  "12";
					newAlert.patient.spo2Info.time =  "";
					
					// Split on the pipe character, escaped because split takes a regular
					// expression, this yields ten name=value tokens from "HR=72" to "ST-AVL=-0.1",
					// all passed to a single VitalInfo.
					String vitalInfo = "HR=72|ST-I=0|ST-II=0.6|ST-III=0.1|ST-V=-0.4|ST-V1=-0.4|ST-V5=-0.3|ST-AVR=-0.3|ST-AVF=0.3|ST-AVL=-0.1";
					String[] vitals = vitalInfo.split("\\|");
					// Clearing first keeps repeated demo calls from piling vitals onto the shared
					// object.
					newAlert.vitalList.clear();
					newAlert.vitalList.add(new VitalInfo(vitals));
					alertInfo = newAlert;
					break;
				}
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "GetAlertDetails");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				// Without an alert the server is asked by level, taken from the static
				// PopupActivity.alertLevel, with id 0; with an alert it gets the alert's id and
				// level 0, so exactly one of the two carries a value.
				if (alert == null) {
					rpc.addProperty("AlertId", 0);
					rpc.addProperty("AlertLevel", PopupActivity.alertLevel);
				} else {
					rpc.addProperty("AlertId", alert.alertId);
					rpc.addProperty("AlertLevel", 0);
				}
				rpc.addProperty("UserId", TorvevikAlertApplication.loginUser.userID);
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("Params", "");
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {

					if (networkErrorCount < TorvevikAlertApplication.settings.networkErrorRetryCount) {
						Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					}
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/GetAlertDetails", envelope, progressDialog); 

				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				alertInfo = wsp.parseAlertDetail((SoapObject)envelope.bodyIn, alert);
				break;
			} catch(WSException wsexception) {
				isNetworkError = false;
				isAlertNetworkError = false;
				if (wsexception.getMessage().contains("MA001")) {
					if (AlertHistoryActivity.refreshAlertListThread != null) {
						AlertHistoryActivity.refreshAlertListThread.setStop(true);
						AlertHistoryActivity.refreshAlertListThread.interrupt();
						AlertHistoryActivity.refreshAlertListThread = null;
					}
					if (AlertHistoryActivity.refreshUnAckAlertListThread != null) {
						AlertHistoryActivity.refreshUnAckAlertListThread.setStop(true);
						AlertHistoryActivity.refreshUnAckAlertListThread.interrupt();
						AlertHistoryActivity.refreshUnAckAlertListThread = null;
					}
					if (AlertHistoryActivity.refreshNetworkThread != null) {
						AlertHistoryActivity.refreshNetworkThread.setStop(true);
						AlertHistoryActivity.refreshNetworkThread.interrupt();
						AlertHistoryActivity.refreshNetworkThread = null;
					}
					if(LoginActivity.wifiThread != null){
						LoginActivity.wifiThread.setStop(true);
						LoginActivity.wifiThread.interrupt();
						LoginActivity.wifiThread = null;
					}
					// After stopping the threads the session id is emptied, so later calls in this
					// class send an empty id, and the static AlertHistoryActivity.isLogout is set.
					TorvevikAlertApplication.loginUser.sessionId = "";
					AlertHistoryActivity.isLogout=true;
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGetAlertDetail", wsexception);
			} catch(IOException ioexception) {
				networkErrorCount++;
				isNetworkError = true;
				isAlertNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) { 
						progressDialog.dismiss();
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
					}
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGetAlertDetail", ioexception);
			} catch(Exception exception){
				networkErrorCount++;
				isNetworkError = true;
				isAlertNetworkError = true;
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doGetAlertDetail", exception);
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return alertInfo;
	}


	/**
	 * This methods get the beds and patients of 
	 * the login user as an ArrayList of PatientInfo 
	 * 
	 * @param progressDialog 指reference of ProgressDialogManager
	 * @param messageHandler 指reference of MessageHandler
	 * @return ArrayList<PatientInfo> 	 指Reference of PatientInfo in form of an ArrayList
	 */
	public ArrayList<PatientInfo> doGetPatientBedList(ProgressDialogManager progressDialog, MessageHandler messageHandler) {
		// Returns the user's bed and patient list from WSParser.parsePatientBedList, the demo
		// list, or null after a fault or exhausted retries. The request fixes SortOrder to true
		// and SortBy to 1. A general exception here dismisses the dialog without showing any
		// message, unlike most methods, but is still counted and retried.
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		ArrayList<PatientInfo> patientList = null;
		int networkErrorCount = 0;
		do {
			try {
				if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
					patientList = TorvevikAlertApplication.demoData.doGetPatientBedList();
					break;
				}
				isNetworkError = false;
				isPatientListNetworkError = false;
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "GetBedPatientList");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("UserId", TorvevikAlertApplication.loginUser.userID);
				// new Boolean(true) sends the same value as the plain true used by doGetAlertList;
				// the property is boxed either way.
				rpc.addProperty("SortOrder", new Boolean(true));
				rpc.addProperty("SortBy", 1);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					if (networkErrorCount < TorvevikAlertApplication.settings.networkErrorRetryCount) {
						Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					}
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/GetBedPatientList", envelope, progressDialog); 

				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				patientList = wsp.parsePatientBedList((SoapObject)envelope.bodyIn);
				break;
			} catch(WSException wsexception) {
				isNetworkError = false;
				if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGedoGetPatientBedList", wsexception);
			} catch(IOException ioexception) {
				networkErrorCount++;
				isNetworkError = true;
				isPatientListNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) {
						progressDialog.dismiss();
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
					}
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGedoGetPatientBedList", ioexception);
			} catch(Exception ex) {
				networkErrorCount++;
				isNetworkError = true;
				if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doGedoGetPatientBedList", ex);
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return patientList;
	}
	
	/**
	 * This methods update the status of a 
	 * particular alert for acknowledgment, assign,
	 * forward, etc...
	 * 
	 * @param status of alert
	 * @param alertID
	 * @return True if the server updated the status 
	 */
	public boolean doUpdateAlertStatus(String status, int alertID){
		// Makes one attempt with no dialog and no user messages: it returns true only when the
		// first reply property equals "true", and false after any failure, which is only logged.
		// Only a session id of "demo" skips the request; settings.isDemo alone does not.
		Log.d("timestamp", "doUpdateAlertStatus() In");
		boolean retVal = false;
		try
		{
			if(TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo"))
			{
				retVal = true;
				return retVal;
			}
			SoapObject rpc=new SoapObject(WS_NAMESPACE,"UpdateAlertStatus");
			if(TorvevikAlertApplication.settings.isTimestampEnabled)
				androidHttpTransport.hashPassword(userPassword);
			rpc.addProperty("UserId",TorvevikAlertApplication.loginUser.userID);
			rpc.addProperty("SessionId",TorvevikAlertApplication.loginUser.sessionId);
			rpc.addProperty("HospId", TorvevikAlertApplication.loginUser.hospitalID);
			rpc.addProperty("AlertId", alertID );
			rpc.addProperty("AlertStatus", status );
			rpc.addProperty("Params", "");
			SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.dotNet=true;//If it is .NET service then keep this code.
			envelope.setOutputSoapObject(rpc);
			
			boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
			if(!checkNetwork){
				Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval  *1000);
				throw new IOException("WiFi Error");
			}
			androidHttpTransport.debug = true;
			ProgressDialogManager progressDialog = null;
			androidHttpTransport.call(WS_NAMESPACE + "/UpdateAlertStatus", envelope, progressDialog);
			if(envelope.bodyIn instanceof SoapFault)
			{
				throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
			}
			else
			{
				// equals is case-sensitive, so a reply of "True" or "TRUE" counts as false.
				retVal = ((SoapObject)envelope.bodyIn).getProperty(0).toString().equals("true") ? true : false;
			}
		} 
		catch(WSException wsException)
		{
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doUpdateAlertStatus", wsException);
		}
		catch(IOException ioexception)
		{		
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doUpdateAlertStatus", ioexception);
		}
		catch(Exception exception)
		{
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doUpdateAlertStatus", exception);
		}
		return retVal;
	}


	/**
	 * Sends a status change for escalation and returns the first reply property as text, "SUCCESS"
	 * in demo mode, or "" after a fault or failure. It makes one attempt only; an I/O failure sets
	 * isNetworkError and shows app_error_002 but is not retried.
	 */
	public String doUpdateAlertStatusForEscalation(ProgressDialogManager progressDialog, MessageHandler messageHandler, int alertID, String status)
	{
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		String retValue = "";
		try {
			// In demo mode the update always succeeds
			if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
				retValue = "SUCCESS";
			} else {
				isNetworkError = false;
				rpc = new SoapObject(WS_NAMESPACE, "UpdateAlertStatusForEscalation");

				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("AlertId", alertID);
				rpc.addProperty("UserId",TorvevikAlertApplication.loginUser.userID);
				rpc.addProperty("AlertStatus", status);
				
				rpc.addProperty("Params", "");
				Log.d("Escalate","ForEscalation AlertId="+alertID+" UserId="+TorvevikAlertApplication.loginUser.userID+ " status" +status);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/UpdateAlertStatusForEscalation", envelope, progressDialog);
				
				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				retValue =((SoapObject)envelope.bodyIn).getProperty(0).toString();
			}
		} 
		catch(WSException wsexception) {
			if (wsexception.getMessage().contains("MA001")) {
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
			} else if (progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doUpdateAlertStatusForEscalation", wsexception);
		} catch(IOException ioexception) {
			isNetworkError = true;
			if (progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doUpdateAlertStatusForEscalation", ioexception);
		} catch(Exception exception) {
			if (progressDialog != null && !progressDialog.isCancel) {					
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doUpdateAlertStatusForEscalation", exception);
		}
		return retValue;
	}


	/**
	 * This is a WebServices method that which help in 
	 * parsing Alert Xml in db to xml file in mobile 
	 */
	public void doGetAlertLevelSettings(){
		// Refreshes the alert level configuration: the reply, requested with the current
		// alertXMLVersion, is handed with the context to WSParser.parseGetAlertLevelSettings. It
		// makes one attempt, with no network check, no dialog and no user message, and only logs a
		// failure.
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		try
		{
			if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
				// The demo path deletes the stored AlertSetting file, copies a fresh one and
				// reloads it. If any of these steps throws an IOException, the return is skipped
				// and execution falls through to the server request below.
				try{
				DataManager datamanager = new DataManager(ctx);
				datamanager.deleteConfigFile("AlertSetting");
				datamanager.copyConfigFile("AlertSetting");
				datamanager.getAlertSetting();
				return;
				}catch (IOException e) {}
			}
			WSParser wsp = new WSParser();
			rpc=new SoapObject(WS_NAMESPACE,"GetAlertLevelSettings");
			if(TorvevikAlertApplication.settings.isTimestampEnabled)
				androidHttpTransport.hashPassword(userPassword);
			rpc.addProperty("SessionId",TorvevikAlertApplication.loginUser.sessionId);
			// AlertConfigVersion carries the local alertXMLVersion, the same value that
			// doAuthenticateMobileUser sends at login.
			rpc.addProperty("AlertConfigVersion", TorvevikAlertApplication.settings.alertXMLVersion);
			rpc.addProperty("Params", "" );
			envelope=new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.dotNet=true;
			envelope.setOutputSoapObject(rpc);
			androidHttpTransport.debug = true;
			ProgressDialogManager progressDialog = null;
			androidHttpTransport.call(WS_NAMESPACE + "/GetAlertLevelSettings", envelope, progressDialog); 
			if(envelope.bodyIn instanceof SoapFault)
			{
				throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
			} 
			wsp.parseGetAlertLevelSettings(ctx, (SoapObject)envelope.bodyIn);
		} 
		catch(WSException wse)
		{
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGetAlertLevelSettings", wse);
		}
		catch(IOException ioexception)
		{		
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGetAlertLevelSettings", ioexception);
		}
		catch(Exception exception)
		{
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doGetAlertLevelSettings", exception);
		}
	}


	/**
	 * This methods download an alert attachments
	 * like waveform, ECG, trend... etc
	 * 
	 * @param progressDialog
	 * @param messageHandler
	 * @param attachmentFileType
	 * @param fileName
	 * @param alertId
	 * @param param
	 * @return  String 						Indicating success or failure 
	 * */
	public String doDownloadAlertAttachment(ProgressDialogManager progressDialog, MessageHandler messageHandler, String attachmentFileType, String fileName, int alertId, String param){
		// Downloads one attachment of an alert and returns the string from
		// WSParser.parseDownloadAlertAttachment, which receives the context, the reply body and a
		// local file name chosen below; "" comes back after a fault or exhausted retries. There is
		// no demo path, and the static EcgWaveformActivity.isWaveformRefreshed decides both the
		// request fields and the stored name.
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		String retValue = "";
		int networkErrorCount = 0;
		do {
			try {
				isNetworkError = false;
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "DownloadAlertAttachment");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("AlertId", alertId);
				rpc.addProperty("AttachmentType", attachmentFileType);
				// A name with an underscore after its first character, like the "ECG_42" form
				// built below, is sent empty, and so is any name for a refreshed waveform; an
				// underscore at position 0 does not count. A null fileName throws here and is
				// retried as a general failure.
				if( fileName.indexOf('_') > 0 || EcgWaveformActivity.isWaveformRefreshed ){
					fileName = "";
				}
				rpc.addProperty("FileName", ""+ fileName);
				// Params carries the caller's param only for a refreshed waveform; otherwise it is
				// sent empty.
				if(EcgWaveformActivity.isWaveformRefreshed) {
					rpc.addProperty("Params", ""+param);
				} else {
					rpc.addProperty("Params", "");
				}
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					if (networkErrorCount < TorvevikAlertApplication.settings.networkErrorRetryCount) {
						Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					}
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/DownloadAlertAttachment", envelope, progressDialog); 

				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				}
				// Chooses the local name handed to the parser: with type "ECG" and alertId 42, an
				// empty name becomes "ECG_42" and a refreshed waveform "ECG_42_42", while a
				// non-empty name without an underscore is kept. If the parser throws an
				// IOException and the loop retries, the built name now holds an underscore and is
				// blanked again, so the next request matches the first.
				if(fileName.equals("") && !EcgWaveformActivity.isWaveformRefreshed) {
					fileName = attachmentFileType + "_"+ alertId;
				} else if(EcgWaveformActivity.isWaveformRefreshed) {
					fileName = attachmentFileType + "_"+ alertId + "_"+ alertId; 
				}

				// The raw body is passed without a cast to SoapObject, so the parser decides how
				// to read it.
				retValue = wsp.parseDownloadAlertAttachment(ctx, envelope.bodyIn, fileName);
				break;
			} catch(WSException wsexception) {
				isNetworkError = false;
				if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doDownloadAlertAttachment", wsexception);
			} catch(IOException ioexception) {
				networkErrorCount++;
				isNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) { 
						progressDialog.dismiss();
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
					}
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doDownloadAlertAttachment", ioexception);
			} catch(Exception exception){
				networkErrorCount++;
				isNetworkError = true;
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doDownloadAlertAttachment", exception);
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return retValue;
	}

	/**
	 * This to save alertMobile logs on server
	 * 
	 * @param message
	 * @return 							Indicating success or failure 
	 */
	public synchronized boolean doSaveHandheldLogs(String message) {
		// Uploads one log message and returns the boolean from WSParser.parseSaveHandheldLogs,
		// true in demo mode and false after any failure. synchronized runs calls on the same
		// WSClient one at a time, while calls through other instances still share the static
		// transport. It makes one attempt, does not wait when there is no connection, throws at
		// once instead, and only logs every failure.
		boolean retValue = false;
		try {
			if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
				retValue = true;
			} else {
				WSParser wsp = new WSParser();
				SoapObject rpc = new SoapObject(WS_NAMESPACE,"SaveHandheldLogs");
				rpc.addProperty("SessionId",TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("ErrorMessage", message);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					throw new IOException("WiFi Error");
				}
				// Unlike most methods, hashing comes after the connection check, so without a
				// connection hashPassword is not called at all.
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				androidHttpTransport.debug = true;
				ProgressDialogManager progressDialog = null;
				androidHttpTransport.call(WS_NAMESPACE + "/SaveHandheldLogs", envelope, progressDialog);
				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} else {
					retValue = wsp.parseSaveHandheldLogs((SoapObject)envelope.bodyIn);
				}
			}
		} catch(SoapFault soapFault) {
			// In ksoap2 SoapFault extends IOException, so it has to be caught before IOException
			// to receive its own log label.
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doSaveHandheldLogs", soapFault);
		} catch(IOException ioexception) {		
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doSaveHandheldLogs", ioexception);
		} catch(Exception exception) {
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doSaveHandheldLogs", exception);
		}
		return retValue;
	}


	/**
	 * This method get list of ecg for selected patient
	 * 
	 * @param progressDialog
	 * @param messageHandler
	 * @param patient					the patient whose ECGs are listed
	 * @return ArrayList<EcgInfo>  			Returns list of EcgInfo 
	 */
	public ArrayList<EcgInfo> doGetPatientEcgList(ProgressDialogManager progressDialog, MessageHandler messageHandler, PatientInfo patient) {
		// Fetches the patient's ECG list from the ECG service, a separate endpoint under
		// /TorvevikEcg/TorvevikEcg.asmx with its own namespace, and returns the list from
		// WSParser.parseEcgList, the demo list, or null after a fault or exhausted retries. A
		// local transport with the same name as the static field is built on every attempt, so
		// this call leaves the shared transport and URL unchanged.
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		String url;
		WSHTTPTransportSE androidHttpTransport;
		ArrayList<EcgInfo> ecgList = null;
		int networkErrorCount = 0;
		do {
			try {
				// If Demo data are set to "true" in configuration file return this value as "ecgList"
				if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo") ) {
					ecgList = TorvevikAlertApplication.demoData.doGetPatientEcgList();
					break;
				}
				WSParser wsp = new WSParser();
				rpc = new SoapObject("TorveVik.Server.TorveVikECGService", "GetPatientEcg");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					// The password is hashed on the shared static transport, named in full because
					// the local variable hides the field, while the request below goes through the
					// local transport.
					WSClient.androidHttpTransport.hashPassword(userPassword);
				}
				// patient must not be null: a null patient throws here and is counted and retried
				// as a general failure.
				rpc.addProperty("PatientId", patient.patientId);
				rpc.addProperty("PatientFirstName", patient.patientFirstName);
				rpc.addProperty("PatientLastName", patient.patientLastName);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				// Request url for getting a web service
				url = (TorvevikAlertApplication.settings.ssl) ? ("https://" + TorvevikAlertApplication.settings.ipAddress + "/TorvevikEcg/TorvevikEcg.asmx") : ("http://" + TorvevikAlertApplication.settings.ipAddress + "/TorvevikEcg/TorvevikEcg.asmx");
				androidHttpTransport  = new WSHTTPTransportSE(url);
				
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					if (networkErrorCount < TorvevikAlertApplication.settings.networkErrorRetryCount) {
						Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					}
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				// The SOAP action uses the ECG service namespace, matching the request object
				// above, not WS_NAMESPACE.
				androidHttpTransport.call("TorveVik.Server.TorveVikECGService/GetPatientEcg", envelope, progressDialog);
				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				// Return a list ecg for selected patient
				ecgList = wsp.parseEcgList((SoapObject) envelope.bodyIn);
				break;
			} catch(WSException wsexception) {
				isNetworkError = false;
				if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {					
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGetPatientEcgList", wsexception);
			} catch(IOException ioexception) {
				networkErrorCount++;
				isNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) {
						progressDialog.dismiss();
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
					}
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGetPatientEcgList", ioexception);
			} catch(Exception e) {
				networkErrorCount++;
				isNetworkError = true;
				if (progressDialog != null && !progressDialog.isCancel) {					
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doGetPatientEcgList", e);
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return ecgList;
	}


	/**
	 * This method is use for download pdf 
	 * 
	 * @param progressDialog  		object of ProgressDialogManager
	 * @param messageHandler          object of MessageHandler
	 * @param fileName				  name of pdf
	 * @param ecgUrl				  the download url of the chosen ecg
	 * @return String 
	 */
	public String doDownloadPdf(ProgressDialogManager progressDialog, MessageHandler messageHandler, String fileName, String ecgUrl) {
		// Downloads the PDF at ecgUrl through the ECG service, stores it through
		// WSParser.parseDownloadAlertAttachment under fileName and returns the parser's string, or
		// "" after a fault or exhausted retries. It has no demo path and, like
		// doGetPatientEcgList, hashes on the static transport but calls through a new local one on
		// every attempt.
		SoapSerializationEnvelope envelop;
		SoapObject rpc;
		String retResult = "";
		WSHTTPTransportSE androidHttpTransport;
		int networkErrorCount = 0;
		do {
			try {
				WSParser wsp = new WSParser();
				rpc = new SoapObject("TorveVik.Server.TorveVikECGService", "DownloadPdf");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					WSClient.androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("EcgUrl", ecgUrl); // path of ecg pdf
				envelop = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelop.dotNet = true;
				envelop.setOutputSoapObject(rpc);
				//Request url for pdf
				String url = (TorvevikAlertApplication.settings.ssl) ? ("https://" + TorvevikAlertApplication.settings.ipAddress + "/TorvevikEcg/TorvevikEcg.asmx") : ("http://" + TorvevikAlertApplication.settings.ipAddress + "/TorvevikEcg/TorvevikEcg.asmx");
				androidHttpTransport  = new WSHTTPTransportSE(url);
				
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					if (networkErrorCount < TorvevikAlertApplication.settings.networkErrorRetryCount) {
						Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					}
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call("TorveVik.Server.TorveVikECGService/DownloadPdf", envelop, progressDialog);
				if(envelop.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelop.bodyIn).faultstring);
				} 
				// The attachment parser is reused, so the PDF reply is stored by the same code
				// path as alert attachments, under the caller's fileName unchanged.
				retResult = wsp.parseDownloadAlertAttachment(ctx, envelop.bodyIn, fileName);
				break;
			}catch(WSException wsexception) {
				isNetworkError = false;
				if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {					
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doDownloadPdf", wsexception);
			}catch(IOException ioexception) {
				networkErrorCount++;
				isNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) {
						progressDialog.dismiss();
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
					}
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doDownloadPdf", ioexception);
			}catch(Exception e) {
				networkErrorCount++;
				isNetworkError = true;
				if (progressDialog != null && !progressDialog.isCancel) {	
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doDownloadPdf", e);
			}
		}while(isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return retResult;
	}

	/**
	 * This methods get list of alerts/alarms for the current 
	 * logged in user or it may be the list of 
	 * selected patient
	 * 
	 * @param progressDialog
	 * @param messageHandler
	 * @param rowNumber
	 * @param bedName
	 * @param isFromPatientHistory
	 * @return AlertList       			Returns a List of alertInfo 
	 */
	public ArrayList<AlertInfo> doGetAlertList(ProgressDialogManager progressDialog, MessageHandler messageHandler,
			int rowNumber, String bedName,boolean isFromPatientHistory) {
		// Loads alerts for the user, or for one bed when isFromPatientHistory is set, and returns
		// the list from WSParser.parseAlertList, demo data, or null after a fault or exhausted
		// retries. A null messageHandler marks a background caller: no message is shown, the MA001
		// shutdown is skipped and errors go only to the Android log, not to torvevikLogger.
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		ArrayList<AlertInfo> alertList = null;
		int networkErrorCount = 0;
		do {

			try { 
				if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
					// Demo mode picks the bed's alarm list or the general list by the same flag
					// the server path uses for Params.
					if (isFromPatientHistory) {
						alertList = TorvevikAlertApplication.demoData.doGetPatientAlarmList(bedName);
					} else {
						alertList = TorvevikAlertApplication.demoData.doGetAlertList();
					}
					break;
				}
				if (!TorvevikAlertApplication.settings.isNetworkErrorPopUpVisible) {
					isNetworkError = false;
					isAlertNetworkError = false;
				}
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "GetAlertList");
				rpc.addProperty("UserId", TorvevikAlertApplication.loginUser.userID);
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("HospId", TorvevikAlertApplication.loginUser.hospitalID);
				rpc.addProperty("SortOrder", true);
				// NumberOfHours is filled from settings.downloadMin; RowNumber passes the caller's
				// row number through unchanged.
				rpc.addProperty("NumberOfHours", TorvevikAlertApplication.settings.downloadMin);
				rpc.addProperty("RowNumber", rowNumber);
				// SortBy is 5 while the static AlertHistoryActivity.isViewUnread is set, otherwise
				// 3.
				if (AlertHistoryActivity.isViewUnread) {
					rpc.addProperty("SortBy",5);
				} else {
					rpc.addProperty("SortBy",3);
				}
				// For a patient history the bed goes in Params as a name=value pair, for example
				// bedName "1001" gives "Bed=1001".
				if(isFromPatientHistory) {
					rpc.addProperty("Params","Bed=" +bedName );
				} else {
					rpc.addProperty("Params","");
				}
				envelope=new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet=true; 
				envelope.setOutputSoapObject(rpc); 
				
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					if (networkErrorCount < TorvevikAlertApplication.settings.networkErrorRetryCount) {
						Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					}
					throw new IOException("WiFi Error");
				} else {
					// Unlike most methods, hashPassword runs only once the connection check has
					// passed, inside this branch.
					isNetworkError = false;
					if (TorvevikAlertApplication.settings.isTimestampEnabled) {
						androidHttpTransport.hashPassword(userPassword);
					}
					androidHttpTransport.debug = true;
					androidHttpTransport.call(WS_NAMESPACE + "/GetAlertList", envelope, progressDialog);
					if (envelope.bodyIn instanceof SoapFault) {
						throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
					}
					alertList = wsp.parseAlertList((SoapObject)envelope.bodyIn);
				}
				break;
			} catch(WSException wsexception) {
				isNetworkError = false;
				isAlertNetworkError = false;
				// The MA001 shutdown, the session clearing and the message all need a handler; a
				// background caller just leaves the loop with a null result.
				if (messageHandler != null && wsexception.getMessage().contains("MA001")) {
					if (AlertHistoryActivity.refreshAlertListThread != null) {
						AlertHistoryActivity.refreshAlertListThread.setStop(true);
						AlertHistoryActivity.refreshAlertListThread.interrupt();
						AlertHistoryActivity.refreshAlertListThread = null;
					}
					if (AlertHistoryActivity.refreshUnAckAlertListThread != null) {
						AlertHistoryActivity.refreshUnAckAlertListThread.setStop(true);
						AlertHistoryActivity.refreshUnAckAlertListThread.interrupt();
						AlertHistoryActivity.refreshUnAckAlertListThread = null;
					}
					if (AlertHistoryActivity.refreshNetworkThread != null) {
						AlertHistoryActivity.refreshNetworkThread.setStop(true);
						AlertHistoryActivity.refreshNetworkThread.interrupt();
						AlertHistoryActivity.refreshNetworkThread = null;
					}
					if(LoginActivity.wifiThread != null){
						LoginActivity.wifiThread.setStop(true);
						LoginActivity.wifiThread.interrupt();
						LoginActivity.wifiThread = null;
					}
					TorvevikAlertApplication.loginUser.sessionId = "";
					AlertHistoryActivity.isLogout=true;
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (messageHandler != null && progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				if(wsexception != null) {
					Log.e("Error","WSException in getAlertList " + wsexception.toString());
				}
				if(messageHandler != null) TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGetAlertList()", wsexception);
			} catch(IOException ioexception) {				
				// The alert list refresh thread is flagged on every failed attempt, before the
				// count is compared with the limit.
				if(AlertHistoryActivity.refreshAlertListThread != null) {
					AlertHistoryActivity.refreshAlertListThread.setNetworkError(true);		
				}
				isNetworkError = true;
				networkErrorCount++;
				isAlertNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					// The network message is shown once: the first final failure that finds
					// isNetworkErrorPopUpVisible false sets it true, and later calls skip the
					// message for as long as it stays true.
					if (messageHandler != null && progressDialog != null && !progressDialog.isCancel && !TorvevikAlertApplication.settings.isNetworkErrorPopUpVisible) {
						progressDialog.dismiss();
						TorvevikAlertApplication.settings.isNetworkErrorPopUpVisible = true;
						if (!TorvevikAlertApplication.settings.isDemo) {
							messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
						}
					}
				}
				if(ioexception != null) {
					Log.e("Error","IO Exception in getAlertList " + ioexception.toString());
				}

				if(messageHandler != null) TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGetAlertList()", ioexception);

			} catch(Exception exception) {
				networkErrorCount++;
				isNetworkError = true; 
				isAlertNetworkError = true;
				if (messageHandler != null && progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					if (!TorvevikAlertApplication.settings.isDemo) {
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
					}
				}
				if(messageHandler != null) TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doGetAlertList()", exception);
				if(exception != null) {
					Log.e("Error","Exception my in getAlertList " + exception.toString());
				}
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return alertList;
	}
	
	/**
	 * This methods escalates an alert to the physician
	 * 
	 * @param progressDialog     指A reference of ProgressDiologManager
	 * @param messageHandler	指A reference of MessageHandler instance
	 * @param alertID				指id of the alert
	 * @param alertLevel			指level of the alert
	 * @return Status of escalation in form of as a string
	 */
	public String doEscalateAlertToPhysician(ProgressDialogManager progressDialog, MessageHandler messageHandler, int alertID, int alertLevel) {
		// Escalates one alert at the given level and returns the first reply property as text,
		// "SUCCESS" for a "demo" session id, or "" after a fault or exhausted retries.
		// settings.isDemo alone does not skip the request here.
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		String retValue = "";
		int networkErrorCount = 0;
		do {
			try {
				if (TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
					retValue = "SUCCESS";
					break;
				}
				isNetworkError = false;
				Log.d("alert","Alert level and id is"+alertID + "   "+alertLevel);
				rpc = new SoapObject(WS_NAMESPACE, "EscalateToPhysician");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("AlertId", alertID);
				rpc.addProperty("AlertLevel", alertLevel);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					if (networkErrorCount < TorvevikAlertApplication.settings.networkErrorRetryCount) {
						Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					}
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/EscalateToPhysician", envelope, progressDialog); 
				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				retValue =((SoapObject)envelope.bodyIn).getProperty(0).toString();
				break;
			} catch(WSException wsexception) {
				isNetworkError = false;
				if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doEscalateAlertToPhysician()", wsexception);
			} catch(IOException ioexception) {
				networkErrorCount++;
				isNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) {
						progressDialog.dismiss();
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
					}
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doEscalateAlertToPhysician()", ioexception);
			} catch(Exception exception){
				networkErrorCount++;
				isNetworkError = true;
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doEscalateAlertToPhysician()", exception);
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return retValue;
	}


	/**
	 * This methods get the list of users to whom
	 * the login user can forward alerts
	 * 
	 * @param progressDialog     指A reference of ProgressDiologManager
	 * @param messageHandler	指A reference of MessageHandler instance
	 * @return List of ForwardUserInfo
	 */
	public ArrayList<ForwardUserInfo> doGetForwardList(ProgressDialogManager progressDialog, MessageHandler messageHandler) {
		// Returns the users the login user can forward to, from WSParser.parseForwardList or the
		// demo list. The list starts empty rather than null, so after a fault or exhausted retries
		// callers get an empty list instead of null.
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		ArrayList<ForwardUserInfo> forwardList = new ArrayList<ForwardUserInfo>();
		int networkErrorCount = 0;
		do {
			try {
				if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
					forwardList = TorvevikAlertApplication.demoData.doGetForwardUserList();
					break;
				}
				isNetworkError = false;
				isForwardUserListNetworkError = false;
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "GetUserListToSetAsForward");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("UserId", TorvevikAlertApplication.loginUser.userID);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					if (networkErrorCount < TorvevikAlertApplication.settings.networkErrorRetryCount) {
						Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					}
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/GetUserListToSetAsForward", envelope, progressDialog);

				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				forwardList = wsp.parseForwardList((SoapObject)envelope.bodyIn);
				break;
			} catch (WSException wsexception) {
				isNetworkError = false;
				isForwardUserListNetworkError = false; 
				// A fault containing MA023 is handled quietly: it sets isAlreadyForwardedUser,
				// shows no message and leaves the dialog open. This check runs first, so a message
				// containing both MA023 and MA001 is treated as MA023.
				if (wsexception.getMessage().contains("MA023")) {
					isAlreadyForwardedUser = true;
				} else if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGetForwardList()", wsexception);
			} catch(IOException ioexception) {
				networkErrorCount++;
				isNetworkError = true;
				isForwardUserListNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) {
						progressDialog.dismiss();
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
					}
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGetForwardList()", ioexception);
			} catch(Exception exception){
				networkErrorCount++;
				isNetworkError = true;
				isForwardUserListNetworkError = true;
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doGetForwardList()", exception);
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return forwardList;
	}

	
	/**
	 * This methods updates the forwarding details
	 * of the login user
	 * 
	 * @param progressDialog     指A reference of ProgressDiologManager
	 * @param messageHandler	指A reference of MessageHandler instance
	 * @param userID				指ids of the users to forward to
	 * @return Status of the update in form of a string
	 */
	public String doGetUpdateForwardDetails(ProgressDialogManager progressDialog, MessageHandler messageHandler, String userID) {
		// Sends the forwarding targets in userID for the login user and returns the string from
		// WSParser.parsedoGetUpdateForwardDetails, "SUCCESS" in demo mode, "false" after a cancel,
		// or "Check" when the request fails. It makes one attempt; an I/O failure sets
		// isNetworkError but leaves isForwardUserListNetworkError false.
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		String retValue = "Check";
		if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
			retValue = "SUCCESS";
		} else {
			try {
				isNetworkError = false;
				isForwardUserListNetworkError = false;
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "UpdateForwardingDetails");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("UserId", TorvevikAlertApplication.loginUser.userID);
				// Concatenating with "" sends the id text as given, and a null userID as the text
				// "null".
				rpc.addProperty("Forwardings", ""+ userID);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/UpdateForwardingDetails", envelope, progressDialog);

				if ((progressDialog != null && progressDialog.isCancel)) {
					retValue = "false";
				} else {
					if (envelope.bodyIn instanceof SoapFault) {
						throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
					} 
					retValue = wsp.parsedoGetUpdateForwardDetails((SoapObject)envelope.bodyIn);
				}
			} catch(WSException wsexception) {
				if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGetUpdateForwardDetails()", wsexception);
			} catch(IOException ioexception) {
				isNetworkError = true;
				isForwardUserListNetworkError = false;
				if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGetUpdateForwardDetails()", ioexception);
			} catch(Exception exception){
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doGetUpdateForwardDetails()", exception);
			}
		}
		return retValue;
	}
	
	/**
	 * This methods updates the forwarding details of
	 * the given user to forward to the login user
	 * 
	 * @param userID				指id of the user
	 * @return Status of the update in form of a string
	 */
	public String doGetUpdateForwardDetail(String userID) {
		// Counterpart of the method above with the roles swapped: UserId is the given user and
		// Forwardings holds the login user's id. It takes no dialog and shows no message; failures
		// are only logged and the result stays "Check".
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		String retValue = "Check";
		if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
			retValue = "SUCCESS";
		} else {
			try {
				isNetworkError = false;
				isForwardUserListNetworkError = false;
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "UpdateForwardingDetails");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				// Integer.valueOf throws NumberFormatException for a non-numeric id such as "abc";
				// the general handler logs it and "Check" is returned without any request being
				// sent.
				rpc.addProperty("UserId", Integer.valueOf(userID));
				rpc.addProperty("Forwardings", TorvevikAlertApplication.loginUser.userID+"" );
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				ProgressDialogManager progressDialog = null;
				androidHttpTransport.call(WS_NAMESPACE + "/UpdateForwardingDetails", envelope, progressDialog);

				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				retValue = wsp.parsedoGetUpdateForwardDetails((SoapObject)envelope.bodyIn);
			} catch(WSException wsexception) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGetUpdateForwardDetails()", wsexception);
			} catch(IOException ioexception) {
				isNetworkError = true;
				isForwardUserListNetworkError = false;
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGetUpdateForwardDetails()", ioexception);
			} catch(Exception exception){
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doGetUpdateForwardDetails()", exception);
			}
		}
		return retValue;
	}
	
	/**
	 * This methods send Forwarding Request for an alert
	 * @param progressDialog  Object of ProgressDialogManager
	 * @param messageHandler  Object of MessageHandler
	 * @param id  			  id of user
	 * @param task			  task name
	 * @return				  String
	 */
	public String sendForwardingRequest(ProgressDialogManager progressDialog, MessageHandler messageHandler, String id, String task){
		// Sends a forwarding request with the given task from the login user's name to the user id
		// and returns the string from WSParser.parseSendForwardingRequest, "SUCCESS" in demo mode,
		// or "FAILED" after any failure. One attempt only; an I/O failure dismisses the dialog
		// but, unlike the other failures, shows no message. The element names sessionId and task
		// are sent in lower case exactly as written here.
		String returnValue = "FAILED";
		if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
			returnValue = "SUCCESS";
		} else {
			try {
				isNetworkError = false;
				isForwardUserListNetworkError = false;
				WSParser wsp = new WSParser();
				SoapObject rpc = new SoapObject(WS_NAMESPACE, "SendForwardingRequest");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("sessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("FromUserName", TorvevikAlertApplication.loginUser.userName);
				rpc.addProperty("ToUserId", id);
				rpc.addProperty("task", task);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE  +"/SendForwardingRequest", envelope, progressDialog);
				Log.d("uploadThread","SendForwardingRequest(): isUPloadThreadStarted="+isUploadThreadStarted+ " TimeStamp="+ WSHTTPTransportSE.timeInMilis);
				
				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				returnValue = wsp.parseSendForwardingRequest((SoapObject)envelope.bodyIn );
			} catch(WSException wsexception) {
				if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGetUpdateForwardDetails()", wsexception);
			} catch(IOException ioexception) {
				isNetworkError = true;
				isForwardUserListNetworkError = false;
				if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGetUpdateForwardDetails()", ioexception);
			} catch(Exception exception){
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doGetUpdateForwardDetails()", exception);
			}
		}
		return returnValue;
	}

	/**
	 * This methods accept Forwarding Request for an alert
	 * @param progressDialog  Object of ProgressDialogManager
	 * @param messageHandler  Object of MessageHandler
	 * @param id  			  id of forwarding user
	 * @param task			  task name
	 * @return				  String
	 */
	public String processRequest(ProgressDialogManager progressDialog, MessageHandler messageHandler, String id, String task){
		// Answers a forwarding request through ProcessRequest with the same parameters and parser
		// as sendForwardingRequest, returning "SUCCESS" in demo mode or "FAILED" after a failure.
		// Here an I/O failure also shows app_error_002.
		String returnValue = "FAILED";
		if ( TorvevikAlertApplication.settings.isDemo ||  TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
			returnValue = "SUCCESS";
		} else {
			try {
				isNetworkError = false;
				isForwardUserListNetworkError = false;
				WSParser wsp = new WSParser();
				SoapObject rpc = new SoapObject(WS_NAMESPACE, "ProcessRequest");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword( userPassword);
				}
				rpc.addProperty("sessionId",  TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("FromUserName",  TorvevikAlertApplication.loginUser.userName);
				rpc.addProperty("ToUserId", id);
				rpc.addProperty("task",task);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE  +"/ProcessRequest", envelope, progressDialog);
				
				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				returnValue = wsp.parseSendForwardingRequest((SoapObject) envelope.bodyIn);
			} catch(WSException wsexception) {
				if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "processRequest()", wsexception);
			} catch(IOException ioexception) {
				isNetworkError = true;
				isForwardUserListNetworkError = false;
				if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "processRequest()", ioexception);
			} catch(Exception exception){
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "processRequest()", exception);
			}
		}
		return returnValue;
	}

	/**
	 * This methods accept Forwarding Request for an alert
	 * @param id  			  id of forwarding user
	 * @param task			  task name
	 * @return				  String
	 */
	public String processRequestAsync(String id, String task){
		// The same ProcessRequest call with no dialog and no messages; it still runs on and blocks
		// the calling thread. It returns the parsed string, or "" in demo mode and after any
		// failure, which is only logged.
		String returnValue = "";
		if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
			returnValue = "";
		} else {
			try {
				isNetworkError = false;
				isForwardUserListNetworkError = false;
				WSParser wsp = new WSParser();
				SoapObject rpc = new SoapObject(WS_NAMESPACE, "ProcessRequest");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("sessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("FromUserName", TorvevikAlertApplication.loginUser.userName);
				rpc.addProperty("ToUserId", id);
				rpc.addProperty("task",task);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				ProgressDialogManager progressDialog = null;
				androidHttpTransport.call(WS_NAMESPACE  +"/ProcessRequest", envelope, progressDialog);

				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				returnValue = wsp.parseSendForwardingRequest((SoapObject)envelope.bodyIn );
			} catch(WSException wsexception) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "processRequest()", wsexception);
			} catch(IOException ioexception) {
				isNetworkError = true;
				isForwardUserListNetworkError = false;
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "processRequest()", ioexception);
			} catch(Exception exception){
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "processRequest()", exception);
			}
		}
		return returnValue;
	}

	/**
	 * This methods send Forwarding Request for an alert
	 * @param id  			  id of user
	 * @param task			  task name
	 * @return				  String
	 */
	public String sendForwardingRequestAsync(String id, String task){
		// Dialog-free form of sendForwardingRequest that runs on the calling thread, returns "" in
		// demo mode and after failures, and also writes each failure to the Android log under the
		// tag "notification".
		String returnValue = "";
		if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
			returnValue = "";
		} else {
			try {
				isNetworkError = false;
				isForwardUserListNetworkError = false;
				WSParser wsp = new WSParser();
				SoapObject rpc = new SoapObject(WS_NAMESPACE, "SendForwardingRequest");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("sessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("FromUserName", TorvevikAlertApplication.loginUser.userName);
				rpc.addProperty("ToUserId", id);
				rpc.addProperty("task", task);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				ProgressDialogManager progressDialog = null;
				androidHttpTransport.call(WS_NAMESPACE  +"/SendForwardingRequest", envelope, progressDialog);

				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				returnValue = wsp.parseSendForwardingRequest((SoapObject)envelope.bodyIn);
			} catch(WSException wsexception) {
				Log.e("notification", "WSException while updating forward details" + wsexception);
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGetUpdateForwardDetails()", wsexception);
			} catch(IOException ioexception) {
				isNetworkError = true;
				isForwardUserListNetworkError = false;
				Log.e("notification", "IOException while updating forward details" + ioexception);
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGetUpdateForwardDetails()", ioexception);
			} catch(Exception exception){
				Log.e("notification", "Exception while updating forward details" + exception.toString());
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doGetUpdateForwardDetails()", exception);
			}
		}
		return returnValue;
	}

	/**
	 * Returns the beds of unit unitID from WSParser.parseBedAssignmentList, the demo secondary
	 * assignment list, or null after a fault or exhausted retries, using the shared retry loop.
	 * isBedAssignmentNetworkError follows isNetworkError on every outcome: cleared at the start
	 * and on a fault, set on I/O and general failures.
	 */
	public ArrayList<BedInfo> doGetBedAssignmentList(ProgressDialogManager progressDialog, MessageHandler messageHandler, String unitID) {
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		ArrayList<BedInfo> patientList = null;
		int networkErrorCount = 0;
		do {
			try {
				if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
					patientList = TorvevikAlertApplication.demoData.doGetSecondaryBedAssignmentList();
					break;
				}
				isNetworkError = false;
				isBedAssignmentNetworkError = false;
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "GetBedAssignmentList");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("UnitId", unitID);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					if (networkErrorCount < TorvevikAlertApplication.settings.networkErrorRetryCount) {
						Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					}
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/GetBedAssignmentList", envelope, progressDialog); 

				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				patientList = wsp.parseBedAssignmentList((SoapObject)envelope.bodyIn);
				break;
			} catch(WSException wsexception) {
				isNetworkError = false;
				isBedAssignmentNetworkError = false;
				if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGetBedAssignmentList()", wsexception);
			} catch(IOException ioexception) {
				networkErrorCount++;
				isNetworkError = true;
				isBedAssignmentNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) {
						progressDialog.dismiss();
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
					}
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGetBedAssignmentList()", ioexception);
			} catch(Exception exception){
				networkErrorCount++;
				isNetworkError = true;
				isBedAssignmentNetworkError = true;
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doGetBedAssignmentList()", exception);
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return patientList;
	}

	/**
	 * Same loop and flag handling as doGetBedAssignmentList for the GetBedGroup operation,
	 * returning the list from WSParser.parseBedGroups, the demo group list, or null after a fault
	 * or exhausted retries.
	 */
	public ArrayList<BedGroupInfo> doGetBedGroupList(ProgressDialogManager progressDialog, MessageHandler messageHandler, String unitID) {
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		ArrayList<BedGroupInfo> patientList = null;
		int networkErrorCount = 0;
		do {
			try {
				if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
					patientList = TorvevikAlertApplication.demoData.doGetBedGroupList();
					break;
				}
				isNetworkError = false;
				isBedAssignmentNetworkError = false;
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "GetBedGroup");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("UnitId", unitID);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					if (networkErrorCount < TorvevikAlertApplication.settings.networkErrorRetryCount) {
						Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					}
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/GetBedGroup", envelope, progressDialog); 

				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				}
				patientList = wsp.parseBedGroups((SoapObject)envelope.bodyIn);
				break;
			} catch(WSException wsexception) {
				isNetworkError = false;
				isBedAssignmentNetworkError = false;
				if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGetBedGroupList()", wsexception);
			} catch(IOException ioexception) {
				networkErrorCount++;
				isNetworkError = true;
				isBedAssignmentNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) {
						progressDialog.dismiss();
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
					}
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGetBedGroupList()", ioexception);
			} catch(Exception exception){
				networkErrorCount++;
				isNetworkError = true;
				isBedAssignmentNetworkError = true;
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doGetBedGroupList()", exception);
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return patientList;
	}

	/**
	 * Returns the unit list from WSParser.parseUnitList, or null after a fault or exhausted
	 * retries, sending only the session id. A general exception here raises isNetworkError but,
	 * unlike an I/O failure, not isBedAssignmentNetworkError.
	 */
	public ArrayList<UnitInfo>doGetUnitList(ProgressDialogManager progressDialog, MessageHandler messageHandler) {
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		ArrayList<UnitInfo> unitList = null;
		int networkErrorCount = 0;
		do {
			try {
				if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
					// Demo mode has no own unit list; the request is sent anyway
				}
				isNetworkError = false;
				isBedAssignmentNetworkError = false;
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "GetUnitList");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					if (networkErrorCount < TorvevikAlertApplication.settings.networkErrorRetryCount) {
						Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					}
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/GetUnitList", envelope, progressDialog); 

				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				}
				unitList = wsp.parseUnitList((SoapObject) envelope.bodyIn);
				break;
			} catch(WSException wsexception) {
				isNetworkError = false;
				if (wsexception.getMessage().contains("MA001")) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
				} else if (progressDialog != null && !progressDialog.isCancel) {
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGetUnitList()", wsexception);
			} catch(IOException ioexception) {
				networkErrorCount++;
				isNetworkError = true;
				isBedAssignmentNetworkError = true;
				if (networkErrorCount > TorvevikAlertApplication.settings.networkErrorRetryCount) {
					if (progressDialog != null && !progressDialog.isCancel) {
						progressDialog.dismiss();
						messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
					}
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGetUnitList()", ioexception);
			} catch(Exception exception){
				networkErrorCount++;
				isNetworkError = true;
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doGetUnitList()", exception);
			}
		} while (isNetworkError && (networkErrorCount <= TorvevikAlertApplication.settings.networkErrorRetryCount));
		return unitList;
	}
	

	/**
	 * Sends the bed id string to UpdateBedAssignmentList and returns the first reply property as
	 * text, "SUCCESS" in demo mode, or "false" after a failure. One attempt only; a fault sets
	 * isServerError while an I/O failure sets isNetworkError and isBedAssignmentNetworkError, so
	 * callers can tell a refused update from a lost connection by these flags.
	 */
	public String doUpdateBedAssignment(ProgressDialogManager progressDialog, MessageHandler messageHandler, String bedIds) {
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		String retValue = "false";
		try {
			if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
				retValue = "SUCCESS";
			} else {
				isNetworkError = false;
				isServerError = false;
				isBedAssignmentNetworkError = false;
				rpc = new SoapObject(WS_NAMESPACE, "UpdateBedAssignmentList");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("BedIDs", bedIds);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/UpdateBedAssignmentList", envelope, progressDialog);
				
				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				retValue =((SoapObject)envelope.bodyIn).getProperty(0).toString();
			}
		} catch(WSException wsexception) {
			isServerError = true;
			if (wsexception.getMessage().contains("MA001")) {
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
			} else if (progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "UpdateBedAssignmentList()", wsexception);
		} catch(IOException ioexception) {
			isNetworkError = true;
			isBedAssignmentNetworkError = true;
			if (progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "UpdateBedAssignmentList()", ioexception);
		} catch(Exception exception){
			if (progressDialog != null && !progressDialog.isCancel) { 
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "UpdateBedAssignmentList()", exception);
		}
		return retValue;
	}
	

	/**
	 * Fetches the unacknowledged alerts for the session, passing reminderCountReachedAlerts
	 * through unchanged, and returns the list from WSParser.parseunacknowledgedAlertList, demo
	 * alerts, or null after a failure, with no retry. As in doGetAlertList, a null messageHandler
	 * means no messages, no MA001 shutdown and no torvevikLogger entries; a general exception is
	 * never written to torvevikLogger at all.
	 */
	public ArrayList<AlertInfo> doGetUnAcknoledgedAlertList(ProgressDialogManager progressDialog, MessageHandler messageHandler, String reminderCountReachedAlerts) {
		
		ArrayList<AlertInfo> alarmList =null;
		
		try {
			if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) 
			{ 
				// Demo mode chooses by the static screen state of AlertHistoryActivity rather than
				// by a parameter, turning its bedName into a String by concatenation.
				if (AlertHistoryActivity.showPatientHistory) {
					alarmList = TorvevikAlertApplication.demoData.doGetPatientAlarmList(""+AlertHistoryActivity.bedName);	
				} else {
					alarmList = TorvevikAlertApplication.demoData.doGetAlertList();
				} 
			} else {
				Log.d("Error","GetUnAckAlertList: isDemo="+TorvevikAlertApplication.settings.isDemo);
				WSParser wsp = new WSParser();
				SoapObject rpc = new SoapObject(WS_NAMESPACE, "GetUnAcknoledgedAlertList");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("NumberOfHours", TorvevikAlertApplication.settings.downloadMin);
				rpc.addProperty("ReminderCountReachedAlerts", reminderCountReachedAlerts);
				rpc.addProperty("Params", "");
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/GetUnAcknoledgedAlertList", envelope, progressDialog);
				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				}
				alarmList = wsp.parseunacknowledgedAlertList((SoapObject) envelope.bodyIn);
				
			}
		} catch(WSException wsexception) {
			if(messageHandler != null && wsexception.getMessage().contains("MA001")) {
				if(AlertHistoryActivity.refreshAlertListThread != null) {
					AlertHistoryActivity.refreshAlertListThread.setStop(true);
					AlertHistoryActivity.refreshAlertListThread.interrupt();
					AlertHistoryActivity.refreshAlertListThread = null;
				}
				if(AlertHistoryActivity.refreshUnAckAlertListThread != null) {
					AlertHistoryActivity.refreshUnAckAlertListThread.setStop(true);
					AlertHistoryActivity.refreshUnAckAlertListThread.interrupt();
					AlertHistoryActivity.refreshUnAckAlertListThread = null;
				}
				if(AlertHistoryActivity.refreshNetworkThread != null) {
					AlertHistoryActivity.refreshNetworkThread.setStop(true);
					AlertHistoryActivity.refreshNetworkThread.interrupt();
					AlertHistoryActivity.refreshNetworkThread = null;
				}
				if(LoginActivity.wifiThread != null) {
					LoginActivity.wifiThread.setStop(true);
					LoginActivity.wifiThread.interrupt();
					LoginActivity.wifiThread = null;
				}
				TorvevikAlertApplication.loginUser.sessionId = "";
				AlertHistoryActivity.isLogout=true;
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
			}else if(messageHandler != null && progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
			}
			if(messageHandler != null)TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGetUnAcknoledgedAlertList()", wsexception);
		} catch(IOException ioexception) {				
			isNetworkError = true;
			isAlertNetworkError = true;
			// The unacknowledged list refresh thread is told of the failure, and the flags are set
			// for background callers as well.
			if(AlertHistoryActivity.refreshUnAckAlertListThread != null) 
			{
				AlertHistoryActivity.refreshUnAckAlertListThread.setNetworkError(true);
			}
			if(messageHandler != null && progressDialog != null && !progressDialog.isCancel)
			{
				progressDialog.dismiss();
				if(!TorvevikAlertApplication.settings.isDemo)
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
			}
			if(messageHandler != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGetUnAcknoledgedAlertList()", ioexception);
			}
			if(ioexception != null) {
				Log.e("Error","IO Exception getUnAckAlertList " + ioexception.toString());
			}
		} catch(Exception exception) {
			if (messageHandler != null && progressDialog != null && !progressDialog.isCancel) {					
				progressDialog.dismiss();
				if (!TorvevikAlertApplication.settings.isDemo) {
					messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
				}
			}
			if(exception != null) {
				Log.e("Error","Exception getUnAckAlertList " + exception.toString());
			}
		}
		return alarmList;
	} 


	/**
	 * Sends bed ids, position ids and the user id to UpdateBedAssignmentListV1 and returns the
	 * first reply property as text, "SUCCESS" in demo mode, or "false" after a failure. Flags and
	 * messages follow the same rules as doUpdateBedAssignment, with a single attempt and no retry.
	 */
	public String doUpdateBedAssignmentSecondary(ProgressDialogManager progressDialog, MessageHandler messageHandler, String bedIds, String positions) {
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		String retValue = "false";
		try {
			if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
				retValue = "SUCCESS";
			} else {
				isNetworkError = false;
				isServerError = false;
				isBedAssignmentNetworkError = false;
				rpc = new SoapObject(WS_NAMESPACE, "UpdateBedAssignmentListV1");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("BedIDs", bedIds);
				rpc.addProperty("positionId", positions);
				rpc.addProperty("userId", TorvevikAlertApplication.loginUser.userID);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/UpdateBedAssignmentListV1", envelope, progressDialog);

				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				retValue =((SoapObject)envelope.bodyIn).getProperty(0).toString();
			}
		} catch(WSException wsexception) {
			isServerError = true;
			if (wsexception.getMessage().contains("MA001")) {
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
			} else if (progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException ", "WSClient", "doUpdateBedAssignmentSecondary()", wsexception);
		} catch(IOException ioexception) {
			isNetworkError = true;
			isBedAssignmentNetworkError = true;
			if (progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception ", "WSClient", "doUpdateBedAssignmentSecondary()", ioexception);
		} catch(Exception exception){
			if (progressDialog != null && !progressDialog.isCancel) { 
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception ", "WSClient", "doUpdateBedAssignmentSecondary()", exception);
		}
		return retValue;
	}
	/**
	 * Assigns or unassigns the login user for the given bed groups and returns the first reply
	 * property as text, "SUCCESS" in demo mode, or "Failed" after a failure. isToAssign is sent as
	 * a string rather than a boolean, so its exact text is up to the caller.
	 */
	public String doUpdateStaffAssignmentForBedGroup(ProgressDialogManager progressDialog, MessageHandler messageHandler, String bedGroupIds,String isToAssign) {
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		String retValue = "Failed";
		try {
			if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
				retValue = "SUCCESS";
			} else {
				isNetworkError = false;
				isServerError = false;
				isBedAssignmentNetworkError = false;
				rpc = new SoapObject(WS_NAMESPACE, "UpdateStaffAssignmentForBedGroup");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("BedGroupIds", bedGroupIds);
				rpc.addProperty("UserId",TorvevikAlertApplication.loginUser.userID);
				rpc.addProperty("isToAssign",isToAssign);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);

				boolean isNetworkAvailable =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!isNetworkAvailable) {
					Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/UpdateStaffAssignmentForBedGroup", envelope, progressDialog);
				
				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				retValue =((SoapObject)envelope.bodyIn).getProperty(0).toString();
			}
		} catch(WSException wsexception) {
			isServerError = true;
			if (wsexception.getMessage().contains("MA001")) {
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
			} else if (progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException ", "WSClient", "doUpdateStaffAssignmentForBedGroup()", wsexception);
		} catch(IOException ioexception) {
			isNetworkError = true;
			isBedAssignmentNetworkError = true;
			if (progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception ", "WSClient", "doUpdateStaffAssignmentForBedGroup()", ioexception);
		} catch(Exception exception){
			if (progressDialog != null && !progressDialog.isCancel) { 
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception ", "WSClient", "doUpdateStaffAssignmentForBedGroup()", exception);
		}
		return retValue;
	}
	
	/**
	 * Single-bed form of doUpdateBedAssignmentSecondary: the same operation with one bed id and
	 * one position turned into text, for example 12 and 3 become "12" and "3". Its log entries use
	 * the name doUpdateBedAssignmentSecondary, so both methods appear under one label in the logs.
	 */
	public String doUpdateSecondaryBedAssignment(ProgressDialogManager progressDialog, MessageHandler messageHandler, int bedIds, int positions) {
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		String retValue = "false";
		try {
			if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
				retValue = "SUCCESS";
			} else {
				isNetworkError = false;
				isServerError = false;
				isBedAssignmentNetworkError = false;
				rpc = new SoapObject(WS_NAMESPACE, "UpdateBedAssignmentListV1");
				if (TorvevikAlertApplication.settings.isTimestampEnabled) {
					androidHttpTransport.hashPassword(userPassword);
				}
				rpc.addProperty("SessionId", TorvevikAlertApplication.loginUser.sessionId);
				rpc.addProperty("BedIDs", bedIds+"");
				rpc.addProperty("positionId", positions+"");
				rpc.addProperty("userId", TorvevikAlertApplication.loginUser.userID);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				
				boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
				if (!checkNetwork) {
					Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
					throw new IOException("WiFi Error");
				}
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/UpdateBedAssignmentListV1", envelope, progressDialog); 

				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				retValue =((SoapObject)envelope.bodyIn).getProperty(0).toString();
			}
		} catch(WSException wsexception) {
			isServerError = true;
			if (wsexception.getMessage().contains("MA001")) {
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
			} else if (progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException ", "WSClient", "doUpdateBedAssignmentSecondary()", wsexception);
		} catch(IOException ioexception) {
			isNetworkError = true;
			isBedAssignmentNetworkError = true;
			if (progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception ", "WSClient", "doUpdateBedAssignmentSecondary()", ioexception);
		} catch(Exception exception){
			if (progressDialog != null && !progressDialog.isCancel) { 
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception ", "WSClient", "doUpdateBedAssignmentSecondary()", exception);
		}
		return retValue;
	}
	/**
	 * Checks a master password with the server and returns the boolean from
	 * WSParser.parseValidateMasterPassword, true in demo mode and false after a fault or failure.
	 * Unlike the other loops its retry bound is a fixed 3, so up to four attempts run back to
	 * back, with no connection check, no wait and no hashPassword. No user message is shown on any
	 * path.
	 */
	public boolean doValidateMasterPassword(String masterPassword,ProgressDialogManager progressDialog){
		SoapSerializationEnvelope envelope;
		SoapObject rpc;
		int networkErrorCount = 0;
		boolean isValid = false;
		do{
		try {
			if (TorvevikAlertApplication.settings.isDemo || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo")) {
				isValid = true;
				break;
			} else {
				isNetworkError = false;
				WSParser wsp = new WSParser();
				rpc = new SoapObject(WS_NAMESPACE, "ValidateMasterPassword");
				rpc.addProperty("password",masterPassword);
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);
				androidHttpTransport.debug = true;
				androidHttpTransport.call(WS_NAMESPACE + "/ValidateMasterPassword", envelope,progressDialog); 
				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				isValid = wsp.parseValidateMasterPassword((SoapObject)envelope.bodyIn);
			}
		} catch(WSException wse) {
			// A fault sets isServerError and ends the loop, because isNetworkError stays false
			// from the start of the attempt.
			isServerError = true;
			if (!wse.getMessage().contains("MA001")) {
				if (progressDialog != null && !progressDialog.isCancel) { 
					progressDialog.dismiss();
				}
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException ", "WSClient", "doValidateMasterPassword()", wse);
		} catch(IOException ioe) {
			networkErrorCount++;
			isNetworkError = true;
			isBedAssignmentNetworkError = true;
			if (progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IOException ", "WSClient", "doValidateMasterPassword()", ioe);
		} catch(Exception e){
			networkErrorCount++;
			isNetworkError = true;
			if (progressDialog != null && !progressDialog.isCancel) { 
				progressDialog.dismiss();
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception ", "WSClient", "doValidateMasterPassword()", e);
		}
		}while (isNetworkError && (networkErrorCount <= 3));
		return isValid;
	}
	
	/**
	 * This methods get the latest vital signs
	 * of a patient
	 * 
	 * @param progressDialog
	 * @param messageHandler
	 * @param patientID
	 * @param patientFirstName
	 * @param patientLastName
	 * @param bedName
	 * @return AlertInfo       			Holds the latest vitals 
	 */
	public AlertInfo doGetLatestVitals(ProgressDialogManager progressDialog, MessageHandler messageHandler,String patientID, String patientFirstName,String patientLastName,String bedName) {
		// Fetches the latest vital signs of a patient and returns the AlertInfo from
		// WSParser.parseLatestVital, or null after a cancel, fault or failure. One attempt, no
		// demo path. The element names go out exactly as written, patinetLastName included, so
		// changing any spelling changes the request the server receives.
		AlertInfo  alertInfo = null;
		try {
			isNetworkError = false;
			isForwardUserListNetworkError = false;
			WSParser wsp = new WSParser();
			SoapObject rpc = new SoapObject(WS_NAMESPACE,"GetLatestVitalSignsForPatient");
			if (TorvevikAlertApplication.settings.isTimestampEnabled)
			androidHttpTransport.hashPassword(userPassword);
			rpc.addProperty("sessionId",TorvevikAlertApplication.loginUser.sessionId);
			rpc.addProperty("patientId", patientID);
			rpc.addProperty("patientFirstName", patientFirstName);
			rpc.addProperty("patinetLastName",  patientLastName);
			rpc.addProperty("bedName", bedName);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			boolean checkNetwork =  TorvevikAlertUtils.checkNetworkConnection(ctx);
			if (!checkNetwork) {
				Thread.sleep(TorvevikAlertApplication.settings.netWorkErrorSleepInterval * 1000);
				throw new IOException("WiFi Error");
			}
			androidHttpTransport.debug = true;
			androidHttpTransport.call(WS_NAMESPACE +"/GetLatestVitalSignsForPatient", envelope, progressDialog);

			// A cancelled dialog yields null without looking at the reply, so even a fault shows
			// no message.
			if ((progressDialog != null && progressDialog.isCancel)) {
				alertInfo = null;
			}
			else {
				if (envelope.bodyIn instanceof SoapFault) {
					throw new WSException(((SoapFault) envelope.bodyIn).faultstring);
				} 
				alertInfo = wsp.parseLatestVital((SoapObject)envelope.bodyIn);
			}
		} catch(WSException wsexception) {

			if (wsexception.getMessage().contains("MA001")) {
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_004);
			} else if (progressDialog != null && !progressDialog.isCancel) {					
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_001);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("WSException", "WSClient", "doGetLatestVitals()", wsexception);
		} catch(IOException ioexception) {
			isNetworkError = true;
			isForwardUserListNetworkError = false;
			if (progressDialog != null && !progressDialog.isCancel) {
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_002);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "WSClient", "doGetLatestVitals()", ioexception);
		} catch(Exception exception){
			if (progressDialog != null && !progressDialog.isCancel) { 
				progressDialog.dismiss();
				messageHandler.showMessage(com.torvevik.alert.R.string.app_error_003);
			}
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception", "WSClient", "doGetLatestVitals()", exception);
		}
		return alertInfo;
	}
 
	
	
/**
 * Background loop that uploads stored logs through DataManager, sleeps settings.logUploadInterval
 * minutes and repeats while the static isUploadThreadStarted is false. As an inner class it reads
 * ctx from the WSClient that created it, so that client and its context stay reachable for as long
 * as the thread runs.
 */
public class  UploadLogThread extends Thread {
		
		public volatile boolean isStop= false;
		
		public void setStop(boolean isStop) {
			this.isStop = isStop;
		}


	@Override
	public void run(){
		
		// A new DataManager is built on each pass, and any exception from the upload is logged and
		// swallowed, so one failed pass does not end the thread.
		while(!isUploadThreadStarted){
				try{
						DataManager datamanager = new DataManager(ctx);
						datamanager.uploadLogs(ctx);
				}catch(Exception e){		
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while running uplaod log thread", "UploadLog" ,"run()", e);
				}
				// The interval is in minutes, for example 5 becomes 300000 ms. An interrupt during
				// the sleep is swallowed and the loop goes on, so only isUploadThreadStarted
				// becoming true ends it.
				try{
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("Logs will be uplaoded after "+TorvevikAlertApplication.settings.logUploadInterval+" minutes", "WSClient:UploadLogThread", "run()");
					Thread.sleep(TorvevikAlertApplication.settings.logUploadInterval*60*1000);
				}catch(Exception exception){
				}
		 }
	 }
	}

	
}
