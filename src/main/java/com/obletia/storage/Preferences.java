/*
 * Wraps the app's private lcmsdk SharedPreferences as string reads and writes, keyed by each key's
 * toString, and reports storage errors through SdkLogger instead of throwing. Once markLogErrors
 * has been called, those reports pass debug=true and are suppressed, so storage failures during
 * error logging trigger no further reports.
 */
package com.obletia.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.obletia.logging.ErrorGroupCodes;
import com.obletia.logging.SdkLogger;
import com.obletia.params.ParamKey;

import java.util.Map;

public class Preferences {

	private Context context;
	private boolean logErrors = false;
	
	public Preferences(Context context) {
		this.context = context;
	}
	
	public void markLogErrors(){
		logErrors = true;
	}
	
	/**
	 * A missing key reads as the empty string (StorageKey.DS).
	 */
	public String getString(Object key) {
		return getStringOr(key, StorageKey.DS);
	}
	
	public String getStringOr(Object key, Object or) {
		String retVal = "";
		try {
			retVal = context.getSharedPreferences(StorageKey.LOCAL_STORAGE.toString(), Context.MODE_PRIVATE).getString(key.toString(), or.toString());	
		}catch(Exception e){
			SdkLogger.logExceptionIfAllowed(context, Preferences.class, ErrorGroupCodes.errorGroupCode401, e, logErrors);
			// On a read failure the default's text is returned; a null default leaves the empty
			// string.
			if (or != null && or.toString() instanceof String) retVal = or.toString();
		}
		return retVal;
	}

	public void putString(Object key, String value) {
		try {
			SharedPreferences.Editor edit = context.getSharedPreferences(StorageKey.LOCAL_STORAGE.toString(), Context.MODE_PRIVATE).edit();
			edit.putString(key.toString(), value);
			// commit writes synchronously, so the value is visible to the next read from any new
			// Preferences instance.
			edit.commit();		
		}catch(Exception e){
			SdkLogger.logExceptionIfAllowed(context, Preferences.class, ErrorGroupCodes.errorGroupCode402, e, logErrors);
		}
	}

	/**
	 * Copies each stored default key into data, skipping empty values except PUB_ID, which gets
	 * the DP default; the same map is returned.
	 */
	public Map<Object, String> fillDefaults(Map<Object, String> data){
		for (ParamKey v: ParamKey.defaultKeys()){
			String value = getString(v);
			if (!value.equals("")) data.put(v, value);
			else if (v == ParamKey.PUB_ID) data.put(v, StorageKey.DP.toString());
		}
		return data;
	}
	
	/** clears the stored value of a key **/
	public void remove(Object key){
		// Removal writes an empty string rather than deleting the entry, and getString cannot tell
		// the two apart.
		putString(key, StorageKey.DS.toString());
	}
}
