/*
 * Stand-in for the DicomObject class of an outside DICOM toolkit that can't be
 * had here: a DICOM Part 10 file held in memory, read from and written to a stream.
 */
package com.archimed.dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DicomObject {
	private byte[] data = new byte[0];

	public void read(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buff = new byte[32768];
		int len;
		while ((len = is.read(buff)) > 0)
			bytes.write(buff, 0, len);
		data = bytes.toByteArray();
	}

	/** Writes the object as a Part 10 file; the toolkit's flag asks for the file meta information. */
	public void write(OutputStream os, boolean withMeta) throws IOException {
		os.write(data);
	}

	public byte[] getBytes() {
		return data;
	}

	public void setBytes(byte[] data) {
		this.data = data;
	}
}
