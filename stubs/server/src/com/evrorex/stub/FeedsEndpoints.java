/*
 * Stand-in for the app server's feed search (the search modules' genericDictionary
 * feedSearchUrl), for runs and tests on this machine only. It searches the stories of the news
 * feed in the data folder.
 */
package com.evrorex.stub;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedsEndpoints {

	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * GET /feeds/search?q=&lt;terms&gt;: the stories of feeds/news.json whose title, summary, body
	 * or tags contain every term (ignoring case), as {"stories":[...]}; none for a blank query.
	 */
	public static void register(HttpServer server, File dataDir) {
		final File news = new File(dataDir, "feeds/news.json");
		server.createContext("/feeds/search", exchange -> {
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			String[] terms = StubServer.query(exchange).getOrDefault("q", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
			Map<String, List<Map<String, Object>>> feed = MAPPER.readValue(StubServer.read(news).replace("{base}", base),
					new TypeReference<Map<String, List<Map<String, Object>>>>() {});
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> story : feed.getOrDefault("stories", new ArrayList<Map<String, Object>>())) {
				String text = ("" + story.get("title") + " " + story.get("summary") + " " + story.get("body") + " " + story.get("tags")).toLowerCase(Locale.ROOT);
				boolean all = terms[0].length() > 0;
				for (String term : terms) {
					all &= text.contains(term);
				}
				if (all) {
					found.add(story);
				}
			}
			Map<String, Object> answer = new LinkedHashMap<String, Object>();
			answer.put("stories", found);
			StubServer.send(exchange, 200, "application/json", MAPPER.writeValueAsString(answer).getBytes(StandardCharsets.UTF_8));
		});
	}
}
