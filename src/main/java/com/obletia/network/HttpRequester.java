package com.obletia.network;

import android.content.Context;
import android.util.Log;

import com.obletia.logging.LogCodes;
import com.obletia.logging.SdkLogger;
import com.obletia.params.Endpoint;
import com.obletia.storage.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a request body to an SDK endpoint and returns the reply. The server address is the
 * stored Endpoint.SERVER_SETTING (default Endpoint.DEFAULT_SERVER). Blocking: callers run it
 * off the main thread.
 */
public class HttpRequester {

	private Context context;

	public HttpRequester(Context context) {
		this.context = context;
	}

	public String sendRequest(Endpoint endpoint, String data){
		return sendRequest(endpoint, data, false);
	}

	/**
	 * Returns the reply body (trimmed), or null when the request fails or the status is not 2xx.
	 * A failure is written to Logcat; unless quiet (the logger's own sends) it is also logged
	 * through SdkLogger.
	 */
	public String sendRequest(Endpoint endpoint, String data, boolean quiet){
		HttpURLConnection conn = null;
		try {
			String server = new Preferences(context).getStringOr(Endpoint.SERVER_SETTING, Endpoint.DEFAULT_SERVER);
			if (server.endsWith("/")) server = server.substring(0, server.length() - 1);
			conn = (HttpURLConnection) new URL(server + "/" + endpoint.toString()).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write((data == null ? "" : data).getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) throw new Exception("HTTP " + code + " from " + endpoint);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) body.write(buf, 0, n);
			in.close();
			return body.toString("UTF-8").trim();
		}catch(Exception e){
			Log.e("OBLETIA", "HttpRequester :: " + endpoint + " :: " + e);
			if (!quiet) SdkLogger.logException(context, HttpRequester.class, LogCodes.logCode231, e);
			return null;
		}finally {
			if (conn != null) conn.disconnect();
		}
	}
}
