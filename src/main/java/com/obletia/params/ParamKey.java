package com.obletia.params;

/**
 * Parameter names of the SDK. toString gives the wire name, which is both the JSON key of a
 * request and the key the value is stored under in local storage (server replies are stored
 * under their own key names, so these match the reply's names).
 */
public enum ParamKey {

	METHOD("method"),
	CA("ca"),
	EN("en"),
	EM("em"),
	PUB_ID("pub_id"),
	UA("ua"),
	SSE("sse"),
	SSAI("ssai"),
	APPB("appb"),
	KEY("key"),
	SDK("sdk"),
	VERSION_NAME("version_name"),
	OAPPV2("oappv2"),
	STATE("state"),
	H("h"),
	APPS("apps"),
	;

	private final String value;

	ParamKey(String val) {
		value = val;
	}

	public String toString(){
		return value;
	}

	/**
	 * The remote settings that are added to requests from local storage and reset when the key
	 * changes. H and STATE are reset on their own.
	 */
	public static ParamKey[] defaultKeys(){
		return new ParamKey[] {PUB_ID};
	}
}
