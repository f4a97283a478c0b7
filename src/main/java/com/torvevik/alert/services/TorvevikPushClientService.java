package com.torvevik.alert.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.util.DataManager;
import com.torvevik.alert.util.TorvevikConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Service that polls the push server for messages while the user is online
 * and broadcasts them, together with the network and battery status.
 */
public class TorvevikPushClientService extends Service {

	
	/**To stop the thread if the state is off**/
	private volatile boolean stop = false;    
	/**Holds the current status of the user**/
	private String userStatus = TorvevikConstants.PushService.STATUS_OFFLINE;
	/** Error message that denotes a bad network coverage error **/
	private final String wifi_error =  "Network  coverage is not good enough.";

	/**IBinder object for the service**/
	ITorvevikPushClientService.Stub pushClientServiceStub =  new  ITorvevikPushClientService.Stub(){


		public void setStatus(String status) throws RemoteException {
			// set the user status 
			userStatus = status;
			Log.d("Notification", "Push Service:setStatus() userStatus=" + userStatus + " status=" + status);
			if(listeningThread != null){
				// check if the user status is online
				if(userStatus.equalsIgnoreCase(TorvevikConstants.PushService.STATUS_ONLINE)){
					// if online interrupt the thread
					listeningThread.interrupt();
				}
			}
		}

		public boolean isRunning() throws RemoteException {
			if(listeningThread != null){
				Log.d("Notification", "Push Service:isRunning() threadStatus=" + listeningThread.isAlive());
			}else{
				Log.d("Notification", "Push Service:isRunning() thread is null");
			}
			return listeningThread == null ? false : listeningThread.isAlive();
		}

	};
	
	/** Thread object to run the code in a separate thread**/
	public Thread listeningThread;
	/** Uri object**/
	Uri path;
	/** Connection object**/
	HttpURLConnection httpConn;    
	/** WakeLock object to keep the CPU running if the device is turned off**/
	private PowerManager.WakeLock wakeLock;
	/** WiFiLock object to hold the WiFi connection if the device is turned off**/
	private WifiManager.WifiLock wifiLock;
	/**Stores the system time at which the last WiFi error was reported**/
	private long  timeOfwifiError = 0 ;
    /**Denotes whether to send information related to device or not**/
    private boolean sendDeviceInfo = true;
	private int batteryLevel = -1;
	private boolean isBattaryLevelShown = false;
    private BroadcastReceiver batteryLevelReceiver = null;
	
	
	
	@Override
	public IBinder onBind(Intent arg0) {
		Log.d("Notification", "Push Service:onBind()");
		return pushClientServiceStub;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		try{
			// to store the thread running the main code
			// check if the current thread is running or not
			// if not, then run the code in background thread
			if(listeningThread == null){
				listeningThread = new Thread(myTask, "PushClientService");
				listeningThread.start();
				try{
					TorvevikAlertApplication.torvevikLogger.writeInfoLog("PushClient service started", "TorvevikPushClientService", "onCreate()");
				}catch(Exception ex){

				}
			}
			else if(!listeningThread.isAlive() ){
				listeningThread.start();
				try{
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("PushClient service already started", "TorvevikPushClientService", "onCreate()");
				}catch(Exception ex){
					Log.e("Service", " Error while writing log in push client service");
				}
			}

	        // Get the wifi manager
	        // lock the wifi connection
	        // even if the device turns off this will not stop until unlocked
	        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,"MyWifiLock");
	        wifiLock.acquire();
	        
	        
	        // log info to debug
			Log.d("LoginScreen", "Push Service started");
			// get power manager to keep the CPU running if the device is turned off
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Lock");
			wakeLock.acquire();
			Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
			
		}catch(Exception e){
			// if any error, log it
			Log.e("Error", "Error occured while creating push service TorvevikPushClientService:onCreate()");
			if(TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error while starting push notification service", "TorvevikPushClientService", "onCreate()", e); 

		}
	}
	
	@Override
	public void onDestroy() {
		try{
			// log info to debug
			Log.d("Notification", "Push Service destroyed");
			// stop the thread
			stop = true;
			listeningThread = null;
			try{
	    		// unlock the wifi
				if(wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
	        	// release the wake lock
				if(wakeLock != null && wakeLock.isHeld())
					wakeLock.release();
			}catch(Exception e){
				// if any exception, show it in debug info
				Log.e("wakelock", "Exception while releasing locks in PushClientService");
			}
		    if(batteryLevelReceiver != null){
		        unregisterReceiver(batteryLevelReceiver);
		        batteryLevelReceiver = null;
		    }
			TorvevikAlertApplication.torvevikLogger.writeInfoLog("PushClient service stopped", "TorvevikPushClientService", "onDestroy()");
		}catch(Exception ex){
			// if any exception, show it in debug info
			Log.d("Error", "Exception while destroying push service TorvevikPushClientService:onDestroy()");
		}
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		try{
			// log info to debug
			Log.d("Notification", "Push Service:onUnbind()");
			// stop the thread
			stop = true;
			listeningThread = null;
			try{
	    		// unlock the wifi
				if(wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
	        	// release the wake lock
				if(wakeLock != null && wakeLock.isHeld())
					wakeLock.release();
			}catch(Exception e){
				// if any exception, show it in debug info
				Log.e("wakelock", "Exception while releasing locks in PushClientService");
			}
		    if(batteryLevelReceiver != null){
		        unregisterReceiver(batteryLevelReceiver);
		        batteryLevelReceiver = null;
		    }
			TorvevikAlertApplication.torvevikLogger.writeInfoLog("Unbinding PushClient service", "TorvevikPushClientService", "onUnbind()");
		}catch(Exception ex){
			// if any exception, show it in debug info
			Log.d("Error", "Exception while destroying push service TorvevikPushClientService:onUnbind()");
		}
		return super.onUnbind(intent);
	}
	
	// method to check for the push of all the messages
	Runnable myTask = new Runnable()
	{

		@Override
		public void run() {
			//Loop for message receiving
			while(!stop){
				Intent intent = null;
				try{
					Log.d("Notification", "Push Service:myThread is running");
					// check if the login status is online and not in demo mode
					// if user is offline or in demo mode, just sleep for specified time
					if(userStatus.equalsIgnoreCase(TorvevikConstants.PushService.STATUS_ONLINE) && !TorvevikAlertApplication.settings.isDemo ){
						// if in online mode, check for the messages
						Log.d("LoginScreen", "Push Service:myThread checking URL");
						// get the notifcation as string
						String receivedData = getNotification();
						Log.d("Notification", "PushService:myTask:run() receivedData" + receivedData);
						// register for battery level updates
						batteryLevel();
					    TorvevikAlertApplication.torvevikLogger.writeDebugLog("Retrieving Notification Data=" + receivedData, "TorvevikPushClientService", "run()");  
						// check if the received data indicates the message is received
						// else, notify that no new message or error
						// if the string has SUCCESS in it, new messages are available
						// for the user
						if(receivedData.indexOf("SUCCESS") != -1){
							intent = new Intent();
							// add this action to the intent
							// add the data to the intent and send it using the
							// intent
							intent.setAction("com.torvevik.alert.NEW_ALERT");
							try{
								if(receivedData.indexOf("#") == -1){
									String token = receivedData.substring(receivedData.indexOf(":") + 1);
									receivedData = "SUCCESS|torvevik#-1:" + token;
								}
								
								// get the message data after the '#'
								receivedData = receivedData.substring(receivedData.indexOf("#") + 1);
							}catch(Exception e){
								TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in parsing received data" + receivedData, "TorvevikPushClientService", "run()", e);  
							}
							// add the data to the intent
							intent.putExtra("ReceiveData", receivedData);
						}
						else if( receivedData.toUpperCase(Locale.getDefault()).trim().indexOf("INFO") != -1){
							intent = new Intent();
							// add this action to the intent
							// add the data to the intent and send it using the
							// intent
							intent.setAction("com.torvevik.alert.INFO");
							// already checked for the presence of info
							receivedData = receivedData.substring(receivedData.indexOf(":") +1);
							// add the data to the intent
							intent.putExtra("ReceiveData", receivedData);
						}
						else if(batteryLevel != -1 && batteryLevel<20 && !isBattaryLevelShown){
					            intent = new Intent();
					            // add this action to the intent
					            // add the data to the intent and send it using the
					            // intent
					            intent.setAction("com.torvevik.alert.BATTERY_LOW");
					            intent.putExtra("ReceiveData","Battery Level is low");
					            isBattaryLevelShown = true;
						}
					}
					else{
						// offline or in demo mode
						// sleep for some time before checking again
						try{
							TorvevikAlertApplication.torvevikLogger.writeDebugLog("Sleeping push client thread for " + TorvevikAlertApplication.settings.networkRefreshTime + " seconds", "TorvevikPushClientService", "run()");
							Log.d("LoginScreen", "Push Service myThread sleeping for " + TorvevikAlertApplication.settings.networkRefreshTime + " seconds");
							// 1000 to convert into milliseconds
							Thread.sleep((TorvevikAlertApplication.settings.networkRefreshTime)*1000);
						}catch(InterruptedException t){
							// if any exception, do nothing
						}
					}
				}
				catch(Exception ex){
					// if any exception, show in debug information
					Log.e("Error", "Error in TorvevikPushClientService:myThread");
					
					try{
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in push client thread, sleeping for " + TorvevikAlertApplication.settings.networkRefreshTime + " seconds", "TorvevikPushClientService", "run()", ex);  
						Intent statusIntent = new Intent("com.torvevik.alert.STATUS");
				        // add the status to the intent
			            // add the data to the intent and send it using the
			            // intent
						statusIntent.putExtra("status","disconnected");
						sendBroadcast(statusIntent);
						String errorMessage = ex.getMessage() != null ? ex.getMessage(): ex.toString();
						// sleep for some time before checking again
			            Thread.sleep((TorvevikAlertApplication.settings.networkRefreshTime)*1000);
					}
					catch(InterruptedException ioe){
						// if any comes here, do nothing, just be silent
					}
					catch(NullPointerException ne){
						// if any comes here, do nothing, just be silent
					}
				}
				// if any intent to send, send it as a broadcast
				if(intent != null){
					try{
						// debug statement
						Log.d("WiFi","INTENT NOT NULL"+intent.getAction().toString());
						// deliver the intent only to this application's receivers
						intent.setPackage(getPackageName());
						// sent the intent
						sendBroadcast(intent);
					}catch(Exception ex){
						// if any error, show it in debug info
						Log.e("Error", "Error while sending intent in TorvevikPushClientService:myThread");
					}
				}

			}// while loop ends
		}	// run() ends
	};	// myTask object ends
	/**
	 * Method that establishes a connection with the web service and
	 * retrieves the notification assigned to the queue of the device.
	 * @return :String value of the data received. Error strings are also passed via this return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String getNotification() throws ClientProtocolException,
			IOException {
		int networkErrorCount = 0;
		String returnString = "Fail";
		boolean isNetworkError;
		do{
			// stores the data received from the server
			String data = "";
			// stream to send data to server
			OutputStream os = null; 
			// Stream to retrieve data from server
			InputStream in = null; 
			Intent intent = new Intent("com.torvevik.alert.WIFI_STATUS");
			isNetworkError = false;
			try{
				String networkStatus = checkNetworkConnection();
				if(networkStatus.equals("connected")){
					intent.putExtra("status","Ok");
				    sendBroadcast(intent);
				}
				else{
					intent.putExtra("status","Fail");
				    intent.putExtra("image","Fail NetRefreshTime = " + TorvevikAlertApplication.settings.networkRefreshTime);
				    sendBroadcast(intent);
				}
				// set the url
				URL URL1 = new URL((TorvevikAlertApplication.settings.ssl ? "https://" : "http://")+TorvevikAlertApplication.settings.ipAddress+"/TorvevikPushServer/PushServer.ashx");
				
				Log.d("ipcheck", "getNotification URL" + URL1 +" ip:"+TorvevikAlertApplication.settings.ipAddress);
                (new DataManager(this)).writeReceiverLog(" Android :TorvevikPushClientService(R) : getNotification() : Polling request");
				//Open a URL Connection with the specified URL object
				URLConnection conn = URL1.openConnection();
				if (!(conn instanceof HttpURLConnection))
					throw new IOException("Not an HTTP connection");
				// get http URL connection
				httpConn = (HttpURLConnection)conn;
				
				//Operations with streams
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				//The setDoOutput() method with a value of true means that we want to write data to the host(ie. server)
				httpConn.setDoOutput(true);
				httpConn.setRequestMethod("POST");
				httpConn.setConnectTimeout(60000);
				httpConn.setReadTimeout(60000);
	    
				String firstTimeAppend ="";
	        if(sendDeviceInfo){
	            firstTimeAppend = "&OSVersion=" + Build.VERSION.SDK_INT +
	                              "&DeviceMake=Android&DeviceModel=" + Build.MODEL;
	        }
	        String appendData = "op=2&DeviceUniqueID=" + TorvevikAlertApplication.settings.deviceID +
	                            "&ConnectionTimeout=60" +
	                            "&ConnectionMechanism=Wifi" +
	                            firstTimeAppend;
	        
				httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				//Set the Length of the data to be sent 
				httpConn.setRequestProperty("Content-Length", "" + appendData.length());
				// Open the streams 
				os = httpConn.getOutputStream();
				// Write data to the host
				os.write(appendData.getBytes());
				os.flush();
				os.close();
				
				intent = new Intent("com.torvevik.alert.STATUS");
		        // add the status to the intent
	            // add the data to the intent and send it using the
	            // intent
				intent.putExtra("status","connected");
				sendBroadcast(intent);
				// The next line should block
				//Read the information from the page specified by the URL
				while(!stop){
					try{
						in = httpConn.getInputStream();
						break;
					}catch(SocketTimeoutException stex){
						httpConn.disconnect();
						conn = new URL((TorvevikAlertApplication.settings.ssl ? "https://" : "http://")+TorvevikAlertApplication.settings.ipAddress+"/TorvevikPushServer/PushServer.ashx").openConnection();
						if (!(conn instanceof HttpURLConnection))
							throw new IOException("Not an HTTP connection");
						// get http URL connection
						httpConn = (HttpURLConnection)conn;
						
						//Operations with streams
						httpConn.setAllowUserInteraction(false);
						httpConn.setInstanceFollowRedirects(true);
						//The setDoOutput() method with a value of true means that we want to write data to the host(ie. server)
						httpConn.setDoOutput(true);
						httpConn.setRequestMethod("POST");
						httpConn.setConnectTimeout(60000);
						httpConn.setReadTimeout(60000);
			    
			    firstTimeAppend ="";
			    if(sendDeviceInfo){
			        firstTimeAppend = "&OSVersion=" + Build.VERSION.SDK_INT +
			                          "&DeviceMake=Android&DeviceModel=" + Build.MODEL;
			    }
			        appendData = "op=2&DeviceUniqueID=" + TorvevikAlertApplication.settings.deviceID +
			                            "&ConnectionTimeout=60" +
			                            "&ConnectionMechanism=Wifi" +
			                            firstTimeAppend;
					
						httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						//Set the Length of the data to be sent 
						httpConn.setRequestProperty("Content-Length", "" + appendData.length());
						// Open the streams 
						os = httpConn.getOutputStream();
						// Write data to the host
						os.write(appendData.getBytes());
						os.flush();
						os.close();
						
						intent = new Intent("com.torvevik.alert.STATUS");
				        // add the status to the intent
			            // add the data to the intent and send it using the
			            // intent
						intent.putExtra("status","connected");
						sendBroadcast(intent);
					}
				}
					if(in != null){
						// get the status to connected
						intent.putExtra("status","connected");
						sendBroadcast(intent);

						//Convert received data (which is in byte stream) into String
						InputStreamReader isr = new InputStreamReader(in);
						int numCharsRead;
						char[] charArray = new char[1000];
						while ((numCharsRead = isr.read(charArray)) > 0) {
							data += String.copyValueOf(charArray, 0, numCharsRead);
							charArray = new char[1000];
						}
						Log.d("old", "RESPONSE  =  " + data);
						// if no messages
						if((data.trim().equalsIgnoreCase("")))
							returnString = "NO MSG";
						else{
							String receiptTimeStamp = "";
							try{
								// the third '|' separated field is the time stamp
								TorvevikAlertApplication.torvevikLogger.writeDebugLog("Received Data=" + data, "TorvevikPushClientService", "run()");  
								returnString = data;
								String temp[] = data.split("\\|");
								receiptTimeStamp = temp[2];
							}catch(Exception ex){
								// do nothing
							}

							// acknowledge the received message
							if(!data.startsWith("No New Message")){
								TorvevikAlertApplication.torvevikLogger.writeDebugLog("Acknowledgement sent with timestamp=" + receiptTimeStamp, "TorvevikPushClientService", "run()");  
							    sendAcknowledgment(receiptTimeStamp);
							}
						}
					}
				
			}
			catch(SocketTimeoutException ste){
				// if error occurs while receiving data, show it in debug info
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Socket Timeout Exception", "TorvevikPushClientService", "run()", ste);  
			}
			catch(ClosedByInterruptException ce){
				// if error occurs while receiving data, show it in debug info
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Closed By Interrupt Exception", "TorvevikPushClientService", "run()", ce);  
			}
			catch(InterruptedIOException iioe){
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Interrupted IO Exception", "TorvevikPushClientService", "run()", iioe);  
			}
			catch(IOException ioex){
				// if error occurs while receiving data, show it in debug info
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception", "TorvevikPushClientService", "run()", ioex);  
				try{
						// network errors are only handled while the user is online
						if(userStatus.equalsIgnoreCase(TorvevikConstants.PushService.STATUS_ONLINE)){
                                
                           
                            if( ioex.getMessage().equalsIgnoreCase(wifi_error))
                            {
                            	isNetworkError = true;
                            	WSClient.isNetworkError = true;
                            	networkErrorCount ++;
                            	// if the wifi error repeated
                            	if(networkErrorCount>1){
                            		TorvevikAlertApplication.torvevikLogger.writeErrorLog("WiFi Error, setting wifi status", "TorvevikPushClientService", "run()", ioex);  
                            	// check if we already had any WiFi error in the last wifiErrorTime minutes
                            	// if so, just silently return.
                                // wifiErrorTime is in minutes, so changed to milliseconds
                                if(!((System.currentTimeMillis() < timeOfwifiError + ((TorvevikAlertApplication.settings.wifiErrorTime) * 60*1000)) && timeOfwifiError != 0)){
                                    // notify the WiFi failure
                                    intent = new Intent("com.torvevik.alert.WIFI_STATUS");
                                    intent.putExtra("status","Fail");
                                    sendBroadcast(intent);
                                    intent = new Intent("com.torvevik.alert.STATUS");
                                    intent.putExtra("status","disconnected");
                                    sendBroadcast(intent);
                                    // note down the time of the WiFi error
                                    timeOfwifiError = System.currentTimeMillis();
                                }
                                }
                                else{
                                	TorvevikAlertApplication.torvevikLogger.writeErrorLog("WiFi Error, sleeping for NetworkRefreshTime=" + TorvevikAlertApplication.settings.networkRefreshTime, "TorvevikPushClientService", "run()", ioex);  
                                	
						try{
							Thread.sleep((TorvevikAlertApplication.settings.networkRefreshTime)*1000);
						}catch(Exception e1){
						}
                                }
                            }else{
                            	WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                if(!isNetworkError && networkErrorCount == 0  && wifiInfo.getRssi() < TorvevikAlertApplication.wiFiInfo.roamingSignalStrength )
                                {
                                	
                                	TorvevikAlertApplication.torvevikLogger.writeErrorLog("WiFi strength("+wifiInfo.getRssi()+ ") is less than roaming("+TorvevikAlertApplication.wiFiInfo.roamingSignalStrength + "), sleeping for "+TorvevikAlertApplication.settings.networkRefreshTime, "TorvevikPushClientService", "run()", ioex);  
                                	
                                	isNetworkError = true;
                                	networkErrorCount ++;
                                        
                                    try{
                                    	Thread.sleep((TorvevikAlertApplication.settings.networkRefreshTime)*1000);
                                    }catch(Exception e1){
                                    }
                                }else{
                                	isNetworkError = true;
                                	networkErrorCount ++;
                                	try{
                                		 intent = new Intent("com.torvevik.alert.STATUS");
                                         intent.putExtra("status","disconnected");
                                         if(networkErrorCount > 1)
                                        	sendBroadcast(intent);
                                	}catch(Exception e1){
                                	}finally {
                                		try{
                                			Thread.sleep(2000);
                                		}catch(Exception e2){
                                		}
        							}
                                         
                                }
                            }
						}
				}catch(Exception e){
					// if error occurs while handling the network error, show it in debug info
					Log.e("Error", "Error while checking notification messages TorvevikPushClientService:getNotification()");
				}
				finally{
					// close the streams
					if(in !=null)
						in.close();
					if(os != null)
						os.close();
				}
			}
			finally{
				// close the response stream and the connection
				if(in != null)
					in.close();
				if(httpConn != null)
					httpConn.disconnect();
			}
			
		}while(isNetworkError && networkErrorCount<=1);
		return returnString;
	}

	/**
	 * Check network connectivity and decide the state of the applicaion
	 * @return "connected" or "disconnected"
	 */

	private String checkNetworkConnection(){
		String ipAddress = "disconnected";
		try	{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cm!=null) {
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if(activeNetwork!=null) {
					int networkType = activeNetwork.getType();
					if(activeNetwork.isAvailable()) {
						if(networkType == ConnectivityManager.TYPE_WIFI) {
							WifiManager   wifiManager   =   (WifiManager)   getSystemService(Context.WIFI_SERVICE);
							if(wifiManager!=null) {
								WifiInfo wifiInfo = wifiManager.getConnectionInfo();
								if(wifiInfo!=null) {
									if(wifiInfo.getRssi() >= TorvevikAlertApplication.wiFiInfo.roamingSignalStrength){
										ipAddress = "connected";
									}
								}
							}
						}
						else if(networkType == ConnectivityManager.TYPE_MOBILE) {
							ipAddress = "connected";
						}
					}	
				}
			}
		}catch(Exception e){
			Log.d("Log","checkNetworkConnection"+ e.toString());
		}
		return ipAddress;
	}

	
	
	/**
	 * Method to send the Acknowledgment to the server that  the message received  is picked up
	 * @param : pick up time of the message

	 */
	public void sendAcknowledgment(String aPickTime) {
		//Creating the instance of DefaultHttpClient  
		HttpClient httpclient = new DefaultHttpClient();  
		//Creating the instance of HttpPost  with url 
		HttpPost httppost = new HttpPost((TorvevikAlertApplication.settings.ssl ? "https://" : "http://")+TorvevikAlertApplication.settings.ipAddress+"/TorveVikPushServer/PushServer.ashx");  
		
		try   {  
			// Adding data  
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);                      
			
			nameValuePairs.add(new BasicNameValuePair("op", "8"));
			String regId = TorvevikAlertApplication.settings.deviceID+"";
	        nameValuePairs.add(new BasicNameValuePair("DeviceUniqueId", regId));
			nameValuePairs.add(new BasicNameValuePair("PickUpTime", aPickTime));
	        
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));  
			//Making the http call  
			httpclient.execute(httppost);  
			TorvevikAlertApplication.torvevikLogger.writeInfoLog("Acknowledgment sent with PickTime=" + aPickTime, "TorvevikPushClientServer", "sendAcknowledgment");
	 	} 
		catch (ClientProtocolException cpe) {
			// error sending acknowledge
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Client Pool Exception while sending acknowledgement", "TorvevikPushClientService", "sendAcknowledgment", cpe);  
		} 
		catch (IOException ioe) {
			// error sending acknowledge
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception while sending acknowledgement", "TorvevikPushClientService", "sendAcknowledgment", ioe);  
		} 
		catch (Exception e) {
			// error sending acknowledge
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while sending acknowledgement", "TorvevikPushClientService", "sendAcknowledgment", e);  
		}
		finally {
			// release the connections held by this client
			httpclient.getConnectionManager().shutdown();
		}

	}
	/**
	 * Registers, once, a receiver that keeps track of the battery level.
	 */
	private void batteryLevel() {
        // one receiver follows the battery; a new one each poll would pile up registrations, and
        // none is registered once the service is being torn down
        if (batteryLevelReceiver != null || stop)
            return;
        try {
            batteryLevelReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    int rawlevel = intent.getIntExtra("level", -1);
                    int scale = intent.getIntExtra("scale", -1);
                    if (rawlevel >= 0 && scale > 0) {
                        batteryLevel = (rawlevel * 100) / scale;
                    }
                    if(isBattaryLevelShown && batteryLevel > 20){
                        isBattaryLevelShown = false;
                    }
                }
                
            };
            IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(batteryLevelReceiver, batteryLevelFilter);
        } catch (Exception e) {
            // if any exception, log it
            Log.e("Error", "Error in TorvevikPushClientService:batteryLevel()");
            try{
            (new DataManager(TorvevikPushClientService.this)).writeReceiverLog(" Android :TorvevikPushClientService(R) : " + "batteryLevel" + " : " + e.toString());
            }catch(Exception ex){
                
            }
        }
    }

	

}
