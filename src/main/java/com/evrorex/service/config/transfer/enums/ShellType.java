/*
 * Enumerates shell types as constants, unknown first at ordinal zero.
 */
package com.evrorex.service.config.transfer.enums;

public enum ShellType {
    unknown,
    customgrid,
    grid,
    list,
    segment,
    tabs,
    templateList
}
