package com.evrorex.service.util;

/**
 * The content of a file read from the external directory; empty (length 0) when the file is
 * missing or unreadable.
 */
public class ExternalFileData {

	private byte[] data;

	public ExternalFileData(byte[] data) {
		this.data = data == null ? new byte[0] : data;
	}

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return data.length;
	}
}
