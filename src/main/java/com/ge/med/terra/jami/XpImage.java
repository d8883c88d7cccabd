package com.ge.med.terra.jami;

import java.awt.image.RenderedImage;

/**
 * A 2D image: its pixels and its place in space.
 */
public abstract class XpImage {
    public abstract RenderedImage getPixelData();

    public abstract XpSlice getSlice();

    public double getRescaleSlope() {
        return 1.0;
    }

    public double getRescaleIntercept() {
        return 0.0;
    }

    public int getWidth() {
        return getSlice().width;
    }

    public int getHeight() {
        return getSlice().height;
    }

    /** mm per pixel along a row */
    public double getPixelDimensionX() {
        return getSlice().pixelSizeX;
    }

    /** mm per pixel down a column */
    public double getPixelDimensionY() {
        return getSlice().pixelSizeY;
    }
}
