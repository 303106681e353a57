/*
 * Names SharedPreferences entries and fixed values; toString returns the stored string, so DS
 * gives an empty string and LOCAL_STORAGE names the preference file.
 */
package com.obletia.storage;

public enum StorageKey {
	
	FTO_APPS("fto_apps"),
	FTO_CD("current_date"),
	GID("gid"),
	DP("6076"),
	DS(""),
	LOCAL_STORAGE("lcmsdk"),
	OPT_IN_OUT("optinout"),
	SEND_DATA_PERMMISION("send_data_permission"),
	;
	
	private final String value;
	
	StorageKey(String val) {
	    value = val;
	}
	
	public String toString(){
		String ret = "";
		try {
			ret = value;
		}catch(Exception e){
			
		}
		return ret;
	}

}
