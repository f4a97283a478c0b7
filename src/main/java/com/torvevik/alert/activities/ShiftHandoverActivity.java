/*
 * A screen where the logged-in user picks one online colleague and hands the shift over to them.
 * onCreate builds the views, starts the push service if needed, listens for Wi-Fi status
 * broadcasts and downloads the user list through DownloadOnlineUserList into ForwardListAdapter.
 * Taps on rows keep a single selection in userInfo and the IsSetAsForward flags. The handover
 * button opens a confirmation dialog whose Yes sends HANDOVER_REQUEST. A pending reply opens a
 * popup, while SUCCESS starts ForwardRequestThread, which after the configured timeout asks for
 * the request status and logs out on acceptance. Static flags, the shared settings object and
 * fields of AlertHistoryActivity carry state between these steps and other screens.
 */
package com.torvevik.alert.activities;

import static com.torvevik.alert.TorvevikAlertApplication.iTorvevikPushClientService;
import static com.torvevik.alert.TorvevikAlertApplication.loginUser;
import static com.torvevik.alert.TorvevikAlertApplication.torvevikLogger;
import static com.torvevik.alert.TorvevikAlertApplication.pushClientServiceConnection;
import static com.torvevik.alert.TorvevikAlertApplication.settings;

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
import android.widget.Toast;

import com.torvevik.alert.R;
import com.torvevik.alert.entity.ForwardUserInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.util.LogoutTask;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;
import com.torvevik.alert.util.TorvevikConstants.PushService;

import java.util.ArrayList;
import java.util.Locale;

/**
 * progressDialog and messageHandler are not declared here and come through the superclass chain;
 * the activity registers itself as the list's item click listener in onCreate.
 */
public class ShiftHandoverActivity extends MainActivity implements AdapterView.OnItemClickListener {

	private ListView handoverlistView;
	/**
	 * Stays null until DownloadOnlineUserList delivers a result; onItemClick walks this list to
	 * clear every selection flag.
	 */
	private ArrayList<ForwardUserInfo> userList = null;
	/**
	 * Whether the tapped user was already selected before onItemClick cleared all flags; getView
	 * resets it to false on every row it draws.
	 */
	private boolean checkStatus = false;

	/**
	 * When true, onPause closes the screen; initParams resets it to false because static values
	 * outlive the previous instance.
	 */
	public static boolean destroyCheck = false;
	/**
	 * Set true when the download returned no list; the handover button then only shows a toast and
	 * closes the screen.
	 */
	public static boolean userAvailCheck = false;
	public static boolean userForwarded = false;

	/**
	 * The currently selected user, or null when none is selected. onItemClick and getView set it,
	 * and the handover button, the confirmation task and ForwardRequestThread read it.
	 */
	public ForwardUserInfo userInfo = null;
	/**
	 * These two controls are always shown and hidden together: after a selection, while a request
	 * is in flight, and when a request fails or times out.
	 */
	public static Button btnHandover = null;
	public static RelativeLayout shifthandoverFooter = null;
	/**
	 * Last non-null reply to HANDOVER_REQUEST; onPostExecute chooses its branch by the prefix of
	 * this text.
	 */
	private String OPString = "";
	/**
	 * Text for the confirmation dialog and the popups; a pending reply overwrites it with text
	 * taken from the server reply.
	 */
	public String message = "";

	/**
	 * Latest status poller, started after a SUCCESS reply; being public and static, its setStop
	 * can be reached without an activity reference.
	 */
	public static ForwardRequestThread forwardRequestThread = null;
	public ImageButton btnBack;

	/**
	 * Null in demo mode and after unregistering; every unregister site checks and clears it, so
	 * the receiver is unregistered at most once.
	 */
	private IncomingReceiver wifiReceiver = null;
	ImageView myImgStatus = null;
	private TextView lblUserName = null;
	public Dialog handoverConfirmDialog = null;
	public Dialog messageDialog = null;

	/**
	 * Switches the status dot from the app's own Wi-Fi broadcasts; it is registered only when not
	 * in demo mode.
	 */
	public class IncomingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			try {

				// A null action throws here, lands in the catch below and leaves the dot
				// unchanged.
				if (intent.getAction().equals("com.torvevik.alert.WiFiON")) {
					myImgStatus.setImageResource(R.drawable.green_dot);
				} else if (intent.getAction().equals("com.torvevik.alert.WiFiOFF"))
					myImgStatus.setImageResource(R.drawable.red_dot);

			} catch (Exception e) {
				Log.e("Error",
						"Exception while updating user status shiftHandoverActivity:IncomingReceiver:onReceive()");
			}
		}
	}

	/**
	 * Must run before initParams, which uses the views looked up here; a failed lookup leaves
	 * fields null and is only logged.
	 */
	public void initUI() {
		try {
			// Android requires requestWindowFeature to be called before setContentView, otherwise
			// it throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.screen_shifthandover_list);

			handoverlistView = (ListView) findViewById(R.id.lvShiftHandover);
			btnHandover = (Button) findViewById(R.id.btnHandover);
			lblUserName = (TextView) findViewById(R.id.lblUserName);
			shifthandoverFooter = (RelativeLayout) findViewById(R.id.shifthandoverFooter);
			myImgStatus = (ImageView) findViewById(R.id.imgStatus);
			btnBack = (ImageButton) findViewById(R.id.ibMenu);

			torvevikLogger.writeDebugLog("ShiftHandover started",
					"ShiftHandoverActivity", "onCreate()");

		} catch (Exception exception) {
			if (torvevikLogger != null)
				torvevikLogger
						.writeErrorLog(
								"Error occured in alarm history while loading UI elements",
								"ForwardListActivity", "initUI()", exception);
		}

	}

	/**
	 * Wires the message handler callbacks to this activity, resets the static flags and shows the
	 * user's name. It sets the first dot colour from AlertHistoryActivity.statusCheck until a
	 * broadcast arrives.
	 */
	public void initParams() {
		try {
			messageHandler.setInvalidSessionListener(this);
			messageHandler.setNetworkErrorListener(this);
			destroyCheck = false;
			// The footer with the handover button stays hidden until a user is selected.
			shifthandoverFooter.setVisibility(View.GONE);
			userAvailCheck = false;
			lblUserName.setText(loginUser.getUserFullName());
			if (AlertHistoryActivity.statusCheck)
				myImgStatus.setImageResource(R.drawable.green_dot);
			else
				myImgStatus.setImageResource(R.drawable.red_dot);

		} catch (Exception exception) {
			if (torvevikLogger != null)
				torvevikLogger
						.writeErrorLog(
								"Error occured in alarm history while setting parameters",
								"ForwardListActivity", "initParams()",
								exception);
		}
	}

	/**
	 * Outside demo mode, starts and binds the push service when its receiver thread is not
	 * running. The online status is only set when a binder from an earlier binding is already
	 * present.
	 */
	public void checkPushService() {
		try {
			if (!settings.isDemo) {
				if (!TorvevikAlertUtils.isReceiverThreadStarted()) {
					Intent pushServiceIntenet = new Intent(
							getApplicationContext(),
							TorvevikPushClientService.class);
					startService(pushServiceIntenet);
					if (iTorvevikPushClientService != null)
						iTorvevikPushClientService.setStatus(PushService.STATUS_ONLINE);
					// The flag value 1 is Context.BIND_AUTO_CREATE, so binding also creates the
					// service if needed.
					getApplicationContext().bindService(pushServiceIntenet,
							pushClientServiceConnection, 1);
				}
				// Logged on every non-demo call, including when the service was already running.
				torvevikLogger
						.writeInfoLog(
								"Push Receiver has started to receive notifications",
								"ForwardListActivity", "checkPushService()");
			}
		} catch (RemoteException remoteException) {
			if (torvevikLogger != null)
				torvevikLogger.writeErrorLog(
						"Remote exception checking push service",
						"ForwardListActivity", "checkPushService()",
						remoteException);
		} catch (Exception exception) {
			if (torvevikLogger != null)
				torvevikLogger.writeErrorLog(
						"Error occured in checking push service",
						"AlertHistoryActivity", "checkPushService()", exception);
		}
	}

	public void registerWifiBroadcastReceiver() {
		try {
			if (!settings.isDemo) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.torvevik.alert.WiFiON");
				filter.addAction("com.torvevik.alert.WiFiOFF");
				wifiReceiver = new IncomingReceiver();
				// Passing the permission means only senders holding it can reach this receiver.
				registerReceiver(wifiReceiver, filter, TorvevikConstants.OWN_BROADCAST_PERMISSION, null);
			}
		} catch (Exception exception) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so it applies before any view is inflated.
		setTheme(android.R.style.Theme_Black_NoTitleBar);
		super.onCreate(savedInstanceState);
		// Order matters: views are found in initUI, configured in initParams, and only then get
		// listeners and adapters.
		try {
			initUI();
			initParams();
			checkPushService();
			btnBack.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeActivity();
				}
			});

			btnHandover.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					// After an empty download the button no longer hands over; it clears the flag,
					// confirms with a toast and leaves.
					if (userAvailCheck) {
						userAvailCheck = false;
						Toast.makeText(ShiftHandoverActivity.this,
								"Shift Handover Setting Saved",
								Toast.LENGTH_LONG).show();
						closeActivity();
					} else if (userInfo != null) {

						// Both texts are the confirmation string, a space and the user's name;
						// outside demo mode " and logout" is added, because only that path logs
						// out after acceptance.
						if (settings.isDemo)
							message = getResources()
									.getString(
											R.string.shift_handover_handover_confirmation)
									+ " " + userInfo.forwardUserName;
						else
							message = getResources()
									.getString(
											R.string.shift_handover_handover_confirmation)
									+ " "
									+ userInfo.forwardUserName
									+ " and logout";

						torvevikLogger
								.writeDebugLog(
										"Handovering to another user="
												+ userInfo.forwardUserName,
										"ShiftHandoverActivity", "onCreate()");
						showDialogue();
					} else {
						message = "Please Select User to Handover";
						showMessageDialog(message);
					}

				}
			});

			registerWifiBroadcastReceiver();
			// A new instance starts with userList null, so the list is downloaded with a progress
			// dialog (fromThread false).
			if (userList == null) {
				// The two null arguments are never read; doInBackground takes no input.
				new DownloadOnlineUserList(false).execute(new Void[] { null,
						null });
				torvevikLogger.writeDebugLog(
						"No users available to handover, downloading....",
						"ShiftHandoverActivity", "onCreate()");
			} else {
				handoverlistView.setAdapter(new ForwardListAdapter(userList));
				torvevikLogger.writeDebugLog(
						"Users are available to handover",
						"ShiftHandoverActivity", "onCreate()");
			}
			handoverlistView.setOnItemClickListener(this);
		} catch (Exception exception) {
			if (torvevikLogger != null)
				torvevikLogger
						.writeErrorLog(
								"Error occured while dislaying online users to hand over",
								"ShiftHandoverActivity", "onCreate()",
								exception);
		}
	}

	/**
	 * Replaces any confirmation dialog still showing, so only one exists. Yes hides the controls
	 * and sends the request on a background task. The reply decides between a popup, the status
	 * poller, or showing the controls again.
	 */
	public void showDialogue() {
		try {
			if (handoverConfirmDialog != null
					&& handoverConfirmDialog.isShowing()) {
				handoverConfirmDialog.dismiss();
				handoverConfirmDialog = null;
			}

			handoverConfirmDialog = new Dialog(this);
			handoverConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			handoverConfirmDialog
					.setContentView(R.layout.dialog_handover_confirmation);
			((TextView) handoverConfirmDialog
					.findViewById(R.id.handoverConfirmMessage)).setText(message
					+ "");
			((Button) handoverConfirmDialog
					.findViewById(R.id.btnHandoverCofirmNo))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// No only closes the dialog; the selection and controls stay as they
							// were.
							handoverConfirmDialog.dismiss();
						}
					});

			((Button) handoverConfirmDialog
					.findViewById(R.id.btnhandoverCofirmYes))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							handoverConfirmDialog.dismiss();
							// This flag stops onItemClick from showing the controls again until
							// the poller times out or, in demo mode, the user taps a row.
							settings.isHandoverPerformed = true;
							btnHandover.setVisibility(View.GONE);
							shifthandoverFooter.setVisibility(View.GONE);
							new AsyncTask<Void, Void, String>() {

								@Override
								protected void onPreExecute() {
									// setMessage on the next line relies on showDialog having set
									// progressDialog.
									showDialog(TorvevikConstants.dialog.progressDialog);
									progressDialog
											.setMessage("Shift handovering...");
								}

								@Override
								protected String doInBackground(Void... params) {
									String response = "";
									try {
										// Both branches send HANDOVER_REQUEST with userInfo.Id;
										// the only difference is that a user not flagged as
										// selected has the Id blanked first, so the request
										// carries an empty Id.
										if (!userInfo.IsSetAsForward) {
											userInfo.Id = "";
											torvevikLogger
													.writeDebugLog(
															"Confirming handover to User="
																	+ userInfo.forwardUserName,
															"ShiftHandoverActivity",
															"showDialogue()");
											// Concatenating with "" turns a null reply into the
											// text "null", which matches neither prefix below and
											// so shows the controls again.
											response = ""
													+ new WSClient(
															ShiftHandoverActivity.this)
															.processRequest(
																	progressDialog,
																	messageHandler,
																	userInfo.Id,
																	"HANDOVER_REQUEST");
										} else {
											torvevikLogger
													.writeDebugLog(
															"Confirming handover to User="
																	+ userInfo.forwardUserName,
															"ShiftHandoverActivity",
															"showDialogue()");
											response = ""
													+ new WSClient(
															ShiftHandoverActivity.this)
															.processRequest(
																	progressDialog,
																	messageHandler,
																	userInfo.Id,
																	"HANDOVER_REQUEST");
										}
									} catch (Exception exception) {
										if (torvevikLogger != null)
											torvevikLogger
													.writeErrorLog(
															"Error occured while sending hand over request",
															"ShiftHandoverActivity",
															"showDialogue():doInBackground()",
															exception);
									}
									// After an exception this is "", which also ends in the branch
									// that shows the controls again.
									return response;
								}

								@Override
								protected void onPostExecute(String result) {
									try {
										// If the user cancelled the progress dialog, the screen
										// closes and the reply is ignored.
										if (progressDialog != null
												&& progressDialog.isCancel)
											closeActivity();
										else {
											if (progressDialog != null
													&& progressDialog
															.isShowing())
												dismissDialog(TorvevikConstants.dialog.progressDialog);

											// In demo mode only a SUCCESS reply is reported, and
											// the non-demo handling below is skipped.
											if (settings.isDemo) {
												if (result
														.equalsIgnoreCase("SUCCESS"))
													showMessageDialog(userInfo.forwardUserName
															+ " has accepted the handover");
											}

											if (result != null)
												OPString = result;
											if (!settings.isDemo) {
												// Three outcomes: a pending reply opens a popup with
												// the server text, SUCCESS starts the status poller,
												// and anything else restores the controls so the
												// user can try again.
												if (OPString
														.startsWith("HANDOVER_PENDING")) {
													// Only acceptance leaves a non-empty task, so a
													// pending popup must clear it.
													ShiftHandoverConfirmationPopup.task = "";
													try {
														// Keeps the reply from index 17 on, upper-cased; a
														// 20-character reply gives its last 3 characters. A
														// reply shorter than 17 throws and is caught below,
														// so message keeps the confirmation text.
														message = result
																.substring(17);
														message = message
																.toUpperCase(Locale
																		.getDefault());
														torvevikLogger
																.writeInfoLog(
																		"Handover request pending msg="
																				+ message,
																		"ShiftHandoverActivity",
																		"showDialogue()");
													} catch (NullPointerException nPException) {
														torvevikLogger
																.writeErrorLog(
																		"Null Pointer Exception in shift handover response message",
																		"ShiftHandoverActivity",
																		"showDialogue()",
																		nPException);
													} catch (IndexOutOfBoundsException indException) {
														torvevikLogger
																.writeErrorLog(
																		"Index out of bound Exception in shift handover response message",
																		"ShiftHandoverActivity",
																		"showDialogue()",
																		indException);
													}

													// The popup gets the text both as the extra
													// "infomsg" and through the static
													// AlertHistoryActivity.forwardPopMsgString.
													Intent popUpIntent = new Intent(
															ShiftHandoverActivity.this,
															ShiftHandoverPopupActivity.class);

													popUpIntent
															.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													popUpIntent
															.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													popUpIntent.putExtra(
															"infomsg", message);
													AlertHistoryActivity.forwardPopMsgString = message;
													// A result code of 2001 from this popup closes the
													// screen in onActivityResult.
													startActivityForResult(
															popUpIntent, 0);
												} else if (OPString
														.startsWith("SUCCESS")) {
													torvevikLogger
															.writeInfoLog(
																	"Handover request sent Successfully, starting thread to check handover status",
																	"ShiftHandoverActivity",
																	"showDialogue()");
													// The new thread copies the current userInfo when it
													// is built, so later taps do not change which
													// request it checks.
													forwardRequestThread = new ForwardRequestThread();
													forwardRequestThread
															.start();

												} else {
													// Any other reply, including "null" or "", puts the
													// controls back so another attempt is possible.
													btnHandover
															.setVisibility(View.VISIBLE);
													shifthandoverFooter
															.setVisibility(View.VISIBLE);
													torvevikLogger
															.writeErrorLog(
																	"Exception occured while forwarding, showing Forward button",
																	"ForwardListActivity",
																	"showDialog():onPostExecute()");
												}

											}

										}
									} catch (Exception exception) {
										if (torvevikLogger != null)
											torvevikLogger
													.writeErrorLog(
															"Error occured after sending hand over request",
															"ShiftHandoverActivity",
															"showDialogue():onPostExcecute()",
															exception);
									}
								}
							}
									.execute(new Void[] { null, null });

						}
					});

			// Skipping show while finishing avoids opening a window for an activity that is going
			// away.
			if (!isFinishing())
				handoverConfirmDialog.show();
		} catch (Exception exception) {
			if (torvevikLogger != null)
				torvevikLogger.writeErrorLog(
						"Error occured in showing hand over cofirmation pop up",
						"ShiftHandovertActivity", "showDialogue()", exception);
		}

	}

	/**
	 * When another screen has flagged the session as expired, this screen clears the flag, closes
	 * notifications and opens the login screen with a cleared back stack.
	 */
	@Override
	public void onResume() {
		try {
			if (AlertHistoryActivity.isLogout) {
				torvevikLogger.writeInfoLog("User session expired, logging out",
						"ShiftHandoverActivity", "onResume()");
				AlertHistoryActivity.isLogout = false;
				AlertHistoryActivity.closeNotoficationManager();
				finish();
				Intent loginIntent = new Intent(this, LoginActivity.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginIntent);
				// System.exit ends the whole process right after the login intent is sent, so
				// super.onResume below is not reached on this path.
				System.exit(0);
			}
		} catch (Exception exception) {
			if (torvevikLogger != null)
				torvevikLogger
						.writeErrorLog(
								"Error occured while loggin out when user session expired",
								"ShiftHandoverActivity", "onResume()", exception);
		}
		super.onResume();
	}

	/**
	 * After a network, server or user-list network error the screen simply closes; otherwise it
	 * first returns R.id.common_menu_logout as its result code to the caller.
	 */
	public void onClick(DialogInterface dialogInterface, int processId) {
		try {
			if (WSClient.isNetworkError || WSClient.isServerError
					|| WSClient.isForwardUserListNetworkError) {
				dialogInterface.dismiss();
				closeActivity();
			} else {
				dialogInterface.dismiss();
				setResult(R.id.common_menu_logout);
				closeActivity();
			}
		} catch (Exception exception) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2001 has an effect; its case runs into default, which just breaks.
		switch (resultCode) {
		case 2001: {
			closeActivity();
		}
		default:
			break;
		}
	}

	/**
	 * Works in two passes. The first restyles the visible row views: the check icon, text colour
	 * and footer. The second updates the model flags and userInfo, so that a later redraw in
	 * getView shows the same selection.
	 */
	public void onItemClick(AdapterView<?> usersList, View arg1, int position,
			long arg3) {
		try {
			// In demo mode a finished handover is forgotten on the next tap, so the demo can be
			// repeated.
			if (settings.isDemo) {
				if (settings.isHandoverPerformed) {
					settings.isHandoverPerformed = false;
					shifthandoverFooter.setVisibility(View.VISIBLE);
					btnHandover.setVisibility(View.VISIBLE);
				}
			}
			// Child views cover only the visible rows, so a child index plus the first visible
			// position gives the adapter position; with the first visible at 5, child 2 is
			// position 7.
			for (int userIndex = 0; userIndex < usersList.getChildCount(); userIndex++) {
				View myChild = usersList.getChildAt(userIndex);
				if (userIndex + usersList.getFirstVisiblePosition() == position) {
					// Tapping a row that is already checked clears it and hides the controls.
					if (myChild.findViewById(R.id.ivHandoverChecked).isShown()) {
						shifthandoverFooter.setVisibility(View.GONE);
						btnHandover.setVisibility(View.GONE);
						myChild.findViewById(R.id.ivHandoverChecked)
								.setVisibility(View.GONE);
						((TextView) myChild
								.findViewById(R.id.txtHandoverUserName))
								.setTextColor(Color.GRAY);
					} else {
						// Outside demo mode, after a handover, no row can be checked again until
						// the poller resets the flag.
						if (!settings.isHandoverPerformed) {
							shifthandoverFooter.setVisibility(View.VISIBLE);
							btnHandover.setVisibility(View.VISIBLE);
							myChild.findViewById(R.id.ivHandoverChecked)
									.setVisibility(View.VISIBLE);
							((TextView) myChild
									.findViewById(R.id.txtHandoverUserName))
									.setTextColor(Color.WHITE);
						}
					}
				} else {
					// Every other visible row is cleared, which keeps the visible selection to one
					// row.
					myChild.findViewById(R.id.ivHandoverChecked).setVisibility(
							View.GONE);
					((TextView) myChild.findViewById(R.id.txtHandoverUserName))
							.setTextColor(Color.GRAY);
				}
			}
		} catch (Exception exception) {
			if (torvevikLogger != null)
				torvevikLogger
						.writeErrorLog(
								"Exception while selecting user for handover",
								"ShiftHandovertActivity", "onItemClick()",
								exception);
		}

		try {
			userInfo = (ForwardUserInfo) usersList.getItemAtPosition(position);

			// checkStatus records whether the tapped user was already selected.
			checkStatus = userInfo.IsSetAsForward;

			// Clears every flag so that at most one user is marked afterwards.
			int userCount = 0;
			while (userCount < userList.size()) {
				userList.get(userCount).IsSetAsForward = false;
				userCount = userCount + 1;
			}

			// After the loop the first test holds for any user in userList, so the choice turns on
			// checkStatus: a previously unselected user becomes selected, and a selected one is
			// deselected and userInfo cleared.
			if (userInfo.IsSetAsForward == false && checkStatus == false) {
				if (!settings.isHandoverPerformed) {
					shifthandoverFooter.setVisibility(View.VISIBLE);
					btnHandover.setVisibility(View.VISIBLE);
				} else {
					shifthandoverFooter.setVisibility(View.GONE);
					btnHandover.setVisibility(View.GONE);
				}
				userInfo.IsSetAsForward = true;
			} else {
				btnHandover.setVisibility(View.GONE);
				shifthandoverFooter.setVisibility(View.GONE);
				userInfo = null;
			}
		} catch (Exception e) {
			if (torvevikLogger != null)
				torvevikLogger.writeErrorLog(
						"Exception when clicked on user list",
						"ShiftHandoverActivity", "onItemClick()");
		}
	}

	/**
	 * Leaving the foreground closes this screen only when destroyCheck was set.
	 */
	@Override
	protected void onPause() {
		if (destroyCheck)
			closeActivity();
		super.onPause();
	}

	/**
	 * Unregisters only if finish or closeActivity did not already do so.
	 */
	@Override
	protected void onDestroy() {
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Dismisses every dialog this screen may own, including the static MessageHandler.dlg, and
	 * unregisters the receiver before finishing. This keeps windows from outliving the activity,
	 * and the null checks make repeated calls harmless.
	 */
	@Override
	public void finish() {

		try {
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}
			if (handoverConfirmDialog != null
					&& handoverConfirmDialog.isShowing()) {
				handoverConfirmDialog.dismiss();
				handoverConfirmDialog = null;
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

		} catch (Exception exception) {
			if (exception != null)
				Log.e("Error",
						"Exception while finishing handover Screen ShiftHandoverActivity:onFinish() "
								+ exception.getMessage());
		}

		super.finish();
	}

	/**
	 * Does the same cleanup as finish but keeps the dialog references. It then calls super.finish
	 * directly, which bypasses the finish override above.
	 */
	@Override
	protected void closeActivity() {
		try {
			if (messageDialog != null && messageDialog.isShowing())
				messageDialog.dismiss();
			if (handoverConfirmDialog != null
					&& handoverConfirmDialog.isShowing())
				handoverConfirmDialog.dismiss();
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing())
				MessageHandler.dlg.dismiss();

			if (wifiReceiver != null) {
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}
		} catch (Exception ex) {
			if (ex != null)
				Log.e("Error",
						"Exception while closing shift handover screen"
								+ ex.toString());
		}
		super.finish();
	}

	/**
	 * menu.clear leaves the menu empty, so this screen shows no options.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			menu.removeItem(R.id.common_menu_logout);
			menu.removeItem(R.id.common_menu_exit);
			menu.clear();
		} catch (Exception exception) {
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Draws each user with grey text and no check icon, unless the user is flagged IsSetAsForward.
	 * That row is drawn white with the icon and becomes userInfo, so a redraw keeps the selection
	 * in step with the model.
	 */
	private class ForwardListAdapter extends ArrayAdapter<ForwardUserInfo> {
		private TextView userName = null;

		public ForwardListAdapter(ArrayList<ForwardUserInfo> userList) {
			super(ShiftHandoverActivity.this, R.layout.shift_handover_list_row,
					userList);
		}

		@Override
		public View getView(int row, View arg1, ViewGroup arg2) {
			View view = null;
			try {
				ForwardUserInfo userInfoObj = getItem(row);
				view = getLayoutInflater().inflate(
						R.layout.shift_handover_list_row, null);
				userName = (TextView) view
						.findViewById(R.id.txtHandoverUserName);
				userName.setText(userInfoObj.forwardUserName);
				((TextView) view.findViewById(R.id.txtHandoverUserName))
						.setTextColor(Color.GRAY);
				if (userInfoObj.IsSetAsForward) {
					// Redrawing the flagged row sets userInfo again, so the handover button acts
					// on the user whose row is shown as checked.
					userInfo = (ForwardUserInfo) getItem(row);
					((TextView) view.findViewById(R.id.txtHandoverUserName))
							.setTextColor(Color.WHITE);
					view.findViewById(R.id.ivHandoverChecked).setVisibility(
							View.VISIBLE);
				} else
					view.findViewById(R.id.ivHandoverChecked).setVisibility(
							View.GONE);
				// Reset on every drawn row; onItemClick sets it again from the tapped user before
				// using it.
				checkStatus = false;
			} catch (Exception exception) {
				if (torvevikLogger != null)
					torvevikLogger
							.writeErrorLog(
									"Exception while displaying user list available to forward",
									"ForwardListAdapter", "getView()",
									exception);
			}
			return view;
		}
	}

	/**
	 * With fromThread false the download shows and later dismisses the progress dialog and can be
	 * cancelled; with true it runs without dialog.
	 */
	private class DownloadOnlineUserList extends
			AsyncTask<Void, Void, ArrayList<ForwardUserInfo>> {

		private boolean fromThread = false;

		public DownloadOnlineUserList(boolean fromThread) {
			this.fromThread = fromThread;
		}

		protected void onPreExecute() {
			if (!fromThread) {
				showDialog(TorvevikConstants.dialog.progressDialog);
				progressDialog.setMessage("Loading users list...");
			}
		}

		protected ArrayList<ForwardUserInfo> doInBackground(Void... arg0) {
			// This local shadows the field; the field is only assigned in onPostExecute, on the UI
			// thread.
			ArrayList<ForwardUserInfo> userList = null;

			try {
				userList = new WSClient(ShiftHandoverActivity.this)
						.doGetForwardList(progressDialog, messageHandler);
				torvevikLogger
						.writeDebugLog(
								"Getting online users to handover by GetForwardList service",
								"ShiftHandoverActivity:DownloadOnlineUserList",
								"doInBackground()");
			} catch (Exception exception) {
				// On an exception the result stays null, which leads to the no-users path in
				// onPostExecute.
				if (torvevikLogger != null)
					torvevikLogger.writeDebugLog(
							"Error while receiving available users",
							"ShiftHandoverActivity:DownloadOnlineUserList",
							"doInBackground()");
			}
			return userList;
		}

		protected void onPostExecute(ArrayList<ForwardUserInfo> result) {
			try {
				// A user-cancelled progress dialog resets its flag and closes the screen without
				// showing any result.
				if (progressDialog.isCancel && progressDialog != null
						&& !fromThread) {
					progressDialog.isCancel = false;
					closeActivity();
				} else {
					if (!fromThread && !isFinishing())
						dismissDialog(TorvevikConstants.dialog.progressDialog);
					// An empty but non-null list takes this branch and simply shows no rows.
					if (result != null) {
						torvevikLogger.writeDebugLog(
								"online users available to handover",
								"DownloadOnlineUserList", "onPostExecute()");
						userList = result;
						handoverlistView.setAdapter(new ForwardListAdapter(
								userList));
					} else {
						torvevikLogger.writeDebugLog(
								"No online users available to handover",
								"DownloadOnlineUserList", "onPostExecute()");
						// With no list, the controls are disabled, userAvailCheck turns the button
						// into a close action, and the dialog's OK closes the screen.
						btnHandover.setEnabled(false);
						shifthandoverFooter.setEnabled(false);
						handoverlistView.setAdapter(null);
						userAvailCheck = true;
						showMessageLogoutDialog(""
								+ getResources().getString(
										R.string.no_online_users_available));
					}
				}
			} catch (Exception exception) {
				if (torvevikLogger != null)
					torvevikLogger.writeErrorLog(
							"Error occured after available users to forward are received",
							"ShiftHandoverActivity:DownloadForwardUserList",
							"onPostExecute()", exception);
			}
		}
	}

	/**
	 * After the request succeeds, this thread waits settings.forwardRequestTimeOut seconds from
	 * its start, then asks once for the request status. It opens the matching popup and, on
	 * acceptance, logs out.
	 */
	public class ForwardRequestThread extends Thread {
		/**
		 * Holds the start time in milliseconds once run begins; the initial 1 is overwritten
		 * before the loop.
		 */
		private long refreshTime = 1;
		private volatile boolean isStop = false;
		private int count = 1;
		// The user the handover was sent to, kept so a later change of selection does not affect
		// the status check.
		private final ForwardUserInfo requestUserInfo = userInfo;

		public ForwardRequestThread() {
			super("ForwardRequestThread");
		}

		/**
		 * isStop is volatile, so a value set from another thread is seen by the loop on its next
		 * pass.
		 */
		public void setStop(boolean isStop) {
			torvevikLogger.writeDebugLog(
					"Shift Handover Status Request thread stopped=" + isStop,
					"ForwardRequestThread", "setStop()");
			this.isStop = isStop;
		}

		public void run() {
			try {
				if (torvevikLogger != null)
					torvevikLogger
							.writeDebugLog(
									"Shift Handover Status Request thread started",
									"ForwardRequestThread", "run()");
				// If logging fails before the start time is set, the thread ends at once without
				// checking anything.
				refreshTime = System.currentTimeMillis();
			} catch (Exception exception) {
				return;
			}
			while (true) {
				try {
					if (isStop)
						break;

					// With a timeout of 30, the check fires once the clock passes the start time
					// plus 30000 ms.
					if ((refreshTime + settings.forwardRequestTimeOut * 1000) < (System
							.currentTimeMillis())) {
						torvevikLogger
								.writeInfoLog(
										"ForwardRequestTimeOut="
												+ settings.forwardRequestTimeOut
												+ "seconds is over, calling web service to check Handover request status",
										"ForwardRequestThread", "run()");
						// Set before the status query so the loop ends after this single pass; it
						// is also the condition for starting the decline and timeout popups.
						isStop = true;
						// Clearing the flag lets onItemClick show the controls for a new
						// selection.
						settings.isHandoverPerformed = false;
						try {
							// View changes must run on the UI thread, not on this worker thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									btnHandover.setVisibility(View.VISIBLE);
									shifthandoverFooter
											.setVisibility(View.VISIBLE);
								}
							});
						} catch (Exception exception) {
							torvevikLogger
									.writeErrorLog(
											"Exception in enabling Forward button",
											"ForwardRequestThread", "run()",
											exception);
						}

						try {
							// The query uses the Id copied when the thread was built.
							String result = new WSClient(
									ShiftHandoverActivity.this)
									.processRequestAsync(requestUserInfo.Id,
											"HANDOVER_REQUEST_STATUS");
							// The reply is matched with contains, so the status words may appear
							// anywhere in it.
							if (result.contains("HANDOVER_ACCEPT")) {
								torvevikLogger
										.writeInfoLog(
												"Handover request status:Accepted, loggin out",
												"ForwardRequestThread", "run()");
								// Only acceptance leaves a non-empty task for
								// ShiftHandoverConfirmationPopup; decline and timeout clear it.
								ShiftHandoverConfirmationPopup.task = "HANDOVER_ACCEPT";
								String message = "Request Accepted";
								Intent popUpIntent = new Intent(
										ShiftHandoverActivity.this,
										ShiftHandoverPopupActivity.class);

								popUpIntent
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								popUpIntent
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								popUpIntent.putExtra("infomsg", message);
								AlertHistoryActivity.forwardPopMsgString = message;
								// Logout runs as its own task; when it finishes, any progress
								// dialog still showing on this screen is dismissed.
								new LogoutTask(ShiftHandoverActivity.this,
										false) {
									@Override
									protected void onPostExecute(Boolean result) {
										super.onPostExecute(result);
										if (ShiftHandoverActivity.this.progressDialog != null
												&& ShiftHandoverActivity.this.progressDialog.isShowing()) {
											ShiftHandoverActivity.this.progressDialog.dismiss();
										}
									}
								}.execute(new Void[] { null, null });
								startActivityForResult(popUpIntent, 0);
							} else if (result.contains("HANDOVER_DECLINE")) {
								torvevikLogger.writeInfoLog(
										"Handover request status:declined",
										"ForwardRequestThread", "run()");
								// Declining clears the task so the popup does not treat it as
								// acceptance.
								ShiftHandoverConfirmationPopup.task = "";
								String message = "Request Declined";
								Intent popUpIntent = new Intent(
										ShiftHandoverActivity.this,
										ShiftHandoverPopupActivity.class);

								popUpIntent
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								popUpIntent.putExtra("infomsg", message);
								AlertHistoryActivity.forwardPopMsgString = message;
								if (isStop)
									startActivityForResult(popUpIntent, 0);
							} else if (result.contains("HANDOVER_TIMEOUT")) {
								torvevikLogger.writeInfoLog(
										"Handover request status:Timeout",
										"ForwardRequestThread", "run()");
								ShiftHandoverConfirmationPopup.task = "";
								// Same index-17 cut as the pending reply; a shorter reply throws,
								// is caught below, and no popup opens.
								String message = result.substring(17);

								Intent popUpIntent = new Intent(
										ShiftHandoverActivity.this,
										ShiftHandoverPopupActivity.class);

								popUpIntent
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								popUpIntent.putExtra("infomsg", message);
								AlertHistoryActivity.forwardPopMsgString = message;
								if (isStop)
									startActivityForResult(popUpIntent, 0);
							}
						} catch (Exception exception) {
							if (torvevikLogger != null)
								torvevikLogger
										.writeErrorLog(
												"Exception in thread checking handover request status",
												"ForwardRequestThread", "run()",
												exception);
						}
					}
				} catch (Exception exception) {
					// If even logging the error fails, the loop ends.
					try {
						if (torvevikLogger != null)
							torvevikLogger
									.writeErrorLog(
											"Exception in thread checking handover request status",
											"ForwardRequestThread", "run()",
											exception);
					} catch (Exception e) {
						break;
					}
				}
			}
		}
	}

	/*
	 * Displays a message from the service in a modal dialog
	 */
	public void showMessageDialog(String msg) {
		// Any message dialog still showing is replaced, and this one's OK button only dismisses
		// it.
		try {
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}

			messageDialog = new Dialog(this);
			messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			messageDialog
					.setContentView(R.layout.dialog_shift_handover_message);
			((TextView) messageDialog.findViewById(R.id.txtMessage))
					.setText(msg + "");
			((Button) messageDialog.findViewById(R.id.messageOk))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							messageDialog.dismiss();
						}
					});

			if (!isFinishing())
				messageDialog.show();

		} catch (Exception exception) {
			Log.e("Error",
					"Error while showing forwarded message dialog ShiftHandoverActivity:showMessageDialog() ");
		}
	}

	/*
	 * This method is used to display message when no forward user list is
	 * available and close the screen
	 */
	public void showMessageLogoutDialog(String msg) {
		// Shares messageDialog with showMessageDialog, so one replaces the other; here OK also
		// closes the screen.
		try {
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}

			messageDialog = new Dialog(this);
			messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			messageDialog
					.setContentView(R.layout.dialog_shift_handover_logout_message);
			((TextView) messageDialog.findViewById(R.id.txtMessage))
					.setText(msg + "");
			((Button) messageDialog.findViewById(R.id.messageOk))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							messageDialog.dismiss();
							closeActivity();
						}
					});

			if (!isFinishing())
				messageDialog.show();

		} catch (Exception exception) {
			Log.e("Error",
					"Error while showing forwarded message dialog ShiftHandoverActivity: showLogoutMessageDialog() ");
		}
	}
}
