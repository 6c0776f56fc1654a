package com.evrorex.ui.framework;

/**
 * Marks the classes that pass requests between screens as intent extras.
 */
public interface IntentExtraCodes {
}
