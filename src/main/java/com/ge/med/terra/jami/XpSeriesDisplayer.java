package com.ge.med.terra.jami;

/**
 * A port that shows a series of images in rows x cols single ports.
 */
public interface XpSeriesDisplayer {
}
