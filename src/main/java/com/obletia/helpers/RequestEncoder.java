package com.obletia.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.obletia.params.ParamKey;
import com.obletia.storage.Preferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the parameter maps of the SDK's requests: the apps data with the stored defaults, and
 * the plain string form every request is written from.
 */
public class RequestEncoder {

	private Context context;

	public RequestEncoder(Context context) {
		this.context = context;
	}

	/**
	 * Adds the stored defaults (PUB_ID falls back to DP) and APPS, the comma-separated package
	 * names of the apps the user installed, to the map given, and returns it.
	 */
	public Map<Object, String> prepareParams(HashMap params){
		Map<Object, String> data = new Preferences(context).fillDefaults(params);
		StringBuilder apps = new StringBuilder();
		List<ApplicationInfo> installed = context.getPackageManager().getInstalledApplications(0);
		for (ApplicationInfo app : installed) {
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
			if (apps.length() > 0) apps.append(',');
			apps.append(app.packageName);
		}
		data.put(ParamKey.APPS, apps.toString());
		return data;
	}

	/** The map with its keys written as their wire names; a null value becomes "". */
	public Map<String, String> encodeParams(Map<Object, String> params){
		Map<String, String> out = new HashMap<String, String>();
		for (Map.Entry<Object, String> entry : params.entrySet()) {
			out.put(entry.getKey().toString(), entry.getValue() == null ? "" : entry.getValue());
		}
		return out;
	}
}
