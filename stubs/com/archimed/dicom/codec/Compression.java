/*
 * Stand-in for the Compression class of an outside DICOM toolkit that can't be
 * had here: encodes the pixel data of a DicomObject.
 */
package com.archimed.dicom.codec;

import com.archimed.dicom.DicomObject;

public class Compression {
	private DicomObject dcm;

	public Compression(DicomObject dcm) {
		this.dcm = dcm;
	}

	public void compress(int type) {
		throw new UnsupportedOperationException("Compression type not supported: " + type);
	}

	public DicomObject getDicomObject() {
		return dcm;
	}
}
