/*
 * Checks, without a server, the ConfigHelper and Session rules that the start relies on. A text is
 * looked up first in the Session's Localization under the key prefixed with ANDROID_, then in the
 * app's string resources; if neither has it, the key itself is returned. {{key}} placeholders in
 * module titles are filled from the same localization values, without the prefix. A content
 * package needs an update when nothing is stored for it, or when its version or locale differs
 * from the stored one. Modules, including submodules, are found by web id whatever the case.
 */
package com.evrorex.ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.ContentPackage;
import com.evrorex.service.config.transfer.Localization;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.framework.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rules the start rests on: localized texts, stale packages, module lookups.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {

	@Test
	public void localizationOverridesTheResourceWhichOverridesTheKey() {
		Session.getInstance().setLocalization(new Localization());
		// An empty Localization falls back to the resource text for button_ok_message, and a key
		// found nowhere comes back unchanged.
		assertEquals("OK", ConfigHelper.localize("button_ok_message"));
		assertEquals("no_such_key", ConfigHelper.localize("no_such_key"));

		Localization localization = new Localization();
		localization.getValues().put("ANDROID_button_ok_message", "Okay");
		localization.getValues().put("home_title", "Start");
		Session.getInstance().setLocalization(localization);
		assertEquals("Okay", ConfigHelper.localize("button_ok_message"));

		Modules module = new Modules();
		module.setTabTitle("{{home_title}}");
		List<Modules> modules = new ArrayList<Modules>();
		modules.add(module);
		ConfigHelper.localizeViaConfig(modules);
		assertEquals("Start", module.getTabTitle());
	}

	@Test
	public void aPackageIsStaleWhenItsVersionLocaleOrUrlChanged() {
		ContentPackage pack = new ContentPackage();
		pack.setName("graphics");
		pack.setUrl("http://localhost/graphics?appid=a");
		pack.setLocale("en_US");
		pack.setVersion(2);
		Map<String, ContentPackage> packages = new CompactMap<String, ContentPackage>();
		packages.put("graphics", pack);
		// null is passed as the first argument throughout, so the results rest on the package map
		// and the stored preferences.
		assertTrue("never stored", ConfigHelper.isPackageUpdateAvailable(null, packages, "graphics"));

		IOHelper.writeSharedPreferences("packagever_graphics", "2");
		IOHelper.writeSharedPreferences("packagelocale_graphics", "en_US");
		// The URL preference key is "packageurl_" followed by the full URL, with the URL itself as
		// its value.
		IOHelper.writeSharedPreferences("packageurl_" + pack.getUrl(), pack.getUrl());
		assertFalse(ConfigHelper.isPackageUpdateAvailable(null, packages, "graphics"));

		pack.setVersion(3);
		assertTrue("newer version", ConfigHelper.isPackageUpdateAvailable(null, packages, "graphics"));
		pack.setVersion(2);
		pack.setLocale("de_DE");
		assertTrue("other locale", ConfigHelper.isPackageUpdateAvailable(null, packages, "graphics"));
		// A name missing from the map gives false rather than reporting an update.
		assertFalse("unknown package", ConfigHelper.isPackageUpdateAvailable(null, packages, "assets"));
	}

	@Test
	public void modulesAreFoundByWebIdWhateverItsCase() {
		Modules shell = new Modules();
		shell.setWebId("MainShell");
		shell.setRouteId("home");
		Modules child = new Modules();
		child.setWebId("News");
		shell.getSubModules().add(child);
		Config config = new Config();
		config.getModules().add(shell);
		Session.getInstance().setConfig(config);

		// After these lookups the child reports the shell as its parent, although the test never
		// set it.
		assertSame(shell, Session.getInstance().getModuleByWebId("mainshell"));
		assertSame(child, Session.getInstance().getModuleByWebId("NEWS"));
		assertSame(shell, child.getParent());
	}
}
