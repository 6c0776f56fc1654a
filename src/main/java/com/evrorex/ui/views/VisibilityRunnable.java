/*
 * Runs on the main looper after a focus change. On focus loss it hides the tabs, moves focus to
 * the content, expands the bar and removes the reveal scroll's bottom padding. On focus gain it
 * shows the tabs when there are several, collapses the bar, scrolls to the top and adds bottom
 * padding.
 */
package com.evrorex.ui.views;

import android.view.View;

import com.evrorex.iCamViewer.R;
import com.evrorex.ui.helpers.search.FocusTracker;

class VisibilityRunnable implements Runnable
{
	final boolean focused;
	final FocusChangeListener owner;

	VisibilityRunnable(FocusChangeListener owner, boolean focused)
	{
		this.owner = owner;
		this.focused = focused;
	}

	@Override
	public void run()
	{
		// A focus change that arrives during the 300 ms animation is dropped rather than queued.
		if ( owner.searchBar.isAnimating() )
			return;

		if ( owner.searchBar.revealScroll == null )
			owner.searchBar.revealScroll = (SearchRevealScrollView) owner.searchBar.animatorContainer.findViewById(R.id.scroll_search_content);

		// focus lost
		if ( !focused )
		{
			owner.searchBar.toggleGroup.setVisibility(View.GONE);
			FocusTracker.onFocusLost(owner.activity);
			owner.searchBar.focusContent();
			owner.searchBar.expandBar(owner.activity);
			if ( owner.searchBar.revealScroll != null )
				owner.searchBar.revealScroll.removeBottomPadding();
		}
		else
		{
			if ( owner.searchBar.hasMultipleTabs )
				owner.searchBar.toggleGroup.setVisibility(View.VISIBLE);

			FocusTracker.onFocusGained(owner.activity);
			owner.searchBar.collapseBar(owner.activity);
			if ( owner.searchBar.revealScroll != null )
			{
				owner.searchBar.revealScroll.scrollTo(0, 0);
				owner.searchBar.revealScroll.addBottomPadding();
			}
		}
	}
}
