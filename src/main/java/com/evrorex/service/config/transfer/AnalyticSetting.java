/*
 * Maps one analytics entry of the config; which fields carry values depends on type.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;

/**
 * One analytics backend of the config (analytics): type "flurry" with its apiKey, or type "piwik"
 * with the tracker url, siteId and apiKey (the auth token).
 */
public class AnalyticSetting implements Serializable
{
	private static final long serialVersionUID = -7794160321866915306L;

	private String type;
	private String apiKey;
	private String url;
	/**
	 * 0 when the config gives no siteId, as for a type that has none.
	 */
	private int siteId;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}
}
