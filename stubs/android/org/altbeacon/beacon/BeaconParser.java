/*
 * Stand-in for the AltBeacon library (see Identifier). Names an advertisement layout; the
 * layout is kept, decoding is the radio's part.
 */
package org.altbeacon.beacon;

public class BeaconParser {
	private final String identifier;
	private String layout;

	public BeaconParser(String identifier) {
		this.identifier = identifier;
	}

	public BeaconParser setBeaconLayout(String layout) {
		this.layout = layout;
		return this;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getLayout() {
		return layout;
	}
}
