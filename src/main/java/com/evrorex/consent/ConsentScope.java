/*
 * Enumerates consent scopes; toString gives each scope's lowercase label, not the constant name.
 */
package com.evrorex.consent;

public enum ConsentScope {
    CHAT("chat"),
    LOCATION("location");

    private final String name;

    ConsentScope(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
