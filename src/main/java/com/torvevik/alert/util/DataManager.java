/*
 * Keeps the app's settings, data files and logs on the device and manages its Wi-Fi connection.
 * The Config and AlertSetting XML files are copied from assets into a private directory, parsed
 * into the shared TorvevikAlertApplication.settings, and written back when settings change.
 * Whenever a local copy fails to parse it is deleted, copied again from assets, and read again.
 * Log files are appended locally and sent through WSClient in batches of eleven lines, and data
 * files older than a set number of days are pruned. The Wi-Fi methods run blocking poll rounds
 * that can switch to a stronger access point, and they share state through static flags on
 * AlertHistoryActivity. Only an instance built with a non-null Context can use the methods that
 * need ctx or dataDir.
 */
package com.torvevik.alert.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.activities.AlertHistoryActivity;
import com.torvevik.alert.activities.EcgWaveformActivity;
import com.torvevik.alert.entity.AlertSetting;
import com.torvevik.alert.entity.WifiDetails;
import com.torvevik.alert.network.WSClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class DataManager {

	/**
	 * Each name is used both as the asset name that copyConfigFile reads and as the file name
	 * inside systemDir, so the asset and the local copy must have the same name.
	 */
	public static final String alertFileName="AlertSetting";
	public static final String configFileName="Config";
	/**
	 * writeLog only ever appends to log file One; uploadLogs alternates between uploading file One
	 * and file Two on each call.
	 */
	public static final String logFileNameOne="TorvevikAlertLogOne";
	public static final String logFileNameTwo="TorvevikAlertLogTwo";
	
	/**
	 * Static, so every constructor call with a non-null context sets it for all instances. Until
	 * that happens it is null, and new File(null, name) then resolves the name on its own,
	 * relative to the working directory.
	 */
	public static File systemDir=null;
	/**
	 * Data subfolder of systemDir. saveDataFile writes into it, getDataFile reads from it and
	 * cleanUpStorage prunes it.
	 */
	private File dataDir;
	
	// To store WiFi information 
	private List<WifiConfiguration> configs;
	/**
	 * Set only by updateConnectedConfig when a saved network's SSID matches, and read by
	 * connectToStrongestAP. Nothing clears it between calls.
	 */
	private WifiConfiguration connectedConfig;
	private WifiManager wifiManager;
	/**
	 * Network id that goes with connectedConfig. connectToStrongestAP passes it to enableNetwork
	 * when it switches access points.
	 */
	private int connectedNetId;
	
	/**
	 * connectToStrongestAP adds one entry for each switch between different BSSIDs; nothing in
	 * this class removes entries.
	 */
	private ArrayList<WifiDetails> contents=new ArrayList<WifiDetails>();
	private WifiDetails details;
	private String fromBSSID = "";
	private String toBSSID = "";
	/**
	 * A limit in whole megabytes, compared with bytesToMegabyte. Because that division truncates,
	 * a log is dropped only once it reaches 2,097,152 bytes; 2,097,151 bytes becomes 1 and the
	 * file is kept.
	 */
	private long MAX_SIZE=2;
	// Name of Receiver Log File 
	private static final String receiverLogFileName="TorvevikAlertReceiverLog.txt";
	private String deviceMACAddr="";
	private Context ctx;
	
	
	
	/**
	 * Sets up the directories and context. Any exception is logged rather than thrown, so a failed
	 * setup leaves dataDir and ctx null.
	 */
	public DataManager(Context context){
		try {
			// Check if System directory exist or not
			if(context!=null){
				// Mode 0 is Context.MODE_PRIVATE; getDir creates the directory when it does not
				// exist yet.
				systemDir = context.getDir("TorvevikAlert", 0);	
				dataDir=new File(systemDir,"Data/");
				// mkdir creates only one level, which is enough because getDir has already made
				// the parent.
				if(!dataDir.exists()){
					dataDir.mkdir();
				}
				// Assigned only for a non-null context. A null context leaves ctx and dataDir
				// null, and systemDir keeps whatever an earlier instance set.
				ctx=context;
			}
		} catch (Exception e) {
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while creating System directory", "DataManager", "DataManger()", e);

		}

	}
	
	/**
	 * This method is responsible for copying the Config and AlertSetting files <br> 
	 * from assets to the data directory of the application
	 * @param fileName
	 * @return
	 * @throws IOException 
	 */
	public boolean copyConfigFile(String fileName) throws IOException{

		// Resolved against the static systemDir, which is the same folder that getAlertSetting and
		// getSystemSetting read from.
		File configFile = new File(systemDir,fileName);
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("copying "+fileName+" file", "DataManager", "copyConfigFile()");
		// Copies only when no local file exists; an existing file is kept even if it is corrupt.
		// Callers force a fresh copy by calling deleteConfigFile first.
		if(!configFile.exists()){		
			// The empty file is created before the asset is opened. If opening or copying throws,
			// the IOException propagates and an empty file is left behind; the next read then
			// fails to parse it and starts another delete-and-copy.
			configFile.createNewFile();
			InputStream is = null;
			OutputStream os = null;
			try{
				is = ctx.getAssets().open(fileName);
				os = new FileOutputStream(configFile);

				// The buffer is sized from available() and filled by a single read call, then
				// written out whole.
				byte[] fileBytes = new byte[is.available()];
				is.read(fileBytes);
				os.write(fileBytes);
				Log.d(getClass().getSimpleName(), "File copied.");
			}finally{
				if(is!=null)
					is.close();
				if(os!=null)
					os.close();
			}		
		}
		else{
			Log.d(getClass().getSimpleName(), "File already exist.");
		}
		// Returns true on every path that does not throw, including when the file already existed,
		// so a caller's `delete && copy` chain goes on to re-read the file.
		return true;
	}
	
	public boolean deleteConfigFile(String fileName){
		// True only when the file existed, even if delete() itself returned false. A missing file
		// gives false, which makes the callers' `delete && copy` chain skip both the copy and the
		// re-read.
		boolean retVal=false;
		File configFile=new File(systemDir,fileName);
		try{
			if(configFile.exists()){
				boolean isFileDeleted=configFile.delete();
				TorvevikAlertApplication.torvevikLogger.writeDebugLog(fileName+" file deleted="+isFileDeleted, "DataManager", "copyConfigFile()");
				retVal=true;
			}
		}catch(Exception e){
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in deletion of"+fileName+" file", "DataManager", "copyConfigFile()");
		}
		return retVal;

	}
	/**
	 * Loads AlertSetting from systemDir into settings.alertXMLVersion, settings.alertSetting (from
	 * AlertLevel elements) and settings.unitAlertSetting (from UnitAlertLevel elements). Does
	 * nothing when settings is null or when the file does not exist, because doc then stays null.
	 */
	public void getAlertSetting(){
		if(TorvevikAlertApplication.settings!=null){
			InputStream is = null;
			Document doc = null;
			try{
					File fConfig=new File(systemDir,alertFileName);
					if(fConfig.exists()){
						is = new FileInputStream(fConfig);
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						doc = db.parse(is);
					}
				
			}catch(Exception e){
				//Exception while parsing the AlertSetting File
				try {
					// On a parse failure the local copy is restored from assets and a recursive
					// call applies it. This frame's doc stays null, so the settings are not
					// applied a second time when the recursive call returns.
					if(deleteConfigFile(DataManager.alertFileName) && copyConfigFile(DataManager.alertFileName))
						getAlertSetting();
				} catch (IOException e1) {
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO exception while updating alert settings", "DataManager", "getAlertSetting()", e1);

				}
			}finally{
				if(is!=null){
					try{
						is.close();
					}catch(Exception e){}
				}
			}
			if(doc!=null){
				// getAttribute returns "" for a missing Version attribute. parseInt then throws
				// NumberFormatException, which is not caught here and leaves getAlertSetting to
				// the caller.
				TorvevikAlertApplication.settings.alertXMLVersion=Integer.parseInt(doc.getDocumentElement().getAttribute("Version"));

				TorvevikAlertApplication.settings.alertSetting=new ArrayList<AlertSetting>();
				TorvevikAlertApplication.settings.alertSetting=getAlertValue(doc,"AlertLevel");
				
				// log all settings
				String alertSettings="";
				try{
				// Demo mode skips this log. Otherwise each setting's toString goes on its own
				// line, and a failure while logging is swallowed so that the unit settings still
				// load.
				if(!TorvevikAlertApplication.settings.isDemo){
					for(int i=0;i<TorvevikAlertApplication.settings.alertSetting.size();i++){
						alertSettings=alertSettings+"\n"+TorvevikAlertApplication.settings.alertSetting.get(i).toString();
					}
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("Alarm Hospital settings on server:\n" + alertSettings, "DataManager", "getAlertSettings()");
				}
				}catch(Exception e){}

				TorvevikAlertApplication.settings.unitAlertSetting=new ArrayList<AlertSetting>();
				// Same parsing as for AlertLevel. Only UnitAlertLevel entries also carry level,
				// unitid and groupid.
				TorvevikAlertApplication.settings.unitAlertSetting=getAlertValue(doc,"UnitAlertLevel");
				
				// log all Unit settings
				try{
				alertSettings="";
				if(!TorvevikAlertApplication.settings.isDemo){
				for(int i=0;i<TorvevikAlertApplication.settings.unitAlertSetting.size();i++){
					alertSettings=alertSettings+"\n"+TorvevikAlertApplication.settings.unitAlertSetting.get(i).toString();
				}
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Alarm Unit settings on server:\n" + alertSettings, "DataManager", "getAlertSettings()");
				}
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Builds one AlertSetting for every element named tagName anywhere below the root, in document
	 * order. An attribute that is absent or empty leaves that AlertSetting field at its default. A
	 * non-numeric volume, count or id makes parseInt throw out of the method.
	 */
	private ArrayList<AlertSetting> getAlertValue(Document doc,String tagName){
		
		ArrayList<AlertSetting> alertList=new ArrayList<AlertSetting>();
		Element rootElement=doc.getDocumentElement();
		NodeList nodes=rootElement.getElementsByTagName(tagName);
		if(nodes!=null){
			// Maps R.raw field names to resource ids, built once per call. getAllResourceIDs
			// either returns a map or throws IllegalArgumentException, and this method does not
			// catch it.
			HashMap<String, Integer> alertMap = getAllResourceIDs(R.raw.class, "alert");
			for(int i=0;i<nodes.getLength();i++){
				Node currentNode=(Element) nodes.item(i);
				if(currentNode!=null){
					NamedNodeMap nnmap=currentNode.getAttributes();
					AlertSetting alertSetting = new AlertSetting();
					// "None" (any case) means no tone, which is id 0. Any other value is
					// lowercased, prefixed with "alert" and cut at its last dot before the lookup;
					// "Alert1.mp3" becomes "alertalert1". A value with no dot makes substring
					// throw, and a name missing from the map unboxes null inside the ternary and
					// throws; both end at 0 through the catch.
					if(nnmap.getNamedItem("dayringtone")!=null && nnmap.getNamedItem("dayringtone").getNodeValue()!=null && !nnmap.getNamedItem("dayringtone").getNodeValue().equals("")){
						try {
							String alertFile = nnmap.getNamedItem("dayringtone").getNodeValue();
							if (alertFile.equalsIgnoreCase("None")) {
								alertSetting.dayRingToneId = 0;
							} else {
								alertFile = "alert" + alertFile.toLowerCase(Locale.getDefault());
								alertSetting.dayRingToneId = alertMap != null ? alertMap.get(alertFile.substring(0, alertFile.lastIndexOf('.'))) : R.raw.alertalert1;
							}
						} catch (Exception e) {
							alertSetting.dayRingToneId = 0;
							e.printStackTrace();
							TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in setting dayring tone", "DataManager", "getAlertValue()", e);
						}
					}
					// Sets alertRingToneId through the same name-to-resource lookup, and any
					// failure again leaves 0.
					if(nnmap.getNamedItem("ringtone")!=null){
						if(nnmap.getNamedItem("ringtone").getNodeValue()!=null && !nnmap.getNamedItem("ringtone").getNodeValue().equals("")){
							try {
								String alertFile = nnmap.getNamedItem("ringtone").getNodeValue();
								alertFile = "alert" + alertFile.toLowerCase(Locale.getDefault());
								if (alertFile.equalsIgnoreCase("None")) {
									alertSetting.alertRingToneId = 0;
								} else {
									alertSetting.alertRingToneId = alertMap != null ? alertMap.get(alertFile.substring(0, alertFile.lastIndexOf('.'))) : R.raw.alertalert1;
								}
							} catch (Exception e) {
								alertSetting.alertRingToneId = 0;
								e.printStackTrace();
								TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in setting ring tone", "DataManager", "getAlertValue()", e);
							}
						}
					}
					if(nnmap.getNamedItem("volume")!=null&&nnmap.getNamedItem("volume").getNodeValue()!=null && !nnmap.getNamedItem("volume").getNodeValue().equals("")){
						// Parsed without a catch, so a non-numeric volume aborts the whole list
						// and propagates out of getAlertSetting.
						alertSetting.ringtoneVolumn=Integer.parseInt(nnmap.getNamedItem("volume").getNodeValue());
					}
					if(nnmap.getNamedItem("nightringtone")!=null && nnmap.getNamedItem("nightringtone").getNodeValue()!=null && !nnmap.getNamedItem("nightringtone").getNodeValue().equals("")){
						try{
							String alertFile=nnmap.getNamedItem("nightringtone").getNodeValue();
							if(alertFile.equalsIgnoreCase("None"))
								alertSetting.nightRingToneId = 0;
							else{
								alertFile="alert"+alertFile.toLowerCase(Locale.getDefault());
								alertSetting.nightRingToneId = alertMap!=null? alertMap.get(alertFile.substring(0, alertFile.lastIndexOf('.'))) : R.raw.alertalert1;
							}
						}catch(Exception e){
							alertSetting.nightRingToneId = 0;
							TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in setting night ring tone", "DataManager", "getAlertValue()", e);
						}
					}
					if(nnmap.getNamedItem("dayvolume")!=null&&nnmap.getNamedItem("dayvolume").getNodeValue()!=null && !nnmap.getNamedItem("dayvolume").getNodeValue().equals("")){
						alertSetting.dayAlertVolume=Integer.parseInt(nnmap.getNamedItem("dayvolume").getNodeValue());
					}
					if(nnmap.getNamedItem("nightvolume")!=null && nnmap.getNamedItem("nightvolume").getNodeValue()!=null && !nnmap.getNamedItem("nightvolume").getNodeValue().equals("")){
						alertSetting.nightAlertVolume=Integer.parseInt(nnmap.getNamedItem("nightvolume").getNodeValue());
					}
					// getColor stores the parsed colour and falls back to green when the value
					// cannot be parsed.
					if(nnmap.getNamedItem("color")!=null && nnmap.getNamedItem("color").getNodeValue()!=null && !nnmap.getNamedItem("color").getNodeValue().equals(""))
						alertSetting=getColor(nnmap.getNamedItem("color").getNodeValue(), alertSetting);
					if(nnmap.getNamedItem("isVibrate")!=null && nnmap.getNamedItem("isVibrate").getNodeValue()!=null && !nnmap.getNamedItem("isVibrate").getNodeValue().equals("")){
						// Only "1" turns vibration on; any other non-empty value turns it off, and
						// an absent attribute keeps the default.
						if(nnmap.getNamedItem("isVibrate").getNodeValue().equals("1"))
							alertSetting.isVibrate=true;
						else
							alertSetting.isVibrate=false;
					}
					if(nnmap.getNamedItem("RingPlayCount")!=null&&nnmap.getNamedItem("RingPlayCount").getNodeValue()!=null&& !nnmap.getNamedItem("RingPlayCount").getNodeValue().equals(""))
						alertSetting.ringPlayCount=Integer.parseInt(nnmap.getNamedItem("RingPlayCount").getNodeValue());
					
					// The night start and end times are stored as raw strings; no time format is
					// checked here.
					if(nnmap.getNamedItem("nightstarttime")!=null && nnmap.getNamedItem("nightstarttime").getNodeValue() !=null && !nnmap.getNamedItem("nightstarttime").getNodeValue().equals(""))
						alertSetting.nightStartTime=nnmap.getNamedItem("nightstarttime").getNodeValue();
					
					if(nnmap.getNamedItem("nightendtime")!=null && nnmap.getNamedItem("nightendtime").getNodeValue()!=null && !nnmap.getNamedItem("nightendtime").getNodeValue().equals(""))
						alertSetting.nightEndTime=nnmap.getNamedItem("nightendtime").getNodeValue();
					
					if(nnmap.getNamedItem("NotificationReminderInterval")!=null &&nnmap.getNamedItem("NotificationReminderInterval").getNodeValue()!=null && !nnmap.getNamedItem("NotificationReminderInterval").getNodeValue().equals(""))
						alertSetting.remindertimeInterval=Integer.parseInt(nnmap.getNamedItem("NotificationReminderInterval").getNodeValue());
					
					if(nnmap.getNamedItem("NotificationReminderCount")!=null && nnmap.getNamedItem("NotificationReminderCount").getNodeValue()!=null&& !nnmap.getNamedItem("NotificationReminderCount").getNodeValue().equals(""))
						alertSetting.reminderCount=Integer.parseInt(nnmap.getNamedItem("NotificationReminderCount").getNodeValue());
					
					// The comparison ignores case. level, unitid and groupid are read only for
					// unit entries.
					if(tagName.equalsIgnoreCase("UnitAlertLevel")){
						if(nnmap.getNamedItem("level")!=null && nnmap.getNamedItem("level").getNodeValue()!=null&& !nnmap.getNamedItem("level").getNodeValue().equals(""))
							alertSetting.level=Integer.parseInt(nnmap.getNamedItem("level").getNodeValue());
						
						if(nnmap.getNamedItem("unitid")!=null && nnmap.getNamedItem("unitid").getNodeValue()!=null && !nnmap.getNamedItem("unitid").getNodeValue().equals(""))
							alertSetting.unitId=Integer.parseInt(nnmap.getNamedItem("unitid").getNodeValue());
						
						if(nnmap.getNamedItem("groupid")!=null && nnmap.getNamedItem("groupid").getNodeValue()!=null && !nnmap.getNamedItem("groupid").getNodeValue().equals(""))
							alertSetting.groupId=Integer.parseInt(nnmap.getNamedItem("groupid").getNodeValue());
					}
					alertList.add(alertSetting);

				}
			}
			return alertList;
		}
		return alertList;
	}

	/**
	 * Reads every public static field of c by reflection and keys its int value by field name.
	 * Both branches of the prefix test store the entry, so for a non-null start the map holds
	 * every field, and for a null start it is empty.
	 */
	public static HashMap<String, Integer> getAllResourceIDs(Class<?> c, String start) throws IllegalArgumentException {
		
		HashMap<String, Integer> resmap = new HashMap<String, Integer>();
		Field[] fields = c.getFields();
		try {
			for (int i=0; i<fields.length; i++) {
				if (start != null) {
					if (fields[i].getName().startsWith(start)) {
						resmap.put(fields[i].getName(), fields[i].getInt(null));
					} else {
						resmap.put(fields[i].getName(), fields[i].getInt(null));
					}
				}
			}
		}
		catch (Exception e) {
			// Any reflection failure, such as a field that is not an int, is rethrown as an
			// IllegalArgumentException with no message or cause.
			throw new IllegalArgumentException();
		}
		return resmap;
	}
	
	/**
	 * This method is responsible for setting the color of the alert
	 * @param name
	 * @return
	 */
	private AlertSetting getColor(String name,AlertSetting alertSetting){
		int colorCode;
		try{
			// Color.parseColor accepts #RRGGBB, #AARRGGBB or a colour name, after surrounding
			// whitespace is trimmed; "#FF0000" gives 0xFFFF0000. An unknown string throws, and the
			// catch then stores Color.GREEN.
			colorCode = android.graphics.Color.parseColor(name.trim());
			alertSetting.alertColor=colorCode;
		}catch(Exception ex){
			//Handle Exception
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in setting color", "DataManager", "getColor()", ex);
			alertSetting.alertColor=Color.GREEN;
		}
		return alertSetting;
	}
	
	/**
	 * Returns null when the file is not in dataDir, so callers must check for null before reading.
	 */
	public File getDataFile(String fileName){
		File dataFile = new File(dataDir, fileName);
		if(!dataFile.exists()){
			dataFile = null;
		}
		return dataFile;
	}
	
	/**
	 * Loads Config into the shared settings. Each value is parsed in its own try, so one bad value
	 * keeps its previous setting and does not stop the rest. The current value is passed as the
	 * default, so a missing attribute re-parses what is already there; with logoutTime 10 and no
	 * AutoLogoutTime, "10" is parsed back to 10.
	 */
	public void getSystemSetting(){

		if(TorvevikAlertApplication.settings!=null){
		
			InputStream is = null;
			Document doc = null;
			try{
					File fcConfig=new File(systemDir,configFileName);
					if(fcConfig.exists()){
						is = new FileInputStream(fcConfig);
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						doc = db.parse(is);
					}					
			}catch(Exception e){
				//Exception in parsing Config.xml
				try {
					// Same recovery as for alert settings: delete the local copy, copy it again
					// from assets, and re-read it recursively.
					if(deleteConfigFile(configFileName) && copyConfigFile(configFileName))	
						getSystemSetting();					
				} catch (IOException e1) {
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception while reading System settings", "DataManager", "getSystemSetting()", e1);
				}
				
			}finally{
				if(is!=null){
					try{
						is.close();
					}catch(Exception e){
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading System settings", "DataManager", "getSystemSetting()", e);
					}
				}
			}
			if(doc != null){
				try{
					TorvevikAlertApplication.settings.authenticationType = Integer.parseInt(getTagValue(doc,"Defaults","AuthenticationType",TorvevikAlertApplication.settings.authenticationType+""));
				}catch(Exception e){
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading authenticationType", "DataManager", "getSystemSetting()", e);
				}
				try{
					TorvevikAlertApplication.settings.isOSWiFiIntents = Integer.parseInt(getTagValue(doc,"Defaults","OSWiFiIntents",TorvevikAlertApplication.settings.isOSWiFiIntents+""));
				}catch(Exception e){
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading OSWiFiIntents", "DataManager", "getSystemSetting()", e);
				}

				try{
					TorvevikAlertApplication.settings.deviceID=Integer.parseInt(getTagValue(doc,"Defaults","DeviceNumber",TorvevikAlertApplication.settings.deviceID+""));
				}catch(Exception e){
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading DeviceNumber", "DataManager", "getSystemSetting()", e);
				}
				try{
					TorvevikAlertApplication.settings.downloadMin=Integer.parseInt(getTagValue(doc,"Downloads","Min",TorvevikAlertApplication.settings.downloadMin+""));
				}catch(Exception e){
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading Min", "DataManager", "getSystemSetting()", e);
				}
				try{
					TorvevikAlertApplication.settings.alertListRefreshTime=Integer.parseInt(getTagValue(doc,"Downloads","ListRefresh",TorvevikAlertApplication.settings.alertListRefreshTime+""));
				}catch(Exception e){
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading ListRefresh", "DataManager", "getSystemSetting()", e);
				}
				try{
					TorvevikAlertApplication.settings.screenTime=Integer.parseInt(getTagValue(doc,"Downloads","ScreenTime",TorvevikAlertApplication.settings.screenTime+""));
				}catch(Exception e){
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading ScreenTime", "DataManager", "getSystemSetting()", e);
				}
				try{
					TorvevikAlertApplication.settings.logoutTime=Integer.parseInt(getTagValue(doc,"Defaults","AutoLogoutTime",TorvevikAlertApplication.settings.logoutTime+""));
				}catch(Exception e){TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading AutoLogoutTime", "DataManager", "getSystemSetting()", e);}
				// The default is built by string concatenation, so a null ipAddress becomes the
				// text "null" when the attribute is missing.
				try{TorvevikAlertApplication.settings.ipAddress=getTagValue(doc,"Network","IpAddress",TorvevikAlertApplication.settings.ipAddress+"");}catch(Exception e){TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading IpAddress", "DataManager", "getSystemSetting()", e);}
				try{
					TorvevikAlertApplication.settings.preferredSSID=getTagValue(doc,"Network","SSID",TorvevikAlertApplication.settings.preferredSSID+"");
					Log.d("MY", "Preffered SSID is:"+TorvevikAlertApplication.settings.preferredSSID);
				}catch(Exception e){TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading SSID", "DataManager", "getSystemSetting()", e);}
				try{
					// Must run after the SSID read above, because a missing PreffredSSID attribute
					// falls back to the preferredSSID value that was just loaded.
					TorvevikAlertApplication.wiFiInfo.preferredNetwork=getTagValue(doc,"Network","PreffredSSID",TorvevikAlertApplication.settings.preferredSSID+"");
					Log.d("MY", "Preffered Network is:"+TorvevikAlertApplication.wiFiInfo.preferredNetwork);
				}catch(Exception e){TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading PreffredSSID", "DataManager", "getSystemSetting()", e);}

				try{
					TorvevikAlertApplication.settings.networkRefreshTime=Integer.parseInt(getTagValue(doc,"Network","RefreshTime",TorvevikAlertApplication.settings.networkRefreshTime+""));
				}catch(Exception e){TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading RefreshTime", "DataManager", "getSystemSetting()", e);}
				try{
					TorvevikAlertApplication.settings.cursorVelocity=Integer.parseInt(getTagValue(doc,"Display","CursorVelocity",TorvevikAlertApplication.settings.cursorVelocity+""));
				}catch(Exception e){TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading CursorVelocity", "DataManager", "getSystemSetting()", e);}
				try{
					TorvevikAlertApplication.settings.scrollFactor=Integer.parseInt(getTagValue(doc,"Display","ScrollingFactor",TorvevikAlertApplication.settings.scrollFactor+""));
				}catch(Exception e){TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading ScrollingFactor", "DataManager", "getSystemSetting()", e);}
				try{TorvevikAlertApplication.settings.dataDeletionDays=Integer.parseInt(getTagValue(doc,"Storage","DeletionDays",TorvevikAlertApplication.settings.dataDeletionDays+""));}catch(Exception e){TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading DeletionDays", "DataManager", "getSystemSetting()", e);}
				try{TorvevikAlertApplication.settings.leadSpace=Integer.parseInt(getTagValue(doc,"Defaults","LeadSpace",TorvevikAlertApplication.settings.leadSpace+""));}catch(Exception e){TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading LeadSpace", "DataManager", "getSystemSetting()", e);}
				try{TorvevikAlertApplication.settings.dataDeletionDays=Integer.parseInt(getTagValue(doc,"Storage","DeletionDays",TorvevikAlertApplication.settings.dataDeletionDays+""));}catch(Exception e){TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while reading DeletionDays", "DataManager", "getSystemSetting()", e);}

				// Only "1" enables SSL or BES, and a missing attribute defaults to "0".
				// getTagValue does not throw for missing tags, so these reads need no try.
				if(getTagValue(doc,"Network","SSL","0").equals("1")){
					TorvevikAlertApplication.settings.ssl = true;
				}
				else{
					TorvevikAlertApplication.settings.ssl = false;
				}
				
				if(getTagValue(doc,"Network","BES","0").equals("1")){
					TorvevikAlertApplication.settings.isBes = true;
				}
				else{
					TorvevikAlertApplication.settings.isBes = false;
				}
				
				try{
					// Any exception here, such as loginUser being null, is swallowed, and
					// hospitalName keeps its value.
					TorvevikAlertApplication.loginUser.hospitalName = (""+getTagValue(doc,"Network","ServerName",""+TorvevikAlertApplication.loginUser.hospitalName));
				}catch(Exception e){ }
			}
		}
	
	}
	
	/**
	 * Finds the first element named tagName anywhere below the root and returns the named
	 * attribute's value. When the element or the attribute is absent it returns defaultValue; for
	 * example, <Network SSL="1"/> gives "1", and no Network element gives the default.
	 */
	private String getTagValue(Document doc,String tagName,String attributeName,String defaultValue){
		
		Element rootElement=doc.getDocumentElement();
		NodeList nodes=rootElement.getElementsByTagName(tagName);
		if(nodes!=null){
			Element currentNode=(Element) nodes.item(0);
			if(currentNode!=null){
				NamedNodeMap nnmap=currentNode.getAttributes();
				if(nnmap!=null){
					Node number =nnmap.getNamedItem(attributeName);
					if(number!= null){
						defaultValue=number.getNodeValue();
					}
				}
			}
		}
		return defaultValue;
	}
	
	/**
	 * Writes fileData to dataDir/fileName and returns the name when it writes, or "" when it
	 * skips. An existing file is left alone unless EcgWaveformActivity.isWaveformRefreshed is set.
	 * In that case the old file is deleted first, and null or empty data then returns "" with no
	 * file left.
	 */
	public String saveDataFile(String fileName, byte[] fileData) throws IOException{
		File dataFile = new File(dataDir, fileName);
		// If the file does not exist and no refresh is flagged, null data reaches os.write and the
		// NullPointerException propagates after the stream is closed.
		if(!dataFile.exists() || EcgWaveformActivity.isWaveformRefreshed){
			if(EcgWaveformActivity.isWaveformRefreshed){
				dataFile.delete();
				dataFile = new File(dataDir, fileName);
				if(fileData==null || fileData.length<=0){
					return "";
				}
			}
			OutputStream os = null;
			try{
				// FileOutputStream truncates or creates the file anyway. createNewFile only
				// returns false when the file already exists.
				dataFile.createNewFile();
				os = new FileOutputStream(dataFile);
				os.write(fileData);
			}finally{
				if(os!=null){
					try{
						os.close();
					}catch(IOException ioe){
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception while saving data to file", "DataManager", "saveDataFIle()", ioe);	
					}
				}
			}
		}
		else{
			fileName = "";
		}
		return fileName;
	}
	
	/**
	 * Rebuilds Config from the asset template rather than from the local copy. It deletes the
	 * local file, parses the asset, overwrites its attributes with the current settings, and
	 * serializes the result into systemDir. Returns true only when every step succeeds. If a step
	 * fails after the delete, the local Config may be missing or partial: a missing file makes
	 * getSystemSetting change nothing, and a partial one triggers its restore from assets.
	 */
	public boolean saveSystemSettings(){
		boolean retVal=false;
		InputStream is=null;
		PrintWriter writer=null;
		try{
			deleteConfigFile(configFileName);	
			is=ctx.getAssets().open(configFileName);
			File configFile=new File(systemDir,configFileName);
			if(!configFile.exists())
				configFile.createNewFile();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			// update the document with updated values
			updateDocument(doc);

			// XmlSerializer writes the DOM tree back out one node at a time through writeChilds.
			XmlSerializer xmlSerializer= XmlPullParserFactory.newInstance().newSerializer();
			writer = new PrintWriter(configFile);
			xmlSerializer.setOutput(writer);
			// With a null encoding and null standalone, the XML declaration is written with only a
			// version.
			xmlSerializer.startDocument(null,null);
			// Starts from the Document node itself, so the root element is written as its first
			// child.
			writeChilds(xmlSerializer, doc);
			xmlSerializer.endDocument();
			retVal=true;
		}catch(Exception e){
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while saving system settings", "DataManager", "saveSystemSettings()", e);
		}finally{
			try{
				if(is!=null){
					is.close();
				}
				if(writer!=null){
					writer.close();
				}
			}catch(Exception e){}
		}
		return retVal;
	}
	
	/**
	 * Edits an attribute only if it already exists on the first matching element. A missing
	 * element or attribute throws a NullPointerException, which makes saveSystemSettings fail and
	 * return false.
	 */
	private void setTagValue(Document doc,String tagName,String attributeName,String attributeValue){
		
		Element rootElement=doc.getDocumentElement();
		Node number;
		Element currentNode=(Element) rootElement.getElementsByTagName(tagName).item(0);
		NamedNodeMap nnmap=currentNode.getAttributes();
		number =nnmap.getNamedItem(attributeName);
		number.setNodeValue(attributeValue);
		
	}
	
	/**
	 * Replaces the local AlertSetting with bytes received from elsewhere, then reloads the
	 * settings from it. If writing throws, including for null data, the file is restored from
	 * assets and reloaded inside the catch.
	 */
	public void updateAlertSettingXml(byte[] fileData){
		OutputStream out=null;
		try{
			// The file is deleted first so the stream starts from an empty file. A failed write
			// therefore never leaves the old settings in place.
			deleteConfigFile(alertFileName);		
			File configFile=new File(systemDir,alertFileName);
			if(!configFile.exists())
				configFile.createNewFile();	
			out=new FileOutputStream(configFile);
			out.write(fileData);
		}catch(Exception e){
			//exception while updating AlertSetting.XML file
			try {
				if(deleteConfigFile(alertFileName) && copyConfigFile(alertFileName)){
					getAlertSetting();
				}
			} catch (IOException e1) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception in updating Alert Settings XML", "DataManager", "updateAlertSettingXm()", e1);
			}
		}finally{
			if(out!=null){
				try{
					out.close();
				}catch(Exception e){}
			}
		}
		getAlertSetting();
	}
	
	//Updates the document with new system settings
	public void updateDocument(Document doc){

		// Writes back the same keys that getSystemSetting reads, with booleans stored as "1" or
		// "0". Each setTagValue throws if the template lacks that attribute, and the first such
		// throw stops the remaining writes.
		setTagValue(doc, "Defaults", "AuthenticationType", TorvevikAlertApplication.settings.authenticationType+"");
		setTagValue(doc, "Defaults", "OSWiFiIntents", TorvevikAlertApplication.settings.isOSWiFiIntents+"");
		setTagValue(doc, "Defaults", "DeviceNumber", TorvevikAlertApplication.settings.deviceID+"");
		setTagValue(doc, "Defaults", "AutoLogoutTime", TorvevikAlertApplication.settings.logoutTime+"");
		setTagValue(doc, "Defaults", "LeadSpace", TorvevikAlertApplication.settings.leadSpace+"");
		setTagValue(doc, "Downloads", "Min", TorvevikAlertApplication.settings.downloadMin+"");
		setTagValue(doc, "Downloads", "ListRefresh", TorvevikAlertApplication.settings.alertListRefreshTime+"");
		setTagValue(doc, "Downloads", "ScreenTime", TorvevikAlertApplication.settings.screenTime+"");
		setTagValue(doc, "Storage", "DeletionDays", TorvevikAlertApplication.settings.dataDeletionDays+"");
		setTagValue(doc, "Display", "ScrollingFactor", TorvevikAlertApplication.settings.scrollFactor+"");
		setTagValue(doc, "Display", "CursorVelocity", TorvevikAlertApplication.settings.cursorVelocity+"");
		setTagValue(doc, "Network", "IpAddress", TorvevikAlertApplication.settings.ipAddress+"");
		setTagValue(doc, "Network", "RefreshTime", TorvevikAlertApplication.settings.networkRefreshTime+"");
		setTagValue(doc, "Network", "SSID", TorvevikAlertApplication.settings.preferredSSID+"");
		setTagValue(doc, "Network", "PreffredSSID", TorvevikAlertApplication.wiFiInfo.preferredNetwork+"");
		
		if(TorvevikAlertApplication.settings.ssl)
			setTagValue(doc, "Network", "SSL", "1");
		else
			setTagValue(doc, "Network", "SSL", "0");
		
		if(TorvevikAlertApplication.settings.isBes)
			setTagValue(doc, "Network", "BES", "1");
		else
			setTagValue(doc, "Network", "BES", "0");

		setTagValue(doc, "Network", "ServerName", ""+TorvevikAlertApplication.loginUser.hospitalName);
	}
	
	//Writes Attribute of a node in xml
	private void writeAttributes(XmlSerializer xmlSerializer,Node currentNode) throws IOException{
		// Attributes are copied in NamedNodeMap order with no namespace.
		if(currentNode.hasAttributes()){
			NamedNodeMap nnmap=currentNode.getAttributes();
			Node node;
			for(int j=0;j<nnmap.getLength();j++){
				node=nnmap.item(j);
				xmlSerializer.attribute(null, node.getNodeName(), node.getNodeValue());
			}
		}
	}
	
	//Writes childs of the node in xml
	private void writeChilds(XmlSerializer xmlSerializer,Node currentNode) throws IOException{
	
		// Walks the tree depth first. Only element nodes (type 1, Node.ELEMENT_NODE) and text
		// nodes (type 3, Node.TEXT_NODE) are written; comments, CDATA and processing instructions
		// are dropped. Whitespace text nodes from the parse are kept, so the original indentation
		// carries over.
		if(currentNode.hasChildNodes()){
			NodeList chilNodes=currentNode.getChildNodes();
			Node node;
			for(int j=0;j<chilNodes.getLength();j++){
				node=chilNodes.item(j);
				if(node.getNodeType()==1){
					xmlSerializer.startTag(null, node.getNodeName());
					writeAttributes(xmlSerializer,node);
					writeChilds(xmlSerializer, node);
					xmlSerializer.endTag(null, node.getNodeName());
				}else if(node.getNodeType()==3){
					xmlSerializer.text(node.getNodeValue());
				}
			}
		}
	}
	
	/**
	 * Appends one line to log file One, creating the file if needed. The line holds
	 * Date.toString(), the session id and the message, separated by tabs.
	 */
	public void writeLog(String message){
		FileWriter out = null;
		File logFile= new File(systemDir,logFileNameOne);
		try {
			
			Log.d("login", "Logfile Path="+logFile.getAbsolutePath());
			if(!logFile.exists()){
				logFile.createNewFile();
			}
			if(logFile.exists()){
				Log.d("writeLog", "LogFile created");
			}else{
				Log.d("writeLog", "LogFile does not exists");
			}
			out = new FileWriter(logFile,true);
			// A null loginUser throws here; the general Exception branch logs it and the message
			// is not written.
			String logMessage= new Date()+"\tFrom Local sessionId : "+TorvevikAlertApplication.loginUser.sessionId+"\t"+message+"\n";
	
			out.append(logMessage);
			out.flush();
		}
		catch(IOException e){
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception in writing log", "DataManager", "writeLog()", e);
	
		} catch (Exception e) {
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in writing log", "DataManager", "writeLog()", e);
		}finally{
			if(out!=null){
				try{
					out.close();
				}catch(Exception e){}
			}
		}
		
	}
	
	/**
	 * Creates the receiver log if it is missing and writes one timestamped message to it.
	 */
	public void writeReceiverLog(String message){
		FileWriter out = null;
		File logFile;
		logFile = new File(systemDir,receiverLogFileName);
		

		try {
			if(!logFile.exists()){
				logFile.createNewFile();
			}
			// Opened with append set to false, so each call replaces the whole file. The receiver
			// log therefore holds only the latest message until uploadLogPushClient sends it.
			out = new FileWriter(logFile,false);
			String logMessage= new Date()+"\tApplication :: TorvevikAlertReceiver ::\t"+message+"\n";
			out.write(logMessage);
			Log.d(getClass().getSimpleName(), logMessage);
			out.flush();
		} catch (IOException e) {
			Log.e("DataManager", "writeReceiverLog "+e.getMessage());
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IO Exception in writing receiver logs", "DataManager", "writeReceiverLog()", e);
			
		}finally{
			if(out!=null){
				try{
					out.close();
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Deletes entries in dataDir, including whole folders, whose age in whole days has reached
	 * settings.dataDeletionDays. A failure on one entry is logged and the loop moves on. If
	 * listFiles returns null, the outer catch ends the cleanup silently. Synchronized only on this
	 * instance.
	 */
	public synchronized void cleanUpStorage(){
		try{
			if(dataDir.exists()){
			long currentTimeInMillis=System.currentTimeMillis();
			File[] listOfFiles=dataDir.listFiles();
			for(File file:listOfFiles){
				try{
				long fileTime=file.lastModified();
				// 1000*60*60*24 = 86,400,000 ms, which fits in an int. The division truncates, so
				// a file modified 50 hours ago gives 2 days and one modified 47 hours ago gives 1.
				int diffrenceInDays=(int)((currentTimeInMillis-fileTime)/(1000*60*60*24));
				// With dataDeletionDays set to 0, every entry is deleted. A file that vanished
				// reports lastModified 0, so it always counts as old.
				if(diffrenceInDays>=TorvevikAlertApplication.settings.dataDeletionDays){
					if(file.isDirectory()){
						deleteFolder(file);
					}else{
						file.delete();
					}
				}
				}catch(Exception exc){
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while cleaning storage", "DataManager", "cleanUpStorage()", exc);
				}
			}
			}
		}catch (Exception exc) {}
	}
	
	/**
	 * Deletes a folder's contents depth first and then the folder itself. A child that fails is
	 * logged and skipped, and the final folder.delete() then fails without any error if something
	 * is left. Throws when given a plain file, and a null listFiles result throws to the caller.
	 */
	private void deleteFolder(File folder) throws Exception{
		if(!folder.isDirectory())
	        throw new Exception("Not a directory.");
	    
	    // listFiles returns null on an I/O error. The for-each loop then throws a
	    // NullPointerException to cleanUpStorage's per-file catch.
	    File[] listOfFiles=folder.listFiles();
	    for(File file:listOfFiles){
		    try{
		    if(file.isDirectory()){
		    	deleteFolder(file);
		    } else{
		    	file.delete();
		    }
	    	}catch(Exception e){
	    		TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in deletion of folder", "DataManager", "deleteFolder()", e);

	    	}
	    }
	    
	    //now delete the folder passed in
	    folder.delete();
	}
	
	/**
	 * Sends log file One to the server in batches and leaves the file in place after upload; the
	 * return values of the uploads are ignored. A file at or over MAX_SIZE megabytes is deleted
	 * without being uploaded. uploadLogPushClient runs afterwards on every path, including after
	 * an exception.
	 */
	public void uploadLog(Context ctx){
		File logFile=new File(systemDir,logFileNameOne);
		InputStream in = null;
		BufferedReader br = null;
		try {
			if(logFile.exists()){
				// Truncated to whole megabytes; 3,000,000 bytes gives 2.
				long size = logFile.length();
				size = bytesToMegabyte(size);
				
				if(size>=MAX_SIZE){
					logFile.delete();
					Log.d("torveVikLogger", "AlertLog File Size:"+ size + "MB greater than 5MB, Deleting file");
				}
				else{
					in = new FileInputStream(logFile);
					br = new BufferedReader(new InputStreamReader(in));
					String line = "";
					String logMessage="";
					WSClient wsClient;
					int i = 0;
					// upload the log in chunks of eleven lines
					while((line = br.readLine())!=null){
						
						line += "\n";
						logMessage += line;
						i++;
						// The batch is sent once it holds 11 lines and the counter then restarts,
						// so 25 lines go out as 11, 11 and then 3.
						if(i>10){
							wsClient = new WSClient(ctx);
							wsClient.doSaveHandheldLogs(logMessage);
							logMessage = "";
							i = 0;
						}
					}
					// Sends any lines left after the last full batch.
					if(!logMessage.equals("")){
						wsClient = new WSClient(ctx);
						wsClient.doSaveHandheldLogs(logMessage);
					}
					
				}
			}
		}
		
		catch(Exception e){
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in uploading logs", "DataManager", "uploadLog", e);

			
		}finally{
			if(in!=null)
				try{
					in.close();
				}catch(Exception e){}
					if(br!=null)
						try{
							br.close();
						}catch(Exception e){}
		}
		uploadLogPushClient(ctx);
	}	
	
	
	/**
	 * Integer division by MEGABYTE, so any remainder below 1 MiB is dropped.
	 */
	private static long bytesToMegabyte(long bytes){
		return bytes / MEGABYTE;
	}
	
	/**
	 * 1,048,576 bytes. It is a compile-time constant, so declaring it after bytesToMegabyte does
	 * not matter.
	 */
	private static final long MEGABYTE = 1024L * 1024L;
	
	/**
	 * Sends the whole receiver log in one request. If the file is too large it is dropped unsent,
	 * which follows the same size rule as uploadLog.
	 */
	public void uploadLogPushClient(Context ctx){
		File logFile=new File(systemDir,receiverLogFileName);
		InputStream in = null;
		BufferedReader br = null;
		try {
			if(logFile.exists()){
				long size = logFile.length();
				size = bytesToMegabyte(size);
				
				if(size>=MAX_SIZE){
					logFile.delete();
				}
				else{
					in = new FileInputStream(logFile);
					br = new BufferedReader(new InputStreamReader(in));
					String line = "";
					String logMessage="";
					WSClient wsClient;
					while((line = br.readLine())!=null){
						logMessage += line+"\n";
					}
					
					wsClient = new WSClient(ctx);
					// The file is deleted only when doSaveHandheldLogs reports success, so a
					// failed upload is sent again on the next call.
					if(wsClient.doSaveHandheldLogs(logMessage)){
						logFile.delete();
					}
				}
			}
		}
		
		catch(Exception e){
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in uploading PushClient receivers logs", "DataManager", "uploadLogPushClient()", e);
		}finally{
			if(in!=null)
			try{
				in.close();
			}catch(Exception e){}
			if(br!=null){
				try{
					br.close();
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Finds the saved network whose SSID matches ssid and keeps it, with its id, in
	 * connectedConfig and connectedNetId. Saved SSIDs are stored in quotes, so the first and last
	 * characters are stripped before an exact comparison; "\"Ward5\"" matches "Ward5". The last
	 * match in the list wins. This reads the wifiManager field, which only resetWiFi assigns here;
	 * while it is null, the outer catch swallows the exception and connectedConfig keeps its
	 * earlier value.
	 */
	private void updateConnectedConfig(String ssid) {
		try {

			configs = wifiManager.getConfiguredNetworks();
			int nid = 0;
			if (configs != null && configs.size() > 0) {

				for (WifiConfiguration config : configs) {
					try {
						// An SSID shorter than two characters makes substring throw. That entry is
						// logged and the loop goes on to the next one.
						if(config.SSID!=null && config.SSID.substring(1, config.SSID.length()-1).equals(ssid)){
							connectedConfig = config;
							connectedNetId = config.networkId;																				
						}
					} catch (Exception e) {
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in updating Connected configuration ssid="+ssid+" config.SSID="+config.SSID, "DataManager", "updateConnectedConfig()", e);
					}
					nid++;
				}
			}						
		} catch (Exception ex) {}

	}
	
	/**
	 * Returns true whenever getActiveNetworkInfo returns any object, without checking whether it
	 * is actually connected. A null manager, or an exception, gives false.
	 */
	public boolean checkNetwork(ConnectivityManager connectivityManager){
		boolean networkStatus = false;
		try {
			if (connectivityManager != null) {
				
				NetworkInfo netInfo = connectivityManager
						.getActiveNetworkInfo();
				
				// A null NetworkInfo means no default network is active.
				if (netInfo != null) {
					networkStatus = true;
				} else {
					networkStatus = false;
				}
			} 
		} catch (Exception e) {
			
		}
		
		return networkStatus;
	}
	
	/**
	 * Blocks the calling thread. The state loops spin without sleeping until Wi-Fi leaves
	 * DISABLING/ENABLING (a change the system refuses is not waited for), and then a fixed 3 s
	 * (Wi-Fi was on) or 5 s (Wi-Fi was off) follows, so this must not run on the main thread.
	 */
	public void resetWiFi() {
		try{
			// Also sets the wifiManager field, which updateConnectedConfig and enableHiddenSSID's
			// caller rely on later.
			wifiManager=(WifiManager) ctx.getSystemService(Context.WIFI_SERVICE); 
			if(wifiManager.isWifiEnabled())
			{	
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Disabling WiFi", "DataManager", "resetWiFi()");

			    boolean isStop=!wifiManager.setWifiEnabled(false);
				while(!isStop){
					 // isWifiEnabled is true only in the ENABLED state. The wait therefore ends in
					 // any state other than DISABLING or ENABLED, including UNKNOWN and ENABLING.
					 if(wifiManager.getWifiState()!=WifiManager.WIFI_STATE_DISABLING && (wifiManager.getWifiState()==WifiManager.WIFI_STATE_DISABLED || !wifiManager.isWifiEnabled())){
						 isStop=true;
					 }
				}
			    isStop=!wifiManager.setWifiEnabled(true);
			    TorvevikAlertApplication.torvevikLogger.writeDebugLog("Enabling WiFi, sleeping for "+3+" seconds", "DataManager", "resetWiFi()");
			    while(!isStop){					
					 // Ends once the state is ENABLED, since only that state makes isWifiEnabled
					 // return true.
					 if(wifiManager.getWifiState()!=WifiManager.WIFI_STATE_ENABLING && (wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED ||wifiManager.isWifiEnabled())){
						 isStop=true;
					 }
				}				
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else if(!wifiManager.isWifiEnabled())
			{	
			    boolean isStop=!wifiManager.setWifiEnabled(true);
				final int friendlyAPWaitingTime=5*1000;
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Enabling WiFi, sleeping for "+5+" seconds", "DataManager", "resetWiFi()");
				while(!isStop){					
					// Logs on every pass while the state is ENABLING, so a slow start writes many
					// identical entries.
					if(wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLING){
						Log.d("WiFiInfo","Wifi enabling going on");
					}
					else if(wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED ||wifiManager.isWifiEnabled()){
						 isStop=true;
						 Log.d("WiFiInfo","Wifi enablied");
					 }
				}				
				try {
					Thread.sleep(friendlyAPWaitingTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}


			}
		}catch(Exception e){
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in resetting WiFi", "DataManager", "resetWiFi()", e);
		}
	    
	}
	
	/**
	 * Sets hiddenSSID on every saved network whose stored SSID equals the quoted name, then saves
	 * the configuration. That flag makes scans send probe requests for the SSID by name, so a
	 * network that does not broadcast its name can still be found. A null list or a null stored
	 * SSID throws and is logged as a debug entry.
	 */
	private void enableHiddenSSID(String SSID){
		try{
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);	
		int len=0;
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		// configured networks store their SSID in quotes
		String quotedSSID="\""+SSID+"\"";
		// The quotes are needed because saved configurations hold the SSID inside double quotes.
		for(int i=0;i< configuredNetworks.size();i++){
		    String retrievedSSID=configuredNetworks.get(i).SSID;
		    if(retrievedSSID.contentEquals(quotedSSID))
		    {
		        configuredNetworks.get(i).hiddenSSID=true;
		        WifiConfiguration wifiConfiguration = configuredNetworks.get(i);
		        wifiManager.updateNetwork(wifiConfiguration);
		        wifiManager.saveConfiguration();
		        len++;
		    }
		}
		}catch(Exception e){
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Exception in enabling hidden SSID", "DataManager", "enableHiddenSSID()");

		}
	}
	
	/**
	 * Runs one polling round and blocks the caller. If the current RSSI is below
	 * minSwitchingSignalStrength, it looks for a scan result on the preferred network. With no
	 * results at all it turns Wi-Fi on, or cycles it off and on. When it finds a candidate, it
	 * points the saved configuration at that BSSID and enables it. Rounds with no usable candidate
	 * are counted, and an error tone is broadcast after enough of them. The round always ends with
	 * a pollingFrequency sleep unless it switched access points.
	 */
	public void connectToStrongestAP(WifiManager wifiManager){
		
		try{
			
			// startScan only requests a scan. getScanResults returns the latest results available,
			// which may come from an earlier scan.
			wifiManager.startScan();
			List<ScanResult> results = wifiManager.getScanResults();				
			ScanResult stronger =null;
			// Cleared at the start so that the final sleep runs unless this round actually
			// switches access points.
			AlertHistoryActivity.isAPSwitched=false;
			
			// The preferred network is marked hidden before the scan results are evaluated.
			enableHiddenSSID(TorvevikAlertApplication.wiFiInfo.preferredNetwork);
			 boolean isDisconnected=false;
			 WifiInfo info = wifiManager.getConnectionInfo();
			 	// A null BSSID means the device is not associated with any access point. In that
			 	// case a candidate with the same BSSID is still enabled later on.
			 	if ( info.getBSSID() == null )
			     isDisconnected=true;
			deviceMACAddr=info.getMacAddress();
			  boolean isSSID=false;
			 
			// RSSI is a negative dBm value, so -80 is below a threshold of -70. A signal at or
			// above the threshold skips the whole search, and stronger stays null.
			if(info!=null&&info.getRssi()<TorvevikAlertApplication.wiFiInfo.minSwitchingSignalStrength){
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Current strength is not enough", "DataManager", "connectToStrongestAP()");

				if (results != null) {
					if (results.size() != 0) {
						for (ScanResult scanResult: results) {
							try{
							// Only results on the preferred SSID are candidates. Scan results hold
							// the SSID without quotes, and the comparison ignores case.
							if(scanResult.SSID.equalsIgnoreCase(TorvevikAlertApplication.wiFiInfo.preferredNetwork)){
								TorvevikAlertApplication.torvevikLogger.writeDebugLog("Scanned result contains Preferred N/W", "DataManager", "connectToStrongestAP()");
								AlertHistoryActivity.isNetworkErrorTonePlayed=true;
								// If the device has no SSID or is on another network, the
								// candidate is taken at once and isSSID is set, which later
								// bypasses the usable-level and switching-delta checks. Each
								// matching result overwrites the last, so the last one in the list
								// wins. The current SSID is compared both with and without quotes.
								if(info.getSSID()==null){
								// if Connection ssid is null
									TorvevikAlertApplication.torvevikLogger.writeDebugLog("current WiFi SSID is null", "DataManager", "connectToStrongestAP()");
									stronger=scanResult;
									isSSID=true;	
								}else if(info.getSSID()!=null&&!info.getSSID().equalsIgnoreCase(TorvevikAlertApplication.wiFiInfo.preferredNetwork)&&!info.getSSID().equalsIgnoreCase("\""+TorvevikAlertApplication.wiFiInfo.preferredNetwork+"\"")){
								// if SSID is not equal to preferred N/W
									TorvevikAlertApplication.torvevikLogger.writeDebugLog("current WiFi SSID is NOT null", "DataManager", "connectToStrongestAP()");
									stronger=scanResult;
									isSSID=true;	
								}else{
									// Already on the preferred network, a switch is considered
									// only below roamingSignalStrength, and the strongest match is
									// kept. With the current RSSI at -82, a -75 result wins
									// because compareSignalLevel(-82,-75) < 0; a later -78 loses
									// because compareSignalLevel(-75,-78) > 0.
									if(info.getRssi()<TorvevikAlertApplication.wiFiInfo.roamingSignalStrength){
										TorvevikAlertApplication.torvevikLogger.writeInfoLog("current WiFi strenth("+info.getRssi()+") is in Roaming("+TorvevikAlertApplication.wiFiInfo.roamingSignalStrength+")", "DataManager", "connectToStrongestAP()");
										if(stronger == null){
											if (WifiManager.compareSignalLevel(info.getRssi(), scanResult.level) < 0) {
												stronger=scanResult;
											}
										}
										else{
											if (WifiManager.compareSignalLevel(stronger.level, scanResult.level) < 0) {
												stronger=scanResult;
											}
										}
										TorvevikAlertApplication.torvevikLogger.writeDebugLog("Stronger="+stronger, "DataManager", "connectToStrongestAP()");							
									}
								}
							}
							}catch(Exception ex){
								TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while scanning results", "DataManager", "connectToStrongestAP()");
							}
						}	
						// if Stronger is not null
						if (stronger != null) {
							// A roaming candidate below minimumUsableSignalStrength is dropped,
							// and the round counts toward networkErrorCount. Any accepted
							// candidate, including one forced by isSSID, resets the count to 0.
							if (stronger.level<TorvevikAlertApplication.wiFiInfo.minimumUsableSignalStrength && !isSSID) {
								TorvevikAlertApplication.torvevikLogger.writeDebugLog("Stronger has level=" + stronger.level + " less than min usable signal strength("+TorvevikAlertApplication.wiFiInfo.minimumUsableSignalStrength+"), No stronger AP available", "DataManager", "connectToStrongestAP()");
								stronger = null;
								AlertHistoryActivity.networkErrorCount++;								
							}
							else{	
								AlertHistoryActivity.networkErrorCount=0;	
							}
						}
					}
					else{
									        	
						// An empty scan list with isResetWiFi set cycles Wi-Fi off and on, waiting
						// 3 s after re-enabling, or 5 s if Wi-Fi was already off. Without
						// isResetWiFi, Wi-Fi is only turned on when it is off.
						if(TorvevikAlertApplication.wiFiInfo.isResetWiFi){						
					    	if(wifiManager.isWifiEnabled())
								{	
								TorvevikAlertApplication.torvevikLogger.writeDebugLog("No AP's available:Disabling WiFi", "DataManager", "connectToStrongestAP()");

							    boolean isStop=!wifiManager.setWifiEnabled(false);
								while(!isStop){
									 if(wifiManager.getWifiState()!=WifiManager.WIFI_STATE_DISABLING && (wifiManager.getWifiState()==WifiManager.WIFI_STATE_DISABLED || !wifiManager.isWifiEnabled())){
										 isStop=true;
									 }
								}
							    isStop=!wifiManager.setWifiEnabled(true);
								TorvevikAlertApplication.torvevikLogger.writeDebugLog("No AP's available:Enabling WiFi, sleeping for "+3+" seconds", "DataManager", "connectToStrongestAP()");

								while(!isStop){					
									 if(wifiManager.getWifiState()!=WifiManager.WIFI_STATE_ENABLING && (wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED ||wifiManager.isWifiEnabled())){
										 isStop=true;
									 }
								}				
								Thread.sleep(3000);
					    	}
							else if(!wifiManager.isWifiEnabled())
							{			
								TorvevikAlertApplication.torvevikLogger.writeDebugLog("No AP's available:Enabling WiFi, sleeping for "+5+" seconds", "DataManager", "connectToStrongestAP()");
							    boolean isStop=!wifiManager.setWifiEnabled(true);
								final int friendlyAPWaitingTime=5*1000;
								Log.d("WiFiInfo","Wifi enabling started");
								while(!isStop){					
									if(wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLING){
										Log.d("WiFiInfo","Wifi enabling going on");
									}
									else if(wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED ||wifiManager.isWifiEnabled()){
										 isStop=true;
									 }
								}				
								Thread.sleep(friendlyAPWaitingTime);


							}						
						}else{
							TorvevikAlertApplication.torvevikLogger.writeDebugLog("No AP's available, ResetWiFi disabled, Enabling WiFi, sleeping for "+3+" seconds", "DataManager", "connectToStrongestAP()");
							// With resets disabled, a radio that is already on is left alone, and
							// nothing is waited for.
							if(!wifiManager.isWifiEnabled())
							{								
							    boolean isStop=!wifiManager.setWifiEnabled(true);
								final int friendlyAPWaitingTime=3*1000;
								Log.d("WiFiInfo","Wifi enabling started");
								while(!isStop){					
									 if(wifiManager.getWifiState()!=WifiManager.WIFI_STATE_ENABLING && (wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED ||wifiManager.isWifiEnabled())){
										 isStop=true;
									 }
								}				
								Thread.sleep(friendlyAPWaitingTime);


							}
						}
					}
				} else {
									        	
					// The null-result path is the same except for the timings. With resets on,
					// both cases wait 3 s; with resets off, an off radio is turned on and followed
					// by a 5 s wait.
					if(TorvevikAlertApplication.wiFiInfo.isResetWiFi){
						if(wifiManager.isWifiEnabled())
						{	
							TorvevikAlertApplication.torvevikLogger.writeDebugLog("Scanned result is null,Disabling WiFi", "DataManager", "connectToStrongestAP()");
						    boolean isStop=!wifiManager.setWifiEnabled(false);
							while(!isStop){
								 if(wifiManager.getWifiState()!=WifiManager.WIFI_STATE_DISABLING && (wifiManager.getWifiState()==WifiManager.WIFI_STATE_DISABLED || !wifiManager.isWifiEnabled())){
									 isStop=true;
								 }
							}
						    isStop=!wifiManager.setWifiEnabled(true);
							TorvevikAlertApplication.torvevikLogger.writeDebugLog("Scanned result is null,Enabling WiFi, sleeping for "+3+" seconds", "DataManager", "connectToStrongestAP()");

							while(!isStop){					
								 if(wifiManager.getWifiState()!=WifiManager.WIFI_STATE_ENABLING && (wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED ||wifiManager.isWifiEnabled())){
									 isStop=true;
								 }
							}				
							Thread.sleep(3000);
						}
						else if(!wifiManager.isWifiEnabled())
						{			
							TorvevikAlertApplication.torvevikLogger.writeDebugLog("Scanned result is null, Enabling WiFi, sleeping for "+3+" seconds", "DataManager", "connectToStrongestAP()");
						    boolean isStop=!wifiManager.setWifiEnabled(true);
							final int friendlyAPWaitingTime=3*1000;
							while(!isStop){					
								 if(wifiManager.getWifiState()!=WifiManager.WIFI_STATE_ENABLING && (wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED ||wifiManager.isWifiEnabled())){
									 isStop=true;
								 }
							}				
							Thread.sleep(friendlyAPWaitingTime);


						}
					}
					else{
	
						// If Wi-Fi is already on, this branch does nothing and the round goes
						// straight to the final sleep.
						if(!wifiManager.isWifiEnabled())
						{	
							TorvevikAlertApplication.torvevikLogger.writeDebugLog("Scanned result is null, Enabling WiFi, sleeping for "+5+" seconds", "DataManager", "connectToStrongestAP()");
						    boolean isStop=!wifiManager.setWifiEnabled(true);
							final int friendlyAPWaitingTime=5*1000;
							Log.d("WiFiInfo","Wifi enabling started");
							while(!isStop){					
								if(wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLING){
									Log.d("WiFiInfo","Wifi enabling going on");
								}
								else if(wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED ||wifiManager.isWifiEnabled()){
									 isStop=true;
									 Log.d("WiFiInfo","Wifi enablied");
								 }
							}				
							Thread.sleep(friendlyAPWaitingTime);
	
	
						}
					}
				}
			}
			// if stronger is Not Null, call For Connection
			if (stronger != null) {
				// updateConnectedConfig is given the scan SSID without quotes and sets
				// connectedConfig and connectedNetId. If no saved network matches, connectedConfig
				// may still hold a value from an earlier round.
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Connecting to stronger ("+stronger.SSID+":"+stronger.BSSID+") AP ", "DataManager", "connectToStrongestAP()");

				// Updating COnfigured N/W's
				updateConnectedConfig(stronger.SSID);
				// If Connected Config is Not Null, then connecting to that
				if(connectedConfig!=null){
					int connectedSigaltrength=info.getRssi();
					int strongerSigalStrength=stronger.level;
					WifiInfo wInfo = wifiManager.getConnectionInfo();
					// The config's fixed BSSID is preferred, and the current connection's BSSID is
					// used only when none is set.
					fromBSSID = connectedConfig.BSSID;
					if(fromBSSID == null){
						fromBSSID = wInfo.getBSSID();
					}
					toBSSID = stronger.BSSID;
					// If Signal Strength Difference between Stronger and Connected is less than delta
					if ((strongerSigalStrength-connectedSigaltrength<TorvevikAlertApplication.wiFiInfo.minSwitchingDelta) && !isSSID) {							
						TorvevikAlertApplication.torvevikLogger.writeDebugLog("Stronger has strength slightly more than connected (less than delta)", "DataManager", "connectToStrongestAP()");

					}else{
						TorvevikAlertApplication.torvevikLogger.writeDebugLog("Signal Strength [stronger:"+strongerSigalStrength+" - connected:"+connectedSigaltrength+"] is greater than Switching Delta("+TorvevikAlertApplication.wiFiInfo.minSwitchingDelta+")", "DataManager", "connectToStrongestAP()");
						details=new WifiDetails();
						Date date=new Date();
						// Only the time of day is recorded, with milliseconds and no date.
						SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss.SSS");								
						String currentTimestamp=sdf.format(date).toString();								
						details.fromMACAddress=fromBSSID;
						details.toMACAddress=toBSSID;
						details.timeStamp=currentTimestamp;
						details.fromSignalStrength=connectedSigaltrength;
						details.toSignalStrength=strongerSigalStrength;
						// A switch is recorded only when the two BSSIDs differ, compared without
						// regard to case.
						if(fromBSSID!=null && !fromBSSID.equalsIgnoreCase(toBSSID))
							contents.add(details);
			          
						AlertHistoryActivity.isNetworkErrorTonePlayed=true;
						//Calling for connection						
			            					
			            connectedConfig.BSSID=stronger.BSSID;
			            // The config's BSSID has just been set to the candidate's BSSID, so
			            // enabling the network makes the device associate with that access point.
			            wifiManager.updateNetwork(connectedConfig);
			            if(details.fromMACAddress==null)
			            	details.fromMACAddress="";
			            if(details.toMACAddress==null)
			            	details.toMACAddress="";
						// A switch only happens between different BSSIDs. enableNetwork with
						// disableOthers set to true makes this the only enabled network, and the
						// wait lasts pollingDelay_APSwitch seconds. Setting isAPSwitched then
						// skips the final poll sleep.
						if(wifiManager!=null&&!details.fromMACAddress.equalsIgnoreCase(details.toMACAddress)){	
		            		TorvevikAlertApplication.torvevikLogger.writeInfoLog("Switching to stronger AP having NetId="+connectedNetId + ", sleeping for "+TorvevikAlertApplication.wiFiInfo.pollingDelay_APSwitch, "DataManager", "connectToStrongestAP()");
		            		wifiManager.enableNetwork(connectedNetId,true);
		            		Thread.sleep(TorvevikAlertApplication.wiFiInfo.pollingDelay_APSwitch*1000);
		            		AlertHistoryActivity.isAPSwitched=true;
						}else if(isDisconnected){
							// With the same BSSID on both sides, the network is re-enabled only if
							// the device had no BSSID at the start of the round.
							TorvevikAlertApplication.torvevikLogger.writeInfoLog("Disconnected:Switching to stronger AP having NetId="+connectedNetId + ", sleeping for "+TorvevikAlertApplication.wiFiInfo.pollingDelay_APSwitch, "DataManager", "connectToStrongestAP()");
		            		wifiManager.enableNetwork(connectedNetId,true);
		            		Thread.sleep(TorvevikAlertApplication.wiFiInfo.pollingDelay_APSwitch*1000);
		            		AlertHistoryActivity.isAPSwitched=true;
						}
						
			            
										
					}
				}else{
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("Connected config (stronger) is null", "DataManager", "connectToStrongestAP()");
				}
			}
			// After usableSignalRetries rounds in a row with no usable candidate, the counter
			// resets and the "com.torvevik.playRingtone" broadcast is sent with isPlayRingtone
			// set. With usableSignalRetries at 3, the third such round in a row triggers it.
			if(AlertHistoryActivity.networkErrorCount>=TorvevikAlertApplication.wiFiInfo.usableSignalRetries){
				AlertHistoryActivity.isNetworkErrorTonePlayed=false;
				AlertHistoryActivity.networkErrorCount=0;
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Playing Network Error Tone", "DataManager", "connectToStrongestAP()");
				AlertHistoryActivity.isPlayRingtone=true;
				Intent intent = new Intent();
				intent.setAction("com.torvevik.playRingtone");
				ctx.sendBroadcast(intent);
			}
			
			
		}catch(Exception e){
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in connecting to strongest AP", "DataManager", "connectToStrongestAP()", e);
		}
		finally{
			try {
				// Runs even after an exception, so every round that does not switch access points
				// waits pollingFrequency seconds.
				if(!AlertHistoryActivity.isAPSwitched){
					Thread.sleep(TorvevikAlertApplication.wiFiInfo.pollingFrequency*1000);					
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Uploads one of the two log files on each call and flips settings.logOneSelected, so
	 * successive calls alternate between the files. The file is deleted only when the last upload
	 * call for it succeeded. Synchronized on this instance.
	 */
	public synchronized void uploadLogs(Context ctx){
		InputStream in = null;
		BufferedReader br = null;
		File logFile;
		// The selection flag is flipped before the upload starts. From here on, !logOneSelected
		// means file One is being uploaded; entering with true sets it to false, so the branches
		// below write islogFileOneUploaded.
		if(TorvevikAlertApplication.settings.logOneSelected){
			TorvevikAlertApplication.settings.islogFileOneUploaded=false;
			TorvevikAlertApplication.settings.logOneSelected=false;
			
			// The logger instance is replaced before the chosen file is opened for reading.
			TorvevikAlertApplication.torvevikLogger=torveVikLogger.getLoggerInstance(ctx);

			logFile=new File(systemDir,logFileNameOne);
		}else{
			TorvevikAlertApplication.settings.isLogFileTwoUploaded=false;
			TorvevikAlertApplication.settings.logOneSelected=true;
			
			TorvevikAlertApplication.torvevikLogger=torveVikLogger.getLoggerInstance(ctx);

			logFile=new File(systemDir,logFileNameTwo);
		}
		try{
			if(logFile.exists()){
				in = new FileInputStream(logFile);
				br = new BufferedReader(new InputStreamReader(in));
				String line = "";
				String logMessage="";
				WSClient wsClient;
				int i = 0;
				while((line = br.readLine())!=null){
					
					line += "\n";
					logMessage += line;
					i++;
					if(i>10){
						// On a failed send, logMessage is kept and the next 11 lines are added to
						// it, so unsent lines go out again with the following batch. The uploaded
						// flag reflects only the most recent call.
						if(!TorvevikAlertApplication.settings.logOneSelected){
							wsClient = new WSClient(ctx);
							TorvevikAlertApplication.settings.islogFileOneUploaded=wsClient.doSaveHandheldLogs(logMessage);
							if(TorvevikAlertApplication.settings.islogFileOneUploaded)
							logMessage = "";
						}else{
							wsClient = new WSClient(ctx);
							TorvevikAlertApplication.settings.isLogFileTwoUploaded=wsClient.doSaveHandheldLogs(logMessage);
							if(TorvevikAlertApplication.settings.isLogFileTwoUploaded)
							logMessage = "";
						}
						i = 0;
					}
				}
				// Sends any lines left after the last full batch, plus any earlier batch whose
				// upload failed.
				if(logMessage!=null && !logMessage.equalsIgnoreCase("")){
					if(!TorvevikAlertApplication.settings.logOneSelected){
						WSClient wsclient=new WSClient(ctx);
						TorvevikAlertApplication.settings.islogFileOneUploaded=wsclient.doSaveHandheldLogs(logMessage);
						if(TorvevikAlertApplication.settings.islogFileOneUploaded)
							logMessage = "";
					}else{
						WSClient wsclient=new WSClient(ctx);
						TorvevikAlertApplication.settings.isLogFileTwoUploaded=wsclient.doSaveHandheldLogs(logMessage);
						if(TorvevikAlertApplication.settings.isLogFileTwoUploaded)
							logMessage = "";
					}
				}
				TorvevikAlertApplication.torvevikLogger.writeInfoLog("Uploaded logs from File="+logFile.getName(), "DataManager", "uploadLogs()");
				// Because failed batches are carried forward, the last call's success means every
				// line was sent, and the file can be deleted.
				if(!TorvevikAlertApplication.settings.logOneSelected){
					if(TorvevikAlertApplication.settings.islogFileOneUploaded)
					logFile.delete();
				}else{
					if(TorvevikAlertApplication.settings.isLogFileTwoUploaded)
					logFile.delete();
				}
			}else{
				// Called when the selected file is missing, and called again in finally on every
				// path.
				torveVikLogger.checkIfFileExist();
			}
			Log.d("login", "Logs from Local has been copied on Server side");
		}catch(Exception e){
			// streams are closed in finally
		}finally{
			if(in!=null)
				try{
					in.close();
				}catch(Exception ex){}
					if(br!=null)
						try{
							br.close();
						}catch(Exception exc){}
						try{
							torveVikLogger.checkIfFileExist();
						}catch(Exception ex1){}
		
		}
	}
	
}
