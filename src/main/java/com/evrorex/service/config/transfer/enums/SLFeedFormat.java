package com.evrorex.service.config.transfer.enums;

/**
 * Formats a feed can be parsed from: JSON documents, RSS/Atom news feeds and plain XML.
 */
public enum SLFeedFormat {
	JSON,
	RSS,
	XML
}
