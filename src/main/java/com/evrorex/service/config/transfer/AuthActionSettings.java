/*
 * Maps auth settings to and from JSON with Jackson. The "extraSettings" key binds to its own map,
 * and every other top-level key becomes a named AuthAction through the any-setter.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AuthActionSettings implements Serializable
{
	private static final long serialVersionUID = 4555959897337096249L;
	@JsonProperty("extraSettings")
	private CompactMap<String, Object> extraSettings = new CompactMap<String, Object>();
	
	/**
	 * Ignored as a plain property so its entries are written only through the any-getter, as
	 * top-level keys beside "extraSettings".
	 */
	@JsonIgnore
	private CompactMap<String, AuthAction> authActions = new CompactMap<String, AuthAction>();
		
	@JsonProperty("extraSettings")
	public CompactMap<String, Object> getExtraSettings() {
		return extraSettings;
	}

	@JsonProperty("extraSettings")
	public void setExtraSettings(CompactMap<String, Object> extraSettings) {
		this.extraSettings = extraSettings;
	}
	
	@JsonAnyGetter
	public CompactMap<String, AuthAction> getAuthActions() {
		return authActions;
	}

	@JsonAnySetter
	public void setAuthAction(String name, AuthAction value) {
		this.authActions.put(name, value);
	}

}
