/*
 * Sets itself up in its constructor through GenericNavigationFragment.init, using the session's
 * module at that moment, the unknown navigation location and the empty layout, and lists nothing
 * when asked to populate.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.R;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.framework.Session;

/**
 * Navigation pane with no content, used by screens that show only a detail (web pages, camera
 * pages); ActionBarBuilder hides the navigation pane while it is shown.
 */
public class EmptyNavigationFragment extends GenericNavigationFragment
{
	public EmptyNavigationFragment()
	{
		super.init(Session.getInstance().getCurrentModule(), SLNavigationLocation.unknown, R.layout.empty);
	}

	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException
	{
		// Nothing to list: the screen's content is in the detail pane.
	}
}
