package com.obletia.network;

import android.content.Context;

import com.obletia.params.Endpoint;
import com.obletia.storage.Preferences;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the form-encoded body (name=value&...) of a fire-and-forget request, with the stored
 * defaults (PUB_ID falls back to DP) added to the parameters given.
 */
public class QueryBuilder {

	private Context context;

	public QueryBuilder(Context context) {
		this.context = context;
	}

	/** The endpoint is the one the query is sent to; every endpoint takes the same form. */
	public String build(Map<String, String> params, Endpoint endpoint) throws Exception {
		Map<Object, String> data = new Preferences(context).fillDefaults(new HashMap<Object, String>(params));
		StringBuilder query = new StringBuilder();
		for (Map.Entry<Object, String> entry : data.entrySet()) {
			if (query.length() > 0) query.append('&');
			query.append(URLEncoder.encode(entry.getKey().toString(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		return query.toString();
	}
}
