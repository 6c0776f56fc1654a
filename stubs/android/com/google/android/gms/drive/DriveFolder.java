/*
 * Stand-in for Google Play services Drive (see Drive). Keeps the files created in it by title.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class DriveFolder {
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	public synchronized void createFile(GoogleApiClient client, MetadataChangeSet metadata, DriveContents contents) {
		// A repeated title replaces the earlier file here, while Drive keeps both files.
		files.put(metadata.getTitle(), contents.getBytes());
	}

	public synchronized Map<String, byte[]> getFiles() {
		return new LinkedHashMap<String, byte[]>(files);
	}
}
