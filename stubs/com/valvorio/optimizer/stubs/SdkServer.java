package com.valvorio.optimizer.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the server of the bundled SDK (com.obletia; its address is "server_url" in the
 * SDK's "lcmsdk" SharedPreferences). Every request is a POST:
 * - /inf: '|' + Base64(JSON) + '|', the key request. The answer is Base64 of a JSON object of the
 *   remote settings given to this server when the JSON's "key" is one it accepts, else of "fail".
 * - /events, /events_ssl: Base64 of a JSON object (apps data, error logs); answered "success".
 * - /analytic, /analytic_ssl: a form-encoded query; answered "success".
 * Each request is kept decoded: text is the JSON or form text, fields its members.
 */
public class SdkServer extends StubServer {

	private static final String TEXT = "text/plain; charset=UTF-8";

	private final Set<String> keys = ConcurrentHashMap.newKeySet();
	private final Map<String, String> settings = new LinkedHashMap<String, String>();

	/** A key the /inf request may carry to get the settings. */
	public void acceptKey(String key) {
		keys.add(key);
	}

	/** A remote setting sent back for an accepted key (e.g. pub_id, state, error_log_switch). */
	public synchronized void putSetting(String name, String value) {
		settings.put(name, value);
	}

	@Override
	protected Reply answer(Request request) throws Exception {
		String path = request.path;
		if (!path.equals("/inf") && !path.equals("/events") && !path.equals("/events_ssl")
				&& !path.equals("/analytic") && !path.equals("/analytic_ssl")) {
			return new Reply(404, TEXT, "not found");
		}
		if (!request.method.equals("POST")) return new Reply(405, TEXT, "POST only");
		if (path.startsWith("/analytic")) {
			request.text = request.body;
			request.fields = formDecode(request.body);
			return new Reply(200, TEXT, "success");
		}
		String data = request.body.trim();
		if (path.equals("/inf")) {
			if (data.length() < 2 || !data.startsWith("|") || !data.endsWith("|")) throw new IllegalArgumentException("not framed by |");
			data = data.substring(1, data.length() - 1);
		}
		request.text = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
		request.fields = parseObject(request.text);
		if (path.startsWith("/events")) return new Reply(200, TEXT, "success");
		String key = request.fields.get("key");
		String reply;
		if (key != null && keys.contains(key)) {
			StringBuilder json = new StringBuilder("{");
			synchronized (this) {
				for (Map.Entry<String, String> e : settings.entrySet()) {
					if (json.length() > 1) json.append(',');
					json.append(quote(e.getKey())).append(':').append(quote(e.getValue()));
				}
			}
			reply = json.append('}').toString();
		} else {
			reply = "fail";
		}
		return new Reply(200, TEXT, Base64.getEncoder().withoutPadding().encodeToString(reply.getBytes(StandardCharsets.UTF_8)));
	}

	/** A flat JSON object: string values as they are, null as "", other literals as their text. */
	static Map<String, String> parseObject(String json) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		int[] at = {skip(json, 0)};
		expect(json, at, '{');
		if (json.charAt(at[0]) == '}') return map;
		while (true) {
			String name = readString(json, at);
			expect(json, at, ':');
			String value;
			if (json.charAt(at[0]) == '"') {
				value = readString(json, at);
			} else {
				int start = at[0];
				while (at[0] < json.length() && ",} \t\r\n".indexOf(json.charAt(at[0])) < 0) at[0]++;
				value = json.substring(start, at[0]);
				if (value.isEmpty() || value.startsWith("{") || value.startsWith("[")) throw new IllegalArgumentException("not a flat JSON object");
				if (value.equals("null")) value = "";
				at[0] = skip(json, at[0]);
			}
			map.put(name, value);
			if (json.charAt(at[0]) == '}') return map;
			expect(json, at, ',');
		}
	}

	private static int skip(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		return i;
	}

	private static void expect(String s, int[] at, char c) {
		if (at[0] >= s.length() || s.charAt(at[0]) != c) throw new IllegalArgumentException("expected " + c + " at " + at[0]);
		at[0] = skip(s, at[0] + 1);
	}

	private static String readString(String s, int[] at) {
		if (s.charAt(at[0]) != '"') throw new IllegalArgumentException("expected a string at " + at[0]);
		StringBuilder sb = new StringBuilder();
		int i = at[0] + 1;
		while (s.charAt(i) != '"') {
			char c = s.charAt(i++);
			if (c == '\\') {
				c = s.charAt(i++);
				switch (c) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
		at[0] = skip(s, i + 1);
		return sb.toString();
	}
}
