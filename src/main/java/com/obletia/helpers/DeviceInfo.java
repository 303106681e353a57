package com.obletia.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Device and host-app facts sent with the SDK's requests. Lookups that fail give the empty
 * string; with logErrors set the failure is also written to Logcat (never sent, so the logger's
 * own send path can use this class).
 */
public class DeviceInfo {

	public boolean logErrors = false;
	private Context context;
	private Map<Object, String> target;

	public DeviceInfo(Context context) {
		this.context = context;
	}

	/**
	 * Returns the device fields for the request map given; applyParams puts them into that map.
	 */
	public Map<Object, String> collectParams(Map<Object, String> params){
		target = params;
		Map<Object, String> fields = new HashMap<Object, String>();
		fields.put("os_version", String.valueOf(Build.VERSION.RELEASE));
		fields.put("api_level", String.valueOf(Build.VERSION.SDK_INT));
		fields.put("manufacturer", String.valueOf(Build.MANUFACTURER));
		fields.put("model", String.valueOf(Build.MODEL));
		fields.put("package", context.getPackageName());
		fields.put("app_version", getVersionName());
		return fields;
	}

	/** Puts the fields into the map given to collectParams, keeping what the map already holds. */
	public void applyParams(Map<Object, String> fields){
		for (Map.Entry<Object, String> entry : fields.entrySet()) {
			if (!target.containsKey(entry.getKey())) target.put(entry.getKey(), entry.getValue());
		}
	}

	/** The system's HTTP user agent, or "" when there is none. */
	public String getUserAgent(){
		String ua = System.getProperty("http.agent");
		return ua == null ? "" : ua;
	}

	/** The host app's versionName. */
	public String getVersionName(){
		PackageInfo info = getPackageInfo();
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/** The host app's versionCode, the second app version field of the key request. */
	public String getVersionCode(){
		PackageInfo info = getPackageInfo();
		return info == null ? "" : String.valueOf(info.versionCode);
	}

	private PackageInfo getPackageInfo(){
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}catch(Exception e){
			if (logErrors) Log.e("OBLETIA", "DeviceInfo :: no package info :: " + e);
			return null;
		}
	}
}
