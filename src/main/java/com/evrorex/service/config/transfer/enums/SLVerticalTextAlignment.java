package com.evrorex.service.config.transfer.enums;

/**
 * Vertical placement of a label's text inside its frame.
 */
public enum SLVerticalTextAlignment {
	top,
	center,
	bottom
}
