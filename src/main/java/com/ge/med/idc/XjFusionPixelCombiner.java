package com.ge.med.idc;

/**
 * Merges the pictures of several volume layers of a view into one.
 */
public interface XjFusionPixelCombiner {
    /** pixels holds one RGB picture of width x height per layer; the merged one goes into result */
    void blendRGB(int[][] pixels, int width, int height, int[] result);
}
