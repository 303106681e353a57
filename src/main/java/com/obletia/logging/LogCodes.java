package com.obletia.logging;

/** use incremental 3-digit numbering scheme to track log by class.function **/
public class LogCodes {
	/**
	 * Several constants share a value, so a code alone does not identify its class.
	 */
	public static String logCode201 = "201";
	public static String logCode211 = "211"; //RemoteConfigLoader 
	public static String logCode212 = "212"; //RemoteConfigLoader
	public static String logCode213 = "213"; //RemoteConfigLoader 
	/**
	 * Same value as logCode201; the log entry's class name tells the two apart.
	 */
	public static String logCode201Alt = "201"; //UserDataFrequency 
	public static String logCode202 = "202"; //AnalyticsSender logCode
	public static String logCode203 = "203"; //AnalyticsSender logCode
	public static String logCode222 = "222"; // MInstallReceiver logCode
	public static String logCode231 = "231"; // HttpRequester logCode
}
