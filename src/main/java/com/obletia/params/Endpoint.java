package com.obletia.params;

/**
 * The SDK's server endpoints. toString gives the path under the server address, which is one
 * setting in the SDK's local storage (SERVER_SETTING, default DEFAULT_SERVER); a test points it
 * at 127.0.0.1. FLR is not an endpoint: it is the frame put before and after the key request.
 */
public enum Endpoint {

	EVENTS("events"),
	EVENTS_SSL("events_ssl"),
	ANALYTIC("analytic"),
	ANALYTIC_SSL("analytic_ssl"),
	INF("inf"),
	FLR("|"),
	;

	public static final String SERVER_SETTING = "server_url";
	public static final String DEFAULT_SERVER = "https://sdk.example";

	private final String value;

	Endpoint(String val) {
		value = val;
	}

	public String toString(){
		return value;
	}
}
