package com.ge.med.idc;

/**
 * A 3D view that knows the depth of what it shows.
 */
public interface T3DDepthCapable {
    /** the RAS point shown at display x, y into ras; null where nothing is shown */
    double[] getRASCoords(int x, int y, double[] ras);
}
