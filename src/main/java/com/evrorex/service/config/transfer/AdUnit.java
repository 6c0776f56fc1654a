/*
 * Carries one ad unit's config fields as a Jackson-mapped bean, plus one failure flag that is set
 * at run time and that Jackson leaves out.
 */
package com.evrorex.service.config.transfer;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * One ad of a zone. provider names the renderer (AdMob, DFP, Inneractive, Image, Webpage, iAd);
 * unitId is the network's unit id, or for the app's own ads the image name or page URL; actionUrl
 * is where a tap on an own ad leads. frequency weighs the pick among the units of one tier. failed
 * is run-time state, set when the unit could not be shown.
 */
public class AdUnit implements Serializable
{
	private static final long serialVersionUID = 2184933652066377410L;

	/**
	 * 0 when the config gives no tier.
	 */
	private int tier;
	/**
	 * Defaults to true, so a unit the config does not switch off is active.
	 */
	private boolean enabled = true;
	/**
	 * Defaults to 1.0, so units that give no frequency weigh the same.
	 */
	private double frequency = 1.0d;
	private String provider;
	private String providerId;
	private String title;
	private String unitId;
	private String actionUrl;

	/**
	 * Jackson ignores it on the field and on both accessors, so it is never read from or written
	 * to the config JSON, and it starts false on every new object.
	 */
	@JsonIgnore
	private boolean failed;

	public int getTier() {
		return tier;
	}

	public void setTier(int tier) {
		this.tier = tier;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public double getFrequency() {
		return frequency;
	}

	public void setFrequency(double frequency) {
		this.frequency = frequency;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getProviderId() {
		return providerId;
	}

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	@JsonIgnore
	public boolean isFailed() {
		return failed;
	}

	@JsonIgnore
	public void setFailed(boolean failed) {
		this.failed = failed;
	}
}
