package com.valvorio.optimizer.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Google Drive v2 and Google's OAuth2 token revoke, as the app's Drive client uses
 * them (preferences "drive_root_url" = rootUrl(), "drive_revoke_url" = revokeUrl()):
 * - GET /drive/v2/files: files.list over the files given to this server, as a FileList JSON.
 *   It reads q ('ID' in parents, mimeType = 'T' or != 'T', trashed = true|false, joined by
 *   "and"), maxResults (default 100) and pageToken. 401 unless the bearer token is accepted.
 * - GET /o/oauth2/revoke?token=T: 200 when T is an accepted token (which is then forgotten),
 *   else 400.
 */
public class DriveServer extends StubServer {

	public static final String FOLDER = "application/vnd.google-apps.folder";
	private static final String JSON = "application/json; charset=UTF-8";
	private static final Pattern PARENT = Pattern.compile("'([^']*)'\\s+in\\s+parents");
	private static final Pattern MIME = Pattern.compile("mimeType\\s*(=|!=)\\s*'([^']*)'");
	private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");

	private static final class Item {
		String parent, id, title, mimeType;
		boolean trashed;
	}

	private final List<Item> items = new CopyOnWriteArrayList<Item>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	/** An access token the client may send (Authorization: Bearer TOKEN) and revoke. */
	public void acceptToken(String token) {
		tokens.add(token);
	}

	/** Whether the token is still accepted (a revoke forgets it). */
	public boolean isTokenAccepted(String token) {
		return tokens.contains(token);
	}

	/** A folder in the parent folder ("root" for the top). */
	public void addFolder(String parentId, String id, String title) {
		addFile(parentId, id, title, FOLDER, false);
	}

	/** Any file in the parent folder. */
	public void addFile(String parentId, String id, String title, String mimeType, boolean trashed) {
		Item item = new Item();
		item.parent = parentId;
		item.id = id;
		item.title = title;
		item.mimeType = mimeType;
		item.trashed = trashed;
		items.add(item);
	}

	/** The root URL to give the Drive client (ends with '/'). */
	public String rootUrl() {
		return url() + "/";
	}

	/** The token revoke URL (the app appends ?token=). */
	public String revokeUrl() {
		return url() + "/o/oauth2/revoke";
	}

	@Override
	protected Reply answer(Request request) throws Exception {
		request.fields = formDecode(request.query);
		if (!request.method.equals("GET")) return error(405, "Method Not Allowed");
		if (request.path.equals("/o/oauth2/revoke")) {
			String token = request.fields.get("token");
			if (token != null && tokens.remove(token)) return new Reply(200, JSON, "{}");
			return new Reply(400, JSON, "{\"error\":\"invalid_token\",\"error_description\":\"Token expired or revoked\"}");
		}
		if (!request.path.equals("/drive/v2/files")) return error(404, "Not Found");
		String auth = request.headers.getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
			return error(401, "Invalid Credentials");
		}
		List<Item> found = new ArrayList<Item>();
		for (Item item : items) {
			if (matches(item, request.fields.get("q"))) found.add(item);
		}
		int max = request.fields.containsKey("maxResults") ? Integer.parseInt(request.fields.get("maxResults")) : 100;
		// The page token is a numeric offset into the matches, whereas Drive's page tokens are
		// opaque strings.
		int from = request.fields.containsKey("pageToken") ? Integer.parseInt(request.fields.get("pageToken")) : 0;
		if (max < 0 || from < 0 || from > found.size()) return error(400, "Invalid Value");
		int to = Math.min(found.size(), from + (max == 0 ? 100 : max));
		StringBuilder json = new StringBuilder("{\"kind\":\"drive#fileList\",\"items\":[");
		for (int i = from; i < to; i++) {
			Item item = found.get(i);
			if (i > from) json.append(',');
			json.append("{\"kind\":\"drive#file\",\"id\":").append(quote(item.id))
					.append(",\"title\":").append(quote(item.title))
					.append(",\"mimeType\":").append(quote(item.mimeType)).append('}');
		}
		json.append(']');
		if (to < found.size()) json.append(",\"nextPageToken\":").append(quote(String.valueOf(to)));
		return new Reply(200, JSON, json.append('}').toString());
	}

	/** Whether the item meets every clause of the query; an unknown clause is an error. */
	private static boolean matches(Item item, String q) {
		if (q == null || q.trim().isEmpty()) return true;
		// Only these three clause kinds joined by "and" are understood. Drive's q also takes
		// others, such as title or "or", which throw here.
		for (String clause : q.trim().split("(?i)\\s+and\\s+")) {
			clause = clause.trim();
			Matcher m;
			if ((m = PARENT.matcher(clause)).matches()) {
				if (!m.group(1).equals(item.parent)) return false;
			} else if ((m = MIME.matcher(clause)).matches()) {
				if (m.group(2).equals(item.mimeType) != m.group(1).equals("=")) return false;
			} else if ((m = TRASHED.matcher(clause)).matches()) {
				if (Boolean.parseBoolean(m.group(1)) != item.trashed) return false;
			} else {
				throw new IllegalArgumentException("Invalid Value: " + clause);
			}
		}
		return true;
	}

	private static Reply error(int code, String message) {
		return new Reply(code, JSON, "{\"error\":{\"errors\":[{\"domain\":\"global\",\"message\":" + quote(message)
				+ "}],\"code\":" + code + ",\"message\":" + quote(message) + "}}");
	}
}
