/*
 * Maps one zone entry of the config with Jackson and carries two run-time values of the ad engine
 * that Jackson skips.
 */
package com.evrorex.service.config.transfer;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An ad zone of the config (adZones): a place in the app (bottomBanner, launchInterstitial,
 * detailInterstitial or a shellAdZone key) and the units that may fill it, in tiers. The current
 * tier and the last refresh time are run-time state of the ad engine, not config fields.
 */
public class AdZone implements Serializable
{
	private static final long serialVersionUID = -3305784716519528917L;

	private String zoneKey;
	/**
	 * Defaults to true, like AdUnit.enabled.
	 */
	private boolean enabled = true;
	/**
	 * Seconds between two refreshes (and bottom banner rotations).
	 */
	private double refreshRate;
	/**
	 * Starts empty, so a zone without units iterates as none; setUnits stores the list as given,
	 * null included.
	 */
	private List<AdUnit> units = new ArrayList<AdUnit>();

	/**
	 * Both values start at 0 on each new object and are never taken from or saved to the config
	 * JSON.
	 */
	@JsonIgnore
	private int currentTier;
	@JsonIgnore
	private long lastRefreshMillis;

	public String getZoneKey() {
		return zoneKey;
	}

	public void setZoneKey(String zoneKey) {
		this.zoneKey = zoneKey;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public double getRefreshRate() {
		return refreshRate;
	}

	public void setRefreshRate(double refreshRate) {
		this.refreshRate = refreshRate;
	}

	public List<AdUnit> getUnits() {
		return units;
	}

	public void setUnits(List<AdUnit> units) {
		this.units = units;
	}

	@JsonIgnore
	public int getCurrentTier() {
		return currentTier;
	}

	@JsonIgnore
	public void setCurrentTier(int currentTier) {
		this.currentTier = currentTier;
	}

	@JsonIgnore
	public long getLastRefreshMillis() {
		return lastRefreshMillis;
	}

	@JsonIgnore
	public void setLastRefreshMillis(long lastRefreshMillis) {
		this.lastRefreshMillis = lastRefreshMillis;
	}
}
