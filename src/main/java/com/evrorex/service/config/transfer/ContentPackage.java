/*
 * Maps one entry of the server's package list held in PackageConfig.
 */
package com.evrorex.service.config.transfer;

/**
 * One content package: its name (config, locale, graphics, assets, package-*), where to get it, its
 * version and locale, and whether it loads at every start (load 1).
 */
public class ContentPackage {

	private String name;
	private String url;
	private String locale;
	/**
	 * version and load are 0 when the entry leaves them out.
	 */
	private int version;
	private int load;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getLoad() {
		return load;
	}

	public void setLoad(int load) {
		this.load = load;
	}
}
