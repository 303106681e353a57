/*
 * Sends SDK error reports to the server's events endpoint and can install a process-wide crash
 * handler. The public log methods all lead to logEvent, which caches the first context and its
 * Preferences in static fields, drops debug calls, and passes the report either to a new thread or
 * to an AsyncTask it waits on. Either path sends only when the stored error_log_switch is not "0".
 * It then builds a parameter map with device details and the stored publisher id, serializes it to
 * JSON, Base64-encodes it and posts it. installCrashHandler puts a reporting handler in front of
 * the existing default handler when ext_error_log is set, and does so at most once per process.
 */
package com.obletia.logging;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.obletia.helpers.DeviceInfo;
import com.obletia.method.ApiMethod;
import com.obletia.network.Base64Padder;
import com.obletia.network.HttpRequester;
import com.obletia.network.JsonUtils;
import com.obletia.params.Endpoint;
import com.obletia.params.ParamKey;
import com.obletia.setup.SdkInitializer;
import com.obletia.storage.Preferences;
import com.obletia.storage.StorageKey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Error logging implementation with export capabilities: <br/>
 * In-App Error Logs/Exception for SDK Developers and Debugging Purposes
 *
 */
public class SdkLogger {

	/**
	 * Passed as the code location for crash reports raised by the installed handler.
	 */
	private static String logSourceId = "001";
	private static String errorLogSwitchKey = "error_log_switch";
	private static String extErrorLogKey = "ext_error_log";
	/**
	 * Set only when the handler is actually installed, so a call made while ext_error_log is "0"
	 * leaves a later call free to install it.
	 */
	private static boolean initialized = false;
	/**
	 * Both are set on the first logEvent call and only while still null, so every later send uses
	 * that first context, whatever context the caller passes.
	 */
	private static Context appContext;
	private static Preferences storage;
	
	private static void initContext(Context context){
		if (appContext == null){
			appContext = context;
			storage = new Preferences(context);
		}
	}
	
	/**
	 * Failures while formatting the trace are reported with a fixed text instead of being
	 * rethrown.
	 */
	public static void logException(Context context, Class<?> trigClass, String codeLocation, Exception ex) {
		try {
			logExceptionIfAllowed(context,trigClass, codeLocation, ex, false);
		}catch(Exception e){
			logEvent(context, trigClass, codeLocation, "Fail To Catch Exception", false, true);
		}
	}	
	
	
	/**
	 * Always reports (debug false) and always uses a new thread; a null message is sent as "No
	 * Exception Message".
	 */
	public static void logMessage(Context context, Class<?> trigClass, String codeLocation, String message) {
        logMessageIfAllowed(context,trigClass, codeLocation, message,false);
	}	
	
	public static void logMessageIfAllowed(Context context, Class<?> trigClass, String codeLocation, String message, boolean debug) {
		try {
			if (message == null) message = "No Exception Message";
			logEvent(context,trigClass, codeLocation,message,debug, true);			
		}catch(Exception e){
			logEvent(context, trigClass, codeLocation, "Fail To Catch Exception", debug, true);
		}
	}	
	
	/**
	 * A debug value of true suppresses the report entirely, because logEvent sends nothing in
	 * debug mode; Preferences passes its logErrors flag here as debug.
	 */
	public static void logExceptionIfAllowed(Context context, Class<?> trigClass, String codeLocation, Exception ex, boolean debug) {	
		try {
			logEvent(context,trigClass, codeLocation,stackTraceOf(ex, "No Exception Message"),debug, true);			
		}catch(Exception e){
			logEvent(context, trigClass, codeLocation, "Fail To Catch Exception", debug, true );
		}
	}		
	
		
	/**
	 * The context must be non-null on the first call, because storage is built from it and the
	 * send paths read the switch through it. A null class is reported as "unknown". inNewThread only
	 * picks the sending path: true starts a new thread, false sends through an AsyncTask and
	 * waits.
	 */
	public static void logEvent(Context context, Class<?> trigClass, String codeLocation, String message, boolean debug, boolean inNewThread) {
		// Must run before the send paths, which read the switch through the cached storage.
		initContext(context);
		if (!debug){
			String className = "unknown";
			if (trigClass != null) className = trigClass.getName();
			
			if (inNewThread){
				sendLogInThread(className, codeLocation, message);
			}else{
				sendLogAsync(className, codeLocation, message);
			}
		}
	}
	
	private static void sendLogAsync(final String className, final String source, final String message){		
		if (!storage.getStringOr(errorLogSwitchKey, "0").equals("0")){ // user set error log
			try {
				AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {

					protected Void doInBackground(Void... params) {
						sendLogToServer(className, source, message);
						return null;
					}
				};
				// Waits at most one second for the send; a timeout or failure only prints a log
				// line, and the background work is not cancelled. The crash handler uses this path
				// so that the report gets up to a second before the crash is passed on.
				task.execute().get(1000, TimeUnit.MILLISECONDS);
			}catch (Exception e) {
				Log.e("OBLETIA", "ERROR SENDING LOG");
			}
		}
	}
	
	/**
	 * Returns at once; the send runs on its own thread, and its failures are only printed by
	 * sendLogToServer.
	 */
	private static void sendLogInThread(final String className, final String source, final String message){
		if (!storage.getStringOr(errorLogSwitchKey, "0").equals("0")){ // user set error log
			new Thread(new Runnable() {

				@Override
				public void run() {
					sendLogToServer(className, source, message);
					
				}
			}).start();	
		}
	}
	
	private static void sendLogToServer(String className, String source, String message){
		try {
			HashMap params = new HashMap<Object, String>();
			params.put(ParamKey.METHOD, ApiMethod.ERROR_LOG.toString());
			params.put(ParamKey.CA, className);
			params.put(ParamKey.EN, source);
			params.put(ParamKey.EM, message);
			
			DeviceInfo deviceInfo = new DeviceInfo(appContext);
			deviceInfo.logErrors = true;
			deviceInfo.applyParams(deviceInfo.collectParams(params));
			
			Preferences prefs = new Preferences(appContext);
			// Sets logErrors on this instance, so a storage read failure on the next line passes
			// debug=true and produces no further report about the report.
			prefs.markLogErrors();

			// Falls back to StorageKey.DP when no publisher id is stored.
			String pubId = prefs.getStringOr(ParamKey.PUB_ID, StorageKey.DP);
			params.put(ParamKey.PUB_ID,pubId);

			HttpRequester requester = new HttpRequester(appContext);
			String jsonData = JsonUtils.toJson(params);
			// The payload is JSON, encoded by Base64Padder without padding and with CRLF; the server-side
			// decoding must use the same scheme.
			String b64Data = Base64Padder.encode(jsonData, Base64.NO_PADDING | Base64.CRLF);
			requester.sendRequest(Endpoint.EVENTS, b64Data, true);
		}catch(Exception e){
			Log.e("OBLETIA","SdkLogger :: error 000 :: send log fail" + " from:" + className +" fail number: "+source + " :: "
					+ (e != null && e.getMessage() != null ? e.getMessage() : "Fail Catch Exception"));
		}	
	}
	
	
	/**
	 * synchronized together with the initialized flag, so concurrent callers install at most one
	 * handler. Does nothing unless ext_error_log holds a value other than "0".
	 */
	public static synchronized void installCrashHandler(Context context){
		if (!initialized){
			Preferences prefs = new Preferences(context);
			String extLogSwitch = prefs.getStringOr(extErrorLogKey, "0");
			
			if (!extLogSwitch.equals("0")){
				try {
					// The handler lives for the rest of the process, so it keeps the application
					// context rather than the one passed in.
					if (context.getApplicationContext() != null) context = context.getApplicationContext();
				}catch(Exception ex){
					Log.e("OBLETIA", "SdkLogger :: "+stackTraceOf(ex,"No Exception"));	
				}
				initialized = true;
				// The previous default handler is kept and called after the report, so the
				// platform's crash handling still runs.
				UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {


					private UncaughtExceptionHandler exceptionHandler;
					private Context appCtx;
					// An anonymous class cannot take constructor arguments, so this method stores
					// the previous handler and the context and returns the handler itself for
					// setDefaultUncaughtExceptionHandler.
					public UncaughtExceptionHandler initHandler(UncaughtExceptionHandler handler, Context context){
					     this.exceptionHandler = handler;
					     this.appCtx = context;
					     return this;
				    }					


					@Override
					public void uncaughtException(Thread thread, Throwable throwable) {	
						
						if (appCtx != null){
							// Uses the waiting AsyncTask path (inNewThread false) and files the
							// crash under SdkInitializer with logSourceId.
							logEvent(appCtx, SdkInitializer.class, SdkLogger.logSourceId, stackTraceOf(throwable, "Application Crash :: Unknown Exception"), false, false);
						}
						
					    this.exceptionHandler.uncaughtException(thread, throwable);
						
					}
				}.initHandler(handler, context));
			}	
		}
	}
	
	/**
	 * Returns the full printed stack trace when the throwable has frames, otherwise its message,
	 * otherwise defaultMessage; for example, a null throwable yields defaultMessage unchanged.
	 */
	private static String stackTraceOf(Throwable e, String defaultMessage){
		String descr = defaultMessage;	
		if (e != null) {
			if (e.getMessage() != null) descr = e.getMessage();
			StackTraceElement[] stack = e.getStackTrace();
			if (stack != null && stack.length > 0) {
				StringWriter result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				descr = result.toString();
			}
		}
		return descr;
	}
	
	

}
