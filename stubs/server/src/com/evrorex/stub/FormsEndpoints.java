/*
 * Stand-in for the app server's survey, story editor and poll endpoints, for runs and tests on
 * this machine only. It keeps what is posted in files under the store folder
 * (BookmarksEndpoints.storeDir()) and answers in the shapes the app reads.
 */
package com.evrorex.stub;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.evrorex.stub.BookmarksEndpoints.MAPPER;
import static com.evrorex.stub.BookmarksEndpoints.body;
import static com.evrorex.stub.BookmarksEndpoints.fileName;
import static com.evrorex.stub.BookmarksEndpoints.json;

public class FormsEndpoints {

	private static final TypeReference<List<Map<String, Object>>> LIST = new TypeReference<List<Map<String, Object>>>() {};
	private static final TypeReference<Map<String, Object>> MAP = new TypeReference<Map<String, Object>>() {};

	public static void register(HttpServer server, final File dataDir) {
		final File store = new File(BookmarksEndpoints.storeDir(), "forms");
		new File(store, "surveys").mkdirs();
		new File(store, "polls").mkdirs();

		// POST: one survey submission (instanceId, appId, friendlyName, surveyId, deviceId, userName,
		// answers[<questionId>]) added to surveys/<surveyId>.json; answers {"success":true,"count":n}.
		// GET ?surveyId=..: the stored submissions.
		server.createContext("/api/submitSurvey", exchange -> {
			synchronized (FormsEndpoints.class) {
				if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
					File file = surveyFile(store, StubServer.query(exchange).getOrDefault("surveyId", ""));
					json(exchange, 200, MAPPER.writeValueAsString(read(file, LIST, new ArrayList<Map<String, Object>>())));
					return;
				}
				Map<String, String> form = StubServer.form(body(exchange));
				if (form.getOrDefault("surveyId", "").isEmpty()) {
					json(exchange, 400, "{\"success\":false,\"message\":\"no surveyId\"}");
					return;
				}
				Map<String, Object> submission = new LinkedHashMap<String, Object>();
				Map<String, String> answers = new LinkedHashMap<String, String>();
				for (Map.Entry<String, String> field : form.entrySet()) {
					if (field.getKey().startsWith("answers[") && field.getKey().endsWith("]")) {
						answers.put(field.getKey().substring(8, field.getKey().length() - 1), field.getValue());
					} else {
						submission.put(field.getKey(), field.getValue());
					}
				}
				submission.put("answers", answers);
				File file = surveyFile(store, form.get("surveyId"));
				List<Map<String, Object>> submissions = read(file, LIST, new ArrayList<Map<String, Object>>());
				submissions.add(submission);
				MAPPER.writeValue(file, submissions);
				json(exchange, 200, "{\"success\":true,\"count\":" + submissions.size() + "}");
			}
		});

		// POST: a story made or edited with a form (formId, formKey, instanceId, isNewContentItem,
		// one field per question key), kept in items.json under its id (the posted id, else the
		// instanceId, else a new one); answers the stored item, the story fields of the app.
		server.createContext("/content/savecontentitem", exchange -> {
			synchronized (FormsEndpoints.class) {
				Map<String, String> form = StubServer.form(body(exchange));
				form.remove("isNewContentItem");
				String id = BookmarksEndpoints.firstOf(form, "id", "instanceId");
				form.put("id", id.isEmpty() ? UUID.randomUUID().toString() : id);
				File file = new File(store, "items.json");
				Map<String, Object> items = read(file, MAP, new LinkedHashMap<String, Object>());
				items.put(form.get("id"), form);
				MAPPER.writeValue(file, items);
				json(exchange, 200, MAPPER.writeValueAsString(form));
			}
		});

		// POST: a poll vote (pollId, answerIds comma separated, answer text); counts kept in
		// polls/<pollId>.json; answers {"pollId":..,"pollAnswers":[{"answerId":..,"responseCount":..}]}
		// with the config's responseCount of each answer plus the votes counted here.
		server.createContext("/api/submitPollVote", exchange -> {
			synchronized (FormsEndpoints.class) {
				Map<String, String> form = StubServer.form(body(exchange));
				String pollId = form.getOrDefault("pollId", "");
				if (pollId.isEmpty()) {
					json(exchange, 400, "{\"success\":false,\"message\":\"no pollId\"}");
					return;
				}
				File file = new File(store, "polls/" + fileName(pollId) + ".json");
				Map<String, Object> votes = read(file, MAP, new LinkedHashMap<String, Object>());
				for (String answerId : form.getOrDefault("answerIds", "").split(",")) {
					if (!answerId.trim().isEmpty()) {
						Object count = votes.get(answerId.trim());
						votes.put(answerId.trim(), (count == null ? 0 : ((Number) count).intValue()) + 1);
					}
				}
				MAPPER.writeValue(file, votes);

				Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
				JsonNode configAnswers = configPoll(dataDir, pollId).path("pollAnswers");
				for (JsonNode answer : configAnswers) {
					counts.put(answer.path("answerId").asText(), answer.path("responseCount").asInt(0));
				}
				for (Map.Entry<String, Object> vote : votes.entrySet()) {
					Integer base = counts.get(vote.getKey());
					counts.put(vote.getKey(), (base == null ? 0 : base) + ((Number) vote.getValue()).intValue());
				}
				List<Map<String, Object>> pollAnswers = new ArrayList<Map<String, Object>>();
				for (Map.Entry<String, Integer> count : counts.entrySet()) {
					Map<String, Object> answer = new LinkedHashMap<String, Object>();
					answer.put("answerId", count.getKey());
					answer.put("responseCount", count.getValue());
					pollAnswers.add(answer);
				}
				Map<String, Object> answer = new LinkedHashMap<String, Object>();
				answer.put("pollId", pollId);
				answer.put("pollAnswers", pollAnswers);
				json(exchange, 200, MAPPER.writeValueAsString(answer));
			}
		});
	}

	private static File surveyFile(File store, String surveyId) {
		return new File(store, "surveys/" + fileName(surveyId) + ".json");
	}

	private static <T> T read(File file, TypeReference<T> type, T empty) throws IOException {
		return file.isFile() ? MAPPER.readValue(file, type) : empty;
	}

	/**
	 * The poll of the served config (packages/config.json, "polls"), or a missing node.
	 */
	private static JsonNode configPoll(File dataDir, String pollId) {
		try {
			return MAPPER.readTree(new File(dataDir, "packages/config.json")).path("polls").path(pollId);
		} catch (IOException ex) {
			return MAPPER.missingNode();
		}
	}
}
