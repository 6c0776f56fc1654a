/*
 * Identifies trigger condition kinds by a numeric code. cast maps a code back to its kind:
 * cast(200) is BeaconProximity, and an unlisted code such as 999 gives Unknown.
 */
package com.evrorex.beacons.enums;

public enum TriggerConditionType {
    Unknown(0),
    BetweenDateTime(100),
    BetweenTime(101),
    BeaconProximity(200),
    TriggerHappened(300);

    private final int code;

    TriggerConditionType(int code) {
        this.code = code;
    }

    public static TriggerConditionType cast(int code) {
        for (TriggerConditionType val : TriggerConditionType.values()) {
            if (val.code == code)
                return val;
        }

        return Unknown;
    }
}
