/*
 * Checks UpdateChecker's version ordering and that unusable server answers end in onNoUpdate.
 * checkForUpdate answers through a callback, so noUpdate polls a one-slot array that the callback
 * fills.
 */
package com.evrorex.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrorex.TestApp;
import com.evrorex.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The version rule of the update check, and answers that are no update.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

	/**
	 * Only one test starts a server, hence the null check in stopServer.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void versionsCompareByNumberThenByText() {
		assertEquals(-1, (int) UpdateChecker.compareVersions("1.0", "1.1"));
		// As numbers 10 > 9, even though "1.10" sorts before "1.9" as text. "1.0" is less than
		// "1.0.1" because of the extra part. "1.2b" and "1.2a" tie on numbers and are ordered as
		// text.
		assertEquals(1, (int) UpdateChecker.compareVersions("1.10", "1.9"));
		assertEquals(-1, (int) UpdateChecker.compareVersions("1.0", "1.0.1"));
		assertEquals(0, (int) UpdateChecker.compareVersions("2.0.3", "2.0.3"));
		assertEquals(1, (int) UpdateChecker.compareVersions("1.2b", "1.2a"));
	}

	@Test
	public void errorStatusAndNonJsonAnswersAreNoUpdate() throws Exception {
		server = TestApp.startServer();
		String base = "http://localhost:" + StubServer.PORT;
		// A missing path and an HTML page both count as no update. The bare base URL must give an
		// update for version 1.0.
		assertTrue(noUpdate(base + "/data/missing"));
		assertTrue(noUpdate(base + "/data/pages/about.html?"));
		assertTrue(!noUpdate(base));
	}

	private static boolean noUpdate(String baseUrl) throws InterruptedException {
		// The anonymous callback can only write through an array; null means no callback has come
		// yet.
		final Boolean[] answer = new Boolean[1];
		UpdateChecker.UpdateRequest request = new UpdateChecker.UpdateRequest();
		request.setBaseUrl(baseUrl);
		request.setVersion2("1.0");
		UpdateChecker.checkForUpdate(request, new UpdateChecker.UpdateCallback() {
			@Override
			public void onNoUpdate() {
				answer[0] = true;
			}

			@Override
			public void onUpdateFound(UpdateChecker.UpdateCheckResponse response) {
				answer[0] = false;
			}
		});
		// Polls up to 100 rounds of idle(50). If no callback arrives, answer[0] stays null and
		// unboxing it on return throws NullPointerException.
		for (int i = 0; i < 100 && answer[0] == null; i++) {
			TestApp.idle(50);
		}
		return answer[0];
	}
}
