package com.ge.med.idc;

import java.awt.image.RenderedImage;

/**
 * A DICOM image: its values and its pixels.
 */
public interface XjImage extends XjDicomObject {
    /** @return the pixels of this image (one frame) */
    RenderedImage getPixelData();

    default int getWidth() {
        return getPixelData().getWidth();
    }

    default int getHeight() {
        return getPixelData().getHeight();
    }
}
