package com.obletia.logging;

/** Report Values 
 * do not use code 000 -  reserved for sdk logging error **/
public class ReportCodes {   
	/**
	 * Plain, non-final strings shared by every caller, so reassigning one changes it everywhere.
	 */
	public static String reportCode101 = "101";
	public static String reportCode102 = "102";
	public static String reportCode103 = "103";
	public static String reportCode104 = "104";
}
