/*
 * Stand-in for the AltBeacon library (the served android-beacon-library is AndroidX-based and
 * does not fit this support-library app; the Bluetooth radio is the device's part). A beacon
 * identifier: a UUID or a number, compared as lower-case text.
 */
package org.altbeacon.beacon;

public class Identifier {
	private final String value;

	private Identifier(String value) {
		this.value = value.trim().toLowerCase();
	}

	public static Identifier parse(String value) {
		// A null or blank value gives null here; AltBeacon throws NullPointerException on null.
		return value == null || value.trim().length() == 0 ? null : new Identifier(value);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Identifier && ((Identifier) other).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
