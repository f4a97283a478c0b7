/*
 * Static helpers for the alert app's date strings, connectivity checks, push-service startup,
 * error reporting and slot strings, plus a background storage-cleanup thread. Most date helpers
 * read TorvevikAlertApplication.loginUser.userTimeZone, use the device default zone when it is
 * empty, and shift or format times against it as "MM/dd/yyyy ..." strings. Network, push and
 * logging helpers read shared state on TorvevikAlertApplication (settings, the push service
 * binder, the logger, wiFiInfo). getDateDifference depends on getLocalDate, updateStringCollection
 * on getIndexOfName, and checkPushService on isReceiverThreadStarted.
 */
package com.torvevik.alert.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.util.Log;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.activities.AlertHistoryActivity;
import com.torvevik.alert.entity.AlertSetting;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.services.TorvevikPushClientService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

public class TorvevikAlertUtils {	
	
	/**
	 * Turns "mon/dd/yr hh:mm:ss..." into "hh:mm mon/dd" by cutting at each separator in turn. The
	 * minutes need a colon after them. If any separator is missing, substring throws and the
	 * method returns whatever is left of the input after the fields already stripped.
	 */
	public static String changeTimeForGrid(String Date) {
        try {
            String mon = Date.substring(0, Date.indexOf("/"));
            Date = Date.substring(Date.indexOf("/") + 1);
            String dd = Date.substring(0, Date.indexOf("/"));
            Date = Date.substring(Date.indexOf("/") + 1);
            String yr = Date.substring(0, Date.indexOf(" "));
            Date = Date.substring(Date.indexOf(" ") + 1);
            String hh = Date.substring(0, Date.indexOf(":"));
            Date = Date.substring(Date.indexOf(":") + 1);
            String mm = Date.substring(0, Date.indexOf(":"));
            Calendar c = Calendar.getInstance(); 
            int date = c.get(Calendar.DATE);
            int month = c.get(Calendar.MONTH) +1;
            int year = c.get(Calendar.YEAR);
           
            // Drops the year and the seconds, so "03/07/yr 14:05:09" becomes "14:05 03/07".
            Date = hh+ ":" + mm + " " + mon + "/" + dd;
          
            
        } catch (Exception e) {
        }
        return Date;
    }

	
	/**
	 * Parses "mon/dd/yr h:mm:ss AM|PM", rebuilds it in a calendar, adds the device's current zone
	 * plus DST offset, and returns it as zero-padded 24-hour "MM/dd/yyyy HH:mm:ss". oldDate is
	 * only reassigned at the very end, so any failure returns the input unchanged.
	 */
	public static String parseDate2(String oldDate){
		try {
			String existingDate = oldDate;
			Log.d("alertTime"," Original Date = " + oldDate );
			String mon = existingDate.substring(0,existingDate.indexOf("/"));
			existingDate = existingDate.substring(existingDate.indexOf("/")+1);
			String dd = existingDate.substring(0,existingDate.indexOf("/"));
			existingDate = existingDate.substring(existingDate.indexOf("/")+1);
			String yr = existingDate.substring(0,existingDate.indexOf(" "));
			existingDate = existingDate.substring(existingDate.indexOf(" ")+1);
			String hh = existingDate.substring(0,existingDate.indexOf(":"));	
			existingDate = existingDate.substring(existingDate.indexOf(":")+1);	
			String mm =  existingDate.substring(0,existingDate.indexOf(":"));
			existingDate = existingDate.substring(existingDate.indexOf(":")+1);
			String ss = existingDate.substring(0, existingDate.indexOf(" "));
			String ampm=existingDate.substring(existingDate.indexOf(" ")+1);
			TimeZone timeZone;
			Calendar ct = Calendar.getInstance();			
			// The zone chosen here sets how the parsed fields are read. An empty userTimeZone
			// means the device zone; any other value means the fixed "GMT-05:00" zone.
			if (TorvevikAlertApplication.loginUser.userTimeZone.equalsIgnoreCase("")) 
				timeZone = TimeZone.getDefault();
			else
				timeZone = TimeZone.getTimeZone("GMT-05:00");
			Log.d("timeZone", "UsertimeZone="+TorvevikAlertApplication.loginUser.userTimeZone+"UTC="+ oldDate); 
			Log.d("timeZone", "Device(Server) Time Zone is " + timeZone.getDisplayName());  
			
			// This offset comes from a calendar in the device zone and is added on top of the
			// parsed instant later.
			long TIMEOFFSET = ct.get(Calendar.ZONE_OFFSET) + ct.get(Calendar.DST_OFFSET);	
			Calendar cal = Calendar.getInstance();			
			cal.setTimeZone(timeZone); 
			cal.set(Calendar.YEAR, Integer.parseInt(yr));
			cal.set(Calendar.MONTH, Integer.parseInt(mon)-1);
			cal.set(Calendar.DATE, Integer.parseInt(dd));
			int hrofday = 0;
			int hour =Integer.parseInt(hh.trim());
			// Converts 12-hour to 24-hour: "3 PM" gives 15, "12 PM" stays 12, "12 AM" gives 0, and
			// other AM hours are unchanged.
			if(ampm.equalsIgnoreCase("PM")){
				if (hour < 12)
					hrofday = hour + 12;
				else
					hrofday = hour;
		     }else{
		    	
		    	if (hour == 12)
		    		hrofday = 0;
				else
					hrofday = hour;    	
		     }

			cal.set(Calendar.HOUR_OF_DAY, hrofday);
			cal.set(Calendar.MINUTE, Integer.parseInt(mm));
			cal.set(Calendar.SECOND, Integer.parseInt(ss));
			Date nativeDate = cal.getTime(); 
			long milliSeconds= nativeDate.getTime(); 			
			long newTime = milliSeconds + TIMEOFFSET;
			Date newDate = new Date( newTime);
			
			Log.d("timeZone", "timeZoned Date="+nativeDate.toString() +" NewDate="+newDate.toString());
			
			// usercal uses the device zone, so the fields read here are the shifted instant as the
			// device sees it.
			Calendar usercal = Calendar.getInstance();
			usercal.setTime(newDate);				
			int _year = usercal.get(Calendar.YEAR);
			yr=String.valueOf(_year);
			 if(yr.length()==1)
				 yr="0"+yr;
			
			int _month = usercal.get(Calendar.MONTH)+1;
			mon=String.valueOf(_month);				
			 if(mon.length()==1)
				 mon="0"+mon;
			int _date=usercal.get(Calendar.DATE);
			
			dd=String.valueOf(_date);       
			 if(dd.length()==1)
				 dd="0"+dd;
			   
		   int _hour= usercal.get(Calendar.HOUR_OF_DAY);
		   hh=String.valueOf(_hour); 
		   if(hh.length()==1)
			hh="0"+hh;
			   
			int _min=usercal.get(Calendar.MINUTE);
			mm=String.valueOf(_min);
			if(mm.length()==1)
				mm="0"+mm;
				
			int  _sec=usercal.get(Calendar.SECOND);
			ss=String.valueOf(_sec);
			 if(ss.length()==1)
				 ss="0"+ss;
				
			Log.d("timeZone", "Usertime="+mon+"/"+dd+"/"+yr+" "+hh+":"+mm+":"+ss);
			oldDate =mon+"/"+dd +"/"+yr+" "+hh+":"+mm+":"+ss;
		} catch (Exception e) {
			Log.e("old", "ParseddDate Exception");
		}
		return oldDate;
	}

	/**
	 * Walks the unit settings for a matching unitId and level and returns the first match. If the
	 * last element does not match, it returns a fresh default AlertSetting. If the list is empty,
	 * it returns null.
	 */
	public static AlertSetting getUnitAlertSetting(int unitId, int Level)
	{
		AlertSetting alert = null;
		Iterator<AlertSetting>  itr = TorvevikAlertApplication.settings.unitAlertSetting.iterator();
		while(itr.hasNext())
		{
			alert = itr.next();
			if(alert.unitId == unitId && alert.level==Level)
			{
				break;
			}
			else
			{
				// The placeholder is overwritten on the next iteration, so it only survives when
				// no later element matches.
				alert = new AlertSetting();
			}
		}
		return alert;
	}
	
	/**
	 * Returns true only when the push service binder is set and reports it is running. A
	 * RemoteException from the binder counts as not running.
	 */
	public static boolean isReceiverThreadStarted()
	{
		try 
	    {
	    	if(TorvevikAlertApplication.iTorvevikPushClientService != null)
	    		if(TorvevikAlertApplication.iTorvevikPushClientService.isRunning())
	    			return true;
	    } 
	    catch (RemoteException e1) 
	    {
	    	e1.printStackTrace();
	    }
	    return false;
	}
	
	/**
	 * Reports an error on a new thread so callers never wait on the web call. Nothing is done in
	 * demo mode.
	 */
	public static void saveException(final Context ctx, final String ClassName, final String Method, final String Exception)
	{
		Thread save=new Thread(){
    		@Override
    		public void run() {
    				if(!TorvevikAlertApplication.settings.isDemo)
    				{
    				Log.e("SaveException", " Android :"+ClassName+" : "+ Method+" : "+Exception );
    				// With a session, the message is sent through WSClient and written to the
    				// local log only if that send returns false. Without a session it always goes
    				// to the local log.
    				if(!(TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase(""))){
    					Log.d("Alert","Session Id is not null");
    					WSClient client= new WSClient(ctx);
        				if(!(client.doSaveHandheldLogs(" Android :"+ClassName+" : "+ Method+" : "+Exception)))
        				{
        					DataManager dm= new DataManager(ctx);
        					dm.writeLog(" Android :"+ClassName+" : "+ Method+" : "+Exception);
        				}
    				}else{
    					
    					StackTraceElement[] stack=Thread.currentThread().getStackTrace();
    					DataManager dm= new DataManager(ctx);
       					dm.writeLog(" Android :"+ClassName+" : "+ Method+" : "+Exception);
       					Log.d("Alert","Session Id is  null"+stack[(stack.length-1)]);
    				}
    			}
    		}
    	};save.start();
	}	
	
	
	
	/**
	 * Returns true for an available Wi-Fi network whose RSSI reaches
	 * wiFiInfo.minimumUsableSignalStrength, or for an available mobile network. Other network
	 * types, no active network and errors give false.
	 */
	public static boolean checkNetworkConnection(Context context)   
	{
		boolean bretVal = false;
		try 
		{
			if(context == null)
			{
				// When no context is passed, it falls back to the activity's stored application
				// context. If that is also null, the method assumes connectivity and returns true.
				context = AlertHistoryActivity.applicationContext;
				if(context == null)
				{
					return true;
				}
			}
			if(context != null){	
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(manager != null)
			{
			NetworkInfo activeNetwork = manager.getActiveNetworkInfo(); 

			if(activeNetwork != null){

				int networkType = activeNetwork.getType();

				if(activeNetwork.isAvailable())   
				{
					Log.d("networkerror", "TorvevikAlertUtils-->checkNetworkConnection() N/w is available..."+Calendar.getInstance().getTime());
				}     
				else   
				{
					Log.d("networkerror", "TorvevikAlertUtils-->checkNetworkConnection() N/w is not available..."+Calendar.getInstance().getTime());
					return false; 
				}
				if(networkType == ConnectivityManager.TYPE_WIFI)  
				{
					Log.d("networkerror", "TorvevikAlertUtils-->checkNetworkConnection() N/w type=WIFI..."+Calendar.getInstance().getTime());
					WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE); 
					if(wifi == null)
					{
						return false;
					}
					WifiInfo connectionInfo = wifi.getConnectionInfo(); 
					if(connectionInfo == null)
					{
						return false;
					}
					try { 

						// RSSI is in dBm, so values are negative. With a minimum of -80, a reading
						// of -85 is too weak and -70 is accepted.
						if(connectionInfo.getRssi() < TorvevikAlertApplication.wiFiInfo.minimumUsableSignalStrength)   
						{
							Log.d("networkerror", "TorvevikAlertUtils-->checkNetworkConnection() N/w strength less than min..."+Calendar.getInstance().getTime());
						} 
						else 
						{
							Log.d("networkerror", "TorvevikAlertUtils-->checkNetworkConnection() N/w strength is enough..."+Calendar.getInstance().getTime());
							bretVal = true;
						}
					} 
					catch (Exception e)   
					{
						return false;
					}   
				}  
				else if(networkType == ConnectivityManager.TYPE_MOBILE)   
				{   
					bretVal = true; 
					Log.d("networkerror", "TorvevikAlertUtils-->checkNetworkConnection() N/w type=MObile..."+Calendar.getInstance().getTime());
				}	   
			}
			else   
			{  
				return false; 
			}
			}	
			else{
				// A null ConnectivityManager only logs, so bretVal stays false.
				Log.d("networkerror", "TorvevikAlertUtils-->checkNetworkConnection() Conn. Manager is null..."+Calendar.getInstance().getTime());
			}
			}
		} catch (Exception e){  
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while checking network connection", "TorvevikAlertUtils", "checkNetworkConnection()", e);
		}   
		return bretVal;
	}		

	/**
	 * Reformats a 24-hour date string into 12-hour form with AM/PM.
	 */
	public static String newDateFormat(String date){
		// The input must be 24-hour; a parse failure leaves d null, format then throws, and the
		// empty string is returned.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");  
		Date d = null;
		try {   
			d = format.parse(date);
		}catch (ParseException e)
		{   
			e.printStackTrace();
		}  
		// "14:05:09" comes out as "02:05 PM"; the seconds are dropped.
		SimpleDateFormat newFormat  = new SimpleDateFormat("MM/dd/yyyy hh:mm a");  

		String finalString = "";
		try{
			finalString = newFormat.format(d);
		}catch(Exception e){
		}
		return finalString;
	}

	/**
	 * Parses 12-hour "MM/dd/yyyy hh:mm:ss a" in the device zone, adds the user zone's raw offset,
	 * and returns the result as 24-hour "MM/dd/yyyy HH:mm:ss". If the input does not parse, d
	 * stays null and getTime throws out of the method.
	 */
	public static String parseDate(String date)
	{
		Log.d("Times", " parseDate()" + date);
		TimeZone timeZone;
		if (TorvevikAlertApplication.loginUser.userTimeZone.equalsIgnoreCase(""))
		{
			timeZone = TimeZone.getDefault();
		}else{
			// An unrecognised zone ID makes TimeZone.getTimeZone return GMT, whose offset is 0.
			timeZone = TimeZone.getTimeZone(""+TorvevikAlertApplication.loginUser.userTimeZone);
		}

		Log.d("timeZone", "TimeZone=" + TorvevikAlertApplication.loginUser.userTimeZone);
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");   
		Date d = null;
		try	
		{
			d = format.parse(date);
		}catch (ParseException e)
		{
			e.printStackTrace();
		}   
 
		long milliSeconds= d.getTime(); 	
		// getRawOffset leaves out daylight saving, so a zone at +1h raw shifts "02:00:00 PM" to
		// "15:00:00" even during DST.
		int TIMEOFFSET = timeZone.getRawOffset();
			
		long newTime = milliSeconds + TIMEOFFSET;
		Date newDate = new Date( newTime);

		try					
		{
			Calendar usercal = Calendar.getInstance();
			usercal.setTime(newDate);				
			int _year = usercal.get(Calendar.YEAR);
			String yr=String.valueOf(_year);
			if(yr.length()==1)
				yr="0"+yr;

			int _month = usercal.get(Calendar.MONTH)+1;
			String mon=String.valueOf(_month);				
			if(mon.length()==1)
				mon="0"+mon;
			int _date=usercal.get(Calendar.DATE);

			String dd=String.valueOf(_date);       
			if(dd.length()==1)
				dd="0"+dd;

			int _hour= usercal.get(Calendar.HOUR_OF_DAY);
			String hh=String.valueOf(_hour); 
			if(hh.length()==1)
				hh="0"+hh;

			int _min=usercal.get(Calendar.MINUTE);
			String mm=String.valueOf(_min);
			if(mm.length()==1)
				mm="0"+mm;

			int  _sec=usercal.get(Calendar.SECOND);
			String ss=String.valueOf(_sec); 
			if(ss.length()==1)
				ss="0"+ss;

			date = mon+"/"+dd +"/"+yr+" "+hh+":"+mm+":"+ss;

		}catch (Exception e) 
		{
			Log.e("timeZone", "Exception while parsing date..." + e.getMessage().toString());
		}                            
		return date;
	}


	/**
	 * Formats the current instant as "MM/dd/yyyy hh:mm a" in the user's zone, or the device zone
	 * when none is set.
	 */
	public static String parseDateForWaveform()
	{
		long currentTime = System.currentTimeMillis();  
		Date date = new Date(currentTime);
		SimpleDateFormat format  = new SimpleDateFormat("MM/dd/yyyy hh:mm a");   

		String finalString = "";
		try       
		{
			TimeZone timeZone;   
			if (TorvevikAlertApplication.loginUser.userTimeZone.equalsIgnoreCase("")) 
			{ 
				timeZone = TimeZone.getDefault(); 
			}
			else     
			{ 
				timeZone = TimeZone.getTimeZone(""+TorvevikAlertApplication.loginUser.userTimeZone); 
			} 
			format.setTimeZone(timeZone);        
			finalString = ""+format.format(date);         
		}
		catch(Exception e)
		{
			if(e != null)
				Log.e("Error", "Exception while parsing date used to display on waveform screen" + e.toString());
			// The fallback formats with whatever zone the formatter had when the exception was
			// raised.
			finalString = ""+format.format(date);     
		} 
		return finalString;
	}



	/**
	 * Joins the map's keys with commas in HashMap iteration order, for example "3,7". A null or
	 * empty map gives "".
	 */
	public String getAllKeys(HashMap<Integer, Integer> hashMapOject)
	{
		String strKeys = ""; 
		
		try
		{  
			if(hashMapOject != null)
			{
				if(hashMapOject.size() > 0)
				{
					Set<Integer> keys = hashMapOject.keySet();
			
					for(int val:keys)
					{
						strKeys = strKeys + val + ",";
					}
					// Removes the trailing comma added after the last key.
					strKeys = strKeys.substring(0, strKeys.length()-1); 
				}
			}
		}
		catch(Exception e)
		{
			if(e != null)
				Log.e("Error", "Exception while getting all keys from hashmap TorvevikAlertUtils:getAllKeys()" + e.getMessage());
		}
		return strKeys;
	}

	

	/**
	 * Joins the map's values with commas in HashMap iteration order. A null or empty map gives "".
	 */
	public String getAllValues(HashMap<Integer, Integer> hashMapOject)
	{
		String strValues = ""; 
		try
		{   
			if(hashMapOject != null)
			{
				if(hashMapOject.size() > 0)
				{  
					Collection<Integer> values = hashMapOject.values(); 
				 
					for(int val:values)
					{
						strValues = strValues + val + ",";
					}
					strValues = strValues.substring(0, strValues.length()-1); 
				}
			}
		}
		catch(Exception e)
		{
			if(e != null)
				Log.e("Error", "Exception while getting all values from hashmap TorvevikAlertUtils:getAllValues()" + e.getMessage());
		}
		return strValues;
	}


	/**
	 * Same as getAllKeys but separated by "|", for example "3|7".
	 */
	public String getKeys(HashMap<Integer, Boolean> hashMapOject)
	{
		String strKeys = "";
		try
		{  
			if(hashMapOject != null)
			{
				if(hashMapOject.size() > 0)
				{
					Set<Integer> keys = hashMapOject.keySet();
			
					for(int val:keys)
					{
						strKeys = strKeys + val + "|";
					}
					strKeys = strKeys.substring(0, strKeys.length()-1); 
				}
			}
		}
		catch(Exception e){}
		return strKeys;
	}

	/**
	 * Writes each Boolean value as "1" or "0", joined by "|", so {true, false} gives "1|0".
	 */
	public String getValues(HashMap<Integer, Boolean> hashMapOject)
	{
		String strValues = ""; 
		try
		{   
			if(hashMapOject != null)
			{
				if(hashMapOject.size() > 0)
				{ 
					Collection<Boolean> values = hashMapOject.values();
				 
					for(boolean val:values)
					{
						if(val)
						{
							strValues = strValues + "1" + "|";
						}
						else
						{
							strValues = strValues + "0" + "|";
						}
					}
					strValues = strValues.substring(0, strValues.length()-1); 
				}
			}
		}
		catch(Exception e)
		{
			if(e != null)
				Log.e("Error", "Exception while getting all values from hashmap TorvevikAlertUtils:getAllValues()" + e.getMessage());
		}
		return strValues;
	}


	/**
	 * Splits the "|"-separated ids and names, moves or clears the clicked name, and returns {ids,
	 * names} joined again by "|". It returns null when either input is null, or when a position
	 * beyond the split arrays makes an index throw.
	 */
	public String[] updateStringCollection(String nurseIds, String nurseNames, int position, String nurseClick)
	{

		// Assigned slots take the logged-in user's ID, whichever name is placed there.
		String userId = "" + TorvevikAlertApplication.loginUser.userID;
		String nurseIdNames[] = new String[2];
		nurseIdNames[0] = "";
		nurseIdNames[1] = "";
		
		if(nurseIds != null && nurseNames != null)	
		{
			try
			{  
				// String.split drops trailing empty strings, so "1|2||" gives only two slots.
				String[] NurseId = nurseIds.split("\\|");
				String[] NurseName = nurseNames.split("\\|");

				if(NurseId != null && NurseName != null && NurseId.length > 0 && NurseName.length > 0)
				{
					int iIndex=0;
					// -1 only clears the nurse; 1 to 5 assign the nurse to slot position-1
					switch(position)
					{
						case -1:
							
							iIndex=getIndexOfName(NurseName,nurseClick);
							if(iIndex!=-1)
							{
								NurseName[iIndex]=" ";
								NurseId[iIndex]="0";
							}
							break;
						// Cases 1 to 5 share one pattern: write the name into slot position-1,
						// then blank any other slot that held the same name. For example, names
						// "A| |B" with ids "7|0|9", position 2, name "B" and user 7 give names
						// "A|B| " and ids "7|7|0".
						case 1:
							
							iIndex=getIndexOfName(NurseName,nurseClick);
							if(iIndex==-1 || iIndex==0)
							{
								NurseName[0] = "" +nurseClick;
								NurseId[0] = "" + userId;
							}
							else
							{
								NurseName[0] = "" +nurseClick;
								NurseId[0] = "" + userId;
								NurseName[iIndex]=" ";
								NurseId[iIndex]="0";
								
							}
							break;					
						case 2:
							
							iIndex=getIndexOfName(NurseName,nurseClick);
							if(iIndex==-1 || iIndex==1)
							{								
								NurseName[1] = "" +nurseClick;
								NurseId[1] = "" + userId;
							}
							else
							{
								NurseName[1] = "" +nurseClick;
								NurseId[1] = "" + userId;
								NurseName[iIndex]=" ";
								NurseId[iIndex]="0";
							}
							break;
						case 3:
							iIndex=getIndexOfName(NurseName,nurseClick);
							if(iIndex==-1 || iIndex==2)
							{
								NurseName[2] = "" +nurseClick;
								NurseId[2] = "" + userId;
							}
							else
							{
								NurseName[2] = "" +nurseClick;
								NurseId[2] = "" + userId;
								NurseName[iIndex]=" ";
								NurseId[iIndex]="0";
								
							}
							
							break;
						case 4:
							
							iIndex=getIndexOfName(NurseName,nurseClick);
							if(iIndex==-1 || iIndex==3)
							{
								NurseName[3] = "" +nurseClick;
								NurseId[3] = "" + userId;
							}
							else
							{
								NurseName[3] = "" +nurseClick;
								NurseId[3] = "" + userId;
								NurseName[iIndex]=" ";
								NurseId[iIndex]="0";
								
							}
							break;
						case 5:
							
							iIndex=getIndexOfName(NurseName,nurseClick);
							if(iIndex==-1 || iIndex==4)
							{
								NurseName[4] = "" +nurseClick;
								NurseId[4] = "" + userId;
							}
							else
							{
								NurseName[4] = "" +nurseClick;
								NurseId[4] = "" + userId;
								NurseName[iIndex]=" ";
								NurseId[iIndex]="0";
								
							}
							break;
					}
					
					// Only as many pairs as the shorter array are rebuilt, so extra ids or names
					// are dropped.
					for(int i=0; i < NurseName.length && i < NurseId.length; i++)
					{
						nurseIdNames[0] = nurseIdNames[0] + NurseId[i] + "|"; 
						nurseIdNames[1] = nurseIdNames[1] + NurseName[i] + "|";
					}
					
					if(nurseIdNames.length > 0)
					{
						nurseIdNames[0] = nurseIdNames[0].substring(0, nurseIdNames[0].length() -1);
						nurseIdNames[1] = nurseIdNames[1].substring(0, nurseIdNames[1].length() -1);
					}
					
					Log.d("Test","nurseIds="+nurseIdNames[0]+" nurseNames="+nurseIdNames[1]);
				}
				else
				{
					nurseIdNames = null;
					
				}
			}
			catch(Exception e)
			{
				Log.e("Error", "Exception while updating nurse Id's and names TorvevikAlertUtils:updateStringCollection()");
				nurseIdNames = null;
			}
		}
		else
		{
			nurseIdNames = null;
		}
		return nurseIdNames;
	}

	/**
	 * Returns the index of the first element equal to name, ignoring case, or -1 when none
	 * matches. A null element is compared as the text "null".
	 */
	public int getIndexOfName(String array[],String name)
	{
		int iIndex=-1;
		try
		{
			if(array != null && array.length > 0)
			{
				for(iIndex = 0; iIndex < array.length; iIndex++)
				{
					if(name.equalsIgnoreCase("" + array[iIndex]))
					{
						break;
					}
				}
				if(iIndex >= array.length)
				{
					iIndex = -1;
				}
			}
		}
		catch(Exception e)
		{
			Log.e("Error", "Exception in TorvevikAlertUtils:getIndexOfName()");
		}
		return iIndex;
	}


	/**
	 * Outside demo mode, marks the push service online and, if it is not running, starts it and
	 * binds to it. The info log is written even when the service was already running.
	 */
	public void checkPushService(Context cxt)
	{
		try 
		{ 
			if(!TorvevikAlertApplication.settings.isDemo)  
			{
				if(TorvevikAlertApplication.iTorvevikPushClientService != null)
				{
					TorvevikAlertApplication.iTorvevikPushClientService.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
				} 
				if(!isReceiverThreadStarted())
				{     
				    // Starting the service before binding keeps it alive after the connection is
				    // unbound. BIND_AUTO_CREATE also creates it if needed.
				    Intent pushServiceIntent = new Intent(cxt, TorvevikPushClientService.class);
				    cxt.startService(pushServiceIntent);
				    if(TorvevikAlertApplication.iTorvevikPushClientService != null)
				    	TorvevikAlertApplication.iTorvevikPushClientService.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
					cxt.bindService(pushServiceIntent, TorvevikAlertApplication.pushClientServiceConnection, Context.BIND_AUTO_CREATE);		
				}
				TorvevikAlertApplication.torvevikLogger.writeInfoLog("Push Receiver has started to receive notifications", "AlertHistoryActivity", "checkPushService()");
			}
		} 
		catch (RemoteException e)
		{ 
			if(TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Remote exception checking push service", "AlertHistoryActivity", "checkPushService()", e); 
		}
		catch (Exception e)
		{
			if(TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured in checking push service", "AlertHistoryActivity", "checkPushService()", e);
		} 
	}

	/**
	 * Describes how long ago alertDate was, measured against getLocalDate, for example "2 minutes
	 * ago". It returns "-" for an empty or null date, a future date, or any parse failure.
	 */
	public String getDateDifference(String alertDate)
	{      
		try
		{
			if(alertDate != null && !alertDate.equalsIgnoreCase(""))
			{
				String currentDateTime = "" + getLocalDate();		

				SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");       

				Date vitalDate = null; 
				Date currentDate = null;
				try
				{
					vitalDate = dateformat.parse(alertDate);
					// getLocalDate's string has a trailing space; DateFormat.parse(String) stops
					// at the end of the pattern, so the space is ignored.
					currentDate = dateformat.parse(currentDateTime);
				} 
				catch (ParseException e) 
				{

					e.printStackTrace();
				}

				// If either parse failed, the date is null, this line throws, and the outer catch
				// returns "-".
				long diff = currentDate.getTime() - vitalDate.getTime(); 

				Log.d("VitalTime", "VitalDate=" + vitalDate.toString() + " CurrentDate=" + 
						currentDate.toString() + " Diff=" + diff/1000);

				if(diff > 0)
				{
					// The branches work on whole seconds: 45 gives "45 seconds ago", 60 to 119
					// give "1 minute ago", 150 gives "2 minutes ago", 7200 gives "2 hours ago",
					// and 200000 gives "2 days ago".
					diff = diff/1000;
					if(diff < 60)
					{
						return (diff + " seconds ago");
					}
					else if(diff == 60 || diff < 120)
					{
						return "1 minute ago";
					}
					else if(diff >= 120 && diff < 3600)
					{
						diff = diff/60;
						return diff + " minutes ago";
					}
					else if(diff == 3600)
					{
						return "1 hour ago";
					}
					else if(diff > 3600 && diff < 86400)
					{
						diff = diff/3600;
						return diff + " hours ago";
					}
					else if(diff == 86400)
					{
						return "1 day ago";
					}
					else if(diff > 86400)
					{
						diff = diff/86400;
						return diff + " days ago";
					}
				}
				else if(diff == 0)   
				{  
					return "0 second ago";
				}
			}  
		}
		catch(Exception e)
		{
			if(e != null)
			{  
				Log.e("Error", "Exception while parsing date used to display on waveform screen TorvevikAlertUtils:getDateDifference()" + e.toString());
			} 
		}
		return "-";
	}

	

	/**
	 * Formats the current instant as "MM/dd/yyyy HH:mm:ss " in the user's zone, or the device zone
	 * when none is set. The pattern ends with a space, so the result does too.
	 */
	public static String getLocalDate()
	{
		try
		{
			long currentTime = System.currentTimeMillis();  
			Date date = new Date(currentTime);
			SimpleDateFormat format  = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss ");       

			try       
			{
				TimeZone timeZone;  
				if (TorvevikAlertApplication.loginUser.userTimeZone.equalsIgnoreCase("")) 
				{ 
					timeZone = TimeZone.getDefault(); 
				}
				else     
				{ 
					timeZone = TimeZone.getTimeZone(""+TorvevikAlertApplication.loginUser.userTimeZone);
				} 
				format.setTimeZone(timeZone);        
				Log.d("VitalTime", "DeviceLocalTime:" + format.format(date));
				return (""+format.format(date));         
			}
			catch(Exception e)
			{
				if(e != null)
					Log.e("Error", "Exception while parsing date used to display on waveform screen TorvevikAlertUtils:getLocalDate()" + e.toString());
				return (""+format.format(date));    
			} 
		}
		catch(Exception e)
		{

		}

		return "";
	}

	/**
	 * Reads a "MM/dd/yyyy HH:mm:ss" string, adds the user zone's raw offset, and formats it back
	 * with the same pattern. An empty or null input, or any failure, gives "".
	 */
	public static String convertUtcToLocalDate(String utcDate)
	{
		try
		{
			if(utcDate != null && !utcDate.equalsIgnoreCase(""))
			{
				TimeZone timeZone;
				if (TorvevikAlertApplication.loginUser.userTimeZone.equalsIgnoreCase(""))
				{  
					timeZone = TimeZone.getDefault();
				}else{
					timeZone = TimeZone.getTimeZone(""+TorvevikAlertApplication.loginUser.userTimeZone);
				}

				SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");   
				Date date = null;
				try	
				{
					date = format.parse(utcDate);
				}catch (ParseException e)
				{
					e.printStackTrace();
				}    
				long milliSeconds= date.getTime(); 		

				// Parsing and formatting both use the device zone, so the net change to the text
				// is exactly the raw offset. With +1h, "10:00:00" becomes "11:00:00", and daylight
				// saving is not applied.
				long newTime =   milliSeconds + timeZone.getRawOffset();
				Date localDate = new Date( newTime);	

				Log.d("VitalTime", "VitalLocalTime:" + format.format(localDate).toString());
				return format.format(localDate).toString();      
			}           
		}
		catch(Exception e)
		{
			if(e != null)
			{
				Log.e("Error", "Error occured while parsing vital UTC date into Local" + e.getMessage());      
			}
		}     
		
		return ""; 										
	}

 
	/**
	 * Background thread that calls DataManager.cleanUpStorage repeatedly until cleanUpStop is
	 * called.
	 */
	public static class CleanUpThread extends Thread	
	{ 
		/**
		 * volatile, so a cleanUpStop call from another thread is seen by the loop.
		 */
		private volatile boolean isStop;
		private Context cxt;

		public CleanUpThread(Context ctx)
		{     
			cxt = ctx;  
		} 

		public void cleanUpStop()
		{
			isStop = true;
		} 

		@Override
		public void run()
		{
			DataManager dm =new DataManager(cxt);
			while(!isStop)
			{
				dm.cleanUpStorage(); 
				try 
				{
					// Waits 16,400,000 ms, about 4.6 hours, between cleanups. The stop flag is
					// only checked after the sleep ends or is interrupted.
					sleep(16400000L);
				}catch (Exception e) { }   
			}
		}  
	} 

	

}
