package com.evrorex.service.config.transfer.enums;

/**
 * How a template shows one story: a rendered HTML page, a web page, an image viewer, an action
 * or a PDF document.
 */
public enum SLDetailViewType {
	html,
	webpage,
	imageviewer,
	action,
	pdf
}
