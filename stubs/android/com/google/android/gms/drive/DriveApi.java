/*
 * Stand-in for Google Play services Drive (see Drive). New contents are in-memory buffers.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class DriveApi {
	private final DriveFolder rootFolder = new DriveFolder();

	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
		final DriveContents contents = new DriveContents();
		return new PendingResult<DriveContentsResult>(new DriveContentsResult() {
			public Status getStatus() {
				// Always reports success here, while the real request can fail.
				return new Status(true);
			}

			public DriveContents getDriveContents() {
				return contents;
			}
		});
	}

	public DriveFolder getRootFolder(GoogleApiClient client) {
		return rootFolder;
	}

	public interface DriveContentsResult {
		Status getStatus();

		DriveContents getDriveContents();
	}
}
