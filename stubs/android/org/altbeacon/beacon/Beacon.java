/*
 * Stand-in for the AltBeacon library (see Identifier). A sighted beacon: its three identifiers,
 * signal strength and calibrated power; the distance in metres is estimated from the two.
 */
package org.altbeacon.beacon;

public class Beacon {
	private Identifier id1;
	private Identifier id2;
	private Identifier id3;
	private int rssi;
	private int txPower;

	public Identifier getId1() {
		return id1;
	}

	public Identifier getId2() {
		return id2;
	}

	public Identifier getId3() {
		return id3;
	}

	public int getRssi() {
		return rssi;
	}

	public int getTxPower() {
		return txPower;
	}

	/**
	 * Log-distance estimate: txPower is the signal at one metre.
	 */
	public double getDistance() {
		// AltBeacon itself fits a curve to the rssi/txPower ratio; here txPower −59 and rssi −79
		// give 10^(20/20) = 10 m.
		return Math.pow(10d, (txPower - rssi) / 20d);
	}

	public static class Builder {
		private final Beacon beacon = new Beacon();

		public Builder setId1(String id) {
			beacon.id1 = Identifier.parse(id);
			return this;
		}

		public Builder setId2(String id) {
			beacon.id2 = Identifier.parse(id);
			return this;
		}

		public Builder setId3(String id) {
			beacon.id3 = Identifier.parse(id);
			return this;
		}

		public Builder setRssi(int rssi) {
			beacon.rssi = rssi;
			return this;
		}

		public Builder setTxPower(int txPower) {
			beacon.txPower = txPower;
			return this;
		}

		public Beacon build() {
			return beacon;
		}
	}
}
