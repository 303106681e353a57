/*
 * Starts the SDK by checking the platform level and a send-data gate, reading the app key from a
 * string resource or from storage, and handing it to setKey. When sending is allowed, setKey only
 * stores the key. Otherwise, on a new key or while the publisher id is still the default, it
 * clears the cached remote settings. It then starts one background thread that validates the key
 * and, on success, sends app data and installs the crash handler. The static context, storage and
 * configLoader come from the initialize methods, so setKey and setParam depend on one of them
 * having run.
 */
package com.obletia.setup;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.obletia.logging.SdkLogger;
import com.obletia.params.ParamKey;
import com.obletia.storage.AnalyticsSender;
import com.obletia.storage.Preferences;
import com.obletia.storage.RemoteConfigLoader;
import com.obletia.storage.StorageKey;
import com.obletia.storage.UserDataFrequency;

public class SdkInitializer {
	
	public static boolean ready = false;
	private static Context appContext;
	private static Preferences storage;
	private static RemoteConfigLoader configLoader; 	
	/**
	 * Prevents a second validation thread; reset by each initialize call and whenever a new key
	 * clears the settings.
	 */
	private static boolean keySet;

    public static boolean initialize(Context context){
        return initializeWithOptIn(context,false);
    }

	public static boolean initializeWithOptIn(Context context, boolean optInState) {
		boolean returnVal = false;
		// Gives AnalyticsSender its context before any check, even on the paths that return false.
		AnalyticsSender.getInstance(context);
		// Level 14 itself is rejected too, since the test is <= 14.
		if(Build.VERSION.SDK_INT <= 14) {
			Log.e("OBLETIA","API IS LOWER THEN 14");
		}else {
			if (context == null){
				Log.e("OBLETIA", "SET APP : no context provide");
			} else {
				appContext = context;
				ready = false;
				storage = new Preferences(appContext);
				configLoader = new RemoteConfigLoader(context);
				keySet = false;
				// The key path runs only when isSendDataBlocked returns true; otherwise the method
				// returns false.
				if (isSendDataBlocked()) {
					// The key comes from the app's ObleTiaKey string resource. A missing
					// resource leaves it empty.
					String key = "";
					try {
						int resIdKey = -1;
						String packageName = "";
						packageName = context.getPackageName();
						resIdKey = context.getResources().getIdentifier("ObleTiaKey",
								"string",
								packageName);
						key = context.getString(resIdKey);
					} catch (Exception ex) {}

					if (key.equals("")){	
						// The stored key is used only when the caller opted in or the stored
						// opt-in flag is "true".
						if (optInState || storage.getStringOr(StorageKey.OPT_IN_OUT, "false").equals("true")){
							key = storage.getStringOr(ParamKey.KEY, "");
						}
					}
					if (!key.equals("")) setKey(key);
					// true once this branch is reached, even if no key was found.
					returnVal = true;
				}
			}
		}
		return returnVal;
	}
	
	/**
	 * The key argument is stored as the send-data permission value, not as the app key, before the
	 * normal initialization runs.
	 */
	public static boolean initializeWithKey(Context context, String key){
		appContext = context;
		storage = new Preferences(appContext);
		setSendDataPermission(key);
 		return initialize(context);
	}

	public static void setKey(final String key) {		
		// When sending is allowed, the key is only stored and no validation thread starts.
		if (canSendData()){	
			if (key != null && !key.equals("")){	
				storage.putString(ParamKey.KEY, key);
			}
			return;
		}else {
			if (appContext == null) {
				Log.e("OBLETIA", "make sure you use 'setApp' before calling this function");
			} else {
				if (key != null && !key.equals("")){					
					// Clears and re-validates when the publisher id is still the DP default or
					// when the key differs from the stored one.
					if (storage.getStringOr(ParamKey.PUB_ID, StorageKey.DP).equals(StorageKey.DP.toString()) ||
							!storage.getString(ParamKey.KEY).equals(key)){	
							configLoader.clearSettings();											
							keySet = false;
							if (!storage.getStringOr(ParamKey.PUB_ID, StorageKey.DP).equals(StorageKey.DP.toString())){
								// With a publisher id already known, FTO_APPS is reset to empty so
								// that UserDataFrequency uploads app data again.
								storage.putString(StorageKey.FTO_APPS, StorageKey.DS.toString());
							}							
					}
					if (!keySet){
						keySet = true;
						new Thread(new Runnable() {

							@Override
							public void run() {
								// Only a validated key (stored STATE "1") leads to the apps upload
								// and the crash handler.
								if (configLoader.validateKey(key)){
									UserDataFrequency.checkAndSendAppsData(appContext);
									SdkLogger.installCrashHandler(appContext);
								}
								
							}
						}).start();
					}
				}else {
					Log.e("OBLETIA","Make sure you insert your key in res/values/strings.xml. In case you already did that please contact us");
				}
			}
		}
	}
	
	
	/** store a parameter value in local storage **/
	public static void setParam(ParamKey key, String value){
		storage.putString(key, value);
	}

	
	
	private static void setSendDataPermission(String key) {
		storage.putString(StorageKey.SEND_DATA_PERMMISION, key);
	}
	
	private static boolean  isSendDataBlocked(){
		String setting = "";
		try {
			String packageName = appContext.getPackageName();
			int resIdKey = appContext.getResources().getIdentifier("obleTiaSendDataPermission", "string", packageName);
			setting = appContext.getString(resIdKey);			
		}catch(Exception e){}
		// Blocked when the resource flag is not "true" and no opt-in is stored, or when any
		// send-data permission other than "false" is stored. For example, resource "true" with
		// permission "false" gives false, so canSendData is true.
		return (!setting.equals("true") && 
				!storage.getStringOr(StorageKey.OPT_IN_OUT, "false").equals("true")) 
				|| 
				!storage.getStringOr(StorageKey.SEND_DATA_PERMMISION, "false").equals("false");
	}
	
	public static boolean canSendData(){
		return !isSendDataBlocked();
	}
	
	

}
