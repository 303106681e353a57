/*
 * Maps each server method to the wire string that toString returns and that callers put under
 * ParamKey.METHOD.
 */
package com.obletia.method;

public enum ApiMethod {

	GET_GUI("gui"),
	ERROR_LOG("error_log_report"),
	SET_APPS("set_apps"),
	;

	private String value;

	ApiMethod(String val) {
		this.value = val;
	}
	
	public String toString(){
		return value;
	}

}
