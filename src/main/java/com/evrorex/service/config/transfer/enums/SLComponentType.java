package com.evrorex.service.config.transfer.enums;

/**
 * The kinds of component a template row is built from.
 */
public enum SLComponentType {
	Label,
	RemoteImage,
	SectionFrame
}
