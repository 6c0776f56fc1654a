package com.evrorex.ui.builder.module;

import static com.evrorex.ui.auth.AuthActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The local passcode gate (settings.authPasscode) on a row that needs sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedAuthOnClickListenerTest {

	private HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void passcodeGateOpensTheModuleOnlyForTheRightPasscode() throws Exception {
		server = TestApp.startServer();
		ABActivity home = TestApp.launchToHome();
		// a local passcode instead of the server's login
		Session.getInstance().getConfig().getSettings().setAuthPasscode("1234");
		Session.getInstance().getConfig().getSettings().getAuthActionSettings().getAuthActions().remove("login");
		ListView list = (ListView) home.findViewById(R.id.shell_ListView);

		enterPasscode(list, "0000");
		assertEquals("The user name or password is not correct.", ShadowToast.getTextOfLatestToast());
		assertEquals("home", Session.getInstance().getCurrentModule().getRouteId());

		enterPasscode(list, "1234");
		assertEquals("1234", IOHelper.getSharedPreferences("AuthPasscode", ""));
		assertEquals("editors", Session.getInstance().getCurrentModule().getRouteId());
	}

	@Test
	public void rightPasscodeStillRefusesASignedInUserWithoutTheRoles() throws Exception {
		server = TestApp.startServer();
		ABActivity home = TestApp.launchToHome();
		Session.getInstance().getConfig().getSettings().setAuthPasscode("1234");
		IOHelper.writeSharedPreferences(AuthHelper.AUTH_TOKEN, "token-1");
		IOHelper.writeSharedPreferences(AuthHelper.AUTH_ROLES, "member");

		enterPasscode((ListView) home.findViewById(R.id.shell_ListView), "1234");
		assertEquals("You do not have access to this content.", ShadowToast.getTextOfLatestToast());
		assertEquals("home", Session.getInstance().getCurrentModule().getRouteId());
	}

	private static void enterPasscode(ListView list, String passcode) throws InterruptedException {
		row(list, "Editors").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(passcode);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle(500);
	}
}
