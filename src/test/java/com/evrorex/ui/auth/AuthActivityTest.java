/*
 * Exercises the login screen against the local server. openFromRow clicks a titled shell row and
 * opens the started intent as AuthActivity, first checking that the manifest resolves it. submit
 * fills the user name and password and clicks submit. Several tests edit the "login" AuthAction in
 * the session config in place before the form opens, changing its auth type, URL, method or field
 * names. Results are read from AuthHelper, shared preferences, the cookie store and the config's
 * generic dictionary.
 */
package com.evrorex.ui.auth;

import static com.evrorex.TestApp.awaitNextActivity;
import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.ServedVariant;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.CookieHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.stub.StubServer;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.ConfigAsyncTask;
import com.evrorex.ui.SplashActivity;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/**
 * Sign-in from the app's start: the login screen, its result, the login gate and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

	private HttpServer server;

	@Before
	public void authNotShown() {
		// Reset before each test so a value left by an earlier test does not carry over.
		AuthHelper.setAuthShown(false);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void logInRowSignsInAndTheSameRowLogsOut() throws Exception {
		server = TestApp.startServer();
		ABActivity home = TestApp.launchToHome();
		AuthActivity auth = openFromRow(home, "Log in");
		// Field 1, the password, is set to be remembered before the submit, so the next form can
		// fill it in.
		loginAction().getFields().get(1).setRemember(true);
		submit(auth, "demo", "demo-pass");
		assertTrue(auth.isFinishing());
		String token = AuthHelper.getAuthToken();
		// The token is only checked to be longer than 10 characters. It must also be copied into
		// the config dictionary under "token".
		assertTrue(token, token.length() > 10);
		assertEquals("member", IOHelper.getSharedPreferences(AuthHelper.AUTH_ROLES, ""));
		assertTrue(AuthHelper.isLoggedIn());
		assertEquals(token, settingsDictionary().get("token"));
		// the user name, and the password set to be remembered, are filled in on the next form
		AuthActivity again = open(new Intent(auth.getIntent()));
		assertEquals("demo", field(again, 0).getText().toString());
		assertEquals("demo-pass", field(again, 1).getText().toString());

		// logout also drops the kept copy of the feed the module names (news)
		ConfigAsyncTask.loadFeeds(home, true);
		File feeds = new File(IOHelper.getCacheDirectory(), "feeds");
		// Number of cached feed files before logout; exactly one fewer is expected afterwards.
		int cached = feeds.list().length;
		// After login the shell shows a "Log out" row, found by its title.
		row((ListView) home.findViewById(R.id.shell_ListView), "Log out").performClick();
		assertEquals(cached - 1, feeds.list().length);
		assertFalse(AuthHelper.isLoggedIn());
		assertEquals("", IOHelper.getSharedPreferences(AuthHelper.AUTH_PREFERENCE + "username", ""));
		assertNull(settingsDictionary().get("token"));
	}

	@Test
	public void wrongPasswordShowsTheBadCredentialsMessage() throws Exception {
		server = TestApp.startServer();
		ABActivity home = TestApp.launchToHome();
		AuthActivity auth = openFromRow(home, "Log in");
		submit(auth, "demo", "wrong");
		// On bad credentials the form stays open: submit is enabled again, the token stays empty
		// and the password field is cleared.
		assertEquals("The user name or password is not correct.", ShadowToast.getTextOfLatestToast());
		assertEquals("", AuthHelper.getAuthToken());
		assertFalse(auth.isFinishing());
		assertTrue(auth.findViewById(R.id.auth_submit).isEnabled());
		assertEquals("", field(auth, 1).getText().toString());
	}

	@Test
	public void requiresAuthAtStartShowsTheLoginThenHome() throws Exception {
		// Serves a config with settings.requiresAuth set to true. The splash must then start the
		// login screen first, and a good login must start the home action and finish the login
		// screen.
		server = ServedVariant.serve("packages/config.json", config -> config.with("settings").put("requiresAuth", true));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		AuthActivity auth = open(awaitNextActivity(splash));
		submit(auth, "demo", "demo-pass");
		assertTrue(AuthHelper.isLoggedIn());
		assertEquals("com.evrorex.iCamViewer.evroRexDefault", shadowOf(auth).getNextStartedActivity().getAction());
		assertTrue(auth.isFinishing());
	}

	@Test
	public void editorOpensTheEditorsModuleAfterSigningIn() throws Exception {
		server = TestApp.startServer();
		ABActivity home = TestApp.launchToHome();
		AuthActivity auth = openFromRow(home, "Editors");
		// Before the submit the session is still on home, so only a successful editor login can
		// move it.
		assertEquals("home", Session.getInstance().getCurrentModule().getRouteId());
		submit(auth, "editor", "editor-pass");
		// the post-auth action opens the module on the home screen
		assertEquals("editors", Session.getInstance().getCurrentModule().getRouteId());
	}

	@Test
	public void homeRowsAreRedrawnWhenTheModuleTheSignInLedToIsRefused() throws Exception {
		server = TestApp.startServer();
		ABActivity home = TestApp.launchToHome();
		// demo signs in but is refused by the editors module. The drawn list children must then
		// include "Log out", which shows the rows were redrawn for the new login state. row()
		// would not show this, since it builds fresh views from the adapter.
		submit(openFromRow(home, "Editors"), "demo", "demo-pass");
		assertEquals("You do not have access to this content.", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) home.findViewById(R.id.shell_ListView);
		String drawn = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.shell_title);
			drawn += title == null ? "" : title.getText() + ";";
		}
		assertTrue(drawn, drawn.contains("Log out;"));
	}

	@Test
	public void linkToAModuleNeedingLoginOpensItAfterSigningIn() throws Exception {
		server = TestApp.startServer();
		ABActivity home = TestApp.launchToHome();
		// Passing no module as context, a push to a module that needs login must start the login
		// screen. The screen's request info must carry AUTH_PASS_REQUEST_INFO as its
		// "postauthaction" extra.
		ActionHandler.getInstance().handleAction(home, null, "evrorex://pushModule/editors");
		idle(500);

		AuthActivity auth = open(shadowOf(home).getNextStartedActivity());
		assertEquals(AuthHelper.AUTH_PASS_REQUEST_INFO, ((RequestInfo) auth.getIntent().getSerializableExtra("requestInfo")).getExtras().get("postauthaction"));
		assertEquals("home", Session.getInstance().getCurrentModule().getRouteId());
		submit(auth, "editor", "editor-pass");
		assertEquals("editors", Session.getInstance().getCurrentModule().getRouteId());
	}

	@Test
	public void registrationFormSendsANewUser() throws Exception {
		server = TestApp.startServer();
		ABActivity home = TestApp.launchToHome();
		AuthActivity auth = openFromRow(home, "Log in");

		// Register switches the same form to three fields: a name, an address and a password.
		auth.findViewById(R.id.auth_register).performClick();
		assertEquals("Register", ((TextView) auth.findViewById(R.id.auth_title)).getText().toString());
		// nanoTime makes the name differ on each run.
		String name = "user" + System.nanoTime();
		field(auth, 0).setText(name);
		field(auth, 1).setText(name + "@localhost");
		field(auth, 2).setText("secret");
		auth.findViewById(R.id.auth_submit).performClick();
		idle(1500);
		assertEquals("The user " + name + " is registered.", ShadowToast.getTextOfLatestToast().trim());
		// Registering must not sign the user in.
		assertFalse(AuthHelper.isLoggedIn());
	}

	@Test
	public void casFormLoginPostsBackTheLoginTicket() throws Exception {
		server = TestApp.startServer();
		ABActivity home = TestApp.launchToHome();
		AuthAction login = loginAction();
		// Moves the login to the CASCookie type at the server's /auth/cas URL. The same submit
		// must still end logged in.
		login.setAuthType("CASCookie");
		login.setUrl("http://localhost:" + StubServer.PORT + "/auth/cas");
		submit(openFromRow(home, "Log in"), "demo", "demo-pass");
		assertTrue(AuthHelper.isLoggedIn());
	}

	@Test
	public void dottedFieldsGoAsOneJsonParameterOfAGet() throws Exception {
		server = TestApp.startServer();
		ABActivity home = TestApp.launchToHome();
		AuthAction login = loginAction();
		// A GET with dotted form names must still log in. The user name is expected back as
		// "demo".
		login.setMethodType("get");
		login.getFields().get(0).setFormName("credentials.username");
		login.getFields().get(1).setFormName("credentials.password");
		submit(openFromRow(home, "Log in"), "demo", "demo-pass");
		assertTrue(AuthHelper.isLoggedIn());
		assertEquals("demo", AuthHelper.getUserName());
	}

	@Test
	public void joomlaLoginKeepsItsFormTokenAndCookiesUntilLogout() throws Exception {
		server = TestApp.startServer();
		ABActivity home = TestApp.launchToHome();
		// For this auth type, the extra settings give the page to fetch the token from and the
		// text that marks success. The fetched form token must then sit in the dictionary under
		// "joomlatoken" and the stored cookies must name CASTGC. Logout empties the cookie store
		// to "[]".
		loginAction().setAuthType("Joomla");
		Map<String, Object> extra = Session.getInstance().getConfig().getSettings().getAuthActionSettings().getExtraSettings();
		extra.put("tokenFetchUrl", "http://localhost:" + StubServer.PORT + "/data/auth/joomla-login.html");
		extra.put("loggedInStringToFindOnPage", "\"success\":true");
		submit(openFromRow(home, "Log in"), "demo", "demo-pass");
		assertTrue(AuthHelper.isLoggedIn());
		assertEquals("0123456789abcdef0123456789abcdef", settingsDictionary().get("joomlatoken"));
		assertTrue(IOHelper.getSharedPreferences(CookieHelper.COOKIES, "").contains("\"CASTGC\""));

		row((ListView) home.findViewById(R.id.shell_ListView), "Log out").performClick();
		assertFalse(AuthHelper.isLoggedIn());
		assertEquals("[]", IOHelper.getSharedPreferences(CookieHelper.COOKIES, ""));
	}

	private static AuthActivity openFromRow(ABActivity home, String title) {
		// Whatever activity the click starts is opened; open() fails unless it is AuthActivity.
		row((ListView) home.findViewById(R.id.shell_ListView), title).performClick();
		return open(shadowOf(home).getNextStartedActivity());
	}

	/**
	 * Checks that the intent reaches the login screen through the manifest, then opens it.
	 */
	public static AuthActivity open(Intent intent) {
		assertEquals(AuthActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
	}

	public static void submit(AuthActivity auth, String user, String password) throws InterruptedException {
		// Fields 0 and 1 are filled in that order, so the configured field order must put the user
		// name before the password.
		field(auth, 0).setText(user);
		field(auth, 1).setText(password);
		auth.findViewById(R.id.auth_submit).performClick();
		// This fixed idle is the only wait; callers assert straight after it.
		idle(1500);
	}

	/**
	 * Fields are the direct children of auth_fields, so the index follows the configured field
	 * order.
	 */
	private static EditText field(AuthActivity auth, int index) {
		return (EditText) ((LinearLayout) auth.findViewById(R.id.auth_fields)).getChildAt(index);
	}

	/**
	 * Builds each row fresh from the adapter and returns the first whose shell_title text equals
	 * the title exactly. It throws AssertionError if no row matches.
	 */
	public static View row(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.shell_title);
			if (text != null && title.equals(text.getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static AuthAction loginAction() {
		// The tests change this action in place; the next form opened and the request it sends use
		// the changed values.
		return Session.getInstance().getConfig().getSettings().getAuthActionSettings().getAuthActions().get("login");
	}

	private static Map<String, Object> settingsDictionary() {
		return Session.getInstance().getConfig().getSettings().getGenericDictionary();
	}
}
