/*
 * Validates an app key against the server and caches the server's settings locally. validateKey
 * stores the key and sends a get_gui request with version details. On a "fail" reply it wipes the
 * cached settings; on a map reply it writes every entry into Preferences. Success is then read
 * back from the stored STATE value. clearSettings empties the default keys plus H and STATE, and
 * SdkInitializer also calls it when the key changes.
 */
package com.obletia.storage;

import android.content.Context;
import android.util.Base64;

import com.obletia.helpers.DeviceInfo;
import com.obletia.logging.LogCodes;
import com.obletia.logging.SdkLogger;
import com.obletia.method.ApiMethod;
import com.obletia.network.Base64Padder;
import com.obletia.network.HttpRequester;
import com.obletia.network.JsonUtils;
import com.obletia.params.Endpoint;
import com.obletia.params.ParamKey;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigLoader {

	private Context appContext;
	
	public RemoteConfigLoader(Context ctx){
		appContext = ctx;
	}
		
	public boolean validateKey(String key){
		boolean success = false;
		try {
			Preferences prefs = new Preferences(appContext);
			
			// The key is stored before the checks, so even an empty key is written; an empty key
			// then returns false without a request.
			prefs.putString(ParamKey.KEY, key);
			
			DeviceInfo deviceInfo = new DeviceInfo(appContext);
			if (appContext != null && key != null && !key.equals("")) {
				Map<Object, String> params = new HashMap<Object, String>();
				params.put(ParamKey.KEY, key);
				params.put(ParamKey.SDK, "1");
				params.put(ParamKey.VERSION_NAME, deviceInfo.getVersionName());
				params.put(ParamKey.OAPPV2, deviceInfo.getVersionCode());
				params.put(ParamKey.METHOD, ApiMethod.GET_GUI.toString());
				 				
				HttpRequester requester = new HttpRequester(appContext);
				String jsonData = JsonUtils.toJson(params);
				String requestData = jsonData;	
				
				try {					
					// The Base64 body is wrapped in FLR markers on both sides; if encoding throws,
					// the unwrapped JSON is sent.
					requestData = Endpoint.FLR.toString()+Base64Padder.encode(jsonData, Base64.DEFAULT)+Endpoint.FLR.toString();					
				} catch (Exception e) {
					SdkLogger.logException(appContext, RemoteConfigLoader.class, LogCodes.logCode212, e);
				}
				
				String result = requester.sendRequest(Endpoint.INF, requestData);
				// The reply is decoded with NO_PADDING | CRLF, while the request used DEFAULT.
				Object response = JsonUtils.parse(Base64Padder.decode(result,Base64.NO_PADDING | Base64.CRLF));
				// Both the quoted and the unquoted fail forms clear settings and blank the stored
				// key.
				if (response instanceof String && (((String) response).equals("\"fail\"") ||
						((String) response).equals("fail"))){
					clearSettings();
					prefs.putString(ParamKey.KEY, StorageKey.DS.toString());
				}else if (response instanceof HashMap) {
					saveResponse((HashMap) response);
				}else {
					SdkLogger.logMessage(appContext, RemoteConfigLoader.class, LogCodes.logCode213, result);
				}
				
				// The result depends on stored state, not on this reply: a STATE of "1" left from
				// an earlier response still gives true after an unrecognized reply, while a fail
				// reply has cleared it.
				if (prefs.getStringOr(ParamKey.STATE, "").equals("1")) {
					success = true;
				}
			}
		}catch(Exception e){
			SdkLogger.logException(appContext, RemoteConfigLoader.class, LogCodes.logCode211, e);
		}
		return success;
	}
	
	public void clearSettings(){
		Preferences prefs = new Preferences(appContext);
		for (ParamKey v: ParamKey.defaultKeys()) prefs.remove(v);
		prefs.remove(ParamKey.H);
		prefs.remove(ParamKey.STATE);
	}
	


	/**
	 * Each returned entry overwrites the stored value of the same name, so a STATE entry in the
	 * reply decides the result of validateKey.
	 */
	private void saveResponse(Map<String, String> data) {
		if (data != null){
			Preferences prefs = new Preferences(appContext);
			for (Map.Entry<String, String> entry : data.entrySet()) {
				prefs.putString(entry.getKey(), entry.getValue());
			}
		}
	}
}
