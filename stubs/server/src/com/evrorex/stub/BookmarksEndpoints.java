/*
 * Stand-in for the app server's bookmark sync (the bookmarks module's genericDictionary syncUrl),
 * for runs and tests on this machine only. It keeps each user's bookmarks in a file and answers
 * the merged list in the shape BookmarkHelper.mergeBookmarks reads.
 */
package com.evrorex.stub;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BookmarksEndpoints {

	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * POST /bookmarks/sync, form fields: the module's extraSyncKvp pairs (the user is named by
	 * user, userName, token or authToken) and bookmarks = JSON list of {contentType,
	 * storyIdentifier, templateId, date}. The posted bookmarks are added to the ones the server
	 * keeps for that user (one per content type and story identifier); the answer is
	 * {"success":true,"bookmarks":[...all of them...]}. Files: &lt;store&gt;/bookmarks/&lt;user&gt;.json.
	 */
	public static void register(HttpServer server, File dataDir) {
		final File store = new File(storeDir(), "bookmarks");
		store.mkdirs();
		server.createContext("/bookmarks/sync", exchange -> {
			if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
				json(exchange, 405, "{\"success\":false}");
				return;
			}
			Map<String, String> form = StubServer.form(body(exchange));
			String user = firstOf(form, "user", "userName", "username", "token", "authToken");
			if (user.isEmpty()) {
				json(exchange, 401, "{\"success\":false,\"message\":\"no user\"}");
				return;
			}
			synchronized (BookmarksEndpoints.class) {
				File file = new File(store, fileName(user) + ".json");
				List<Map<String, Object>> kept = file.isFile()
						? MAPPER.readValue(file, new TypeReference<List<Map<String, Object>>>() {})
						: new ArrayList<Map<String, Object>>();
				String posted = form.getOrDefault("bookmarks", "[]");
				for (Map<String, Object> bookmark : MAPPER.readValue(posted.isEmpty() ? "[]" : posted, new TypeReference<List<Map<String, Object>>>() {})) {
					boolean known = false;
					for (Map<String, Object> other : kept) {
						known |= key(other).equals(key(bookmark));
					}
					if (!known) {
						kept.add(bookmark);
					}
				}
				MAPPER.writeValue(file, kept);
				Map<String, Object> answer = new LinkedHashMap<String, Object>();
				answer.put("success", true);
				answer.put("bookmarks", kept);
				json(exchange, 200, MAPPER.writeValueAsString(answer));
			}
		});
	}

	private static String key(Map<String, Object> bookmark) {
		return (String.valueOf(bookmark.get("contentType")) + "|" + bookmark.get("storyIdentifier")).toLowerCase();
	}

	/**
	 * Where the endpoints keep what is posted: system property stub.store, else a folder in the
	 * temp dir.
	 */
	static File storeDir() {
		return new File(System.getProperty("stub.store", new File(System.getProperty("java.io.tmpdir"), "evrorex-stub").getPath()));
	}

	static String firstOf(Map<String, String> form, String... names) {
		for (String name : names) {
			String value = form.get(name);
			if (value != null && !value.trim().isEmpty()) {
				return value.trim();
			}
		}
		return "";
	}

	/**
	 * A file name that holds only letters, digits, '-' and '_'.
	 */
	static String fileName(String text) {
		return text.replaceAll("[^A-Za-z0-9_-]", "_");
	}

	static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void json(HttpExchange exchange, int status, String text) throws IOException {
		StubServer.send(exchange, status, "application/json", text.getBytes(StandardCharsets.UTF_8));
	}
}
