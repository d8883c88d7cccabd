/*
 * Peer-side view of one stored DICOM object: its id, file path, raw stream and pixels, besides the
 * tag lookups it inherits.
 */
package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.awt.image.BufferedImage;
import java.io.InputStream;

/**
 * One stored DICOM object (a file).
 */
public interface DMiComposite extends DMTagValueInterface {
	String getID();

	String getFilePath();

	InputStream getInputStream();

	BufferedImage[] getPixelData(DMTag[] tags);

	DMiImage[] getImages(DMTag[] tags);
}
