/*
 * Maps one feed entry of the config: fetch URL, format, element path, cache lifetime and content
 * type, plus whether the feed is offloaded.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.config.transfer.enums.SLFeedFormat;

import java.io.Serializable;

/**
 * A feed named in the config (Config.feeds): where it is fetched from, its format, where its
 * stories sit in the document and how long a copy stays cached.
 */
public class SLFeedModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String feedId;
	private String url;
	/**
	 * JSON unless the entry names another format.
	 */
	private SLFeedFormat format = SLFeedFormat.JSON;
	/**
	 * Null when the entry gives no path.
	 */
	private String elementPath;
	/**
	 * 0 when the entry gives no cache time.
	 */
	private int cacheTime;
	private String contentTypeString;
	/**
	 * False unless the entry sets it.
	 */
	private boolean offloaded;

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public SLFeedFormat getFormat() {
		return format;
	}

	public void setFormat(SLFeedFormat format) {
		this.format = format;
	}

	public String getElementPath() {
		return elementPath;
	}

	public void setElementPath(String elementPath) {
		this.elementPath = elementPath;
	}

	public int getCacheTime() {
		return cacheTime;
	}

	public void setCacheTime(int cacheTime) {
		this.cacheTime = cacheTime;
	}

	public String getContentTypeString() {
		return contentTypeString;
	}

	public void setContentTypeString(String contentTypeString) {
		this.contentTypeString = contentTypeString;
	}

	/**
	 * Offloaded feeds are kept in CrudeJsonParser's store and looked up there by key.
	 */
	public boolean isOffloaded() {
		return offloaded;
	}

	public void setOffloaded(boolean offloaded) {
		this.offloaded = offloaded;
	}
}
