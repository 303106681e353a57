package com.valvorio.optimizer.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the server of the promo config file that NativeAdHelper fetches (preference
 * "promo_config_url"): one line of '|'-separated fields. It serves the config it is given, as
 * text or as a file read at each request, at any GET path.
 */
public class PromoConfigServer extends StubServer {

	private final String text;
	private final Path file;

	/** Serves this text. */
	public PromoConfigServer(String text) {
		this.text = text;
		this.file = null;
	}

	/** Serves this file as it is when asked. */
	public PromoConfigServer(Path file) {
		this.text = null;
		this.file = file;
	}

	@Override
	protected Reply answer(Request request) throws Exception {
		if (!request.method.equals("GET")) return new Reply(405, "text/plain; charset=UTF-8", "GET only");
		String config = file != null ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : text;
		return new Reply(200, "text/plain; charset=UTF-8", config);
	}
}
