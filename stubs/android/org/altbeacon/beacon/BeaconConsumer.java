/*
 * Stand-in for the AltBeacon library (see Identifier). Told when the beacon manager is ready.
 */
package org.altbeacon.beacon;

public interface BeaconConsumer {
	void onBeaconServiceConnect();
}
