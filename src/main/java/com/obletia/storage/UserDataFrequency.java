/*
 * Decides when to upload the cached user-agent map through AnalyticsSender. computeSendDate reads
 * a frequency type from storage, may clear FTO_APPS to allow a new upload, and returns today's
 * date or an empty string. checkAndSendAppsData then uploads only when a publisher id exists, the
 * date is non-empty and FTO_APPS is empty. On success it records "1" and the date.
 */
package com.obletia.storage;

import android.content.Context;

import com.obletia.helpers.DeviceInfo;
import com.obletia.logging.LogCodes;
import com.obletia.logging.SdkLogger;
import com.obletia.params.ParamKey;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class UserDataFrequency {

	/**
	 * Stays within int arithmetic, since 604,800,000 is below Integer.MAX_VALUE.
	 */
	private static long weekMillis = 7 * 24 * 60 * 60 * 1000;
	/**
	 * Shared across calls, so the UA entry and the METHOD entry that sendAppsData adds stay in the
	 * map.
	 */
	private static HashMap userAppsCache = new HashMap<Object,String>();

 	public static void checkAndSendAppsData(Context context){
 		Preferences prefs = new Preferences(context);
 		String sendTypeDate = computeSendDate(context);	
 		
 	  	if (!prefs.getStringOr(ParamKey.PUB_ID,StorageKey.DS).equals(StorageKey.DS.toString()) &&
 	  		!sendTypeDate.equals("") &&
 				prefs.getString(StorageKey.FTO_APPS).equals("")){
	  		
	 		try {
	 			
	 			DeviceInfo deviceInfo = new DeviceInfo(context);
	 			String ua = deviceInfo.getUserAgent();

	 			if (!ua.equals("")){
	 				userAppsCache.put(ParamKey.UA, ua);
	 			}
	 			
 				if (AnalyticsSender.sendAppsData(userAppsCache)){	
 					prefs.putString(StorageKey.FTO_APPS, "1");
 					prefs.putString(StorageKey.FTO_CD, sendTypeDate);	
 				}
	 		}catch(Exception e){
	 			SdkLogger.logException(context, UserDataFrequency.class, LogCodes.logCode201Alt, e);
	 		}
 		}
 	}
 	
 	private static String computeSendDate(Context context){
 		Preferences prefs = new Preferences(context);
 		Calendar currDate = Calendar.getInstance();
 		Calendar lastSentDate = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		String currentDate = dateFormat.format(currDate.getTime());
		
		int sendFrequencyType = 1;
		try {
			// A missing or non-numeric type falls back to 1, which leaves FTO_APPS alone.
			sendFrequencyType = Integer.parseInt(prefs.getStringOr("send_user_data_freq_type", "1"));
		}catch(Exception e){
			
		}
		
		// Type 0 disables uploads by returning an empty date; 2 allows one on every call; 3 allows
		// one when the stored date differs from today; 4 allows one when at least seven days have
		// passed.
		switch(sendFrequencyType){
		case 0:
			currentDate = "";
			break;
		case 1:
			break;
		case 2:
			 prefs.putString(StorageKey.FTO_APPS, "");
			break;				
		case 3: // daily
			if (!currentDate.equals(prefs.getString(StorageKey.FTO_CD))) prefs.putString(StorageKey.FTO_APPS, "");
			break;
		case 4: // weekly
			try {
				lastSentDate.setTime(dateFormat.parse(prefs.getStringOr(StorageKey.FTO_CD, currentDate)));
				currDate.setTime(dateFormat.parse(currentDate));					
			}catch(Exception ex){
				break;
			}		
			// Both dates parse to midnight, so a stored date exactly seven days earlier gives a
			// difference of zero and counts as due. A missing FTO_CD defaults to today and is
			// never due.
			long dateDiff = currDate.getTimeInMillis() - weekMillis; 
			if ((dateDiff - lastSentDate.getTimeInMillis()) >= 0) prefs.putString(StorageKey.FTO_APPS, "");
		break;
		default:
			break;
		}	
 		return currentDate;
 	}
}
