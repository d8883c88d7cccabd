package com.ge.med.terra.jami;

import com.ge.med.idc.XjImage;

/**
 * A port that shows a series of images in rows x cols single ports.
 */
public interface XpSeriesDisplayer {
    void setImages(XjImage[] images);

    void setRowCol(int rows, int cols);
}
