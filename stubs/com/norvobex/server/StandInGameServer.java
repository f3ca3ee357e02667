// Stand-in for the game's server (not rebuilt here): a plain HTTP server on 127.0.0.1, any free port, that answers
// the two calls of the notification service from one player's state, which its caller sets.
package com.norvobex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInGameServer {
	/** The player as the server tells it: life, max_life, new_message_count, fight_timer and the other timers. */
	public final JSONObject user = new JSONObject();
	/** Every request that reached the server: path and query. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final String mail;
	private final String password;
	private final HttpServer http;
	private final Set<String> sessions = new HashSet<String>();
	private JSONArray waitingEvents = new JSONArray();

	public StandInGameServer(String mail, String password) throws IOException {
		this.mail = mail;
		this.password = password;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/init/", exchange -> answer(exchange, true));
		http.createContext("/blank/", exchange -> answer(exchange, false));
		http.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** Opens a session, as a login does, and gives its hash. */
	public synchronized String newSession() {
		String hs = UUID.randomUUID().toString().replace("-", "");
		sessions.add(hs);
		return hs;
	}

	/** Forgets the sessions it handed out, as when they expire. */
	public synchronized void endSessions() {
		sessions.clear();
	}

	/** Keeps an event ({kind, name, money1, money2, fight_log_id, created_at}) to be told once, at the next call. */
	public synchronized void tell(JSONObject event) throws JSONException {
		waitingEvents.put(new JSONObject().put("event", event));
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized JSONObject init(Map<String, String> query) throws JSONException {
		if (!mail.equals(query.get("mail")) || !password.equals(query.get("password")))
			return new JSONObject().put("vars", new JSONObject().put("errorID", 11015));
		JSONObject init = new JSONObject().put("hs", newSession())
				.put("current_user", new JSONObject().put("user", user))
				.put("init_events", takeEvents());
		return new JSONObject().put("type", 1).put("vars", new JSONObject().put("init", init));
	}

	private synchronized JSONObject blank(Map<String, String> query) throws JSONException {
		if (!sessions.contains(query.get("hs")))
			return new JSONObject().put("type", 0);
		return new JSONObject().put("type", 1)
				.put("current_user", new JSONObject().put("user", user))
				.put("last_events", takeEvents());
	}

	private JSONArray takeEvents() {
		JSONArray events = waitingEvents;
		waitingEvents = new JSONArray();
		return events;
	}

	private Map<String, String> query(HttpExchange exchange) {
		String raw = exchange.getRequestURI().getRawQuery();
		requests.add(exchange.getRequestURI().getPath() + "?" + raw);
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private void answer(HttpExchange exchange, boolean init) throws IOException {
		byte[] bytes;
		try {
			Map<String, String> query = query(exchange);
			bytes = (init ? init(query) : blank(query)).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
