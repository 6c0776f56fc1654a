/*
 * Tests AuthHelper's access rules on the sample config. Each test launches to home with the server
 * running and takes the editors and news modules from the session. signIn stands for a signed-in
 * user by writing a token and a roles string to shared preferences. The tests then change settings
 * or module flags on the live session and check isAuthorized, hasRoles,
 * isModuleVisibleForAuthorization and the toasts shown on opening the Editors row.
 */
package com.evrorex.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.auth.AuthActivityTest;
import com.evrorex.ui.builder.navigation.NavigationTest;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The access rules of sign-in, on the sample config: Editors needs a login and the editor role.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthHelperTest {

	private HttpServer server;
	private ABActivity home;
	private Modules editors;
	private Modules news;

	@Before
	public void start() throws Exception {
		server = TestApp.startServer();
		home = TestApp.launchToHome();
		editors = Session.getInstance().getModuleByRouteId("editors");
		news = Session.getInstance().getModuleByRouteId("news");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void rolesDecideWhoIsAuthorized() {
		// With no token stored, the editors module is refused.
		assertFalse(AuthHelper.isAuthorized(editors));
		signIn("member");
		assertFalse(AuthHelper.isAuthorized(editors));
		// "Member, Editor" passes where "member" alone does not, so roles match regardless of case
		// and of spaces after commas.
		signIn("Member, Editor");
		assertTrue(AuthHelper.isAuthorized(editors));

		// "&" needs every named role and "|" any one of them. Spaces around the operators are
		// optional, as "admin|guest" shows.
		assertTrue(AuthHelper.hasRoles("member & editor"));
		assertFalse(AuthHelper.hasRoles("member & admin"));
		assertTrue(AuthHelper.hasRoles("admin | editor"));
		assertFalse(AuthHelper.hasRoles("admin|guest"));
		assertFalse(AuthHelper.hasRoles("admin"));
	}

	@Test
	public void requiresAuthCoversSubModulesAndHidesRowsOnRequest() {
		assertTrue(AuthHelper.isAuthorized(news));
		Session.getInstance().getModuleByRouteId("home").setRequiresAuth(true);
		// Requiring auth on home now refuses news, so the requirement reaches modules below it.
		assertFalse(AuthHelper.isAuthorized(news));
		assertTrue(AuthHelper.isModuleVisibleForAuthorization(news));
		news.getGenericDictionary().put("hideIfNotAuthorized", "true");
		// The row stays visible until hideIfNotAuthorized is "true". A signed-in user sees it
		// again.
		assertFalse(AuthHelper.isModuleVisibleForAuthorization(news));
		signIn("member");
		assertTrue(AuthHelper.isModuleVisibleForAuthorization(news));

		// with sign-in turned off in the settings no module needs it
		Session.getInstance().getConfig().getSettings().setAuthEnabled(false);
		assertFalse(AuthHelper.isAuthEnabledForModule(editors));
		// An empty token counts as signed out. With auth disabled, editors is still allowed.
		IOHelper.writeSharedPreferences(AuthHelper.AUTH_TOKEN, "");
		assertTrue(AuthHelper.isAuthorized(editors));
	}

	@Test
	public void editorsRowRefusesTheMemberAndLetsTheEditorIn() throws Exception {
		signIn("member");
		NavigationTest.openRow(home, R.id.shell_ListView, "Editors");
		assertEquals("You do not have access to this content.", ShadowToast.getTextOfLatestToast());
		// The refusal shows a toast and leaves the current module at home.
		assertEquals("home", Session.getInstance().getCurrentModule().getRouteId());
		// The roles string without a space after the comma passes too.
		signIn("member,editor");
		NavigationTest.openRow(home, R.id.shell_ListView, "Editors");
		assertEquals("editors", Session.getInstance().getCurrentModule().getRouteId());
	}

	@Test
	public void passedPasscodeLeavesASignedOutUserToTheSignInForm() throws Exception {
		// The passcode is both configured and stored, so the passcode step counts as passed.
		// Opening Editors then asks for a login instead.
		Session.getInstance().getConfig().getSettings().setAuthPasscode("1234");
		IOHelper.writeSharedPreferences("AuthPasscode", "1234");
		NavigationTest.openRow(home, R.id.shell_ListView, "Editors");
		assertEquals("Please log in.", ShadowToast.getTextOfLatestToast());
		assertEquals("home", Session.getInstance().getCurrentModule().getRouteId());
		// a member who signs in there is refused the editors' module
		AuthActivityTest.submit(AuthActivityTest.open(shadowOf(home).getNextStartedActivity()), "demo", "demo-pass");
		assertEquals("You do not have access to this content.", ShadowToast.getTextOfLatestToast());
		assertEquals("home", Session.getInstance().getCurrentModule().getRouteId());
	}

	private static void signIn(String roles) {
		// Any non-empty token counts as signed in for these checks.
		IOHelper.writeSharedPreferences(AuthHelper.AUTH_TOKEN, "token-1");
		IOHelper.writeSharedPreferences(AuthHelper.AUTH_ROLES, roles);
	}
}
