/*
 * Shows the users to whom the logged-in user can forward alerts, lets exactly one be picked, and
 * sends and then tracks a forwarding request. onCreate builds the screen and starts
 * DownloadForwardUserList, whose result fills ForwardListAdapter; onItemClick keeps one user
 * flagged both on screen and in the data. The forward button opens a confirmation dialog whose Yes
 * sends a "REQUEST" call in the background. A PENDING reply opens a popup, and a SUCCESS reply
 * starts ForwardRequestThread, which waits for the configured timeout and then asks for
 * "REQUEST_STATUS". Static flags here, in settings and in WSClient decide what the button and the
 * dialogs do, and closeActivity and finish tear down every dialog and the receiver.
 */
package com.torvevik.alert.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.ForwardUserInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.util.LogoutTask;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity is its own list click listener and uses the inherited messageHandler,
 * progressDialog and showDialog support.
 */
public class ForwardListActivity extends MainActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Read in onPause, where true makes pausing close the screen; initParams resets it to false on
	 * each creation.
	 */
	public static boolean destroyCheck = false;
	/**
	 * Set to true when the download finds no users; the forward button then only closes the screen
	 * instead of forwarding.
	 */
	public static boolean userAvailCheck = false;
	/**
	 * Static so the polling thread's UI runnable and the click handlers can show or hide it;
	 * assigned in initUI.
	 */
	public static RelativeLayout forwardFooter = null;
	public static boolean userForwarded = false;
	/**
	 * Set when the download returns no list, so that pressing OK in the message dialog closes the
	 * screen.
	 */
	public static boolean noUserAvailable = false;
	public static Button btnforward = null;
	/**
	 * The polling thread started on the latest SUCCESS reply; calling setStop on it ends its loop.
	 */
	public static ForwardRequestThread forwardRequestThread = null;

	private ListView forwardListView;
	/**
	 * Stays null until the download succeeds; onItemClick clears the selection flag on every entry
	 * of this list.
	 */
	private ArrayList<ForwardUserInfo> forwardList = null;
	/**
	 * In onItemClick, holds whether the tapped user was already selected before the flags were
	 * cleared.
	 */
	private boolean checkStatus = false;
	private ImageButton btnBack;
	/**
	 * The user currently picked; set both by onItemClick and by getView when it renders a flagged
	 * row.
	 */
	private ForwardUserInfo userInfo = null;
	/**
	 * Last reply of a forwarding request; it keeps its previous value when the reply is null.
	 */
	private String OPString = "";
	/**
	 * Confirmation text built by the forward button handler and then read by showDialogue.
	 */
	private String message = "";
	private IncomingReceiver wifiReceiver = null;
	private ImageView myImgStatus = null;
	private TextView lblUserName = null;
	private Dialog confirmForwardDialog = null;
	private Dialog messageDialog = null;
	private Dialog messageLogoutDialog = null;

	/**
	 * Inflates the layout and caches the views. It must run before initParams and before the
	 * listeners are attached, because those use the cached fields.
	 */
	public void initUI() {
		try {
			// Android requires window features to be requested before the content view is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.screen_forword_list);
			forwardListView = (ListView) findViewById(R.id.lvForward);
			btnforward = (Button) findViewById(R.id.btnForward);
			btnBack = (ImageButton) findViewById(R.id.ibBack);
			lblUserName = (TextView) findViewById(R.id.lblUserName);
			forwardFooter = (RelativeLayout) findViewById(R.id.forwardFooter);
			myImgStatus = (ImageView) findViewById(R.id.imgStatus);
			TorvevikAlertApplication.torvevikLogger
					.writeDebugLog("Showing users available for ForwardActivity",
									"ForwardListActivity", "onCreate()");
		} catch(Exception exception) {
			if(TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger
				.writeErrorLog("Error occured in alarm history while loading UI elements",
								"ForwardListActivity", "initUI()", exception);
			}
		}
	}
	
	/**
	 * Registers this screen for session and network errors, resets the per-screen flags, and sets
	 * the name and the online dot.
	 */
	public void initParams() {
		try {
			messageHandler.setInvalidSessionListener(this);
			messageHandler.setNetworkErrorListener(this);
			destroyCheck = false;
			lblUserName.setText(TorvevikAlertApplication.loginUser
					.getUserFullName());
			// The footer stays hidden until a user is selected in onItemClick.
			forwardFooter.setVisibility(View.GONE);
			// The dot mirrors the status flag kept by AlertHistoryActivity; IncomingReceiver
			// updates it later on Wi-Fi broadcasts.
			if(AlertHistoryActivity.statusCheck) {
				myImgStatus.setImageResource(R.drawable.green_dot);
			} else {
				myImgStatus.setImageResource(R.drawable.red_dot);
			}
			userAvailCheck = false;
		} catch(Exception exception) {
			if(TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger
				.writeErrorLog("Error occured in alarm history while setting parameters",
								"ForwardListActivity", "initParams()", exception);
			}
		}
	}
	
	/**
	 * In non-demo mode, starts and binds the push client service when its receiver thread is not
	 * running.
	 */
	public void checkPushService() {
		try {
			if (!TorvevikAlertApplication.settings.isDemo) {
				if (!TorvevikAlertUtils.isReceiverThreadStarted()) {
					Intent pushServiceIntent = new Intent(getApplicationContext(),
							TorvevikPushClientService.class);
					startService(pushServiceIntent);
					// The binder reference can still be null on the first start, because binding
					// completes asynchronously, so the status is only pushed when a connection
					// already exists.
					if (TorvevikAlertApplication.iTorvevikPushClientService != null) {
						TorvevikAlertApplication.iTorvevikPushClientService
								.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
					}
					getApplicationContext()
							.bindService(
									pushServiceIntent,
									TorvevikAlertApplication.pushClientServiceConnection,
									BIND_AUTO_CREATE);
				}
				// Logged whenever demo mode is off, whether or not the service had to be started.
				TorvevikAlertApplication.torvevikLogger
						.writeInfoLog("Push Receiver has started to receive notifications",
										"ForwardListActivity", "checkPushService()");
			}
		} catch(RemoteException remoteException) {
			if(TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger
				.writeErrorLog("Remote exception checking push service",
								"ForwardListActivity", "checkPushService()", remoteException);
			}
		} catch(Exception exception) {
			if(TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger
				.writeErrorLog("Error occured in checking push service",
								"AlertHistoryActivity", "checkPushService()", exception);
			}
		}
	}
	
	/**
	 * Listens for the app's own Wi-Fi on/off broadcasts so the status dot can follow connectivity.
	 * The permission argument limits senders to holders of that permission.
	 */
	public void registerWifiBroadcastReceiver() {
		try {
			if (!TorvevikAlertApplication.settings.isDemo) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.torvevik.alert.WiFiON");
				filter.addAction("com.torvevik.alert.WiFiOFF");
				wifiReceiver = new IncomingReceiver();
				registerReceiver(wifiReceiver, filter, TorvevikConstants.OWN_BROADCAST_PERMISSION, null);
			}
		} catch(Exception ex) {
			// Failures to register the receiver are ignored
		}
		
	}
	
	/**
	 * The theme is set before super.onCreate so that it applies to the window being created.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Black_NoTitleBar);
		super.onCreate(savedInstanceState);
		try {
			initUI();
			initParams();
			checkPushService();
			registerWifiBroadcastReceiver();
			// The back button goes through closeActivity, which dismisses any open dialogs before
			// finishing.
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closeActivity();
				}
			});

			btnforward.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// When the list came back empty, the button acts only as a close button and
					// the flag is consumed.
					if (userAvailCheck) {
						userAvailCheck = false;
						closeActivity();
					} else {
						if (userInfo != null) {
							// In non-demo mode the confirmation adds " and logout", because an
							// accepted forward leads to LogoutTask in ForwardRequestThread.
							if (TorvevikAlertApplication.settings.isDemo) {
								message = getResources()
										.getString(
												R.string.forwarding_screen_forward_confirmation)
										+ " " + userInfo.forwardUserName;
							} else {
								message = getResources()
										.getString(
												R.string.forwarding_screen_forward_confirmation)
										+ " " + userInfo.forwardUserName + " and logout";
							}
							showDialogue();

						} else {
							// Pressing forward with nothing selected shows an informational dialog
							// and sends nothing.
							message = "Please select user to forward";
							showLogoutMessageDialog(message);
						}
					}
				}
			});

			// Download the forward list if its not already loaded
			if (forwardList == null) {
				// Passing false means this is a user-started load: it shows the progress dialog
				// and honours cancelling it.
				new DownloadForwardUserList(false).execute(null, null);
			} else {
				forwardListView.setAdapter(new ForwardListAdapter(forwardList));
			}
			// Set after the adapter branch so that taps are handled both for a fresh download and
			// for an existing list.
			forwardListView.setOnItemClickListener(this);
		} catch(Exception exception) {
			if(TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger
				.writeErrorLog("Error occured while dislaying online users to forward",
								"ForwardListActivity", "onCreate()", exception);
			}
		}
		
	}

	/**
	 * Replaces any confirmation dialog that is already showing with a new one, so only one is ever
	 * open. Yes sends the request and No only dismisses it.
	 */
	public void showDialogue() {
		try {
			if (confirmForwardDialog != null && confirmForwardDialog.isShowing()) {
				confirmForwardDialog.dismiss();
				confirmForwardDialog = null;
			}
			confirmForwardDialog = new Dialog(this);
			confirmForwardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			confirmForwardDialog.setContentView(R.layout.dialog_forward_confirmation);
			((TextView) confirmForwardDialog.findViewById(R.id.forwardConfirmMessage))
					.setText(message + "");
			((Button) confirmForwardDialog.findViewById(R.id.btnforwardCofirmNo))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							confirmForwardDialog.dismiss();
						}
					});
			((Button) confirmForwardDialog.findViewById(R.id.btnforwardCofirmYes))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							confirmForwardDialog.dismiss();
							// Marked as performed and hidden at once so the button cannot send a
							// second request while this one is in flight; the failure branch and
							// the polling thread undo this.
							TorvevikAlertApplication.settings.isForwardPerformed = true;
							btnforward.setVisibility(View.GONE);
							forwardFooter.setVisibility(View.GONE);
							new AsyncTask<Void, Void, String>() {
								@Override
								protected void onPreExecute() {
									showDialog(TorvevikConstants.dialog.progressDialog);
									progressDialog.setMessage("Forwarding...");
								}

								@Override
								protected String doInBackground(Void... arg0) {
									// Starting from "" and concatenating means a null reply
									// arrives as the text "null", which falls into the failure
									// branch below.
									String response = "";
									try {
										// Send forwarding request
										if (!userInfo.IsSetAsForward) {
											userInfo.Id = "";
											TorvevikAlertApplication.torvevikLogger.writeInfoLog("Forwarding requested to user=" + userInfo.forwardUserName,
															"ForwardListActivity", "showDialog()");
											response = response
													+ "" + new WSClient(
															ForwardListActivity.this)
															.sendForwardingRequest(
																	progressDialog,
																	messageHandler,
																	userInfo.Id,
																	"REQUEST");
										} else {
											TorvevikAlertApplication.torvevikLogger.writeInfoLog("Forwarding requested to user=" + userInfo.forwardUserName ,
															"ForwardListActivity", "showDialog()");
											response = response
													+ "" + new WSClient(
															ForwardListActivity.this)
															.sendForwardingRequest(
																	progressDialog,
																	messageHandler,
																	userInfo.Id,
																	"REQUEST");
										}
									} catch(Exception exception) {
										if(TorvevikAlertApplication.torvevikLogger != null) {
											TorvevikAlertApplication.torvevikLogger
											.writeErrorLog("Error occured while sending forwarding request",
															"ForwardListActivity:",
															"showDialog():doInBackground()", exception);
										}
									}
									return response;
								}

								@Override
								protected void onPostExecute(String result) {
									try {
										// If the user cancelled the progress dialog, the reply is
										// ignored and the screen closes.
										if (progressDialog!=null&&progressDialog.isCancel) {
											closeActivity();
										} else {
											if (progressDialog != null&&progressDialog.isShowing()) {
												progressDialog.dismiss();
											}
											if (result != null) {
												OPString = result;
											}
											if(TorvevikAlertApplication.settings.isDemo) {
												// Demo mode only confirms acceptance on SUCCESS; no
												// polling thread or popup is used.
												if(OPString.equalsIgnoreCase("SUCCESS")) {
													showLogoutMessageDialog(userInfo.forwardUserName+" has accepted the forwarding request");
												}
											}
											if(!TorvevikAlertApplication.settings.isDemo) {
												if (OPString
														.startsWith("PENDING")) {
													// Showing popup activity for
													// status pending
													ForwardConfirmationPopup.task = "";
													// Drops the first eight characters of the reply, for
													// example "PENDING:waiting" gives "waiting". This
													// assumes the text after "PENDING" starts at index
													// 8.
													String message = result
															.substring(8);
													TorvevikAlertApplication.torvevikLogger.writeInfoLog("Forwarding Request status is pending, displaying forward popup=" + message,
																	"ForwardListActivity", "showDialog()");
													Intent popUpIntent = new Intent(
															ForwardListActivity.this,
															ForwardPopupActivity.class);

													// The popup opens in a new task with CLEAR_TOP; its
													// result code is handled in onActivityResult.
													popUpIntent
															.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													popUpIntent
															.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													popUpIntent.putExtra(
															"infomsg", message);
													// Kept in AlertHistoryActivity as well, so that
													// screen also has the pending text.
													AlertHistoryActivity.forwardPopMsgString = message;
													ForwardListActivity.this
															.startActivityForResult(
																	popUpIntent, 0);

												} else if (OPString
														.startsWith("SUCCESS")) {
													// Request sent successfully,
													// start thread to verify
													// status
													TorvevikAlertApplication.torvevikLogger.writeInfoLog("Forwarding Request sent successfully, ForwardRequestThread started for status check",
																	"ForwardListActivity", "showDialog()");
													// A SUCCESS only means the request was sent. The
													// thread later asks for its status, so this screen
													// stays open meanwhile.
													forwardRequestThread = new ForwardRequestThread();
													forwardRequestThread.start();
												}

												else {
													// Any other reply, including "null" or an empty
													// string, re-enables forwarding so the user can try
													// again.
													TorvevikAlertApplication.settings.isForwardPerformed = false;
													btnforward.setVisibility(View.VISIBLE);
													forwardFooter.setVisibility(View.VISIBLE);
													TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception occured while forwarding, showing Forward button",
																	"ForwardListActivity", "showDialog():onPostExecute()");
												}
											}
										}
									} catch(Exception exception) {
										if(TorvevikAlertApplication.torvevikLogger != null) {
											TorvevikAlertApplication.torvevikLogger
											.writeErrorLog("Error while sending forwarding request",
															"ForwardListActivity", "showDialog()", exception);
										}
									}
								}
							}.execute(null, null);
						}
					});
			// Showing a dialog for an activity that is finishing can fail, so it is skipped in
			// that case.
			if (!isFinishing()) {
				confirmForwardDialog.show();
			}
		} catch(Exception exception) {
			if(TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured in showing forwarding cofirmation pop up",
													"ForwardListActivity", "showDialogue()", exception);
			}
		}
	}
	
	/**
	 * When another screen has flagged a logout, this resets the flags, clears notifications,
	 * finishes, opens the login screen and ends the process.
	 */
	public void onResume() {
		try {
			if(AlertHistoryActivity.isLogout) {
				TorvevikAlertApplication.torvevikLogger.writeInfoLog("User session expired, logging out",
														"ForwardListActivity", "onResume()");
				AlertHistoryActivity.isLogout = false;
				AlertHistoryActivity.isSessionExpired = false;
				AlertHistoryActivity.closeNotoficationManager();
				finish();
				Intent loginIntent = new Intent(ForwardListActivity.this,
						LoginActivity.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginIntent);
				// The process exits right after the login activity is requested, so nothing after
				// this point in this method runs.
				System.exit(0);
			}
		} catch (Exception exception) {
			if(TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while loggin out when user session expired",
													"ForwardListActivity", "onResume()", exception);
			}
		}
		super.onResume();
	}

	/**
	 * Dialog callback: on a network, server or list error the screen just closes. Otherwise it
	 * first sets R.id.common_menu_logout as the result for the launching screen.
	 */
	public void onClick(DialogInterface dialog, int which) {
		try {
			if (WSClient.isNetworkError || WSClient.isServerError || WSClient.isForwardUserListNetworkError) {
				dialog.dismiss();
				closeActivity();
			} else {
				dialog.dismiss();
				setResult(R.id.common_menu_logout);
				closeActivity();
			}
		} catch(Exception ex) { // ignore if exception occurs
			
		}	
	}
	
	/**
	 * Only result code 2001 from a popup closes this screen; the request code is not checked.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 2001:
			closeActivity();
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the list of users for forwarding in the background. fromThread decides whether a
	 * progress dialog is shown and whether cancelling it closes the screen.
	 */
	private class DownloadForwardUserList extends
			AsyncTask<Void, Void, ArrayList<ForwardUserInfo>> {
		private boolean fromThread = false;

		public DownloadForwardUserList(boolean fromThread) {
			this.fromThread = fromThread;
		}

		@Override
		protected void onPreExecute() {
			try {
				if (!fromThread) {
					showDialog(TorvevikConstants.dialog.progressDialog);
					progressDialog.setMessage("Loading forward list...");
				}
			} catch(Exception ex) {
				
			}
		}

		@Override
		protected ArrayList<ForwardUserInfo> doInBackground(Void... arg0) {
			// Remains null when the call throws; onPostExecute treats null the same way as "no
			// users available".
			ArrayList<ForwardUserInfo> userList = null;
			try {
				userList = new WSClient(ForwardListActivity.this)
						.doGetForwardList(progressDialog, messageHandler);
				TorvevikAlertApplication.torvevikLogger
						.writeDebugLog("Calling GetForwardList service",
										"DownloadForwardUserList", "doInBackground()");
			} catch (Exception exception) {
				if(TorvevikAlertApplication.torvevikLogger != null) {
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while retrieving available user list to forward request",
								"ForwardListActivity:DownloadForwardUserList", "doInBackground()", exception);
				}
			}
			return userList;
		}

		@Override
		protected void onPostExecute(ArrayList<ForwardUserInfo> result) {
			try {
				// A cancelled progress dialog closes the screen, and the flag is cleared first so
				// it does not affect the next load.
				if (progressDialog != null&&progressDialog.isCancel && !fromThread) {
					progressDialog.isCancel = false;
					closeActivity();
				} else {
					if (!fromThread && !isFinishing()) {
						dismissDialog(TorvevikConstants.dialog.progressDialog);
					}

					if (result != null) {
						// An already-forwarded user sees a message and an empty list. OK in that
						// message closes the screen through showMessageDialog.
						if (WSClient.isAlreadyForwardedUser) {
							showMessageDialog("" + getResources().getString(R.string.app_alert_006));
							forwardListView.setAdapter(null);
						} else {
							noUserAvailable = false;
							forwardList = result;
							forwardListView
									.setAdapter(new ForwardListAdapter(
											forwardList));
						}
					} else {
						// With no list, forwarding is disabled and both flags are set. The
						// message's OK and the forward button then just close the screen.
						btnforward.setEnabled(false);
						forwardFooter.setEnabled(false);
						noUserAvailable = true;
						forwardListView.setAdapter(null);
						userAvailCheck = true;
						showMessageDialog("\n" + getResources().getString(R.string.no_online_users_available)
								+ "\n");
						TorvevikAlertApplication.torvevikLogger.writeInfoLog("Users not available for forwarding",
												"DownloadForwardUserList", "onPostExecute()");
					}
				}
			} catch(Exception exception) {
				if(TorvevikAlertApplication.torvevikLogger != null) {
					TorvevikAlertApplication.torvevikLogger
					.writeErrorLog("Error occured after available users to forward are received",
							"ForwardListActivity:DownloadForwardUserList", "onPostExecute()", exception);
				}
			}
		}
	}

	/**
	 * Renders each user as a row. Rendering also writes to activity state: a row whose entry is
	 * flagged becomes userInfo and is drawn checked in white.
	 */
	private class ForwardListAdapter extends ArrayAdapter<ForwardUserInfo> {
		private TextView userName = null;

		public ForwardListAdapter(ArrayList<ForwardUserInfo> list) {
			super(ForwardListActivity.this, R.layout.forward_list_row, list);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			try {
				ForwardUserInfo forwardInfo = (ForwardUserInfo) getItem(position);
				// A new row is inflated for every call and convertView is never reused, so each
				// row shows the current flag without stale state.
				view = ForwardListActivity.this.getLayoutInflater().inflate(
						R.layout.forward_list_row, null);
				userName = (TextView) view.findViewById(R.id.txtForwardUserName);
				userName.setText(forwardInfo.forwardUserName);
				((TextView) view.findViewById(R.id.txtForwardUserName)).setTextColor(Color.GRAY);

				if (forwardInfo.IsSetAsForward) {
					// Because this runs on every redraw, userInfo always follows the flagged entry
					// that was last drawn.
					userInfo = (ForwardUserInfo) getItem(position);
					((TextView) view.findViewById(R.id.txtForwardUserName)).setTextColor(Color.WHITE);
					view.findViewById(R.id.ivForwardChecked).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.ivForwardChecked).setVisibility(View.GONE);
				}
				checkStatus = false;
			} catch(Exception exception) {
				if(TorvevikAlertApplication.torvevikLogger != null) {
					TorvevikAlertApplication.torvevikLogger
					.writeErrorLog("Exception while displaying user list available to forward",
														"ForwardListAdapter", "getView()", exception);
				}
			}
			// Returns null if building the row threw.
			return view;
		}

	}

	/**
	 * Replaces any message dialog that is showing. OK closes the whole screen only when the user
	 * was already forwarded or no users were available.
	 */
	public void showMessageDialog(String message) {
		try {
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}
			messageDialog = new Dialog(this);
			messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			messageDialog.setContentView(R.layout.dialog_forward_message);
			((TextView) messageDialog.findViewById(R.id.txtMessage)).setText(message + "");
			((Button) messageDialog.findViewById(R.id.messageOk))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							messageDialog.dismiss();
							if (WSClient.isAlreadyForwardedUser || noUserAvailable) {
								closeActivity();
							}
						}
					});
			if (!isFinishing()) {
				messageDialog.show();
			}
		} catch (Exception e) {
			Log.e("Error", "Error while showing forwarded message dialog " + "ForwardListActivity:showMessageDialog() ");
		}

	}

	/**
	 * Informational dialog whose OK only dismisses it; the screen stays open.
	 */
	public void showLogoutMessageDialog(String message) {
		try {
			if (messageLogoutDialog != null && messageLogoutDialog.isShowing()) {
				messageLogoutDialog.dismiss();
				messageLogoutDialog = null;
			}
			messageLogoutDialog = new Dialog(this);
			messageLogoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			messageLogoutDialog.setContentView(R.layout.dialog_forward_logout_message);
			((TextView) messageLogoutDialog.findViewById(R.id.txtMessage)).setText(message + "");
			((Button) messageLogoutDialog.findViewById(R.id.messageOk)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							messageLogoutDialog.dismiss();
						}
					});
			if (!isFinishing()) {
				messageLogoutDialog.show();
			}
		} catch (Exception e) {
			Log.e("Error", "Error while showing forwarded message dialog " + "ForwardListActivity: showLogoutMessageDialog() ");
		}
	}

	/**
	 * Handles taps in two passes: the first repaints the visible rows, and the second updates the
	 * IsSetAsForward flags in forwardList so the data and the redraws stay consistent.
	 */
	public void onItemClick(AdapterView<?> userList, View arg1, int position, long arg3) {
		try {
			// In demo mode, a tap after a completed forward re-enables forwarding, since demo mode
			// never starts the polling thread that would do so.
			if(TorvevikAlertApplication.settings.isDemo) {
				if(TorvevikAlertApplication.settings.isForwardPerformed)
				{
					TorvevikAlertApplication.settings.isForwardPerformed = false;
					forwardFooter.setVisibility(View.VISIBLE);
					btnforward.setVisibility(View.VISIBLE);
				}
			}
			
			// getChildAt counts only the visible rows, so the adapter position is the child index
			// plus the first visible position. For example, with position 5 at the top, tapping
			// position 7 matches child 2.
			for (int i = 0; i < userList.getChildCount(); i++) {

				View myChild = userList.getChildAt(i);
				if (i + userList.getFirstVisiblePosition() == position) {
					// Tapping the checked row unchecks it and hides the footer. Tapping another
					// row checks it only while no forward is in flight.
					if (myChild.findViewById(R.id.ivForwardChecked).isShown()) {
						forwardFooter.setVisibility(View.GONE);
						btnforward.setVisibility(View.GONE);
						myChild.findViewById(R.id.ivForwardChecked).setVisibility(View.GONE);
						((TextView) myChild.findViewById(R.id.txtForwardUserName)).setTextColor(Color.GRAY);
					} else {
						if (!TorvevikAlertApplication.settings.isForwardPerformed) {
							forwardFooter.setVisibility(View.VISIBLE);
							btnforward.setVisibility(View.VISIBLE);
							myChild.findViewById(R.id.ivForwardChecked).setVisibility(View.VISIBLE);
							((TextView) myChild.findViewById(R.id.txtForwardUserName)).setTextColor(Color.WHITE);
						}
					}
				} else {
					// Every other visible row is drawn unchecked, so at most one row shows as
					// checked.
					myChild.findViewById(R.id.ivForwardChecked).setVisibility(View.GONE);
					((TextView) myChild.findViewById(R.id.txtForwardUserName)).setTextColor(Color.GRAY);
				}
			}
		} catch(Exception exception) {
			if(TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger
				.writeErrorLog("Exception while selecting user for forwarding",
									"ForwardListActivity", "onItemClick()", exception);
			}
		}
		
		// This second pass updates the data behind the rows. checkStatus marks a tap on the user
		// already selected. Every entry is then cleared so at most one user stays flagged, and the
		// tapped user is flagged only if it was not selected before.
		try {
			userInfo = (ForwardUserInfo) userList.getItemAtPosition(position);
			// Must be read before the loop below clears every flag, including the tapped user's
			// own.
			checkStatus = userInfo.IsSetAsForward;
			for (int i = 0; i < forwardList.size(); i++) {
				forwardList.get(i).IsSetAsForward = false;
			}
			// After the clearing loop the first test is always true, so the branch depends only on
			// checkStatus. An unselected user becomes selected, and a selected one becomes
			// unselected.
			if (!userInfo.IsSetAsForward && !checkStatus) {
				// Check whether forwarding is performed already or not
				if (!TorvevikAlertApplication.settings.isForwardPerformed) {
					forwardFooter.setVisibility(View.VISIBLE);
					btnforward.setVisibility(View.VISIBLE);
				} else {
					forwardFooter.setVisibility(View.GONE);
					btnforward.setVisibility(View.GONE);
				}
				userInfo.IsSetAsForward = true;
			} else {
				forwardFooter.setVisibility(View.GONE);
				btnforward.setVisibility(View.GONE);
				userInfo.IsSetAsForward = false;
			}
		} catch(Exception exception) {
			if(TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger
				.writeErrorLog("Exception when clicked on forward list",
									"ForwardListActivity", "onItemClick()");
			}
		}
		
	}

	/**
	 * Switches the status dot between green and red on the app's Wi-Fi on and off broadcasts.
	 */
	public class IncomingReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals("com.torvevik.alert.WiFiON")) {
					myImgStatus.setImageResource(R.drawable.green_dot);
				} else if (intent.getAction().equals("com.torvevik.alert.WiFiOFF")) {
					myImgStatus.setImageResource(R.drawable.red_dot);
				}
			} catch(Exception ex) {
				Log.e("Error", "Exception while updating user status "
						+ "ForwardListActivity:IncomingReceiver:onReceive()");
			}
		}
	}

	/**
	 * Closing in onPause when destroyCheck is set means the screen does not stay behind once it
	 * has been left.
	 */
	protected void onPause() {
		if (destroyCheck) {
			closeActivity();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering twice throws, so each teardown path sets the field to null after
		// unregistering and the later paths skip it.
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Dismisses every dialog this screen may own, including the shared MessageHandler.dlg, before
	 * the window goes away, and also unregisters the receiver.
	 */
	public void finish() {
		try {
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}
			if (messageLogoutDialog != null && messageLogoutDialog.isShowing()) {
				messageLogoutDialog.dismiss();
				messageLogoutDialog = null;
			}
			if (confirmForwardDialog != null && confirmForwardDialog.isShowing()) {
				confirmForwardDialog.dismiss();
				confirmForwardDialog = null;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
				MessageHandler.dlg.dismiss();
				MessageHandler.dlg = null;
			}
			if(wifiReceiver!=null){
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}
		} catch(Exception exception) {
			if(exception != null) {
				Log.e("Error", "Exception while finishing Forward Screen ForwardListActivity:onFinish() "
						+ exception.getMessage());
			}
			
		}
		super.finish();
	}

	/**
	 * Does the same teardown as finish, and also clears the already-forwarded flag. It then calls
	 * super.finish directly, so the overridden finish is not run a second time.
	 */
	protected void closeActivity() {
		try {
			WSClient.isAlreadyForwardedUser = false;
			TorvevikAlertApplication.torvevikLogger
					.writeDebugLog("Closing ForwardList", "ForwardListActivity",
									"closeActivity()");
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}
			if (messageLogoutDialog != null && messageLogoutDialog.isShowing()) {
				messageLogoutDialog.dismiss();
				messageLogoutDialog = null;
			}
			if (confirmForwardDialog != null && confirmForwardDialog.isShowing()) {
				confirmForwardDialog.dismiss();
				confirmForwardDialog = null;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
				MessageHandler.dlg.dismiss();
				MessageHandler.dlg = null;
			}
			if (wifiReceiver != null) {
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}
		} catch(Exception exception) {
			if(exception != null) {
				Log.e("Error", "Exception while finishing Forward Screen ForwardListActivity:closeActivity() "
						+ exception.getMessage());
			}
			
		}
		super.finish();
	}


	/**
	 * Clears the menu so that no logout or exit options are offered on this screen.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			menu.removeItem(R.id.common_menu_logout);
			menu.removeItem(R.id.common_menu_exit);
			menu.clear();
		} catch(Exception ex) {
			
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Waits for the forwarding timeout and then checks the request status once. Depending on the
	 * reply it logs out through LogoutTask or shows an accept, decline or timeout popup.
	 */
	public class ForwardRequestThread extends Thread {
		/**
		 * Holds the start time in milliseconds once run begins; the value 1 is replaced right
		 * away.
		 */
		private long refreshTime = 1;

		/**
		 * Volatile because setStop may be called from another thread while run is looping.
		 */
		private volatile boolean isStop = false;
		// The user the request was sent to, kept so a later change of selection does not affect
		// the status check.
		private final ForwardUserInfo requestUserInfo = userInfo;

		public ForwardRequestThread() {
			super("ForwardRequestThread");
		}

		public void setStop(boolean stop) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger
						.writeDebugLog("Forward request thread stopped="
								+ stop, "ForwardRequestThread",
								"setStop()");
			}
			isStop = stop;
		}

		public void run() {
			try {
				// The timeout is measured from when the thread starts running, not from when it
				// was created.
				refreshTime = System.currentTimeMillis();
				if (TorvevikAlertApplication.torvevikLogger != null) {
					TorvevikAlertApplication.torvevikLogger
							.writeDebugLog("Forward request thread started to check forward status",
											"ForwardRequestThread", "run()");
				}
			} catch (Exception e) {
				return;
			}
			// The loop only checks the clock until the deadline passes; one status check is then
			// made and isStop ends the loop.
			while (true) {
				if (isStop) {
					break;
				}
				try {
					// Wait until the forward request timeout has elapsed
					if (refreshTime
							+ (TorvevikAlertApplication.settings.forwardRequestTimeOut * 1000) < (System
									.currentTimeMillis())) {
						TorvevikAlertApplication.torvevikLogger
								.writeInfoLog("Forward request waited for "
										+ TorvevikAlertApplication.settings.forwardRequestTimeOut + " seconds", "ForwardRequestThread", "run()");
						// Set before the network call, so that this pass is the last one; if
						// setStop(false) is called meanwhile, the DECLINE and TIMEOUT popups below
						// are not shown.
						isStop = true;
						// Make isForwardPerformed=false in order to make
						// screen active and process forwarding request again
						// if needed
						TorvevikAlertApplication.settings.isForwardPerformed = false;

						try {
							// View changes must run on the UI thread, so the button and footer are
							// shown again through runOnUiThread.
							runOnUiThread(new Runnable() {

								public void run() {
									btnforward.setVisibility(View.VISIBLE);
									forwardFooter
											.setVisibility(View.VISIBLE);
								}
							});
							
						} catch (Exception ere) {
							if (TorvevikAlertApplication.torvevikLogger != null) {
								TorvevikAlertApplication.torvevikLogger
										.writeErrorLog("Exception in enabling Forward button",
												"ForwardRequestThread",
												"run()", ere);
							}
						}

						// Check the forward status using new forward request
						// with REQUEST_STATUS param
						TorvevikAlertApplication.torvevikLogger.writeDebugLog("Calling ForwardingRequestAsync service to check Forward status with user=" + requestUserInfo.Id, "ForwardRequestThread", "run()");
						WSClient wsclient = new WSClient(
								ForwardListActivity.this);
						String result = wsclient
								.sendForwardingRequestAsync(
										requestUserInfo.Id,
										"REQUEST_STATUS");
						// Matched with contains, so any reply containing "ACCEPT" counts as
						// accepted. Logout starts before the popup, and the progress dialog is
						// dismissed once it finishes.
						if (result.contains("ACCEPT")) {
							TorvevikAlertApplication.torvevikLogger.writeDebugLog("ForwardRequestStatus=ACCEPT, logging out", "ForwardRequestThread", "run()");
							ForwardConfirmationPopup.task = "accept";
							String message = "Request Accepted";
							
							Intent popUpIntent = new Intent(
									ForwardListActivity.this,
									ForwardPopupActivity.class);
							popUpIntent
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							popUpIntent
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							popUpIntent.putExtra("infomsg", message);
							
							new LogoutTask(
									ForwardListActivity.this,false) {
								@Override
								protected void onPostExecute(
										Boolean result) {
									super.onPostExecute(result);
									if (ForwardListActivity.this.progressDialog != null&&ForwardListActivity.this.progressDialog.isShowing()) {
										ForwardListActivity.this.progressDialog.dismiss();
									}
								}
							}.execute(null, null);
							ForwardListActivity.this
									.startActivityForResult(
											popUpIntent, 0);
						} else if (result.contains("DECLINE")) {
							TorvevikAlertApplication.torvevikLogger.writeDebugLog("ForwardRequestStatus=DECLINE", "ForwardRequestThread", "run()");
							ForwardConfirmationPopup.task = "";
							String message = "Request Declined";
							Intent popUpIntent = new Intent(
									ForwardListActivity.this,
									ForwardPopupActivity.class);
							popUpIntent
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							popUpIntent.putExtra("infomsg", message);
							AlertHistoryActivity.forwardPopMsgString = message;
							
							if (isStop) {
								ForwardListActivity.this.startActivityForResult(
										popUpIntent, 0);
							}
						} else if (result.contains("TIMEOUT")) {
							TorvevikAlertApplication.torvevikLogger.writeDebugLog("ForwardRequestStatus=TIMEOUT", "ForwardRequestThread", "run()");
							ForwardConfirmationPopup.task = "";
							// Drops the first eight characters and lowercases the rest using the
							// default locale, for example "TIMEOUT:No Reply" gives "no reply".
							String message = result
									.substring(8);
							message = message.toLowerCase(Locale
									.getDefault());
							Intent popUpIntent = new Intent(
									ForwardListActivity.this,
									ForwardPopupActivity.class);
							popUpIntent
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							popUpIntent.putExtra("infomsg", message);
							AlertHistoryActivity.forwardPopMsgString = message;
							if (isStop) {
								ForwardListActivity.this.startActivityForResult(
										popUpIntent, 0);
							}

						}
					}
				} catch (Exception e) {
					// Errors are logged and the loop goes on. It ends only if isStop was already
					// set before the failure.
					if (TorvevikAlertApplication.torvevikLogger != null) {
						TorvevikAlertApplication.torvevikLogger
								.writeErrorLog("Exception in thread checking forward request status",
										"ForwardRequestThread", "run()", e);
					}
				}

			}
		}
	}
}
