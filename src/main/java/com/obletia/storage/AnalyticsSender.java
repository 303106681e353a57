/*
 * Uploads parameter maps to the server in two ways. sendAppsData adds the set_apps method and the
 * user agent, encodes the map, Base64-encodes the JSON and waits for a "success" reply.
 * sendAnalytics builds a query from a single APPB value and posts it on a background thread
 * without reading the reply. Both use the static context last passed to getInstance, do nothing
 * while it is null, and report failures through SdkLogger instead of throwing.
 */
package com.obletia.storage;

import android.content.Context;
import android.util.Base64;

import com.obletia.helpers.DeviceInfo;
import com.obletia.helpers.RequestEncoder;
import com.obletia.logging.LogCodes;
import com.obletia.logging.SdkLogger;
import com.obletia.method.ApiMethod;
import com.obletia.network.Base64Padder;
import com.obletia.network.HttpRequester;
import com.obletia.network.JsonUtils;
import com.obletia.network.QueryBuilder;
import com.obletia.params.Endpoint;
import com.obletia.params.ParamKey;
import com.obletia.receivers.MInstallReceiver;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsSender {

	private static Context appContext;
	private static AnalyticsSender instance;
	
	/**
	 * Each call replaces the shared context, even when an instance already exists.
	 */
	public static AnalyticsSender getInstance(Context context){
		appContext = context;
		if (instance == null){
			return new AnalyticsSender();
		}else {
			return instance;
		}
	}
	
	/**
	 * Adds UA and METHOD to the caller's map in place, and replaces a null map with a new one.
	 * Returns true only for the exact reply "success"; a null reply, an exception or a null
	 * context all give false.
	 */
	public static boolean sendAppsData(HashMap params){
		boolean success = false;	
		if (appContext != null){
			try {
				if (params == null) params = new HashMap<Object,String>();
				String ua = new DeviceInfo(appContext).getUserAgent();

				if (!ua.equals("")) params.put(ParamKey.UA, ua);

				HttpRequester requester = new HttpRequester(appContext);
				RequestEncoder encoder = new RequestEncoder(appContext);					
				
				params.put(ParamKey.METHOD, ApiMethod.SET_APPS.toString());
				
				Map<Object, String> data = encoder.prepareParams(params);
				Map stringParams = encoder.encodeParams(data);

				Endpoint endpoint = Endpoint.EVENTS;
				
				String jsonData = JsonUtils.toJson(stringParams);
				try {
					// If Base64 encoding throws, the failure is logged and the plain JSON is sent
					// instead.
					jsonData = Base64Padder.encode(jsonData, Base64.NO_PADDING | Base64.CRLF);
				}catch(Exception e) {	
					SdkLogger.logException(appContext, AnalyticsSender.class, LogCodes.logCode202, e);
				}
				
				Preferences storage = new Preferences(appContext);
				// A stored SSE value of "1" switches to the SSL events endpoint.
				if (storage.getStringOr(ParamKey.SSE, "0").equals("1")){
					endpoint = Endpoint.EVENTS_SSL;
				}

				String result = requester.sendRequest(endpoint, jsonData);
				

				if (result != null){
					if (result.equals("success")) success = true;
				}
			}catch(Exception e){
				SdkLogger.logException(appContext, AnalyticsSender.class, LogCodes.logCode203, e);
			}
			
		}	
		return success;
	}	
	
	/**
	 *	Send Data Without Parsing Result (fire and forget)
	 **/
	public static void sendAnalytics(String appbValue){		
		if (appContext != null){
			try {
				final Map<Object, String> params = new HashMap<Object, String>();

				params.put(ParamKey.APPB, appbValue);

				final HttpRequester requester = new HttpRequester(appContext);
				final RequestEncoder encoder = new RequestEncoder(appContext);	
				final Preferences prefs = new Preferences(appContext);
				
				// Encoding and sending happen on this thread, so sendAnalytics returns before the
				// request is made; errors here are logged under MInstallReceiver with code 222.
				Thread reporter = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Endpoint endpoint = Endpoint.ANALYTIC;
							String ssai = prefs.getStringOr(ParamKey.SSAI, "0");					
							// An SSAI value of "1" picks the SSL analytics endpoint; any other
							// value, or none, keeps the plain endpoint.
							if (ssai.equals("1")) endpoint = Endpoint.ANALYTIC_SSL;

							// Build Query
							QueryBuilder builder = new QueryBuilder(appContext);
							String query = builder.build(encoder.encodeParams(params),endpoint);

							requester.sendRequest(endpoint, query);
						}catch(Exception e){
							SdkLogger.logException(appContext, MInstallReceiver.class, LogCodes.logCode222, e);
						}						
					}
					
				});					
				reporter.start();
			}catch(Exception e){
				SdkLogger.logException(appContext, MInstallReceiver.class, LogCodes.logCode222, e);
			}
		}
	}
}
