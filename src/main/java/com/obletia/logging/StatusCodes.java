/*
 * Holds fifteen consecutive status code strings, 551 through 565, each equal to the digits in its
 * own name; they are public and not final, so any code can reassign them.
 */
package com.obletia.logging;

/** Status Values **/
public class StatusCodes {   
	public static String statusCode551 = "551";
	public static String statusCode552 = "552";
	public static String statusCode553 = "553";
	public static String statusCode554 = "554";
	public static String statusCode555 = "555";
	public static String statusCode556 = "556";
	public static String statusCode557 = "557";
	public static String statusCode558 = "558";
	public static String statusCode559 = "559";
	public static String statusCode560 = "560";
	public static String statusCode561 = "561";
	public static String statusCode562 = "562";
	public static String statusCode563 = "563";
	public static String statusCode564 = "564";
	public static String statusCode565 = "565";
}
