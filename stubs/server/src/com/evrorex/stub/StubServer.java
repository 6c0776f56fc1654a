/*
 * Stand-in for the app's server, for runs and tests on this machine only. It serves the content
 * package list, the packages themselves (JSON files, or folders zipped on request) and the data
 * files (feeds, pages) from its data folder, and hands the POST endpoints of each area to its
 * Endpoints class.
 */
package com.evrorex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

	public static final int PORT = 8765;

	/**
	 * Starts the server on localhost. Usage: StubServer [dataDir] [port].
	 */
	public static void main(String[] args) throws IOException {
		File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		start(port, data);
		System.out.println("stub server on http://localhost:" + port + "/ serving " + data.getAbsolutePath());
	}

	public static HttpServer start(int port, final File dataDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		final String base = "http://localhost:" + port;

		// the package list: packages.json with each package's url filled in for the asking app
		server.createContext("/package/list", exchange -> {
			String appId = query(exchange).getOrDefault("appid", "");
			String list = read(new File(dataDir, "packages.json"));
			send(exchange, 200, "application/json", list.replace("{base}", base).replace("{appid}", appId).getBytes(StandardCharsets.UTF_8));
		});

		// one package: <name>.json with {base} filled in, or the folder <name> as a zip archive
		server.createContext("/package/get/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/package/get/".length());
			File json = new File(dataDir, "packages/" + name + ".json");
			File folder = new File(dataDir, "packages/" + name);
			if (json.isFile()) {
				send(exchange, 200, "application/json", read(json).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
			} else if (folder.isDirectory()) {
				send(exchange, 200, "application/zip", zip(folder));
			} else {
				send(exchange, 404, "text/plain", "no such package".getBytes(StandardCharsets.UTF_8));
			}
		});

		// data files named by the config (feeds, pages, documents), with {base} filled in
		server.createContext("/data/", exchange -> {
			File file = new File(dataDir, exchange.getRequestURI().getPath().substring("/data/".length()));
			if (!file.isFile()) {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String type = Files.probeContentType(file.toPath());
			byte[] body = Files.readAllBytes(file.toPath());
			if (type == null || type.startsWith("text") || type.contains("json") || type.contains("xml")) {
				body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
			}
			send(exchange, 200, type == null ? "application/octet-stream" : type, body);
		});

		AnalyticsEndpoints.register(server, dataDir);
		MediaEndpoints.register(server, dataDir);
		FeedsEndpoints.register(server, dataDir);
		AuthEndpoints.register(server, dataDir);
		PushEndpoints.register(server, dataDir);
		BookmarksEndpoints.register(server, dataDir);
		FormsEndpoints.register(server, dataDir);
		ActionsEndpoints.register(server, dataDir);

		server.start();
		return server;
	}

	static Map<String, String> query(HttpExchange exchange) {
		return form(exchange.getRequestURI().getRawQuery());
	}

	/**
	 * Reads "a=1&b=2" into a map.
	 */
	static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, folder, "");
		}
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addToZip(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}
}
