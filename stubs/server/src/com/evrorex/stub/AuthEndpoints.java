/*
 * Stand-in for the app server's sign-in endpoints, for runs and tests on this machine only. It
 * checks credentials against the users file (data/auth/users.json, plus users registered here,
 * kept under the store folder) and answers in the AuthStats shape the app reads:
 * {success, token, roles, message, errors:{messages, user}}.
 */
package com.evrorex.stub;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.evrorex.stub.BookmarksEndpoints.MAPPER;
import static com.evrorex.stub.BookmarksEndpoints.body;
import static com.evrorex.stub.BookmarksEndpoints.firstOf;
import static com.evrorex.stub.BookmarksEndpoints.json;

public class AuthEndpoints {

	private static final TypeReference<List<Map<String, Object>>> LIST = new TypeReference<List<Map<String, Object>>>() {};
	private static final TypeReference<Map<String, String>> TOKENS = new TypeReference<Map<String, String>>() {};
	/** Parameter names that may carry the user name, as the app's sign-in forms name them. */
	private static final String[] USER_KEYS = {"username", "email", "login", "user", "name"};

	public static void register(HttpServer server, final File dataDir) {
		final File store = new File(BookmarksEndpoints.storeDir(), "auth");
		store.mkdirs();

		// GET or POST (form, or query string): user name under one of USER_KEYS and "password";
		// parameters grouped by the app ("x.y" sent as x={"y":..}) are read too. Answers a new
		// token and the user's roles, or success false with no message (the app then shows its
		// own bad-credentials text).
		server.createContext("/auth/login", exchange -> {
			synchronized (AuthEndpoints.class) {
				Map<String, String> params = params(exchange);
				Map<String, Object> user = check(dataDir, store, params);
				json(exchange, 200, MAPPER.writeValueAsString(user == null ? failure() : success(store, user, exchange)));
			}
		});

		// CAS-style sign-in: GET gives the login form with its hidden ticket fields; POST checks
		// the credentials, sets the CASTGC cookie and answers like /auth/login.
		server.createContext("/auth/cas", exchange -> {
			synchronized (AuthEndpoints.class) {
				if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
					String page = "<html><body><form method=\"post\">"
							+ "<input type=\"hidden\" name=\"lt\" value=\"LT-" + UUID.randomUUID() + "\"/>"
							+ "<input type=\"hidden\" name=\"execution\" value=\"e1s1\"/>"
							+ "<input name=\"username\"/><input type=\"password\" name=\"password\"/>"
							+ "</form></body></html>";
					StubServer.send(exchange, 200, "text/html", page.getBytes("UTF-8"));
					return;
				}
				Map<String, String> params = params(exchange);
				Map<String, Object> user = params.getOrDefault("lt", "").startsWith("LT-") ? check(dataDir, store, params) : null;
				json(exchange, 200, MAPPER.writeValueAsString(user == null ? failure() : success(store, user, exchange)));
			}
		});

		// POST: a new user (user name under one of USER_KEYS, "password", optional "email" and
		// "roles"), added to the store's users file. A taken name answers a user error.
		server.createContext("/auth/register", exchange -> {
			synchronized (AuthEndpoints.class) {
				Map<String, String> params = params(exchange);
				String name = firstOf(params, USER_KEYS);
				Map<String, Object> answer = failure();
				if (name.isEmpty() || params.getOrDefault("password", "").isEmpty()) {
					answer.put("message", "A user name and a password are needed.");
				} else if (find(dataDir, store, name) != null) {
					errors(answer).get("user").add("The user name " + name + " is taken.");
				} else {
					File file = new File(store, "registered.json");
					List<Map<String, Object>> users = file.isFile() ? MAPPER.readValue(file, LIST) : new ArrayList<Map<String, Object>>();
					Map<String, Object> user = new LinkedHashMap<String, Object>();
					user.put("username", name);
					user.put("password", params.get("password"));
					user.put("email", params.getOrDefault("email", ""));
					user.put("roles", params.getOrDefault("roles", "member"));
					users.add(user);
					MAPPER.writeValue(file, users);
					answer.put("success", true);
					answer.put("message", "The user " + name + " is registered.");
				}
				json(exchange, 200, MAPPER.writeValueAsString(answer));
			}
		});

		// POST: the user name or e-mail of a known user; answers that a reset mail was sent.
		server.createContext("/auth/forgotPassword", exchange -> {
			synchronized (AuthEndpoints.class) {
				Map<String, String> params = params(exchange);
				Map<String, Object> user = find(dataDir, store, firstOf(params, USER_KEYS));
				Map<String, Object> answer = failure();
				if (user == null) {
					answer.put("message", "No such user.");
				} else {
					answer.put("success", true);
					answer.put("message", "A reset link was sent to " + user.get("email") + ".");
				}
				json(exchange, 200, MAPPER.writeValueAsString(answer));
			}
		});

		// GET ?token=..: the user a token was given to ({"username":..}, or 401).
		server.createContext("/auth/user", exchange -> {
			synchronized (AuthEndpoints.class) {
				String name = tokens(store).get(StubServer.query(exchange).getOrDefault("token", ""));
				json(exchange, name == null ? 401 : 200, name == null ? "{}" : MAPPER.writeValueAsString(java.util.Collections.singletonMap("username", name)));
			}
		});
	}

	/**
	 * The query string and the form body, with JSON-valued parameters opened into their fields.
	 */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>(StubServer.query(exchange));
		params.putAll(StubServer.form(body(exchange)));
		for (String value : new ArrayList<String>(params.values())) {
			if (value.trim().startsWith("{")) {
				try {
					JsonNode node = MAPPER.readTree(value);
					for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
						Map.Entry<String, JsonNode> field = it.next();
						params.putIfAbsent(field.getKey(), field.getValue().asText());
					}
				} catch (IOException notJson) {
					// a value that only looks like JSON stays as it is
				}
			}
		}
		return params;
	}

	private static Map<String, Object> check(File dataDir, File store, Map<String, String> params) throws IOException {
		Map<String, Object> user = find(dataDir, store, firstOf(params, USER_KEYS));
		return user != null && String.valueOf(user.get("password")).equals(params.get("password")) ? user : null;
	}

	private static Map<String, Object> find(File dataDir, File store, String name) throws IOException {
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		File given = new File(dataDir, "auth/users.json");
		File registered = new File(store, "registered.json");
		if (given.isFile()) {
			users.addAll(MAPPER.readValue(given, LIST));
		}
		if (registered.isFile()) {
			users.addAll(MAPPER.readValue(registered, LIST));
		}
		for (Map<String, Object> user : users) {
			if (!name.isEmpty() && (name.equalsIgnoreCase(String.valueOf(user.get("username"))) || name.equalsIgnoreCase(String.valueOf(user.get("email"))))) {
				return user;
			}
		}
		return null;
	}

	private static Map<String, Object> success(File store, Map<String, Object> user, HttpExchange exchange) throws IOException {
		String token = UUID.randomUUID().toString();
		Map<String, String> tokens = tokens(store);
		tokens.put(token, String.valueOf(user.get("username")));
		MAPPER.writeValue(new File(store, "tokens.json"), tokens);
		exchange.getResponseHeaders().add("Set-Cookie", "CASTGC=" + token + "; Path=/");
		Map<String, Object> answer = failure();
		answer.put("success", true);
		answer.put("token", token);
		answer.put("roles", String.valueOf(user.getOrDefault("roles", "")));
		answer.put("username", user.get("username"));
		return answer;
	}

	private static Map<String, Object> failure() {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("success", false);
		answer.put("token", "");
		answer.put("roles", "");
		answer.put("message", "");
		Map<String, List<String>> errors = new LinkedHashMap<String, List<String>>();
		errors.put("messages", new ArrayList<String>());
		errors.put("user", new ArrayList<String>());
		answer.put("errors", errors);
		return answer;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, List<String>> errors(Map<String, Object> answer) {
		return (Map<String, List<String>>) answer.get("errors");
	}

	private static Map<String, String> tokens(File store) throws IOException {
		File file = new File(store, "tokens.json");
		return file.isFile() ? MAPPER.readValue(file, TOKENS) : new LinkedHashMap<String, String>();
	}
}
