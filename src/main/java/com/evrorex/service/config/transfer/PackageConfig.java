/*
 * Maps the server's package list; it starts empty, and the setter stores the list as given.
 */
package com.evrorex.service.config.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's list of content packages for this app.
 */
public class PackageConfig {

	private List<ContentPackage> packages = new ArrayList<ContentPackage>();

	public List<ContentPackage> getPackages() {
		return packages;
	}

	public void setPackages(List<ContentPackage> packages) {
		this.packages = packages;
	}
}
