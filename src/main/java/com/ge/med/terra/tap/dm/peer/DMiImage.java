package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.awt.image.BufferedImage;

/**
 * One frame of a composite: its values and its pixels.
 */
public interface DMiImage extends DMTagValueInterface {
	BufferedImage getPixelData();
}
