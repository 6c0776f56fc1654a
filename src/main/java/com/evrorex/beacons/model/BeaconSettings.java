/*
 * Wraps the list of configured beacon regions.
 */
package com.evrorex.beacons.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The config's beacon settings: the regions to monitor.
 */
public class BeaconSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<BeaconRegionEntry> beacons = new ArrayList<BeaconRegionEntry>();

    public ArrayList<BeaconRegionEntry> getBeacons() {
        return beacons;
    }

    public void setBeacons(ArrayList<BeaconRegionEntry> beacons) {
        // A null argument is replaced by an empty list, so getBeacons never returns null and
        // callers can loop over it directly.
        this.beacons = beacons == null ? new ArrayList<BeaconRegionEntry>() : beacons;
    }
}
