/*
 * Plain bean for one slider module: a route id and two flags, both false until set. It holds no
 * logic of its own.
 */
package com.evrorex.service.util.feedslider;

/**
 * One module of a feed slider section: its route id, whether the user may switch it
 * (disabled = fixed) and whether it is on.
 */
public class FeedSliderModule {

	private String routeId;
	private boolean disabled;
	private boolean value;

	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
