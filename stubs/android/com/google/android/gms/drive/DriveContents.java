/*
 * Stand-in for Google Play services Drive (see Drive). The contents of a file being written.
 */
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class DriveContents {
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public OutputStream getOutputStream() {
		return data;
	}

	public byte[] getBytes() {
		return data.toByteArray();
	}
}
