/*
 * Enumerates navigation locations as lowercase constants, unknown first at ordinal zero.
 */
package com.evrorex.service.config.transfer.enums;

public enum SLNavigationLocation {
    unknown,
    list,
    detail,
    ps2map,
    popover,
    detailpopup
}
