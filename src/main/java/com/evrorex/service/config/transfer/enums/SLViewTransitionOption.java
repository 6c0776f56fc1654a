/*
 * Enumerates view transition options as uppercase constants, NONE first at ordinal zero.
 */
package com.evrorex.service.config.transfer.enums;

public enum SLViewTransitionOption {
    NONE,
    ANIMATED,
    PURGESTACK,
    REPLACE,
    POP
}
