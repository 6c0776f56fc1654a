package com.evrorex.service.config.transfer.enums;

/**
 * The first screen of a feed module: its list, its grid, or a single story.
 */
public enum SLStartingViewType {
	list,
	grid,
	detail
}
