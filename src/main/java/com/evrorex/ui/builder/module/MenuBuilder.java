/*
 * Has no state and one step: build hands the given activity to ActionBarBuilder.refreshMenu, so
 * any change to the menu belongs there.
 */
package com.evrorex.ui.builder.module;

import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;

/**
 * Builds the menus of a screen. On holo the module menu is the action bar's tab bar (built by
 * ActionBarBuilder.buildAppBar) and the buttons sit in the options menu, so the options menu is
 * rebuilt here for the current panes.
 */
public class MenuBuilder {
	private static MenuBuilder instance = new MenuBuilder();

	protected MenuBuilder() {
	}

	public static MenuBuilder getInstance() {
		return instance;
	}

	public void build(final BaseActivity baseActivity) {
		ActionBarBuilder.getInstance().refreshMenu(baseActivity);
	}
}
