/*
 * Lists horizontal text alignment choices: left, center, right, plus unknown.
 */
package com.evrorex.service.config.transfer.enums;

public enum SLHorizontalTextAlignment
{
    unknown,
    left,
    center,
    right;
}
