/*
 * Maps an estimated distance to a proximity band that carries an ordinal code.
 */
package com.evrorex.beacons.enums;

public enum Proximity {
    CLProximityUnknown(-1, -1, 0),// 	Indicates that proximity information for the beacon is unavailable.
    CLProximityImmediate(0, 1, 1),
    CLProximityNear(1, 3, 2),
    CLProximityFar(3, 1000000, 3);

    public final int code;
    private final double min_distance;
    private final double max_distance;

    Proximity(double min, double max, int code) {
        min_distance = min;
        max_distance = max;
        this.code = code;
    }

    /**
     * Returns the first band, in declaration order, whose inclusive range holds the distance, so a
     * shared bound goes to the nearer band. So 1 gives Immediate, 2 and 3 give Near, and -5 falls
     * through to Unknown.
     */
    public static Proximity cast(double distance) {
        for (Proximity val : Proximity.values()) {
            if (val.min_distance <= distance && val.max_distance >= distance)
                return val;
        }

        return CLProximityUnknown;
    }
}
