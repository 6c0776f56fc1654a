package com.evrorex.ui.framework;

/**
 * Marks the classes that look up package images by name.
 */
public interface ImageNames {
}
