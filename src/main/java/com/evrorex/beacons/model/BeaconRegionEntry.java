/*
 * Holds one configured beacon region as seven strings with non-null defaults. From them it derives
 * the AltBeacon Region to monitor and the proximity that triggers its notification. Both derived
 * getters are marked JsonIgnore, so Jackson maps only the string properties.
 */
package com.evrorex.beacons.model;

import com.evrorex.beacons.enums.Proximity;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

import java.io.Serializable;

/**
 * One monitored beacon region of the config: the iBeacon uuid, major and minor (blank matches
 * any), and the notification shown when a beacon of the region comes within the proximity
 * ("immediate", "near" or "far").
 */
public class BeaconRegionEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These defaults keep every field non-null until a setter replaces it; proximity starts as
     * near.
     */
    private String identifier = "";
    private String uuid = "";
    private String major = "";
    private String minor = "";
    private String proximity = "near";
    private String message = "";
    private String link = "";

    @JsonIgnore
    public Region getRegion() {
        // The identifier becomes the Region's unique id, which BeaconTracker.findEntry matches
        // back to this entry.
        return new Region(identifier, Identifier.parse(uuid), parseOrAny(major), parseOrAny(minor));
    }

    private static Identifier parseOrAny(String value) {
        // A null or blank part becomes a null Identifier, which a Region treats as matching any
        // value.
        return value == null || value.trim().isEmpty() ? null : Identifier.parse(value);
    }

    /**
     * The farthest proximity at which the notification shows.
     */
    @JsonIgnore
    public Proximity getTriggerProximity() {
        // The match ignores case; null, near or any unknown text falls through to Near.
        if ("immediate".equalsIgnoreCase(proximity)) {
            return Proximity.CLProximityImmediate;
        } else if ("far".equalsIgnoreCase(proximity)) {
            return Proximity.CLProximityFar;
        }
        return Proximity.CLProximityNear;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public String getProximity() {
        return proximity;
    }

    public void setProximity(String proximity) {
        this.proximity = proximity;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
