/*
 * Stand-in for the app server's push registration and app update endpoints, for runs and tests
 * on this machine only. Devices are kept in push/devices.json under the store folder; the
 * latest app release is read from data/push/update.json.
 */
package com.evrorex.stub;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static com.evrorex.stub.BookmarksEndpoints.MAPPER;
import static com.evrorex.stub.BookmarksEndpoints.body;
import static com.evrorex.stub.BookmarksEndpoints.json;

public class PushEndpoints {

	private static final TypeReference<Map<String, Map<String, Object>>> DEVICES = new TypeReference<Map<String, Map<String, Object>>>() {};

	public static void register(HttpServer server, final File dataDir) {
		final File store = new File(BookmarksEndpoints.storeDir(), "push");
		store.mkdirs();
		final File devices = new File(store, "devices.json");

		// POST JSON device registration (appCode, appID, registrationID, platform, ...): kept under
		// its registration id with a public device id that stays the same for that id; answers
		// {"publicDeviceId": ..}.
		server.createContext("/push/register", exchange -> {
			synchronized (PushEndpoints.class) {
				Map<String, Object> device = MAPPER.readValue(body(exchange), new TypeReference<LinkedHashMap<String, Object>>() {});
				String regId = String.valueOf(device.getOrDefault("registrationID", ""));
				if (regId.isEmpty() || "null".equals(regId)) {
					json(exchange, 400, "{\"message\":\"no registrationID\"}");
					return;
				}
				Map<String, Map<String, Object>> all = devices.isFile() ? MAPPER.readValue(devices, DEVICES) : new LinkedHashMap<String, Map<String, Object>>();
				Map<String, Object> known = all.get(regId);
				String publicId = known != null && known.get("publicDeviceId") != null ? known.get("publicDeviceId").toString() : UUID.randomUUID().toString();
				device.put("publicDeviceId", publicId);
				all.put(regId, device);
				MAPPER.writeValue(devices, all);
				json(exchange, 200, MAPPER.writeValueAsString(Collections.singletonMap("publicDeviceId", publicId)));
			}
		});

		// POST JSON device registration: the device is kept with enabled false.
		server.createContext("/push/unregister", exchange -> {
			synchronized (PushEndpoints.class) {
				Map<String, Object> device = MAPPER.readValue(body(exchange), new TypeReference<LinkedHashMap<String, Object>>() {});
				String regId = String.valueOf(device.getOrDefault("registrationID", ""));
				Map<String, Map<String, Object>> all = devices.isFile() ? MAPPER.readValue(devices, DEVICES) : new LinkedHashMap<String, Map<String, Object>>();
				Map<String, Object> known = all.get(regId);
				if (known == null) {
					json(exchange, 404, "{\"success\":false}");
					return;
				}
				known.put("enabled", false);
				MAPPER.writeValue(devices, all);
				json(exchange, 200, "{\"success\":true}");
			}
		});

		// GET: the registered devices, keyed by registration id.
		server.createContext("/push/devices", exchange -> {
			synchronized (PushEndpoints.class) {
				json(exchange, 200, devices.isFile() ? StubServer.read(devices) : "{}");
			}
		});

		// POST form (bundleId, appId, platform, type, version, osVersion): when the release in
		// data/push/update.json is newer than "version", answers {"results": {version, url,
		// minOsVersion, isMandatory}}, else {}.
		server.createContext("/update/check", exchange -> {
			Map<String, String> form = StubServer.form(body(exchange));
			File file = new File(dataDir, "push/update.json");
			if (!file.isFile()) {
				json(exchange, 200, "{}");
				return;
			}
			JsonNode latest = MAPPER.readTree(StubServer.read(file).replace("{base}", "http://localhost:" + exchange.getLocalAddress().getPort()));
			if (compare(latest.path("version").asText(""), form.getOrDefault("version", "")) > 0) {
				json(exchange, 200, "{\"results\":" + MAPPER.writeValueAsString(latest) + "}");
			} else {
				json(exchange, 200, "{}");
			}
		});
	}

	/**
	 * Compares dotted versions part by part, numerically where both parts are numbers.
	 */
	static int compare(String a, String b) {
		String[] as = a.split("\\.");
		String[] bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			String x = i < as.length ? as[i] : "0";
			String y = i < bs.length ? bs[i] : "0";
			int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
