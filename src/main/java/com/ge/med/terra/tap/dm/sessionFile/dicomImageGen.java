/*
 * Reads six elements of a file in one parser pass: rows, columns, bits allocated, samples per
 * pixel, number of frames and pixel data. It then cuts the pixel bytes into equal frames and fills
 * one image per frame.
 */
package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.FileNotFoundException;

/**
 * Makes images of the native pixel data of a DICOM file, one per frame: grey
 * samples as TYPE_USHORT_GRAY holding the stored values, 8-bit RGB as
 * TYPE_INT_RGB.
 */
public class dicomImageGen {
	public static BufferedImage[] getImages(String path, DMTag[] tags) {
		dicomParser parser = new dicomParser();
		tagValue[] tv = { new tagValue(0x0028, 0x0010), new tagValue(0x0028, 0x0011),
			new tagValue(0x0028, 0x0100), new tagValue(0x0028, 0x0002), new tagValue(0x0028, 0x0008),
			new tagValue(0x7fe0, 0x0010) };
		try {
			parser.setFile(path);
			parser.fill(tv);
		} catch (FileNotFoundException ex) {
			throw new DMException(ex);
		} finally {
			// The file is released whether the fill succeeded or threw.
			parser.clearFile();
		}
		// Missing pixel bytes or a missing row count give an empty array instead of an error.
		if (!(tv[5].value instanceof byte[]) || !(tv[0].value instanceof Integer))
			return new BufferedImage[0];
		byte[] pixels = (byte[])tv[5].value;
		int rows = ((Integer)tv[0].value).intValue();
		int cols = ((Integer)tv[1].value).intValue();
		// Bits allocated becomes bytes per sample, 2 when absent.
		int bytes = tv[2].value == null ? 2 : ((Integer)tv[2].value).intValue() / 8;
		int samples = tv[3].value == null ? 1 : ((Integer)tv[3].value).intValue();
		int frameSize = rows * cols * samples * bytes;
		// The declared frame count (1 when missing or not an integer) is capped by how many whole
		// frames the bytes hold. E.g. 512×512×1×2 = 524,288 bytes per frame, so 1,000,000 bytes
		// allow one frame even when 3 are declared.
		int frames = Math.min(intValue(tv[4].value, 1), pixels.length / Math.max(1, frameSize));
		BufferedImage[] images = new BufferedImage[frames];
		for (int f = 0; f < frames; f++) {
			int at = f * frameSize;
			// Three samples are read as interleaved R, G, B bytes, one byte each whatever bits
			// allocated says.
			if (samples == 3) {
				images[f] = new BufferedImage(cols, rows, BufferedImage.TYPE_INT_RGB);
				int[] rgb = ((DataBufferInt)images[f].getRaster().getDataBuffer()).getData();
				for (int i = 0; i < rgb.length; i++, at += 3)
					rgb[i] = ((pixels[at] & 0xff) << 16) | ((pixels[at + 1] & 0xff) << 8) | (pixels[at + 2] & 0xff);
			} else {
				images[f] = new BufferedImage(cols, rows, BufferedImage.TYPE_USHORT_GRAY);
				short[] grey = ((DataBufferUShort)images[f].getRaster().getDataBuffer()).getData();
				// Two-byte samples are combined little-endian. The short cast keeps only the low
				// 16 bits, so the sign extension of the high byte does not change the stored
				// value.
				for (int i = 0; i < grey.length; i++, at += bytes)
					grey[i] = (short)(bytes == 1 ? pixels[at] & 0xff : (pixels[at] & 0xff) | (pixels[at + 1] << 8));
			}
		}
		return images;
	}

	/**
	 * Parses the trimmed text as an integer and returns the fallback for null or text that is not
	 * an integer.
	 */
	static int intValue(Object value, int otherwise) {
		try {
			return value == null ? otherwise : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException ex) {
			return otherwise;
		}
	}
}
