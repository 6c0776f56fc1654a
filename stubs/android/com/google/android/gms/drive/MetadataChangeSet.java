/*
 * Stand-in for Google Play services Drive (see Drive). A new file's title and type.
 */
package com.google.android.gms.drive;

public class MetadataChangeSet {
	private String title;
	private String mimeType;

	public String getTitle() {
		return title;
	}

	public String getMimeType() {
		return mimeType;
	}

	public static class Builder {
		private final MetadataChangeSet set = new MetadataChangeSet();

		public Builder setTitle(String title) {
			set.title = title;
			return this;
		}

		public Builder setMimeType(String mimeType) {
			set.mimeType = mimeType;
			return this;
		}

		public MetadataChangeSet build() {
			return set;
		}
	}
}
